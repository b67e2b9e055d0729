/*
 * Wraps one connected UDP datagram socket: sending is synchronous, while connection events reach
 * the listener from a worker thread. The constructor resolves the address, connects the socket and
 * starts a CAsyncUdpListenThread, which reports received datagrams and remote closure back through
 * IAsyncUdpThread. It then queues eOpen, or eReportError if setup failed. run() drains that queue
 * on its own thread, turning eOpen into a connected event, eClose into closed events and
 * eReportError into an error event, and each listener call is made while holding the shared CLock.
 * Write sends directly on the caller's thread, and Close and Cancel tear the socket down and queue
 * eClose so the worker loop ends.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import shared.Connections.IAsyncUdp;
import shared.MobileVoip.Debug;

public class CSyncUdpThread implements Runnable, IAsyncUdpThread
{
    private int m_iClientReference;
    private IAsyncUdp m_itfAsyncUdp;
    private IAsyncUdpClosed m_itfAsyncUdpClosed;

    /**
     * Cleared by Cancel and by an eClose task, but Talk checks it only before each blocking read,
     * so a task must be queued for the loop to notice the change.
     */
    private Boolean m_bKeepRunning;

    private CSynchronizedTaskQueue m_cTaskQueue;

    private InetAddress m_cIpAddress;
    private int m_iPort;

    /**
     * True from a successful connect until Close; Close and Cancel do nothing unless it is set, so
     * a second call to either has no effect.
     */
    private Boolean m_bConnected;

    private DatagramSocket m_cDatagramSocket;
    private CAsyncUdpListenThread m_cListenThread;
    private Thread m_cListenThreadHandle;


