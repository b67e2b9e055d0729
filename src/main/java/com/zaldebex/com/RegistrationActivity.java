/*
 * Collects and checks the details for a new account (user name, password typed twice, email,
 * country and an optional phone number) and hands them to the running app's user control to create
 * the user. onCreate prefills the email from a device account and the country and number from the
 * SIM, and wires a country picker whose choice, through setCurrentSelectedPrefix, sets the shared
 * country fields and the shown dialling prefix. Pressing register runs checkParameters, builds the
 * full number, calls CreateMVUser and shows a progress dialog. The outcome arrives later as a
 * broadcast handled by handleCreateNewUserResult, which clears the dialog and either finishes with
 * RESULT_OK or shows the error; onResume re-shows the dialog while a creation is still under way.
 */
package com.zaldebex.com;

import GarleLin.UserAccount.IUserAccount;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ConfigurationControl;
import shared.MobileVoip.Debug;
import shared.MobileVoip.EventDbs;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.UserControl;
import shared.MobileVoip.VCCBError;

public class RegistrationActivity extends MobileApplicationActivity {
	TextView mTextViewHeader;
	EditText mEditTextUserName;
	EditText mEditTextPassword;
	EditText mEditTextRepeatPassword;
	EditText mEditTextEmail;	
	EditText mEditTextPhoneNumber;
	TextView mEditTextPhoneNumberPrefix;
	
	Button mButtonRegister;
	
	Button mListviewDialogCountry;
	/**
	 * Stays -1 until a country is picked in the dialog or found from the SIM;
	 * setCurrentSelectedPrefix reads the adapter at this index.
	 */
	int mListviewDialogCountry_SelectedIndex = -1;
	
	/**
	 * Written together by setCurrentSelectedPrefix or the SIM lookup in onCreate; a non-null
	 * mCountryName is what checkParameters takes as a chosen country, and mCountryIsoCode is what
	 * CreateMVUser receives.
	 */
	int mCountryIsoCode;
	String mPrefix;
	String mCountryName;
	
	CountryArrayAdapter mCountryAdapter;	
	
	/**
	 * Optional text from the launching intent, used in the header and in the success message.
	 */
	private String mLabel;
	
	/**
	 * Created lazily by showProgress and set back to null by clearProgress, so at most one dialog
	 * is held at a time.
	 */
	private ProgressDialog progressBarWaitRegistration;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		Debug.Trace(this,"onCreate - Start");
		super.onCreate(savedInstanceState);
		
		// Inflates with the parent activity's context, so getParent() must return the hosting
		// activity; the country adapter and the progress dialog use that context too.
		View viewToLoad = LayoutInflater.from(getParent()).inflate(R.layout.layout_registration, null );
		this.setContentView(viewToLoad );

		mTextViewHeader = (TextView) findViewById(R.id.RegistrationTextViewHeader);		

		mEditTextUserName = (EditText) findViewById(R.id.RegistrationEditTextUserName);
		mEditTextPassword = (EditText) findViewById(R.id.RegistrationEditTextPassword); 
		mEditTextRepeatPassword = (EditText) findViewById(R.id.RegistrationEditTextRepeatPassword); 
		// One watcher on both fields, so editing either of them recolours the repeat field.
		mEditTextPassword.addTextChangedListener(mPasswordMatcher);
		mEditTextRepeatPassword.addTextChangedListener(mPasswordMatcher);
		mEditTextEmail = (EditText) findViewById(R.id.RegistrationEditTextEmail);
		
		// auto email assignment based on "google" account on the device
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		for (Account account : accounts) {
			final String regexEmail = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

			Pattern pattern = Pattern.compile(regexEmail, Pattern.CASE_INSENSITIVE);
		    Matcher matcher = pattern.matcher(account.name);
		    if(matcher.matches()){
		         mEditTextEmail.setText(account.name, TextView.BufferType.EDITABLE);
		         // Only the first matching account is used, and the user can still overwrite it.
		         break;
		    }
		    
		}
		
