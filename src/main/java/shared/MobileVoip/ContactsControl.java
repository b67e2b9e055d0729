/*
 * Contract of the contacts component: contact queries, asynchronous resolution of a number to
 * phone contacts, and a separate list of contacts added through AddVoipClientContact, with
 * subscribe and unsubscribe for VoipContactsUpdateListener. Match, AsyncResolveRequest and
 * ContactReceiver are what ResolveContactAsync hands out and calls back with. VoipClientContact
 * normalizes its input in the constructor, so its fields are never null.
 */
package shared.MobileVoip;

import GarleLin.UserAccount.UserAccount;

import android.graphics.Bitmap;

import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;

public interface ContactsControl
{
	CAsyncContactsQueryResult ContactsQuery(IAsyncContacts itfAsyncContacts);
	void Cancel(IAsyncContacts itfAsyncContacts);
	void Reload();
	void Start();
	void Stop();
	AsyncResolveRequest ResolveContactAsync(ContactReceiver callbackReceiver, String phoneNumber);
	void AddVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName,
			int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType);
	void ClearVoipClientContacts();
	VoipClientContact[] GetVoipClientContacts();
	void SetContactsView(ContactView view);
	ContactView GetContactsView();
	void subscribe(VoipContactsUpdateListener listener);
	void unsubscribe(VoipContactsUpdateListener listener);

	enum ContactView
	{
		All
	}

	// A phone contact found for a number; any field may be null
	class Match
	{
		public String Id;
		public String Name;
		public Bitmap Picture;
		public Bitmap LargePicture;

		public Match(String id, String name, Bitmap picture, Bitmap largePicture)
		{
			Id = id;
			Name = name;
			Picture = picture;
			LargePicture = largePicture;
		}
	}

	interface AsyncResolveRequest
	{
		// The number exactly as passed to ResolveContactAsync
		String GetPhoneNumber();
	}

	interface ContactReceiver
	{
		/**
		 * In ContactResolver, requestReference is the object ResolveContactAsync returned, so a
		 * caller with several pending requests can tell which one resolved.
		 */
		void ContactResolved(AsyncResolveRequest requestReference, Match[] matches);
	}

	interface VoipContactsUpdateListener
	{
		void onUpdated(ContactsControl contactsControl);
	}

	class VoipClientContact
	{
		public static class PhoneNr
		{
			public final String PhoneNr_2;
			public final UserAccount.PhoneNumberType Type;

			public PhoneNr(String phoneNr, UserAccount.PhoneNumberType type)
			{
				// A null number becomes "".
				PhoneNr_2 = phoneNr == null ? "" : phoneNr;
				Type = type;
			}
		}

		public final String FirstName;
		public final String MiddleName;
		public final String LastName;
		public final String CompanyName;
		public final PhoneNr[] PhoneNumbers;

		public VoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName,
				int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType)
		{
			// Null name parts become "", so callers can concatenate them without checks.
			FirstName = sFirstName == null ? "" : sFirstName;
			MiddleName = sMiddleName == null ? "" : sMiddleName;
			LastName = sLastName == null ? "" : sLastName;
			CompanyName = sCompanyName == null ? "" : sCompanyName;

			// The count is clamped to the array: count 5 with 3 numbers gives 3, and a negative
			// count or a null array gives 0.
			int iCount = arrPhoneNrArray == null ? 0 : Math.max(0, Math.min(iPhoneNrArrayCount, arrPhoneNrArray.length));
			PhoneNumbers = new PhoneNr[iCount];
			for (int i = 0; i < iCount; i++)
			{
				// A missing or short type array yields 0 for the remaining numbers, which goes
				// through PhoneNumberType.parse like any other value.
				int iType = (arrPhoneNrType != null && i < arrPhoneNrType.length) ? arrPhoneNrType[i] : 0;
				PhoneNumbers[i] = new PhoneNr(arrPhoneNrArray[i], UserAccount.PhoneNumberType.parse(iType));
			}
		}
	}
}
