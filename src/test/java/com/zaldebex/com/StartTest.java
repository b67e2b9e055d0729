/*
 * Boots the app through its launcher with App.Start and checks the screen it ends on: the tab
 * count, which tab's activity is current, the engine's state and the title bar.
 */
package com.zaldebex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.MobileVoip.MobileApplication;

/** The launcher leads to the tab activity with its four tabs, the engine started and the title bar shown. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherStartsTheTabsWithTheEngine() throws Exception
	{
		Activity activity = App.Start();

		assertTrue(activity instanceof MobileVoipActivity);
		TabHost tabHost = ((TabActivity) activity).getTabHost();
		assertEquals(4, tabHost.getTabWidget().getTabCount());
		// The local activity manager holds the activity of the selected tab, so this checks which
		// tab the app opens on.
		assertTrue(((TabActivity) activity).getLocalActivityManager().getCurrentActivity() instanceof TabGroupSettingsActivity);
		assertEquals(VoipCommonApplication.EVCCBState.Started, MobileApplication.instance.mVCCBControl.GetVCCBState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.TitleBar).getVisibility());
	}
}
