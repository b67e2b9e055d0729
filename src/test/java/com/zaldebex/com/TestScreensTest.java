/*
 * Opens hidden numpad screens by long-pressing two keys in a row on the Call tab, then drives them
 * through the App helpers and StartApp.follow. The first test fills in the connection test, leaves
 * with Back and reopens it to see what was kept, then walks on to the overview and its list of
 * changes; the second opens the event log. Screens shown inside a tab are read with App.Screen,
 * while activities started outside it are taken from the application's queue of started intents.
 */
package com.zaldebex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hidden test screens from the numpad: the connection test keeps its settings and shows the overview; the event log. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest
{
	@Test
	public void testConnectionKeepsItsSettingsAndShowsTheOverview() throws Exception
	{
		Activity main = App.Start();
		Activity test = longPress(main, R.id.imagebuttonstar, R.id.imagebuttonpound);
		assertTrue(test instanceof TestConnectionActivity);
		App.Tap(test, R.id.use_custom_settings_checkbox);
		App.Tap(test, R.id.Input_Address_checkbox);
		App.Type(test, R.id.Input_Address, "10.0.0.7");
		App.Type(test, R.id.Input_Port, "5061");
		App.Tap(test, R.id.checkbox_logcattrace);
		// The test screen runs inside a parent activity, so Back goes to that parent as a full
		// press, down and then up.
		test.getParent().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		test.getParent().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		App.Wait();
		assertTrue(App.Screen(main) instanceof NumpadActivity);

		test = longPress(main, R.id.imagebuttonstar, R.id.imagebuttonpound);
		assertTrue(((CheckBox) test.findViewById(R.id.use_custom_settings_checkbox)).isChecked());
		assertTrue(((CheckBox) test.findViewById(R.id.Input_Address_checkbox)).isChecked());
		assertEquals("10.0.0.7", ((TextView) test.findViewById(R.id.Input_Address)).getText().toString());
		assertEquals("5061", ((TextView) test.findViewById(R.id.Input_Port)).getText().toString());
		// The logcat trace box was ticked too, but it reads unticked after reopening, so that
		// setting is not kept.
		assertFalse(((CheckBox) test.findViewById(R.id.checkbox_logcattrace)).isChecked());

		App.Tap(test, R.id.ButtonShowOverview);
		// The overview starts outside the tab, so its intent is taken from the application's
		// started-activity queue and followed to the screen it ends on.
		Activity overview = StartApp.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(texts(overview, R.id.textViewOverviewGroupRowGroupName).contains("Phone"));
		App.Tap(overview, R.id.buttonOverviewChanges);
		Activity changes = StartApp.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(texts(changes, R.id.event_type).contains("Phone"));
		assertTrue(texts(changes, R.id.event_info).contains("CountryCode=-1"));
	}

	@Test
	public void eventLogListsTheEvents() throws Exception
	{
		Activity main = App.Start();
		longPress(main, R.id.imagebuttonplus, R.id.imagebuttondelete);
		Activity log = StartApp.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(texts(log, R.id.event_info).contains("Voip base is Started"));
	}

	/** Long-presses the two numpad keys on the Call tab; returns the screen that the tab then shows. */
	private static Activity longPress(Activity main, int first, int second)
	{
		IntentsTest.tab(main, "Call");
		Activity numpad = App.Screen(main);
		numpad.findViewById(first).performLongClick();
		numpad.findViewById(second).performLongClick();
		App.Wait();
		return App.Screen(main);
	}

	/** The texts of the shown views with this id. */
	private static List<String> texts(View view, int id, List<String> texts)
	{
		// Each view with the id is cast to TextView, so the id must name text views; the walk is
		// depth-first, so texts come in layout order.
		if (view.getId() == id)
		{
			texts.add(((TextView) view).getText().toString());
		}
		// For a view that is not a group, the condition fails at once and the loop does nothing.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			texts(((ViewGroup) view).getChildAt(i), id, texts);
		}
		return texts;
	}

	private static List<String> texts(Activity screen, int id)
	{
		return texts(screen.getWindow().getDecorView(), id, new ArrayList<String>());
	}
}
