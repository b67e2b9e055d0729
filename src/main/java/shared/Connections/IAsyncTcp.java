/*
 * Events reported for a TCP connection, each carrying the client reference given to
 * CAsyncTcp.Connect.
 */
package shared.Connections;

public interface IAsyncTcp 
{
	void IAsyncTcpConnectionError(int iClientReference, String sErrorText);
	void IAsyncTcpConnectionConnected(int iClientReference);
	void IAsyncTcpConnectionClosed(int iClientReference);
	void IAsyncTcpConnectionData(int iClientReference, byte[] abBuffer, int iSize);
}
