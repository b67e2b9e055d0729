/*
 * Wraps a native account layer behind one lazily created instance. Most public methods pass
 * straight to native declarations. The wrapper methods reset a set of public output fields, call
 * the matching private native getter, and on a zero status (or true) copy those fields into holder
 * objects the caller supplies. Phone number and caller-ID queries work through
 * GetPhoneNrInfoResult and GetCliResult, which store what is reported while the native call runs.
 * Nested enums translate between Java constants and the integer ids the native calls take, and
 * small value classes carry phone, verification and caller-ID data.
 */
package GarleLin.UserAccount;

import GarleLin.VCCBException;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.Debug;

public class UserAccount 
{

	/**
	 * Holds the single instance and stays null until getInstance is first called.
	 */
	private static UserAccount m_cInstance = null;
	/**
	 * Creates the instance on first use and runs the native Init right after construction, so
	 * later calls reuse the same initialised object without running Init again.
	 */
	public static UserAccount getInstance()
	{
		if(m_cInstance == null)
		{
			m_cInstance = new UserAccount();
			m_cInstance.Init();
		}
		return m_cInstance;
	}
	
	/**
	 * Private so that instances come only from getInstance, which is also where Init runs.
	 */
	private UserAccount()
	{	
	}
	
	/**
	 * Native entry points; where a wrapper below checks the int status, 0 is treated as success
	 * and anything else is passed back or thrown.
	 */
	public native int CalculateMyAccountAutoLoginParams(byte[] aMessage, String[] result);
	public native int CheckVerificationCode(String sVerificationCode);
	public native int CreateNewUserAccountCountry(String userName, String password, int country);
	public native void CancelGetAllowedInAppProducts(int iSystemReference);
	public native void CancelGetProviderList(int iSystemReference);
	public native void CancelGetSIPProviderList(int iSystemReference);
	public native void CancelGetUrl(int iSystemReference);
	public native void CancelSendFeedback(int iSystemReference);	
	public native void CreateMVUser(int iSystemReference, int iMobileOp, int iProductType, String sUserName, String sPassword, 
	  int iVerificationMethod, String sVerificationData, String sMobileVoIPDstNr);
	public native void ForgotPassword(String sUserName);
	public native int GetAllowedInAppProducts(int[] iSystemReference);
	public native int GetAutoLoginUrl(int[] iSystemReference);
	public native void GetBalanceInformationString(float[] valueInUnitsOfCurrency, String[] positiveString);
	public native String GetCurrency();
	public native int GetMobileTopUpUrl(String providerProductId, int[] iSystemReference);
	public native int GetProviderList(int[] iSystemReference);
	public native int GetSIPProviderList(int[] iSystemReference);
	public native int GetState();
	public native String[] GetSubscriptionInformationStrings();
	public native void Init();
	public native void LogOff();
	public native void RegistrationResult(int iSystemReference, byte[] aiServerIp, int iServerPort);
	public native int RequestNewVerificationCode();
	public native void SendAlive();
	public native void SendPurchaseStateChanged(String sProductIdentifier, String sOriginalTransactionIdentifier);
	public native int SetCli(String sPrefix, boolean bRestricted);
	public native void SetContactList(String[] names, String[] numbers, int size); 	
	public native int SetFacebookSession(String sxxFbUserId, String sxxFbAccessToken, String sxxFbSignedRequest);
	public native void SetPushToken(String pushToken);
	public native int SetSIPUserAccount(String userName, String password, String sipProviderName, String proxyHost, int proxyPort, String registrarHost, int registrarPort);
	public native int SetUserAccount(String userName, String password);
	public native int SetUserAccountWithCountry(String userName, String password, int country);
	/**
	 * Every private native in this block is reached through a public wrapper below, which converts
	 * enums to ids, copies output fields or adds a trace.
	 */
	private native int SendFeedback(int[] iSystemReference, String sUserName, int iIssueType, String sFeedback);
	private native void SendInvitation(int invitationType, String sDestination, String sSender);		
	public native int StartLogin(String sUserName);
	private native int GetCli();
	private native boolean GetLableName();
	private native int GetSIPUserAccount();
	private native int GetUserAccount();
	private native int GetUserAccountWithCountry();
	private native int GetUserName();
	private native boolean GetWxxProductNr();
	private native boolean IsContactRegistered(String sContactPhoneNr);
	private native void GetPhoneNrInfo();
	private native void CancelNarratorVerificationRequest(int iSystemReference);
    private native void CancelSmsVerificationRequest(int iSystemReference);
    private native void CancelValidateVerificationRequest(int iSystemReference);
    
