/*
 * Declares one contract for call, peer-to-peer, phone-to-phone, SMS, charge and local-access
 * operations, so a single implementing object serves all six extended interfaces plus the methods
 * declared here. Three enums map states and call kinds to fixed integer ids, and each has a parse
 * that turns an id back into a constant. String constants name broadcast actions and the extra
 * keys sent with them. Small nested classes hold contact numbers, SMS counters and a requested
 * SMS.
 */
package shared.MobileVoip;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;

import android.content.Context;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;

/**
 * An implementing class must supply every method below and every method of the six extended
 * interfaces; the nested enums, classes and constants are reached as CommunicationControl.X
 * without an instance.
 */
public interface CommunicationControl extends ICallControl, IP2P, ICharge, IPhone2PhoneControl, ISms, ILocalAccess
{
	/**
	 * Call kind with a stable integer id, so it can be passed as an int and restored with parse.
	 */
	public enum ECallType
	{
		P2PIncoming(0),
		P2POutgoing(1),
		VoIPOut(2),
		None(3);
		
		private final int id;
		ECallType(int value) {this.id = value;}
		public int getId(){return id;} 
		/**
		 * Accepts only ids 0 to 2; any other id, including 3, throws InvalidParameterException, so
		 * ret is never returned as null. Example: parse(VoIPOut.getId()) yields VoIPOut.
		 */
		public static ECallType parse(int id)	
		{
			ECallType ret=null; // Default
			switch (id)
			{
			case 0: ret = ECallType.P2PIncoming; break;
			case 1: ret = ECallType.P2POutgoing; break;
			case 2: ret = ECallType.VoIPOut; break;
			default: throw new InvalidParameterException();
			}
			return ret;
		}
	}
	
	/**
	 * Ids run 0 to 4 in declaration order, so getId and parse round-trip for every constant.
	 */
	public enum ECallState
	{
		Idle(0), Dialing(1), Ringing(2), Connected(3), Ended(4);
		private final int id;
		ECallState(int id) {this.id=id;}
		public int getId() {return id;} 
		/**
		 * parse(3) returns Connected; an id outside 0 to 4, such as -1, throws
		 * InvalidParameterException instead of returning null.
		 */
		public static ECallState parse(int id)	
		{
			ECallState ret=null; // Default
			switch (id) 
			{
			case 0: ret = ECallState.Idle; break;
			case 1: ret = ECallState.Dialing; break;
			case 2: ret = ECallState.Ringing; break;
			case 3: ret = ECallState.Connected; break;
			case 4: ret = ECallState.Ended; break;
			default: throw new InvalidParameterException();
			}
			return ret;
		}
	}
	
	public enum EP2PState
	{
		/**
		 * Ids are given explicitly and are matched case by case in the switch of parse, so a new
		 * constant needs its own case there or parse throws for its id.
		 */
		idle(0), incomming(1), connected(2), dialing( 3), wakingupdevice(4), ringing(5);
		
		private final int id;
		EP2PState(int value) {this.id=value;}
		public int getId() {return id;}
		public static EP2PState parse(int id)	
		{
			EP2PState ret=null; // Default
			switch (id) 
			{
			case 0: ret = EP2PState.idle; break;
			case 1: ret = EP2PState.incomming; break;
			case 2: ret = EP2PState.connected; break;
			case 3: ret = EP2PState.dialing; break;
			case 4: ret = EP2PState.wakingupdevice; break;
			case 5: ret = EP2PState.ringing; break;
			default: throw new InvalidParameterException();
			}
			return ret;
		}
	}

	// Types of broadcasts send from the communication control.
	public static final String BROADCASTID_CURRENT_CALLSTATE = "com.zaldebex.com.BroadCastId.CURRENT_CALLSTATE";
	/**
	 * As interface fields these keys are implicitly public static final, and a receiver finds a
	 * value only under the exact same literal.
	 */
	public static final String VALUE_CURRENT_CALLTYPE = "com.zaldebex.com.Value.CURRENT_CALLTYPE";
	public static final String VALUE_CURRENT_CALLSTATE = "com.zaldebex.com.Value.CURRENT_CALLSTATE";
	public static final String VALUE_CURRENT_PHONENUMBER = "com.zaldebex.com.Value.CURRENT_PHONENUMBER";
	
