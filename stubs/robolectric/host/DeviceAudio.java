/*
 * Stand-in for the device's audio service under Robolectric (the app's host): one set of stream volumes for the whole
 * device. Robolectric's AudioManager shadow keeps the volumes per AudioManager, that is per Context, so a volume that
 * one activity sets is not the one that the next activity reads; these keep them in the application's AudioManager,
 * as the device keeps them once for all.
 */
package host;

import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class DeviceAudio extends ShadowAudioManager
{
	private DeviceAudio device()
	{
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));
	}

	/**
	 * Only stream volumes are shared; ringer mode and the rest stay per AudioManager, as in
	 * Robolectric's shadow.
	 */
	@Implementation
	@Override
	protected int getStreamVolume(int streamType)
	{
		DeviceAudio device = device();
		return device == this ? super.getStreamVolume(streamType) : device.getStreamVolume(streamType);
	}

	@Implementation
	@Override
	protected void setStreamVolume(int streamType, int index, int flags)
	{
		DeviceAudio device = device();
		if (device == this)
		{
			super.setStreamVolume(streamType, index, flags);
		}
		else
		{
			device.setStreamVolume(streamType, index, flags);
		}
	}
}
