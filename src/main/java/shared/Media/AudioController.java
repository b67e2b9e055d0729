/*
 * Central point for the app's use of the Android AudioManager. Start binds the system audio
 * service and seeds first-run microphone and volume settings. Other methods then switch audio
 * mode, speakerphone, stream volumes and audio focus, probe supported sample rates, and snapshot
 * and later restore the user's own audio state. Most public methods run under the process-wide
 * CLock with Debug enter and exit tracing, releasing the lock in finally.
 * storeCurrentAudioManagerSettings pairs with restoreOldAudioManagerSettings, and
 * setAudioManagerForRinging pairs with resetAudioManagerForRinging.
 */
package shared.Media;

import GarleLin.CLock;
import GarleLin.DeviceInfo.CDeviceInfo;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplication;

/*
 * Holds a Singleton class, which is used to control the VOIP app's functions related to the audioManager from Android.
 */
public class AudioController implements AudioManager.OnAudioFocusChangeListener
{
	/**
	 * Created lazily by Instance and reused for all later calls.
	 */
	private static AudioController m_cInstance = null;
	/**
	 * Null until Start runs, so Start must come before any method that touches the audio manager.
	 */
	private AudioManager		m_audioManager;
	/**
	 * This and the call volume below hold -1 until storeCurrentAudioManagerSettings fills them
	 * with the user's values.
	 */
	private int 				m_iLastStreamMusicVolume = -1;
	private int 				m_iLastStreamCallVolume = -1;
	/**
	 * Mode saved by setAudioManagerForRinging and put back by resetAudioManagerForRinging; it
	 * stays -1 if reset runs before any set.
	 */
	private int					m_iAudioManager = -1; //used in setAudioManagerForRinging.
	/**
	 * Set by the first snapshot and never cleared in this class, so every later restore replays
	 * the latest snapshot.
	 */
	private boolean             m_bAudioSettingsStored = false;
	/**
	 * With the three flags below, this is the user's mode, mute, speakerphone and Bluetooth SCO
	 * state, taken by storeCurrentAudioManagerSettings and replayed by
	 * restoreOldAudioManagerSettings.
	 */
	private int					AudioManagerUserAudiomode;
	private boolean				m_bAudioManagerMicrophoneMute;
	private boolean				m_bAudioManagerSpeakerPhone;
	private boolean				m_bAudioManagerBluetooth;
	private Context				m_cContext;
	
	private AudioController()
	{
	}

