/*
 * Drives the settings screen: it switches between a login form and a logged-in account view,
 * rebuilds the settings list from permission checks, and shows a logging-in overlay with a
 * frame-by-frame loader animation. update() is the central refresh; it runs from onResume and from
 * the balance, user-state and buy-credit broadcasts, reads the user state, balance and pending
 * buy-credit request while holding the CLock lock, and sets visibility, title bar, list entries
 * and dialogs from them. A login press goes through checkUserAccountChanged into sign-in and sets
 * mUserIsTryingToLogin; a later update() calls checkTryingToLogIn, which reports the outcome once
 * a final state arrives. The loader animation is a self-reposting Runnable on mLoaderHandler, and
 * child screens open inside the parent activity, so getParent() must be a TabGroupActivity.
 */
package com.zaldebex.com;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.AdvertisingAdapter;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;

public class SettingsActivity extends MobileApplicationActivity
{
	/**
	 * Sentinel entries appended to the local access number list; setLocalAccessId tells them apart
	 * from real numbers by reference identity with these constants, not by content.
	 */
	private static final String NotListed = "Not listed";
	private static final String ClearCurrentID = "Clear current";

	/**
	 * The last username and password put into or submitted from the form; checkUserAccountChanged
	 * compares the edited fields with them to decide whether the account must be re-registered
	 * before signing in.
	 */
	private String sLastUsername = "";
	private String sLastPassword = "";
	
	/**
	 * Request code matched in onActivityResult; only results carrying this code are acted on
	 * there.
	 */
	private final int REQUEST_CALLER_ID = 1;
	
	public static SettingsActivity instance;

	private String txtTwitter;
	private String txtFaceBook;
	private String mobileVoipUrl;
	private String mobileVoipSite;
	private String appName;

	/**
	 * Set when the user dismisses the overlay with its close button; while it is true, onResume
	 * skips update(), and update() sets it back to false once the state reaches LoggedOn or
	 * LoggedOff.
	 */
	private Boolean mOverlayClosedByUser = false;

	/**
	 * Non-null only while showBuyCreditProgress has a dialog open; clearBuyCreditProgress and the
	 * dialog's cancel listener both reset it to null, so at most one progress dialog exists at a
	 * time.
	 */
	private ProgressDialog progressBarBuyCredit;
	//Button Layout buttons
	private TextView textViewCallerId;
	private Button mButtonLogin;
	private EditText mEditTextUserName;
	private EditText mEditTextPassword;
	private TextView mTextViewCurrentUser;
	private Button mButtonBuyCredit;
	
	
	//Start of logonprocess
	private RelativeLayout mLayoutLoggingInOverlay;
	private Button mOverlayDiagnoseButton;
	private Button mOverlayFeedbackButton;
	private Button mOverlayCloseButton;
	
	private LinearLayout mLayoutLoggedIn;
	private LinearLayout mLayoutLogin;

	private ListView mListView;

	private ImageView mImageViewLargeLogo;

	private TextView mTextViewCurrentLabel;
	private TextView mTextViewCredits;
	private TextView mTextViewCurrentUser_description;
	private TextView mTextViewCurrentLabel_description;

	
	
	
	//overlay
	private TextView mTextViewLoggingInText;
	private ImageView mLoaderView;
	
	/**
	 * Index into mLoaderImages of the frame currently shown; drawNext advances it and wraps it to
	 * 0.
	 */
	private int mCurrentLoaderImage = 0;
	/**
	 * Highest frame index drawNext reaches before wrapping: 16 cycles through all 17 entries
	 * (0..16), and the value 9 set in onCreate for one app name cycles through the first 10.
	 */
	private int mLoaderImageMaxCount=16;
	private int[] mLoaderImages = new int[17];
	private Handler mLoaderHandler = new Handler();
	/**
	 * Holds the queued frame-advance Runnable, and is null when none is queued; updatePending
	 * tests exactly this, and updateLater uses it to avoid queuing a second Runnable.
	 */
	private Runnable mProgressDraw = null;
	
	private boolean mPauzed;
	
	/**
	 * True from a successful StartSignIn until checkTryingToLogIn sees LoggedOn, LoggedOnFailed or
	 * NoInternet; while true, update() and UpdateListView keep the login form and its list rather
	 * than the account view.
	 */
	private boolean mUserIsTryingToLogin;

	/**
	 * Recomputed on each update(): false for LoggedOn, LoggedOnFailed and NoInternet and true for
	 * every other state, so transitional states also keep the login form in place.
	 */
	private boolean vccbLoggingIn;
	
	/**
	 * Last dot-separated segment of the package name, set in onCreate; several branches compare it
	 * case-insensitively with fixed app names to pick images, URLs and title bar icons.
	 */
	private String mAppName;

	//Title bar logout button handler
	private TabControl.TitleBarHandler mLogOutHandler = new TabControl.TitleBarHandler() {
		@Override
		public boolean onClicked() {
			if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LogOut))
			{
				getApp().mUserControl.SignOut();
		
				mEditTextPassword.setText("");
						
			}

