/*
 * Contacts loader that loads nothing: run reports success at once with a new, empty query result.
 */
package shared.Data.Private;

import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;

public class CAsyncContactsThreadOld implements java.lang.Runnable
{
	IAsyncContacts itfAsyncContacts;

	public CAsyncContactsThreadOld(IAsyncContacts itfAsyncContacts)
	{
		this.itfAsyncContacts = itfAsyncContacts;
	}
	@Override
	public void run()
	{
		itfAsyncContacts.IAsyncContactsSucces(new CAsyncContactsQueryResult());
	}
}
