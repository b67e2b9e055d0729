/*
 * Gathers the phone's call log, SMS conversations, contacts and SIM or network data behind one
 * object, caching results and announcing changes to the rest of the app through broadcast intents.
 * Call log reads go through a three-state resolver: Idle, Resolving and Resolved. Once resolved,
 * consecutive calls are grouped and a chained lookup resolves a contact match for each group, one
 * number at a time. Contact lists are built on a timer thread by a throttling helper that keeps at
 * most one waiting task per group id. Content observers and contact-list callbacks feed that
 * helper. SetDependencies must run before Start, and Start before any contact or call-log query.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zaldebex.com.CManagedContactQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Pattern;

import shared.Data.ContactData;

/**
 * Acts both as the data facade for the app and as the callback target for the call-log resolver,
 * the contact resolver, SMS storage and VoIP contact updates, so most callbacks arrive on other
 * threads.
 */
public class AppPhoneDataControl implements PhoneDataControl, ContactsControl.ContactReceiver, ISmsStorage, ContactsControl.VoipContactsUpdateListener{
	/**
	 * Idle means no resolve was ever requested; Resolving means one is in flight and further
	 * requests are ignored; Resolved means the two arrays below hold the last result.
	 */
	private EResolveState mCallLogResolveState = EResolveState.Idle;
	CallLogResolver.AsyncResolveRequest mAsyncResolveRequest = null;
	/**
	 * Guards the call-log state, both call arrays, the match cache and the chained match-resolve
	 * fields; every callback that touches them takes this lock.
	 */
	private Object mCallLogResolveSync = new Object();
	ArrayList<CallLogResolver.Call> mCallLogArray = new ArrayList<CallLogResolver.Call>();
	/**
	 * One element per run of consecutive calls with the same number, rebuilt in CallLogResolved.
	 */
	ArrayList<HistorySequenceCallElement> mHistorySequenceCallElementArray = new ArrayList<HistorySequenceCallElement>();
	private String mMyInternationalPrefix = null;
	private String mCurrentMatchNumber = null;
	/**
	 * Maps a phone number to the first match the contact resolver returned; entries are only added
	 * or replaced, never removed here.
	 */
	HashMap<String, ContactsControl.Match> mCachedMatchData = new HashMap<String, ContactsControl.Match>();
	
	private PhoneContactsObserver phoneContactsObserver;
	CallLogObserver mCallLogObserver;
	
	SmsStorage mSmsStorage;
	/**
	 * SMS objects whose result update was requested before their insert returned an id; they are
	 * flushed in ISmsStorageInsertSmsResult.
	 */
	private ArrayList<SmsStorage.Sms> pendingUpdates = new ArrayList<SmsStorage.Sms>();
	private ConfigurationControl mConfigurationControl;
	private ContactsControl mContactsControl;
	private ContactEnrichment mContactEnrichment;
	private Context mContext;
	private MobileApplication mApplication;
	
	private Object mSmsBnrResolveSync = new Object();
	private String mCurrentSmsBnr;
	
	private SmsThreads mSmsThreads;
	
	private Object mSmsResolveSync = new Object();
	
	/**
	 * SmsStorage and SmsThreads both get this object as their callback target, so their results
	 * come back through the ISmsStorage methods below.
	 */
	public AppPhoneDataControl(Context context, MobileApplication app){
		mContext = context;
		mApplication = app;
		mSmsStorage = new SmsStorage(mContext, this);
		mSmsThreads = new SmsThreads(this);

		CManagedContactQuery.getInstance().setDependency(context);
	}
	
	/**
	 * The user control argument is not kept; the other three must be set before Start, which uses
	 * all of them.
	 */
	public void SetDependencies(UserControl userControl, ConfigurationControl configurationControl, ContactsControl contactsControl, ContactEnrichment contactEnrichment){
		mConfigurationControl = configurationControl;
		mContactsControl = contactsControl;
		mContactEnrichment = contactEnrichment;
	}

	/**
	 * Order matters: the timer is started and the VoIP contact subscription made under updateSync
	 * so onUpdated sees a running updater, and the observers are registered before the first
	 * call-log refresh so no change is missed.
	 */
	public void Start(){
		
		setMyInternationalPrefix();
		synchronized(updateSync){
			mUpdater.start();
			mContactsControl.subscribe(this);
		}
		
		// new Handler() binds to the calling thread's Looper, so Start must run on a thread that
		// has one, such as the main thread.
		mCallLogObserver = new CallLogObserver(new Handler());
		phoneContactsObserver = new PhoneContactsObserver(new Handler());
		
		CManagedContactQuery.getInstance().registerContentObserver(phoneContactsObserver);
		mContext.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mCallLogObserver);
		RefreshCallLog();
		
		try{
			// The stored view name defaults to favorites; an empty or unknown value leaves
			// mCurrentContactView at its field default, all.
			String initialView = mConfigurationControl.GetGeneralSetting("contactsView", ContactView.favorites.toString());
			if (initialView != null && initialView.compareTo("") != 0){
				if (initialView.compareTo(ContactView.all.toString()) == 0){
					mCurrentContactView = ContactView.all;
				}else if (initialView.compareTo(ContactView.favorites.toString()) == 0){
					mCurrentContactView = ContactView.favorites;
				}else if (initialView.compareTo(ContactView.voip.toString()) == 0){
					mCurrentContactView = ContactView.voip;
				}else if (initialView.compareTo(ContactView.combined.toString()) == 0){
					mCurrentContactView = ContactView.combined;
				}
			}
		}catch(Throwable t){
			Log.e("mobilevoip", "", t);
		}

