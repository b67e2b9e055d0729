/*
 * Stand-in for the native voice engine libGarleLin: the local access natives of GarleLin.LocalAccess. It gives the
 * number to dial in the SIM's country for a call abroad: an access number of stubs/engine.properties for that
 * country, with digits from the number called. The SIM and network codes are the TelephonyManager's, as the app
 * passes them on.
 */
package libgarlelin;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.LocalAccess.LocalAccess;

@Implements(value = LocalAccess.class, isInAndroidSdk = false)
public class ShadowLocalAccess
{
	// ILocalAccess.ELocalAccessResult ids
	private static final int INVALID_NUMBER = 23;
	private static final int DESTINATION_NOT_SUPPORTED = 26;
	private static final int NO_GEO_NUMBER_FOR_THIS_AREA = 32;

	// the mobile country codes (MCC) of the network the phone calls from and of its SIM
	private static int mCallMcc = -1;
	private static int mSimMcc = -1;

	@Implementation
	protected boolean IsLocalAccessAllowed()
	{
		return true;
	}

	@Implementation
	protected int RequestLocalAccessNumber(int[] iSystemReference, String sString, int iClientLevel, int ULCType)
	{
		final int iReference = Engine.NextReference();
		iSystemReference[0] = iReference;
		// the MCC and MNC of the SIM are passed; the access numbers of its country come from the settings
		String sCountry = Engine.Setting("localaccess." + iClientLevel);
		if (sCountry == null)
		{
			Engine.Answer(iReference, 500, () -> Engine.Callbacks().LocalAccessResultError(iReference, NO_GEO_NUMBER_FOR_THIS_AREA, "No access number for MCC " + iClientLevel));
			return Engine.OK;
		}
		String[] asCountry = sCountry.split(" ");
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		PhoneNumber number;
		try
		{
			number = util.parse(sString, asCountry[0]);
		}
		catch (NumberParseException e)
		{
			number = null;
		}
		if (number == null || !util.isValidNumber(number))
		{
			Engine.Answer(iReference, 500, () -> Engine.Callbacks().LocalAccessResultError(iReference, INVALID_NUMBER, "Invalid number"));
			return Engine.OK;
		}
		// access numbers reach phones, not premium-rate, shared-cost or other service numbers
		PhoneNumberUtil.PhoneNumberType type = util.getNumberType(number);
		if (type != PhoneNumberUtil.PhoneNumberType.FIXED_LINE && type != PhoneNumberUtil.PhoneNumberType.MOBILE
				&& type != PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)
		{
			Engine.Answer(iReference, 500, () -> Engine.Callbacks().LocalAccessResultError(iReference, DESTINATION_NOT_SUPPORTED, "Destination not supported: " + type));
			return Engine.OK;
		}
		String sDestination = util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
		final String sAccessNumber = asCountry[1] + String.format("%04d", Math.floorMod(sDestination.hashCode(), 10000));
		Engine.Answer(iReference, 500, () -> Engine.Callbacks().LocalAccessResultOk(iReference, sAccessNumber));
		return Engine.OK;
	}

	@Implementation
	protected int CancelRequest(int iSystemReference)
	{
		Engine.Cancel(iSystemReference);
		return Engine.OK;
	}

	@Implementation
	protected void SetCallImsiCountryCode(int iCallIsoCountryCode)
	{
		mCallMcc = iCallIsoCountryCode;
	}

	@Implementation
	protected int GetCallIsoCountryCode()
	{
		return iso(mCallMcc);
	}

	@Implementation
	protected void SetSIMImsiCountryCode(int iSIMIsoCountryCode)
	{
		mSimMcc = iSIMIsoCountryCode;
	}

	@Implementation
	protected int GetSIMIsoCountryCode()
	{
		return iso(mSimMcc);
	}

	@Implementation
	protected void SetOwnNumber(String sString)
	{
		synchronized (Engine.class)
		{
			if (Engine.mUserName != null)
			{
				Engine.mOwnNumbers.put(Engine.mUserName, sString);
			}
		}
	}

	@Implementation
	protected String GetOwnNumber()
	{
		synchronized (Engine.class)
		{
			return Engine.mUserName == null ? null : Engine.mOwnNumbers.get(Engine.mUserName);
		}
	}

	@Implementation
	protected void SetWizardCompleted()
	{
		synchronized (Engine.class)
		{
			if (Engine.mUserName != null)
			{
				Engine.mLocalAccessSetUp.add(Engine.mUserName);
			}
		}
	}

	@Implementation
	protected boolean GetWizardCompleted()
	{
		synchronized (Engine.class)
		{
			return Engine.mUserName != null && Engine.mLocalAccessSetUp.contains(Engine.mUserName);
		}
	}

	/** The ISO 3166 numeric code (as the country list numbers countries) of the MCC's country, 0 if unknown. */
	private static int iso(int iMcc)
	{
		String sCountry = Engine.Setting("localaccess." + iMcc);
		return sCountry == null ? 0 : ShadowCountryList.Code(sCountry.split(" ")[0]);
	}
}
