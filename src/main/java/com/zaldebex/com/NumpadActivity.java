/*
 * Runs a dialer screen. Each key appends a character to the number field and plays a DTMF tone,
 * which a StopTone task on a Timer cuts off 20 ms later. The call button sends the number through
 * one of three call types (VoIP, call-back, local access). The chosen type is saved as the
 * "calltype" general setting and reloaded in onResume. onResume also picks up any pending call or
 * SMS request, under the global CLock. Broadcast receivers refresh the balance and the selected
 * number and handle call and SMS requests. Long-press sequences on star then pound, or plus then
 * delete, open hidden screens when the permission allows.
 */
package com.zaldebex.com;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CUniqueNr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.security.InvalidParameterException;
import java.util.Timer;
import java.util.TimerTask;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CommunicationControl.ECallState;
import shared.MobileVoip.CommunicationControl.RequestedSMS;
import shared.MobileVoip.Debug;
import shared.MobileVoip.EventLog;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver.IntentReceiver;
import shared.MobileVoip.PermissionControl.Permission;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabControl.BarElementState;
import shared.MobileVoip.TabControl.ETitleBarIcon;
import shared.MobileVoip.TabControl.TitleBarHandler;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl.EPermission;

public class NumpadActivity extends MobileApplicationActivity {
	/**
	 * Set by startCall. checkToClear compares it with the field, so the first key pressed after a
	 * call starts a new number. The delete button sets it back to null, so editing a called number
	 * keeps the text.
	 */
	String mLastCalledPhoneNumber = null;
	private ImageButton button0;
	private ImageButton button1;
	private ImageButton button2;
	private ImageButton button3;
	private ImageButton button4;
	private ImageButton button5;
	private ImageButton button6;
	private ImageButton button7;
	private ImageButton button8;
	private ImageButton button9;
	private ImageButton buttonstar;
	private ImageButton buttonpound;
	private ImageButton buttondelete;
	private ImageButton buttonplus;
	private ImageButton buttoncall;
	private TextView txtnumber;
	/**
	 * Armed by a long press on star. A following long press on pound opens the connection test
	 * screen.
	 */
	private boolean mStarLongClicked;
	/**
	 * Armed by a long press on pound when star was not armed. A following long press on star then
	 * clears this flag instead of arming star.
	 */
	private boolean mPoundLongClicked;
	private TextView mTextViewBalance;
	/**
	 * Armed by a long press on plus. A following long press on delete opens the event log instead
	 * of clearing the field.
	 */
	private boolean mAddLongClicked;

	/**
	 * Plays on the voice-call stream at volume 100. It is also the lock object that the UI thread
	 * (PlayDTMF) and the Timer thread (StopDTMF) share.
	 */
	ToneGenerator m_cToneGenerator;
	/**
	 * The StopTone most recently scheduled. StopDTMF acts only when the task that fires is this
	 * one, so a stale task from an earlier key press cannot cut off a newer tone.
	 */
	private StopTone currentStopTone = null;
	/**
	 * Runs StopTone tasks on its own background thread. onDestroy cancels it before the tone
	 * generator is released.
	 */
	Timer mPostponedTimer = new Timer();
	/**
	 * The last dot-separated part of the package name. updateTitleBar compares it with
	 * "mobicalls".
	 */
	private String mAppName;
	private RelativeLayout buttonCallTypeVoip;
	private RelativeLayout buttonCallTypeCallBack;
	private RelativeLayout buttonCallTypeLocalAccess;
	/**
	 * The call type startCall dispatches on. onResume loads it from the "calltype" setting and
	 * setCallType updates it.
	 */
	private CallType mCallType;
	private HorizontalScrollView mHorizontalScrollView;

	/**
	 * Points to the live numpad screen. onDestroy clears it only while it still refers to this
	 * instance, so a newer instance created earlier is not cleared by an older one being
	 * destroyed.
	 */
	public static NumpadActivity instance = null;
	
	/**
	 * Call types with the ids stored in the "calltype" setting: 0 VoIP, 1 call-back, 2 local
	 * access.
	 */
	enum CallType {
		voipCall(0), callBack(1), localAccess(2);
		private final int id;
		private CallType(int id) {
			this.id = id;
		}
		
		public int getId() {
			return id;
		}
		