	public static final String BROADCASTID_P2P_STATE = "com.zaldebex.com.BroadCastId.P2P";
	public static final String VALUE_P2P_FROM_STATE = "com.zaldebex.com.Value.P2P_FROM_STATE";
	public static final String VALUE_P2P_TO_STATE = "com.zaldebex.com.Value.P2P_TO_STATE";
	public static final String VALUE_P2P_EVENT_TYPE = "com.zaldebex.com.Value.P2P_EVENT_TYPE";
	public static final String VALUE_P2P_EVENT_INFO = "com.zaldebex.com.Value.P2P_EVENT_INFO";
	public static final String VALUE_P2P_EVENT_BNR = "com.zaldebex.com.Value.P2P_EVENT_BNR";
	public static final String VALUE_P2P_EVENT_OTHER_PARTY_NR = "com.zaldebex.com.Value.P2P_OTHER_PARTY_NR";
	public static final String VALUE_P2P_EVENT_OTHER_PARTY_NAME = "com.zaldebex.com.Value.P2P_OTHER_PARTY_NAME";
	public static final String VALUE_P2P_EVENT_SESSION_TYPE = "com.zaldebex.com.Value.P2P_SESSION_TYPE";
	
	public static final String VALUE_SMS_BNR = "com.zaldebex.com.Sms.BNR";
	public static final String VALUE_SMS_FULLNAME = "com.zaldebex.com.Sms.FULLNAME";
	
	public static final String BROADCAST_SMS_REQUESTED = "com.zaldebex.com.BroadcastId.SMS_REQUESTED";
	public static final String BROADCAST_START_CALL_REQUESTED = "com.zaldebex.com.BroadcastId.CALL_REQUESTED";
	
	public static final String BROADCASTID_CHARGE = "finerae.MobileVoip.BroadcastId.CHARGE";
	public static final String VALUE_CHARGE = "com.zaldebex.com.Value.CHARGE";
	public static final String VALUE_SETUP_CHARGE = "com.zaldebex.com.Value.SETUP_CHARGE";
	
	public static final String VALUE_CURRENT_END_CAUSE = "com.zaldebex.com.Value.CURRENT_END_CAUSE";
	
	public static final String VALUE_PHONE_BUSY = "com.zaldebex.com.Value.PHONE_BUSY";
	public static final String BROADCASTID_PHONE_BUSY = "com.zaldebex.com.Value.PHONE_BUSY";
	
	public final static int END_CAUSE_NO_CREDIT = 7; 
	public static final int VALUE_NO_END_CAUSE = -1; 
	
	public static final String BROADCAST_PHONE2PHONE_UPDATE = "com.zaldebex.com.Phone2Phone.UPDATE";
	public static final String VALUE_PHONE2PHONE_ASTATE = "com.zaldebex.com.Phone2Phone.ASTATE";
	public static final String VALUE_PHONE2PHONE_BSTATE = "com.zaldebex.com.Phone2Phone.BSTATE";
	public static final String VALUE_PHONE2PHONE_AINTERVAL = "com.zaldebex.com.Phone2Phone.AINTERVAL";
	public static final String VALUE_PHONE2PHONE_BINTERVAL = "com.zaldebex.com.Phone2Phone.BINTERVAL";
	public static final String VALUE_PHONE2PHONE_ATARIF = "com.zaldebex.com.Phone2Phone.ATARIF";
	public static final String VALUE_PHONE2PHONE_BTARIF = "com.zaldebex.com.Phone2Phone.BTARIF";
	public static final String VALUE_PHONE2PHONE_ACHARGEVALID = "com.zaldebex.com.Phone2Phone.ACHARGEVALID";
	public static final String VALUE_PHONE2PHONE_BCHARGEVALID = "com.zaldebex.com.Phone2Phone.BCHARGEVALID";
	public static final String VALUE_PHONE2PHONE_ASETUP = "com.zaldebex.com.Phone2Phone.ASETUP";
	public static final String VALUE_PHONE2PHONE_BSETUP = "com.zaldebex.com.Phone2Phone.BSETUP";
	public static final String VALUE_PHONE2PHONE_ENDCAUSE = "com.zaldebex.com.Phone2Phone.ENDCAUSE";
	public static final String VALUE_PHONE2PHONE_ENDLOCATION = "com.zaldebex.com.Phone2Phone.ENDLOCATION";
    public static final String VALUE_PHONE2PHONE_ANR = "com.zaldebex.com.Phone2Phone.ANR";
	public static final String VALUE_PHONE2PHONE_BNR = "com.zaldebex.com.Phone2Phone.BNR";
	public static final String VALUE_PHONE2PHONE_ACONNECTEDSECS = "com.zaldebex.com.Phone2Phone.ACONNECTEDSECS";
	public static final String VALUE_PHONE2PHONE_BCONNECTEDSECS = "com.zaldebex.com.Phone2Phone.BCONNECTEDSECS";
	public static final String BROADCAST_PHONE2PHONE_END = "com.zaldebex.com.Phone2Phone.END";
	
	public final static String BROADCASTID_SELECTED_PHONENUMBER = "com.zaldebex.com.BroadCastId.SELECTED_PHONENUMBER";
	public final static String VALUE_SELECTED_PHONENUMBER = "com.zaldebex.com.Value.SELECTED_PHONENUMBER";
	
