/*
 * Lists the providers that UserControl holds and lets the user pick one to register with or to
 * visit. update() refreshes the list and the progress dialog together. It runs on every resume and
 * on every PROVIDER_LIST_STATE broadcast, so the screen follows the list state without polling.
 * While the state is Receiving, a cancelable progress dialog is shown; cancelling it finishes the
 * screen and cancels the request. A tap on a row or on its arrow opens a QuickAction whose
 * register item starts RegistrationActivity as a child of the TabGroupActivity parent.
 */
package com.zaldebex.com;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;
import shared.QuickAction.ActionItem;
import shared.QuickAction.QuickAction;

/**
 * "Create account", first step: the list of labels (providers) to create an account with.
 * A tap offers to register with the label (RegistrationActivity) or to visit the website.
 */
public class SelectLabelActivity extends MobileApplicationActivity
{
	private ListView mListView;
	/**
	 * Null whenever no dialog is owned; showProgress creates it lazily, and clearProgress and the
	 * cancel listener reset it.
	 */
	private ProgressDialog m_cProgressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Inflated through the parent activity, the same context the progress dialog and the
		// registration intent use.
		View viewToLoad = LayoutInflater.from(getParent()).inflate(R.layout.layout_selectlabel, null);
		setContentView(viewToLoad);

		mListView = (ListView) findViewById(R.id.ListViewSelectLabel);
		// The tapped row becomes the anchor of the QuickAction.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{
				showLabelOptions(v, (UserControl.CProvider) a.getItemAtPosition(position));
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		update();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Dismissed here and on destroy so no dialog outlives the visible screen; the update() in
		// onResume shows it again if the list is still being received.
		clearProgress();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		clearProgress();
	}

	/**
	 * Shows the provider list, or the progress dialog while it is being received.
	 * getAllProviders() asks for the list when there is none yet.
	 */
	private void update()
	{
		Debug.EnterFunction();
		try
		{
			// A null result leaves the current adapter in place; otherwise the adapter gets its
			// own copy, so changes through the adapter don't touch the list kept by UserControl.
			ArrayList<UserControl.CProvider> providers = getApp().mUserControl.getAllProviders();
			if (providers != null)
				mListView.setAdapter(new ProviderAdapter(this, R.layout.list_item_provider, new ArrayList<UserControl.CProvider>(providers)));

			// Every state other than Receiving removes the dialog.
			if (getApp().mUserControl.GetProviderListState() == UserControl.EProviderListState.Receiving)
				showProgress();
			else
				clearProgress();
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	private void showLabelOptions(View anchor, final UserControl.CProvider provider)
	{
		// A new popup per tap; both click handlers dismiss it through this final reference.
		final QuickAction quickAction = new QuickAction(anchor);

		ActionItem registerAction = new ActionItem();
		registerAction.setTitle(getResources().getString(R.string.SelectLabel_QuickAction_Register));
		registerAction.setIcon(getResources().getDrawable(R.drawable.setting_icons_android_new_user));
		registerAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Intent intent = new Intent(getParent(), RegistrationActivity.class);
				// These four extras carry the chosen provider to RegistrationActivity.
				intent.putExtra("WxxProduct", provider.iWxxProduct);
				intent.putExtra("Product", provider.iProduct);
				intent.putExtra("Brand", provider.iBrand);
				intent.putExtra("Label", provider.sDescription);
				((TabGroupActivity) getParent()).startChildActivity("RegistrationActivity", intent);

				quickAction.dismiss();
			}
		});
		quickAction.addActionItem(registerAction);

		ActionItem visitAction = new ActionItem();
		visitAction.setTitle(getResources().getString(R.string.SelectLabel_QuickAction_Visit));
		visitAction.setIcon(getResources().getDrawable(R.drawable.btn_rates_popup));
		visitAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				getApp().mUserControl.OpenWebsite();

				quickAction.dismiss();
			}
		});
		quickAction.addActionItem(visitAction);

		quickAction.show();
	}

	private void showProgress()
	{
		// Reuses the owned dialog, so repeated broadcasts while Receiving never stack dialogs.
		if (m_cProgressDialog == null)
		{
			// Indeterminate and cancelable; cancelling is the user's way out of the loading state.
			m_cProgressDialog = ProgressDialog.show(getParent(),
					getResources().getString(R.string.app_name),
					getResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage),
					true,
					true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog)
						{
							// Cleared so that later clearProgress calls, from onPause, onDestroy
							// or update, find nothing left to dismiss.
							m_cProgressDialog = null;
							// leave first: the cancel broadcasts the Idle state, which would ask again
							finish();
							getApp().mUserControl.CancelGetProviderList();
						}
					});
		}

		if (!m_cProgressDialog.isShowing())
			m_cProgressDialog.show();
	}

	private void clearProgress()
	{
		if (m_cProgressDialog != null)
		{
			if (m_cProgressDialog.isShowing())
				m_cProgressDialog.dismiss();
			// Dropped even when already hidden, so the next showProgress builds a fresh dialog.
			m_cProgressDialog = null;
		}
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
		// Any change of the provider list state rebuilds the list and the dialog.
		broadcastSubscription.Add("com.zaldebex.com.BroadCastId.PROVIDER_LIST_STATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent)
			{
				update();
			}
		});
	}

	/**
	 * Nothing to keep: update() rebuilds the whole screen from UserControl on resume.
	 */
	@Override
	protected void saveVisibleState(Bundle bundle)
	{
	}

	@Override
	protected void restoreVisibleState(Bundle bundle)
	{
	}

	/**
	 * Rows with the provider description and an arrow button; rows are recycled through
	 * convertView.
	 */
	private class ProviderAdapter extends ArrayAdapter<UserControl.CProvider>
	{
		private int mRowResourceId;

		public ProviderAdapter(Context context, int rowResourceId, List<UserControl.CProvider> providers)
		{
			super(context, rowResourceId, providers);
			mRowResourceId = rowResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The parent supplies only the layout parameters; false keeps the inflater from
				// adding the row itself, which the list does.
				row = inflater.inflate(mRowResourceId, parent, false);
			}

			final UserControl.CProvider provider = getItem(position);

			TextView name = (TextView) row.findViewById(R.id.TextViewProviderName);
			name.setText(provider.sDescription);

			// the arrow does what a tap on the row does; not focusable, so the row stays clickable
			final View rowView = row;
			ImageButton next = (ImageButton) row.findViewById(R.id.ImageButtonSelectProviderVerder);
			next.setFocusable(false);
			next.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// Anchored on the whole row, like a tap on the row itself.
					showLabelOptions(rowView, provider);
				}
			});

			return row;
		}
	}
}
