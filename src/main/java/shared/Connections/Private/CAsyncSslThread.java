/*
 * Owns one outgoing TLS connection and performs every operation on it through a task queue
 * consumed by Talk on this thread. run queues an open task first, so connecting, the handshake and
 * the hostname check all happen on this thread, while Write, Close and Cancel called from other
 * threads only queue tasks. Once connected, a CAsyncSslListenThread feeds incoming bytes and end
 * of stream back through IAsyncSslThreadData and IAsyncSslThreadClosed, which relay them to the
 * IAsyncSsl listener tagged with the client reference. Notifications run under the global CLock
 * and check each listener for null, so after Cancel clears them nothing more is reported. An
 * exception leaving Talk ends the thread.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import shared.Connections.IAsyncSsl;
import shared.Connections.Private.CAsyncTask.ETask;
import shared.MobileVoip.Debug;

public class CAsyncSslThread implements Runnable, IAsyncSslThread
{
    /**
     * Loop condition for Talk; cleared by Cancel and by a completed close.
     */
    private Boolean m_bKeepRunning;
    private CAsyncSslListenThread m_cListenThread;
    private Thread m_cListenThreadHandle;

    private SSLSocket m_cSocket;
    private int m_iClientReference;
    private IAsyncSsl m_itfAsyncSsl;
    private IAsyncSslClosed m_itfAsyncSslClosed;
    /**
     * Carries open, write, cancel and close tasks from callers into Talk.
     */
    private CSynchronizedTaskQueue m_cTaskQueue;

    private String m_sIpAddress;
    private int m_iPort;
    private String m_sSslServiceName;
    /**
     * Set once the open succeeds; decides whether a failure is reported as a closed connection or
     * as a connection error.
     */
    private Boolean m_bConnected;

    /**
     * Pool of already written tasks that Write takes back so their buffers can be reused.
     */
    private CTaskObjectStorage m_cTaskObjectStorage;

    /*
     * This class handles outgoing connections
     */
    public CAsyncSslThread(int iClientReference, IAsyncSsl itfAsyncSsl, IAsyncSslClosed itfAsyncSslClosed,
            String sIpAddress, int iPort,
            String sSslServiceName)
    {
        m_iClientReference = iClientReference;
        m_itfAsyncSsl = itfAsyncSsl;
        m_itfAsyncSslClosed = itfAsyncSslClosed;
        m_cTaskQueue = new CSynchronizedTaskQueue();
        m_sIpAddress = sIpAddress;
        m_iPort = iPort;
        m_sSslServiceName = sSslServiceName;
        m_bConnected = false;
        m_cTaskObjectStorage = new CTaskObjectStorage();
    }

    public int GetClientReference()
    {
        return m_iClientReference;
    }

    public void run()
    {
        m_bKeepRunning = true;
        try
        {
            CAsyncTask cTask = new CAsyncTask();
            cTask.eTask = ETask.eOpen;
            // Queuing the open as a task makes the connection attempt run inside Talk on this
            // thread rather than in the caller.
            m_cTaskQueue.add(cTask);

            Talk();
        }
        catch (Exception e)
        {
            CLock.getInstance().myLock();
            Debug.EnterFunction();
            try
            {
                Debug.Trace(this, "Caught: %s", e.toString());
                // A failure after connecting is reported as a close, while a failure during the
                // open, e.g. a refused connection or failed handshake, is reported as an error
                // with the exception message.
                if(m_bConnected)
                {
                    if(m_itfAsyncSsl != null)
                    {
                        m_itfAsyncSsl.IAsyncSslConnectionClosed(m_iClientReference);
                    }
                    m_bConnected = false;
                }
                else
                {
                    if(m_itfAsyncSsl != null)
                    {
                        m_itfAsyncSsl.IAsyncSslConnectionError(m_iClientReference, e.getMessage());
                    }
                }
                // The closed listener is told in both cases unless Cancel has already cleared it.
                if(m_itfAsyncSslClosed != null)
                {
                    m_itfAsyncSslClosed.IAsyncSslClosedConnectionClosed(m_iClientReference);
                }
            }
            finally
            {
                Debug.ExitFunction();
                CLock.getInstance().myUnlock();
            }
        }
    }

    public void Write(byte[] abBuffer)
    {
        CAsyncTask cTask = null;
        // Reuses a pooled task when one exists; a fresh one is made when the pool is empty or
        // returns null.
        if(m_cTaskObjectStorage.size() > 0)
        {
            cTask = m_cTaskObjectStorage.read();
        }

        if(cTask == null)
        {
            cTask = new CAsyncTask();
        }

        cTask.eTask = ETask.eWrite;
        // The bytes are copied into the task, so the caller may reuse its array as soon as Write
        // returns.
        cTask.CopyBuffer(abBuffer);
        try
        {
            m_cTaskQueue.add(cTask);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public void Cancel()
    {
        Debug.EnterFunction();
        try
        {
            // Listeners are cleared first so that nothing reports back once Cancel has returned,
            // whatever the socket does next.
            m_itfAsyncSsl = null;
            m_itfAsyncSslClosed = null;
            m_bKeepRunning = false;
            // Pending writes and closes are discarded; the cancel task shuts the socket only if
            // Talk reads it before it sees the cleared run flag.
            m_cTaskQueue.clear();
            CAsyncTask cTask = new CAsyncTask();
            cTask.eTask = ETask.eCancel;
            try
            {
                m_cTaskQueue.add(cTask);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    public void Close()
    {
        Debug.EnterFunction();
        try
        {
            //Stop listening
            CAsyncTask cTask = new CAsyncTask();
            cTask.eTask = ETask.eClose;
            try
            {
                m_cTaskQueue.add(cTask);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    private void Talk() throws IOException, NoSuchAlgorithmException, KeyManagementException
    {
        DataOutputStream cDataOutputStream = null;
        while(m_bKeepRunning)
        {
            //Get operation
            CAsyncTask cTask;
            try
            {
                cTask = m_cTaskQueue.read();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                return;
            }

            switch(cTask.eTask)
            {
                case eOpen:
                    // Use the platform's default certificate validation
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, null, new java.security.SecureRandom());
                    javax.net.ssl.SSLSocketFactory factory = sc.getSocketFactory();

                    java.net.Socket cPlainSocket = new java.net.Socket(m_sIpAddress, m_iPort);
                    // Wraps the connected plain socket, giving the service name as the host for
                    // the TLS session; autoClose true makes closing the SSL socket also close the
                    // plain one.
                    m_cSocket = (SSLSocket)factory.createSocket(cPlainSocket, m_sSslServiceName, m_iPort, true);
                    m_cSocket.setTcpNoDelay(true);
                    // Starting the handshake here makes certificate failures surface inside the
                    // open task, before any listener is told the connection is up.
                    m_cSocket.startHandshake();
                    // An SSLSocket does not compare the certificate with the host name on its own,
                    // so the default HTTPS verifier does it; a null or empty service name skips
                    // this check.
                    if (m_sSslServiceName != null && m_sSslServiceName.length() > 0 &&
                        !javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(m_sSslServiceName, m_cSocket.getSession()))
                    {
                        m_cSocket.close();
                        throw new javax.net.ssl.SSLPeerUnverifiedException("certificate not issued for " + m_sSslServiceName);
                    }
                    cDataOutputStream = new DataOutputStream(m_cSocket.getOutputStream());

                    //Create listen thread
                    m_cListenThread = new CAsyncSslListenThread(this, m_cSocket);
                    // The reader thread is started only after the handshake and checks succeed, so
                    // it never sees an unverified session.
                    m_cListenThreadHandle = new Thread(m_cListenThread);
                    // Setup thread priority
                    m_cListenThreadHandle.setPriority(Thread.MAX_PRIORITY);
                    m_cListenThreadHandle.start();

                    // Connected is reported before the flag is set, both under the lock, so no
                    // other notification can come in between.
                    CLock.getInstance().myLock();
                    Debug.EnterFunction();
                    try
                    {
                        if(m_itfAsyncSsl != null)
                        {
                            m_itfAsyncSsl.IAsyncSslConnectionConnected(m_iClientReference);
                        }
                        m_bConnected = true;
                    }
                    finally
                    {
                        Debug.ExitFunction();
                        CLock.getInstance().myUnlock();
                    }
                    break;

                case eWrite:
                    // Writes taken before the open succeeds are dropped; a written task goes back
                    // to the pool for Write to reuse.
                    if(cDataOutputStream != null)
                    {
                        cDataOutputStream.write(cTask.abBuffer, 0, cTask.iBufLen);
                        m_cTaskObjectStorage.add(cTask);
                    }
                    break;

                case eCancel:
                    // Nothing to tear down if the open never finished.
                    if(m_bConnected)
                    {
                        // The reader is detached before the socket is closed, so the IOException
                        // its blocked read then gets is not reported.
                        m_cListenThread.Cancel();
                        // Shutdown and close errors are ignored because the socket may already be
                        // half or fully closed by the peer.
                        try {m_cSocket.shutdownInput();} catch (Throwable e) {}
                        try {m_cSocket.shutdownOutput();} catch (Throwable e) {}
                        try {m_cSocket.close();} catch (Throwable e) {}
                        CLock.getInstance().myLock();
                        try
                        {
                            m_bConnected = false;
                        }
                        finally
                        {
                            CLock.getInstance().myUnlock();
                        }
                    }
                    break;

                case eClose:
                    // Without an open connection the close is ignored and Talk keeps taking tasks.
                    if(m_bConnected)
                    {
                        //Stop listening
                        m_cListenThread.Cancel();
                        m_cSocket.close();
                        CLock.getInstance().myLock();
                        Debug.EnterFunction();
                        try
                        {
                            if(m_itfAsyncSsl != null)
                            {
                                m_itfAsyncSsl.IAsyncSslConnectionClosed(m_iClientReference);
                            }
                            if(m_itfAsyncSslClosed != null)
                            {
                                m_itfAsyncSslClosed.IAsyncSslClosedConnectionClosed(m_iClientReference);
                            }
                            m_bConnected = false;
                            // Ends Talk after this task, so the thread finishes once the
                            // connection is closed.
                            m_bKeepRunning = false;
                        }
                        finally
                        {
                            Debug.ExitFunction();
                            CLock.getInstance().myUnlock();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Called on the reader thread with its shared buffer, which is valid only for iDataLength
     * bytes and only during this call.
     */
    @Override
    public void IAsyncSslThreadData(byte[] abBuffer, int iDataLength)
    {
        CLock.getInstance().myLock();
        if(m_itfAsyncSsl != null)
        {
            m_itfAsyncSsl.IAsyncSslConnectionData(m_iClientReference, abBuffer, iDataLength);
        }
        CLock.getInstance().myUnlock();
    }

    /**
     * Called on the reader thread when the peer ends the stream or a read fails; only the
     * IAsyncSsl listener is told here, then Cancel clears both listeners and queues the socket
     * teardown.
     */
    @Override
    public void IAsyncSslThreadClosed()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try
        {
            if(m_itfAsyncSsl != null)
            {
                m_itfAsyncSsl.IAsyncSslConnectionClosed(m_iClientReference);
            }
            Cancel();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
}
