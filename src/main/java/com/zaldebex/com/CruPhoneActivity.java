/*
 * Lets the user enter or edit a caller-ID phone number, pick its type and its country, then sends
 * the combined international number to a verification screen. onCreate fills the form from the
 * launching intent (type, nr, verified) and, where the SIM reports them, from the SIM country and
 * line number. The number field's editor action and the verify button both call
 * StartVerificationTypeSelection once a country is chosen. That method stores the built number in
 * phonenumber, and onActivityResult later returns it with the selected type id to the caller
 * before finishing.
 */
package com.zaldebex.com;

import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ConfigurationControl;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabGroupActivity;

public class CruPhoneActivity extends MobileApplicationActivity
{
	/**
	 * Request codes a caller may use when launching this screen to add or update a number; neither
	 * is read in this class.
	 */
	public static final int PHONE_ADD = 1;
	public static final int PHONE_UPDATE = 2;

	Context mContext;
	String mOrgNumber;
	CountryArrayAdapter mCountryAdapter;
	Button mButtonVerify;
	EditText mEditNr;
	/**
	 * True when the launching intent marks the original number as already verified; the verify
	 * button stays disabled while the field still holds that number.
	 */
	boolean mIsVerified;
	/**
	 * Full number with country prefix, built by StartVerificationTypeSelection and returned from
	 * onActivityResult; it stays null if verification was never started.
	 */
	String phonenumber;

	// Listview dialog for the device type
	Button mListviewDialogDeviceType;
	/**
	 * Position in the type adapter; it starts at 1, which getTypeName maps to Mobile, and is
	 * replaced by the intent's type or by the user's pick.
	 */
	int mListviewDialogDeviceType_SelectedIndex = 1;
	ArrayAdapter<CharSequence> mAdapterType;

	Button mListviewDialogCountry;
	/**
	 * -1 means no country is chosen yet; verification is refused with a toast until this holds an
	 * adapter position.
	 */
	int mListviewDialogCountry_SelectedIndex = -1;

	// Country code
	TextView mCallerIDPhoneNumberPrefix;
	Activity mActivity;

	@Override
	protected void saveVisibleState(Bundle theBundle)
	{
	}

	@Override
	protected void restoreVisibleState(Bundle theBundle)
	{
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription subscription)
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (getApp().mPermissionControl
				.isAllowed(PermissionControl.Permission.change_titlebar_titletext))
			getApp().mTabControl.SetTitleBarTitle(getResources().getString(R.string.TitleBar_TitleText_CallerIdSetup));
		getApp().mTabControl.SetTitleBar(
				TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled, null, "", null);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Inflates with the parent activity's context, the same context used below for the
		// adapters and the verification intent.
		LayoutInflater viewinflater = LayoutInflater.from(getParent());
		View viewToLoad = viewinflater.inflate(R.layout.cruphone, null);
		this.setContentView(viewToLoad);

		mActivity = this;
		mContext = this;

