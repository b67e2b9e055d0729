/*
 * Runs one HTTP GET on a worker thread, following 301, 302 and 303 redirects, buffers the whole
 * body in memory and reports it through the callback. Trace output and the callback run while
 * holding the shared CLock. Cancel nulls the callback so that a later result is dropped. A failure
 * in Get, including a malformed URL, is logged and reported as status -1 with no data.
 */
package shared.Web.Private;

import GarleLin.CLock;

import android.annotation.SuppressLint;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

import shared.MobileVoip.Debug;
import shared.Web.IWebRequest;

public class CWebRequestThread implements Runnable {
	
	private int m_iClientReference;
	
	private IWebRequest m_itfWebRequest;
	
	private String m_sUrl;
	
	public CWebRequestThread(
			
			int iClientReference,
			
			IWebRequest itfWebRequest,
			
			String sUrl
				
			)  {
		
		m_iClientReference = iClientReference;
		
		m_itfWebRequest = itfWebRequest;
		
		m_sUrl = sUrl;
		
	}
	
	/**
	 * Only detaches the callback; the request in flight continues, and its result is discarded at
	 * the null checks below.
	 */
	public void Cancel()  {
		
		m_itfWebRequest = null;
		
	}
	
	@Override
	public void run() {

		try {
			
			Get();
			
		}
		catch(Throwable e)  {
			
			Log.e("MobileVoip", "", e);
			
			CLock.getInstance().myLock();
			
			Debug.EnterFunction();
			
			try  {
		
				if(m_itfWebRequest != null)
				{
					
					// Status -1 with null data and length 0 marks a failure, and the original URL
					// is passed as the base instead of a scheme-and-host.
					m_itfWebRequest.IWebRequestResult(
							
							m_iClientReference,
							
							-1,
							
							null,
							
							0,
							
							m_sUrl
							
							);
				}
				
			}
			finally  {
			
				Debug.ExitFunction();
		
				CLock.getInstance().myUnlock();
				
			}
			
		}

	}
	
	
	@SuppressLint("NewApi")
	public void Get(

	)
	throws URISyntaxException, ClientProtocolException, IOException    {
		
		// A new client is made for each request and is closed in the outer finally.
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		
		try  {
		
			URI uri = new URI(m_sUrl);
			
			HttpResponse res;
			
			InputStream data;
			
			ByteArrayOutputStream bout;
			
			boolean redirect = false;
			
			int statusCode;
			
			// Follow redirects until a non-redirect response arrives
			do  {
			
				CLock.getInstance().myLock();
				
				Debug.EnterFunction();
				
				try  {
					
					Debug.Trace(this, "Get: %s", uri.toASCIIString());
					
				}
				finally  {
					
					Debug.ExitFunction();
					
					CLock.getInstance().myUnlock();
					
				}
				
				res = client.execute(new HttpGet(uri));
				
				data = res.getEntity().getContent();
				
				bout = new ByteArrayOutputStream();
				
				byte[] buf = new byte[1024];
				
				int len;
				
				// Reads 1024-byte chunks until read returns -1 or 0, keeping the full body
				// whatever the status code.
				do  {
					
					len = data.read(buf);
					
					if(len <= 0)  {
						
						break;
						
					}
					
					bout.write(buf, 0, len);
					
				} while(true);
				
				data.close();
				
				statusCode = res.getStatusLine().getStatusCode();
				
				// Only these three codes are followed; any other code, such as 307, ends the loop,
				// and its body is what gets reported.
				if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY ||
						statusCode == HttpStatus.SC_MOVED_PERMANENTLY ||
						statusCode == HttpStatus.SC_SEE_OTHER) {
					uri = uri.resolve(new URI(res.getHeaders("Location")[0].getValue()));
					redirect = true;
				} else {
					redirect = false;
				}
				
			} while(redirect);
			
			CLock.getInstance().myLock();
			
			Debug.EnterFunction();
			
			try  {
		
				if(m_itfWebRequest != null)
				{
					
					m_itfWebRequest.IWebRequestResult(
							
							m_iClientReference,
							
							statusCode,
							
							bout.toByteArray(),
							
							bout.size(),
							
							uri.toURL().getProtocol() + "://" + uri.toURL().getHost()
							
							);
					
				}
				
			}
			finally  {
			
				Debug.ExitFunction();
		
				CLock.getInstance().myUnlock();
				
			}
			
		}
		finally  {

			// Closes the client whether Get returns normally or throws.
			client.close();
			
		}

	}

}
