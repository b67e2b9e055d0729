package shared.Connections.Private;

/**
 * Ring buffer like CSynchronizedTaskQueue, but read() never waits. Used as a pool of reusable task
 * objects.
 */
public class CTaskObjectStorage
{
    private int _iIncrementSize = 50;
    private int _iWritePtr = 0;
    private int _iReadPtr = 0;
    private int _iQueueSize = 0;
    private int _iArraySize = 50;

    private CAsyncTask[] _arTasks = new CAsyncTask[_iArraySize];


/**
 * add a task object.
 * If there is space, then return immediately; otherwise,
 * reserve space by array copy.
 *
 */
    public synchronized void add(CAsyncTask cTask)
    {
        if (_iQueueSize == _iArraySize) // no more space in the array
            IncrementTaskQueue();

        // add the object

        _arTasks[_iWritePtr] = cTask;

        _iWritePtr++;

        if (_iWritePtr == _iArraySize)
            _iWritePtr = 0;

        // increase the size

        _iQueueSize++;
    }


/**
 * read a task object.
 * The caller checks size() first; the returned slot may be null.
 *
 */
    public synchronized CAsyncTask read()
    {
        CAsyncTask cTask;

        // read object

        cTask = _arTasks[_iReadPtr];

        _iReadPtr++;

        if (_iReadPtr == _iArraySize)
            _iReadPtr = 0;

        // decrement size

        _iQueueSize--;

        return(cTask);
    }

/**
 * clears the task list.
 *
 */
    public synchronized void clear()
    {
        _iReadPtr = 0;
        _iWritePtr = 0;
        _iQueueSize = 0;
    }

/**
 * return the object count in the storage
 *
 */
    public synchronized int size()
    {
        return _iQueueSize;
    }


/**
 * increase queue size.
 *
 */
    private void IncrementTaskQueue()
    {
        // Only reached when full, so the two copies unroll the ring. For example, with 50 slots
        // and a read pointer at 20, slots 20..49 go to 0..29 and slots 0..19 go to 30..49.
        final CAsyncTask[] arTemp = new CAsyncTask[_iArraySize + _iIncrementSize];

        // copy the array
        System.arraycopy(_arTasks, _iReadPtr, arTemp, 0, _iArraySize - _iReadPtr);
        System.arraycopy(_arTasks, 0, arTemp, _iArraySize - _iReadPtr, _iReadPtr);
        _iReadPtr = 0;
        _iWritePtr = _iArraySize;
        
        _iArraySize += _iIncrementSize;

        _arTasks = arTemp;
    }
}