	/**
	 * A class nested in an interface is implicitly static, so it is built with new
	 * CommunicationControl.ContactNumber(name, nr); the constructor assigns both arguments as
	 * given, with no null or format check, and the fields stay publicly mutable.
	 */
	public class ContactNumber
	{
		public String Name;
		public String PhoneNumber;
	
		public ContactNumber (String name, String nr)
		{
			Name = name;
			PhoneNumber = nr;
		}
	}

	public void  SetOwnNumber(String ownNumber);
	public String  GetOwnNumber();
	public void  SetSelectedPhoneNumber(String sSelectedPhoneNumber);

	public void  StartAnyTypeCall (String phonenumer);

	public void  StartSMS (String bnr, String fullname, String text, MobileApplicationActivity requestingActivity);
	/**
	 * Takes a list of ContactNumber recipients and reports its outcome through the returned
	 * VCCBError, whereas StartSMS takes a single bnr and returns nothing.
	 */
	public VCCBError  SendSms (ArrayList<ContactNumber> recipients, String sender, MobileApplicationActivity requestingActivity);

	public ECallState GetCallState();
	public ECallType GetCurrentCallType();

	public void  StopCall();

	public boolean IsACallInProgress();

	/**
	 * GetTestCallUdpDisruptionSetting returns this view, and SetTestCallUdpDisruption takes the
	 * same delay and duration as ints.
	 */
	public interface CallUdpDisruptionSetting
	{
		public int GetDelay();
		public int GetDuration();
	}
	
	public CallUdpDisruptionSetting GetTestCallUdpDisruptionSetting();
	public void  SetTestCallUdpDisruption( int delay, int duration);
	
	/* Date/time of the start of a call */
	public Date GetCallStartTime();

	public boolean ShouldCallBeBlocked(); // Can calls be made at all
	
	public boolean CheckSMSRequested();
	
	public boolean CheckRequestCall();
	
	public String GetRequestCallPhoneNumber();

	public void  SetCallBlock(boolean isBlocked);
	
	/**
	 * Holds four public int counters, each 0 after construction; the SmsInfo method below takes an
	 * instance as its last parameter.
	 */
	public class SmsInfo
	{
	      public int MaxCharacterCount;
	      public int VirtualCharacterCountForCurrentPartCount;
	      public int CurrentCharacterCount;
	      public int CurrentPartCount;
	}

	/**
	 * Sharing its name with the nested class is legal because Java keeps method and type names in
	 * separate namespaces; with a void return, the passed info object is the only parameter able
	 * to carry values back.
	 */
	public void  SmsInfo (String text, int partCount, SmsInfo info);


	/**
	 * Has no constructor, so all three fields are null until assigned; GetRequestedSMS returns
	 * this type and RequestSMS accepts it.
	 */
	public class RequestedSMS
	{
		public String phoneNumber;
		public String fullName;
		public String message;
	}
	
	public RequestedSMS GetRequestedSMS ();

	public void  RequestSMS (RequestedSMS requestedSms);

	public boolean GetPhoneBusy();

	public void  SetNewCallAndSimCountry ();
	public String GetCallIsoCountryName();
	public String GetSIMCountryName();
	
	public void  SendDTMF(String digits);

	/**
	 * Overload taking the caller's name as a String; the next form takes an Android Context
	 * instead, and both take bnr.
	 */
	public void  StartPhone2PhoneCall (String bnr, String myName); 
	public void  StartPhone2PhoneCall (Context context, String bnr);
	
	public void  EndPhone2PhoneCall();

	/* @brief Get other party name from peer 2 peer call
	 ***/
	public String GetIncommingName();
	public String GetIncommingPhoneNumber();

	public CallInformation GetPhone2PhoneInformation();
	
	/* @brief End all calls
	 ***/
	public void  AbortAllCalls();
	
	public EP2PState GetP2PState();
	
	// ILocalAccess //
	public void  StartLocalAccessCall (String number);
	public String GetDefaultLocalAccessNumber();
	public void  SetDefaultLocalAccessNumber (String apartNr);
	
	public void StartCall (String bnr, MobileApplicationActivity requestingActivity);
	public void ResetCallStates();

	/**
	 * Context overload of StartLocalAccessCall; the earlier form takes only the number.
	 */
	public void  StartLocalAccessCall (Context context, String bnr);
	public boolean GetLocalAccessWizardCompleted();
	public void  SetLocalAccessWizardCompleted();
	
	/* Call control sessions*/
	public int StartCallSession(String number, String sessionType);
	/**
	 * These calls name a session by a String handle and return an int, while StartCallSession
	 * takes a number and a session type.
	 */
	public int AcceptSession(String sessionHandle);
	public int RejectSession(String sessionHandle);
	public int EndSession(String sessionHandle);
	public boolean IsEndCauseNoBalance();
}
