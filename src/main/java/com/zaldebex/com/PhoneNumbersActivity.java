/*
 * Shows the account's phone numbers as a list, followed by two placeholder rows: one for "no
 * caller id" and one for adding a number. From this list the user picks a verified number as
 * caller id, starts verification of a number, or removes numbers. updateInformation rebuilds
 * mPhoneNumbers and mCallerId from UserControl and installs a fresh PhoneAdapter. Every edit
 * follows the same order: change mPhoneNumbers while holding the CLock, persist the change through
 * savePhoneNumbers, then call updateInformation to reload. When the activity was opened with a
 * number to dial or an SMS redirect, choosing a caller id finishes it and hands control back.
 */
package com.zaldebex.com;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;

/***
 This activity shows a user's phone numbers and it's caller id.
 <br>
 Here the user can:
 <br>- Select a verified phone number as caller id
 <br>- Edit(add or remove) his own phonenumbers linked to his account.<br>
 ** 
 */

public class PhoneNumbersActivity extends MobileApplicationActivity 
{
	
	
	

	/**
	 * Both placeholders are told apart from real rows by reference comparison (==), never by
	 * content, because their fields are identical.
	 */
	final private static UserAccount.PhoneVerifyInfo mNoCallerId = new UserAccount.PhoneVerifyInfo(null, false); // Placeholder entry in the list. It represent the NO_CALLER_ID option.
	final private static UserAccount.PhoneVerifyInfo mAddCallerId = new UserAccount.PhoneVerifyInfo(null, false); // Placeholder entry in the list. It represent the ADD_CALLER_ID option.	
	private ProgressDialog progressBarVerification; 
	/**
	 * Set from the "number" extra in onCreate; passed to StartAnyTypeCall once a caller id has
	 * been chosen.
	 */
	String mPhoneNumberToDial = null; // Used when this activity is called to set the caller id before dialing this number.	
	boolean mHasBeenRedirected = false; // Whether or not this activity was launched from another activity to set a caller id.
	boolean mReturnToSmsActivity = false;
	boolean mUserWasNotified = false; // A message saying you can't remove a voip-in phonenumber is only shown once.
	private ListView mListViewPhones; // Holds all the list items of the phone numbers.
	/**
	 * Toggled by mWrenchHandler; while true, rows show the remove icon instead of the verify
	 * controls.
	 */
	private Boolean mEditing = false;	
	
	AlertDialog.Builder mCodePrompterBuilder = null;
	AlertDialog mCodePromptDialog = null;
	int mPromptedVerificationType = -1;
	
	PhoneAdapter mPhoneAdapter;
	
	
	private ArrayList<UserAccount.PhoneVerifyInfo> mPhoneNumbers = new ArrayList<UserAccount.PhoneVerifyInfo>(); // Holds all the phone numbers.

	/**
	 * Points at an element of mPhoneNumbers, so getView can mark the active radio by identity;
	 * null selects the "no caller id" row.
	 */
	private UserAccount.PhoneVerifyInfo mCallerId = null; // Reference to the current caller id in the list of phonenumbers.
	
	/**
	 * Dismisses the verification progress dialog if it is showing and drops the reference, so a
	 * second call does nothing.
	 */
	private void clearProgress ( )
	{
		if ( progressBarVerification != null ) 
		{
			if ( progressBarVerification.isShowing ( ) ) 
			{
				progressBarVerification.dismiss ( );
			}
			progressBarVerification = null;
		}
	}

	/***
	 * Handler for the Wrench clicked event on the titlebar.
	 */
	private TabControl.TitleBarHandler mWrenchHandler = new TabControl.TitleBarHandler ( )
	{
		// Toggles edit mode and redraws the list with the new flag. Returns true when entering
		// edit mode; when leaving, it first reports to the tab control that the handler is
		// finished and then returns false.
		@Override
		public boolean onClicked() 
		{
			if ( !mEditing )
			{
				mEditing = true;
				fillView ( mPhoneNumbers, mEditing );
			}
			else
			{
				mEditing = false;
				getApp ( ).mTabControl.OnClickHandlerFinished ( this );
				fillView ( mPhoneNumbers, mEditing );
				return false;
			}
			
			return true;
		}
	};
	
