/*
 * Connects the account layer to the rest of the app. Calls from the UI go out to the UserAccount
 * singleton, and its callbacks come back here, where they are turned into local state and
 * broadcast intents the screens listen for. Most asynchronous requests return a reference number,
 * and the matching callback compares it before acting, so replies to replaced or cancelled
 * requests are dropped. Several small state machines live here: account creation, buying credit,
 * feedback submission, SIP login screen state, and a permission checker that gates user actions on
 * the current user state and the user's pending login or logout intent. SetDependencies must run
 * after construction and before anything that touches the peer controls or the cached application
 * type. Shared state is guarded in some places by the global CLock and in others by
 * synchronized(this).
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.VCCBException;
import GarleLin.WakeUp.IWakeUp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.zaldebex.com.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;
import shared.Web.CWebRequest;
import shared.Web.IWebRequest;

/**
 * Built from the application object and a product number. It serves as the UI-facing user control
 * and as the receiver for asynchronous contact query and web request results.
 */
public class AppUserControl implements UserControl, IAsyncContacts, IWebRequest
{
	private		Context												mContext;
	private		MobileApplication									mApplication;
	/**
	 * These peer controls stay null until SetDependencies runs. SetCurrentUserState, the
	 * permission checks and other methods dereference them without checks, so account callbacks
	 * must not arrive before the dependencies are set.
	 */
	private		CommunicationControl 								mCommunicationControl;
	private 	TabControl											mTabControl;
	private 	ConfigurationControl								mConfigurationControl;
	private 	ConnectivityControl									mConnectivityControl;
	private 	PushControl											mPushControl;
	private 	ContactsControl										mContactsControl;
	private		PhoneDataControl									mPhoneDataControl;

	/**
	 * Set by IUserAccountGetContactList. IAsyncContactsSucces ignores results that arrive while
	 * this is still false, so contacts are handed to the account layer only after it has asked for
	 * them.
	 */
	private		boolean												mContactListWasRequested = false;

	/**
	 * Last balance reported by the account layer, used as the baseline for the credit-increased
	 * toast. It is null at start and is reset to null by every user state other than LoggedOn, so
	 * the first report after a logon never shows the toast.
	 */
	private		Float												mLastSaldo = null;

	/**
	 * Filled and sorted by IUserAccountProviderListResult. getAllProviders hands out this same
	 * list object once the state is Received, so the next result rebuilds it in place under the
	 * caller.
	 */
	ArrayList<CProvider>											mProviderList = new ArrayList<CProvider>();
	/**
	 * Idle means no request was made, Receiving means one is pending, Received means the list
	 * holds the latest reply. Each change is broadcast by setProviderListState.
	 */
	private 	EProviderListState									mProviderListState = EProviderListState.Idle;
	/**
	 * One-element out parameter. GetProviderList lets the account layer write the request
	 * reference into slot 0, and CancelGetProviderList passes that reference back to cancel.
	 */
	private		int[]												mGetProviderListStateReference = new int[1];

	private 	IUserAccount.UserState 								m_eCurrentUserState = IUserAccount.UserState.LoggedOff;

	/**
	 * Limits how often a NoInternet state triggers a connectivity check. It allows three checks
	 * and is reset to zero when the user reaches LoggedOn.
	 */
	private 	long 												checkCounter = 0;

	/**
	 * Current step of account creation, advanced only through onCreationEvent.
	 */
	private 	ECreationState 										mCreationState = ECreationState.Idle;

	/**
	 * Handed to the account layer on request through IUserAccountGetWxxProductNumber.
	 */
	private 	int 												wxxProductNumber;
	private 	IConfigurationStorage.ApplicationType 				applicationType;

	/**
	 * Result of the last new-verification-code request and the verification type. Both are stored
	 * before the creation event fires, because setCreationState copies them into the broadcast it
	 * sends for that transition.
	 */
	private 	boolean												newValidateCodeRequestResult = false;
	private 	int													validationType;

	/**
	 * Registration flags. They are written and read under synchronized(this) so that
	 * GetRegistrationState returns a matching pair.
	 */
	private	 	boolean												mCreatingNewUserAccount = false;
	private 	boolean												mCreateNewUserSuccess = false;

