/*
 * Keeps one shared registry that starts an SSL connection worker for each client reference and
 * sends later Close, Cancel and Write calls to that worker. Connect builds a CAsyncSslThread and
 * registers it in the map, then runs it on its own maximum-priority thread. The worker receives
 * this object as its IAsyncSslClosed listener, and that callback drops the map entry. The map,
 * keyed by the caller's reference, is the only state the methods share.
 */
package shared.Connections;

import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CAsyncSslThread;
import shared.Connections.Private.IAsyncSslClosed;
import shared.MobileVoip.Debug;

public class CAsyncSsl implements IAsyncSslClosed
{
	private static CAsyncSsl m_cInstance = null;
	
	/**
	 * Maps each client reference to its worker; calling Connect again with the same reference
	 * replaces the earlier entry.
	 */
	Map<Integer, CAsyncSslThread> m_cAsyncSslThreadMap = new HashMap<>();
	
	private CAsyncSsl() 
	{	
	}
	
	public static CAsyncSsl Instance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new CAsyncSsl();
		}
		
		return m_cInstance;
	}
	
	public void Connect(int iClientReference, String sIpAddress, int iPort, String sSslServiceName, IAsyncSsl itfAsyncSsl) 
	{
		Debug.EnterFunction();
		try
		{
			Debug.Trace(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d, sSslServiceName=%s", iClientReference, sIpAddress, iPort, sSslServiceName);
			
			CAsyncSslThread cAsyncSslThread = new CAsyncSslThread(iClientReference, itfAsyncSsl, this, sIpAddress, iPort, sSslServiceName);
			Thread cThread = new Thread(cAsyncSslThread);
			cThread.setPriority(Thread.MAX_PRIORITY);
			
			// The worker is registered before its thread starts, so a worker that closes at once
			// still has an entry for the removal callback to drop.
			m_cAsyncSslThreadMap.put(iClientReference, cAsyncSslThread);
			
			cThread.start();
		}
		finally
		{
			Debug.ExitFunction();
		}
	}
	
	public void Close(int iClientReference)
	{
		Debug.EnterFunction();
		try
		{
			Debug.Trace(this, "Close - iClientReference=%d", iClientReference);
			
			CAsyncSslThread cAsyncSslThread = m_cAsyncSslThreadMap.get(iClientReference);
			// The reference must still be registered, because the lookup result is used without a
			// null check.
			cAsyncSslThread.Close();
			m_cAsyncSslThreadMap.remove(iClientReference);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}
	
	public void Cancel(int iClientReference)
	{
		Debug.EnterFunction();
		try
		{
			Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
			
			CAsyncSslThread cAsyncSslThread = m_cAsyncSslThreadMap.get(iClientReference);
			// An unknown or already removed reference is tolerated here, and the remove below then
			// does nothing.
			if (cAsyncSslThread != null)
			{
				cAsyncSslThread.Cancel();
			}
			m_cAsyncSslThreadMap.remove(iClientReference);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}
	
	public void Write(int iClientReference, byte[] abBuffer)
	{
		CAsyncSslThread cAsyncSslThread = m_cAsyncSslThreadMap.get(iClientReference);
		// Same precondition as Close: the reference must be registered.
		cAsyncSslThread.Write(abBuffer);
	}

	public void IAsyncSslClosedConnectionClosed(int iSystemReference)
	{
		Debug.EnterFunction();
		try
		{
			Debug.Trace(this, "IAsyncSslClosedConnectionClosed - iSystemReference=%d", iSystemReference);
			
			// Called back with the reference the worker was built with, so it removes the same key
			// Connect inserted.
			m_cAsyncSslThreadMap.remove(iSystemReference);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}
}
