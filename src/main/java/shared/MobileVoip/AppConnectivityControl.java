/*
 * Bridges the native connection layer and the Android platform: it opens, feeds and cancels TCP,
 * UDP and SSL connections, runs DNS queries, web requests and mail hand-offs, and passes each
 * asynchronous result back to the Connections singleton under the caller's reference number. A map
 * from reference to protocol decides which transport engine gets each cancel, write or close.
 * Alongside, it tracks the current internet connection type and the cellular network type from
 * platform callbacks and logs every change to the event store. Construction, SetDependencies and
 * Start must come in that order before the broadcast receivers fire. Most state changes run under
 * the global CLock.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.Connections.Connections;
import GarleLin.Overview.StateRegister;
import GarleLin.UserAccount.IUserAccount;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zaldebex.com.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import shared.Connections.CAsyncSsl;
import shared.Connections.CAsyncTcp;
import shared.Connections.CAsyncUdp;
import shared.Connections.CDns;
import shared.Web.CWebRequest;
import shared.Web.IWebRequest;

/**
 * Implements ConnectivityControl. It also acts as the callback target handed to CDns, CAsyncTcp,
 * CAsyncUdp and CAsyncSsl, which is why the IDns and IAsync methods below exist.
 */
public class AppConnectivityControl implements ConnectivityControl 
{
	// WIFI
	private WifiMonitor mWifiReceiver;
	
	// MOBILE
	private MobileDataStrengthListener mMobileDataStrengthListener;
	/**
	 * Created and registered for data-connection-state changes in Start; it keeps the stored
	 * native cellular type current.
	 */
	private MobileDataNetworkTypeListener mMobileDataNetworkTypeListener;
	
	// Connectivity
	private ConnectionMonitor mConnectionReceiver;
	/**
	 * Used for every system service lookup, receiver registration and activity start in this
	 * class, including from the inner classes.
	 */
	private Context mContext;
	
	/**
	 * Set by SetDependencies; ConnectionMonitor calls it to block calls when the device moves to
	 * Wi-Fi.
	 */
	private CommunicationControl mCommunicationControl;
	/**
	 * Set by SetDependencies; read for the user's log-on state in ConnectionMonitor and used by
	 * AsyncMail to show a toast when no mail client exists.
	 */
	private UserControl mUserControl;
	
	/**
	 * Maps each live reference number to the protocol it was started with. Entries are added by
	 * the three start methods and removed by cancel, by TCP/SSL close and error callbacks, by UDP
	 * close, by SetDisconnectTimerBoolean and by Stop. A send or cancel for a reference with no
	 * entry does nothing.
	 */
	private HashMap<Integer, EConnectionProtocol> m_cConnectionTypeMap;
	/**
	 * Holds EConnectionType.toInt() of the last value passed to setInternetConnectionType; the
	 * code compares it with -1 and 1 in several places.
	 */
	int 								m_iInternetConnectionType;
	/**
	 * Decimal string of a TelephonyManager network type, either read from the platform or taken
	 * from a listener callback.
	 */
	String 							    m_sNativeCellularNetworkType;
    /**
     * While true, TCP and SSL start requests are sent to a fixed host on port 1 instead of their
     * real target; UDP starts are not affected.
     */
    private boolean mDisconnectTimer;
    /**
     * Reference of the most recent TCP or SSL start request. UDP starts do not update it.
     * SetDisconnectTimerBoolean closes the connection it names.
     */
    private int ref;
    /**
     * When true, IAsyncUdpConnectionData drops every incoming UDP payload; outgoing UDP data is
     * not affected.
     */
    private boolean disruptUdpData = false;

    /**
     * Non-null only between a GetWifiLock call made while the stored type is 1 and the next
     * ReleaseWifiLock.
     */
    WifiManager.WifiLock m_cWifiLock = null;
    /**
     * Set only when GetWifiLock itself switched Wi-Fi off, so that ReleaseWifiLock switches it
     * back on only in that case.
     */
    boolean m_bWifiIsDisabledByUs = false;
    /**
     * Maps a mail reference to its running AsyncMail. An entry is added only after the thread
     * started and is removed on cancel or when the result is reported.
     */
    Map<Integer, AsyncMail> m_cAsyncMailThreadMap;

	
	/**
	 * Selects which transport singleton (CAsyncTcp, CAsyncUdp or CAsyncSsl) receives cancel, write
	 * and close calls for a reference.
	 */
	enum EConnectionProtocol
	{
		eTcp,
		eUdp,
		eSsl
	}

	/**
	 * Only stores the context and sets up empty maps. No receiver or listener is active until
	 * Start runs, and the inner classes need SetDependencies first.
	 */
	public AppConnectivityControl(Context context)
	{
		mWifiReceiver = null;
		mMobileDataStrengthListener = null;
		mMobileDataNetworkTypeListener = null;
  		m_cConnectionTypeMap = new HashMap<Integer, EConnectionProtocol>();
  		m_cAsyncMailThreadMap = new HashMap<Integer, AppConnectivityControl.AsyncMail>();
        m_cWifiLock = null;
        m_bWifiIsDisabledByUs = false;
		mContext = context;
	}

