/*
 * Base tab activity that keeps the app's tab screen in step with the shared MobileApplication
 * object. It starts the application on create, adds a set of broadcast subscriptions and reacts to
 * them by switching tabs, drawing the title bar, showing toasts and dialogs, and finishing itself
 * when the VCCB state is Stopped or Stopping. Incoming call, SMS, search and contact-view intents
 * become calls, SMS requests or search queries. When the user is not logged on, a call or SMS
 * waits in a field behind a cancellable progress dialog until a CURRENT_USER_STATE broadcast
 * reports LoggedOn. Reads of shared application state are wrapped in CLock myLock/myUnlock pairs,
 * and subclasses supply tab building, selection, enabling and state restore.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount.UserState;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldebex.com.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import shared.MobileVoip.CommunicationControl.RequestedSMS;
import shared.MobileVoip.MobileApplicationBroadcastReceiver.IntentReceiver;
import shared.MobileVoip.TabControl.BarElementState;
import shared.MobileVoip.TabControl.ETab;
import shared.MobileVoip.TabControl.ETitleBarIcon;
import shared.MobileVoip.TabControl.Redirection;
import shared.MobileVoip.TabControl.TabState;
import shared.MobileVoip.TabControl.TitleBar;
import shared.MobileVoip.TabControl.TitleBarHandler;
import shared.MobileVoip.UserControl.Alert;
import shared.MobileVoip.UserControl.Alert_ListView;
import shared.MobileVoip.UserControl.EPermission;

public abstract class MobileApplicationTabActivity extends TabActivity
{
	/**
	 * Hint level for the settings tab, derived from the user state in updateSettingsHint: none
	 * when LoggedOn, userActionNeeded for NoInternet, LoggedOnFailed or LoggedOff, and processBusy
	 * for every other state.
	 */
	public enum EHint
	{
		none,
		userActionNeeded,
		processBusy,
	}

	protected MobileApplication mApplication;
	
	/**
	 * Built with this activity; onCreate fills its subscriptions through onSetupReceivers before
	 * RegisterReceivers, so every Add must happen before registration.
	 */
	protected MobileApplicationBroadcastReceiver mBroadcastReceiver = new MobileApplicationBroadcastReceiver( this );
	/**
	 * Last hint passed to onHintSettingsTabs; starting at none means a LoggedOn user at the first
	 * resume triggers no hint callback.
	 */
	private EHint mCurrentHint = EHint.none;
	/**
	 * Tracks registration so that onCreate, onResume, checkVCCBState and onDestroy register or
	 * unregister the receivers only once each way.
	 */
	private boolean mReceiversRegistered = false;
	
	/**
	 * Title bar views are looked up lazily on the first onUpdateTitleBar; a null mTitleBarLayout
	 * means that lookup has not happened yet.
	 */
	private RelativeLayout mTitleBarLayout;
	private HorizontalScrollView mTitleBarTitleScrollView;
	private TextView mTitleBarTitleText;
	private TextView mTitleBarExtraText;
	private ImageView mTitleBarExtraIcon;
	private ImageView mTitleBarMainIcon;
	
	/**
	 * Installed on a title bar view whose element has no handler, so a listener left from an
	 * earlier title bar update stops firing.
	 */
	private View.OnClickListener mDummyClickListener = new View.OnClickListener() 
    {
		public void onClick(View view) 
		{
			// Do nothing
		}
	};
	
	private OnClickListener mCurrentMainListener = null;
	private OnClickListener mCurrentExtraListener = null;
	
	/**
	 * Holds the most recent custom alert or list dialog so its button and item listeners can
	 * dismiss it; each new custom dialog replaces the reference.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * One progress dialog shared by a postponed call and a postponed SMS; showProgress reuses it
	 * while it exists, and clearProgress or a cancel drops it.
	 */
	private ProgressDialog progressBarVerification;
    /**
     * Number waiting for LoggedOn; null means no call is waiting, and a later postponement
     * overwrites an earlier number.
     */
    private String mPostponedCall = null;
    private RequestedSMS postponedSMS = null;

	/**
	 * Hook called by checkHint only when the hint actually changes; the default does nothing.
	 */
	protected void onHintSettingsTabs( EHint newCurrentHint ){}
	
	@Override
    protected void onCreate( Bundle savedInstanceState )
	{
		Debug.Trace( this, "onCreated - savedInstanceState=%s", savedInstanceState );
		
		super.onCreate( savedInstanceState );
		
		// The cast requires the manifest application class to be a MobileApplication.
		mApplication = (MobileApplication)getApplication();
		
		mApplication.Start();
		
		// Subscriptions are added before RegisterReceivers so they are part of the registration.
		onSetupReceivers( mBroadcastReceiver );
						
		// Register receivers
		
		mBroadcastReceiver.RegisterReceivers();
		mReceiversRegistered = true;

		// The launch intent is checked for call, SMS and contact-view actions; search intents are
		// handled only in onNewIntent.
		checkStartCallIntent( getIntent() );
		
		checkSMSIntent( getIntent() );
		
		checkAccountIntent(getIntent());
	}
	
	/**
	 * Handles ACTION_VIEW intents whose data URI points at a row: the first row is read, and a
	 * call starts only when DATA3 holds a number other than "-1" and DATA2 equals the app_name
	 * string. For example, a row with DATA3 "12345" and DATA2 equal to app_name leads to
	 * startIntendedAnyTypeCall("12345"); any other row is ignored.
	 */
	private void checkAccountIntent(Intent intent)
	{
		if ( intent != null )
	 	{
	 		String action = intent.getAction();
	 		
            if ( action != null && action.contentEquals(Intent.ACTION_VIEW) )
            {
           	 	Uri mUri = intent.getData();

           	 	if (mUri != null) 
           	 	{
           	 		// managedQuery ties the cursor to the activity lifecycle, so it is not closed
           	 		// here.
           	 		Cursor mCursor = managedQuery(mUri, null, null, null, null);
           	 		
           	 		if (mCursor != null && mCursor.moveToNext()) 
           	 		{
           	 			String number = mCursor.getString(mCursor.getColumnIndex("DATA3"));
           	 			String mimetype = mCursor.getString(mCursor.getColumnIndex("DATA2"));
           	 			
           	 			if (number != null && !"-1".equals(number) && this.getResources().getString( R.string.app_name ).equals(mimetype))
           	 			{
           	 				Debug.Trace(this, "CallIntent with number%s", number);
           	 				startIntendedAnyTypeCall( number );
           	 			}
           	 		}	
           	 	}
            }
        }
	}
	
	@Override
    protected void onStart()
	{
		Debug.Trace( this, "onStart" );
		
		super.onStart();       
        
		// checkVCCBState may finish the activity; the saved tab state is restored only when it
		// returns true.
		if ( checkVCCBState() )
        {
	        // The bundle was stored by onStop under this concrete class; it is null before the
	        // first stop.
	        Bundle tabsUIState = mApplication.mTabControl.GetBundle( this.getClass() );
	        if ( tabsUIState != null )
	        {
	        	// Restore the saved tab states
	        	restoreVisibleState( tabsUIState );
	        }
        }
        
	}	

	@Override
    protected void onRestart()
	{
		Debug.Trace( this, "onRestart" );

		super.onRestart();
	}
	
	@Override
    protected void onResume()
	{
		Debug.Trace( this, "onResume" );
		
        super.onResume();
		
        // Same guard as onStart: when VCCB is stopping, the activity is finishing and no UI
        // refresh is done.
        if ( checkVCCBState() )
        {
			// Register receivers
			if ( !mReceiversRegistered )
			{
				// Registers again only when an earlier checkVCCBState pass had unregistered the
				// receivers.
				mBroadcastReceiver.RegisterReceivers();
				mReceiversRegistered = true;
			}
	        
	        // Get current state of "Screen", could be changed during "onPause" -> "onResume" cycle
	        onHideScreen( mApplication.mTabControl.isScreenOff() );
	        
			onUpdateTitleBar();
	        updateSettingsHint();
	        
	        // Redirections queued while the activity was paused are applied here, as well as on a
	        // REDIRECTION broadcast.
	        checkRedirection();
	        
	        updateTabsVisibility();
        }
        
	}
	
	/**
	 * Passes the tab control's ShowTabs flag to setTabsVisibility; also run for every TABS_VISIBLE
	 * broadcast.
	 */
	private void updateTabsVisibility()
	{
		if ( mApplication.mTabControl.ShowTabs() )
		{
	        setTabsVisibility( true );
		}
		else
		{
	        setTabsVisibility( false );
		}
	}
	
	/**
	 * Default hook does nothing; subclasses decide how tab visibility is shown.
	 */
	protected void setTabsVisibility( boolean isVisible )
	{
		
	}
	
	@Override
    protected void onPause() 
	{
		Debug.Trace( this, "onPause" );
		
		super.onPause();
	}

	@Override
    protected void onStop()
	{
		Debug.Trace( this, "onStop" );

		super.onStop();

		// A fresh bundle on each stop, saved per concrete class so onStart of the same class gets
		// it back.
		Bundle tabsUIState = new Bundle();
		saveVisibleState( tabsUIState );
		
		mApplication.mTabControl.SaveBundle( this.getClass(), tabsUIState );
	}

	@Override
    protected void onDestroy()
	{
		Debug.Trace( this, "onDestroy" );
		
		super.onDestroy();
		
		// Unregister receivers
		if ( mReceiversRegistered )
		{
			// Skipped when checkVCCBState already unregistered the receivers, so unregistration
			// happens once.
			mBroadcastReceiver.UnregisterReceivers();
			mReceiversRegistered = false;
		}
	}

	
	protected void saveVisibleState( Bundle tabsUIState )
	{
		// Key "currentTab" is read back by restoreVisibleState.
		tabsUIState.putInt( "currentTab", getTabHost().getCurrentTab() );
	}
	
	protected void restoreVisibleState( Bundle tabsUIState )
	{
		// Tab index 2 is used when the bundle lacks the "currentTab" key.
		int savedCurrentTab = tabsUIState.getInt( "currentTab", 2 );
		restoreTabState( savedCurrentTab );
	}
	
	protected void restoreTabState( int savedCurrentTab )
	{
		// Fetches the shared TabState from the tab control and hands it, with the index, to the
		// subclass.
		TabState tabState = mApplication.mTabControl.GetTabState();
		restoreTabState( savedCurrentTab, tabState );
	}
	
	protected abstract void restoreTabState( int savedCurrentTab, TabState tabState );
	protected abstract void buildTabs();
	protected abstract void setCurrentTab(ETab tabId, boolean isDelayed);

	/**
	 * Returns true and calls onHintSettingsTabs only on a change: moving from none to
	 * userActionNeeded fires the hook once, and a second call with userActionNeeded returns false
	 * without a callback.
	 */
	private boolean checkHint( EHint newHint )
	{
		boolean isChanged = false;
		
		if ( mCurrentHint != newHint )
		{
			mCurrentHint = newHint;
			
			onHintSettingsTabs( mCurrentHint );
			
			isChanged = true;
		}
		
		return isChanged;
	}
	
	private void updateSettingsHint()
	{
		// The user state is read under the shared CLock; the finally block releases it even if the
		// lookup throws.
		CLock.getInstance().myLock();
		try
		{
			UserState userState = mApplication.mUserControl.GetCurrentUserState();
			
			switch ( userState )
			{
				case LoggedOn:
					
					checkHint( EHint.none );
					
					break;
					
				case NoInternet:
				case LoggedOnFailed:
				case LoggedOff:
					
					// Needs user interaction
					checkHint( EHint.userActionNeeded );
					
					break;
					
				// Any user state not listed above counts as a login still in progress.
				default:
					checkHint( EHint.processBusy );
					
					break;
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	protected void onSetupReceivers( BroadcastSubscription broadcastSubscription ) 
	{
		// Overriding implementations should also call this
		
		broadcastSubscription.Add( "com.zaldebex.com.START_SEARCH", new IntentReceiver()
		{
			public void receive( Intent intent ) 
			{
				onSearchRequested();
			}
		} );
    			
		broadcastSubscription.Add( "com.zaldebex.com.TABS_VISIBLE", new IntentReceiver()
		{
			public void receive( Intent intent ) 
			{
				updateTabsVisibility();
			}
		} );
		
		broadcastSubscription.Add( "finarae.MobileVoip.Value.TABS_STATE", new IntentReceiver()
		{
			public void receive( Intent intent ) 
			{
				// A missing extra yields -1 and leaves the current tab unchanged; only indices of
				// 0 or more are parsed into an ETab.
				int currentTab = intent.getIntExtra( "finarae.MobileVoip.Value.CURRENT_TAB", -1 );
				Debug.Trace( this, "VALUE_CURRENT_TAB=%d", currentTab);
				if ( currentTab > -1 )
				{
					ETab currentTabId = ETab.parse( currentTab );
					setCurrentTab( currentTabId, false );
				}
				
				boolean[] tabsEnablement = intent.getBooleanArrayExtra( "finarae.MobileVoip.Value.TABS_STATE" );
				Debug.Trace( this, "BROADCASTID_TABS_STATE=%s", tabsEnablement);
				
				// enableTabs is called even when the intent carries no boolean array, in which
				// case it receives null.
				enableTabs( tabsEnablement );
			}
		} );
		
		broadcastSubscription.Add( "com.zaldebex.com.BroadCastId.CURRENT_USER_STATE", new IntentReceiver()
		{
			public void receive( Intent intent ) 
			{
				// A missing extra reads as 0 before UserState.parse.
				UserState currentUserState = UserState.parse( intent.getIntExtra( "com.zaldebex.com.Value.CURRENT_USER_STATE", 0 ) );
				
				// On LoggedOn a waiting call is placed first, then a waiting SMS is sent; both may
				// be waiting at once.
				if ( currentUserState == UserState.LoggedOn )
				{
					if ( isPostponendCallWaiting() )
					{
						Debug.Trace( this, "receive - Starting postponed call after user logged on" );
						continuePostponedAnyTypeCall();
					}
					if ( isPostponedSMSWaiting() ) 
					{
						Debug.Trace( this, "receive - Starting postponed SMS after user logged on" );
						continuePostponedSMS();
					}
				}
				
				// The hint is refreshed for every user state broadcast, not only LoggedOn.
				updateSettingsHint();
			}
		} );
		
		broadcastSubscription.Add( "finarea.MobileApplication.Value.POPUP_TOAST", new IntentReceiver()
		{
			public void receive( Intent intent ) 
			{
				String text = intent.getStringExtra( "finarea.MobileApplication.Value.POPUP_TOAST_TEXT" );
				int duration = intent.getIntExtra( "finarea.MobileApplication.Value.POPUP_TOAST_DURATION", 0 );
				Debug.Trace( this, "RECEIVING BROADCASTID_POPUP_TOAST sText{%s} iDuration{%d}", text, duration );
				
				// The toast always uses LENGTH_SHORT; the requested duration is stretched by
				// re-showing it from the countdown below.
				Toast toast = Toast.makeText( MobileApplicationTabActivity.this, text, Toast.LENGTH_SHORT );
				
				toast.setGravity( Gravity.CENTER, 0, 0 );
    		    toast.show();
				
				// The timer runs for duration minus 2000 ms and re-shows the toast on each 1000 ms
				// tick and at finish; for a duration of 5000 that is a 3000 ms timer.
				new CountDownTimer( duration - 2000, 1000 ) 
    			{
        			public void onTick( long millisUntilFinished ) {toast.show();}
        			public void onFinish() {toast.show();}
    			}.start();				
			}
		} );
		
		broadcastSubscription.Add( "finarea.MobileApplication.Value.ALERTDIALOG", new IntentReceiver()
		{
			public void receive( Intent intent ) 
			{
				int alertId = intent.getIntExtra( "finarea.MobileApplication.Value.ALERTDIALOG_ID", 0 );
				AlertDialog.Builder adb = null;
				
				final Alert alert;
				// The builder is created only when GetAlert finds the alert under the lock, so a
				// non-null adb afterwards means the alert exists.
				CLock.getInstance().myLock();
                try
                {
                	alert = mApplication.mUserControl.GetAlert( alertId );
                	if (alert != null)
                	{
            			adb = new AlertDialog.Builder( MobileApplicationTabActivity.this );
                	}
                    
				}
                finally
                {
                	CLock.getInstance().myUnlock();
                }
                if (adb != null)
                {
                	// The show_customdialog permission selects the inflated custom layout;
                	// otherwise a plain builder dialog is shown.
                	if (mApplication.mPermissionControl.isAllowed( PermissionControl.Permission.show_customdialog ))
                	{
                	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                	    View layout = inflater.inflate(R.layout.alertdialog,null);
                	    
                	    // Set the titles
                	    TextView cdTitle = (TextView) layout.findViewById( R.id.CustomDialog_Title ); 
                	    cdTitle.setText( alert.Title );
                	    TextView cdMessage = (TextView) layout.findViewById( R.id.CustomDialog_Message ); 
                	    cdMessage.setText( alert.Message );
                	    
                	    Button cdPositiveButton = (Button) layout.findViewById( R.id.CustomDialog_PositiveButton );
                	    Button cdNegativeButton = (Button) layout.findViewById( R.id.CustomDialog_NegativeButton );
                	    
                	    // Check for Positive Button
                	    if ( alert.PositiveButton != null )
                	    {
                	    	cdPositiveButton.setText( alert.PositiveButton.Title );
                	    	// The custom button calls the alert's listener with mAlertDialog and
                	    	// which 0, then dismisses the dialog, which happens even without a
                	    	// listener.
                	    	cdPositiveButton.setOnClickListener( new View.OnClickListener() 
                	    	{
								@Override
								public void onClick(View v) {
								
									// set Listner
									if (alert.PositiveButton.Listener != null)
									{
										alert.PositiveButton.Listener.onClick(mAlertDialog, 0);
									}
									
									// Dismiss dialog
									mAlertDialog.dismiss();
									
								}
							});
                	    	// Buttons whose alert button is null keep the visibility given by the
                	    	// layout.
                	    	cdPositiveButton.setVisibility(View.VISIBLE);
                	    }
                	    
                	    // Check for Negative Button
                	    if ( alert.NegativeButton != null )
                	    {
                	    	cdNegativeButton.setText( alert.NegativeButton.Title );
                	    	cdNegativeButton.setOnClickListener( new View.OnClickListener() 
                	    	{
								@Override
								public void onClick(View v) {								
									
									// set Listner
									if (alert.NegativeButton.Listener != null)
									{
										alert.NegativeButton.Listener.onClick(mAlertDialog, 0);
									}
		
									// Dismiss dialog
									mAlertDialog.dismiss();
									
								}
							});
                	    	cdNegativeButton.setVisibility(View.VISIBLE);
                	    }
                	    
                	    try
                	    {
                		    // The two-argument themed Builder constructor throws NoSuchMethodError
                		    // on platforms that lack it; the catch falls back to an unthemed
                		    // builder.
                		    adb = new AlertDialog.Builder(MobileApplicationTabActivity.this, R.style.Theme_CustomDialog);
                	    }
                	    catch (NoSuchMethodError e)
                	    {	// this device does not support themed dialog builders
                	    	adb = new AlertDialog.Builder( MobileApplicationTabActivity.this );
                	    }
                	    // Stored before show so the button listeners dismiss this dialog.
                	    mAlertDialog = adb.setView( layout ).create();
                	    // Display the dialog box
                	    mAlertDialog.show();
					}
                	else
                	{
                		// Plain dialog with title, message and buttons
						adb.setTitle( alert.Title );
						adb.setMessage( alert.Message );
						
	                    // assign clickListener
						if ( alert.NegativeButton != null )
						{
							// On this path the alert's listeners go straight to the builder, so
							// the platform dismisses the dialog on click and mAlertDialog is not
							// updated.
							adb.setNegativeButton( alert.NegativeButton.Title, alert.NegativeButton.Listener );
						}
						
						if ( alert.PositiveButton != null )
						{
							adb.setPositiveButton( alert.PositiveButton.Title, alert.PositiveButton.Listener );
						}
						
						// Display the dialog box
						adb.show();
					}
                }
			}
		} );
		
		broadcastSubscription.Add( "finarea.MobileApplication.Value.LISTVIEWDIALOG", new IntentReceiver()
		{
			public void receive( Intent intent ) 
			{
				// Uses the same ALERTDIALOG_ID extra as the alert dialog, but looks the id up with
				// GetAlert_ListView.
				int alertId = intent.getIntExtra( "finarea.MobileApplication.Value.ALERTDIALOG_ID", 0 );
				AlertDialog.Builder adb = null;
				
				final Alert_ListView alert;
				CLock.getInstance().myLock();
                try
                {
                	alert = mApplication.mUserControl.GetAlert_ListView( alertId );
                	if (alert != null)
                	{
            			adb = new AlertDialog.Builder( MobileApplicationTabActivity.this );
                	}
                    
				}
                finally
                {
                	CLock.getInstance().myUnlock();
                }
                if (adb != null)
                {
            	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            	    View layout = inflater.inflate(R.layout.alertdialog_listview,null);
            	    
            	    // Set the titles
            	    TextView cdTitle = (TextView) layout.findViewById( R.id.CustomDialog_Title ); 
            	    cdTitle.setText( alert.Title );
            	    
            	    ListView cdListView = (ListView) layout.findViewById( R.id.CustomDialog_Listview );
            	    // The list shows the alert's own adapter.
            	    cdListView.setAdapter(alert.Adapter);
            	    cdListView.setOnItemClickListener(new OnItemClickListener() {

            	    	@Override
            	    	public void onItemClick(AdapterView<?> parent, View view,
            	    			int position, long id) {
            	    		// Forwards the click to the alert's Listner, then dismisses the dialog
            	    		// held in mAlertDialog.
            	    		alert.Listner.onItemClick(parent, view, position, id);
            	    		mAlertDialog.dismiss();
            	    		
            	    	}
            		});
            	    
            	    try
            	    {
            		    adb = new AlertDialog.Builder(MobileApplicationTabActivity.this, R.style.Theme_CustomDialog);
            	    }
            	    catch (NoSuchMethodError e)
            	    {	// this device does not support themed dialog builders
            	    	adb = new AlertDialog.Builder( MobileApplicationTabActivity.this );
            	    }
            	    mAlertDialog = adb.setView( layout ).create();
            	    // Display the dialog box
            	    mAlertDialog.show();
                }
			}
		} );
		
		broadcastSubscription.Add( "com.zaldebex.com.TITLEBAR_UPDATE", new IntentReceiver()
		{
			public void receive( Intent intent ) 
			{
				onUpdateTitleBar();
			}
		} );
		
		broadcastSubscription.Add( "com.zaldebex.com.HIDE_SCREEN", new IntentReceiver()
		{
			public void receive( Intent intent ) 
			{
				// The screen-off flag comes from the tab control, not from the intent.
				onHideScreen( mApplication.mTabControl.isScreenOff() );
			}
		} );
		
		broadcastSubscription.Add( "com.zaldebex.com.Value.VCCB_STATE", new IntentReceiver()
		{
			public void receive( Intent intent ) 
			{
				// Called for its side effect only: in Stopped or Stopping it unregisters receivers
				// and finishes the activity.
				checkVCCBState();
			}
		} );

		broadcastSubscription.Add( "com.zaldebex.com.BroadcastId.CALL_REQUESTED", new IntentReceiver()
		{
			public void receive( Intent intent ) 
			{
				// Any call request brings the MV_Call tab forward immediately (not delayed).
				setCurrentTab( ETab.MV_Call, false );
			}
		} );

		broadcastSubscription.Add( "com.zaldebex.com.BroadcastId.SMS_REQUESTED", new IntentReceiver()
		{
			@Override
			public void receive( Intent intent )
			{
				Bundle bundle = intent.getExtras();
				
				if ( bundle != null && bundle.containsKey( "ParentTabActivity" ) )
				{
					// The tab is chosen by substring of the ParentTabActivity extra, first match
					// wins: a value containing "TabGroupHistoryActivity" selects MV_History, and
					// an unmatched value selects MV_Settings.
					String parentTab = bundle.getString( "ParentTabActivity" );
					if ( parentTab.contains( "TabGroupContactsActivity" ) )
						setCurrentTab( ETab.MV_Contacts, false );
					else if ( parentTab.contains( "TabGroupNumpadActivity" ) )
						setCurrentTab( ETab.MV_Call, false );
					else if ( parentTab.contains( "TabGroupHistoryActivity" ) )
						setCurrentTab( ETab.MV_History, false );
					else if ( parentTab.contains( "TabGroupSMSActivity" ) )
						setCurrentTab( ETab.MV_SMS, false );
					else
						setCurrentTab( ETab.MV_Settings, false );
				}
				else
				{
					// Without the ParentTabActivity extra the settings tab is shown.
					setCurrentTab( ETab.MV_Settings, false );
				}
			}
		} );

		broadcastSubscription.Add( "com.zaldebex.com.REDIRECTION", new IntentReceiver()
		{
			public void receive( Intent intent ) 
			{
				// Applies any pending redirection as soon as one is announced.
				checkRedirection();
			}
		} );

		broadcastSubscription.Add( "com.zaldebex.com.BroadCastId.UI_STATE", new IntentReceiver()
		{
			public void receive( Intent intent ) 
			{
				// Delegates to the subclass for each UI_STATE broadcast.
				UIStateChanged();
			}
		} );


		
	}
	
	private void checkRedirection()
	{
		Redirection redirection;
		do
		{
			// Each pass asks the tab control for call, history, contacts, settings and SMS
			// redirections in that order, selecting each matching tab with isDelayed true; the
			// loop ends at the first pass whose SMS lookup returns null.
			redirection = mApplication.mTabControl.GetRedirection( "com.zaldebex.com.REDIRECT.CALL" );
			if ( redirection != null )
			{
				setCurrentTab( ETab.MV_Call, true );
			}
		
			redirection = mApplication.mTabControl.GetRedirection( "com.zaldebex.com.REDIRECT.HISTORY" );
			if ( redirection != null )
			{
				setCurrentTab( ETab.MV_History, true );
			}
		
			redirection = mApplication.mTabControl.GetRedirection( "com.zaldebex.com.REDIRECT.CONTACTS" );
			if ( redirection != null )
			{
				setCurrentTab( ETab.MV_Contacts, true );
			}
		
			redirection = mApplication.mTabControl.GetRedirection( "com.zaldebex.com.REDIRECT.SETTINGS" );
			if ( redirection != null )
			{
				setCurrentTab( ETab.MV_Settings, true );
			}
		
			// Only a pending SMS redirection repeats the loop
			redirection = mApplication.mTabControl.GetRedirection( "com.zaldebex.com.REDIRECT.SMS" );
			if ( redirection != null )
			{
				setCurrentTab( ETab.MV_SMS, true );
			}
		} while ( redirection != null );
	}
	
	protected abstract void enableTabs( boolean[] tabsEnablement );
	
	private boolean checkVCCBState()
	{
		// Returns true unless the VCCB state is Stopped or Stopping; callers skip their UI work on
		// false.
		boolean result = false;
		
		CLock.getInstance().myLock();
		try
		{
			com.zaldebex.com.VoipCommonApplication.EVCCBState vccbState = mApplication.mVCCBControl.GetVCCBState();
			switch ( vccbState )
			{
				case Stopped:
				case Stopping:
					
					// Unregister receivers
					if ( mReceiversRegistered )
					{
						// Unregistering before finish stops broadcasts from reaching an activity
						// that is closing.
						mBroadcastReceiver.UnregisterReceivers();
						mReceiversRegistered = false;
					}

					finish();
					
					break;
				
				default:		
					// Every other VCCB state lets the caller continue.
					result = true;
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		
		return result;
	}
	
    /**
     * Looks up the title bar views on first use, then, under CLock, draws the title text, the main
     * icon, and either the extra element (text or icon) or the credit text. When there is no title
     * bar or no Main element the whole bar is hidden; Extra takes precedence over Credit, so at
     * most one of them is shown.
     */
    private void onUpdateTitleBar()
    {
        if ( mTitleBarLayout == null )
        {
        	// First Time Lookup
        	
			mTitleBarTitleScrollView = (HorizontalScrollView)findViewById( R.id.TitleBarTitleScrollView );
        	// Only this view's null check guards the lookup, so all title bar fields are set
        	// together on the first call.
        	mTitleBarLayout = (RelativeLayout)findViewById( R.id.TitleBar );
			mTitleBarTitleText = (TextView)findViewById( R.id.TitleBarTitleText );
			
			// Scroll the title text to the end
			mTitleBarTitleText.addTextChangedListener( new TextWatcher()
			{

				@Override
				public void afterTextChanged( Editable s ) 
				{
					// Scrolls 100 ms after each text change to the right end of the scroll view,
					// keeping the tail of a long title visible.
					mTitleBarTitleScrollView.postDelayed(new Runnable() {

						public void run() 
						{
							mTitleBarTitleScrollView.fullScroll( View.FOCUS_RIGHT );
						}
					}, 100L);
				}

				@Override
				public void beforeTextChanged(	CharSequence s,
												int start,
												int count,
												int after )
				{
				}

				@Override
				public void onTextChanged(	CharSequence s,
											int start,
											int before,
											int count )
				{
				}
			
			} );

			mTitleBarExtraText = (TextView)findViewById( R.id.TitleBarExtraText );
			mTitleBarExtraIcon = (ImageView)findViewById( R.id.TitleBarExtraIcon );
			mTitleBarMainIcon = (ImageView)findViewById( R.id.TitleBarMainIcon );
        }
    
		try
		{
			CLock.getInstance().myLock();
			
			TitleBar titleBar = mApplication.mTabControl.GetTitleBar();
			
			// Falls back to the hello string when the title bar, its Title or its TitleText is
			// null.
			if ( ( titleBar == null ) || ( titleBar.Title == null ) || ( titleBar.Title.TitleText == null ) )
			{
				mTitleBarTitleText.setText( getResources().getString( R.string.hello ) );
			}
			else
			{
				mTitleBarTitleText.setText( titleBar.Title.TitleText );
			}
			
			if ( titleBar != null && titleBar.Main != null )
			{
				final TitleBarHandler mainHandler = titleBar.Main.Handler;
				
				mTitleBarLayout.setVisibility( View.VISIBLE );

				mTitleBarMainIcon.setImageResource( mApplication.mTabControl.GetTitleBarResource( titleBar.Main.Icon, titleBar.Main.State ) );
				// A None icon is made INVISIBLE, keeping its space, but a non-null handler makes
				// it visible again below.
				if ( titleBar.Main.Icon == ETitleBarIcon.None )
					mTitleBarMainIcon.setVisibility( View.INVISIBLE );
				else 
					mTitleBarMainIcon.setVisibility( View.VISIBLE );

				if ( mainHandler != null )
				{
					Debug.Trace( this, "MobileApplicationTabActivity - mainHandler=%s", mainHandler );
					// A clickable main element is always visible; a click that returns true marks
					// the main element Active in the tab control.
					mTitleBarMainIcon.setVisibility( View.VISIBLE );
			        mTitleBarMainIcon.setOnClickListener(new OnClickListener() {
			            public void onClick(View v) {
			            	
			            	if ( mainHandler.onClicked() )
			            		mApplication.mTabControl.SetMainState( BarElementState.Active );
			            }
			          });
				}
				else
				{
					Debug.Trace( this, "MobileApplicationTabActivity - mainHandler=mDummyClickListener=%s", mDummyClickListener );
					mTitleBarMainIcon.setOnClickListener( mDummyClickListener );
				}
				        
				if ( titleBar.Extra != null )
				{
					final TitleBarHandler extraHandler = titleBar.Extra.Handler;
					
					// With no extra icon, the text variant is shown and the icon is removed from
					// layout with GONE.
					if ( titleBar.Extra.Icon == ETitleBarIcon.None )
					{
						mTitleBarExtraIcon.setVisibility( View.GONE );
						mTitleBarExtraText.setVisibility( View.VISIBLE );
						mTitleBarExtraText.setText( titleBar.Extra.ExtraText );
						
						if ( extraHandler != null )
						{
							Debug.Trace( this, "MobileApplicationTabActivity - extraHandler=%s", extraHandler );
						    mTitleBarExtraText.setOnClickListener(new View.OnClickListener() 
						    {
								public void onClick(View view) 
								{
									
								
									if ( extraHandler.onClicked() )
									{
										mApplication.mTabControl.SetExtraState( BarElementState.Active );							
									}
									
								}
							});
						}
						else
						{
							Debug.Trace( this, "MobileApplicationTabActivity - extraHandler=mDummyClickListener=%s", mDummyClickListener );
							mTitleBarExtraText.setOnClickListener( mDummyClickListener );        
						}
					}
					else
					{
						mTitleBarExtraText.setVisibility( View.GONE );
						mTitleBarExtraIcon.setVisibility( View.VISIBLE );
						mTitleBarExtraIcon.setImageResource( mApplication.mTabControl.GetTitleBarResource( titleBar.Extra.Icon, titleBar.Extra.State ) );
						
						if ( extraHandler != null )
						{
							Debug.Trace( this, "MobileApplicationTabActivity - extraHandler=%s", mainHandler );
							mTitleBarExtraIcon.setOnClickListener(new OnClickListener() {
					            public void onClick(View v) {
					            	if ( extraHandler.onClicked() )
					            		mApplication.mTabControl.SetExtraState( BarElementState.Active );
					            }
					          });
						}
						else
						{
							Debug.Trace( this, "MobileApplicationTabActivity - extraHandler=mDummyClickListener=%s", mDummyClickListener );
							mTitleBarExtraIcon.setOnClickListener( mDummyClickListener );
						}
					}	
				}
				else if ( titleBar.Credit != null )
				{
					// The credit text is clickable and calls the credit handler's onClicked on
					// each click.
					final TitleBarHandler CreditHandler = titleBar.Credit.Handler;
					
					mTitleBarExtraIcon.setVisibility(View.GONE);
					mTitleBarExtraText.setVisibility(View.VISIBLE);
					mTitleBarExtraText.setText( titleBar.Credit.FormattedCredit );
					mTitleBarExtraText.setOnClickListener( new View.OnClickListener() 
					{
						public void onClick(View view)
						{
							CreditHandler.onClicked();
						}
					});
					
					// Red text when BalanceTooLow, white otherwise; the color is reset on every
					// update.
					if ( titleBar.Credit.BalanceTooLow )
						mTitleBarExtraText.setTextColor(Color.RED);
					else
						mTitleBarExtraText.setTextColor(Color.WHITE);
				}
	        }
			else
			{
	        	// Hidden when there is no title bar or no Main element, even if Extra or Credit
	        	// are present.
	        	mTitleBarLayout.setVisibility( View.GONE );
		        Log.e( "MobileVoip", "Missing info to draw titleBar" );
	        }
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
    }
    
	@Override
    protected void onNewIntent(Intent intent)
	{
		Debug.Trace( this, "onNewIntent - intent=%s", intent );
		super.onNewIntent(intent);
		
		// A new intent is checked for SMS, call, search and contact-view actions, in that order.
		checkSMSIntent( intent );

		checkStartCallIntent( intent );		
		checkSearchIntent( intent );
		
		checkAccountIntent( intent );
		
	}
	
	/**
	 * Turns an ACTION_SENDTO intent with an sms URI into a RequestedSMS. The URI is URL-decoded;
	 * for "sms:" or "smsto:" the number is the URI's scheme-specific part, otherwise the whole
	 * decoded string. For example "smsto:555%20123" decodes to "smsto:555 123" and gives the
	 * number "555 123". Name and number are set to the same value.
	 */
	private void checkSMSIntent( Intent intent )
	{

		if ( intent != null )
	 	{
	 		String action = intent.getAction();
	 		
            if ( action != null && action.contentEquals( Intent.ACTION_SENDTO ) )
            {
        		String sData;
				
            	try
            	{
					sData = URLDecoder.decode( intent.getData().toString(), "UTF-8" );
				}
            	catch ( UnsupportedEncodingException e )
            	{
					Debug.Trace( this, "checkStartCallIntent - Caught: %s", e );
					// ...do nothing
					return;
				}

        		Debug.Trace( this, "sData=%s", sData );
        		if ( sData != null && sData.startsWith( "sms" ) )
        		{
        			String tempPhoneNumber; 
        			if ( sData.startsWith( "sms:" ) )
        				tempPhoneNumber=intent.getData().getSchemeSpecificPart();
        			else if ( sData.startsWith( "smsto:" ) )
        				tempPhoneNumber=intent.getData().getSchemeSpecificPart();
        			else
        				tempPhoneNumber=sData;
        			
        			// Setup Requested SMS
        			RequestedSMS sms = new RequestedSMS();
        			sms.phoneNumber = tempPhoneNumber;
        			sms.fullName = tempPhoneNumber;
        			// The body comes from the "sms_body" extra and is null when the intent has
        			// none.
        			sms.message = intent.getStringExtra( "sms_body" );
        			
        			// Verify userstate before sending SMS
					if ( mApplication.mUserControl.GetCurrentUserState() == UserState.LoggedOn )
					{
						// Sent at once only when LoggedOn; any other state postpones it behind the
						// progress dialog.
						sendSMS( sms );
					}
					else
					{
						postponeSMS( sms );
					}
        		}
            }
        } 
	}
	
	private void checkSearchIntent( Intent intent )
	{
		if ( intent != null )
	 	{
	 		String action = intent.getAction();
	 		
            if ( action != null && action.contentEquals( Intent.ACTION_SEARCH ) )
            {
				String query = intent.getStringExtra( SearchManager.QUERY );
				if ( query != null )
				{
					mApplication.mPhoneDataControl.SetSearchQuery( query );
				}
            }
        } 
	}
	
	private void checkStartCallIntent( Intent intent )
	{
		if ( intent != null )
	 	{
	 		String action = intent.getAction();
	 		String schema = intent.getScheme();
	 		
            // Accepts CALL_PRIVILEGED, DIAL and VIEW actions with the tel scheme; the decoded data
            // must also start with "tel:", and the number is the URI's scheme-specific part.
            // ACTION_CALL_BUTTON instead asks the tab control to switch to the dialer.
            if ( action != null && ( action.contentEquals("android.intent.action.CALL_PRIVILEGED")
             					  || action.contentEquals(Intent.ACTION_DIAL) 
             					  || action.contentEquals(Intent.ACTION_VIEW)) 
             					  && schema != null && schema.contentEquals("tel")
             	)
            {
        		String sData;
				
				try
				{
					sData = URLDecoder.decode( intent.getData().toString(), "UTF-8" );
				}
				catch ( UnsupportedEncodingException e )
				{
					Debug.Trace( this, "checkStartCallIntent - Caught: %s", e );
					// ...do nothing
					return;
				}

        		Debug.Trace( this, "sData=%s", sData );
        		if ( sData != null && sData.startsWith( "tel:" ) )
        		{
        			String tempPhoneNumber = intent.getData().getSchemeSpecificPart();
        			
        			startIntendedAnyTypeCall( tempPhoneNumber );
        		}
            }
            else if ( action != null && action.contentEquals( Intent.ACTION_CALL_BUTTON ) )
            {
            	mApplication.mTabControl.TryToSwitchToDailer();
            }
        } 
	}
	
	private boolean isPostponendCallWaiting()
	{
		return mPostponedCall != null;
	}
	
	/**
	 * Chooses how to place a call from the user state: LoggedOff or LoggedOnFailed with CallVoip
	 * permission postpones it, and without the permission shows a toast; NoInternet postpones it
	 * whatever the permission; LoggedOn calls at once; any other state postpones it.
	 */
	private void startIntendedAnyTypeCall(String phoneNumber)
	{
		switch ( mApplication.mUserControl.GetCurrentUserState() )
		{
			case LoggedOff:
			case LoggedOnFailed:
				if ( mApplication.mUserControl.IsUserPermittedTo( EPermission.CallVoip ) ) 
					startPostponedAnyTypeCall( phoneNumber );
				else
					mApplication.mUserControl.PopupToast( getResources().getString( R.string.MobileApplicationTabActivity_OnCancelMessageCall ), Toast.LENGTH_SHORT );
				break;
			case NoInternet:
				if ( ! mApplication.mUserControl.IsUserPermittedTo( EPermission.CallVoip ) )
					; // Do nothing, just let it fail
				
				startPostponedAnyTypeCall( phoneNumber );
				break;
			case LoggedOn:
				startAnyTypeCall( phoneNumber ); 
				break;
				
			default:
				startPostponedAnyTypeCall( phoneNumber );
		}
		
	}
	
	private void startPostponedAnyTypeCall( String phoneNumber )
	{
		// The dialog message is built from the hello string and the number; the number is stored
		// after the dialog is shown.
		Debug.Trace( this, "startPostponedAnyTypeCall - phoneNumber='%s'", phoneNumber );
		
		// This will show a popup until user logged on and call is set, or "cancel" is pressed
		showProgress( getResources().getString( R.string.MobileApplicationTabActivity_PostPoneCallTitle ),
					  String.format( getResources().getString( R.string.MobileApplicationTabActivity_PostPoneCallMessage ),
							  		 getResources().getString( R.string.hello ),
									 phoneNumber ) );
		
		mPostponedCall = phoneNumber;
	}
	
	private void continuePostponedAnyTypeCall()
	{
		// We have waited for the LoggedOn, now we can make the postponed call
		clearProgress();
		
		// Clears the shared dialog first; when an SMS is also waiting, continuePostponedSMS calls
		// clearProgress again, which is harmless because of its null check.
		startAnyTypeCall( mPostponedCall );
		
		mPostponedCall = null;
	}
	
	private void startAnyTypeCall( String phoneNumber ) 
	{
		mApplication.mCommunicationControl.StartAnyTypeCall( phoneNumber );
	}


	private void sendSMS( RequestedSMS requestedSMS )
	{
		mApplication.mCommunicationControl.RequestSMS( requestedSMS );
	}

	private void postponeSMS( RequestedSMS requestedSMS )
	{
		// Same shared dialog as a postponed call; a later postponed SMS replaces an earlier one.
		showProgress( getResources().getString( R.string.MobileApplicationTabActivity_PostPoneSMSTitle ),
		  String.format( getResources().getString( R.string.MobileApplicationTabActivity_PostPoneSMSMessage ),
				  		 getResources().getString( R.string.hello ),
				  		 requestedSMS.phoneNumber ) );
		postponedSMS = requestedSMS;
	}
	
	private boolean isPostponedSMSWaiting()
	{
		return postponedSMS != null;
	}

	private void continuePostponedSMS()
	{
		clearProgress();
		sendSMS( postponedSMS );
		postponedSMS = null;
	}
	
	/**
	 * Dismisses only a showing dialog and always drops the reference, so the next showProgress
	 * builds a new one.
	 */
	private void clearProgress() 
    {
		if ( progressBarVerification != null )
		{
	    	if ( progressBarVerification.isShowing() )
	    		progressBarVerification.dismiss();
	    	
	    	progressBarVerification = null;
	    }
	}
    
    /**
     * Creates the dialog only if none exists, so a second postponement keeps the first title and
     * only replaces the message.
     */
    private void showProgress( String title, String message ) 
    {
    	if ( progressBarVerification == null )
    	{
    		// Indeterminate and cancelable; cancelling shows a toast chosen by what is waiting and
    		// clears both waiting items and the dialog reference.
    		progressBarVerification = ProgressDialog.show( this, 
		   			  											title, 
		   			  											message, 
		   			  											true,
		   			  											true,
		   			  											new OnCancelListener() 
    														{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					// Both waiting gives the SMS-and-call message; only an SMS gives the SMS
					// message; every other case, including only a call, gives the call message.
					if ( postponedSMS != null && mPostponedCall !=null)
					{
						mApplication.mUserControl.PopupToast(getResources().getString( R.string.MobileApplicationTabActivity_OnCancelMessageSMSAndCall ), Toast.LENGTH_LONG );
					}
					else if (postponedSMS != null && mPostponedCall ==null)
					{
						mApplication.mUserControl.PopupToast(getResources().getString( R.string.MobileApplicationTabActivity_OnCancelMessageSMS ), Toast.LENGTH_LONG );
					}
					else{
						mApplication.mUserControl.PopupToast(getResources().getString( R.string.MobileApplicationTabActivity_OnCancelMessageCall ), Toast.LENGTH_LONG );
					}
					
					postponedSMS = null;
					mPostponedCall = null;
					progressBarVerification = null;
				}
			} );
		}
    	
    	// A dialog that was hidden without being cleared is shown again before its message is
    	// updated.
    	if ( !progressBarVerification.isShowing() )
    		progressBarVerification.show();
    	
    	progressBarVerification.setMessage( message );
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    // The menu resource comes from the tab control, so it can vary with the application
	    // configuration.
	    inflater.inflate( mApplication.mTabControl.GetNumpadMenuId(), menu );
	    return true;
    }
    
	@Override
    public boolean onOptionsItemSelected( MenuItem item )
	{
        // Handle item selection
        if ( item.getItemId() == mApplication.mTabControl.GetSettingsMenuOptionId() )
        {
        	// The settings option switches to ETab.Settings and exit asks the user control to
        	// exit; any other item returns false so the platform can handle it.
        	mApplication.mTabControl.TryToSwitchToTab( ETab.Settings );
        	
        	return true;
        }
		else if ( item.getItemId() == mApplication.mTabControl.GetExitMenuOptionId() )
		{
			mApplication.mUserControl.RequestExit();
			
			return true;
		}            
        else
        {
        	return false;
        }
    }

	/**
	 * Default does nothing; called on resume and for each HIDE_SCREEN broadcast with the tab
	 * control's screen-off flag.
	 */
	protected void onHideScreen( boolean isHideScreen )
	{}

	/**
	 * Called for each UI_STATE broadcast.
	 */
	public abstract void UIStateChanged();
}
