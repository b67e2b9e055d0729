package com.zaldebex.com;

import android.content.Intent;
import android.os.Bundle;

import shared.MobileVoip.TabGroupActivity;

/**
 * Tab content of the SMS tab: a TabGroupActivity with HistorySmsActivity as its first child.
 */
public class TabGroupSMSActivity extends TabGroupActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every start of this tab group opens HistorySmsActivity first, under this tag.
		startChildActivity("HistorySmsActivity", new Intent(this, HistorySmsActivity.class));
	}
}
