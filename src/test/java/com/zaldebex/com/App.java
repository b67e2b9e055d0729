package com.zaldebex.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** What a user does with the app in the tests: start it from the launcher, type, tap, wait. */
public class App
{
	/**
	 * Starts the app as the launcher would, with the launch intent of the app's own package.
	 */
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
		LogIn(main, sUserName, sPassword);
		((TabActivity) main).getTabHost().setCurrentTabByTag("Settings");
		Wait();
		return main;
	}

	/** The activity shown in the current tab: the current child of the current tab group. */
	static Activity Screen(Activity main)
	{
		Activity current = main;
		// Descends through nested tab groups to the innermost screen. A group with no current
		// child is returned itself.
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
		// Advances the main looper's clock by 3 s and runs everything posted for that span, so the
		// app's delayed steps of up to 3 s are done when this returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** Logs the user on from the Settings tab shown at the start; the app then shows the Call tab. */
	static void LogIn(Activity main, String sUserName, String sPassword)
	{
		Activity settings = Screen(main);
		Type(settings, R.id.EditTextSettingsName, sUserName);
		Type(settings, R.id.EditTextSettingsPassword, sPassword);
		Tap(settings, R.id.ButtonSettingsLogin);
	}

	/** Presses the back key: the tab group of the current screen closes it. */
	static void Back(Activity main)
	{
		// The key goes to the tab group that holds the screen, not to the screen. The screen must
		// therefore sit in a group, or getParent() is null.
		Screen(main).getParent().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Wait();
	}

	/** The row of the list that shows the text, as the list's adapter makes it; null if none does. */
	static View Row(ListView list, String text)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// A null convertView makes the adapter build a fresh row, so rows that are scrolled
			// out of view are found too.
			View row = list.getAdapter().getView(i, null, list);
			if (Find(row, text) != null)
			{
				// The tag carries the row's position to TapItem, because this row is built for the
				// click and is not one of the list's children.
				row.setTag(i);
				return row;
			}
		}
		return null;
	}

	/** Taps the row of the list that shows the text (scrolled to, as a user would). */
	static void TapItem(ListView list, String text)
	{
		View row = Row(list, text);
		if (row == null)
		{
			throw new AssertionError("no row shows " + text);
		}
		int position = (Integer) row.getTag();
		// The adapter's own item id is passed, so listeners that use the id see the real value.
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
		// The matched view is usually a plain label. This climbs to the first clickable ancestor,
		// which must exist, and the popup must show the text.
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
		// Buttons are TextViews too, so they match. contentEquals compares styled text without
		// converting it. The search is depth-first, and the first match in child order wins.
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

	/** Looks at the screen until it shows what is asked, while the app's worker threads load it (at most 10 s). */
	static void WaitFor(BooleanSupplier shown) throws InterruptedException
	{
		// Uses the wall clock because the worker threads run in real time. On timeout this returns
		// without failing, so callers assert afterwards.
		long lEnd = System.currentTimeMillis() + 10000;
		while (!shown.getAsBoolean() && System.currentTimeMillis() < lEnd)
		{
			// The sleep lets the worker threads get on. idleFor then runs what they posted to the
			// main looper.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The text of the view textId in each row that the list listId shows. */
	static List<String> Rows(Activity screen, int listId, int textId)
	{
		List<String> texts = new ArrayList<String>();
		ListView list = screen.findViewById(listId);
		// Reads only the rows the list has laid out, and nothing while the list is not VISIBLE.
		// Rows whose view is hidden are left out.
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
		// Unlike Row(ListView, String), this searches only laid-out rows and fails instead of
		// returning null.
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

	/** Logs on, then from Settings: Caller ID, add a number of the SIM's country, by SMS; returns the screen for the code. */
	static Activity Verify(Activity main, String sUserName, String sNumber)
	{
		// Set before the number is typed, so a national number counts as one of the Netherlands:
		// 0612345678 later appears as +31612345678.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("nl");
		// Taken before LogIn, which moves to the Call tab. The same activity is used once the tab
		// is back on Settings.
		Activity settings = Screen(main);
		LogIn(main, sUserName, "pw");
		((TabActivity) main).getTabHost().setCurrentTabByTag("Settings");
		Wait();
		TapItem((ListView) settings.findViewById(R.id.ListViewSettings), settings.getString(R.string.LayoutSettings_ButtonTextCallerID));
		Activity numbers = Screen(main);
		TapItem((ListView) numbers.findViewById(R.id.pnListViewPhoneList), numbers.getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
		Activity number = Screen(main);
		Type(number, R.id.CRUNumberNr, sNumber);
		Tap(number, R.id.CRUNumberButtonVerify);
		Tap(Screen(main), R.id.RelLayoutVerificationTypeSelectionText);
		return Screen(main);
	}

	/** Logs on and adds the number to the account, verified with the code that the phone received: the caller ID. */
	static void AddVerifiedNumber(Activity main, String sUserName, String sNumber)
	{
		Activity enterCode = Verify(main, sUserName, sNumber);
		Type(enterCode, R.id.Input_VerifyCode, Code());
		Tap(enterCode, R.id.Button_SubmitVerifyCode);
	}

	/** The code in the last SMS or call to the phone, as the log shows it. */
	private static String Code()
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Phone");
		// The code is the last 4 characters of the last log entry tagged "Phone". For example, a
		// message ending in "…1234" gives "1234". At least one such entry must exist.
		String sMessage = logs.get(logs.size() - 1).msg;
		return sMessage.substring(sMessage.length() - 4);
	}
}
