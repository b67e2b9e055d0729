package com.zaldebex.com;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import shared.MobileVoip.Debug;

/**
 * Hidden test screen started on its own (outside the tab groups); the screen itself is TestConnection.
 */
public class TestSettingActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TestConnection.instance.onCreate(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		TestConnection.instance.loadCurrentStates();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		Debug.EnterFunction();
		try
		{
			TestConnection.instance.saveCurrentStates();
		}
		catch (NumberFormatException e)
		{
			// an empty or invalid port: keep the current settings
			Log.e("mobilevoip", "onPause - settings not saved", e);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}
}
