/*
 * Reads bytes from a plain TCP socket on its own thread and hands each chunk to an IAsyncTcpThread
 * owner, reporting end of stream or an I/O error as a close. Callbacks run under the global CLock
 * and check the owner first, so Cancel, which clears the owner under that lock, stops them. The
 * 4096-byte buffer is reused for every read, so the bytes handed over stay valid only until the
 * next read.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import shared.MobileVoip.Debug;

/*
 * This class is the thread that handles the input stream from the TCP connection
 */

public class CAsyncTcpListenThread implements Runnable 
{
    /**
     * Checked only between reads, so a blocked read keeps the thread until data arrives or the
     * socket closes.
     */
    boolean m_bKeepRunning;
    IAsyncTcpThread m_itfAsyncTcp;
 
    Socket m_cSocket;
    DataInputStream m_cDataInputStream;
    byte[] m_abBuffer;

    CAsyncTcpListenThread(IAsyncTcpThread itfAsyncTcp, Socket cSocket)
	{
		m_itfAsyncTcp = itfAsyncTcp;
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
			// Reported only while the owner is attached, so the error caused when the owner closes
			// the socket after Cancel stays silent.
			CLock.getInstance().myLock();
			Debug.EnterFunction();
	    	try
	    	{
				Debug.Trace(this, "Caught: %s", e.toString());
		    	if(m_itfAsyncTcp != null)
				{
		    		m_itfAsyncTcp.IAsyncTcpThreadClosed();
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
			m_bKeepRunning = false;
			m_itfAsyncTcp = null;
		}
		finally
		{
			Debug.ExitFunction();
	    	CLock.getInstance().myUnlock();
		}
	}
	private void Listen() throws IOException
	{
		m_cDataInputStream = new DataInputStream(m_cSocket.getInputStream());
		
		while(m_bKeepRunning)
		{
			//Read data into buffer
			int iBytesRead = m_cDataInputStream.read(m_abBuffer, 0, m_abBuffer.length);

			// -1 means the peer ended the stream.
			if(iBytesRead == -1)
			{
		    	CLock.getInstance().myLock();
		    	Debug.EnterFunction();
		    	try
		    	{
	    			if(m_itfAsyncTcp != null)
	    			{
	    				m_itfAsyncTcp.IAsyncTcpThreadClosed();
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
				if(m_itfAsyncTcp != null)
				{
					// Only the first iBytesRead bytes of the shared buffer are new.
					m_itfAsyncTcp.IAsyncTcpThreadData(m_abBuffer, iBytesRead);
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
