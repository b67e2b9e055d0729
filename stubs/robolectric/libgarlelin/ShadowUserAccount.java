/*
 * Stand-in for the native voice engine libGarleLin: the user account natives of GarleLin.UserAccount.
 */
package libgarlelin;

import android.net.Uri;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import GarleLin.UserAccount.UserAccount;

@Implements(value = UserAccount.class, isInAndroidSdk = false)
public class ShadowUserAccount
{
	@RealObject
	private UserAccount mUserAccount;

	// the requests for a web address or a feedback that are not answered yet; a cancel drops them
	private static final Set<Integer> mPendingRequests = Collections.synchronizedSet(new HashSet<Integer>());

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
			}
		}
		Engine.Post(300, () -> Engine.Callbacks().UserAccountCreateAccountResult(Engine.TCP, bCreated, bCreated ? Engine.OK : Engine.USERNAME_IN_USE, 0));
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
		return Engine.NO_USER_ACCOUNT;
	}

	/** Gives the request a reference and answers it after the native call has returned, unless it is cancelled. */
	private static int answerLater(int[] iSystemReference, IntConsumer answer)
	{
		final int iReference = Engine.NextReference();
		iSystemReference[0] = iReference;
		mPendingRequests.add(iReference);
		Engine.Post(300, () ->
		{
			if (mPendingRequests.remove(iReference))
			{
				answer.accept(iReference);
			}
		});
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
		mPendingRequests.remove(iSystemReference);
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
		mPendingRequests.remove(iSystemReference);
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
}
