/*
 * Reads bytes from an SSL socket on its own thread and hands each chunk to an IAsyncSslThread
 * owner, reporting end of stream or an I/O error as a close. The owner builds it with the socket,
 * runs it on a new Thread and calls Cancel to detach. Every callback runs under the global CLock
 * and first checks the owner reference, so once Cancel has cleared it under that lock no later
 * callback reaches the owner. A single 4096-byte buffer is reused for every read, so the bytes
 * handed over stay valid only until the next read.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.io.DataInputStream;
import java.io.IOException;

import javax.net.ssl.SSLSocket;

import shared.MobileVoip.Debug;

/*
 * This class is the thread that handles the input stream from the SSL connection
 */

public class CAsyncSslListenThread implements Runnable
{
    /**
     * Cleared by Cancel or at end of stream, but only tested between reads, so a read already
     * blocked keeps the thread waiting until data arrives or the socket is closed.
     */
    boolean m_bKeepRunning;
    IAsyncSslThread m_itfAsyncSsl;

    SSLSocket m_cSocket;
    DataInputStream m_cDataInputStream;
    byte[] m_abBuffer;

    CAsyncSslListenThread(IAsyncSslThread itfAsyncSsl, SSLSocket cSocket)
    {
        m_itfAsyncSsl = itfAsyncSsl;
        m_cSocket = cSocket;
        m_abBuffer = new byte[4096];
    }

    @Override
    public void run()
    {
        m_bKeepRunning = true;
        try
        {
            Listen();
        }
        catch (IOException e)
        {
            // An IOException, such as the owner closing the socket during a blocked read, is
            // reported as a close only while the owner is still attached.
            CLock.getInstance().myLock();
            Debug.EnterFunction();
            try
            {
                Debug.Trace(this, "run - Caught: %s", e.toString());
                if(m_itfAsyncSsl != null)
                {
                    m_itfAsyncSsl.IAsyncSslThreadClosed();
                }
            }
            finally
            {
                Debug.ExitFunction();
                CLock.getInstance().myUnlock();
            }
        }
    }

    public void Cancel()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try
        {
            Debug.Trace(this, "Listen - Cancel");
            m_bKeepRunning = false;
            // Dropping the owner is what silences callbacks, including the one from the exception
            // caused when the owner then closes the socket.
            m_itfAsyncSsl = null;
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    private void Listen() throws IOException
    {
        //Start listening
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try
        {
            Debug.Trace(this, "Listen - Started");
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
        m_cDataInputStream = new DataInputStream(m_cSocket.getInputStream());

        while(m_bKeepRunning)
        {
            //Read data into buffer
            int iBytesRead = m_cDataInputStream.read(m_abBuffer, 0, m_abBuffer.length);

            // A return of -1 means the peer ended the stream, so the owner is told and the loop
            // ends.
            if(iBytesRead == -1)
            {
                CLock.getInstance().myLock();
                Debug.EnterFunction();
                try
                {
                    if(m_itfAsyncSsl != null)
                    {
                        m_itfAsyncSsl.IAsyncSslThreadClosed();
                    }
                }
                finally
                {
                    Debug.ExitFunction();
                    CLock.getInstance().myUnlock();
                }
                m_bKeepRunning = false;
                break;
            }

            CLock.getInstance().myLock();
            try
            {
                if(m_itfAsyncSsl != null)
                {
                    // Passes the shared buffer and the count, e.g. 100 bytes read gives length 100
                    // and any bytes past index 99 are left over from earlier reads.
                    m_itfAsyncSsl.IAsyncSslThreadData(m_abBuffer, iBytesRead);
                }
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
        }

        //Stop listening
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try
        {
            Debug.Trace(this, "Listen - Stopped");
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
}
