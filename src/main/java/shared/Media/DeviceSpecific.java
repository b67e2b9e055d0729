/*
 * Resolves each audio or sensor setting in layers: it takes the DeviceDefault value, passes it as
 * the default to the phone-specific configuration lookup, and for some settings then passes that
 * result to the user-override lookup. The call and speakerphone methods go further and apply the
 * resolved mode through AudioController. Boolean settings are stored as ints and only 1 counts as
 * true. Each method holds the CLock lock for its duration and releases it in a finally block.
 */
package shared.Media;

import GarleLin.CLock;

import android.hardware.SensorEvent;
import android.media.AudioManager;

import com.zaldebex.com.R;

import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.PermissionControl;

public class DeviceSpecific {

	/**
	 * Lazy singleton; the private constructor means Instance is the only way to get one.
	 */
	private static DeviceSpecific m_cInstance = null;
	public static DeviceSpecific Instance(){
		if (m_cInstance == null){
			m_cInstance = new DeviceSpecific();
		}
		return m_cInstance;
	}
	private DeviceSpecific(){}

	/**
	 * A stored phone-specific "16kHzMicrophone" value replaces the device default, e.g. default
	 * true (1) but stored 0 gives false.
	 */
	public boolean getEnable16kHzMicrophone() {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			int defaultValue = (DeviceDefault.Instance().androidEnable16kHzMicrophone() ? 1 : 0);
			defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("16kHzMicrophone", defaultValue);
			Debug.Trace(this, "defaultValue: %d", defaultValue);
			// Any stored value other than 1, such as 2 or -1, yields false.
			if (defaultValue == 1){
				return true;
			}else{
				return false;
			}
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	public boolean getEnableBoostSpeakerVolume(boolean useOverrideSetting) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			int defaultValue = (DeviceDefault.Instance().getEnableBoostSpeakerVolume() ? 1 : 0);
			defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("BoostSpeakerVolume", defaultValue);
			// With the flag set, the user-override value takes precedence over both the
			// phone-specific and the hard-coded default.
			if (useOverrideSetting) defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneUserOverride("BoostSpeakerVolume", defaultValue);
			Debug.Trace(this, "defaultValue: %d", defaultValue);
			if (defaultValue == 1){
				return true;
			}else{
				return false;
			}
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	public int getEchoCancellerMode(){
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{

			// The fallback is always ECHO_CANCELLER_VCCB (0), so 0 is returned unless
			// "EchoCancellerMode" has been stored.
			int defaultValue = DeviceDefault.Instance().getEchoCancellerMode();
			defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("EchoCancellerMode", defaultValue);
			Debug.Trace(this, "defaultValue: %d", defaultValue);
			return defaultValue;
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	public void setEchoCancellerMode(int Mode){
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			// Stores under the same key that getEchoCancellerMode reads, so the next read returns
			// Mode.
			MobileApplication.instance.mConfigurationControl.SetSettingsPhoneSpecific("EchoCancellerMode", Mode);
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}	

	public int getPreferredAudioMethod(){
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{

			// Falls back to the general LAST_AUDIO_METHOD setting, which itself defaults to
			// AUDIO_METHOD_UNKNOWN.
			int defaultValue = DeviceDefault.Instance().getPreferredAudioMethod();
			defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("PreferredAudioMethod", defaultValue);
			return defaultValue;
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	public void setPreferredAudioMethod(int audioMethod){
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			Debug.Trace(this, "setPreferredAudioMethod: %d", audioMethod);
			MobileApplication.instance.mConfigurationControl.SetSettingsPhoneSpecific("PreferredAudioMethod", audioMethod);

			// The toast appears only when the custom test-screen permission is granted; a value
			// outside the three constants leaves the label empty.
			if(MobileApplication.instance.mPermissionControl.isAllowed(PermissionControl.Permission.display_custom_testscreen)){
				String sAudioMethod ="";
				switch(audioMethod){

				case DeviceDefault.AUDIO_METHOD_UNKNOWN: sAudioMethod = "UnKnown"; break;
				case DeviceDefault.AUDIO_METHOD_JAVA: sAudioMethod = "Java"; break;
				case DeviceDefault.AUDIO_METHOD_OPENSLES: sAudioMethod = "OpenSLES"; break;
				}
				MobileApplication.instance.mUserControl.PopupToast(MobileApplication.instance
						.getResources()
						.getString(R.string.VolumeControlActivity_ToastAudioModeSwitched) + 
						" to: "+ sAudioMethod,
						2000);
			}

		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	public boolean useSpecialSamsungAudioManagerFix() {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			// Uses the static model-list check as the default, then the phone-specific setting
			// under the key exactly as spelled here.
			int defaultValue = (DeviceDefault.useSpecialSamsungAudioManagerFix() ? 1 : 0);
			defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("UseSpecialSamsungAudioMangerFix", defaultValue);
			Debug.Trace(this, "defaultValue: %d", defaultValue);
			if (defaultValue == 1){
				return true;
			}else{
				return false;
			}
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	public int getDefaultMicrophoneGainPercentage(boolean useOverrideSetting) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			int defaultValue = DeviceDefault.Instance().getDefaultMicrophoneGainPercentage();
			defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("DefaultMicrophoneGainPercentage", defaultValue);
			// Override order matches getEnableBoostSpeakerVolume, but the override key is
			// "MicrophoneGainPercentage", not the phone-specific key.
			if (useOverrideSetting) defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneUserOverride("MicrophoneGainPercentage", defaultValue);           
			Debug.Trace(this, "defaultValue: %d", defaultValue);
			return defaultValue;
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	/**
	 * Returns nothing; the DeviceDefault call already sets STREAM_MUSIC, and the volume is then
	 * set again with the possibly overridden value.
	 */
	public void getDefaultAppVolumeMusic(boolean useOverrideSetting) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			int defaultValue = DeviceDefault.Instance().getDefaultAppVolumeMusic();
			if (useOverrideSetting) defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneUserOverride("AppStreamMusicVolume", defaultValue);            
			Debug.Trace(this, "defaultValue: %d", defaultValue);
			AudioController.Instance().setStreamVolume(AudioManager.STREAM_MUSIC, defaultValue);
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	/**
	 * Same two-step volume application as the music variant, for STREAM_VOICE_CALL.
	 */
	public void getDefaultAppVolumeCall(boolean useOverrideSetting) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			int defaultValue = DeviceDefault.Instance().getDefaultAppVolumeCall();
			if (useOverrideSetting) defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneUserOverride("AppStreamCallVolume", defaultValue);            
			Debug.Trace(this, "defaultValue: %d", defaultValue);
			AudioController.Instance().setStreamVolume(AudioManager.STREAM_VOICE_CALL, defaultValue);
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	/**
	 * No DeviceDefault layer here; the caller's argument is the default for the phone-specific
	 * lookup.
	 */
	public int getOverruleVolumeControl(int overruleVolumeControl) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			overruleVolumeControl = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("OverruleVolumeControl", overruleVolumeControl);
			Debug.Trace(this, "defaultValue: %d", overruleVolumeControl);
			return overruleVolumeControl;
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Caller-supplied default, as with getOverruleVolumeControl.
	 */
	public int getRequestAudioFocus(int RequestAudioFocus) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			RequestAudioFocus = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("RequestAudioFocus", RequestAudioFocus);
			Debug.Trace(this, "defaultValue: %d", RequestAudioFocus);
			return RequestAudioFocus;
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	public int getAudioManagerForRinging(){
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			int defaultValue = DeviceDefault.Instance().getAudioManagerForRinging();
			defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("AudioManagerForRinging", defaultValue);
			Debug.Trace(this, "defaultValue: %d", defaultValue);
			return defaultValue;
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Applies the call audio setup rather than returning it: it saves the current audio settings
	 * first, so restoreOldAudioManagerSettings has the state from before the call, then sets the
	 * mode, turns the speaker off and triggers routing.
	 */
	public void  getAudioManagerForCall(){
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			AudioController.Instance().storeCurrentAudioManagerSettings();
			int defaultValue = DeviceDefault.Instance().getAudioManagerForCall();
			defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("AudioManagerForCall", defaultValue);
			// When the model-fix setting resolves to 1, the controller switches to in-call mode
			// before the resolved mode is set.
			if(useSpecialSamsungAudioManagerFix()){
				AudioController.Instance().switchAudioManagerModeInCall();
			}
			AudioController.Instance().setAudioManager(defaultValue);
			AudioController.Instance().setSpeakerphoneOn(false);
			AudioController.Instance().AudioManagerTriggerRouting();

		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * The DeviceDefault value is often just the current mode, so unless a phone-specific value is
	 * stored, only the speakerphone state changes.
	 */
	public void getAudioManagerForSpeakerPhone(boolean bOn) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			int defaultValue = DeviceDefault.Instance().getAudioManagerForSpeakerPhone(bOn);
			defaultValue =  MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("AudioManagerForSpeakerPhone", defaultValue);
			Debug.Trace(this, "defaultValue: %d", defaultValue);
			AudioController.Instance().setAudioManager(defaultValue);
			AudioController.Instance().setSpeakerphoneOn(bOn);
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}	

	public boolean invertProximitySensorValues(SensorEvent sEv){
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			// The sensor name comes from the event, so the default depends on which sensor
			// produced it.
			int defaultValue = DeviceDefault.Instance().invertProximitySensorValues(sEv.sensor.getName());
			defaultValue =  MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("InvertProximitySensorValues", defaultValue);
			Debug.Trace(this, "defaultValue: %d", defaultValue);
			if (defaultValue == 1){
				return true;
			}else{
				return false;
			}
		}finally{
			Debug.ExitFunction();  
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Delegates to AudioController without taking the lock, and is meant to undo the settings
	 * saved in getAudioManagerForCall.
	 */
	public void restoreOldAudioManagerSettings() {
		AudioController.Instance().restoreOldAudioManagerSettings();
	}
}
