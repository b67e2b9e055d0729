/*
 * Shared singleton for writing, reading and deleting entries in the system call log. Start must
 * supply the Context before any other call, because every provider access goes through mContext.
 * Reads and deletes each run as a Runnable request on its own thread, which is tracked in
 * mRunningThreads until it reports itself finished or Stop ends all of them. Results reach a
 * CallLogReceiver on that worker thread unless the request was cancelled first. The call charge is
 * written into the number-label column on insert and parsed back from it on read.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Entry point to access call logs 
 */
public class CallLogResolver implements CallLogger {
	
	/**
	 * Sentinel meaning no LIMIT clause is added to the query.
	 */
	public static final int NO_MAX_LIMIT = -1;
	private Context mContext = null;
	/**
	 * Maps each live request to its thread. It is guarded by locking the map itself; stopped()
	 * removes entries and Stop clears them.
	 */
	private HashMap<AsyncRequest, Thread> mRunningThreads = new HashMap<AsyncRequest, Thread>();
	
	/**
	 * Holds the last result of any read request, or null before the first one finishes. It is
	 * accessed only through the synchronized getter and setter.
	 */
	private Call [] cachedCalls = null;
	
    private CallLogResolver() {
	}	

    public static final CallLogResolver instance = new CallLogResolver();
	
	/**
	 * Must be called before any insert, read or delete, since all of them use mContext.
	 */
	public void Start(Context context) {
		mContext = context;
	}
	
	/**
	 * Finds the contact for the number through the phone filter URI, then that contact's raw
	 * contact id, builds the row and inserts it. Returns false if any step throws.
	 */
	@Override
	@SuppressLint("NewApi")
	@TargetApi(5)
	public boolean InsertCallLogCall(Date date, int type, String label, String phoneNumber, String name, Long charge, Long duration) {
        Debug.Trace(this, "InsertCallLogCall - data=%s, type=%d, label='%s', phoneNumber='%s', name='%s', charge=%d, duration=%d", 
                date.toString(), type, label, phoneNumber, name, charge, duration);
		try {
			ContentValues values = new ContentValues();

		    ContentResolver cr = mContext.getContentResolver();
			
            Uri contactLookupUri = Uri.withAppendedPath(
            		ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
            		Uri.encode(phoneNumber));
          
		    
		    String[] mPhoneNumberProjection = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 
		    		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
		    		ContactsContract.CommonDataKinds.Phone.NUMBER };
		    	    
		    Cursor cursor = cr.query(contactLookupUri, mPhoneNumberProjection, null, null, null);
		    // Stays "0" when no contact matches. When several contacts share the number, the loop
		    // keeps the last row's id.
		    String contactId = "0"; 
		    if (cursor != null) {
		        while (cursor.moveToNext()) {
		        	contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
		        }
		        cursor.close();
		    }

		    // Falls back to the contact id when no raw contact is found
		    String person_id = contactId;
		    // person_id ends as the last raw contact id found, or keeps the contact id when the
		    // query returns no rows.
		    Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
		    new String[] {ContactsContract.Data.RAW_CONTACT_ID },
		    ContactsContract.Data.CONTACT_ID + " = " + contactId, null, null);

