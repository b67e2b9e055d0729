/*
 * Stand-in for the native voice engine libGarleLin: the user account natives of GarleLin.UserAccount.
 */
package libgarlelin;

import android.net.Uri;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import GarleLin.UserAccount.UserAccount;
import shared.MobileVoip.UserControl.VerificationRequest.ResultCode;

/**
 * Replaces the GarleLin.UserAccount natives under Robolectric, keeping account state in the shared
 * Engine class: the user name, password, log-on flag, created accounts and their labels, caller
 * ids, phone numbers and verification codes. Most requests take a reference from
 * Engine.NextReference, write it into the caller's one-element array, and send their result later
 * through Engine.Answer or Engine.Post to Engine.Callbacks(); the Cancel methods pass that
 * reference to Engine.Cancel. Creating an account stores it with the provider label found in the
 * "providers" setting, whose entries read WxxProduct,Product,Brand,name and are separated by ';',
 * and then logs it on. A verification request first checks the number with libphonenumber and
 * sends a code through Engine.SendVerificationCode. Validating that code adds the number to the
 * verified set, which SetCli needs before it accepts the number as caller id.
 */
@Implements(value = UserAccount.class, isInAndroidSdk = false)
public class ShadowUserAccount
{
	@RealObject
	private UserAccount mUserAccount;

	@Implementation
	protected int SetSIPUserAccount(String userName, String password, String sipProviderName, String proxyHost, int proxyPort, String registrarHost, int registrarPort)
	{
		Engine.mUserName = userName;
		Engine.mPassword = password;
		Engine.mLoggedOn = false;
		Engine.LogOn();
		return Engine.OK;
	}

	@Implementation
	protected int StartLogin(String sUserName)
	{
		if (Engine.mUserName == null)
		{
			return Engine.NO_USER_ACCOUNT;
		}
		Engine.LogOn();
		return Engine.OK;
	}

	@Implementation
	protected void LogOff()
	{
		Engine.LogOff();
	}

	@Implementation
	protected void CreateMVUser(int iSystemReference, int iMobileOp, int iProductType, String sUserName, String sPassword,
			int iVerificationMethod, String sVerificationData, String sMobileVoIPDstNr)
	{
		final boolean bCreated;
		synchronized (Engine.mAccounts)
		{
			bCreated = !Engine.mAccounts.containsKey(sUserName);
			if (bCreated)
			{
				Engine.mAccounts.put(sUserName, sPassword);
				Engine.mLabels.put(sUserName, ProviderName(iSystemReference, iMobileOp, iProductType));
			}
		}
		Engine.Post(300, () -> Engine.Callbacks().UserAccountCreateAccountResult(Engine.TCP, bCreated, bCreated ? Engine.OK : Engine.USERNAME_IN_USE, 0));
		if (bCreated)
		{
			// nothing in the app logs the new account on: the engine does, as it stores it (ConfigurationStorageStoreUserAccount)
			Engine.Post(300, () ->
			{
				Engine.mUserName = sUserName;
				Engine.mPassword = sPassword;
				Engine.mLoggedOn = false;
				Engine.LogOn();
			});
		}
	}

	/** The label (provider) that the account was created at; none for another account. */
	@Implementation
	protected boolean GetLableName()
	{
		synchronized (Engine.mAccounts)
		{
			mUserAccount.m_sOutputArgLableName = Engine.mUserName == null ? null : Engine.mLabels.get(Engine.mUserName);
		}
		return mUserAccount.m_sOutputArgLableName != null;
	}

	@Implementation
	protected int GetSIPUserAccount()
	{
		if (Engine.mUserName == null)
		{
			return Engine.NO_USER_ACCOUNT;
		}
		mUserAccount.m_sOutputArgUserName = Engine.mUserName;
		mUserAccount.m_sOutputArgPassword = Engine.mPassword;
		return Engine.OK;
	}

	@Implementation
	protected String GetCurrency()
	{
		return Engine.Setting("currency");
	}

