/*
 * Stand-in for the native voice engine libGarleLin (not in the source): the state that its shadows share.
 * It answers each request through the CGarleLin callbacks that the real engine uses, posted to the main Looper
 * after the native call has returned, never while holding CLock.
 */
package libgarlelin;

import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import GarleLin.CGarleLin;

public class Engine
{
	// IUserAccount.UserState and ConnectionType ids
	static final int TCP = 0;
	static final int CONNECTING = 0;
	static final int LOGGED_OFF = 2;
	static final int LOGGING_ON = 3;
	static final int LOGGED_ON = 5;
	static final int LOGGED_ON_FAILED = 6;
	// VCCBError ids
	static final int OK = 0;
	static final int NOT_LOGGED_ON = 1001;
	static final int NO_USER_ACCOUNT = 2003;
	static final int USERNAME_IN_USE = 2013;
	static final int INVALID_USERNAME_PASSWORD = 2201;

	private static final Properties mSettings = new Properties();
	private static Handler mHandler;
	private static int mLastReference = 0;

	// the account set by the app, and whether it is logged on
	static String mUserName;
	static String mPassword;
	static boolean mLoggingOn;
	static boolean mLoggedOn;
	// the accounts created through the stand-in: user name to password
	static final Map<String, String> mAccounts = new HashMap<String, String>();
	// the call in progress (0: none), when it connected (SystemClock.uptimeMillis, 0: not yet) and whether its media runs
	static int mCallReference;
	static long mCallConnectedAt;
	static boolean mMediaStarted;
	// the verified phone numbers of those accounts, in international form: number to user name
	public static final Map<String, String> mVerifiedNumbers = new HashMap<String, String>();

	static
	{
		try (InputStream in = new FileInputStream("stubs/engine.properties"))
		{
			mSettings.load(in);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("stubs/engine.properties", e);
		}
	}

	static String Setting(String sName)
	{
		return mSettings.getProperty(sName);
	}

	static synchronized int NextReference()
	{
		return ++mLastReference;
	}

	static CGarleLin Callbacks()
	{
		return CGarleLin.getInstance();
	}

	/** Runs the callback on the main Looper after the native call has returned. */
	static void Post(long lDelayMs, Runnable callback)
	{
		if (mHandler == null)
		{
			mHandler = new Handler(Looper.getMainLooper());
		}
		mHandler.postDelayed(callback, lDelayMs);
	}

	/** The engine stops: nothing that it had posted runs any more. */
	static void Exit()
	{
		if (mHandler != null)
		{
			mHandler.removeCallbacksAndMessages(null);
		}
		mLoggingOn = false;
		mLoggedOn = false;
		mCallReference = 0;
		// the app's audio threads stop with the engine
		Post(0, Engine::StopMedia);
	}

	/** Stops the media that a connected call started. */
	static void StopMedia()
	{
		if (mMediaStarted)
		{
			mMediaStarted = false;
			Callbacks().MediaStopMicrophoneAndSpeaker();
		}
	}

	/** Logs the set account on: Connecting, LoggingOn, then LoggedOn with the balance, or LoggedOnFailed. */
	static void LogOn()
	{
		if (mLoggingOn)
		{
			return;
		}
		mLoggingOn = true;
		final String sUserName = mUserName;
		final String sPassword = mPassword;
		Post(0, () -> Callbacks().UserAccountUserLogonResult(TCP, CONNECTING, OK, ""));
		Post(200, () -> Callbacks().UserAccountUserLogonResult(TCP, LOGGING_ON, OK, ""));
		String sOwnPassword = mAccounts.get(sUserName);
		if (sUserName.isEmpty() || sPassword.isEmpty() || (sOwnPassword != null && !sOwnPassword.equals(sPassword)))
		{
			Post(500, () ->
			{
				mLoggingOn = false;
				Callbacks().UserAccountUserLogonResult(TCP, LOGGED_ON_FAILED, INVALID_USERNAME_PASSWORD, "Invalid username or password");
			});
			return;
		}
		Post(500, () ->
		{
			mLoggingOn = false;
			mLoggedOn = true;
			Callbacks().ConfigurationStorageStoreUserAccount(new byte[0], sUserName, sPassword);
			Callbacks().UserAccountUserLogonResult(TCP, LOGGED_ON, OK, "");
			Callbacks().UserAccountUserBalanceInformationString(Float.parseFloat(Setting("credit")), Setting("currency"));
			Callbacks().UserAccountGetContactList();
		});
	}

	static void LogOff()
	{
		mLoggingOn = false;
		mLoggedOn = false;
		Post(0, () -> Callbacks().UserAccountUserLogonResult(TCP, LOGGED_OFF, OK, ""));
	}

	/** The number as the engine compares it: digits and a leading '+', "00" read as '+'. */
	static String CleanNumber(String sNumber)
	{
		String sClean = sNumber.replaceAll("[^0-9+]", "");
		return sClean.startsWith("00") ? "+" + sClean.substring(2) : sClean;
	}

	/** The other account, known to the logged-on engine, whose verified number this is; null if none. */
	static String AccountOf(String sNumber)
	{
		String sAccount;
		synchronized (mVerifiedNumbers)
		{
			sAccount = mVerifiedNumbers.get(CleanNumber(sNumber));
		}
		return mLoggedOn && sAccount != null && !sAccount.equals(mUserName) ? sAccount : null;
	}
}
