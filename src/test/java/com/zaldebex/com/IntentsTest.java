/*
 * Hands tel:, sms:, call-button and search intents to the running main tab activity with
 * callActivityOnNewIntent, then checks the current tab, dialogs, toasts and the controllers on
 * MobileApplication.instance. network swaps the shadow's active network and broadcasts
 * CONNECTIVITY_ACTION, so the app moves between NoInternet and LoggedOn. waiting picks the last
 * shown progress dialog, which stands for a request held back until log-in or reconnect. logIn and
 * tab are package-visible and also used by DiagnoseTest.
 */
package com.zaldebex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import GarleLin.UserAccount.IUserAccount.UserState;
import shared.MobileVoip.MobileApplication;

/**
 * Tel:, sms:, call-button and search intents as the system hands them to the running app. A call gets as far as
 * its caller-ID check, before the engine's CallControl.StartCall; CallTest and SmsTest go through the call and the SMS screen.
 * Logged off, a call is refused and a text waits for the log-in; without internet a call waits for the reconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest
{
	/**
	 * One number serves every intent, so dialog texts and the SMS screen can be checked against
	 * it.
	 */
	private static final String NUMBER = "+31201234567";

	@Test
	public void intentsWhileLoggedOn() throws Exception
	{
		Activity main = logIn(App.Start());
		// Starts from Settings so that the switch to the Call tab is visible.
		tab(main, "Settings");
		deliver(main, new Intent(Intent.ACTION_VIEW, Uri.fromParts("tel", NUMBER, null)));
		assertEquals("Call", ((TabActivity) main).getTabHost().getCurrentTabTag());
		// Logged in with no verified caller ID, the call stops at the missing caller-ID alert.
		assertEquals(main.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall), alert());

		deliver(main, sms("smsto"));
		assertEquals("Call", ((TabActivity) main).getTabHost().getCurrentTabTag());
		Activity sms = App.Screen(main);
		// An smsto: intent opens the SMS screen with the number in its title and the text from the
		// sms_body extra.
		assertTrue(((TextView) sms.findViewById(R.id.layout_history_sms_textview_top_name)).getText().toString().contains(NUMBER));
		assertEquals("See you at eight", ((TextView) sms.findViewById(R.id.layout_history_sms_edittext_text)).getText().toString());
		// Logged in, the text is handled at once and left no pending request.
		assertFalse(MobileApplication.instance.mCommunicationControl.CheckSMSRequested());

		tab(main, "Settings");
		// Back on Settings first, so the call button's switch to Call can be seen.
		deliver(main, new Intent(Intent.ACTION_CALL_BUTTON));
		assertEquals("Call", ((TabActivity) main).getTabHost().getCurrentTabTag());

		deliver(main, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ann"));
		// The search query ends up in the phone data control.
		assertEquals("ann", MobileApplication.instance.mPhoneDataControl.GetSearchQuery());
	}

	@Test
	public void whileLoggedOffACallIsRefusedAndATextWaitsForTheLogIn() throws Exception
	{
		Activity main = App.Start();
		deliver(main, new Intent(Intent.ACTION_VIEW, Uri.fromParts("tel", NUMBER, null)));
		// Logged off, a tel: intent is refused with a toast and no waiting dialog.
		assertEquals(main.getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall), ShadowToast.getTextOfLatestToast());

		// The plain sms: scheme is handled like smsto:; while logged off it waits in a progress
		// dialog.
		deliver(main, sms("sms"));
		AlertDialog waiting = waiting();
		// The message names the app and the number.
		assertEquals(main.getString(R.string.MobileApplicationTabActivity_PostPoneSMSMessage, main.getString(R.string.hello), NUMBER),
				shadowOf(waiting).getMessage().toString());
		logIn(main);
		// The log-in closes the waiting dialog and clears the pending text request.
		assertFalse(waiting.isShowing());
		assertFalse(MobileApplication.instance.mCommunicationControl.CheckSMSRequested());
	}

	@Test
	public void aCallWaitsForTheReconnectAfterTheNetworkIsLost() throws Exception
	{
		Activity main = logIn(App.Start());
		// With no active network after the broadcast, the user state drops to NoInternet.
		network(null);
		assertEquals(UserState.NoInternet, MobileApplication.instance.mUserControl.GetCurrentUserState());
		// ACTION_DIAL with a parsed tel: Uri also reaches the call path and waits.
		deliver(main, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + NUMBER)));
		AlertDialog waiting = waiting();
		assertEquals(main.getString(R.string.MobileApplicationTabActivity_PostPoneCallMessage, main.getString(R.string.hello), NUMBER),
				shadowOf(waiting).getMessage().toString());

		// A connected mobile network logs back on, closes the waiting dialog and lets the held
		// call go on to the caller-ID alert.
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(UserState.LoggedOn, MobileApplication.instance.mUserControl.GetCurrentUserState());
		assertFalse(waiting.isShowing());
		assertEquals(main.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall), alert());
	}

	static Activity logIn(Activity main)
	{
		// Returns the same activity so calls can be chained.
		App.LogIn(main, "alice", "secret");
		return main;
	}

	static void tab(Activity main, String sTag)
	{
		((TabActivity) main).getTabHost().setCurrentTabByTag(sTag);
		App.Wait();
	}

	private static Intent sms(String sScheme)
	{
		return new Intent(Intent.ACTION_SENDTO, Uri.parse(sScheme + ":" + NUMBER)).putExtra("sms_body", "See you at eight");
	}

	/** The system hands the intent to the running app's top activity. */
	private static void deliver(Activity main, Intent intent)
	{
		// Goes to onNewIntent of the running activity instead of starting a new one; the wait lets
		// the work it posts run.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, intent);
		App.Wait();
	}

	/** The device's network changes and it says so. */
	private static void network(NetworkInfo info)
	{
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is set before the broadcast, so the app's receiver reads the new state.
		shadowOf(manager).setActiveNetworkInfo(info);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		App.Wait();
	}

	/** The progress dialog of the last intent that waits. */
	private static AlertDialog waiting()
	{
		AlertDialog waiting = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			// Keeps the last ProgressDialog in shown order and null if none was shown; the cast
			// holds because ProgressDialog is an AlertDialog.
			waiting = dialog instanceof ProgressDialog ? (AlertDialog) dialog : waiting;
		}
		return waiting;
	}

	private static String alert()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when the latest alert has already been dismissed.
		return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}
}
