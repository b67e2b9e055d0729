package com.zaldebex.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import shared.MobileVoip.TabGroupActivity;

/**
 * Tab content of the Contacts tab: a TabGroupActivity with MultipleContactsActivity as its first child.
 * MultipleContactsActivity starts the contact picker through this parent, so the result is passed back to it.
 */
public class TabGroupContactsActivity extends TabGroupActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startChildActivity("MultipleContactsActivity", new Intent(this, MultipleContactsActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the current child gets the result, and only when it is a MultipleContactsActivity;
		// otherwise the result is dropped.
		Activity current = getLocalActivityManager().getCurrentActivity();
		if (current instanceof MultipleContactsActivity)
			((MultipleContactsActivity) current).onActivityResult(requestCode, resultCode, data);
	}
}
