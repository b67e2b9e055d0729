/*
 * Keeps this app's own raw contacts in step with the phone numbers on device contacts, using a
 * low-priority background thread. Start launches the worker. The worker sleeps until Update or
 * Cancel signals it, waits out an adaptive back-off in waitOnUpdateSignal, and then calls
 * enrichContacts. enrichContacts reads phone rows and this app's data rows sorted by display name,
 * finds for each name which numbers to add or remove, and queues ContentProviderOperations that
 * ApplyBatch sends in batches. Block and Unblock pause the worker at each checkBlock call, and
 * Cancel sets the stop flag so the next checkBlock throws and the loop ends.
 */
package shared.MobileVoip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.zaldebex.com.R;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class AppContactEnrichment extends ContactEnrichment
{
	private Context mContext = null;

	/**
	 * Monitor guarding mUpdateSignalled and mStop; Update and Cancel set the flag under it, and
	 * the worker waits on it.
	 */
	private Object mUpdateSignal = new Object();
	private boolean mStop = false;
	private boolean mUpdateSignalled = false;

	/**
	 * Monitor for the pause handshake: Block raises mBlock, and Unblock lowers it and sets
	 * mBlockReleaseSignalled, which the waiting worker consumes.
	 */
	private Object mBlockReleaseSignal = new Object();
	private boolean mBlock = false;
	private boolean mBlockReleaseSignalled = false;

	private Thread mBackGroundThread = null;

	/**
	 * Wall-clock time in milliseconds when the last successful run finished; it is zero until
	 * then, so the first signal never counts as too soon.
	 */
	private long mLastEndTime = 0;
	/**
	 * Minimum gap in milliseconds between runs, kept between 10,000 ms and 28,800,000 ms (eight
	 * hours) by waitOnUpdateSignal.
	 */
	private long mBackOffTime = mBackOffMinimum;
	private static final long mBackOffMinimum = 10000;
	private static final long mBackOffMaximum = 28800000;

	private boolean mNotifying = false;
	/**
	 * Time after which checkBlock may show the notification; zero when none is pending.
	 */
	private long mNotificationStart = 0;
	static final int SYNC_NOTIFICATION_ID = 999888;

	public void Start(Context context)
	{
		mContext = context;
		mStop = false;
		mBackGroundThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Each pass handles one signal; a stop raised while waiting skips the run, so
					// the thread falls through to stopNotification.
					while (!mStop)
					{
						waitOnUpdateSignal();
						if (!mStop)
						{
							// Any failure, including the InterruptedException that checkBlock
							// raises after Cancel, is logged here so the loop survives and
							// re-checks mStop.
							try
							{
								Log.i("enrich thrd", "Start");
								enrichContacts();
								Log.i("enrich thrd", "Done");
								// Set only after a run completes, so a failed run does not push
								// back the next one.
								mLastEndTime = System.currentTimeMillis();
							}
							catch (Throwable t)
							{
								Log.wtf("Exception while enriching contacts", t);
							}
						}
					}
				}
				catch (Throwable t)
				{
					Log.wtf("Exception while running enriching contacts thread", t);
				}
				stopNotification();
			}
		});
		mBackGroundThread.setPriority(Thread.MIN_PRIORITY);
		mBackGroundThread.start();
	}

	private void waitOnUpdateSignal()
	{
		synchronized (mUpdateSignal)
		{
			// -1 means no back-off wait yet, so the first pass waits with no timeout until a
			// signal arrives; after that, waitMillis holds the remaining back-off.
			long waitMillis = -1;
			boolean wasOnTooSoon = false;
			do
			{
				// On later passes mUpdateSignalled is still true, so the inner loop makes exactly
				// one timed wait (or returns early on another notify) before the gap is
				// recomputed.
				if (!mUpdateSignalled || waitMillis > -1)
				{
					do
					{
						try
						{
							if (waitMillis == -1)
							{
								mUpdateSignal.wait();
							}
							else
							{
								mUpdateSignal.wait(waitMillis);
							}
						}
						catch (InterruptedException e)
						{
							Log.wtf("waitOnUpdateSignal", e);
						}
					} while (!mUpdateSignalled);
				}
				long sinceLastEnd = System.currentTimeMillis() - mLastEndTime;
				// Example: with a back-off of 10,000 ms and the last run ended 4,000 ms ago, 6,000
				// ms remain, so this signal counts as too soon.
				waitMillis = mBackOffTime - sinceLastEnd;
				if (waitMillis > 0)
				{
					wasOnTooSoon = true;
				}
			} while (!mStop && waitMillis > 0);
			// The flag is consumed only here, so several Update calls during one wait collapse
			// into a single run.
			mUpdateSignalled = false;
			// Continuing the example, a too-soon signal doubles 10,000 to 20,000 ms; a signal
			// after the gap has passed halves the back-off instead, never below the minimum.
			if (wasOnTooSoon)
			{
				mBackOffTime *= 2;
				if (mBackOffTime > mBackOffMaximum)
				{
					mBackOffTime = mBackOffMaximum;
				}
			}
			else
			{
				mBackOffTime /= 2;
				if (mBackOffTime < mBackOffMinimum)
				{
					mBackOffTime = mBackOffMinimum;
				}
			}
		}
	}

	private void waitOnBlockReleaseSignal()
	{
		synchronized (mBlockReleaseSignal)
		{
			// Looping guards against spurious wake-ups, and resetting the flag afterwards means
			// each Unblock releases one wait.
			while (!mBlockReleaseSignalled)
			{
				try
				{
					mBlockReleaseSignal.wait();
				}
				catch (InterruptedException e)
				{
					Log.wtf("waitOnBlockReleaseSignal", e);
				}
			}
			mBlockReleaseSignalled = false;
		}
	}

	public void Update()
	{
		Log.i("enrich thrd", "Update");
		synchronized (mUpdateSignal)
		{
			// Setting the flag before notify lets the worker see the request even if it is not
			// waiting at that moment.
			mUpdateSignalled = true;
			mUpdateSignal.notify();
		}
	}

	public void Cancel()
	{
		Log.i("enrich thrd", "Cancel");
		synchronized (mUpdateSignal)
		{
			// Setting the signalled flag lets waitOnUpdateSignal leave its inner loop, and Unblock
			// frees a worker parked in checkBlock so it can see mStop.
			mUpdateSignalled = true;
			mStop = true;
			mUpdateSignal.notifyAll();
		}
		Unblock();
	}

	public void Block()
	{
		Log.i("enrich thrd", "Block");
		synchronized (mBlockReleaseSignal)
		{
			mBlock = true;
			// Clearing a leftover release flag makes the next checkBlock wait for a fresh Unblock.
			mBlockReleaseSignalled = false;
		}
	}

	public void Unblock()
	{
		Log.i("enrich thrd", "Unblock");
		synchronized (mBlockReleaseSignal)
		{
			mBlock = false;
			mBlockReleaseSignalled = true;
			mBlockReleaseSignal.notify();
		}
	}

	private void checkBlock() throws InterruptedException
	{
		// Re-tests mBlock after each release, in case Block was called again before the worker
		// resumed.
		while (mBlock)
		{
			Log.i("enrich thrd", "checkBlock - blocked");
			if(mNotifying)
				hideNotification();
			waitOnBlockReleaseSignal();
			Log.i("enrich thrd", "checkBlock - unblocked");
		}
		if(mNotifying && mNotificationStart != 0 && System.currentTimeMillis() > mNotificationStart)
			showNotification();
		// Stop is checked after any block wait, so a Cancel that unblocked the worker aborts the
		// run at this point.
		if (mStop)
		{
			throw new InterruptedException("Contact enrichment was stopped");
		}
	}

	private void startNotification()
	{
		if(!mNotifying)
		{
			// Only the first call sets the start time; repeated calls while notifying keep the
			// original delay.
			mNotificationStart = System.currentTimeMillis() + 10000;	// delay before the notification may be shown
			mNotifying = true;
		}
	}

	private void stopNotification()
	{
		if(mNotifying)
		{
			hideNotification();
			mNotifying = false;
			mNotificationStart = 0;
		}
	}

	private void showNotification()
	{
	}

	private void hideNotification()
	{
	}

	private void enrichContacts() throws InvalidObjectException, InterruptedException
	{
		ContentResolver cr = mContext.getContentResolver();
		// The app name from resources serves as the account name, the sync authority and the DATA2
		// value that marks this app's data rows.
		String AccountType = mContext.getString(R.string.AccountType);
		String MimeType = mContext.getString(R.string.MimeType);
		String AppName = mContext.getString(R.string.app_name);
		AccountManager am =  AccountManager.get(mContext.getApplicationContext());
		Account[] accounts = am.getAccountsByType(AccountType);
		ContentValues val = new ContentValues();

		// When no account of this type exists, one is created and its ungrouped contacts are made
		// visible before any raw contact is inserted under it.
		if(accounts.length == 0)
		{
			// create the account
			Account account = new Account(AppName, AccountType);
			if(!am.addAccountExplicitly(account, "enrichContacts", null))
			{
				throw new InvalidObjectException("Unable to create account");
			}
			ContentProviderClient provider = cr.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);

			val.clear();
			val.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
			val.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
			val.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
			try
			{
				// CALLER_IS_SYNCADAPTER makes the insert act as the account's sync adapter; a
				// remote failure is only printed, and the run continues.
				provider.insert(ContactsContract.Settings.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), val);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}

			// use the new account
			accounts = am.getAccountsByType(AccountType);

			// set sync on by default
			ContentResolver.setSyncAutomatically(account, AppName, true);
		}

		// we will have TWO raw contacts per contact, one native and one ours

		ArrayList<String> 					PhoneNumbers 		= new ArrayList<String>();
		// PhoneNumbers gathers the device numbers for the current name group and
		// PhoneNumbersExists the numbers already stored in this app's rows; the next two lists
		// hold their differences.
		ArrayList<String> 					PhoneNumbersExists 	= new ArrayList<String>();
		ArrayList<String> 					NumbersToAdd 		= new ArrayList<String>();
		ArrayList<String> 					NumbersToRemove 	= new ArrayList<String>();
		ArrayList<ContentProviderOperation> ListForBuffer 		= new ArrayList<ContentProviderOperation>();

		ContentProviderOperation.Builder doit;

		// Columns to project
		String[] DataProjection =
		{
			ContactsContract.Data.MIMETYPE,
			ContactsContract.Data.RAW_CONTACT_ID,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.LABEL,
			ContactsContract.Data.CONTACT_ID,
			ContactsContract.Data.DISPLAY_NAME_PRIMARY
		};

	    // Selects both phone rows and this app's rows, so one pass over the sorted cursor sees
	    // both sides of each contact.
	    String WhereClause = ContactsContract.Data.MIMETYPE + " = '"+ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE+"' OR "+
	    		ContactsContract.Data.MIMETYPE + " = '" + MimeType + "'";

	    checkBlock();

		ListForBuffer.clear();
		Cursor pCur = cr.query(
				ContactsContract.Data.CONTENT_URI,		// URI
				DataProjection,														// Columns to return for each row
				WhereClause,	// Selection criteria
				null,															// No selection arguments
				ContactsContract.Data.DISPLAY_NAME_PRIMARY + " ASC"				// Sort order
				);

		int 	idDataMimeType = pCur.getColumnIndex(DataProjection[0]);
		int     idPhoneRawContactId=  pCur.getColumnIndex(DataProjection[1]);
		int     idPhoneNumber=  pCur.getColumnIndex(DataProjection[2]);
		// Phone.LABEL is the DATA3 column, so for this app's rows this index reads the number
		// stored in DATA3.
		int     idData3=  pCur.getColumnIndex(DataProjection[3]);
		int     idDataContactID=  pCur.getColumnIndex(DataProjection[4]);
		int     idDisplayNamePrimary=  pCur.getColumnIndex(DataProjection[5]);

		ClearStats(PhoneNumbers, PhoneNumbersExists);

		//Loop over the contacts
		if (pCur != null)
		{
			// Rows are grouped by display name, and accumulation continues until the next row's
			// name differs. Example: the rows Ann/phone, Ann/app, Bob/phone process Ann after the
			// second row and Bob after the third.
			while(pCur.moveToNext()) 
			{
				// Peeks at the following row's name and steps back, so the outer moveToNext does
				// not skip it; rows without a display name are passed over before any data is
				// taken from them.
				if(!pCur.isLast())
				{
					CurrentContactName = pCur.getString(idDisplayNamePrimary);
					if(CurrentContactName == null) continue;
					pCur.moveToNext();
					NextContactName = pCur.getString(idDisplayNamePrimary);
					if(NextContactName == null) NextContactName = "";
					pCur.moveToPrevious();
				}
				else
				{
					CurrentContactName = pCur.getString(idDisplayNamePrimary);
					NextContactName = "";
				}

				// Phone rows supply the wanted numbers and the native ids, and this app's rows
				// supply the stored numbers and its own ids; with several rows in a group, the
				// last row's ids are kept.
				if(pCur.getString(idDataMimeType).contentEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
				{
					PhoneNumbers.add(pCur.getString(idPhoneNumber));
					NativeRawID = pCur.getString(idPhoneRawContactId);
					NativeId    = pCur.getString(idDataContactID);
				}
				else if(pCur.getString(idDataMimeType).contentEquals(MimeType))
				{
					PhoneNumbersExists.add(pCur.getString(idData3));
					CustomRawID = pCur.getString(idPhoneRawContactId);
					CustomId    = pCur.getString(idDataContactID);
				} 

				if(NextContactName.contentEquals(CurrentContactName))
					continue;

				// A group where neither kind of row supplied an id has nothing to sync and is
				// discarded.
				if(!((NativeRawID != null) || (CustomRawID != null)))
				{
					ClearStats(PhoneNumbers, PhoneNumbersExists);
					continue;
				}

				// start processing datas
				HashSet<String> hs = new HashSet<String>();
				// Duplicates are removed through a HashSet, which also loses the original order of
				// the numbers.
				hs.addAll(PhoneNumbers);
				PhoneNumbers.clear();
				PhoneNumbers.addAll(hs);

                Iterator <String> NumberIterator;
				NumbersToAdd.clear();
				NumbersToRemove.clear();
				NumberIterator = PhoneNumbersExists.iterator();

				while (NumberIterator.hasNext())
				{
					String phn = NumberIterator.next();
					if(!PhoneNumbers.contains(phn))
					{
						NumbersToRemove.add(phn);
					}
				}

				NumberIterator = PhoneNumbers.iterator();

				while (NumberIterator.hasNext())
				{
					String phn = NumberIterator.next();
					if (!PhoneNumbersExists.contains(phn))
					{
						NumbersToAdd.add(phn);
					}
				}

				int rawContactInsertIndex = 0;

				// begin processing the operation batch
				if(NumbersToAdd.size() + NumbersToRemove.size() + ListForBuffer.size() + 2 > 480)
				{
					checkBlock();
					if(!ApplyBatch(ListForBuffer))
						break;
				}

				if( !((NumbersToAdd.size() > 0) || (NumbersToRemove.size() > 0)) )
				{
					// keep our raw contact aggregated with the native one
					if( (NativeRawID != null) && (CustomRawID != null) && (!CustomId.contentEquals(NativeId)) )
					{
						// Numbers already match, but the two raw contacts sit in different
						// aggregated contacts, so a TYPE_KEEP_TOGETHER exception asks the provider
						// to join them.
						val.clear();
						val.put(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
						val.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, NativeRawID);
						val.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, CustomRawID);
						doit = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
						doit.withValues(val);
						ListForBuffer.add(doit.build()); 
					}
					ClearStats(PhoneNumbers, PhoneNumbersExists);
					continue;
				}

				// With no app raw contact yet, one is inserted under the first account, followed
				// by a structured name and one app data row per number.
				if((0 == PhoneNumbersExists.size()) && (CustomRawID == null))
				{
					doit = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
					doit.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accounts[0].name);
					doit.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accounts[0].type);
					ListForBuffer.add(doit.build());
					// The provider replaces this back-reference index with the id that the
					// operation at this position produces when the batch is applied.
					rawContactInsertIndex = ListForBuffer.size() - 1;

					doit = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
					doit.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
					doit.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
					doit.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, CurrentContactName);
					ListForBuffer.add(doit.build());

                    Iterator <String> Iterat = PhoneNumbers.iterator();

					while (Iterat.hasNext())
					{
	                    String phn;
	                    phn = Iterat.next();
	                    
	                    doit = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
	                    doit.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
	                    doit.withValue(ContactsContract.Data.MIMETYPE, MimeType);
	                    // DATA2 holds the app name, which the delete filter uses to match only
	                    // this app's rows; the number goes in both DATA1 and DATA3.
	                    doit.withValue(ContactsContract.Data.DATA2, AppName);
	                    doit.withValue(ContactsContract.Data.DATA3, phn);
	                    doit.withValue(ContactsContract.Data.DATA1, phn);
	                    ListForBuffer.add(doit.build());
					}
				}
				else
				{
                    Iterator <String> Iterat = NumbersToAdd.iterator();
					while (Iterat.hasNext())
					{
						String phn = Iterat.next();
						val.clear();
						val.put(ContactsContract.Data.RAW_CONTACT_ID, CustomRawID);
						val.put(ContactsContract.Data.MIMETYPE, MimeType);
						val.put(ContactsContract.Data.DATA2, AppName);
						val.put(ContactsContract.Data.DATA3, phn);
						val.put(ContactsContract.Data.DATA1, phn);
						doit = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
						doit.withValues(val);
						ListForBuffer.add(doit.build());
					}

					Iterat = NumbersToRemove.iterator();
					while (Iterat.hasNext())
					{
						String phn = Iterat.next();
						doit = ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI);
						// Matches rows whose DATA1 or DATA3 equals the number, limited to this
						// app's DATA2 value and the contact id of its raw contact; the number is
						// bound as a selection argument.
						String Filter = "(" +
								ContactsContract.Data.DATA1 + " = ?" +
								" OR " +
								ContactsContract.Data.DATA3 + " = ?" +
								") AND " +
								ContactsContract.Data.DATA2 + " = '" + AppName +
								"' AND " +
								ContactsContract.Data.CONTACT_ID + " = '" + CustomId + "'";
						doit.withSelection(Filter, new String[] { String.valueOf(phn), String.valueOf(phn) });
						ListForBuffer.add(doit.build());
					}

					// With no phone numbers left for the name, this app's raw contact is deleted
					// as well.
					if( PhoneNumbers.size() == 0 )
					{
						doit = ContentProviderOperation.newDelete(android.provider.ContactsContract.RawContacts.CONTENT_URI);
						String Filter = ContactsContract.RawContacts._ID + " = ?";
						doit.withSelection(Filter, new String[] { CustomRawID });
						ListForBuffer.add(doit.build());
					}
				}

				// get ready for the next run
				ClearStats(PhoneNumbers, PhoneNumbersExists);
			}

			// Sends whatever remains after the last group, after honouring a block or stop.
			if(ListForBuffer.size() > 0)
			{
				checkBlock();
				ApplyBatch(ListForBuffer);
			}

			pCur.close();
		}
	}

	/**
	 * Resets the per-group ids and names and empties both number lists, ready for the next name
	 * group.
	 */
	private void ClearStats(ArrayList<String> PhoneNumbers, ArrayList<String> PhoneNumbersExists)
	{
		NativeId 		= null;
		CustomId 		= null;
		NativeRawID 	= null;
		CustomRawID 	= null;
		CurrentContactName 		= null;
		NextContactName		    = null;
		PhoneNumbers.clear();
        PhoneNumbersExists.clear();
	}

	/**
	 * Per-group state filled while walking the cursor and reset by ClearStats; the Native fields
	 * come from phone rows and the Custom fields from this app's rows.
	 */
	private String NativeRawID 		= null;
	private String CustomRawID 		= null;
	private String NativeId	   		= null;
	private String CustomId	   		= null;
	private String CurrentContactName 	= null;
	private String NextContactName	   	= null;

	/**
	 * Apply the ContentProviderOperations as a transaction.  Return false on failure,
	 * true on success.
	 */

	private boolean ApplyBatch(final ArrayList<ContentProviderOperation> operationList)
	{
		// The list is cleared whether or not applyBatch succeeds, so a failed batch's operations
		// are dropped and later groups start from an empty list.
		boolean Status = false;

		try
		{
			// Apply the changes in a batch.
			mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
			operationList.clear();
			Status = true;
		}
		catch (final Exception e)
		{
			Log.i("enrich thrd", "Batch process failed");
			operationList.clear();
		}

		return Status;
	}
}
