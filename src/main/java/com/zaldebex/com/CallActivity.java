/*
 * Runs the in-call screen for a VoIP call or an app-to-app call. It shows the call state as
 * labels, a running duration, and charge and quality displays, and it turns the mute, speaker,
 * Bluetooth, keypad and hang-up buttons into calls on the running application's media and
 * communication controls. States arrive from onCreate, onResume and broadcast receivers and pass
 * through CallStateChanged. While the call is Connected, that method runs a once-per-second
 * SecondTick on mHandler; on Ended or Idle it schedules FinishRunnable to close the screen 1.5 s
 * later. onResume acquires a wake lock and registers a proximity listener, and onPause undoes
 * both; the listener and onPause share the eventListenerRegistered flag under the listener's
 * monitor. The main call layout and the in-call keypad layout live in one activity and are swapped
 * according to mInCallNumpadActivity.
 */
package com.zaldebex.com;

import GarleLin.CLock;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import shared.Media.AudioController;
import shared.Media.DeviceSpecific;
import shared.MobileVoip.BlueToothControlActivity;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CommunicationControl;
import shared.MobileVoip.ContactsControl;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MediaControl;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.ProximityHandling;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;

/**
 * Extends the Bluetooth control activity, whose getButtonState, toggleBluetooth,
 * GetBluetoothWantedState and routeAudioBluetoothRequest drive the Bluetooth button. getParent is
 * cast to TabGroupActivity, so the screen is expected to run as a child of a tab group.
 */
public class CallActivity extends BlueToothControlActivity
{
	public static final String	sAppTag	= "MobileVoip";

	/**
	 * True while the keypad layout is shown. Only showCallActivity and showCallNumpadActivity set
	 * it. The back-key handlers read it to decide whether back leaves the keypad or ends the call.
	 */
	private boolean				mInCallNumpadActivity;
	// an app-to-app (P2P) call: its session's state, not the VoIP call's, is shown
	private boolean				mP2P;

	private ImageButton			buttonMicrophone;
	private ImageButton			buttonMicrophone_Numpad;
	private ImageButton			buttonDialer;
	private ImageButton			buttonBlueTooth;
	private ImageButton			buttonBluetooth_Numpad;
	private ImageButton			buttonSpeaker;
	private ImageButton			buttonSpeaker_Numpad;
	private ImageButton			buttonEndCall;
	private ImageButton			button1;
	private ImageButton			button2;
	private ImageButton			button3;
	private ImageButton			button4;
	private ImageButton			button5;
	private ImageButton			button6;
	private ImageButton			button7;
	private ImageButton			button8;
	private ImageButton			button9;
	private ImageButton			button0;
	private ImageButton			buttonpound;
	private ImageButton			buttonstar;
	private ImageButton			buttonstop;

	private TextView			textviewPhoneNumberCallNumpad;
	private TextView			textviewPhoneNumber;
	private TextView			textviewDuration;
    private TextView            textviewSetupCharge;
    private TextView            textviewCharge;
    private TextView            textviewNetworkQuality;
    private TextView            textviewCallQuality;
	private ImageView			imageviewCallingCallQuality;
	private TextView textviewCallingState;
	private ImageView imageViewHistoryDetailsCallsAvator;

	private LinearLayout		relativeLayoutQuality;
	private LinearLayout		linearLayoutCallActivity;
	private LinearLayout		linearLayoutCallNumpadActivity;
	
	private	LinearLayout		linearLayoutBluetooth;

    /**
     * Set by a long press on star and consumed by the next long press on pound. That press opens
     * the connection test only when the flag is set, and it clears the flag, so each test needs a
     * fresh star long press first.
     */
    private boolean             mStarLongClicked;
    
	SensorManager		m_cSensorManager	= null;
	StringBuilder		m_cStrBuild			= new StringBuilder();		// To reduce allocations!!

	/**
	 * Last dot-separated segment of the package name, for example c for a.b.c. It is compared
	 * case-insensitively against one fixed app name to choose the duration format and the title
	 * bar layout.
	 */
	private String mAppName;

	
	public static final int	ACTIVITY_REQUEST_CALL_END	= 1;


