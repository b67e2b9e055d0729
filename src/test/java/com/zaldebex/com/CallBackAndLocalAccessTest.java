/*
 * Robolectric tests that drive the app as a user would, through the App helpers: start it from the
 * launcher, log in, pick a call type on the Call tab, dial, and then check the screen, the dialog,
 * the toast or the intent that the app started. mMain holds the tab activity of the current test,
 * and every helper here finds the current screen from it. The local access tests set the SIM with
 * dutchSim before App.Start, so the app sees that SIM from its first screen. The local access
 * wizard is walked by setUpLocalAccess, either from a call or from the Settings list.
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
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** Phone-to-phone callback, and without a verified number; local access, and a destination it can't serve. */
@RunWith(RobolectricTestRunner.class)
public class CallBackAndLocalAccessTest
{
	/**
	 * The tab activity from App.Start; each test sets it before call or setUpLocalAccess reads it.
	 */
	private Activity mMain;

	/** On the Call tab: the call type, the number typed, the call button. */
	private void call(int callTypeId, String sNumber)
	{
		((TabActivity) mMain).getTabHost().setCurrentTabByTag("Call");
		// The wait lets the tab switch finish, so App.Screen returns the Call tab's numpad and not
		// the tab that was shown before.
		App.Wait();
		Activity numpad = App.Screen(mMain);
		// The call type button is tapped before the number is typed, so the call button uses that
		// type: callback or local access.
		App.Tap(numpad, callTypeId);
		App.Type(numpad, R.id.number, sNumber);
		App.Tap(numpad, R.id.imagebuttoncall);
	}

	private static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String message()
	{
		// The message of the last AlertDialog the app built, read through its shadow.
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void callBackConnectsBothPhones() throws Exception
	{
		mMain = App.Start();
		// AddVerifiedNumber sets the SIM country to nl, so the national 0612345678 comes back in
		// the callback dialog as +31612345678.
		App.AddVerifiedNumber(mMain, "ivan", "0612345678");
		call(R.id.layout_numpad_relativelayout_callback, "+442079460000");
		// The callback dialog lists the user's verified numbers; the tapped row becomes phone A,
		// which is rung first.
		App.TapItem(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView(), "+31612345678");
		// Together with the wait inside TapItem, this gives the callback about 9 s of main-looper
		// time to reach the connected state asserted below.
		App.Wait();
		App.Wait();

		Activity phone2phone = App.Screen(mMain);
		assertTrue(phone2phone instanceof Phone2PhoneActivity);
		assertEquals("+31612345678", text(phone2phone, R.id.textviewtelephonenumberPh2PhA));
		assertEquals("+442079460000", text(phone2phone, R.id.textviewtelephonenumberPh2PhB));
		assertEquals(mMain.getString(R.string.Phone2PhoneActivity_getStateDescription_psConnected), text(phone2phone, R.id.textviewcallstatePh2PhB));
		assertTrue(text(phone2phone, R.id.textviewdurationPh2PhB).startsWith(mMain.getString(R.string.Phone2PhoneActivity_DurationDescriptionTime)));
		assertEquals("\u20AC 0.02 per minute", text(phone2phone, R.id.textviewCallingChargePh2PhB));
		// Hanging up returns the tab to the numpad and closes the callback dialog, which is still
		// the latest dialog.
		App.Tap(phone2phone, R.id.imagebuttondisconnectPh2Ph);
		assertTrue(App.Screen(mMain) instanceof NumpadActivity);
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void callBackWithoutVerifiedNumberOffersToAddOne() throws Exception
	{
		mMain = App.Start();
		App.LogIn(mMain, "judy", "pw");
		call(R.id.layout_numpad_relativelayout_callback, "+442079460000");

		// With no verified number, the dialog's positive button leads to the caller ID list, where
		// a number can be added.
		assertEquals(mMain.getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage), message());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.Wait();
		assertTrue(App.Screen(mMain) instanceof PhoneNumbersActivity);
	}

	/** A SIM of a Dutch operator, in its own network. */
	private static void dutchSim()
	{
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setSimCountryIso("nl");
		telephony.setSimOperator("20408");
		telephony.setNetworkOperator("20408");
	}

	/** Through the local access wizard: the own number, the SIM's country, the call's country, then call or finish. */
	private void setUpLocalAccess(int lastId)
	{
		Activity wizard = App.Screen(mMain);
		App.Tap(wizard, R.id.layout_local_access_text_view_next_f1);
		App.Type(wizard, R.id.layout_local_access_edit_text_phonenumber_f3, "+31612345678");
		App.Tap(wizard, R.id.layout_local_access_text_view_next_f3);
		// Page 4 shows the SIM's country by name, taken from the country code "nl" that dutchSim
		// set.
		assertEquals("Netherlands", text(wizard, R.id.layout_local_access_text_view_simcard_country_f4));
		App.Tap(wizard, R.id.layout_local_access_text_view_next_f4);
		App.Tap(wizard, R.id.layout_local_access_text_view_next_f5);
		// lastId picks the end of the wizard: the call image places the call at once, and the next
		// text only finishes the setup.
		App.Tap(wizard, lastId);
	}

	@Test
	public void localAccessCallsTheAccessNumber() throws Exception
	{
		dutchSim();
		mMain = App.Start();
		App.LogIn(mMain, "karl", "pw");
		// Local access has not been set up yet, so tapping call opens the wizard instead of
		// calling.
		call(R.id.layout_numpad_relativelayout_local, "+442079460000");
		assertTrue(App.Screen(mMain) instanceof LocalAccessActivity);
		setUpLocalAccess(R.id.layout_local_access_image_view_call_f6);

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		// The call goes out as a plain phone call to an access number of the form +3185888 plus
		// four digits, not as a VoIP call.
		assertTrue(intent.getData().toString().matches("tel:\\+3185888\\d{4}"));
	}

	@Test
	public void premiumRateDestinationIsNotSupported() throws Exception
	{
		dutchSim();
		mMain = App.Start();
		App.LogIn(mMain, "lena", "pw");
		((TabActivity) mMain).getTabHost().setCurrentTabByTag("Settings");
		App.Wait();
		Activity settings = App.Screen(mMain);
		// Here the wizard is reached from Settings, so local access is set up before the first
		// call.
		App.TapItem((ListView) settings.findViewById(R.id.ListViewSettings), settings.getString(R.string.LayoutSettings_ButtonTextLocalAccess));
		setUpLocalAccess(R.id.layout_local_access_text_view_next_f6);
		call(R.id.layout_numpad_relativelayout_local, "+449012345678");

		assertEquals(mMain.getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported), ShadowToast.getTextOfLatestToast());
		// No activity was started, so no phone call left the app for this destination.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
