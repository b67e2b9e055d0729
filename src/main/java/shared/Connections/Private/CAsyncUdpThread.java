package shared.Connections.Private;

import GarleLin.CLock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import shared.Connections.IAsyncUdp;

/**
 * Worker that owns one connected UDP socket. Callers queue open, write, cancel and close tasks,
 * and this thread runs them in order, so the socket is only touched here and in the listen thread.
 */
public class CAsyncUdpThread implements Runnable, IAsyncUdpThread
{
    private int m_iClientReference;
    private IAsyncUdp m_itfAsyncUdp;
    private IAsyncUdpClosed m_itfAsyncUdpClosed;

    /**
     * Set by run() and cleared by Cancel() or by a processed eClose. The loop checks it before
     * each blocking read.
     */
    private Boolean m_bKeepRunning;

    private CSynchronizedTaskQueue m_cTaskQueue;
    /**
     * Pool of task objects that eWrite has already sent, so Write() can reuse them instead of
     * allocating one per datagram.
     */
    private CTaskObjectStorage m_cTaskObjectStorage;

    private InetAddress m_cIpAddress;
    private int m_iPort;

    private Boolean m_bConnected;

    private DatagramSocket m_cDatagramSocket;
    private CAsyncUdpListenThread m_cListenThread;
    private Thread m_cListenThreadHandle;

    /**
     * The local address the system picked for the socket. It is only set once eOpen has run.
     */
    SocketAddress m_sSourceBindAddress;


/**
 * CAsyncUdpThread constructor.
 * The thread is waiting for asyncron calls, or incoming data.
 *
 * @param iClientReference client id
 * @param itfAsyncUdp interface to the listening module
 * @param itfAsyncUdpClosed interface to the listening module allowing to return the connection record to the pool
 * @param sIpAddress destination IP address
 * @param iPort destination port
 */
    public CAsyncUdpThread(int iClientReference,
                           IAsyncUdp itfAsyncUdp,
                           IAsyncUdpClosed itfAsyncUdpClosed,
                           String sIpAddress,
                           int iPort)
    {
        m_iClientReference = iClientReference;
        m_itfAsyncUdp = itfAsyncUdp;
        m_itfAsyncUdpClosed = itfAsyncUdpClosed;

        m_cTaskQueue = new CSynchronizedTaskQueue();
        m_cTaskObjectStorage = new CTaskObjectStorage();

        try
        {
            // If resolution fails, m_cIpAddress stays null. The queued eOpen then throws, and
            // run() reports that as a connection error.
            m_cIpAddress = InetAddress.getByName( sIpAddress );
        }
        catch ( UnknownHostException eException )
        {
            eException.printStackTrace();
        }

        m_iPort = iPort;

        m_bConnected = false;

        // Opening is queued as the first task, so socket creation and the connected callback both
        // happen on this worker thread.
        CAsyncTask cTask = new CAsyncTask();
        cTask.eTask = CAsyncTask.ETask.eOpen;

        try
        {
            m_cTaskQueue.add( cTask );
        }
        catch ( InterruptedException eException )
        {
            eException.printStackTrace();
        }
    }


/**
 * Returns the client id (unique over all connections)
 */
    public int GetClientReference()
    {
    return( m_iClientReference );
    }


/**
 * The main thread method: get an async message from the queue,
 * process it and continue
 */
    @Override

