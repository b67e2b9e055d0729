/*
 * Connects the native GarleLin library, loaded when the class initialises, to fourteen Java sink
 * interfaces and to a few Android platform queries. Code gets the shared instance from
 * getInstance() and calls the long Init overload: it stores every sink in a field and then starts
 * the native stack, so sinks exist before the stack runs. Most bridge methods take the CLock lock,
 * record entry and a trace line through Debug, turn integer codes into sink enum types with parse,
 * forward the call and release the lock in a finally block. Several configuration and location
 * queries return their data by calling a private native setter before returning a success flag,
 * not through the Java return value.
 */
package GarleLin;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.DeviceInfo.CDeviceInfo;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.annotation.TargetApi;
import android.os.Build;

import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import shared.Media.AudioController;
import shared.Media.DeviceSpecific;
import shared.MobileVoip.Debug;
import shared.MobileVoip.debug.Trace;

/**
 * 
 * Singleton bridge between the native voip library and the Java interface implementations
 * 
 */
public class CGarleLin
{
	/******************************************************
	/********************** Singleton *********************
	/******************************************************/
	
	private static CGarleLin m_cInstance = null;
      
    /**
     * A private Constructor prevents any other class from instantiating.
     */
	private CGarleLin()
    {
    	
    }
    
    /**
     * Returns the single instance, creating it on first use.
     */
    public static CGarleLin getInstance()
    {
        // The instance is created lazily on the first call, and every later call returns that same
        // object.
        if (m_cInstance == null)
        {
        	m_cInstance = new CGarleLin();
        }
        
        return m_cInstance;
    }
        
	/******************************************************
	/********************** Native Code *******************
	/******************************************************/
    
    // Load native library
    static 
    {
        // This runs once, when the class is initialised and before any native method can be bound.
        // If the library cannot be found, class initialisation fails with UnsatisfiedLinkError and
        // the class cannot be used.
        System.loadLibrary("GarleLin");
    }
    
    /**
     * Test Function
     */
    public native void TestFunction();
    
    /**
     * Init Stack
     */
    public native int Init();

    /**
     * Exit
     */
    public native int Exit();
    
