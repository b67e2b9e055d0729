/*
 * Android Application subclass that serves as the one object behind many callback interfaces,
 * forwarding nearly every call to one of its control objects. Start hands this same object to
 * mVCCBControl once for each interface, so every callback that layer makes comes back here. The
 * order is fixed: the subclass's init() supplies names and resource ids through Init, onCreate
 * builds the controls and wires their cross-references, Start starts the shared services under the
 * global CLock, and Stop tears them down. After Stop, the shutdown flag blocks any later Start.
 * The chat and storage callbacks have empty bodies.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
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
import GarleLin.UtcDate;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import shared.Media.AudioController;
import shared.Media.DeviceDefault;
import shared.MobileVoip.debug.Trace;

/**
 * Abstract so each product supplies its own init(), which passes product-specific resource ids and
 * activity classes into Init before onCreate reads them.
 */
public abstract class MobileApplication extends Application implements ICallControl, IConfigurationStorage, IConnections, IMedia, IUserAlert, IUserAccount, IP2P, IChat, IStorage, ICharge, IPhone2PhoneControl, ISms, ILocalAccess, ITest
{
    /**
     * Static handle to the running application, assigned as the first step of onCreate; it stays
     * null until the platform has created the application.
     */
    static public MobileApplication instance          = null;
    /**
     * Makes sure init() runs at most once for this object, even if onCreate is entered again.
     */
    private boolean              mInited                = false;
    /**
     * Set to true only at the very end of a successful Start and cleared by Stop, so it is false
     * while startup is still under way.
     */
    private boolean              mStarted               = false;
    /**
     * One-way latch set by Stop; once it is true, Start returns false every time.
     */
    private boolean              shutdown               = false;
    
    /**
     * Static copy of the tab activity class, assigned in Init so that code without the instance
     * can read it.
     */
    static public Class<?> mAppTabActivityClass;
    
    /**
     * Handed to the AppUserControl constructor in onCreate.
     */
    private int                         mWxxProductNumber;
    /**
     * Platform, application type and name are handed to AppConfigurationControl in onCreate; the
     * name is also written to the event log by Start.
     */
    private Platform                    mPlatform;
    private ApplicationType             mApplicationType;
    private String                      mApplicationName;
    /**
     * The call log label, call activity class and the notification resource ids below are read
     * only when AppCommunicationControl is built in onCreate.
     */
    private String                      mCallLogLabel;
    private Class<?>                    mCallActivityClass;
    private int                         mR_drawable_sym_action_call;
    private int                         mR_layout_custom_notification;
    private int                         mR_drawable_ic_dial_phone_number_green;
    private int                         mR_id_custom_content_text;
    private int                         mR_id_custom_content_image;
    /**
     * The menu ids here and mExitMenuOptionId are handed to AppTabControl in onCreate.
     */
    private int                         mNumpadMenuId;
    private int                         mSettingMenuOptionId;
    
    /**
     * Entry activity class, handed to AppTabControl along with the app name and icon ids.
     */
    public  Class<?>                    mEntryActivity;
    /**
     * Event row layout and view ids are static so that code can read them without a reference to
     * the application; they are only assigned here, in Init.
     */
    static public int                   mR_layout_eventrow;
    static public int                   mR_id_event_when;
    static public int                   mR_id_event_type;
    static public int                   mR_id_event_info;
    static public int                   mR_id_event_row;
    /**
     * Exit menu option id, read together with the numpad and settings ids when AppTabControl is
     * built.
     */
    private int                         mExitMenuOptionId;
    /**
     * App name and icon resource ids are static, but they are set from Init like the other fields.
     */
    static public int                   mR_id_appName;
    static public int                   mR_id_icon;
 
    // Public instances
    public AppToneControl               mToneControl;
    /**
     * Every control below is null until onCreate creates it, so the interface methods further down
     * must not be called before onCreate.
     */
    public AppTabControl                mTabControl;
    public AppMediaControl              mMediaControl;
    public AppPhoneDataControl          mPhoneDataControl;
    public AppContactsControl           mContactsControl;
    public AppCommunicationControl      mCommunicationControl;
    public AppUserControl               mUserControl;
    public AppConnectivityControl       mConnectivityControl;
    public AppConfigurationControl      mConfigurationControl;
    public AppVCCBControl               mVCCBControl;
    public AppTestControl               mTestControl;
    /**
     * Set to null in onCreate and never assigned elsewhere in this class, so AppUserControl
     * receives null for it.
     */
    public PushControl                  mPushControl;
    public AppPermissionControl         mPermissionControl;
    public RotationControl              mRotationControl;
    public ContactEnrichment            mContactEnrichment;
    
