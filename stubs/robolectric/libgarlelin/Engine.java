/*
 * Stand-in for the native voice engine libGarleLin (not in the source): the state that its shadows share.
 * It answers each request through the CGarleLin callbacks that the real engine uses, posted to the main Looper
 * after the native call has returned, never while holding CLock.
 */
package libgarlelin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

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
	static final int UNKNOWN_ERROR = 1;
	// narrow-band audio
	private static final int SAMPLE_RATE_HZ = 8000;

	private static final Properties mSettings = new Properties();
	private static Handler mHandler;
	private static int mLastReference = 0;

	// the account set by the app, and whether it is logged on
	static String mUserName;
	static String mPassword;
	static boolean mLoggingOn;
	static boolean mLoggedOn;
	// whether the device's network went while the account was logged on: it logs on again at the app's reconnect
	static boolean mConnectionLost;
	// the accounts created through the stand-in: user name to password
	static final Map<String, String> mAccounts = new HashMap<String, String>();
	// per account created through the stand-in: the label (provider) that it was created at
	static final Map<String, String> mLabels = new HashMap<String, String>();
	// the call in progress (0: none), when it connected (SystemClock.uptimeMillis, 0: not yet) and whether its media runs
	static int mCallReference;
	static long mCallConnectedAt;
	static boolean mMediaStarted;
	// per account (user name): its own phone numbers with their PhoneNumberType ids, the verified ones, its caller ID
	static final Map<String, Map<String, Integer>> mPhoneNumbers = new HashMap<String, Map<String, Integer>>();
	public static final Map<String, Set<String>> mVerifiedNumbers = new HashMap<String, Set<String>>();
	static final Map<String, String> mCallerIds = new HashMap<String, String>();
	// the verification code last sent to each phone number
	static final Map<String, String> mVerificationCodes = new HashMap<String, String>();
	// per account: the own number that the local access wizard stored, and whether the wizard was completed
	static final Map<String, String> mOwnNumbers = new HashMap<String, String>();
	static final Set<String> mLocalAccessSetUp = new HashSet<String>();
	// the requests that the app cancelled: their answers are dropped
	private static final Set<Integer> mCancelled = new HashSet<Integer>();
	private static final Random mRandom = new Random();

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
		mConnectionLost = false;
		mCallReference = 0;
		// the app's audio threads stop with the engine
		Post(0, Engine::StopMedia);
	}

	/** A call connects: the app's own audio starts, in narrow band. */
	static void StartMedia()
	{
		Callbacks().MediaSetAndroidAudioManager();
		mMediaStarted = true;
		Callbacks().MediaStartMicrophoneAndSpeaker(SAMPLE_RATE_HZ, SAMPLE_RATE_HZ, false);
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
		mConnectionLost = false;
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
		mConnectionLost = false;
		Post(0, () -> Callbacks().UserAccountUserLogonResult(TCP, LOGGED_OFF, OK, ""));
	}

	/**
	 * Watches the device's network: when it goes, the engine's connection to its server goes with it and the account
	 * is logged off, without a word to the app, which shows no internet itself and asks for a reconnect once it is back.
	 */
	static void WatchNetwork()
	{
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (mLoggedOn && (info == null || !info.isConnected()))
				{
					mLoggedOn = false;
					mConnectionLost = true;
				}
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The number as the engine compares it: digits and a leading '+', "00" read as '+'. */
	static String CleanNumber(String sNumber)
	{
		String sClean = sNumber.replaceAll("[^0-9+]", "");
		return sClean.startsWith("00") ? "+" + sClean.substring(2) : sClean;
	}

	/**
	 * The number in E.164 if it can be dialled, else null: with '+' or "00" an international number, without them a
	 * number of the SIM's country (the TelephonyManager's), and where that is none, its digits as an international
	 * number without the '+' (the form in which the app keeps an SMS thread's number).
	 */
	static String Dialable(String sNumber)
	{
		String sClean = CleanNumber(sNumber);
		if (sClean.startsWith("+"))
		{
			return Valid(sClean, "ZZ");
		}
		String sSimCountry = ((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
		String sNational = Valid(sClean, sSimCountry.toUpperCase(Locale.ROOT));
		return sNational != null ? sNational : Valid("+" + sClean, "ZZ");
	}

	/** The number read in the region in E.164 if it is a valid one, else null. */
	private static String Valid(String sNumber, String sRegion)
	{
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try
		{
			PhoneNumber number = util.parse(sNumber, sRegion);
			return util.isValidNumber(number) ? util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
		}
		catch (NumberParseException e)
		{
			return null;
		}
	}

	/** The other account, known to the logged-on engine, whose verified number this is; null if none. */
	static String AccountOf(String sNumber)
	{
		String sE164 = Dialable(sNumber);
		synchronized (Engine.class)
		{
			for (Map.Entry<String, Set<String>> account : mVerifiedNumbers.entrySet())
			{
				for (String sVerified : account.getValue())
				{
					if (mLoggedOn && !account.getKey().equals(mUserName) && sE164 != null && sE164.equals(Dialable(sVerified)))
					{
						return account.getKey();
					}
				}
			}
		}
		return null;
	}

	static synchronized void Cancel(int iReference)
	{
		mCancelled.add(iReference);
	}

	/** Runs the answer to a request on the main Looper, unless the app has cancelled the request by then. */
	static void Answer(final int iReference, long lDelayMs, final Runnable callback)
	{
		Post(lDelayMs, () ->
		{
			synchronized (Engine.class)
			{
				if (mCancelled.contains(iReference))
				{
					return;
				}
			}
			callback.run();
		});
	}

	/** The phone numbers of the account set by the app (empty without one), number to PhoneNumberType id. */
	static synchronized Map<String, Integer> PhoneNumbers()
	{
		if (mUserName == null)
		{
			return new LinkedHashMap<String, Integer>();
		}
		return mPhoneNumbers.computeIfAbsent(mUserName, k -> new LinkedHashMap<String, Integer>());
	}

	static synchronized Set<String> VerifiedNumbers()
	{
		if (mUserName == null)
		{
			return new HashSet<String>();
		}
		return mVerifiedNumbers.computeIfAbsent(mUserName, k -> new HashSet<String>());
	}

	/**
	 * Makes a new verification code for the number and prints it to the log, where the phone would receive it
	 * (by SMS, or read out by the narrator's call).
	 */
	static synchronized void SendVerificationCode(String sPhoneNr, String sHow)
	{
		String sCode = String.format("%04d", mRandom.nextInt(10000));
		mVerificationCodes.put(sPhoneNr, sCode);
		String sMessage = sHow + " to " + sPhoneNr + ": your verification code is " + sCode;
		System.out.println("Phone: " + sMessage);
		Log.i("Phone", sMessage);
	}
}
