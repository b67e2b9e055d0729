/*
 * Starts a background DNS lookup worker for each client reference and keeps it in a shared map so
 * that Cancel can reach it. DnsQuery builds a CDnsThread with the caller's IDns listener and
 * starts it at default priority. No close listener is passed to the worker, so within this class
 * only Cancel removes entries. GetDnsServerIpAddresses works on its own: it reads the platform DNS
 * properties through reflection and does not use the map.
 */
package shared.Connections;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CDnsThread;
import shared.MobileVoip.Debug;

public class CDns 
{
	private static CDns m_cInstance = null;
	
	/**
	 * Maps each client reference to its lookup worker; a repeated reference replaces the earlier
	 * entry.
	 */
	Map<Integer, CDnsThread> m_cDnsThreadMap = new HashMap<>();
	
	private CDns() 
	{	
	}
	
	public static CDns Instance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new CDns();
		}
		
		return m_cInstance;
	}
	
	public void DnsQuery(int iClientReference, String sHostName, IDns itfDns) 
	{
		Debug.EnterFunction();
		try
		{
			Debug.Trace(this, "DnsQuery - iClientReference=%d, sHostName=%s", iClientReference, sHostName);
			
			CDnsThread cDnsThread = new CDnsThread(iClientReference, itfDns, sHostName);
			Thread cThread = new Thread(cDnsThread);
			
			// The worker is registered before its thread starts, so Cancel can reach it from the
			// moment DnsQuery returns.
			m_cDnsThreadMap.put(iClientReference, cDnsThread);
			
			cThread.start();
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
			
			CDnsThread cDnsThread = m_cDnsThreadMap.get(iClientReference);
			// An unknown reference does nothing, so calling Cancel again after a previous Cancel
			// is harmless.
			if (cDnsThread != null)
			{
				cDnsThread.Cancel();
				m_cDnsThreadMap.remove(iClientReference);
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
	}	
	
	// Reads the DNS servers from the hidden android.os.SystemProperties class; returns them separated by ';'
	public String GetDnsServerIpAddresses()
	{
	    // Stays empty if the class or method is missing, or if every property is null or empty.
	    String resultString = "";

	    Class<?> SystemProperties = null;
	    try 
	    {
            SystemProperties = Class.forName("android.os.SystemProperties");
        } 
	    catch (ClassNotFoundException e) 
	    {
        }
	    
	    if (SystemProperties != null)
	    {	    
		    Method method = null;
		    try 
		    {
	            // Looks up the static get(String) method; invoke below passes null as the receiver
	            // because the method is static.
	            method = SystemProperties.getMethod("get", new Class[] { String.class });
	        } 
	        catch (NoSuchMethodException e) 
	        {
	        }
		    
		    if (method != null)
		    {
			    ArrayList<String> servers = new ArrayList<String>();
	
			    String[] adnsPlatformProperties = { "net.dns1", "net.dns2", "net.dns3", "net.dns4" };
	
			    for (String adnsPlatformProperty: adnsPlatformProperties) 
			    {
			        String value = null;
			        try 
			        {
		                // A property that fails to read is skipped through the empty catches, and
		                // the loop moves on to the next name.
		                value = (String) method.invoke(null, adnsPlatformProperty);
		            } 
			        catch (IllegalArgumentException e) 
			        {
		            } 
			        catch (IllegalAccessException e) 
			        {
		            } 
			        catch (InvocationTargetException e) 
			        {
		            }
	
			        // Empty values and repeats are dropped, so the order of first appearance is
			        // kept; for example, dns1="A", dns2="A", dns3="", dns4="B" gives "A;B;".
			        if (value != null && !"".equals(value) && !servers.contains(value))
			        {
			            servers.add(value);
		
			            // Each kept server is followed by ';', so a non-empty result always ends
			            // with a separator.
			            resultString = resultString + value;
			            resultString = resultString + ";";
			        }
			    }
		    }
	    }
	    
	    return resultString;
	}
}