    /**
     * Only stores its arguments into fields. It has to run from inside init(), because onCreate
     * reads these fields right after init() returns. Any value not set here is still zero or null
     * when the controls are built.
     */
    protected void Init(int wxxProductNumber,
                        ApplicationType applicationType,
                        Platform eMobilePlatform,
                        String applicationName,
                        String callLogLabel,
                        Class<?> appTabActivityClass,
                        Class<?> callActivityClass,
                        int R_drawable_sym_action_call,
                        int R_layout_custom_notification,
                        int R_drawable_ic_dial_phone_number_green,
                        int R_id_custom_content_text,
                        int R_id_custom_content_image,
                        int R_layout_eventrow,
                        int R_id_event_when,
                        int R_id_event_type,
                        int R_id_event_info,
                        int R_id_event_row,
                        int numpadMenuId,
                        int settingMenuOptionId, 
                        int exitMenuOptionId, 
                        int R_appname,
                        int R_icon,
                        Class<?> entryActivity)
    {
        mAppTabActivityClass       = appTabActivityClass;
        mWxxProductNumber          = wxxProductNumber;
        mPlatform                  = eMobilePlatform;
        mApplicationType           = applicationType;
        mApplicationName           = applicationName;
        mCallLogLabel              = callLogLabel;
        mCallActivityClass         = callActivityClass;
        mR_drawable_ic_dial_phone_number_green = R_drawable_ic_dial_phone_number_green;
        mR_drawable_sym_action_call            = R_drawable_sym_action_call;
        mR_id_custom_content_image             = R_id_custom_content_image;
        mR_id_custom_content_text              = R_id_custom_content_text;
        mR_layout_custom_notification          = R_layout_custom_notification;
        mR_layout_eventrow                     = R_layout_eventrow;
        mR_id_event_when                       = R_id_event_when;
        mR_id_event_type                       = R_id_event_type;
        mR_id_event_info                       = R_id_event_info;  
        mR_id_event_row                        = R_id_event_row;  
        mNumpadMenuId                          = numpadMenuId;
        mSettingMenuOptionId                   = settingMenuOptionId;
        mExitMenuOptionId                      = exitMenuOptionId;
        mR_id_appName                          = R_appname;
        mR_id_icon                             = R_icon;
        mEntryActivity                         = entryActivity; 
    }
    
    /**
     * Subclass hook called from onCreate before any control is built; the subclass calls Init from
     * here.
     */
    protected abstract void init();
    
    /**
     * Sets the static instance first, then runs init() once, then calls super.onCreate(), then
     * builds the controls. Building happens in two phases because the controls refer to each other
     * in cycles. For example, communication needs the user control and the user control needs
     * communication. So every constructor gets only this and plain values, and the
     * cross-references are filled in by SetDependencies after all the objects exist.
     */
    @Override
    public void onCreate() 
    {
        MobileApplication.instance = this;
        if (mInited == false)
        {
            init();
            mInited = true;
        }
        Debug.Trace(this, "onCreate - ************** MobileApplication **************");
        super.onCreate();
  
        // Assign and initialize all services and function blocks
        ServiceLocator.SetDependency(getApplicationContext());
        mPushControl          = null;
        mPhoneDataControl     = new AppPhoneDataControl(this, this);
        mContactsControl      = new AppContactsControl(this, this);
        mToneControl          = new AppToneControl(this);
        mVCCBControl          = new AppVCCBControl(this);
        // Most of the values stored by Init are consumed here, which is why Init has to run before
        // this point.
        mCommunicationControl = new AppCommunicationControl(this, mCallLogLabel, mCallActivityClass, mR_drawable_sym_action_call, mR_layout_custom_notification, mR_drawable_ic_dial_phone_number_green, mR_id_custom_content_text, mR_id_custom_content_image);
        mUserControl          = new AppUserControl(this, mWxxProductNumber);
        mConnectivityControl  = new AppConnectivityControl(this);
        mTabControl           = new AppTabControl(this, mNumpadMenuId, mSettingMenuOptionId, mExitMenuOptionId, mR_id_appName, mEntryActivity, mR_id_icon);
        mConfigurationControl = new AppConfigurationControl(this, mApplicationType, mPlatform, mApplicationName);
        mMediaControl         = new AppMediaControl(this);
        mTestControl          = new AppTestControl(this);
        mPermissionControl    = new AppPermissionControl(this);
        // The field's declared type is RotationControl, but the object built here is an
        // AppRotationControl.
        mRotationControl      = new AppRotationControl(this);
        // Created through a factory rather than a constructor; the result is passed to the
        // communication and phone data controls below, and Start later calls its Start method.
        mContactEnrichment    = ContactEnrichment.create(this);
        
        // Initialize dependency
        mCommunicationControl.SetDependencies(mToneControl, mUserControl, mConnectivityControl, CallLogResolver.instance, mConfigurationControl, mPhoneDataControl, mTabControl, mContactEnrichment, mPermissionControl);
        // mPushControl is still null at this point, so AppUserControl receives null for that
        // dependency.
        mUserControl.SetDependencies         (mCommunicationControl, mTabControl, mConfigurationControl, mConnectivityControl, mPushControl, mContactsControl, mPhoneDataControl);
        mPhoneDataControl.SetDependencies    (mUserControl, mConfigurationControl, mContactsControl, mContactEnrichment);
        mConnectivityControl.SetDependencies (mCommunicationControl, mUserControl);
        // The media control only needs connectivity, and the configuration control on the next
        // line only needs the user control.
        mMediaControl.SetDependencies        (mConnectivityControl);
        mConfigurationControl.SetDependencies(mUserControl);

        // Toggle Debug Trace service
        Trace.getInstance().ToggleTrace(); 
    }
    
