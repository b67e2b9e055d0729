package com.zaldebex.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher and shortcut target: shows the splash layout and hands over to EntryActivity,
 * which starts the tab activity.
 */
public class SplashScreen extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		startActivity(new Intent(this, EntryActivity.class));
		// Finished at once, so Back from the next screen does not return to the splash.
		finish();
	}
}
