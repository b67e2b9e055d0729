/*
 * Stand-in for the native voice engine libGarleLin: the texts that its server may override. No server overrides
 * them here, so each is the app's own text.
 */
package libgarlelin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.ErrorServerInfo.ErrorServerInfo;

@Implements(value = ErrorServerInfo.class, isInAndroidSdk = false)
public class ShadowErrorServerInfo
{
	@Implementation
	protected String GetHeader(String sReference)
	{
		return sReference;
	}

	@Implementation
	protected String GetMediumText(String sReference)
	{
		return sReference;
	}
}
