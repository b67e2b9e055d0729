/*
 * Stand-in for the native voice engine libGarleLin: the natives of GarleLin.Connections that the app calls on its
 * own: the test-connection server settings of the hidden test screen (kept, used for nothing: the stand-in opens no
 * connection) and the reconnect after a network change, which logs a logged-on account, or one whose connection was
 * lost, on again once the app reports a data connection.
 */
package libgarlelin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Connections.Connections;

@Implements(value = Connections.class, isInAndroidSdk = false)
public class ShadowConnections
{
	// the test-connection server settings
	private static boolean mUseCustomSettings;
	private static String mAddress = "";
	private static boolean mOverruleAddress;
	private static int mPort;
	private static boolean mOverrulePort;
	private static String mVtpProxy = "";
	private static boolean mOverruleVtpProxy;
	private static boolean mSsl;
	private static boolean mVtp;
	private static boolean mOverruleSslVtp;
	// the test service processor settings
	private static boolean mUseCustomProcessor;
	private static String mProcessorAddress = "";
	private static boolean mOverruleProcessorAddress;

	@Implementation
	protected void ReconnectRequest()
	{
		Reconnect();
	}

	@Implementation
	protected void SetFastReconnect()
	{
		Reconnect();
	}

	private static void Reconnect()
	{
		Engine.Post(0, () ->
		{
			if ((Engine.mLoggedOn || Engine.mConnectionLost) && Engine.Callbacks().ConnectionsIsDataConnectionAvailable())
			{
				Engine.mLoggedOn = false;
				Engine.LogOn();
			}
		});
	}

	@Implementation
	protected void setTestConnectionServer(boolean use_custom_settings, String address, boolean overrule_address, int port, boolean overrule_port,
			String vtpProxy, boolean overrule_vtpProxy, boolean ssl, boolean vtp, boolean overrule_ssl_vtp)
	{
		mUseCustomSettings = use_custom_settings;
		mAddress = address;
		mOverruleAddress = overrule_address;
		mPort = port;
		mOverrulePort = overrule_port;
		mVtpProxy = vtpProxy;
		mOverruleVtpProxy = overrule_vtpProxy;
		mSsl = ssl;
		mVtp = vtp;
		mOverruleSslVtp = overrule_ssl_vtp;
	}

	@Implementation
	protected void getTestConnectionServer(boolean[] use_custom_settings, String[] address, boolean[] overrule_address, int[] port, boolean[] overrule_port,
			String[] vtpProxy, boolean[] overrule_vtpProxy, boolean[] ssl, boolean[] vtp, boolean[] overrule_ssl_vtp)
	{
		use_custom_settings[0] = mUseCustomSettings;
		address[0] = mAddress;
		overrule_address[0] = mOverruleAddress;
		port[0] = mPort;
		overrule_port[0] = mOverrulePort;
		vtpProxy[0] = mVtpProxy;
		overrule_vtpProxy[0] = mOverruleVtpProxy;
		ssl[0] = mSsl;
		vtp[0] = mVtp;
		overrule_ssl_vtp[0] = mOverruleSslVtp;
	}

	@Implementation
	protected void setTestServiceProcessor(boolean use_custom_settings, String address, boolean overrule_address)
	{
		mUseCustomProcessor = use_custom_settings;
		mProcessorAddress = address;
		mOverruleProcessorAddress = overrule_address;
	}

	@Implementation
	protected void getTestServiceProcessor(boolean[] use_custom_settings, String[] address, boolean[] overrule_address)
	{
		use_custom_settings[0] = mUseCustomProcessor;
		address[0] = mProcessorAddress;
		overrule_address[0] = mOverruleProcessorAddress;
	}
}
