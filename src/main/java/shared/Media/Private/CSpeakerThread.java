package shared.Media.Private;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import shared.Media.AudioController;

/**
 * Speaker thread
 *
 */
public class CSpeakerThread implements Runnable
{
	private ISpeakerThread			m_cItf;				//Callback interface
	private AudioTrack 				m_cAudioTrack;		//Audiotrack
	private int 					m_iSpeakerSampleRateHz;		//Sampling frequency
	private boolean 				m_bKeepRunning;		//Run while this flag is true
	private int						_iSampleCount;		//Total number of samples played
	private String					m_Tag;

    /**
     * Constructor CSpeakerThread
     * @param context Context
     * @param itf Interface CSpeakerThread_
     */
	public CSpeakerThread( int iSampleingFreqHz, Context context, ISpeakerThread itf )
	{
		//Store interface pointer
		m_iSpeakerSampleRateHz = iSampleingFreqHz;
		m_cItf = itf;

		//Keep stream running flag (cancel if false)
		m_bKeepRunning = true;
		//Reset sample count
        _iSampleCount = 0;
        m_Tag = "media_player";
	}

	public void Stop()
	{
		//Stop audiotrack and thread
		m_bKeepRunning = false;
		Log.i( m_Tag, "STOP AudioTrack (SPEAKER)" );

		if( m_cAudioTrack != null )
		{
            Thread t = new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if( m_cAudioTrack != null )
                        {
                            Log.i( m_Tag, "Stop - Flushing" );
                            // Flushing before stop discards queued audio instead of letting it
                            // play out. The release runs off the caller's thread, and the
                            // reference is cleared under CLock.
                            m_cAudioTrack.flush();
                            m_cAudioTrack.stop();

                            Log.i( m_Tag, "Stop - Waiting" );
                            while( m_cAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING )
                            {
                                SystemClock.sleep( 5 );
                            }

                            Log.i( m_Tag, "Stop - Releasing" );
                            m_cAudioTrack.release();

                            CLock.getInstance().myLock();
                            m_cAudioTrack = null;
                            CLock.getInstance().myUnlock();

                            Log.i( m_Tag, "Stop - Stopped" );
                        }
                    }
                    catch(Throwable t)
                    {
                        Log.wtf(m_Tag, "Exception while stopping player: " + t.toString());
                    }
                }
            } );
            t.start();
		}
	}

    public void Cancel()
    {
        m_bKeepRunning = false;
        // Clearing the callback stops run from reporting ISpeakerThread_Stopped. Stop keeps the
        // callback.
        m_cItf = null;
    }

	//Thread routine
	@Override
	public void run()
	{
		boolean bError=true;
		// bError starts true, so anything thrown before Speaker returns is reported as an error.
		m_Tag = "media_player [" + Thread.currentThread().getId() + "] ";
        try
        {
        	bError = Speaker();
        }
        catch(Throwable t)
        {
            Log.e(m_Tag, "Exception occured in Speaker thread: " + t.toString());
            bError = true;
        }

        CLock.getInstance().myLock();
        if( m_cItf != null )
        	m_cItf.ISpeakerThread_Stopped( bError );
        CLock.getInstance().myUnlock();
	}

	private boolean Speaker()
	{
        //Raise thread priority to urgent audio
	    android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_URGENT_AUDIO );

	    //Sampling frequency
        int iFsHz;
        iFsHz = m_iSpeakerSampleRateHz;

		//Obtain buffer size 
		int iBufSize = AudioTrack.getMinBufferSize( iFsHz, 
													AudioFormat.CHANNEL_OUT_MONO, 
													AudioFormat.ENCODING_PCM_16BIT );

		//Only start audiotrack if buffer size big enough
		boolean bSpeakerError = false;//Speaker error flag
		final int MINBUFFERSIZE = 40*8;
		// Below 320 bytes no track is created and the thread reports an error.
		if( iBufSize < MINBUFFERSIZE )
		{
			bSpeakerError = true;
			Log.w(m_Tag, "Buffer size too small");
		}
		else
		{
			// getMinBufferSize returns bytes, and 16-bit mono has two bytes per sample, so this is
			// a sample count. The AudioTrack constructor gets it doubled back to bytes.
			iBufSize = iBufSize >> 1;

			//Nr of shorts per frame
			final int iSamplesPerFrame = iFsHz / 50;

			//Round buffersize to number of Audioframes (add some extra space if too small!!!)
			iBufSize = ( ( iBufSize + iSamplesPerFrame ) / iSamplesPerFrame ) * iSamplesPerFrame;
			
			//Buffersize must be at least 120ms for playback reader so check
			final int MINBUFFERSIZEMS = 120;
			// Floor of 120 ms. At 8000 Hz this is 960 samples (1920 bytes).
			int bMinBufferSize = ( iFsHz * MINBUFFERSIZEMS ) / 1000;
			if( iBufSize < bMinBufferSize )				
				iBufSize = bMinBufferSize;


            Log.i(m_Tag, "<<+++ Speakerbuffersize @" + iFsHz + " Hz = " + iBufSize + " bytes " + ((iBufSize*1000)/iFsHz) + " ms +++>>");

			//Try to initialize device
			m_cAudioTrack = new AudioTrack( AudioManager.STREAM_VOICE_CALL
					                      , iFsHz
					                      , AudioFormat.CHANNEL_OUT_MONO
					                      , AudioFormat.ENCODING_PCM_16BIT
					                      , iBufSize << 1
					                      , AudioTrack.MODE_STREAM );

			//Check if AudioTrack object created for VOICE_CALL
			if( m_cAudioTrack != null && m_cAudioTrack.getState() != AudioTrack.STATE_INITIALIZED )
			{
				m_cAudioTrack.release();
				Log.w(m_Tag,"Could not initialize player hardware");
				//Fall back to STREAM_MUSIC
				m_cAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC
												, iFsHz
												, AudioFormat.CHANNEL_OUT_MONO
												, AudioFormat.ENCODING_PCM_16BIT
												, iBufSize << 1
												, AudioTrack.MODE_STREAM );
				if( m_cAudioTrack != null && m_cAudioTrack.getState() !=  AudioTrack.STATE_INITIALIZED )
				{
					Log.wtf(m_Tag,"Could not initialize player hardware");
					m_cAudioTrack.release();
					bSpeakerError = true;
					// Returns true straight away. run passes it on as bError.
					return( bSpeakerError );
				}
				else
				{
					//Request audio focus "within phone"
                    AudioController.Instance().requestAudioFocus(m_cAudioTrack.getStreamType());						
				}
			}
			else
			{				
				//Request audio focus "within phone"
				AudioController.Instance().requestAudioFocus(m_cAudioTrack.getStreamType());
			}

            try
            {
                //Start audiotrack
	            if( m_cAudioTrack != null )
	            {
	                m_cAudioTrack.setStereoVolume( 1f, 1f );
	                m_cAudioTrack.play();
	            }
            }
            catch(IllegalStateException e)
			{
                if( m_cAudioTrack != null )
	                m_cAudioTrack.release();
				Log.wtf(m_Tag,"Could not initialize player hardware");
				bSpeakerError = true;
				return( bSpeakerError );
			}

			//Collect garbage before startup
			System.gc();
            //Allocate Audioframe buffer
            short asSamples[] = new short[iSamplesPerFrame];

            int iWritten;//Samples written

            int iPrevPlay = 0;//Previous play prosition
            int iPlayPos = 0;//Play prosition
            long i64SamplesWritten = 0;//Number of samples written
            long i64SamplesPlayed = 0;//Number of sample played
            int iFramesToFetch = 0;//Number of frames to fetch from Audio storage

            final int iMinimumFrameReady = 5;//Minimum number of frame to remain buffered when retrieving new frames
            final int iMaximumFrameReady = 5+2;//Above this many buffered frames an extra frame period is waited

            int iFrameDelta;

            long time_now=0;
            long next_tx_delay=0;
            long last_tx_time=0;
            final int sync_adj=0;

            final int frame_period= 20;

            //Prefetch the minimum number of frames
            CLock.getInstance().myLock();
            // CLock is held across all five prefetch calls.
            for( int i=0; i<iMinimumFrameReady; i++ )
            {
                if( m_bKeepRunning )
                    Media.getInstance().GetSamplesForPlayer( iSamplesPerFrame, asSamples );
            }
            CLock.getInstance().myUnlock();

            //Play audioframe by audioframe
            while( m_bKeepRunning )
	        {
				//Fetch next frame
				CLock.getInstance().myLock();
				if( m_bKeepRunning )
					Media.getInstance().GetSamplesForPlayer( iSamplesPerFrame, asSamples );
				CLock.getInstance().myUnlock();

                iWritten = 0;
                if(m_cAudioTrack != null && m_bKeepRunning)
                {
                    iWritten = m_cAudioTrack.write( asSamples, 0, iSamplesPerFrame );
                }

                //Everything fine, no error?
				if( iWritten == iSamplesPerFrame)
                {
                    if( iWritten > 0)
                        i64SamplesWritten+= iWritten;

                    // Pace writes to one frame per frame period
                    time_now = System.currentTimeMillis();
                    next_tx_delay = frame_period - (time_now - last_tx_time);
                    last_tx_time = time_now;
                    if ( next_tx_delay > 0 )
                    {
                        try
                        {
                            Thread.sleep( next_tx_delay );
                        } catch( InterruptedException e )
                        {
                        }
                        // sync_adj is 0 here, so the speaker keeps exact 20 ms periods, unlike the
                        // microphone's 2 ms lead.
                        last_tx_time += next_tx_delay - sync_adj;
                    }

                    iPlayPos = iPrevPlay;
                    if(m_cAudioTrack != null && m_bKeepRunning)
                    {
                        iPlayPos = m_cAudioTrack.getPlaybackHeadPosition();
                    }


                    // The head position counts frames, which equal samples for mono. If it has not
                    // moved, nothing has been played since the last check, so the buffer check is
                    // skipped.
                    if( iPlayPos == iPrevPlay ) //Has play position changed since last check?
                    {
                        //Nothing to do since no update
                    }
                    else
                    {
                        //Frames played since last check
                        if( iPrevPlay > 0 )
                            iFrameDelta = ( ( iPlayPos - iPrevPlay ) / iSamplesPerFrame ) +1;

                        // lBufSize is samples written minus samples played, which is what is still
                        // queued in the track.
                        i64SamplesPlayed += ( iPlayPos - iPrevPlay );
                        iPrevPlay = iPlayPos;
                        //Check number of frames in play buffer
                        long lBufSize = i64SamplesWritten - i64SamplesPlayed;
                        //If enough frames ready then continue playback and test again later
                        if( lBufSize / iSamplesPerFrame < iMinimumFrameReady )
                        {
                            //Calculate number of buffer needed to fill
                            iFramesToFetch = iMinimumFrameReady - (int)( lBufSize / iSamplesPerFrame );
                            //Now fetch frame to buffer before continuing playback

                            if (m_bKeepRunning)
                            {
                                //Inform media object that playback buffer played empty
                                if (lBufSize == 0)
                                {
                                    CLock.getInstance().myLock();
                                    Log.w(m_Tag, "<* Speaker played empty detected *>" + ((float) lBufSize / iSamplesPerFrame) + " frames ahead PlayPos =" + iPlayPos);
                                    Media.getInstance().SpeakerBufferPlayedEmptyDetected();
                                    CLock.getInstance().myUnlock();
                                }

                                for (int i = 0; i < iFramesToFetch; i++)
                                {
                                    CLock.getInstance().myLock();
                                    Media.getInstance().GetSamplesForPlayer( iSamplesPerFrame, asSamples );
                                    CLock.getInstance().myUnlock();

                                    iWritten = 0;
                                    if( m_cAudioTrack != null && m_bKeepRunning )
                                        iWritten = m_cAudioTrack.write( asSamples, 0, iSamplesPerFrame );

                                    if ( iWritten == iSamplesPerFrame )
                                    {
                                        if( iWritten > 0)
                                            i64SamplesWritten+= iWritten;
                                    }
                                    else
                                    {
                                        if (iWritten == AudioTrack.ERROR_INVALID_OPERATION)
                                            Log.w(m_Tag,"AudioTrack.write -> FAILED: ERROR_INVALID_OPERATION!! (" + iWritten + ')');
                                        else if (iWritten == AudioTrack.ERROR_BAD_VALUE)
                                            Log.w(m_Tag,"AudioTrack.write -> FAILED: ERROR_BAD_VALUE!! (" + iWritten + ')');
                                        else
                                            Log.w(m_Tag,"AudioTrack.write -> FAILED: written bytes: " + iWritten);
                                        // A failed catch-up write abandons the remaining catch-up
                                        // frames, but the playback loop goes on.
                                        break;//Loop
                                    }
                                }
                            }
                        }

		                // Buffer too full: wait an extra frame period
		                if (lBufSize > iSamplesPerFrame * iMaximumFrameReady && m_bKeepRunning)
		                {
		                    time_now = System.currentTimeMillis();
		                    // this is the intended period for player sync
		                    next_tx_delay = 20 - (time_now - last_tx_time);//Force 20ms timing here
		                    last_tx_time = time_now;
		                    if (next_tx_delay > 0)
		                    {
		                        try
								{
		                            Thread.sleep( next_tx_delay );
		                        } 
								catch( InterruptedException e )
								{
		                        }
		                        last_tx_time +=next_tx_delay - sync_adj;
		                    }
		                }
                    }
                }
                else
                {
                    if (iWritten == AudioTrack.ERROR_INVALID_OPERATION)
                        Log.w(m_Tag,"AudioTrack.write -> FAILED: ERROR_INVALID_OPERATION!! (" + iWritten + ')');
                    else if (iWritten == AudioTrack.ERROR_BAD_VALUE)
                        Log.w(m_Tag,"AudioTrack.write -> FAILED: ERROR_BAD_VALUE!! (" + iWritten + ')');
                    else
                        Log.w(m_Tag,"AudioTrack.write -> FAILED: written bytes: " + iWritten);
                    break;//Loop
                }
            }
		}

		return( bSpeakerError );
	}

}
