/*
 * Plays call-progress sounds: the incoming ringtone, optionally with vibration, plus tones from a
 * lazily created ToneGenerator on the voice-call stream. A runnable re-posts itself every 500 ms
 * and restarts the ringtone whenever it has ended, until StopIncomingRingtone removes it. Timed
 * busy, end and error tones go through startTone, which keeps one current tone under mToneSync and
 * schedules its automatic stop.
 */
package shared.MobileVoip;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import shared.Media.AudioController;

public class AppToneControl implements ToneControl
{
	private ToneGenerator mToneGenerator = null;
	/**
	 * A Handler built without a looper binds to the creating thread's looper, so this object must
	 * be constructed on a thread that has one.
	 */
	private Handler mToneHandler = new Handler();
	private Object mToneSync = new Object();
	private Tone mCurrentTone = null;
	private Context mContext;
	private Ringtone mRingtone = null;
	private Vibrator mVibrator = null;

	private Handler mLoopHandler = new Handler();

	private final Runnable mRingtoneLoper = new Runnable()
	{
		@Override
		public void run()
		{
			if (mRingtone != null)
			{
				if (!mRingtone.isPlaying())
				{
					mRingtone.play();
				}
				mLoopHandler.postDelayed(mRingtoneLoper, 500);
			}
		}
	};

	public AppToneControl(Context context)
	{
		mContext = context;
		InitToneGenerator();
	}

	/**
	 * Returns false when construction throws, so callers skip the tone. The generator stays null
	 * then, so the next call tries to create it again.
	 */
	private boolean InitToneGenerator()
	{
		boolean bInitialized = true;
		if (mToneGenerator == null)
		{
			try
			{
				mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
			} catch (Exception e)
			{
				bInitialized = false;
			}
		}
		return bInitialized;
	}

	@Override
	public void StartIncomingRingtone()
	{
		
		AudioController.Instance().setAudioManagerForRinging(mContext);
		
		AudioManager cAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int iRingerMode = cAudioManager.getRingerMode();
		// Vibrates in vibrate mode, or in normal mode when the ringer vibrate setting is on.
		// Silent mode never vibrates.
		if ((iRingerMode == AudioManager.RINGER_MODE_VIBRATE) || (iRingerMode == AudioManager.RINGER_MODE_NORMAL
				&& (cAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON)))
		{
			mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			if (mVibrator != null)
			{
				long[] pattern =
				{ 500, 800, 400 };
				// The pattern is off 500 ms, on 800 ms, off 400 ms. Repeat index 1 keeps cycling
				// the 800 ms vibration and 400 ms pause until cancel.
				mVibrator.vibrate(pattern, 1);
			}
		}
		// The ringtone is created once and reused on later rings.
		if (mRingtone == null)
		{
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			if (alert != null)
			{
				mRingtone = RingtoneManager.getRingtone(mContext, alert);
			}
		}
		if (mRingtone != null)
		{
			if (!mRingtone.isPlaying())
			{
				mRingtone.play();
			}
			mLoopHandler.postDelayed(mRingtoneLoper, 500);
		}
	}

	@Override
	public void StopIncomingRingtone()
	{
		if (mRingtone != null)
		{
			// The loop callback is removed first, so it cannot restart the ringtone after it is
			// stopped.
			mLoopHandler.removeCallbacks(mRingtoneLoper);
			if (mRingtone.isPlaying())
			{
				mRingtone.stop();
			}
		}
		if (mVibrator != null)
		{
			mVibrator.cancel();
		}
		
		AudioController.Instance().resetAudioManagerForRinging(mContext);
		
	}

	@Override
	public void StartOutgoingRingingTone()
	{
		if (InitToneGenerator())
		{
			// This tone has no scheduled stop; it plays until StopOutgoingRingingTone.
			mToneGenerator.startTone(35);
		}
	}

	@Override
	public void StopOutgoingRingingTone()
	{
		if (InitToneGenerator())
		{
			mToneGenerator.stopTone();
		}
	}

	@Override
	public void StartBusyTone()
	{
		startTone(40, 3000);
	}

	@Override
	public void StopBusyTone()
	{
		if (InitToneGenerator())
		{
			mToneGenerator.stopTone();
		}
	}

	@Override
	public void StartEndTone()
	{
		startTone(32, 2000);
	}

	@Override
	public void StopEndTone()
	{
		if (InitToneGenerator())
		{
			mToneGenerator.stopTone();
		}
	}

	@Override
	public void StartErrorTone()
	{
		startTone(21, 2000);
	}

	@Override
	public void StopErrorTone()
	{
		if (InitToneGenerator())
		{
			mToneGenerator.stopTone();
		}
	}

	private void startTone(int id, int duration)
	{
		synchronized (mToneSync)
		{
			// When a tone replaces another, the old one is marked inactive so its pending stop
			// runnable will not cut off the new tone.
			if (mCurrentTone != null)
			{
				if (InitToneGenerator())
				{
					mToneGenerator.stopTone();
				}
				mCurrentTone.active = false;
				mCurrentTone = null;
			}
			final Tone newTone = new Tone(id, duration);
			if (InitToneGenerator())
			{
				mToneGenerator.startTone(newTone.toneId);
			}

			// Example: a busy tone is scheduled to stop at 3000 ms, and an end tone starts 1000 ms
			// later. At 3000 ms the busy runnable sees active as false and does nothing, while the
			// end tone stops at its own 2000 ms.
			mToneHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (mToneSync)
					{
						if (newTone.active)
						{
							stopTone();
						}
					}
				}
			}, newTone.toneDuration);
			mCurrentTone = newTone;
		}
	}

	private void stopTone()
	{
		synchronized (mToneSync)
		{
			if (InitToneGenerator())
			{
				mToneGenerator.stopTone();
			}
			mCurrentTone = null;
		}
	}

	private class Tone
	{
		public int toneId;
		public int toneDuration;
		public boolean active;

		public Tone(int id, int duration)
		{
			this.toneId = id;
			this.toneDuration = duration;
			active = true;
		}
	}

}
