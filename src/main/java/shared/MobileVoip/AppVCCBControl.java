/*
 * Starts and stops the native VoIP core once through CGarleLin, handing all interface
 * implementations to Init and tracking a lifecycle state. Each state change is logged to EventDbs
 * and broadcast with the state id. Listeners therefore see Starting then Started on start, and
 * Stopping then Stopped on stop. mJVCCBItfStarted blocks a repeated start or a stop without a
 * start.
 */
package shared.MobileVoip;

import GarleLin.CGarleLin;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.Context;
import android.content.Intent;

import com.zaldebex.com.VoipCommonApplication.EVCCBState;

import shared.MobileVoip.debug.Trace;

public class AppVCCBControl implements VCCBControl
{
	private Context mContext;
	private boolean mJVCCBItfStarted = false;
	private EVCCBState mVCCBState = EVCCBState.Unstarted;

	public AppVCCBControl(Context context)
	{
		mContext = context;
		CGarleLin.getInstance();
	}

	@Override
	public boolean Start(ICallControl itfCallControl, IConnections itfConnections, IUserAlert itfUserAlert,
			IConfigurationStorage itfConfigurationStorage, IMedia itfMedia, IUserAccount itfUserAccount, IP2P itfP2P,
			IChat itfChat, IStorage itfStorage, ICharge itfCharge, IPhone2PhoneControl itfPhone2PhoneControl,
			ISms itfSms, ILocalAccess itfLocalAccess, ITest itfTest)
	{
		boolean bStarted = false;
		// A second Start returns false and changes nothing.
		if (!mJVCCBItfStarted)
		{
			Debug.EnterFunction();
			try
			{
				setVCCBState(EVCCBState.Starting);
				CGarleLin.getInstance().Init(itfCallControl, itfConnections, itfUserAlert,
						itfConfigurationStorage, itfMedia, itfUserAccount, itfP2P, itfChat, itfStorage, itfCharge,
						itfPhone2PhoneControl, itfSms, itfLocalAccess, itfTest);
				Trace.getInstance().VccbInitialized();
				// If Init throws, the state stays Starting and the flag stays false, so a later
				// Start tries again.
				setVCCBState(EVCCBState.Started);
				mJVCCBItfStarted = true;
				bStarted = true;
			} finally
			{
				Debug.ExitFunction();
			}
		}
		return bStarted;
	}

	@Override
	public boolean Stop()
	{
		Debug.EnterFunction();

		try
		{
			boolean bResult = false;
			// A Stop before Start, or after an earlier Stop, returns false without any state
			// change or broadcast.
			if (!mJVCCBItfStarted)
			{
				return bResult;
			}

			setVCCBState(EVCCBState.Stopping);
			CGarleLin.getInstance().Exit();
			setVCCBState(EVCCBState.Stopped);

			mJVCCBItfStarted = false;
			return true;

		} finally
		{
			Debug.ExitFunction();
		}
	}

	@Override
	synchronized public EVCCBState GetVCCBState()
	{
		return mVCCBState;
	}

	/**
	 * The setter and GetVCCBState are both synchronized on this object, so a reader gets the value
	 * from the latest completed change.
	 */
	synchronized private void setVCCBState(EVCCBState eCurrent)
	{
		Debug.EnterFunction();
		try
		{
			EventDbs.instance.Add(EventDbs.EventType.Application, "Voip base is " + eCurrent.toString());

			mVCCBState = eCurrent;
			// sending broadcast
			Intent iIntent = new Intent("com.zaldebex.com.Value.VCCB_STATE");
			iIntent.putExtra("com.zaldebex.com.Value.CURRENT_STATE", eCurrent.getId());
			Debug.Trace(this, "SENDING VALUE_CURRENT_VCCB_STATE{%s}", eCurrent.toString());
			mContext.sendBroadcast(iIntent);
		} finally
		{
			Debug.ExitFunction();
		}
	}

}
