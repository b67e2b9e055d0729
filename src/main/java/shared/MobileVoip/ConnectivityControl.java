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
	
	/**
	 * Returns a plain int; it matches an EConnectionType only through toInt.
	 */
	public int GetInternetConnectionType();
	public String GetNativeCellularNetworkType();

	// Values follow ConnectivityManager.TYPE_* (-1: no connection); Unknown is a connected network of another type
	public enum EConnectionType
	{
		connectionTypeNoInternet(-1),
		connectionTypeUnknown(-2),
		connectionTypeCellular(0),
		connectionTypeWiFi(1),
		connectionTypeEthernet(9);

		private final int id;

		EConnectionType(int id)
		{
			this.id = id;
		}

		/**
		 * No reverse lookup exists, so mapping an int back means scanning values().
		 */
		public int toInt()
		{
			return id;
		}
	}
}