	/**
	 * Must be called before any connectivity broadcast or mail callback arrives, because
	 * ConnectionMonitor and AsyncMail use these fields without null checks.
	 */
	public void SetDependencies(CommunicationControl communicationControl, UserControl userControl)
	{
		mCommunicationControl = communicationControl;
		mUserControl = userControl;
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:         Start
	//
	// ---------------------------------------------------------------------------
	@Override
	public void Start()
	{

		// The whole start-up sequence runs under the global lock. The setters called below take
		// the same lock again.
		CLock.getInstance().myLock();
		Debug.EnterFunction();
        try
        {
				// Seeds the stored state from the currently active network, so the getters return
				// a valid value before the first broadcast arrives.
				ConnectivityManager conn_manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network_info = conn_manager.getActiveNetworkInfo();
                // A null NetworkInfo (no active network) and a network that is present but not
                // connected both take the no-internet branch.
                if (network_info != null && network_info.isConnected() == true)
                {
                    // getType() returns a ConnectivityManager.TYPE_* value; for example TYPE_WIFI
                    // is translated to connectionTypeWiFi before it is stored.
                    setInternetConnectionType(TranslateInternetConnectionType(network_info.getType()));
                    String sNativeCellularNetworkType = getNativeCellularNetworkType();
                    setNativeCellularNetworkType(sNativeCellularNetworkType);
                }
                else
                {
                    // Stores the no-internet type and the unknown cellular type. Each setter also
                    // writes an event, so every Start logs two connectivity events.
                    setInternetConnectionType(EConnectionType.connectionTypeNoInternet);
                    setNativeCellularNetworkType(Integer.toString(TelephonyManager.NETWORK_TYPE_UNKNOWN));
                }
                // Activate connectivity monitor
                mConnectionReceiver = new ConnectionMonitor();
                // CONNECTIVITY_ACTION is the only action this receiver filters on;
                // ConnectionMonitor still checks the action before acting.
                IntentFilter aFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                mContext.registerReceiver(mConnectionReceiver, aFilter);

                // Activate mobile network type monitor
                mMobileDataNetworkTypeListener = new MobileDataNetworkTypeListener();
                TelephonyManager mobManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                // LISTEN_DATA_CONNECTION_STATE makes the telephony service call
                // onDataConnectionStateChanged in MobileDataNetworkTypeListener with the new
                // network type.
                mobManager.listen(mMobileDataNetworkTypeListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		} 
        finally 
        {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:         Stop
	//
	// ---------------------------------------------------------------------------
	@Override
	public void Stop()
	{
		// Deactivate connectivity monitor
		mContext.unregisterReceiver(mConnectionReceiver);

		// Deactivate wifi monitor
		if(mWifiReceiver!=null)
			mContext.unregisterReceiver(mWifiReceiver);

		// Cancel all open connections
		CLock.getInstance().myLock();
		// The receivers above are unregistered before the lock is taken. This assumes Start
		// registered mConnectionReceiver earlier.
		Debug.EnterFunction();
        try
        {
				// Every tracked connection is cancelled through the engine matching its recorded
				// protocol. The map is then emptied in one step, so close or error callbacks that
				// come later find no entry to remove.
				Iterator<Integer> aIter = m_cConnectionTypeMap.keySet().iterator();
				while(aIter.hasNext())
				{
					int iClientReference = aIter.next();
					EConnectionProtocol eConnectionProtocol = m_cConnectionTypeMap.get(iClientReference);
					switch (eConnectionProtocol)
					{
					case eTcp:
						CAsyncTcp.Instance().Cancel(iClientReference);
						break;
					case eUdp:
						CAsyncUdp.Instance().Cancel(iClientReference);
						break;
					case eSsl:
						CAsyncSsl.Instance().Cancel(iClientReference);
						break;
					}
				}
				m_cConnectionTypeMap.clear();
		} 
        finally 
        {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

    /**
     * Reads the current TelephonyManager network type and returns it as a decimal string. For
     * example, NETWORK_TYPE_UNKNOWN (0) becomes "0".
     */
    private String getNativeCellularNetworkType()
    {
		String sNetworkType;

		CLock.getInstance().myLock();
		Debug.EnterFunction();
        try
        {
				TelephonyManager tMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				int iNetworkType = tMgr.getNetworkType();
				sNetworkType = Integer.toString(iNetworkType);
				Debug.Trace(this, "Native Network Type: %s", sNetworkType);
		} 
        finally 
        {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
        return sNetworkType;
    }
    
	/**
	 * The event is logged before the field changes, and it is logged on every call, even when the
	 * type is unchanged.
	 */
	private void setInternetConnectionType(EConnectionType iInternetConnectionType)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
        try
        {
				// Register internet connection type
				EventDbs.instance.Add(EventDbs.EventType.Connectivity, Integer.toString(iInternetConnectionType.toInt()));

	           	m_iInternetConnectionType = iInternetConnectionType.toInt();
				Debug.Trace(this, "m_iInternetConnectionType: %d", m_iInternetConnectionType);
		} 
        finally 
        {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Reads the field without taking the CLock, so it returns whatever the last setter stored.
	 */
	@Override
	public int GetInternetConnectionType()
	{
		return m_iInternetConnectionType;
	}
	
	// ---------------------------------------------------------------------------
	// FUNCTION:         TranslateInternetConnectionType
	//
	// DESCRIPTION:
	// Maps an Android network type (ConnectivityManager.TYPE_*) to the
	// internet connection type stored by setInternetConnectionType().
	// ---------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	public EConnectionType TranslateInternetConnectionType(int iSystemNetworkType)
	{
		// Holds the default result for any platform type not listed in the switch.
		EConnectionType connectionTypeUnknown = EConnectionType.connectionTypeUnknown;
		EConnectionType iTranslatedNetworkType;

		CLock.getInstance().myLock();
		Debug.EnterFunction();
        try
        {
				// Input is a ConnectivityManager.TYPE_* value. All mobile variants collapse to
				// cellular. WiMAX, Bluetooth and dummy networks count as no internet even when
				// they are connected. Any other value, such as TYPE_VPN, maps to unknown.
				switch (iSystemNetworkType)
				{
					// Cellular network types
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_MOBILE_SUPL:
					{
						iTranslatedNetworkType = EConnectionType.connectionTypeCellular; 
						break;
					}

					// Wifi network type
					case ConnectivityManager.TYPE_WIFI:
					{
						iTranslatedNetworkType = EConnectionType.connectionTypeWiFi;
						break;
					}

					case ConnectivityManager.TYPE_ETHERNET:
					{
						iTranslatedNetworkType = EConnectionType.connectionTypeEthernet;
						break;
					}
								
					case ConnectivityManager.TYPE_WIMAX:
					case ConnectivityManager.TYPE_BLUETOOTH:
					case ConnectivityManager.TYPE_DUMMY:
						iTranslatedNetworkType = EConnectionType.connectionTypeNoInternet;
						break;

					// Unknown internet network types
					default:
						iTranslatedNetworkType = connectionTypeUnknown;
						break;
				}
		} 
        finally 
        {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
		return iTranslatedNetworkType;
	}

	/**
	 * Like setInternetConnectionType, this logs the new value as a connectivity event and then
	 * stores it, once per call.
	 */
	private void setNativeCellularNetworkType(String sNativeCellularNetworkType)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
        try
        {
				// Register cellular network type
				EventDbs.instance.Add(EventDbs.EventType.Connectivity, sNativeCellularNetworkType);

				m_sNativeCellularNetworkType = sNativeCellularNetworkType;
				Debug.Trace(this, "m_sNativeCellularNetworkType: %s", m_sNativeCellularNetworkType);
		} 
        finally 
        {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Returns the stored string without asking the platform again; the string changes only through
	 * setNativeCellularNetworkType.
	 */
	@Override
	public String GetNativeCellularNetworkType()
	{
		return m_sNativeCellularNetworkType;
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:         IConnectionsCancelConnection
	//
	// ---------------------------------------------------------------------------
	@Override
	public void IConnectionsCancelConnection(int iSystemReference)
	{
		Debug.EnterFunction();
        try
        {
				Debug.Trace(this, "IConnectionsCancelConnection - iSystemReference=%d", iSystemReference);
				EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsCancelConnection");

	         	// No CLock is taken here. An unknown or already removed reference skips both the
	         	// cancel and the removal.
	         	EConnectionProtocol eCT = m_cConnectionTypeMap.get(iSystemReference);
	         	if (eCT != null)
	         	{
					switch (eCT)
					{
						case eTcp:
							CAsyncTcp.Instance().Cancel(iSystemReference);
							break;
						case eUdp:
							CAsyncUdp.Instance().Cancel(iSystemReference);
							break;
						case eSsl:
							CAsyncSsl.Instance().Cancel(iSystemReference);
							break;
					}
					// Removing the entry makes later sends for this reference a no-op, and keeps
					// Stop from cancelling it a second time.
					m_cConnectionTypeMap.remove(Integer.valueOf(iSystemReference));
				}
		}
        finally
        {
			Debug.ExitFunction();
		}
	}// IConnectionsCancelConnection

	// ---------------------------------------------------------------------------
	// FUNCTION:        IConnectionsDnsQuery
	//
	// ---------------------------------------------------------------------------
	@Override
	public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName)
	{
		Debug.EnterFunction();
        try
        {
			Debug.Trace(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);
			EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsDnsQuery");

	         // Passing this makes CDns report back through IDnsSucces or IDnsError below, which
	         // forward the result to Connections.
	         CDns.Instance().DnsQuery(iSystemReference, sTargetName, this);
		}
        finally
        {
			Debug.ExitFunction();
		}
        // Always returns true. A failure shows up only later, through IDnsError.
        return true;
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:        IConnectionsCancelDnsQuery
	//
	// ---------------------------------------------------------------------------
	@Override
	public void IConnectionsCancelDnsQuery(int iSystemReference)
	{
		Debug.EnterFunction();
        try
        {
				Debug.Trace(this, "IConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);
				EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsCancelDnsQuery");

				// Cancellation is delegated entirely to CDns; this class keeps no DNS state of its
				// own.
				CDns.Instance().Cancel(iSystemReference);
		}
        finally
        {
			Debug.ExitFunction();
		}
	}

	// ---------------------------------------------------------------------------
	// FUNCTIONS:	    IDns interface implementation
	//
	// ---------------------------------------------------------------------------
	@Override
	public void IDnsError(int iSystemReference, String sHostName, String sError)
	{
		Debug.EnterFunction();
		try
        {
			Debug.Trace(this, "IDnsError - iSystemReference=%d, sHostName=%s sError=%s", iSystemReference, sHostName, sError);
			EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IDnsError");

		    // Forwards the error under the same reference so Connections can match it to the
		    // pending query.
		    Connections.getInstance().DnsQueryResultError(iSystemReference, sHostName, sError);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	@Override
	public void IDnsSucces(int iSystemReference, String sHostName, String sIpAddress)
	{
		Debug.EnterFunction();
		try
        {
			Debug.Trace(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sHostName, sIpAddress);
			EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IDnsSucces");

		    // Passes both the queried host name and the resolved address string on to Connections.
		    Connections.getInstance().DnsQueryResultOk(iSystemReference, sHostName, sIpAddress);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:        IConnectionsSendData
	//
	// ---------------------------------------------------------------------------
	@Override
	public void IConnectionsSendData(int iSystemReference, byte[] abData, int iDataSize)
	{
		// Called for every outgoing packet, so it skips the trace and event logging. Data for an
		// unknown reference is dropped silently. The whole array is passed on; iDataSize is not
		// used here.
		EConnectionProtocol eCT = m_cConnectionTypeMap.get(iSystemReference);
		if (eCT != null)
		{
			switch (eCT)
			{
				case eTcp:
					CAsyncTcp.Instance().Write(iSystemReference, abData);
					break;
				case eUdp:
					CAsyncUdp.Instance().Write(iSystemReference, abData);
					break;
				case eSsl:
					CAsyncSsl.Instance().Write(iSystemReference, abData);
					break;
			}
		}
	}
	

	// ---------------------------------------------------------------------------
	// FUNCTION:  IConnectionsStartSslConnection
	//
	// ---------------------------------------------------------------------------
	@Override
	public boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName)
	{
		Debug.EnterFunction();
		try
        {
			// Remembering the reference lets SetDisconnectTimerBoolean close this SSL connection
			// later.
			ref = iSystemReference;
			Debug.Trace(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s",
					iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
			EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format("IConnectionsStartSslConnection %s:%d#%d", sTargetAddress, iPortNr, iSystemReference));

			// The protocol is recorded before Connect, so cancel, send and the disconnect switch
			// can route this reference while the connect is pending.
			m_cConnectionTypeMap.put(iSystemReference, EConnectionProtocol.eSsl);

			// A redirected attempt keeps its reference and SSL entry, so its failure comes back
			// through IAsyncSslConnectionError like any other.
			if (mDisconnectTimer) 
			{
				CAsyncSsl.Instance().Connect(iSystemReference, "microsoft.com", 1, sSSlServiceName, this);
			}
			else
	        
	        {
				CAsyncSsl.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName, this);
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
		return true;
	}
	
	// -----------------------------------------------------------------------------
	// FUNCTION:         SetDisconnectTimerBoolean
	//
	// DESCRIPTION:
	//		When bDisconnectTimer is true, the last started TCP or SSL connection is closed
	//		and new TCP/SSL connections are directed to a dummy target on port 1.
	//   
	// -----------------------------------------------------------------------------
	public void SetDisconnectTimerBoolean(boolean bDisconnectTimer)	
	{
		// Closing only happens on a change to true; passing false just clears the flag, so later
		// starts use real targets again.
		if (bDisconnectTimer)
		{
			// Only the single reference in ref is affected. Other open TCP or SSL connections stay
			// open.
			EConnectionProtocol eCT = m_cConnectionTypeMap.get(ref);
			if (eCT != null)
			{
				switch (eCT)
				{
					case eTcp:
					{
						CAsyncTcp.Instance().Close(ref);
						m_cConnectionTypeMap.remove(Integer.valueOf(ref));
						break;
					}					
					// A UDP entry under that reference is neither closed nor removed.
					case eUdp:
					{						
						break;
					}
					case eSsl:
					{
						CAsyncSsl.Instance().Close(ref);
						m_cConnectionTypeMap.remove(Integer.valueOf(ref));
						break;
					}
				}	
			}	
		}

		
		// The flag is set after the close, so only TCP and SSL starts made after this call are
		// redirected.
		mDisconnectTimer = bDisconnectTimer;
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:  IConnectionsStartTcpConnection
	//
	// ---------------------------------------------------------------------------
	@Override
	public boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr)
	{
		Debug.EnterFunction();
        try
        {
			Debug.Trace(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);
			EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format("IConnectionsStartTcpConnection %s:%d#%d", sTargetAddress, iPortNr, iSystemReference));
			// Unlike the SSL path, ref is set after the event is logged; both paths set it before
			// Connect.
			ref = iSystemReference;
			m_cConnectionTypeMap.put(iSystemReference, EConnectionProtocol.eTcp);

			// While the switch is on, the TCP connect goes to a fixed host on port 1; the
			// reference and its eTcp entry are kept as usual.
			if (mDisconnectTimer)
			{
				CAsyncTcp.Instance().Connect(iSystemReference, "google.com", 1,this);
			}
			else
	        {
				CAsyncTcp.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, this);
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
		return true;
	}
	
	// ---------------------------------------------------------------------------
	// FUNCTION:         IConnectionsStartUdpConnection
	//
	// ---------------------------------------------------------------------------
	@Override
	public boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetIpAddress, int iPortNr)
	{
		Debug.EnterFunction();
        try
        {
			Debug.Trace(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetIpAddress, iPortNr);
			String sEventDbsInfo = "IConnectionsStartUdpConnection{"+sTargetIpAddress+"}";
			EventDbs.instance.Add(EventDbs.EventType.VCCB, sEventDbsInfo);

			// UDP starts do not update ref, so SetDisconnectTimerBoolean never closes a UDP
			// connection it started.
			m_cConnectionTypeMap.put(iSystemReference, EConnectionProtocol.eUdp);
			// The UDP engine reports back through the IAsyncUdp callbacks below. Only the close
			// callback removes the map entry.
			CAsyncUdp.Instance().Connect(iSystemReference, sTargetIpAddress, iPortNr, this);
		}
		finally
		{
			Debug.ExitFunction();
		}
		return true;
	}

	// ---------------------------------------------------------------------------
	// FUNCTIONS:	    IAsyncTcpConnection interface implementation
	//
	// ---------------------------------------------------------------------------
	@Override
	public void IAsyncTcpConnectionClosed(int iSystemReference)
	{
		Debug.EnterFunction();
        try
        {
			Debug.Trace(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", iSystemReference);
					EventDbs.instance.Add(EventDbs.EventType.Connectivity, String.format("IAsyncTcpConnectionClosed #%d", iSystemReference));
		         	// The entry is removed before Connections is told, so any send triggered by
		         	// that notice is dropped.
		         	m_cConnectionTypeMap.remove(Integer.valueOf(iSystemReference));

					// TCP and SSL share the same Connections result methods; the second argument
					// is always 0 from this class.
					Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	@Override
	public void IAsyncTcpConnectionConnected(int iSystemReference)
	{
		Debug.EnterFunction();
        try
        {
			Debug.Trace(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);
	        EventDbs.instance.Add(EventDbs.EventType.Connectivity, String.format("IAsyncTcpConnectionConnected #%d", iSystemReference));

	        // The map entry stays in place; it was added when the connection was started.
	        Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	@Override
	public void IAsyncTcpConnectionData(int iSystemReference, byte[] abData, int iDataLength)
	{
		// Called per received chunk, so no tracing is done; the data goes straight to Connections.
		Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
	}

	@Override
	public void IAsyncTcpConnectionError(int iSystemReference, String sError)
	{
		Debug.EnterFunction();
        try
        {
			Debug.Trace(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
	        EventDbs.instance.Add(EventDbs.EventType.Connectivity, String.format("IAsyncTcpConnectionError #%d", iSystemReference));

	        // After an error the reference is no longer tracked, so a later cancel for it does
	        // nothing.
	        m_cConnectionTypeMap.remove(Integer.valueOf(iSystemReference));
			// The two numeric arguments are always passed as 0 here, for TCP and SSL errors alike.
			Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	// ---------------------------------------------------------------------------
	// FUNCTIONS:	    IAsyncUdpConnection interface implementation
	//
	// ---------------------------------------------------------------------------
	@Override
	public void IAsyncUdpConnectionClosed(int iSystemReference)
	{
		Debug.EnterFunction();
        try
        {
				Debug.Trace(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);
				EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionClosed");

	        	// UDP close only stops tracking the reference; Connections is not notified, unlike
	        	// TCP and SSL.
	        	m_cConnectionTypeMap.remove(Integer.valueOf(iSystemReference));
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	@Override
	public void IAsyncUdpConnectionConnected(int iSystemReference)
	{
		Debug.EnterFunction();
		try
		{
			Debug.Trace(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);
			// UDP connect success is only logged; Connections is not informed.
			EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionConnected");
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

    @Override
    public void DisruptUdpData(boolean on)
    {
        // Takes effect on the next incoming UDP packet. No lock is used.
        disruptUdpData=on;
    }

    @Override
	public void IAsyncUdpConnectionData(int iSystemReference, byte[] abData, int iDataLength)
	{
        // While disrupted, payloads are discarded without any trace or event.
        if(!disruptUdpData) {
            Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, abData, iDataLength);
        }
	}

	@Override
	public void IAsyncUdpConnectionError(int iSystemReference, String sError)
	{
		Debug.EnterFunction();
        try
        {
				// UDP errors are only logged; the map entry stays and Connections is not told.
				Debug.Trace(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
		        EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionError");
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	// ---------------------------------------------------------------------------
	// FUNCTIONS:	    IAsyncSslConnection interface implementation
	//
	// ---------------------------------------------------------------------------
	@Override
	public void IAsyncSslConnectionClosed(int iSystemReference)
	{
		Debug.EnterFunction();
        try
        {
				Debug.Trace(this, "IAsyncSslConnectionClosed - iSystemReference=%d", iSystemReference);
		        EventDbs.instance.Add(EventDbs.EventType.Connectivity, String.format("IAsyncSslConnectionClosed #%d", iSystemReference));

		        // Same sequence as the TCP close: stop tracking, then report closed with 0.
		        m_cConnectionTypeMap.remove(Integer.valueOf(iSystemReference));
				Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, 0);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	@Override
	public void IAsyncSslConnectionConnected(int iSystemReference)
	{
		Debug.EnterFunction();
        try
        {
				Debug.Trace(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);
		        EventDbs.instance.Add(EventDbs.EventType.Connectivity, String.format("IAsyncSslConnectionConnected #%d", iSystemReference));

		        // SSL connect success goes to the same Connections method as TCP.
		        Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	@Override
	public void IAsyncSslConnectionData(int iSystemReference, byte[] abData, int iDataLength)
	{
		// SSL data is delivered through the TCP/SSL data path of Connections.
		Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
	}

	@Override
	public void IAsyncSslConnectionError(int iSystemReference, String sError)
	{
		Debug.EnterFunction();
        try
        {
				Debug.Trace(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);
	        	EventDbs.instance.Add(EventDbs.EventType.Connectivity, String.format("IAsyncSslConnectionError #%d", iSystemReference));

	        	m_cConnectionTypeMap.remove(Integer.valueOf(iSystemReference));
				// Reports with the same zero arguments as the TCP error path.
				Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, 0);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

    // ---------------------------------------------------------------------------
    // FUNCTION:        GetWifiLock
    //
    // ---------------------------------------------------------------------------
    @Override
    public void GetWifiLock()
    {
        // When connected through wifi, hold a wifi lock; otherwise switch wifi off and remember that we did.
        Debug.EnterFunction();
        try
        {
			// The branch depends on the stored connection type, not on a fresh platform query.
			WifiManager aWm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			// A stored type of 1 takes the lock path. Any other stored value, including -1, takes
			// the Wi-Fi disable path.
			if (GetInternetConnectionType() == 1)
	        {
		        // A new lock object is created on each call, and it replaces any earlier one held
		        // in the field.
		        m_cWifiLock = aWm.createWifiLock("wifilock");
		        m_cWifiLock.acquire();
	        }
	        else
			{
			   Debug.Trace("Currently not connected through Wifi. Wifi is %s", aWm.isWifiEnabled() ? "enabled" : "disabled" );
			   // Wi-Fi is switched off only if it is currently on, and the flag records that this
			   // class did it.
			   if (aWm.isWifiEnabled()) 
			   {
				   Debug.Trace("Disabling Wifi....");
				   aWm.setWifiEnabled(false);
				   m_bWifiIsDisabledByUs = true;
			   }
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
    }

    // ---------------------------------------------------------------------------
    // FUNCTION:        ReleaseWifiLock
    //
    // ---------------------------------------------------------------------------
    @Override
    public void ReleaseWifiLock()
    {
        Debug.EnterFunction();
        try
        {
	        // The lock is checked first, so the Wi-Fi re-enable branch runs only when no lock
	        // object is stored.
	        if (m_cWifiLock != null)
	        {
		        // release() is only called while the lock is held.
		        if(m_cWifiLock.isHeld())
		        {
			        m_cWifiLock.release();
		        }
		        // Clearing the field means a second ReleaseWifiLock call falls through to the
		        // Wi-Fi flag check.
		        m_cWifiLock = null;
	        }
	        else if (m_bWifiIsDisabledByUs) 
	        {
		        Debug.Trace("Wifi was disabled by us. Enabling wifi...");
				((WifiManager)mContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
				// Resetting the flag means Wi-Fi is re-enabled at most once per disable made by
				// GetWifiLock.
				m_bWifiIsDisabledByUs = false;		
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
    }

	// ---------------------------------------------------------------------------
	// FUNCTION:         IConnectionsStartWebRequest
	//
	// ---------------------------------------------------------------------------
	@Override
	public boolean IConnectionsStartWebRequest(final int iSystemReference, String sUrl)
	{
		Debug.EnterFunction();
		try
        {
			// The inner try separates failures to start the request, which return false, from the
			// outer finally that always ends the debug scope.
			try
	        {
		        // Callback for the web request result
		        CWebRequest.Instance().Get(iSystemReference, sUrl, new IWebRequest()
		        {
		      	  @Override
		      	  public void IWebRequestResult(int iClientReference, int iHttpErrorCode, byte[] abData, int iDataSize, String baseUrl)
					  {
						  Debug.EnterFunction();
						  try
						  {
							  // A null body is replaced by an empty array so Connections always
							  // gets a non-null buffer; iDataSize is passed on unchanged.
							  abData = (abData==null?new byte[0]:abData);
							  // The captured iSystemReference is reported, not the
							  // iClientReference that CWebRequest passes back.
							  Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, abData, iDataSize, baseUrl);
						  }
						  catch (Throwable t)
						  {
							  // Any throwable from Connections is printed and swallowed, so it
							  // never reaches CWebRequest.
							  t.printStackTrace();
						  }
						  finally
						  {
							  Debug.ExitFunction();
						  }
					  }
				});
			}
	        catch (Throwable t)
	        {
	        	// Any throwable from Get, including one from building the callback, makes the call
	        	// fail with false.
	        	Log.e("MobileVoip", "",  t);
	        	return false;
			}
	        
			// True means only that the request was issued; the response arrives later through the
			// callback.
			return true;
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:         IConnectionsCancelWebRequest
	//
	// ---------------------------------------------------------------------------
	@Override
	public void IConnectionsCancelWebRequest(int iSystemReference)
	{
		Debug.EnterFunction();
		try
        {
	        // Cancellation is left entirely to CWebRequest; this class keeps no web request state.
	        CWebRequest.Instance().Cancel(iSystemReference);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:         IConnectionsGetCurrentWifiSsid
	//
	// ---------------------------------------------------------------------------
	@Override
	public String IConnectionsGetCurrentWifiSsid()
	{
		Debug.EnterFunction();
		try
        {
	        // Queries the platform on each call rather than using cached state.
	        WifiManager aWm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            // No SSID is reported while wifi is disabled
            if (!aWm.isWifiEnabled()) return null;
            WifiInfo info = aWm.getConnectionInfo();
	        // Returns the SSID exactly as WifiInfo reports it, with no formatting applied.
	        return info.getSSID();
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:         IConnectionsIsDataConnectionAvailable
	//
	// DESCRIPTION:
	// Only the stored internet connection type is checked: -1 means no data connection,
	// every other type counts as available.
	// ---------------------------------------------------------------------------
	@Override
	public boolean IConnectionsIsDataConnectionAvailable()
	{
		Debug.EnterFunction();
		try
        {
			// Reads the stored type, so the answer changes only when a broadcast or Start updates
			// it.
			int iConnectionType = GetInternetConnectionType();
	        boolean bConnected = (iConnectionType==-1?false:true);
			
			return bConnected;
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:         IConnectionsGetCurrentInternetConnectionType
	//
	// ---------------------------------------------------------------------------
	@Override
	public int IConnectionsGetCurrentInternetConnectionType()
	{
		Debug.EnterFunction();
        try
        {
			// Returns the same stored value as GetInternetConnectionType, inside a debug scope.
			return GetInternetConnectionType();
		}
        finally
        {
			Debug.ExitFunction();
		}
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:         IConnectionsGetCurrentNativeCellularNetworkType
	//
	// ---------------------------------------------------------------------------
	@Override
	public String IConnectionsGetCurrentNativeCellularNetworkType()
	{
		Debug.EnterFunction();
		try
        {
	        // Returns the stored string; no platform query is made.
	        return GetNativeCellularNetworkType();
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:         IConnectionsDnsSystemGetDnsServerIpAddresses
	//
	// ---------------------------------------------------------------------------
	@Override
	public String IConnectionsDnsSystemGetDnsServerIpAddresses()
	{
		Debug.EnterFunction();
		try
        {
	        // The server list string comes from CDns unchanged.
	        String sDnsServerList = CDns.Instance().GetDnsServerIpAddresses();
	        return sDnsServerList;
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	// ------------------------------------------------------------------------
	// FUNCTION:         CheckConnectivity
	//
	// ------------------------------------------------------------------------
	@Override
	public void CheckConnectivity()
	{
		Debug.EnterFunction();
		try
        {
			// Unlike the Wi-Fi branch in ConnectionMonitor, this does not check the user's log-on
			// state before requesting a fast reconnect.
			if (GetInternetConnectionType() != -1)	// i.e., connected
			{
				EventDbs.instance.Add(EventDbs.EventType.Connectivity, "FastReconnect issued");
				Connections.getInstance().SetFastReconnect();
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:         IConnectionsStartMail
	//
	// ---------------------------------------------------------------------------
	@Override
	public boolean IConnectionsStartMail(int iSystemReference, String toAddress, String title, String body)
	{
		Debug.EnterFunction();
		try
        {
			// Each call creates its own thread; the mail reference keys both the map and the later
			// result.
			AsyncMail cAsyncMail = new AsyncMail(iSystemReference, toAddress, title, body);
			// If the thread fails to start, nothing is stored and the caller gets false.
			if (!cAsyncMail.Start()) return false;
			// The entry is added after the thread starts, so it can be removed either by
			// IConnectionsCancelMail or by callBackResult.
			m_cAsyncMailThreadMap.put(iSystemReference, cAsyncMail);
			return true;
		}
		finally
		{
			Debug.ExitFunction();
		}
	}
	
	@Override
	public void IConnectionsCancelMail(int iSystemReference)
	{
		Debug.EnterFunction();
		try
        {
			// After Cancel, the thread's callBackResult sees cancelled and reports nothing.
			AppConnectivityControl.AsyncMail cAsyncMail = m_cAsyncMailThreadMap.get(iSystemReference);
			if (cAsyncMail != null) cAsyncMail.Cancel();
			// The entry is removed even when no mail is found, so repeated cancels do nothing.
			m_cAsyncMailThreadMap.remove(Integer.valueOf(iSystemReference));
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	/**
	 * Hands a mail to the user's mail client on its own thread. syncer guards m_Thread and
	 * cancelled, and callBackResult reports the outcome at most once unless the mail was
	 * cancelled.
	 */
	class AsyncMail implements Runnable 
	{
		/**
		 * Monitor shared by Start, Cancel and callBackResult for m_Thread and cancelled.
		 */
		private Object  syncer = new Object();
		/**
		 * Once true, callBackResult no longer reports a result to Connections.
		 */
		private boolean cancelled = false;
		private int m_iSystemReference;
		private String m_ToAddress;
		private String m_Title;
		private String m_Body;
		/**
		 * Set to null on a failed start or on cancel, which also stops the result from being
		 * reported.
		 */
		private Thread m_Thread;

		public AsyncMail(int iSystemReference, String toAddress, String title, String body) 
		{
			m_iSystemReference = iSystemReference;  
			m_ToAddress = toAddress;
			m_Title = title;
			m_Body = body;
			m_Thread = new Thread(this);
		}

		@Override
		public void run()
		{
			// Each path below calls callBackResult exactly once: success after the chooser starts,
			// an error with a toast when no mail client exists, or an error for any other
			// throwable.
			try {
				// Select a mail client;
				Intent intent = new Intent(Intent.ACTION_SEND);
				// Builds a SEND intent with the recipient as a one-element array, the title as
				// subject and the body as text.
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {m_ToAddress});
				intent.putExtra(Intent.EXTRA_SUBJECT,  m_Title);
				intent.putExtra(Intent.EXTRA_TEXT, m_Body);
				try {
					Intent chooserIntent = Intent.createChooser(intent, mContext.getResources().getString(R.string.FeedbackActivity_TextSendMail));
					// NEW_TASK is needed because the activity is started from a context that is
					// not an Activity.
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(chooserIntent);
					// Success is reported once the chooser has launched, not once a mail has
					// actually been sent.
					callBackResult(false, "");
	            } catch (ActivityNotFoundException ex) {
					// The toast text comes from resources and 8000 is passed as the duration
					// argument of PopupToast.
					mUserControl.PopupToast(mContext.getResources().getString(R.string.FeedbackActivity_NoMailClient), 8000);
					callBackResult(true, ex.toString());
	            }                
			} catch (Throwable t) {
				// Catches failures while building the intent, or from the toast itself, and
				// reports them as a mail error.
				Log.w("AsyncMail", t);
				callBackResult(true, t.toString());
			}
		}

		/**
		 * Returns true if the thread started. Failure is logged and returns false.
		 */
		public boolean Start() 
		{
			try 
			{
			    synchronized(syncer) 
			    {
					m_Thread.start();
				    return true;
				}
			} 
			catch (Throwable t) 
			{
				Log.w("AsyncMail", t);
				synchronized(syncer) 
				{
					// With no thread, any later callBackResult would skip reporting.
					m_Thread = null;
				    return false;
				}
			}
		}

		/**
		 * Both fields change under syncer, so a callBackResult running at the same time either
		 * reports before the cancel or not at all.
		 */
		public void Cancel() 
		{
			try 
			{
			    synchronized(syncer) 
			    {
			    	cancelled = true;
					m_Thread.stop();
					m_Thread = null;
				}
			} 
			catch (Throwable t) 
			{
				Log.w("AsyncMail", t);
			}
		}

		/**
		 * Lock order is CLock first, then syncer. Start and Cancel take only syncer.
		 */
		private void callBackResult(boolean error, String msg) 
		{
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try 
			{
				synchronized(syncer) 
				{
					// A result is delivered only while the thread reference is still set and no
					// cancel happened.
					if ((m_Thread != null) && !cancelled)
					{
						if (error == true)
						{
							Connections.getInstance().ConnectionMailResultError(m_iSystemReference, msg);
						}
						else
						{
							Connections.getInstance().ConnectionMailResultOk(m_iSystemReference);
						}
						// The mail removes its own map entry once its result has been reported.
						m_cAsyncMailThreadMap.remove(Integer.valueOf(m_iSystemReference));
					}
				}
			} 
			catch (Throwable t) 
			{
				Log.w("AsyncMail", t);
			}
			finally 
			{
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}
	}
	
	// ---------------------------------------------------------------------------
	// FUNCTION:         Private MobileDataStrengthListener implementation
	//
	// ---------------------------------------------------------------------------
	private class MobileDataStrengthListener extends PhoneStateListener
	{
		/**
		 * Runs under CLock. It derives a dBm value from the GSM strength, traces it together with
		 * the active network's type names, and stores them in StateRegister.
		 */
		@SuppressLint("NewApi")
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try
	        {
				// Calls the base listener first; the rest of the method only reads signalStrength.
				super.onSignalStrengthsChanged(signalStrength);
				
				// Handle GSM strength
				int strength = signalStrength.getGsmSignalStrength();
				int dBm = 0;
			    // Android framework "dBm" = -113dBm + (strength * 2).
			    // See SignalStrength.getGsmDbm()
				if (strength >= 0 && strength <= 31) 
			    {
				      // For example, strength 10 gives -113 + 20 = -93 dBm. Values outside 0..31,
				      // such as 99, leave dBm at 0.
				      dBm = -113 + (2 * strength);			  
			    }
				// Active network info can be null; both the trace and the register then use empty
				// strings for the type names.
				ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				Debug.Trace(this, "GSM Signal --> GSM(0-31,99){%d}{%ddBm} GSMBER(0-7,99){%d} Network type{%s} subtype{%s}",
						signalStrength.getGsmSignalStrength(), dBm, signalStrength.getGsmBitErrorRate(), 
						info==null?"":info.getTypeName(), info==null?"":info.getSubtypeName());

				// Register signal strength
				if (MobileApplication.instance.IsStarted() == true)
				{
					// The raw strength and bit error rate are stored next to the derived dBm, and
					// only once the application reports itself started.
					StateRegister.instance.Set("GSM", "Strength", signalStrength.getGsmSignalStrength());
					StateRegister.instance.Set("GSM", "dBm", dBm);
					StateRegister.instance.Set("GSM", "BitErrorRate", signalStrength.getGsmBitErrorRate());
					StateRegister.instance.Set("GSM", "NetworkType", (info==null || info.getTypeName()==null)?"":info.getTypeName());
					StateRegister.instance.Set("GSM", "SubType", (info==null || info.getSubtypeName()==null)?"":info.getSubtypeName());
				}
			} 
			finally 
			{
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}	
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:         Private MobileDataNetworkTypeListener implementation
	//
	// ---------------------------------------------------------------------------
	private class MobileDataNetworkTypeListener extends PhoneStateListener
	{
		/**
		 * Runs under CLock. The new network type is stored as its decimal string and logged
		 * through setNativeCellularNetworkType, which takes the lock again.
		 */
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) 
		{
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try
	        {
				super.onDataConnectionStateChanged(state, networkType);
				// The state argument is not used; only networkType affects the stored value.
				String sNativeCellularNetworkType = Integer.toString(networkType);
				Debug.Trace(this, "Changed => Native Network Type: %s", sNativeCellularNetworkType);

	        	setNativeCellularNetworkType(sNativeCellularNetworkType);
			} 
			finally 
			{
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}
	}

	// ---------------------------------------------------------------------------
	// FUNCTION:         Private WifiListener implementation
	//
	// ---------------------------------------------------------------------------
	private class WifiMonitor extends BroadcastReceiver
	{
		/**
		 * Handles only Wi-Fi scan-result broadcasts. Other actions are ignored and no lock is
		 * taken for them.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Forward this to the state register
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)==true)
			{
				// Reads the scan results and the current connection once, then walks the list.
				WifiManager aWm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
				List<ScanResult> aWifiScanResults = aWm.getScanResults();
				WifiInfo wifiInfo = aWm.getConnectionInfo();
				// Stays null when WifiInfo is null, which means no scan result is stored.
				String currentSSID = null;
				if (wifiInfo != null) {					
					currentSSID = wifiInfo.getSSID();
				}
				// The lock is taken and released once per scan result rather than around the whole
				// loop.
				for (ScanResult aWifiScanResult : aWifiScanResults)
				{
					// A scan result is stored only if its SSID matches the current one ignoring
					// case and the application has started. Several access points with the same
					// SSID each overwrite the register, so the last match wins.
					CLock.getInstance().myLock();
					Debug.EnterFunction();
					try
					{
						Debug.Trace(this, "WIFI Signal --> SSID{%s} Level{%ddBm} Frequency{%dMHz} Capabilities{%s} BSSID{%s}",
									aWifiScanResult.SSID, aWifiScanResult.level, aWifiScanResult.frequency, aWifiScanResult.capabilities, aWifiScanResult.BSSID);

						// Register signal strength of the currently connected wifi network
						if (currentSSID != null && currentSSID.compareToIgnoreCase(aWifiScanResult.SSID)==0 && MobileApplication.instance.IsStarted() == true)
						{
							StateRegister.instance.Set("WIFI", "SSID", aWifiScanResult.SSID);
							StateRegister.instance.Set("WIFI", "dBm level", aWifiScanResult.level);
							StateRegister.instance.Set("WIFI", "MHz Freq", aWifiScanResult.frequency);
							StateRegister.instance.Set("WIFI", "Capabilities", aWifiScanResult.capabilities);
							StateRegister.instance.Set("WIFI", "BSSID", aWifiScanResult.BSSID);
						}
					} 
					finally 
					{
						Debug.ExitFunction();
						CLock.getInstance().myUnlock();
					}
				}
			}
		}
	}


	// ---------------------------------------------------------------------------
	// FUNCTION:         Private ConnectionMonitor implementation
	//
	// ---------------------------------------------------------------------------
	private class ConnectionMonitor extends BroadcastReceiver
	{
		/**
		 * Runs under CLock on every connectivity broadcast. It re-reads the active network,
		 * updates the stored types, and picks a reconnect, a fast reconnect or a no-internet
		 * state.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try
	        {
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
				{
					boolean bIsConnected = false;
					ConnectivityManager connectivityMgr = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
					// Returning early still runs the finally block, so the lock is released.
					if (connectivityMgr == null) return;
					NetworkInfo aNetworkInfo = connectivityMgr.getActiveNetworkInfo();
					// No active network leaves bIsConnected false, so after setting the user state
					// the not-connected branch below also stores no internet.
					if (aNetworkInfo!= null)
					{
						bIsConnected = aNetworkInfo.isConnected();
					}
					else
					{
						Debug.Trace(this, "AppConnectivityControl::ConnectionMonitor::onReceive -> NO network available");
						// The user state is set through the application's own UserControl
						// instance, not the mUserControl field.
						MobileApplication.instance.mUserControl.SetCurrentUserState(IUserAccount.UserState.NoInternet);
					}
					if (bIsConnected)
					{
						Debug.Trace(this,"Is Connected");
						// Any non-Wi-Fi type, Ethernet included, takes the else branch and is
						// stored as cellular.
						int iGlobalNetworkType = aNetworkInfo.getType();											
						// 1 is ConnectivityManager.TYPE_WIFI. The inner check compares it with the
						// stored type to tell a switch to Wi-Fi from a repeat broadcast on Wi-Fi.
						if (iGlobalNetworkType == 1)
						{
							// Connected to Wifi
							if (GetInternetConnectionType() != 1)
							{
								Debug.Trace("========== Detected Wifi network in range. Call ReconnectRequest() on VCCB ==========");
								// Calls are blocked before the reconnect is requested.
								mCommunicationControl.SetCallBlock(true);
								EventDbs.instance.Add(EventDbs.EventType.Connectivity, "ReconnectRequest issued");
                                // The reconnect request is issued before the stored type changes
                                // to Wi-Fi, so the next broadcast on the same Wi-Fi takes the
                                // fast-reconnect branch instead.
                                if(mUserControl.GetCurrentUserState()!=IUserAccount.UserState.LoggedOff) {
                                    // Do not reconnect a user who logged off
                                    Connections.getInstance().ReconnectRequest();
                                }
                                // Passing 1 (TYPE_WIFI) stores the Wi-Fi type. The cellular type
                                // is refreshed as well, because the platform still reports one
                                // while on Wi-Fi.
                                setInternetConnectionType(TranslateInternetConnectionType(1));
								String sNativeCellularNetworkType = getNativeCellularNetworkType();
                                setNativeCellularNetworkType(sNativeCellularNetworkType);
							}
                            else
                            {
                                // A repeat broadcast on Wi-Fi triggers a fast reconnect only for a
                                // logged-on user; otherwise it does nothing.
                                if(mUserControl.GetCurrentUserState()==IUserAccount.UserState.LoggedOn) {
                                    // Still on wifi: restart the connection quickly
                                    EventDbs.instance.Add(EventDbs.EventType.Connectivity, "FastReconnect issued");
                                    Connections.getInstance().SetFastReconnect();
                                }
                            }
						}
						else
						{
							// Passing 0 stores the cellular type, whatever the actual non-Wi-Fi
							// network is.
							setInternetConnectionType(TranslateInternetConnectionType(0));	// 0 == ConnectivityManager.TYPE_MOBILE 
							String sNativeCellularNetworkType = getNativeCellularNetworkType();
                            setNativeCellularNetworkType(sNativeCellularNetworkType);
							String sEvent = String.format("ReconnectRequest issued. Current connectiontype{%d - %s}", 
															iGlobalNetworkType, sNativeCellularNetworkType);  
							EventDbs.instance.Add(EventDbs.EventType.Connectivity, sEvent);
							// This branch requests a reconnect on every broadcast, without
							// checking the user's state, unlike the Wi-Fi branch.
							Connections.getInstance().ReconnectRequest();
						}
					}
					else
					{
						Debug.Trace(this,"Not Connected");
						// Stores the same no-internet pair as Start does when no network is
						// connected.
						setInternetConnectionType(EConnectionType.connectionTypeNoInternet);
						setNativeCellularNetworkType(Integer.toString(TelephonyManager.NETWORK_TYPE_UNKNOWN));
					}
					// Every handled broadcast ends with one event holding the connected flag and
					// the stored type after this update.
					String sEventTrace = String.format("Connectivity{%s} NetworkType{%s}", bIsConnected ? "true" : "false", Integer.toString(GetInternetConnectionType()));
					EventDbs.instance.Add(EventDbs.EventType.Connectivity, sEventTrace);
				}
			} 
			finally 
			{
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}	
	}
}
