/*
 * Drives log-in, log-out, the auto-login at start and exit, mostly through App.LogIn and
 * MobileApplication.instance.mUserControl. It checks the user state, the toast or alert of the
 * result, the credit text in the title bar and which screen shows. The logIn helper starts the
 * app, keeps the main activity in mMain and returns the Settings screen as it was before the
 * log-in. storedAccountLogsOnAtStart stores an account before App.Start, so the start path logs on
 * by itself. The wrong-password case first creates the account.
 */
package com.zaldebex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAccount.UserAccount;
import shared.MobileVoip.MobileApplication;

/** Log in from the Settings tab, log out, exit, and the auto-login at the start; a wrong password; an empty field. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	/**
	 * The main tab activity of the current test, used by later assertions and set by each test or
	 * by logIn.
	 */
	private Activity mMain;

	private Activity logIn(String sUserName, String sPassword) throws Exception
	{
		mMain = App.Start();
		// Taken before the log-in because a successful log-in moves the tab to the numpad.
		Activity settings = App.Screen(mMain);
		App.LogIn(mMain, sUserName, sPassword);
		return settings;
	}

	@Test
	public void logsInShowsTheCreditAndLogsOut() throws Exception
	{
		Activity settings = logIn("alice", "secret");

		assertEquals(UserState.LoggedOn, MobileApplication.instance.mUserControl.GetCurrentUserState());
		assertEquals(settings.getString(R.string.SettingsActivity_UpdatereportLoginResultSuccess), ShadowToast.getTextOfLatestToast());
		// The title bar shows the credit in euro with two decimals.
		assertEquals("\u20AC 5.00", ((TextView) mMain.findViewById(R.id.TitleBarExtraText)).getText().toString());
		assertTrue(App.Screen(mMain) instanceof NumpadActivity);

		((TabActivity) mMain).getTabHost().setCurrentTabByTag("Settings");
		MobileApplication.instance.mUserControl.SignOut();
		App.Wait();
		assertEquals(UserState.LoggedOff, MobileApplication.instance.mUserControl.GetCurrentUserState());
		assertEquals(View.VISIBLE, App.Screen(mMain).findViewById(R.id.LinearLayoutLogin).getVisibility());
	}

	@Test
	public void storedAccountLogsOnAtStart() throws Exception
	{
		IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
		account.sUserName = "bob";
		account.sPassword = "pw";
		// Stored before App.Start so the start finds the account and logs on without the form.
		MobileApplication.instance.IConfigurationStorageStoreUserAccount(new byte[0], account);

		mMain = App.Start();
		assertEquals(UserState.LoggedOn, MobileApplication.instance.mUserControl.GetCurrentUserState());
		((TabActivity) mMain).getTabHost().setCurrentTabByTag("Call");
		App.Wait();
		assertEquals("\u20AC 5.00", ((TextView) mMain.findViewById(R.id.TitleBarExtraText)).getText().toString());
	}

	@Test
	public void wrongPasswordOfACreatedAccountFails() throws Exception
	{
		// The account exists with another password, so the log-in fails at the password check and
		// ends in LoggedOnFailed.
		UserAccount.getInstance().CreateMVUser(0, 0, 0, "carol", "right", 0, "", "");
		logIn("carol", "wrong");

		assertEquals(UserState.LoggedOnFailed, MobileApplication.instance.mUserControl.GetCurrentUserState());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(mMain.getString(R.string.SettingsActivity_UpdatereportLoginResultFailed), shadowOfMessage(dialog));
	}

	@Test
	public void emptyPasswordStartsNoLogin() throws Exception
	{
		Activity settings = logIn("dave", "");
		// An empty password starts no log-in, so the state stays LoggedOff and no success toast
		// appears.
		assertEquals(UserState.LoggedOff, MobileApplication.instance.mUserControl.GetCurrentUserState());
		assertFalse(ShadowToast.showedToast(settings.getString(R.string.SettingsActivity_UpdatereportLoginResultSuccess)));
	}

	@Test
	public void exitStopsTheEngineAndTheActivities() throws Exception
	{
		mMain = App.Start();
		// Exit asks first; its confirm dialog is the latest alert, and its positive button
		// confirms.
		MobileApplication.instance.mUserControl.RequestExit();
		App.Wait();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.Wait();

		// Confirming stops the engine and finishes the main activity.
		assertEquals(VoipCommonApplication.EVCCBState.Stopped, MobileApplication.instance.mVCCBControl.GetVCCBState());
		assertTrue(mMain.isFinishing());
	}

	private static String shadowOfMessage(AlertDialog dialog)
	{
		// This file has no static import of shadowOf, so the full class name is used.
		return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
	}
}