		mEditNr = (EditText) this.findViewById(R.id.CRUNumberNr);
		// With a physical keyboard present the field accepts plain text; non-digits are removed
		// later by StartVerificationTypeSelection anyway.
		if (isHardwareKeyboardAvailable())
		{
			mEditNr.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		//Create an adapter for the listview dialog
		mAdapterType = ArrayAdapter.createFromResource(getParent(), R.array.type_array, R.drawable.dropdown_item);
		// Button and it's callback for the new listview dialog
		mListviewDialogDeviceType = (Button) this.findViewById(R.id.ListviewDialog_CallerIDDeviceType_button);
		// Set the button text color
		mListviewDialogDeviceType.setTextColor(getResources().getColor(R.color.SpinnerButton_NotSelectedText));
		// This is the trick to set the initial text of the button to the correct value.
		// - First set the default selected item index ( will already has been done when adapter is created)
		// - Now read the text from the adapter set it as the button text
		mListviewDialogDeviceType.setText(mAdapterType.getItem(mListviewDialogDeviceType_SelectedIndex)); //ArrayAdapter items start with 0,1,2,3, etc
		// Set the callback when the button is pressed
		mListviewDialogDeviceType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				getApp().mUserControl.ShowListViewDialog(
						getResources().getString(R.string.cru_number_type_prompt),
						mAdapterType,
						new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						 // Stored so onActivityResult can turn the position into a PhoneNumberType
						 // through getTypeName.
						 mListviewDialogDeviceType_SelectedIndex = position;
						 //ArrayAdapter items start with 0,1,2,3, etc
						 mListviewDialogDeviceType.setText(mAdapterType.getItem(mListviewDialogDeviceType_SelectedIndex));
						 //Set the button text color
						 mListviewDialogDeviceType.setTextColor(getResources().getColor(R.color.SpinnerButton_SelectedText));
					}
				});
			}
		});
		

		mButtonVerify = (Button) findViewById(R.id.CRUNumberButtonVerify);

		// Missing extra counts as not verified, so the verify button starts enabled.
		mIsVerified = getIntent().getBooleanExtra("verified", false);
		if (mIsVerified)
			mButtonVerify.setEnabled(false);
		else
			mButtonVerify.setEnabled(true);

		mButtonVerify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if(mListviewDialogCountry_SelectedIndex != -1)
				{
					StartVerificationTypeSelection();
				}else{
					getApp().mUserControl.PopupToast(getResources().getString(
							R.string.RegistrationActivity_SelectYourbeforeVerification),
							5000
					);
				}
			}
		});
		// Any editor action, such as the keyboard's done key, starts verification exactly like the
		// button; returning false leaves the default action handling to run as well.
		mEditNr.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				{
					if(mListviewDialogCountry_SelectedIndex != -1)
						StartVerificationTypeSelection();
					else
						getApp().mUserControl.PopupToast(getResources().getString(
								R.string.RegistrationActivity_SelectYourbeforeVerification),
								5000
						);
					return false;
				}
			}
		});

		{
			// Get info needed, set defaults on dialog when not provided
			UserAccount.PhoneNumberType type = UserAccount.PhoneNumberType.parse(getIntent().getIntExtra("type", 1));
			mOrgNumber = getIntent().getStringExtra("nr");

			// The type's id is used directly as the adapter position, so ids and positions in
			// type_array must line up.
			if (type != null)
			{
				mListviewDialogDeviceType_SelectedIndex = type.getId();
				mListviewDialogDeviceType.setText(mAdapterType.getItem(mListviewDialogDeviceType_SelectedIndex));
			}

			if (mOrgNumber != null)
			{
				mEditNr.setText(mOrgNumber);
			}
		}

		// Attached before the SIM number is filled in below, so that later setText also runs
		// through this watcher.
		mEditNr.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s)
			{
				// Only when an original number was passed in: typing it back restores the verified
				// state, while any other text enables verification again.
				if (mOrgNumber != null)
				{
					if (mOrgNumber.compareToIgnoreCase(s.toString()) == 0)
					{
						if (mIsVerified)
							mButtonVerify.setEnabled(false);
						else
							mButtonVerify.setEnabled(true);
					}
					else
					{
						mButtonVerify.setEnabled(true);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

		});

		// Closes this screen when the caller-ID redirect is received.
		addRedirectionListener("com.zaldebex.com.REDIRECT.CALLER_ID", new OnRedirectListener() {
			public void onRedirect(Bundle bundle)
			{
				Debug.Trace(this, "redirectionlistener - REDIRECT_TO_CALLER_ID");
				finish();
			}
		});


		// Show the soft keyboard when the number field gains focus, hide it when focus is lost
		mEditNr.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Resets the soft input mode before showing or hiding the keyboard by hand below.
				mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

				if (hasFocus)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEditNr,InputMethodManager.SHOW_IMPLICIT);
				}
				else
				{
					InputMethodManager imm = (InputMethodManager)
							getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditNr.getWindowToken(), 0);
				}
			}
		});



		//Country code
		this.mCallerIDPhoneNumberPrefix = (TextView) this.findViewById(R.id.CallerIDPhoneNumberPrefix);
		//Create an adapter to describe how the countries are displayed
		ArrayList<ConfigurationControl.Country> countries = new ArrayList<ConfigurationControl.Country>();
		// Country objects are added by reference into a new list that the adapter then holds.
		countries.addAll(this.getRunningApp().mConfigurationControl.GetCountryList());
		mCountryAdapter = new CountryArrayAdapter(getParent(), R.drawable.dropdown_item, countries);
		
		// Create Listview Dialog country
		this.mListviewDialogCountry = (Button) this.findViewById(R.id.ListviewDialog_CallerIDCountry_button);
		// Until the user chooses one
		this.mListviewDialogCountry.setText(getResources().getString(R.string.RegistrationActivity_SelectYourCountry));
		// Set the button text color
		this.mListviewDialogCountry.setTextColor(getResources().getColor(R.color.SpinnerButton_NotSelectedText));
		mCallerIDPhoneNumberPrefix.setText("");
		mListviewDialogCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				getApp().mUserControl.ShowListViewDialog(
						getResources().getString(R.string.RegistrationActivity_SetPromptCountry),
						mCountryAdapter,
						new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View view,int position, long id)
							{
								ConfigurationControl.Country country = mCountryAdapter.getItem(position);
								// For example a country with Prefix 31 shows "+31" in front of the
								// number field.
								mCallerIDPhoneNumberPrefix.setText("+"+country.Prefix);

								mListviewDialogCountry.setText(country.toString());
								//Set the button text color
								mListviewDialogCountry.setTextColor(getResources().getColor(R.color.SpinnerButton_SelectedText));
								mListviewDialogCountry_SelectedIndex = position;
							}
				});
			}
		});
		// Pre-selects the country from the SIM's ISO code and pre-fills the number from the line
		// number; a failure here, such as a SecurityException from the telephony calls, is only
		// logged so the form stays usable.
		try
		{
			//get country code and sim phone number
			TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			String mCountryIsoLetters = tMgr.getSimCountryIso();
			String mPhoneNumber = tMgr.getLine1Number();
			
			//Set country name
			if(mCountryIsoLetters != null && !mCountryIsoLetters.contentEquals("") )
			{
				ConfigurationControl.Country country = getApp().mConfigurationControl.GetCountry(mCountryIsoLetters);
				if(country != null)
				{
					// Finds the adapter position by reference identity, so it matches only when
					// GetCountry returns the same object that sits in the list.
					int i = 0;
					for(; i < mCountryAdapter.getCount();i++)
					{
						if(mCountryAdapter.getItem(i) == country)
							break;
					}
					mListviewDialogCountry.setText(country.Name);
					mListviewDialogCountry_SelectedIndex = i;
					mCallerIDPhoneNumberPrefix.setText("+"+country.Prefix);
				}
			}
			//Set sim phone number
			if(mPhoneNumber != null && !mPhoneNumber.contentEquals("") )
				mEditNr.setText(mPhoneNumber);
		}catch(Throwable t)
		{
			Log.e("mobilevoip", "onCreate - Exception caught", t);
		}		
	}


	private void StartVerificationTypeSelection()
	{
		// Give the focus to the button
		// Hide soft-keyboard. And disable input
		mButtonVerify.requestFocus();

		// Keeps digits only, then drops leading zeros: "0 20-123" becomes "20123", and with prefix
		// "+31" phonenumber becomes "+3120123".
		String edittextNumber = mEditNr.getText().toString().replaceAll("[^0-9]","");
		while(edittextNumber.startsWith("0"))
			edittextNumber = edittextNumber.replaceFirst("0", "");

		phonenumber = this.mCallerIDPhoneNumberPrefix.getText().toString()+edittextNumber;

		// Started through the parent TabGroupActivity with request code -1; its outcome arrives in
		// onActivityResult.
		Intent intent = new Intent(getParent(), VerificationTypeSelectionActivity.class);
		intent.putExtra("phonenumber", phonenumber);

		((TabGroupActivity)getParent()).startChildActivityForResult("VerificationTypeSelectionActivity", intent, -1);
	}

	/**
	 * RESULT_OK returns the type id, the built number, the caller's list position if one was
	 * given, and the verified and use flags; a cancel that carries data passes that data back with
	 * type and number added. A cancel without data leaves this screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Verified succesfully ? Go back
		if (resultCode == Activity.RESULT_OK)
		{
			Intent intent = new Intent();
			intent.putExtra("type", getTypeName(mListviewDialogDeviceType_SelectedIndex).getId());
			intent.putExtra("nr", phonenumber);
			if(getIntent().hasExtra("pos"))
				intent.putExtra("pos", getIntent().getIntExtra("pos",0));
			
			intent.putExtra("verified", true);
			intent.putExtra("use", true);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		if (resultCode == Activity.RESULT_CANCELED && data != null)
		{
			Intent intent = data;
			intent.putExtra("type", getTypeName(mListviewDialogDeviceType_SelectedIndex).getId());
			intent.putExtra("nr", phonenumber);
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
	}

	/**
	 * Maps adapter position 0 to Home and 1 to Mobile; any other position gives null.
	 */
	private UserAccount.PhoneNumberType getTypeName(int position)
	{
		UserAccount.PhoneNumberType type = null;

		switch (position)
		{
			case 0:
				type = UserAccount.PhoneNumberType.Home;
				break;
			case 1:
				type = UserAccount.PhoneNumberType.Mobile;
				break;
		}

		return type;
	}

	/**
	 * Inverse of getTypeName: Home gives 0, and Mobile or any other type gives 1.
	 */
	private int getTypePosition(UserAccount.PhoneNumberType type)
	{
		int position = 1;

		switch (type)
		{
			case Home:
				position = 0;
				break;
			case Mobile:
				position = 1;
				break;
		}

		return position;
	}


	/**
	 * True whenever the configuration reports a keyboard type other than KEYBOARD_NOKEYS.
	 */
	private boolean isHardwareKeyboardAvailable()
	{
		if (getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS)
		{
			return true;
		}
		return false;
	}

}
