/*
 * Reads every phone-number row from the device contacts provider on a worker thread. It folds
 * those rows into one Contact per contact id inside a reused CAsyncContactsQueryResult, then hands
 * that result to the IAsyncContacts listener once loading ends. Cancel only clears the listener,
 * so a cancelled run still loads everything but reports nothing.
 */
package shared.Data.Private;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;

public class CAsyncContactsThread implements java.lang.Runnable
{
	Context							m_cContext;
	
	/**
	 * Cleared at the start of each load, so running the same instance again does not add to
	 * earlier results.
	 */
	private CAsyncContactsQueryResult m_cACQR = new CAsyncContactsQueryResult();
	private IAsyncContacts m_itfAsyncContacts;
	public CAsyncContactsThread(IAsyncContacts itfAsyncContacts, Context cContext)
	{
		m_itfAsyncContacts = itfAsyncContacts;
		m_cContext = cContext;
	}
	
	// Ensure that this class doesn't use the interface anymore.
	public void Cancel()
	{
		m_itfAsyncContacts = null;
	}
		
	@Override
	public void run()
	{
		LoadContacts();
		// Reads the listener once into a local, so a Cancel from another thread between the null
		// check and the call cannot null it mid-use.
		IAsyncContacts itfAsyncContacts = m_itfAsyncContacts;
		if (itfAsyncContacts != null)
			itfAsyncContacts.IAsyncContactsSucces(m_cACQR);
	}

	void LoadContacts(){
		m_cACQR.Clear();
		ContentResolver cr = m_cContext.getContentResolver();
        String sPreviousId = null;
        CAsyncContactsQueryResult.Contact myContact = null;
       
        Cursor curCU = cr.query(Phone.CONTENT_URI, null, null, null, Phone.DISPLAY_NAME + " ASC");

		while (curCU.moveToNext())
		{
			String sNumber = curCU.getString(curCU.getColumnIndex(Phone.NUMBER));
			String sId = curCU.getString(curCU.getColumnIndex(Phone.CONTACT_ID));
			
			// Rows with a null or empty number are skipped and never start a contact. Example:
			// rows (7,"111"), (7,"222"), (9,"333") give contact 7 with two numbers and contact 9
			// with one.
			if (sNumber != null && sNumber.compareTo("") != 0){

				// Rows are sorted by name; start a new contact whenever the contact id changes.
				if ( (sPreviousId == null) || (sId.compareTo(sPreviousId) != 0)){
					if (myContact != null){
							m_cACQR.contactList.add(myContact);
					}
					
	        		sPreviousId = sId;
	            	myContact= m_cACQR.getContact();
					myContact.sId = sId;
					myContact.sContactName = curCU.getString(curCU.getColumnIndex(Phone.DISPLAY_NAME));
		            myContact.sStarred =  curCU.getString(curCU.getColumnIndex(Phone.STARRED));
				}
				myContact.asPhoneNumberArray.add(sNumber);
			}
		}
		
		// The last contact is still open when the cursor runs out, so it is added here; with no
		// usable rows nothing is added.
		if (myContact != null){
			m_cACQR.contactList.add(myContact);
		}
		curCU.close();

	}
}
