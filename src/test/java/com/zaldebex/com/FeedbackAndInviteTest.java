/*
 * Drives the feedback screen and the invite and share items of the Settings list through the App
 * helpers, and judges the results by toasts, dialogs, whether the screen finishes, started intents
 * and the log. openFeedback taps the Settings item by its label and returns the screen that then
 * shows. chooseIssueType picks from the dialog list that the issue-type button opens. A feedback
 * send needs a user name, an issue type and a text. Without an account the send fails into a
 * Retry/Back alert. An invitation needs a verified caller ID and goes out as an SMS written to the
 * "Phone" log tag.
 */
package com.zaldebex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Feedback (sent, refused without an account, the app's own empty-field check); invite friends (sent from the caller ID, refused without one) and share. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndInviteTest
{
	/**
	 * Looks the row up by its label from resources, so the row's position in the list does not
	 * matter.
	 */
	private static Activity openFeedback(Activity main)
	{
		// App.Screen(main) is the Settings screen here, because the caller's tab host is on
		// Settings.
		App.TapItem((ListView) App.Screen(main).findViewById(R.id.ListViewSettings), main.getString(R.string.LayoutSettings_ButtonTextFeedback));
		App.Wait();
		return App.Screen(main);
	}

	private static void chooseIssueType(Activity feedback, String sIssueType)
	{
		// The issue type is only chosen in a dialog: tapping the button opens it, and the item is
		// tapped in the latest dialog's list.
		App.Tap(feedback, R.id.ListviewDialog_IssueType_button);
		App.TapItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.CustomDialog_Listview), sIssueType);
		// Waits so the dialog closes and the choice reaches the feedback screen.
		App.Wait();
	}

	@Test
	public void feedbackIsSentAndThanked() throws Exception
	{
		Activity feedback = openFeedback(App.LogIn("alice", "secret"));
		// When logged in, the user name field is filled with the account's name.
		assertEquals("alice", ((TextView) feedback.findViewById(R.id.Input_Username)).getText().toString());
		chooseIssueType(feedback, "Audio");
		App.Type(feedback, R.id.Input_Feedback, "Echo on calls to mobiles");
		App.Tap(feedback, R.id.Button_SubmitFeedback);

		// After the submit, the latest dialog is the progress dialog; that it is no longer
		// showing, plus the toast and the finishing screen, show the send ran to the end inside
		// the tap.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(feedback.getString(R.string.FeedbackActivity_ProgressMessage), shadowOf(progress).getMessage());
		assertFalse(progress.isShowing());
		assertEquals(feedback.getString(R.string.FeedbackActivity_ThankYou), ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void feedbackWithoutAnAccountOffersRetry() throws Exception
	{
		Activity feedback = openFeedback(App.Start());
		// Nothing is filled in and no one is logged in, so the app's field check refuses with a
		// toast before any send.
		App.Tap(feedback, R.id.Button_SubmitFeedback);
		assertEquals(feedback.getString(R.string.FeedbackActivity_MissingFields), ShadowToast.getTextOfLatestToast());

		// Filling all three fields gets past the field check; the send itself then fails for lack
		// of an account.
		App.Type(feedback, R.id.Input_Username, "dora");
		chooseIssueType(feedback, "Suggestion");
		App.Type(feedback, R.id.Input_Feedback, "More countries please");
		App.Tap(feedback, R.id.Button_SubmitFeedback);

		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(feedback.getString(R.string.FeedbackActivity_ProgressError), shadowOf(alert).getMessage().toString());
		assertEquals("Retry", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Back", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The screen stays open so Retry can resend the same fields.
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void inviteNeedsACallerIdAndTheShareItemsOpenTheirPages() throws Exception
	{
		Activity main = App.LogIn("carol", "secret");
		ListView settings = (ListView) App.Screen(main).findViewById(R.id.ListViewSettings);
		App.TapItem(settings, main.getString(R.string.LayoutSettings_ButtonTextFriendInvite));
		App.Wait();
		// Logged in but with no verified caller ID, the invite item shows an alert and opens no
		// screen.
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("You cannot invite friends because you have no verified caller ID. Please add and verify your phone number under Caller ID.",
				shadowOf(alert).getMessage().toString());
		// The tab still shows Settings after the refusal.
		assertEquals(SettingsActivity.class, App.Screen(main).getClass());

		App.TapItem(settings, main.getString(R.string.LayoutSettings_ButtonTextTwitter));
		// Each share item starts an activity whose data string is the share address; only its
		// start is checked, because the rest of it can vary.
		String sTwitter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
		assertTrue(sTwitter, sTwitter.startsWith("http://www.twitter.com/share?url=http://www.Zaldebex.com/&text=Cheap calls worldwide"));
		App.TapItem(settings, main.getString(R.string.LayoutSettings_ButtonTextFacebook));
		String sFacebook = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
		assertTrue(sFacebook, sFacebook.startsWith("http://m.facebook.com/dialog/feed?app_id=&link=http://www.Zaldebex.com/"));
	}

	@Test
	public void invitationFromTheCallerIdIsSentAndThanked() throws Exception
	{
		Activity main = App.Start();
		// Adds and verifies a caller ID without logging in; Back then returns to the Settings
		// list.
		App.AddVerifiedNumber(main, "ivy", "0612345678");
		App.Back(main);
		App.TapItem((ListView) App.Screen(main).findViewById(R.id.ListViewSettings), main.getString(R.string.LayoutSettings_ButtonTextFriendInvite));
		Activity invitation = App.Screen(main);
		assertTrue(invitation instanceof InvitationActivity);
		App.Type(invitation, R.id.invitation_edittext_text, "0687654321");
		App.Tap(invitation, R.id.invitation_button_send);

		assertEquals(main.getString(R.string.InvitationActivity_ThankAfterInvitation), ShadowToast.getTextOfLatestToast());
		// The number field is emptied after a send, so a second tap won't reach the same friend
		// again.
		assertEquals("", ((TextView) invitation.findViewById(R.id.invitation_edittext_text)).getText().toString());
		List<ShadowLog.LogItem> phone = ShadowLog.getLogsForTag("Phone");
		// The last "Phone" log entry holds the SMS; the sender is the verified number in
		// international form, so "0612345678" drops its leading 0 and gains "+31" to read
		// "+31612345678".
		assertEquals("SMS to 0687654321: +31612345678 invites you to call with us", phone.get(phone.size() - 1).msg);
	}
}
