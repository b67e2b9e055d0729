package com.zaldebex.com;

import android.content.Intent;
import android.os.Bundle;

import shared.MobileVoip.TabGroupActivity;

/**
 * Tab content of the Numpad tab: a TabGroupActivity with NumpadActivity as its first child.
 */
public class TabGroupNumpadActivity extends TabGroupActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every start of this tab group opens NumpadActivity first, under this tag.
		startChildActivity("NumpadActivity", new Intent(this, NumpadActivity.class));
	}
}
