/*
 * Adds speaker-phone and microphone-mute toggles and a getter for the current CAudioSettings to
 * IMedia.
 */
package shared.MobileVoip;

import GarleLin.Media.IMedia;

import com.zaldebex.com.VoipCommonApplication.CAudioSettings;

public interface MediaControl extends IMedia
{
	void ToggleSpeakerPhone();
	void ToggleMicrophoneMute();
	CAudioSettings GetAudioSettings();
}
