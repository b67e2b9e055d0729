/*
 * Stand-in for the native voice engine libGarleLin: the app-to-app (P2P) session natives of GarleLin.P2P. A call
 * session to another user of the service alerts, then is accepted with the media started as for a VoIP call;
 * ending it stops the media, and the app goes idle by itself.
 */
package libgarlelin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import GarleLin.P2P.P2P;

@Implements(value = P2P.class, isInAndroidSdk = false)
public class ShadowP2P
{
	// IP2P.SessionType id of a call
	private static final int CALL = 1;

	@RealObject
	private P2P mP2P;

	@Implementation
	protected int StartCallSession(String sBNummer, String sInfoXML)
	{
		if (!Engine.mLoggedOn)
		{
			return Engine.NOT_LOGGED_ON;
		}
		final int iReference = Engine.NextReference();
		mP2P.m_iSystemReference = iReference;
		Engine.Answer(iReference, 1000, () -> Engine.Callbacks().P2PSessionAlerting(iReference, CALL, sBNummer, ""));
		Engine.Answer(iReference, 3000, () ->
		{
			Engine.StartMedia();
			Engine.Callbacks().P2PSessionAccepted(iReference, CALL, sBNummer, "");
		});
		return Engine.OK;
	}

	@Implementation
	protected int EndSession(int iSessionReference, String sInfoXML)
	{
		Engine.Cancel(iSessionReference);
		Engine.Post(0, Engine::StopMedia);
		return Engine.OK;
	}

	@Implementation
	protected int EndSessionWithResult(int iSessionReference, int iSessionResult, String sInfoXML)
	{
		return EndSession(iSessionReference, sInfoXML);
	}
}
