/*
 * Runs the microphone and speaker worker threads as two independent state machines, each moving
 * between idle, running, stopping and stopping-then-starting. Start and Stop only change state and
 * launch or signal threads. The threads report back through IMicThread_Stopped and
 * ISpeakerThread_Stopped, which finish the transition and launch a replacement if a Start arrived
 * while stopping. When both sides have stopped, the native media layer is told under CLock.
 */
package shared.Media;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;

import shared.Media.Private.CMicThread;
import shared.Media.Private.CSpeakerThread;
import shared.Media.Private.IMicThread;
import shared.Media.Private.ISpeakerThread;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.UserControl;

/*
 * Used to control the Speaker and microphone thread (and be able to control them separately)
 */
public class CMicSpeaker implements IMicThread, ISpeakerThread
{
	private static CMicSpeaker m_cInstance = null;
	/**
	 * Both flags start true; whichever stopped callback finds the other side already stopped is
	 * the one that notifies Media.
	 */
	private boolean	 m_bPlayerStopped = true;
	private boolean  m_bRecorderStopped = true;
	
	// the java threads we are interested in.
	CMicThread m_cMicThread;
	CSpeakerThread m_cSpeakerThread;
	/**
	 * stateStoppingStarting means a Start arrived while the old thread was still stopping; the new
	 * thread is launched once the old one reports stopped.
	 */
	enum EMyState
	{
		stateIdle,
		stateRunning,
		stateStopping,
		stateStoppingStarting
	}; 
	EMyState m_eMyMicState = EMyState.stateIdle;
	EMyState m_eMySpkState = EMyState.stateIdle;
	/**
	 * Sample rates and context kept for a deferred restart launched from the stopped callbacks.
	 */
	int m_iMicSampleRateHz;
	int m_iSpkSampleRateHz;
	Context m_cContext = null;


	private CMicSpeaker()
	{
	}

	/*
	 * Returns the Singleton instance, creating it on first use.
	 */
	public static CMicSpeaker Instance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new CMicSpeaker();
		}

		return m_cInstance;
	}
	
	/*
	 * Starts the threads.
	 */
	public void Start(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, Context cContext)
	{
		// Idle starts a new thread at once, while stopping defers the start by saving its
		// parameters. Running or an already pending restart ignores the call, so a running thread
		// keeps its old sample rate.
		switch (m_eMyMicState)
		{
			case stateIdle:
			{
				m_cMicThread = new CMicThread(iMicrophoneSampleRateHz, cContext, this);
				Thread cThread = new Thread(m_cMicThread);
				cThread.start();
				m_eMyMicState = EMyState.stateRunning;
				m_bRecorderStopped = false;
			}
		    break;
			case stateStopping:
			{
				m_iMicSampleRateHz = iMicrophoneSampleRateHz;
				m_cContext = cContext;
				m_eMyMicState = EMyState.stateStoppingStarting;
			}
		    break;
			default:
		        break;
		}
		
		switch (m_eMySpkState)
		{
			case stateIdle:
			{
				m_cSpeakerThread = new CSpeakerThread(iSpeakerSampleRateHz, cContext, this);
				Thread cThread = new Thread(m_cSpeakerThread);
				cThread.start();
				m_eMySpkState = EMyState.stateRunning;	
				m_bPlayerStopped = false;
			}
		    break;
			case stateStopping:
			{
				m_iSpkSampleRateHz = iSpeakerSampleRateHz;
				m_eMySpkState = EMyState.stateStoppingStarting;	
			}
		    break;
			default:
		        break;
		}
	}

	/*
	 * Stops the threads.
	 */
	public void Stop()
	{
		// A running thread is told to stop. A pending restart is cancelled by falling back to
		// stopping, so the old thread's callback then leaves that side idle.
		switch (m_eMyMicState)
		{
			case stateRunning:
				m_cMicThread.Stop();
				m_eMyMicState = EMyState.stateStopping;
	            break;
			case stateStoppingStarting:
				m_eMyMicState = EMyState.stateStopping;
	            break;
			default:
	            break;
		}
		
		switch (m_eMySpkState)
		{
			case stateRunning:
				m_cSpeakerThread.Stop();
				m_eMySpkState = EMyState.stateStopping;
	            break;
			case stateStoppingStarting:
				m_eMySpkState = EMyState.stateStopping;
	            break;
			default:
	            break;
		}
	}	
	
	/*
	 * Called when the microphone thread has stopped.
	 */
	@Override
	public void IMicThread_Stopped()
	{
		// The flag is set before the check, so if the speaker already stopped, Media hears of it
		// now, even when a restart follows below.
		m_bRecorderStopped = true;
		if (m_bPlayerStopped)
		{
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try {
				Media.getInstance().JavaAudioStopped();
			} 
			finally 
			{
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}

		switch (m_eMyMicState)
		{
			case stateRunning:
				m_eMyMicState = EMyState.stateIdle;
	            break;
			case stateStopping:
				m_eMyMicState = EMyState.stateIdle;
	            break;
			// Example: Start, Stop, then Start again before the old thread ends moves running to
			// stopping to stoppingStarting. This callback then launches a new thread with the
			// second Start's rate.
			case stateStoppingStarting:
			{
				m_bRecorderStopped = false;
				m_cMicThread = new CMicThread(m_iMicSampleRateHz, m_cContext, this);
				Thread cThread = new Thread(m_cMicThread);
				cThread.start();
				m_eMyMicState = EMyState.stateRunning;				
			}
	            break;
			default:
	            break;
		}			
	}

	@Override
	public void ISpeakerThread_Stopped(boolean errorOccured)
	{
		m_bPlayerStopped = true;
		if (m_bRecorderStopped)
		{
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try {
				Media.getInstance().JavaAudioStopped();
			} 
			finally 
			{
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}
		
		switch (m_eMySpkState)
		{
			case stateRunning:
				// Running here means the thread ended without Stop being called; only then is an
				// error shown to the user.
				if (errorOccured)
					speakerErrorOccuredWhileRunning();
				m_eMySpkState = EMyState.stateIdle;
	        	break;
			case stateStopping:
				m_eMySpkState = EMyState.stateIdle;
	            break;
			case stateStoppingStarting:
			{
				m_bPlayerStopped = false;
				m_cSpeakerThread = new CSpeakerThread(m_iSpkSampleRateHz, m_cContext, this);
				Thread cThread = new Thread(m_cSpeakerThread);
				cThread.start();
				m_eMySpkState = EMyState.stateRunning;
			}
				break;
			default:
				break;			
		}	
	}

	private void speakerErrorOccuredWhileRunning()
	{
		
		MobileApplication.instance.mUserControl.ShowAlertDialog(
				"Audio failure",
				"Failed to initialize audiotrack. You can not hear the other party.",
				new UserControl.Alert.Button("Ok", null),
				null);
	}
}
