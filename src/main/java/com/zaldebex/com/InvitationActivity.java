/*
 * Lets the user type an address or number and send an invitation SMS to it, showing matching
 * contact numbers as hints while typing. Each text change cancels any running hint query and
 * starts a new one. Results are picked up in checkCurrentQuery when a CONTACT_HINTS broadcast
 * arrives or when the screen resumes. Finished results are flattened into one row per phone
 * number, and tapping a row copies that number into the field and hides the list.
 */
package com.zaldebex.com;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import shared.Data.ContactData;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.PhoneDataControl;
import shared.MobileVoip.TabControl;

public class InvitationActivity extends MobileApplicationActivity {

	private ListView mListViewContacts;
	private Button mButtonSend;
	private EditText mEditTextAddress;

	/**
	 * Only one hint query is tracked at a time; it is replaced on each text change and set to null
	 * after it is cancelled.
	 */
	private PhoneDataControl.GetContactHintsQuery mCurrentQuery = null;

	/**
	 * One entry per phone number, in the same order as the adapter rows, so a row position indexes
	 * this list directly.
	 */
	private ArrayList<ContactNumber> mHintedContactNumbers = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_invitation);

		mListViewContacts = (ListView)findViewById(R.id.invitation_contacts_list);
		mButtonSend = (Button)findViewById(R.id.invitation_button_send);
		mEditTextAddress = (EditText)findViewById(R.id.invitation_edittext_text);

		mButtonSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input is ignored and no SMS is attempted.
				if(mEditTextAddress.getText().toString().length()!=0)
				{
					// The field is cleared and a thank-you toast shown only when sending reports
					// success, so a failed send keeps the typed text.
					if(getApp().mUserControl.SendInvitationSMS(mEditTextAddress.getText().toString()))
					{
						getApp().mUserControl.PopupToast(getResources().getString(R.string.InvitationActivity_ThankAfterInvitation), Toast.LENGTH_SHORT);
						mEditTextAddress.setText("");
					}
				}
			}
		});

		mEditTextAddress.addTextChangedListener(new TextWatcher() {

			@Override
			// Nothing to implement
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			// Nothing to implement
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Called for user typing and for programmatic setText alike, so filling the field
				// from a hint also starts a query.
				updateContactSelection(s.toString());
			}
		});


		mListViewContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				if(mHintedContactNumbers!=null && mHintedContactNumbers.size()>=position-1)
				{
					ContactNumber selectedContact = mHintedContactNumbers.get(position);
					if(selectedContact!=null)
					{
						mEditTextAddress.setText(selectedContact.PhoneNumber);
						// setText above has just started a query for the chosen number via the
						// text watcher; cancelling it right away stops that query's results from
						// reopening the list.
						cancelAnyCurrenyQuery();
						mListViewContacts.setVisibility(View.GONE);
					}
				}
			}
		});

	}


	protected void updateContactSelection(String text) {
		// The previous query is cancelled before a new one starts. Empty or null text starts no
		// query and hides the list, leaving mCurrentQuery null.
		cancelAnyCurrenyQuery();
		if(text!=null && text.length()!=0)
		{
			mCurrentQuery = getApp().mPhoneDataControl.beginGetContactHints(text);
		}
		else
		{
			mListViewContacts.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Picks up a query that finished while the screen was not showing.
		checkCurrentQuery();
		
		/* Custom page title bar */
		if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.change_titlebar_titletext))
		{
			getApp().mTabControl.SetTitleBarTitle( getResources().getString( R.string.TitleBar_TitleText_InviteFriend ) );
		}
	}


	@Override
	protected void updateTitleBar(TabControl tabControl) 
	{
    	// Clears the title bar to no icon and disabled, through the application's tab control
    	// rather than the tabControl argument.
    	getApp().mTabControl.SetTitleBar(
    			TabControl.ETitleBarIcon.None,
    			TabControl.BarElementState.Disabled,
    					null,		// active
    					"",
    					null		// inactive
    		);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	private void cancelAnyCurrenyQuery() {
		if(mCurrentQuery!=null)
		{
			mCurrentQuery.Cancel();
			mCurrentQuery = null;
		}
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {

		/*
		 * Subscribe to broadcast notifications, so we'll
		 * get notified when contact hints are available
		 */
		broadcastSubscription.Add("com.zaldebex.com.BroadCastId.CONTACT_HINTS",new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) 
			{
				checkCurrentQuery();
			}
		});

	}

	protected void checkCurrentQuery() {
		// The list is hidden first and shown again only when a finished query yields at least one
		// number. A query that is still running, or no query at all, leaves it hidden.
		mListViewContacts.setVisibility(View.GONE);

		if(mCurrentQuery!=null )
		{
			if(mCurrentQuery.IsDone())
			{
				ContactData[] contactResults = mCurrentQuery.GetResult();
				if(contactResults!=null && contactResults.length > 0)
				{
					// Create numbers array
					mHintedContactNumbers = new ArrayList<ContactNumber>();

					// Fill numbers array
					for(ContactData cd : contactResults)
					{
						// A contact with two numbers gives two rows, both with the contact's name.
						for(String nr : cd.getPhoneNumbers())
						{
							mHintedContactNumbers.add(new ContactNumber(cd.getName(), nr));
						}
					}
					// Fill view only if there are actual results
					if(mHintedContactNumbers.size()>0)
					{
						PhoneAdapter adapterPhone = new PhoneAdapter(this, R.layout.contact_hint_row, mHintedContactNumbers);
						mListViewContacts.setAdapter(adapterPhone);
						mListViewContacts.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}


	/**
	 * Static, so it inflates rows through the context passed in rather than the activity.
	 */
	private static class PhoneAdapter extends ArrayAdapter<ContactNumber> {

		private ArrayList<ContactNumber> mItems;
		Context m_cContext;

		public PhoneAdapter(Context context, int textViewResourceId, ArrayList<ContactNumber> objects) {
			super(context, textViewResourceId, objects);
			mItems  = objects;
			m_cContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.contact_hint_row, null);
			}
			ContactNumber o = mItems.get(position);
			if (o != null) {
				TextView tvPhone 		= (TextView) v.findViewById(R.id.contact_hint_row_text);
				TextView tvPhoneLabel	= (TextView) v.findViewById(R.id.contact_hint_row_text_label);

				// Both labels are set only when the number view exists in the row layout.
				if (tvPhone != null) 
				{
					tvPhoneLabel.setText(o.Name);
					tvPhone.setText(o.PhoneNumber);
				}
			}
			return v;
		}
	}	


	/**
	 * Pairs a contact name with one of its numbers, giving one hint row each.
	 */
	private class ContactNumber
	{
		public ContactNumber(String name, String nr)
		{
			Name = name;
			PhoneNumber = nr;
		}
		public String Name;
		public String PhoneNumber;
	}

	

	/**
	 * Nothing is saved, so typed text and hint results are not kept by this method.
	 */
	@Override
	protected void saveVisibleState(Bundle bundle) {
		// TODO: implement save variables !!
		
	}


	@Override
	protected void restoreVisibleState(Bundle bundle) {
		// TODO: implement save variables !!

	}
}