    private native void getLocationResult(int iSystemReference, int result, double latitude, double longitude);
	private native int StartNarratorVerificationRequest(int[] iSystemReference, String sPhoneNr);
    private native int StartSmsVerificationRequest(int[] iSystemReference, String sPhoneNr);
    private native int StartValidateVerificationRequest(int[] iSystemReference, String sPhoneNr, String sVerificationCode);
	public native int VerifyPhoneNr(int iSystemReference, String of, int originalPhoneNumberType);
	public native int VerifyPhoneNrCode(int iSystemReference, String of, String code);
	
	  /**
	   * Sends the enum's numeric id, so issueTypeAccount goes down as 4.
	   */
	  public int SendFeedBack(int[] cancel, String loggedInUserName, EIssueType issueType, String message)
	  {
		  return SendFeedback(cancel,loggedInUserName,issueType.getId(),message);
	  }
	  
	  /**
	   * Writes sUserName[0] only when the native call returns 0, so the array needs at least one
	   * slot and keeps its old content on failure; the status code is returned either way.
	   */
	  public int GetUserName(String[] sUserName)
	  {
	      int iResult = GetUserName();
	      if (iResult == 0)
	      {
	          sUserName[0] = m_sOutputArgUserName;
	      }
	      return iResult;
	  }
	  
	  /**
	   * Same native call as above, but a failed lookup gives null instead of a status code.
	   */
	  public String GetCurrentUserName()
	  {
	      String userName = null;
	      int iResult = GetUserName();
	      if (iResult == 0)
	      {
	          userName = m_sOutputArgUserName;
	      }
	      return userName;
	  }
	  
	  /**
	   * Returns the label name only when the native call reports true, otherwise null.
	   */
	  public String GetLabelName()
	  {
		  String lableName = null;
		  if(GetLableName())
		  {
			  lableName = m_sOutputArgLableName;
		  }
		  return lableName;
	  }
	  
	  /**
	   * Sentinel for no country, used to preset the country output field before a lookup.
	   */
	  public static final int NO_COUNTRY = -1;
	  
	  /**
	   * Presets every output field so values left over from an earlier call cannot leak into this
	   * result; strings start null and ports 0. On status 0 the account and SIP fields are copied,
	   * and a phone number is built only when country, prefix and number were all filled in, so a
	   * country still at -1 gives a null phone number. On a nonzero status userAccount is left
	   * untouched.
	   */
	  public int GetUserAccountWithCountry(IUserAccount.UserAccountInfo userAccount)
	  {
        m_sOutputArgUserName = null;
        m_sOutputArgPassword = null;
        m_sOutputArgPrefix = null;
        m_sOutputArgPhoneNumberWithoutPrefix = null;
        m_iOutputArgCountry = UserAccount.NO_COUNTRY;
        m_sOutputArgSIPProviderName = null;
        m_sOutputArgProxyHost = null;
        m_sOutputArgRegistrarHost = null;
        m_iOutputArgProxyPort = 0;
        m_iOutputArgRegistrarPort = 0;
        int iResult = GetUserAccountWithCountry();
        if (iResult == 0)
        {
    		userAccount.sUserName = m_sOutputArgUserName;
    		userAccount.sPassword = m_sOutputArgPassword;
    		userAccount.SIPProviderName = m_sOutputArgSIPProviderName;
    		userAccount.ProxyHost = m_sOutputArgProxyHost;
    		userAccount.RegistrarHost = m_sOutputArgRegistrarHost;
    		userAccount.ProxyPort = m_iOutputArgProxyPort;
    		userAccount.RegistrarPort = m_iOutputArgRegistrarPort;
            if (m_iOutputArgCountry != UserAccount.NO_COUNTRY &&
                m_sOutputArgPrefix != null &&
                m_sOutputArgPhoneNumberWithoutPrefix != null)
            {
            	userAccount.mPhoneNumber = new IUserAccount.PhoneNumber(m_iOutputArgCountry, m_sOutputArgPrefix, m_sOutputArgPhoneNumberWithoutPrefix);
            }
            else
            {
            	userAccount.mPhoneNumber = null;
            }
          }
	      return iResult;
	  }
	  
