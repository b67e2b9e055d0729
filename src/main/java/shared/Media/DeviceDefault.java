/*
 * Works out device-tuned audio defaults for a VoIP client from the Android build model,
 * manufacturer, SDK level and app name: 16kHz microphone use, microphone gain, speaker boost,
 * audio-manager modes for calls, speakerphone and ringing, proximity-sensor inversion and
 * audio-focus requests. The singleton holds a Context and AudioManager that Start must supply
 * before any method that reads them runs. Several getters hold the CLock lock while they run and
 * release it in a finally block. The app-volume getters also apply the volume they read through
 * AudioController, and the preferred audio method is persisted through the application's
 * configuration store.
 */
package shared.Media;

import GarleLin.CLock;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;

import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplication;

/**
 * Hard-coded per-device fallback values, which DeviceSpecific reads and then lets stored settings
 * replace.
 */
public class DeviceDefault {
	
	private static DeviceDefault m_cInstance = null;
	/**
	 * Creates the instance lazily on first call, so the build-model and manufacturer fields are
	 * read at that moment and kept for the process's lifetime.
	 */
	public static DeviceDefault Instance(){
		if (m_cInstance == null){
			m_cInstance = new DeviceDefault();
		}
		return m_cInstance;
	}

	/**
	 * Must be called before androidEnable16kHzMicrophone, getAudioManagerForSpeakerPhone or the
	 * app-volume getters, since those dereference m_cContext or m_audioManager, which stay null
	 * until then.
	 */
	public void Start(Context _cContext) {
		m_cContext = _cContext;
		m_audioManager = (AudioManager) _cContext.getSystemService(Context.AUDIO_SERVICE);
	}

	// Devices (and app builds) on which the 16kHz microphone mode is enabled by default.
	public boolean androidEnable16kHzMicrophone(){
		Debug.EnterFunction();
		try{
			String appname; 

			// Resolves the "app_name" string resource by name at run time, so the check follows
			// whichever app package is running.
			Resources appR = m_cContext.getResources();
			CharSequence txt = appR.getText(appR.getIdentifier("app_name", "string",m_cContext.getPackageName()));
			appname = txt.toString();

			// The app name is lowercased and the model was uppercased at construction, so every
			// substring test here ignores case; SDK checks use ==, so each applies to exactly one
			// API level, e.g. SDK 16 matches but 17 does not.
			if (appname.toLowerCase().contains("mobicalls") && Build.VERSION.SDK_INT == 16){ 
				return true;
			} else if (m_upperCaseBuildModel.contains("NOKIA_X")){
				return true;
			} else if (Build.VERSION.SDK_INT == 10 && m_upperCaseBuildModel.contains("MICROMAX A62")){
				return true;
			} else if ( (Build.VERSION.SDK_INT == 15 && m_upperCaseBuildModel.contains("KARBONN A30")) ||
					m_upperCaseBuildModel.contains("A7*") ||
					m_upperCaseBuildModel.contains("GT-N9300") ||
					m_upperCaseBuildModel.contains("LENOVO A820")	
				){
				return true;
			} else if ((Build.VERSION.SDK_INT == 16 && m_upperCaseBuildModel.contains("HUAWEI Y300")) ||
					m_upperCaseBuildModel.contains("HUAWEI G510") ||
					m_upperCaseBuildModel.contains("HUAWEI G520") ||
					m_upperCaseBuildModel.contains("HUAWEI G525") ||
					m_upperCaseBuildModel.contains("HUAWEI G610") ||
					m_upperCaseBuildModel.contains("HUAWEI C881") ||
					m_upperCaseBuildModel.contains("ORANGE DAYTONA") ||
					m_upperCaseBuildModel.contains("MB860") ||
					m_upperCaseBuildModel.contains("XT910") ||

					m_upperCaseBuildModel.contains("TITANIUM S1") ||
					m_upperCaseBuildModel.contains("TITANIUM S5") ||
					m_upperCaseBuildModel.contains("A111") ||
					m_upperCaseBuildModel.contains("LG-E41") ||
					m_upperCaseBuildModel.contains("LG-E42") ||
					m_upperCaseBuildModel.contains("LG-E43") ||
					m_upperCaseBuildModel.contains("LG-E61") ||
					m_upperCaseBuildModel.contains("LG-P70") ||
					m_upperCaseBuildModel.contains("LG-P71") ||
					m_upperCaseBuildModel.contains("LT25I") ||
					m_upperCaseBuildModel.contains("ST25I") ||
					m_upperCaseBuildModel.contains("ST26") ||
					m_upperCaseBuildModel.contains("C1504") ||
					m_upperCaseBuildModel.contains("C1505") ||	
					m_upperCaseBuildModel.contains("C1604") ||
					m_upperCaseBuildModel.contains("C1605") ||	
					m_upperCaseBuildModel.contains("GT-N8013") ||
					m_upperCaseBuildModel.contains("LENOVO A706") ||
					m_upperCaseBuildModel.contains("PAP5300DUO") ||
					m_upperCaseBuildModel.contains("TCL S820")	||
					m_upperCaseBuildModel.contains("ZTE BLADE G")||
					m_upperCaseBuildModel.contains("I-MOBILE IQ5") ||
					m_upperCaseBuildModel.contains("FLARE 2") ||
					m_upperCaseBuildModel.contains("MT6517")||
					m_upperCaseBuildModel.contains("ARCHOS 50 PLATINUM")
			){
				return true;
			} else if(Build.VERSION.SDK_INT == 17 && m_upperCaseBuildModel.contains("QMOBILE A34")) {
				return true;	
			} else if (m_upperCaseBuildModel.contains("SC-06D")) {
				return true;
			}else{
				// Any model that matches no branch above falls back to 16kHz being off.
				return false;
			}
		}finally{
			Debug.ExitFunction();
		}
	}