	/**
	 * Reads the optional extras: "number" means a call should follow the caller id choice, and
	 * "redirectSMS" means control returns to the parent tab. Either extra sets mHasBeenRedirected.
	 * The redirect listener shows a "too many caller ids" alert when the add row is absent, which
	 * happens when the account already holds five numbers.
	 */
	@Override
	public void onCreate ( Bundle savedInstanceState ) 
	{
		super.onCreate ( savedInstanceState );
		
		requestWindowFeature ( Window.FEATURE_NO_TITLE );
		setContentView ( R.layout.phonenumbers );
		
		mListViewPhones = (ListView) findViewById (R.id.pnListViewPhoneList);
		
		Bundle extras = this.getIntent ( ).getExtras ( );
		
		if ( extras != null )
		{
			if ( extras.containsKey ( "number" ) )
			{
				mPhoneNumberToDial = extras.getString ( "number" );
				mHasBeenRedirected = true;			
			}
			if ( extras.containsKey ( "redirectSMS" ) )
			{
				mReturnToSmsActivity = extras.getBoolean ( "redirectSMS" );
				mHasBeenRedirected = true;
			}
		}
		addRedirectionListener ( "com.zaldebex.com.REDIRECT.CALLER_ID", 
				new MobileApplicationActivity.OnRedirectListener ( )
				{
					@Override
					public void onRedirect ( Bundle intent ) {
						Debug.Trace ( this, "redirectionlistener - REDIRECT_TO_CALLER_ID" );
						
						// The check reads mPhoneNumbers, which updateInformation rebuilds under
						// the same lock.
						CLock.getInstance ( ).myLock ( );
						try
						{
							if ( !mPhoneNumbers.contains ( mAddCallerId ) )
							{
								getApp ( ).mUserControl.ShowAlertDialog (
										getResources ( ).getString ( R.string.PhoneNumbersActivity_showCodePromptToManyCallerIdTitle ), 
										getResources ( ).getString ( R.string.PhoneNumbersActivity_showCodePromptToManyCallerIdMessage ), 
										new UserControl.Alert.Button ( getResources ( ).getString ( R.string.Global_ButtonTextOk ), null ), null
								);
							}
						}
						finally
						{
							CLock.getInstance ( ).myUnlock ( );
						}
					}
				}
				);
	}

	@Override
	protected void onResume() 
	{
		super.onResume ( );
		// Reloads on every resume, so changes made in child activities show up without a
		// broadcast.
		updateInformation ( );
		
		if ( getApp ( ).mPermissionControl.isAllowed ( PermissionControl.Permission.change_titlebar_titletext ) )
		{
			getApp ( ).mTabControl.SetTitleBarTitle ( 
				getResources ( ).getString ( R.string.TitleBar_TitleText_CallerIdNumbers )
			);
		}	
	}

	/**
	 * The wrench (edit) button appears only when the last package-name segment matches the given
	 * name, case-insensitively. For example, a package ending in that name gets the wrench, shown
	 * Active while editing. Any other package gets no title bar icon.
	 */
	@Override
	protected void updateTitleBar ( TabControl titleBar )
	{
		String[] packNames = getApplicationContext ( ).getPackageName ( ).split ( "\\." );
		if ( packNames [ packNames.length -1 ].equalsIgnoreCase ( "mobicalls" )  )
		{
			getApp ( ).mTabControl.SetTitleBar ( 
				TabControl.ETitleBarIcon.Wrench,
				mEditing ? TabControl.BarElementState.Active : TabControl.BarElementState.Enabled, 
				mWrenchHandler, "", null );
		}
		else
		{
			getApp ( ).mTabControl.SetTitleBar ( 
					TabControl.ETitleBarIcon.None, 
					TabControl.BarElementState.Disabled,
					null, "", null );
		}
		
	}	
	
	/**
	 * Swaps in a new adapter over the same list so every row is redrawn with the new editing flag.
	 * It does not update mPhoneAdapter, which the click listeners still use, but both adapters
	 * share one list.
	 */
	private void fillView ( ArrayList<UserAccount.PhoneVerifyInfo> PhoneNumbers, boolean editing )
	{
		PhoneAdapter cAdapter = new PhoneAdapter ( this, R.layout.phonerow, PhoneNumbers, false, editing );
		mListViewPhones.setAdapter ( cAdapter );
	}
	
	@Override
	public void onDestroy ( )
	{
		super.onDestroy ( );
	}
	