	  /**
	   * Unlike the country variant, SIP strings are preset to empty and ports to -1, so a field
	   * the native side leaves alone comes back as "" or -1 rather than null or 0. Prefix, number
	   * and country are reset but never copied into userAccount.
	   */
	  public int GetSIPUserAccount(IUserAccount.UserAccountInfo userAccount)
	  {
	    m_sOutputArgUserName = null;
	    m_sOutputArgPassword = null;
	    m_sOutputArgPrefix = null;
	    m_sOutputArgPhoneNumberWithoutPrefix = null;
	    m_iOutputArgCountry = UserAccount.NO_COUNTRY;
	    m_sOutputArgSIPProviderName = "";
	    m_sOutputArgProxyHost = "";
	    m_sOutputArgRegistrarHost = "";
	    m_iOutputArgProxyPort = -1;
	    m_iOutputArgRegistrarPort = -1;

	    int result = GetSIPUserAccount();

	    if (result == 0)
	    {
	      userAccount.sUserName = m_sOutputArgUserName;
	      userAccount.sPassword = m_sOutputArgPassword;
	      userAccount.SIPProviderName = m_sOutputArgSIPProviderName;
	      userAccount.ProxyHost = m_sOutputArgProxyHost;
	      userAccount.RegistrarHost = m_sOutputArgRegistrarHost;
	      userAccount.ProxyPort = m_iOutputArgProxyPort;
	      userAccount.RegistrarPort = m_iOutputArgRegistrarPort;
	    }
	    return result;
	  }
	  
	  /**
	   * Only user name and password come from the native layer; the SIP fields are forced to empty
	   * strings and -1 ports, the same defaults GetSIPUserAccount presets. This gives callers one
	   * shape for plain accounts.
	   */
	  public int GetUserAccount(IUserAccount.UserAccountInfo userAccount)
	  {
		  m_sOutputArgUserName = null;
		  m_sOutputArgPassword = null;
		  m_sOutputArgPrefix = null;
		  m_sOutputArgPhoneNumberWithoutPrefix = null;
		  m_iOutputArgCountry = UserAccount.NO_COUNTRY;
		  int result = GetUserAccount();
		    if (result == 0)
		    {
		      userAccount.sUserName = m_sOutputArgUserName;
		      userAccount.sPassword = m_sOutputArgPassword;
		      userAccount.SIPProviderName = "";
		      userAccount.ProxyHost = "";
		      userAccount.RegistrarHost = "";
		      userAccount.ProxyPort = -1;
		      userAccount.RegistrarPort = -1;
		    }
		    return result;
		  }
	  
	  /**
	   * Boxed so that a failed lookup can return null rather than a number.
	   */
	  public Integer GetWxxProductNumber()
	  {
		    IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();
		    if (GetWxxProductNr(wxxProduct))
		    {
		    	return Integer.valueOf(wxxProduct.wxxProductNr);
		    }
		    return null;
	  }
	  
	  /**
	   * Copies the product number only when the native getter returns true; on false the holder
	   * keeps whatever it had.
	   */
	  public Boolean GetWxxProductNr(IUserAccount.WxxProduct wxxProduct)
	  {
		  boolean ok = false;
		  if (GetWxxProductNr())
		  {
			  wxxProduct.wxxProductNr = m_iOutputArgWxxProductNr;
			  ok = true;
		  }
		  return ok;
	  }
	  
	  /**
	   * Returns true and stores the cleaned number when the native check succeeds; on false
	   * phoneNumber keeps its previous value.
	   */
	  public Boolean IsContactRegistered(String sContactPhoneNr, IUserAccount.PhoneNumberClean phoneNumber)
	  {
		  boolean ok = false;
		  if (IsContactRegistered(sContactPhoneNr))
		  {
			  phoneNumber.sPhoneNumberClean = m_sOutputArgPhoneNumberClean;
			  ok = true;
		  }
		  return ok;
	  }
	  