    /**
     * Delegates to the rotation control, so it needs onCreate to have run first.
     */
    public boolean RotationAllowed()
    {
        return mRotationControl.RotationAllowed();
    }
    
    /**
     * Reads the flag without taking CLock, so the answer can be out of date while Start is running
     * on another thread.
     */
    public boolean IsStarted()
    {
        return mStarted;
    }
    
    /**
     * Holds the global CLock for the whole startup, and the finally block releases it on both
     * early returns and any exception. Returns false if the application is already started or has
     * been stopped before. Otherwise it starts the services in order and returns true. If any
     * Start call throws, mStarted stays false and the exception reaches the caller.
     */
    public boolean Start()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try
        {
            if (mStarted)
            {
                return false;
            }
            if (shutdown)
            {
                // Application is already shut down.
                // It's no longer possible to restart the application.
                return false;
            }
            shutdown = false;
            Debug.Trace(this, "Start - ************** APPLICATION IS STARTING **************");
            
            // Clears any notifications left over from an earlier run before the services begin
            // posting new ones.
            CancelAllNotifications();
    
            // The contact resolver gets this object as well as the context; the event database and
            // call log resolver get only the context.
            ContactResolver.instance.Start(getApplicationContext(), this);
            EventDbs.instance.Start(getApplicationContext());
            CallLogResolver.instance.Start(getApplicationContext());
            // Connectivity and phone data are started before mVCCBControl, which is given this
            // object for IConnections and the other interfaces on the next step.
            mConnectivityControl.Start();
            mPhoneDataControl.Start();
    
            // AudioController and DeviceDefault are singletons reached through Instance() and
            // started with the application context.
            AudioController.Instance().Start(getApplicationContext());
            DeviceDefault.Instance().Start(getApplicationContext());
    
            // Passes this fourteen times, one argument for each of the fourteen interfaces this
            // class implements. Every callback from mVCCBControl therefore lands in one of the
            // forwarding methods below.
            mVCCBControl.Start(
                                this,
                                this,
                                this,
                                this,
                                this,
                                this,
                                this,
                                this,
                                this,
                                this,
                                this,
                                this,
                                this,
                                this
            		          );
    
            // The media control and contact enrichment start only after mVCCBControl is running.
            mMediaControl.Start(getApplicationContext());
            mContactEnrichment.Start(this);
            
            // Records an application event such as "Started: " followed by mApplicationName; the
            // event database was started earlier in this method, before this entry is written.
            EventDbs.instance.Add(EventDbs.EventType.Application, String.format("Started: %s", mApplicationName));
            
            // Set only after every service above has started without throwing.
            mStarted = true;
    
            Debug.Trace(this, "Start - ************** APPLICATION WAS STARTED **************");
            return true;
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Runs only if Start succeeded. It clears mStarted and sets shutdown first, so Start refuses
     * to run again from then on. Unlike Start, it does not take CLock. Contact enrichment is
     * cancelled before the resolvers and mVCCBControl are stopped. Debug.FlushAll comes last so
     * the stopping traces are written out.
     */
    public void Stop()
    {
        if (mStarted)
        {
            mStarted = false;
            shutdown = true;
            Debug.Trace(this, "Stop - ************** APPLICATION IS STOPPING **************");
        	mContactEnrichment.Cancel();
            ContactResolver.instance.Stop();
            CallLogResolver.instance.Stop();
            mVCCBControl.Stop();
            // The event database is stopped after mVCCBControl, so the core can still record
            // events while it shuts down.
            EventDbs.instance.Stop();
            mConnectivityControl.Stop();
            mPhoneDataControl.Stop();
            mMediaControl.Stop();
            // Clears the app's notifications again so none remain after the services are gone.
            CancelAllNotifications();
            Debug.Trace(this, "Stop - ************** APPLICATION WAS STOPPED **************");
            Debug.FlushAll();
        }
    }
    
    /**
     * Stays true once Stop has run; nothing in this class resets it.
     */
    public boolean isShutdown()
    {
        return shutdown;
    }

    /**
     * Looks up NotificationManager from the system service and calls cancelAll, which removes
     * every notification this app has posted. Start and Stop both call it.
     */
    public void CancelAllNotifications()
    {
        final String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        mNotificationManager.cancelAll();
    }

    /**************************************************
        Implementation of interfaces functions
    **************************************************/

    // IUserAccount
    @Override
    public void IUserAccountSendFeedbackOk(int iSystemReference)
    {
        // The IUserAccount callbacks all pass their arguments unchanged to mUserControl, and any
        // return value comes back from it unchanged. This class adds no logic of its own here.
        mUserControl.IUserAccountSendFeedbackOk(iSystemReference);
    }
    
    @Override
    public void IUserAccountSendFeedbackError(int iSystemReference, int error)
    {
        mUserControl.IUserAccountSendFeedbackError(iSystemReference, error);
    }
    
    @Override
    public void IUserAccountCreateAccountResult(ConnectionType ConnectionType, boolean bSuccess, int iError, int iErrorCode)
    {
        // The parameter named ConnectionType has the same name as its type; inside this method the
        // name refers to the argument.
        mUserControl.IUserAccountCreateAccountResult(ConnectionType, bSuccess, iError, iErrorCode);
    }
    
    @Override
    public void IUserAccountUserLogonResult(ConnectionType connectionType, UserState state, int iError, String sError)
    {
        mUserControl.IUserAccountUserLogonResult(connectionType, state, iError, sError);
    }
    
    @Override
    public void IUserAccountUserBalanceInformationString(float fSaldo, String sCurrency, String sUserBalanceInformationString)
    {
        mUserControl.IUserAccountUserBalanceInformationString(fSaldo, sCurrency, sUserBalanceInformationString);
    }
    
    @Override
    public void IUserAccountRegistrationFailed(int iError, int iErrorCode)
    {
        mUserControl.IUserAccountRegistrationFailed(iError, iErrorCode);
    }
    
    @Override
    public void IUserAccountValidateVerificationCodeResult(ConnectionType ConnectionType, boolean bSuccess, int iError, int iErrorCode)
    {
        mUserControl.IUserAccountValidateVerificationCodeResult(ConnectionType, bSuccess, iError, iErrorCode);
    }
    
    @Override
    public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType)
    {
        mUserControl.IUserAccountNewVerificationCodeResult(iError, iErrorCode, iVerificationType);
    }
    