	/**
	 * Rebuilds the list in a fixed order: the voip-in number (always verified) if present, then
	 * the account's numbers, then the no-caller-id row, then the add row if fewer than five
	 * numbers exist. With a voip-in number and three others, that gives six rows with the add row
	 * last. mCallerId is found by exact string match against the stored caller id.
	 */
	private void updateInformation ( )
	{
		CLock.getInstance ( ).myLock ( );
		try
		{
			String curCallerId =  getApp ( ).mUserControl.GetCallerId ( );
			// Cleared first so that, if the stored caller id matches no number, the no-caller-id
			// row shows as selected.
			mCallerId = null;
			mPhoneNumbers.clear ( );
				
			UserAccount.PhoneNumberInfo pniItem = getApp ( ).mUserControl.GetPhoneNumberInfo ( );
			// add voip-in number
			if ( pniItem.VoipInNr != null && pniItem.VoipInNr.compareTo ( "" ) != 0 )
			{
				UserAccount.PhoneVerifyInfo voip = new UserAccount.PhoneVerifyInfo ( new UserAccount.PhoneInfo ( UserAccount.PhoneNumberType.VOIPIn, pniItem.VoipInNr ), true );
				// Setting the caller id.
				if ( curCallerId != null && curCallerId.compareTo ( voip.phoneInfo.phoneNr ) == 0 )
					mCallerId = voip;
				mPhoneNumbers.add ( voip );
			}
			
			for ( UserAccount.PhoneVerifyInfo phv : pniItem.phoneVerifyInfoList ) // For each phone number set the correct caller id if it's found.
			{
				if ( curCallerId != null && curCallerId.compareTo ( phv.phoneInfo.phoneNr ) == 0 )
					mCallerId = phv;
				
				// Completes a caller id change that setCallerId deferred with retry. It fires only
				// once the number reappears here marked verified, and the field is cleared before
				// the call so it runs a single time.
				if ( setCallerIdLater != null && setCallerIdLater.phoneInfo.phoneNr.compareTo ( phv.phoneInfo.phoneNr ) == 0 && phv.verified )
				{
					setCallerIdLater = null;
					setCallerId ( phv );
				}
			}
				
			mPhoneNumbers.addAll ( pniItem.phoneVerifyInfoList );
			
			mPhoneNumbers.add ( mNoCallerId );
			if ( pniItem.phoneVerifyInfoList.size ( ) < 5 ) // Can only have 5 numbers attached to the account.			
				mPhoneNumbers.add ( mAddCallerId );
	
			mListViewPhones = (ListView) findViewById ( R.id.pnListViewPhoneList );
			mPhoneAdapter = new PhoneAdapter ( this, R.layout.phonerow, mPhoneNumbers, false, mEditing );
			mListViewPhones.setAdapter ( mPhoneAdapter );
			// Plain clicks act only on the two placeholder rows; real rows respond through the
			// radio, verify and remove controls wired in getView.
			mListViewPhones.setOnItemClickListener ( new AdapterView.OnItemClickListener ( )
			{
				@Override
				public void onItemClick ( AdapterView<?> arg0, android.view.View arg1, int position, long id ) 
				{
					final UserAccount.PhoneVerifyInfo phone = mPhoneAdapter.getItem ( position );
					if ( phone == mAddCallerId )
						onAddCallerId ( );
					else if ( phone == mNoCallerId )
						onNoCallerId ( );
				}
			});
			
			// When the package name matches, no long-click listener is installed, so numbers
			// cannot be removed by long press.
			String[] packNames = getApplicationContext ( ).getPackageName ( ).split ( "\\." );
			// Don't allow removing caller id when building mobicalls.
			if ( !packNames [ packNames.length -1 ].equalsIgnoreCase ( "mobicalls" )  )
			{
				mListViewPhones.setOnItemLongClickListener ( new AdapterView.OnItemLongClickListener() 
				{
			
					@Override
					public boolean onItemLongClick ( AdapterView<?> arg0, View arg1, int arg2, long arg3 ) 
					{
						final UserAccount.PhoneVerifyInfo phone = mPhoneAdapter.getItem ( arg2 );
						// The position is captured now because the dialog's OK handler runs later
						// and indexes mPhoneNumbers with it.
						final int mPosition = arg2;
						if ( phone == mAddCallerId )
							onAddCallerId ( );
						else if ( phone == mNoCallerId )
							onNoCallerId ( );
						else
						{
							// The voip-in number is not persisted by savePhoneNumbers, so it
							// cannot be removed here. The explanatory toast is shown only once per
							// activity instance.
							if ( phone.phoneInfo.phoneNrType == UserAccount.PhoneNumberType.VOIPIn  )
							{
								if ( !mUserWasNotified  )
								{
									mUserWasNotified = true;
									Toast.makeText(
											getApplicationContext ( ), getResources().getString(R.string.PhoneNumbersActivity_DeleteVoipInMessage),
													1000).show();
								}
							}
							else
							{
								getApp ( ).mUserControl.ShowAlertDialog ( 
										// Title
										getResources ( ).getString( R.string.PhoneNumbersActivity_DialogLonClickTitle ),
										// Body
										String.format( getResources ( ).getString( R.string.PhoneNumbersActivity_DialogLonClickMessage ), phone.phoneInfo.phoneNr ), 
										// First button
										new UserControl.Alert.Button ( getResources ( ).getString ( R.string.Global_ButtonTextOk ), new DialogInterface.OnClickListener ( )
										{
					
											@Override
											public void onClick(DialogInterface dialog, int which) 
											{
												
												CLock.getInstance ( ).myLock ( );
												try
												{
													if ( phone == mCallerId )
														mCallerId = null;
										
													// Removal goes by position in mPhoneNumbers, which
													// is the list the adapter shows, so positions line
													// up.
													mPhoneNumbers.remove ( mPosition );
													savePhoneNumbers ( );
												}
												finally
												{
													CLock.getInstance ( ).myUnlock ( );
												}																					
												// Called after the unlock; it takes the lock itself
												// and reloads the persisted list.
												updateInformation ( );
											}
										}),
										// Second button
										new UserControl.Alert.Button ( getResources ( ).getString ( R.string.Global_ButtonTextCancel ), null ) );												
							}
						}
						
						return true;
					}
				});
			}
		}
		finally
		{
			CLock.getInstance ( ).myUnlock ( );
		}
	}
	

