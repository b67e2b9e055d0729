package GarleLin.Connections;

public interface IConnections {
	// Releases a TCP/SSL or UDP connection
	void IConnectionsCancelConnection(int iRequestId);

	// Start TCP/SSL connection request to specified sIpAddress and service in sServiceName
	// Connections are later referred to by iRequestId
	boolean IConnectionsStartTcpConnection (int iRequestId, String sIpAddress, int iPortNr);
	boolean IConnectionsStartSslConnection (int iRequestId, String sIpAddress, int iPortNr, String sServiceName);

	/**
	 * Web requests have their own cancel method; IConnectionsCancelConnection covers only TCP/SSL
	 * and UDP connections.
	 */
	boolean IConnectionsStartWebRequest(int iRequestId, String sUrl);
	void IConnectionsCancelWebRequest(int iRequestId);

	// Start UDP connection request to specified sIpAddress and port
	// Connections are later referred to by iRequestId
	boolean IConnectionsStartUdpConnection (int iRequestId, String sIpAddress, int iPortNr);
	
	// Send iDataSize bytes of sData over the connection with matching iRequestId
	void IConnectionsSendData (int iRequestId, byte[] sData, int iDataSize);
	
	// Starts a DNS query for sHostname; the reply is associated with iDnsId
	boolean IConnectionsDnsQuery (int iDnsId, String sHostname);

	// Removes a pending DNS query with the matching iDnsId
	void IConnectionsCancelDnsQuery(int iDnsId);

	// Return a string with comma separated DNS server IP addresses like "8.8.8.8,4.4.4.4"
	String IConnectionsDnsSystemGetDnsServerIpAddresses();

	int IConnectionsGetCurrentInternetConnectionType();

	String IConnectionsGetCurrentWifiSsid();
	
	String IConnectionsGetCurrentNativeCellularNetworkType();

	boolean IConnectionsIsDataConnectionAvailable(); 
	
	// The iMailQueueId is later used to report the mail result
	boolean IConnectionsStartMail (int iMailQueueId, String sTo, String sSubject, String sNickName);
	/**
	 * Pass the same iMailQueueId that was given to IConnectionsStartMail.
	 */
	void IConnectionsCancelMail (int iMailQueueId);
}
