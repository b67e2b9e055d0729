/*
 * Starts and stops the VCCB component: Start receives one implementation of each of fourteen
 * GarleLin interfaces, Stop ends it, and GetVCCBState reports its current EVCCBState. Start and
 * Stop both return a boolean.
 */
package shared.MobileVoip;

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

import com.zaldebex.com.VoipCommonApplication.EVCCBState;

public interface VCCBControl
{
	/**
	 * The fourteen interfaces are passed positionally, so callers must keep this parameter order.
	 */
	boolean Start(ICallControl itfCallControl, IConnections itfConnections, IUserAlert itfUserAlert,
			IConfigurationStorage itfConfigurationStorage, IMedia itfMedia, IUserAccount itfUserAccount, IP2P itfP2P,
			IChat itfChat, IStorage itfStorage, ICharge itfCharge, IPhone2PhoneControl itfPhone2PhoneControl,
			ISms itfSms, ILocalAccess itfLocalAccess, ITest itfTest);
	boolean Stop();
	EVCCBState GetVCCBState();
}