	@Override
	protected void onSetupReceivers ( BroadcastSubscription broadcastSubscription )
	{
		// A verification status change elsewhere triggers a full reload of the list.
		broadcastSubscription.Add ( "com.zaldebex.com.BroadCastId.PHONE_VERIFICATION_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver ( )
		{
			@Override
			public void receive ( Intent intent ) {
				updateInformation ( );
			}
		});
		
	}	

	@Override
	protected void saveVisibleState ( Bundle outState ) {}
	
	@Override
	protected void restoreVisibleState ( Bundle savedInstanceState ) {}	

	/** 
	 * OnClick for Add Caller ID
	 */
	private void onAddCallerId ( )
	{
		// Opens the add/edit screen as a child of the hosting tab group with request code 1, whose
		// result is handled in onActivityResult.
		Intent myIntent = new Intent ( getParent ( ), CruPhoneActivity.class );
		((TabGroupActivity)getParent ( )).startChildActivityForResult ( "CruPhoneActivity", myIntent, 1, this );
	}
	
	/**
	 * OnClick for No Caller ID
	 */
	private void onNoCallerId ( )
	{
		// Clears the stored caller id and reloads. If the activity was redirected, it either
		// returns to the SMS tab or dials the pending number, then finishes.
		mCallerId = null;
		getApp ( ).mUserControl.SetCallerId ( "", true );
		updateInformation ( );
		if ( mHasBeenRedirected )
		{
			if ( mReturnToSmsActivity )
				getApp ( ).mCommunicationControl.ReturnToParentTab ( );
			else
				getApp ( ).mCommunicationControl.StartAnyTypeCall ( mPhoneNumberToDial );
			finish ( );
		}
	}
	
	/**
	 * Handles a radio tap. setCallerId ignores unverified numbers, so tapping a greyed-out radio
	 * only refreshes the list.
	 */
	private void onClickRadio ( View v, int position, UserAccount.PhoneVerifyInfo verifyInfo )
	{
		if ( verifyInfo == mAddCallerId )
			onAddCallerId ( );
		else if ( verifyInfo == mNoCallerId )
			onNoCallerId ( );
		else
		{
			setCallerId ( verifyInfo );
		}
		updateInformation ( );		
	}

	/**
	 * Holds a number whose caller id change failed while retry was set; updateInformation applies
	 * it once the number is listed as verified.
	 */
	private UserAccount.PhoneVerifyInfo setCallerIdLater = null;
	/**
	 * Without retry, a failure shows a toast instead of deferring the change.
	 */
	private void setCallerId ( UserAccount.PhoneVerifyInfo verifyInfo )
	{
		setCallerId ( verifyInfo, false );
	}
	
