/*
 * Builds SMS conversation threads asynchronously. A request starts a fetch of all messages from
 * the SMS storage. The fetch callback hands the list to a background thread, which groups messages
 * by phone number, attaches a matching contact and sorts the threads newest first. resolveState,
 * guarded by resolveLock, moves from idle to fetching to grouping to resolved. Requests that
 * arrive before resolved are queued in listenerRequests and answered together by replyToAll once
 * grouping finishes. After that, GetConversations answers from the cached lastConversations until
 * RefreshConversations starts a new fetch.
 */
package shared.MobileVoip;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;

import shared.Data.ContactData;
import shared.MobileVoip.SmsStorage.Sms;

public class SmsThreads implements ISmsStorage {
	AppPhoneDataControl mPhoneDataControl;
	
	/**
	 * Every state transition happens under resolveLock. Only the fetching state accepts a fetch
	 * result, and only the grouper thread moves grouping to resolved.
	 */
	enum ResolveState {idle, fetching, grouping, resolved};
	private ResolveState resolveState = ResolveState.idle;
	private final Object resolveLock = new Object();
	
    public static class Conversation {
    	private PhoneAddress phoneAddress;
    	private ArrayList<Sms> messages = new ArrayList<Sms>();
    	private ContactData match;
    	
    	public Conversation(PhoneAddress phoneAddress, ContactData match) {
    		this.phoneAddress = phoneAddress;
    		this.match = match;
    	}

    	public Conversation(PhoneAddress phoneAddress) {
    		this.phoneAddress = phoneAddress;
    		this.match = null;
    	}
    	
    	/**
    	 * Falls back to the original number of the newest message when no contact matched. Like
    	 * matches, this needs at least one message, since GetLastestSms indexes size - 1.
    	 */
    	public String GetContactDescriptor() {
    		return (HasMatch()) ? match.getName() : GetLastestSms().mBnr.GetOriginalNumber();
    	}
    	
    	public boolean matches(PhoneAddress address) {
    		return GetLastestSms().mBnr.match(address);
    	}
		
    	public void AddMessages(ArrayList<Sms> sms) {
    		this.messages.addAll(sms);
    		// Keeps messages in ascending date order, so the last element is the newest one, which
    		// GetLastestSms and the thread sort rely on.
    		Collections.sort(this.messages, new Comparator<Sms>() {
				public int	compare(Sms object1, Sms object2) {
					return object1.mDate.compareTo(object2.mDate);
				}
    		});
    	}
    	
    	public Sms GetLastestSms() {
    		return this.messages.get(this.messages.size() - 1);
    	}
    	
    	public boolean HasMatch() {
    		return match != null;
    	}
    	
    	public ContactData GetMatch() {
    		return match;
    	}
    	
    	public ArrayList<Sms> GetMessages() {
    		return messages;
    	}
    }
    
    class ResolveRequest {
    	public Object reference;
    	public SmsThreadsListener listener;
		public PhoneAddress filter;
		/**
		 * Filter list that replyToAll reads when answering a queued request; null asks for every
		 * conversation. Only GetConversations sets it, after construction.
		 */
		public ArrayList<PhoneAddress> filters = null;
    	
    	public ResolveRequest(Object reference, SmsThreadsListener listener) {
    		this.reference = reference;
    		this.listener = listener;
    		this.filter = null;
    	}
    	
    	public ResolveRequest(Object reference, SmsThreadsListener listener, PhoneAddress filter) {
    		this.reference = reference;
    		this.listener = listener;
    		this.filter = filter;
    	}
    }
	
    private ArrayList<ResolveRequest> listenerRequests = new ArrayList<ResolveRequest>();
    
    private ArrayList<Conversation> lastConversations; 
	private ArrayList<Sms> fetchedSmsArrayList;
    
	public SmsThreads(AppPhoneDataControl phoneDataControl) {
		mPhoneDataControl = phoneDataControl;
	}
	
    /**
     * Runs with resolveLock held once grouping ends. Each queued listener gets success true and
     * its own filtered view of lastConversations, then the queue is emptied so each request is
     * answered once.
     */
    private void replyToAll() {
    	for (ResolveRequest req: listenerRequests)
    		req.listener.OnSmsThreadsResolved(req.reference, true, filterConversations(req.filters));
    	listenerRequests.clear();
    }