			return false;
		}
	};

	private TabControl.TitleBarHandler mDummyHandler = new TabControl.TitleBarHandler() {
		@Override
		public boolean onClicked() {
			return false;
		}
	};

	public SettingsActivity() {
    	super(R.menu.menu_settings_activity, true);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.Trace(this, "onCreate - Start");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_settings);
		
		appName = getString(R.string.app_name);
		mobileVoipSite = "www." + appName + ".com/";
		mobileVoipUrl = "http://" + mobileVoipSite;
		txtTwitter = getResources().getString(R.string.twitter_Message) + mobileVoipSite;
		txtFaceBook = getResources().getString(R.string.facebook_Message) + mobileVoipSite;
		
		// Splitting on the escaped dot takes the last segment, so a package name a.b.c gives "c";
		// a name with no dot gives the whole name.
		String str = this.getApplicationContext().getPackageName();
		String[] strArr = str.split("\\.");
		mAppName = strArr[strArr.length - 1];

		//Linearlayout logged in
		mLayoutLogin = (LinearLayout)findViewById(R.id.LinearLayoutLogin);
		mLayoutLoggedIn = (LinearLayout)findViewById(R.id.LinearLayoutLoggedIn);
		
		//Layout logged out / logging in buttons
		mOverlayDiagnoseButton = (Button)findViewById(R.id.LayoutSettings_Diagnose);
		mOverlayFeedbackButton = (Button)findViewById(R.id.LayoutSettings_Feedback);
		mOverlayCloseButton = (Button)findViewById(R.id.LayoutSettings_Close);
		//Button Layout buttons
		mEditTextPassword = (EditText)findViewById(R.id.EditTextSettingsPassword);
		mButtonLogin = (Button)findViewById(R.id.ButtonSettingsLogin);
		mTextViewCurrentUser = (TextView)findViewById(R.id.TextViewSettingsCurrentUser);
		mTextViewCurrentLabel = (TextView)findViewById(R.id.TextViewSettingsCurrentLabel);
		mButtonBuyCredit = (Button)findViewById(R.id.ButtonSettingsBuyCredit);
		mEditTextUserName = (EditText)findViewById(R.id.EditTextSettingsName);
		
		//Overlays
		mLayoutLoggingInOverlay = (RelativeLayout)findViewById(R.id.LoggingInOverlay);
		mTextViewLoggingInText = (TextView)findViewById(R.id.LoggingInText);
		
		//Optional views, looked up by name since not every layout has them
		this.mTextViewCredits = (TextView) findViewById(this.getResources().getIdentifier("TextViewSettingsCredits", "id", getPackageName()));
		// For a missing view name getIdentifier yields 0 and no view is found, so these four
		// fields may be null; every later use checks them for null first.
		this.mTextViewCurrentUser_description = (TextView) findViewById(this.getResources().getIdentifier("TextViewSettingsCurrentUser_description", "id", getPackageName()));
		this.mTextViewCurrentLabel_description = (TextView) findViewById(this.getResources().getIdentifier("TextViewSettingsCurrentLabel_description", "id", getPackageName()));
		this.mImageViewLargeLogo = (ImageView) findViewById(this.getResources().getIdentifier("SettingsLargeLogo", "id", getPackageName()));
		
		mListView = (ListView) findViewById(R.id.ListViewSettings);
		
		// Builds the first list now; at this point mUserIsTryingToLogin and vccbLoggingIn are both
		// still false, so which entries appear depends only on whether the user must provide
		// credentials.
		UpdateListView();
		
		mOverlayDiagnoseButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The diagnose test receives the proximity sensor description before the
						// diagnose screen opens inside the parent tab group.
						getApp().mTestControl.StartTest(getProximitySensorInfo());
						Intent intent = new Intent(getParent(), DiagnoseActivity.class);
						((TabGroupActivity)getParent()).startChildActivity("DiagnoseActivity", intent);
					}
				});

		
		mOverlayFeedbackButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(getParent(), FeedbackActivity.class);
						((TabGroupActivity)getParent()).startChildActivity("FeedbackActivity", intent);
					}
				});
		
		mOverlayCloseButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{	
						// Stops the loader animation and leaves it on the wrap-around frame; with
						// the flag set, onResume will not call update() again until a later
						// update() sees LoggedOn or LoggedOff.
						clearUpdate();
						
						mOverlayClosedByUser = true;
						mLayoutLoggingInOverlay.setVisibility(View.GONE);
						
					}
				});
		
		
		// A click listener makes the overlay clickable, so taps on it are consumed and do not
		// reach the login form underneath.
		mLayoutLoggingInOverlay.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Do nothing
					}
				});
		


    	mButtonLogin.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// All login handling, including the permission check and the connectivity
						// check on refusal, happens in checkUserAccountChanged.
						checkUserAccountChanged();
					}
				});
    	
    	mButtonBuyCredit.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// StartBuyCredit runs under the CLock lock, which update() and the
						// progress dialog's cancel listener also hold while they read or cancel
						// the buy-credit request; the finally block releases the lock even if the
						// call throws.
						if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.BuyCredit))
						{
							CLock.getInstance().myLock();
							try
							{
								getApp().mUserControl.StartBuyCredit();
							}
							finally
							{
								CLock.getInstance().myUnlock();
							}
						}
					}
				});

    	mEditTextPassword.setOnFocusChangeListener(
				new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Focusing either field empties the password, so the password submitted is
						// what the user types rather than the text updateUserAccount put in the
						// field; losing focus hides the soft keyboard for that field.
						if(hasFocus == true) {			
							//  erase pwd lbl
							mEditTextPassword.setText("");
						} 
						else {
			    		    InputMethodManager imm = (InputMethodManager)getSystemService(
			    		        Context.INPUT_METHOD_SERVICE);
			    		    imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);
						}
					} });

    	mEditTextUserName.setOnFocusChangeListener( new View.OnFocusChangeListener() {
    		@Override
    		public void onFocusChange(View v, boolean hasFocus) {
    			if(hasFocus == true) {
    				mEditTextPassword.setText("");
    			}
    			else {
    				InputMethodManager imm = (InputMethodManager) getSystemService(
    						Context.INPUT_METHOD_SERVICE);
    				imm.hideSoftInputFromWindow(mEditTextUserName.getWindowToken(), 0);
    			}
    		}
    	});

    	mEditTextUserName.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			// Any edit to the username clears the password, so a stored password is never sent
    			// with a different name; the emptiness check avoids calling setText on an already
    			// empty field.
    			if(mEditTextPassword.getText().toString().contentEquals("") == false)
    				mEditTextPassword.setText("");
    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    		@Override
    		public void afterTextChanged(Editable s) { }
    	});
		
		// Seventeen frames fill indexes 0 to 16; drawCurrentImage indexes this array directly, so
		// mLoaderImageMaxCount must never exceed 16.
		mLoaderImages[0] = R.drawable.loader_frame_1;
		mLoaderImages[1] = R.drawable.loader_frame_2;
		mLoaderImages[2] = R.drawable.loader_frame_3;
		mLoaderImages[3] = R.drawable.loader_frame_4;
		mLoaderImages[4] = R.drawable.loader_frame_5;
		mLoaderImages[5] = R.drawable.loader_frame_6;
		mLoaderImages[6] = R.drawable.loader_frame_7;
		mLoaderImages[7] = R.drawable.loader_frame_8;
		mLoaderImages[8] = R.drawable.loader_frame_9;
		mLoaderImages[9] = R.drawable.loader_frame_10;
		mLoaderImages[10] = R.drawable.loader_frame_11;
		mLoaderImages[11] = R.drawable.loader_frame_12;
		mLoaderImages[12] = R.drawable.loader_frame_13;
		mLoaderImages[13] = R.drawable.loader_frame_14;
		mLoaderImages[14] = R.drawable.loader_frame_15;
		mLoaderImages[15] = R.drawable.loader_frame_16;
		mLoaderImages[16] = R.drawable.loader_frame_17;
		
		mLoaderView = (ImageView)this.findViewById(R.id.LoggingInLoader);
		
		// For this one app name the animation wraps after index 9, using frames 0..9 only.
		if(mAppName.equalsIgnoreCase("mobicalls")) {
			mLoaderImageMaxCount = 9;
		}
		
		mCurrentLoaderImage = 0;
		// Shows frame 0 at once, so the overlay has an image before any animation Runnable has
		// run.
		drawCurrentImage();
		
		// Redirection target used by the "add now" dialogs; if the user may manage caller ids, the
		// phone numbers screen opens in the tab group with any bundle passed on as extras.
		addRedirectionListener("com.zaldebex.com.REDIRECT.CALLER_ID", new OnRedirectListener()
		{
			@Override
			public void onRedirect(Bundle bundle)
			{
				Debug.Trace(this, "redirectionlistener - REDIRECT_TO_CALLER_ID");

				if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.ManageCallerId))
				{
					Intent intent = new Intent(getParent(), PhoneNumbersActivity.class);
					if (bundle != null) {
						intent.putExtras(bundle);
					}
					((TabGroupActivity)getParent()).startChildActivity("PhoneNumbersActivity", intent);
				}
			}
		});
		Debug.Trace(this, "onCreate - Einde");
	}

	/**
	 * Two-button confirmation: the clear button resets the default local access number to null and
	 * shows a long toast, while the keep button has no listener and only closes the dialog.
	 */
	private void showClearLocalAccessIdDialog(String text)
	{
		getApp().mUserControl.ShowAlertDialog(getResources().getString(R.string.SettingsActivity_ShowAlertDialogClearTitle),
											  text,
											  new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextClear), new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														getApp().mCommunicationControl.SetDefaultLocalAccessNumber(null);
														getApp().mUserControl.PopupToast(getResources().getString(R.string.SettingsActivity_ShowAlertDialogCleared), Toast.LENGTH_LONG);
													}
												}),
											  new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextNoKeepIt), null));
	}
	
	/**
	 * Picks a dialog from two facts: whether any local access numbers exist and whether a default
	 * is already set. No numbers and no default offers a redirect to add a caller id; no numbers
	 * with a default offers to clear it; numbers present gets the picker, preceded by a change
	 * confirmation when a default exists.
	 */
	private void setDefaultLocalAccessId()
	{
		final ArrayList<String> possibleNumbers = getApp().mUserControl.GetLocalAccessPhoneNumbers();
		
		final String currentDefault = getApp().mCommunicationControl.GetDefaultLocalAccessNumber();
		
		final String missingPhoneNumberMessage = getResources().getString(R.string.SettingsActivity_SetDefaultLocalAccessIdMissingNumberMessage);
		
		// The list returned is changed in place below by adding the sentinel entries, so the
		// picker shows the real numbers followed by NotListed and, when a default exists,
		// ClearCurrentID.
		if (possibleNumbers==null||possibleNumbers.size()==0)
		{
			if (currentDefault==null||currentDefault.contentEquals(""))
			{
				getApp().mUserControl.ShowAlertDialog(getResources().getString(R.string.Global_DialogTitleHint), missingPhoneNumberMessage, 
													  new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextAddNow), new DialogInterface.OnClickListener()
																{
																	@Override
																	public void onClick(DialogInterface dialog, int which)
																	{
																		// The redirection goes to the caller id screen and
																		// pushes the settings redirect, which by its name
																		// leads back to this screen afterwards.
																		TabControl.RedirectionRequest request = getApp().mTabControl.CreateRedirection("com.zaldebex.com.REDIRECT.CALLER_ID", null);
																		request.Push("com.zaldebex.com.REDIRECT.SETTINGS", null);
																		getApp().mTabControl.RequestRedirection(request);
																	}
																}),
													  new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextLater), null));
			}
			else
			{
				showClearLocalAccessIdDialog(String.format(getResources().getString(R.string.SettingsActivity_ShowAlertDialogClearMessage), currentDefault));
			}
		}
		else
		{
			// Add special item to select a new number
			possibleNumbers.add(NotListed);
			
			// With no current default there is nothing to clear, so the picker opens directly with
			// only the NotListed sentinel appended.
			if (currentDefault==null||currentDefault.contentEquals(""))
			{
				setLocalAccessId(possibleNumbers, missingPhoneNumberMessage,currentDefault);
			}	
			else
			{
				// add special item to clear the current local access number
				possibleNumbers.add(ClearCurrentID);
				
				getApp().mUserControl.ShowAlertDialog(getResources().getString(R.string.SettingsActivity_ShowAlertDialogChangeTitle), 
													  String.format(getResources().getString(R.string.SettingsActivity_ShowAlertDialogChangeMessage), currentDefault),
													  new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextYes), new DialogInterface.OnClickListener()
														{
															@Override
															public void onClick(DialogInterface dialog,int which)
															{
																setLocalAccessId(possibleNumbers, missingPhoneNumberMessage,currentDefault);
															}
														}),
													  new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextNoKeepIt), null));		
			}
		}		
	}

	/**
	 * Shows a picker built from possibleNumbers; a tap on a real number stores it as the default,
	 * while the two sentinels lead to the clear dialog or to the caller id redirect.
	 * currentDefault is only used to fill the clear dialog's message.
	 */
	private void setLocalAccessId(final ArrayList<String> possibleNumbers,
			final String missingPhoneNumberMessage, final String currentDefault) {
		// Copying to an array fixes the order, so the which index passed to onClick maps straight
		// to the item the user tapped.
		final String[] numbers = new String[possibleNumbers.size()];
		possibleNumbers.toArray(numbers);

		AlertDialog.Builder builder = new AlertDialog.Builder( getParent() );
		builder.setTitle(getResources().getString(R.string.SettingsActivity_setLocalAccessIdDialogTitle));
		builder.setItems(numbers, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	
		    	String selected = numbers[which];
		    	
		    	// The special items are the constant instances added to the list, so a reference compare suffices
		    	if (selected == ClearCurrentID)
		    	{
		    		showClearLocalAccessIdDialog(String.format(getResources().getString(R.string.SettingsActivity_setLocalAccessIdDialogMessage), currentDefault));
		    	}
		    	else if (selected == NotListed)
		    	{								    			
		    		getApp().mUserControl.ShowAlertDialog(getResources().getString(R.string.Global_DialogTitleHint), missingPhoneNumberMessage, 
		    											  new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextAddNow), new DialogInterface.OnClickListener()
															{
																@Override
																public void onClick(DialogInterface dialog, int which)
																{
																	TabControl.RedirectionRequest request = getApp().mTabControl.CreateRedirection("com.zaldebex.com.REDIRECT.CALLER_ID", null);
																	request.Push("com.zaldebex.com.REDIRECT.SETTINGS", null);
																	getApp().mTabControl.RequestRedirection(request);
																}
															}),
		    											  new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextLater), null));
		    	}
		    	else
		    	{
		    		// Any entry that is neither sentinel is a real number and becomes the default,
		    		// confirmed with a short toast.
		    		getApp().mCommunicationControl.SetDefaultLocalAccessNumber(selected);
		    		getApp().mUserControl.PopupToast(getResources().getString(R.string.SettingsActivity_setLocalAccessIdDialogThankYou), Toast.LENGTH_SHORT);
		    	}
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void UpdateBalanceInfo( String sBalanceInfo ) {
		Debug.Trace(this, "UpdateBalanceInfo - sBalanceInfo=%s",sBalanceInfo);
	}
	
	public void UserStateChanged( IUserAccount.UserState eUserState ) {

		switch( eUserState ) {
			default:
				break;
		}
	}
	
	/**
	 * Central refresh, called on resume and on each handled broadcast while visible. It first
	 * settles login tracking, then the overlay and its buttons and text, then the list and which
	 * layout shows, and finally the buy-credit flow; it holds the CLock lock throughout and
	 * releases it in finally.
	 */
	private void update()
	{
		CLock.getInstance().myLock();
		try
		{
			// Update current account
			IUserAccount.UserAccountInfo userAccountInfo = getRunningApp().mUserControl.GetCurrentAccountInfo();
			
			IUserAccount.UserState userState = getApp().mUserControl.GetCurrentUserState();
			
			UserControl.BuyCreditRequest buyCreditRequest = getApp().mUserControl.GetBuyCredit();
			
			// Reset here and set again just below, so it reflects only the state read in this
			// call.
			vccbLoggingIn = false;
	
			switch (userState) {
			case LoggedOn:
			case LoggedOnFailed:
			case NoInternet:
				// Only final states are passed on, so a pending login is resolved on LoggedOn,
				// LoggedOnFailed or NoInternet and left pending through the transitional states.
				checkTryingToLogIn(userState);
				break;
			default:
				vccbLoggingIn = true;
				break;
			}
	
			// LoggedOn and LoggedOff clear the user's close flag and then fall through, without
			// break, into the LoggedOnFailed case, so all three hide the overlay and stop the
			// animation. The transitional states show the overlay and advance one frame, and
			// drawNextUpdateLater queues at most one follow-up Runnable.
			switch (userState) {
			case LoggedOn:
			case LoggedOff:
				mOverlayClosedByUser = false;
			case LoggedOnFailed:	
				mLayoutLoggingInOverlay.setVisibility(View.GONE);
				clearUpdate();
				break;
			case NoInternet:
			case Connecting:
			case Disconnected:
			case LoggingOn:
			case LogonRequest:
			case ReadyCalibrating:
			case StartCalibrating:
				mLayoutLoggingInOverlay.setVisibility(View.VISIBLE);
				drawNextUpdateLater();	
				break;
			
			default:
				break;
			}
	
			// The diagnose, feedback and close buttons appear only when there is no internet, the
			// one overlay state in which the user can act; every other state hides them.
			if(userState == IUserAccount.UserState.NoInternet) {
				mOverlayDiagnoseButton.setVisibility(View.VISIBLE);
				mOverlayFeedbackButton.setVisibility(View.VISIBLE);
				mOverlayCloseButton.setVisibility(View.VISIBLE);
			}
			else {
				mOverlayDiagnoseButton.setVisibility(View.GONE);
				mOverlayFeedbackButton.setVisibility(View.GONE);
				mOverlayCloseButton.setVisibility(View.GONE);
			}
	
			switch (userState) {
			case NoInternet:
				mTextViewLoggingInText.setText(getResources().getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet));
				// NoInternet stops the animation even though the overlay stays visible, so the
				// overlay keeps one still frame beside its buttons.
				clearUpdate();
				break;
			case Connecting:
				mTextViewLoggingInText.setText(getResources().getString(R.string.SettingsActivity_UpdateLoggingInTextConnecting));
				break;
			case Disconnected:
				mTextViewLoggingInText.setText(getResources().getString(R.string.SettingsActivity_UpdateLoggingInTextDisconnected));
				break;
			case LoggingOn:
				mTextViewLoggingInText.setText(getResources().getString(R.string.SettingsActivity_UpdateLoggingInTextLogging));
				break;
					
			default:
				break;
			}
			
			// The list is rebuilt after the login flags have been updated above, so it uses the
			// same logged-in test as the layout switch below.
			UpdateListView();
	
			// If the user is logged in, show the account details instead of the login fields
			if (getApp().mUserControl.UserShouldProvideCredentials() == false 
					&& !mUserIsTryingToLogin 
					&& !vccbLoggingIn) 
			{
				// Both soft keyboards are hidden before the login form is removed, so no keyboard
				// stays open over the account view.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(mEditTextUserName.getWindowToken(), 0);
				
				// Disable login
				mLayoutLoggedIn.setVisibility(View.VISIBLE);
				mLayoutLogin.setVisibility(View.GONE);
				if (mImageViewLargeLogo != null) {
					mImageViewLargeLogo.setVisibility(View.GONE);
				}
				
				// The buy credit button in the account view follows the buy_credit permission,
				// separate from the list entry's show_buycredistsinlist permission.
				if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.buy_credit)) {
					mButtonBuyCredit.setVisibility(View.VISIBLE);
				} else {
					mButtonBuyCredit.setVisibility(View.GONE);
				}
				// When logout is offered in the list, the title bar shows no icon and no handler;
				// otherwise it shows the logout icon with mLogOutHandler and the current balance.
				if( getApp().mPermissionControl.isAllowed(
						PermissionControl.Permission.show_logoutinlist)) {
					getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled,null,"",null);
				} else {
					getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.LogOut, TabControl.BarElementState.Enabled, mLogOutHandler,getApp().mUserControl.GetUserBalance());
				} 
				
				if (mTextViewCredits != null) {
					mTextViewCredits.setText (
							getApp().mUserControl.GetUserBalance().FormatedUserBalance);
					// Red marks a balance the user control flags as too low; otherwise the color
					// resource is used, so a later update after a top-up turns it back.
					if(getApp().mUserControl.GetUserBalance().BalanceTooLow) {
						mTextViewCredits.setTextColor(Color.RED);
					}
					else {
						mTextViewCredits.setTextColor(getResources().getColor(R.color.credit_default));
					}
				}
	
				// The user and label lines change only when a non-empty username is known;
				// otherwise they keep whatever text they had before.
				if (userAccountInfo != null
						&& userAccountInfo.sUserName != null
						&& userAccountInfo.sUserName.compareToIgnoreCase("") != 0) { 
					if (mTextViewCurrentUser_description != null){
						// With a separate description view, the "%s" marker is removed from the
						// format string and the name goes into its own view; for example a string
						// "User %s" would give the description "User " and the bare name beside
						// it.
						mTextViewCurrentUser_description.setText(
								getResources().getString(R.string.SettingsActivity_UpdateDisplayCurrentUser).replace("%s", ""));
						mTextViewCurrentUser.setText(userAccountInfo.sUserName);
					} else {
						mTextViewCurrentUser.setText(String.format(getResources().getString( R.string.SettingsActivity_UpdateDisplayCurrentUser), userAccountInfo.sUserName));
					}
					String label = getApp().mUserControl.getLabelName();
					// The label line is empty when there is no label or for one particular label
					// value; otherwise it shows the label, split over two views when the
					// description view exists.
					if ( label != null && !label.contentEquals("BestVoipReselling")) {
						if (mTextViewCurrentLabel_description != null) {
							mTextViewCurrentLabel_description.setText(String.format(getResources().getString( R.string.SettingsActivity_UpdateDisplayCurrentLabel), ": "));
							mTextViewCurrentLabel.setText(label);
						} else {
							mTextViewCurrentLabel.setText(String.format(getResources().getString( R.string.SettingsActivity_UpdateDisplayCurrentLabel), label));
						}
					} else {
						mTextViewCurrentLabel.setText("");
					}
				}
			}
			else {
				// Enable login
				mLayoutLogin.setVisibility(View.VISIBLE);
				// The large logo appears only with the login form; the soft keyboard receiver
				// hides it again while the keyboard is shown.
				if (mImageViewLargeLogo != null) {
					mImageViewLargeLogo.setVisibility(View.VISIBLE);
				}
				mLayoutLoggedIn.setVisibility(View.GONE);
				// Show correct logout button regarding to the app			
				if (mAppName.equalsIgnoreCase("mobicalls")) {
					// For this app name the title bar has no icon; for others the logout icon
					// stays visible but disabled, since there is no session to end.
					getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled, null, "", null);
				} else {
					getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.LogOut, TabControl.BarElementState.Disabled,null,"",null);
				}
				
				// Refills the form from the stored account; see updateUserAccount for how the
				// password field is filled.
				if(userAccountInfo!=null) {
					updateUserAccount( userAccountInfo.sUserName, userAccountInfo.sPassword );
				}
			}
	
			// The buy-credit flow goes on only while logged on; in every other state any live
			// request is cancelled and its progress dialog closed.
			if (userState == IUserAccount.UserState.LoggedOn) {
				if (buyCreditRequest != null) {
					// While the request is busy the progress dialog is shown;
					// showBuyCreditProgress does nothing if one is already open, so repeated
					// updates do not stack dialogs.
					if (buyCreditRequest.IsBusy()) {
						showBuyCreditProgress(
								getResources().getString(
										R.string.SettingsActivity_BuyCreditProgressTitle),
								getResources().getString(
										R.string.SettingsActivity_BuyCreditProgressMessage));
					} else {
						clearBuyCreditProgress();
	
						if (buyCreditRequest.ShouldSelectInAppProduct()) {
							((TabGroupActivity) getParent())
									.startChildActivity(
											"InAppPurchaseActivity",
											new Intent(getParent(),
													InAppPurchaseActivity.class));
						} else {
							// Results are announced once: SetUserNotified below marks the request,
							// so later updates skip this block for it, and cancelled requests are
							// never announced.
							if (!buyCreditRequest.IsCancelled()
									&& !buyCreditRequest.WasUserNotified()) {
								if (buyCreditRequest.ShouldOpenWebsite()) {

									getApp().mUserControl.OpenWebsite();
								} else {
									String title = null;
									String message = null;
	
									final String ok = getResources()
											.getString(
													R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);
									final String cancel = getResources()
											.getString(
													R.string.SettingsActivity_BuyCreditRequest_Alert_Cancel);
	
									// Error and PurchaseFailed set a title and use the request's
									// reason as the message; PurchaseOk shows its own notice with
									// only an OK button and leaves title null, so the website
									// dialog below is skipped; other states show nothing.
									switch (buyCreditRequest.GetState()) {
									case Error:
										title = getResources()
												.getString(
														R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Error);
										message = buyCreditRequest.GetReason();
										break;
	
									case PurchaseFailed:
										title = getResources()
												.getString(
														R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Failure);
										message = buyCreditRequest.GetReason();
										break;
	
									case PurchaseOk:
										getApp().mUserControl
												.ShowAlertDialog(
														getResources()
																.getString(
																		R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Notification),
														getResources()
																.getString(
																		R.string.SettingsActivity_BuyCreditRequest_Alert_Message_Notification),
														new UserControl.Alert.Button(ok, null),
														null);
										break;

									default:
										break;
									}
	
									if (title != null) {
										// Adds the website hint to the reason, for example "Card
										// declined" becomes "Card declined" plus a space and the
										// hint; a null reason yields the text "null" before the
										// hint.
										message += " "
												+ getResources()
														.getString(
																R.string.SettingsActivity_BuyCreditRequest_Alert_Message_Website);
	
										getApp().mUserControl
												.ShowAlertDialog(
														title,
														message,
														new UserControl.Alert.Button(
																ok,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		getApp().mUserControl
																				.OpenWebsite();
																	}
																}),
														new UserControl.Alert.Button(cancel,
																null));
									}
	
								}
								// Reached for the website branch and for all three result states,
								// including states that showed no dialog.
								buyCreditRequest.SetUserNotified();
							}
						}
					}
				}
			}
			else
			{
				if (buyCreditRequest != null && !buyCreditRequest.IsCancelled())
				{
					buyCreditRequest.Cancel();
				}
	
				clearBuyCreditProgress();
			}
		}
		finally
		{
			// Released in finally, so an exception anywhere in update() cannot leave the CLock
			// lock held.
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Stores the username as the last one seen and puts it in the form. The password itself is
	 * never written to the field: if both values are non-empty, the field and sLastPassword get
	 * the same fixed string, otherwise both are emptied. An unedited field therefore matches
	 * sLastPassword, and checkUserAccountChanged takes the path that signs in without
	 * re-registering the account.
	 */
	public void updateUserAccount( String sUsername, String sPassword ) {
		
		// Set default values
		sLastUsername = sUsername;
		if( sUsername   == null || sUsername.compareTo("")==0 ||
			sPassword   == null || sPassword.compareTo("")==0 ) {
			sLastPassword = "";
		} else {
			sLastPassword = "1234";
		}
		
		mEditTextUserName.setText( sUsername );
		mEditTextPassword.setText( sLastPassword );
	}
	
	/**
	 * Starts the animation and shows the overlay only on the first call of a login attempt;
	 * further calls while an attempt is pending change nothing.
	 */
	private void setUserTryingToLogin() {
		if(mUserIsTryingToLogin == false) {	
		
			drawNextUpdateLater();
			mLayoutLoggingInOverlay.setVisibility(View.VISIBLE);	
			mUserIsTryingToLogin = true;
		}
	}
	
	/**
	 * Does nothing unless a login started from this screen is pending; on a final state it reports
	 * the result, ends the attempt and stops the animation, and a success also moves to the call
	 * tab.
	 */
	private void checkTryingToLogIn(IUserAccount.UserState aUserState) {
		if(mUserIsTryingToLogin == true) {
			switch(aUserState) {
			case LoggedOn:
				reportLoginResult(true, "");
				mUserIsTryingToLogin = false;
				clearUpdate();
				getApp().mTabControl.TryToSwitchToTab(TabControl.ETab.MV_Call);
				break;
			case LoggedOnFailed:
				reportLoginResult(false, getResources().getString(R.string.SettingsActivity_UpdatereportLoginResultFailed));
				mUserIsTryingToLogin = false;
				clearUpdate();
				break;
			case NoInternet:
				reportLoginResult(false, getResources().getString(R.string.SettingsActivity_UpdatereportLoginResultNoInternet));
				mUserIsTryingToLogin = false;
				clearUpdate();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Success shows a toast; failure shows a single-button alert built on the parent activity,
	 * with sReason as its message. The return value is always true.
	 */
	public boolean reportLoginResult( boolean bUserAccountWasCorrect, String sReason ) {
		
		if( bUserAccountWasCorrect ) {	
			Toast.makeText(this, getResources().getString(R.string.SettingsActivity_UpdatereportLoginResultSuccess), 4000).show();			
		}
		else {
			AlertDialog.Builder adb = new AlertDialog.Builder(getParent());
	        adb.setTitle(getResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle));
	        adb.setMessage(sReason);
	        adb.setPositiveButton(getResources().getString(R.string.Global_ButtonTextOk), null );
	        adb.show();
		}
		
		return true;
	}
	
	/**
	 * Reads and cleans both fields and signs in only when both are non-empty after cleaning.
	 * Changed credentials are first registered with SetChangedUserAccount, and sign-in starts only
	 * if that returns true; unchanged credentials sign in directly. A StartSignIn result of 0
	 * marks the attempt as pending. Without login permission, only a connectivity check runs.
	 */
	private void checkUserAccountChanged()
	{
		if(getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LogIn))
		{
			String sCurrentUsername = mEditTextUserName.getText().toString();
			String sCurrentPassword = mEditTextPassword.getText().toString();

			// Newlines and tabs are removed and surrounding spaces trimmed, so " alice\n" becomes
			// "alice" and a field holding only whitespace counts as empty.
			sCurrentUsername = sCurrentUsername.replaceAll( "\n", "" );
			sCurrentUsername = sCurrentUsername.replaceAll( "\t", "" ).trim();
			sCurrentPassword = sCurrentPassword.replaceAll( "\n", "" ).replaceAll("\t", "" ).trim();

			if( sCurrentUsername != null && !sCurrentUsername.equalsIgnoreCase("") &&
				sCurrentPassword != null && !sCurrentPassword.equalsIgnoreCase("") )
			{
				// Usernames are compared ignoring case but passwords exactly, so "Alice" after
				// "alice" with the same password counts as unchanged, while any change in password
				// case counts as changed.
				if ((sLastUsername != null && !sLastUsername.equalsIgnoreCase(sCurrentUsername))
					|| (sLastPassword != null && sLastPassword.compareTo(sCurrentPassword) != 0 )) 
				{
					sLastUsername = sCurrentUsername;
					sLastPassword = sCurrentPassword;
	
					// The literal empty strings and -1 values fill the remaining account fields;
					// their meaning belongs to SetChangedUserAccount.
					if( getRunningApp().mUserControl.SetChangedUserAccount(sCurrentUsername, sCurrentPassword, "", "", -1, "", -1) )
					{
						if (getRunningApp().mUserControl.StartSignIn(sCurrentUsername) == 0) {
							setUserTryingToLogin();
						}
					}
				}
				else
				{
					if (getRunningApp().mUserControl.StartSignIn(sCurrentUsername) == 0) {
						setUserTryingToLogin();
					}
				}
			}
		}
		else
		{
			getApp().mConnectivityControl.CheckConnectivity();
		}
	}
	
	/**
	 * If the user closed the overlay, the whole refresh is skipped. Otherwise, a login still
	 * pending with no Runnable queued, because onPause cleared it, gets its animation restarted
	 * before update() runs.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Update current account
		if( mOverlayClosedByUser == false) {
			if(mUserIsTryingToLogin &&
				updatePending() == false) {
				updateLater();
			}
			update();
		}
		
		mPauzed = false;
		
		// Set the settings title if the title bar text may be changed
		if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.change_titlebar_titletext)) {
			// The title text changes only with the change_titlebar_titletext permission; without
			// it the title bar keeps whatever title it had.
			getApp().mTabControl.SetTitleBarTitle( getResources().getString(R.string.TitleBar_TitleText_Settings) );
		} 
	}

	@Override
	protected void onPause() {		
		super.onPause();
		mPauzed = true;
		
		// Removes the queued animation Runnable so it does not run while the screen is paused;
		// onResume restarts it if a login is still pending.
		if(updatePending()) {
			clearUpdate();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * All three state broadcasts trigger update() only while the screen is visible, and onResume
	 * catches up on changes missed in between. The keyboard broadcast only toggles the large logo.
	 */
	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
        broadcastSubscription.Add("finarea.Scydo.BroadCastId.USERBALANCE_INFORMATION", new MobileApplicationBroadcastReceiver.IntentReceiver() {

			@Override
			public void receive(Intent intent) {
                if(isVisible()){
                    update();
                }
			}});

		broadcastSubscription.Add("com.zaldebex.com.BroadCastId.CURRENT_USER_STATE", new MobileApplicationBroadcastReceiver.IntentReceiver(){
			@Override
			public void receive(Intent intent) {
                 if(isVisible()){
                     update();
                 }				
			}});
		
		broadcastSubscription.Add("com.zaldebex.com.BroadCastId.BUY_CREDIT_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver(){

			@Override
			public void receive(Intent intent) {
				if (isVisible()) {
					update();
				}

			}});
		
		broadcastSubscription.Add("finarae.MobileVoip.SOFTKEYBOARD", new MobileApplicationBroadcastReceiver.IntentReceiver(){

			@Override
			public void receive(Intent intent) {
				if (mImageViewLargeLogo != null) {
					// The logo comes back only if the login form is showing, since the account
					// view never shows it.
					if (getApp().mTabControl.isSoftKeyboardShown()) { // onscreen keyboard visible
						mImageViewLargeLogo.setVisibility(View.GONE);
					} else if (mLayoutLogin.getVisibility() == View.VISIBLE){ // onscreen keyboard hidden (so window height is back to normal!)		
						mImageViewLargeLogo.setVisibility(View.VISIBLE);
					}
				}

				
			}});
        
		
	}
	
	@Override
	protected void saveVisibleState(Bundle bundle) {
	}

	@Override
	protected void restoreVisibleState(Bundle inState) {
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a REQUEST_CALLER_ID result with RESULT_OK and a non-empty "nr" extra changes the
		// caller id; cancelled or other results are ignored.
		switch ( requestCode) 
		{   
			case (REQUEST_CALLER_ID) : 
				if( resultCode != Activity.RESULT_CANCELED )
				{
					if( resultCode == Activity.RESULT_OK )
					{
						switch (requestCode)
						{
						case REQUEST_CALLER_ID:
						case 2:
							if(data.getStringExtra("nr").compareToIgnoreCase("")!=0) {
								getApp().mUserControl.SetCallerId( data.getStringExtra("nr"), false );
				
								// Update buttons
								textViewCallerId.setText( getApp().mUserControl.GetCallerId() );
							}
							break;
						default:
							break;
						}
					}
				}
			break; 
			default:
			break;
		} 
	}
	
	/**
	 * Removes any queued Runnable and sets the frame index to the maximum, so the next drawNext
	 * wraps to frame 0 and a restarted animation begins at its first frame.
	 */
	private void clearUpdate() {
		
		mLoaderHandler.removeCallbacks(mProgressDraw);
		mCurrentLoaderImage = mLoaderImageMaxCount;	
		mProgressDraw = null;
	}
	
	/**
	 * True exactly while a frame-advance Runnable is queued, because that Runnable sets
	 * mProgressDraw to null when it runs.
	 */
	private boolean updatePending() {
		return (mProgressDraw != null);
	}
	
	private void drawCurrentImage() {
		mLoaderView.setImageResource(mLoaderImages[mCurrentLoaderImage]);
	}
	
	/**
	 * With the maximum at 16 the sequence runs 15, 16, 0; with the maximum at 9 it runs 8, 9, 0.
	 */
	private void drawNext() {
		mCurrentLoaderImage++;
		if(mCurrentLoaderImage > mLoaderImageMaxCount) {
			mCurrentLoaderImage = 0;
		}
		drawCurrentImage();
	}
	
	/**
	 * Queues one Runnable 100 ms ahead, unless one is already queued. When it runs, it clears the
	 * field first so that drawNextUpdateLater can queue the next one, which gives about ten frames
	 * a second until clearUpdate removes it.
	 */
	private void updateLater() {
		if(mProgressDraw == null) {
			mProgressDraw = new Runnable() {
				@Override
				public void run() {
					mProgressDraw = null;
					drawNextUpdateLater();				
				}
			};
			mLoaderHandler.postDelayed(mProgressDraw, 100);
		}
	}
	
	private void drawNextUpdateLater() {
		drawNext();
		updateLater();
	}
	
	/**
	 * Describes the first proximity sensor for the diagnose test, or says that none was found when
	 * the list is empty. Minimum delay is included only on SDK 9 and later, where the getter
	 * exists, and any exception while reading the values gives a fixed fallback text.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private String getProximitySensorInfo() {
		SensorManager mSensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);

		List<Sensor> m_cSensorList = mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

		String sInfo = "No proximity sensor detected";
		if (m_cSensorList.size() > 0)
		{
			Sensor mProxymitySensor = m_cSensorList.get(0);
			if (mProxymitySensor != null)
			{
				try
				{
					if (Build.VERSION.SDK_INT >= 9) {
						sInfo = String.format("ProximitySensor{maxRange=%f minDelay=%d name=%s power=%f resolution=%f type=%d vendor=%s version=%d}",
											  mProxymitySensor.getMaximumRange(),
											  mProxymitySensor.getMinDelay(),
											  mProxymitySensor.getName(),
											  mProxymitySensor.getPower(),
											  mProxymitySensor.getResolution(),
											  mProxymitySensor.getType(),
											  mProxymitySensor.getVendor(),
											  mProxymitySensor.getVersion());
					}
					else {
						sInfo = String.format("ProximitySensor{maxRange=%f name=%s power=%f resolution=%f type=%d vendor=%s version=%d}",
											  mProxymitySensor.getMaximumRange(),
											  mProxymitySensor.getName(),
											  mProxymitySensor.getPower(),
											  mProxymitySensor.getResolution(),
											  mProxymitySensor.getType(),
											  mProxymitySensor.getVendor(),
											  mProxymitySensor.getVersion());
					}
						
				}
				catch (Exception e)
				{
					sInfo = String.format("getSensorList() returned a sensor, but no valid values could be read");
				}
			}
		}
		return sInfo;
	}
	
	private void clearBuyCreditProgress()
	{
		// Dismisses the dialog only if it is still showing, and always drops the reference, so the
		// next showBuyCreditProgress builds a fresh dialog.
		if (progressBarBuyCredit != null)
		{
			if (progressBarBuyCredit.isShowing())
			{
				progressBarBuyCredit.dismiss();
			}
				
			progressBarBuyCredit = null;
		}
	}

	private void showBuyCreditProgress(String title, String info)
	{
		if (progressBarBuyCredit == null)
		{
			// The dialog is indeterminate and cancellable; cancelling it clears the field under
			// the lock and cancels a request that is not yet cancelled, and the next update() then
			// sees that request as cancelled.
			progressBarBuyCredit = ProgressDialog.show(getParent(), title, info, true, true, 
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						CLock.getInstance().myLock();
						try
						{
							progressBarBuyCredit = null;

							UserControl.BuyCreditRequest buyCreditRequest = getApp().mUserControl.GetBuyCredit();
							if (buyCreditRequest != null && !buyCreditRequest.IsCancelled())
							{
								buyCreditRequest.Cancel();
							}
						}
						finally
						{
							CLock.getInstance().myUnlock();
						}
					}
				});
		}
	}
	
	/**
	 * Builds the list of entries from permission checks: one set for a logged-in user and a
	 * shorter set of account-recovery, sign-up, diagnose and feedback entries otherwise. It
	 * replaces the adapter and item listener on every call, and each entry carries its own click
	 * action.
	 */
	private void UpdateListView() {
	    List<ListViewElements> labelAdapterList = new ArrayList<ListViewElements>();
	    

		// Same logged-in test as in update(), so the list and the visible layout always agree.
		if( getApp().mUserControl.UserShouldProvideCredentials() == false && 
			!mUserIsTryingToLogin 
			&& vccbLoggingIn == false ) {
           		
           	//
           	//BUY CREDIT
           	//
           	if(getApp().mPermissionControl.isAllowed(
           			PermissionControl.Permission.show_buycredistsinlist)) {

           		labelAdapterList.add(new ListViewElements(
           			R.string.LayoutSettings_ButtonTextBuyCredit,	
           			R.drawable.setting_icons_android_buycredits,
           				new View.OnClickListener() {

           				@Override
           				public void onClick(View v) {
           					// Each tapped row's background is reset to the platform list selector
           					// before its action runs, in the entries that do this.
           					v.setBackgroundResource(android.R.drawable.list_selector_background);
           					if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.BuyCredit))
           					{
           						CLock.getInstance().myLock();
           						try
           						{
           							// Same locked StartBuyCredit call as the buy credit button in
           							// onCreate.
           							getApp().mUserControl.StartBuyCredit();
           						}
           						finally
           						{
           							CLock.getInstance().myUnlock();
           						}
           					}
           				}
           			})
           		);
           	}

           	//
           	//CALLER ID
           	//
           	if(getApp().mPermissionControl.isAllowed(
           			PermissionControl.Permission.caller_id)) {
           		
           		labelAdapterList.add(new ListViewElements(
           			R.string.LayoutSettings_ButtonTextCallerID,
           			R.drawable.setting_icons_android_caller_id,
           				new View.OnClickListener() {

           				@Override
           				public void onClick(View v) {
           					v.setBackgroundResource(android.R.drawable.list_selector_background);
           					if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.ManageCallerId))
           					{
           						Intent intent = new Intent(getParent(), PhoneNumbersActivity.class);
           						((TabGroupActivity)getParent()).startChildActivity("PhoneNumbersActivity", intent);
           					}
           				}
           			})
           		);
           	}
           	          	
           	//
           	//LOCAL ACCESS
           	//
           	if(getApp().mPermissionControl.isAllowed(
           			PermissionControl.Permission.local_access)) {

           		labelAdapterList.add(new ListViewElements(
           			R.string.LayoutSettings_ButtonTextLocalAccess,
           			R.drawable.setting_icons_android_localaccess,
           				new View.OnClickListener() {

           				@Override
           				public void onClick(View v) {
           					v.setBackgroundResource(android.R.drawable.list_selector_background);
           					// This entry, like mobile top-up and volume control, opens its screen
           					// without a UserControl permission check; the PermissionControl check
           					// above is its only gate.
           					Intent intent = new Intent(getParent(), LocalAccessActivity.class);
           					((TabGroupActivity)getParent()).startChildActivity("LocalAccessActivity", intent);	
           				}
           				
           			})
           		);
           	}
           	
           	//
           	//MOBILE TOP UP
           	//
			if(getApp().mPermissionControl.isAllowed(
					PermissionControl.Permission.show_mobile_top_up)) {

				labelAdapterList.add(new ListViewElements(
					R.string.LayoutSettings_ButtonMobileTopUp,
					R.drawable.settings_icons_android_topup,
						new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getParent(), MobileTopUpActivity.class);
							// The top-up screen is always opened with an empty phoneNumber extra
							// from here.
							intent.putExtra("phoneNumber", "");
							((TabGroupActivity)getParent()).startChildActivity("MobileTopUpActivity", intent);	
						}
					})
				);
			}
			
			//
			//VOLUME CONTROL
			//
			if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_volumecontrol)) {

				labelAdapterList.add(new ListViewElements(
					R.string.LayoutSettings_ButtonVolumeControl,
					R.drawable.setting_icons_android_volume,	
                        new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getParent(), VolumeControlActivity.class);
							((TabGroupActivity)getParent()).startChildActivity("VolumeControlActivity", intent);
						}
					})
				);
			}
           	
           	//
           	//DIAGNOSE
           	//
           	if(getApp().mPermissionControl.isAllowed(
           	PermissionControl.Permission.diagnose)) {

           		labelAdapterList.add(new ListViewElements(
           			R.string.LayoutSettings_ButtonTextDiagnose,
           			R.drawable.setting_icons_android_diagnose,
           				new View.OnClickListener() {

           				@Override
           				public void onClick(View v) {
           					// Same diagnose start as the overlay button: the sensor description
           					// goes to the test before the screen opens.
           					getApp().mTestControl.StartTest(getProximitySensorInfo());		
           					Intent intent = new Intent(getParent(), DiagnoseActivity.class);
           					((TabGroupActivity)getParent()).startChildActivity("DiagnoseActivity", intent);
           				}
           				
           			})
           		);
           	}
           	
           	//
           	//FEEDBACK
           	//
           	if(getApp().mPermissionControl.isAllowed(
           			PermissionControl.Permission.feedback)) {
           		
           		labelAdapterList.add(new ListViewElements(
           			R.string.LayoutSettings_ButtonTextFeedback,
           			R.drawable.setting_icons_android_feedback,
           				new View.OnClickListener() {

           				@Override
           				public void onClick(View v){
           					Intent intent = new Intent(getParent(), FeedbackActivity.class);
           					((TabGroupActivity)getParent()).startChildActivity("FeedbackActivity", intent);												
           				}
           				
           			})
           		);
           	}
           	
           	//
           	//FACEBOOK
           	//
           	if(getApp().mPermissionControl.isAllowed(
           			PermissionControl.Permission.facebook)) {
           		
           		labelAdapterList.add(new ListViewElements(
           			R.string.LayoutSettings_ButtonTextFacebook,
           			R.drawable.setting_icons_android_facebook,
           				new View.OnClickListener() {

           				@Override
           				public void onClick(View v) {
           					v.setBackgroundResource(android.R.drawable.list_selector_background);
           					Intent myIntent;
           						// The three branches differ only in which app id resource goes
           						// into the feed dialog URL, chosen by app name; the link, redirect
           						// and description come from the strings built in onCreate.
           						if(mAppName.equalsIgnoreCase("mobicalls")) {
           							myIntent = new Intent(
           								Intent.ACTION_VIEW, 
           								Uri.parse("http://m.facebook.com/dialog/feed?app_id=" 
           								+ getResources().getString(R.string.facebook_id_mobi) + "&link=" 
           								+ mobileVoipUrl + "&description=" 
           								+ txtFaceBook + "&redirect_uri=" 
           								+ mobileVoipUrl + "&display=touch"));
           						} else if(mAppName.equalsIgnoreCase("yourdialer")) {
           							myIntent = new Intent(
           								Intent.ACTION_VIEW, 
           								Uri.parse("http://m.facebook.com/dialog/feed?app_id=" 
           								+ getResources().getString(R.string.facebook_id_your) + "&link=" 
           								+ mobileVoipUrl + "&description=" 
           								+ txtFaceBook + "&redirect_uri=" 
           								+ mobileVoipUrl + "&display=touch"));
           						} else {
           							myIntent = new Intent(
           								Intent.ACTION_VIEW, 
           								Uri.parse("http://m.facebook.com/dialog/feed?app_id=" 
           								+ getResources().getString(R.string.facebook_id) + "&link=" 
           								+ mobileVoipUrl + "&description=" 
           								+ txtFaceBook + "&redirect_uri=" 
           								+ mobileVoipUrl + "&display=touch"));
           						}
           					startActivity(myIntent);										
           				}
           				
           			})
           		);
           	}
				           	
           	//
           	//TWITTER
           	//
           	if(getApp().mPermissionControl.isAllowed(
           			PermissionControl.Permission.twitter)) {

           		labelAdapterList.add(new ListViewElements(
           			R.string.LayoutSettings_ButtonTextTwitter,
           			R.drawable.setting_icons_android_twitter,
           				new View.OnClickListener() {

           				@Override
           				public void onClick(View v) {
           					v.setBackgroundResource(android.R.drawable.list_selector_background);
           					// The share URL takes the site URL, the share text and the raw app
           					// name as its via parameter.
           					Intent myIntent = new Intent(
           						Intent.ACTION_VIEW, 
           						Uri.parse("http://www.twitter.com/share?url=" 
           						+ mobileVoipUrl + "&text=" 
           						+ txtTwitter + "&via=" 
           						+ appName));
           	  				startActivity(myIntent);										
           	  			}
           	  				
           			})
           		);
           	}
           	
           	//
           	//INVITE FRIEND
           	//
           	if(getApp().mPermissionControl.isAllowed(
           			PermissionControl.Permission.invite_friend)) {

           		labelAdapterList.add(new ListViewElements(
           			R.string.LayoutSettings_ButtonTextFriendInvite,
           			R.drawable.setting_icons_android_invite_friend,
           				new View.OnClickListener() {

           				@Override
           				public void onClick(View v) {
           					v.setBackgroundResource(android.R.drawable.list_selector_background);
           					if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.SendInvitations))
           					{
           						Intent intent = new Intent(getParent(), InvitationActivity.class);
           						((TabGroupActivity)getParent()).startChildActivity("InvitationActivity", intent);
           					}
           				}
           			})
           		);
			}
			
			//
			//LOG OUT
			//
			if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_logoutinlist)) {
				labelAdapterList.add(new ListViewElements(
					R.string.LayoutSettings_ButtonTextLogOut,
					R.drawable.setting_icons_android_logout,
						new View.OnClickListener() {

						@Override
						public void onClick(View v) {  
							if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LogOut))
							{
								// Same sign-out steps as mLogOutHandler; update() adds this entry
								// exactly when it leaves the title bar without that handler.
								getApp().mUserControl.SignOut();
						
								mEditTextPassword.setText("");												
							}							
						}							
					})
				);
			}				
		}
		else {
			
			//
			//CREATE ACCOUNT
			//
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.sign_up)) {
				labelAdapterList.add(new ListViewElements(
					R.string.LayoutSettings_ButtonTextNewUser,	
					R.drawable.setting_icons_android_new_user,
						new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							v.setBackgroundResource(android.R.drawable.list_selector_background);
							// Account creation starts on the label selection screen, and only if
							// the user control permits CreateUser.
							if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.CreateUser))
							{
								Intent intent = new Intent(getParent(), SelectLabelActivity.class);
								((TabGroupActivity)getParent()).startChildActivity("SelectLabelActivity", intent);
							}
						}
					})
				);
			}
			
			//
			//GET PASSWORD
			//
			if(getApp().mPermissionControl.isAllowed(
					PermissionControl.Permission.forgot_password)) {

				labelAdapterList.add(new ListViewElements(
					R.string.LayoutSettings_ButtonTextPassword,
					R.drawable.setting_icons_android_password,	
	                    new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							v.setBackgroundResource(android.R.drawable.list_selector_background);
							if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.ForgotPassword))
							{
								// The web page opened depends on the app name; in the other apps
								// the username entry below opens the same page as this password
								// entry.
								if(mAppName.equalsIgnoreCase("mobicalls")) {
									Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dialer-one.example/mobile/retrieve_password"));
									startActivity(myIntent);
								} else {
									Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.callservice.example/mobile/forgotpassword/index.php"));
									startActivity(myIntent);
								}
							}
						}
					})
				);
			}
			
			//
			//GET USERNAME
			//
			if(getApp().mPermissionControl.isAllowed(
					PermissionControl.Permission.forgot_username)) {

				labelAdapterList.add(new ListViewElements(
					R.string.LayoutSettings_ButtonTextUsername,	
					R.drawable.setting_icons_android_username, 
                        new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							v.setBackgroundResource(android.R.drawable.list_selector_background);
							if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.ForgotUsername))
							{
								if(mAppName.equalsIgnoreCase("mobicalls")) {
									Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dialer-one.example/mobile/retrieve_username"));
									startActivity(myIntent);
								} else {
									Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.callservice.example/mobile/forgotpassword/index.php"));
									startActivity(myIntent);
								}
							}
						}
					})
				);
			}			

			//
			//DIAGNOSE
			//
			if(getApp().mPermissionControl.isAllowed(
					PermissionControl.Permission.diagnose)) {

				// Diagnose and feedback repeat here so they are reachable while logged out as
				// well.
				labelAdapterList.add(new ListViewElements(
					R.string.LayoutSettings_ButtonTextDiagnose,
					R.drawable.setting_icons_android_diagnose,
						new View.OnClickListener() {

						@Override
						public void onClick(View v) {				
							getApp().mTestControl.StartTest(getProximitySensorInfo());
							Intent intent = new Intent(getParent(), DiagnoseActivity.class);
							((TabGroupActivity)getParent()).startChildActivity("DiagnoseActivity", intent);
							
						}
						
					})
				);
			}

			//
			//FEEDBACK
			//
			if(getApp().mPermissionControl.isAllowed(
					PermissionControl.Permission.feedback)) {
				
				labelAdapterList.add(new ListViewElements(
					R.string.LayoutSettings_ButtonTextFeedback,
					R.drawable.setting_icons_android_feedback,
						new View.OnClickListener() {

						@Override
						public void onClick(View v){
							
							Intent intent = new Intent(getParent(), FeedbackActivity.class);
							((TabGroupActivity)getParent()).startChildActivity("FeedbackActivity", intent);												
						}
						
					})
				);
			}	
	
		}
				           	
        // The entries go into a LabelAdapter, which is then wrapped in an AdvertisingAdapter; the
        // wrapper is what the list shows.
        LabelAdapter labelAdapter = new LabelAdapter(getParent());
        labelAdapter.setProducts(labelAdapterList);
        final BaseAdapter adapter;
        
        adapter = new AdvertisingAdapter(getParent(), labelAdapter);
        
    	mListView.setAdapter(adapter);
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions come from the wrapping adapter, so this cast requires its getItem to
				// return a ListViewElements for each clickable row; the row's own listener then
				// runs with the tapped view.
				ListViewElements lvv = (ListViewElements) adapter.getItem(position);
				lvv.onClickListner.onClick(view);
			}});
	}
	
