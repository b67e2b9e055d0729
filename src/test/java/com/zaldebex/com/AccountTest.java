/*
 * Robolectric tests that drive the app screen by screen through the App helpers: account creation,
 * a user name that is already taken, caller ID through phone-number verification, a wrong
 * verification code, and a number entered with no country. Each test starts the app with App.Start
 * or App.LogIn and keeps the returned activity in mMain. It then checks the latest alert dialog or
 * toast, the screen now shown, and the user state or caller ID from
 * MobileApplication.instance.mUserControl.
 */
package com.zaldebex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import GarleLin.UserAccount.IUserAccount.UserState;
import shared.MobileVoip.MobileApplication;

/** Create an account, and a taken user name; caller ID with phone-number verification, and a wrong code. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
	/**
	 * Set at the start of each test; register and App.Screen read it, so register must not run
	 * before it is assigned.
	 */
	private Activity mMain;

	/** From the start, logged off: Settings, New user, a label, Register, the form filled in, Register. */
	private void register(String sUserName)
	{
		// App.Screen is called again after each navigation step, because each tap leaves a new
		// activity on top.
		Activity settings = App.Screen(mMain);
		App.TapItem((ListView) settings.findViewById(R.id.ListViewSettings), settings.getString(R.string.LayoutSettings_ButtonTextNewUser));
		Activity labels = App.Screen(mMain);
		App.TapItem((ListView) labels.findViewById(R.id.ListViewSelectLabel), "YourDialer");
		App.TapInPopup(labels.getString(R.string.SelectLabel_QuickAction_Register));
		Activity registration = App.Screen(mMain);
		App.Type(registration, R.id.RegistrationEditTextUserName, sUserName);
		App.Type(registration, R.id.RegistrationEditTextPassword, "secret");
		App.Type(registration, R.id.RegistrationEditTextRepeatPassword, "secret");
		App.Type(registration, R.id.RegistrationEditTextEmail, sUserName + "@example.org");
		App.Tap(registration, R.id.ListviewDialog_RegistrationCountry_button);
		// The dialog row is matched by its exact text, two spaces included; any change to the
		// country row format breaks this lookup.
		App.TapInDialog(R.id.CustomDialog_Listview, "Netherlands  +31");
		App.Type(registration, R.id.RegistrationEditTextPhoneNumber, "612345678");
		App.Tap(registration, R.id.RegistrationButtonRegister);
	}

	private static String message(AlertDialog dialog)
	{
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void createsAnAccountThatLogsOn() throws Exception
	{
		mMain = App.Start();
		register("erin");

		// The success message is formatted with the user name and the chosen label, "erin" and
		// "YourDialer".
		assertEquals(mMain.getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage, "erin", "YourDialer"),
				message((AlertDialog) ShadowAlertDialog.getLatestDialog()));
		assertEquals(UserState.LoggedOn, MobileApplication.instance.mUserControl.GetCurrentUserState());
		App.Back(mMain);
		Activity settings = App.Screen(mMain);
		assertTrue(settings instanceof SettingsActivity);
		ListView list = (ListView) settings.findViewById(R.id.ListViewSettings);
		assertNotNull(App.Row(list, settings.getString(R.string.LayoutSettings_ButtonTextCallerID)));
		// After registering, the Settings list shows the Caller ID row and no longer shows the New
		// user row.
		assertNull(App.Row(list, settings.getString(R.string.LayoutSettings_ButtonTextNewUser)));
	}

	@Test
	public void takenUserNameShowsTheError() throws Exception
	{
		mMain = App.Start();
		// The second registration of "fred" comes after logging out, so it runs from the same
		// logged-off Settings screen as the first.
		register("fred");
		App.Back(mMain);
		Activity settings = App.Screen(mMain);
		App.TapItem((ListView) settings.findViewById(R.id.ListViewSettings), settings.getString(R.string.LayoutSettings_ButtonTextLogOut));
		register("fred");

		// The rejected name keeps the user logged off and leaves the registration screen open.
		assertEquals(mMain.getString(R.string.VCCBError_userAccountRegistrationFailedUsernameInUse), message((AlertDialog) ShadowAlertDialog.getLatestDialog()));
		assertEquals(UserState.LoggedOff, MobileApplication.instance.mUserControl.GetCurrentUserState());
		assertTrue(App.Screen(mMain) instanceof RegistrationActivity);
	}

	@Test
	public void verifiedNumberBecomesTheCallerId() throws Exception
	{
		mMain = App.Start();
		App.AddVerifiedNumber(mMain, "gina", "0612345678");

		Activity numbers = App.Screen(mMain);
		assertTrue(numbers instanceof PhoneNumbersActivity);
		// The number added as 0612345678 must appear in international form, the leading 0 replaced
		// by +31, as +31612345678.
		View row = App.Row((ListView) numbers.findViewById(R.id.pnListViewPhoneList), "+31612345678");
		assertEquals("Mobile", ((TextView) row.findViewById(R.id.phone_type)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.phone_verified).getVisibility());
		// The row's radio icon must have been created from radio_act, marking this number as the
		// selected caller ID.
		assertEquals(R.drawable.radio_act, shadowOf(((ImageView) row.findViewById(R.id.pr_radio_icon)).getDrawable()).getCreatedFromResId());
		assertEquals("+31612345678", MobileApplication.instance.mUserControl.GetCallerId());
	}

	@Test
	public void wrongCodeShowsTheError() throws Exception
	{
		mMain = App.Start();
		Activity enterCode = App.Verify(mMain, "hank", "0687654321");
		App.Type(enterCode, R.id.Input_VerifyCode, "12345");
		App.Tap(enterCode, R.id.Button_SubmitVerifyCode);

		// The toast text comes from the PhoneNumbersActivity_Errorcode_ string whose suffix is the
		// ResultCode name rcValidateInvalidCode.
		assertEquals(mMain.getString(R.string.PhoneNumbersActivity_Errorcode_rcValidateInvalidCode), ShadowToast.getTextOfLatestToast());
		assertTrue(App.Screen(mMain) instanceof EnterVerificationCodeActivity);
		// After a failed validation the caller ID stays null and the code entry screen stays open.
		assertNull(MobileApplication.instance.mUserControl.GetCallerId());
	}

	@Test
	public void numberWithoutACountryIsNotVerifiedFromTheKeyboard() throws Exception
	{
		// no SIM country: no country chosen on the number screen
		mMain = App.LogIn("ivan", "pw");
		Activity settings = App.Screen(mMain);
		App.TapItem((ListView) settings.findViewById(R.id.ListViewSettings), settings.getString(R.string.LayoutSettings_ButtonTextCallerID));
		Activity numbers = App.Screen(mMain);
		App.TapItem((ListView) numbers.findViewById(R.id.pnListViewPhoneList), numbers.getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
		Activity number = App.Screen(mMain);
		App.Type(number, R.id.CRUNumberNr, "0612345678");
		((TextView) number.findViewById(R.id.CRUNumberNr)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Lets the pending work finish before the latest toast is read.
		App.Wait();

		assertEquals(number.getString(R.string.RegistrationActivity_SelectYourbeforeVerification), ShadowToast.getTextOfLatestToast());
		assertTrue(App.Screen(mMain) instanceof CruPhoneActivity);
	}
}