    /**
     * Returns the cached list itself when filters is null. Otherwise a conversation is added once
     * for each filter its newest message matches, and the result is null, not an empty list, when
     * nothing matches.
     */
    private ArrayList<Conversation> filterConversations(ArrayList<PhoneAddress> filters) {
    	if (filters == null)
    		return lastConversations;
    	ArrayList<Conversation> convs = null;
    	for (Conversation conv: lastConversations)
    		for (PhoneAddress filter: filters)
    			if (conv.matches(filter)) {
    				if (convs == null)
    					convs = new ArrayList<Conversation>();
    				convs.add(conv);
    			}
    	return convs;
    }
    
    public void RefreshConversations(Object reference, SmsThreadsListener listener) {
        synchronized(resolveLock) {
			switch (resolveState) {
			case idle:
			case resolved:
				// Falls through to the fetching case so the caller is queued behind the fetch just
				// started. A call during fetching or grouping joins the running work instead of
				// starting another.
				resolveState = ResolveState.fetching;
				startFetching();
			case fetching:
			case grouping:
				listenerRequests.add(new ResolveRequest(reference, listener));
				break;
			}
        }
    }

    // filters == null => return all
    public ArrayList<Conversation> GetConversations(Object reference, SmsThreadsListener listener, ArrayList<PhoneAddress> filters) {
        synchronized(resolveLock) {
			// A resolved state is served straight from the cache, without refetching or calling
			// the listener. In the other states null is returned and the answer arrives later
			// through the listener.
			switch (resolveState) {
			case idle:
			{
				resolveState = ResolveState.fetching;
				startFetching();
			}
			case fetching:
			case grouping:
			{
				ResolveRequest request = new ResolveRequest(reference, listener);
				request.filters = filters;
				listenerRequests.add(request);
				return null;
			}
			case resolved:
			{
				return filterConversations(filters);
			}
			}
        }
        return null;
    }
    
    public ArrayList<Conversation> GetConversations(Object reference, SmsThreadsListener listener, PhoneAddress filter) {
    	ArrayList<PhoneAddress> phoneAddresses = new ArrayList<PhoneAddress>();
    	phoneAddresses.add(filter);
    	return GetConversations(reference, listener, phoneAddresses);
    }
    
    public ArrayList<Conversation> GetConversations(Object reference, SmsThreadsListener listener) {
    	return GetConversations(reference, listener, (ArrayList<PhoneAddress>) null);
    }
    
    private void startFetching() {
    	// The result comes back through ISmsStorageFetchSmsResult, because this object is passed
    	// as the callback.
    	mPhoneDataControl.mSmsStorage.getAllSmsMessages(null, this);
    }
    
	@Override
	public void ISmsStorageFetchSmsResult(Object reference,
			ArrayList<Sms> smsArrayList) {
        synchronized(resolveLock) {
			// A result that arrives in any state other than fetching is dropped. Grouping runs on
			// a new thread so this callback returns at once.
			switch (resolveState) {
			case fetching:
				resolveState = ResolveState.grouping;
				fetchedSmsArrayList = smsArrayList;
				mThread = new Thread(mGrouper);
				mThread.start();
				break;
			}
        }
	}

	@Override
	public void ISmsStorageInsertSmsResult(Object reference, boolean success,
			long id) {
	}

	@Override
	public void ISmsStorageFetchBnrSmsResult(Object reference,
			ArrayList<Sms> smsArrayList) {
	}

	@Override
	public void ISmsStorageUpdateSmsResult(Object reference, boolean success) {
	}

	@Override
	public void ISmsStorageDeleteSmsResult(Object reference, int deleted) {
	}

    public interface SmsThreadsListener {
        public void OnSmsThreadsResolved(Object mFetchReference, boolean success, ArrayList<Conversation> conversations);
    }
	
    private HashMap<PhoneAddress, ArrayList<Sms> > groupedSms = new HashMap<PhoneAddress, ArrayList<Sms> >();
    
