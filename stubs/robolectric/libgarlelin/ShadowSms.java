/*
 * Stand-in for the native voice engine libGarleLin: the SMS natives of GarleLin.Sms. It sends each message through
 * no gateway: a number that can be dialled (Engine.Dialable) is delivered, any other has no route. The counter
 * counts characters and parts as an SMS gateway does.
 */
package libgarlelin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Sms.Sms;

@Implements(value = Sms.class, isInAndroidSdk = false)
public class ShadowSms
{
	// ISms.SmsResult ids
	static final int SUCCESS = 1;
	static final int NO_ROUTE = 7;
	// the GSM 03.38 default alphabet, and its extension table whose characters take two
	private static final String GSM7 = "@\u00A3$\u00A5\u00E8\u00E9\u00F9\u00EC\u00F2\u00C7\n\u00D8\u00F8\r\u00C5\u00E5"
			+ "\u0394_\u03A6\u0393\u039B\u03A9\u03A0\u03A8\u03A3\u0398\u039E\u00C6\u00E6\u00DF\u00C9"
			+ " !\"#\u00A4%&'()*+,-./0123456789:;<=>?\u00A1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00C4\u00D6\u00D1\u00DC\u00A7"
			+ "\u00BFabcdefghijklmnopqrstuvwxyz\u00E4\u00F6\u00F1\u00FC\u00E0";
	private static final String GSM7_EXTENSION = "\f^{}\\[~]|\u20AC";
	private static final int MAX_PARTS = 10;

	@Implementation
	protected boolean IsSmsAllowed()
	{
		return true;
	}

	@Implementation
	protected int SendSms(int[] piSystemReference, String sRecipientNumber, String sMessage)
	{
		if (!Engine.mLoggedOn)
		{
			return Engine.NOT_LOGGED_ON;
		}
		final int iReference = Engine.NextReference();
		piSystemReference[0] = iReference;
		final int iResult = Engine.Dialable(sRecipientNumber) != null ? SUCCESS : NO_ROUTE;
		// a message without a route is refused at once; a delivery report takes the gateway longer
		Engine.Post(iResult == SUCCESS ? 1500 : 300, () -> Engine.Callbacks().SmsResult(iReference, iResult, iResult == SUCCESS ? "msg-" + iReference : ""));
		return Engine.OK;
	}

	/** The counter: arrays are MaxCharacterCount, CurrentPartCount, CurrentCharacterCount and the characters the parts hold. */
	@Implementation
	protected void SmsInfo(String sMsgRef, int[] aiMaxSmsLength, int[] aiEnterpriseLimit, int[] aiDailyLimit, int[] aiWeeklyLimit)
	{
		int iSeptets = 0;
		boolean bGsm7 = true;
		for (int i = 0; i < sMsgRef.length() && bGsm7; i++)
		{
			char c = sMsgRef.charAt(i);
			bGsm7 = GSM7.indexOf(c) >= 0 || GSM7_EXTENSION.indexOf(c) >= 0;
			iSeptets += GSM7_EXTENSION.indexOf(c) >= 0 ? 2 : 1;
		}
		int iCharacters = bGsm7 ? iSeptets : sMsgRef.length();
		int iSingle = bGsm7 ? 160 : 70;
		int iPerPart = iCharacters <= iSingle ? iSingle : (bGsm7 ? 153 : 67);
		int iParts = Math.max(1, (iCharacters + iPerPart - 1) / iPerPart);
		aiMaxSmsLength[0] = MAX_PARTS * 153;
		aiEnterpriseLimit[0] = iParts;
		aiDailyLimit[0] = iCharacters;
		aiWeeklyLimit[0] = iParts * iPerPart;
	}
}
