/*
 * Captures 16-bit mono microphone audio on its own thread in 20 ms frames and passes each frame to
 * Media.getInstance().MicrophoneData while holding CLock. run() sets a per-thread log tag, then
 * runs the capture loop in Mic() until m_bKeepRunning turns false, then reports the end through
 * the IMicThread callback. Stop() clears the flag and stops and releases the AudioRecord on a
 * separate thread. Cancel() clears the flag and drops the callback, so no end notice is sent. The
 * flag and m_cAudioRecord are shared between the capture thread and the callers of these two
 * methods.
 */
package shared.Media.Private;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import shared.Media.DeviceSpecific;

public class CMicThread implements Runnable
{
	AudioRecord 		m_cAudioRecord;			//AudioRecord object
	IMicThread			m_cItf;					//Callback interface
	int 				m_iMicrophoneSampleRateHz;			//Sampling frequency
	Context				m_cContext;				//Context
	/**
	 * Read by the capture loop and cleared by Stop or Cancel from another thread.
	 */
	boolean 			m_bKeepRunning;			//Run while this flag is true
	String 								m_Tag;

    /**
     * 
     * @param context Context
     * @param itf Interface CMicThread_
     */
	public CMicThread( int iSamplingFreqHz, Context context, IMicThread itf )
	{
		//Store callback interface
		m_cItf = itf;
		m_iMicrophoneSampleRateHz = iSamplingFreqHz;

		//Store reference to context
		m_cContext = context;
		//Keep stream running flag (cancel if false)
		m_bKeepRunning = true;
		m_Tag ="media_recorder";
	}

