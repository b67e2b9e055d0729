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
import java.util.List;
import java.util.function.BooleanSupplier;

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

	/** Looks at the screen until it shows what is asked, while the app's worker threads load it (at most 10 s). */
	static void WaitFor(BooleanSupplier shown) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + 10000;
		while (!shown.getAsBoolean() && System.currentTimeMillis() < lEnd)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The text of the view textId in each row that the list listId shows. */
	static List<String> Rows(Activity screen, int listId, int textId)
	{
		List<String> texts = new ArrayList<String>();
		ListView list = screen.findViewById(listId);
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++)
		{
			TextView text = list.getChildAt(i).findViewById(textId);
			if (text != null && text.getVisibility() == View.VISIBLE)
			{
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}

	/** The row of the list listId whose view textId shows the text. */
	static View Row(Activity screen, int listId, int textId, String text)
	{
		ListView list = screen.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView view = list.getChildAt(i).findViewById(textId);
			if (view != null && view.getText().toString().equals(text))
			{
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps the row of the list listId whose view textId shows the text. */
	static void TapRow(Activity screen, int listId, int textId, String text)
	{
		ListView list = screen.findViewById(listId);
		View row = Row(screen, listId, textId, text);
		list.performItemClick(row, list.getPositionForView(row), 0);
		Wait();
	}
}
