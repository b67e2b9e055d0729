/*
 * Result callbacks for DnsQuery, each echoing the client reference and host name.
 */
package shared.Connections;

public interface IDns
{
	void IDnsError(int iClientReference, String sHostName, String sErrorText);
	void IDnsSucces(int iClientReference, String sHostName, String sIpAddresses);
}
