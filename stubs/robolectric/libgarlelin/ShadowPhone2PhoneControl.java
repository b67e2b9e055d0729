/*
 * Stand-in for the native voice engine libGarleLin: the phone-to-phone callback natives of
 * GarleLin.Phone2PhoneControl. The server would call the A number, then the B number, and connect the two;
 * here each side dials, rings and connects in turn, with the charge of stubs/engine.properties. Hanging up is not
 * answered: the app ends its side and closes the screen itself.
 */
package libgarlelin;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import GarleLin.Phone2PhoneControl.Phone2PhoneControl;

@Implements(value = Phone2PhoneControl.class, isInAndroidSdk = false)
public class ShadowPhone2PhoneControl
{
	// IPhone2PhoneControl PhoneState, EndCause and EndLocation ids
	private static final int IDLE = 0;
	private static final int DIALING = 1;
	private static final int RINGING = 2;
	private static final int CONNECTED = 3;
	private static final int INVALID_NUMBER = 8;
	private static final int B_SIDE = 2;
	private static final int NO_CALL = 1;

	// the call in progress (reference 0: none): the numbers, the state of each side and since when it has it
	private static int mReference;
	private static final String[] mNumbers = new String[2];
	private static final int[] mStates = new int[2];
	private static final long[] mSince = new long[2];

	@RealObject
	private Phone2PhoneControl mControl;

	@Implementation
	protected boolean IsPhone2PhoneAllowed()
	{
		return true;
	}

	@Implementation
	protected int StartCall(int[] piSystemReference, String sANumber, String sBNumber)
	{
		final int iReference = Engine.NextReference();
		piSystemReference[0] = iReference;
		synchronized (ShadowPhone2PhoneControl.class)
		{
			mReference = iReference;
			mNumbers[0] = sANumber;
			mNumbers[1] = sBNumber;
			mStates[0] = DIALING;
			mStates[1] = IDLE;
		}
		// A is called first; once A answers, B is called
		step(iReference, 0, 0, DIALING);
		step(iReference, 1000, 0, RINGING);
		step(iReference, 3000, 0, CONNECTED);
		if (Engine.Dialable(sBNumber) == null)
		{
			Engine.Answer(iReference, 4000, () -> end(iReference, INVALID_NUMBER, B_SIDE));
			return Engine.OK;
		}
		step(iReference, 4000, 1, DIALING);
		step(iReference, 5000, 1, RINGING);
		step(iReference, 7000, 1, CONNECTED);
		return Engine.OK;
	}

	@Implementation
	protected int EndCall(int iSystemReference)
	{
		// no Phone2PhoneControlCallEnd: the app has ended its side and closes the screen itself
		Engine.Cancel(iSystemReference);
		synchronized (ShadowPhone2PhoneControl.class)
		{
			if (iSystemReference == mReference)
			{
				mReference = 0;
			}
		}
		return Engine.OK;
	}

	@Implementation
	protected int GetCallInformation(int iSystemReference)
	{
		String[] asNumbers = new String[2];
		int[] aiStates = new int[2];
		int[] aiSecs = new int[2];
		if (!snapshot(iSystemReference, asNumbers, aiStates, aiSecs))
		{
			return NO_CALL;
		}
		long lSetup = micros("phone2phone.setup");
		long lTariff = micros("phone2phone.tariff");
		int iInterval = Integer.parseInt(Engine.Setting("phone2phone.interval"));
		mControl.SetCallInformation(asNumbers[0], aiStates[0], aiSecs[0], aiStates[0] == CONNECTED, lSetup, lTariff, iInterval,
				asNumbers[1], aiStates[1], aiSecs[1], aiStates[1] == CONNECTED, lSetup, lTariff, iInterval);
		return Engine.OK;
	}

	/** After the delay, one side of the call takes the state and the app is told; once B is connected, each second. */
	private static void step(final int iReference, long lDelayMs, final int iSide, final int iState)
	{
		Engine.Answer(iReference, lDelayMs, () ->
		{
			synchronized (ShadowPhone2PhoneControl.class)
			{
				if (iReference == mReference && mStates[iSide] != iState)
				{
					mStates[iSide] = iState;
					mSince[iSide] = SystemClock.uptimeMillis();
				}
			}
			String[] asNumbers = new String[2];
			int[] aiStates = new int[2];
			int[] aiSecs = new int[2];
			if (!snapshot(iReference, asNumbers, aiStates, aiSecs))
			{
				return;
			}
			long lSetup = micros("phone2phone.setup");
			long lTariff = micros("phone2phone.tariff");
			int iInterval = Integer.parseInt(Engine.Setting("phone2phone.interval"));
			Engine.Callbacks().Phone2PhoneControlCallUpdate(iReference, asNumbers[0], aiStates[0], aiSecs[0], aiStates[0] == CONNECTED, lSetup, lTariff, iInterval,
					asNumbers[1], aiStates[1], aiSecs[1], aiStates[1] == CONNECTED, lSetup, lTariff, iInterval);
			if (iSide == 1 && iState == CONNECTED)
			{
				step(iReference, 1000, iSide, iState);
			}
		});
	}

	/** The numbers, states and connected seconds of each side of the call, if it is the one in progress. */
	private static synchronized boolean snapshot(int iReference, String[] asNumbers, int[] aiStates, int[] aiSecs)
	{
		if (iReference != mReference)
		{
			return false;
		}
		for (int i = 0; i < 2; i++)
		{
			asNumbers[i] = mNumbers[i];
			aiStates[i] = mStates[i];
			aiSecs[i] = mStates[i] == CONNECTED ? (int) ((SystemClock.uptimeMillis() - mSince[i]) / 1000) : 0;
		}
		return true;
	}

	private static void end(int iReference, int iEndCause, int iEndLocation)
	{
		synchronized (ShadowPhone2PhoneControl.class)
		{
			if (iReference != mReference)
			{
				return;
			}
			mReference = 0;
		}
		Engine.Callbacks().Phone2PhoneControlCallEnd(iReference, iEndCause, iEndLocation);
	}

	/** A setting in the currency's units, in millionths as the engine counts charges. */
	private static long micros(String sName)
	{
		return Math.round(Double.parseDouble(Engine.Setting(sName)) * 1000000);
	}
}