	  // Output fields written by the native layer
	  public String m_sOutputArgUserName;
	  public String m_sOutputArgPassword;
	  public String m_sOutputArgPrefix;
	  public String m_sOutputArgPhoneNumberWithoutPrefix;
	  public int m_iOutputArgCountry;
	  public String m_sOutputArgSIPProviderName;
	  public String m_sOutputArgProxyHost;
	  public int m_iOutputArgProxyPort;
	  public String m_sOutputArgRegistrarHost;
	  public int m_iOutputArgRegistrarPort;
	  public int m_iOutputArgWxxProductNr;
	  public String m_sOutputArgPhoneNumberClean;
	  public String m_sOutputArgLableName;

	  public boolean m_bOutputArgVerifyVerified;
	  public String m_sOutputArgVerifyPhoneNumber;
	  public int m_iOutputArgVerifyPhoneNrType;
	  public boolean m_bOutputArgVerifyRestricted;
	  
	  /**
	   * Passes the invitation type as its id, 75 for email or 76 for SMS.
	   */
	  public void SendInvitation(InvitationType invitationType,
			  String sDestination,
			  String sSender)
	  {
		  SendInvitation(invitationType.getId(),sDestination,sSender);
	  }
	  /**
	   * GetPhoneNumberInfo binds this to the list of the result it is building. It stays null
	   * until then, so GetPhoneNrInfoResult only works after that call has run at least once.
	   */
	  public List<PhoneVerifyInfo> mPhoneVerifyInfoList = null;
	  /**
	   * Values last stored by the callbacks below; the methods that use them read them right after
	   * the native call.
	   */
	  String mVoipInNr;
	  Cli mCli;
	  /**
	   * Appends one entry per call to the list bound by GetPhoneNumberInfo and overwrites the
	   * VoIP-in number each time, so the last call's number wins. Unknown type codes become
	   * Unspecified through PhoneNumberType.parse.
	   */
	  public void GetPhoneNrInfoResult(String sVoipInNr,  boolean verified, String sPhoneNr, int iPhoneNrType)
	  {
		  mVoipInNr = sVoipInNr;
		  mPhoneVerifyInfoList.add(new PhoneVerifyInfo(new PhoneInfo(PhoneNumberType.parse(iPhoneNrType), sPhoneNr), verified));
	  }
	  
	  /**
	   * Replaces the stored caller ID; GetCallerId returns whatever this last stored.
	   */
	  public void GetCliResult(String sPhoneNr,  boolean restricted)
	  {
		  mCli = new Cli(sPhoneNr, restricted);
	  }
	
	  /**
	   * Points the shared list at the new result's own list before the native call, so reports
	   * that arrive through GetPhoneNrInfoResult during GetPhoneNrInfo land in it directly. The
	   * VoIP-in number is copied after the call; if no report arrived it is the value from an
	   * earlier call, or null.
	   */
	  public PhoneNumberInfo GetPhoneNumberInfo()
	  {
		  PhoneNumberInfo phoneNrInfo = new PhoneNumberInfo();
		  mPhoneVerifyInfoList = phoneNrInfo.phoneVerifyInfoList;
		  mPhoneVerifyInfoList.clear();
		  GetPhoneNrInfo();
		  phoneNrInfo.VoipInNr = mVoipInNr;
		  return phoneNrInfo;
	  }
	  
	  /**
	   * Throws VCCBException carrying the status for any nonzero result. On 0 it returns the Cli
	   * last stored by GetCliResult, which is null if GetCliResult has not run yet.
	   */
	  public Cli GetCallerId() throws VCCBException
	  {
		  int iResult = GetCli();
		  if (iResult != 0)
		  {
			  throw new VCCBException(iResult);
		  }
		  return mCli;
	  }
	  
	  public enum PhoneNumberType
	  {
		  Unspecified(0), 
		  Home(1), 
		  Office(2), 
		  Mobile(3), 
		  VOIPIn(99);

		  private final int id;

		  PhoneNumberType(int id)
		  {
			  this.id = id;
		  }

		  public int getId()
		  {
			  return id;
		  }