		/**
		 * Maps a stored id back to its constant. Any id other than 0, 1 or 2 throws
		 * InvalidParameterException, so an out-of-range stored setting makes onResume throw, after
		 * its finally block has released CLock.
		 */
		public static CallType parse(int id) {
			CallType result;
			switch(id) {
			case 0: result = voipCall;break;
			case 1: result = callBack;break;
			case 2: result = localAccess;break;
			default: throw new InvalidParameterException();
			}
			return result;
		}
	}
	
	/**
	 * Clears the field only when it still exactly matches the last called number, then forgets
	 * that number so only one key press clears. Example: after calling "123" the field shows
	 * "123"; pressing 4 clears it, and the handler then appends "4", leaving "4".
	 */
	private void checkToClear() {
		if (mLastCalledPhoneNumber!=null && 
				mLastCalledPhoneNumber.compareTo(txtnumber.getText().toString())==0) {
			mLastCalledPhoneNumber = null;
			txtnumber.setText("");			
		}
	}

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.layout_numpad);
		mHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.scrollview_input_numpad);

		
		// The dot is escaped because split takes a regex. "com.zaldebex.com" gives ["com",
		// "zaldebex", "com"], and the last element "com" is kept.
		String[] values = this.getApplicationContext().getPackageName().split("\\.");
		mAppName = values[values.length - 1];
		
		txtnumber = (TextView) findViewById(R.id.number);
		txtnumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// The 100 ms delay lets the text view take its new width before the scroll runs.
				// Scrolling fully right keeps the newest digits in view.
				mHorizontalScrollView.postDelayed(new Runnable()
			    {
			        public void run()
			        {
				       		mHorizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			        }
			    }, 100L);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			    //accomodate feature set
				if (getApp().mPermissionControl.isAllowed(Permission.change_titlebar_titletext)) {
					getApp().mTabControl.SetTitleBarTitle(s.toString());
				}
				}
		});
		
		// A saved "nr" wins. Otherwise the field starts with the number that communication control
		// holds as selected.
		if (savedInstanceState != null && savedInstanceState.getString("nr")!=null)
		{
			txtnumber.setText(savedInstanceState.getString("nr"));
		}
		else
		{
			txtnumber.setText(getRunningApp().mCommunicationControl.GetSelectedPhoneNumber());
		}
		
		// Created before the key handlers are attached, because each handler calls PlayDTMF, which
		// locks on this object.
		m_cToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
		button1 = (ImageButton) findViewById(R.id.imagebutton1);
		// Click sounds are turned off so that only the DTMF tone is heard.
		button1.setSoundEffectsEnabled(false);
		// Acting on ACTION_DOWN makes the digit and tone appear on press, not on release.
		// Returning false lets the view go on handling the touch, which the long-click listeners
		// on 0, star, pound, plus and delete need.
		button1.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
              switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
				checkToClear();
            	txtnumber.setText(txtnumber.getText() + "1");
				// The argument is passed straight to ToneGenerator.startTone. Android's DTMF tone
				// constants for digits 0 to 9 have the values 0 to 9, so the digit is the tone.
				PlayDTMF(1);
				
                break;
              }
              return false;
            }
          });
		button2 = (ImageButton) findViewById(R.id.imagebutton2);
		button2.setSoundEffectsEnabled(false);
		button2.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
              switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
            	checkToClear();
                txtnumber.setText(txtnumber.getText() + "2");
				PlayDTMF(2);
                break;
              }
              return false;
            }
          });
		button3 = (ImageButton) findViewById(R.id.imagebutton3);
		button3.setSoundEffectsEnabled(false);
		button3.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
              switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
            	checkToClear();
                txtnumber.setText(txtnumber.getText() + "3");
				PlayDTMF(3);
                break;
              }
              return false;
            }
          });

		button4 = (ImageButton) findViewById(R.id.imagebutton4);
		button4.setSoundEffectsEnabled(false);
		button4.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
              switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
            	checkToClear();
                txtnumber.setText(txtnumber.getText() + "4");
				PlayDTMF(4);
                break;
              }
              return false;
            }
          });
		button5 = (ImageButton) findViewById(R.id.imagebutton5);
		button5.setSoundEffectsEnabled(false);
		button5.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
              switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
            	checkToClear();
                txtnumber.setText(txtnumber.getText() + "5");
				PlayDTMF(5);
                break;
              }
              return false;
            }
          });
		button6 = (ImageButton) findViewById(R.id.imagebutton6);
		button6.setSoundEffectsEnabled(false);
		button6.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
              switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
            	checkToClear();
                txtnumber.setText(txtnumber.getText() + "6");
				PlayDTMF(6);
                break;
              }
              return false;
            }
          });
		button7 = (ImageButton) findViewById(R.id.imagebutton7);
		button7.setSoundEffectsEnabled(false);
		button7.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
              switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
            	checkToClear();
                txtnumber.setText(txtnumber.getText() + "7");
				PlayDTMF(7);
                break;
              }
              return false;
            }
          });
		button8 = (ImageButton) findViewById(R.id.imagebutton8);
		button8.setSoundEffectsEnabled(false);
		button8.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
              switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
            	checkToClear();
                txtnumber.setText(txtnumber.getText() + "8");
				PlayDTMF(8);
                break;
              }
              return false;
            }
          });
		button9 = (ImageButton) findViewById(R.id.imagebutton9);
		button9.setSoundEffectsEnabled(false);
		button9.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
              switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
            	checkToClear();
                txtnumber.setText(txtnumber.getText() + "9");
				PlayDTMF(9);
                break;
              }
              return false;
            }
          });
		button0 = (ImageButton) findViewById(R.id.imagebutton0);
		button0.setSoundEffectsEnabled(false);
		// Long clicks are enabled so that holding 0 can turn it into "+".
		button0.setLongClickable(true);
		button0.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
              switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
            	checkToClear();
            	txtnumber.setText(txtnumber.getText() + "0");
				PlayDTMF(0);
                break;
              }
              return false;
            }
          });
		
		// Long press on 0 replaces the "0" just typed with "+"
		button0.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// ACTION_DOWN has already appended "0", so dropping the last character removes it.
				// Example: "12" becomes "120" on press and "12+" on long press. The else branch
				// covers a field that is empty at this point.
				checkToClear();
				String currentNr = txtnumber.getText().toString();
				if (currentNr.length()>0) {
					txtnumber.setText(currentNr.substring(0, currentNr.length()-1) + "+");
				} else {
					txtnumber.setText("+");
				}
				return true;
			}
		});
		
		buttonpound = (ImageButton) findViewById(R.id.imagebuttonpound);
		buttonpound.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
              switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
            	checkToClear();
                txtnumber.setText(txtnumber.getText() + "#");
				// 11 is the value of ToneGenerator's pound tone constant, and 10 (used for star)
				// is its star tone constant.
				PlayDTMF(11);
                break;
              }
              return false;
            }
          });
		// Long press on * followed by long press on # opens the connection test screen
		buttonpound.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Both the armed star flag and the permission are needed. Otherwise this long
				// press arms the pound flag for the reverse order.
				if (mStarLongClicked && getApp().mPermissionControl.isAllowed(Permission.display_custom_testscreen)) {
					mStarLongClicked = false;
					try {
						// Launched through the parent because this screen runs as a child of a
						// TabGroupActivity. A failure, including a failed cast of the parent, is
						// caught and only logged.
						Intent mainIntent = new Intent(getParent(), TestConnectionActivity.class);
					  ((TabGroupActivity)getParent()).startChildActivity("TestConnectionActivity",
							  mainIntent);
					} catch (Throwable t) {
						Log.e("MobileVoip", "", t);
					}
				} else {
					mPoundLongClicked = true;
				}
				return true;
			}
		});
		
		buttonstar = (ImageButton) findViewById(R.id.imagebuttonstar);
		buttonstar.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
              switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
            	checkToClear();
            	txtnumber.setText(txtnumber.getText() + "*");
				PlayDTMF(10);
                break;
              }
              return false;
            }
          });

		buttonstar.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Pound pressed first and then star disarms pound and does not arm star, so that
				// order opens nothing.
				if (mPoundLongClicked) {
					mPoundLongClicked = false;
				} else {
					mStarLongClicked = true;
				}
				return true;
			}
		});

		buttoncall = (ImageButton) findViewById(R.id.imagebuttoncall);
		// Uses a click, so the call starts on release, with whatever text the field then holds.
		buttoncall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCall(txtnumber.getText().toString());
			}
		});

		buttonplus = (ImageButton) findViewById(R.id.imagebuttonplus);
		// Appends "+" with no tone, since there is no DTMF tone for it.
		buttonplus.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
              switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
            	checkToClear();
            	txtnumber.setText(txtnumber.getText() + "+");
                break;
              }
              return false;
            }
          });

		buttonplus.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Only arms the sequence. The touch handler has already appended "+".
				mAddLongClicked = true;
				return true;
			}
		});

		buttondelete = (ImageButton) findViewById(R.id.imagebuttondelete);
		buttondelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Forgetting the last called number here keeps checkToClear from wiping a number
				// the user is editing.
				mLastCalledPhoneNumber = null;
				txtnumber.getSelectionStart();
				String txt = txtnumber.getText().toString();
				// Removes one trailing character: "123" becomes "12". An empty field stays empty.
				if (txt.length() > 0) {
						txt = txt.substring(0,txt.length()-1);
					txtnumber.setText(txt);
				}
				else
					txtnumber.setText("");
			}
		});
		// Long press on + followed by long press on delete opens the event log; otherwise clears the number
		buttondelete.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				if (mAddLongClicked && getApp().mPermissionControl.isAllowed(Permission.display_custom_testscreen)) {
					mAddLongClicked = false;
					try {
						Intent mainIntent = new Intent(NumpadActivity.this, EventLog.class);
						// The "clientid" extra is added only when the configuration lookup reports
						// success and fills cUniqueNr1.
						CUniqueNr cUniqueNr1 = new CUniqueNr();
						if (getApp().mConfigurationControl.IConfigurationStorageGetUniqueNr(cUniqueNr1))
							mainIntent.putExtra("clientid", cUniqueNr1.sNumber);
						startActivity(mainIntent);
					} catch (Throwable t) {
						Log.e("MobileVoip", "", t);
					}
				} else {
					// A long press that doesn't finish the sequence clears the whole number.
					// Returning true consumes the long press, so the delete click handler does not
					// also run.
					txtnumber.setText("");
				}
				return true;
			}
		});

		buttonCallTypeVoip = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_voipcall);
		buttonCallTypeVoip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each call-type panel selects and saves its type through setCallType.
				setCallType(CallType.voipCall);
			}
		});

		buttonCallTypeCallBack = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_callback);
		buttonCallTypeCallBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCallType(CallType.callBack);
			}
		});

		buttonCallTypeLocalAccess = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_local);
		buttonCallTypeLocalAccess.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCallType(CallType.localAccess);
			}
		});
		
			    // Looked up by resource name at runtime. The view may be absent, which is why
			    // updateTitleBar checks it for null.
			    mTextViewBalance = (TextView) findViewById( getResources().getIdentifier("balance_text", "id", getPackageName()));

		updateTitleBar(this.getApp().mTabControl);
	}

	/**
	 * Plays a tone only when the ringer mode is normal. In silent or vibrate mode it only stops a
	 * tone that is still pending. Each new tone stops the pending one, starts, and schedules a
	 * fresh StopTone 20 ms later. The lock on m_cToneGenerator keeps this in step with StopDTMF on
	 * the Timer thread. If an exception occurs, the generator is recreated only when it is null.
	 */
	void PlayDTMF(int iToneType) {
		try
		{
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if (am.getRingerMode()==AudioManager.RINGER_MODE_NORMAL) {
				synchronized(m_cToneGenerator) {
	
					if (currentStopTone!=null) 
						m_cToneGenerator.stopTone();
					m_cToneGenerator.startTone(iToneType);
					currentStopTone = new StopTone();
					// The previous StopTone is not cancelled. StopDTMF's identity check makes it
					// do nothing.
					mPostponedTimer.schedule(currentStopTone, 20);
				}
			}
			else
			{
				synchronized(m_cToneGenerator) {	
					if (currentStopTone!=null) 
						m_cToneGenerator.stopTone();
				}
			}
		}
		catch (Exception e)
		{
			if (m_cToneGenerator==null)
				m_cToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
		}
	}
    /**
     * Stops the tone only for the task that is current, then clears currentStopTone. Example: key
     * 1 schedules task A, key 2 within 20 ms schedules task B. A fires, finds B current and does
     * nothing; B fires 20 ms after key 2 and stops the tone.
     */
    void StopDTMF(StopTone stopTone) {
		try
		{
			synchronized(m_cToneGenerator) {
				if (currentStopTone==stopTone) {
					m_cToneGenerator.stopTone();
					currentStopTone = null;
				}
			}
		}
		catch (Exception e)
		{
			if (m_cToneGenerator==null)
				m_cToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
		}
	}
   
	/**
	 * A one-shot Timer task that asks StopDTMF to stop the tone it was scheduled for.
	 */
	private class StopTone extends TimerTask{
		@Override
		public void run() {
			StopDTMF(this);
		}
	}

	/**
	 * Every state falls to the default branch, so no call state changes this screen.
	 */
	public void CallStateChanged(ECallState eCallState) {
		switch (eCallState) {
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each option is shown only with its permission. The VoIP option is shown only when at
		// least one other option is visible, so with VoIP alone the selector is hidden.
		buttonCallTypeCallBack.setVisibility(getApp().mPermissionControl.isAllowed(Permission.call_back)? View.VISIBLE:View.GONE);
		buttonCallTypeLocalAccess.setVisibility(getApp().mPermissionControl.isAllowed(Permission.local_access)? View.VISIBLE:View.GONE);
		buttonCallTypeVoip.setVisibility((buttonCallTypeCallBack.getVisibility()!=View.GONE
				|| buttonCallTypeLocalAccess.getVisibility()!=View.GONE)? View.VISIBLE:View.GONE);
		if (getApp().mPermissionControl.isAllowed(Permission.change_titlebar_titletext)) {
			getApp().mTabControl.SetTitleBarTitle(txtnumber.getText().toString());
		}
		// The global CLock wraps reading the call state and settings and taking up pending
		// requests. The finally block unlocks it even if parse throws.
		CLock.getInstance().myLock();
		try {
			CallStateChanged(getRunningApp().mCommunicationControl.GetCallState());
			// Falls back to VoIP (id 0) when no call type has been stored.
			mCallType = CallType.parse(getApp().mConfigurationControl.GetGeneralSetting("calltype", CallType.voipCall.getId()));
			setCallType(mCallType);
			// A pending call request is handled before a pending SMS request.
			checkForRequestedCall();
			checkForRequestedSMS();
		} finally {
			CLock.getInstance().myUnlock();
		}
	}
	
	

	private void checkForRequestedSMS() {
		// Null means no SMS is pending. The request's number, name and message go to StartSMS
		// together with this activity.
		RequestedSMS rSms = getApp().mCommunicationControl.GetRequestedSMS();
		if (rSms!=null) {
			getApp().mCommunicationControl.StartSMS(rSms.phoneNumber, rSms.fullName, rSms.message, this);
		}
	}

	private void checkForRequestedCall() {
		// Null means no call was requested, and nothing happens.
		String requestNr = getApp().mCommunicationControl.GetRequestCallPhoneNumber();
		if (requestNr!=null) {
			startCall(requestNr);
		}
	}

	/**
	 * Records the number for checkToClear even when it is empty. Emergency numbers skip the app's
	 * call types and go to the system through an ACTION_CALL "tel:" intent. Any other non-empty
	 * number becomes the selected number and is sent by mCallType: VoIP gets this activity, and
	 * call-back and local access get the parent. An empty string starts nothing.
	 */
	private void startCall(String number) {
		mLastCalledPhoneNumber = number;
		if (PhoneNumberUtils.isEmergencyNumber(mLastCalledPhoneNumber)) {
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + mLastCalledPhoneNumber));
			startActivity(intent);
		}
		else if (mLastCalledPhoneNumber.length() > 0)
		{
			getRunningApp().mCommunicationControl.SetSelectedPhoneNumber(mLastCalledPhoneNumber);
			EchoCancelerSoundSave.getInstance().PrepareSave();
			switch (mCallType) {
			case voipCall: getRunningApp().mCommunicationControl.StartCall(mLastCalledPhoneNumber, this);break;
			case callBack: getRunningApp().mCommunicationControl.StartPhone2PhoneCall(getParent(), mLastCalledPhoneNumber);break;
			case localAccess: getRunningApp().mCommunicationControl.StartLocalAccessCall(getParent(),mLastCalledPhoneNumber);break;
			}
	    }
		
	}

	/**
	 * Highlights the chosen panel with its active drawable and the selected text and background
	 * colours, and resets the other two panels to unselected. It then stores the type in mCallType
	 * and in the "calltype" setting, so the choice survives onResume and restarts.
	 */
	private void setCallType(CallType callType) {
		switch (callType) {
		case voipCall: {
			ImageView imageViewType = (ImageView) findViewById(R.id.layout_numpad_imageview_voipcall);
			TextView textViewType = (TextView) findViewById(R.id.layout_numpad_textview_voipcall);
			imageViewType.setImageResource(R.drawable.call_type_option_voip_act);
			textViewType.setTextColor(getResources().getColor(R.color.selected_call_type));
			RelativeLayout relativelayout = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_voipcall);
			relativelayout.setBackgroundColor(getResources().getColor(R.color.selected_background_call_type));

			imageViewType = (ImageView) findViewById(R.id.layout_numpad_imageview_callback);
			textViewType = (TextView) findViewById(R.id.layout_numpad_textview_callback);
			imageViewType.setImageResource(R.drawable.call_type_option_callback);
			textViewType.setTextColor(getResources().getColor(R.color.unselected_call_type));
			relativelayout = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_callback);
			relativelayout.setBackgroundColor(getResources().getColor(R.color.unselected_background_call_type));

			imageViewType = (ImageView) findViewById(R.id.layout_numpad_imageview_local);
			textViewType = (TextView) findViewById(R.id.layout_numpad_textview_local);
			imageViewType.setImageResource(R.drawable.call_type_option_local);
			textViewType.setTextColor(getResources().getColor(R.color.unselected_call_type));
			relativelayout = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_local);
			relativelayout.setBackgroundColor(getResources().getColor(R.color.unselected_background_call_type));
			break;
		}
		case callBack: {
			ImageView imageViewType = (ImageView) findViewById(R.id.layout_numpad_imageview_voipcall);
			TextView textViewType = (TextView) findViewById(R.id.layout_numpad_textview_voipcall);
			imageViewType.setImageResource(R.drawable.call_type_option_voip);
			textViewType.setTextColor(getResources().getColor(R.color.unselected_call_type));
			RelativeLayout relativelayout = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_voipcall);
			relativelayout.setBackgroundColor(getResources().getColor(R.color.unselected_background_call_type));

			imageViewType = (ImageView) findViewById(R.id.layout_numpad_imageview_callback);
			textViewType = (TextView) findViewById(R.id.layout_numpad_textview_callback);
			imageViewType.setImageResource(R.drawable.call_type_option_callback_act);
			textViewType.setTextColor(getResources().getColor(R.color.selected_call_type));
			relativelayout = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_callback);
			relativelayout.setBackgroundColor(getResources().getColor(R.color.selected_background_call_type));

			imageViewType = (ImageView) findViewById(R.id.layout_numpad_imageview_local);
			textViewType = (TextView) findViewById(R.id.layout_numpad_textview_local);
			imageViewType.setImageResource(R.drawable.call_type_option_local);
			textViewType.setTextColor(getResources().getColor(R.color.unselected_call_type));
			relativelayout = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_local);
			relativelayout.setBackgroundColor(getResources().getColor(R.color.unselected_background_call_type));
			break;
		}
		case localAccess: {
			ImageView imageViewType = (ImageView) findViewById(R.id.layout_numpad_imageview_voipcall);
			TextView textViewType = (TextView) findViewById(R.id.layout_numpad_textview_voipcall);
			imageViewType.setImageResource(R.drawable.call_type_option_voip);
			textViewType.setTextColor(getResources().getColor(R.color.unselected_call_type));
			RelativeLayout relativelayout = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_voipcall);
			relativelayout.setBackgroundColor(getResources().getColor(R.color.unselected_background_call_type));

			imageViewType = (ImageView) findViewById(R.id.layout_numpad_imageview_callback);
			textViewType = (TextView) findViewById(R.id.layout_numpad_textview_callback);
			imageViewType.setImageResource(R.drawable.call_type_option_callback);
			textViewType.setTextColor(getResources().getColor(R.color.unselected_call_type));
			relativelayout = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_callback);
			relativelayout.setBackgroundColor(getResources().getColor(R.color.unselected_background_call_type));

			imageViewType = (ImageView) findViewById(R.id.layout_numpad_imageview_local);
			textViewType = (TextView) findViewById(R.id.layout_numpad_textview_local);
			imageViewType.setImageResource(R.drawable.call_type_option_local_act);
			textViewType.setTextColor(getResources().getColor(R.color.selected_call_type));
			relativelayout = (RelativeLayout) findViewById(R.id.layout_numpad_relativelayout_local);
			relativelayout.setBackgroundColor(getResources().getColor(R.color.selected_background_call_type));
			break;
		}
		}
		mCallType = callType;
		getApp().mConfigurationControl.SetGeneralSetting("calltype", callType.id);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void updateTitleBar(TabControl tabControl) {
		// Runs under CLock. Before sign-in is complete it shows a log-out icon with
		// mLogOutHandler. Otherwise the app named "mobicalls" gets a disabled bar with no icon,
		// and any other app gets a message icon (only if SMS is allowed) plus the user balance.
		CLock.getInstance().myLock();
		try {
			if (getApp().mPermissionControl.isAllowed(Permission.blocked_till_signed_in))
				tabControl.SetTitleBar(ETitleBarIcon.LogOut, BarElementState.Enabled,
						mLogOutHandler, "", mDummyHandler);
			else
			{
				if (mAppName.equalsIgnoreCase("mobicalls"))
					tabControl.SetTitleBar(ETitleBarIcon.None, BarElementState.Disabled, null, "", null);
				else				
					tabControl.SetTitleBar(getApp().mPermissionControl.isAllowed(Permission.sms)?ETitleBarIcon.Message:ETitleBarIcon.None, BarElementState.Enabled,
					getApp().mPermissionControl.isAllowed(Permission.sms)?mTextHandler:null,
					getApp().mUserControl.GetUserBalance());
			}
			// The balance turns red when it is too low. Its text is left empty unless the
			// show_balance permission allows it.
			if (mTextViewBalance!=null)
			{
				if (getApp().mUserControl.GetUserBalance().BalanceTooLow)
				{
					mTextViewBalance.setTextColor(Color.RED);
				}
				else
				{
					mTextViewBalance.setTextColor(getResources().getColor(R.color.credit_default_numpad));
				}
				mTextViewBalance.setText(getApp().mPermissionControl.isAllowed(Permission.show_balance)?getApp().mUserControl.GetUserBalance().FormatedUserBalance:"");
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled before release so that no later StopTone runs against a released
		// generator. Release happens under the same lock the tone methods use.
		mPostponedTimer.cancel();
		synchronized(m_cToneGenerator) {
			m_cToneGenerator.release();
		}
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
		// A balance update redraws the title bar only while the screen is visible.
		broadcastSubscription.Add("finarea.Scydo.BroadCastId.USERBALANCE_INFORMATION",
				new IntentReceiver() {
					@Override
					public void receive(Intent intent) {
						if (isVisible()) {
							updateTitleBar(getApp().mTabControl);
						}

					}
				});
		broadcastSubscription.Add("com.zaldebex.com.BroadCastId.CURRENT_CALLSTATE",
				new IntentReceiver() {
					@Override
					public void receive(Intent intent) {
						// A missing extra reads as -1 and is ignored.
						int iCurrentCallState = intent.getIntExtra(
								"com.zaldebex.com.Value.CURRENT_CALLSTATE", -1);
						if (iCurrentCallState != -1) {
							CallStateChanged(ECallState.parse(iCurrentCallState));
						}
					}
				});
		broadcastSubscription.Add("com.zaldebex.com.BroadCastId.SELECTED_PHONENUMBER",
				new IntentReceiver() {
					@Override
					public void receive(Intent intent) {
						// Replaces the field with the number that was broadcast.
						txtnumber.setText(intent.getStringExtra("com.zaldebex.com.Value.SELECTED_PHONENUMBER"));
					}
				});
		broadcastSubscription.Add("com.zaldebex.com.BroadcastId.CALL_REQUESTED",
				new IntentReceiver() {
					@Override
					public void receive(Intent intent) {
						// Takes the same CLock as onResume, so a call request is handled only once
						// the lock can be acquired.
						CLock.getInstance().myLock();
						try {
							checkForRequestedCall();
						} finally {
							CLock.getInstance().myUnlock();
						}
					}
				});
		broadcastSubscription.Add("com.zaldebex.com.BroadcastId.SMS_REQUESTED",
				new IntentReceiver() {
					@Override
					public void receive(Intent intent) {
						CLock.getInstance().myLock();
						try {
							checkForRequestedSMS();
						} finally {
							CLock.getInstance().myUnlock();
						}
					}
				});
	}

	/**
	 * Click handler for the title-bar element next to the log-out icon. It does nothing and
	 * returns false.
	 */
	private TitleBarHandler mDummyHandler = new TitleBarHandler() {
		@Override
		public boolean onClicked() {
			return false;
		}
	};

	private TitleBarHandler mLogOutHandler = new TitleBarHandler() {
		@Override
		public boolean onClicked() {
			// Signs out only when user control grants the LogOut permission.
			if (getApp().mUserControl
					.IsUserPermittedTo(EPermission.LogOut)) {
				getApp().mUserControl.SignOut();
			}
			return false;
		}
	};

	/**
	 * Opens the SMS screen inside the tab group when sending messages is allowed. A non-empty
	 * field opens a message to that number, and an empty field opens a new message.
	 */
	private TitleBarHandler mTextHandler = new TitleBarHandler() {
		@Override
		public boolean onClicked() {
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try {
				if (getApp().mUserControl.IsUserPermittedTo(
						EPermission.SendMessage)) {
					Debug.Trace(this, "SendMessage is allowed");
					Intent mainIntent = new Intent(getParent(),
							HistoryDetailsSmsActivity.class);
					if (txtnumber.getText().length()>0) {
						mainIntent.putExtra("new", false);
						mainIntent.putExtra("name", "");
						mainIntent.putExtra("number", txtnumber.getText().toString());
					} else 					
						mainIntent.putExtra("new", true);
					((TabGroupActivity) getParent())
							.startChildActivity(
									"HistoryDetailsSmsActivity",
									mainIntent);
				}
			} finally {
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
			return false;
		}
	};

	@Override
	protected void saveVisibleState(Bundle outBundle) {
		// Saves the field under the same "nr" key that onCreate and restoreVisibleState read.
		if (outBundle != null) {
			outBundle.putString("nr", txtnumber.getText().toString());
		}
	}

	@Override
	protected void restoreVisibleState(Bundle savedInstanceState) {
		// Unlike onCreate, with no saved number this clears the field instead of using the
		// selected phone number.
		if (savedInstanceState != null && savedInstanceState.getString("nr")!=null)
			txtnumber.setText(savedInstanceState.getString("nr"));
		else 
			txtnumber.setText("");
	}
	
	/**
	 * The Paste item and the clipboard number found the last time the menu was prepared.
	 */
	MenuItem mPasteMenuItem = null;
	String mClipboardText = null;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Paste item is added, disabled at first, only when the superclass builds a menu. This
		// method itself returns true in every case.
		if (super.onCreateOptionsMenu(menu)) {
			mPasteMenuItem = menu.addSubMenu("Paste").getItem();
			mPasteMenuItem.setEnabled(false);
		}
		return true;
	}

	/**
	 * Accepts clipboard text shorter than 30 characters. After spaces are removed, it must contain
	 * only digits, "*", "#" or "+". Example: "+31 20 123" becomes "+3120123" and is accepted,
	 * while "12-34" gives null. Any error is logged and gives null.
	 */
	private String getClippedPhoneNumber() {
		try {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard!=null) {
				CharSequence t = clipboard.getText();
				if (t!=null && t.length()<30) {
					String phoneNumberOnly = t.toString();
					phoneNumberOnly = phoneNumberOnly.replace(" ", "");
					if (phoneNumberOnly != null && phoneNumberOnly.matches("([0-9\\*#\\+]+)"))
						return phoneNumberOnly;
				}
			}
		} catch (Throwable e) {
			Log.e("MobileVoip", "", e);
		}
		return null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked number is cached so that Paste inserts exactly the text that was valid when
		// the menu opened.
		String phoneNumberOnly = getClippedPhoneNumber();
		if (phoneNumberOnly!=null) {
			mPasteMenuItem.setEnabled(true);
			mClipboardText = phoneNumberOnly;
		} else {
			mPasteMenuItem.setEnabled(false);
			mClipboardText = null;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Compared by identity with the item created in onCreateOptionsMenu. Any other item goes
		// to the superclass.
		if (item==mPasteMenuItem) {
			txtnumber.setText(mClipboardText);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
