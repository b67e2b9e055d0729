/*
 * Shows the contents of a shared state store as a list of named groups, each with a table of
 * key/value rows. On creation it writes four mobile network values from the phone data control
 * into StateRegister under the "Phone" group, then reads all groups from StateView and binds them
 * through GroupListAdapter. Both the write and the read happen while holding the CLock singleton,
 * which other code sharing the store uses too. The refresh button re-reads the groups and replaces
 * the adapter; the changes button opens StateChangesActivity.
 */
package com.zaldebex.com;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;
import GarleLin.Overview.StateView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.StateChangesActivity;

public class Overview extends Activity {
	private ListView groupListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.overview);

		groupListView = (ListView) findViewById(R.id.listViewOverviewGroups);

		Button buttonRefresh = (Button) findViewById(R.id.buttonOverviewRefresh);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh builds a fresh adapter from a new GetGroups result instead of notifying
				// the old one of changes.
				fillListView();
			}
		});

		Button buttonChanges = (Button) findViewById(R.id.buttonOverviewChanges);
		buttonChanges.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any Throwable while starting the changes screen is logged and swallowed, so a
				// failed launch leaves this screen open.
				try {
					Intent intent = new Intent(Overview.this, StateChangesActivity.class);
					startActivity(intent);
				} catch (Throwable t) {
					Log.e("MobileVoip", "", t);
				}
			}
		});
		
		try
		{
			// The four Set calls run under one lock so readers holding CLock see them together; a
			// failure in any call is logged with Log.wtf and the finally block still releases the
			// lock.
			CLock.getInstance().myLock ();
			StateRegister.instance.Set ("Phone", "CountryCode", MobileApplication.instance.mPhoneDataControl.getMobileCountryCode ());
			StateRegister.instance.Set ("Phone", "CountryCodeOperator", MobileApplication.instance.mPhoneDataControl.getMobileCountryCodeOperator ());
			StateRegister.instance.Set ("Phone", "OperatorCode", MobileApplication.instance.mPhoneDataControl.getMobileOperatorCode ());
			StateRegister.instance.Set ("Phone", "IsoCountry", MobileApplication.instance.mPhoneDataControl.getPhoneIsoCountry ());
		}
		catch (Throwable x)
		{
			Log.wtf ("mv", x);
		}
		finally
		{
			CLock.getInstance().myUnlock ();
		}

		// Called after the writes above so the first listing already includes the "Phone" values.
		fillListView();
	}
	
	@Override
	public void onResume()
	{
		// Nothing is re-read on resume; the list changes only through onCreate or the refresh
		// button.
		super.onResume ();
	}

	/**
	 * The lock covers only the GetGroups call; the adapter and its rows are built after the lock
	 * is released, from the array returned.
	 */
	private void fillListView() {
		StateView.Group[] groups;
		
		CLock.getInstance().myLock();
		try {
			groups = StateView.instance.GetGroups ();
		} finally {
			CLock.getInstance().myUnlock();
		}

		GroupListAdapter adapter = new GroupListAdapter(this, groups);
		groupListView.setAdapter(adapter);
	}

	/**
	 * Adapts the group array: one list row per group, with the array index as both position and
	 * id.
	 */
	public class GroupListAdapter extends BaseAdapter {
		private StateView.Group[] mGroups = null;
		private Context mContext = null;

		public GroupListAdapter(Context context, StateView.Group[] groups) {
			mContext = context;
			mGroups = groups;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// A recycled view is reused as-is, so everything shown must be reset below.
			if (v == null) {
				/*
				 * No view to recycle, so inflate a new one
				 */
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.overview_group_row, null);
			}

			StateView.Group group = mGroups[position];

			/*
			 * We find the TextView in question, and set it's text based on the
			 * item in the list
			 */
			TextView GroupName = (TextView) v.findViewById(R.id.textViewOverviewGroupRowGroupName);
			GroupName.setText(group.name);

			/*
			 * Rebuild the table with one row per key/value pair of the group
			 */
			TableLayout table = (TableLayout) v.findViewById(R.id.tableOverviewGroupRow);
			// Clearing is required because a recycled view still holds the rows of whichever group
			// it showed before; without it rows would pile up across scrolling.
			table.removeAllViews();
			// Each pair becomes a row of three cells: key on dark gray in white, a single-space
			// spacer, then the value; a group with no pairs shows only its name.
			for (StateView.KeyValue kv : group.keyValues) {
				TableRow row = new TableRow(mContext);

				TextView viewKey = new TextView(mContext);
				viewKey.setBackgroundColor(Color.DKGRAY);
				viewKey.setTextColor(Color.WHITE);
				viewKey.setText(kv.key);

				TextView viewSpc = new TextView(mContext);
				viewSpc.setText(" ");

				TextView viewValue = new TextView(mContext);
				viewValue.setText(kv.value);

				row.addView(viewKey);
				row.addView(viewSpc);
				row.addView(viewValue);

				table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}

			return v;

		}

		@Override
		public int getCount() {
			// The count follows the array fetched by the last fillListView, not the live store.
			return mGroups.length;
		}

		@Override
		public Object getItem(int position) {
			return mGroups[position];
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they do not identify a group across refreshes.
			return position;
		}
	}
}
