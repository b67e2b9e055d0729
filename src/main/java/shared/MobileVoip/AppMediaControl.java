/*
 * Bridges media engine callbacks to the Android side. It starts and stops the microphone and
 * speaker through CMicSpeaker, and turns a numeric playout quality into localized text that it
 * broadcasts. The speaker-phone and mute flags live in one CAudioSettings object, shared by the
 * setters, the toggles and GetAudioSettings. SetDependencies and Start must run before the
 * callbacks, because mContext and mConnectivityControl stay unset until then. A flag raised by
 * IMediaAudioMethodSwitched makes later microphone starts resend the route request and speaker
 * state, and stopping clears it.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;
import android.content.Intent;

import com.zaldebex.com.R;
import com.zaldebex.com.VoipCommonApplication.CAudioSettings;

import java.util.ArrayList;

import shared.Media.CMicSpeaker;
import shared.Media.DeviceSpecific;

public class AppMediaControl implements MediaControl
{
	private Context mContext;
	private ConnectivityControl mConnectivityControl;
	/**
	 * Holds at most the ten latest strings. Its first entry is the stored last microphone
	 * measurement result, or an empty string when none is stored.
	 */
	LimitedArrayList mMeasurementResultList = new LimitedArrayList();
	private CAudioSettings m_cAudioSettings = new CAudioSettings();
    /**
     * Set by IMediaAudioMethodSwitched and cleared by IMediaStopMicrophoneAndSpeaker. While it is
     * true, each microphone start reapplies routing and speaker phone.
     */
    private boolean m_bMediaAudioMethodSwitched = false;

	/**
	 * The context argument is ignored; mContext is only assigned in Start.
	 */
	public AppMediaControl(Context context)
	{
	}

	public void SetDependencies(ConnectivityControl connectivityControl)
	{
		mConnectivityControl = connectivityControl;
	}

	public void Start(Context context)
	{
		mContext = context;
	}

	public void Stop()
	{
	}

	@Override
	public void IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating)
	{
		Debug.Trace(this,"IMediaStartMicrophone");
		// Passes mContext, so Start must have been called first or the context is null.
		CMicSpeaker.Instance().Start(iMicrophoneSampleRateHz,iSpeakerSampleRateHz,mContext);
        // After an audio method switch the routing and speaker phone settings are applied again
        if (m_bMediaAudioMethodSwitched)
        {
            Intent iIntent = new Intent ("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
            mContext.sendBroadcast(iIntent);            
            setSpeakerPhone(m_cAudioSettings.bSpeakerPhone);
        }
	}

	@Override
	public void IMediaStopMicrophoneAndSpeaker()
	{
		Debug.Trace(this,"IMediaStopMicrophone");
        CMicSpeaker.Instance().Stop();
        DeviceSpecific.Instance().restoreOldAudioManagerSettings();
        // Clearing the flag means a start after a normal stop skips the extra route request and
        // speaker reapply.
        m_bMediaAudioMethodSwitched = false;
	}

	@Override
	public void IMediaStreamPlayoutQuality(int iQuality)
	{
        Debug.Trace(this,"IMediaStreamPlayoutQuality - iQuality=%d", iQuality);
		String sNetworkQuality;
        String sCallQuality;
        // Values 0 to 4 map to poor, 5 and 6 to fair, 7 to 9 to good and 10 to excellent. Anything
        // else, such as -1 or 11, gives the unknown network text and an empty call text. For
        // example, 6 yields the fair texts for both.
        switch (iQuality)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            {
                sNetworkQuality = mContext.getResources().getString(R.string.AppMediaControl_NetworkQualityPoor);                

                // With poor quality, connection type 0 picks the text asking to switch to Wi-Fi.
                // Every other type gets the generic poor call text.
                switch (mConnectivityControl.GetInternetConnectionType())
                {
                    case 0:
                    	sCallQuality = mContext.getResources().getString(R.string.AppMediaControl_AskToSwitchToWifi);                
                    	break;
                    default:
                	    sCallQuality = mContext.getResources().getString(R.string.AppMediaControl_CallQualityPoor);
                    	break;
                 
                }
                
                break;
            }
            case 5:
            case 6:
            {
                sNetworkQuality = mContext.getResources().getString(R.string.AppMediaControl_NetworkQualityFair);                
                sCallQuality = mContext.getResources().getString(R.string.AppMediaControl_CallQualityFair);                
                break;
            }
            case 7:
            case 8:
            case 9:
            {
                sNetworkQuality = mContext.getResources().getString(R.string.AppMediaControl_NetworkQualityGood);                
                sCallQuality = mContext.getResources().getString(R.string.AppMediaControl_CallQualityGood);                
                break;
            }
            case 10:
            {
                sNetworkQuality = mContext.getResources().getString(R.string.AppMediaControl_NetworkQualityExcellent);                
                sCallQuality = mContext.getResources().getString(R.string.AppMediaControl_CallQualityExcellent);                
                break;
            }
            default:
            {
                sNetworkQuality = mContext.getResources().getString(R.string.AppMediaControl_NetworkQualityUnknown);                
                sCallQuality = "";
                break;
            }
        }

        // The raw number is sent along with both strings, so receivers can use either form.
        Intent iIntent = new Intent ("finerae.MobileVoip.BroadcastId.QUALITY");
        iIntent.putExtra("com.zaldebex.com.Value.NETWORK_QUALITY_STRING", sNetworkQuality);
        iIntent.putExtra("com.zaldebex.com.Value.CALL_QUALITY_STRING", sCallQuality);
        iIntent.putExtra("com.zaldebex.com.Value.QUALITY_INT", iQuality);
        mContext.sendBroadcast(iIntent);
	}

	@Override
	public void IMediaAudioMethodSwitched()
	{
		Debug.EnterFunction();
        try
		{
            // The flag is set before anything is applied, so later microphone starts repeat the
            // routing until a stop clears it.
            m_bMediaAudioMethodSwitched = true;
            setSpeakerPhone(m_cAudioSettings.bSpeakerPhone);
            Intent iIntent = new Intent ("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
            mContext.sendBroadcast(iIntent);
        }
        finally
        {
            Debug.ExitFunction();
        }
	}
	
    /**
     * Stores the flag before applying it, because ToggleSpeakerPhone reads the stored value to
     * decide the next state.
     */
    public void setSpeakerPhone(boolean bOn)
    {
    	m_cAudioSettings.bSpeakerPhone = bOn;
    	DeviceSpecific.Instance().getAudioManagerForSpeakerPhone(bOn);
    }  
	
	@Override
    public void ToggleSpeakerPhone()
	{
		setSpeakerPhone(!m_cAudioSettings.bSpeakerPhone);
	}
	
	/**
	 * Same pattern as speaker phone: ToggleMicrophoneMute flips the stored flag, so it must match
	 * what was sent to Media.
	 */
	public void setMicrophoneMute(boolean bMute)
	{
		m_cAudioSettings.bMicrophoneMuted = bMute;
		Media.getInstance().MuteMicrophone(bMute);
	}
	
	public void switchAudioMethod()
	{
   	 	// The lock is taken before the try and released in the finally block, so it is freed even
   	 	// if SwitchAudioMethod throws.
   	 	CLock.getInstance().myLock();
	   	Debug.EnterFunction();
	   	try
		{
		   Media.getInstance().SwitchAudioMethod();
		}
	   	finally
		{
	       Debug.ExitFunction();
	   	 	CLock.getInstance().myUnlock();
		}
	}
	
	@Override
    public void ToggleMicrophoneMute()
	{
       setMicrophoneMute(!m_cAudioSettings.bMicrophoneMuted);
	}
	
	@Override
    public CAudioSettings GetAudioSettings()
	{
	     // Returns the live settings object itself, so callers see later toggles and their writes
	     // change what the toggles flip.
	     return m_cAudioSettings;
	}
	
	private class LimitedArrayList extends ArrayList<String>
	{
		private static final long serialVersionUID = 1L;

		public LimitedArrayList()
		{
			super();
			// Runs while the outer field is initialized, during AppMediaControl construction, so
			// MobileApplication.instance and its configuration control must already exist by then.
			add(MobileApplication.instance.mConfigurationControl.GetGeneralSetting("LastMicrophoneMeasurementResult", ""));
		}
	
		@Override
		public boolean add(String e)
		{
			boolean bAdded;
			// Once ten entries exist, the oldest at index 0 is dropped before appending, keeping
			// the size at ten. The eleventh add, for example, removes the seeded first entry.
			if (this.size() < 10)
			{
				bAdded = super.add(e);
			} else
			{
				remove(0);
				bAdded = super.add(e);
			}
			return bAdded;
		}
	}

}
