/*
 * Robolectric tests of a VoIP call from the Call tab: dialling, the in-call screen with its
 * controls, the end of a call, the call log, tel: links, and the volume screen. dial presses the
 * numpad keys with touch events, taps call and answers the caller ID dialog, so most tests start
 * with logIn followed by dial. Each result is checked in three ways: on screen, in the call state
 * that MobileApplication.instance.mCommunicationControl reports, and through Robolectric shadows
 * of the call log, audio manager, toasts, dialogs, started intents and log lines. back sends the
 * back key through the tab group, so the focused view of the current screen gets it first.
 */
package com.zaldebex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import shared.MobileVoip.CommunicationControl.ECallState;
import shared.MobileVoip.CommunicationControl.EP2PState;
import shared.MobileVoip.MobileApplication;

/** A VoIP call from the Call tab, its in-call screen and controls; the volume screen. */
@RunWith(RobolectricTestRunner.class)
public class CallTest
{
	/**
	 * The tab activity from App.Start; logIn or the test itself sets it before any helper uses it.
	 */
	private Activity mMain;

	private void logIn() throws Exception
	{
		mMain = App.Start();
		App.LogIn(mMain, "alice", "secret");
	}

	/** Types the number on the Call tab's keys and taps call; answers the caller-ID question with Later. */
	private Activity dial(String sNumber)
	{
		Activity numpad = App.Screen(mMain);
		for (char c : sNumber.toCharArray())
		{
			// '+' and '#' have their own ids, and each digit is looked up by name, so '7' touches
			// imagebutton7; an empty string touches no key.
			touch(numpad, c == '+' ? R.id.imagebuttonplus : c == '#' ? R.id.imagebuttonpound
					: numpad.getResources().getIdentifier("imagebutton" + c, "id", numpad.getPackageName()));
		}
		App.Tap(numpad, R.id.imagebuttoncall);
		// A test can have had no dialog yet, so null is allowed; isShowing skips a dialog that was
		// already closed.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			assertEquals(numpad.getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle), shadowOf(dialog).getTitle().toString());
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			App.Wait();
		}
		// The screen after the call tap: CallActivity when a call started, or the numpad when the
		// app did not start one.
		return App.Screen(mMain);
	}

	private static void touch(Activity screen, int id)
	{
		// A press and a release at the same time and place, sent as touch events rather than a
		// click, as a finger makes them.
		long now = SystemClock.uptimeMillis();
		screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private void back()
	{
		// Unlike App.Back, the key goes through dispatchKeyEvent of the tab group, so the focused
		// view in the current screen can take it first.
		App.Screen(mMain).getParent().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		App.Wait();
	}

	private static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int image(Activity screen, int id)
	{
		// The resource id that the button's current drawable came from, compared with R.drawable
		// ids to tell the active image from the idle one.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void callsANumberAndHangsUp() throws Exception
	{
		// a national number, of the SIM's country
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("nl");
		logIn();
		Activity call = dial("0201234567");

		assertTrue(call instanceof CallActivity);
		assertEquals(ECallState.Connected, MobileApplication.instance.mCommunicationControl.GetCallState());
		assertEquals("0201234567", text(call, R.id.textviewPhonenumber));
		// The label is trimmed and the time must read 0:00:ss, so the call is less than a minute
		// old when it is checked.
		assertTrue(text(call, R.id.textviewduration).matches(call.getString(R.string.CallActivity_TextTime).trim() + "\\s*0:00:\\d\\d"));
		assertEquals("\u20AC 0.10", text(call, R.id.textviewConnectionFee));
		assertEquals("\u20AC 0.02 per minute", text(call, R.id.textviewCallingCharge));

		App.Tap(call, R.id.imagebuttondisconnect);
		assertTrue(App.Screen(mMain) instanceof NumpadActivity);
		assertFalse(MobileApplication.instance.mCommunicationControl.IsACallInProgress());
		// The newest row of the device call log, which the app wrote when the call ended.
		try (Cursor row = call.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION }, null, null, null))
		{
			assertTrue(row.moveToFirst());
			assertEquals("0201234567", row.getString(0));
			assertEquals(CallLog.Calls.OUTGOING_TYPE, row.getInt(1));
			// connected 2 s after the tap on call, hung up 3 s after it: in seconds, as the call log keeps it
			assertEquals(1, row.getLong(2));
		}
	}

	@Test
	public void inCallControlsMuteSpeakerKeypadAudioMethodAndBack() throws Exception
	{
		logIn();
		Activity call = dial("+31201234567");
		AudioManager audioManager = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);

		// Each tap switches the button to its active image; the speaker tap also turns the device
		// speakerphone on.
		App.Tap(call, R.id.imagebuttonmicrophone);
		assertEquals(R.drawable.toets_16_mute_act, image(call, R.id.imagebuttonmicrophone));
		App.Tap(call, R.id.imagebuttonspeaker);
		assertEquals(R.drawable.toets_18_speaker_act, image(call, R.id.imagebuttonspeaker));
		assertTrue(audioManager.isSpeakerphoneOn());

		// The in-call keypad opens over the call screen, and each key touched there sends one DTMF
		// tone, which the engine logs under the tag libGarleLin.
		App.Tap(call, R.id.imagebuttondialer);
		assertEquals(View.VISIBLE, call.findViewById(R.id.linearlayoutcallnumpad).getVisibility());
		touch(call, R.id.imagebutton5);
		touch(call, R.id.imagebuttonpound);
		// Exactly two matching log lines: one for 5 and one for #.
		assertEquals(2, ShadowLog.getLogsForTag("libGarleLin").stream().filter(log -> log.msg.matches("call \\d+ sends DTMF [5#]")).count());
		// the back key goes to the call screen first, where the focus is, then to its tab group: the call goes on
		call.findViewById(R.id.imagebutton5).requestFocus();
		back();
		// The call screen's own layout is visible again, so the back key only closed the keypad.
		assertEquals(View.VISIBLE, call.findViewById(R.id.linearlayoutcall).getVisibility());
		assertEquals(ECallState.Connected, MobileApplication.instance.mCommunicationControl.GetCallState());

		// A long press on the call quality icon switches the audio mode and says so in a toast;
		// the speakerphone stays on.
		call.findViewById(R.id.imageviewCallingCallQuality).performLongClick();
		App.Wait();
		assertEquals(call.getString(R.string.VolumeControlActivity_ToastAudioModeSwitched), ShadowToast.getTextOfLatestToast());
		assertTrue(audioManager.isSpeakerphoneOn());

		// The second back ends the call and turns the speakerphone off again.
		back();
		assertTrue(App.Screen(mMain) instanceof NumpadActivity);
		assertFalse(MobileApplication.instance.mCommunicationControl.IsACallInProgress());
		assertFalse(audioManager.isSpeakerphoneOn());
	}

	/** A tel: link to a number that another user of the service has verified is an app-to-app (P2P) call. */
	@Test
	public void telLinkToAnotherUsersNumberIsAnAppToAppCall() throws Exception
	{
		mMain = App.Start();
		// kim verifies 0611112222 and then logs out, and alice logs in, so that number belongs to
		// another account when alice follows the link.
		App.AddVerifiedNumber(mMain, "kim", "0611112222");
		App.Back(mMain);
		Activity settings = App.Screen(mMain);
		App.TapItem((ListView) settings.findViewById(R.id.ListViewSettings), settings.getString(R.string.LayoutSettings_ButtonTextLogOut));
		App.LogIn(mMain, "alice", "secret");
		((TabActivity) mMain).getTabHost().setCurrentTabByTag("Settings");

		Activity call = link("tel:0611112222");
		// The link moves the app to the Call tab on its own, even though the Settings tab was
		// shown.
		assertEquals("Call", ((TabActivity) mMain).getTabHost().getCurrentTabTag());
		assertTrue(call instanceof CallActivity);
		assertEquals(EP2PState.connected, MobileApplication.instance.mCommunicationControl.GetP2PState());
		assertEquals("0611112222", text(call, R.id.textviewPhonenumber));
		assertTrue(text(call, R.id.textviewduration).matches(call.getString(R.string.CallActivity_TextTime).trim() + "\\s*0:00:\\d\\d"));
		App.Tap(call, R.id.imagebuttondisconnect);
		assertTrue(App.Screen(mMain) instanceof NumpadActivity);
		try (Cursor row = call.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE }, null, null, null))
		{
			assertTrue(row.moveToFirst());
			assertEquals("0611112222", row.getString(0));
			assertEquals(CallLog.Calls.OUTGOING_TYPE, row.getInt(1));
		}

		// A second link starts a new app-to-app call; this time back ends it, and the state
		// returns to idle.
		assertTrue(link("tel:0611112222") instanceof CallActivity);
		back();
		assertTrue(App.Screen(mMain) instanceof NumpadActivity);
		assertEquals(EP2PState.idle, MobileApplication.instance.mCommunicationControl.GetP2PState());
		// After the app-to-app call, a normal call still connects, so the two kinds of call don't
		// block each other.
		Activity next = dial("+31201234567");
		assertEquals(ECallState.Connected, MobileApplication.instance.mCommunicationControl.GetCallState());
		App.Tap(next, R.id.imagebuttondisconnect);
	}

	/** The system hands a link to the running app; returns the screen shown a little later. */
	private Activity link(String sUri)
	{
		// The intent goes to the running tab activity's onNewIntent, as when the system hands it a
		// link; the two waits give the app 6 s.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(mMain, new Intent(Intent.ACTION_VIEW, Uri.parse(sUri)));
		App.Wait();
		App.Wait();
		return App.Screen(mMain);
	}

	@Test
	public void emptyAndEmergencyNumbersDoNotReachTheEngine() throws Exception
	{
		logIn();
		// With nothing typed, the call tap starts nothing and shows no dialog, not even the caller
		// ID question.
		Activity numpad = dial("");
		assertTrue(numpad instanceof NumpadActivity);
		assertNull(ShadowAlertDialog.getLatestDialog());

		// The emergency number goes to the phone's own dialer as ACTION_CALL, and the engine never
		// holds a call.
		dial("112");
		Intent intent = shadowOf(numpad).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		assertEquals("tel:112", intent.getDataString());
		assertFalse(MobileApplication.instance.mCommunicationControl.IsACallInProgress());
	}

	@Test
	public void numberThatCannotBeDialledEndsWithTheInvalidNumberAlert() throws Exception
	{
		callEndsWithTheAlert("+999123456", 8, R.string.AppCommunicationControl_CallEndMessageInvalidNumber);
	}

	@Test
	public void busyNumberEndsWithTheBusyAlert() throws Exception
	{
		callEndsWithTheAlert("0031201234000", 2, R.string.AppCommunicationControl_CallEndMessageBuzy);
	}

	/**
	 * After dial, one more wait lets the engine end the call, so the alert and the end cause can
	 * be read and the numpad is shown again.
	 */
	private void callEndsWithTheAlert(String sNumber, int iEndCause, int iMessage) throws Exception
	{
		logIn();
		dial(sNumber);
		App.Wait();

		assertEquals(mMain.getString(iMessage), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		assertEquals(iEndCause, MobileApplication.instance.mCommunicationControl.GetEndCause());
		assertTrue(App.Screen(mMain) instanceof NumpadActivity);
	}

	@Test
	public void volumeControlKeepsItsValues() throws Exception
	{
		logIn();
		((TabActivity) mMain).getTabHost().setCurrentTabByTag("Settings");
		openVolumeControl();
		Activity volume = App.Screen(mMain);
		((SeekBar) volume.findViewById(R.id.MicrophoneVolumeSeekbar)).setProgress(250);
		((SeekBar) volume.findViewById(R.id.SpeakerVolumeSeekbar)).setProgress(3);
		// The expected state is the opposite of the one the box starts in, so the check holds
		// whatever it started as.
		boolean bBoost = !((CheckBox) volume.findViewById(R.id.CheckBox_BoostSpeakerVolume)).isChecked();
		App.Tap(volume, R.id.CheckBox_BoostSpeakerVolume);
		// Back closes the volume screen; opening it again shows values that were kept from the
		// first visit.
		back();
		openVolumeControl();
		volume = App.Screen(mMain);
		assertTrue(volume instanceof VolumeControlActivity);
		assertEquals(250, ((SeekBar) volume.findViewById(R.id.MicrophoneVolumeSeekbar)).getProgress());
		assertEquals(3, ((SeekBar) volume.findViewById(R.id.SpeakerVolumeSeekbar)).getProgress());
		assertEquals(bBoost, ((CheckBox) volume.findViewById(R.id.CheckBox_BoostSpeakerVolume)).isChecked());

		// with the microphone at 0 the mute button opens the volume control
		((SeekBar) volume.findViewById(R.id.MicrophoneVolumeSeekbar)).setProgress(0);
		back();
		((TabActivity) mMain).getTabHost().setCurrentTabByTag("Call");
		App.Wait();
		Activity call = dial("0031201234567");
		// With the microphone at 0, the mute button opens the volume screen instead of muting.
		App.Tap(call, R.id.imagebuttonmicrophone);
		assertTrue(App.Screen(mMain) instanceof VolumeControlActivity);
		assertEquals(0, ((SeekBar) App.Screen(mMain).findViewById(R.id.MicrophoneVolumeSeekbar)).getProgress());
		// The first back closes the volume screen and the second ends the call, which brings the
		// numpad back.
		back();
		back();
		assertTrue(App.Screen(mMain) instanceof NumpadActivity);
	}

	/**
	 * Builds each settings row from the adapter and clicks every row whose ListSettings_Text label
	 * matches, passing the position as the id too.
	 */
	private void openVolumeControl()
	{
		Activity settings = App.Screen(mMain);
		ListView list = (ListView) settings.findViewById(R.id.ListViewSettings);
		String sVolume = settings.getString(R.string.LayoutSettings_ButtonVolumeControl);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			TextView label = (TextView) row.findViewById(R.id.ListSettings_Text);
			if (label != null && sVolume.equals(label.getText().toString()))
			{
				list.performItemClick(row, i, i);
			}
		}
		App.Wait();
	}
}
