package com.zaldebex.com;

import android.os.Bundle;
import android.util.Log;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;

/**
 * Hidden test screen inside a tab group; the screen itself is TestConnection.
 */
public class TestConnectionActivity extends MobileApplicationActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// TestConnection.instance is shared with TestSettingActivity, so both screens edit the
		// same state.
		TestConnection.instance.onCreate(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloaded on every resume, so the screen shows what the other test screen saved.
		TestConnection.instance.loadCurrentStates();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		saveCurrentStates();
	}

	// Also TestSettingActivity's: keeps the screen's settings, unless the port is empty or invalid
	static void saveCurrentStates()
	{
		Debug.EnterFunction();
		try
		{
			TestConnection.instance.saveCurrentStates();
		}
		catch (NumberFormatException e)
		{
			// Logged rather than thrown, so pausing never fails on a bad port.
			Log.e("mobilevoip", "onPause - settings not saved", e);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
	}

	@Override
	protected void saveVisibleState(Bundle bundle)
	{
	}

	@Override
	protected void restoreVisibleState(Bundle bundle)
	{
	}
}
