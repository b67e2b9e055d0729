package com.zaldebex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Send an SMS from the Call tab's title bar (a number that can't be dialled fails), the SMS history. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest
{
	private Activity mMain;

	/** Logs in, opens the message screen from the Call tab's title bar and types the recipients and the text. */
	private Activity compose(String sRecipients, String sText) throws Exception
	{
		mMain = App.Start();
		App.LogIn(mMain, "alice", "secret");
		App.Tap(mMain, R.id.TitleBarMainIcon);
		Activity sms = App.Screen(mMain);
		// Recipients are typed as one comma-separated field.
		App.Type(sms, R.id.layout_history_sms_edittext_recipient, sRecipients);
		App.Type(sms, R.id.layout_history_sms_edittext_text, sText);
		return sms;
	}

	/** Sends: with no caller ID the app warns first ("Later", "OK"), then Send again sends. */
	private static Activity send(Activity sms) throws Exception
	{
		// The first tap brings the missing caller-ID warning, whose negative button leads to the
		// second dialog, confirmed with its positive button.
		App.Tap(sms, R.id.layout_history_sms_button_send);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		App.Wait();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.Wait();
		// A plain performClick, not App.Tap, so the Looper's clock does not jump and the delivery
		// report cannot come before the storage has the message.
		sms.findViewById(R.id.layout_history_sms_button_send).performClick();
		// the engine's results follow on the main Looper, which App.WaitFor runs at the pace of the storage threads
		return sms;
	}

	/** Lets the SQLite threads of SmsStorage end, then the engine's results come, then their SQLite threads end. */
	private static void settle() throws InterruptedException
	{
		quiet();
		// Advancing the paused main Looper's clock by a second lets the engine's delayed results
		// run; their storage work is then waited out again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		quiet();
	}

	/** Runs the main Looper until no thread of the app's SMS storage has run (or just started) for ten looks in a row. */
	private static void quiet() throws InterruptedException
	{
		// At most 1000 looks of about 10 ms, some 10 s, and returns without failing then; ten
		// quiet looks in a row take about 100 ms.
		for (int iQuiet = 0, iLooks = 0; iQuiet < 10 && iLooks < 1000; iLooks++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			iQuiet = smsThreadRuns() ? 0 : iQuiet + 1;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean smsThreadRuns()
	{
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
		{
			// a thread that the app has just started shows no frames yet
			if (thread.getValue().length == 0 && thread.getKey().getName().startsWith("Thread-"))
			{
				return true;
			}
			for (StackTraceElement frame : thread.getValue())
			{
				// Any frame of the app's SMS classes counts as a storage thread at work.
				if (frame.getClassName().startsWith("shared.MobileVoip.Sms"))
				{
					return true;
				}
			}
		}
		return false;
	}

	/** The History tab's text messages, once they list the threads. */
	private Activity threads(int iThreads) throws Exception
	{
		((TabActivity) mMain).getTabHost().setCurrentTabByTag("History");
		App.Wait();
		// The thread list is filled from storage threads, so they are waited out before the screen
		// is read.
		App.Tap(App.Screen(mMain), R.id.HistoryMessages);
		settle();
		Activity history = App.Screen(mMain);
		assertTrue(history instanceof HistorySmsActivity);
		// Row 0 is not a thread, so the count starts at 1.
		App.WaitFor(() -> rows(history, R.id.ListViewSmsHistory, 1).size() == iThreads);
		return history;
	}

	/** The rows that a list shows, from its first row on. */
	private static List<View> rows(Activity screen, int iList, int iFirst)
	{
		ListView list = (ListView) screen.findViewById(iList);
		List<View> rows = new ArrayList<View>();
		// Rows are built straight from the adapter, so rows the list has not laid out count too;
		// without an adapter the list is empty.
		for (int i = iFirst; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
		{
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The delivery state icon of a message row, and whether it still pulses (sent, no result yet). */
	private static String state(View row)
	{
		ImageView status = (ImageView) row.findViewById(R.id.history_details_sms_row_imageview_status);
		int iIcon = shadowOf(status.getDrawable()).getCreatedFromResId();
		// Icons other than the two arrival icons show as "?"; " pending" is added while the icon
		// is animated.
		return (iIcon == R.drawable.history_sms_arrival_good ? "good" : iIcon == R.drawable.history_sms_arrival_bad ? "bad" : "?")
				+ (status.getAnimation() == null ? "" : " pending");
	}

	/** The sorted delivery states of the thread's messages, once the storage threads have shown them (at most 10 s). */
	private static List<String> states(Activity sms, String... expected) throws InterruptedException
	{
		// The states are sorted, so the expected ones must be given in sorted order, "bad" before
		// "good"; the caller asserts on what is returned.
		App.WaitFor(() -> states(sms).equals(List.of(expected)));
		return states(sms);
	}

	private static List<String> states(Activity sms)
	{
		List<String> states = new ArrayList<String>();
		for (View row : rows(sms, R.id.layout_history_sms_listview_sms, 0))
		{
			states.add(state(row));
		}
		states.sort(null);
		return states;
	}

	@Test
	public void sendsToTwoRecipientsOfWhichOneCannotBeDialled() throws Exception
	{
		Activity sms = compose("+31201234567,12345", "Hello there");
		// 11 characters typed leave 149 of 160 in one message, shown as "149/1".
		assertEquals("149/1", text(sms.getWindow().getDecorView(), R.id.layout_history_sms_textview_counter));
		send(sms);

		List<Dialog> dialogs = ShadowAlertDialog.getShownDialogs();
		// Both dialogs of send(): the first is the missing caller-ID warning.
		assertEquals(2, dialogs.size());
		assertEquals(sms.getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle), shadowOf((AlertDialog) dialogs.get(0)).getTitle());
		assertEquals("To: +31201234567,12345", text(sms.getWindow().getDecorView(), R.id.layout_history_sms_textview_top_name));
		// After sending, the top names all recipients and the text field is cleared for the next
		// message.
		assertEquals("", text(sms.getWindow().getDecorView(), R.id.layout_history_sms_edittext_text));
		// One message per recipient: 12345 can't be dialled and fails, the other is delivered.
		assertEquals(List.of("bad", "good"), states(sms, "bad", "good"));
		for (View row : rows(sms, R.id.layout_history_sms_listview_sms, 0))
		{
			assertEquals("Hello there", text(row, R.id.history_details_sms_row_textview_text));
		}
	}

	@Test
	public void aNumberThatCannotBeDialledFailsDelivery() throws Exception
	{
		Activity sms = send(compose("12345", "Anyone?"));
		assertEquals(List.of("bad"), states(sms, "bad"));
	}

	@Test
	public void emptyTextOrNoRecipientIsRefused() throws Exception
	{
		Activity sms = compose("+31201234567", "");
		App.Tap(sms, R.id.layout_history_sms_button_send);
		assertEquals(sms.getString(R.string.HistoryDetailsSmsActivity_NoMessage), ShadowToast.getTextOfLatestToast());
		App.Type(sms, R.id.layout_history_sms_edittext_recipient, "");
		App.Type(sms, R.id.layout_history_sms_edittext_text, "Hi");
		App.Tap(sms, R.id.layout_history_sms_button_send);
		assertEquals(sms.getString(R.string.HistoryDetailsSmsActivity_NoRecipient), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void historyListsOpensAndDeletesMessagesAndThreads() throws Exception
	{
		// Used only to wait until both results are in; the states themselves are checked in the
		// other test.
		states(send(compose("+31201234567,12345", "Hello there")), "bad", "good");
		Activity history = threads(2);
		List<View> threads = rows(history, R.id.ListViewSmsHistory, 1);
		assertEquals(2, threads.size());
		// The order of the threads isn't fixed, so iThread is the adapter position (1 or 2) of the
		// thread shown as 31201234567.
		int iThread = text(threads.get(0), R.id.history_sms_row_textview_contact).equals("31201234567") ? 1 : 2;
		assertEquals("Hello there", text(threads.get(iThread - 1), R.id.history_sms_row_textview_preview));

		// open the thread, and with the title bar's wrench delete its message
		ListView list = (ListView) history.findViewById(R.id.ListViewSmsHistory);
		// Each thread shows as one message, so deleting it leaves the other thread.
		list.performItemClick(threads.get(iThread - 1), iThread, iThread);
		App.Wait();
		Activity thread = App.Screen(mMain);
		assertEquals("To: 31201234567 <31201234567>", text(thread.getWindow().getDecorView(), R.id.layout_history_sms_textview_top_name));
		assertEquals(1, rows(thread, R.id.layout_history_sms_listview_sms, 0).size());
		App.Tap(mMain, R.id.TitleBarExtraIcon);
		ListView messages = (ListView) thread.findViewById(R.id.layout_history_sms_listview_sms);
		// The message list has no leading row, so its first message is at position 0.
		messages.performItemClick(rows(thread, R.id.layout_history_sms_listview_sms, 0).get(0), 0, 0);
		settle();
		assertEquals(0, rows(thread, R.id.layout_history_sms_listview_sms, 0).size());

		// back to the threads: one is left; delete it with the wrench
		((TabActivity) mMain).getCurrentActivity().onBackPressed();
		settle();
		history = App.Screen(mMain);
		threads = rows(history, R.id.ListViewSmsHistory, 1);
		assertEquals(1, threads.size());
		assertEquals("12345", text(threads.get(0), R.id.history_sms_row_textview_contact));
		App.Tap(mMain, R.id.TitleBarExtraIcon);
		list = (ListView) history.findViewById(R.id.ListViewSmsHistory);
		// The one thread left is at adapter position 1, after the row that isn't a thread.
		list.performItemClick(threads.get(0), 1, 1);
		settle();
		assertEquals(0, rows(history, R.id.ListViewSmsHistory, 1).size());
	}

	@Test
	public void aReplyInTheThreadOfAnInternationalNumberIsDelivered() throws Exception
	{
		// Waits for the first message's delivery so the thread exists before the History tab is
		// opened.
		states(send(compose("+33612345678", "Train at nine, platform:")), "good");
		Activity history = threads(1);
		((ListView) history.findViewById(R.id.ListViewSmsHistory)).performItemClick(rows(history, R.id.ListViewSmsHistory, 1).get(0), 1, 1);
		App.Wait();
		Activity thread = App.Screen(mMain);
		// The thread shows the international number without its plus.
		assertEquals("To: 33612345678 <33612345678>", text(thread.getWindow().getDecorView(), R.id.layout_history_sms_textview_top_name));
		// the reply begins with what would end a smiley begun by the last message, ":P"
		App.Type(thread, R.id.layout_history_sms_edittext_text, "Platform 5, running late");
		// as in send(): no App.Tap, whose jump of the clock would bring the delivery report before the storage has the reply
		thread.findViewById(R.id.layout_history_sms_button_send).performClick();
		assertEquals(List.of("good", "good"), states(thread, "good", "good"));
	}
}
