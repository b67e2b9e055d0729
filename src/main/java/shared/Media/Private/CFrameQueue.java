package shared.Media.Private;

/**
 * Simple Audioframe queue
 *
 */

public class CFrameQueue
{
    private int             _iMaxSize;              //Maximum number of frames stored
    private int             _iSamplesPerFrame;      //Number of sampels per frame
    private short[]			_queue;                 //Queue
    private int             _iReadPtr;              //Read position in queue
    private int             _iWritePtr;             //Write position in queue
    /**
     * Needed because the read and write positions are equal both when the queue is empty and when
     * it is full.
     */
    private int             _iNrOfFramesInQueue;    //Current number of frames in queue
    private int             _iUnderRunCount;        //Number of underrun

    /**
     * @param iSamplesPerFrame Number of samples per frame
     * @param iMaxFramesToStore  Maximum number of frames to store
     */
    public CFrameQueue( int iSamplesPerFrame, int iMaxFramesToStore )
    {
        _iMaxSize = iMaxFramesToStore;
        _iSamplesPerFrame = iSamplesPerFrame;
        // Storage is one flat ring of MaxSize frames of SamplesPerFrame shorts each, so 10 frames
        // of 160 samples take 1600 shorts. Positions only ever move by whole frames, which is why
        // the wrap checks compare with == and not >=.
        _queue = new short[ _iMaxSize * _iSamplesPerFrame ];
        _iReadPtr = 0;
        _iWritePtr = 0;
        _iNrOfFramesInQueue = 0;
        _iUnderRunCount = 0;
    }

    public int GetNrOfFramesInQueue()
    {
        synchronized( this )
        {
            int iResult;
            iResult = _iNrOfFramesInQueue;
            return( iResult );
        }
    }

    public int GetUnderRunCount()
    {
        synchronized( this )
        {
            int iResult;
            iResult = _iUnderRunCount;
            // Reading also resets the counter, so each call returns the underruns since the
            // previous call.
            _iUnderRunCount = 0;
            return( iResult );
        }
    }

    /**
     * Store frame in queue
     * @param FrameToStore    Audioframe to store in the queue
     * @return                True if write succes, false otherwise
     */
    public boolean Write( short FrameToStore[] )
    {
        //No result (failed)
        boolean bResult;
        bResult = false;

        synchronized( this )
        {
            //Is the queue full?
            if( _iNrOfFramesInQueue < _iMaxSize )
            {
                //Store frame to queue
                System.arraycopy( FrameToStore, 0, _queue, _iWritePtr, _iSamplesPerFrame );
                //Point to next position
                _iWritePtr = _iWritePtr + _iSamplesPerFrame;
                //Wrap arround?
                if( _iWritePtr == ( _iMaxSize * _iSamplesPerFrame ) )
                {
                    _iWritePtr = 0;
                }
                //Increase number of frames in queue
                _iNrOfFramesInQueue += 1;
                //Write successfull
                bResult = true;
            }
            return( bResult );
        }
    }

    /**
     * Retrieve audioframe
     * @param FrameToRetrieve	Buffer to retrieve frame
     * @return                  True if read succes, false otherwise
     */
    public boolean Read( short FrameToRetrieve[] )
    {
        //No result (failed)
        boolean bResult;
        bResult = false;

        synchronized( this )
        {
            //Is there data in queue?
            if( _iNrOfFramesInQueue == 0 )
            {
                //Increase underrun count
                _iUnderRunCount += 1;
            }
            else
            {
                //Retrieve data for queue
                System.arraycopy( _queue, _iReadPtr, FrameToRetrieve, 0, _iSamplesPerFrame );
                //Point to next position
                _iReadPtr = _iReadPtr + _iSamplesPerFrame;
                //Wrap arround?
                if( _iReadPtr == ( _iMaxSize * _iSamplesPerFrame ) )
                {
                    _iReadPtr = 0;
                }
                //One less frame in queue
                _iNrOfFramesInQueue -= 1;
                //Read succesful
                bResult = true;
            }
            return( bResult );
        }
    }
}
