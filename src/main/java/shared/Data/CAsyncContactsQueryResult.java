/*
 * Holds a list of contacts, each with id, name, starred flag and lists of phone numbers and mail
 * addresses, and turns it into the forms other code uses. clone copies every contact and string,
 * so the copy shares no list with the source. The getContactData overloads and
 * getFavoriteContactData clear the caller's list first and then fill it.
 */
package shared.Data;

import java.util.ArrayList;

public class CAsyncContactsQueryResult implements Cloneable{
	
	/**
	 * Inner class, so each instance is bound to an outer result; getContact creates one bound to
	 * this result.
	 */
	public class Contact implements Cloneable {

		public String sId = new String();
		public String sContactName = new String();
		public String sStarred = new String();
			
		public ArrayList<String> asPhoneNumberArray = new ArrayList<String>();
		public ArrayList<String> asMailArray = new ArrayList<String>();
		
		public void Clear(){
			sId = "";
			sContactName = "";
			sStarred = "";
			asPhoneNumberArray.clear();
			asMailArray.clear();
		}
		
		/**
		 * Deep copy with new strings and new lists, so changing the copy's phone or mail list
		 * leaves this contact unchanged.
		 */
		public Object clone()
		{
			Contact cContactReturn = new Contact();
			cContactReturn.sStarred = new String(sStarred);
			cContactReturn.sId = new String(sId);
			cContactReturn.sContactName = new String(sContactName);
			
			int iCount = 0;
			for (iCount = 0; iCount < asPhoneNumberArray.size(); iCount ++){
				cContactReturn.asPhoneNumberArray.add(new String(asPhoneNumberArray.get(iCount)));
			}
			
			for (iCount = 0; iCount < asMailArray.size(); iCount ++){
				cContactReturn.asMailArray.add(new String(asMailArray.get(iCount)));
			}
			
			return cContactReturn;
		}
	}
	
	public ArrayList<Contact> contactList = new ArrayList<Contact>();
	
	public void Clear(){
		contactList.clear();
	}
	
	public Contact getContact(){
		return new Contact();
	}
	
	public Object clone()
	{
	    CAsyncContactsQueryResult cACQRReturn = new CAsyncContactsQueryResult();
	    int iCount = 0;
	    for (iCount = 0; iCount < contactList.size(); iCount++){
	    	cACQRReturn.contactList.add((Contact)contactList.get(iCount).clone());
	    }	    
	    return cACQRReturn;
	}
	
	/**
	 * Flattens into two parallel lists with one row per phone number, repeating the contact name;
	 * a contact with two numbers gives two rows and one with none gives none. Returns the row
	 * count from a first pass, e.g. contacts with 2 and 0 numbers return 2.
	 */
	public int getContactData(ArrayList<String> asContactNameArray, ArrayList<String> asPhoneNumberArray){
		int iArraySize = 0;
		int iCountO = 0;
		for (iCountO = 0; iCountO < contactList.size(); iCountO ++){
			iArraySize = iArraySize + contactList.get(iCountO).asPhoneNumberArray.size();
		}
		
		asContactNameArray.clear();
		asPhoneNumberArray.clear();
			
		iCountO = 0;
		int iCountI = 0;
		int iCountArray = 0;
		for (iCountO = 0; iCountO < contactList.size(); iCountO ++){
			for (iCountI = 0; iCountI < contactList.get(iCountO).asPhoneNumberArray.size(); iCountI ++){
				asContactNameArray.add(contactList.get(iCountO).sContactName);
				asPhoneNumberArray.add(contactList.get(iCountO).asPhoneNumberArray.get(iCountI));
				iCountArray ++;
			}
		}

		return iArraySize;
	}
	
	public void getContactData(ArrayList<ContactData> acContactData)
	{
		int iCountO = 0;
		int iCountI = 0;
		
		acContactData.clear();
		
		for (iCountO = 0; iCountO < contactList.size(); iCountO ++){
			ContactData cContactData = new ContactData();
			cContactData.setId(contactList.get(iCountO).sId);
			cContactData.setName(contactList.get(iCountO).sContactName);
			for (iCountI = 0; iCountI < contactList.get(iCountO).asPhoneNumberArray.size(); iCountI ++){
				cContactData.setPhoneNumber(contactList.get(iCountO).asPhoneNumberArray.get(iCountI));	
			}
			// ContactData holds a single mail, so each call replaces the previous one and the last
			// address is kept.
			for (iCountI = 0; iCountI < contactList.get(iCountO).asMailArray.size(); iCountI ++){
				cContactData.setMail(contactList.get(iCountO).asMailArray.get(iCountI));	
			}
			
			
			acContactData.add(cContactData);
		}
	}
	
	public void getFavoriteContactData(ArrayList<ContactData> acContactData)
	{
		int iCountO = 0;
		int iCountI = 0;
		acContactData.clear();
		
		for (iCountO = 0; iCountO < contactList.size(); iCountO ++){
			// Only contacts whose starred value is exactly the string 1 are copied; any other
			// value, including empty, is skipped.
			if (0 == contactList.get(iCountO).sStarred.compareTo("1")){
				ContactData cContactData = new ContactData();
				cContactData.setId(contactList.get(iCountO).sId);
				cContactData.setName(contactList.get(iCountO).sContactName);
				for (iCountI = 0; iCountI < contactList.get(iCountO).asPhoneNumberArray.size(); iCountI ++){
					cContactData.setPhoneNumber(contactList.get(iCountO).asPhoneNumberArray.get(iCountI));	
				}
				for (iCountI = 0; iCountI < contactList.get(iCountO).asMailArray.size(); iCountI ++){
					cContactData.setMail(contactList.get(iCountO).asMailArray.get(iCountI));	
				}
			
				acContactData.add(cContactData);
			}
		}
	}
}
