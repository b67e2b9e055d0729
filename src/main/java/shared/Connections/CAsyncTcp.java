/*
 * Keeps one shared registry that starts a TCP connection worker for each client reference and
 * sends later Close, Cancel and Write calls to that worker. Connect builds a CAsyncTcpThread,
 * registers it, and starts it on a new thread at default priority. The worker receives this object
 * as its IAsyncTcpClosed listener, and that callback removes its map entry. All methods share the
 * single map, keyed by the caller's reference.
 */
package shared.Connections;

import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CAsyncTcpThread;
import shared.Connections.Private.IAsyncTcpClosed;
import shared.MobileVoip.Debug;

public class CAsyncTcp implements IAsyncTcpClosed
{
	private static CAsyncTcp m_cInstance = null;
	
	/**
	 * Maps each client reference to its worker; calling Connect again with the same reference
	 * replaces the earlier entry.
	 */
	Map<Integer, CAsyncTcpThread> m_cAsyncTcpThreadMap = new HashMap<>();
	
	private CAsyncTcp() 
	{
	}
	
	public static CAsyncTcp Instance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new CAsyncTcp();
		}
		
		return m_cInstance;
	}
	
	public void Connect(int iClientReference, String sIpAddress, int iPort, IAsyncTcp itfAsyncTcp) 
	{
		Debug.EnterFunction();
		try
		{
			Debug.Trace(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", iClientReference, sIpAddress, iPort);
			
			CAsyncTcpThread cAsyncTcpThread = new CAsyncTcpThread(iClientReference, itfAsyncTcp, this, sIpAddress, iPort);
			Thread cThread = new Thread(cAsyncTcpThread);
			
			// The worker is put in the map before start, so a close callback from a worker that
			// ends quickly removes an entry that already exists.
			m_cAsyncTcpThreadMap.put(iClientReference, cAsyncTcpThread);
			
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
			
			CAsyncTcpThread cAsyncTcpThread = m_cAsyncTcpThreadMap.get(iClientReference);
			// The reference must be registered, because the lookup result is used directly.
			cAsyncTcpThread.Close();
			m_cAsyncTcpThreadMap.remove(iClientReference);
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
			
			CAsyncTcpThread cAsyncTcpThread = m_cAsyncTcpThreadMap.get(iClientReference);
			// An unknown reference is accepted: the null check skips Cancel, and removing an
			// absent key does nothing.
			if (cAsyncTcpThread != null)
			{
				cAsyncTcpThread.Cancel();
			}
			m_cAsyncTcpThreadMap.remove(iClientReference);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}
	
	public void Write(int iClientReference, byte[] abBuffer)
	{
		CAsyncTcpThread cAsyncTcpThread = m_cAsyncTcpThreadMap.get(iClientReference);
		// Same precondition as Close: the reference must be registered.
		cAsyncTcpThread.Write(abBuffer);
	}
	
	public void IAsyncTcpClosedConnectionClosed(int iSystemReference)
	{
		Debug.EnterFunction();
		try
		{
			Debug.Trace(this, "IAsyncTcpClosedConnectionClosed - iSystemReference=%d", iSystemReference);
			
			m_cAsyncTcpThreadMap.remove(iSystemReference);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}
}
