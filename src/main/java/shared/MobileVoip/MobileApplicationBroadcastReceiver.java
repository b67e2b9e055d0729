/*
 * Routes broadcast intents to handlers keyed by action through a single platform
 * BroadcastReceiver. Handlers go into a map. RegisterReceivers then registers the shared receiver
 * with the context once per action, and UnregisterReceivers removes it with one call. A registered
 * flag makes a repeated call of either method only log. Any Throwable a handler throws is logged,
 * not propagated. Trace output runs inside the shared CLock lock, but handler calls run outside
 * it.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class MobileApplicationBroadcastReceiver implements BroadcastSubscription
{
	/**
	 * One receiver instance serves every action, which is why a single unregisterReceiver call
	 * removes all of its filters.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The lock covers only the trace call; dispatch below runs unlocked.
			CLock.getInstance().myLock();
			try
			{
				Debug.Trace(this, "onReceive - context=%s, intent=%s, mContext=%s", context, intent, mContext);
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}

			try
			{
				onIntentReceived(intent);
			}
			catch (Throwable t)
			{
				Log.e("MobileVoip", "", t);
			}
		}
	};

	public interface IntentReceiver
	{
		public void receive(Intent intent);
	}

	/**
	 * Dispatch reads this map live, but registration copies its keys only when RegisterReceivers
	 * runs. An action added later is therefore routed but not received until the next register.
	 */
	private HashMap<String, IntentReceiver> mIntentReceivers = new HashMap<String, IntentReceiver>();
	Context mContext;
	private boolean registered = false;

	public MobileApplicationBroadcastReceiver(Context context)
	{
		mContext = context;
	}

	@Override
	public void Add(String sAction, IntentReceiver intentReceiver)
	{
		mIntentReceivers.put(sAction, intentReceiver);
	}

	public void AddIntentReceiver(String sActionName, IntentReceiver intentReceiver)
	{
		mIntentReceivers.put(sActionName, intentReceiver);
	}

	public void RemoveIntentReceiver(String sActionName)
	{
		mIntentReceivers.remove(sActionName);
	}

	public void RegisterReceivers()
	{
		if(registered)
		{
			CLock.getInstance().myLock();
			try
			{
				Debug.Trace(this, "registerReceivers - ############ ALREADY REGISTERED ############# mContext=%s", mContext);
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
		else
		{
			// Each action gets its own filter. With an empty map nothing is registered, but the
			// flag still becomes true.
			Iterator<String> iter = mIntentReceivers.keySet().iterator();
			while (iter.hasNext())
			{
				String action = iter.next();

				CLock.getInstance().myLock();
				try
				{
					Debug.Trace(this, "registerReceivers - register mReceiver=%s for '%s', mContext=%s",mReceiver, action, mContext);
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}

				IntentFilter intentFilter = new IntentFilter(action);
				mContext.registerReceiver(mReceiver, intentFilter);
			}
			registered = true;
		}
	}

	public void UnregisterReceivers()
	{
		if(!registered)
		{
			CLock.getInstance().myLock();
			try
			{
				Debug.Trace(this, "unregisterReceivers - ############ ALREADY UNREGISTERED #############  (mContext=%s)", mContext);
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
		else
		{
			if (mReceiver != null)
			{
				Iterator<String> iter = mIntentReceivers.keySet().iterator();
				while (iter.hasNext())
				{
					String action = iter.next();
					CLock.getInstance().myLock();
					try
					{
						Debug.Trace(this, "unregisterReceivers - unregister mReceiver=%s for '%s' (mContext=%s)", mReceiver, action, mContext);
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}
				}

				// With an empty map no unregisterReceiver call is made, matching
				// RegisterReceivers, which registers nothing in that case.
				if (mIntentReceivers.size() > 0)
				{
					CLock.getInstance().myLock();
					try
					{
						Debug.Trace(this, "unregisterReceivers - mReceiver=%s (mContext=%s)", mReceiver, mContext);
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}

					mContext.unregisterReceiver(mReceiver);
				}
			}
			// Cleared even when no unregister call was made.
			registered = false;
		}
	}

	private void onIntentReceived(Intent intent)
	{
		// Intents arriving after unregistering, or with no handlers, are only traced.
		if (registered && mReceiver != null && mIntentReceivers.size() != 0)
		{
			// Lookup is by exact action string; an intent with an unmapped action is traced and
			// dropped.
			IntentReceiver intentReceiver = mIntentReceivers.get(intent.getAction());
			if (intentReceiver != null)
				intentReceiver.receive(intent);
			else
			{
				CLock.getInstance().myLock();
				try
				{
					Debug.Trace(this, "onIntentReceived - No receiver found for intent=%s", intent);
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}
			}
		}
		else
		{
			CLock.getInstance().myLock();
			try
			{
				Debug.Trace(this, "onIntentReceived - ############ NOT REGISTERED while receiving intent=%s ############# (mContext=%s)", intent, mContext);
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
	}
	
	public boolean isRegistered() {return registered;}
}
