package com.zaldebex.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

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
}
