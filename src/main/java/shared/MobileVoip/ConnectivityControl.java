package shared.MobileVoip;

import GarleLin.Connections.IConnections;

import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;

public interface ConnectivityControl extends IConnections, IDns, IAsyncTcp, IAsyncUdp, IAsyncSsl
{
	public void  Start();
	public void  Stop();

	public void  GetWifiLock(); 		// Call this function to keep wifi alive!
	public void  ReleaseWifiLock(); 	// Call this function to release the wifi lock

	public void  CheckConnectivity();

	public void  DisruptUdpData( boolean yes);
	
	public int GetInternetConnectionType();
	public String GetNativeCellularNetworkType();
}