    @Override
    public void IUserAccountCallRegistrationUrl(String sUrl)
    {
        mUserControl.IUserAccountCallRegistrationUrl(sUrl);
    }
    
    @Override
    public void IValidateVerificationCode(int type)
    {
        mUserControl.IValidateVerificationCode(type);
    }
    
    /**
     * Answered by mUserControl, which was built with mWxxProductNumber; this method does not read
     * the field itself.
     */
    @Override
    public int IUserAccountGetWxxProductNumber()
    {
        return mUserControl.IUserAccountGetWxxProductNumber();
    }
    
    @Override
    public String IUserAccountGetDeviceIdentifier()
    {
        return mUserControl.IUserAccountGetDeviceIdentifier();
    }
    
    @Override
    public void IUserAccountGetPushToken()
    {
        mUserControl.IUserAccountGetPushToken();
    }
    
    @Override
    public int IUserAccountGetConnectionType()
    {
        return mUserControl.IUserAccountGetConnectionType();
    }
    
    @Override
    public String IUserAccountGetNativeCellularNetworkType()
    {
        return mUserControl.IUserAccountGetNativeCellularNetworkType();
    }
    
    @Override
    public void IUserAccountGetContactList()
    {
        mUserControl.IUserAccountGetContactList();
    }
    
    @Override
    public void IUserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType)
    {
        // The count and the two arrays are passed through as they are; this method does no check
        // that the count matches the array lengths.
        mUserControl.IUserAccountVoipClientContact(sFirstName, sMiddleName, sLastName, sCompanyName, iPhoneNrArrayCount, arrPhoneNrArray, arrPhoneNrType);
    }
    
    @Override
    public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] arrWxxProduct, int[] arrProduct, int[] arrBrand, String[] arrDescription)
    {
        // The provider list arrives as parallel arrays with a count, and it is forwarded without
        // being copied or checked.
        mUserControl.IUserAccountProviderListResult(iSystemReference, iProviderListCount, arrWxxProduct, arrProduct, arrBrand, arrDescription);
    }
    
    @Override
    public void IUserAccountSIPProviderListResult(int iSystemReference, String[] arrNames)
    {
        mUserControl.IUserAccountSIPProviderListResult(iSystemReference, arrNames);
    }
    
    @Override
    public void IUserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sError)
    {
        mUserControl.IUserAccountValidatePhoneNrVerificationError(iPhoneNrType, sPhoneNr, iError, sError);
    }
    
    @Override
    public void IUserAccountValidatePhoneNrVerificationCode(int eVerificationType, int iPhoneNrType, String sPhoneNr)
    {
        mUserControl.IUserAccountValidatePhoneNrVerificationCode(eVerificationType, iPhoneNrType, sPhoneNr);
    }
    
    @Override
    public void IUserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sError)
    {
        mUserControl.IUserAccountValidatePhoneNrVerificationCodeResult(iPhoneNrType, sPhoneNr, bSuccess, iError, sError);
    }
    
    @Override
    public void IUserAccountAllowedInAppProductsResult(int iSystemReference, boolean success, String[] arrProductIds, int[] arrAmounts) 
    {
        // Product ids and amounts are parallel arrays, forwarded together with the success flag.
        mUserControl.IUserAccountAllowedInAppProductsResult(iSystemReference, success, arrProductIds, arrAmounts);
    }

    @Override
    public void IUserAccountNotificationConfirmation(String[] notificationIds) 
    {
        mUserControl.IUserAccountNotificationConfirmation(notificationIds);
    }

    // IUserAlert
    @Override
    public void IUserAlertAlert(String sAlertMessage)
    {
        // Alert and status messages go to the user control as well; there is no separate alert
        // control.
        mUserControl.IUserAlertAlert(sAlertMessage);
    }
    
    @Override
    public void IUserAlertStatus(String sAlertMessage)
    {
        mUserControl.IUserAlertStatus(sAlertMessage);
    }
    
    // IMedia
    @Override
    public void IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating)
    {
        // Both sample rates and the calibration flag go to the media control, which also receives
        // the stop request below.
        mMediaControl.IMediaStartMicrophoneAndSpeaker(iMicrophoneSampleRateHz, iSpeakerSampleRateHz, bIsCalibrating);
    }
    
    @Override
    public void IMediaStopMicrophoneAndSpeaker()
    {
        mMediaControl.IMediaStopMicrophoneAndSpeaker();
    }
    
    // IConnections
    @Override
    public boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr)
    {
        // iSystemReference tags each connection; cancel and send calls use the same reference to
        // name the connection. The boolean comes from the connectivity control.
        return mConnectivityControl.IConnectionsStartTcpConnection(iSystemReference, sTargetAddress, iPortNr);
    }
    
    @Override
    public boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName)
    {
        return mConnectivityControl.IConnectionsStartSslConnection(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);
    }
    
    @Override
    public boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetIpAddress, int iPortNr)
    {
        return mConnectivityControl.IConnectionsStartUdpConnection(iSystemReference, sTargetIpAddress, iPortNr);
    }
    
    @Override
    public void IConnectionsCancelConnection(int iSystemReference)
    {
        // Only the cancel call is wrapped in trace enter and exit; the finally block makes sure
        // the exit trace is logged even if the control throws.
        Debug.EnterFunction();
        try
        {
            mConnectivityControl.IConnectionsCancelConnection(iSystemReference);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }
    
    @Override
    public void IConnectionsSendData(int iSystemReference, byte[] abData, int iDataSize)
    {
        // The byte count travels separately from the array and is forwarded unchanged, so the
        // control decides how many bytes of abData to send.
        mConnectivityControl.IConnectionsSendData(iSystemReference, abData, iDataSize);
    }
    
    /**
     * DNS queries, web requests and mail use the same reference scheme as connections, each with a
     * matching cancel method.
     */
    @Override
    public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName)
    {
        return mConnectivityControl.IConnectionsDnsQuery(iSystemReference, sTargetName);
    }
    
    @Override
    public void IConnectionsCancelDnsQuery(int iSystemReference)
    {
        mConnectivityControl.IConnectionsCancelDnsQuery(iSystemReference);
    }
    
    @Override
    public boolean IConnectionsStartWebRequest(int iSystemReference, String sUrl)
    {
        return mConnectivityControl.IConnectionsStartWebRequest(iSystemReference, sUrl);
    }
    
    @Override
    public void IConnectionsCancelWebRequest(int iSystemReference)
    {
        mConnectivityControl.IConnectionsCancelWebRequest(iSystemReference);
    }
    
    /**
     * The network queries here return whatever the connectivity control reports about the current
     * network.
     */
    @Override
    public String IConnectionsGetCurrentWifiSsid()
    {
        return mConnectivityControl.IConnectionsGetCurrentWifiSsid();
    }
    
    @Override
    public boolean IConnectionsIsDataConnectionAvailable()
    {
        return mConnectivityControl.IConnectionsIsDataConnectionAvailable();
    }
    
    @Override
    public int IConnectionsGetCurrentInternetConnectionType()
    {
        return mConnectivityControl.IConnectionsGetCurrentInternetConnectionType();
    }
    
    @Override
    public String IConnectionsGetCurrentNativeCellularNetworkType()
    {
        return mConnectivityControl.IConnectionsGetCurrentNativeCellularNetworkType();
    }

    @Override
    public String IConnectionsDnsSystemGetDnsServerIpAddresses()
    {
        return mConnectivityControl.IConnectionsDnsSystemGetDnsServerIpAddresses();
    }
    
    @Override
    public boolean IConnectionsStartMail(int iSystemReference, String toAddress, String title, String body)
    {
        return mConnectivityControl.IConnectionsStartMail(iSystemReference, toAddress, title, body);
    }
    
    @Override
    public void    IConnectionsCancelMail(int iSystemReference)
    {
        mConnectivityControl.IConnectionsCancelMail(iSystemReference);
    }
    
    // IConfigurationStorage
    @Override
    public int IConfigurationStorageGetMsTimestamp()
    {
        // The IConfigurationStorage calls go to mConfigurationControl. Encryption key arrays,
        // setting holders and address lists are passed by reference, and boolean results come back
        // unchanged.
        return mConfigurationControl.IConfigurationStorageGetMsTimestamp();
    }
    
    @Override
    public String IConfigurationStorageGetAppLanguage()
    {
        return mConfigurationControl.IConfigurationStorageGetAppLanguage();
    }
    
    @Override
    public String IConfigurationStorageGetOsLanguage()
    {
        return mConfigurationControl.IConfigurationStorageGetOsLanguage();
    }
    
    @Override
    public String IConfigurationStorageGetDeviceInfoProximitySensorName()
    {
        return mConfigurationControl.IConfigurationStorageGetDeviceInfoProximitySensorName();
    }
    
    @Override
    public void IConfigurationStorageGetApplicationInfo(CApplicationInfo cApplicationInfo)
    {
        // Returns nothing; the CApplicationInfo object is handed to the configuration control by
        // reference.
        mConfigurationControl.IConfigurationStorageGetApplicationInfo(cApplicationInfo);
    }
    
    @Override
    public boolean IConfigurationStorageSettingGet(byte[] barrEncryptionKey, CSetting cSetting)
    {
        // The encryption key array is handed to the configuration control by reference, without
        // any handling in this method.
        return mConfigurationControl.IConfigurationStorageSettingGet(barrEncryptionKey, cSetting);
    }
    
    @Override
    public void IConfigurationStorageSettingSet(byte[] barrEncryptionKey, CSetting cSetting)
    {
        mConfigurationControl.IConfigurationStorageSettingSet(barrEncryptionKey, cSetting);
    }
    
    @Override
    public boolean IConfigurationStorageGetUniqueNr(CUniqueNr cUniqueNr)
    {
        return mConfigurationControl.IConfigurationStorageGetUniqueNr(cUniqueNr);
    }
    
    @Override
    public boolean IConfigurationStorageGetUserAccount(byte[] barrEncryptionKey, CAccount cAccount)
    {
        return mConfigurationControl.IConfigurationStorageGetUserAccount(barrEncryptionKey, cAccount);
    }
    
    @Override
    public boolean IConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, CAccount cAccount)
    {
        return mConfigurationControl.IConfigurationStorageStoreUserAccount(barrEncryptionKey, cAccount);
    }
    
    @Override
    public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey, List<CProxyAddress> listProxyAddress)
    {
        // The caller's list is passed by reference, and the boolean result comes straight from the
        // configuration control.
        return mConfigurationControl.IConfigurationStorageLoadProxyIpAddressArray(barrEncryptionKey, listProxyAddress);
    }
    
    @Override
    public void IConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, CProxyAddress[] acProxyAddress)
    {
        mConfigurationControl.IConfigurationStorageStoreProxyIpAddressArray(barrEncryptionKey, acProxyAddress);
    }
    
    @Override
    public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, List<CWellKnownAddress> listWellKnownAddress)
    {
        return mConfigurationControl.IConfigurationStorageLoadWellKnownIpAddressArray(barrEncryptionKey, sServerName, listWellKnownAddress);
    }
    
    @Override
    public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, CWellKnownAddress[] acWellKnownAddress)
    {
        mConfigurationControl.IConfigurationStorageStoreWellKnownIpAddressArray(barrEncryptionKey, sServerName, acWellKnownAddress);
    }
    
    @Override
    public void IConfigurationStorageStoreClientSettings(String[] keys, int[] types, String[] values)
    {
        // Keys, types and values are parallel arrays that go to the configuration control in one
        // call.
        mConfigurationControl.IConfigurationStorageStoreClientSettings(keys, types, values);
    }
    
    // ICallControl
    @Override 
    public void Ringing(int iSystemReference)
    {
        // Call progress events (ringing, connected, end) and charging events go to
        // mCommunicationControl.
        mCommunicationControl.Ringing(iSystemReference);
    }
    
    @Override 
    public void Connected(int iSystemReference)
    {
        mCommunicationControl.Connected(iSystemReference);
    }
    
    @Override 
    public void End(int iSystemReference, int iEndCause)
    {
        mCommunicationControl.End(iSystemReference, iEndCause);
    }
    
    @Override 
    public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationSec)
    {
        // Carries the validity flag with the amount in micro-cents and the duration in seconds,
        // all forwarded unchanged.
        mCommunicationControl.TotalCharge(iSystemReference, bValidTotalCharge, lChargeMicroCents, iDurationSec);
    }
    
    @Override 
    public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
    {
        mCommunicationControl.Charge(iSystemReference, lSetupCharge, lTariff, iTariffInterval);
    }

    // IP2P
    @Override 
    public void IP2PIncommingSession(int iSystemReference, SessionType eSessionType, String sOtherParty, String sOtherPartyName, String sInformation)
    {
        // Every IP2P session event goes to mCommunicationControl with its session type and other
        // party.
        mCommunicationControl.IP2PIncommingSession(iSystemReference, eSessionType, sOtherParty, sOtherPartyName, sInformation);
    }
    
    @Override 
    public void IP2PEndSession(int iSystemReference, SessionType eSessionType, String sOtherParty, SessionResult eSessionResult, String sInformation)
    {
        mCommunicationControl.IP2PEndSession(iSystemReference, eSessionType, sOtherParty, eSessionResult, sInformation);
    }
    
    @Override 
    public void IP2PSessionAlerting(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation)
    {
        mCommunicationControl.IP2PSessionAlerting(iSystemReference, eSessionType, sOtherParty, sInformation);
    }
    
    @Override 
    public void IP2PSessionAccepted(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation)
    {
        mCommunicationControl.IP2PSessionAccepted(iSystemReference, eSessionType, sOtherParty, sInformation);
    }
    
    @Override 
    public void IP2PSessionError(int iSystemReference, SessionType eSessionType, String sOtherParty, int iError, String sErrorString)
    {
        mCommunicationControl.IP2PSessionError(iSystemReference, eSessionType, sOtherParty, iError, sErrorString);
    }
    
    @Override 
    public void IP2PSessionServerInformation(int iSystemReference, SessionType eSessionType, String sOtherParty, String sErrorString)
    {
        mCommunicationControl.IP2PSessionServerInformation(iSystemReference, eSessionType, sOtherParty, sErrorString);
    }
    
    @Override 
    public void IP2PCallStatistics(SessionType eSessionType, String sOtherParty, String sOtherPartyName, SessionResult eSessionResult)
    {
        // Unlike the other session events, call statistics carry no system reference.
        mCommunicationControl.IP2PCallStatistics(eSessionType, sOtherParty, sOtherPartyName, eSessionResult);
    }

    // IMedia
    @Override
    public void IMediaStreamPlayoutQuality(int iQuality)
    {
        // These two media events are the second group of IMedia methods; they also go to
        // mMediaControl.
        mMediaControl.IMediaStreamPlayoutQuality(iQuality);
    }
    
    @Override
    public void IMediaAudioMethodSwitched()
    {
        mMediaControl.IMediaAudioMethodSwitched();
    }
    
    // IChat
    @Override
    public void IChatMessageDeliveryFailed(Long i64UniqueReference, int errorNumber, String errorDescription)
    {
    }
    
    /**
     * This chat callback has an empty body, like the other chat methods here, so chat events that
     * reach the application cause no action in this class.
     */
    @Override
    public void IChatMessageDelivering(Long i64UniqueReference, UtcDate dateTime)
    {
    }
    
    @Override
    public void IChatMessageDelivered(Long i64UniqueReference, UtcDate dateTime)
    {
    }
    
    @Override
    public void IChatMessageRead(long[] arrI64UniqueReference, UtcDate dateTime)
    {
    }
    
    @Override
    public void IChatMessage(MessageInfo MesInfo, MessageData MesData, boolean bQueued, boolean bQueuedFirst)
    {
    }
 
    @Override
    public void IChatAllConversations(int systemReference, Conversation[] conversations)
    {
    }

    @Override
    public void IChatMessagesResult(int systemReference, MessageInfo[] arrMesInfo, MessageData[] arrMesData)
    {
    }

    @Override
    public void IChatDeleteConverationResult(int systemReference, boolean success)
    {
    }

    @Override
    public void IChatDeleteMessageResult(int systemReference, boolean success)
    {
    }

    @Override
    public void IChatGetUnreadMessageCountResult(int systemReference, boolean success, int Count)
    {
    }

    // IStorage
    @Override
    public void IStorageGetAllConversations(int iSystemReference, String sUserName)
    {
    }

    /**
     * The storage requests also have empty bodies, so these calls return without doing anything
     * and report no result.
     */
    @Override
    public void IStorageDeleteConversation(int iSystemReference, String sUserName, String sOtherParty)
    {
    }

    @Override
    public void IStorageGetMessage(int iSystemReference, String sUserName, long i64MessageReference)
    {
    }

    @Override
    public void IStorageGetMessages(int iSystemReference, String sUserName, String sOtherParty)
    {
    }

    @Override
    public void IStorageInsertMessage(int iSystemReference, String sUserName, MessageInfo mesInfo, MessageData mesData)
    {
    }

    @Override
    public void IStorageUpdateMessageStatus(int iSystemReference, String sUserName, long[] arrI64MessageReference, int eStatus, UtcDate tTimeStamp, int eError, String strErrorDescription)
    {
    }

    @Override
    public void IStorageDeleteMessage(int iSystemReference, String sUserName, long i64MessageReference)
    {
    }

    @Override
    public void IStorageGetUnreadMessageCount(int iSystemReference, String sUserName)
    {
    }

    @Override
    public void IStorageCancel(int iSystemReference)
    {
    }

    // ICharge
    @Override
    public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
    {
        // Charge information results go to the communication control, which also receives the
        // Charge and TotalCharge call events.
        mCommunicationControl.IChargeInfoSuccess(iSystemReference, lSetupCharge, lTariff, iTariffInterval);
    }

    @Override
    public void IChargeInfoFailed(int iSystemReference)
    {
        mCommunicationControl.IChargeInfoFailed(iSystemReference);
    }

    // IUserAccount
    @Override
    public void IUserAccountGetAutoLoginUrlResult(int iSystemReference, int iResult, String sUrl)
    {
        // Another IUserAccount callback, placed here after the charge methods; like the others, it
        // goes to mUserControl.
        mUserControl.IUserAccountGetAutoLoginUrlResult(iSystemReference, iResult, sUrl);
    }
    
	@Override
	public boolean IUserAccountGetLocation(int iSystemReference, LocationResult result)
	{
		// The boolean result comes from the user control, and cancelling uses the same system
		// reference.
		return mUserControl.IUserAccountGetLocation(iSystemReference, result);
	}

	@Override
	public void IUserAccountCancelGetLocation(int iSystemReference)
	{
		mUserControl.IUserAccountCancelGetLocation(iSystemReference);
	}
	
	@Override
	public void IUserAccountPhoneNumberListUpdated()
	{
		mUserControl.IUserAccountPhoneNumberListUpdated();
	}

	// IPhone2PhoneControl
	@Override
	public void IPhone2PhoneControlCallUpdate(int iSystemReference, CallInformation callInformation)
	{
	    // Phone-to-phone call updates and call ends go to the communication control, as the SMS
	    // and local access results below do.
	    mCommunicationControl.IPhone2PhoneControlCallUpdate(iSystemReference, callInformation);
	}
	
	@Override
	public void IPhone2PhoneControlCallEnd(int iSystemReference, EndCause endCause, EndLocation endLocation)
	{
		mCommunicationControl.IPhone2PhoneControlCallEnd(iSystemReference, endCause, endLocation);
	}
	
	// ISms
	@Override
	public void ISmsResult(int iSystemReference, SmsResult smsResult, String sOptionsResultString)
	{
		mCommunicationControl.ISmsResult(iSystemReference, smsResult, sOptionsResultString);
	}
	
	   // ILocalAccess
    @Override
    public void ILocalAccessResultError(int iSystemReference, ELocalAccessResult eLocalAccessResult, String sLocalAccessResultDescription)
    {
        // Error and success for local access both go to the communication control; on success it
        // receives the number to use.
        mCommunicationControl.ILocalAccessResultError(iSystemReference, eLocalAccessResult, sLocalAccessResultDescription);
    }

    @Override
    public void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse)
    {
        mCommunicationControl.ILocalAccessResultOk(iSystemReference, sLocalAccessNumberToUse);
    }
    
    // ITest
    @Override
    public void ITestResultOk(int iSystemReference)
    {
        // Test results and per-step data go to mTestControl, which is created in onCreate but is
        // not started by Start.
        mTestControl.ITestResultOk(iSystemReference);
    }
    
    @Override
    public void ITestResultFailed(int iSystemReference, boolean bConnectionPossible, boolean bAudioPossible, String sEmailAddress, String sReportDataSubject, String sReportDataBody)
    {
        // The failure report carries the connection and audio flags along with the email address
        // and report text, all forwarded unchanged.
        mTestControl.ITestResultFailed(iSystemReference, bConnectionPossible, bAudioPossible, sEmailAddress, sReportDataSubject, sReportDataBody);
    }
    
    @Override
    public void ITestTestDataEachStep(int iSystemReference, String sTest, String sResult)
    {
        mTestControl.ITestTestDataEachStep(iSystemReference, sTest, sResult);
    }
    
    @Override
    public void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String parseExpression) 
    {  
        // The verification and banner callbacks from here on are listed after the test group, but
        // they are IUserAccount methods that go to mUserControl.
        mUserControl.IUserAccountSmsVerificationRequestSuccess(iSystemReference, parseExpression);
    }

    @Override
    public void IUserAccountSmsVerificationRequestFailed(int iSystemReference, int resultCode) 
    {   
        mUserControl.IUserAccountSmsVerificationRequestFailed(iSystemReference, resultCode);
    }

    @Override
    public void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference) 
    {      
        mUserControl.IUserAccountNarratorVerificationRequestSuccess(iSystemReference);
    }

    @Override
    public void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, int resultCode) 
    {  
        mUserControl.IUserAccountNarratorVerificationRequestFailed(iSystemReference, resultCode);
    }

    @Override
    public void IUserAccountVerificationValidationRequestSuccess(int iSystemReference)
    {       
        mUserControl.IUserAccountVerificationValidationRequestSuccess(iSystemReference);
    }

    @Override
    public void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int resultCode) 
    {   
        mUserControl.IUserAccountVerificationValidationRequestFailed(iSystemReference, resultCode);
    }

    @Override
    public void IUserAccountBannerHide() 
    {    
        mUserControl.IUserAccountBannerHide();
    }

    @Override
    public void IUserAccountBannerShowContent(final String baseUrl, final String webClientData) 
    {     
        // The parameters are final only inside this method; the strings go on to the user control
        // unchanged.
        mUserControl.IUserAccountBannerShowContent(baseUrl, webClientData);
    }

    @Override
    public void IUserAccountBannerThirdParty(final String[] names, final String[] values) 
    {       
        // Names and values are parallel arrays forwarded together.
        mUserControl.IUserAccountBannerThirdParty(names, values);
    }
}