    private Runnable mGrouper = new Runnable() {
		
		// Searches the existing groups one by one: a group matches on an exact compareTo result,
		// or, when nr is longer than four characters, when either number ends with the other. For
		// example, 1234567 and 001234567 land in the same group.
		private Entry<PhoneAddress, ArrayList<Sms>> getMessages(String nr) {
			for (Entry<PhoneAddress, ArrayList<Sms>> e: groupedSms.entrySet()) {
				int compare = e.getKey().compareTo(nr);
				if (compare == 0)
					return e;
				if (nr.length() > 4 && (nr.endsWith(e.getKey().GetNumber()) || (e.getKey().GetNumber().endsWith(nr))))
					return e;
			}
			return null;
		}

		@Override
		public void run() {
			ArrayList<Conversation> conversations = new ArrayList<SmsThreads.Conversation>();
	        ArrayList<Sms> localFetchedSmsArrayList;
	        // Only the handoff of the fetched list is locked. Grouping itself runs without
	        // resolveLock, so new requests can still be queued meanwhile.
	        synchronized(resolveLock) {
	        	localFetchedSmsArrayList = fetchedSmsArrayList;
	        }
	        
	        // With a null list the conversation list stays empty, yet the state still becomes
	        // resolved and every waiter is answered.
	        if (localFetchedSmsArrayList != null) {
                ArrayList<ContactData> cachedContacts = new ArrayList<ContactData>();
                mPhoneDataControl.loadPhoneContacts(cachedContacts, null, false);
	        	
	        	groupedSms.clear();
		        
	        	Iterator<Sms> itor = localFetchedSmsArrayList.iterator();
				while (itor.hasNext()) {
					Sms sms = itor.next();
					// Errors are caught per message, so a message that throws is logged and
					// skipped without stopping the loop.
					try {
	                    Entry<PhoneAddress, ArrayList<Sms> > entry;
	                    ArrayList<Sms> messages;
	                    
	                    entry = getMessages(sms.mBnr.GetNumber());

	                    if (entry != null) {
	                        messages = entry.getValue();
	                    } else {
	                        messages = new ArrayList<Sms>();
	                        // A new group is keyed by the address of the first message seen for
	                        // that number.
	                        groupedSms.put(sms.mBnr, messages);
	                    }
						messages.add(sms);
                    } catch (Exception e) {
						Log.wtf("mobilevoip", e);
                    }
				}
				
				for (Entry<PhoneAddress, ArrayList<Sms>> e: groupedSms.entrySet()) {
					Conversation conversation = new Conversation(e.getKey(), findMatch(e.getKey().GetNumber(), cachedContacts));
					conversation.AddMessages(e.getValue());
					conversations.add(conversation);
				}
				// Orders threads by the date of their newest message, latest first.
				Collections.sort(conversations, new Comparator<Conversation>() {
					public int compare(Conversation object1, Conversation object2) {
						return object2.GetLastestSms().mDate.compareTo(object1.GetLastestSms().mDate);
					}
				});
	        }
	        
            // Publishing the result, setting resolved and answering the waiters happen in one
            // locked block, so no request can be queued between the answers and the state change.
            synchronized(resolveLock) {
        		lastConversations = conversations;
            	resolveState = ResolveState.resolved;
        		replyToAll();
            }
		}
	
		// An exact match on a trimmed contact number wins over a suffix match, and a suffix match
		// needs the trimmed contact number to be longer than four characters. When several
		// contacts tie, the one returned is whichever the HashSet yields first.
		private ContactData findMatch(String sms, ArrayList<ContactData> cachedContacts) {
            HashSet<ContactData> endMatchedContacts = new HashSet<ContactData>();
            HashSet<ContactData> fullMatchedContacts = new HashSet<ContactData>();
            Iterator<ContactData> contactsIter = cachedContacts.iterator();
            while (contactsIter.hasNext()) {
                ContactData contactData = contactsIter.next();
                ArrayList<String> phoneNumbers = new ArrayList<String>(java.util.Arrays.asList(contactData.getPhoneNumbers()));
                Iterator<String> iterator = phoneNumbers.iterator();
                while (iterator.hasNext()) {
                	String nr = PhoneAddress.getTrimmedPhoneNumber(iterator.next());
    				if (sms.contentEquals(nr))
    					fullMatchedContacts.add(contactData);
    				else if (nr.length() > 4 && (nr.endsWith(sms) || sms.endsWith(nr)))
    					endMatchedContacts.add(contactData);
    			}
    		}
    		
    		return fullMatchedContacts != null && fullMatchedContacts.size() > 0 ?
					fullMatchedContacts.iterator().next() :
						endMatchedContacts != null && endMatchedContacts.size() > 0 ?
						endMatchedContacts.iterator().next(): null;
		}
    };
    private Thread mThread = null;
    
}
