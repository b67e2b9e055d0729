/*
 * Events reported for an SSL connection, each carrying the client reference given to
 * CAsyncSsl.Connect.
 */
package shared.Connections;

public interface IAsyncSsl 
{
	void IAsyncSslConnectionError(int iClientReference, String sErrorText);
	void IAsyncSslConnectionConnected(int iClientReference);
	void IAsyncSslConnectionClosed(int iClientReference);
	void IAsyncSslConnectionData(int iClientReference, byte[] abBuffer, int iSize);
}
