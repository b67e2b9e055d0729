/*
 * Looks up a phone number in the device contacts on a new thread per request and hands the matches
 * to a receiver. Start must run first, since it supplies the Context the lookups query; until
 * then, and after Stop, requests are cancelled at once. mRunningThreads, guarded by its own
 * monitor, tracks pending requests so that Stop can cancel them, and each request removes itself
 * when done. A request's callback and its Cancel are serialized on the request's own lock, which
 * is what lets Stop promise that no receiver runs afterwards.
 */
package shared.MobileVoip;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zaldebex.com.CManagedContactQuery;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Resolves phone numbers to phone contacts, each on its own worker thread
 */
public class ContactResolver
{
	private Context mContext = null;
	private boolean mStarted = false;
	/**
	 * Its monitor also guards mContext and mStarted.
	 */
	private HashMap<AsyncRequest, Thread> mRunningThreads = new HashMap<AsyncRequest, Thread>();

	private ContactResolver()
	{
	}

	public static final ContactResolver instance = new ContactResolver();

	public void Start(Context context, MobileApplication application)
	{
		Debug.EnterFunction();
		try
		{
			synchronized (mRunningThreads)
			{
				mContext = context;
				mStarted = true;
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	// Returns at once; the receiver is called back on a worker thread, with an empty array when nothing is found.
	// Not started or stopped: no lookup and no callback.
	public ContactsControl.AsyncResolveRequest ResolveContactAsync(ContactsControl.ContactReceiver callbackReceiver, String phoneNumber)
	{
		Debug.EnterFunction();
		try
		{
			AsyncRequest request = new AsyncRequest(callbackReceiver, phoneNumber);
			synchronized (mRunningThreads)
			{
				if (mStarted)
				{
					Thread requestThread = new Thread(request);
					// Registered before the thread starts, so stopped() from a fast thread always
					// finds the entry and Stop sees every running request.
					mRunningThreads.put(request, requestThread);
					requestThread.start();
				}
				else
				{
					request.Cancel();
				}
			}
			return request;
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	// After Stop returns no receiver is called any more
	public void Stop()
	{
		Debug.EnterFunction();
		try
		{
			ArrayList<AsyncRequest> requests;
			synchronized (mRunningThreads)
			{
				mStarted = false;
				// Copied and cancelled outside the lock: Cancel may wait for a callback in
				// progress, and a callback that makes a new request would otherwise block on this
				// lock.
				requests = new ArrayList<AsyncRequest>(mRunningThreads.keySet());
				mRunningThreads.clear();
			}
			for (AsyncRequest request : requests)
			{
				request.Cancel();
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	private void stopped(AsyncRequest asyncRequest)
	{
		synchronized (mRunningThreads)
		{
			mRunningThreads.remove(asyncRequest);
		}
	}

	private class AsyncRequest implements ContactsControl.AsyncResolveRequest, Runnable
	{
		private final Object mSync = new Object();
		private final String mPhoneNumber;
		private ContactsControl.ContactReceiver mReceiver;

		public AsyncRequest(ContactsControl.ContactReceiver receiver, String phoneNumber)
		{
			mReceiver = receiver;
			mPhoneNumber = phoneNumber;
		}

		@Override
		public String GetPhoneNumber()
		{
			return mPhoneNumber;
		}

		// Waits for a callback in progress, so that none follows
		public void Cancel()
		{
			synchronized (mSync)
			{
				// Getting mSync means any running callback in run() has returned, and the check in
				// run then finds null.
				mReceiver = null;
			}
		}

		public void run()
		{
			// Stays empty if the lookup throws, so the receiver is still called, with no matches.
			ContactsControl.Match[] matches = new ContactsControl.Match[0];
			try
			{
				matches = getMatches();
			}
			catch (Throwable t)
			{
				android.util.Log.e("MobileVoip", "ContactResolver", t);
			}
			synchronized (mSync)
			{
				try
				{
					if (mReceiver != null)
					{
						mReceiver.ContactResolved(this, matches);
					}
				}
				catch (Throwable t)
				{
					android.util.Log.e("MobileVoip", "ContactResolved", t);
				}
				// Ensures at most one callback per request.
				mReceiver = null;
			}
			ContactResolver.this.stopped(this);
		}

		private ContactsControl.Match[] getMatches()
		{
			ArrayList<ContactsControl.Match> matches = new ArrayList<ContactsControl.Match>();
			// A null or empty number runs no query and yields an empty array.
			if (mPhoneNumber != null && mPhoneNumber.length() > 0)
			{
				// The number is URI-encoded so characters such as # or / stay inside one path
				// segment.
				Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mPhoneNumber));
				Cursor c = mContext.getContentResolver().query(lookupUri,
					new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME },
					null, null, null);
				if (c != null)
				{
					try
					{
						CManagedContactQuery contactQuery = CManagedContactQuery.getInstance();
						while (c.moveToNext())
						{
							// Column 0 is the contact id and column 1 the display name, in the
							// order of the projection.
							String id = c.getString(0);
							matches.add(new ContactsControl.Match(id, c.getString(1),
								contactQuery.loadContactPhoto(id), contactQuery.loadLargeContactPhoto(id)));
						}
					}
					finally
					{
						c.close();
					}
				}
			}
			return matches.toArray(new ContactsControl.Match[matches.size()]);
		}
	}
}