	@Implementation
	protected int GetCli()
	{
		String sCallerId;
		synchronized (Engine.class)
		{
			sCallerId = Engine.mUserName == null ? null : Engine.mCallerIds.get(Engine.mUserName);
		}
		if (sCallerId == null)
		{
			return Engine.NO_USER_ACCOUNT;
		}
		mUserAccount.GetCliResult(sCallerId, false);
		return Engine.OK;
	}

	/** The name of the provider of the settings with these ids (WxxProduct, Product, Brand), null if none. */
	private static String ProviderName(int iWxxProduct, int iProduct, int iBrand)
	{
		for (String sProvider : Engine.Setting("providers").split(";"))
		{
			String[] asFields = sProvider.trim().split(",", 4);
			if (Integer.parseInt(asFields[0]) == iWxxProduct && Integer.parseInt(asFields[1]) == iProduct && Integer.parseInt(asFields[2]) == iBrand)
			{
				return asFields[3];
			}
		}
		return null;
	}

	@Implementation
	protected int GetProviderList(int[] iSystemReference)
	{
		final int iReference = Engine.NextReference();
		iSystemReference[0] = iReference;
		// each provider: WxxProduct,Product,Brand,name; providers separated by ';'
		String[] asProviders = Engine.Setting("providers").split(";");
		final int[] aiWxxProduct = new int[asProviders.length];
		final int[] aiProduct = new int[asProviders.length];
		final int[] aiBrand = new int[asProviders.length];
		final String[] asDescription = new String[asProviders.length];
		for (int i = 0; i < asProviders.length; i++)
		{
			String[] asFields = asProviders[i].trim().split(",", 4);
			aiWxxProduct[i] = Integer.parseInt(asFields[0]);
			aiProduct[i] = Integer.parseInt(asFields[1]);
			aiBrand[i] = Integer.parseInt(asFields[2]);
			asDescription[i] = asFields[3];
		}
		Engine.Answer(iReference, 300, () -> Engine.Callbacks().UserAccountProviderListResult(iReference, asDescription.length, aiWxxProduct, aiProduct, aiBrand, asDescription));
		return Engine.OK;
	}

	@Implementation
	protected void CancelGetProviderList(int iSystemReference)
	{
		Engine.Cancel(iSystemReference);
	}

	@Implementation
	protected void GetPhoneNrInfo()
	{
		Map<String, Integer> numbers;
		Set<String> verified;
		synchronized (Engine.class)
		{
			numbers = new LinkedHashMap<String, Integer>(Engine.PhoneNumbers());
			verified = new HashSet<String>(Engine.VerifiedNumbers());
		}
		for (Map.Entry<String, Integer> number : numbers.entrySet())
		{
			mUserAccount.GetPhoneNrInfoResult("", verified.contains(number.getKey()), number.getKey(), number.getValue());
		}
	}

	@Implementation
	protected int SetPhoneNrInfo(int iSystemReference, int[] aiPhoneNrTypeKey, String[] asPhoneNrValue)
	{
		synchronized (Engine.class)
		{
			if (Engine.mUserName == null)
			{
				return Engine.NO_USER_ACCOUNT;
			}
			Map<String, Integer> numbers = Engine.PhoneNumbers();
			numbers.clear();
			for (int i = 0; i < iSystemReference; i++)
			{
				numbers.put(asPhoneNrValue[i], aiPhoneNrTypeKey[i]);
			}
		}
		Engine.Post(0, () -> Engine.Callbacks().UserAccountPhoneNumberListUpdated());
		return Engine.OK;
	}

	@Implementation
	protected int SetCli(String sPrefix, boolean bRestricted)
	{
		synchronized (Engine.class)
		{
			if (Engine.mUserName == null)
			{
				return Engine.NO_USER_ACCOUNT;
			}
			if (sPrefix == null || sPrefix.isEmpty())
			{
				Engine.mCallerIds.remove(Engine.mUserName);
				return Engine.OK;
			}
			if (!Engine.VerifiedNumbers().contains(sPrefix))
			{
				return Engine.UNKNOWN_ERROR;
			}
			Engine.mCallerIds.put(Engine.mUserName, sPrefix);
		}
		return Engine.OK;
	}

