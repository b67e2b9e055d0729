/*
 * Base activity that routes call audio between the phone and a Bluetooth headset and publishes a
 * button state for it. m_eUserWishState holds what the user asked for, and m_eButtonState holds
 * what the button should show. onResume derives the button state from the adapter and the headset
 * connection, then registers a headset-connection receiver that onPause removes. toggleBluetooth
 * flips the wish and either routes audio now or opens the system Bluetooth settings so the
 * receiver can route audio once a headset connects. Every state change is announced by a broadcast
 * without extras, so listeners read getButtonState themselves.
 */
package shared.MobileVoip;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.security.InvalidParameterException;

@TargetApi(14)
public abstract class BlueToothControlActivity extends MobileApplicationActivity {

	/**
	 * Set in onCreate and used by both routing methods, so those methods must not run before
	 * onCreate.
	 */
	private AudioManager audioManager;
	/**
	 * Stays null when the device has no adapter or getDefaultAdapter throws, and a null adapter
	 * makes onResume hide the button.
	 */
	private BluetoothAdapter bluetoothAdapter = null;

	/**
	 * How the user would like bluetooth audio to be set
	 **/
	
	public enum EUserWishState { 
		BluetoothOn(0),		/**< Bluetooth is on **/
		BluetoothOff(1); 	/**< Bluetooth is off **/

		private final int id; 
		EUserWishState(int id) { this.id = id; }
		public int getId() { return id; } 

		/**
		 * Inverse of getId: 0 gives BluetoothOn, 1 gives BluetoothOff, and any other id throws
		 * InvalidParameterException.
		 */
		public static EUserWishState parse(int id) { 
			EUserWishState state; 
			switch (id) { 
				case 0: state = BluetoothOn; break; 
				case 1: state = BluetoothOff; break; 
				default: {
					throw new InvalidParameterException(); 
				}
			}
			return state; 
		} 
	}
	
	/**
	 * Sets the state of the bluetooth button
	 **/

	public enum EButtonState {
		Inactive(0),		/**< Audio is not routed to bluetooth **/
		Active(1),			/**< Audio is routed to bluetooth **/
		NotClickable(2), 	/**< User has clicked on the button or the button can not be pressed yet **/
		Hide(3); 			/**< The button is hidden **/

		private final int id; 
		EButtonState(int id) { this.id = id; }
		public int getId() { return id; } 

		/**
		 * Inverse of getId over 0 to 3; any id outside that range throws
		 * InvalidParameterException.
		 */
		public static EButtonState parse(int id) { 
			EButtonState state; 
			switch (id) { 
				case 0: state = Inactive; break; 
				case 1: state = Active; break;
				case 2: state = NotClickable; break;
				case 3: state = Hide; break;
				default: {
					throw new InvalidParameterException(); 
				}
			}
			return state; 
		} 
	}
	
