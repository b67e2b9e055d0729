/*
 * Declares one data facade for the phone UI, covering search and call history, contacts and
 * contact hints, the SMS store and its conversations, contact photos, favorites and telephony
 * status. It also acts as both a call-log receiver and a contact receiver, so the same object that
 * serves these queries is the one fed by those loaders. The string constants name broadcast
 * actions for change and load events. The two nested enums give view and resolve states.
 */
package shared.MobileVoip;

import android.graphics.Bitmap;
import android.net.Uri;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import shared.Data.ContactData;

public interface PhoneDataControl extends CallLogResolver.CallLogReceiver,
		ContactsControl.ContactReceiver {

	/**
	 * Receivers filter on these action strings. The constant named CONTACT_RESOLVED carries a
	 * value ending in AVATAR_LOADED, so a filter must use the constant and not a guessed string.
	 */
	String BROADCASTID_CALL_LOG_CHANGED = "com.zaldebex.com.BroadCastId.CALL_LOG_CHANGED";
	String BROADCASTID_CONTACTS_CHANGED = "com.zaldebex.com.BroadCastId.CONTACTS_CHANGED";
	String BROADCASTID_CONTACT_RESOLVED = "com.zaldebex.com.BroadCastId.AVATAR_LOADED";
	String BROADCASTID_CONTACT_HINTS= "com.zaldebex.com.BroadCastId.CONTACT_HINTS";

	/*
	 * SMS Broadcastnotifiers
	 */
	String BROADCASTID_SMS_LOADED = "com.zaldebex.com.BroadCastId.SMS_LOADED";
	/**
	 * Both SMS action strings differ only in their last segment, so a filter must match the full
	 * value.
	 */
	String BROADCASTID_SMSBNR_LOADED = "com.zaldebex.com.BroadCastId.SMSBNR_LOADED";

	/**
	 * Both sentinels share the value -1.
	 */
	int UNKNOWN_TELEPHONE_COUNTRY = -1;
	int UNKNOWN_TELEPHONE_OPERATOR = -1;

	/**
	 * One grouped row of call history for a name and number, built from a first call. Its count
	 * starts at 1 and that call's type is stored under key 1, so keys in mType follow mCount. Both
	 * dates start at the first call's date and mark the bounds of the group. The constructor is
	 * package-private, so only code in this package can create one.
	 */
	class HistorySequenceCallElement {
		public String mName;
		public String mNumber;
		public Date mMinDate;
		public Date mMaxDate;
		/**
		 * Maps a position in the group, taken from mCount, to a call type.
		 */
		public HashMap<Integer, Integer> mType = new HashMap<Integer, Integer>();
		public int mCount;
		public Bitmap mAvatar;

		HistorySequenceCallElement(String name, String number, Date date,
				Integer type) {
			mName = name;
			mNumber = number;
			mMinDate = date;
			mMaxDate = date;
			mCount = 1;
			mType.put(mCount, type);
			// The avatar starts empty.
			mAvatar = null;

		}

	}

	/**
	 * Selects which set of contacts getContacts draws from when passed to setContactView.
	 */
	public enum ContactView {
		favorites, voip, combined, all
	};

	/**
	 * Codes are 0 to 2; parse throws InvalidParameterException for any other value.
	 */
	public enum EResolveState {
		Idle(0),
		Resolving (1),
		Resolved(2),
		;

		private final int id;

		EResolveState(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
		public static EResolveState parse(int id)
		{
			EResolveState ret;
			switch (id)
			{
				case 0:{ret = EResolveState.Idle;break;}
				case 1:{ret = EResolveState.Resolving;break;}
				case 2:{ret = EResolveState.Resolved;break;}
				default:throw new InvalidParameterException();
			}
			return ret;
		}

	}

	/*
	 * Search and history lists
	 */
	void SetSearchQuery(String filterString);
	String GetSearchQuery();
	
	ArrayList<HistorySequenceCallElement> GetHistorySequenceCalls();
	ArrayList<CallLogResolver.Call> GetHistoryCalls(String name, String Number);
	
	ContactsControl.Match GetMatch(String number);

	/*
	 * Contacts Control
	 */
	ContactData[] getContacts();

	ContactData getContact(String number);

	/**
	 * Handle returned by beginGetContactHints so a hint lookup can be polled with IsDone, read
	 * with GetResult or stopped with Cancel.
	 */
	interface GetContactHintsQuery
	{
		boolean IsDone();
		ContactData[] GetResult();
		void Cancel();
	}

	GetContactHintsQuery  beginGetContactHints(String queryString);

	void setContactView(ContactView contactView);

	ContactView getContactView();

	/*
	 * SMS History
	 */
	ArrayList<SmsStorage.Sms> getSmsHistory();

	ArrayList<SmsStorage.Sms> getSmsHistory(PhoneAddress phoneaddress);

	ArrayList<SmsStorage.Sms> getSmsHistory(Date dateFilter,
			ArrayList<PhoneAddress> to);

	void updateSmsResult(SmsStorage.Sms smsResult);

	void insertSms(SmsStorage.Sms sms);

	void deleteSms(PhoneAddress phoneaddress);

	void deleteSms(PhoneAddress phoneaddress, long smsid);

	/*
	 * SMS Conversations
	 */
	ArrayList<SmsThreads.Conversation> getSmsConversations();

	ArrayList<SmsThreads.Conversation> getSmsConversation(
			ArrayList<PhoneAddress> to);

	SmsThreads.Conversation getSmsConversation(PhoneAddress to);

	/*
	 * Avatar Control
	 */
	Bitmap loadContactPhoto(String number);

	/*
	 * History Control
	 */
	void deleteAllCallsFrom(String number, Date dateFrom, Date dateTo);
	/*
	 * Contact Control
	 */
	void removeContact(String personID);

	void setFavoriteContact(String personID, boolean isFav);

	void setFavoriteContact(Uri contact, boolean isFav);

	/*
	 * Telephony
	 */
	int getPhoneIsoCountry();

	int getMobileCountryCodeOperator();

	int getMobileOperatorCode();

	int getMobileCountryCode();

	/**
	 * Separates having no mobile network and having no valid operator from the roaming and
	 * not-roaming cases, so callers can tell why roaming is unknown.
	 */
	public enum Roaming {
		roaming, not_roaming, no_mobile_network, no_valid_Operator
	};

	Roaming IsRoaming();

}
