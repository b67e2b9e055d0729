/*
 * Robolectric tests for the web-based account actions: buying credit opens the account page in the
 * browser, mobile top-up loads its page in an in-app WebView, and the forgot password and forgot
 * user name rows open their pages. The started activity intents and the WebView's last loaded
 * address are compared with the expected addresses, with the user name in the query string.
 */
package com.zaldebex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shared.MobileVoip.MobileApplication;

/** Buy credit on the website, mobile top-up in the WebView, the forgot password / user name links. */
@RunWith(RobolectricTestRunner.class)
public class AccountWebTest
{
	/**
	 * Base of the expected account and top-up page addresses.
	 */
	private static final String SITE = "http://127.0.0.1:8080";

	private static Intent nextStarted()
	{
		// Robolectric returns the oldest started activity intent not yet read and removes it, so
		// each call consumes one intent in start order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void tapSetting(Activity main, int textId)
	{
		App.TapItem((ListView) App.Screen(main).findViewById(R.id.ListViewSettings), main.getString(textId));
	}

	private static String topUpPage(Activity main)
	{
		LinearLayout placeholder = (LinearLayout) App.Screen(main).findViewById(R.id.MobileTopUpPlaceholder);
		// The WebView is expected as the placeholder's first child; getLastLoadedUrl stays null
		// while nothing has been loaded, which the session-end test relies on.
		return shadowOf((WebView) placeholder.getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void buyCreditOpensTheAccountPageInTheBrowser() throws Exception
	{
		Activity main = App.LogIn("alice", "secret");
		tapSetting(main, R.string.LayoutSettings_ButtonTextBuyCredit);
		App.Wait();

		assertEquals(main.getString(R.string.AppUserControl_OpenWebsiteMessage), ShadowToast.getTextOfLatestToast());
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(SITE + "/myaccount?user=alice", browser.getDataString());

		((TabActivity) main).getTabHost().setCurrentTabByTag("Call");
		App.Wait();
		App.Tap(main, R.id.TitleBarExtraText);
		assertEquals(SITE + "/myaccount?user=alice", nextStarted().getDataString());
		assertEquals(SettingsActivity.class, App.Screen(main).getClass());
	}

	@Test
	public void topUpLoadsTheAccountPageInTheWebView() throws Exception
	{
		Activity main = App.LogIn("bob", "pw");
		tapSetting(main, R.string.LayoutSettings_ButtonMobileTopUp);
		App.Wait();

		assertEquals(MobileTopUpActivity.class, App.Screen(main).getClass());
		assertEquals(SITE + "/topup?user=bob", topUpPage(main));
	}

	@Test
	public void topUpFailsWhenTheSessionEndsFirst() throws Exception
	{
		Activity main = App.LogIn("bob", "pw");
		// the session ends before the page's address comes back
		ListView settings = (ListView) App.Screen(main).findViewById(R.id.ListViewSettings);
		View row = App.Row(settings, main.getString(R.string.LayoutSettings_ButtonMobileTopUp));
		// Clicks the row directly, using its tag as the position, so SignOut runs before App.Wait
		// lets the page address come back.
		settings.performItemClick(row, (Integer) row.getTag(), 0);
		MobileApplication.instance.mUserControl.SignOut();
		App.Wait();

		assertEquals(MobileTopUpActivity.class, App.Screen(main).getClass());
		// With the session ended first, the top-up screen still opens but its WebView has loaded
		// nothing.
		assertNull(topUpPage(main));
	}

	@Test
	public void forgotPasswordAndUserNameOpenTheirPages() throws Exception
	{
		Activity main = App.Start();
		tapSetting(main, R.string.LayoutSettings_ButtonTextPassword);
		Intent password = nextStarted();
		tapSetting(main, R.string.LayoutSettings_ButtonTextUsername);
		Intent userName = nextStarted();

		assertEquals(Intent.ACTION_VIEW, password.getAction());
		assertEquals("https://www.callservice.example/mobile/forgotpassword/index.php", password.getDataString());
		// Both links are expected to open the same page.
		assertEquals(Intent.ACTION_VIEW, userName.getAction());
		assertEquals("https://www.callservice.example/mobile/forgotpassword/index.php", userName.getDataString());
	}
}