    public void run()
    {
        m_bKeepRunning = true;

        try
        {
            Talk();
        }

        catch ( IOException eException )
        {
            CLock.getInstance().myLock();
            
            // An IOException after eOpen has succeeded counts as a close. One before that, such as
            // an unresolved address or a failed socket creation, counts as an error. The pool
            // callback is made in both cases.
            if ( m_bConnected == true )
            {
                if ( m_itfAsyncUdp != null )
                {
                    m_itfAsyncUdp.IAsyncUdpConnectionClosed( m_iClientReference );
                }

                m_bConnected = false;
            }
            else
            {
                if ( m_itfAsyncUdp != null )
                {
                    m_itfAsyncUdp.IAsyncUdpConnectionError( m_iClientReference, eException.getMessage() );
                }
            }

            if ( m_itfAsyncUdpClosed != null )
            {
                m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed( m_iClientReference );
            }
            
            CLock.getInstance().myUnlock();
        }
    }


/**
 * Queue data to be sent. This is an asynchron method.
 */
    public void Write( byte[] abBuffer )
    {
        CAsyncTask cTask;

	cTask = null;

        // if there is an asynctask object in the storage ...

        if ( m_cTaskObjectStorage.size() > 0 )
        {
            // Reuse a task whose datagram has already been sent.
            cTask = m_cTaskObjectStorage.read();
        }

        // if there was no asynctask object found create a new one

        if ( cTask == null )
        {
            cTask = new CAsyncTask();
        }

        cTask.eTask = CAsyncTask.ETask.eWrite;
        // eWrite sends exactly abBuffer and iBufLen of this task.
        cTask.CopyBuffer( abBuffer );

        try
        {
            m_cTaskQueue.add( cTask );
        }
        catch ( InterruptedException eException )
        {
            eException.printStackTrace();
        }
    }


/**
 * Cancel the connection immediately, do not wait for the
 * remote endpoint to close the connection.
 * This is an asynchron method.
 */
    public void Cancel()
    {
        // close the connection immediately

        m_itfAsyncUdp = null;
        // The listeners are dropped first, so nothing still in the queue or arriving from the
        // listen thread can call back into the owner.
        m_itfAsyncUdpClosed = null;

        m_bKeepRunning = false;

        // Pending writes and any unprocessed open or close are discarded, leaving eCancel as the
        // only task. With m_bKeepRunning false, the loop ends after handling it.
        m_cTaskQueue.clear();

        CAsyncTask cTask = new CAsyncTask();
        cTask.eTask = CAsyncTask.ETask.eCancel;

        try
        {
            m_cTaskQueue.add(cTask);
        }
        catch ( InterruptedException eException )
        {
            eException.printStackTrace();
        }
    }


/**
 * Close the connection. This is an asynchron method.
 */
    public void Close()
    {
        // close the connection

        CAsyncTask cTask = new CAsyncTask();
        cTask.eTask = CAsyncTask.ETask.eClose;

        try
        {
            m_cTaskQueue.add(cTask);
        }
        catch ( InterruptedException eException )
        {
            eException.printStackTrace();
        }
    }




/**
 * Process commands until the thread is stopped.
 *
 * The commands are: open, send data, cancel or close the connection.
 */
    private void Talk() throws IOException
    {
        CAsyncTask cTask;
        // One packet object is reused for every write. The 1-byte buffer only satisfies the
        // constructor, because setData replaces it. The socket is connected, so the packet carries
        // no address.
        byte[] abDummy = new byte[ 1 ];
        DatagramPacket cDatagramPacket = new DatagramPacket( abDummy, 1 );

        while ( m_bKeepRunning )
        {
            try
            {
                cTask = m_cTaskQueue.read();
            }
            catch ( InterruptedException eException )
            {
                eException.printStackTrace();
                return; // leave loop on exception
            }

            switch( cTask.eTask )
            {
                case eOpen:

                    // connect to the datagram socket

                    if ( m_cIpAddress == null )
                    {
                        // Thrown out to run(). m_bConnected is still false there, so the listener
                        // gets IAsyncUdpConnectionError.
                        throw new UnknownHostException( "destination address not resolved" );
                    }

                    m_cDatagramSocket = new DatagramSocket();
                    // Connecting fixes the peer. send() then needs no address on the packet, and
                    // the socket only receives datagrams from that peer.
                    m_cDatagramSocket.connect( m_cIpAddress, m_iPort );

                    m_sSourceBindAddress = m_cDatagramSocket.getLocalSocketAddress();

                    // create the listen thread

                    m_cListenThread = new CAsyncUdpListenThread( this, m_cDatagramSocket );

                    // start the listen thread with high priority

                    m_cListenThreadHandle = new Thread( m_cListenThread );
                    m_cListenThreadHandle.setPriority(Thread.MAX_PRIORITY);
                    m_cListenThreadHandle.start();

                    // inform the listener

                    CLock.getInstance().myLock();                    
                    
                    if ( m_itfAsyncUdp != null )
                    {
                        m_itfAsyncUdp.IAsyncUdpConnectionConnected( m_iClientReference );
                    }

                    // Set only after the callback, and inside the lock, so run() can tell an error
                    // before connect from a close after it.
                    m_bConnected = true;

                    CLock.getInstance().myUnlock();
                    break;


                case eWrite:

                    // write datagram socket

                    try
                    {
                        cDatagramPacket.setData( cTask.abBuffer, 0, cTask.iBufLen );

                        m_cDatagramSocket.send( cDatagramPacket );

                        // The task goes back to the pool only when send succeeded. A failed write
                        // is dropped silently and its task is not reused.
                        m_cTaskObjectStorage.add( cTask ); // add the asynctask to the storage
                    }
                    catch ( IOException e )
                    {
                    }
                    break;

                // No callbacks are made here. Cancel() has already nulled both listener
                // references.
                case eCancel:

                    // if connected close the connection immediately (do not wait for a remote disconnection)

                    if ( m_bConnected == true )
                    {
                        m_cListenThread.Cancel();
                        
                        m_cDatagramSocket.close();

                        m_bConnected = false;
                    }
                    break;

                // If the connection is not open, eClose does nothing and the loop keeps waiting
                // for tasks.
                case eClose:

                    // if connected close the connection

                    if ( m_bConnected == true )
                    {
                        m_cListenThread.Cancel();

                        m_cDatagramSocket.close();

                        // inform the listener that the connection is closed

                        CLock.getInstance().myLock();

                        if ( m_itfAsyncUdp != null )
                        {
                            m_itfAsyncUdp.IAsyncUdpConnectionClosed( m_iClientReference );
                        }

                        if ( m_itfAsyncUdpClosed != null )
                        {
                            m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed( m_iClientReference );
                        }
                        
                        m_bConnected = false;

                        // The loop ends after this task, and the worker thread finishes.
                        m_bKeepRunning = false;
                        
                        CLock.getInstance().myUnlock();
                    }
                    break;
            }
        }
    }


/**
 * Received data: inform the listener
 */
    public void IAsyncUdpThreadData( byte[] abBuffer, int iDataLength )
    {
        CLock.getInstance().myLock();
        
        if ( m_itfAsyncUdp != null )
        {
            m_itfAsyncUdp.IAsyncUdpConnectionData( m_iClientReference, abBuffer, iDataLength );
        }
        
        CLock.getInstance().myUnlock();
    }


/**
 * Remote disconnection received: inform the listener
 */
    public void IAsyncUdpThreadClosed()
    {
        CLock.getInstance().myLock();
        
        if ( m_itfAsyncUdp != null )
        {
            m_itfAsyncUdp.IAsyncUdpConnectionClosed( m_iClientReference );
        }

        // Cancel() nulls both listeners. On this path the closed callback is made once and the
        // pool callback is not made.
        Cancel();
        
        CLock.getInstance().myUnlock();
    }

}
