package com.zaldebex.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

/** What a user does with the app in the tests: start it from the launcher, type, tap, wait. */
public class App
{
	static Activity Start() throws Exception
	{
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return StartApp.follow(intent);
	}

	/** Starts the app, logs the user in from the Settings tab and goes back to that tab; returns the tab activity. */
	static Activity LogIn(String sUserName, String sPassword) throws Exception
	{
		Activity main = Start();
		Type(Screen(main), R.id.EditTextSettingsName, sUserName);
		Type(Screen(main), R.id.EditTextSettingsPassword, sPassword);
		Tap(Screen(main), R.id.ButtonSettingsLogin);
		((TabActivity) main).getTabHost().setCurrentTabByTag("Settings");
		Wait();
		return main;
	}

	/** The activity shown in the current tab: the current child of the current tab group. */
	static Activity Screen(Activity main)
	{
		Activity current = main;
		while (current instanceof ActivityGroup && ((ActivityGroup) current).getCurrentActivity() != null)
		{
			current = ((ActivityGroup) current).getCurrentActivity();
		}
		return current;
	}

	static void Type(Activity screen, int id, String text)
	{
		((TextView) screen.findViewById(id)).setText(text);
	}

	static void Tap(Activity screen, int id)
	{
		View view = screen.findViewById(id);
		view.performClick();
		Wait();
	}

	static void Wait()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** Taps the row of the list that shows the text (scrolled to, as a user would); App.Wait() lets the app answer. */
	static void TapItem(ListView list, String text)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			ArrayList<View> found = new ArrayList<View>();
			if (row != null)
			{
				row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			}
			if (!found.isEmpty() && ((TextView) found.get(0)).getText().toString().equals(text))
			{
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}
}
