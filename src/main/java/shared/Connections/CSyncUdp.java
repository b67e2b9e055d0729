/*
 * Keeps one shared registry that starts a CSyncUdpThread for each client reference, runs it on a
 * maximum-priority thread, and sends later Close, Cancel and Write calls to it. The worker
 * receives this object as its IAsyncUdpClosed listener, and that callback removes the map entry.
 * Unlike the other registries, these methods only trace and do not wrap their work in Debug enter
 * and exit calls.
 */
package shared.Connections;

import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CSyncUdpThread;
import shared.Connections.Private.IAsyncUdpClosed;
import shared.MobileVoip.Debug;

public class CSyncUdp implements IAsyncUdpClosed
{
	private static CSyncUdp m_cInstance = null;
	
	/**
	 * Maps each client reference to its worker; calling Connect again with the same reference
	 * replaces the earlier entry.
	 */
	Map<Integer, CSyncUdpThread> m_cSyncUdpThreadMap = new HashMap<>();
	
	private CSyncUdp() 
	{
	}
	
	public static CSyncUdp Instance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new CSyncUdp();
		}
		
		return m_cInstance;
	}
	
	public void Connect(int iClientReference, String sIpAddress, int iPort, IAsyncUdp itfAsyncUdp) 
	{
		Debug.Trace(this, "Connect - iClientReference=%d, sIpAddress=%s, iPort=%d", iClientReference, sIpAddress, iPort);
		
		CSyncUdpThread cSyncUdpThread = new CSyncUdpThread(iClientReference, itfAsyncUdp, this, sIpAddress, iPort);
		Thread cThread = new Thread(cSyncUdpThread);
		cThread.setPriority(Thread.MAX_PRIORITY);
		
		// The worker is registered before start so that its close callback finds the entry to
		// remove.
		m_cSyncUdpThreadMap.put(iClientReference, cSyncUdpThread);
		
		cThread.start();
	}
	
	public void Close(int iClientReference)
	{
		Debug.Trace(this, "Close - iClientReference=%d", iClientReference);
		
		CSyncUdpThread cSyncUdpThread = m_cSyncUdpThreadMap.get(iClientReference);
		// The reference must be registered, because the lookup result is used directly.
		cSyncUdpThread.Close();
		m_cSyncUdpThreadMap.remove(iClientReference);
	}
	
	public void Cancel(int iClientReference)
	{
		Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
		
		CSyncUdpThread cSyncUdpThread = m_cSyncUdpThreadMap.get(iClientReference);
		// A missing worker is skipped, and the remove below then does nothing.
		if (cSyncUdpThread != null)
			cSyncUdpThread.Cancel();
		m_cSyncUdpThreadMap.remove(iClientReference);
	}
	
	public void Write(int iClientReference, byte[] abBuffer)
	{
		CSyncUdpThread cSyncUdpThread = m_cSyncUdpThreadMap.get(iClientReference);
		// Same precondition as Close: the reference must be registered.
		cSyncUdpThread.Write(abBuffer);
	}
	
	public void IAsyncUdpClosedConnectionClosed(int iSystemReference)
	{
		Debug.Trace(this, "IAsyncUdpClosedConnectionClosed - iSystemReference=%d", iSystemReference);
		
		m_cSyncUdpThreadMap.remove(iSystemReference);
	}	
}