	/*
	 * The AudioController is built as a Singleton class.
	 */
	public static AudioController Instance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new AudioController();
		}
		
		return m_cInstance;
	}
	
	/*
	 * The start method initializes the class, give the Application's context used to resolve audioManager, which is a service.
	 */
	public void Start(Context context)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			m_cContext     = context;
			m_audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			
			// Check if we have already approved settings.
			// If they don't exist, apply the device defaults.
			int MicrophoneGainPercentage = MobileApplication.instance.mConfigurationControl.GetGeneralSetting(
					"MicrophoneGainPercentage", 
					-99);
			// -99 is the same value passed as the fallback, so getting it back means no gain
			// setting was found. The device-specific gain and boost defaults are then applied, and
			// the app volumes are seeded with each stream's maximum volume.
			if (MicrophoneGainPercentage == -99)
			{
				setWantedMicrophoneGainPercentage(DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true));
				setboostSpeakerVolume(DeviceSpecific.Instance().getEnableBoostSpeakerVolume(true));
				
				// There are no volume settings for this phone. Set/store the app's defaults if it's needed.
				DeviceDefault.Instance().storeAppVolumes(
						m_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
						m_audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) );
			}
		} 
		finally 
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	public boolean EnableEchoCanceler()
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			// Returns true only when the device-specific mode allows it and the CPU reports VFP
			// support. Mode 0 always qualifies, and below SDK 11 any mode except -1 qualifies too.
			// So mode 1 passes on SDK 10 but fails on SDK 14.
			if ((DeviceSpecific.Instance().getEchoCancellerMode() == 0) ||
					((android.os.Build.VERSION.SDK_INT < 11) && (DeviceSpecific.Instance().getEchoCancellerMode() != -1)))
			{
				if (CDeviceInfo.getInstance().HasVfpSupport())
				{
					Debug.Trace(this, "Using VCCB Echo canceller");
					Log.i("media", "Using VCCB Echo Canceller");
					return true;
				}
			}
			Debug.Trace(this, "NOT using VCCB Echo canceller");
			Log.i("media", "NOT using VCCB Echo Canceller");
			return false;
		} 
		finally 
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	
	}
	
	public void setWantedMicrophoneGainPercentage(int MicrophoneGainPercentage)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			// Stores the percentage as a per-phone user override and applies it to the native
			// media layer straight away, both under CLock.
			MobileApplication.instance.mConfigurationControl.SetSettingsPhoneUserOverride(
					"MicrophoneGainPercentage", 
					MicrophoneGainPercentage);
			Media.getInstance().SetMicrophoneGainPercentage(MicrophoneGainPercentage);
		} 
		finally 
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	public void storeCurrentAudioManagerSettings()
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			// Marks the snapshot as present; restoreOldAudioManagerSettings does nothing until
			// this has run once.
			m_bAudioSettingsStored = true;
			
			AudioManagerUserAudiomode		   = m_audioManager.getMode();
			m_iLastStreamMusicVolume 		   = m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			m_iLastStreamCallVolume  		   = m_audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			m_bAudioManagerMicrophoneMute 	   = m_audioManager.isMicrophoneMute();
			m_bAudioManagerSpeakerPhone 	   = m_audioManager.isSpeakerphoneOn();
			m_bAudioManagerBluetooth	 	   = m_audioManager.isBluetoothScoOn(); 
		} finally {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
	public void restoreOldAudioManagerSettings()
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			if ( m_bAudioSettingsStored )
			{
				// Before restoring, the volumes in effect during the app's use are saved as the
				// app volumes, so they must be read here while the streams still hold them.
				DeviceDefault.Instance().storeAppVolumes( 
						m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
						m_audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) );
				
				// The mode is restored before the volumes and routing flags. The final
				// AudioManagerTriggerRouting call takes CLock again while this method still holds
				// it.
				m_audioManager.setMode(AudioManagerUserAudiomode);
				m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_iLastStreamMusicVolume, 0);
				m_audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, m_iLastStreamCallVolume, 0);
				
				m_audioManager.setBluetoothScoOn(m_bAudioManagerBluetooth);
				m_audioManager.setMicrophoneMute(m_bAudioManagerMicrophoneMute);
				m_audioManager.setSpeakerphoneOn(m_bAudioManagerSpeakerPhone);
				AudioManagerTriggerRouting();
			}
		} finally {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
	/*
     * This function can be used to assist the microphone side of mediastreams.
     * It will stutter a moment, to make sure the audioManager will reset the audiopath.
     */
    public void AudioManagerTriggerRouting()
    {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			// Only when the device profile enables 16 kHz microphone capture does this start a
			// thread. That thread waits 1.6 s and flips speakerphone twice, leaving it as it was
			// but making the audio path re-route. It runs after this method returns and without
			// CLock.
			if (DeviceSpecific.Instance().getEnable16kHzMicrophone() ) {
					Thread thread = new Thread()
	        		{
	        			@Override
	        			public void run(){
	        				try {
					        	sleep(1600);
					        	m_audioManager.setSpeakerphoneOn(!m_audioManager.isSpeakerphoneOn());
					        	m_audioManager.setSpeakerphoneOn(!m_audioManager.isSpeakerphoneOn());
	        				}catch (Exception e){
	        					e.printStackTrace();
	        				}
	        			}
	        		};
	        		thread.start();
			}
		} 
		finally 
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }
    
	public void setAudioManagerForRinging(Context context)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			// Saves the current mode before switching to the device's ringing mode. A second call
			// without a reset overwrites the saved mode with the ringing one.
			m_iAudioManager = m_audioManager.getMode();
			m_audioManager.setMode(DeviceSpecific.Instance().getAudioManagerForRinging());
		} 
		finally 
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
	public void resetAudioManagerForRinging(Context context)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			m_audioManager.setMode(m_iAudioManager);
		} 
		finally 
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
    
	public boolean onVolumeUp(Context context, boolean Show_UI)
	{
		boolean bResult = false;
		
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			// Handle the volume key ourselves when configured to overrule the volume control.
			int iOverruleVolumeControl = DeviceSpecific.Instance().getOverruleVolumeControl(
					DeviceDefault.Instance().OverruleVolumeControl() ? 1:0);
			// The device profile decides, with DeviceDefault's flag mapped to 1 or 0 as fallback.
			// Only a result of 1 changes the call volume and makes this method return true.
			if (iOverruleVolumeControl == 1)
			{					
				bResult = true;
				// Raises STREAM_VOICE_CALL by one step. Show_UI adds the system volume panel and
				// vibration flags; otherwise no flags are passed.
				int newStreamVolume = m_audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + 1;
				m_audioManager.setStreamVolume(
						AudioManager.STREAM_VOICE_CALL, 
						newStreamVolume, 
						Show_UI ? AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE : 0);		
			}
		} 
		finally 
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
		
		return bResult;
	}
	
	public boolean onVolumeDown(Context context, boolean Show_UI)
	{
		boolean bResult = false;
		
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			// Handle the volume key ourselves when configured to overrule the volume control.
			int iOverruleVolumeControl = DeviceSpecific.Instance().getOverruleVolumeControl(
					DeviceDefault.Instance().OverruleVolumeControl() ? 1:0);
			// Same decision as in onVolumeUp.
			if (iOverruleVolumeControl == 1)
			{				
				bResult = true;
				// Lowered by one step and clamped at 0, so a volume already at 0 gives -1, which
				// becomes 0.
				int newStreamVolume = m_audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) - 1;
				if (newStreamVolume < 0)
					newStreamVolume = 0;
				
				m_audioManager.setStreamVolume(
						AudioManager.STREAM_VOICE_CALL, 
						newStreamVolume, 
						Show_UI ? AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE : 0);
			}
		}
		finally 
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
	    }
        
		return bResult;		
	}
	
	public void requestAudioFocus(int streamType)
	{			
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			Debug.Trace(m_cContext, "streamType:" + streamType);
			
			int defaultValue = DeviceDefault.Instance().getDefaultAppRequestAudioFocus();
			// Focus is requested only when the device profile, with DeviceDefault's value as
			// fallback, returns 1. Any stream other than STREAM_VOICE_CALL is labelled
			// STREAM_MUSIC, and the label is used only in logging.
			if ( DeviceSpecific.Instance().getRequestAudioFocus(defaultValue) == 1 )
			{
                String sStreamType;
                if ( streamType == AudioManager.STREAM_VOICE_CALL )
                {
                	sStreamType = "STREAM_VOICE_CALL";
                }
                else
                {
                	sStreamType = "STREAM_MUSIC";
                }
                
				// Registers this object as listener for AUDIOFOCUS_GAIN on the given stream, so
				// onAudioFocusChange receives later focus changes. The outcome is only logged.
				int result = m_audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN);
	        	if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
	        	{
	        		Debug.Trace(null, "requestAudioFocus => GRANTED!! (result = " + sStreamType + ")");
	        		Log.i("media", "AudioFocus granted for" + sStreamType);
	        	}
	        	else 
	        	{
	        		Debug.Trace(null, "requestAudioFocus => NOT GRANTED!! (result = " + sStreamType + ")");
	        		Log.e("media", "AudioFocus NOT granted for" + sStreamType);
	        		
	        	}				
			}
		} finally {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
	    }
	}
	
	public void abandonAudioFocus()
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			int defaultValue = DeviceDefault.Instance().getDefaultAppRequestAudioFocus();
			// Uses the same device-profile check as requestAudioFocus, so focus is only abandoned
			// when it would have been requested.
			if(DeviceSpecific.Instance().getRequestAudioFocus(defaultValue) == 1) 
			{
				m_audioManager.abandonAudioFocus(this);
			}			
		} 
		finally 
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			Debug.Trace("onAudioFocusChange, focusChange: " + focusChange);
			Log.i("media", "AudioFocus changed: " + focusChange);
			// A focus change of -1 abandons focus, and other values are only logged.
			// abandonAudioFocus takes CLock again while this method holds it.
			if (focusChange==-1) 
			{
				abandonAudioFocus();
			}
		} 
		finally 
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
	public void setboostSpeakerVolume(boolean BoostEnabled)
	{
		// Save the preference.
		MobileApplication.instance.mConfigurationControl.SetGeneralSetting("BoostSpeakerVolume", BoostEnabled);
		// Also stored as a per-phone override of 1 or 0. This method, like the two setters after
		// it, takes no CLock.
		MobileApplication.instance.mConfigurationControl.SetSettingsPhoneUserOverride("BoostSpeakerVolume", BoostEnabled ? 1 : 0 );
	}
		
	public void setStreamVolume(int StreamType, int Flags)
	{
		// The second argument is passed to the audio manager as the volume index, and the flags
		// are always 0, so no UI is shown.
		m_audioManager.setStreamVolume(StreamType, Flags, 0);
	}
	
	public void setAudioManager(int AudioManagerMode)
	{
		// Sets the mode directly, without CLock and without saving the previous mode.
		m_audioManager.setMode(AudioManagerMode);
	}
	
	public void setSpeakerphoneOn(boolean bOn)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			Debug.Trace(m_cContext, "Switch to Speaker: " + bOn);
			m_audioManager.setSpeakerphoneOn(bOn);
		} 
		finally 
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
	public void switchAudioManagerModeInCall() 
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
		   Debug.Trace(m_cContext, "switchAudioManagerModeInCall() Samsung mode");
		   // Sets the call volume to three quarters of the maximum by integer division, e.g. max 5
		   // gives 15/4 = 3, before switching to MODE_IN_CALL.
		   m_audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (m_audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 3)/4 , 0);
		   m_audioManager.setMode(AudioManager.MODE_IN_CALL);
		   // Give the mode switch a moment to take effect.
		   try {
			   // The 200 ms sleep happens while CLock is held, so other locked audio calls wait
			   // for it.
			   Thread.sleep(200);
		   } catch (InterruptedException e) {
			   e.printStackTrace();
		   }
		} 
		finally 
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
	public enum AudioDevice {
		MICROPHONE, SPEAKER
	}

	/*
	 * 
	 * This method takes a sampling rate and checks if the sampling rate 
	 * is supported by the handset or not.
	 * 
	 */
	@SuppressWarnings("deprecation")
	public boolean isSampleRateSupported(int sampleRate,AudioDevice device, int streamType) {

		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
		
			Debug.Trace(m_cContext, "Indexing " + sampleRate + "Hz Sample Rate");
			try {
				// Probes support by creating a mono 16-bit recorder or player at the minimum
				// buffer size. Success means an initialized object, which is released before
				// returning true; any other outcome falls through to return false.
				switch (device) {
				case MICROPHONE: {
					int tmpInputBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
					// getMinBufferSize reports an unsupported rate as ERROR_BAD_VALUE, so no
					// recorder is built for it.
					if (tmpInputBufferSize != AudioRecord.ERROR_BAD_VALUE) {
						AudioRecord cAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, tmpInputBufferSize); 
						if (cAudioRecord != null) {
							if (cAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
								  String configResume = new String(
										  "isSampleRateSupported() has found settings supported by the device:"+ "\n" +
										  "Source   \t= MICROPHONE" + "\n" + 
										  "sRate    \t= " + sampleRate + "Hz" + "\n" +
										  "BufferSize\t= " + tmpInputBufferSize + "\n" + 
										  "Channel  \t= MONO" + "\n" + 
										  "Encoding \t= 16BIT");
								  Debug.Trace(m_cContext, configResume);
								  cAudioRecord.release();
								  return true;
							} else {
								  Debug.Trace(m_cContext, "AudioRecord (microphone) could not be initialized.");
							}
						}
					} else {
						Debug.Trace(m_cContext, "Incorrect buffer size detected.");
					}
					break;
				}
				case SPEAKER: {
					int tmpOutputBufferSize = AudioTrack.getMinBufferSize(
							sampleRate,
							AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
						if (tmpOutputBufferSize != AudioRecord.ERROR_BAD_VALUE) {
							// The player is built on the caller's stream type, so support is
							// checked for that stream.
							AudioTrack cAudioTrack = new AudioTrack(
								streamType,
								sampleRate,
								AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT,
								tmpOutputBufferSize,
								AudioTrack.MODE_STREAM);
							if (cAudioTrack != null) {
								if (cAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
									String configResume = new String(
											"isSampleRateSupported() has found settings supported by the device:"+ "\n" +
											"Source   \t= SPEAKER" + "\n" + 
											"StreamType\t= STREAM_VOICE_CALL" + "\n" +
											"sRate    \t= " + sampleRate + "Hz" + "\n" +
											"BufferSize\t= " + tmpOutputBufferSize + "\n" + 
											"Channel  \t= MONO" + "\n" + 
											"Encoding \t= 16BIT");
									Debug.Trace(m_cContext, configResume);
									cAudioTrack.release();
									return true;
								} else {
	                                 Debug.Trace(m_cContext, "AudioTrack (speaker) could not be initialized");
	                              }
							}
						}else {
							Debug.Trace(m_cContext,
									"Incorrect buffer size detected.");
						}
						break;
					}
					default: {
						Debug.Trace(m_cContext, "Not supported Device used.");
					}
				}
			} catch (IllegalArgumentException e) {
				// An IllegalArgumentException from the size query or a constructor counts as
				// unsupported instead of propagating.
				Debug.Trace(m_cContext, "Exception caught, error: " + e.toString());
			}
			Debug.Trace(m_cContext, "The " + sampleRate + "Hz Sampling Rate is not supported on this device");
			return false;
		} 
		finally 
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

}
