/*
 * Stand-in for the native voice engine libGarleLin: the user account natives of GarleLin.UserAccount.
 */
package libgarlelin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import GarleLin.UserAccount.UserAccount;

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
}
