/*
 * Callback through which a finished contact query result is delivered.
 */
package shared.Data;

public interface IAsyncContacts
{
	public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR);
}
