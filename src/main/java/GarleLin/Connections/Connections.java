/*
 * Bridges Java code and a native connection layer. getInstance lazily builds the single object and
 * runs the native Init once; TCP/SSL, UDP, web, DNS and mail results are pushed into native code
 * through the public native callbacks, and test server overrides are read and written through
 * private native calls. The setters unpack a settings object into flat arguments, while the
 * getters pass one-element arrays that native code fills, then copy slot zero into a new settings
 * object. The native library has to be loaded before any of these methods run.
 */
package GarleLin.Connections;

public class Connections {

	/**
	 * Null until the first getInstance call; after that every call returns this same object.
	 */
	private static Connections m_cInstance = null;

	private Connections() {}

	/**
	 * Init runs only on the call that creates the instance, and its int result is discarded.
	 */
	public static Connections getInstance(){
		if(m_cInstance == null){
			m_cInstance = new Connections();
			m_cInstance.Init();
		}
		return m_cInstance;
	}

	/**
	 * An inner, non-static class: instances must be created through a Connections object, for
	 * example getInstance().new TestConnectionServer().
	 */
	public class TestConnectionServer
	{
		public boolean use_custom_settings;

		public String address;
		public boolean overrule_address;

		public int port;
		public boolean overrule_port;

		public String vtpProxy;
		public boolean overrule_vtpProxy;

		public boolean ssl;
		public boolean vtp;
		public boolean overrule_ssl_vtp;
	}
	public class TestServiceProcessor
	{
		public boolean use_custom_settings;

		public String address;
		public boolean overrule_address;
	}

	/**
	 * Dereferences settings immediately, so a null argument throws NullPointerException before
	 * anything reaches native code.
	 */
	public void SetTestConnectionServer(TestConnectionServer settings)
	{
		SetTestConnectionServer(settings.use_custom_settings, settings.address, settings.overrule_address, settings.port, settings.overrule_port, settings.vtpProxy, settings.overrule_vtpProxy, settings.ssl, settings.vtp, settings.overrule_ssl_vtp);
	}

	public void SetTestConnectionServer(boolean use_custom_settings, String address, boolean overrule_address, int port, boolean overrule_port, String vtpProxy, boolean overrule_vtpProxy, boolean ssl, boolean vtp, boolean overrule_ssl_vtp)
	{
		setTestConnectionServer(use_custom_settings, address, overrule_address, port, overrule_port, vtpProxy, overrule_vtpProxy, ssl, vtp, overrule_ssl_vtp);
	}

	/**
	 * Native code cannot assign Java locals, so each value travels as a one-element array that the
	 * native getter writes into slot 0; any slot it leaves untouched keeps the Java default of
	 * false, 0 or null.
	 */
	public TestConnectionServer GetTestConnectionServer()
	{
		boolean[] use_custom_settings = new boolean[1];
		String[] addresses = new String[1];
		boolean[] overrule_addresses = new boolean[1];
		int[] ports = new int[1];
		boolean[] overrule_ports = new boolean[1];
		String[] vtpProxys = new String[1];
		boolean[] overrule_vtpProxys = new boolean[1];
		boolean[] ssls = new boolean[1];
		boolean[] vtps = new boolean[1];
		boolean[] overrule_ssls_vtps = new boolean[1];

		getTestConnectionServer(use_custom_settings, addresses, overrule_addresses, ports, overrule_ports, vtpProxys, overrule_vtpProxys, ssls, vtps, overrule_ssls_vtps);

		// A fresh object is built on every call, so changing it has no effect until it is passed
		// back to SetTestConnectionServer.
		TestConnectionServer test = new TestConnectionServer();
		test.use_custom_settings = use_custom_settings[0];
		test.address = addresses[0];
		test.overrule_address = overrule_addresses[0];
		test.port = ports[0];
		test.overrule_port = overrule_ports[0];
		test.vtpProxy = vtpProxys[0];
		test.overrule_vtpProxy = overrule_vtpProxys[0];
		test.ssl = ssls[0];
		test.vtp = vtps[0];
		test.overrule_ssl_vtp = overrule_ssls_vtps[0];

		return test;
	}

	public void SetTestServiceProcessor(TestServiceProcessor settings)
	{
		SetTestServiceProcessor(settings.use_custom_settings, settings.address, settings.overrule_address);
	}

	public void SetTestServiceProcessor(boolean use_custom_settings, String address, boolean overrule_address)
	{
		setTestServiceProcessor(use_custom_settings, address, overrule_address);
	}

	/**
	 * Uses the same one-element-array exchange as GetTestConnectionServer for the three service
	 * processor values.
	 */
	public TestServiceProcessor GetTestServiceProcessor()
	{
		boolean[] use_custom_settings = new boolean[1];
		String[] addresses = new String[1];
		boolean[] overrule_addresses = new boolean[1];

		getTestServiceProcessor(use_custom_settings, addresses, overrule_addresses);

		TestServiceProcessor test = new TestServiceProcessor();
		test.use_custom_settings = use_custom_settings[0];
		test.address = addresses[0];
		test.overrule_address = overrule_addresses[0];

		return test;
	}

	/* Native methods */

	public native int Init();

	// Methods for receiving data coming in from servers and DNS requests
	public native void ConnectionResultTcpSslConnectionConnected (int requestHandle);
	/**
	 * iDataSize is passed separately from sData, so the array may be larger than the payload it
	 * carries.
	 */
	public native void ConnectionResultTcpSslConnectionData (int requestHandle, byte[] sData, int iDataSize);
	public native void ConnectionResultTcpSslConnectionClosed (int requestHandle, int iReason);
	public native void ConnectionResultTcpSslConnectionError(int requestHandle, int iErrorcode, int iState);

	public native void ConnectionResultUdpConnectionData(int requestHandle, byte[] sData, int iDataSize);
	public native void ConnectionResultWebResponseData(int requestHandle, int iResult, byte[] sData, int iDataSize, String sContentType);

	// Methods for receiving DNS replies
	public native void DnsQueryResultOk(int requestHandle, String sHostname, String sIpAddress);
	public native void DnsQueryResultError(int requestHandle, String sHostname, String sErrorDetails);

    public native void ConnectionMailResultOk(int requestHandle);
    public native void ConnectionMailResultError(int requestHandle, String sErrorDetails);

	// Abandon the current connection to the login and services server and reconnect
	public native void ReconnectRequest();

	// Trigger a reconnect to the now configured default login/service server
	public native void SetFastReconnect();

    private native void setTestConnectionServer(boolean use_custom_settings, String address, boolean overrule_address, int port, boolean overrule_port, String vtpProxy, boolean overrule_vtpProxy, boolean ssl, boolean vtp, boolean overrule_ssl_vtp);
    private native void getTestConnectionServer(boolean[] use_custom_settings, String[] address, boolean[] overrule_address, int[] port, boolean[] overrule_port, String[] vtpProxy, boolean[] overrule_vtpProxy, boolean[] ssl, boolean[] vtp, boolean[] overrule_ssl_vtp);

    private native void setTestServiceProcessor(boolean use_custom_settings, String address, boolean overrule_address);
    private native void getTestServiceProcessor(boolean[] use_custom_settings, String[] address, boolean[] overrule_address);
}
