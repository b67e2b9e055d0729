/*
 * Seeds the Robolectric call-log provider with three calls, two of them from a stored contact,
 * starts the app on the History tab and checks the grouped list, a number's details screen and the
 * removal of a group. openHistory must run first, because it sets mMain and mHistory for the other
 * helpers. showing waits until the list's contact texts match, since the rows may appear after the
 * tab opens.
 */
package com.zaldebex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The History tab with the device's call log: grouped calls, a number's calls with their type, deleting them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest
{
	/**
	 * The main tab activity and the History screen inside it, both set by openHistory.
	 */
	private Activity mMain;
	private Activity mHistory;

	/** Puts a call in the call log as the device's Phone app does. */
	private static void call(ContentResolver device, String sNumber, int iType, int iMinutesAgo, int iSeconds)
	{
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, sNumber);
		values.put(Calls.TYPE, iType);
		// DATE is in epoch milliseconds; the long literal keeps the product in long, so 180
		// minutes gives 180 × 60000 = 10,800,000 ms before now.
		values.put(Calls.DATE, System.currentTimeMillis() - iMinutesAgo * 60000L);
		values.put(Calls.DURATION, iSeconds);
		device.insert(Calls.CONTENT_URI, values);
	}

	private void openHistory(ContentResolver device) throws Exception
	{
		// The contact is added before the calls, so its number shows under the name.
		ContactsTest.addContact(device, "Anna Berg", "+31201234567");
		call(device, "+31201234567", Calls.INCOMING_TYPE, 180, 40);
		call(device, "+31201234567", Calls.MISSED_TYPE, 120, 0);
		// The outgoing call, 60 minutes ago, is the newest, so its number heads the list; the
		// contact's two calls form one row with its count, "Anna Berg (2)".
		call(device, "+442071234567", Calls.OUTGOING_TYPE, 60, 75);
		mMain = App.Start();
		((TabActivity) mMain).getTabHost().setCurrentTabByTag("History");
		App.Wait();
		mHistory = App.Screen(mMain);
		showing("+442071234567", "Anna Berg (2)");
	}

	private void showing(String... names) throws Exception
	{
		// Polls until the rows match; the assertion after it then reports the actual rows if the
		// wait ended without a match.
		App.WaitFor(() -> App.Rows(mHistory, R.id.ListViewHistory, R.id.history_calls_row_textview_contact).equals(Arrays.asList(names)));
		assertEquals(Arrays.asList(names), App.Rows(mHistory, R.id.ListViewHistory, R.id.history_calls_row_textview_contact));
	}

	@Test
	public void listsGroupedCallsAndANumbersCalls() throws Exception
	{
		openHistory(StartApp.device());

		// The row's arrow image, not the row itself, opens the number's details.
		App.Row(mHistory, R.id.ListViewHistory, R.id.history_calls_row_textview_contact, "Anna Berg (2)")
				.findViewById(R.id.history_calls_row_imageview_verder).performClick();
		App.Wait();
		Activity details = App.Screen(mMain);
		assertTrue(details instanceof HistoryDetailsCallsActivity);
		assertEquals("Anna Berg", ((TextView) details.findViewById(R.id.TextViewHistoryDetailsCallsName)).getText().toString());
		ListView calls = details.findViewById(R.id.ListViewHistoryDetailsCallsCalls);
		List<Integer> icons = new ArrayList<Integer>();
		for (int i = 0; i < calls.getChildCount(); i++)
		{
			ImageView type = calls.getChildAt(i).findViewById(R.id.history_details_calls_row_imageview_type);
			icons.add(shadowOf(type.getDrawable()).getCreatedFromResId());
		}
		// The details list runs newest first: the missed call 120 minutes ago comes before the
		// incoming call 180 minutes ago.
		assertEquals(Arrays.asList(R.drawable.history_calltypes_missed, R.drawable.history_calltypes_incoming), icons);
	}

	@Test
	public void deletesAllCallsOfANumber() throws Exception
	{
		ContentResolver device = StartApp.device();
		openHistory(device);

		App.Tap(mMain, R.id.TitleBarMainIcon);
		App.Row(mHistory, R.id.ListViewHistory, R.id.history_calls_row_textview_contact, "Anna Berg (2)")
				.findViewById(R.id.history_calls_row_imageview_remove).performClick();
		// Removing the row takes both of the contact's calls, so only the outgoing number is left
		// on screen.
		showing("+442071234567");
		try (Cursor cursor = device.query(Calls.CONTENT_URI, new String[] { Calls.NUMBER }, null, null, null))
		{
			// The provider also keeps just one call, so the removal deleted the rows in the call
			// log itself and not only in the list.
			assertEquals(1, cursor.getCount());
		}
	}
}
