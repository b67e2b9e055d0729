/*
 * Receives UDP datagrams on its own thread into one reused 4096-byte packet and hands each
 * non-empty payload to an IAsyncUdpThread owner under the global CLock. Cancel clears the run flag
 * and the owner under that lock, so later datagrams are dropped. A receive failure is reported to
 * the owner as a close.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import shared.MobileVoip.Debug;

/*
 * This class is the thread that handles the input stream from the UDP connection
 */

public class CAsyncUdpListenThread implements Runnable 
{
    /**
     * Tested only between receives, so a blocked receive holds the thread until a datagram arrives
     * or the socket fails.
     */
    boolean m_bKeepRunning;
    IAsyncUdpThread m_itfAsyncUdp;
 
    DatagramSocket m_cDatagramSocket;
    byte[] m_abBuffer;
    DatagramPacket m_cDatagramPacket;

    CAsyncUdpListenThread(IAsyncUdpThread itfAsyncUdp, DatagramSocket cSocket)
	{
		m_itfAsyncUdp = itfAsyncUdp;
		m_cDatagramSocket = cSocket;
		m_abBuffer = new byte[4096];
		m_cDatagramPacket = new DatagramPacket(m_abBuffer, m_abBuffer.length);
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
			// Reported only while the owner is still attached.
			CLock.getInstance().myLock();
			Debug.EnterFunction();
	    	try
	    	{
				Debug.Trace(this, "Caught: %s", e.toString());
		    	if(m_itfAsyncUdp != null)
		    	{
		    		m_itfAsyncUdp.IAsyncUdpThreadClosed();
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
			m_itfAsyncUdp = null;
		}
		finally
		{
			Debug.ExitFunction();
		}
    	CLock.getInstance().myUnlock();
	}

	private void Listen() throws IOException
	{
		while(m_bKeepRunning)
		{
			//Receive datagram into buffer
			m_cDatagramSocket.receive(m_cDatagramPacket);

			CLock.getInstance().myLock();
			try
			{
				if(m_itfAsyncUdp != null)
				{
					// Empty datagrams are skipped.
					if(m_cDatagramPacket.getLength() > 0)
					{
						// getData returns the shared buffer, so only getLength bytes are this
						// datagram and they are overwritten by the next receive.
						m_itfAsyncUdp.IAsyncUdpThreadData(m_cDatagramPacket.getData(), m_cDatagramPacket.getLength());
					}
				}
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
		// Reached only when the loop ends without an exception, after Cancel and one more received
		// datagram.
		Debug.Trace(this, "Listen - Stopped");
	}
}
