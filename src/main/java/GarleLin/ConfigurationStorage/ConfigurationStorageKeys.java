/*
 * Holds the string constants used as keys for stored audio, microphone, echo-canceller, speaker
 * and proximity-sensor settings; the class has no behaviour of its own.
 */
package GarleLin.ConfigurationStorage;

public class ConfigurationStorageKeys {
    public static final String KEY_APP_STREAM_MUSIC_VOLUME = "AppStreamMusicVolume";
    public static final String KEY_APP_STREAM_CALL_VOLUME = "AppStreamCallVolume";
    public static final String KEY_AUDIO_MANAGER_FOR_RINGING = "AudioManagerForRinging";
    public static final String KEY_AUDIO_MANAGER_FOR_CALL = "AudioManagerForCall";
    public static final String KEY_AUDIO_MANAGER_FOR_SPEAKER_PHONE = "AudioManagerForSpeakerPhone";
    public static final String KEY_OVERRULE_VOLUME_CONTROL = "OverruleVolumeControl";

    public static final String KEY_MICROPHONE_GAIN_PERCENTAGE = "MicrophoneGainPercentage";
    public static final String KEY_DEFAULT_MICROPHONE_GAIN_PERCENTAGE = "DefaultMicrophoneGainPercentage";
    public static final String KEY_16KHZ_MICROPHONE = "16kHzMicrophone";

    public static final String KEY_REQUEST_AUDIO_FOCUS = "RequestAudioFocus";

    public static final String KEY_USE_SPECIAL_SAMSUNG_AUDIO_MANGER_FIX = "UseSpecialSamsungAudioMangerFix";

    public static final String KEY_PREFERRED_AUDIO_METHOD = "PreferredAudioMethod";
    /**
     * This value uses upper case and underscores, unlike every other key here, so it cannot be
     * derived from the spelling pattern of its neighbours.
     */
    public static final String KEY_LAST_AUDIO_METHOD = "LAST_AUDIO_METHOD";

    public static final String KEY_ECHO_CANCELLER_MODE = "EchoCancellerMode";
    public static final String KEY_BOOST_SPEAKER_VOLUME = "BoostSpeakerVolume";
    public static final String KEY_INVERT_PROXIMITY_SENSOR_VALUES = "InvertProximitySensorValues";
}