//-----------------------------------------------------------------------------------
//Start class LabelAdapter
//-----------------------------------------------------------------------------------
    public class LabelAdapter extends BaseAdapter {

        /**
         * Null until setProducts is called; getCount, getItem and getView all use the list, so
         * setProducts must come before the adapter is handed to a view.
         */
        private List<ListViewElements> mProductList;

        public LabelAdapter(Context pContext) {
        	mProductList = null;
        }

        public void setProducts(List<ListViewElements> itm) {
            this.mProductList = itm;
        }

        @Override
        public int getCount() {
            return mProductList.size();
        }

        @Override
        public Object getItem(int position) {
            return mProductList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows are reused as they are and new ones are inflated without attaching
            // them to the parent; either way, text and icon are set again for the current
            // position.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_settings, parent, false);
            }

            ListViewElements product = mProductList.get(position);
            TextView tvDescription = (TextView) v.findViewById(R.id.ListSettings_Text);
            ImageView ivIcon = (ImageView) v.findViewById(R.id.ListSettings_Image);

            // SettingDescriptionID is a string resource id resolved here, so each row follows the
            // current locale.
            tvDescription.setText(getResources().getString(product.SettingDescriptionID));
            ivIcon.setImageResource(product.ImageID);
            return v;
        }
    }
//-----------------------------------------------------------------------------------
//End of class LabelAdapter
//-----------------------------------------------------------------------------------
    

//-----------------------------------------------------------------------------------
//Start class ListViewElements
//-----------------------------------------------------------------------------------
class ListViewElements {
	/**
	 * One settings row: a string resource for its text, a drawable for its icon, and the click
	 * action that the list's item listener runs.
	 */
	int SettingDescriptionID;
	int ImageID;
	View.OnClickListener onClickListner;
	public ListViewElements(int textID, int imageID, View.OnClickListener onClickListner) {
		SettingDescriptionID = textID;
		ImageID = imageID;
		this.onClickListner = onClickListner;
	}
}
//-----------------------------------------------------------------------------------
//End of class ListViewElements
//-----------------------------------------------------------------------------------

}
