/*
 * Runs the diagnose screen from the Settings list under Robolectric and checks the report it shows
 * and which of its two buttons appear. The passing case logs in first. The failing case puts a
 * disconnected network on the shadow ConnectivityManager before the app starts, then taps Send and
 * inspects the chooser intent and the mail intent inside it. tapRow finds the row by its visible
 * text and returns whatever screen the tab host shows next, and report reads the screen's result
 * text.
 */
package com.zaldebex.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The diagnose from the Settings list passes while logged on; without a data connection it fails and mails its report. */
@RunWith(RobolectricTestRunner.class)
public class DiagnoseTest
{
	@Test
	public void diagnosePassesWhileLoggedOn() throws Exception
	{
		Activity main = IntentsTest.logIn(App.Start());
		IntentsTest.tab(main, "Settings");
		Activity diagnose = tapRow(App.Screen(main), "Diagnose");

		// The report starts with a newline and lists data connection, connection type and log-on
		// in that order; the test sets no network, so the shadow's default active network gives
		// "mobile".
		assertEquals("\nData connection ...OK\nConnection type ...mobile\nLog on ...OK", report(diagnose));
		// On a full pass only OK is offered; the Send button stays gone.
		assertEquals(View.VISIBLE, diagnose.findViewById(R.id.LayoutDiagnoseButtonOk).getVisibility());
		assertEquals(View.GONE, diagnose.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).getVisibility());
	}

	@Test
	public void diagnoseFailsWithoutADataConnection() throws Exception
	{
		// The network must be set before App.Start so the diagnose run sees it; a Wi-Fi network in
		// the DISCONNECTED state makes both the data connection and its type read "none".
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		Activity diagnose = tapRow(App.Screen(App.Start()), "Diagnose");
		// No one logged in, so log-on reads "no account"; after any failure a blank line and the
		// result text follow the three checks.
		assertEquals("\nData connection ...none\nConnection type ...none\nLog on ...no account\n\n"
				+ diagnose.getString(R.string.DiagnoseActivity_ResultText), report(diagnose));

		// getNextStartedActivity hands back the intent that the Send tap started, which must be a
		// chooser.
		App.Tap(diagnose, R.id.LayoutDiagnoseButtonSendDiagnose);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real mail intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "support@localhost" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String sText = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail body uses "label: value" lines under a header, not the "..." form shown on
		// screen.
		assertTrue(sText, sText.startsWith("Diagnose report\nData connection: none\nConnection type: none\nLog on: no account\n"));
		// The body also carries the event log, and the engine's start appears there.
		assertTrue(sText, sText.contains("LAST 70 EVENTS:\n\n") && sText.contains("Voip base is Started\n"));
	}

	private static String report(Activity diagnose)
	{
		// Fails with a plain assertion before the cast if the row opened some other screen.
		assertTrue(diagnose instanceof DiagnoseActivity);
		return ((TextView) diagnose.findViewById(R.id.LayoutDiagnoseTextViewDiagnose)).getText().toString();
	}

	/** Taps the row of the Settings list with this text; returns the screen that the tab then shows. */
	private static Activity tapRow(Activity settings, String sText)
	{
		// Only rows that are laid out as children are searched, so the row must be visible.
		ListView list = (ListView) settings.findViewById(R.id.ListViewSettings);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.ListSettings_Text);
			if (text != null && sText.equals(text.getText().toString()))
			{
				// The click position is the adapter position, so the first visible position is
				// added to the child index.
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				App.Wait();
				// Climbs two parent levels from the Settings screen to the activity that hosts the
				// tabs and asks it for its current screen.
				return App.Screen(settings.getParent().getParent());
			}
		}
		// No laid-out row carries this text.
		throw new AssertionError("no row " + sText);
	}
}