		  /**
		   * Total mapping: any value other than 0 to 3 or 99 falls back to Unspecified, for
		   * example 5 gives Unspecified, so the result is never null.
		   */
		  public static PhoneNumberType parse(int value)
		  {
			  PhoneNumberType result = null;
      
			  switch (value)
			  {
			  case 0:
				  result = PhoneNumberType.Unspecified;
				  break;
			  case 1:
				  result = PhoneNumberType.Home;
				  break;
			  case 2:
				  result = PhoneNumberType.Office;
				  break;
			  case 3:
				  result = PhoneNumberType.Mobile;
				  break;
			  case 99:
				  result = PhoneNumberType.VOIPIn;
				  break;
              default:
                  result = PhoneNumberType.Unspecified;
                  break;
			  }
			  
			  return result;
		  }
	  }
	  
	  public static class PhoneInfo implements Comparable<PhoneInfo> 
	  {
		  public PhoneInfo(PhoneNumberType phoneNrType, String phoneNr)
		  {
			  this.phoneNrType = phoneNrType;
			  this.phoneNr = phoneNr;
		  }

		  public PhoneNumberType phoneNrType;
		  public String phoneNr;

		  /**
		   * Orders in reverse, because the argument is compared to this. Higher types sort first,
		   * then numbers in descending string order. For example, this Mobile against another Home
		   * gives Home.compareTo(Mobile), which is negative, so Mobile comes before Home. A null
		   * argument yields 1.
		   */
		  @Override
		  public int compareTo(PhoneInfo another) 
		  {
			  int result=0;
			  if(another != null)
			  {
				  result = another.phoneNrType.compareTo(this.phoneNrType);
				  if(result == 0)
				  {
					  result = another.phoneNr.compareTo(this.phoneNr);
				  }
			  }
			  else
			  {
				  result = 1;
			  }
			  return result;
		  }
	  }
	  
	  public static class PhoneVerifyInfo 
	  {
		  public PhoneVerifyInfo(PhoneInfo phoneInfo, boolean verified)
		  {
			  this.phoneInfo = phoneInfo;
			  this.verified = verified;
		  }
		    
		  public PhoneInfo phoneInfo;
		  public boolean verified;
	  }
	  
	  public static class Cli		  
	  {
		  public Cli(String phoneNr, boolean restricted) {
			this.phoneNr = phoneNr;
			this.restricted = restricted;
		}

		public String phoneNr;
		  public boolean restricted;
	  }
	  
	  /**
	   * Result of GetPhoneNumberInfo; each instance gets its own empty list, which the reports
	   * received during the native call fill.
	   */
	  public static class PhoneNumberInfo
	  {
		  public String VoipInNr;
		  public List<PhoneVerifyInfo> phoneVerifyInfoList = new ArrayList<PhoneVerifyInfo>();
	  }
	  
	  public native int SetPhoneNrInfo(int iSystemReference, int[] aiPhoneNrTypeKey, String[] asPhoneNrValue);
	  
	  public enum VerificationType
	  {
	    	Unknown(0),
	    	Sms(1),
	    	Narrator(2);
	    	private final int id;
	    	VerificationType(int id)
	    	{
	    		this.id = id;
	    	}
	    	public int getId() { return id;}
	    	/**
	    	 * Ids other than 1 and 2 map to Unknown rather than null.
	    	 */
	    	public static VerificationType parse(int value)
	    	{
	    		VerificationType result = VerificationType.Unknown;
	    		switch(value)
	    		{
	    		case 0:
	    			result = VerificationType.Unknown;
	    			break;
	    		case 1:
	    			result = VerificationType.Sms;
	    			break;
	    		case 2:
	    			result = VerificationType.Narrator;
	    			break;
	    		default:
	    			result = VerificationType.Unknown;
	    		}
	    		return result;
	    	}
	    }
	  
	  public enum EIssueType 
	  {
		  issueTypeAudio(0),
		  issueTypeConnectivity(1),
		  issueTypeStability(2),
		  issueTypeUserInterface(3),
		  issueTypeAccount(4),
		  issueTypeSuggestion(5),
		  issueTypeNotListed(6),
		  issueTypeForgotPassword(7);
		  
		  private final int id;
		  
		  EIssueType(int id)
		  {
			  this.id = id;
		  }
		  
