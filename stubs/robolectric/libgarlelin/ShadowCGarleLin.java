/*
 * Stand-in for the native voice engine libGarleLin: its start and stop, and its boot step, which reads the stored
 * account from the app and logs it on.
 */
package libgarlelin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.CGarleLin;

@Implements(value = CGarleLin.class, isInAndroidSdk = false)
public class ShadowCGarleLin
{
	@Implementation
	protected int Init()
	{
		Engine.Exit();
		Engine.mUserName = null;
		Engine.mPassword = null;
		Engine.WatchNetwork();
		Engine.Post(0, () -> Engine.Callbacks().ConfigurationStorageGetUserAccount(new byte[0]));
		return Engine.OK;
	}

	@Implementation
	protected int Exit()
	{
		Engine.Exit();
		return Engine.OK;
	}

	@Implementation
	protected void setConfigurationStorageGetUserAccountResult(String sUserName, String sPassword)
	{
		if (sUserName != null && !sUserName.isEmpty())
		{
			Engine.mUserName = sUserName;
			Engine.mPassword = sPassword == null ? "" : sPassword;
			Engine.LogOn();
		}
	}
}
