/*
 * Events reported for a UDP connection, each carrying the client reference given to Connect.
 */
package shared.Connections;

public interface IAsyncUdp 
{
	void IAsyncUdpConnectionError(int iClientReference, String sErrorText);
	void IAsyncUdpConnectionConnected(int iClientReference);
	void IAsyncUdpConnectionClosed(int iClientReference);
	void IAsyncUdpConnectionData(int iClientReference, byte[] abBuffer, int iSize);
}