		  public int getId()
		  {
			  return this.id;
		  }
		  
		  /**
		   * Strict mapping: ids outside 0 to 7, such as 8, throw InvalidParameterException instead
		   * of returning null.
		   */
		  public static EIssueType parse(int id)
		  {
			  EIssueType result = null;

			  switch (id)
			  {
			  case 0:
				  result = EIssueType.issueTypeAudio;
				  break;
			  case 1:
				  result = EIssueType.issueTypeConnectivity;
				  break;
			  case 2:
				  result = EIssueType.issueTypeStability;
				  break;
			  case 3:
				  result = EIssueType.issueTypeUserInterface;
				  break;
			  case 4:
				  result = EIssueType.issueTypeAccount;
				  break;
			  case 5:
				  result = EIssueType.issueTypeSuggestion;
				  break;
			  case 6:
				  result = EIssueType.issueTypeNotListed;
				  break;
			  case 7:
				  result = EIssueType.issueTypeForgotPassword;
				  break;
              default:
                  throw new InvalidParameterException();
			  }
			  return result;
		  }
	  }
	  
	  public enum InvitationType 
	  {
		  invitationTypeEmail(75),
		  invitationTypeSms(76);
		  
		  private final int id;
		  
		  InvitationType(int id)
		  {
			  this.id = id;
		  }
		  
		  public int getId()
		  {
			  return this.id;
		  }
		  
		  /**
		   * Accepts only 75 and 76; any other id throws InvalidParameterException.
		   */
		  public static InvitationType parse(int id)
		  {
			  InvitationType result = null;
			  
			  switch (id)
			  {
			  case 75:
				  result = InvitationType.invitationTypeEmail;
				  break;
			  case 76:
				  result = InvitationType.invitationTypeSms;
				  break;
              default:
                  throw new InvalidParameterException();
			  }

			  return result;
		  }
	  }
	  
	    /**
	     * Forwards a location result to the native side, sending the result enum as its integer
	     * id.
	     */
	    public void GetLocationResult(int systemReference, IUserAccount.LocationResult.Result result, double latitude, double longitude)
	    {
	    	getLocationResult(systemReference, result.getId(), latitude, longitude);
	    }
	  
	  /**
	   * The lower-case wrappers from here on trace each call and then pass it unchanged to the
	   * matching private native, returning its status where it has one.
	   */
	  public void cancelNarratorVerificationRequest(int iSystemReference)
	  {
		  Debug.Trace(this,"cancelNarratorVerificationRequest - iSystemReference=%d",iSystemReference);
		  CancelNarratorVerificationRequest(iSystemReference);
	  }
	
	  public int startNarratorVerificationRequest(int[] iSystemReference, String phoneNumber)
	  {
		  Debug.Trace(this, "startNarratorVerificationRequest - phoneNumber=%s",phoneNumber);    		    	  
		  return StartNarratorVerificationRequest(iSystemReference, phoneNumber);
	  }

	  public void cancelSmsVerificationRequest(int iSystemReference)
	  {
		  Debug.Trace(this,"CancelSmsVerificationRequest - iSystemReference=%d",iSystemReference);    		    	  
		  CancelSmsVerificationRequest(iSystemReference);
	  }
	
	  public int startSmsVerificationRequest(int[] iSystemReference, String phoneNumber)
	  {
		  Debug.Trace(this, "startSmsVerificationRequest - phoneNumber=%s",phoneNumber);    		    	  
		  return StartSmsVerificationRequest(iSystemReference, phoneNumber);
	  }
	
	  public void cancelValidateVerificationRequest(int iSystemReference)
	  {
		  Debug.Trace(this,"cancelValidateVerificationRequest - iSystemReference=%d",iSystemReference);
		  CancelValidateVerificationRequest(iSystemReference);
	  }
	  
	  /**
	   * The trace records the phone number but not the verification code.
	   */
	  public int startValidateVerificationRequest(int[] iSystemReference, String phoneNumber, String verificationCode)
	 {
		Debug.Trace(this, "startValidateVerificationRequest - phoneNumber=%s",phoneNumber);
		return StartValidateVerificationRequest(iSystemReference, phoneNumber, verificationCode);
	}
}
