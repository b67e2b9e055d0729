package com.zaldebex.com;

import android.content.Intent;
import android.os.Bundle;

import shared.MobileVoip.TabGroupActivity;

/**
 * Tab content of the History tab: a TabGroupActivity with HistoryActivity as its first child.
 * HistoryActivity and HistorySmsActivity switch to each other by finishing with RESULT_OK;
 * the result comes back here and the other one is started in its place.
 */
public class TabGroupHistoryActivity extends TabGroupActivity
{
	/**
	 * The request code tells which screen finished, and so which one to start next.
	 */
	private static final int REQUEST_HISTORY_CALLS = 1;
	private static final int REQUEST_HISTORY_SMS = 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startChildActivityForResult("HistoryActivity", new Intent(this, HistoryActivity.class), REQUEST_HISTORY_CALLS, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A finish without RESULT_OK, such as Back, switches nothing.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode)
		{
		case REQUEST_HISTORY_CALLS:
			startChildActivityForResult("HistorySmsActivity", new Intent(this, HistorySmsActivity.class), REQUEST_HISTORY_SMS, this);
			break;
		case REQUEST_HISTORY_SMS:
			startChildActivityForResult("HistoryActivity", new Intent(this, HistoryActivity.class), REQUEST_HISTORY_CALLS, this);
			break;
		}
	}
}