	// The screen should be hided when near the cheek according to proximity sensor
	boolean m_bScreenIsHidden;
	/**
	 * Proximity sensors looked up in onResume. onPause checks this list for null and size before
	 * unregistering, because onResume can return early without filling it.
	 */
	List<Sensor>		m_cSensorList;
	/**
	 * Hides or shows the screen when the proximity reading changes. Events are ignored unless
	 * eventListenerRegistered is true. That flag is checked under this listener's own monitor, the
	 * same one onResume and onPause hold while registering and unregistering, so an event racing
	 * the unregistration cannot hide the screen after onPause. Results of ProximityHandling.HideMe
	 * other than Hide and Show leave the screen as it is.
	 */
	SensorEventListener ProximityEventListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent cSensorEvent)
		{
            synchronized (ProximityEventListener) {
                if (eventListenerRegistered == true) {
                    switch (ProximityHandling.HideMe(cSensorEvent)) {
                        case Hide:
   							Debug.Trace(this, "ProximityEventListener - ************* HIDE SCREEN");
                            hideScreen(true);
                            break;

                        case Show:
						Debug.Trace(this, "ProximityEventListener - ************* SHOW SCREEN");
							hideScreen(false);
							break;

						default:
							break;
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};


	/**
	 * Created lazily on the first Wakelock_acquire and then reused for the life of the activity.
	 */
	private PowerManager.WakeLock			m_PwrWakeLock			= null;

	/**
	 * Guarded by ProximityEventListener's monitor. It is true only between registration in
	 * onResume and unregistration in onPause.
	 */
	private boolean eventListenerRegistered = false;

	/**
	 * Releasing the back key ends the call only from the main call view; on the keypad view
	 * nothing happens here. Returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Call terminated by back key
		if (keyCode == KeyEvent.KEYCODE_BACK && !mInCallNumpadActivity)
			EndCall();

		return false;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_call);
		// A missing extra defaults to the VoIPOut id and so gives a VoIP call. Any other id marks
		// the call as app-to-app, which changes how the number, the state and the hang-up are
		// obtained.
		mP2P = getIntent().getIntExtra("com.zaldebex.com.Value.CURRENT_CALLTYPE", CommunicationControl.ECallType.VoIPOut.getId()) != CommunicationControl.ECallType.VoIPOut.getId();

		// The dot is escaped because split takes a regular expression. For example, a.b.c splits
		// into three parts and only the last is kept.
		String[] splittedAppName = getApplicationContext().getPackageName().split("\\.");
		mAppName = splittedAppName[splittedAppName.length - 1];

        //Check if the microphone volume is zero.
	    boolean microphoneMuted = false;
	    
        // The default microphone gain sets the initial mute. A gain of 0 mutes the microphone. A
        // gain from 1 to 59 keeps it on but shows a low-volume toast, so 45 gives a toast and no
        // mute. A gain of 60 or more leaves it on with no toast.
        int initialMicrophoneVolume = DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true);

        if (initialMicrophoneVolume != 0)
        {
            if (initialMicrophoneVolume < 60)
            {
                getApp().mUserControl.PopupToast( getResources().getString(R.string.VolumeControlActivity_ToastLowVolume), 2000);
            }
        }
        else
        {
            //Mute microphone to stay safe.
            microphoneMuted = true;
        }
        
		getApp().mMediaControl.setMicrophoneMute(microphoneMuted);

		
		//****************************
		//	Accociate the buttons
		//****************************
		buttonMicrophone	= (ImageButton)this.findViewById(R.id.imagebuttonmicrophone);
		
		// With a gain of 0, tapping mute opens the volume screen inside the parent tab group
		// instead of toggling. Otherwise it toggles mute, redraws the mute and speaker icons
		// through SetAudioSettings, and colours the optional label according to the new mute
		// state.
		buttonMicrophone.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View v) {
	            int iMicrophoneVolume = DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true);
	            if ( iMicrophoneVolume == 0)
	            {
	                Intent intent = new Intent(getParent(),VolumeControlActivity.class);
	                ((TabGroupActivity)getParent()).startChildActivity("VolumeControlActivity", intent);
	            }
	            else
	            {
					getRunningApp().mMediaControl.ToggleMicrophoneMute();
					SetAudioSettings(getRunningApp().mMediaControl.GetAudioSettings());
					// The label is looked up by name at run time. A layout without it gives no
					// view, and the null check then skips the colouring.
					TextView textviewMicrophone = (TextView) findViewById(getResources().getIdentifier("callmicrophone_text", "id" , getPackageName()));
					if (textviewMicrophone != null)
					{
				        VoipCommonApplication.CAudioSettings cSettings = getRunningApp().mMediaControl.GetAudioSettings();
				        if (cSettings.bMicrophoneMuted)
				        {
				        	textviewMicrophone.setTextColor(getResources().getColor(R.color.text_incall_icon_act));
				        }
				        else
				        {
				        	textviewMicrophone.setTextColor(getResources().getColor(R.color.text_incall_icon));
				        }
					}
	            }
			}
		});
		//End microphone on/off


		buttonDialer		= (ImageButton)this.findViewById(R.id.imagebuttondialer);
    	// Switches to the keypad layout. The back key or EndCall brings back the call view.
    	buttonDialer.setOnClickListener(new View.OnClickListener()	{
    		@Override
			public void onClick(View v) {
    			showCallNumpadActivity();
    		}
    	});
    	
		// Bluetooth buttons
		buttonBlueTooth		= (ImageButton)this.findViewById(R.id.imagebuttonbluetooth);
		// toggleBluetooth runs first so that updateBlueToothButton and the label colour read the
		// button state after the switch.
		buttonBlueTooth.setOnClickListener(new View.OnClickListener() 	
		{
			@Override
			public void onClick(View v) 
			{
				toggleBluetooth();
				updateBlueToothButton();
				TextView textviewBlueTooth = (TextView) findViewById(getResources().getIdentifier("callbluetooth_text", "id" , getPackageName()));
				if (textviewBlueTooth != null)
				{
			        if (getButtonState() == EButtonState.Active)
			        {
			        	textviewBlueTooth.setTextColor(getResources().getColor(R.color.text_incall_icon_act));
			        }
			        else
			        {
			        	textviewBlueTooth.setTextColor(getResources().getColor(R.color.text_incall_icon));
			        }
				}
			}
		});

		// Speaker Phone Buttons
    	buttonSpeaker		= (ImageButton)this.findViewById(R.id.imagebuttonspeaker);
    	// Toggles the speakerphone, redraws the icons from the settings read back afterwards, and
    	// then recolours the speaker label through setSpeakerPhoneButtonState.
    	buttonSpeaker.setOnClickListener(new View.OnClickListener() 	{
    		@Override
			public void onClick(View v) {
				getRunningApp().mMediaControl.ToggleSpeakerPhone();
				SetAudioSettings(getRunningApp().mMediaControl.GetAudioSettings());
				setSpeakerPhoneButtonState();
    		}
    	});

    	// Phone button
    	buttonEndCall		= (ImageButton)this.findViewById(R.id.imagebuttondisconnect);
    	buttonEndCall.setOnClickListener(new View.OnClickListener() 	{
    		@Override
			public void onClick(View v) {
    			EndCall();
    		}
    	});

        m_bScreenIsHidden	= false;

        imageviewCallingCallQuality        = (ImageView) findViewById(R.id.imageviewCallingCallQuality);
		// The grey icon stays until the first quality broadcast lets setQuality pick one of the
		// banded icons.
		imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_6_gray);
		// Returning false leaves the touch to the view, so the long-click listener below still
		// fires.
		imageviewCallingCallQuality.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				return false;
			}
		});
		
		// A long press on the quality icon switches the media control's audio method and confirms
		// it with a toast. Returning true consumes the press.
		imageviewCallingCallQuality.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v)
			{
				getRunningApp().mMediaControl.switchAudioMethod();
				getApp().mUserControl.PopupToast(getResources().getString(R.string.VolumeControlActivity_ToastAudioModeSwitched), 2000);
				return true;
			}
		});

		textviewPhoneNumber	= (TextView)this.findViewById(R.id.textviewPhonenumber);
        textviewDuration    = (TextView) findViewById(R.id.textviewduration);
	    relativeLayoutQuality = (LinearLayout) findViewById(R.id.RelativeLayoutQuality);
	    relativeLayoutQuality.setVisibility(View.VISIBLE);
        textviewNetworkQuality = (TextView) findViewById(R.id.textviewCallingNetworkQuality);
        textviewNetworkQuality.setVisibility(View.VISIBLE);
	    // Network quality starts with a measuring text. Call quality and both charge lines stay
	    // hidden until setQuality or setCharge receives non-empty values.
	    textviewNetworkQuality.setText(getResources().getString(R.string.AppMediaControl_NetworkQualityMeasuring));
        textviewCallQuality = (TextView) findViewById(R.id.textviewCallingCallQuality);
        textviewCallQuality.setVisibility(View.GONE);
        textviewSetupCharge = (TextView) findViewById(R.id.textviewConnectionFee);
        textviewSetupCharge.setVisibility(View.GONE);
        textviewCharge = (TextView) findViewById(R.id.textviewCallingCharge);
        textviewCharge.setVisibility(View.GONE);

        // Optional view found by name. When the layout lacks it, CallStateChanged skips writing
        // the state text.
        textviewCallingState = (TextView) findViewById(getResources().getIdentifier("textviewCallingState", "id" , getPackageName()));
        if (textviewCallingState != null)
        {
        	textviewCallingState.setVisibility(View.GONE);
        }

        imageViewHistoryDetailsCallsAvator = (ImageView) findViewById(R.id.ImageViewHistoryDetailsCallsAvator);

        //****************************************
		//	Call Numpad Activity Buttons
		//****************************************
		button1 = (ImageButton) this.findViewById(R.id.imagebutton1);
		// Each key sends its DTMF tone once, on ACTION_DOWN, with the click sound turned off.
		// Returning false keeps normal view handling, so presses and long presses still register;
		// the keys below follow the same pattern.
		button1.setSoundEffectsEnabled(false);
		button1.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{
					getRunningApp().mCommunicationControl.SendDTMF("1");
				}
				}
			return false;
			}
			});

			button2 = (ImageButton) this.findViewById(R.id.imagebutton2);
			button2.setSoundEffectsEnabled(false);
			button2.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) 
					{
						case MotionEvent.ACTION_DOWN:
						{
						getRunningApp().mCommunicationControl.SendDTMF("2");
						}
					}
				return false;
				}
				});

				button3 = (ImageButton) this.findViewById(R.id.imagebutton3);
				button3.setSoundEffectsEnabled(false);
				button3.setOnTouchListener(new View.OnTouchListener()
				{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					{
						getRunningApp().mCommunicationControl.SendDTMF("3");
					}
					}
				return false;
				}
				});

				button4 = (ImageButton) this.findViewById(R.id.imagebutton4);
				button4.setSoundEffectsEnabled(false);
				button4.setOnTouchListener(new View.OnTouchListener()
				{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					{
						getRunningApp().mCommunicationControl.SendDTMF("4");
					}
					}
				return false;
				}
				});

				button5 = (ImageButton) this.findViewById(R.id.imagebutton5);
				button5.setSoundEffectsEnabled(false);
				button5.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
						{
							getRunningApp().mCommunicationControl.SendDTMF("5");
						}
						}
					return false;
					}
					});

					button6 = (ImageButton) this.findViewById(R.id.imagebutton6);
					button6.setSoundEffectsEnabled(false);
					button6.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
						{
							getRunningApp().mCommunicationControl.SendDTMF("6");
						}
						}
					return false;
					}
					});

					button7 = (ImageButton) this.findViewById(R.id.imagebutton7);
					button7.setSoundEffectsEnabled(false);
						button7.setOnTouchListener(new View.OnTouchListener()
						{
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							{
							getRunningApp().mCommunicationControl.SendDTMF("7");
							}
							}
						return false;
						}
						});

						button8 = (ImageButton) this.findViewById(R.id.imagebutton8);
						button8.setSoundEffectsEnabled(false);
						button8.setOnTouchListener(new View.OnTouchListener()
						{
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							{
							getRunningApp().mCommunicationControl.SendDTMF("8");
							}
							}
						return false;
						}
						});

						button9 = (ImageButton) this.findViewById(R.id.imagebutton9);
						button9.setSoundEffectsEnabled(false);
						button9.setOnTouchListener(new View.OnTouchListener()
						{
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							{
							getRunningApp().mCommunicationControl.SendDTMF("9");
							}
							}
						return false;
						}
						});

						button0 = (ImageButton) this.findViewById(R.id.imagebutton0);
						button0.setSoundEffectsEnabled(false);
						button0.setOnTouchListener(new View.OnTouchListener()
						{
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							{
							getRunningApp().mCommunicationControl.SendDTMF("0");
							}
							}
						return false;
						}
						});

						buttonpound = (ImageButton) this.findViewById(R.id.imagebuttonpound);
						buttonpound.setSoundEffectsEnabled(false);
						buttonpound.setOnTouchListener(new View.OnTouchListener()
						{
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							{
							getRunningApp().mCommunicationControl.SendDTMF("#");
							}
							}
						return false;
						}
						});
						
						// Opens the connection test only after a star long press. The flag is
						// cleared before the child activity starts, so a failed start still resets
						// it. Any throwable from starting the child activity is logged rather than
						// thrown.
						buttonpound.setOnLongClickListener(new View.OnLongClickListener()
						{
							@Override
							public boolean onLongClick(View v)
							{
								if (mStarLongClicked)
								{
									mStarLongClicked = false;
									try
									{
										Intent intent = new Intent(getParent(),TestConnectionActivity.class);
										((TabGroupActivity)getParent()).startChildActivity("TestConnectionActivity", intent);
									}
									catch (Throwable e)
									{
										// Just catch any unexpected error
										Log.e(sAppTag, "", e);
									}
								}
								return true;
							}
						});

						buttonstar = (ImageButton) this.findViewById(R.id.imagebuttonstar);
						buttonstar.setSoundEffectsEnabled(false);
						buttonstar.setOnTouchListener(new View.OnTouchListener()
						{
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							{
							getRunningApp().mCommunicationControl.SendDTMF("*");
							}
							}
						return false;
						}
						});
						// Only arms mStarLongClicked. The star DTMF tone was already sent by the
						// touch listener on ACTION_DOWN.
						buttonstar.setOnLongClickListener(new View.OnLongClickListener()
						{
							@Override
							public boolean onLongClick(View v)
							{
								mStarLongClicked = true;
								return true;
							}
						});						
						
						// The keypad stop button ends the call the same way as the main hang-up
						// button, which also returns to the call view.
						buttonstop = (ImageButton) this.findViewById(R.id.imagebuttonstop);
						buttonstop.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
							EndCall();
							}
						});

		// Keypad copies of the mute, Bluetooth and speaker buttons exist only in some layouts.
		// They are therefore found by name and wired only when present.
		buttonMicrophone_Numpad = (ImageButton)this.findViewById(getResources().getIdentifier("ImageviewMicrophone_numpad", "id" , getPackageName()));
		if (buttonMicrophone_Numpad != null)
		{
			buttonMicrophone_Numpad.setOnClickListener(new View.OnClickListener()	{
				@Override
				public void onClick(View v) {

		            int iMicrophoneVolume = DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true);
		            if (iMicrophoneVolume == 0)
		            {
		                Intent intent = new Intent(getParent(),VolumeControlActivity.class);
		                ((TabGroupActivity)getParent()).startChildActivity("VolumeControlActivity", intent);
		            }
		            else
		            {

						getRunningApp().mMediaControl.ToggleMicrophoneMute();
						SetAudioSettings(getRunningApp().mMediaControl.GetAudioSettings());
						// Unlike the main label, the keypad label is guarded by its resource id
						// being non-zero rather than by a null view check.
						if (getResources().getIdentifier("callmicrophone_numpad_text", "id" , getPackageName()) != 0)
						{
							TextView textviewMicrophone = (TextView) findViewById(getResources().getIdentifier("callmicrophone_numpad_text", "id" , getPackageName()));
					        VoipCommonApplication.CAudioSettings cSettings = getRunningApp().mMediaControl.GetAudioSettings();
					        if (cSettings.bMicrophoneMuted)
					        {
					        	textviewMicrophone.setTextColor(getResources().getColor(R.color.text_incall_icon_act));
					        }
					        else
					        {
					        	textviewMicrophone.setTextColor(getResources().getColor(R.color.text_incall_icon));
					        }
						}
		            }
				}

			});
		}
		
		buttonBluetooth_Numpad = (ImageButton)this.findViewById(getResources().getIdentifier("ImageviewBluetooth_numpad", "id" , getPackageName()));
		if (buttonBluetooth_Numpad != null)
		{
			buttonBluetooth_Numpad.setOnClickListener(new View.OnClickListener() 	
			{
				@Override
				public void onClick(View v) 
				{
					toggleBluetooth();
					updateBlueToothButton();
					if (getResources().getIdentifier("callbluetooth_numpad_text", "id" , getPackageName()) != 0)
					{
						TextView textviewBlueTooth = (TextView) findViewById(getResources().getIdentifier("callbluetooth_numpad_text", "id" , getPackageName()));
				        if (getButtonState() == EButtonState.Active)
				        {
				        	textviewBlueTooth.setTextColor(getResources().getColor(R.color.text_incall_icon_act));
				        }
				        else
				        {
				        	textviewBlueTooth.setTextColor(getResources().getColor(R.color.text_incall_icon));
				        }
					}
				}
			});
		}
		
		buttonSpeaker_Numpad = (ImageButton)this.findViewById(getResources().getIdentifier("ImageviewSpeaker_numpad", "id" , getPackageName()));
		if (buttonSpeaker_Numpad != null)
		{
			buttonSpeaker_Numpad.setOnClickListener(new View.OnClickListener() 	{
				@Override
				public void onClick(View v) 
				{
					getRunningApp().mMediaControl.ToggleSpeakerPhone();
					SetAudioSettings(getRunningApp().mMediaControl.GetAudioSettings());
					if (getResources().getIdentifier("callspeaker_numpad_text", "id" , getPackageName()) != 0)
					{
						TextView textviewSpeaker = (TextView) findViewById(getResources().getIdentifier("callspeaker_numpad_text", "id" , getPackageName()));
				        VoipCommonApplication.CAudioSettings cSettings = getRunningApp().mMediaControl.GetAudioSettings();
				        if (cSettings.bSpeakerPhone)
				        {
				        	textviewSpeaker.setTextColor(getResources().getColor(R.color.text_incall_icon_act));
				        }
				        else
				        {
				        	textviewSpeaker.setTextColor(getResources().getColor(R.color.text_incall_icon));
				        }
					}

				}
			});
		}

		// Keypad copy of the number label. onResume and the avatar receiver set it together with
		// textviewPhoneNumber.
		textviewPhoneNumberCallNumpad = (TextView) findViewById(getResources().getIdentifier("textviewcallnumpadtelephonenumber", "id" , getPackageName()));
		
		linearLayoutCallActivity = (LinearLayout) findViewById(R.id.linearlayoutcall);

		linearLayoutCallNumpadActivity = (LinearLayout) findViewById(R.id.linearlayoutcallnumpad);
		
		linearLayoutBluetooth = (LinearLayout) findViewById(R.id.linearLayoutBluetooth);

		// mLastCallState is still null here, so any state counts as a change. The initial state is
		// shown; a call that is already Connected starts the duration ticks, and one that is
		// already Ended or Idle schedules the finish. The call view is shown after that in every
		// case.
		CallStateChanged(getCallState());
		showCallActivity();
	}

	/**
	 * Maps the base class's button state onto both Bluetooth buttons and the speaker button. Hide
	 * removes the Bluetooth row. Active shows the active icon, turns the speakerphone off if it
	 * was on, and disables the speaker button. NotClickable shows the plain icon disabled, and
	 * Inactive shows it enabled. Every case except Active re-enables the speaker button.
	 */
	void updateBlueToothButton()
	{
        switch (getButtonState())
        {
	        case Hide:
	        {
				linearLayoutBluetooth.setVisibility(View.GONE);
				buttonSpeaker.setEnabled(true);
				break;
	        }
	        
	        case Active:
	        {
				linearLayoutBluetooth.setVisibility(View.VISIBLE);
				buttonBlueTooth.setImageResource(R.drawable.toets_19_bluetooth_act);
				buttonBlueTooth.setEnabled(true);
				if (buttonBluetooth_Numpad != null)
				{
					buttonBluetooth_Numpad.setImageResource(R.drawable.toets_19_bluetooth_act);
					buttonBluetooth_Numpad.setEnabled(true);
				}
				VoipCommonApplication.CAudioSettings cSettings = getRunningApp().mMediaControl.GetAudioSettings();
				if (cSettings.bSpeakerPhone)
				{
					// De speakerphone staat aan, hulpje 
					getRunningApp().mMediaControl.ToggleSpeakerPhone();
					SetAudioSettings(getRunningApp().mMediaControl.GetAudioSettings());
				}
				buttonSpeaker.setEnabled(false);
	        	break;
	        }
	        case NotClickable:
	        {
				linearLayoutBluetooth.setVisibility(View.VISIBLE);
	        	buttonBlueTooth.setImageResource(R.drawable.toets_19_bluetooth);
	        	buttonBlueTooth.setEnabled(false);
				if (buttonBluetooth_Numpad != null)
				{
					buttonBluetooth_Numpad.setImageResource(R.drawable.toets_19_bluetooth);
					buttonBluetooth_Numpad.setEnabled(false);
				}
				buttonSpeaker.setEnabled(true);
	        	break;
	        }
	        case Inactive:
	        {
        		linearLayoutBluetooth.setVisibility(View.VISIBLE);
	        	buttonBlueTooth.setImageResource(R.drawable.toets_19_bluetooth);
	        	buttonBlueTooth.setEnabled(true);
				if (buttonBluetooth_Numpad != null)
				{
					buttonBluetooth_Numpad.setImageResource(R.drawable.toets_19_bluetooth);
					buttonBluetooth_Numpad.setEnabled(true);
				}
				buttonSpeaker.setEnabled(true);
	        	break;
	        }
        }
	    
	}

	////////////////////////////////////////////////
	//	Show the proper activity (numpad/call)
	////////////////////////////////////////////////
	void showCurrentActivity(){
		// Reapplies the remembered layout choice, so that at the end of onResume the visibility
		// matches mInCallNumpadActivity.
		if(mInCallNumpadActivity){
			showCallNumpadActivity();
		}
		else{
			showCallActivity();
		}
	}
	private void showCallActivity(){
		mInCallNumpadActivity = false;
    	linearLayoutCallActivity.setVisibility(View.VISIBLE);
    	linearLayoutCallNumpadActivity.setVisibility(View.GONE);
	}
	private void showCallNumpadActivity(){
		mInCallNumpadActivity = true;
		linearLayoutCallActivity.setVisibility(View.GONE);
		linearLayoutCallNumpadActivity.setVisibility(View.VISIBLE);
	}
	////////////////////////////////////////////////
	//	End: Show the proper activity (numpad/call)
	////////////////////////////////////////////////

	@Override
	protected void onResume()
	{
		super.onResume();

		// The title bar first gets the app-specific setup from updateTitleBar. If permitted, it
		// then gets the phone number as its title text. Last comes a SetTitleBar call with no
		// icon, a disabled state and empty text.
		updateTitleBar(getApp().mTabControl);
		
		if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.change_titlebar_titletext)){
			getApp().mTabControl.SetTitleBarTitle(getPhoneNumber());
		}

        getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled, null, "", null);

		// CallStateChanged returns true when the call has just become Ended or Idle and the finish
		// has been scheduled. In that case the rest of the setup, including the wake lock and
		// sensor registration, is skipped.
		if (CallStateChanged(getCallState()) == false)
		{
			// Check the mic volume
			boolean microphoneNotMuted = DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true) != 0;
	        // Mute is re-derived from the gain on every resume, so a mute toggled before leaving
	        // is reset. A gain of 0 mutes and any other gain unmutes.
	        getApp().mMediaControl.setMicrophoneMute(!microphoneNotMuted );

			textviewPhoneNumber.setText(getPhoneNumber());
			textviewPhoneNumberCallNumpad.setText(getPhoneNumber());

			SetAudioSettings(getRunningApp().mMediaControl.GetAudioSettings());

			// Acquired only on this path. It is released in onPause and in FinishRunnable.
			Wakelock_acquire();

			m_cSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        	// Only the first proximity sensor is used. With no sensor, eventListenerRegistered
        	// stays false and the listener never hides the screen.
        	m_cSensorList 	 = m_cSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);	
	        synchronized (ProximityEventListener) {
                if (m_cSensorList.size() > 0) {
					Debug.Trace(this, "onResume - REGISTER PROXIMITY LISTENER **************");
                    m_cSensorManager.registerListener(ProximityEventListener, m_cSensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
                    eventListenerRegistered = true;
				}
			}

			updateBlueToothButton();

			// The charge and contact lookups run under the CLock instance's lock, which the
			// finally block releases even if a lookup throws. When both avatar permissions are
			// allowed and both pictures exist, the large picture wins because it is set second.
			CLock.getInstance().myLock();
			try {
				setCharge( getApp().mCommunicationControl.getCurrentSetupCharge(), getApp().mCommunicationControl.getCurrentCharge() );
				match = getApp().mPhoneDataControl.GetMatch(getPhoneNumber());
				if (match != null)
				{
					if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_SmallContactAvatars)) {
						if (match.Picture != null)
							imageViewHistoryDetailsCallsAvator.setImageBitmap(match.Picture);
					}
					if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_LargeContactAvatars)) {
						if (match.LargePicture != null)
							imageViewHistoryDetailsCallsAvator.setImageBitmap(match.LargePicture);
					}
				}
			}
			finally {
				CLock.getInstance().myUnlock();
			}
			
			showCurrentActivity();
		}
	}

	@Override
	protected void onPause()
	{
		// Pausing stops the duration ticks. They restart on resume because CallStateChanged
		// reposts SecondTick whenever the state is Connected, even if the state has not changed.
		super.onPause();

		Wakelock_release();

        // Every post of SecondTick also runs under mHandler's monitor, so this removal and a
        // repost do not interleave.
        synchronized(mHandler) {
            mHandler.removeCallbacks(SecondTick);
        }
        synchronized(ProximityEventListener) {
            // Guarded on the sensor list because onResume may have returned early without looking
            // up sensors.
            if (m_cSensorList != null && m_cSensorList.size() > 0) {
				Debug.Trace(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");				
                m_cSensorManager.unregisterListener(ProximityEventListener);
                eventListenerRegistered = false;
            }
		}
	}


    @Override
    public void onStart() {
	    super.onStart();
	    // Make sure we get the right volume keys
	    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}


    @Override
    public void onStop() {
	    super.onStop();
	    // Restore default behavior
	    setVolumeControlStream(Integer.MIN_VALUE);
	}


    /**
     * Applies a call state and reports whether the call is over. A new state updates the optional
     * state label. Connected then restarts the one-second SecondTick, while Ended or Idle returns
     * to the call view, schedules Finish and returns true; other states change only the label. A
     * repeated state does nothing except restart the tick when it is Connected. The method returns
     * true only when the state has just changed to Ended or Idle.
     */
    public boolean CallStateChanged(CommunicationControl.ECallState eCallState)
    {
		boolean bCallIsDead = false;
		
		if (mLastCallState != eCallState)
		{
			if (textviewCallingState != null)
			{
		        textviewCallingState.setText(eCallState.toString());
				if (textviewCallingState.isShown() == false)
				{
					textviewCallingState.setVisibility(View.VISIBLE);
				}
			}

			mLastCallState = eCallState;
			switch (eCallState)
			{
				case Connected:
				{
					synchronized(mHandler) {
						mHandler.removeCallbacks(SecondTick); // Remove any previous callbacks to avoid flicker double second-updates
						mHandler.postDelayed(SecondTick, 1000);
					}
					break;
				}

				case Ended:
				case Idle:
					showCallActivity();
					Finish();
					bCallIsDead = true;
					break;

				default:
					break;
			}
		}
		else
		{
			// A repeated Connected state is what restarts the ticks after onPause removed them,
			// because onResume passes the unchanged state in again.
			if (eCallState == CommunicationControl.ECallState.Connected)
			{
				synchronized(mHandler) {
					mHandler.removeCallbacks(SecondTick); // Remove any previous callbacks to avoid flicker double second-updates
					mHandler.postDelayed(SecondTick, 1000);
				}
			}
		}
	
		return bCallIsDead;
	}

	/**
	 * Null until the first CallStateChanged, so the first state always counts as a change.
	 */
	CommunicationControl.ECallState mLastCallState = null;
    /**
     * Built with the no-argument constructor while the activity is constructed, so SecondTick and
     * its reposts run on that thread's looper.
     */
    private Handler	mHandler = new Handler();

	/**
	 * Recomputes the duration from the call start time instead of counting ticks, so late or
	 * skipped ticks cause no drift. For example, 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes
	 * and 3725 - 3600 - 120 = 5 seconds, shown as 1:02:05. Minutes and seconds are zero-padded to
	 * two digits; hours are not. The runnable then reposts itself one second later.
	 */
	private Runnable SecondTick = new Runnable()	
	{
		@Override
		public void run()
		{
			// Set the new duration
			long lElapsedms = System.currentTimeMillis() - getRunningApp().mCommunicationControl.GetCallStartTime().getTime();
			int iHours = (int)lElapsedms / 3600000;
			int iMinutes = (int)lElapsedms / 60000 - iHours * 60;
			int iSeconds = (int)lElapsedms / 1000 - iHours * 3600 - iMinutes * 60;

            m_cStrBuild.setLength(0);
            m_cStrBuild.append(iHours);
            m_cStrBuild.append(':');
            if (iMinutes < 10)
	            m_cStrBuild.append('0');
            m_cStrBuild.append(iMinutes);
            m_cStrBuild.append(':');
            if (iSeconds < 10)
	            m_cStrBuild.append('0');
            m_cStrBuild.append(iSeconds);
            
            // The fixed app name gets the bare time. Every other app prefixes it with the
            // localized time label.
            if (!mAppName.equalsIgnoreCase("mobicalls"))
            {
            	textviewDuration.setText(getResources().getString(R.string.CallActivity_TextTime)  + m_cStrBuild.toString());
            }
            else
            {
            	textviewDuration.setText(m_cStrBuild.toString());
            }

			synchronized(mHandler) {
				mHandler.removeCallbacks(SecondTick);
				mHandler.postDelayed(SecondTick, 1000);
			}
		}
	};


    /**
     * A separate handler, so removing SecondTick from mHandler never cancels a pending
     * FinishRunnable.
     */
    private Handler mFinishHandler = new Handler();

	/**
	 * Releases the wake lock before finishing. Wakelock_release checks isHeld, so the later
	 * release in onPause does nothing.
	 */
	private Runnable FinishRunnable = new Runnable()   {
		@Override
		public void run() {
			Wakelock_release();
			CallActivity.this.finish();
		}
	};

	// Stops the duration updates and finishes the activity after a short delay
	private void Finish()
	{
		// The 1500 ms delay keeps the Ended or Idle state on screen briefly before the activity
		// closes. The method also writes false into bSpeakerPhone of the settings returned by
		// GetAudioSettings, without calling ToggleSpeakerPhone.
		mHandler.removeCallbacks(SecondTick);
		mFinishHandler.postDelayed(FinishRunnable, 1500);
		getRunningApp().mMediaControl.GetAudioSettings().bSpeakerPhone = false;
	}

	/**
	 * Redraws the mute and speaker icons on both layouts from the given settings. The keypad mute
	 * button is guarded by a null check, and the keypad speaker button by its resource id
	 * existing.
	 */
	public void SetAudioSettings(VoipCommonApplication.CAudioSettings cAudioSettings)
	{
		buttonMicrophone.setImageResource(cAudioSettings.bMicrophoneMuted ? R.drawable.toets_16_mute_act : R.drawable.toets_16_mute);
		buttonSpeaker.setImageResource(cAudioSettings.bSpeakerPhone ? R.drawable.toets_18_speaker_act : R.drawable.toets_18_speaker);

		if (buttonMicrophone_Numpad != null)
			buttonMicrophone_Numpad.setImageResource(cAudioSettings.bMicrophoneMuted ? R.drawable.toets_16_mute_act : R.drawable.toets_16_mute);
		if (getResources().getIdentifier("ImageviewSpeaker_numpad", "id" , getPackageName()) != 0){
			buttonSpeaker_Numpad.setImageResource(cAudioSettings.bSpeakerPhone ? R.drawable.toets_18_speaker_act : R.drawable.toets_18_speaker);
		}
	}

	@Override
    protected void onDestroy()
	{
		super.onDestroy();

		// Calls hideScreen(false) so the activity does not end with the screen still hidden by the
		// proximity listener.
		hideScreen( false );
	}

    /**
     * Builds the lock once with FULL_WAKE_LOCK, ACQUIRE_CAUSES_WAKEUP and ON_AFTER_RELEASE.
     * Acquiring it wakes the screen and keeps it on at full brightness, and the screen stays on
     * briefly after release. The isHeld check keeps repeated resumes from stacking acquisitions on
     * the reference-counted lock.
     */
    private void Wakelock_acquire()
    {
        if (m_PwrWakeLock == null)
        {
            PowerManager Pwrmgr = (PowerManager) getSystemService(POWER_SERVICE);
            if (Pwrmgr != null) {
	            int iLevelAndFlags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
	            m_PwrWakeLock = Pwrmgr.newWakeLock(iLevelAndFlags, "MobileVoip"); 
            }
        }

		if (m_PwrWakeLock != null)
        {
            if (m_PwrWakeLock.isHeld() == false)
            {
                m_PwrWakeLock.acquire();
 			}
        }
    }


    /**
     * Releases the lock only while it is held, so a second call from onPause after FinishRunnable
     * does nothing.
     */
    private void Wakelock_release()
    {
        if (m_PwrWakeLock != null)
        {
            if (m_PwrWakeLock.isHeld() == true)
            {
                m_PwrWakeLock.release();
 			}
        }
    }

	/**
	 * Hangs up according to the call kind. SaveOutput on the EchoCancelerSoundSave instance runs
	 * first. App-to-app calls then end their session with an empty string argument, and VoIP calls
	 * are stopped. The screen returns to the call view at once; closing waits until
	 * CallStateChanged sees Ended or Idle.
	 */
	private void EndCall()
	{
		EchoCancelerSoundSave.getInstance().SaveOutput();
		if (mP2P)
			getRunningApp().mCommunicationControl.EndSession("");
		else
			getRunningApp().mCommunicationControl.StopCall();
		showCallActivity();
	}

	// The number of this screen's call: the selected number of a VoIP call, an app-to-app call's from the intent
	private String getPhoneNumber()
	{
		return mP2P ? getIntent().getStringExtra("phonenumber") : getRunningApp().mCommunicationControl.GetSelectedPhoneNumber();
	}

	// The state of this screen's call: the VoIP call's, or an app-to-app call's session state
	private CommunicationControl.ECallState getCallState()
	{
		// The P2P states idle, ringing and connected map directly. Any other session state is
		// shown as Dialing.
		if (!mP2P)
			return getRunningApp().mCommunicationControl.GetCallState();
		switch (getRunningApp().mCommunicationControl.GetP2PState())
		{
			case idle:
				return CommunicationControl.ECallState.Idle;
			case ringing:
				return CommunicationControl.ECallState.Ringing;
			case connected:
				return CommunicationControl.ECallState.Connected;
			default:
				return CommunicationControl.ECallState.Dialing;
		}
	}

	/**
	 * Contact match for the current number. onResume and the avatar receiver write it under the
	 * CLock lock.
	 */
	private ContactsControl.Match match;

	/**
	 * Registers receivers on the base class's subscription. Call-state broadcasts apply only to
	 * VoIP calls and P2P broadcasts only to app-to-app calls, so each call kind follows a single
	 * source of state.
	 */
	@Override
    protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
    {
		broadcastSubscription.Add("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				// Routes audio to Bluetooth only when this screen is visible and the user's wished
				// state is Bluetooth on.
				if (isVisible() && (CallActivity.this.GetBluetoothWantedState() == EUserWishState.BluetoothOn)){
					routeAudioBluetoothRequest();
				}
			}
		});

		broadcastSubscription.Add("finarea.Scydo.BroadCastId.USERBALANCE_INFORMATION", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				if (isVisible()){
					updateTitleBar(getApp().mTabControl);
				}
		    }
		});


       broadcastSubscription.Add("com.zaldebex.com.BroadCastId.CURRENT_CALLSTATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
		   @Override
		   public void receive(Intent intent) {
			   // -1 marks a missing extra and is ignored. Other values go through
			   // ECallState.parse.
			   int iCurrentCallState = intent.getIntExtra("com.zaldebex.com.Value.CURRENT_CALLSTATE", -1);
			   if (iCurrentCallState != -1 && !mP2P) {
				   CallStateChanged(CommunicationControl.ECallState.parse(iCurrentCallState));
			   }
		}
	   });

       broadcastSubscription.Add("com.zaldebex.com.BroadCastId.P2P", new MobileApplicationBroadcastReceiver.IntentReceiver() {
		   @Override
		   public void receive(Intent intent) {
			   if (mP2P) {
				   // The broadcast itself carries no state; the receiver re-reads the session
				   // state through getCallState.
				   CallStateChanged(getCallState());
			   }
		   }
	   });

	   broadcastSubscription.Add("finerae.MobileVoip.BroadcastId.CHARGE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
		   @Override
		   public void receive(Intent intent) {
			   // A null or empty string hides the matching charge line in setCharge.
			   setCharge(intent.getStringExtra("com.zaldebex.com.Value.SETUP_CHARGE"),
						 intent.getStringExtra("com.zaldebex.com.Value.CHARGE"));
		   }
	   });

	   broadcastSubscription.Add("finerae.MobileVoip.BroadcastId.QUALITY", new MobileApplicationBroadcastReceiver.IntentReceiver() {
		   @Override
		   public void receive(Intent intent) {
			   // A missing quality integer defaults to 0, which selects the lowest-band quality
			   // icon.
			   setQuality(intent.getStringExtra("com.zaldebex.com.Value.NETWORK_QUALITY_STRING"),
						  intent.getStringExtra("com.zaldebex.com.Value.CALL_QUALITY_STRING"),
						  intent.getIntExtra("com.zaldebex.com.Value.QUALITY_INT", 0));
		   }
	   });
	   
	   broadcastSubscription.Add("com.zaldebex.com.BroadCastId.AVATAR_LOADED" , new MobileApplicationBroadcastReceiver.IntentReceiver() {
		@Override
		public void receive(Intent intent) {

		    CLock.getInstance().myLock();
            try {
                // Uses the cached match here, whereas onResume calls GetMatch. Unlike onResume,
                // the pictures are applied after the lock is released. A non-null contact name
                // also replaces the number on both layouts.
                match = getApp().mPhoneDataControl.GetCachedMatch(getPhoneNumber());
                }
			finally {
				CLock.getInstance().myUnlock();
			}
			if (match != null)
			{
				if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_SmallContactAvatars)){
					if (match.Picture != null){
						imageViewHistoryDetailsCallsAvator.setImageBitmap(match.Picture);
					}
				}
				if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_LargeContactAvatars)){
					if (match.LargePicture != null)
						imageViewHistoryDetailsCallsAvator.setImageBitmap(match.LargePicture);
				}
				if (match.Name != null)
				{
					textviewPhoneNumber.setText(match.Name);
					textviewPhoneNumberCallNumpad.setText(match.Name);
				}
			}
		}
	   });

	   broadcastSubscription.Add("com.zaldebex.com.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED" , new MobileApplicationBroadcastReceiver.IntentReceiver() {
	    	@Override
	    	public void receive(Intent intent)
	    	{
	    		updateBlueToothButton();
	    	}
	   });
	}

	/**
	 * On the keypad, back returns to the call view and reports the key as handled. On the call
	 * view it ends the call and returns false, leaving further handling to the caller.
	 */
	@Override
	public boolean onBackKeyPressed(){
		boolean handled;
		if(mInCallNumpadActivity){
			showCallActivity();
			handled = true;
		}
		else{
			EndCall();
			handled = false;
		}

		return handled;
	}

	@Override
	public boolean onVolumeUp(){
		// Both volume keys go to the shared audio controller with this activity and true as
		// arguments. Its result is returned as the handled flag.
		return AudioController.Instance().onVolumeUp(this, true);
	}

	@Override
	public boolean onVolumeDown()
	{
		return AudioController.Instance().onVolumeDown(this, true);
	}

	/**
	 * Nothing is saved or restored here. The view state is rebuilt from the call state in onCreate
	 * and onResume.
	 */
	@Override
	protected void saveVisibleState(Bundle savedInstanceState) {
	}

	@Override
	protected void restoreVisibleState(Bundle savedInstanceState) {
	}

	/**
	 * Chooses the title bar under the CLock lock. The fixed app name gets an empty bar with no
	 * icon. Otherwise, the blocked_till_signed_in permission gives a disabled LogOut icon, and
	 * failing that the bar shows the balance with the Message icon if SMS is permitted, or with no
	 * icon. Every variant passes mDummyHandler, so taps on the bar do nothing.
	 */
	@Override
	protected void updateTitleBar(TabControl tabControl)
	{
		CLock.getInstance().myLock();
		try {
			if(mAppName.equalsIgnoreCase("mobicalls")){
				//Do not show anything at all.
				tabControl.SetTitleBar(TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled, mDummyHandler, "", mDummyHandler);
			}
			else {
				if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.blocked_till_signed_in)) {
					tabControl.SetTitleBar(TabControl.ETitleBarIcon.LogOut, TabControl.BarElementState.Disabled, mDummyHandler, "", mDummyHandler);
				} else {
					tabControl.SetTitleBar(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.sms) ? TabControl.ETitleBarIcon.Message : TabControl.ETitleBarIcon.None,
							TabControl.BarElementState.Disabled, mDummyHandler, getApp().mUserControl.GetUserBalance());
				}
			}
		}
		finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Each line is shown with its text only when its string is non-null and non-empty, and is
	 * hidden otherwise. For example, a null setup charge with a charge of x hides the setup line
	 * and shows x.
	 */
	void setCharge(String sSetupCharge, String sCharge) {

	    if (sSetupCharge != null && (0 != sSetupCharge.compareTo(""))) {
            textviewSetupCharge.setText(sSetupCharge);
            textviewSetupCharge.setVisibility(View.VISIBLE);
	    }
	    else
        {
            textviewSetupCharge.setVisibility(View.GONE);
        }

        if (sCharge != null && (0 != sCharge.compareTo(""))) {
            textviewCharge.setText(sCharge);
            textviewCharge.setVisibility(View.VISIBLE);
        }
        else
        {
            textviewCharge.setVisibility(View.GONE);
        }
	}
    
	/**
	 * The network quality text is only replaced when the new value is non-empty and is never
	 * hidden here, so the measuring text from onCreate stays until a real value arrives. Call
	 * quality follows the same show-or-hide rule as setCharge. The row hides only when both texts
	 * are gone. iQuality picks one of five icons by band: 0-1, 2-4, 5-6, 7-9 and 10, so 6 gives
	 * the third band's icon. Any other value keeps the current icon.
	 */
	void setQuality(String sNetworkQuality, String sCallQuality, int iQuality) {

	    if (sNetworkQuality != null && (0 != sNetworkQuality.compareTo(""))) {
            textviewNetworkQuality.setText(sNetworkQuality);
            textviewNetworkQuality.setVisibility(View.VISIBLE);
	    }
        
        if (sCallQuality != null && (0 != sCallQuality.compareTo(""))) {
            textviewCallQuality.setText(sCallQuality);
            textviewCallQuality.setVisibility(View.VISIBLE);
        }
        else
        {
            textviewCallQuality.setVisibility(View.GONE);
        }

	    if (textviewNetworkQuality.getVisibility() == View.GONE && textviewCallQuality.getVisibility() == View.GONE)
        {
            relativeLayoutQuality.setVisibility(View.GONE);
        }
        else
        {
            relativeLayoutQuality.setVisibility(View.VISIBLE);
        }

        // Quality icons
		switch (iQuality)
		{
			case 0:
			case 1:
			{
				imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_5_rood);
				break;
			}
			case 2:
			case 3:
			case 4:
			{
				imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_4_oranje);
				break;
			}
			case 5:
			case 6:
			{
				imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_3_geel);
				break;
			}
			case 7:
			case 8:
			case 9:
			{
 				imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_2_lime);
				break;
			}
			case 10:
			{
 				imageviewCallingCallQuality.setImageResource(R.drawable.connectie_icon_1_groen);
				break;
			}
		}
	}

	/**
	 * Colours the optional main speaker label from the speakerphone flag, read after the toggle.
	 */
	private void setSpeakerPhoneButtonState()
	{
		TextView textviewSpeaker = (TextView) findViewById(getResources().getIdentifier("callspeaker_text", "id" , getPackageName()));
		if (textviewSpeaker != null)
		{
	        VoipCommonApplication.CAudioSettings cSettings = getRunningApp().mMediaControl.GetAudioSettings();
	        if (cSettings.bSpeakerPhone)
	        {
	        	textviewSpeaker.setTextColor(getResources().getColor(R.color.text_incall_icon_act));
	        }
	        else
	        {
	        	textviewSpeaker.setTextColor(getResources().getColor(R.color.text_incall_icon));
	        }
		}
	}

	/**
	 * The handler passed to every title bar setup in this class. It returns false without acting.
	 */
	private TabControl.TitleBarHandler mDummyHandler = new TabControl.TitleBarHandler() {
		@Override
			public boolean onClicked() {
			// Do nothing
			return false;
		}
	};

	/**
	 * Signs out only when the user control permits LogOut, and returns false either way.
	 */
	private TabControl.TitleBarHandler mLogOutHandler = new TabControl.TitleBarHandler() {
		@Override
		public boolean onClicked() {
			if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LogOut)) {
				getApp().mUserControl.SignOut();
			}
			return false;
		}
	};
}
