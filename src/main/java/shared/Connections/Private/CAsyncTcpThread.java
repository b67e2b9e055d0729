/*
 * Owns one outgoing plain TCP connection and carries out every operation on it through a task
 * queue consumed by Talk on this thread. run queues an open task first, so the connect happens
 * here, while Write, Close and Cancel from other threads only queue tasks. After connecting, a
 * CAsyncTcpListenThread returns incoming bytes and end of stream through IAsyncTcpThreadData and
 * IAsyncTcpThreadClosed, which relay them to the IAsyncTcp listener with the client reference.
 * Notifications run under the global CLock and check each listener for null, so after Cancel
 * clears them nothing more is reported; an exception leaving Talk ends the thread.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import shared.Connections.IAsyncTcp;
import shared.Connections.Private.CAsyncTask.ETask;
import shared.MobileVoip.Debug;

public class CAsyncTcpThread implements Runnable, IAsyncTcpThread
{
	private Boolean m_bKeepRunning;
	private CAsyncTcpListenThread m_cListenThread;
	private Thread m_cListenThreadHandle;

	private Socket m_cSocket;
	private int m_iClientReference;
	private IAsyncTcp m_itfAsyncTcp;
	private IAsyncTcpClosed m_itfAsyncTcpClosed;
	private CSynchronizedTaskQueue m_cTaskQueue;

	private String m_sIpAddress;
	private int m_iPort;
	/**
	 * Set once the socket connects; decides whether a failure is reported as closed or as an
	 * error.
	 */
	private Boolean m_bConnected;

	/**
	 * Pool of written tasks that Write reuses to avoid new buffers.
	 */
	private CTaskObjectStorage m_cTaskObjectStorage;

	/*
	 * This class handles outgoing connections
	 */
	public CAsyncTcpThread(int iClientReference, IAsyncTcp itfAsyncTcp, IAsyncTcpClosed itfAsyncTcpClosed, String sIpAddress, int iPort)
	{
		m_iClientReference = iClientReference;
		m_itfAsyncTcp = itfAsyncTcp;
		m_itfAsyncTcpClosed = itfAsyncTcpClosed;
		m_cTaskQueue = new CSynchronizedTaskQueue();
		m_sIpAddress = sIpAddress;
		m_iPort = iPort;
		m_bConnected = false;
		m_cTaskObjectStorage = new CTaskObjectStorage();
	}

	public int GetClientReference()
	{
		return m_iClientReference;
	}

	@Override
	public void run()
	{
		m_bKeepRunning = true;
		try
		{
			CAsyncTask cTask = new CAsyncTask();
			cTask.eTask = ETask.eOpen;
			// Queued so that the connect runs inside Talk on this thread.
			m_cTaskQueue.add(cTask);

			Talk();
		}
		catch (Exception e)
		{
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try
			{
				// After connecting, a failure counts as a close; before, e.g. a refused connect,
				// it is reported as an error with the exception message.
				if(m_bConnected)
				{
					if(m_itfAsyncTcp != null)
					{
						m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
					}
					m_bConnected = false;
				}
				else
				{
					if(m_itfAsyncTcp != null)
					{
						m_itfAsyncTcp.IAsyncTcpConnectionError(m_iClientReference, e.getMessage());
					}
				}
				if(m_itfAsyncTcpClosed != null)
				{
					m_itfAsyncTcpClosed.IAsyncTcpClosedConnectionClosed(m_iClientReference);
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
		// A pooled task is reused when available, otherwise a new one is made.
		if(m_cTaskObjectStorage.size() > 0)
		{
			cTask = m_cTaskObjectStorage.read();
		}

		if(cTask == null)
		{
			cTask = new CAsyncTask();
		}

		cTask.eTask = ETask.eWrite;
		// Copies the bytes, so the caller may reuse its array after Write returns.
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
			// Listeners are cleared first so nothing is reported once Cancel returns.
			m_itfAsyncTcp = null;
			m_itfAsyncTcpClosed = null;
			m_bKeepRunning = false;
			// Pending tasks are dropped; the cancel task tears down the socket only if Talk reads
			// it before it sees the cleared run flag.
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

	private void Talk() throws IOException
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
				m_cSocket = new Socket(m_sIpAddress, m_iPort);
				m_cSocket.setTcpNoDelay(true);
				cDataOutputStream = new DataOutputStream(m_cSocket.getOutputStream());

				//Create listen thread
				m_cListenThread = new CAsyncTcpListenThread(this, m_cSocket);
				m_cListenThreadHandle = new Thread(m_cListenThread);
				m_cListenThreadHandle.start();

				CLock.getInstance().myLock();
				Debug.EnterFunction();
				try
				{
					if(m_itfAsyncTcp != null)
					{
						m_itfAsyncTcp.IAsyncTcpConnectionConnected(m_iClientReference);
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
				// Writes before a successful open are dropped; sent tasks return to the pool.
				if(cDataOutputStream != null)
				{
					cDataOutputStream.write(cTask.abBuffer, 0, cTask.iBufLen);
					m_cTaskObjectStorage.add(cTask);
				}
				break;

			case eCancel:
				if(m_bConnected)
				{
					// The reader is detached first so the read error caused by closing the socket
					// is not reported; an IOException from the shutdown calls leaves Talk and ends
					// the thread.
					m_cListenThread.Cancel();
					m_cSocket.shutdownInput();
					m_cSocket.shutdownOutput();
					m_cSocket.close();
					m_bConnected = false;
				}
				break;

			case eClose:
				// Ignored unless connected, and Talk then keeps taking tasks.
				if(m_bConnected)
				{
					//Stop listening
					m_cListenThread.Cancel();
					m_cSocket.close();
					CLock.getInstance().myLock();
					Debug.EnterFunction();
					try
					{
						if(m_itfAsyncTcp != null)
						{
							m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
						}
						if(m_itfAsyncTcpClosed != null)
						{
							m_itfAsyncTcpClosed.IAsyncTcpClosedConnectionClosed(m_iClientReference);
						}
						m_bConnected = false;
						// Ends Talk after the close has been reported.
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
	 * Runs on the reader thread; the buffer is valid only for iDataLength bytes during this call.
	 */
	@Override
	public void IAsyncTcpThreadData(byte[] abBuffer, int iDataLength)
	{
		CLock.getInstance().myLock();
		try
		{
			if(m_itfAsyncTcp != null)
			{
				m_itfAsyncTcp.IAsyncTcpConnectionData(m_iClientReference, abBuffer, iDataLength);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void IAsyncTcpThreadClosed()
	{
		// Only the IAsyncTcp listener hears of the close; Cancel then clears both listeners and
		// queues the socket teardown.
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			if(m_itfAsyncTcp != null)
			{
				m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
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