	@Implementation
	protected int StartSmsVerificationRequest(int[] iSystemReference, String sPhoneNr)
	{
		return startVerification(iSystemReference, sPhoneNr, true);
	}

	@Implementation
	protected int StartNarratorVerificationRequest(int[] iSystemReference, String sPhoneNr)
	{
		return startVerification(iSystemReference, sPhoneNr, false);
	}

	/** Sends a new code to the number by SMS or by the narrator's call; fails for a number that can't receive it. */
	private static int startVerification(int[] iSystemReference, String sPhoneNr, final boolean bSms)
	{
		final int iReference = Engine.NextReference();
		iSystemReference[0] = iReference;
		final ResultCode eResult = checkNumber(sPhoneNr, bSms);
		if (eResult == ResultCode.rcSuccess)
		{
			Engine.SendVerificationCode(sPhoneNr, bSms ? "SMS" : "Call");
		}
		Engine.Answer(iReference, 500, () ->
		{
			if (eResult != ResultCode.rcSuccess && bSms)
			{
				Engine.Callbacks().UserAccountSmsVerificationRequestFailed(iReference, eResult.getId());
			}
			else if (eResult != ResultCode.rcSuccess)
			{
				Engine.Callbacks().UserAccountNarratorVerificationRequestFailed(iReference, eResult.getId());
			}
			else if (bSms)
			{
				Engine.Callbacks().UserAccountSmsVerificationRequestSuccess(iReference, "(\\d{4})");
			}
			else
			{
				Engine.Callbacks().UserAccountNarratorVerificationRequestSuccess(iReference);
			}
		});
		return Engine.OK;
	}

	@Implementation
	protected int StartValidateVerificationRequest(int[] iSystemReference, String sPhoneNr, String sVerificationCode)
	{
		final int iReference = Engine.NextReference();
		iSystemReference[0] = iReference;
		final boolean bValid;
		synchronized (Engine.class)
		{
			bValid = Engine.mUserName != null && sVerificationCode != null && sVerificationCode.equals(Engine.mVerificationCodes.get(sPhoneNr));
			if (bValid)
			{
				Engine.mVerificationCodes.remove(sPhoneNr);
				Engine.VerifiedNumbers().add(sPhoneNr);
			}
		}
		if (!bValid)
		{
			Engine.Answer(iReference, 500, () -> Engine.Callbacks().UserAccountVerificationValidationRequestFailed(iReference, ResultCode.rcValidateInvalidCode.getId()));
			return Engine.OK;
		}
		Engine.Answer(iReference, 500, () ->
		{
			Engine.Callbacks().UserAccountVerificationValidationRequestSuccess(iReference);
			Engine.Callbacks().UserAccountPhoneNumberListUpdated();
		});
		return Engine.OK;
	}

	@Implementation
	protected void CancelSmsVerificationRequest(int iSystemReference)
	{
		Engine.Cancel(iSystemReference);
	}

	@Implementation
	protected void CancelNarratorVerificationRequest(int iSystemReference)
	{
		Engine.Cancel(iSystemReference);
	}

	@Implementation
	protected void CancelValidateVerificationRequest(int iSystemReference)
	{
		Engine.Cancel(iSystemReference);
	}

	/** Whether a code can be sent to the number: a valid international number, for an SMS a mobile one. */
	private static ResultCode checkNumber(String sPhoneNr, boolean bSms)
	{
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try
		{
			PhoneNumber number = util.parse(sPhoneNr, "ZZ");
			if (!util.isValidNumber(number))
			{
				return ResultCode.rcAccountCliInvalidNumber;
			}
			PhoneNumberUtil.PhoneNumberType type = util.getNumberType(number);
			if (bSms && type != PhoneNumberUtil.PhoneNumberType.MOBILE && type != PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)
			{
				return ResultCode.rcSmsNotMobileNumber;
			}
			return ResultCode.rcSuccess;
		}
		catch (NumberParseException e)
		{
			return ResultCode.rcAccountCliInvalidNumber;
		}
	}

