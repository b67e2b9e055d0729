/*
 * Receives each request's status, body and final scheme-and-host, keyed by the client reference.
 */
package shared.Web;

public interface IWebRequest {
	
	public void IWebRequestResult(
			
			int iClientReference,
			
			int iStatusCode,
			
			byte[] abData,
			
			int iDataLength,
			
			String sBaseUrl
			
			);

}