		mContactEnrichment.Update();
	}

	/**
	 * Unregisters the observers, then stops the timer and saves the current contact view under the
	 * same setting key that Start reads.
	 */
	public void Stop(){
		
		if (mCallLogObserver != null){
			mContext.getContentResolver().unregisterContentObserver(mCallLogObserver);
		}
		if (phoneContactsObserver != null) {
			mContext.getContentResolver().unregisterContentObserver(phoneContactsObserver);
		}
		
		synchronized(updateSync){
			mUpdater.stop();
			mConfigurationControl.SetGeneralSetting("contactsView", mCurrentContactView.toString());
			mContactsControl.unsubscribe(this);
		}
	}
	
	/**
	 * Only Idle or Resolved starts a new asynchronous resolve; while Resolving, repeated refreshes
	 * from the observer or a delete merge into the request already in flight.
	 */
	public void RefreshCallLog(){
		synchronized(mCallLogResolveSync){
			
			Debug.Trace(this, "RefreshCallLog - mCallLogResolveState=%s", mCallLogResolveState.toString());
			
			switch(mCallLogResolveState){
			case Idle:
				mAsyncResolveRequest = CallLogResolver.instance.ResolveCallsAsync(this, 50);
				mCallLogResolveState = EResolveState.Resolving;
				break;
			case Resolved:
				mAsyncResolveRequest = CallLogResolver.instance.ResolveCallsAsync(this, 50);
				mCallLogResolveState = EResolveState.Resolving;
				break;
			}
		}
	}	

	/**
	 * Returns null until the first resolve finishes, starting one if none was ever requested;
	 * callers should retry after the call-log-changed broadcast.
	 */
	@Override
	public ArrayList<HistorySequenceCallElement> GetHistorySequenceCalls(){
		
		ArrayList<HistorySequenceCallElement> ret = null;
		
		synchronized(mCallLogResolveSync){
			
			Debug.Trace(this, "GetHistorySequenceCalls - mCallLogResolveState=%s", mCallLogResolveState.toString());
			
			switch(mCallLogResolveState){
			case Idle:
				mCallLogResolveState = EResolveState.Resolving;
				mAsyncResolveRequest = CallLogResolver.instance.ResolveCallsAsync(this, 50);
				break;
			case Resolving:
				break;
			case Resolved:
				// ArrayList.clone is a shallow copy, so the caller gets its own list but shares
				// the element objects, whose names nextCachedMatchResolve later fills in.
				ret = (ArrayList<HistorySequenceCallElement>)mHistorySequenceCallElementArray.clone();
			}
		}
		return ret;
	}
	
	/**
	 * Like GetHistorySequenceCalls, returns null while the log is not yet resolved and starts a
	 * resolve from Idle.
	 */
	@Override
	public ArrayList<CallLogResolver.Call> GetHistoryCalls(String name, String number) {
		ArrayList<CallLogResolver.Call> ret = null;

		synchronized (mCallLogResolveSync) {
			
			Debug.Trace(this, "GetHistoryCalls - name=%s, mCallLogResolveState=%s", name, mCallLogResolveState.toString());
			
			switch (mCallLogResolveState) {
			case Idle:
				mAsyncResolveRequest = CallLogResolver.instance.ResolveCallsAsync(this, 50);
				mCallLogResolveState = EResolveState.Resolving;
				break;
			case Resolving:
				break;
			case Resolved:
				// A call matches when its name or number equals name, when name is "Private" and
				// both its name and number are empty or "-1" or "-2", or when its number equals
				// number. For example, name "Private" selects every call with no usable caller
				// data.
				ret = new ArrayList<CallLogResolver.Call>();
				for (CallLogResolver.Call c : mCallLogArray) {
					if (c.Name != null && c.Name.compareTo(name) == 0) {
						ret.add(c);
					} else if (c.PhoneNumber != null && c.PhoneNumber.compareTo(name) == 0) {
						ret.add(c);
					} else if( name.compareTo("Private") == 0
							&& (c.Name == null || c.Name.length() == 0
							|| (c.Name != null && (c.Name.contentEquals("-1") || c.Name.contentEquals("-2"))))
							&& (c.PhoneNumber == null || c.PhoneNumber.length() == 0
							|| (c.PhoneNumber != null && (c.PhoneNumber.contentEquals("-1") || c.PhoneNumber.contentEquals("-2"))))){
						ret.add(c);
					}else if (number != null && c.PhoneNumber != null && c.PhoneNumber.compareTo(number) == 0) {
						ret.add(c);
					}
				}
				break;
			}
		}
		return ret;
	}

	/**
	 * Runs on the resolver's thread; it replaces both arrays under the lock, so readers never see
	 * a half-built list.
	 */
	@Override
	public void CallLogResolved(CallLogResolver.AsyncResolveRequest requestReference, CallLogResolver.Call[] calls){
		synchronized(mCallLogResolveSync){
			Debug.Trace(this, "CallLogResolved - calls.size=%d", calls != null ? calls.length : 0);
			mCallLogArray.clear();
			mHistorySequenceCallElementArray.clear();
			mCallLogResolveState = EResolveState.Resolved;
			String lastCallNumber = null;

			for(CallLogResolver.Call c : calls){
				mCallLogArray.add(c);
				
				// The display name falls back to the number, and then to "Private" when neither is
				// usable, which is the same rule GetHistoryCalls uses to select private calls.
				String name = c.Name != null && c.Name.length() != 0 ? c.Name : c.PhoneNumber;
				if (name == null || name.length() == 0 || name.contentEquals("-1") || name.contentEquals("-2")){
					name = "Private";
				}

				// Only adjacent calls merge. Calls to A, A, B, A give three elements: A with count
				// 2, then B, then A. A call with a null number never merges and resets
				// lastCallNumber to null.
				if(lastCallNumber != null && c.PhoneNumber != null && lastCallNumber.compareTo(c.PhoneNumber) == 0){
					HistorySequenceCallElement hisSeqCallElement = mHistorySequenceCallElementArray.get(mHistorySequenceCallElementArray.size() - 1);
					hisSeqCallElement.mMinDate = c.Date;
					++hisSeqCallElement.mCount;
					// The type is stored under the updated count, so the second call of a run is
					// keyed 2, the third 3, and so on.
					hisSeqCallElement.mType.put(hisSeqCallElement.mCount, c.Type);
				}else{
					HistorySequenceCallElement hisSeqCallElement = new HistorySequenceCallElement(name, c.PhoneNumber, c.Date, c.Type);
					mHistorySequenceCallElementArray.add(hisSeqCallElement);
					lastCallNumber = c.PhoneNumber;
				}
			}
			
			// Starts the chain of per-number contact lookups; it runs under the same lock, which
			// Java allows to be re-entered by GetMatch.
			firstCachedMatchResolve();
		}
		// Sent after the lock is released so receivers that query back into this object do not
		// wait on it.
		Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.CALL_LOG_CHANGED");
		mContext.sendBroadcast(iIntent);
	}
	
	/**
	 * The delete runs asynchronously; Deleted then refreshes the call log so the grouped list
	 * reflects it.
	 */
	@Override
	public void deleteAllCallsFrom(String name, Date minDate, Date maxDate){
		CallLogResolver.instance.DeleteCallsAsync(this, name, minDate, maxDate);
	}

	@Override
	public void Deleted(CallLogResolver.AsyncDeleteRequest requestReference,
			int deleted) {
		Debug.Trace(this, "Deleted %d records from callog", deleted);
		RefreshCallLog();
	}
	
	/**
	 * Returns whatever is cached now, possibly null or stale, and starts a fresh asynchronous
	 * lookup whose result triggers the avatar broadcast in ContactResolved.
	 */
	@Override
	public ContactsControl.Match GetMatch(String number){
		// Numbers of one or two characters are never looked up; a null number is not caught here
		// and goes on to the resolver.
		if (number != null && number.length() < 3){
			return null;
		}
		
		synchronized(mCallLogResolveSync){
			mCurrentMatchNumber = number;
			ContactResolver.instance.ResolveContactAsync(this, number);
			return mCachedMatchData.get(number);
		}
	}
	
	/**
	 * Reads the cache only, without starting a lookup.
	 */
	public ContactsControl.Match GetCachedMatch(String number){
		synchronized(mCallLogResolveSync){
			return mCachedMatchData.get(number);
		}
	}
	
	/**
	 * Only the first match is cached, and an empty result leaves any earlier cached match in
	 * place.
	 */
	@Override
	public void ContactResolved(ContactsControl.AsyncResolveRequest requestReference, ContactsControl.Match[] matches) {
		synchronized(mCallLogResolveSync){
			if( matches != null && matches.length > 0){
				mCachedMatchData.put(requestReference.GetPhoneNumber(), matches[0]);
			}
			// The avatar broadcast is sent only if this number is still the last one asked for
			// through GetMatch, so answers to older requests stay silent.
			if (requestReference.GetPhoneNumber().contentEquals(mCurrentMatchNumber)) {
				Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.AVATAR_LOADED");
				mContext.sendBroadcast(iIntent);
			}
			
			// Moves the chained lookup to the next number only when this answer is for the number
			// the chain is waiting on; answers to direct GetMatch calls do not advance it.
			if( mCurrentCachedMatchNumber != null 
					&& requestReference.GetPhoneNumber().contentEquals(mCurrentCachedMatchNumber)){
				nextCachedMatchResolve();
			}
		}
	}
	
	/**
	 * The chain's position in mHistorySequenceCallElementArray and the number it is waiting on;
	 * both are used only under mCallLogResolveSync.
	 */
	int mHistorySequenceCallElementArrayIndex;
	String mCurrentCachedMatchNumber;
	private void firstCachedMatchResolve(){
		// nextCachedMatchResolve starts at the first element and skips numbers too short to resolve
		mHistorySequenceCallElementArrayIndex = -1;
		if( mHistorySequenceCallElementArray.size() > 0){
			nextCachedMatchResolve();
		}
	}
	
	private void nextCachedMatchResolve(){
		// find the next number long enough to resolve and request its match
		++mHistorySequenceCallElementArrayIndex;
		while(mHistorySequenceCallElementArrayIndex < mHistorySequenceCallElementArray.size()){
			mCurrentCachedMatchNumber = mHistorySequenceCallElementArray.get(mHistorySequenceCallElementArrayIndex).mNumber;
			// Null or short numbers are skipped because GetMatch would return without starting a
			// lookup, and then ContactResolved would never advance the chain.
			if( mCurrentCachedMatchNumber == null || mCurrentCachedMatchNumber.length() < 3){
				++mHistorySequenceCallElementArrayIndex;
				continue;
			}
			GetMatch(mCurrentCachedMatchNumber);
			break;
		}
		// Reached after the last lookup answers, or at once when every number was skipped. For
		// example, with elements "12" and "5551234", "12" is skipped, "5551234" is requested, and
		// its answer moves the index to 2, which equals the size, so the cached names are copied
		// onto the elements.
		if( mHistorySequenceCallElementArrayIndex == mHistorySequenceCallElementArray.size()){
			for(HistorySequenceCallElement element : mHistorySequenceCallElementArray){
				ContactsControl.Match m = GetCachedMatch(element.mNumber);
				if( m != null){
					element.mName = m.Name;
				}
			}
			Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.CALL_LOG_CHANGED");
			mContext.sendBroadcast(iIntent);
		}
	}

	/**
	 * The Sms object is passed as its own reference so the insert callback can cast it back and
	 * set its id.
	 */
	@Override
	public void insertSms(SmsStorage.Sms sms) {
		mSmsStorage.insertSms(sms, sms);
	}

	/**
	 * Runs under the mSmsStorage lock, which updateSmsResult also takes, so an update cannot be
	 * queued between the pending check and the id assignment.
	 */
	@Override
	public void ISmsStorageInsertSmsResult(Object reference, boolean success, long id) {
		synchronized (mSmsStorage) {
			SmsStorage.Sms sms = (SmsStorage.Sms) reference;
			// List.remove reports whether the message was queued, so a deferred update is replayed
			// once the real id is known.
			boolean isUpdatePending = pendingUpdates.remove(sms);
			
			if (success){
				sms.mId = (int)id;
				RefreshSmsHistory();
				RefreshSmsHistory(sms.mBnr);
			}
			if (isUpdatePending){
				updateSmsResult(sms);
			}
		}
	}

	/**
	 * Returns null for an empty address or when SmsThreads reports no single matching
	 * conversation.
	 */
	@Override
	public ArrayList<SmsStorage.Sms> getSmsHistory(PhoneAddress bnr) {
		if (bnr == null || bnr.IsNullOrEmpty()) {
			return null;
		}

		SmsThreads.Conversation conversation = getSmsConversation(bnr);

		return conversation != null ? conversation.GetMessages() : null;
	}
	
	/**
	 * Merges the messages of every conversation for the given addresses into one list in ascending
	 * date order.
	 */
	@Override
	public ArrayList<SmsStorage.Sms> getSmsHistory(Date fromDate, ArrayList<PhoneAddress> bnr) {
		
		if( bnr == null || bnr.size() == 0){
			return null;
		}
		
		ArrayList<SmsThreads.Conversation> conversations = getSmsConversation(bnr);
		
		// Messages with equal dates share one list in the map, keeping the order in which the
		// conversations yielded them.
		SortedMap<Date, ArrayList<SmsStorage.Sms>> sortedSms = new TreeMap<Date, ArrayList<SmsStorage.Sms>>();
		
		if( conversations == null || conversations.size() <= 0){
			return null;
		}
		
		for(SmsThreads.Conversation conversation : conversations){
			for ( SmsStorage.Sms sms : conversation.GetMessages()){
				ArrayList<SmsStorage.Sms> arraySms = sortedSms.get(sms.mDate);
				if( arraySms == null){
					arraySms = new ArrayList<SmsStorage.Sms>();
					sortedSms.put(sms.mDate, arraySms);
				}
				arraySms.add(sms);
			}
		}
		
		ArrayList<SmsStorage.Sms> result = new ArrayList<SmsStorage.Sms>();
		
		// tailMap includes fromDate itself. With messages at 10:00, 10:05 and 10:05 and fromDate
		// 10:05, both 10:05 messages are returned.
		for( ArrayList<SmsStorage.Sms> sortedList : fromDate == null ? sortedSms.values() : sortedSms.tailMap(fromDate).values()){
			for( SmsStorage.Sms sms : sortedList){
				result.add(sms);
			}
		}
		
		return result;
	}

	@Override
	public void deleteSms(PhoneAddress bnr) {
		mSmsStorage.deleteSms(bnr, bnr);
	}
	
	@Override
	public void deleteSms(PhoneAddress bnr, long id) {
		mSmsStorage.deleteSms(bnr, id);
	}

	/**
	 * A negative id means the insert has not yet returned; the update is queued and replayed by
	 * ISmsStorageInsertSmsResult.
	 */
	@Override
	public void updateSmsResult(SmsStorage.Sms sms) {
		synchronized(mSmsStorage){
			if (sms.mId < 0) {
				pendingUpdates.add(sms);
			} else {
				mSmsStorage.updateSms(sms, sms, new SmsStorage.UpdateFields[]{SmsStorage.UpdateFields.result});
			}
		}
	}
	
	/**
	 * Refreshes the conversation list on success; a null reference is tolerated here.
	 */
	@Override
	public void ISmsStorageUpdateSmsResult(Object reference, boolean success){
		if (success){
			RefreshSmsHistory();
			SmsStorage.Sms sms = (SmsStorage.Sms)reference;
			if (sms != null && !sms.mBnr.IsNullOrEmpty()){
				RefreshSmsHistory(sms.mBnr);
			}
		}
	}

	/**
	 * Nothing is refreshed when the delete removed no rows; the reference is the address passed to
	 * deleteSms.
	 */
	@Override
	public void ISmsStorageDeleteSmsResult(Object reference, int deleted) {
		if(deleted > 0) {
			RefreshSmsHistory();
			RefreshSmsHistory((PhoneAddress) reference);
		}
	}

	/**
	 * Both the SMS-loaded and the per-address SMS-loaded broadcasts are sent once the
	 * conversations are rebuilt, so list and detail screens both reload.
	 */
	private void RefreshSmsHistory() {
		mSmsThreads.RefreshConversations(null, new SmsThreads.SmsThreadsListener() {
			@Override
			public void OnSmsThreadsResolved(Object reference, boolean result, ArrayList<SmsThreads.Conversation> conversations) {
				Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.SMS_LOADED");
				mContext.sendBroadcast(iIntent);
				Intent iIntentBnr = new Intent("com.zaldebex.com.BroadCastId.SMSBNR_LOADED");
				mContext.sendBroadcast(iIntentBnr);
			}
		});
	}
	
	private void RefreshSmsHistory(PhoneAddress bnr) {
	}
	
	/**
	 * Answers for any address other than mCurrentSmsBnr are dropped, so only the address currently
	 * on screen triggers a reload broadcast.
	 */
	@Override
	public void ISmsStorageFetchBnrSmsResult(Object reference, ArrayList<SmsStorage.Sms> smsArrayList) {
		synchronized(mSmsBnrResolveSync){
			PhoneAddress bnr = (PhoneAddress)reference;
			if( bnr.compareTo(mCurrentSmsBnr) != 0){
				return;
			}
		}
		Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.SMSBNR_LOADED");
		mContext.sendBroadcast(iIntent);	
	}

	@Override
	public ArrayList<SmsStorage.Sms> getSmsHistory() {
		ArrayList<SmsThreads.Conversation> conversations = getSmsConversations();
		
		ArrayList<SmsStorage.Sms> list = null;
		if( conversations != null){
			list = new ArrayList<SmsStorage.Sms>();
			for( SmsThreads.Conversation conv : conversations){
				// Takes the message at index 0 of each conversation, so every conversation must
				// hold at least one message or get(0) throws.
				list.add(conv.GetMessages().get(0));
			}
		}
		
		return list;
	}

	@Override
	public void ISmsStorageFetchSmsResult(Object reference, ArrayList<SmsStorage.Sms> smsArrayList) {
		synchronized(mSmsResolveSync){
		}
		Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.SMS_LOADED");
		mContext.sendBroadcast(iIntent);
	}

	/**
	 * Start replaces this default with the stored setting, and Stop saves it back.
	 */
	private ContactView mCurrentContactView = ContactView.all;
	/**
	 * Runs contact loads, throttled contact updates and contact-hint queries on a single
	 * java.util.Timer thread, so they never run in parallel with each other.
	 */
	private ThrottledHandler mUpdater = new ThrottledHandler();
	private static final String CONTACT_LOADER = "CL";
	/**
	 * Posted with the CONTACT_LOADER group, so repeated requests within the short delay collapse
	 * into one load.
	 */
	private final Runnable mLoader = new Runnable(){
		public void run() {
			loadContacts();
		}
	};
	
	private static final String THROTTLED_VOIP_CONTACTS_UPDATE = "TVCU";
	private static final String THROTTLED_PHONE_CONTACTS_UPDATE = "TPCU";
	private static final String CONTACT_HINTS = "CH";
	
	/**
	 * Broadcasts only on a real change, but always checks the cache so a missing or outdated list
	 * starts loading.
	 */
	@Override
	public void setContactView(ContactView contactView) {
		if (contactView != mCurrentContactView){
			mCurrentContactView = contactView;
			broadcastContactsChanged();
		}
		cacheContacts();
	}

	@Override
	public ContactView getContactView() {
		return mCurrentContactView;
	}

	ContactData[] mLoadedContacts = null;
	private ContactView mLoadedContactView;
	private String mLoadedFilter = null;

	/**
	 * Returns the cached array only when it was built for the current view and filter; otherwise
	 * it queues a load and returns null, and the contacts-changed broadcast tells callers to ask
	 * again.
	 */
	@Override
	public ContactData[] getContacts() {
		if (mLoadedContacts != null && mLoadedContactView == mCurrentContactView && mLoadedFilter == mSearchQuery) {
			return mLoadedContacts;
		}
		else {
			startLoader();
			return null;
		}
	}
	
	@Override
	public void removeContact(String id) {
	}
	
	@Override
	public void setFavoriteContact(String id, boolean favorite) {
	}
	
	@Override
	public void setFavoriteContact(Uri contactUri, boolean favorite) {
		contactUri.getLastPathSegment();
	}

	public void loadPhoneContacts(ArrayList<ContactData> contacts, String namefilter, boolean onlyFavorites) {
		loadPhoneContacts(contacts, namefilter, onlyFavorites, null, null);
	}

	public void loadPhoneContacts(ArrayList<ContactData> contacts, String namefilter, boolean onlyFavorites,
			String[] ids) {
		loadPhoneContacts(contacts, namefilter, onlyFavorites, ids, null);
	}

	/**
	 * Builds one selection from optional name, favorite, number and id filters and queries the
	 * contact source through CManagedContactQuery. It then folds the sorted rows into one
	 * ContactData per contact, appending to the caller's list.
	 */
	public void loadPhoneContacts(ArrayList<ContactData> contacts, String namefilter, boolean onlyFavorites,
			String[] ids, String phonefilter) {
		Debug.Trace(this, "filter=%s, onlyFavorites=%s, ids=%s", namefilter, onlyFavorites, ids);

		Cursor c = null;

		CManagedContactQuery cMCQInstance = CManagedContactQuery.getInstance();
		ArrayList<String> selectionArgs = new ArrayList<String>();
		// Placeholders appear in the selection in the same order their arguments are added: name
		// first, then number. Reordering one without the other would bind the wrong values.
		String like = "";
		if (namefilter != null && namefilter.compareTo("") != 0) {
			like = cMCQInstance.getName() + " like ?  and ";
			selectionArgs.add("%" + namefilter + "%");
		}
		
		String likeNr = "";
		if (phonefilter != null && !phonefilter.contentEquals("")){
			likeNr = cMCQInstance.getNumber() + " like ? and ";
			selectionArgs.add("%" + phonefilter + "%");
		}
		
		String starred = "";
		if (onlyFavorites) {
			starred = cMCQInstance.getFavorite() + " = 1 and ";
		}
		
		// With name filter "an" and only favorites, the selection is: name != '' and name like ?
		// and favorite = 1 and number != '', with the single argument "%an%".
		String selection = cMCQInstance.getName() + " != '' and " + like + starred + likeNr + cMCQInstance.getNumber() + " != '' ";
		
		// The ids are joined into the SQL text itself rather than bound as arguments; ids "3" and
		// "7" add: and id in (3, 7).
		if (ids != null) {
			String idSelection = " and " + cMCQInstance.getId() + " in (";
			boolean first = true;
			for (String id : ids) {
				if (!first)
					idSelection = idSelection + ", ";
				idSelection = idSelection + id;
				first = false;
			}
			idSelection = idSelection + ")";
			selection = selection + idSelection;
		}
		
		String[] projection = new String[]{
				cMCQInstance.getId(),
				cMCQInstance.getName(),
				cMCQInstance.getNumber(),
				cMCQInstance.getType()
		};
		
		try{
			// Sorting by name and then number keeps all rows of one contact adjacent, which the
			// grouping loop below depends on.
			c = mContext.getContentResolver().query(cMCQInstance.getUri(),  
					projection,
					selection,
					selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]),
					cMCQInstance.getName() + "," + cMCQInstance.getNumber() + " ASC");
			
			
			String sPrevComparable = null;
			String sPrevNumber = null;
			ContactData contactData = null;
	
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					String sName = c.getString(c.getColumnIndex(cMCQInstance.getName()));
					String sId = c.getString(c.getColumnIndex(cMCQInstance.getId()));
					int type = c.getInt(c.getColumnIndex(cMCQInstance.getType()));
					String label = cMCQInstance.getTypeLabel(type, mContext);
					String sCurComparable;
					// Rows are grouped by id when the contact source reports unique ids, otherwise
					// by name, so two contacts with the same name merge in that mode.
					if (cMCQInstance.UniqueContactIds()){
						sCurComparable = sId;
					}else{
						sCurComparable = sName;
					}
					
					// A new key closes the previous contact and starts another. Rows (1, Ann,
					// 555), (1, Ann, 555), (1, Ann, 777) and (2, Bob, 888) give Ann with 555 and
					// 777, and Bob with 888.
					if (sPrevComparable == null || sCurComparable.compareTo(sPrevComparable) != 0) {
						if( contactData != null){
							// flush last record
							contacts.add(contactData);
						}
						contactData = new ContactData();
						contactData.setName(sName);
						contactData.setId(sId);
						sPrevNumber = null;
						contactData.setBooleanOnlyFavorites(onlyFavorites);
						sPrevComparable = sCurComparable;
					}
					String sNumber = c.getString(c.getColumnIndex(cMCQInstance.getNumber()));
					// Only the number in the previous row is compared, so only adjacent duplicates
					// are dropped; the reset of sPrevNumber for each new contact keeps one
					// contact's last number from hiding the next one's first.
					if (sPrevNumber == null || sPrevNumber.compareTo(sNumber) != 0) {
						contactData.setSameCountry(isSameCountry(sNumber));
						contactData.setPhoneNumber(sNumber, label);
						sPrevNumber = sNumber;
					}
				}
				// write the last record
				contacts.add(contactData);
			}
		}catch(Throwable t){
			// Errors are logged and swallowed, so the caller's list may hold only the contacts
			// added before the failure; the finally block always closes the cursor.
			Debug.Trace(this, "%s", t);
			Log.e("mobilevoip", "", t);
		}finally{
			if (c != null) {
				c.close();
			}
		}
	}
	
	private void loadVoipContacts(ArrayList<ContactData> contacts, String namefilter, boolean onlyFavorites){
		loadVoipContacts(contacts, namefilter, onlyFavorites, null);
	}
	
    /**
     * Adds nothing when onlyFavorites is true, so the favorites view holds phone contacts only.
     */
    private void loadVoipContacts(ArrayList<ContactData> contacts, String namefilter, boolean onlyFavorites, String phonefilter) {
    	if( !onlyFavorites){
			ContactsControl.VoipClientContact[] voipContacts = null;
			
			// The VoIP contact list is read while holding the CLock lock; the filtering below
			// works on the returned array outside it.
			CLock.getInstance().myLock();
			try{
				voipContacts = mContactsControl.GetVoipClientContacts();
			}finally{
				CLock.getInstance().myUnlock();
			}
	
			String upperFilter = null;
			
			// The name filter matches case-insensitively as a substring of the first, last or
			// middle name; null or empty disables it.
			if (namefilter != null) {
				upperFilter = namefilter.toUpperCase();
			}
	        for (ContactsControl.VoipClientContact contact : voipContacts) {
	            if (namefilter == null || namefilter.compareTo("") == 0
	                    || contact.FirstName.toUpperCase().contains(upperFilter) 
	                    || contact.LastName.toUpperCase().contains(upperFilter) 
	                    || contact.MiddleName.toUpperCase().contains(upperFilter)) {
	            	
	            	boolean applicable = false;
	            	// A contact passes the number filter if any of its PhoneNr_2 values contains
	            	// the filter text.
	            	if( phonefilter != null && !phonefilter.contentEquals("")){
		                for (ContactsControl.VoipClientContact.PhoneNr nr : contact.PhoneNumbers) {
		                	if( nr.PhoneNr_2.contains(phonefilter)){
		                		applicable = true;
		                	}
		                }
	            	}else{
	            		applicable = true;
	            	}
	            	
	            	if( applicable){
		                ContactData contactData = new ContactData();
	
		                if (contact.MiddleName == null || contact.MiddleName.compareTo("") == 0) {
		                    contactData.setName(contact.FirstName + " " + contact.LastName);
		                } else {
		                    contactData.setName(contact.FirstName + " " + contact.MiddleName + " " + contact.LastName);
		                }
		                
		                // With a number filter, only the matching numbers are copied onto the
		                // contact, not all of its numbers.
		                for (ContactsControl.VoipClientContact.PhoneNr phoneNr : contact.PhoneNumbers) {
		                	if(phonefilter == null || phonefilter.contentEquals("")
		                			|| phoneNr.PhoneNr_2.contains(phonefilter)){
		                		contactData.setPhoneNumber(phoneNr.PhoneNr_2, phoneNr.Type.name());
		                	}
		                }
		                contacts.add(contactData);
	            	}
	            }
	        }
    	}
    }
	
    /**
     * Runs on the timer thread and rebuilds the whole list for one view, then publishes it and
     * broadcasts the change.
     */
    private void loadContacts() {
    	
		// View and filter are captured once, so if either changes during the load the stored pair
		// will not match and getContacts or cacheContacts will queue another load.
		ContactView loadView = mCurrentContactView;
		String filter = mSearchQuery;
		ArrayList<ContactData> contacts = new ArrayList<ContactData>();

		switch (loadView) {
		case all:
			loadPhoneContacts(contacts, filter, false);
			loadVoipContacts(contacts, filter, false);
			break;
		case favorites:
			loadPhoneContacts(contacts, filter, true);
			loadVoipContacts(contacts, filter, true);
			break;
		case voip:
			loadVoipContacts(contacts, filter, false);
			break;
		// Phone favorites come first and appear again in the full phone list; the favorites pass
		// for VoIP contacts adds nothing.
		case combined:
			loadPhoneContacts(contacts, filter, true);
			loadVoipContacts(contacts, filter, true);
			loadPhoneContacts(contacts, filter, false);
			loadVoipContacts(contacts, filter, false);
			break;
		}
		
		// The array, view and filter are set together under updateSync so cacheContacts never sees
		// a list paired with the wrong view.
		synchronized (updateSync) {
			mLoadedContacts = new ContactData[contacts.size()];
			contacts.toArray(mLoadedContacts);
			mLoadedContactView = loadView;
			mLoadedFilter = filter;
		}
		
		broadcastContactsChanged();
	}
    
    /**
     * Queues a load only when the cache is missing or was built for another view or filter.
     */
    private void cacheContacts() {
		synchronized (updateSync) {
			if (mLoadedContacts == null || mLoadedContactView != mCurrentContactView || mLoadedFilter != mSearchQuery) {
				startLoader();
			}
		}
	}
    
    /**
     * Posting in the same group replaces a load still waiting, so a burst of requests gives one
     * load 5 ms after the last.
     */
    private void startLoader() {
		mUpdater.post(CONTACT_LOADER, mLoader, 5);
	}
    
    private void broadcastContactsChanged() {
		Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.CONTACTS_CHANGED");
		mContext.sendBroadcast(iIntent);
	}
    
	@Override
	public Bitmap loadContactPhoto(String sId) {
		return CManagedContactQuery.getInstance().loadContactPhoto(sId);
	}

    /**
     * Each change to the phone contacts schedules a throttled reload instead of reloading at once.
     */
    private class PhoneContactsObserver extends ContentObserver {
        public PhoneContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            throttledUpdatePhoneContacts();
        }
    }

    /**
     * Ignored after Stop, since the updater has no timer to schedule on.
     */
    @Override
    public void onUpdated(ContactsControl contactsControl) {
        synchronized (updateSync) {
            if (mUpdater.isStopped()) {
                return;
            }
        }
        throttledUpdateVoipContacts();
    }
    
    /**
     * Changes this process caused itself are skipped; others refresh the call log, which is
     * coalesced while a resolve is in flight.
     */
    private class CallLogObserver extends ContentObserver {
		public CallLogObserver(Handler handler) {
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			if( !selfChange){
				RefreshCallLog();
			}
		}
	}

    /**
     * Changes arriving within 2000 ms replace the waiting update. For example, a change at 0 ms
     * and another at 1500 ms give one update at 3500 ms.
     */
    private void throttledUpdateVoipContacts() {
		mUpdater.post(THROTTLED_VOIP_CONTACTS_UPDATE, new UpdateData(ContactView.voip), 2000);
	}

	/**
	 * Marked with view all so UpdateData also reruns contact enrichment for phone contact changes.
	 */
	private void throttledUpdatePhoneContacts() {
		mUpdater.post(THROTTLED_PHONE_CONTACTS_UPDATE, new UpdateData(ContactView.all), 2000);
	}

	private void clearThrottledUpdates() {
		mUpdater.clearAll();
	}
	
	/**
	 * Guards the updater's start and stop, the subscription, and the published contact cache
	 * fields.
	 */
	private final Object updateSync = new Object();
	/**
	 * The view records which source changed: voip for VoIP contact updates, all for phone contact
	 * changes.
	 */
	private class UpdateData implements Runnable {
		ContactView view;
		public UpdateData(ContactView contactView) {
			view = contactView;
		}

		public void run() {
			synchronized (updateSync) {
				if (mUpdater.isStopped()) {
					return;
				}
			}
			// The cache is dropped when the current view includes the changed source. A VoIP
			// change reloads the voip, all and combined views but not favorites.
			if (mCurrentContactView == ContactView.all || mCurrentContactView == ContactView.combined || mCurrentContactView == view) {
				mLoadedContacts = null;
				startLoader();
			}
			// Enrichment reruns after phone contact changes, or after any change while the
			// combined view is shown.
			if( view == ContactView.all || mCurrentContactView == ContactView.combined){
				mContactEnrichment.Update();
			}
		}
	}
	
	// Keeps at most one waiting task per group; a new post replaces the waiting one.
	private static class ThrottledHandler {
		/**
		 * Holds the waiting or running task for each group; a ThrottledTask removes its entry
		 * after it runs.
		 */
		private HashMap<String, TimerTask> mLastTasks = new HashMap<String, TimerTask>();
		private Timer mTimer = new Timer();

		/**
		 * Cancels the waiting task of the group and schedules the new runnable after temperTime
		 * milliseconds; the trace calls are wrapped in the CLock lock.
		 */
		public void post(String groupId, Runnable runnable, long temperTime) {
			CLock.getInstance().myLock();
			try{
				Debug.Trace(this, "post - groupId=%s,temperTime=%d", groupId, temperTime);
			}finally{
				CLock.getInstance().myUnlock();
			}
			synchronized (mLastTasks) {
				TimerTask lastTask = mLastTasks.get(groupId);
				if (lastTask != null) {
					CLock.getInstance().myLock();
					try{
						Debug.Trace(this, "Cancel last waiting task %s for groupId=%s", lastTask, groupId);
					}finally{
						CLock.getInstance().myUnlock();
					}
					// When the previous task cannot be cancelled, the new post is dropped and the
					// previous task stays in the map.
					if (!lastTask.cancel()) {
						CLock.getInstance().myLock();
						try{
							Debug.Trace(this, "Task with groupId=%s is running NOW so forget this post", groupId);
						}finally{
							CLock.getInstance().myUnlock();
						}
						return;
					}
					// purge drops cancelled tasks from the timer's queue so repeated reposts do
					// not pile them up.
					if (mTimer != null) {
						mTimer.purge();
					}
				}
				TimerTask newTask = new ThrottledTask(runnable, groupId);
				CLock.getInstance().myLock();
				try{
					Debug.Trace(this, "Schedule new task %s for groupId=%s, throttleTime=%dms", newTask, groupId, temperTime);
				}finally{
					CLock.getInstance().myUnlock();
				}
				// After stop the timer is null, so the post is silently ignored and not recorded.
				if (mTimer != null) {
					mLastTasks.put(groupId, newTask);
					mTimer.schedule(newTask, temperTime);
				}
			}
		}

		/**
		 * Cancels every recorded task but leaves the entries in the map.
		 */
		public void clearAll() {
			synchronized (mLastTasks) {
				for (String groupId : mLastTasks.keySet()) {
					clear(groupId);
				}
			}
		}

		public void clear(String groupId) {
			synchronized (mLastTasks) {
				TimerTask lastTask = mLastTasks.get(groupId);
				if (lastTask != null) {
					lastTask.cancel();
					mTimer.purge();
				}
			}
		}

		/**
		 * A fresh Timer is needed after stop, because a cancelled java.util.Timer cannot schedule
		 * again.
		 */
		public void start() {
			synchronized (mLastTasks) {
				mTimer = new Timer();
			}
		}

		/**
		 * Timer.cancel lets a task that is already running finish but runs no further tasks;
		 * isStopped then reports true.
		 */
		public void stop() {
			synchronized (mLastTasks) {
				if (mTimer != null) {
					mTimer.cancel();
					mTimer.purge();
					mTimer = null;
				}
			}
		}

		public boolean isStarted() {
			return mTimer != null;
		}

		public boolean isStopped() {
			return mTimer == null;
		}

		/**
		 * Wraps a runnable so the group entry is cleared once it has run, letting the next post
		 * schedule without a cancel.
		 */
		private class ThrottledTask extends TimerTask {
			private Runnable runnable;
			private String groupId;

			public ThrottledTask(Runnable runnable, String groupId) {
				this.runnable = runnable;
				this.groupId = groupId;
				Debug.Trace(this, "Create throttledTask %s", groupId);
			}

			@Override
			public void run() {
				Debug.Trace(this, "Run throttledTask %s", groupId);
				runnable.run();
				// Removal happens after run, so a post for the same group while the runnable is
				// still executing finds the entry and cannot cancel it.
				synchronized (mLastTasks) {
					mLastTasks.remove(groupId);
				}
			}
		}
	}
	
	/**
	 * Compared against mLoadedFilter to decide whether the cached contacts still fit; setting a
	 * new query does not start a load.
	 */
	String mSearchQuery = "";
	
	@Override
	public void SetSearchQuery(String query) {
		mSearchQuery = query;
	}
	
	@Override
	public String GetSearchQuery(){
		return mSearchQuery;
	}
    
	/**
	 * Maps the SIM's ISO letters to the configured country and returns its numeric Iso, or -1 when
	 * the SIM gives no country, the country is unknown, or any call fails.
	 */
	@Override
	public int getPhoneIsoCountry() {
		try{
	        TelephonyManager tMgr = (TelephonyManager)mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	        String mCountryIsoLetters = tMgr.getSimCountryIso(); 
	        if (mCountryIsoLetters != null && !mCountryIsoLetters.contentEquals("")){
	        	ConfigurationControl.Country country = mConfigurationControl.GetCountry(mCountryIsoLetters);
	        	if (country != null){
	        		return country.Iso;
	        	}
	        }
		}catch (Throwable t){
			Log.e("mobilevoip", "getPhoneIsoCountryt", t);
		}
		return -1;
	}
	
	/**
	 * A null code makes Integer.parseInt throw NumberFormatException, which is caught, so -1 means
	 * no usable SIM country code.
	 */
	@Override
	public int getMobileCountryCode() {
		int ret = -1;
		try{
			ret = Integer.parseInt(getMobileCountryCodeSim());
		}catch (Throwable t){
			Log.e("mobilevoip", "getMobileCountryCode", t);
		}
		return ret;
	}
		
	/**
	 * The SIM operator string is the mobile country code followed by the network code, so "310260"
	 * gives "310"; strings shorter than three characters give null.
	 */
	private String getMobileCountryCodeSim(){
        TelephonyManager tMgr = (TelephonyManager)mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operatorMCCandMNC = tMgr.getSimOperator();
        // The raw operator string is recorded in StateRegister before validation, even when it is
        // empty.
        StateRegister.instance.Set("Phone", "Operator", operatorMCCandMNC);
        if( operatorMCCandMNC == null || operatorMCCandMNC.compareTo("") == 0 || operatorMCCandMNC.length() < 3){
        	return null;
        }
        return operatorMCCandMNC.substring(0, 3);
	}
	
	@Override
	public int getMobileOperatorCode() {
		int ret = -1;
		try{
			ret = Integer.parseInt(getMobileOperatorCodeSim());
		}catch (Throwable t){
			Log.e("mobilevoip", "getMobileOperatorCode", t);
		}
		return ret;
	}
		
	/**
	 * Returns everything after the first three digits, so "310260" gives "260"; a string of three
	 * characters or fewer has no network part and gives null.
	 */
	private String getMobileOperatorCodeSim(){
        TelephonyManager tMgr = (TelephonyManager)mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operatorMCCandMNC = tMgr.getSimOperator();
        if( operatorMCCandMNC == null || operatorMCCandMNC.compareTo("") == 0 || operatorMCCandMNC.length() <= 3){
        	return null;
        }
        return operatorMCCandMNC.substring(3, operatorMCCandMNC.length());
	}

	/**
	 * Same split as the SIM version, but it reads the network the phone is currently registered
	 * on.
	 */
	private String getMobileCountryCodeNetwork(){
        TelephonyManager tMgr = (TelephonyManager)mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operatorMCCandMNC = tMgr.getNetworkOperator();
        if( operatorMCCandMNC == null || operatorMCCandMNC.compareTo("") == 0 || operatorMCCandMNC.length() < 3){
        	return null;
        }
        return operatorMCCandMNC.substring(0, 3);
	}
	
	@Override
	public int getMobileCountryCodeOperator() {
		int ret = -1;
		try{
			ret = Integer.parseInt(getMobileCountryCodeNetwork());
		}catch (Throwable t){
			Log.e("mobilevoip", "getMobileCountryCodeOperator", t);
		}
		return ret;
	}
	
	/**
	 * Looks up one phone contact by id, with an empty name filter meaning no filter; anything
	 * other than exactly one grouped result gives null.
	 */
	@Override
	public ContactData getContact(String id) {
		ArrayList<ContactData> contacts = new ArrayList<ContactData>();
		loadPhoneContacts(contacts, "", false, new String[]{id});
		return contacts.size() == 1 ? contacts.get(0) : null;
	}

    /**
     * The checks run in order: no network country code, then SIM country differs from network
     * country, then no SIM network code. A SIM "310260" on network "23415" compares 310 with 234
     * and reports roaming.
     */
    @Override
    public Roaming IsRoaming() {
		if( getMobileCountryCodeOperator() == -1){
			return Roaming.no_mobile_network;
		}else if( getMobileCountryCode() != getMobileCountryCodeOperator()){
			return Roaming.roaming;
		}else if( getMobileOperatorCode() == -1){
			return Roaming.no_valid_Operator;
		}else{
			return Roaming.not_roaming;
		}
    }

	/**
	 * Returns whatever SmsThreads has now; the listener broadcasts SMS-loaded when an asynchronous
	 * resolve completes.
	 */
	@Override
	public ArrayList<SmsThreads.Conversation> getSmsConversations() {
		return mSmsThreads.GetConversations(null, new SmsThreads.SmsThreadsListener() {
			@Override
			public void OnSmsThreadsResolved(Object reference, boolean result, ArrayList<SmsThreads.Conversation> conversations) {
				Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.SMS_LOADED");
				mContext.sendBroadcast(iIntent);
			}
		});
	}
	
	@Override
	public SmsThreads.Conversation getSmsConversation(PhoneAddress nr) {
		ArrayList<SmsThreads.Conversation> convs = mSmsThreads.GetConversations(null, new SmsThreads.SmsThreadsListener() {
			@Override
			public void OnSmsThreadsResolved(Object reference, boolean result, ArrayList<SmsThreads.Conversation> conversations) {
				Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.SMSBNR_LOADED");
				mContext.sendBroadcast(iIntent);
			}
		}, nr);
		// Null unless exactly one conversation matches the address.
		return convs != null && convs.size() == 1 ? convs.get(0) : null;
	}
	
	@Override
	public ArrayList<SmsThreads.Conversation> getSmsConversation(ArrayList<PhoneAddress> nr) {
		ArrayList<SmsThreads.Conversation> convs = mSmsThreads.GetConversations(null, new SmsThreads.SmsThreadsListener() {
			@Override
			public void OnSmsThreadsResolved(Object reference, boolean result, ArrayList<SmsThreads.Conversation> conversations) {
				Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.SMSBNR_LOADED");
				mContext.sendBroadcast(iIntent);
			}
		}, nr);
		
		// An empty result is turned into null, so callers only need one check.
		if( convs != null && convs.size() <= 0){
			convs = null;
		}
		
		return convs;
	}
	
	/**
	 * Leaves the prefix of the country whose Iso equals the SIM country, or "" when none matches.
	 */
	void setMyInternationalPrefix(){
		int myCountryCode = getPhoneIsoCountry();

		if (myCountryCode == -1) {
			mMyInternationalPrefix = "";
		}

		List<ConfigurationControl.Country> countryList = mConfigurationControl.GetCountryList();

		for (ConfigurationControl.Country country : countryList) {
			if (country.Iso == myCountryCode) {
				mMyInternationalPrefix = country.Prefix;
				break;
			} else {
				mMyInternationalPrefix = "";
			}
		}
	}
	
	/**
	 * Computed lazily on first use when Start has not set it.
	 */
	String getMyIntegernationalPrefix(){
		if(mMyInternationalPrefix == null){
			setMyInternationalPrefix();
		}
		return mMyInternationalPrefix;
	}
	
	/**
	 * Treats a number as foreign only when it is in international form and does not start with
	 * this phone's own prefix; anything else, including very short numbers, counts as same
	 * country.
	 */
	boolean isSameCountry(String sNumber){
		
		if( sNumber.length() < 2){
			return true;
		}
		
		// Pattern.compile(...).toString() gives back the regex text, so this strips every
		// character other than digits and '+', for example spaces and dashes.
		sNumber = sNumber.replaceAll(Pattern.compile("[^0-9\\+]").toString(), "");
		
		if( sNumber.length() < 2){
			return true;
		}
		
		// Example with own prefix "46": "+46 70 123" becomes "4670123" and stays same country,
		// while "0049301" becomes "49301" and is foreign.
		if( sNumber.substring(0, 2).compareTo("00") == 0 || sNumber.substring(0, 1).compareTo("+") == 0){
			// international format: compare against our own country prefix
			String otherParty = sNumber.replaceFirst(Pattern.compile("00").toString(), "").replaceFirst(Pattern.compile("\\+").toString(), "");
			// When the own prefix is "", every number starts with it, so all numbers count as same
			// country.
			if( !otherParty.startsWith(getMyIntegernationalPrefix())){
				// different country
				return false;
			}
		}
			
		// same country
		return true;
	}
	
	/**
	 * A contact-hint search posted on the shared timer and polled through IsDone and GetResult;
	 * completion is announced with the contact-hints broadcast.
	 */
	private class AppGetContactHintsQuery implements GetContactHintsQuery, Runnable{
		
		private boolean mCancelled = false;
		private boolean mDone = false;
		
		/**
		 * Posting in the CONTACT_HINTS group replaces any query still waiting, so one that is
		 * superseded within 100 ms never runs and its IsDone stays false.
		 */
		public AppGetContactHintsQuery(String text){
			this.text = text;
			startGetContanctHints(this);
		}
		
		public void Cancel(){
			mCancelled = true;
		}
		
		/**
		 * Returns null until the run completes without being cancelled.
		 */
		public ContactData[] GetResult(){
			return mDone ? mHintedContacts : null;
		}
		
		public boolean IsDone(){
			return mDone;
		}
		
		private String text;
		
		ContactData[] mHintedContacts = null;

		/**
		 * The cancel flag is checked between the phone query and the VoIP query and again before
		 * completion, so a cancelled query never reports done.
		 */
		@Override
		public void run() {
			
			// Any character other than a digit or '+' makes this a name search. "555" filters by
			// number, while "Ann" or "5a" filters by name.
			boolean nameSearch = text.replaceAll(Pattern.compile("[0-9\\+]").toString(), "").length() > 0;
			
			if( mCancelled){
				return;
			}
			
			ArrayList<ContactData> contacts = new ArrayList<ContactData>();
			if( nameSearch){
				loadPhoneContacts(contacts, text, false);
			}else{
				loadPhoneContacts(contacts, null, false, null, text);
			}
			
			if( mCancelled){
				return;
			}
			
			if( nameSearch){
				loadVoipContacts(contacts, text, false);
			}else{
				loadVoipContacts(contacts, null, false, text);
			}
			
			// The array is filled even when the query is cancelled just after, but GetResult hides
			// it because mDone stays false.
			mHintedContacts = new ContactData[contacts.size()];
			contacts.toArray(mHintedContacts);
			
			if( mCancelled){
				return;
			}
			
			mDone = true;
			broadcastGetContactHintsQueryDone();
		}
	}
	
	private void broadcastGetContactHintsQueryDone() {
		Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.CONTACT_HINTS");
		mContext.sendBroadcast(iIntent);
	}
	
	/**
	 * Uses a 100 ms delay so fast typing leaves only the last query pending.
	 */
	private void startGetContanctHints(AppGetContactHintsQuery query) {
		mUpdater.post(CONTACT_HINTS, query, 100);
	}

	/**
	 * The query schedules itself in its constructor, so the returned object is already queued.
	 */
	@Override
	public GetContactHintsQuery beginGetContactHints(String text) {
		return new AppGetContactHintsQuery(text);
	}
}