	/**
	 * Only verified numbers are sent to UserControl, and a result of 0 means success. On failure,
	 * retry=true stores the number in setCallerIdLater, while retry=false shows a toast containing
	 * the result code. Only on success, and only when redirected, does it continue to the SMS tab
	 * or the pending call and finish.
	 */
	private void setCallerId ( UserAccount.PhoneVerifyInfo verifyInfo, boolean retry )
	{
		if ( verifyInfo.verified )
		{
			boolean HasSetCallerID = false;
			
			CLock.getInstance ( ).myLock ( );
			
			try
			{
				// Only set the caller id to verified numbers.
				int result = getApp ( ).mUserControl.SetCallerId ( verifyInfo.phoneInfo.phoneNr, false );
				if ( result == 0 )
				{
					mCallerId = verifyInfo;
					HasSetCallerID = true;
				}
				else if ( retry )
				{
					setCallerIdLater = verifyInfo;
				}
				else
				{					
					getApp ( ).mUserControl.PopupToast ( String.format ( getResources ( ).getString ( R.string.PhoneNumbersActivity_SetCallerIdFailed ), result ), 3000 );
					HasSetCallerID = false;
				}
			}
			finally
			{
				CLock.getInstance ( ).myUnlock ( );
			}			
			if ( HasSetCallerID && mHasBeenRedirected )
			{
				if ( mReturnToSmsActivity )
					getApp ( ).mCommunicationControl.ReturnToParentTab ( );
				else
					getApp ( ).mCommunicationControl.StartAnyTypeCall ( mPhoneNumberToDial );
				finish ( );
			}
		}		
	}
	
	/**
	 * This is started when the verify button in the list is pressed for an not yet verified phonenumber.
	 */	
	private void onClickVerify ( View v, int position, UserAccount.PhoneVerifyInfo verifyInfo )
	{		
		// The number is sent under both "phonenumber" and "nr". On return, onActivityResult reads
		// "nr" to add or update the row.
		Intent intent = new Intent ( getParent ( ), VerificationTypeSelectionActivity.class );
		intent.putExtra ( "phonenumber", verifyInfo.phoneInfo.phoneNr );
		intent.putExtra ( "nr", verifyInfo.phoneInfo.phoneNr );
		((TabGroupActivity)getParent ( )).startChildActivityForResult ( "VerificationTypeSelectionActivity", intent, 1, this );
	}
	
	/**
	 * This is started when pressing the remove icon button for a phone number.
	 */
	private void onClickRemove ( View v, int position, UserAccount.PhoneVerifyInfo verifyInfo )
	{
		// Position comes from getView and indexes the shared mPhoneNumbers list. The removed entry
		// stops being caller id, and savePhoneNumbers also clears the stored caller id when it is
		// no longer among the saved numbers.
		CLock.getInstance ( ).myLock ( );
		try
		{
			// Clear the caller id if it is the removed number.
			if ( verifyInfo == mCallerId )
				mCallerId = null;

			mPhoneNumbers.remove ( position );
			
			savePhoneNumbers ( );
		} finally {
			CLock.getInstance ( ).myUnlock ( );
		}
		updateInformation ( );
	}
	
