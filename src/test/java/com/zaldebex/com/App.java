package com.zaldebex.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

	/** Logs the user on from the Settings tab shown at the start; the app then shows the Call tab. */
	static void LogIn(Activity main, String sUserName)
	{
		Activity settings = Screen(main);
		Type(settings, R.id.EditTextSettingsName, sUserName);
		Type(settings, R.id.EditTextSettingsPassword, "pw");
		Tap(settings, R.id.ButtonSettingsLogin);
	}

	/** Presses the back key: the tab group of the current screen closes it. */
	static void Back(Activity main)
	{
		Screen(main).getParent().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Wait();
	}

	/** The row of the list that shows the text, as the list's adapter makes it; null if none does. */
	static View Row(ListView list, String text)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			if (Find(row, text) != null)
			{
				row.setTag(i);
				return row;
			}
		}
		return null;
	}

	/** Taps the row of the list that shows the text. */
	static void TapItem(ListView list, String text)
	{
		View row = Row(list, text);
		int position = (Integer) row.getTag();
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		Wait();
	}

	/** Taps the row that shows the text in the list of the dialog shown last (the app's list dialogs). */
	static void TapInDialog(int listId, String text)
	{
		TapItem((ListView) ShadowDialog.getLatestDialog().findViewById(listId), text);
	}

	/** Taps the item that shows the text in the popup window shown last (the app's quick actions). */
	static void TapInPopup(String text)
	{
		View item = Find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
		while (!item.isClickable())
		{
			item = (View) item.getParent();
		}
		item.performClick();
		Wait();
	}

	/** The view under root that shows the text, or null. */
	static View Find(View root, String text)
	{
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
		{
			return root;
		}
		if (root instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				View found = Find(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
