package shared.Connections.Private;

/**
 * Unbounded FIFO ring buffer shared between producer threads and one reader. read() blocks while
 * the queue is empty. The buffer grows by 50 slots when full and never shrinks.
 */
public class CSynchronizedTaskQueue
{
    private int _iIncrementSize = 50;
    private int _iWritePtr = 0;
    private int _iReadPtr = 0;
    private int _iQueueSize = 0;
    private int _iArraySize = 50;

    private CAsyncTask[] _arTasks = new CAsyncTask[ _iArraySize ];


    /**
     * Add the object.
     * If there is space, then return immediately; otherwise,
     * reserve space by array copy.
     *
     */
    public synchronized void add(CAsyncTask cTask) throws InterruptedException
    {
        // The buffer must grow before writing. Otherwise a full ring would overwrite the oldest
        // unread task.
        if ( _iQueueSize == _iArraySize ) // no more space in the array
        {
            IncrementTaskQueue();
        }

        // add the object

        _arTasks[ _iWritePtr ] = cTask;

        _iWritePtr++;

        if ( _iWritePtr == _iArraySize )
        {
            _iWritePtr = 0;
        }

        // if empty queue (waiting read threads): release the read threads

        if ( _iQueueSize == 0 )
        {
            notifyAll();
        }

        // advance queue size

        _iQueueSize++;
    }


    /**
     * Read object by queue order.
     * If there is an object, then return immediately;
     * otherwise, wait for write operation.
     *
     */
    public synchronized CAsyncTask read() throws InterruptedException
    {
        CAsyncTask cTask;

        // if empty queue: wait for object

        while ( _iQueueSize == 0 )
        {
            // The loop re-checks the size after every wakeup, since another reader may have taken
            // the task.
            wait();
        }

        // read object

        cTask = _arTasks[ _iReadPtr ];

        _iReadPtr++;

        if ( _iReadPtr == _iArraySize )
        {
            _iReadPtr = 0;
        }

        // decrement queue size

        _iQueueSize--;

        return( cTask );
    }

    /**
     * Clears the queue.
     *
     */
    public synchronized void clear()
    {
        // The queued tasks are dropped. The array slots still hold their references until they are
        // overwritten.
        _iReadPtr = 0;
        _iWritePtr = 0;
        _iQueueSize = 0;
    }


    /**
     * Increase queue size.
     *
     */
    private void IncrementTaskQueue()
    {
        // Called only when the buffer is full, so copying _iArraySize entries from _iReadPtr
        // unrolls the ring. For example, with 50 slots and a read pointer at 30, slots 30..49 and
        // then 0..29 land at 0..49. The write pointer becomes 50 and the size 100.
        CAsyncTask[] arTemp = new CAsyncTask[ _iArraySize + _iIncrementSize ];

        for ( int i=0; i<_iArraySize; i++ )
        {
            arTemp[ i ] = _arTasks[ _iReadPtr ];

            _iReadPtr++;

            if ( _iReadPtr == _iArraySize )
            {
                _iReadPtr = 0;
            }
        }

        _iReadPtr = 0;
        _iWritePtr = _iArraySize;

        _iArraySize += _iIncrementSize;

        _arTasks = arTemp;
    }
}
