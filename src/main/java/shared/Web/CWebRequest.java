/*
 * Starts each HTTP GET on its own thread and keeps that worker under the caller's reference, so
 * that Cancel can later detach its callback. Get registers the worker before starting the thread.
 * Cancel clears the worker's callback and drops the map entry, but the network request keeps
 * running.
 */
package shared.Web;

import java.util.HashMap;
import java.util.Map;

import shared.Web.Private.CWebRequestThread;

public class CWebRequest {
	
	// Singleton
	private static CWebRequest m_cInstance;

	private CWebRequest() {
		
	}
	
	public static CWebRequest Instance()  {
		
		if(m_cInstance == null)  {
			
			m_cInstance = new CWebRequest();
					
		}
		
		return(m_cInstance);
		
	}
	
	/**
	 * A second Get with the same reference replaces the earlier entry, so Cancel then reaches only
	 * the newest worker.
	 */
	Map<Integer, CWebRequestThread> m_cWebRequestThreadMap = new HashMap<Integer, CWebRequestThread>();

	public void Get(
		
		int iClientReference,
		String sUrl,
		IWebRequest itfWebRequest
		
	)  {
	
		CWebRequestThread cWebRequestThread = new CWebRequestThread(iClientReference, itfWebRequest, sUrl);
		
		Thread cThread = new Thread(cWebRequestThread);

		m_cWebRequestThreadMap.put(iClientReference, cWebRequestThread);
		
		cThread.start();

	}
	
	public void Cancel(

			int iClientReference
			
			)  {
		
			CWebRequestThread cWebRequestThreadThread = m_cWebRequestThreadMap.get(iClientReference);
			
			cWebRequestThreadThread.Cancel();
			
			m_cWebRequestThreadMap.remove(iClientReference);
			
		}
	
}
