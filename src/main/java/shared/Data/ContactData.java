/*
 * Holds one contact for display: name, id, a set of labelled phone numbers, one mail address,
 * small and large pictures, a favourite flag and a same-country flag. The registration checks ask
 * the UserAccount singleton about each number in turn. compareTo orders favourites first, then by
 * name ignoring case.
 */
package shared.Data;

import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Iterator;

public class ContactData implements Comparable<ContactData>{
	
	
	public static class LabelledNumber {
		
		public String Label;
		public String Number;
		
		public LabelledNumber(String Number, String Label) {
			this.Label = Label;
			this.Number = Number;
		}
		
	};

	private String m_sName;
	private String m_sId;

	private String m_sScydoContactNumber;
	
	public boolean m_bFavorite;
	private String m_sPhonetype;
	
	private String m_sMail;
	
	/**
	 * A HashSet, so iteration order, and thus which number the registration checks try first, need
	 * not match insertion order.
	 */
	private HashSet<LabelledNumber> m_cPhoneNumbers = new HashSet<LabelledNumber>();

	public void setBooleanOnlyFavorites(Boolean bFavorites){
		m_bFavorite = bFavorites;
	}
	
	public boolean isFavorite(){
		return m_bFavorite;
	}
	
	public String getName() {
		return m_sName;
	}
	
	public void setName(String sName) {
		m_sName = sName;
	}

	/**
	 * True as soon as any number is reported registered; false when there are no numbers.
	 */
	public boolean isScydoContact ()
	{
		Iterator<LabelledNumber> itContactNumber = m_cPhoneNumbers.iterator();
		IUserAccount.PhoneNumberClean cClean = new IUserAccount.PhoneNumberClean();
		
		while (itContactNumber.hasNext())
		{
			String sNumber = itContactNumber.next().Number;
			
			if (UserAccount.getInstance().IsContactRegistered(sNumber, cClean))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the cleaned form written into cClean for the first number found registered, or an
	 * empty string if none is.
	 */
	public String getScydoContactNumber ()
	{
		String sScydoContactNumber = "";
		Iterator<LabelledNumber> itContactNumber = m_cPhoneNumbers.iterator();
		IUserAccount.PhoneNumberClean cClean = new IUserAccount.PhoneNumberClean();
		
		while (itContactNumber.hasNext())
		{
			String sNumber = itContactNumber.next().Number;
			
			if (UserAccount.getInstance().IsContactRegistered(sNumber, cClean))
			{
				sScydoContactNumber = cClean.sPhoneNumberClean;
				break;
			}
		}
		
		return sScydoContactNumber;
	}

	
	public void setPhoneNumber(String sPhoneNumber) {
		m_cPhoneNumbers.add(new LabelledNumber(sPhoneNumber, ""));
	}
	
	public void setPhoneNumber(String sPhoneNumber, String Label) {
		m_cPhoneNumbers.add(new LabelledNumber(sPhoneNumber, Label));
	}
	
	/**
	 * Numbers come in the set's iteration order; the array is sized from the set, so no slot is
	 * left empty.
	 */
	public String[] getPhoneNumbers() {
		int i = 0;
		String[] asPhoneNumbers = new String[m_cPhoneNumbers.size()];
		for (LabelledNumber PN : m_cPhoneNumbers) {
			asPhoneNumbers[i++] = PN.Number;
		}
		return asPhoneNumbers;
	}
	
	public LabelledNumber[] getLabelledPhoneNumbers() {
		LabelledNumber[] asPhoneNumbers = new LabelledNumber[m_cPhoneNumbers.size()];
		m_cPhoneNumbers.toArray(asPhoneNumbers); 
		return asPhoneNumbers;
	}
	
	public String getMail() {
		return m_sMail;
	}
	
	public void setMail(String sMail) {
		m_sMail = sMail;
	}
	
	public String getId(){
		return m_sId;
	}
	
	public void setId(String sId){
		m_sId = sId;
	}
	
	
	private Bitmap m_Picture = null;
	
	public void setPicture(Bitmap cBitmap){
		m_Picture = cBitmap;
	}
	
	public Bitmap getPicture(){
		return m_Picture;
	}
	
	public boolean hasPicture(){
		if (m_Picture != null){
			return true;
		}
		else{
			return false;
		}
	}
	
	private Bitmap m_LargePicture;
	
	public void setLargePicture(Bitmap cBitmap){
		m_LargePicture = cBitmap;
	}
	
	public Bitmap getLargePicture(){
		return m_LargePicture;
	}
	
	public boolean hasLargePicture(){
		if (m_LargePicture != null){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Favourites sort before others; within the same group names compare case-insensitively, and a
	 * missing name on the other contact returns 1 while a missing name on this one returns -1, so
	 * nameless contacts sort before named ones.
	 */
	@Override
	public int compareTo(ContactData compareContactData) {
		if (m_bFavorite == compareContactData.m_bFavorite)
		{
			if (compareContactData == null 
				|| compareContactData.m_sName == null){
				return 1;
			}
			else if (m_sName != null)
				return m_sName.toLowerCase().compareTo(compareContactData.m_sName.toLowerCase());
			return -1;
		}
		else{
			if (m_bFavorite)
				return -1;
			else 
				return 1;
		}
		
	}
	
	private Boolean m_bIsSameCountry = null;
	
	/**
	 * Starts as unknown; the first call sets it and later calls can only turn it to false, so
	 * true, then false, then true ends as false.
	 */
	public void setSameCountry(boolean bIsSameCountry) {
		if (m_bIsSameCountry == null)
			m_bIsSameCountry = new Boolean (bIsSameCountry);
		else if (bIsSameCountry == false) {
		// In multiple phone case, when one of phones is not from same country, the all contact is "from another country" 	
			m_bIsSameCountry = false;
		}
	}
	
	/**
	 * Unknown counts as same country.
	 */
	public boolean isSameCountry() {
		return (m_bIsSameCountry==null?true:m_bIsSameCountry.booleanValue());
	}
}