	/** Gives the request a reference and answers it after the native call has returned, unless it is cancelled. */
	private static int answerLater(int[] iSystemReference, IntConsumer answer)
	{
		final int iReference = Engine.NextReference();
		iSystemReference[0] = iReference;
		Engine.Answer(iReference, 300, () -> answer.accept(iReference));
		return Engine.OK;
	}

	/** A page of the operator's web site on this machine that logs the account on; it needs a logged-on account. */
	private static void answerUrl(int iReference, String sPage, String sNumber)
	{
		if (!Engine.mLoggedOn)
		{
			Engine.Callbacks().UserAccountGetAutoLoginUrlResult(iReference, Engine.NOT_LOGGED_ON, "");
			return;
		}
		String sUrl = Engine.Setting("base.url") + "/" + sPage + "?user=" + Uri.encode(Engine.mUserName);
		if (sNumber != null && !sNumber.isEmpty())
		{
			sUrl += "&number=" + Uri.encode(sNumber);
		}
		Engine.Callbacks().UserAccountGetAutoLoginUrlResult(iReference, Engine.OK, sUrl);
	}

	@Implementation
	protected int GetAutoLoginUrl(int[] iSystemReference)
	{
		return answerLater(iSystemReference, iReference -> answerUrl(iReference, "myaccount", null));
	}

	@Implementation
	protected int GetMobileTopUpUrl(String providerProductId, int[] iSystemReference)
	{
		return answerLater(iSystemReference, iReference -> answerUrl(iReference, "topup", providerProductId));
	}

	@Implementation
	protected void CancelGetUrl(int iSystemReference)
	{
		Engine.Cancel(iSystemReference);
	}

	@Implementation
	protected int SendFeedback(int[] iSystemReference, String sUserName, int iIssueType, String sFeedback)
	{
		return answerLater(iSystemReference, iReference ->
		{
			if (Engine.mUserName == null)
			{
				Engine.Callbacks().UserAccountSendFeedbackError(iReference, Engine.NO_USER_ACCOUNT);
			}
			else
			{
				Engine.Callbacks().UserAccountSendFeedbackOk(iReference);
			}
		});
	}

	@Implementation
	protected void CancelSendFeedback(int iSystemReference)
	{
		Engine.Cancel(iSystemReference);
	}

	/** The address book, one row per number: each contact with a number of another account comes back as a VoIP contact. */
	@Implementation
	protected void SetContactList(String[] names, String[] numbers, int size)
	{
		Map<String, List<String>> contacts = new LinkedHashMap<String, List<String>>();
		for (int i = 0; i < size; i++)
		{
			if (Engine.AccountOf(numbers[i]) != null)
			{
				contacts.computeIfAbsent(names[i], k -> new ArrayList<String>()).add(Engine.CleanNumber(numbers[i]));
			}
		}
		for (Map.Entry<String, List<String>> contact : contacts.entrySet())
		{
			String sName = contact.getKey();
			int iSpace = sName.lastIndexOf(' ');
			String sFirstName = iSpace < 0 ? sName : sName.substring(0, iSpace);
			String sLastName = iSpace < 0 ? "" : sName.substring(iSpace + 1);
			String[] arrNumbers = contact.getValue().toArray(new String[0]);
			Engine.Post(0, () -> Engine.Callbacks().UserAccountVoipClientContact(sFirstName, "", sLastName, "", arrNumbers.length, arrNumbers, new int[arrNumbers.length]));
		}
	}

	@Implementation
	protected boolean IsContactRegistered(String sContactPhoneNr)
	{
		if (Engine.AccountOf(sContactPhoneNr) == null)
		{
			return false;
		}
		mUserAccount.m_sOutputArgPhoneNumberClean = Engine.CleanNumber(sContactPhoneNr);
		return true;
	}

	/** The invitation that the server sends to the friend, printed to the log where the friend's phone would receive it. */
	@Implementation
	protected void SendInvitation(int invitationType, String sDestination, String sSender)
	{
		String sHow = invitationType == UserAccount.InvitationType.invitationTypeSms.getId() ? "SMS" : "E-mail";
		Log.i("Phone", sHow + " to " + sDestination + ": " + sSender + " invites you to call with us");
	}
}