		ArrayList<ConfigurationControl.Country> countries = new ArrayList<ConfigurationControl.Country>();
		// The country list is copied into a new list before it reaches the adapter.
		countries.addAll(getRunningApp().mConfigurationControl.GetCountryList());
		mCountryAdapter = new CountryArrayAdapter(getParent(), R.drawable.dropdown_item, countries);
		mListviewDialogCountry = (Button)findViewById(R.id.ListviewDialog_RegistrationCountry_button);
		mListviewDialogCountry.setText(getResources().getString(R.string.RegistrationActivity_SelectYourCountry));
		mListviewDialogCountry.setTextColor(getResources().getColor(R.color.SpinnerButton_NotSelectedText));
		mListviewDialogCountry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				getApp().mUserControl.ShowListViewDialog(getResources().getString(R.string.RegistrationActivity_SetPromptCountry), mCountryAdapter,
						new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							    ConfigurationControl.Country country = mCountryAdapter.getItem(position);
							    
							    mListviewDialogCountry.setText(country.toString());
							    mListviewDialogCountry.setTextColor(getResources().getColor(R.color.SpinnerButton_SelectedText));
							    // Stores the position first because setCurrentSelectedPrefix looks
							    // the country up again by this index.
							    mListviewDialogCountry_SelectedIndex = position;
							    
							    setCurrentSelectedPrefix();
							}
						});
			}
		});
		
		mEditTextPhoneNumberPrefix = (TextView) findViewById(R.id.RegistrationEditTextPhoneNumberPrefix);
		mEditTextPhoneNumber = (EditText) findViewById(R.id.RegistrationEditTextPhoneNumber);
		
		mButtonRegister = (Button) findViewById(R.id.RegistrationButtonRegister);
		mButtonRegister.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				
				if (checkParameters())
				{
					String phoneNumber;
					// Empty stays empty; otherwise, with prefix "+31", "612345678" becomes
					// "+31612345678", while "+31612345678" is sent unchanged.
					if(mEditTextPhoneNumber.getText().toString().contentEquals("")){
					    phoneNumber = "";
					}else if(mEditTextPhoneNumber.getText().toString().startsWith(mEditTextPhoneNumberPrefix.getText().toString())){
					    phoneNumber = mEditTextPhoneNumber.getText().toString();
					}else{
					    phoneNumber = mEditTextPhoneNumberPrefix.getText().toString() + mEditTextPhoneNumber.getText().toString();
					}
					
					// The three product and brand values come from the launching intent and
					// default to -1 when absent.
					getRunningApp().mUserControl.CreateMVUser(
					        getIntent().getIntExtra("WxxProduct", -1),
					        getIntent().getIntExtra("Product", -1), 
					        getIntent().getIntExtra("Brand", -1), 
							mEditTextUserName.getText().toString(),
							mEditTextPassword.getText().toString(), 
							mCountryIsoCode,
							mEditTextEmail.getText().toString(),
							phoneNumber
					);
					
					// The dialog stays up until the registration broadcast arrives and
					// handleCreateNewUserResult clears it.
					showProgress();
				}
			}
		});
		
		mLabel = getIntent().getStringExtra("Label");
		// With a null or empty label the header keeps its layout text.
		if ( mLabel != null &&  mLabel.compareToIgnoreCase("") != 0 )
			mTextViewHeader.setText( String.format(getResources().getString(R.string.RegistrationActivity_RegistrationTitle), mLabel ) );
		
		try
		{
			// Any failure in this block, for instance from the telephony service, is only logged,
			// and the form keeps whatever was already filled in.
			TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			String mCountryIsoLetters = tMgr.getSimCountryIso(); //ISO 3166-1 two letters
			mEditTextPhoneNumber.setText(tMgr.getLine1Number());
			
			if ( mCountryIsoLetters != null && !mCountryIsoLetters.contentEquals("") )
			{
				ConfigurationControl.Country country = getApp().mConfigurationControl.GetCountry(mCountryIsoLetters);
				if ( country != null )
				{
					// The SIM country is applied directly, so checkParameters passes even if the
					// search below finds no position.
					mCountryIsoCode = country.Iso; 
					mPrefix = country.Prefix;
					mCountryName = country.Name;
					
					
					int i = 0;
					// Compares by reference, so it relies on GetCountry returning the same object
					// that GetCountryList handed to the adapter.
					for (i = 0; i < mCountryAdapter.getCount(); i++ )
					{
						if ( mCountryAdapter.getItem(i) == country )
							break;
					}
						
					mListviewDialogCountry.setText(country.Name);
					mListviewDialogCountry_SelectedIndex = i;
					setCurrentSelectedPrefix();				
				}			
			}

			// Strips a leading prefix from the SIM number: "+31612345678" with prefix "+31"
			// becomes "612345678", which the register handler puts back in front later.
			if(mEditTextPhoneNumber.getText().toString().startsWith(mEditTextPhoneNumberPrefix.getText().toString())){
			    mEditTextPhoneNumber.setText(mEditTextPhoneNumber.getText().toString().substring(mEditTextPhoneNumberPrefix.getText().toString().length()));
			}
		}
		catch(Throwable t)
		{
			Log.e("mobilevoip", "onCreate - Exception caught", t);
		}
		Debug.Trace(this,"onCreate - Einde");
	}
	
	private boolean checkParameters()
	{
		// Only the first failing rule shows a toast: the user name must be 4 to 39 characters, the
		// password non-empty and equal to the repeat, the email must contain both "@" and ".", and
		// a country must be set.
		if (mEditTextUserName.getText().toString().length() == 0)
			Toast.makeText(this, getResources().getString(R.string.RegistrationActivity_CheckParametersAskForUsername), 4000).show();
		else if ( mEditTextUserName.getText().toString().length() < 4 )
			Toast.makeText(this, getResources().getString(R.string.RegistrationActivity_CheckParametersAskForLongerUsername), 4000).show();
		else if ( mEditTextUserName.getText().toString().length() > 39 )
			Toast.makeText(this, getResources().getString(R.string.RegistrationActivity_CheckParametersAskForShorterUsername), 4000).show();
		else if (mEditTextPassword.getText().toString().length() == 0)
			Toast.makeText(this, getResources().getString(R.string.RegistrationActivity_CheckParametersAskForPassword), 4000).show();
		else if (mEditTextPassword.getText().toString().compareTo(mEditTextRepeatPassword.getText().toString()) != 0)
			Toast.makeText(this, getResources().getString(R.string.RegistrationActivity_CheckParametersDifferentPassword), 4000).show();
		else if (mEditTextEmail.getText().toString().length() == 0)
			Toast.makeText(this, getResources().getString(R.string.RegistrationActivity_CheckParametersAskForEmail), 4000).show();
		else if (mEditTextEmail.getText().toString().contains("@") == false || mEditTextEmail.getText().toString().contains(".") == false)
			Toast.makeText(this, getResources().getString(R.string.RegistrationActivity_CheckParametersInvalidEmail), 4000).show();
		else if ( mCountryName == null )
			Toast.makeText(this, getResources().getString(R.string.RegistrationActivity_SelectYourCountryToast), 4000).show();
		else
			return true;

		// Reached only after one of the toasts above has been shown.
		return false;
	}
	
	private void setCurrentSelectedPrefix()
	{
		ConfigurationControl.Country country = mCountryAdapter.getItem(mListviewDialogCountry_SelectedIndex);
		if ( country != null )
		{
			// A country with Prefix "31" is shown as "+31"; the three fields are updated
			// alongside, so the display and the submitted values match.
			mEditTextPhoneNumberPrefix.setText("+" + country.Prefix);			
			mCountryIsoCode = country.Iso; 
			mPrefix = country.Prefix;
			mCountryName = country.Name;
		}
	}
	
	
	@Override
	protected void onResume() {

		super.onResume();
		
		
		// Re-shows the progress dialog when a creation is still running, such as after the
		// activity was recreated while waiting.
		IUserAccount.RegistrationResult registrationResult = getRunningApp().mUserControl.GetRegistrationState();
		
		if ( registrationResult.mCreating )
			showProgress();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismisses the dialog so it does not outlive the activity's window.
		clearProgress();
	}
	
	
	private TextWatcher mPasswordMatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {			
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
		}
		public void afterTextChanged(Editable s) {
			// Plain string comparison on each edit; red marks a mismatch, black a match, including
			// both fields empty.
			if(mEditTextPassword.getText().toString().compareTo(mEditTextRepeatPassword.getText().toString()) != 0)
				mEditTextRepeatPassword.setTextColor(Color.RED);
			else
				mEditTextRepeatPassword.setTextColor(Color.BLACK);
		}
	};
	@Override
	protected void saveVisibleState(Bundle dst) {
	}
	@Override
	protected void restoreVisibleState(Bundle src) {
	}

	/**
	 * Dismisses and releases the registration progress dialog, if any.
	 */
	private void clearProgress()
	{	
		if ( progressBarWaitRegistration != null )
		{
			if ( progressBarWaitRegistration.isShowing() )
				progressBarWaitRegistration.dismiss();
			progressBarWaitRegistration = null;
		}
	}
	
	private void showProgress()
	{
		if ( progressBarWaitRegistration == null )
		{
			// Indeterminate and cancelable; it is attached to the parent activity, matching the
			// context used for the layout.
			progressBarWaitRegistration = ProgressDialog.show(this.getParent(), getResources().getString(R.string.hello), getResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage), true, true);
		}
		
		// An existing dialog that was hidden is shown again instead of creating a second one.
		if ( !progressBarWaitRegistration.isShowing() )
			progressBarWaitRegistration.show();
		
		progressBarWaitRegistration.setMessage(getResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
	}
	
	void handleCreateNewUserResult(boolean createNewUserSuccess, int error)
	{
		// Clears the dialog first, whatever the outcome.
		clearProgress();
		
		if ( createNewUserSuccess )
		{
			// The launcher receives RESULT_OK, then finish closes this form after queuing the
			// confirmation alert.
			setResult(RESULT_OK);
			
			getApp().mUserControl.ShowAlertDialog(
			        getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle), 
			        String.format(getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage), mEditTextUserName.getText(), mLabel),			         
			        new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null)
			        , null);

			finish();
		}
		else
		{
		    // On failure the error is logged as a creation event with its text and code, and the
		    // form stays open so the user can change the input and retry.
		    EventDbs.instance.Add(EventDbs.EventType.Creation, String.format("Create result: %s (%d)", VCCBError.getUserString(VCCBError.parse(error), this), error));
			getApp().mUserControl.ShowAlertDialog(
			        getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle), 
			        VCCBError.getUserString(VCCBError.parse(error), this), 
			        new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null)
			        , null);
		}
	}
	
	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
		broadcastSubscription.Add("finarea.Scydo.BroadCastId.REGISTRATION", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			public void receive(Intent intent) {
				// Missing extras default to false and 0, which is handled as a failed creation
				// with error 0.
				boolean bRegistrationResult = intent.getBooleanExtra("finarea.Scydo.Value.REGISTRATION_RESULT", false);
				int iRegistrationError = intent.getIntExtra("finarea.Scydo.Value.REGISTRATION_ERROR", 0);
				handleCreateNewUserResult(bRegistrationResult, iRegistrationError);
				}});
	}
	
}
