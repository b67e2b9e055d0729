/*
 * Stand-in for the native voice engine libGarleLin: the VoIP call natives of GarleLin.CallControl. A number that can
 * be dialled (Engine.Dialable) rings, starts the media, connects and is charged at the tariff of stubs/engine.properties;
 * hanging up stops the media and gives the call's total charge. A number that can't be dialled ends
 * with cause 8 (invalid number), the busy number of stubs/engine.properties with cause 2 (busy).
 */
package libgarlelin;

import android.os.SystemClock;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.CallControl.CallControl;

@Implements(value = CallControl.class, isInAndroidSdk = false)
public class ShadowCallControl
{
	// CallcontrolEnd causes
	static final int BUSY = 2;
	static final int INVALID_NUMBER = 8;

	@Implementation
	protected int StartCall(int[] iSystemReference, String sBNummer, int iCodecType)
	{
		if (!Engine.mLoggedOn)
		{
			return Engine.NOT_LOGGED_ON;
		}
		final int iReference = Engine.NextReference();
		iSystemReference[0] = iReference;
		Engine.mCallReference = iReference;
		Engine.mCallConnectedAt = 0;
		String sNumber = Engine.Dialable(sBNummer);
		if (sNumber == null)
		{
			Engine.Post(500, () -> End(iReference, INVALID_NUMBER));
			return Engine.OK;
		}
		Engine.Post(500, () ->
		{
			if (Engine.mCallReference == iReference)
			{
				Engine.Callbacks().CallcontrolRinging(iReference);
			}
		});
		if (sNumber.equals(Engine.Setting("busy.number")))
		{
			Engine.Post(2000, () -> End(iReference, BUSY));
			return Engine.OK;
		}
		Engine.Post(2000, () ->
		{
			if (Engine.mCallReference == iReference)
			{
				Engine.StartMedia();
				Engine.mCallConnectedAt = SystemClock.uptimeMillis();
				Engine.Callbacks().CallcontrolConnected(iReference);
				Engine.Callbacks().CallControlCharge(iReference, Micro("call.setup"), Micro("call.tariff"), 60);
			}
		});
		return Engine.OK;
	}

	@Implementation
	protected int EndCall(int iCallReference)
	{
		if (iCallReference != Engine.mCallReference)
		{
			return Engine.OK;
		}
		Engine.mCallReference = 0;
		final boolean bConnected = Engine.mCallConnectedAt > 0;
		final int iDurationMs = bConnected ? (int) (SystemClock.uptimeMillis() - Engine.mCallConnectedAt) : 0;
		// the setup charge and the tariff for each minute begun
		final long lTotalCharge = bConnected ? Micro("call.setup") + Micro("call.tariff") * ((iDurationMs + 59999) / 60000) : 0;
		// no CallcontrolEnd: the app has ended the call itself (Idle, end tone, the in-call screen closes)
		Engine.Post(0, () ->
		{
			Engine.StopMedia();
			Engine.Callbacks().CallControlTotalCharge(iCallReference, bConnected, lTotalCharge, iDurationMs);
		});
		return Engine.OK;
	}

	@Implementation
	protected int SendDtmf(int iCallReference, String sDtmfDigits)
	{
		// what the far end hears, printed to the log
		Log.i("libGarleLin", "call " + iCallReference + " sends DTMF " + sDtmfDigits);
		return Engine.OK;
	}

	@Implementation
	protected boolean IsVoipCallAllowed()
	{
		return Engine.mLoggedOn;
	}

	private static void End(int iReference, int iEndCause)
	{
		if (Engine.mCallReference == iReference)
		{
			Engine.mCallReference = 0;
			Engine.Callbacks().CallcontrolEnd(iReference, iEndCause);
		}
	}

	/** A charge setting in millionths of the currency. */
	private static long Micro(String sName)
	{
		return Math.round(Double.parseDouble(Engine.Setting(sName)) * 1000000);
	}
}