	/**
	 * Balance shown to the UI, with a click handler. The handler acts only when the platform
	 * permission for buying credit is on and the session check passes; that check shows a denial
	 * dialog when it fails. It then redirects to the settings screen and starts a fresh buy-credit
	 * flow. The handler returns false in every case.
	 */
	public 		UserBalance											mUserBalance = new UserControl.UserBalance(new UserControl.UserBalance.OnClickHandler()
																				   {
																					   public boolean onClicked()
																					   {
																						   if(mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.buy_credit)) {
																							   if (IsUserPermittedTo(EPermission.BuyCredit)) {
																								   mTabControl.RequestRedirection(mTabControl.CreateRedirection("com.zaldebex.com.REDIRECT.SETTINGS", null));
																								   StartBuyCredit();
																							   }
																						   }
																						   return false;
																					   };
																				   }
																			 );

	/**
	 * Pending mobile top-up URL requests keyed by their reference. The shared URL result callback
	 * removes the matching entry and calls its success or failure method, so each callback runs at
	 * most once.
	 */
	private final 		HashMap<Integer, IGetUrl>							getMobileTopUpUrlReferences = new HashMap<Integer, IGetUrl>();
	/**
	 * Non-null while an auto-login URL request is pending, with its reference in slot 0.
	 * OpenWebsite uses this to show a wait toast instead of starting a second request.
	 */
	private 			int[]												refGetAutoLoginUrl = null;

			
	private final AppUserStateMachine appUserStateMachine;
	
	/**
	 * One counter shared by alert and list dialogs, bumped before each is shown. The UI passes the
	 * id from the broadcast back to GetAlert or GetAlert_ListView, which return null for any id
	 * but the latest. It starts at -1 so the first dialog gets 0.
	 */
	private		int 												mCurrentAlertDialogId = -1;
	private 	Alert 												mCurrentAlert = null;
	private     Alert_ListView 										mCurrentAlert_ListView = null;

	private 	AppBillingControl 									mAppBillingControl;

	/**
	 * Yes handler of the exit dialogs. It dismisses the dialog and then, under the global lock,
	 * aborts all calls, clears the selected number and stops the application. The unlock sits in
	 * finally, so an exception during shutdown does not leave the lock held.
	 */
	private		DialogInterface.OnClickListener						exitYes = new DialogInterface.OnClickListener()
																	{
																		public void onClick(DialogInterface dialog, int which)
																	    {
																			dialog.dismiss();
        													                CLock.getInstance().myLock();
        													                try
        													                {
	        													                mCommunicationControl.AbortAllCalls();
	        													                mCommunicationControl.SetSelectedPhoneNumber("");
																			mApplication.Stop();
        													                }
        													                finally
        													                {
        													                	CLock.getInstance().myUnlock();
        													                }
																	    };
																	};

	private 	SubmitFeedback										mSubmitFeedback;

	/**
	 * Billing support answer. resolved turns true once SetBillingSupportResolved has run; until
	 * then a new buy-credit flow waits in ResolvingBillingSupported.
	 */
	private		class CheckBillingResult
	{
		boolean
		resolved = false,
		supported = false;
	}

	private 	AppUserControl.CheckBillingResult					checkBillingResult = new CheckBillingResult();

	/**
	 * Names from the last SIP provider list reply. GetSIPProviders returns this array and replaces
	 * it on each reply.
	 */
	String[] 	lastReceivedSIPProviders = null;

	/**
	 * Reference of the pending SIP provider list request. It is null when no request is pending,
	 * and GetSIPProviders only starts a new request in that case.
	 */
	private 	Integer 											currentSIPProivderReference = null;
	private 	SipLoginStateMachine 								mSipLoginStateMachine;

	/**
	 * At most one SMS or phone-call verification request and one code validation request are
	 * tracked. Starting a new one cancels the unfinished previous one, and result callbacks act
	 * only on the request whose reference matches.
	 */
	AppVerificationRequest 											lastVerificationRequest = null;
	ValidateRequest 												lastValidateRequest = null;

	/**
	 * Listener given to every request started through the public Start methods. When a request
	 * finishes with notification, it broadcasts the phone number and result code, using the
	 * validation action for ValidateRequest and the verification action for the other kinds.
	 * setPackage keeps the intent inside this app.
	 */
	UserControl.VerificationRequestListener 						verificationRequestListenerBroadcaster = new UserControl.VerificationRequestListener()
																	{
																		@Override 
																		public void OnFinished(UserControl.VerificationRequest request)
																		{
																			String broadCastId;
																			if(request instanceof ValidateRequest)
																			{
																				broadCastId = "com.zaldebex.com.BroadCastId.VALIDATION_REQUEST_UPDATE"; 
																			}
																			else
																			{
																				broadCastId = "com.zaldebex.com.BroadCastId.VERIFICATION_REQUEST_UPDATE"; 
																			}
																			Intent iIntent = new Intent(broadCastId);
																			iIntent.putExtra("com.zaldebex.com.Value.VERIFICATION_PHONENR", request.getPhoneNumber());
																			iIntent.putExtra("com.zaldebex.com.Value.VERIFICATION_RESULT_CODE", request.getResultCode());
																			iIntent.setPackage(mContext.getPackageName());
																			mContext.sendBroadcast(iIntent);
																		}
																	};

	/**
	 * appBannerDummyHidden is never changed by the banner callbacks, so it stays at Type.None and
	 * reports itself invisible. getCurrentBanner returns it when the banner permission is off.
	 */
	private AppBanner appBanner = new AppBanner();
	private AppBanner appBannerDummyHidden = new AppBanner();

	/**
	 * Creates the helpers that need only the application context. AppUserStateMachine reads its
	 * string resources right here. The peer controls are attached later by SetDependencies.
	 */
	public AppUserControl(MobileApplication cApplication, int intWxxProductNr)
	{
		mContext = cApplication;
		mApplication = cApplication;
		wxxProductNumber = intWxxProductNr;
		appUserStateMachine = new AppUserStateMachine(cApplication);
		mAppBillingControl = new AppBillingControl(mContext, this);
		mSubmitFeedback = new SubmitFeedback();
		mSipLoginStateMachine = new SipLoginStateMachine(mContext, this);
	}

	/**
	 * Stores the peer controls and caches the application type from configuration storage.
	 * composeStandardUrl, SignOut and GetApplicationType read that cached type, so this must run
	 * before them.
	 */
	public void SetDependencies(CommunicationControl communicationControl, TabControl tabControl, ConfigurationControl configurationControl, ConnectivityControl connectivityControl, PushControl pushControl, ContactsControl contactsControl, PhoneDataControl phoneDataControl)
	{
		mCommunicationControl = communicationControl;
		mTabControl = tabControl;
		mConfigurationControl = configurationControl;
		mConnectivityControl = connectivityControl;
		mPushControl = pushControl;
		mContactsControl = contactsControl;
		mPhoneDataControl = phoneDataControl;

		IConfigurationStorage.CApplicationInfo info = new IConfigurationStorage.CApplicationInfo();
		mConfigurationControl.IConfigurationStorageGetApplicationInfo(info);
		applicationType = info.eApplicationType;
	}

	/**
	 * Picks the fallback website for the cached application type. For the two types with account
	 * pages, the product number from the account layer is formatted into the query string; for
	 * example, product 42 gives a URL ending in product=42. If the number cannot be read, a
	 * generic page is used. Types without a case keep the initial default.
	 */
	private String composeStandardUrl()
	{
		String standardUrl = "http://www.vendor.example/";
		switch(applicationType)
		{
		case MobileVoip:
			IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();
			if(UserAccount.getInstance().GetWxxProductNr(wxxProduct))
			{
				standardUrl = String.format("https://www.voip-brand-a.example/mobile/myaccount.php?product=%d", wxxProduct.wxxProductNr);
			}
			else
			{
				standardUrl = "http://www.voip-brand-a.example/mobile/";
			}
			break;
		case Scydo:
		case ScydoTest:
			standardUrl = "http://www.voip-brand-b.example/";
			break;
		case SipGo:
			standardUrl = "http://www.voip-brand-c.example/";
			break;
		case YourDialer:
			standardUrl = "http://www.voip-brand-d.example/";
			break;
		case SoftDialer:
			standardUrl = "http://www.voip-brand-e.example/";
			break;
		case MobiCalls:
			IUserAccount.WxxProduct wxxProductMC = new IUserAccount.WxxProduct();
			if(UserAccount.getInstance().GetWxxProductNr(wxxProductMC))
			{
				standardUrl = String.format("https://www.voip-brand-f.example/mobile/myaccount.php?product=%d", wxxProductMC.wxxProductNr);
			}
			else
			{
				standardUrl = "http://www.voip-brand-f.example/";
			}
			break;
		}
		
		return standardUrl;
	}

	/**
	 * Fires validation_requested before sending the code. This moves Asking_Validate_Code to
	 * Validating, where the result callback's validation_ok or validation_wrong is handled. In any
	 * other creation state the event is ignored, but the code is still sent.
	 */
	public int CheckVerificationCode(String sVerificationCode) 
	{
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "CheckVerificationCode");
		onCreationEvent(ECreationEvent.validation_requested);
		
		return UserAccount.getInstance().CheckVerificationCode(sVerificationCode);
	}
	
	/**
	 * Moves Asking_Validate_Code to Wait_Request_New_Validate_Code_Result before asking for a new
	 * code. IUserAccountNewVerificationCodeResult then brings the machine back to
	 * Asking_Validate_Code.
	 */
	public int RequestNewVerificationCode()
	{
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "RequestNewVerificationCode");
		onCreationEvent(ECreationEvent.request_new_validate_code);
		
		return UserAccount.getInstance().RequestNewVerificationCode();
	}

	/**
	 * On success only the registration flags and their broadcast change; the creation machine
	 * moves on later, when IValidateVerificationCode raises ask_validation. On failure the error
	 * code goes into the registration broadcast, and create_failed returns Creating or
	 * Asking_Validate_Code to Idle.
	 */
	public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode)
	{
		Debug.Trace(this, "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", 
									   connectionType.toString(), Boolean.toString(bSuccess), iError, iErrorCode);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountCreateAccountResult");
		if(bSuccess)
		{
			setRegistrationSuccess();
		}
		else
		{
			setRegistrationFailure(iError);
			onCreationEvent(ECreationEvent.create_failed);
		}
	}

	/**
	 * Same outcome as a failed create result, but the creation event is fired before the
	 * registration broadcast.
	 */
	public void IUserAccountRegistrationFailed(int iError, int iErrorCode)
	{
		Debug.Trace(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountRegistrationFailed");
		
		onCreationEvent(ECreationEvent.create_failed);
		
		setRegistrationFailure(iError);
	}

	/**
	 * Matters only in Validating. Success moves to Created, and failure goes back to
	 * Asking_Validate_Code so the user can enter the code again. In other states both events are
	 * ignored.
	 */
	public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode)
	{
		Debug.Trace(this, "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", 
									   connectionType.toString(), Boolean.toString(bSuccess), iError, iErrorCode);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountValidateVerificationCodeResult");
		if(bSuccess)
		{
			onCreationEvent(ECreationEvent.validation_ok);
		}
		else
		{
			onCreationEvent(ECreationEvent.validation_wrong);
		}
	}

	/**
	 * Error 0 counts as success. Type and flag are stored first because setCreationState puts them
	 * into the broadcast for the move from Wait_Request_New_Validate_Code_Result to
	 * Asking_Validate_Code.
	 */
	public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType)
	{
		Debug.Trace(this, "IUserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountNewVerificationCodeResult");
		validationType = iVerificationType;
		newValidateCodeRequestResult = iError == 0;
		onCreationEvent(ECreationEvent.request_new_validate_code_result);
	}

	/**
	 * Fetches the URL given by the account layer with client reference 0. The reply comes back
	 * through IWebRequestResult.
	 */
	public void IUserAccountCallRegistrationUrl(String sUrl)
	{
		Debug.Trace(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountCallRegistrationUrl");
		CWebRequest.Instance().Get(0, sUrl, this);
	}
	

	/**
	 * Forwards every web reply as a registration result and ignores the reference and base URL. In
	 * this class, IUserAccountCallRegistrationUrl is the only place that issues web requests.
	 */
	public void IWebRequestResult(int iClientReference, int iHttpErrorCode, byte[] abData, int iDataSize, String baseUrl)
	{
		UserAccount.getInstance().RegistrationResult(iHttpErrorCode, abData, iDataSize);
	}

	/**
	 * The account layer asks for a verification code. The type is stored first so the broadcast
	 * for the move from Creating to Asking_Validate_Code can carry it.
	 */
	public void IValidateVerificationCode(int type)
	{
		Debug.Trace(this, "IValidateVerificationCode");
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IValidateVerificationCode");
		validationType = type;
		onCreationEvent(ECreationEvent.ask_validation);
	}

	public int IUserAccountGetWxxProductNumber()
	{
		return wxxProductNumber;
	}

	/**
	 * Returns an empty string when configuration storage has no unique number.
	 */
	public String IUserAccountGetDeviceIdentifier()
	{
		IConfigurationStorage.CUniqueNr cUniqueNr = new IConfigurationStorage.CUniqueNr();
		return mConfigurationControl.IConfigurationStorageGetUniqueNr(cUniqueNr) ? cUniqueNr.sNumber : "";
	}

	/**
	 * Null provider, proxy and registrar values are replaced with empty strings before going down.
	 * On result 0 the permission machine records a login intent, which clears a pending logout so
	 * session permissions follow the live user state again. Returns whether the account layer
	 * accepted the settings.
	 */
	public boolean SetChangedUserAccount(String sUsername, String sPassword, String SIPProviderName, String SIPProxyHost, int SIPProxyPort, String SIPRegistrarHost, int SIPRegistrarPort)
	{
		EventDbs.instance.Add(EventDbs.EventType.User, "New account: " + sUsername);		
		Debug.Trace(this, "SetChangedUserAccount - sUsername=%s, SIPProvider=%s", sUsername, SIPProviderName); 
		int result = UserAccount.getInstance().SetSIPUserAccount(sUsername, sPassword, SIPProviderName == null ? "" : SIPProviderName, SIPProxyHost == null ? "" : SIPProxyHost, SIPProxyPort, SIPRegistrarHost == null ? "" : SIPRegistrarHost, SIPRegistrarPort);
		boolean accepted = false;
		
		if(result == 0)
		{
			appUserStateMachine.onLogInRequested();
			accepted = true;
		}
		
		return accepted;
	}

	/**
	 * If a push control exists and has a wake-up id, the id is handed to the account layer on a
	 * new thread rather than on the caller's thread. Without an id nothing is sent.
	 */
	public void IUserAccountGetPushToken()
	{
		Debug.Trace(this, "IUserAccountGetPushToken");
		if(mPushControl != null)
		{
			IWakeUp.WakeUpIdentifier wakeUpId = new IWakeUp.WakeUpIdentifier();
			if(mPushControl.IWakeUpGetWakeUpId(wakeUpId)) 
			{
				new Thread(new AsyncSetPushToken(wakeUpId)).start();
			}
		}
	}

	/**
	 * Carries the wake-up id to the worker thread and passes its registration id to the account
	 * layer.
	 */
	class AsyncSetPushToken implements Runnable
	{
		IWakeUp.WakeUpIdentifier wakeUpId;

		public AsyncSetPushToken(IWakeUp.WakeUpIdentifier wakeUpId)
		{
			this.wakeUpId = wakeUpId;
		}

		public void run()
		{
			if(wakeUpId != null)
			{
				Debug.Trace(this, "wakeUpId=%s", wakeUpId);
				UserAccount.getInstance().SetPushToken(wakeUpId.sRegistrationId);
			}
		}
	}

	public int IUserAccountGetConnectionType()
	{
		Debug.Trace(this, "IUserAccountGetConnectionType");
		return mConnectivityControl.GetInternetConnectionType();
	}

	public String IUserAccountGetNativeCellularNetworkType()
	{
		Debug.Trace(this, "IUserAccountGetNativeCellularNetworkType");
		return mConnectivityControl.GetNativeCellularNetworkType();
	}

	/**
	 * Sets the requested flag before querying, so an asynchronous reply that follows is accepted.
	 * A non-null query result is pushed at once as parallel name and number arrays of length iCnt.
	 * Replies delivered later go through IAsyncContactsSucces.
	 */
	public void IUserAccountGetContactList()
	{
		Debug.Trace(this, "IUserAccountGetContactList");
		mContactListWasRequested = true;
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountGetContactList");
		CAsyncContactsQueryResult cACQR = CAsyncContacts.Instance().ContactsQuery(this, mContext);
		if(cACQR != null)
		{
			ArrayList<String> asContactNameArray = new ArrayList<String>();
			ArrayList<String> asPhoneNumberArray = new ArrayList<String>();
			int iCnt = cACQR.getContactData(asContactNameArray, asPhoneNumberArray);
			String[] asCNA = new String[iCnt];
			asCNA = asContactNameArray.toArray(asCNA);
			String[] asPNA = new String[iCnt];
			asPNA = asPhoneNumberArray.toArray(asPNA);
			UserAccount.getInstance().SetContactList(asCNA, asPNA, iCnt);
			EventDbs.instance.Add(EventDbs.EventType.VCCB, "SetContactList (Sync)");
		}
	}

	/**
	 * Error 3007 also shows the invalid-proxy toast. The new state is applied before the SIP login
	 * machine is told, because vccbUserStateChanged reads it back through GetCurrentUserState.
	 */
	public void IUserAccountUserLogonResult(IUserAccount.ConnectionType connectionType, IUserAccount.UserState state, int iError, String sError)
	{
		Debug.Trace(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s iError=%d sError=%s",
								  connectionType.toString(), state.toString(), iError, sError);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format("IUserAccountUserLogonResult for %s", connectionType.toString()));
		if(iError == 3007)
		{
			PopupToast("Invalid proxy details", 1);
		}
		SetCurrentUserState(state);
		mSipLoginStateMachine.vccbUserStateChanged();
	}

	/**
	 * A balance below 2.01 is flagged as too low, so 2.00 is low and 2.01 is not. The
	 * credit-increased toast appears when the balance rose by at least 0.01 since the last report;
	 * for example, 3.50 followed by 5.00 shows it, and 5.00 followed by 5.00 does not.
	 */
	public void IUserAccountUserBalanceInformationString(float fSaldo, String sCurrency, String sUserBalanceInformationString)
	{
		Debug.Trace(this, "IUserAccountUserBalanceInformationString - sUserBalanceInformationString=%s", sUserBalanceInformationString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, sUserBalanceInformationString);
		setCurrentUserBalanceInformation(sUserBalanceInformationString, fSaldo < 2.01);
		if(mLastSaldo != null)
		{
			if(fSaldo - mLastSaldo >= 0.01)
			{
				PopupToast(mContext.getResources().getString(R.string.AppUserControl_Credit_Increased), 1);
			}
		}
		
		mLastSaldo = fSaldo;
	}

	/**
	 * Under the global lock, a request is started only from Idle or Received, and the state moves
	 * to Receiving when the account layer returns 0. While Receiving, a second call returns 0
	 * without a new request. A non-zero result leaves the state unchanged.
	 */
	public int GetProviderList()
	{
		int result = 0;
		CLock.getInstance().myLock();
		switch(mProviderListState)
		{
		case Idle:
			result = UserAccount.getInstance().GetProviderList(mGetProviderListStateReference);
			if(result == 0)
			{
				setProviderListState(EProviderListState.Receiving);
			}
			break;
		case Received:
			result = UserAccount.getInstance().GetProviderList(mGetProviderListStateReference);
			if(result == 0)
			{
				setProviderListState(EProviderListState.Receiving);
			}
			break;
		default:
			break;			
		}
		CLock.getInstance().myUnlock();
		return result;
	}
	
	/**
	 * Acts only while Receiving. It cancels the saved reference and goes back to Idle, which the
	 * state broadcast reports.
	 */
	public void CancelGetProviderList()
	{
		CLock.getInstance().myLock();
		switch(mProviderListState)
		{
		case Receiving:
			UserAccount.getInstance().CancelGetProviderList(mGetProviderListStateReference[0]);
			setProviderListState(EProviderListState.Idle);
			break;
		default:
			break;			
		}
		CLock.getInstance().myUnlock();
	}
	
	/**
	 * Sets the creating flag under the object lock and moves the creation machine from Idle to
	 * Creating before starting the request. The outcome arrives through
	 * IUserAccountCreateAccountResult or IUserAccountRegistrationFailed.
	 */
	public void CreateMVUser(int iWxxProduct, int iProduct, int iBrand, String sUserName, String sPassword, int iCountry, String sEmail, String sPrefixedPhoneNumber)
	{
		synchronized(this)
		{
			mCreatingNewUserAccount = true;
		}
		onCreationEvent(ECreationEvent.create_requested);
		UserAccount.getInstance().CreateMVUser(iWxxProduct, iProduct, iBrand, sUserName, sPassword, iCountry, sEmail, sPrefixedPhoneNumber); 
	}
	
	/**
	 * Starts a fresh provider list request from Idle or Received. While a request is pending,
	 * nothing new is started.
	 */
	public void refreshAllProviders()
	{
		int result = GetProviderList();
		if(result != 0)
		{
			CancelGetProviderList();
		}
	}
	
	/**
	 * Returns the list only in Received. From Idle it starts a request and returns null, and while
	 * Receiving it also returns null, so callers wait for the provider list state broadcast and
	 * ask again. This method does not take the global lock.
	 */
	public ArrayList<CProvider> getAllProviders()
	{
		ArrayList<CProvider> list = null;
		switch(mProviderListState)
		{
		case Idle:
			int result = GetProviderList();
			if(result != 0)
			{
				CancelGetProviderList();
			}
			break;
		case Received:
			list = mProviderList;
			break;
		default:
			break;			
		}
		
		return list;
	}

	public EProviderListState GetProviderListState()
	{
		return mProviderListState;
	}
    
	/**
	 * Sets the state before broadcasting, so a receiver calling GetProviderListState sees the new
	 * value.
	 */
	private void setProviderListState(EProviderListState providerListState)
	{
		mProviderListState = providerListState;
		Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.PROVIDER_LIST_STATE");
		iIntent.putExtra("com.zaldebex.com.Value.PROVIDER_LIST_STATE", providerListState.getId());
		Debug.Trace(this, "setProviderListState - to: %s", mProviderListState.toString());
		mContext.sendBroadcast(iIntent);
	}

	/**
	 * Under the global lock, the list is rebuilt from parallel arrays, with index i of each array
	 * forming one provider, then sorted by CProvider's natural order. Each array must hold at
	 * least iProviderListCount entries. A count of zero leaves the list empty and shows a
	 * connection-down alert. Either way the state becomes Received, so waiting callers stop
	 * waiting.
	 */
	public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] arrWxxProduct, int[] arrProduct, int[] arrBrand, String[] arrDescription)
	{
		Debug.Trace(this, "IUserAccountProviderListResult - iSystemReference=%d iProviderListCount=%d", iSystemReference, iProviderListCount);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountProviderListResult");
		CLock.getInstance().myLock();
		mProviderList.clear();
		if(iProviderListCount > 0)
		{
			for(int iCnt = 0; iCnt < iProviderListCount; ++iCnt)
			{
				CProvider cProvider = new CProvider();
				cProvider.iWxxProduct = arrWxxProduct[iCnt];
				cProvider.iProduct = arrProduct[iCnt];
				cProvider.iBrand = arrBrand[iCnt];
				cProvider.sDescription = arrDescription[iCnt];
				mProviderList.add(cProvider);
			}
	
			Collections.sort(mProviderList);
		}
		else
		{
			ShowAlertDialog(mContext.getResources().getString(R.string.AppUserControl_PermissionDialogTitle),
							mContext.getResources().getString(R.string.VCCBError_userAccountConnectionDown),
							new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null),
							null);
			
		}
		setProviderListState(EProviderListState.Received);
		CLock.getInstance().myUnlock();
	}

	public IUserAccount.UserState GetCurrentUserState()
	{
		return m_eCurrentUserState;
	}
	
	/**
	 * Runs for every user state reported by the account layer. Disconnected returns the creation
	 * machine to Idle from Creating, Asking_Validate_Code or Validating. NoInternet triggers a
	 * connectivity check while fewer than three have run since the last logon; for example, the
	 * fourth NoInternet in a row skips the check.
	 */
	public void SetCurrentUserState(IUserAccount.UserState eCurrentUserState)
	{
		Log.i("MobileVoip", String.format("User is %s", eCurrentUserState));
		EventDbs.instance.Add(EventDbs.EventType.User, "User state: " + eCurrentUserState.toString());
		appUserStateMachine.onUserStateChanged(eCurrentUserState);
		
		if(eCurrentUserState == IUserAccount.UserState.Disconnected)
		{
			onCreationEvent(ECreationEvent.disconnected);
		}

		if(eCurrentUserState == IUserAccount.UserState.NoInternet &&
				checkCounter < 3)
		{
			mConnectivityControl.CheckConnectivity();
			++checkCounter;
		}

		// The field is updated before the broadcast, so receivers that call GetCurrentUserState
		// see the new state.
		m_eCurrentUserState = eCurrentUserState;
		Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.CURRENT_USER_STATE");
		iIntent.putExtra("com.zaldebex.com.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
		mContext.sendBroadcast(iIntent);

		// LoggedOn lifts the call block and enables all tabs. Every other state blocks calls,
		// resets call states, disables the service tabs, clears the shown balance and its
		// baseline, and removes the VoIP contacts. This is why each non-logged-on state leaves the
		// app in a consistent offline view.
		if(eCurrentUserState == IUserAccount.UserState.LoggedOn)
		{
			checkCounter = 0;
			Log.i("mv", "User was logged on");
			mTabControl.EnableAllTabs();
			mCommunicationControl.SetCallBlock(false);
		}
		else
		{
			mLastSaldo = null;
			mCommunicationControl.SetCallBlock(true);
			mCommunicationControl.ResetCallStates();
			mTabControl.DisableAllServiceTabs();
			setCurrentUserBalanceInformation("", false);
			mContactsControl.ClearVoipClientContacts();
		}
	}

	/**
	 * Returns a new info object on each call, or null when the account layer reports a non-zero
	 * result.
	 */
	public IUserAccount.UserAccountInfo GetCurrentAccountInfo()
	{
		IUserAccount.UserAccountInfo uai = new IUserAccount.UserAccountInfo();
		if(UserAccount.getInstance().GetSIPUserAccount(uai) != 0)
		{
			uai = null;
		}
		return uai;
	}

	private void setCurrentAccountInfo(IUserAccount.UserAccountInfo eCurrentAccountInfo)
	{
	}

	public ECreationState GetCreationState()
	{
		return mCreationState;
	}
	
	/**
	 * The broadcast carries both the old and the new state id and is limited to this app's
	 * package. Entering Asking_Validate_Code adds the verification type. Coming from
	 * Wait_Request_New_Validate_Code_Result also adds whether the new-code request succeeded.
	 */
	private void setCreationState(ECreationState creationState)
	{
		EventDbs.instance.Add(EventDbs.EventType.Creation, "Creation is " + creationState.toString());
		ECreationState oldState = mCreationState;
		mCreationState = creationState;
		Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.CREATION");
		iIntent.putExtra("com.zaldebex.com.Value.CREATION_TO_STATE", creationState.getId());
		iIntent.putExtra("com.zaldebex.com.Value.CREATION_FROM_STATE", oldState.getId());
		
		if(creationState == ECreationState.Asking_Validate_Code)
		{
			iIntent.putExtra("com.zaldebex.com.Value.VALIDATION_TYPE", validationType);
		}
		
		if(oldState == ECreationState.Wait_Request_New_Validate_Code_Result &&
		   creationState == ECreationState.Asking_Validate_Code)
		{
			iIntent.putExtra("com.zaldebex.com.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", newValidateCodeRequestResult);
		}
		Debug.Trace(this, "setCreationState - from: %s to: %s", oldState, creationState);
		iIntent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(iIntent);
	}
	
	/**
	 * Synchronized, so events from UI calls and account callbacks are applied one at a time. Each
	 * state lists the events it reacts to, and any other event leaves the state unchanged with no
	 * broadcast. The normal path is Idle, then Creating, Asking_Validate_Code, Validating and
	 * finally Created. Created has no case here, so no event leaves it.
	 */
	private synchronized void onCreationEvent(ECreationEvent creationEvent)
	{
		Debug.Trace(this, "onCreationEvent - creationEvent=%s, mCreationState=%s", creationEvent, mCreationState);
		switch(mCreationState)
		{
		case Idle:
		{
			switch(creationEvent)
			{
			case create_requested:
				setCreationState(ECreationState.Creating);
				break;
			default:
				break;

			}
		}
		break;
		case Creating:
		{
			switch(creationEvent)
			{
			case ask_validation:
				setCreationState(ECreationState.Asking_Validate_Code);
				break;
			case disconnected:
			case create_failed:
				setCreationState(ECreationState.Idle);
				break;
			default:
				break;

			}
		}
		break;
		case Asking_Validate_Code:
		{
			switch(creationEvent)
			{
			case validation_requested:
				setCreationState(ECreationState.Validating);
				break;
			case validation_cancelled:
				setCreationState(ECreationState.Idle);
				break;
			// Losing the connection or a failed creation while waiting for the code abandons the
			// flow back to Idle.
			case disconnected:
			case create_failed:
				setCreationState(ECreationState.Idle);
				break;
			case request_new_validate_code:
				setCreationState(ECreationState.Wait_Request_New_Validate_Code_Result);
				break;
			default:
				break;

			}
		}
		break;
		case Validating:
		{
			switch(creationEvent)
			{
			case disconnected:
				setCreationState(ECreationState.Idle);
				break;
			case validation_ok:
				setCreationState(ECreationState.Created);
				break;
			// A wrong code goes back to asking, and the broadcast repeats the stored verification
			// type.
			case validation_wrong:
				setCreationState(ECreationState.Asking_Validate_Code);
				break;
			default:
				break;


			}
		}
		break;
		// This state reacts only to the new-code result, so a disconnect while waiting leaves it
		// unchanged.
		case Wait_Request_New_Validate_Code_Result:
		{
			switch(creationEvent)
			{
			case request_new_validate_code_result:
				setCreationState(ECreationState.Asking_Validate_Code);
				break;
			default:
				break;

			}
		}
		break;

		}
	}

	
	/**
	 * Takes effect only in Asking_Validate_Code, where it returns the machine to Idle.
	 */
	public void ValidationCancelled()
	{
		onCreationEvent(ECreationEvent.validation_cancelled);
	}
	
	enum ECreationEvent
	{
		disconnected,
		create_requested,
		create_failed,
		ask_validation,
		validation_requested,
		validation_ok,
		validation_wrong,
		validation_cancelled,
		request_new_validate_code,
		request_new_validate_code_result
	}

	/**
	 * Reads both flags inside one synchronized block so the pair matches.
	 */
	public IUserAccount.RegistrationResult GetRegistrationState()
	{
		IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();
		synchronized(this)
		{
			result.mCreating = mCreatingNewUserAccount;
			result.mSuccess = mCreateNewUserSuccess;
		}
		return result;
	}

	

	private void setRegistrationSuccess()
	{
		setRegistrationState(false, true, 0);
	}

	private void setRegistrationFailure(int error)
	{
		setRegistrationState(false, false, error);
	}

	/**
	 * Success is sent with error 0. The intent carries the result flag, the creating flag and the
	 * error code, and is limited to this app's package.
	 */
	private void setRegistrationState(boolean creating, boolean success, int error)
	{
		synchronized(this)
		{
			mCreatingNewUserAccount = creating;
			mCreateNewUserSuccess = success;
		}
		Intent iIntent = new Intent("finarea.Scydo.BroadCastId.REGISTRATION");
		iIntent.putExtra("finarea.Scydo.Value.REGISTRATION_RESULT", mCreateNewUserSuccess);
		iIntent.putExtra("finarea.Scydo.Value.REGISTRATION_STATE", mCreatingNewUserAccount);
		iIntent.putExtra("finarea.Scydo.Value.REGISTRATION_ERROR", error);
		iIntent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(iIntent);
	}
	/**
	 * Ignores results that arrive before IUserAccountGetContactList has set the flag. Otherwise it
	 * converts the contacts to parallel arrays exactly as the synchronous path does.
	 */
	public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR)
	{
		if(mContactListWasRequested)
		{
			ArrayList<String> asContactNameArray = new ArrayList<String>();
			ArrayList<String> asPhoneNumberArray = new ArrayList<String>();
			int iCnt = cACQR.getContactData(asContactNameArray, asPhoneNumberArray);
			String[] asCNA = new String[iCnt];
			asCNA = asContactNameArray.toArray(asCNA);
			String[] asPNA = new String[iCnt];
			asPNA = asPhoneNumberArray.toArray(asPNA);
			UserAccount.getInstance().SetContactList(asCNA, asPNA, iCnt);
			EventDbs.instance.Add(EventDbs.EventType.VCCB, "SetContactList (Async)");
		}
	}

	public UserBalance GetUserBalance()
	{
		return mUserBalance;
	}
		
	/**
	 * Changes the shared mUserBalance object in place, so anyone holding the result of
	 * GetUserBalance sees the new text and low flag. Then it broadcasts the text.
	 */
	private void setCurrentUserBalanceInformation(String sUserBalanceInformation, boolean balanceTooLow)
	{
		mUserBalance.FormatedUserBalance = sUserBalanceInformation;
		mUserBalance.BalanceTooLow = balanceTooLow;
		Intent iIntent = new Intent("finarea.Scydo.BroadCastId.USERBALANCE_INFORMATION");
		iIntent.putExtra("finarea.Scydo.Value.USERBALANCE_INFORMATION", sUserBalanceInformation);
		iIntent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(iIntent);
	}
	
	public void SetCurrentAccountInfo(IUserAccount.UserAccountInfo uai)
	{
		setCurrentAccountInfo(uai);
	}

	public void IUserAlertAlert(String sAlertMessage)
	{
		Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
	}

	public void IUserAlertStatus(String sAlertMessage)
	{
		Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
	}
	
	/**
	 * The toast is not shown here. The intent carries the text and the duration value unchanged
	 * for whichever receiver displays it.
	 */
	public void PopupToast(String sText, int iDuration)
	{
		Debug.Trace(this, "PopupToast - sText=%s, iDuration=%d", sText, iDuration);
		Intent iIntent = new Intent("finarea.MobileApplication.Value.POPUP_TOAST");
		iIntent.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_TEXT", sText);
		iIntent.putExtra("finarea.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
		iIntent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(iIntent);
	}
	
	/**
	 * On result 0 a login intent is recorded, which clears a pending logout. The outcome arrives
	 * through IUserAccountUserLogonResult. Returns the account layer's result code.
	 */
	public int StartSignIn(String sUserName)
	{
		Debug.Trace(this, "StartSignIn - %s", sUserName);
		int result = UserAccount.getInstance().StartLogin(sUserName);
		
		if(result == 0)
		{
			appUserStateMachine.onLogInRequested();
		}
		
		EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format("StartSignIn for '%s' result=%d", sUserName, result));
		return result;
	}

	/**
	 * LogOut maps to the session permission, so it passes only when logged on with no pending
	 * logout; otherwise the denial dialog appears and nothing else happens. The logout intent is
	 * recorded first, so session permissions report ShouldLogin at once. One application type logs
	 * off through the SIP login machine, which may defer the logoff while busy; the others log off
	 * directly.
	 */
	public void SignOut()
	{
		Debug.Trace(this, "SignOut");
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "SignOut requested");
		if(IsUserPermittedTo(EPermission.LogOut))
		{
			appUserStateMachine.onLogOutRequested();
			
			switch(applicationType)
			{
			case SipGo:
				SipUserLogoff();
				break;
			default:
				UserAccount.getInstance().LogOff();
				break;
			}
		}
	}

	public void IUserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrsPhoneNrArray, int[] arrPhoneNrType)
	{
		mContactsControl.AddVoipClientContact(sFirstName, sMiddleName, sLastName, sCompanyName, iPhoneNrArrayCount, arrsPhoneNrArray, arrPhoneNrType);
	}
	
	/**
	 * Under the global lock. If no auto-login request is pending, one is started; when it cannot
	 * start, the standard site opens at once. Either way the opening toast is shown. While a
	 * request is pending, only the wait toast is shown, and the browser opens later from
	 * IUserAccountGetAutoLoginUrlResult.
	 */
	public void OpenWebsite()
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			if(refGetAutoLoginUrl == null)
			{
				// The array is allocated before the call because the account layer writes the
				// reference into slot 0.
				refGetAutoLoginUrl = new int[1];
				if(UserAccount.getInstance().GetAutoLoginUrl(refGetAutoLoginUrl) != 0)
				{
					refGetAutoLoginUrl = null;
					startWebsite(composeStandardUrl());
				}
				PopupToast(mContext.getResources().getString(R.string.AppUserControl_OpenWebsiteMessage), 1000);
			}
			else
			{
				PopupToast(mContext.getResources().getString(R.string.AppUserControl_OpenWebsiteWaitFor), 100);
			}
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Returns -1 when the request cannot start. Otherwise it stores the callback under the
	 * returned reference, so the shared URL result callback can find it, and returns that
	 * reference for CancelGetUrl.
	 */
	public int GetMobileTopUpUrl(IGetUrl callbackItf, String number)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			int[] refGetMobileTopUpUrl = new int[1];
			if(UserAccount.getInstance().GetMobileTopUpUrl(number, refGetMobileTopUpUrl) != 0)
			{
				return -1;
			}
			getMobileTopUpUrlReferences.put(refGetMobileTopUpUrl[0], callbackItf);
			return refGetMobileTopUpUrl[0];
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Drops the callback first, so a reply that still arrives finds no entry and is ignored, and
	 * then cancels the request in the account layer.
	 */
	public void CancelGetUrl(int iReference)
	{
		Debug.EnterFunction();
		try
		{
			if(getMobileTopUpUrlReferences.containsKey(iReference)) 
			{
				getMobileTopUpUrlReferences.remove(iReference);
			}
			UserAccount.getInstance().CancelGetUrl(iReference);
		}
		finally 
		{
			Debug.ExitFunction();
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the context is the application, not an activity.
	 */
	private void startWebsite(String url)
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(myIntent);
	}
	
	/**
	 * One callback serves both auto-login and top-up requests. The reference is matched against
	 * the pending auto-login request first and then against the top-up map. A non-zero auto-login
	 * result falls back to the standard site. A top-up entry is removed before its callback runs,
	 * and unknown references are ignored.
	 */
	public void IUserAccountGetAutoLoginUrlResult(int iSystemReference, int iResult, String sUrl)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			if(refGetAutoLoginUrl != null && refGetAutoLoginUrl[0] == iSystemReference)
			{
				refGetAutoLoginUrl = null;
				startWebsite(iResult != 0 ? composeStandardUrl() : sUrl);
			}
			else
			{
				if(getMobileTopUpUrlReferences.containsKey(iSystemReference))
				{
					IGetUrl callbackItf = getMobileTopUpUrlReferences.remove(iSystemReference); 
					if(iResult == 0)
					{
						callbackItf.IGetUrlSuccess(sUrl);
					}
					else
					{
						callbackItf.IGetUrlFailed();
					}
				}
			}
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	public void IUserAccountPhoneNumberListUpdated()
	{
		broadcastPhoneVerificationUpdate();
	}

	private void broadcastPhoneVerificationUpdate()
	{
		Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.PHONE_VERIFICATION_UPDATE");
		mContext.sendBroadcast(iIntent);
	}
	
	/**
	 * Only logs the call. Phone verification goes through the request objects further down.
	 */
	public void IUserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sError)
	{
		EventDbs.instance.Add(EventDbs.EventType.User, String.format("[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationError %d/%s", iError, sError));
	}
	
	public void IUserAccountValidatePhoneNrVerificationCode(int eVerificationType, int iPhoneNrType, String sPhoneNr) 
	{
		EventDbs.instance.Add(EventDbs.EventType.User, String.format("[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCode %s", sPhoneNr));
	}
	
	public void IUserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sError)
	{
    	EventDbs.instance.Add(EventDbs.EventType.User, String.format("[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCodeResult %s/%d/%s", bSuccess, iError, sError));		
	}

	/**
	 * Splits the entries into index-aligned type and number arrays for the account layer. An empty
	 * array sends a count of 0. Returns the account layer's result code.
	 */
	public int SetPhoneNumbers(UserAccount.PhoneInfo[] phoneInfos)
	{
		int[] aiPhoneNumberTypeArray = new int[phoneInfos.length];
		String[] asPhoneNumberArray = new String[phoneInfos.length];
		int i = 0;
		for(UserAccount.PhoneInfo p : phoneInfos)
		{
			aiPhoneNumberTypeArray[i] = p.phoneNrType.getId();
			asPhoneNumberArray[i] = p.phoneNr;
			i++;
		}
		
		int iResult = UserAccount.getInstance().SetPhoneNrInfo(phoneInfos.length, 
															   aiPhoneNumberTypeArray,
															   asPhoneNumberArray);
		
		return iResult;
	}

	public int SetCallerId(String phoneNr, boolean restricted)
	{
		return UserAccount.getInstance().SetCli(phoneNr, restricted);
	}
	
	/**
	 * Returns null when the account layer throws, which callers treat as having no caller id.
	 */
	public String GetCallerId()
	{
		String phoneNr = null;
		try
		{
			phoneNr = UserAccount.getInstance().GetCallerId().phoneNr;
		}
		catch(VCCBException e)
		{
			Debug.Trace(this, "Exception caught: %s", e);
		}
		return phoneNr;
	}
	
	public UserAccount.PhoneNumberInfo GetPhoneNumberInfo()
	{
		return UserAccount.getInstance().GetPhoneNumberInfo();
	}

	/**
	 * True when no account info is available, when the username or password is empty, or when the
	 * state is LoggedOff, LoggedOnFailed or NoInternet. A stored account in a transient state such
	 * as Connecting does not need new credentials.
	 */
	public boolean UserShouldProvideCredentials() 
	{
		boolean bShouldProvideCredentials = false;
		IUserAccount.UserAccountInfo uai = GetCurrentAccountInfo();
		if(uai == null ||
		   uai.sUserName == null ||
		   uai.sUserName.compareToIgnoreCase("") == 0 ||
		   uai.sPassword == null ||
		   uai.sPassword.compareToIgnoreCase("") == 0 ||
		   m_eCurrentUserState == IUserAccount.UserState.LoggedOff ||
		   m_eCurrentUserState == IUserAccount.UserState.LoggedOnFailed ||
		   m_eCurrentUserState == IUserAccount.UserState.NoInternet)
		{
			Debug.Trace(this, "m_cUserAccountInfo=%s, m_eCurrentUserState=%s", uai, m_eCurrentUserState);
			bShouldProvideCredentials = true;
		}
		
		return bShouldProvideCredentials;
	}
	
	/**
	 * With no Denial object, a refused permission is explained to the user in an alert dialog.
	 */
	public boolean IsUserPermittedTo(EPermission permissionId)
	{
		return appUserStateMachine.isUserPermittedTo(permissionId, null);
	}

	/**
	 * A non-null Denial is filled with the reason, suggestion and action instead of showing a
	 * dialog, so the caller can present the refusal itself.
	 */
	public boolean IsUserPermittedTo(EPermission permissionId, Denial denial) 
	{
		return appUserStateMachine.isUserPermittedTo(permissionId, denial);
	}

	/**
	 * Returns null for any id but the latest, including ids of earlier alerts replaced by a newer
	 * alert or list dialog.
	 */
	public Alert GetAlert(int id)
	{
		return id != mCurrentAlertDialogId ? null : mCurrentAlert;
	}

	/**
	 * Keeps only the latest alert. The broadcast carries the new id, which the UI uses to fetch
	 * this alert through GetAlert.
	 */
	public void ShowAlertDialog(String title, String message, Alert.Button positiveButton, Alert.Button negativeButton)
	{
		++mCurrentAlertDialogId;
		mCurrentAlert = new Alert(title, message, positiveButton, negativeButton);
		Intent iIntent = new Intent("finarea.MobileApplication.Value.ALERTDIALOG");
		iIntent.putExtra("finarea.MobileApplication.Value.ALERTDIALOG_ID", mCurrentAlertDialogId);
		mContext.sendBroadcast(iIntent);
	}

	public UserControl.Alert_ListView GetAlert_ListView(int id)
	{
		return id != mCurrentAlertDialogId ? null : mCurrentAlert_ListView;
	}

	public void ShowListViewDialog(String title, ArrayAdapter adapter, AdapterView.OnItemClickListener listener)
	{
		++mCurrentAlertDialogId;
		mCurrentAlert_ListView = new Alert_ListView(title, adapter, listener);
		Intent iIntent = new Intent("finarea.MobileApplication.Value.LISTVIEWDIALOG");
		iIntent.putExtra("finarea.MobileApplication.Value.ALERTDIALOG_ID", mCurrentAlertDialogId);
		mContext.sendBroadcast(iIntent);
	}

	/**
	 * Runs the action synchronously on the caller's thread, and only after the permission check
	 * passes. Returns whether it ran.
	 */
	public boolean authorisedAction(EPermission permissionId, Runnable action)
	{
		boolean accepted = false;
		if(IsUserPermittedTo(permissionId))
		{
			accepted = true;
			action.run();
		}
		
		return accepted;
	}
	
	/**
	 * The VoIP-in number comes first, followed by every verified number of any type.
	 */
	public ArrayList<String> GetCallBackPhoneNumbers()
	{
		return getPhoneNumbers(true, true, null);
	}

	public ArrayList<String> GetLocalAccessPhoneNumbers()
	{
		return getPhoneNumbers(false, true, null);
	}

	/**
	 * Starts with the VoIP-in number when requested and non-empty, then adds each entry that
	 * passes the verified filter and, when onlyTypes is set, matches one of the listed types. For
	 * example, with includeVoipIn and onlyVerified set, a VoIP-in number V, a verified A and an
	 * unverified B give [V, A]. Duplicates are kept. Without phone info the list is empty.
	 */
	private ArrayList<String> getPhoneNumbers(boolean includeVoipIn, boolean onlyVerified, UserAccount.PhoneNumberType[] onlyTypes)
	{
		ArrayList<String> selectedPhoneNumbers = new ArrayList<String>();
		UserAccount.PhoneNumberInfo phoneNrInfo = GetPhoneNumberInfo();
		if(phoneNrInfo != null)
		{
			if(includeVoipIn)
			{
				if(phoneNrInfo.VoipInNr != null &&
						!phoneNrInfo.VoipInNr.contentEquals(""))
				{
					selectedPhoneNumbers.add(phoneNrInfo.VoipInNr);
				}
			}
			for(UserAccount.PhoneVerifyInfo phoneVerifyInfo : phoneNrInfo.phoneVerifyInfoList)
			{
				if(!onlyVerified || phoneVerifyInfo.verified)
				{
					if(onlyTypes != null)
					{
						for(UserAccount.PhoneNumberType type : onlyTypes)
						{
							if(type == phoneVerifyInfo.phoneInfo.phoneNrType)
							{
								selectedPhoneNumbers.add(phoneVerifyInfo.phoneInfo.phoneNr);
								break;
							}
						}
					}
					else
					{
						selectedPhoneNumbers.add(phoneVerifyInfo.phoneInfo.phoneNr);
					}
				}
			}
		}
		return selectedPhoneNumbers;
	}
	
	public String getLabelName()
	{
		return UserAccount.getInstance().GetLabelName();
	}

	/**
	 * Returns false and shows nothing when the platform permission for buying credit is off. The
	 * Yes button opens the website through OpenWebsite, and the No button only closes the dialog.
	 */
	public boolean ShowBuyCreditDialog()
	{
		boolean showBuyCreditDialog = false;
		if(mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.buy_credit))
		{
			ShowAlertDialog(ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle)),
							ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogMessage)),
							new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextYes),
											 new DialogInterface.OnClickListener()
											 {
												 public void onClick(DialogInterface dialog, int which)
												 {
													 OpenWebsite();
												 };
											 }),
							new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextNo), null));
			showBuyCreditDialog = true;
		}
		return showBuyCreditDialog;
	}
	
	/**
	 * Does nothing once the application is shut down. It picks the in-call or the normal
	 * confirmation text; both Yes buttons run exitYes.
	 */
	public void RequestExit()
	{
		if(!mApplication.isShutdown())
		{
			if(mCommunicationControl.IsACallInProgress())
			{
				ShowAlertDialog(mContext.getResources().getString(R.string.AppUserControl_RequestExitDialogDuringCallTitle), 
								String.format(mContext.getResources().getString(R.string.AppUserControl_RequestExitDialogDuringCallMessage), 
										      mContext.getResources().getString(R.string.hello)),
								new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextYes), exitYes),
								new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextNo), null));
			}
			else
			{
				ShowAlertDialog(mContext.getResources().getString(R.string.AppUserControl_RequestExitDialogTitle), 
								String.format(mContext.getResources().getString(R.string.AppUserControl_RequestExitDialogMessage), 
											  mContext.getResources().getString(R.string.hello)),
								new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextYes), exitYes),
								new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextNo), null));
			}
		}
	}
	
	/**
	 * Prefers the caller id over the account username.
	 */
	private String getDefaultInvitationSender()
	{
		String sender = GetCurrentAccountInfo().sUserName;
		if(GetCallerId() != null)
		{
			sender = GetCallerId();
		}
		return sender;
	}
	
	/**
	 * Returns false only when the SendInvitations permission is refused; that permission needs a
	 * logged-on session and a non-empty caller id. Sending does not report back, so a permitted
	 * call returns true whatever happens afterwards.
	 */
	public boolean SendInvitationSMS(String destination)
	{
		CLock.getInstance().myLock();
		try
		{
			if(IsUserPermittedTo(EPermission.SendInvitations))
			{
				UserAccount.getInstance().SendInvitation(UserAccount.InvitationType.invitationTypeSms, destination, getDefaultInvitationSender());
			}
			else
			{
				return false;
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		
		return true;
	}

	public boolean SendInvitationEMail(String destination)
	{
		CLock.getInstance().myLock();
		try
		{
			if(IsUserPermittedTo(EPermission.SendInvitations))
			{
				UserAccount.getInstance().SendInvitation(UserAccount.InvitationType.invitationTypeEmail, destination, getDefaultInvitationSender());
			}
			else
			{
				return false;
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		
		return true;
	}
	

	/**
	 * Forwarded only when a buy-credit flow exists, and that flow ignores it outside its request
	 * states.
	 */
	public void IUserAccountAllowedInAppProductsResult(int iSystemReference, boolean success, String[] arrProducts, int[] arrAmounts)
	{
		if(currentBuyCreditState != null)
		{
			currentBuyCreditState.AllowedInAppProductsResult(success, arrProducts, arrAmounts);
		}	
	}

	/**
	 * Reads the currency under the global lock, then maps EUR, GBP and USD, ignoring case, to
	 * their symbols. Any other code is returned unchanged.
	 */
	public String GetCurrencySymbol()
	{
		String sCurrencySymbol;
		CLock.getInstance().myLock();
		try
		{
			sCurrencySymbol = UserAccount.getInstance().GetCurrency();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		if(sCurrencySymbol.compareToIgnoreCase("EUR") == 0)
		{
			sCurrencySymbol = "\u20AC";
		}
		if(sCurrencySymbol.compareToIgnoreCase("GBP") == 0)
		{
			sCurrencySymbol = "\u00A3";
		}
		if(sCurrencySymbol.compareToIgnoreCase("USD") == 0)
		{
			sCurrencySymbol = "$";
		}
		return sCurrencySymbol;
	}

	/**
	 * Caches the answer for later flows and wakes the current flow if it is waiting in
	 * ResolvingBillingSupported.
	 */
	public void SetBillingSupportResolved(boolean supported) 
	{
		checkBillingResult.resolved = true;
		checkBillingResult.supported = supported;
		if(currentBuyCreditState != null)
		{
			currentBuyCreditState.BillingSupportedResolved();
		}
	}

	private AppBillingControl.PurchaseResult requestPurchase(InAppProduct product)
	{
		IUserAccount.UserAccountInfo userAccountInfo =  GetCurrentAccountInfo();
		AppBillingControl.PurchaseResult result;
		if(userAccountInfo != null &&
		   userAccountInfo.sUserName != null &&
		   !userAccountInfo.sUserName.contentEquals("") &&
		   GetCurrentUserState() == IUserAccount.UserState.LoggedOn)
		{
			result = mAppBillingControl.request_purchase(product.GetId(), userAccountInfo.sUserName);
		}
		else
		{
			result = new AppBillingControl.PurchaseResult();
			result.success = false;
		}
		
		return result;
	}
	
	public void RequestPurchaseResult(long requestId, boolean success, String reason)
	{
		Log.i("BILLING", String.format("requestId=%d, success=%s, reason=%s", requestId, success ? "true" : "false", reason));
		if(currentBuyCreditState != null)
		{
			currentBuyCreditState.RequestPurchaseResult(requestId, success, reason);
		}
	}

	/**
	 * Null until StartBuyCredit first runs. The billing callbacks are forwarded only to this
	 * instance.
	 */
	private 	BuyCredit 											currentBuyCreditState;

	/**
	 * Cancels the previous flow, including any pending allowed-products request, before replacing
	 * it. After that, callbacks reach only the new flow.
	 */
	public void StartBuyCredit()
	{
		if(currentBuyCreditState != null)
		{
			currentBuyCreditState.Cancel();
		}
		currentBuyCreditState = new BuyCredit();
		currentBuyCreditState.Start();
	}
	
	/**
	 * Null before the first StartBuyCredit call.
	 */
	public BuyCreditRequest GetBuyCredit()
	{
		return (BuyCreditRequest)currentBuyCreditState;
	}

	private void broadcaseBuyCreditUpdate()
	{
		Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.BUY_CREDIT_UPDATE");
		mContext.sendBroadcast(iIntent);
	}


	/**
	 * One attempt to buy credit in-app. From Idle it may wait for the billing support answer, then
	 * requests the allowed product list and moves to SelectProduct. Choosing a product re-requests
	 * the list. InAppBillingNotPossible tells the UI to open the website instead, and each state
	 * change is broadcast as a buy-credit update.
	 */
	private class BuyCredit implements BuyCreditRequest
	{
		private Integer currentInAppRequestReference = null;
		private InAppProduct[] products = null;
		private String reason = null;
		private State state = State.Idle;
		private InAppProduct selectedProduct = null;
		private Long currentPurchaseRequestId = null;
		
		/**
		 * The last state the UI acknowledged. It starts at Idle, so a fresh flow counts as
		 * notified until its state first changes.
		 */
		private State notifiedState = State.Idle;

		public boolean CanBuyInApp() 
		{
			return state == State.SelectProduct;
		}

		/**
		 * Cancels a pending allowed-products request in the two request states, then marks the
		 * flow Cancelled from any state. It sends no broadcast.
		 */
		public void Cancel()
		{
			switch(state)
			{
			case RequestingProductsList:
			case CheckingProductAllowed:
				if(currentInAppRequestReference != null)
				{
					UserAccount.getInstance().CancelGetAllowedInAppProducts(currentInAppRequestReference);
					currentInAppRequestReference = null;
				}
				break;
			}
			state = State.Cancelled;
		}
		
		/**
		 * Acts only from Idle. When in-app billing is not permitted on the platform the flow goes
		 * to InAppBillingNotPossible; when billing support is already known it starts at once;
		 * otherwise it waits for the answer. The resulting state is broadcast.
		 */
		public void Start()
		{
			if(state == State.Idle)
			{
				if(((MobileApplication)mContext).mPermissionControl.isAllowed(PermissionControl.Permission.inapp_billing))
				{
					if(checkBillingResult.resolved)
					{
						start();
					}
					else
					{
						state = State.ResolvingBillingSupported;
					}
				}
				else
				{
					state = State.InAppBillingNotPossible;
				}

				broadcaseBuyCreditUpdate();
			}
		}
		
		/**
		 * Ignored outside the two request states. The reference is cleared because the request is
		 * complete, and a failed reply moves to Error with the products-failed reason.
		 */
		public void AllowedInAppProductsResult(boolean success, String[] productIds, int[] amounts)
		{
			if(state == State.RequestingProductsList ||
			   state == State.CheckingProductAllowed)
			{
				currentInAppRequestReference = null;
				
				if(success)
				{
					if(state == State.RequestingProductsList)
					{
						// Product ids and amounts are index-aligned, so amounts must be at least
						// as long as ids. A null or empty list means nothing can be bought in-app.
						if(productIds != null &&
								productIds.length > 0)
						{
							products = new InAppProduct[productIds.length];
							for(int i = 0; i < productIds.length; ++i)
							{
								products[i] = new Product(productIds[i], amounts[i]);
							}
							state = State.SelectProduct;
						}
						else
						{
							//No products allowed
							state = State.InAppBillingNotPossible;
						}
					}
					else
					if(state == State.CheckingProductAllowed)
					{
						// Scans the returned ids for the id of the chosen product.
						boolean allowed = false;
						if(productIds != null)
						{
							for(String id : productIds)
							{
								if(!allowed)
								{
									if(id.contentEquals(selectedProduct.GetId()))
									{
										allowed = true;
									}
								}
							}
						}
						
						if(allowed)
						{
							setErrorState(mContext.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
						}
						else
						{
							state = State.PurchaseFailed;
							reason = mContext.getResources().getString(R.string.AppUserControl_BuyCreditRequest_ProductNotAllowed);
						}
					}
				}
				else
				{
					setErrorState(mContext.getResources().getString(R.string.AppUserControl_BuyCreditRequest_GetAllowedProductsFailed));
				}
			
				broadcaseBuyCreditUpdate();
			}
		}

		/**
		 * Runs start only if this flow was waiting for the billing support answer, then broadcasts
		 * the outcome.
		 */
		public void BillingSupportedResolved()
		{
			if(state == State.ResolvingBillingSupported)
			{
				start();
				broadcaseBuyCreditUpdate();
			}
		}

		/**
		 * When billing is unsupported the flow goes to InAppBillingNotPossible. Otherwise it asks
		 * for the allowed products, and a failure to start that request moves to Error.
		 */
		private void start()
		{
			if(checkBillingResult.supported)
			{
				int[] iReference = new int[1];
				if(UserAccount.getInstance().GetAllowedInAppProducts(iReference) == 0)
			    {
					currentInAppRequestReference = iReference[0];
					state = State.RequestingProductsList;
			    }
				else
				{
					setErrorState(mContext.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
				}
			}
			else
			{
				state = State.InAppBillingNotPossible;
			}
		}

		private void setErrorState(String reason)
		{
			this.reason = reason;
			state = State.Error;
		}

		public BuyCreditRequest.State GetState() 
		{
			return state;
		}

		public String GetReason()
		{
			return reason;
		}		
		
		public void RequestPurchaseResult(long requestId, boolean success, String reason)
		{
			if(state == State.RequestingPurchase &&
			   currentPurchaseRequestId != null &&
			   currentPurchaseRequestId.longValue() == requestId)
			{
				currentPurchaseRequestId = null;
				if(success)
				{
					state = State.PurchaseOk;
				}
				else
				{
					state = State.PurchaseFailed;
					this.reason = reason;
				}
				broadcaseBuyCreditUpdate();
			}
		}
		
		/**
		 * IsBusy and IsFinished do not cover every state: Idle, SelectProduct and
		 * InAppBillingNotPossible are neither, and in those states the UI is expected to act.
		 */
		public boolean IsBusy()
		{
			return state == State.ResolvingBillingSupported ||
				   state == State.RequestingProductsList ||
				   state == State.CheckingProductAllowed ||
				   state == State.RequestingPurchase;
		}

		public boolean IsFinished()
		{
			return state == State.PurchaseOk ||
				   state == State.PurchaseFailed ||
				   state == State.Error ||
				   state == State.Cancelled;
		}

		public boolean IsCancelled()
		{
			return state == State.Cancelled;
		}

		/**
		 * Acts only in SelectProduct. pos must lie in 0 to length minus 1; for example, three
		 * products accept 0, 1 and 2, and any other value moves to Error with the not-allowed
		 * reason. A valid choice re-requests the allowed list and moves to CheckingProductAllowed.
		 * This method does not broadcast.
		 */
		public void SelectProduct(int pos) 
		{
			if(state == State.SelectProduct)
			{
				if(pos > -1 && pos < products.length)
				{
					selectedProduct = products[pos];
					int[] iReference = new int[1];
					if(UserAccount.getInstance().GetAllowedInAppProducts(iReference) == 0)
				    {
						currentInAppRequestReference = iReference[0];
						state = State.CheckingProductAllowed;
				    }
					else
					{
						setErrorState(mContext.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
					}
				}
				else
				{
					setErrorState(mContext.getResources().getString(R.string.AppUserControl_BuyCreditRequest_ProductNotAllowed));
				}
			}
		}

		/**
		 * True when the state has not changed since SetUserNotified last ran, which lets the UI
		 * show each state once.
		 */
		public boolean WasUserNotified()
		{
			return state == notifiedState;
		}

		public void SetUserNotified()
		{
			notifiedState = state;
		}

		/**
		 * Null in every state except SelectProduct.
		 */
		public InAppProduct[] AllowedProducts()
		{
			return state == State.SelectProduct ? products : null;
		}

		public boolean ShouldSelectInAppProduct()
		{
			return state == State.SelectProduct;
		}

		public boolean ShouldOpenWebsite()
		{
			return state == State.InAppBillingNotPossible;
		}

		private class Product implements InAppProduct
		{
			private String id;
			private int amount;
			
			public Product(String id, int amount)
			{
				this.id = id;
				this.amount = amount;
			}

			public String GetId()
			{
				return id;
			}

			public int GetAmountInCents()
			{
				return amount;
			}
		}
	}

	/**
	 * Passes notification ids from the account layer on to the billing control for confirmation.
	 */
	@Override
	public void IUserAccountNotificationConfirmation(	String[] notificationIds)
	{
    	mAppBillingControl.confirmNotifications(notificationIds);
	}	
	
	/**
	 * Holds a single feedback submission. Starting again while waiting cancels the previous
	 * reference, so only the reply to the newest submission is accepted. changeState sets
	 * notifiedState to null, so WasUserNotified is false after every change until the UI
	 * acknowledges it.
	 */
	private class SubmitFeedback implements SubmitFeedbackRequest
	{
		private UserAccount.EIssueType		eIssueType;
		private String						sUserName;
		private String						sFeedback;
		private int							iLastReference;
		private int							iError;
		private State state = State.Idle;
		private State notifiedState = State.Idle;
	
		private void changeState(SubmitFeedbackRequest.State newState)
		{
			state = newState;
			notifiedState = null;
			broadcaseSubmitFeedbackUpdate();
		}
	
		public void Start(String UserName, UserAccount.EIssueType IssueType, String Feedback)
		{
			sUserName = UserName;
			sFeedback = Feedback;
			eIssueType = IssueType;
			
			// The previous reference is cancelled before the new send replaces it.
			if(state == SubmitFeedbackRequest.State.WaitResponse)
			{
				UserAccount.getInstance().CancelSendFeedback(iLastReference);
			}
		    
		    SendFeedback();
		}
	
		/**
		 * On success the new reference is saved before the state changes, so replies can be
		 * matched against it. When the send cannot start, the state moves straight to Error.
		 */
		private void SendFeedback()
		{
			int[] iReference = new int[1];
			int result = UserAccount.getInstance().SendFeedBack(iReference, sUserName, eIssueType, sFeedback);
			if(result == 0)
			{
				iLastReference = iReference[0];
				changeState(SubmitFeedbackRequest.State.WaitResponse);
			}
			else
			{
				changeState(SubmitFeedbackRequest.State.Error);
			}
		}
		
		/**
		 * Error reply. It is accepted only while waiting and only for the latest reference; it
		 * records the error code and moves to Error.
		 */
		public void ResponseHandler(int iSystemReference, int error)
		{
			if(state == SubmitFeedbackRequest.State.WaitResponse && iLastReference == iSystemReference)
			{
				iError = error;
				changeState(SubmitFeedbackRequest.State.Error);
			}
		}
		
		/**
		 * Success reply, matched the same way, which moves to Submitted.
		 */
		public void ResponseHandler(int iSystemReference)
		{
			if(state == SubmitFeedbackRequest.State.WaitResponse && iLastReference == iSystemReference)
			{
				changeState(SubmitFeedbackRequest.State.Submitted);
			}
		}

		@Override
		public boolean WasUserNotified()
		{
			return state == notifiedState;
		}

		@Override
		public void SetUserNotified()
		{
			notifiedState = state;
		}
		
		private void broadcaseSubmitFeedbackUpdate()
		{
			Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.SUBMIT_FEEDBACK_UPDATE");
			mContext.sendBroadcast(iIntent);
		}
	
		@Override
		public State GetState() 
		{
			return state;
		}
	
		/**
		 * Acts only while waiting: it cancels the reference and returns to Idle with a broadcast.
		 */
		@Override
		public void Cancel()
		{
			if(state == SubmitFeedbackRequest.State.WaitResponse)
			{
				UserAccount.getInstance().CancelSendFeedback(iLastReference);
				changeState(SubmitFeedbackRequest.State.Idle);
			}
		}
	}
	
	@Override
	public void IUserAccountSendFeedbackOk(int iSystemReference)
	{
		mSubmitFeedback.ResponseHandler(iSystemReference);
	}

	public void IUserAccountSendFeedbackError(int iSystemReference, int error)
	{
		mSubmitFeedback.ResponseHandler(iSystemReference, error);
	}


	@Override
	public void SubmitFeedback(String sUserName, UserAccount.EIssueType eIssueType, String sFeedback)
	{
		mSubmitFeedback.Start(sUserName, eIssueType, sFeedback);
	}
	
	public SubmitFeedbackRequest GetFeedback()
	{
		return (SubmitFeedbackRequest)mSubmitFeedback;
	}

	/**
	 * Accepts only the reply to the pending request. It clears the pending marker so the next
	 * GetSIPProviders starts a fresh request, stores the names, and broadcasts the update.
	 */
	@Override
	public void IUserAccountSIPProviderListResult(int iSystemReference, String[] arrNames)
	{
		if(currentSIPProivderReference.intValue() == iSystemReference)
		{
			currentSIPProivderReference = null;
			lastReceivedSIPProviders = arrNames;
			mContext.sendBroadcast(new Intent("com.zaldebex.com.BroadCastId.SIP_PROVIDERS_UPDATE"));
		}
	}

	/**
	 * Returns the last received names at once; before the first reply this is null. If no request
	 * is pending, a new one is started under the global lock, so callers use the current list now
	 * and refresh when the update broadcast arrives.
	 */
	@Override
	public String[] GetSIPProviders()
	{
		Debug.Trace(this, "AppUserControl::GetSIPProviders() entry");
		
		try
		{
			CLock.getInstance().myLock();
			if(currentSIPProivderReference == null)
			{
		    	int[] iReference = new int[1];
		    	if(UserAccount.getInstance().GetSIPProviderList(iReference) == 0)
	    	    {
		    		currentSIPProivderReference = iReference[0];
	    	    }
		  	}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}		
		
		Debug.Trace(this, "AppUserControl::GetSIPProviders() exit: lastReceivedSIPProviders=%s", lastReceivedSIPProviders == null ? "null" : Integer.toString(lastReceivedSIPProviders.length));
		
		return lastReceivedSIPProviders;
	}

	/**
	 * Delegates to the SIP login machine, whose reaction depends on its current state.
	 */
	@Override
	public void SIPUserLogin(String username, String password, String SIPProviderName, String SIPServer, String SIPProxy, int SIPPort)
	{
		mSipLoginStateMachine.SIPUserLogin(username, password, SIPProviderName, SIPServer, SIPProxy, SIPPort);
	}
	
	public void SipUserLogoff()
	{
		mSipLoginStateMachine.SIPUserLogoff();
	}

	public UserInterfaceState getUIState()
	{
		return mSipLoginStateMachine;
	}

	public IConfigurationStorage.ApplicationType GetApplicationType()
	{
		return applicationType;
	}
	
	/**
	 * Base for SMS, phone-call and code validation requests. requestReference is set once the
	 * account layer accepts the request, and results are matched against it. finish records the
	 * outcome and notifies the listener only when updateListener is true. onResult passes true,
	 * while cancelling or failing to start passes false, so those cases notify nobody.
	 */
	public abstract class AppVerificationRequest implements VerificationRequest
	{
		protected String phoneNumber;
		protected Integer requestReference = null;
		/**
		 * These defaults mean nothing until finished is true; the two-argument finish replaces the
		 * code with rcUnknown.
		 */
		protected ResultCode resultCode = ResultCode.rcSuccess;
		protected boolean success = false; 
		protected boolean	finished = false;
		protected VerificationRequestListener listener;
		
		public AppVerificationRequest(VerificationRequestListener listener)
		{
			this.listener = listener;
		}
		
		public abstract void cancel();

		public boolean isFinished()
		{
			return finished;
		}

		public boolean isSuccess()
		{
			return success;
		}

		public ResultCode getResultCode()
		{
			return resultCode;
		}
		
		public String getPhoneNumber()
		{
			return phoneNumber;
		}
		
		public void onResult(boolean success, ResultCode resultCode)
		{
			finish(true, success, resultCode);
		}
		
		public Integer getReference()
		{
			return requestReference;
		}
		
		protected void finish(boolean updateListener, boolean success)
		{
			finish(updateListener, success, ResultCode.rcUnknown);
		}

		protected void finish(boolean updateListener, boolean success, ResultCode resultCode)
		{
			this.success = success;
			this.resultCode = resultCode;
			finished = true;
			if(updateListener)
			{
				if(listener != null)
				{
					listener.OnFinished(this);
				}
			}
		}

	}
	
	/**
	 * The verification SMS and the server's parse expression can arrive in either order. Text that
	 * arrives first is held in smsText until onResult supplies the expression. Text that arrives
	 * after a successful result is parsed at once, and text after a failed result is dropped.
	 */
	private class SmsRequest extends AppVerificationRequest
	{
		private	String parseExpression = null;
		private String smsText = null;
		
		public SmsRequest(VerificationRequestListener listener)
		{
			super(listener);
		}

		public void Start(String phoneNumber)
		{
			this.phoneNumber = phoneNumber;
			int[] iSystemReference = new int[1];
			if(UserAccount.getInstance().startSmsVerificationRequest(iSystemReference, phoneNumber) == 0)
		    {
				requestReference = iSystemReference[0];
		    }
			else
			{
				finish(false, false, ResultCode.rcSystemError);
			}
		}
		
		/**
		 * The code is capture group 1 of the first match. For example, the expression code (\d+)
		 * on the text your code 1234 yields 1234. A bad pattern, or a pattern without group 1,
		 * throws; the exception is caught and logged and no code is used. A found code starts a
		 * validate request, which replaces any earlier one.
		 */
		private void parseSmsText(String txt)
		{
			if(parseExpression != null)
			{
				String textCode = null;
				try
				{
					Pattern p = Pattern.compile(parseExpression);
					Matcher m = p.matcher(txt);
		
					try
					{
						if (m.find())
						{
							textCode = m.group(1);
						}
					}
					catch(IllegalStateException e)
					{
						Log.e("Pattern matcher", e.toString());
					}
				}
				catch(Throwable e)
				{
					Log.e("parseSmsText", e.toString());
				}
					
				if(textCode != null)
				{
					startValidateRequest(phoneNumber, textCode, verificationRequestListenerBroadcaster);
				}
			}
		}

		public void onSmsReceived(String text)
		{
			if(text != null)
			{
				if(isFinished())
				{
					if(isSuccess())
					{
						parseSmsText(text);
					}
				}
				else
				{
					smsText = text;
				}
			}
		}
		
		/**
		 * Parsing runs before super.onResult marks the request finished, so the validate request
		 * starts before this request's listener fires. The failure path passes a null expression,
		 * so parsing is skipped.
		 */
		public void onResult(boolean success, ResultCode resultCode, String parseExpression)
		{
			this.parseExpression = parseExpression;

			if(smsText != null)
			{
				parseSmsText(smsText); 
			}

			super.onResult(success, resultCode);
		}
		
		/**
		 * Cancels in the account layer only if the request had started, then finishes without
		 * notifying the listener.
		 */
		public void cancel()
		{
			if(requestReference != null)
			{
				UserAccount.getInstance().cancelSmsVerificationRequest(requestReference);
			}
			finish(false, false);
		}

		public Type getType()
		{
			return Type.Text;
		}
	}
	
	/**
	 * Phone-call verification with the same life cycle as SmsRequest, but with no text to parse.
	 */
	private class NarratorRequest extends AppVerificationRequest 
	{
		public NarratorRequest(VerificationRequestListener listener)
		{
			super(listener);
		}
		
		public void Start(String phoneNumber)
		{
			this.phoneNumber = phoneNumber;
			int[] iSystemReference = new int[1];
			if(UserAccount.getInstance().startNarratorVerificationRequest(iSystemReference, phoneNumber) == 0)
			{
				requestReference = iSystemReference[0];
			}
			else
			{
				finish(false, false, ResultCode.rcSystemError);
			}
		}
		
		public void cancel()
		{
			if(requestReference != null)
			{
				UserAccount.getInstance().cancelNarratorVerificationRequest(requestReference);
			}
			finish(false, false);
		}

		public Type getType()
		{
			return Type.PhoneCall;
		}
}

	/**
	 * Sends a phone number together with the code the user entered or the one parsed from the SMS.
	 */
	private class ValidateRequest extends AppVerificationRequest
	{
		public ValidateRequest(VerificationRequestListener listener)
		{
			super(listener);
		}
		
		public void Start(String phoneNumber, String code)
		{
			this.phoneNumber = phoneNumber;
			int[] iSystemReference = new int[1];
			if(UserAccount.getInstance().startValidateVerificationRequest(iSystemReference, phoneNumber, code) == 0)
			{
				requestReference = iSystemReference[0];
			}
			else
			{
				finish(false, false, ResultCode.rcSystemError);
			}
		}
		
		public void cancel()
		{
			if(requestReference != null)
			{
				UserAccount.getInstance().cancelValidateVerificationRequest(requestReference);
			}
			finish(false, false);
		}

		public Type getType()
		{
			return Type.Validate;
		}
	}
	
	
	/**
	 * Static, so it reaches its AppUserControl only through the reference it is given. It folds
	 * account-layer user states and the user's login and logoff into six states and computes what
	 * the login screen shows. A userLogon in loggedOffBusy and a userLogoff in loggedOnBusy are
	 * cached and replayed after the next final state. Every event ends with calculateNewUIState
	 * and a UI-state broadcast.
	 */
	public static class SipLoginStateMachine implements UserInterfaceState
	{
		/**
		 * Snapshot read by the UI through the getters. Port 5060 is the standard SIP port and
		 * serves as the default.
		 */
		private class UIDrawState
		{
			public boolean mAllowdToRedraw = true;
			public UIState mUIState = UIState.LoginScreen;
			public String mNotificationBar = "";
			public String mBlockingNotification = "";
			public boolean mEnableLoginButton = true;
			public String mUsername = "";
			public String mPassword = "";
			public String mProvider = "";
			public String mSipServer = "";
			public String mProxy = "";
			public int mPort = 5060;
		}
		UIDrawState mUIDrawState = new UIDrawState();
		
		private enum State
		{
			loggedOff,
			loggedOffBusy,
			loggingOn,
			loggedOn,
			loggedOnBusy,
			loggingOff
		}
		
		public enum Event
		{
			vccbFinalStateTransitionLoggedOn,
			vccbFinalStateTransitionLoggedOff,
			vccbFinalStateTransitionLogonFailed,
			vccbFinalStateTransitionNoInternet,
			vccbNonFinalStateTransition,
			userLogon,
			userLogoff
		}
		private State mState = State.loggedOff;
		private Context mContext;
		private SIPLogin mSipLoginDetails = null;
		private CachedEvent mCachedEvent = null;
		private AppUserControl mAppUserControl;
		
		/**
		 * Holds one deferred user event; caching another replaces it.
		 */
		class CachedEvent
		{
			private Event mEvent;
			CachedEvent(Event event)
			{
				mEvent = event;
			}
			
			Event getEvent()
			{
				return mEvent;
			}
		}
		
		SipLoginStateMachine(Context context, AppUserControl appUserControl)
		{
			mContext = context;
			mAppUserControl = appUserControl;
		}

		/**
		 * Read-and-clear: it returns true once, and the handlers set the flag again on transitions
		 * that need a full redraw.
		 */
		public boolean allowedToRedraw()
		{
			boolean bResult = mUIDrawState.mAllowdToRedraw;
			mUIDrawState.mAllowdToRedraw = false;
			return bResult;
		}   
		
		public int getPort()
		{
			return mUIDrawState.mPort;
		}
		
		public UIState getUIState()
		{
			return mUIDrawState.mUIState;
		}

		public String getNotificationBar()
		{
			return mUIDrawState.mNotificationBar;
		}
		
		/**
		 * Read-and-clear, so each blocking message is shown once. An empty string means there is
		 * none.
		 */
		public String getBlockingNotification()
		{
			String result = mUIDrawState.mBlockingNotification;
			mUIDrawState.mBlockingNotification = "";
			return result;
		}
		
		public boolean isLoginButtonEnabled()
		{
			return mUIDrawState.mEnableLoginButton;
		}
		
		public String getUsername()
		{
			return mUIDrawState.mUsername;
		}

		public String getPassword()
		{
			return mUIDrawState.mPassword;
		}

		public String getProvider()
		{
			return mUIDrawState.mProvider;
		}

		public String getSipServer()
		{
			return mUIDrawState.mSipServer;
		}

		public String getProxy()
		{
			return mUIDrawState.mProxy;
		}

		/**
		 * LoggedOn, LoggedOff, LoggedOnFailed and NoInternet become final events; the six
		 * transient states listed become the non-final event. A state not listed produces no
		 * event.
		 */
		void vccbUserStateChanged()
		{
			Debug.Trace(this, "SipLoginStateMachine::vccbUserStateChanged() VCCB->UserState{%s}", mAppUserControl.GetCurrentUserState().toString());
			switch(mAppUserControl.GetCurrentUserState())
			{
			case LoggedOn:
				stateMachine(Event.vccbFinalStateTransitionLoggedOn);
				break;
			case LoggedOff:
				stateMachine(Event.vccbFinalStateTransitionLoggedOff);
				break;
			case LoggedOnFailed:
				stateMachine(Event.vccbFinalStateTransitionLogonFailed);
				break;
			case NoInternet:
				stateMachine(Event.vccbFinalStateTransitionNoInternet);
				break;
			case StartCalibrating:
			case ReadyCalibrating:
			case LogonRequest:
			case LoggingOn:
			case Connecting:
			case Disconnected:
				stateMachine(Event.vccbNonFinalStateTransition);
				break;
			}
		}
		
		/**
		 * Broadcasts even when the state does not change. stateMachine broadcasts again after
		 * recalculating the UI, so receivers can get several intents for one event.
		 */
		void setState(State state)
		{
			Debug.Trace(this, "SipLoginStateMachine::setState() statetransition from state{%s} to state{%s}", mState.toString(), state.toString());
			mState = state;
			Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.UI_STATE");
			mContext.sendBroadcast(iIntent);
		}
		
		/**
		 * A replayed cached event calls back into this method, so calculateNewUIState runs for
		 * both the inner and the outer call.
		 */
		void stateMachine(Event event)
		{
			Debug.Trace(this, "SipLoginStateMachine::stateMachine() Received event{%s} in state{%s}", event.toString(), mState.toString());
			
			switch(mState)
			{
			case loggedOff:
				handleStateLoggedOff(event);
				break;
			case loggedOffBusy:
				handleStateLoggedOffBusy(event);
				break;
			case loggingOn:
				handleStateLoggingOn(event);
				break;
			case loggedOn:
				handleStateLoggedOn(event);
				break;
			case loggedOnBusy:
				handleStateLoggedOnBusy(event);
				break;
			case loggingOff:
				handleStateLoggingOff(event);
				break;
			}

			calculateNewUIState();
		}

		/**
		 * The login button is disabled first and re-enabled by every case except LoggedOn and a
		 * userLogon the account layer accepts, so it stays off while a logon is in progress.
		 */
		void handleStateLoggedOff(Event event)
		{
			mUIDrawState.mEnableLoginButton = false;
			
			switch(event)
			{
			case vccbFinalStateTransitionLoggedOn:
				setState(State.loggedOn);
				break;
			case vccbFinalStateTransitionLoggedOff:
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				break;
			case vccbFinalStateTransitionLogonFailed:
				mUIDrawState.mEnableLoginButton = true;
				mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
				setState(State.loggedOff);
				break;
			case vccbFinalStateTransitionNoInternet:
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				break;
			case vccbNonFinalStateTransition:
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOffBusy);
				break;
			case userLogon:
				// Five spaces stand for a stored password that was not re-entered
				if(mSipLoginDetails.mSIPUserLoginPassword.compareTo("     ") == 0)
				{
					// Stored-password path: only a login by username is started, reusing the
					// credentials already saved.
					setState(State.loggingOn);
					int result = UserAccount.getInstance().StartLogin(mSipLoginDetails.mSIPUserLoginUsername);
					if(result != 0)
					{
						mUIDrawState.mEnableLoginButton = true;
						setState(State.loggedOff);
						mUIDrawState.mBlockingNotification = "Invalid account settings";
					}
				}
				else
				{
					// New credentials path. A null registrar becomes empty, and an empty proxy
					// falls back to the registrar, so a server S with no proxy uses S for both.
					// The same port is passed for proxy and registrar.
					setState(State.loggingOn);
					String registrar;
					if(mSipLoginDetails.mSIPUserLoginServer == null)
					{
						registrar = "";
					}
					else
					{
						registrar = mSipLoginDetails.mSIPUserLoginServer;
					}
					String proxy;
					if(mSipLoginDetails.mSIPUserLoginProxy == null ||
					   mSipLoginDetails.mSIPUserLoginProxy.contentEquals(""))
					{
						proxy = registrar;
					}
					else
					{
						proxy = mSipLoginDetails.mSIPUserLoginProxy; 
					}
					int result = UserAccount.getInstance().SetSIPUserAccount(mSipLoginDetails.mSIPUserLoginUsername == null ? "" : mSipLoginDetails.mSIPUserLoginUsername,
																			 mSipLoginDetails.mSIPUserLoginPassword == null ? "" : mSipLoginDetails.mSIPUserLoginPassword,
							                                                 mSipLoginDetails.mSIPUserLoginProvidername == null ? "" : mSipLoginDetails.mSIPUserLoginProvidername,
							                                                 proxy,
							                                                 mSipLoginDetails.mSIPUserLoginPort,
							                                                 registrar, 
							                                                 mSipLoginDetails.mSIPUserLoginPort);
					// Any non-zero result returns to loggedOff with the button enabled and a
					// blocking message. The message is set after setState, but the UI snapshot is
					// rebuilt at the end of stateMachine.
					if(result != 0)
					{
						mUIDrawState.mEnableLoginButton = true;
						setState(State.loggedOff);
						mUIDrawState.mBlockingNotification = "Invalid account settings";
					}
				}
				break;
			case userLogoff:
				mUIDrawState.mEnableLoginButton = true;
				UserAccount.getInstance().LogOff();
				setState(State.loggedOff);
				break;
			}
		}

		/**
		 * The account layer is in a transient state while the user is logged off. A userLogon is
		 * cached and replayed once a final state arrives, after setState, so it is handled by the
		 * new state. For example, a replay in loggedOff starts the login, while a replay in
		 * loggedOn is ignored because loggedOn has no userLogon case.
		 */
		void handleStateLoggedOffBusy(Event event)
		{
			mUIDrawState.mEnableLoginButton = false;
			
			switch(event)
			{
			case vccbFinalStateTransitionLoggedOn:
				setState(State.loggedOn);
				if(mCachedEvent != null)
				{
					stateMachine(mCachedEvent.getEvent());
					mCachedEvent = null;
				}
				break;
			case vccbFinalStateTransitionLoggedOff:
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				if(mCachedEvent != null)
				{
					stateMachine(mCachedEvent.getEvent());
					mCachedEvent = null;
				}
				break;
			case vccbFinalStateTransitionLogonFailed:
				mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				if(mCachedEvent != null)
				{
					stateMachine(mCachedEvent.getEvent());
					mCachedEvent = null;
				}
				break;
			case vccbFinalStateTransitionNoInternet:
				mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				if(mCachedEvent != null)
				{
					stateMachine(mCachedEvent.getEvent());
					mCachedEvent = null;
				}
				break;
			case vccbNonFinalStateTransition:
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOffBusy);
				break;
			case userLogon:
				mCachedEvent = new CachedEvent(event);
				mUIDrawState.mEnableLoginButton = false;
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOffBusy);
				break;
			}
		}

		/**
		 * Waiting for the result of a login the user asked for. Transient states keep it here, and
		 * the four final states settle it, with a blocking message for a refused login or no
		 * connection.
		 */
		void handleStateLoggingOn(Event event)
		{
			mUIDrawState.mEnableLoginButton = false;
			
			switch(event)
			{
			case vccbFinalStateTransitionLoggedOn:
				setState(State.loggedOn);
				break;
			case vccbFinalStateTransitionLoggedOff:
				mUIDrawState.mAllowdToRedraw = true;
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				break;
			case vccbFinalStateTransitionLogonFailed:
				mUIDrawState.mAllowdToRedraw = true;
				mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				break;
			case vccbFinalStateTransitionNoInternet:
				mUIDrawState.mAllowdToRedraw = true;
				mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				break;
			case vccbNonFinalStateTransition:
				setState(State.loggingOn);
				break;
			}
		}

		/**
		 * userLogoff changes to loggingOff before calling LogOff, so state changes reported during
		 * the logoff are handled in loggingOff. A transient state moves to loggedOnBusy.
		 */
		void handleStateLoggedOn(Event event)
		{
			mUIDrawState.mEnableLoginButton = false;

			switch(event)
			{
			case vccbFinalStateTransitionLoggedOn:
				setState(State.loggedOn);
				break;
			case vccbFinalStateTransitionLoggedOff:
				mUIDrawState.mAllowdToRedraw = true;
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				break;
			case vccbFinalStateTransitionLogonFailed:
				mUIDrawState.mAllowdToRedraw = true;
				mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				break;
			case vccbFinalStateTransitionNoInternet:
				mUIDrawState.mAllowdToRedraw = true;
				mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				break;
			case vccbNonFinalStateTransition:
				setState(State.loggedOnBusy);
				break;
			case userLogoff:
				setState(State.loggingOff);
				UserAccount.getInstance().LogOff();
				break;
			}
		}

		/**
		 * A userLogoff is cached and replayed after the next final state. For example, a replay
		 * after LoggedOn performs the logoff from loggedOn, and a replay after LoggedOff calls
		 * LogOff again and stays in loggedOff.
		 */
		void handleStateLoggedOnBusy(Event event)
		{
			mUIDrawState.mEnableLoginButton = false;
			
			switch(event)
			{
			case vccbFinalStateTransitionLoggedOn:
				setState(State.loggedOn);
				if(mCachedEvent != null)
				{
					stateMachine(mCachedEvent.getEvent());
					mCachedEvent = null;
				}
				break;
			case vccbFinalStateTransitionLoggedOff:
				mUIDrawState.mAllowdToRedraw = true;
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				if(mCachedEvent != null)
				{
					stateMachine(mCachedEvent.getEvent());
					mCachedEvent = null;
				}
				break;
			case vccbFinalStateTransitionLogonFailed:
				mUIDrawState.mAllowdToRedraw = true;
				mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				if(mCachedEvent != null)
				{
					stateMachine(mCachedEvent.getEvent());
					mCachedEvent = null;
				}
				break;
			case vccbFinalStateTransitionNoInternet:
				mUIDrawState.mAllowdToRedraw = true;
				mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				if(mCachedEvent != null)
				{
					stateMachine(mCachedEvent.getEvent());
					mCachedEvent = null;
				}
				break;
			case vccbNonFinalStateTransition:
				setState(State.loggedOnBusy);
				break;
			case userLogoff:
				mCachedEvent = new CachedEvent(event);
				setState(State.loggedOnBusy);
				break;
			}
		}

		/**
		 * User events are ignored here; only account-layer states move the machine out of
		 * loggingOff.
		 */
		void handleStateLoggingOff(Event event)
		{
			mUIDrawState.mEnableLoginButton = false;
			
			switch(event)
			{
			case vccbFinalStateTransitionLoggedOn:
				setState(State.loggedOn);
				break;
			case vccbFinalStateTransitionLoggedOff:
				mUIDrawState.mAllowdToRedraw = true;
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				break;
			case vccbFinalStateTransitionLogonFailed:
				mUIDrawState.mAllowdToRedraw = true;
				mUIDrawState.mBlockingNotification = "The given username or password was incorrect";
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				break;
			case vccbFinalStateTransitionNoInternet:
				mUIDrawState.mAllowdToRedraw = true;
				mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access";
				mUIDrawState.mEnableLoginButton = true;
				setState(State.loggedOff);
				break;
			case vccbNonFinalStateTransition:
				mUIDrawState.mAllowdToRedraw = true;
				setState(State.loggingOff);
				break;
			}
		}
		/**
		 * Details of the latest SIPUserLogin call. A replayed cached logon uses whatever was
		 * stored last.
		 */
		private class SIPLogin
		{
			public String mSIPUserLoginUsername;
			public String mSIPUserLoginPassword;
			public String mSIPUserLoginProvidername;
			public String mSIPUserLoginServer;
			public String mSIPUserLoginProxy;
			public int mSIPUserLoginPort;
			
			SIPLogin(String username, String password, String SIPProviderName, String SIPServer, String SIPProxy, int SIPPort)
			{ 
				mSIPUserLoginUsername = username;
				mSIPUserLoginPassword = password;
				mSIPUserLoginProvidername = SIPProviderName;
				mSIPUserLoginServer = SIPServer;
				mSIPUserLoginProxy = SIPProxy;
				mSIPUserLoginPort = SIPPort;
			}
		}
		
		/**
		 * Rebuilds the UI snapshot from the saved SIP account each time. A stored password is
		 * shown as five spaces, the mask the logon path recognises, and an empty one stays empty.
		 * A proxy equal to the registrar, ignoring case, is shown empty, matching the logon rule
		 * that an empty proxy means the registrar. Port -1 is shown as 5060.
		 */
		private void calculateNewUIState()
		{
			IUserAccount.UserAccountInfo uai = new IUserAccount.UserAccountInfo();
			UserAccount.getInstance().GetSIPUserAccount(uai);
			mUIDrawState.mNotificationBar = "";
			final String userName = uai.sUserName == null ? "" : uai.sUserName;
			final String password = uai.sPassword == null ? "" : (uai.sPassword.compareTo("") == 0 ? "" : "     ");
			final String provider = uai.SIPProviderName == null ? "" : uai.SIPProviderName;
			final String sipServer= uai.RegistrarHost == null ? "" : uai.RegistrarHost;
			String proxy = uai.ProxyHost == null ? "" : uai.ProxyHost;
			if(sipServer.compareToIgnoreCase(proxy) == 0)
			{
				proxy = "";
			}
			int port = uai.ProxyPort == -1 ? 5060 : uai.ProxyPort;
			
			
			// States that show the login screen refill the form fields. Busy states add the
			// user-friendly text of the current user state to the notification bar. loggedOn only
			// switches to the full app.
			switch(mState)
			{
			case loggedOff:
				mUIDrawState.mUsername = userName;
				mUIDrawState.mPassword = password;
				mUIDrawState.mProvider = provider;
				mUIDrawState.mSipServer = sipServer;
				mUIDrawState.mProxy = proxy;
				mUIDrawState.mPort = port;
				mUIDrawState.mUIState = UIState.LoginScreen;
				break;
			case loggedOffBusy:
				mUIDrawState.mUsername = userName;
				mUIDrawState.mPassword = password;
				mUIDrawState.mProvider = provider;
				mUIDrawState.mSipServer = sipServer;
				mUIDrawState.mProxy = proxy;
				mUIDrawState.mPort = port;
				mUIDrawState.mUIState = UIState.LoginScreen;
				mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
				break;
			case loggingOn:
				mUIDrawState.mUsername = userName;
				mUIDrawState.mPassword = password;
				mUIDrawState.mProvider = provider;
				mUIDrawState.mSipServer = sipServer;
				mUIDrawState.mProxy = proxy;
				mUIDrawState.mPort = port;
				mUIDrawState.mUIState = UIState.LoginScreen;
				mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
				break;
			case loggedOn:
				mUIDrawState.mUIState = UIState.FullApp;
				break;
			case loggedOnBusy:
				mUIDrawState.mUIState = UIState.NotifyingInFullApp;
				mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
				break;
			case loggingOff:
				mUIDrawState.mUsername = userName;
				mUIDrawState.mPassword = password;
				mUIDrawState.mProvider = provider;
				mUIDrawState.mSipServer = sipServer;
				mUIDrawState.mProxy = proxy;
				mUIDrawState.mPort = port;
				mUIDrawState.mUIState = UIState.LoginScreen;
				mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
				break;
			}

			Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.UI_STATE");
			mContext.sendBroadcast(iIntent);
		}
		
		/**
		 * Stores the details before raising userLogon, even in states that ignore that event:
		 * loggingOn, loggedOn, loggedOnBusy and loggingOff. In loggedOffBusy the event is cached
		 * instead.
		 */
		private void SIPUserLogin(String username, String password, String SIPProviderName, String SIPServer, String SIPProxy, int SIPPort)
		{
			EventDbs.instance.Add(EventDbs.EventType.User, "New account: " + username);
			Debug.Trace("SIPUserLogin - username=%s, SIPProviderName=%s, SIPServer=%s, SIPProxy=%s, SIPPort=%d", username, SIPProviderName, SIPServer, SIPProxy, SIPPort); 
			mSipLoginDetails = new SIPLogin(username, password, SIPProviderName, SIPServer, SIPProxy, SIPPort);
			stateMachine(Event.userLogon);
		}

		private void SIPUserLogoff()
		{
			stateMachine(Event.userLogoff);
		}
	}

	/**
	 * A banner in one of three modes: none, web content or third party. Each mode change clears
	 * the earlier data and broadcasts an update.
	 */
	private class AppBanner implements Banner
	{
		@Override
		public Type getType()
		{
			return type;
		}

		@Override
		public boolean isVisible()
		{
			return type != Type.None;
		}

		@Override
		public WebClientData getWebClientData()
		{
			return webClientData;
		}

		@Override
		public String getThirdPartyExtraValue(String name)
		{
			return namedValues != null ? namedValues.get(name) : null;
		}

		private class AppWebClientData implements WebClientData
		{
			private String baseUrl;
			private String webContentData;

			public AppWebClientData(String baseUrl, String webContentData)
			{
				this.baseUrl = baseUrl;
				this.webContentData = webContentData;
			}

			@Override
			public String getBaseUrl()
			{
				return baseUrl;
			}

			@Override
			public String getWebContent()
			{
				return webContentData;
			}
		}

		private Type			type		= Type.None;
		private AppWebClientData	webClientData	= null;
		private HashMap<String, String>	namedValues	= new HashMap<String, String>();

		public void hide()
		{
			type = Type.None;
			webClientData = null;
			namedValues.clear();
			sendNotification();
		}

		public void showContent(String baseUrl, String webContentData)
		{
			type = Type.WebClient;
			webClientData = new AppWebClientData(baseUrl, webContentData);
			namedValues.clear();
			sendNotification();
		}

		/**
		 * Names and values are index-aligned, so values must be at least as long as names. A
		 * repeated name keeps its last value.
		 */
		public void thirdParty(String[] names, String[] values)
		{
			type = Type.ThirdParty;
			webClientData = null;
			namedValues.clear();
			int i = 0;
			for(String name : names)
			{
				namedValues.put(name,values[i]);
				++i;
			}
			sendNotification();
		}

		private void sendNotification()
		{
			mContext.sendBroadcast(new Intent("com.zaldebex.com.BANNER_CONTROL_UPDATE"));
		}

	}

	/**
	 * Returns the live banner only while the banner permission is on, so a disabled banner always
	 * reads as hidden.
	 */
	public Banner getCurrentBanner()
	{
		return mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.show_Banner) ? appBanner : appBannerDummyHidden;
	}
	
	public void IUserAccountBannerHide()
	{
		appBanner.hide();
	}
	
	public void IUserAccountBannerShowContent(String baseUrl, String webContentData)
	{
		appBanner.showContent(baseUrl, webContentData);
	}
	
	public void IUserAccountBannerThirdParty(String[] names, String[] values)
	{
		appBanner.thirdParty(names, values);
	}

	public String getAdMobPublisherId()
	{
		return mContext.getResources().getString(R.string.AdMobPublisherId);
	}
	
	/**
	 * Reports that no location is available.
	 */
	public boolean IUserAccountGetLocation(int iSystemReference, IUserAccount.LocationResult result)
	{
		return false;
	}
	
	public void IUserAccountCancelGetLocation(int iSystemReference)
	{
	}
	
	/**
	 * Decides whether the user may do an action. Each permission maps to a check built on the
	 * current user state, the user's pending login or logout intent, and feature switches. The
	 * Permission objects are built once: Allowed carries no Denial, the others carry reason and
	 * suggestion texts, and two of them also carry an action text.
	 */
	private class AppUserStateMachine
	{
		private class Permission
		{
			Denial Denial;
			public Permission(Denial denial)
			{
				Denial = denial;
			}
			public Permission()
			{
				Denial = null;
			}			
			public Permission(String appAction, String reason, String suggestion)
			{
				Denial = new Denial(appAction, reason, suggestion);
			}

			/**
			 * A permission allows the action exactly when it carries no Denial, so callers never
			 * inspect the Denial of Allowed.
			 */
			public boolean IsAllowed()
			{
				return Denial == null;
			}
		};
		
		private final 		Permission				Allowed;
		private final 		Permission				Undefined;
		private final 		Permission				ShouldProvideCredentials;
		private final 		Permission				ShouldLogin;
		private final 		Permission				ShouldLogout;
		private final 		Permission				NotYetLoggedout;
		private final 		Permission				TemporarlyNotAuthorised;
		private final 		Permission				NoInternet;
		private final 		Permission				NoPhoneCountry;
		private final 		Permission				NoMobileNetwork;
		private final 		Permission				Roaming;
		private final 		Permission				NotAllowed;
		private final 		Permission				NoCallerId;
		private final 		Permission				NoValidOperator;
		/**
		 * Account captured when the state reaches LoggedOn, and cleared when a login fails.
		 */
		private 	  		IUserAccount.UserAccountInfo	mValidatedAccount = null;
		/**
		 * While true, the session permission reports ShouldLogin whatever the user state is. A
		 * login request, LoggedOn, or Connecting with stored credentials clears it.
		 */
		private 	  		boolean 				mWantsLogout = false;
		private 	  		boolean 				mWantsLogin = false;
		
		private final String DescriptionBuyCredit;
		private final String DescriptionCallBack;
		private final String DescriptionCallVoip;
		private final String DescriptionCreateUser;
		private final String DescriptionForgotPassword;
		private final String DescriptionLocalAccess;
		private final String DescriptionLogIn;
		private final String DescriptionLogOut;
		private final String DescriptionManangeCallerId;
		private final String DescriptionSendMessage;
		private final String DescriptionViewVOIPContacts;
		private final String DescriptionInvitation;

		private Context mContext;
	
		public AppUserStateMachine(Context context)
		{
			mContext = context;
			Allowed = new Permission();
			Undefined = new Permission(null, 
									   mContext.getResources().getString(R.string.AppUserControl_PermissionUndefinedReason),
									   mContext.getResources().getString(R.string.AppUserControl_PermissionUndefinedSuggestion));
			ShouldProvideCredentials = new Permission(null, 
													  mContext.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsReason),
													  mContext.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsSuggestion));
			ShouldLogin = new Permission(null, 
										 mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLoginReason),
										 mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLoginSuggestion));
			ShouldLogout = new Permission(null, 
					  					 mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutReason),
					  					 mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutSuggestion));
			NotYetLoggedout = new Permission(mContext.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutAction),
											 mContext.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutReason),
											 mContext.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutSuggestion));
			TemporarlyNotAuthorised = new Permission(mContext.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedAction),
													 mContext.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason),
													 mContext.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedSuggestion));
			NoInternet = new Permission(null, 
										mContext.getResources().getString(R.string.AppUserControl_PermissionNoInternetReason),
										mContext.getResources().getString(R.string.AppUserControl_PermissionNoInternetSuggestion));
			NoPhoneCountry = new Permission(null, 
											mContext.getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason),
											null);
			NoMobileNetwork = new Permission(null, 
											 mContext.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason),
											 null);
			Roaming = new Permission(null,
									 mContext.getResources().getString(R.string.AppUserControl_PermissionRoamingReason),
									 null);
			NotAllowed = new Permission(null,
										mContext.getResources().getString(R.string.AppUserControl_PermissionNotAllowedReason),
										null);
			NoCallerId = new Permission(null,
										mContext.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdReason),
										mContext.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdSuggestion));
			NoValidOperator = new Permission(null,
										 mContext.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason),
										 null);
			
			DescriptionBuyCredit = mContext.getResources().getString(R.string.AppUserControl_DescriptionBuyCredit);
			DescriptionCallBack = mContext.getResources().getString(R.string.AppUserControl_DescriptionCallBack);
			DescriptionCallVoip = mContext.getResources().getString(R.string.AppUserControl_DescriptionCallVoip);					
			DescriptionCreateUser = mContext.getResources().getString(R.string.AppUserControl_DescriptionCreateUser);
			DescriptionForgotPassword = mContext.getResources().getString(R.string.AppUserControl_DescriptionForgotPassword);
			DescriptionLocalAccess = mContext.getResources().getString(R.string.AppUserControl_DescriptionLocalAccess);
			DescriptionLogIn = mContext.getResources().getString(R.string.AppUserControl_DescriptionLogIn);					
			DescriptionLogOut = mContext.getResources().getString(R.string.AppUserControl_DescriptionLogOut);					
			DescriptionManangeCallerId = mContext.getResources().getString(R.string.AppUserControl_DescriptionManangeCallerId);					
			DescriptionSendMessage = mContext.getResources().getString(R.string.AppUserControl_DescriptionSendMessage);				
			DescriptionViewVOIPContacts = mContext.getResources().getString(R.string.AppUserControl_DescriptionViewVOIPContacts);		
			DescriptionInvitation = mContext.getResources().getString(R.string.AppUserControl_DescriptionInvitation);		
		}

		/**
		 * LoggedOn clears a pending logout and records the account. LoggedOnFailed drops the login
		 * intent. Connecting with stored credentials is treated as a login under way.
		 */
		public void onUserStateChanged(IUserAccount.UserState userState)
		{
			if(userState == IUserAccount.UserState.LoggedOn)
			{
				mWantsLogout = false;
				mValidatedAccount = GetCurrentAccountInfo();
			}
			else
			if(userState == IUserAccount.UserState.LoggedOnFailed)
			 {
				 mWantsLogin = false;
				 mValidatedAccount = null;
			}
			else
			if(userState == IUserAccount.UserState.Connecting && hasCredentials())
			{
				mWantsLogout = false;
				mWantsLogin = true;
			}
		}
		
		public void onLogOutRequested()
		{
			mWantsLogout = true;
			mWantsLogin = false;
		}

		public void onLogInRequested()
		{
			mWantsLogout = false;
			mWantsLogin = true;
		}

		/**
		 * A permission without its own description uses its enum name; ForgotUsername, for
		 * example, is shown by name.
		 */
		public String getDescription(EPermission permissionId)
		{
			String s;
			
			switch(permissionId)
			{
			case BuyCredit:					s = DescriptionBuyCredit; break;
			case CallBack:					s = DescriptionCallBack; break;
			case CallVoip:					s = DescriptionCallVoip; break;
			case CreateUser:				s = DescriptionCreateUser; break;
			case ForgotPassword:			s = DescriptionForgotPassword; break;
			case LocalAccess:				s = DescriptionLocalAccess; break;
			case LogIn:						s = DescriptionLogIn; break;
			case LogOut:					s = DescriptionLogOut; break;
			case ManageCallerId:			s = DescriptionManangeCallerId; break;
			case SendMessage:				s = DescriptionSendMessage; break;
			case ViewVOIPContacts:			s = DescriptionViewVOIPContacts; break;
			case SendInvitations:			s = DescriptionInvitation; break;

			
			default:						s = permissionId.toString(); break;
			}
			
			return s;
		}

		private boolean hasCredentials()
		{
			IUserAccount.UserAccountInfo uai = GetCurrentAccountInfo();
			return uai != null &&
				   uai.sUserName != null && !uai.sUserName.contentEquals("") &&
				   uai.sPassword != null && !uai.sPassword.contentEquals(""); 
		}
		
		private boolean hasVerifiedCredentials()
		{
			boolean verified = false;
			if(hasCredentials())
			{
				IUserAccount.UserAccountInfo uai = GetCurrentAccountInfo();
				verified =  mValidatedAccount != null &&
							mValidatedAccount.sUserName != null &&
							uai != null &&
							uai.sUserName != null &&  
							uai.sUserName.compareToIgnoreCase(mValidatedAccount.sUserName) == 0 &&
							uai.sPassword != null &&
							uai.sPassword.compareTo("") != 0;
			}
			
			return verified;
		}
		
		private boolean hasCallBackNumbers()
		{
			ArrayList<String> phoneNumbers = GetCallBackPhoneNumbers();
			
			return phoneNumbers != null && phoneNumbers.size() > 0; 
		}

		private boolean hasLocalAccessNubers()
		{
			ArrayList<String> phoneNumbers = GetLocalAccessPhoneNumbers();
			
			return phoneNumbers != null && phoneNumbers.size() > 0; 
		}
		
		/**
		 * The session check comes first; if it passes, a non-empty caller id is also required.
		 */
		private Permission getAuthorizedCallerIdentifiedPermission()
		{
			Permission permission = getAuthorizedSessionPermission();
			if(permission.IsAllowed())
			{
				String callerId = GetCallerId();
				if(callerId == null ||
				   callerId.length() == 0)
				{
					permission = NoCallerId;
				}
				else 
				{
					permission = Allowed;
				}
			}
			
			return permission;
		}

		/**
		 * The session check comes first, then the call control's VoIP switch.
		 */
		private Permission getVoipCallAllowedPermission()
		{
			Permission permission = getAuthorizedSessionPermission();
			if(permission.IsAllowed())
			{
				if(!CallControl.getInstance().IsVoipCallAllowed())
				{
					permission = NotAllowed;
				}
				else
				{
					permission = Allowed;
				}
			}
			
			return permission;
		}

		/**
		 * Checks only the SMS switch; getSmsPermission adds the session check.
		 */
		private Permission getSmsAllowedPermission()
		{
			Debug.EnterFunction();
			try 
			{
				if(Sms.getInstance().IsSmsAllowed())
				{
					Debug.Trace(this, "Allowed");
					return Allowed;
				}
				else
				{
					Debug.Trace(this, "Not Allowed");
					return NotAllowed;
				}
			}
			finally
			{
				Debug.ExitFunction();
			}
		}

		/**
		 * Checks run in order and the first failure wins: session, local access switch, a known
		 * mobile country code, then roaming status. For example, a logged-on user with a known
		 * country code who is roaming gets Roaming.
		 */
		private Permission getAuthorizedLocalAccessPermission()
		{
			Permission permission = getAuthorizedSessionPermission();
			if(permission.IsAllowed())
			{
				if(!LocalAccess.getInstance().IsLocalAccessAllowed())
				{
					permission = NotAllowed;
				}
				else
				if(mPhoneDataControl.getMobileCountryCode() == -1)
				{
					permission = NoPhoneCountry;
				}
				else
				{
					switch(mPhoneDataControl.IsRoaming())
					{
					case roaming:				permission = Roaming;
												break;
					case no_mobile_network:		permission = NoMobileNetwork;
												break;
					case no_valid_Operator:		permission = NoValidOperator;
												break;
					default:					permission = Allowed;
												break;
					}
				}
			}

			return permission;
		}

		private Permission getAuthorizedCallBackNumbersPermission()
		{
			Permission permission = getAuthorizedSessionPermission();
			if(permission.IsAllowed())
			{
				if(!Phone2PhoneControl.getInstance().IsPhone2PhoneAllowed())
				{
					permission = NotAllowed;
				}
				else
				{
					permission = Allowed;
				}
			}

			return permission;
		}

		/**
		 * A pending logout wins over everything else. Otherwise the user state decides, and
		 * transient states depend on stored credentials; for example, Connecting with a saved
		 * username and password gives TemporarlyNotAuthorised, and without them
		 * ShouldProvideCredentials.
		 */
		private Permission getAuthorizedSessionPermission()
		{
			Permission permission;
			if(mWantsLogout)
			{
				permission = ShouldLogin;
			}
			else
			{
				switch(m_eCurrentUserState)
				{ 
				case LoggedOn:				permission = Allowed;
											break;
				case LoggedOff:				permission = ShouldLogin;
											break;
				case LoggedOnFailed:		permission = ShouldProvideCredentials;
											break;
				case NoInternet:			permission = NoInternet;
											break;
				default:					permission = hasCredentials() ? TemporarlyNotAuthorised : ShouldProvideCredentials;
											break;
				}
			}
			return permission;
		}

		/**
		 * Used by actions that need a logged-out user. Only LoggedOff and LoggedOnFailed allow
		 * them; LoggedOn asks the user to log out first.
		 */
		private Permission getLoggedOutPermission()
		{
			Permission permission;
			switch(m_eCurrentUserState)
			{ 
			case LoggedOn:				permission = ShouldLogout;
										break;
			case LoggedOff:
			case LoggedOnFailed:			permission = Allowed;
										break;
			case NoInternet:			permission = NoInternet;
										break;
			default:					permission = NotYetLoggedout;
										break;
			}
			return permission;
		}

		/**
		 * The identity comparison with Allowed works because the permission objects are shared
		 * instances. The session check runs only after the SMS switch allows it, and all of this
		 * happens under the global lock.
		 */
		private Permission getSmsPermission()
		{
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try
			{
				Permission permission = getSmsAllowedPermission();
				if(permission == Allowed)
				{
					Debug.Trace(this, "Allowed");
					permission = getAuthorizedSessionPermission();
				}
				return permission;
			}
			finally
			{
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}

		
		/**
		 * Maps each action to its check; an action without a case gets Undefined, which is always
		 * refused.
		 */
		public Permission getUserPermission(EPermission permissionId)
		{
			Permission permision;
			switch(permissionId)
			{
				case SendInvitations:			permision = getAuthorizedCallerIdentifiedPermission(); break;				
				case CallVoip:					permision = getVoipCallAllowedPermission(); break;
				case CallBack:					permision = getAuthorizedCallBackNumbersPermission(); break;
				case LocalAccess:				permision = getAuthorizedLocalAccessPermission(); break;
				case ManageCallerId:			permision = getAuthorizedSessionPermission(); break;
				case ViewVOIPContacts:			permision = getAuthorizedSessionPermission(); break;
				case SendMessage:				permision = getSmsPermission(); break;
				case CreateUser:				permision = getLoggedOutPermission(); break;
				case LogIn:						permision = getLoggedOutPermission(); break;
				case ForgotPassword:			permision = getLoggedOutPermission(); break;
				case ForgotUsername:			permision = getLoggedOutPermission(); break;
				case BuyCredit:					permision = getAuthorizedSessionPermission(); break;
				case LogOut:					permision = getAuthorizedSessionPermission(); break;
				default:						permision = Undefined; break;
			}

			return permision;
		}

		/**
		 * Without a Denial object, a refusal is shown as an alert. The action form of the message
		 * is used when the permission has an action text, and the shorter reason form otherwise.
		 * The suggestion line is appended only when one exists, so refusals such as Roaming or
		 * NotAllowed show no suggestion.
		 */
		public boolean isUserPermittedTo(EPermission permissionId, Denial denial)
		{
			boolean isAllowed = false;
			Permission permission = getUserPermission(permissionId);
			if(!permission.IsAllowed())
			{
				if(denial != null)
				{
					denial.YouCannotDoThatBecauseReason = permission.Denial.YouCannotDoThatBecauseReason;
					denial.PleaseSuggestion = permission.Denial.PleaseSuggestion;
					denial.WeAreTryingToAction = permission.Denial.WeAreTryingToAction;
				}
				else
				{
					String message; 
					if(permission.Denial.WeAreTryingToAction != null)
					{
						message = String.format(mContext.getResources().getString(R.string.AppUserControl_PermissionDialogMessageAction), 
											    mContext.getResources().getString(R.string.hello), 
											    permission.Denial.WeAreTryingToAction, 
											    getDescription(permissionId), 
											    permission.Denial.YouCannotDoThatBecauseReason);
					}
					else
					{
						message = String.format(mContext.getResources().getString(R.string.AppUserControl_PermissionDialogMessageReason), 
								   				getDescription(permissionId), 
												permission.Denial.YouCannotDoThatBecauseReason);
					}

					if(permission.Denial.PleaseSuggestion != null)
					{
						message += String.format(mContext.getResources().getString(R.string.AppUserControl_PermissionDialogMessageSuggestion), 
												 permission.Denial.PleaseSuggestion);
					}
					ShowAlertDialog(mContext.getResources().getString(R.string.AppUserControl_PermissionDialogTitle), message,
								    new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
				}
			}
			else
			{
				isAllowed = true;
			}
			
			return isAllowed;
		}
	}

	@Override
	public VerificationRequest GetLastVerificationRequest()
	{
		return (VerificationRequest)lastVerificationRequest;
	}
	
	@Override
	public VerificationRequest GetLastValidationRequest()
	{
		return (VerificationRequest)lastValidateRequest;
	}

	/**
	 * Cancels both the verification and the validate request, so a new phone check also discards a
	 * pending validation. The request is recorded as the latest even when it fails to start; it is
	 * then already finished with rcSystemError and notifies nobody.
	 */
	private VerificationRequest startNarratorRequest(String phoneNr, VerificationRequestListener listener)
	{
		    cancelLastRequests();
			NarratorRequest rqst = new NarratorRequest(listener);
			rqst.Start(phoneNr);
			lastVerificationRequest = rqst;
			return (VerificationRequest)rqst;
     }

	
	private VerificationRequest startSmsRequest(String phoneNr, VerificationRequestListener listener)
	{
		    cancelLastRequests();
			SmsRequest rqst = new SmsRequest(listener);
			rqst.Start(phoneNr);
			lastVerificationRequest = rqst;
			return (VerificationRequest)rqst;
     }

	private void cancelLastRequests()
	{
		    cancelLastVerificationRequest();
		    cancelLastValidateRequest();
	}

	private void cancelLastVerificationRequest()
	{
		    if(lastVerificationRequest != null)
		    {
			    if(!lastVerificationRequest.isFinished())
			    {
				    lastVerificationRequest.cancel();
			    }
			    lastVerificationRequest = null;
		    }
	}

	private void cancelLastValidateRequest()
	{
		    if(lastValidateRequest != null)
		    {
			    if(!lastValidateRequest.isFinished())
			    {
				    lastValidateRequest.cancel();
			    }
			    lastValidateRequest = null;
		    }
	}
	
	/**
	 * Cancels only the previous validate request, so the verification request that produced the
	 * code stays recorded.
	 */
	private VerificationRequest startValidateRequest(String phoneNr, String code, VerificationRequestListener listener)
	{
		cancelLastValidateRequest();
		ValidateRequest rqst = new ValidateRequest(listener);
		rqst.Start(phoneNr, code);
		lastValidateRequest = rqst;
		return (VerificationRequest)rqst;
	}


	/**
	 * Results for a replaced validate request carry a different reference and are dropped.
	 */
	public void userAccountValidateRequestResult(int iSystemReference, boolean success, int resultCode)
	{
		if(lastValidateRequest != null && lastValidateRequest.getReference().intValue() == iSystemReference)
		{
			lastValidateRequest.onResult(success, VerificationRequest.ResultCode.parse(resultCode));
		}
	}
	
	/**
	 * Acts only when the latest verification request has this reference and is an SMS request,
	 * since that kind also needs the parse expression.
	 */
	public void userAccountSMSRequestResult(int iSystemReference, boolean success, int resultCode, String parseExpression)
	{
		if(lastVerificationRequest != null && 
		   lastVerificationRequest.getReference().intValue() == iSystemReference &&
		   lastVerificationRequest instanceof SmsRequest)
		{
			((SmsRequest)lastVerificationRequest).onResult(success, VerificationRequest.ResultCode.parse(resultCode), parseExpression);
		}
	}
	
	public void userAccountNarratorRequestResult(int iSystemReference, boolean success, int resultCode)
	{
		if(lastVerificationRequest != null && 
		   lastVerificationRequest.getReference().intValue() == iSystemReference &&
		   lastVerificationRequest instanceof NarratorRequest)
		{
			lastVerificationRequest.onResult(success, VerificationRequest.ResultCode.parse(resultCode));
		}
	}

	/**
	 * Under the global lock, a received SMS is passed on only while the latest verification
	 * request is an SMS request; other text is dropped.
	 */
	public void onSmsReceived(String text)
	{
		CLock.getInstance().myLock();
		try
		{
			if(lastVerificationRequest != null && lastVerificationRequest instanceof SmsRequest)
			{
				((SmsRequest)lastVerificationRequest).onSmsReceived(text);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * The public starters all use the broadcasting listener, so finished requests are reported to
	 * the UI as intents.
	 */
	public VerificationRequest StartNarratorRequest(String phoneNr)
	{
		return startNarratorRequest(phoneNr, verificationRequestListenerBroadcaster);
	}
	
	public VerificationRequest StartSmsRequest(String phoneNr)
	{
		return startSmsRequest(phoneNr, verificationRequestListenerBroadcaster);
	}
	
	public VerificationRequest StartValidateRequest(String phoneNr, String code)
	{
		return startValidateRequest(phoneNr, code, verificationRequestListenerBroadcaster);
	}

	/**
	 * Success is sent as the id of rcSuccess. The failure variants pass the raw code through
	 * ResultCode.parse, and the SMS failure passes no parse expression.
	 */
	public void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String parseExpression)
	{
		userAccountSMSRequestResult(iSystemReference, true, VerificationRequest.ResultCode.rcSuccess.getId(), parseExpression);
	}
	
	public void IUserAccountSmsVerificationRequestFailed(int iSystemReference, int resultCode)
	{
		userAccountSMSRequestResult(iSystemReference, false, resultCode, null);
	}
	
	public void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference)
	{
		userAccountNarratorRequestResult(iSystemReference, true, VerificationRequest.ResultCode.rcSuccess.getId());
	}
	
	public void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, int resultCode)
	{
		userAccountNarratorRequestResult(iSystemReference, false, resultCode);
	}
	
	public void IUserAccountVerificationValidationRequestSuccess(int iSystemReference)
	{
		userAccountValidateRequestResult(iSystemReference, true, VerificationRequest.ResultCode.rcSuccess.getId());
	}
	
	public void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int resultCode)
	{
		userAccountValidateRequestResult(iSystemReference, false, resultCode);
	}
}