	/**
	 * Starts Off and survives pause and resume; onResume clears it only when no headset is
	 * connected or Bluetooth is unavailable.
	 */
	EUserWishState m_eUserWishState = EUserWishState.BluetoothOff;
	BluetoothConnectActivityReceiver mBluetoothPickerReceiver = null;
	private BroadcastReceiver mediaStateReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
            	final int status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            	if (status == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            		routeAudioBlueTooth();
            	} else if(status == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            		routeAudioPhone();
            	}
            }
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		try {
			// A RuntimeException is logged and leaves the adapter null, so later code treats the
			// device as having no Bluetooth.
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch (RuntimeException e) {
			android.util.Log.e("mobilevoip", "", e);
			bluetoothAdapter = null;
		}	
	}


	@Override
	protected void onResume() {
		super.onResume();		

		// With no adapter or an API level below 14, the button is hidden and no receiver is
		// registered, so onPause finds nothing to unregister.
		if (bluetoothAdapter == null  || Build.VERSION.SDK_INT < 14)  {
			m_eButtonState = EButtonState.Hide; 
			m_eUserWishState = EUserWishState.BluetoothOff;
			mBluetoothPickerReceiver = null; 

		} else {			
			// A connected headset gives Active only if the user asked for Bluetooth, otherwise
			// Inactive. With no headset, the wish is also reset to Off, so a headset that connects
			// later does not start routing on its own.
			if (isBluetoothDeviceConnected() && m_eUserWishState == EUserWishState.BluetoothOn) {
					m_eButtonState = EButtonState.Active;
			} else if (isBluetoothDeviceConnected()) {
					m_eButtonState = EButtonState.Inactive;
			} else {
				m_eButtonState = EButtonState.Inactive;
				m_eUserWishState = EUserWishState.BluetoothOff;					
			}			

			// A fresh receiver is registered on every resume, paired with the unregister in
			// onPause.
			mBluetoothPickerReceiver = new BluetoothConnectActivityReceiver();
			registerReceiver(mBluetoothPickerReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));			
		}

		// Sent even when the button is hidden, so listeners always re-read the state after a
		// resume.
		broadCastButtonState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The null check is needed because onResume registers the receiver only when Bluetooth is
		// usable.
		if(mBluetoothPickerReceiver != null) {
			unregisterReceiver(mBluetoothPickerReceiver);
			mBluetoothPickerReceiver = null;
		}		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Returns false when the adapter is missing or disabled, or when the headset profile query
     * throws; the exception is swallowed.
     */
    public boolean isBluetoothDeviceConnected() {
    	boolean retval = false;
    	if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
	        try {
	        	retval = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
			} catch (Exception e) {
			}
    	}
    	return retval;
    }

    public EUserWishState GetBluetoothWantedState() {
    	return m_eUserWishState;
    }


	/**
	 * The wish is changed before routing so the headset receiver already sees BluetoothOn if a
	 * headset connects after the settings screen opens.
	 */
	public void toggleBluetooth() {

		switch(m_eUserWishState) {
		case BluetoothOn:
			m_eUserWishState = EUserWishState.BluetoothOff;
			routeAudioPhone();
			break;
		case BluetoothOff:
			m_eUserWishState = EUserWishState.BluetoothOn;
			routeAudioBluetoothRequest();
			break;
		}

	}
	
    /**
     * With a headset connected, audio is routed right away; otherwise the button becomes
     * NotClickable and the system Bluetooth settings screen opens. This branch sends no broadcast
     * itself.
     */
    public void routeAudioBluetoothRequest() {
    	if (isBluetoothDeviceConnected()) {
    		routeAudioBlueTooth();
    	} else {
    	    try {
                m_eButtonState = EButtonState.NotClickable;        	    	
	    		Intent intentBluetooth = new Intent();
	    		intentBluetooth.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
	    		startActivity(intentBluetooth);
			} catch (Throwable t) {
				android.util.Log.e("mobilevoip", "", t);
			}    	    		
    	}
    }
	
    /**
     * Does nothing when no headset is connected, which leaves the button state as it was.
     * Otherwise SCO is turned on and started, then the button becomes Active and is broadcast.
     */
    private void routeAudioBlueTooth() {
        if (isBluetoothDeviceConnected()) {
        	audioManager.setBluetoothScoOn(true);
        	audioManager.startBluetoothSco();
        	m_eButtonState = EButtonState.Active;
        	broadCastButtonState();
        }
    }

    /**
     * Runs whether or not a headset is connected; it always sets Inactive and broadcasts.
     */
    public void routeAudioPhone() {
    	audioManager.setBluetoothScoOn(false);
    	audioManager.stopBluetoothSco();
		m_eButtonState = EButtonState.Inactive;
		
		broadCastButtonState();
    }

	public EButtonState getButtonState() {
		return m_eButtonState;
	}

	/**
	 * Hidden until onResume decides a real state.
	 */
	private EButtonState m_eButtonState = EButtonState.Hide;
	public static final String BROADCASTID_BLUETOOTH_BUTTON_STATE_CHANGED = "com.zaldebex.com.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED";

    /**
     * The intent carries no extras; receivers call getButtonState to learn the new state.
     */
    void broadCastButtonState() {
        Intent iIntent = new Intent(BROADCASTID_BLUETOOTH_BUTTON_STATE_CHANGED);
        sendBroadcast(iIntent);
    }

    public class BluetoothConnectActivityReceiver extends BroadcastReceiver {
		@TargetApi(14)
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // Connection events are ignored unless the user wants Bluetooth. A missing extra
                // defaults to 0, which equals STATE_DISCONNECTED, so it routes audio back to the
                // phone; a connecting state changes nothing.
                if(m_eUserWishState == EUserWishState.BluetoothOn) {
                	int status = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                	if (status == BluetoothHeadset.STATE_CONNECTED) {
                		routeAudioBlueTooth();
                	}
                	if (status == BluetoothHeadset.STATE_DISCONNECTING || status == BluetoothHeadset.STATE_DISCONNECTED) {
                		routeAudioPhone();
                	}
                }
            }	            
        }
    }	

}
