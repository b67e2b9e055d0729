/*
 * Keeps one shared registry that starts a UDP worker for each client reference and sends later
 * Close, Cancel and Write calls to that worker. Connect builds a CAsyncUdpThread, registers it,
 * and runs it on its own maximum-priority thread. The worker receives this object as its
 * IAsyncUdpClosed listener, and that callback removes the entry. All methods share one map, keyed
 * by the caller's reference.
 */
package shared.Connections;

import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CAsyncUdpThread;
import shared.Connections.Private.IAsyncUdpClosed;
import shared.MobileVoip.Debug;

public class CAsyncUdp implements IAsyncUdpClosed
{
	private static CAsyncUdp m_cInstance = null;
	
	/**
	 * Maps each client reference to its worker; calling Connect again with the same reference
	 * replaces the earlier entry.
	 */
	Map<Integer, CAsyncUdpThread> m_cAsyncUdpThreadMap = new HashMap<>();
	
	private CAsyncUdp() 
	{
	}
	
	public static CAsyncUdp Instance()
	{		
		if (m_cInstance == null)
		{
			m_cInstance = new CAsyncUdp();
		}
		
		return m_cInstance;
	}
	
	public void Connect(int iClientReference, String sIpAddress, int iPort, IAsyncUdp itfAsyncUdp) 
	{
		Debug.EnterFunction();
		try
		{
			Debug.Trace(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", iClientReference, sIpAddress, iPort);
			
			CAsyncUdpThread cAsyncUdpThread = new CAsyncUdpThread(iClientReference, itfAsyncUdp, this, sIpAddress, iPort);
			Thread cThread = new Thread(cAsyncUdpThread);
			cThread.setPriority(Thread.MAX_PRIORITY);
			
			// The worker is registered before its thread starts, so the close callback can find
			// and remove the entry even if the worker ends at once.
			m_cAsyncUdpThreadMap.put(iClientReference, cAsyncUdpThread);
			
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
			
			CAsyncUdpThread cAsyncUdpThread = m_cAsyncUdpThreadMap.get(iClientReference);
			// The reference must be registered, because the lookup result is used without a null
			// check.
			cAsyncUdpThread.Close();
			m_cAsyncUdpThreadMap.remove(iClientReference);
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
			
			CAsyncUdpThread cAsyncUdpThread = m_cAsyncUdpThreadMap.get(iClientReference);
			// Here the remove sits inside the null check, which has the same effect as in the TCP
			// and SSL registries, since removing an absent key does nothing.
			if (cAsyncUdpThread != null)
			{
				cAsyncUdpThread.Cancel();
				m_cAsyncUdpThreadMap.remove(iClientReference);
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
	}
	
	public void Write(int iClientReference, byte[] abBuffer)
	{
		CAsyncUdpThread cAsyncUdpThread = m_cAsyncUdpThreadMap.get(iClientReference);
		// Same precondition as Close: the reference must be registered.
		cAsyncUdpThread.Write(abBuffer);
	}
	
	public void IAsyncUdpClosedConnectionClosed(int iSystemReference)
	{
		Debug.EnterFunction();
		try
		{
			Debug.Trace(this, "IAsyncUdpClosedConnectionClosed - iSystemReference=%d", iSystemReference);
			
			m_cAsyncUdpThreadMap.remove(iSystemReference);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}
}