/**
 * CSyncUdpThread constructor.
 * The socket is opened and connected immediately.
 *
 * @param iClientReference client id
 * @param itfAsyncUdp interface to the listening module
 * @param itfAsyncUdpClosed interface to the listening module allowing to return the connection record to the pool
 * @param sIpAddress destination IP address
 * @param iPort destination port
 */
    public CSyncUdpThread(  int iClientReference,
                            IAsyncUdp itfAsyncUdp,
                            IAsyncUdpClosed itfAsyncUdpClosed,
                            String sIpAddress,
                            int iPort )
    {
        m_iClientReference = iClientReference;
        m_itfAsyncUdp = itfAsyncUdp;
        m_itfAsyncUdpClosed = itfAsyncUdpClosed;

        m_cTaskQueue = new CSynchronizedTaskQueue();

        try
        {
            m_cIpAddress = InetAddress.getByName( sIpAddress );
        }
        catch ( UnknownHostException eException )
        {
            eException.printStackTrace();
        }

        m_iPort = iPort;

        m_bConnected = false;

        // Any setup failure, including the unresolved-address exception thrown below, is an
        // IOException and becomes a queued eReportError rather than escaping the constructor.
        try
        {
            if ( m_cIpAddress == null )
            {
                throw new UnknownHostException( "destination address not resolved" );
            }

            m_cDatagramSocket = new DatagramSocket();
            m_cDatagramSocket.setTrafficClass( 0x18 );  // see http://tools.ietf.org/html/rfc791 "IP Service Type Flags"
			m_cDatagramSocket.connect( m_cIpAddress, m_iPort );

            // Set here, before run() starts, so Close can tear down the socket even if the worker
            // thread has not yet processed eOpen.
            m_bConnected = true;

            // The connected notification is left to the worker thread, so run() must be started
            // for the listener to hear about the connection.
            CAsyncTask cTask = new CAsyncTask();
            cTask.eTask = CAsyncTask.ETask.eOpen;

            try
            {
                m_cTaskQueue.add( cTask );
            }
            catch ( InterruptedException eIException )
            {
                eIException.printStackTrace();
            }

            // Created only after the socket is connected and m_bConnected is set; it calls back
            // into this object with received data and remote closure.
            m_cListenThread = new CAsyncUdpListenThread( this, m_cDatagramSocket );

            // start the listen thread

            m_cListenThreadHandle = new Thread( m_cListenThread );
            m_cListenThreadHandle.setPriority(Thread.MAX_PRIORITY);
            m_cListenThreadHandle.start();
        }
        catch ( IOException eException )
        {
            // report error

            CAsyncTask cTask = new CAsyncTask();
            cTask.eTask = CAsyncTask.ETask.eReportError;
            // Only the message is used later: Talk rethrows it as a new IOException, and run()
            // reports it through IAsyncUdpConnectionError because m_bConnected is still false on
            // this path.
            cTask.exception = eException;

            try
            {
                m_cTaskQueue.add( cTask );
            }
            catch ( InterruptedException eIException )
            {
                eIException.printStackTrace();
            }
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
 * Send datagram
 */
    public void Write( byte[] abBuffer )
    {
        DatagramPacket cDatagramPacket;

        // Sends the whole array on the caller's thread to the destination fixed by connect; any
        // IOException, including one from a closed socket, is dropped silently.
        cDatagramPacket = new DatagramPacket(abBuffer, 0, abBuffer.length);

        try
        {
            m_cDatagramSocket.send(cDatagramPacket);
        }
        catch ( IOException e )
        {
        }
    }



/**
 * Cancel the connection immediately, do not wait for the
 * remote endpoint to close the connection.
 */
    public void Cancel()
    {
        // close the connection immediately

        if ( m_bConnected == true )
        {
            // The callbacks are nulled first, so the eClose queued by Close reaches the worker
            // with nothing to notify and a cancelled connection ends without listener events.
            m_itfAsyncUdp = null;
            m_itfAsyncUdpClosed = null;

            m_bKeepRunning = false;

            // Close also wakes up the worker thread so it can terminate

            Close();
        }
    }


/**
 * Close the connection. The listener is informed asynchronously.
 */
    public void Close()
    {
        // close the connection

        if ( m_bConnected == true )
        {
            // Stops the listen thread before closing the socket it reads from.
            m_cListenThread.Cancel();

            m_cDatagramSocket.close();

            m_bConnected = false;

            // inform client

            CAsyncTask cTask = new CAsyncTask();
            // Queued so that the closed notifications, and the end of the loop, happen on the
            // worker thread rather than on the caller's thread.
            cTask.eTask = CAsyncTask.ETask.eClose;

            try
            {
                m_cTaskQueue.add( cTask );
            }
            catch ( InterruptedException eException )
            {
                eException.printStackTrace();
            }
        }
    }


    @Override

    public void run()
    {
        // A Cancel made before run() starts still takes effect, because its queued eClose clears
        // this flag again.
        m_bKeepRunning = true;

        try
        {
            Talk();
        }

        catch ( IOException eException )
        {
            CLock.getInstance().myLock();
            
            Debug.EnterFunction();

            try
            {
                // A failure after a successful connect is reported as a closed connection.
                // Otherwise, as with an eReportError from the constructor, it is reported as an
                // error. In both cases the pool callback follows.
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
            }
            finally
            {
                Debug.ExitFunction();
                
                CLock.getInstance().myUnlock();
            }
        }
    }


/**
 * Process commands until the thread is stopped.
 *
 * The commands are: open or close the connection.
 */
    private void Talk() throws IOException
    {
        CAsyncTask cTask;

        while ( m_bKeepRunning )
        {
            try
            {
                // Blocks until a task arrives; an interrupt ends the loop without notifying the
                // listener.
                cTask = m_cTaskQueue.read();
            }
            catch ( InterruptedException eException )
            {
                eException.printStackTrace();
                return; // exit loop on exception
            }

            switch( cTask.eTask )
            {
                case eOpen:

                    // inform the listener

                    CLock.getInstance().myLock();
                    
                    Debug.EnterFunction();

                    try
                    {
                        if ( m_itfAsyncUdp != null )
                        {
                            m_itfAsyncUdp.IAsyncUdpConnectionConnected( m_iClientReference );
                        }

                        m_bConnected = true;
                    }
                    finally
                    {
                        Debug.ExitFunction();
                        
                        CLock.getInstance().myUnlock();
                    }
                    break;

                case eClose:

                    // inform the listener

                    CLock.getInstance().myLock();

                    Debug.EnterFunction();

                    try
                    {
                        if ( m_itfAsyncUdp != null )
                        {
                            m_itfAsyncUdp.IAsyncUdpConnectionClosed( m_iClientReference );
                        }

                        if ( m_itfAsyncUdpClosed != null )
                        {
                            m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed( m_iClientReference );
                        }

                        // Ends the loop after this task, even when Cancel has already nulled both
                        // callbacks.
                        m_bKeepRunning = false;
                    }
                    finally
                    {
                        Debug.ExitFunction();
                        
                        CLock.getInstance().myUnlock();
                    }
                    break;

                case eReportError:

                    // Leaves Talk so that the catch block in run() reports the error and calls the
                    // closed callback.
                    throw new IOException( cTask.exception.getMessage() );
            }
        }
    }


/**
 * Received data: inform the listener
 */
    public void IAsyncUdpThreadData( byte[] abBuffer, int iDataLength )
    {
        CLock.getInstance().myLock();

        Debug.EnterFunction();

        try
        {
            // Skipped once Cancel has nulled the listener, so data that arrives during teardown is
            // dropped.
            if ( m_itfAsyncUdp != null )
            {
                m_itfAsyncUdp.IAsyncUdpConnectionData( m_iClientReference, abBuffer, iDataLength );
            }
        }
        finally
        {
            Debug.ExitFunction();
            
            CLock.getInstance().myUnlock();
        }
    }


/**
 * Remote disconnection received: inform the listener
 */
    public void IAsyncUdpThreadClosed()
    {
        CLock.getInstance().myLock();

        Debug.EnterFunction();

        try
        {
            if ( m_itfAsyncUdp != null )
            {
                m_itfAsyncUdp.IAsyncUdpConnectionClosed( m_iClientReference );
            }

            if ( m_itfAsyncUdpClosed != null )
            {
                m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed( m_iClientReference );
            }

            // Both callbacks have already fired at this point. Cancel nulls them before queuing
            // eClose, so the worker does not report the closure a second time.
            Cancel();
        }
        finally
        {
            Debug.ExitFunction();
            
            CLock.getInstance().myUnlock();
        }
    }

}
