/*
 * Stand-in for the native voice engine libGarleLin: the diagnose natives of GarleLin.Test. Its steps check what the
 * app reports through its callbacks (the data connection and its type) and the engine's own log-on state, report
 * each step, then pass with a data connection, or fail with the report.
 */
package libgarlelin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Test.Test;

@Implements(value = Test.class, isInAndroidSdk = false)
public class ShadowTest
{
	// the running test (0: none), its report so far and whether a data connection was found
	private static int mTestReference;
	private static String mReport;
	private static boolean mDataConnection;

	@Implementation
	protected void Start(int[] v_arrayTestIds, final String configString)
	{
		final int iReference = Engine.NextReference();
		v_arrayTestIds[0] = iReference;
		mTestReference = iReference;
		mReport = "";
		Engine.Post(300, () ->
		{
			if (iReference == mTestReference)
			{
				mDataConnection = Engine.Callbacks().ConnectionsIsDataConnectionAvailable();
				Step(iReference, "Data connection", mDataConnection ? "OK" : "none");
			}
		});
		Engine.Post(600, () ->
		{
			if (iReference == mTestReference)
			{
				Step(iReference, "Connection type", ConnectionTypeName(Engine.Callbacks().ConnectionsGetCurrentInternetConnectionType()));
			}
		});
		Engine.Post(900, () ->
		{
			if (iReference == mTestReference)
			{
				Step(iReference, "Log on", Engine.mLoggedOn ? "OK" : Engine.mUserName == null ? "no account" : "not logged on");
			}
		});
		Engine.Post(1200, () ->
		{
			if (iReference != mTestReference)
			{
				return;
			}
			mTestReference = 0;
			if (mDataConnection)
			{
				Engine.Callbacks().TestResultOk(iReference);
			}
			else
			{
				String sBody = "Diagnose report\n" + mReport + "Device: " + configString + "\n";
				Engine.Callbacks().TestResultFailed(iReference, false, false, Engine.Setting("support.email"), "Diagnose report", sBody);
			}
		});
	}

	@Implementation
	protected void Cancel(int testid)
	{
		if (testid == mTestReference)
		{
			mTestReference = 0;
		}
	}

	private static void Step(int iReference, String sTest, String sResult)
	{
		mReport += sTest + ": " + sResult + "\n";
		Engine.Callbacks().TestTestDataEachStep(iReference, sTest, sResult);
	}

	/** The name of a connection type as the app reports it (ConnectivityControl.EConnectionType ids). */
	private static String ConnectionTypeName(int iType)
	{
		switch (iType)
		{
			case -1:
				return "none";
			case 0:
				return "mobile";
			case 1:
				return "WiFi";
			case 9:
				return "ethernet";
			default:
				return "unknown";
		}
	}
}