	public static final int	ECHO_CANCELLER_ANDROID	= 1;
	public static final int	ECHO_CANCELLER_VCCB		= 0;
	public static final int	ECHO_CANCELLER_OFF		= -1;

	/**
	 * Always returns ECHO_CANCELLER_VCCB, whatever the device; a per-phone setting in
	 * DeviceSpecific may replace it.
	 */
	public int getEchoCancellerMode(){
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			return ECHO_CANCELLER_VCCB;
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	public int getPreferredAudioMethod(){
		Debug.EnterFunction();
		try{
			// Passes -1 as the default argument, the same value as AUDIO_METHOD_UNKNOWN.
			return MobileApplication.instance.mConfigurationControl.GetGeneralSetting("LAST_AUDIO_METHOD", -1);
		}finally{
			Debug.ExitFunction();
		}
	}
	public void setPreferredAudioMethod(int newValue){
		Debug.EnterFunction();
		try{
			MobileApplication.instance.mConfigurationControl.SetGeneralSetting("LAST_AUDIO_METHOD", newValue);
		}finally{
			Debug.ExitFunction();
		}
	}
	public static final int	AUDIO_METHOD_JAVA		= 0;
	public static final int	AUDIO_METHOD_OPENSLES	= 1;
	public static final int	AUDIO_METHOD_UNKNOWN	= -1;

	//put device specific fixes here
	public static boolean useSpecialSamsungAudioManagerFix() {
		Debug.EnterFunction();
		try{
			String model = Build.MODEL;;
			if (model.toUpperCase().contains("GT-I9100") || // Galaxy S2
					model.toUpperCase().contains("SPH-D700") ||// Samsung Epic Touch SPH-D700
					model.toUpperCase().contains("SGH-I897") ||// Samsung Galaxy S Captivate SGH-I897
					model.toUpperCase().contains("SGH-T959") ||// Samsung Galaxy T959
					model.toUpperCase().contains("SCH-I500") ||// Samsung Galaxy S Fascinate SCH-I500
					model.toUpperCase().contains("SCH-I400") ||// Samsung Galaxy S Continuum SCH-I400
					model.toUpperCase().contains("NEXUS S") ||// Nexus S
					model.toUpperCase().contains("GALAXY NEXUS") ||
					model.toUpperCase().contains("GT-P1000") ||// Galaxy Tablet P1000
					model.toUpperCase().contains("GT-S5300") ||// SAMSUNG Galaxy Pocket S5300 
					model.toUpperCase().contains("GT-I5800") ||// samsung 5800 
					model.toUpperCase().contains("GT-P75") // samsung P75**
					){//use OFFCALL audio fix
				return true;
			}else{//don't use special fix
				return false;
			}
		}finally{
			Debug.ExitFunction();
		}
	}

	/**
	 * HTC or SC6820 manufacturers get 175, checked before the model; other devices with "LT25I" in
	 * the model get 200, and all others get 100, e.g. manufacturer "Sony" with model "LT25i" gives
	 * 200.
	 */
	public int getDefaultMicrophoneGainPercentage() {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			if (m_buildMANUFACTURER.toUpperCase().contains("HTC") ||
					m_buildMANUFACTURER.toUpperCase().contains("SC6820")
					){
				return 175;
			}else{
				if(m_upperCaseBuildModel.contains("LT25I")){
					return 200;
				}else{
					return 100;
				}
			}
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Uses the same manufacturer substrings as the gain default, so boosted speaker volume goes
	 * with the 175% gain.
	 */
	public boolean getEnableBoostSpeakerVolume() {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			if (m_buildMANUFACTURER.toUpperCase().contains("HTC")) {
				return true;
			}else if (m_buildMANUFACTURER.toUpperCase().contains("SC6820")){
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
	 * Builds its own AudioManager from the application context rather than m_audioManager, so it
	 * works even if Start was never called; an active Bluetooth SCO link wins over the SDK check.
	 */
	public boolean OverruleVolumeControl() {
		//don't overide the volume control in case of bluetooth SCO
		AudioManager am =(AudioManager)MobileApplication.instance.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		if(am.isBluetoothScoOn()){
			return false;
		}
		//only overrule on SDK level 14 and older
		if(android.os.Build.VERSION.SDK_INT <= 14) {
			return true;
		}
		return false;
	}

	public int getAudioManagerForCall() {

		
		// This starting value is replaced on every path below; the lock is taken after it and
		// released in the finally before the return.
		int AudioManagerMode = AudioManager.MODE_IN_COMMUNICATION;
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			// Before API 14 these manufacturer tests use equalsIgnoreCase, so the whole
			// manufacturer string must match, unlike the contains tests in the getters above; e.g.
			// "lge" on SDK 10 gives MODE_NORMAL, while SDK 14 and later always get
			// MODE_IN_COMMUNICATION.
			if (android.os.Build.VERSION.SDK_INT < 14) {

				// Below SDK level 14 MODE_IN_CALL is used, except for a few
				// devices that need MODE_NORMAL.
				if (
						m_buildMANUFACTURER.equalsIgnoreCase("LGE")|| 
						m_buildMANUFACTURER.equalsIgnoreCase("sprd")|| 
						Build.MODEL.equalsIgnoreCase("GT-I9000")|| //strange fix for I9000
						m_buildMANUFACTURER.equalsIgnoreCase("SC6820")
				){
					AudioManagerMode = AudioManager.MODE_NORMAL;
					Debug.Trace(m_cContext, "getAudioManagerForCall() New AudioMode{AudioManager.MODE_NORMAL}");
				}else if (useSpecialSamsungAudioManagerFix()){
					AudioManagerMode = AudioManager.MODE_NORMAL;
				}else{
					AudioManagerMode = AudioManager.MODE_IN_CALL;
					Debug.Trace(m_cContext, "getAudioManagerForCall() New AudioMode{AudioManager.MODE_IN_CALL}");
				}

			} else { 
				AudioManagerMode = AudioManager.MODE_IN_COMMUNICATION;
				Debug.Trace(m_cContext, "getAudioManagerForCall() New AudioMode{AudioManager.MODE_IN_COMMUNICATION}");
			}
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
		return AudioManagerMode;
	}

	public int getAudioManagerForSpeakerPhone( boolean bOn) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{			
			int AudioManagerMode;	

			// Only a brand-matching device below API 8 gets a fixed mode: in-call when the speaker
			// is on, normal when off.
			if (Build.VERSION.SDK_INT < 8 ){
				if (Build.BRAND.equalsIgnoreCase("Samsung")){
					if (bOn)
						AudioManagerMode = AudioManager.MODE_IN_CALL;
					else
						AudioManagerMode = AudioManager.MODE_NORMAL;
					Debug.Trace(m_cContext, "getAudioManagerForSpeakerPhone() New AudioMode{AudioManager.MODE_IN_CALL}");
					return AudioManagerMode;
				}
			}
			// In every other case the current mode is returned, so applying it leaves the mode
			// unchanged.
			AudioManagerMode = m_audioManager.getMode();

			return AudioManagerMode;
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Writes both volumes under the user-override keys that DeviceSpecific reads back when its
	 * override flag is set.
	 */
	public void storeAppVolumes(int StreamMusicVolume,int StreamCallVolume) {
		Debug.EnterFunction();
		try{
			MobileApplication.instance.mConfigurationControl.SetSettingsPhoneUserOverride("AppStreamMusicVolume", StreamMusicVolume);
			MobileApplication.instance.mConfigurationControl.SetSettingsPhoneUserOverride("AppStreamCallVolume", StreamCallVolume);
		}finally{
			Debug.ExitFunction();
		}
	}

	/**
	 * Reads the general setting with the stream's maximum volume as the default, then applies that
	 * value to STREAM_MUSIC before returning it, so calling this changes the volume as a side
	 * effect.
	 */
	public int getDefaultAppVolumeMusic() {
		int iAppStreamMusicVolume = MobileApplication.instance.mConfigurationControl.GetGeneralSetting("AppStreamMusicVolume", 
				m_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		AudioController.Instance().setStreamVolume(AudioManager.STREAM_MUSIC, iAppStreamMusicVolume);
		return iAppStreamMusicVolume;
	}

	/**
	 * Same as the music variant, for STREAM_VOICE_CALL.
	 */
	public int getDefaultAppVolumeCall() {
		int iAppStreamCallVolume = MobileApplication.instance.mConfigurationControl.GetGeneralSetting("AppStreamCallVolume", 
				m_audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
		AudioController.Instance().setStreamVolume(AudioManager.STREAM_VOICE_CALL, iAppStreamCallVolume);
		return iAppStreamCallVolume;
	}
	public int getAudioManagerForRinging(){
		return AudioManager.MODE_RINGTONE;
	}

	/**
	 * String.matches needs the whole name to match the pattern, so only a sensor named exactly
	 * "GP2AP" or "APDS9900" returns 1.
	 */
	public int invertProximitySensorValues(String SensorName){
	       Debug.EnterFunction();
	       try{
	           if(SensorName.matches("GP2AP")){
	                  return 1; // sets the invert values setting to 'True'
                     }else if(SensorName.matches("APDS9900")){
	                  return 1; // sets the invert values setting to 'True'
	            }else
	              return 0; // sets the invert values setting to 'False'
	         }finally{
	                Debug.ExitFunction();
	                }
	}
	/**
	 * API level 9 and above gets 1, and level 8 or below gets 0.
	 */
	public int getDefaultAppRequestAudioFocus() {

		if (Build.VERSION.SDK_INT > 8 ){
		    return 1;
		}		
		return 0;
	}

	//memory
	private AudioManager m_audioManager;
	private Context m_cContext;

	/**
	 * Captured once when the singleton is built; the model is uppercased here so each contains
	 * test above needs no conversion of its own.
	 */
	private String m_upperCaseBuildModel = Build.MODEL.toUpperCase();
	private String m_buildMANUFACTURER = Build.MANUFACTURER;

}