	public void Stop()
	{
		//Stop audiotrack and thread
		m_bKeepRunning = false;
		Log.i(m_Tag,"STOP AudioRecord (MICROPHONE)");

		if( m_cAudioRecord != null )
		{
            // The stop, the wait and the release run on a new thread, so Stop returns at once
            // while the capture loop may still be inside read.
            Thread t = new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if( m_cAudioRecord != null )
                        {
                            m_cAudioRecord.stop();

                            Log.i( m_Tag, "Stop - Waiting" );
                            // Polls every 5 ms until the recorder no longer reports
                            // RECORDSTATE_RECORDING, and only then releases it.
                            while( m_cAudioRecord.getRecordingState()
                                    == AudioRecord.RECORDSTATE_RECORDING )
                            {
                                SystemClock.sleep( 5 );
                            }

                            Log.i( m_Tag, "Stop - Releasing" );
                            m_cAudioRecord.release();

                            // The field is cleared under CLock, the same lock that guards the
                            // Media calls and the end callback.
                            CLock.getInstance().myLock();
                            m_cAudioRecord = null;
                            CLock.getInstance().myUnlock();

                            Log.i( m_Tag, "Stop - Stopped" );
                        }
                    }
                    catch(Throwable t)
                    {
                        Log.wtf( m_Tag,"Exception while stopping player: " + t.toString() );
                    }
                }
            } );
            t.start();
		}
	}

    public void Cancel()
    {
        m_bKeepRunning = false;
        // With the callback gone, run() skips IMicThread_Stopped once the loop ends.
        m_cItf = null;
    }

	@Override
	public void run()
	{
	    // The thread id in the tag tells log lines of successive capture threads apart.
	    m_Tag = "media_recorder [" + Thread.currentThread().getId() + "] ";
		Mic();
        
        // Reached whether Mic ended by the flag, by an initialization failure or by a caught
        // exception.
        CLock.getInstance().myLock();
        if( m_cItf != null )
            m_cItf.IMicThread_Stopped();
        CLock.getInstance().myUnlock();
	}

	private void Mic()
	{
        //Raise thread priority to urgent audio
        android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_URGENT_AUDIO );

        //Sampling frequency
        int iFsHz;
        // A frame is 20 ms of audio, so 8000 Hz gives 160 samples and 16000 Hz gives 320.
        iFsHz = m_iMicrophoneSampleRateHz;
        //Samples per Audioframe
        final int iSamplesPerFrame = iFsHz / 50;
		
	    //Obtain buffer size 
	    int iBufSize = android.media.AudioRecord.getMinBufferSize( iFsHz, 
	        																	 AudioFormat.CHANNEL_IN_MONO,
	        		                                                             AudioFormat.ENCODING_PCM_16BIT );

	    //Use a larger buffer if the minimum buffer size is too small
	    int iMinimumPlaybackBufferSize;
	    iMinimumPlaybackBufferSize = 4096;
	    // A minimum below 4096 bytes is replaced by 6144, and the recorder gets twice that (12288
	    // bytes).
	    if( iBufSize < iMinimumPlaybackBufferSize )
	    	iBufSize = 6144;
	    Log.i(m_Tag, "Mic buffersize = " + iBufSize);

	    // On API 11 and later, echo mode 1 selects the VOICE_COMMUNICATION source; every other
	    // case records from MIC.
	    int echoMode = DeviceSpecific.Instance().getEchoCancellerMode();
	    int audioSource = MediaRecorder.AudioSource.MIC;  //2.3 device by default
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) //3.0
		{
	        if(echoMode == 1)
	        {
	            Log.i(m_Tag, "Using VOICE_COMMUNICATION recording source");
	            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	        }
	        else
	            Log.i(m_Tag, "Using MIC recording source");
		}
	    else //Gingerbread
	        Log.i(m_Tag, "Using MIC recording source");
		//Try to initialize device
	    m_cAudioRecord = new android.media.AudioRecord( audioSource
                , iFsHz
	    												 , AudioFormat.CHANNEL_IN_MONO
	    												 , AudioFormat.ENCODING_PCM_16BIT
	    												 , iBufSize << 1 );
		
		try
		{
            //Allocate Audioframe buffer
            final short[] asSamples = new short[iSamplesPerFrame];
            //Samples read
            int iActualRead = 0;

		    //Check if AudioRecord object created
            if( m_cAudioRecord != null && m_cAudioRecord.getState() != AudioRecord.STATE_INITIALIZED )
            {
                // The recorder is released and no frame is read; run() still reports the stop.
                Log.e(m_Tag, "Could not start recording due to an initialization error");
                m_cAudioRecord.release();
            }
            else
            {
                //Start audiotrack
                if( m_cAudioRecord != null )
                    m_cAudioRecord.startRecording();

                long next_tx_delay = 0;

                // initialize mic timings
                long last_tx_time = 0;
                // Subtracted from each computed wake time, so the next wait is about 2 ms shorter.
                final int sync_adj = 2;

                // Initialize timing parameters of data transmission
                final int frame_period = 20; //Data rate 20ms = 50Hz

                // It starts false, so the warm-up branch below is skipped and pacing applies from
                // the first frame.
                boolean  bStarting = false;
                int micFrameCount = 0;
                while( m_bKeepRunning )
                {
                    // this is the transmission regulator
                    if (!bStarting)
                    {
                        long time_now = System.currentTimeMillis();
                        // Example: if the previous pass was 15 ms ago, the delay is 5 ms; after
                        // sleeping, last_tx_time becomes now + 5 - 2. On the first pass
                        // last_tx_time is 0, so the delay is negative and no sleep happens.
                        next_tx_delay = frame_period - (time_now - last_tx_time);
                        last_tx_time = time_now;
                        if (next_tx_delay > 0)
                        {
                            try
                            {
                                Thread.sleep( next_tx_delay );
                            } catch( InterruptedException e )
                            {
                            }
                            last_tx_time += next_tx_delay - sync_adj;
                        }
                    }
                    else if( ++micFrameCount > 20 )
                    {
                        Log.i(m_Tag, "Now scheduling micframes");
                        bStarting = false;
                    }

                    // read data from Mic'
                    if( m_cAudioRecord != null && m_bKeepRunning )
                        iActualRead = m_cAudioRecord.read( asSamples, 0, iSamplesPerFrame);

                    // Only a positive count is passed on, because read returns negative error
                    // codes.
                    if ( iActualRead > 0 )
                    {
                        CLock.getInstance().myLock();
                        // The flag is checked again under the lock, so no data is delivered after
                        // Stop or Cancel cleared it.
                        if( m_bKeepRunning )
                            Media.getInstance().MicrophoneData( asSamples, iActualRead );
                        CLock.getInstance().myUnlock();
                    }
                }
            }
        }
		catch( Throwable t )
		{
            // Errors are only logged; run() still goes on to the stop notification.
            Log.e(m_Tag, t.toString());
		}
	}
}