    /**
     * A null intent is ignored. RESULT_CANCELED carries a "resultcodeid": rcAlreadyVerified counts
     * as success, and any other code shows the message resource named
     * "PhoneNumbersActivity_Errorcode_" plus the code name. RESULT_OK with request 1 counts as
     * success, while request 2 edits the row at "pos". On success, the returned number is added as
     * a verified row unless it is already listed.
     */
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent intent )
    {
    	if ( intent != null )
    	{
    		boolean verificationSucess = false;
    		int resultcodeid = -1;
    		
    		if ( resultCode == RESULT_CANCELED )
    		{    			
	    		resultcodeid = intent.getIntExtra ( "resultcodeid", -1 );
				if ( resultcodeid != -1 )
				{
					if ( (
							UserControl.VerificationRequest.ResultCode.parse ( resultcodeid ) 
							== UserControl.VerificationRequest.ResultCode.rcAlreadyVerified )
						)
					{
						// An already-verified number is still added to the list. The explanation
						// dialog is skipped when redirected, so the redirect flow continues
						// without interruption.
						verificationSucess = true; // Allow the number to be populated if the user tries to add any duplicate
						if(!mHasBeenRedirected) {
							String stringId = UserControl.VerificationRequest.ResultCode.parse ( resultcodeid ).toString ( );
							int outCome = getResources ( ).getIdentifier ( "PhoneNumbersActivity_Errorcode_" + stringId, "string", getPackageName ( ) );
							getApp ( ).mUserControl.ShowAlertDialog ( 
									getResources ( ).getString ( R.string.PhoneNumbersActivity_Errorcode_TitleMessage ), 
									getResources ( ).getString ( outCome ), 
									new UserControl.Alert.Button ( getResources ( ).getString ( R.string.Global_ButtonTextOk ), null ), null
							);							
						}						
					}
					else
					{
						String stringId = UserControl.VerificationRequest.ResultCode.parse ( resultcodeid ).toString ( );
						int outCome = getResources ( ).getIdentifier ( "PhoneNumbersActivity_Errorcode_" + stringId, "string", getPackageName ( ) );
						getApp ( ).mUserControl.ShowAlertDialog ( 
								getResources ( ).getString ( R.string.PhoneNumbersActivity_Errorcode_TitleMessage ), 
								getResources ( ).getString ( outCome ), 
								new UserControl.Alert.Button ( getResources ( ).getString ( R.string.Global_ButtonTextOk ), null ), null
						);
						
					}
				}
    		}
    		else if ( resultCode == RESULT_OK )
    		{
	    		switch ( requestCode )
	    		{
	    		case 1: // In case of a normal verification.
	    			verificationSucess = true;
	    			break;
				case 2: // In case an edit was done and the inputed number state that it wants to be set as caller id.
					if ( intent.hasExtra ( "pos" ) && intent.getStringExtra ( "nr" ).compareToIgnoreCase ( "" ) != 0 )
					{
						// Edits the existing entry in place. Its type is replaced from the "type"
						// extra.
						UserAccount.PhoneVerifyInfo verifyInfo = mPhoneNumbers.get ( intent.getIntExtra ( "pos", 0 ) );
						verifyInfo.phoneInfo.phoneNrType = UserAccount.PhoneNumberType.parse ( intent.getIntExtra ( "type", 0 ) );
						String phonenr = intent.getStringExtra ( "nr" );
						
						for ( UserAccount.PhoneVerifyInfo phone : mPhoneNumbers )
						{
							// If another row already holds the new number, the edit is dropped
							// without saving.
							if ( phone.phoneInfo != null && phone.phoneInfo.phoneNr != null && phone.phoneInfo.phoneNr.compareTo ( phonenr ) == 0 && phone != verifyInfo )
								return;
						}
						// Changing the digits resets verification, so the edited number must be
						// verified again before it can become caller id.
						if ( verifyInfo.phoneInfo.phoneNr.compareToIgnoreCase ( phonenr ) != 0 )
						{
							verifyInfo.phoneInfo.phoneNr = phonenr;
							verifyInfo.verified = false;
						}
						
						savePhoneNumbers ( );
						
						// retry=true defers the caller id change if UserControl rejects it now.
						if ( intent.getBooleanExtra ( "use", false ) || mHasBeenRedirected )
							setCallerId ( verifyInfo, true );
	
						updateInformation ( );		
					}
					break;
	    		}
    		}
    		if ( verificationSucess )
    		{
    			if(UserControl.VerificationRequest.ResultCode.parse ( resultcodeid ) != UserControl.VerificationRequest.ResultCode.rcAlreadyVerified) { // Only show a popup to say the number was verified successfully if it was and not an already verified.
    				// The success dialog is shown only during a redirected flow.
    				if(mHasBeenRedirected) {
    					getApp ( ).mUserControl.ShowAlertDialog ( 
	    						getResources ( ).getString ( R.string.PhoneNumbersActivity_ValidationSucces_TitleMessage ), 
	    						getResources ( ).getString ( R.string.PhoneNumbersActivity_ValidationSucces ), 
	    						new UserControl.Alert.Button ( getResources ( ).getString ( R.string.Global_ButtonTextOk ), null ), null
	    				);
    				}							
    			}
    			
    			if ( intent.getStringExtra ( "nr" ) != null && intent.getStringExtra ( "nr" ).compareToIgnoreCase ( "" ) != 0 )
    			{
    				String phonenr = intent.getStringExtra ( "nr" );
    				
    				Boolean add = true;
					for ( UserAccount.PhoneVerifyInfo phone : mPhoneNumbers )
					{
						if ( phone.phoneInfo != null && phone.phoneInfo.phoneNr != null && phone.phoneInfo.phoneNr.compareTo ( phonenr ) == 0 )
						{
							add = false;
							break;
						}
					}	    				
    				// Built as verified. Even when a duplicate prevents adding it, it is still
    				// used as the caller id candidate below.
    				UserAccount.PhoneVerifyInfo verifyInfo =  new UserAccount.PhoneVerifyInfo ( 
    										  new UserAccount.PhoneInfo ( UserAccount.PhoneNumberType.parse ( intent.getIntExtra ( "type", 0  ) ), phonenr ), true );
    				if ( add )
    					mPhoneNumbers.add ( verifyInfo );	
					savePhoneNumbers ( );
					
					if ( intent.getBooleanExtra ( "use", false ) || mHasBeenRedirected )
						setCallerId ( verifyInfo, true );
					updateInformation ( );
				}	    			
    		}
    	}
    }

	/**
	 * This will set the phone numbers to the UserControl. The UserControl, stores it. 
	 */
	private void savePhoneNumbers ( )
	{
		// Collects phoneInfo from every row except the placeholders (null phoneInfo) and the
		// voip-in number, then stores the array through UserControl. If the stored caller id,
		// compared ignoring case, is none of the saved numbers, it is cleared. For example, caller
		// id "123" with the saved list holding only "456" gets cleared. A caller id equal to the
		// voip-in number is likewise not counted as found.
		CLock.getInstance ( ).myLock ( );
		try
		{
			String prefCallerId = getApp ( ).mUserControl.GetCallerId ( );
			boolean foundCallerId = false;
			
			ArrayList<UserAccount.PhoneInfo> pnList = new ArrayList<UserAccount.PhoneInfo> ( );
			for ( UserAccount.PhoneVerifyInfo verifyItem : mPhoneNumbers ) 
			{
				if ( verifyItem.phoneInfo != null && verifyItem.phoneInfo.phoneNrType != UserAccount.PhoneNumberType.VOIPIn )
				{
					pnList.add ( verifyItem.phoneInfo );
					
					if ( prefCallerId != null && prefCallerId.compareToIgnoreCase ( verifyItem.phoneInfo.phoneNr ) == 0 )
						foundCallerId = true;
				}
			}
			// The array is sized exactly to the list, so toArray fills it in place.
			UserAccount.PhoneInfo[] pi = new UserAccount.PhoneInfo [ pnList.size ( ) ];
			pnList.toArray ( pi );
			getApp ( ).mUserControl.SetPhoneNumbers ( pi );
			
			if ( prefCallerId != null && prefCallerId.compareTo ( "" ) != 0 && !foundCallerId )
				getApp ( ).mUserControl.SetCallerId ( "", false );
		}
		finally
		{
			CLock.getInstance ( ).myUnlock ( );
		}		
	}

	/**
	 * Class that describes each row items a bit further.
	 */
	private class PhoneAdapter extends ArrayAdapter<UserAccount.PhoneVerifyInfo> 
	{ 
		/**
		 * m_cContext is used to get the layout inflater. mVerifying hides the verify button on
		 * every row, and mEditing is a snapshot of the activity flag taken when the adapter is
		 * built.
		 */
		Context m_cContext;	
		boolean mVerifying;
		boolean mEditing;
		
		public PhoneAdapter ( Context context, int textViewResourceId, ArrayList<UserAccount.PhoneVerifyInfo> items, boolean verifiying, boolean editing ) 
		{ 
			super ( context, textViewResourceId, items );
			m_cContext = context; 
			mVerifying = verifiying;
			mEditing = editing;
		}

		/**
		 * Row views are recycled, so every branch sets the visibility of each control again rather
		 * than relying on the inflated defaults. Rows are read from mPhoneNumbers directly, which
		 * is the same list the adapter was given. Handlers capture this row's position and entry.
		 */
		@Override
		public View getView ( final int position, View v, ViewGroup parent ) 
		{ 
			if ( v == null ) 
			{
				LayoutInflater vi = (LayoutInflater) m_cContext.getSystemService ( LAYOUT_INFLATER_SERVICE );
				v = vi.inflate(R.layout.phonerow, null); 
			} 
			final UserAccount.PhoneVerifyInfo info = mPhoneNumbers.get ( position ); 
			if ( info != null ) 
			{
				TextView mPhoneType        = (TextView) v.findViewById ( R.id.phone_type );
				TextView mPhoneNumber      = (TextView) v.findViewById ( R.id.phone_number );
				TextView mPhoneVerified    = (TextView) v.findViewById ( R.id.phone_verified );
				ImageView mRadioIcon	   = (ImageView) v.findViewById ( R.id.pr_radio_icon );
				Button mVerifyButton       = (Button) v.findViewById ( R.id.button_verify );
				// Looked up by name at runtime and may be null when the row layout lacks this
				// view, hence the null checks below.
				ImageView mRemoveButton    = (ImageView) v.findViewById ( getResources ( ).getIdentifier ( "callerid_row_imageview_remove", "id", getPackageName ( ) ) );
				RelativeLayout mPhoneLayout= (RelativeLayout) v.findViewById ( R.id.phonerowlayout );
				
				View.OnClickListener onClickRadio = new View.OnClickListener ( ) { 
					@Override
					public void onClick ( View v )
					{
						onClickRadio ( v, position, info ); 
					}
				};
				mRadioIcon.setOnClickListener ( onClickRadio );
				
				// Long clicks on the row itself are not consumed
				View.OnLongClickListener onClickNumberInfoLong = new View.OnLongClickListener ( )
				{
					@Override
					public boolean onLongClick(View arg0) {
						// Returning false leaves the long press unconsumed, so the list's item
						// long-click listener still receives it.
						return false;
					}
				};
				mPhoneLayout.setOnLongClickListener ( onClickNumberInfoLong );
				
				View.OnClickListener onClickVerify = new View.OnClickListener ( ) { 
					@Override
					public void onClick ( View v )
					{
						onClickVerify ( v, position, info ); 
					}
				};
				mVerifyButton.setOnClickListener ( onClickVerify );
				View.OnClickListener onClickRemove = new View.OnClickListener ( ) { 
					@Override
					public void onClick ( View v )
					{
						onClickRemove ( v, position, info ); 
					}
				};
				if ( mRemoveButton != null )
					mRemoveButton.setOnClickListener ( onClickRemove );
				
				
				// Placeholder rows hide number, status and verify controls and show only a label
				// in a larger size.
				if ( info == mAddCallerId )
				{
					mPhoneNumber.setVisibility ( View.GONE );
					mPhoneVerified.setVisibility ( View.GONE );
					mVerifyButton.setVisibility ( View.GONE );
					mPhoneType.setText ( getResources ( ).getString ( R.string.PhoneNumbersActivity_GetViewAddCallerId ) );
					mPhoneType.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, 23 );
					mRadioIcon.setImageResource ( R.drawable.radio_add ); 
					mPhoneLayout.setBackgroundColor ( getResources ( ).getColor ( R.color.caller_id_added_row ) );
					
					if ( mRemoveButton != null )
						mRemoveButton.setVisibility ( View.GONE );
				}
				else if ( info == mNoCallerId )
				{
					mPhoneNumber.setVisibility ( View.GONE );
					mPhoneVerified.setVisibility ( View.GONE );
					mVerifyButton.setVisibility ( View.GONE );
					mPhoneType.setText ( getResources ( ).getString ( R.string.PhoneNumbersActivity_GetViewNoCallerId ) );
					mPhoneType.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, 23 );
					mPhoneLayout.setBackgroundColor ( getResources ( ).getColor ( R.color.caller_id_added_row ) );
					
					// The no-caller-id radio is active exactly when no listed number matched the
					// stored caller id.
					if ( mCallerId == null )
						mRadioIcon.setImageResource ( R.drawable.radio_act);
					else
						mRadioIcon.setImageResource ( R.drawable.radio_pas );
					if ( mRemoveButton != null )
						mRemoveButton.setVisibility ( View.GONE );
				}
				else
				{
					// The size is reset to 14 because a recycled view may have been a placeholder
					// row set to 23.
					mPhoneType.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, 14 );
					mPhoneNumber.setVisibility ( View.VISIBLE );
					mPhoneType.setText( "" + info.phoneInfo.phoneNrType.toString ( ) );
					mPhoneNumber.setText( info.phoneInfo.phoneNr );
					if ( info.verified )
					{
						mVerifyButton.setVisibility ( View.GONE );
						mPhoneVerified.setVisibility ( View.VISIBLE );
						if ( info == mCallerId )
							mRadioIcon.setImageResource ( R.drawable.radio_act);
						else
							mRadioIcon.setImageResource ( R.drawable.radio_pas );
					}
					else
					{
						mVerifyButton.setVisibility ( View.VISIBLE );
						mPhoneVerified.setVisibility ( View.GONE );
						// Unverified numbers get a disabled radio and a verify button instead of
						// the verified label.
						mRadioIcon.setImageResource ( R.drawable.radio_dis );
					}
					// Edit mode overrides the verified/unverified controls with the remove icon.
					if ( mEditing )
					{
						mVerifyButton.setVisibility ( View.GONE );
						mPhoneVerified.setVisibility ( View.GONE );
						if ( mRemoveButton != null )
							mRemoveButton.setVisibility ( View.VISIBLE );
					}
					else
					{
						if ( mRemoveButton != null )
							mRemoveButton.setVisibility ( View.GONE );
					}
					
					// The voip-in number never shows verify controls, since it is always listed as
					// verified.
					if ( info.phoneInfo.phoneNrType == UserAccount.PhoneNumberType.VOIPIn  )
					{
						mPhoneVerified.setVisibility ( View.GONE );
						mVerifyButton.setVisibility ( View.GONE );					
					}
				}
				if ( mVerifying )	
				{
					mVerifyButton.setVisibility ( View.GONE );
				}			
			} 
			return v; 
		} 
	}	
}