			if (c != null) {
			    while (c.moveToNext()) {
			        person_id = c.getString(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
			    }
			    c.close();
			}
			
			// Null or empty names are left out rather than stored as blanks.
			if (name != null && !name.contentEquals("")) {
				values.put(CallLog.Calls.CACHED_NAME, name);
			}
			if (phoneNumber != null) {
				values.put(CallLog.Calls.NUMBER, phoneNumber);
			}
			// The charge is encoded in the label: null gives the bare prefix, and 250 gives
			// "MobileVoip:250", the form getRecentCalls parses back.
			if (charge == null) {
				values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "MobileVoip");
			} else {
				values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "MobileVoip:" + Long.toString(charge.longValue()));
			}
			// A null duration is stored as 0.
			if (duration == null) {
				values.put(CallLog.Calls.DURATION, Integer.valueOf(0));
			} else {
				values.put(CallLog.Calls.DURATION, duration);
			}
			values.put(CallLog.Calls.TYPE, Integer.valueOf(type));
			// The date is stored as epoch milliseconds.
			values.put(CallLog.Calls.DATE, Long.valueOf(date.getTime()));
			values.put(ContactsContract.Data.RAW_CONTACT_ID, person_id);

            // If the provider rejects the row with the raw contact id column, the insert is
            // retried without it. A failure of the retry reaches the outer catch and returns
            // false.
            try {
    			mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
            } catch (Throwable t) {
            	// Retry without the raw contact id
            	values.remove(ContactsContract.Data.RAW_CONTACT_ID);
    			mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);            	
            } 
			return true;
		} catch (Throwable t) {
			android.util.Log.e("MobileVoip", "", t);
			return false;
		}
	}
	
	public AsyncResolveRequest ResolveCallsAsync(CallLogReceiver callbackReceiver) {
		return ResolveCallsAsync(callbackReceiver, NO_MAX_LIMIT);
	}

	/**
	 * The thread is stored in the map and started under the map lock, so its own stopped() call,
	 * which takes the same lock, cannot run before the entry exists.
	 */
	public AsyncResolveRequest ResolveCallsAsync(CallLogReceiver callbackReceiver, int max) {
		AsyncResolveRequest request = new AsyncResolveRequest(callbackReceiver, max);
		synchronized (mRunningThreads) {
			Thread requestThread = new Thread(request);
			mRunningThreads.put(request, requestThread);
			requestThread.start();
		}
		return request;
	}
	
	/**
	 * Registers and starts the delete thread under the same lock for the same reason.
	 */
	public AsyncDeleteRequest DeleteCallsAsync(CallLogReceiver callbackReceiver, String from, Date minDate, Date maxDate) {
		AsyncDeleteRequest request = new AsyncDeleteRequest(callbackReceiver, from, minDate, maxDate);
		synchronized (mRunningThreads) {
			Thread requestThread = new Thread(request);
			mRunningThreads.put(request, requestThread);
			requestThread.start();
		}
		return request;
	}
	
	private synchronized void setCachedCalls(Call [] calls) {
		cachedCalls = calls;
	}
	
	private synchronized Call [] getCachedCalls() {
		return cachedCalls;
	}
	
	/**
	 * Each request calls this at the end of run, whether it succeeded or threw.
	 */
	private void stopped(AsyncRequest asyncRequest) {
		synchronized (mRunningThreads) {
			mRunningThreads.remove(asyncRequest);
		}		
	}
	
	/**
	 * Stops every tracked thread, logs any failure, then empties the map.
	 */
	public void Stop() {
		synchronized (mRunningThreads) {
			Iterator<Thread> runningThreads = mRunningThreads.values().iterator();
			while (runningThreads.hasNext()) {
				try {
					runningThreads.next().stop();					
				} catch (Throwable t) {
					android.util.Log.e("MobileVoip", "", t);
				}
			}
			mRunningThreads.clear();
		}
	}
	
	/**
	 * Both callbacks run on the request's worker thread, not on the caller's thread.
	 */
	public interface CallLogReceiver {
		void CallLogResolved(AsyncResolveRequest asyncRequest, Call[] calls);
		void Deleted(AsyncDeleteRequest asyncDeleteRequest, int deletedRecords);
	}	

	
	/**
	 * Charge is -1 when the row held no parsable charge.
	 */
	public class Call {
		public Call(String name, String phoneNumber, int type, long duration, Date date, long charge) {
			Name = name;
			PhoneNumber = phoneNumber;
			Type = type;
			Duration = duration;
			Date = date;
			Charge = charge;
		}
		public String Name;
		public String PhoneNumber;
		public int Type;
		public long Duration;
		public Date Date;
		public long Charge;
	}
	
	/**
	 * Cancel clears the receiver under mSync, so run skips the callback; the query or delete still
	 * runs.
	 */
	public class AsyncRequest {
		
		protected Object mSync = new Object();
		protected CallLogReceiver mReceiver;
		
		public void Cancel() {
			synchronized (mSync) {
				mReceiver = null;
			}			
		}
	
		public CallLogReceiver GetReceiver() {
			synchronized (mSync) {
				return mReceiver;
			}
		}	
	}
	
	public class AsyncResolveRequest extends AsyncRequest implements Runnable{		
		private int mMax;
		public AsyncResolveRequest(CallLogReceiver receiver) {
			mReceiver = receiver;
			mMax = NO_MAX_LIMIT;
		}
	
		public AsyncResolveRequest(CallLogReceiver receiver, int max) {
			mReceiver = receiver;
			mMax = max;
		}
	
		/**
		 * Returns the last cached result from any request, not only this one, and null before any
		 * read has finished.
		 */
		public Call [] CachedCalls() {
			return getCachedCalls();
		}
		
		/**
		 * The callback fires only when results exist and the request was not cancelled. Removal
		 * from the map happens either way.
		 */
		public void run() {            
            try {
                Call []calls = getRecentCalls();
                if (calls != null) {
                	CallLogReceiver receiver = GetReceiver();
                	if (receiver != null) {
                		receiver.CallLogResolved(this, calls);
                	}
                }
            } catch (Throwable t) {
            	android.util.Log.e("MobileVoip", "run", t);
            	t.printStackTrace();
            }
            CallLogResolver.this.stopped(this);
            mReceiver = null;            
		}	
		private Call [] getRecentCalls() {
			List<Call> calls = new ArrayList<Call>();
			ContentResolver cr = mContext.getContentResolver();
			// The limit is appended to the sort order, so max 20 gives "date DESC LIMIT 20".
			String limit = "";
			if (mMax != NO_MAX_LIMIT) {
				limit = String.format(" LIMIT %d", mMax);
			}
			Cursor c = cr.query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION, CallLog.Calls.CACHED_NUMBER_LABEL },
				null,	
				null,
				CallLog.Calls.DATE + " DESC" + limit);
			
			int numberColumn = c.getColumnIndex(CallLog.Calls.NUMBER);
			int dateColumn = c.getColumnIndex(CallLog.Calls.DATE);
			int typeColumn = c.getColumnIndex(CallLog.Calls.TYPE);
			int nameColumn = c.getColumnIndex(CallLog.Calls.CACHED_NAME);
			int durationColumn = c.getColumnIndex(CallLog.Calls.DURATION);
			int labelColumn = c.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL); 				
			
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					String name = c.getString(nameColumn);
					String number = c.getString(numberColumn);
					int type = c.getInt(typeColumn);
					long duration = c.getLong(durationColumn);
					long date = c.getLong(dateColumn);
					String label;
					long charge = -1;

					label = c.getString(labelColumn);
					// The charge is parsed only for outgoing calls. The prefix is 11 characters,
					// so "MobileVoip:250" yields 250. A non-numeric suffix is logged and leaves
					// charge at -1.
					if (type == CallLog.Calls.OUTGOING_TYPE && label != null) {
						try {
							if (label.length() > 11 && label.startsWith("MobileVoip:")) {
								charge = Long.parseLong(label.substring(11));
							}
						} catch (Throwable t) {
				        	android.util.Log.e("MobileVoip", "getRecentCalls", t);
						}
	 				}
			        // The trace runs under CLock's lock, and the finally block releases it even if
			        // tracing throws.
			        CLock.getInstance().myLock();
			        try {
                        Debug.Trace(this, "getRecentCalls - date=%d, type=%d, label='%s', phoneNumber='%s', name='%s', charge=%d, duration=%d", 
                                date, type, label, number, name, charge, duration);	                   	            	
	                } finally {
			        	CLock.getInstance().myUnlock();
		        	}
					calls.add(new Call(name, number, type, duration, new Date(date), charge));								
				}
			}
			c.close();
			// With no rows this caches and returns an empty array, so the receiver is still
			// called, with zero calls.
			Call [] results = new Call[calls.size()];
			results = calls.toArray(results);
			setCachedCalls(results);
			return results;
		}
	} 
	
	public class AsyncDeleteRequest extends AsyncRequest implements Runnable{
		private String mFrom;
		Date mMinDate;
		Date mMaxDate;

		public AsyncDeleteRequest(CallLogReceiver receiver, String from, Date minDate, Date maxDate) {
			mReceiver = receiver;
			mFrom = from;
			mMinDate = minDate;
			mMaxDate = maxDate;
		}
	
		/**
		 * Null dates make the delete throw; the error is logged and the receiver is not called.
		 */
		public void run() {
			try {
				int deletedRecords = deleteCallsFrom(mFrom, mMinDate, mMaxDate);
                CallLogReceiver receiver = GetReceiver();
            	if (receiver != null) {
            		receiver.Deleted(this, deletedRecords);
            	}				
			} catch (Throwable t) {
	        	android.util.Log.e("MobileVoip", "run", t);
	        	t.printStackTrace();
			}
            CallLogResolver.this.stopped(this);
            mReceiver = null;            
		}

		/**
		 * Deletes rows whose cached name or number equals from and whose date lies within min and
		 * max, both bounds included. A null from is passed as the string "null".
		 */
		private int deleteCallsFrom(String from, Date minDate, Date maxDate) {
			ContentResolver cr = mContext.getContentResolver();
			int deletedRecords = 0;
			if( cr != null ) {
				deletedRecords = cr.delete(android.provider.CallLog.Calls.CONTENT_URI, 
				"(" + android.provider.CallLog.Calls.CACHED_NAME + "=? or " +								
				android.provider.CallLog.Calls.NUMBER + "=?) and " +
				android.provider.CallLog.Calls.DATE + " BETWEEN " + mMinDate.getTime() + " and " + mMaxDate.getTime(), 
				new String[] { String.valueOf(from), String.valueOf(from) });					
			}											
			return deletedRecords;
		}	
	} 	
}
