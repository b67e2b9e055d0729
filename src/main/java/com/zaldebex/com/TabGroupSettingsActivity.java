package com.zaldebex.com;

import android.content.Intent;
import android.os.Bundle;

import shared.MobileVoip.TabGroupActivity;

/**
 * Tab content of the Settings tab: a TabGroupActivity with SettingsActivity as its first child.
 */
public class TabGroupSettingsActivity extends TabGroupActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every start of this tab group opens SettingsActivity first, under this tag.
		startChildActivity("SettingsActivity", new Intent(this, SettingsActivity.class));
	}
}
