package com.zaldebex.com;

import android.app.Activity;
import android.os.Bundle;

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
		// Saved through TestConnectionActivity, so a bad port is only logged here as well.
		TestConnectionActivity.saveCurrentStates();
	}
}
