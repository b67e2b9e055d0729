/*
 * Stand-in for the native voice engine libGarleLin: the media natives of GarleLin.Media. It takes the app's audio
 * (the app's own microphone and speaker threads feed it) and plays silence; a switch of the audio method is answered
 * with MediaAudioMethodSwitched while the media runs.
 */
package libgarlelin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Media.Media;

@Implements(value = Media.class, isInAndroidSdk = false)
public class ShadowMedia
{
	@Implementation
	protected void SwitchAudioMethod()
	{
		Engine.Post(0, () ->
		{
			if (Engine.mMediaStarted)
			{
				Engine.Callbacks().MediaAudioMethodSwitched();
			}
		});
	}
}