    /**
    * Init() stores the interface classes and initializes the voice stack.
    * 
    * @param itfCallControl - The callcontrol interface class 
    * @param itfConnections - The connection interface class
    * @param itfUserAlert -The user alert interface class
    * @param itfConfigurationStorage -The configuration storage  interface class
    * @param itfMedia  -The media  interface class
    * @param itfUserAccount  -The user account interface class
    * @param itfP2P  -The P2P interface class
    * @param itfChat  -The chat interface class
    * @param itfStorage  -The storage interface class
    * @param itfCharge  -The charge interface class
    * @param itfPhone2PhoneControl  -The phone 2 phone control interface class
    * @param itfSms  -The sms interface class
    * @param itfLocalAccess  -The local access interface class
    * @param itfTest  -The test interface class
    */
    public void Init(ICallControl itfCallControl
				   , IConnections itfConnections
				   , IUserAlert itfUserAlert
				   , IConfigurationStorage itfConfigurationStorage
				   , IMedia itfMedia
				   , IUserAccount itfUserAccount
				   , IP2P itfP2P
				   , IChat itfChat
				   , IStorage itfStorage
				   , ICharge itfCharge
				   , IPhone2PhoneControl itfPhone2PhoneControl
				   , ISms itfSms
				   , ILocalAccess itfLocalAccess
				   , ITest itfTest
				   )
	{
    	// Acquires the shared lock before the try block, so the finally block releases only a lock
    	// that was actually taken; all sink fields are written under this lock.
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			{
				// Every sink is assigned before the native Init() runs below, so any bridge call
				// that arrives once the stack is running finds its field set. A null passed here
				// stays null; the Sms and LocalAccess paths test for null, but most other sink
				// methods would throw NullPointerException.
				m_itfCallControl = itfCallControl; 
				m_itfConnections =  itfConnections;
				m_itfUserAlert = itfUserAlert;
				m_itfConfigurationStorage = itfConfigurationStorage;
				m_itfMedia = itfMedia;
				m_itfUserAccount = itfUserAccount;
				m_itfP2P = itfP2P;
				m_itfChat = itfChat;
				m_itfStorage = itfStorage;
				m_itfCharge = itfCharge;
				m_itfPhone2PhoneControl = itfPhone2PhoneControl;
				m_itfSms = itfSms;
				m_itfLocalAccess = itfLocalAccess;
				m_itfTest = itfTest;
				
				// Calls the parameterless native Init overload; its int result is discarded, so
				// this method gives the caller no sign of success or failure.
				Init();
			}
    	}
    	finally
    	{
    		// ExitFunction runs before the unlock, so the exit trace is written while this thread
    		// still holds the lock, matching the entry trace.
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    
    /**************************************************
    // TRACE
    **************************************************/
    
    private IConnections m_itfConnections;
    /**
     * Trace helpers pass straight through to the shared Trace instance without taking CLock, so
     * they can be called while another thread holds it.
     */
    public void TraceTrace(String sTrace)
    {
    	Trace.getInstance().WriteLine(sTrace);
    }
    
    /**
     * Indent depth is a count passed to Trace; PushIndent and PopIndent with the same iCount keep
     * the trace indentation balanced.
     */
    public void TracePushIndent(int iCount)
    {
    	Trace.getInstance().PushIndent(iCount);
    }
    
    public void TracePopIndent(int iCount)
    {
    	Trace.getInstance().PopIndent(iCount);
    }

    /**************************************************
    // CALLCONTROL SINK
    **************************************************/
    private ICallControl m_itfCallControl;
    
	/**
	 * 
	 *	Notification when the call gets signalled
	 *	
	 * @param iSystemReference - Id of the call in the stack
	 *	 
	 */
    public void CallcontrolRinging(int iSystemReference)
    {
    	// Every call-control notification uses the same order: lock, entry trace, parameter trace,
    	// forward to the sink, then exit trace and unlock in finally, so a throwing sink still
    	// releases the lock.
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			{
				Debug.Trace(this, "CallcontrolRinging - iSystemReference=%d", iSystemReference);
		
				// Calls the call-control sink directly; if Init received a null ICallControl, this
				// throws NullPointerException, which the finally block lets through after
				// unlocking.
				m_itfCallControl.Ringing(iSystemReference);
			}
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }

    /**
     * 
	 *	Notification when the call gets established
	 *	
	 * @param iSystemReference - Id of the call in the stack
	 *	 
	 */
    public void CallcontrolConnected(int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			{
				Debug.Trace(this, "CallcontrolConnected - iSystemReference=%d", iSystemReference);
				
				m_itfCallControl.Connected(iSystemReference);
			}
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
	/**
	 * 
	 *	Notification when the call gets ended
	 *	
	 * @param iSystemReference - Id of the call in the stack
	 *	 
	 */
    public void CallcontrolEnd(int iSystemReference, int iEndCause)
    {
    	// The end cause is passed on as a raw int, not parsed into an enum as the P2P and
    	// Phone2PhoneControl paths do.
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			{
				Debug.Trace(this, "CallcontrolEnd - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);
				
				m_itfCallControl.End(iSystemReference, iEndCause);
			}
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Passes the validity flag with the charge, so a sink can ignore lTotalCharge when
     * bValidTotalCharge is false instead of treating it as a real amount.
     */
    public void CallControlTotalCharge(int iSystemReference
    								 , boolean bValidTotalCharge
    								 , long lTotalCharge
    								 , int iCallDuration)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			{
				// The trace labels the charge in mcents and the duration in ms; the values
				// themselves reach the sink unchanged.
				Debug.Trace(this, "CallcontrolTotalCharge - iSystemReference=%d, bValidTotalCharge=%s, TotalCharge=%d (mcents) Duration=%d ms"
								, iSystemReference
								, (bValidTotalCharge ? "true" : "false") 
								, lTotalCharge
								, iCallDuration);
				
				m_itfCallControl.TotalCharge(iSystemReference
										   , bValidTotalCharge
										   , lTotalCharge
										   , iCallDuration);
			}
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}

	/**
	 * Forwards the setup charge, tariff and tariff interval as given, with no unit conversion
	 * here.
	 */
	public void CallControlCharge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
			Debug.Trace(this, "CallcontrolCharge - iSystemReference=%d, SetupCharge=%d Tariff=%d TariffInterval=%d", 
							iSystemReference, lSetupCharge, lTariff, iTariffInterval);
			
			m_itfCallControl.Charge(iSystemReference, lSetupCharge, lTariff, iTariffInterval);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
    /**************************************************
    // CONNECTIONS SINK
    **************************************************/
	
	/**
	 * 
	 * Called to cancel of a sendmail request
	 * 
	 * @param iSystemReference - Id to cancel
	 */
    public void ConnectionsCancelMail(int iSystemReference)
    {
    	// Connection requests from this point carry an iSystemReference that the sink receives
    	// unchanged, so a later cancel with the same reference can be matched to the original
    	// request.
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			Debug.Trace(this, "ConnectionsCancelMail - iSystemReference=%d", iSystemReference);
			
			m_itfConnections.IConnectionsCancelMail(iSystemReference);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Called to send a mail.
     * 
     * @param iSystemReference - The unique Id of the mail to send
     * @param toAddress - The address to send the mail to
     * @param title - Subject of the mail
     * @param body - Body of the mail
     * @return - true if the request gets handled
     */
    public boolean ConnectionsStartMail(int iSystemReference, String toAddress, String title, String body)
    {
    	// The trace writes the full address, subject and body of the mail.
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{	
			Debug.Trace(this, "ConnectionsStartMail - iSystemReference=%d, toAddress=%s, title=%s, body=%s"
							, iSystemReference
							, toAddress
							, title
							, body);
			
			// The sink's boolean is returned from inside try; finally still runs first, so the
			// lock is released before the caller sees the value.
			return m_itfConnections.IConnectionsStartMail(iSystemReference, toAddress, title, body);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
	/**
	 * 
	 * Starts a tcp data connection.
	 * @param iSystemReference - The unique Id of the data request
	 * @param sTargetAddress - The address to connect to
	 * @param iPortNr - The target port to connect to
	 * @return true if the request was sucessfull
	 */
    public boolean ConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr)
    {
    	// Returns the sink's acknowledgement as given; a false result is not traced separately.
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{ 
			Debug.Trace(this, "ConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d"
							, iSystemReference
							, sTargetAddress
							, iPortNr);
			
			return m_itfConnections.IConnectionsStartTcpConnection(iSystemReference, sTargetAddress, iPortNr);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * 
     * Starts a ssl encoded tcp data connection.
     * @param iSystemReference - The unique Id of the data request
     * @param sTargetAddress - The address to connect to
     * @param iPortNr - The target port to connect to
     * @param sSSlServiceName
     * @return true if the request was sucessfull
     */
    public boolean ConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName)
    {
    	// Same as the plain TCP request plus sSSlServiceName, which is passed to the sink
    	// unchanged.
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{ 
			Debug.Trace(this, "ConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s"
							, iSystemReference
							, sTargetAddress
							, iPortNr
							, sSSlServiceName);
			
			return m_itfConnections.IConnectionsStartSslConnection(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }

	/**
	 * Notification from the connection class to connect via UDP
	 *  
	 * @param iSystemReference - Unique id of this connection
	 * @param sTargetIpAddress - IP address in text representaion
	 * @param iPortNr - Port the data request is targeted at
	 * @return true if the request is acknowledged
	 */
    public boolean ConnectionsStartUdpConnection(int iSystemReference, String sTargetIpAddress, int iPortNr)
    {
    	// The UDP target is documented as a textual IP address, and this method does not check its
    	// form.
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{ 
			Debug.Trace(this, "ConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d"
							, iSystemReference
							, sTargetIpAddress
							, iPortNr);
			
			return m_itfConnections.IConnectionsStartUdpConnection(iSystemReference, sTargetIpAddress, iPortNr);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }

	/**
	 *	Called to cancel a active or pending data-sessions
	 */
    public void ConnectionsCancelConnection(int iSystemReference)
    {
    	// Cancellation applies to whichever connection the sink tracks under iSystemReference; no
    	// state is kept here.
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{ 
			Debug.Trace(this, "ConnectionsCancelConnection - iSystemReference=%d", iSystemReference);
			
			m_itfConnections.IConnectionsCancelConnection(iSystemReference);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
 
    /**
    * Called to send data in an open connection
    * @param iSystemReference - Id of the connection
    * @param abData - Data to send
    * @param iDataSize - Bytelength of the data
    */
    public void ConnectionsSendData(int iSystemReference, byte[] abData, int iDataSize)
    {
    	// Unlike its neighbours, this call takes no lock and writes no trace; it goes straight to
    	// the sink. Only iDataSize bytes of abData are meant to be sent, which the sink must
    	// honour.
    	m_itfConnections.IConnectionsSendData(iSystemReference, abData, iDataSize);
    }
    
    /**
     * Called when the mainobject wants to query a dns record
     * @param iSystemReference - Unique id of the dns request
     * @param sTargetName - Name to query
     * @return true if the request is acknowledged
     */
    public boolean ConnectionsDnsQuery(int iSystemReference, String sTargetName)
    {
    	// A DNS query is started by reference so that ConnectionsCancelDnsQuery can name the same
    	// request later.
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{ 
			Debug.Trace(this, "ConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);
			
			return m_itfConnections.IConnectionsDnsQuery(iSystemReference, sTargetName);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Called when a dns query should be canceled
     * @param iSystemReference - id of request to cancel
     */
    public void ConnectionsCancelDnsQuery(int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{ 
			Debug.Trace(this, "ConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);
			
			m_itfConnections.IConnectionsCancelDnsQuery(iSystemReference);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }

	/**
	 * Sends a webrequest
	 * @param iSystemReference - id of the web request
	 * @param sUrl - url to send
	 * @return true if the request is acknowledged
	 */
    public boolean ConnectionsStartWebRequest(int iSystemReference, String sUrl)
    {
    	// The URL goes to the sink unchanged; its acknowledgement is the return value.
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{ 
			Debug.Trace(this, "ConnectionsStartWebRequest - iSystemReference=%d, sUrl=%s", iSystemReference, sUrl);
			
			return m_itfConnections.IConnectionsStartWebRequest(iSystemReference, sUrl);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }

	/**
	 * 
	 * Returns the SSID of the connected wifi network
	 * @return SSID of the connected wifi network
	 */
    public String ConnectionsGetCurrentWifiSsid()
    {
    	// The returned SSID is whatever the sink gives, including null, and is not written to the
    	// trace.
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{ 
			Debug.Trace(this, "Return connected wifi ssid");
			
			return m_itfConnections.IConnectionsGetCurrentWifiSsid();
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
	    
    /**
     * Called when a webrequest should be cancelled
     * @param iSystemReference - The id of the web request
     */
    public void ConnectionsCancelWebRequest(int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			Debug.Trace(this, "ConnectionsCancelWebRequest - iSystemReference=%d", iSystemReference);
			
			m_itfConnections.IConnectionsCancelWebRequest(iSystemReference);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }

    /**
     * 
     * @return true if it is possible to make a data connection with the current network connection
     */
    public boolean ConnectionsIsDataConnectionAvailable()
    {
    	// Returns an explicit true or false from each branch so the trace records which answer the
    	// native caller received.
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
	       	if (m_itfConnections.IConnectionsIsDataConnectionAvailable())
	       	{
	       		Debug.Trace(this, "Return data connection available");
	       		
	       		return true;
	       	}
	    	else
	    	{
	    		Debug.Trace(this, "Return no data connection available");
	    		
	    		return false;
	    	}
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * The connection type is an int code taken straight from the sink with no parsing or range
     * check.
     */
    public int ConnectionsGetCurrentInternetConnectionType()
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ConnectionsGetCurrentInternetConnectionType");
    		
    		return m_itfConnections.IConnectionsGetCurrentInternetConnectionType();
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Returns the sink's cellular network type string unchanged;
     * UserAccountGetNativeCellularNetworkType asks the user-account sink for the same kind of
     * value.
     */
    public String ConnectionsGetCurrentNativeCellularNetworkType()
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ConnectionsGetCurrentNativeCellularNetworkType");
    		
    		return m_itfConnections.IConnectionsGetCurrentNativeCellularNetworkType();
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
	/**
	 * The DNS server addresses come back as one String; any separator between addresses is set by
	 * the sink.
	 */
	public String ConnectionsDnsSystemGetDnsServerIpAddresses()
	{
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ConnectionsDnsSystemGetDnsServerIpAddresses");
    		
    		return m_itfConnections.IConnectionsDnsSystemGetDnsServerIpAddresses();
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}

    /**************************************************
    // USERALERT SINK
    **************************************************/
    private IUserAlert m_itfUserAlert;
    /**
     * User alerts are forwarded under the lock but without a parameter trace, so message texts do
     * not appear in the log.
     */
    public void UserAlertAlert(String sAlertMessage)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		m_itfUserAlert.IUserAlertAlert(sAlertMessage);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Status texts follow the same locked, untraced path as alerts.
     */
    public void UserAlertStatus(String sAlertMessage)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		m_itfUserAlert.IUserAlertStatus(sAlertMessage);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**************************************************
    // MEDIA SINK
    **************************************************/
    private IMedia m_itfMedia;
    
    /**
     * Media start, stop and method switch calls go to the media sink with no lock and no trace, so
     * they are not ordered against the locked sink calls.
     */
    public void MediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating)
	{
    	m_itfMedia.IMediaStartMicrophoneAndSpeaker(iMicrophoneSampleRateHz, iSpeakerSampleRateHz, bIsCalibrating);
	}
    
    /**
     * Stop takes no reference, so it applies to whatever microphone and speaker session the media
     * sink started.
     */
    public void MediaStopMicrophoneAndSpeaker()
    {
    	m_itfMedia.IMediaStopMicrophoneAndSpeaker();
    }
    
    /**
     * Only relays the notification; the media sink decides what a switch means.
     */
    public void MediaAudioMethodSwitched()
    {
    	m_itfMedia.IMediaAudioMethodSwitched();
    }
    
    /**
     * Answered by the AudioController singleton, not by the media sink given to Init.
     */
    boolean MediaEnableEchoCanceler()
    {
    	return AudioController.Instance().EnableEchoCanceler();
    }
    
    /**
     * Package-private like several media queries, so only code in this package can call it
     * directly.
     */
    boolean MediaEnableSpeakerUpsampling()
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			// Upsampling is reported as enabled exactly when AudioController says 16000 Hz is
			// supported on the speaker device; the trace records the answer.
			boolean bEnableSpeakerUpsampling = AudioController.Instance().isSampleRateSupported(16000, AudioController.AudioDevice.SPEAKER, 0);
			Debug.Trace("MediaEnableSpeakerUpsampling -> SpeakerUpsampling IsEnabled: " + bEnableSpeakerUpsampling);
			return bEnableSpeakerUpsampling;
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * The NEON and VFP answers both come from CDeviceInfo; P2PAllowCpuIntenseCodec also uses the
     * NEON answer.
     */
    boolean MediaCpuHasNeonSupport()
    {
    	return CDeviceInfo.getInstance().HasNeonSupport();
    }
    
    boolean MediaCpuHasVfpSupport()
    {
    	return CDeviceInfo.getInstance().HasVfpSupport();
    }
    
    /**
     * The speaker boost flag comes from DeviceSpecific with its argument set to true.
     */
    boolean MediaEnableSpeakerBoost()
    {
		return DeviceSpecific.Instance().getEnableBoostSpeakerVolume(true);
    }
    
    /**
     * Stores the preferred audio method in DeviceSpecific under the lock;
     * MediaGetPreferredAudioMethod reads it back from the same place.
     */
    void MediaSetPreferredAudioMethod(int iMethod)
    {    	
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "Set AudioMethod to: %d", iMethod);
    		
    		DeviceSpecific.Instance().setPreferredAudioMethod(iMethod);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Reads the value set through MediaSetPreferredAudioMethod, or whatever DeviceSpecific holds
     * by default.
     */
    public int MediaGetPreferredAudioMethod()
    {    	
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		int iAudioMethod = DeviceSpecific.Instance().getPreferredAudioMethod();
    		Debug.Trace(this, "Retreived AudioMethod: %d", iAudioMethod);
    		
    		return iAudioMethod;
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Calls three DeviceSpecific getters in order and does not use what they return.
     */
    public void MediaSetAndroidAudioManager()
    {
    	DeviceSpecific.Instance().getAudioManagerForCall();
    	
    	DeviceSpecific.Instance().getDefaultAppVolumeCall(true);
		DeviceSpecific.Instance().getDefaultAppVolumeMusic(true);
    }
    
    /**
     * The wanted microphone gain is a percentage taken from DeviceSpecific with its argument set
     * to true.
     */
    int MediaMicrophoneGainPercentageWanted()
    {
    	return DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true);
    }
    
    /**
     * Returns the DeviceSpecific flag for a 16 kHz microphone rate unchanged.
     */
    boolean MediaEnable16KhzMicSampleRate()
    {
    	boolean sampmatch = DeviceSpecific.Instance().getEnable16kHzMicrophone();
    	return sampmatch;
    }
    
    /**
     * Playout quality is passed to the media sink as a raw int with no lock or trace.
     */
    void MediaStreamPlayoutQuality(int iQuality)
    {
    	m_itfMedia.IMediaStreamPlayoutQuality(iQuality);
    }
    
    /**
     * Raises the priority of the calling thread, so it only affects the thread that invokes it.
     */
    boolean MediaSetThreadAudioPriority()
    {
    	try 
      	{
        	// Process.setThreadPriority applies the urgent audio priority to the current thread.
        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
      	}
    	catch (Exception e)
    	{
    		// Any exception, such as a refusal to change priority, becomes false instead of
    		// reaching the caller.
    		return false;
      	}
    	return true;
    }

    /**************************************************
    // CONFIGURATION STORAGE SINK
    **************************************************/
    private IConfigurationStorage m_itfConfigurationStorage;
    /**
     * These native setters are how configuration queries hand data back: each Java method fills a
     * holder from the sink, then calls the matching setter before returning.
     */
    private native void setConfigurationStorageGetApplicationInfoResult(int eeApplicationType, int ePlatform, int iMajor, int iMinor, int iBuild, String sApplicationName);
    private native void setConfigurationStorageSettingGetResult(String sValue);
    private native void setConfigurationStorageLoadProxyIpAddressArrayResult(String[] arrSslServiceNames, String[] arrIpAddresses, int[] arrPorts, int iProxyAddressCount);
    private native void setConfigurationStorageLoadWellKnownIpAddressArrayResult(String[] arrIpAddresses, int[] arrPorts, int iWellKnownAddressCount);
    private native void setConfigurationStorageGetUniqueNrResult(String sNumber);
    private native void setConfigurationStorageGetUserAccountResult(String sUserName, String sPassword);
    
    /**
     * These three getters go straight to the configuration sink with no lock or trace.
     */
    public int ConfigurationStorageGetMsTimestamp()
    {
    	return m_itfConfigurationStorage.IConfigurationStorageGetMsTimestamp();
    }
    
    public String ConfigurationStorageGetAppLanguage()
    {
    	return m_itfConfigurationStorage.IConfigurationStorageGetAppLanguage();
    }
    
    public String ConfigurationStorageGetOsLanguage()
    {
    	return m_itfConfigurationStorage.IConfigurationStorageGetOsLanguage();
    }
    
    /**
     * The result travels through setConfigurationStorageGetApplicationInfoResult, not the return
     * value, which is void.
     */
    public void ConfigurationStorageGetApplicationInfo()
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			// Creates a holder for the sink to fill in; the sink must set eApplicationType,
			// ePlatform and the version fields before returning.
			IConfigurationStorage.CApplicationInfo cApplicationInfo = new IConfigurationStorage.CApplicationInfo();
			
			m_itfConfigurationStorage.IConfigurationStorageGetApplicationInfo(cApplicationInfo);
			
			// Written before the native setter, so the trace shows what the sink supplied even if
			// the later call fails.
			Debug.Trace(this, "cApplicationInfo=%s", cApplicationInfo.toString());
			
			// The two enums cross to native code as their getId() integers; if the sink left
			// either enum null, this line throws NullPointerException.
			setConfigurationStorageGetApplicationInfoResult(cApplicationInfo.eApplicationType.getId(), cApplicationInfo.ePlatform.getId(), cApplicationInfo.iMajor, cApplicationInfo.iMinor, cApplicationInfo.iBuild, cApplicationInfo.sApplicationName);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * On a hit, the value reaches native code through setConfigurationStorageSettingGetResult and
     * the method returns true; on a miss it returns false and no setter is called.
     */
    public boolean ConfigurationStorageSettingGet(byte[] barrEncryptionKey, String sKey)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		// Reads barrEncryptionKey.length, so a null key throws NullPointerException here
    		// before any lookup.
    		Debug.Trace(this, "barrEncryptionKey=%s(%d), sKey=%s", barrEncryptionKey, barrEncryptionKey.length, sKey);
    		
			IConfigurationStorage.CSetting cSetting = new IConfigurationStorage.CSetting();
			
			// Only sKey is set on the request; the sink is expected to fill sValue when it returns
			// true.
			cSetting.sKey = sKey;
			
			boolean bRet = m_itfConfigurationStorage.IConfigurationStorageSettingGet(barrEncryptionKey, cSetting);
			if (bRet == true)
			{
				// The native setter runs before return true, so the value is already stored on the
				// native side when the caller sees success.
				setConfigurationStorageSettingGetResult(cSetting.sValue);
				
				return true;
			}
			else
			{
				Debug.Trace(this, "not found sKey="+sKey);
				
				return false;
			}
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Builds a CSetting from the key and value and passes it with the encryption key; there is no
     * result to report.
     */
    public void ConfigurationStorageSettingSet(byte[] barrEncryptionKey, String sKey, String sValue)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "barrEncryptionKey=%s(%d), sKey=%s, sValue=%s", barrEncryptionKey, barrEncryptionKey.length, sKey, sValue);
    		
			IConfigurationStorage.CSetting cSetting = new IConfigurationStorage.CSetting();
			
			// Both fields are set because the sink receives the whole CSetting, not separate
			// strings.
			cSetting.sKey = sKey;
			cSetting.sValue = sValue;
			
			m_itfConfigurationStorage.IConfigurationStorageSettingSet(barrEncryptionKey, cSetting);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * The unique number is traced and then handed to native code through
     * setConfigurationStorageGetUniqueNrResult, with no success flag.
     */
    public void ConfigurationStorageGetUniqueNr()
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
			
			m_itfConfigurationStorage.IConfigurationStorageGetUniqueNr(uniqueNr);
			
			Debug.Trace(this, "uniqueNr.sNumber="+uniqueNr.sNumber);
			
			// Passes sNumber even if the sink left it null; no check is made here.
			setConfigurationStorageGetUniqueNrResult(uniqueNr.sNumber);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Returns true only when the sink reports success, and only then pushes the user name and
     * password through the native setter.
     */
    public boolean ConfigurationStorageGetUserAccount(byte[] barrEncryptionKey)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
			
			// The sink fills account in place and reports success through its boolean.
			boolean bRet = m_itfConfigurationStorage.IConfigurationStorageGetUserAccount(barrEncryptionKey, account);
			if (bRet == true)
			{
				// The trace shows the user name only; the password is written as the literal
				// <hidden>.
				Debug.Trace(this, "user="+account.sUserName+", pass= <hidden>");
				
				// The password goes only to the native setter and not to the trace.
				setConfigurationStorageGetUserAccountResult(account.sUserName, account.sPassword);
				
				return true;
			}
			else
			{
				Debug.Trace(this, "GetUserAccount failed!");
				
				return false;
			}
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Builds a CAccount from the arguments and returns the sink's result; a failure is traced, a
     * success is not.
     */
    public boolean ConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, String sUserName, String sPassword)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		// The password is again masked as <hidden> in the trace.
    		Debug.Trace(this, "StoreUserAccount: sUserName="+sUserName+", sPassword=<hidden>");
    		
			IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
			
			account.sPassword = sPassword;
			account.sUserName = sUserName;
			
			// The same encryption key used when loading the account is passed when storing it.
			boolean bRet = m_itfConfigurationStorage.IConfigurationStorageStoreUserAccount(barrEncryptionKey, account);
			if (bRet == true)
			{
				return true;
			}
			else
			{
				Debug.Trace(this, "StoreUserAccount failed!");
				
				return false;
			}
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * The sink fills a list, and this method flattens it into three parallel arrays for native
     * code. For example, two stored proxies produce three arrays of length two and a count of 2,
     * where index 0 of each array belongs to the first proxy.
     */
    public boolean ConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		// Starts empty, so a sink that reports success without adding entries gives
    		// zero-length arrays and a count of 0.
    		List<IConfigurationStorage.CProxyAddress> acAddresses = new ArrayList<IConfigurationStorage.CProxyAddress>();
    		
    		boolean bRet = m_itfConfigurationStorage.IConfigurationStorageLoadProxyIpAddressArray(barrEncryptionKey, acAddresses);
    		if (bRet == true)
    		{
    			// All three arrays use the same size, so equal indexes describe the same proxy
    			// address.
    			String[] arrSslServiceNames = new String[acAddresses.size()];
    			String[] arrIpAddresses = new String[acAddresses.size()];
    			int[] arrPorts = new int[acAddresses.size()];
    			
    			// i follows the for-each order, which keeps the three arrays aligned with the list
    			// order.
    			int i = 0;
    			for (IConfigurationStorage.CProxyAddress address:acAddresses)
    			{
    				arrSslServiceNames[i] = address.sSslServiceName;
    				arrIpAddresses[i] = address.sIpAddress;
    				arrPorts[i] = address.iPortNr;
    				
    				i++;
    				
    				Debug.Trace(this, "LoadProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n", address.sSslServiceName, address.sIpAddress, address.iPortNr);
    			}
    			
    			// The setter receives the SSL service names first and the IP addresses second, an
    			// order that differs from the parameter order of
    			// ConfigurationStorageStoreProxyIpAddressArray.
    			setConfigurationStorageLoadProxyIpAddressArrayResult(arrSslServiceNames, arrIpAddresses, arrPorts, acAddresses.size());
    			
    			return true;
    		}
    		else
    		{
    			// On failure nothing is passed to native code, and the caller receives only false.
    			Debug.Trace(this, "LoadProxyIpAddressArray: failed!");
    			
    			return false;
    		}
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Rebuilds CProxyAddress objects from parallel arrays; the address array comes before the SSL
     * name array here, the reverse of the load setter.
     */
    public void ConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, String[] arrIpAddresses, String[] arrSslServiceNames, int[] arrPorts, int iAddressArraySize)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		// The array length comes from iAddressArraySize, not from the input arrays; if any
    		// input array is shorter, the loop throws ArrayIndexOutOfBoundsException.
    		IConfigurationStorage.CProxyAddress[] acProxyAddresses = new IConfigurationStorage.CProxyAddress[iAddressArraySize];
    		
    		// With iAddressArraySize of 0, the loop does not run and an empty array is stored.
    		for (int i = 0; i < iAddressArraySize; i++)
    		{
    			acProxyAddresses[i] = new IConfigurationStorage.CProxyAddress();
    			
    			acProxyAddresses[i].sIpAddress = arrIpAddresses[i];
    			acProxyAddresses[i].iPortNr = arrPorts[i];
    			acProxyAddresses[i].sSslServiceName = arrSslServiceNames[i];
    			
    			Debug.Trace(this, "StoreProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n", acProxyAddresses[i].sSslServiceName, acProxyAddresses[i].sIpAddress, acProxyAddresses[i].iPortNr);
    		}
    		
    		// The whole array goes to the sink in a single call after every element has been
    		// built.
    		m_itfConfigurationStorage.IConfigurationStorageStoreProxyIpAddressArray(barrEncryptionKey, acProxyAddresses);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Works like the proxy load with two parallel arrays, but takes no lock and writes no trace.
     */
    public boolean ConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName)
    {
    	List<IConfigurationStorage.CWellKnownAddress> acAddresses = new ArrayList<IConfigurationStorage.CWellKnownAddress>();
		
		boolean bRet = m_itfConfigurationStorage.IConfigurationStorageLoadWellKnownIpAddressArray(barrEncryptionKey, sServerName, acAddresses);
		if (bRet == true)
		{
			String[] arrIpAddresses = new String[acAddresses.size()];
			int[] arrPorts = new int[acAddresses.size()];
			
			int i = 0;
			for (IConfigurationStorage.CWellKnownAddress address:acAddresses)
			{
				arrIpAddresses[i] = address.sIpAddress;
				arrPorts[i] = address.iPortNr;
				
				i++;
			}
			
			// Returns addresses and ports at the same indexes with their count; for example, three
			// entries give arrays of length three and a count of 3.
			setConfigurationStorageLoadWellKnownIpAddressArrayResult(arrIpAddresses, arrPorts, acAddresses.size());
			
			return true;
		}
		else
		{
			return false;
		}
    }
    
    /**
     * Mirrors the well-known load, with no lock or trace; iAddressArraySize must not exceed the
     * length of either input array.
     */
    public void ConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, String[] arrIpAddresses, int[] arrPorts, int iAddressArraySize)
    {
    	IConfigurationStorage.CWellKnownAddress[] acAddresses = new IConfigurationStorage.CWellKnownAddress[iAddressArraySize];
    	
    	// Each entry pairs arrIpAddresses[i] with arrPorts[i], so the two inputs must be in the
    	// same order.
    	for (int i = 0; i < iAddressArraySize; i++)
    	{
    		acAddresses[i] = new IConfigurationStorage.CWellKnownAddress();
    		
    		acAddresses[i].sIpAddress = arrIpAddresses[i];
    		acAddresses[i].iPortNr = arrPorts[i];
    	}
    	
    	m_itfConfigurationStorage.IConfigurationStorageStoreWellKnownIpAddressArray(barrEncryptionKey, sServerName, acAddresses);
    }
    
    /**
     * The device model, version, manufacturer and firmware come straight from android.os.Build
     * fields with no lock.
     */
    public String ConfigurationStorageGetDeviceInfoModel()
    {
    	return android.os.Build.MODEL;
    }
    
    public String ConfigurationStorageGetDeviceInfoVersion()
    {
    	return android.os.Build.VERSION.RELEASE;
    }
    
    public String ConfigurationStorageGetDeviceInfoManufacturer()
    {
    	return android.os.Build.MANUFACTURER;
    }

	@TargetApi(Build.VERSION_CODES.FROYO)
	public String GetAbiStringLvL8() 
	{
		return android.os.Build.CPU_ABI + " " + android.os.Build.CPU_ABI2;
	}
	
	/**
	 * Reads only the primary ABI, which is available on every supported API level.
	 */
	@TargetApi(Build.VERSION_CODES.DONUT)
	public String GetAbiStringLvL1()
	{
		return android.os.Build.CPU_ABI;
	}

	/**
	 * Despite the ABI lookup, the value returned is the os.arch system property, the same value
	 * ConfigurationStorageGetDeviceInfoCpuArch returns.
	 */
	public String ConfigurationStorageGetDeviceInfoProcessortType()
	{
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try 
		{
			String abi;
			
			// Checks the API level at run time so CPU_ABI2 is read only on level 8 or higher;
			// older levels use the single-ABI helper.
			if (Build.VERSION.SDK_INT >= 8)
			{
				abi = GetAbiStringLvL8();
			}
			else
			{
				abi = GetAbiStringLvL1();
			}
		
			// System.getProperty can return null if the property is unset, and that null would be
			// returned as is.
			String architecture = System.getProperty( "os.arch" );

			Debug.Trace("Architecture = %s", architecture);
			Debug.Trace("ABI          = %s", abi);
			
			// The ABI string is used only for the trace lines above and is not returned.
			return architecture;
		} 
		finally
		{
			Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
    
    public String ConfigurationStorageGetDeviceInfoFirmware()
    {
    	return android.os.Build.FINGERPRINT;
    }
    
    public String ConfigurationStorageGetDeviceInfoProximitySensorName()
    {
    	return m_itfConfigurationStorage.IConfigurationStorageGetDeviceInfoProximitySensorName();
    }
    
    /**
     * Returns the JVM os.arch property, traced under the lock.
     */
    public String ConfigurationStorageGetDeviceInfoCpuArch()
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			String architecture = System.getProperty( "os.arch" );

			Debug.Trace("Architecture = %s", architecture);

			return architecture;
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * The three arrays are passed unchanged; the sink relies on keys, types and values sharing the
     * same indexes.
     */
    public void ConfigurationStorageStoreClientSettings(String[] keys, int[] types, String[] values)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			m_itfConfigurationStorage.IConfigurationStorageStoreClientSettings(keys, types, values);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }

    /**************************************************
    // Localization Sink
    **************************************************/
    public String LocalizationFormatDate(int iYear, int iMonth, int iDay)
    {
    	// The deprecated Date constructor counts years from 1900 and months from zero, so iYear is
    	// shifted by 1900 here while iMonth is passed as is, with 0 meaning January.
    	Date cDate = new Date(iYear-1900, iMonth, iDay);
    	DateFormat df = DateFormat.getDateInstance();
    	return df.format(cDate);
    }
    /**
     * Formats in the default locale and time zone with the default date-time style, using the same
     * year offset and zero-based month as LocalizationFormatDate.
     */
    public String LocalizationFormatDateTime(int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
    {
    	// Hour, minute and second are read as local time, so the result reflects the device time
    	// zone.
    	Date cDate = new Date(iYear-1900, iMonth, iDay, iHour, iMinute, iSecond);
    	DateFormat df = DateFormat.getDateTimeInstance();
    	return df.format(cDate);
	}
    /**
     * Formats a balance with exactly two decimals and a currency prefix. For example, 3.456f with
     * "usd" gives "$ 3.46", and 0.5f with "CHF" gives "CHF 0.50" because unknown codes are kept as
     * they are.
     */
    public String LocalizationFormatSaldo(float fSaldo, String sCurrency)
    {
    	// The pattern keeps at least one integer digit and two fraction digits with no grouping;
    	// the decimal separator follows the default locale, so it may be a comma.
    	DecimalFormat cDec = new DecimalFormat("####0.00");
    	
    	String sCurrencySymbol = sCurrency;
    	// The matches ignore case, and once a code is replaced by a symbol the later comparisons
    	// no longer match it, so at most one substitution happens. A null sCurrency throws
    	// NullPointerException here.
    	if (sCurrencySymbol.compareToIgnoreCase("EUR") == 0) sCurrencySymbol = "\u20AC";
    	if (sCurrencySymbol.compareToIgnoreCase("GBP") == 0) sCurrencySymbol = "\u00A3";
    	if (sCurrencySymbol.compareToIgnoreCase("USD") == 0) sCurrencySymbol = "$";
    	
    	// A single space separates the symbol from the number.
    	return (sCurrencySymbol+" "+cDec.format(fSaldo));
    }

	/**************************************************
    // USERACCOUNT SINK
    **************************************************/
    private IUserAccount m_itfUserAccount;
    /**
     * The user-account methods that follow mostly share the locked forwarding pattern, and some
     * also turn int codes into ConnectionType or UserState before calling the sink.
     */
    public void UserAccountBannerHide()
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		m_itfUserAccount.IUserAccountBannerHide();
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
	public void UserAccountBannerShowContent(String urlBase, String webContentData)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		m_itfUserAccount.IUserAccountBannerShowContent(urlBase, webContentData);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
	/**
	 * names and values are passed as parallel arrays; the trace reads names.length, so a null
	 * names array throws here.
	 */
	public void UserAccountBannerThirdParty(String[] names, String[] values) 
	{
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		// Only the count is traced, not the names or values.
    		Debug.Trace(this, "names.length=%d", names.length);
    		
    		m_itfUserAccount.IUserAccountBannerThirdParty(names, values);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
	/**
	 * parseExpression is forwarded unchanged with the request reference.
	 */
	public void UserAccountSmsVerificationRequestSuccess(int iSystemReference, String parseExpression)
	{
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
		{
			Debug.Trace(this, "iSystemReference=%d parseExpression=%s", iSystemReference, parseExpression);
			
			m_itfUserAccount.IUserAccountSmsVerificationRequestSuccess(iSystemReference, parseExpression);
		}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
	public void UserAccountSmsVerificationRequestFailed(int iSystemReference, int resultCode)
	{
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
		{
			Debug.Trace(this, "iSystemReference=%d resultCode=%d", iSystemReference, resultCode);
			
			m_itfUserAccount.IUserAccountSmsVerificationRequestFailed(iSystemReference, resultCode);
		}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
	public void UserAccountNarratorVerificationRequestSuccess(int iSystemReference) 
	{
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
		{
			Debug.Trace(this, "iSystemReference=%d", iSystemReference);
			
			m_itfUserAccount.IUserAccountNarratorVerificationRequestSuccess(iSystemReference);
		}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
	public void UserAccountNarratorVerificationRequestFailed(int iSystemReference, int resultCode)
	{
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
		{
			Debug.Trace(this, "iSystemReference=%d", iSystemReference);
			
			m_itfUserAccount.IUserAccountNarratorVerificationRequestFailed(iSystemReference, resultCode);
		}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
	public void UserAccountVerificationValidationRequestSuccess(int iSystemReference)
	{
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
		{
			Debug.Trace(this, "iSystemReference=%d", iSystemReference);
			
			m_itfUserAccount.IUserAccountVerificationValidationRequestSuccess(iSystemReference);
		}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
	public void UserAccountVerificationValidationRequestFailed(int iSystemReference, int resultCode)
	{
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
		{
			Debug.Trace(this, "iSystemReference=%d resultCode=%d", iSystemReference, resultCode);
			
			m_itfUserAccount.IUserAccountVerificationValidationRequestFailed(iSystemReference, resultCode);
		}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
	/**
	 * The connection type code is parsed into IUserAccount.ConnectionType before the sink is
	 * called; unlike UserAccountUserLogonResult, any exception from that step is not caught here.
	 */
	public void UserAccountCreateAccountResult(int iConnectionType, boolean bSuccess, int iError, int iErrorCode) 
	{
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
		{
			Debug.Trace(this, "iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d", iConnectionType, (bSuccess ? "true" : "false"), iError, iErrorCode);
			
			// Parses the raw code so the sink receives the enum type.
			IUserAccount.ConnectionType connectionType = IUserAccount.ConnectionType.parse(iConnectionType);
					
			m_itfUserAccount.IUserAccountCreateAccountResult(connectionType, bSuccess, iError, iErrorCode);
		}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	} 
    /**
     * Parses both the connection type and the user state before forwarding.
     */
    public void UserAccountUserLogonResult(int iConnectType, int iUserState, int iError, String sError)
    {	
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "iConnectType=%d, iUserState=%d iError=%d sError=%s", iConnectType, iUserState, iError, sError);
    		
    		// Both values are parsed before the sink is called, so a parse that throws prevents
    		// the sink from being called at all.
    		IUserAccount.ConnectionType connectType = IUserAccount.ConnectionType.parse(iConnectType);
    		IUserAccount.UserState userState = IUserAccount.UserState.parse(iUserState);
    		
    		m_itfUserAccount.IUserAccountUserLogonResult(connectType, userState, iError, sError);
    	}
    	catch (InvalidParameterException e)
    	{
    		// An InvalidParameterException from anywhere in the try block is traced and swallowed,
    		// so the native caller returns normally; other exceptions still propagate after the
    		// unlock.
    		Debug.Trace(this, "Exception caught: %s", e.toString());
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    /**
     * Forwards a balance string that the caller has already prepared, along with the raw amount
     * and currency.
     */
    public void UserAccountBalanceInformationString(float fSaldo, String sCurrency, String sUserBalanceInfo) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "sUserBalanceInfo=%s", sUserBalanceInfo);
    		
    		m_itfUserAccount.IUserAccountUserBalanceInformationString(fSaldo, sCurrency, sUserBalanceInfo);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    public void UserAccountRegistrationFailed(int iError, int iErrorCode) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "iError=%d iErrorCode=%d", iError, iErrorCode);
    		
    		m_itfUserAccount.IUserAccountRegistrationFailed(iError, iErrorCode);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    /**
     * Same parsing and forwarding as UserAccountCreateAccountResult, with no exception handling.
     */
    public void UserAccountValidateVerificationCodeResult(int iConnectionType, boolean bSuccess, int iError, int iErrorCode) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
		{
			Debug.Trace(this, "iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d", iConnectionType, (bSuccess ? "true" : "false"), iError, iErrorCode);
			
			IUserAccount.ConnectionType connectionType = IUserAccount.ConnectionType.parse(iConnectionType);
					
			m_itfUserAccount.IUserAccountValidateVerificationCodeResult(connectionType, bSuccess, iError, iErrorCode);
		}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    public void UserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);
    		
    		m_itfUserAccount.IUserAccountNewVerificationCodeResult(iError, iErrorCode, iVerificationType);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}

	}
    public void UserAccountCallRegistrationUrl(String sUrl) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "sUrl=%s", sUrl);
    		
    		m_itfUserAccount.IUserAccountCallRegistrationUrl(sUrl);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    /**
     * The sink method is named IValidateVerificationCode and has no IUserAccount prefix, unlike
     * its neighbours.
     */
    public void UserAccountValidateVerificationCode(int type) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "type=%d", type);
    		
    		m_itfUserAccount.IValidateVerificationCode(type);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    /**
     * The getters from here on return the sink's answer from inside try, and finally releases the
     * lock before the caller receives it.
     */
    public int UserAccountGetWxxProductNumber() 
    {	
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		return m_itfUserAccount.IUserAccountGetWxxProductNumber();
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    public String UserAccountGetDeviceIdentifier() 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		return m_itfUserAccount.IUserAccountGetDeviceIdentifier();
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    public void UserAccountGetPushToken()
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		m_itfUserAccount.IUserAccountGetPushToken();
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    public int UserAccountGetConnectionType() 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		return m_itfUserAccount.IUserAccountGetConnectionType();
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    public String UserAccountGetNativeCellularNetworkType() 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		return m_itfUserAccount.IUserAccountGetNativeCellularNetworkType();
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    public void UserAccountGetContactList() 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		m_itfUserAccount.IUserAccountGetContactList();
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}

    /**
     * Builds the display string itself with the same formatting rules as LocalizationFormatSaldo.
     * For example, 7f with "gbp" gives the pound symbol followed by " 7.00". The sink receives the
     * original currency code as well as the formatted text.
     */
    public void UserAccountUserBalanceInformationString(float fSaldo, String sCurrency) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			// A new DecimalFormat is created on each call, so no formatter is shared between
			// threads.
			DecimalFormat cDec = new DecimalFormat("####0.00");
			
			String sCurrencySymbol = sCurrency;
			if (sCurrencySymbol.compareToIgnoreCase("EUR") == 0)
			{
				sCurrencySymbol = "\u20AC";
			}
			if (sCurrencySymbol.compareToIgnoreCase("GBP") == 0)
			{
				sCurrencySymbol = "\u00A3";
			}
			if (sCurrencySymbol.compareToIgnoreCase("USD") == 0)
			{
				sCurrencySymbol = "$";
			}
			
			// The raw sCurrency is passed as the second argument, so the sink sees the code, not
			// the symbol.
			m_itfUserAccount.IUserAccountUserBalanceInformationString(fSaldo, sCurrency, sCurrencySymbol+" "+cDec.format(fSaldo));
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    /**
     * Contact data goes to the sink with no lock or trace; arrPhoneNrArray and arrPhoneNrType are
     * parallel arrays with iPhoneNrArrayCount entries.
     */
    public void UserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType) 
    {
		m_itfUserAccount.IUserAccountVoipClientContact(sFirstName, sMiddleName, sLastName, sCompanyName, iPhoneNrArrayCount, arrPhoneNrArray, arrPhoneNrType);		
	}
    /**
     * The four result arrays are parallel and their length is given by iProviderListCount; only
     * the reference and count are traced.
     */
    public void UserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] arrWxxProduct, int[] arrProduct, int[] arrBrand, String[] arrDescription) 
    {
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "iSystemReference=%d, iProviderListCount=%d", iSystemReference, iProviderListCount);
    		
    		m_itfUserAccount.IUserAccountProviderListResult(iSystemReference, iProviderListCount, arrWxxProduct, arrProduct, arrBrand, arrDescription);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    /**
     * arrNames may be null; the trace handles that case.
     */
    public void UserAccountSIPProviderListResult(int iSystemReference, String[] arrNames)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		// A null array is traced with a length of 0 instead of throwing; it is still passed to
    		// the sink as null.
    		Debug.Trace(this, "iSystemReference=%d, arrNames.length=%d", iSystemReference, (arrNames != null ? arrNames.length : 0));
    		
    		m_itfUserAccount.IUserAccountSIPProviderListResult(iSystemReference, arrNames);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    
    /**
     * These two forwards skip the lock and trace.
     */
    public void UserAccountGetAutoLoginUrlResult(int iSystemReference, int iResult, String url)
    {
    	m_itfUserAccount.IUserAccountGetAutoLoginUrlResult(iSystemReference, iResult, url);
    }
    
    public void UserAccountPhoneNumberListUpdated() 
    {
    	m_itfUserAccount.IUserAccountPhoneNumberListUpdated();		
	}
    
    public void UserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sError) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "iPhoneNrType=%d, sPhoneNr=%s, iError=%d, sError=%s", iPhoneNrType, sPhoneNr, iError, sError);
    		
    		m_itfUserAccount.IUserAccountValidatePhoneNrVerificationError(iPhoneNrType, sPhoneNr, iError, sError);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    
    public void UserAccountValidatePhoneNrVerificationCode(int eVerificationType, int iPhoneNrType, String sPhoneNr) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "iPhoneNrType=%d, sPhoneNr=%s", iPhoneNrType, sPhoneNr);
    		
    		m_itfUserAccount.IUserAccountValidatePhoneNrVerificationCode(eVerificationType, iPhoneNrType, sPhoneNr);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
	
    public void UserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sError) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "iPhoneNrType=%d, sPhoneNr=%s, bSuccess=%s, iError=%d, sError=%s", iPhoneNrType, sPhoneNr, bSuccess, iError, sError);
    		
    		m_itfUserAccount.IUserAccountValidatePhoneNrVerificationCodeResult(iPhoneNrType, sPhoneNr, bSuccess, iError, sError);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Location results go back to native code through this setter when the sink answers at once.
     */
    private native void setUserAccountGetLocationSyncResult(int eResult, double latitude, double longitude);
    
    /**
     * Returns true when the sink answered at once, after pushing the result, latitude and
     * longitude through the native setter; on false nothing is pushed.
     */
    public boolean UserAccountGetLocation(int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			Debug.Trace(this, "UserAccountGetLocation - iSystemReference=%d", iSystemReference);
			
			IUserAccount.LocationResult result = new IUserAccount.LocationResult();
			
			// The sink fills result in place; bRet says whether it did so during this call.
			boolean bRet = m_itfUserAccount.IUserAccountGetLocation(iSystemReference, result);
			if (bRet == true)
			{
				// The result enum crosses to native code as its getId() integer.
				setUserAccountGetLocationSyncResult(result.result.getId(), result.latitude, result.longitude);
				
				return true;
			}
			else
			{
				// No result is pushed on this path; a pending request can be stopped with
				// UserAccountCancelGetLocation using the same reference.
				return false;
			}
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Cancels by the reference used in UserAccountGetLocation.
     */
    public void UserAccountCancelGetLocation(int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			Debug.Trace(this, "UserAccountCancelGetLocation - iSystemReference=%d", iSystemReference);
			
			m_itfUserAccount.IUserAccountCancelGetLocation(iSystemReference);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Product IDs and amounts are parallel arrays.
     */
    public void UserAccountAllowedInAppProductsResult(int iSystemReference, boolean success, String[] arrProductIds, int[] arrAmounts)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		// Reads arrProductIds.length, so a null array throws NullPointerException before the
    		// sink is called.
    		Debug.Trace(this, "iSystemReference=%d, arrProductIds.length=%d", iSystemReference, arrProductIds.length);
    		
    		m_itfUserAccount.IUserAccountAllowedInAppProductsResult(iSystemReference, success, arrProductIds, arrAmounts);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * As above, a null notificationIds array throws while it is being traced.
     */
    public void UserAccountNotificationConfirmation(String[] notificationIds)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			Debug.Trace(this, "notificationIds.length=%d", notificationIds.length);
			
			m_itfUserAccount.IUserAccountNotificationConfirmation(notificationIds);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void UserAccountSendFeedbackOk(int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "iSystemReference=%d", iSystemReference);
    		
    		m_itfUserAccount.IUserAccountSendFeedbackOk(iSystemReference);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void UserAccountSendFeedbackError(int iSystemReference, int error)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "iSystemReference=%d, error=%d", iSystemReference, error);
    		
    		m_itfUserAccount.IUserAccountSendFeedbackError(iSystemReference, error);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**************************************************
    // VOIP CONTENT SINK
    **************************************************/
    private IP2P m_itfP2P;
    /**
     * The P2P notifications all parse iSessionType into IP2P.SessionType before forwarding, and
     * some also parse a result code.
     */
    public void P2PIncommingSession(int iSystemReference, int iSessionType, String sOtherParty, String sOtherPartyName, String sInformation)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s sInformation=%s", iSystemReference, iSessionType, sOtherParty, sOtherPartyName, sInformation);
    		
    		// The session type is parsed inline in the argument list, so the parse runs before the
    		// sink is called.
    		m_itfP2P.IP2PIncommingSession(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sOtherPartyName, sInformation);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void P2PEndSession(int iSystemReference, int iSessionType, String sOtherParty, int iResult, String sInformation)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "iSystemReference=%d, iSessionType=%d, sOtherParty=%s, iResult=%d, sInformation=%s", iSystemReference, iSessionType, sOtherParty, iResult, sInformation);
    		
    		// Parses both the session type and the result code; iResult becomes
    		// IP2P.SessionResult.
    		m_itfP2P.IP2PEndSession(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, IP2P.SessionResult.parse(iResult), sInformation);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void P2PSessionAlerting(int iSystemReference, int iSessionType, String sOtherParty, String sInformation)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "P2PSessionAlerting - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", iSystemReference, iSessionType, sOtherParty, sInformation);
    		
    		m_itfP2P.IP2PSessionAlerting(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sInformation);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void P2PSessionAccepted(int iSystemReference, int iSessionType, String sOtherParty, String sInformation)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "P2PSessionAccepted - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", iSystemReference, iSessionType, sOtherParty, sInformation);
    		
    		m_itfP2P.IP2PSessionAccepted(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sInformation);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void P2PSessionError(int iSystemReference, int iSessionType, String sOtherParty, int iError, String sErrorString)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "P2PSessionError - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, iError=%d, sErrorString=%s", iSystemReference, iSessionType, sOtherParty, iError, sErrorString);
    		
    		m_itfP2P.IP2PSessionError(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, iError, sErrorString);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void P2PSessionServerInformation(int iSystemReference, int iSessionType, String sOtherParty, String sServerInformation)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "P2PSessionServerInformation - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sServerInformation=%s", iSystemReference, iSessionType, sOtherParty, sServerInformation);
    		
    		m_itfP2P.IP2PSessionServerInformation(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sServerInformation);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Call statistics carry no system reference, only the session type, the parties and the parsed
     * result.
     */
    public void P2PCallStatistics(int iSessionType, String sOtherParty, String sOtherPartyName, int iSessionResult)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "P2PCallStatistics - iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s, iSessionResult=%d", iSessionType, sOtherParty, sOtherPartyName, iSessionResult);
    		
    		// The int session result is parsed with the same SessionResult parser as
    		// P2PEndSession.
    		m_itfP2P.IP2PCallStatistics(IP2P.SessionType.parse(iSessionType), sOtherParty, sOtherPartyName, IP2P.SessionResult.parse(iSessionResult));
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }

    /**
     * CPU-intensive codecs are allowed exactly when the device reports NEON support, the same
     * check as MediaCpuHasNeonSupport.
     */
    public boolean P2PAllowCpuIntenseCodec() 
    {
		return CDeviceInfo.getInstance().HasNeonSupport(); 
	}
    
    
    /**************************************************
    // CHARGE SINK
    **************************************************/
    private ICharge m_itfCharge;
    
    /**
     * Charge results go to the charge sink with no lock or trace.
     */
    public void ChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
    {
    	m_itfCharge.IChargeInfoSuccess(iSystemReference, lSetupCharge, lTariff, iTariffInterval);
    }
    
    public void ChargeInfoFailed(int iSystemReference)
    {
    	m_itfCharge.IChargeInfoFailed(iSystemReference);
    }
    
    /**************************************************
    // CHAT SINK
    **************************************************/
    private IChat m_itfChat;
    
    /**
     * Chat notifications pass a 64-bit unique message reference; this method forwards it with the
     * raw error code and text.
     */
    public void ChatMessageDeliveryFailed(long i64UniqueReference, int eError, String sError)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ChatMessageDeliveryFailed - i64UniqueReference=%d, eError=%d, sError=%s", i64UniqueReference, eError, sError);
    		
    		m_itfChat.IChatMessageDeliveryFailed(i64UniqueReference, eError, sError);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * The six date and time fields are combined into a single UtcDate for the sink; the trace
     * prints them zero-padded as year/month/day time.
     */
    public void ChatMessageDelivering(long i64UniqueReference, int iYear, int iMonth, int iDay, int iHour, int iMin, int iSec)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ChatMessageDelivering - i64UniqueReference=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", i64UniqueReference, iYear, iMonth, iDay, iHour, iMin, iSec);
    		
    		// The UtcDate is built from the fields exactly as received, with no offset or range
    		// check.
    		m_itfChat.IChatMessageDelivering(i64UniqueReference, new UtcDate(iYear, iMonth, iDay, iHour, iMin, iSec));
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void ChatMessageDelivered(long i64UniqueReference, int iYear, int iMonth, int iDay, int iHour, int iMin, int iSec)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ChatMessageDelivered - i64UniqueReference=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", i64UniqueReference, iYear, iMonth, iDay, iHour, iMin, iSec);
    		
    		m_itfChat.IChatMessageDelivered(i64UniqueReference, new UtcDate(iYear, iMonth, iDay, iHour, iMin, iSec));
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * A single read timestamp applies to every reference in the array, so one call can mark
     * several messages as read.
     */
    public void ChatMessageRead(long arrI64UniqueReference[], int iYear, int iMonth, int iDay, int iHour, int iMin, int iSec)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ChatMessageRead - i64UniqueReferenceSize=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", arrI64UniqueReference.length, iYear, iMonth, iDay, iHour, iMin, iSec);
    		
    		m_itfChat.IChatMessageRead(arrI64UniqueReference, new UtcDate(iYear, iMonth, iDay, iHour, iMin, iSec));
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Calls ToString on both objects for the trace, so a null MesInfo or MessageData throws before
     * the sink is called.
     */
    public void ChatMessage(MessageInfo MesInfo, MessageData MessageData, boolean queued, boolean queuedfirst)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		// The queued flags are written to the trace as the text true or false.
    		Debug.Trace(this, "ChatMessage - MesInfo=%s MessageData=%s queued=%s queuedfirst=%s", MesInfo.ToString(), MessageData.ToString(), (queued ? "true" : "false"), (queuedfirst ? "true" : "false"));
    		
    		m_itfChat.IChatMessage(MesInfo, MessageData, queued, queuedfirst);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Traces each conversation before forwarding the whole array, so a null array or a null
     * element throws before the sink is reached.
     */
    public void ChatAllConversationsResult(int iUserReference, Conversation[] arrConversations)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
	    	Debug.Trace(this, "ChatAllConversationsResult - UserReference=%d", iUserReference);
	    	
	    	// One trace line per conversation, so a long list produces a long log.
	    	for(int i = 0; i < arrConversations.length; i++)
	    	{
	    		Debug.Trace(this, "Elem:%d ->%s", i, arrConversations[i].ToString());
	    	}
	    	
	    	m_itfChat.IChatAllConversations(iUserReference, arrConversations);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * arrMessages is indexed in step with arrMessageInfo, so it must be at least as long or the
     * trace loop throws ArrayIndexOutOfBoundsException.
     */
    public void ChatMessagesResult(int iUserReference, MessageInfo[] arrMessageInfo, MessageData[] arrMessages)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
	    	Debug.Trace(this, "ChatAllConversations - UserReference=%d", iUserReference);
	
	    	for(int i = 0; i < arrMessageInfo.length; i++)
	    	{
	    		// Each line pairs a message info with the message data at the same index.
	    		Debug.Trace(this, "Elem:%d ->%s - %s", i, arrMessageInfo[i].ToString(), arrMessages[i].ToString());
	    	}
	    	
	    	m_itfChat.IChatMessagesResult(iUserReference, arrMessageInfo, arrMessages);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void ChatDeleteConversationResult(int iUserReference, boolean bSuccess)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ChatDeleteConverationResult - UserReference=%d Result=%s", iUserReference, (bSuccess ? "true" : "false"));
    		
    		m_itfChat.IChatDeleteConverationResult(iUserReference, bSuccess);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
	public void ChatDeleteMessageResult(int iUserReference, boolean bSuccess)
    { 
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			Debug.Trace(this, "ChatDeleteMessageResult - UserReference=%d Result=%s", iUserReference, (bSuccess ? "true" : "false"));
			
			m_itfChat.IChatDeleteMessageResult(iUserReference, bSuccess);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}

	public void ChatGetUnreadMessageCountResult(int iUserReference, boolean bSuccess, int iCount) 
	{
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ChatGetUnreadMessageCountResult - UserReference=%d Result=%s Count=%d", iUserReference, (bSuccess ? "true" : "false"), iCount);
    		
    		m_itfChat.IChatGetUnreadMessageCountResult(iUserReference, bSuccess, iCount);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    
    /**************************************************
    // STORAGE SINK
    **************************************************/
    private IStorage m_itfStorage;
    
    /**
     * Storage requests from native code put the user name first and iSystemReference last, but the
     * storage sink takes iSystemReference first; every method in this section reorders the
     * arguments the same way.
     */
    public void StorageGetAllConversations(String sUserName, int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "StorageGetAllConversations - UserName=%s SystemRef=%d", sUserName, iSystemReference);
    		
    		// iSystemReference becomes the first argument for the sink.
    		m_itfStorage.IStorageGetAllConversations(iSystemReference, sUserName);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void StorageDeleteConversation(String sUserName, String sOtherParty, int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "StorageDeleteConversation - UserName=%s OtherParty=%s SystemRef=%d", sUserName, sOtherParty, iSystemReference);
    		
    		m_itfStorage.IStorageDeleteConversation(iSystemReference, sUserName, sOtherParty);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void StorageGetMessage(String sUserName, long i64MessageReference, int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "StorageGetMessage - UserName=%s MessageRef=%d SystemRef=%d", sUserName, i64MessageReference, iSystemReference);
    		
    		m_itfStorage.IStorageGetMessage(iSystemReference, sUserName, i64MessageReference);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
	public void StorageGetMessages(String sUserName, String sOtherParty, int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "StorageGetMessages - UserName=%s OtherParty=%s SystemRef=%d", sUserName, sOtherParty, iSystemReference);
    	
    		m_itfStorage.IStorageGetMessages(iSystemReference, sUserName, sOtherParty);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
	public void StorageInsertMessage(String sUserName, MessageInfo mesInfo, MessageData messageData, int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		// A null user name is allowed and traced as "null", but mesInfo and messageData must
    		// not be null because ToString is called on them.
    		Debug.Trace(this, "StorageInsertMessage - UserName=%s MesInfo=%s MesData=%s SystemRef=%d", ((sUserName == null) ? "null" : sUserName), mesInfo.ToString(), messageData.ToString(), iSystemReference);
    		
    		m_itfStorage.IStorageInsertMessage(iSystemReference, sUserName, mesInfo, messageData);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
	/**
	 * One status update covers every reference in arrI64MessageReference and shares a single
	 * timestamp, error code and description.
	 */
	public void StorageUpdateMessageStatus(String sUserName
										 , long arrI64MessageReference[]
										 , int eStatus
										 , int iYear
										 , int iMonth
										 , int iDay
										 , int iHour
										 , int iMin
										 , int iSec
										 , int iError
    									 , String sErrorDescription
    									 , int iSystemReference)
	{
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			Debug.Trace(this, "StorageUpdateMessageStatus - UserName=%s MessageRefSize=%d TimeStamp=%04d/%02d/%02d %02d:%02d:%02d iError=%d ErrorString=%s SystemRef=%d", sUserName, arrI64MessageReference.length, iYear, iMonth, iDay, iHour, iMin, iSec, iError, sErrorDescription, iSystemReference);
			
			// The date fields are packed into a UtcDate and the reference is moved to the first
			// argument; eStatus stays a raw int.
			m_itfStorage.IStorageUpdateMessageStatus(iSystemReference, sUserName, arrI64MessageReference, eStatus, new UtcDate(iYear, iMonth, iDay, iHour, iMin, iSec), iError, sErrorDescription);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    
	public void StorageDeleteMessage(String sUserId, long i64MessageReference, int iSystemReference)
    { 
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{		
    		Debug.Trace(this, "StorageDeleteMessage - UserName=%s MessageRef=%d SystemRef=%d", sUserId, i64MessageReference, iSystemReference);
			
			m_itfStorage.IStorageDeleteMessage(iSystemReference, sUserId, i64MessageReference);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
	public void StorageGetUnreadMessageCount(String sUserId, int iSystemReference)
    { 
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{		
    		Debug.Trace(this, "StorageGetUnreadMessageCount - UserName=%s SystemRef=%d", sUserId, iSystemReference);
			
			m_itfStorage.IStorageGetUnreadMessageCount(iSystemReference, sUserId);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
	/**
	 * Cancels the pending storage request with this reference in the storage sink.
	 */
	public void StorageCancel(int iSystemReference)
    { 
		CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			Debug.Trace(this, "StorageCancel - SystemReference=%d", iSystemReference);
			
			m_itfStorage.IStorageCancel(iSystemReference);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**************************************************
    // Phone2PhoneControl SINK
    **************************************************/
    private IPhone2PhoneControl m_itfPhone2PhoneControl;
    
    /**
     * The A-side and B-side call fields are packed, in the same order, into a single
     * CallInformation for the sink.
     */
    public void Phone2PhoneControlCallUpdate(int iSystemReference, String sANr, int iAState, int iAConnectedSecs, boolean bAChargeValid, long lASetup, long lATarif, int iAInterval, String sBNr, int iBState, int iBConnectedSecs, boolean bBChargeValid, long lBSetup, long lBTarif, int iBInterval)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "Phone2PhoneControlCallUpdate - SystemReference=%d, sANr=%s, iAState=%d, iAConnectedSecs=%d, bAChargeValid=%s, lASetup=%d, lATarif=%d, lAInterval=%d, sBNr=%s, iBState=%d, iBConnectedSecs=%d, bBChargeValid=%s, lBSetup=%d, lBTarif=%d, lBInterval=%d", iSystemReference, sANr, iAState, iAConnectedSecs, bAChargeValid, lASetup, lATarif, iAInterval, sBNr, iBState, iBConnectedSecs, bBChargeValid, lBSetup, lBTarif, iBInterval);
    		
    		// The constructor takes the A fields first and then the B fields, matching this
    		// method's parameter order.
    		IPhone2PhoneControl.CallInformation callInformation = new IPhone2PhoneControl.CallInformation(sANr, iAState, iAConnectedSecs, bAChargeValid, lASetup, lATarif, iAInterval, 
    															  sBNr, iBState, iBConnectedSecs, bBChargeValid, lBSetup, lBTarif, iBInterval);
    		
    		m_itfPhone2PhoneControl.IPhone2PhoneControlCallUpdate(iSystemReference, callInformation);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Parses the end cause and the end location into their IPhone2PhoneControl enum types before
     * forwarding.
     */
    public void Phone2PhoneControlCallEnd(int iSystemReference, int iEndCause, int iEndLocation)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "Phone2PhoneControlCallEnd - SystemReference=%d, iEndCause, iEndLocation", iSystemReference, iEndCause, iEndLocation);
    		
    		// Both parse calls run before the sink is called, so a failing parse means no
    		// notification is delivered.
    		m_itfPhone2PhoneControl.IPhone2PhoneControlCallEnd(iSystemReference, IPhone2PhoneControl.EndCause.parse(iEndCause), IPhone2PhoneControl.EndLocation.parse(iEndLocation));
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**************************************************
    // SMS SINK
    **************************************************/
    private ISms m_itfSms;
    
    /**
     * Unlike most sinks, a null SMS sink is tolerated: the call is traced and then dropped.
     */
    public void SmsResult(int iSystemReference, int iSmsResult, String sOptionsResultString)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "SmsResult - iSystemReference=%d, iSmsResult=%d, sOptionsResultString=%s", iSystemReference, iSmsResult, sOptionsResultString);
    		
    		// This null check allows Init to pass null for ISms without breaking SMS callbacks.
    		if(m_itfSms != null)
	    	{
    			m_itfSms.ISmsResult(iSystemReference, ISms.SmsResult.parse(iSmsResult), sOptionsResultString);
	    	}
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
        
    /**************************************************
    // LOCAL ACCESS SINK
    **************************************************/
    private ILocalAccess m_itfLocalAccess;
    
    /**
     * The local-access result code is parsed into ELocalAccessResult only when a sink exists.
     */
    public void LocalAccessResultError(int iSystemReference, int iLocalAccessResult, String sLocalAccessResultDescription)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "LocalAccessResultError - iSystemRef=%d iLocalAccessResult=%d ResultDescription=%s", iSystemReference, iLocalAccessResult, sLocalAccessResultDescription);
    		
    		// A null local-access sink makes this method trace-only.
    		if(m_itfLocalAccess != null)
	    	{
    			m_itfLocalAccess.ILocalAccessResultError(iSystemReference, ILocalAccess.ELocalAccessResult.parse(iLocalAccessResult), sLocalAccessResultDescription);
	    	}
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    /**
     * Delivers the local access number to use; with no sink it is only traced.
     */
    public void LocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "LocalAccessResultOk - iSystemRef=%d LocalAccessNumberToUse=%s", iSystemReference, sLocalAccessNumberToUse);
    		
    		if(m_itfLocalAccess != null)
	    	{
    			m_itfLocalAccess.ILocalAccessResultOk(iSystemReference, sLocalAccessNumberToUse);
	    	}
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**************************************************
    // TEST SINK
    **************************************************/
    private ITest m_itfTest;
    
    /**
     * The test sink has no null check, so Init must receive a non-null ITest before test results
     * arrive.
     */
    public void TestResultOk(int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "TestResultOk - iSystemRef=%d", iSystemReference);
    		
    		m_itfTest.ITestResultOk(iSystemReference);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }

    /**
     * Both flags are traced as text, and the report address, subject and body are forwarded
     * unchanged.
     */
    public void TestResultFailed(int iSystemReference, boolean bConnectionPossible, boolean bAudioPossible, String sEmailAddress, String sReportDataSubject, String sReportDataBody)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "TestResultFailed - iSystemRef=%d bConnectionPossible=%s bAudioPossible=%s sEmailAddress=%s sReportDataSubject=%s sReportDataBody=%s", iSystemReference, bConnectionPossible?"true":"false", bAudioPossible?"true":"false", sEmailAddress, sReportDataSubject, sReportDataBody);
    		
    		m_itfTest.ITestResultFailed(iSystemReference, bConnectionPossible, bAudioPossible, sEmailAddress, sReportDataSubject, sReportDataBody);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * Called for each test step with its name and result text.
     */
    public void TestTestDataEachStep(int iSystemReference, String sTest, String sResult)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "TestTestDataEachStep - iSystemRef=%d sTest=%s sResult=%s", iSystemReference, sTest, sResult);
    		m_itfTest.ITestTestDataEachStep(iSystemReference, sTest, sResult);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }

    private int m_iSystemReference;

    public int getFrameworkReference() 
	{
		return m_iSystemReference;	
	}
}
