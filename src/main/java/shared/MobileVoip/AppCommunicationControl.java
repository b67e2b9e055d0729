/*
 * Coordinates every kind of call and message the app places: an outgoing VoIP call, a peer-to-peer
 * session, a phone-to-phone call, SMS sends and local-access number requests. Native engine
 * singletons (CallControl, P2P, Phone2PhoneControl, Sms, LocalAccess) report back through the
 * public callback methods here; those update the state fields, play tones, show dialogs and
 * re-broadcast the new state as Intents for the UI. SetDependencies must run after construction
 * and before any callback, because nearly every path uses the collaborators it sets. Most
 * user-facing entry points and timer tasks take the global CLock around their work. A VoIP-out
 * call log entry is held back from Connected until TotalCharge supplies its cost, or a 2-second
 * timer writes it without one.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zaldebex.com.HistoryDetailsSmsActivity;
import com.zaldebex.com.LocalAccessActivity;
import com.zaldebex.com.NumpadActivity;
import com.zaldebex.com.Phone2PhoneActivity;
import com.zaldebex.com.R;
import com.zaldebex.com.TabGroupNumpadActivity;

import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import shared.Media.AudioController;
import shared.MobileVoip.debug.CPUMonitor;

/**
 * Implements CommunicationControl; built once with a Context and notification resource ids, then
 * wired up through SetDependencies.
 */
public class AppCommunicationControl implements CommunicationControl {
	/**
	 * One fixed id, so setCallNotification replaces any earlier call notification and
	 * cancelCallNotification removes it.
	 */
	private static final int CALL_NOTIFICATION_ID = 2;
	/**
	 * General-settings key that stores the default local-access number read and written by the two
	 * accessors near the end of the class.
	 */
	private static final String DEFAULT_LOCAL_ACCESS = "dlan";
	private String m_sSelectedPhoneNumber = "";
	/**
	 * Reference returned by CallControl.StartCall; SendDTMF and StopCall pass it back, and it
	 * keeps its last value after the call ends.
	 */
	private int m_iCallSystemReference;
	/**
	 * Lazily filled by getCurrencySymbol; a null or empty value makes the next lookup query
	 * UserAccount again, so an unrecognised currency (stored as "") is looked up on every format.
	 */
	private String mCurrencySymbol = null;

	int m_iChargeSystemReference = 0;
	/**
	 * Formatted per-interval tariff set by Charge and exposed through getCurrentCharge; End and
	 * StopCall reset it to "".
	 */
	String m_sCurrentCharge = "";
	String m_sCurrentSetupCharge = "";

	/**
	 * Outbound VoIP call state; setCurrentCallState is the only writer in the shown code and
	 * broadcasts every change.
	 */
	private ECallState m_eCurrentCallState = ECallState.Idle;
	/**
	 * Set to VoIPOut by StartCall and to P2POutgoing or P2PIncoming by the P2P paths; it is sent
	 * with both state broadcasts.
	 */
	private ECallType m_eCurrentCallType = ECallType.None;
	private CallLogger mCallLogger;
	private ToneControl mToneControl;
	private ConnectivityControl mConnectivityControl;
	private UserControl mUserControl;
	private ConfigurationControl mConfigurationControl;
	private PhoneDataControl mPhoneDataControl;
	private TabControl mTabControl;
	private ContactEnrichment mContactEnrichment;
	private PermissionControl mPermissionControl;

	/**
	 * Number waiting for the numpad to dial; set by requestNumpadToStartCall and handed out once
	 * by GetRequestCallPhoneNumber, which clears it.
	 */
	private String mRequestCallPhoneNumber = null;
	
	/**
	 * True while the cellular phone rings or is off hook; incoming P2P sessions are refused with a
	 * busy result while it is set.
	 */
	private boolean mPhoneBusy = false;
	/**
	 * Set when a VoIP call connects or a P2P session is accepted; left unchanged when the call
	 * ends.
	 */
	private Date mCallStartTime;
	/**
	 * End cause of the last state change; -1 when setCurrentCallState was called without a cause.
	 */
	private int mEndCause;
	/**
	 * Written only by End, so it keeps the engine's last VoIP end cause even after later state
	 * changes reset mEndCause to -1.
	 */
	private int mLastCallEndCause;

	/**
	 * When true, StartCall, StartCallSession and StartPhone2PhoneCall refuse to start and show a
	 * toast instead.
	 */
	boolean mBlockCallStart;

	/**
	 * Follows the cellular call state so a native call takes priority over calls made in this app.
	 */
	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
	@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// IDLE clears busy, RINGING sets it, OFFHOOK sets it and also tears down any VoIP call
			// or P2P session; other states leave mPhoneBusy unchanged.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				mPhoneBusy = false;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				mPhoneBusy = true;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				mPhoneBusy = true;
				// Once the user answers or dials a cellular call, stopAnyCalls ends the VoIP call
				// and the P2P session so the audio is not shared.
				stopAnyCalls();
				break;
			default:
				break;
			}
			
			// Broadcasts on every callback, even when the busy value did not change.
			setPhoneBusy(mPhoneBusy);
			Debug.Trace(this, "PhoneStateListener.onDataConnectionStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", state, incomingNumber, Boolean.toString(mPhoneBusy));
		}
	};

	/**
	 * Guards startPhoneListener against registering the listener twice with the TelephonyManager.
	 */
	private boolean mListening = false;
	private String mIncomingPhoneNumber;
	private String mIncomingName;

	/**
	 * Lock object for mP2PState; getP2PState and onP2PEvent both synchronize on it.
	 */
	private final Object p2pSync = new Object();

	/**
	 * Current state of the P2P session state machine driven by onP2PEvent.
	 */
	private EP2PState mP2PState = EP2PState.idle;

	Context mContext;

	/**
	 * Stores the label, the call activity class and the notification resource ids, then starts
	 * listening for cellular call state; collaborators stay null until SetDependencies.
	 */
	public AppCommunicationControl(	Context context,
									String callLogLabel,
									Class<?> callActivityClass,
									int r_dwr_sym_action_call, 		// notification icon 
									int r_layout_custom_notification,// notification layout
									int r_drawable_dial_phone_number,// drawable shown in the notification
									int r_id_custom_content_text,     // id of the text view showing the current call
									int r_id_custom_content_image) {  // id of the image view showing @r_drawable_dial_phone_number	
		mContext = context;
		mCallLogLabel = callLogLabel;
		mCallActivityClass = callActivityClass;
		mR_drawable_sym_action_call = r_dwr_sym_action_call;
		mR_layout_custom_notification = r_layout_custom_notification;
		mR_drawable_ic_dial_phone_number_green = r_drawable_dial_phone_number;
		mR_id_custom_content_text = r_id_custom_content_text;
		mR_id_custom_content_image = r_id_custom_content_image;
								
		// Registration happens here, before SetDependencies; a listener callback that arrives
		// before then would reach mToneControl and the other collaborators while they are still
		// null.
		startPhoneListener();
	}
	
	/**
	 * Wires in the collaborators and loads the persisted "already warned" flags, so each caller-id
	 * warning is shown at most once across restarts.
	 */
	public void SetDependencies(ToneControl toneControl,
								UserControl userControl,
								ConnectivityControl connectivityControl,
								CallLogger callLogger,
								ConfigurationControl configurationControl,
								PhoneDataControl phoneDataControl,
								TabControl tabControl,
								ContactEnrichment contactEnrichment,
								PermissionControl permissionControl) {
		mToneControl = toneControl;
		mConnectivityControl = connectivityControl;
		mCallLogger = callLogger;
		mUserControl = userControl;
		mConfigurationControl = configurationControl;
		mPhoneDataControl = phoneDataControl;
		mTabControl = tabControl;
		mContactEnrichment = contactEnrichment;
		mPermissionControl = permissionControl;
		
		// Both flags default to false when the setting was never written.
		wasWarnedAboutSmsSender = mConfigurationControl.GetGeneralSetting("smswarned", false);
		wasWarnedAboutCallingWithoutId  = mConfigurationControl.GetGeneralSetting("callwarned", false);
	}
	
	public String GetSelectedPhoneNumber()
	{
        return m_sSelectedPhoneNumber;
	}

	/**
	 * Stores the number and broadcasts it so screens showing the selected number stay in step.
	 */
	public void SetSelectedPhoneNumber(String sSelectedPhoneNumber)
	{
		m_sSelectedPhoneNumber = sSelectedPhoneNumber;

        Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.SELECTED_PHONENUMBER");
        iIntent.putExtra("com.zaldebex.com.Value.SELECTED_PHONENUMBER", m_sSelectedPhoneNumber);
        mContext.sendBroadcast(iIntent);
    }
	
	/**
	 * Engine callback for the far end alerting; only moves the VoIP state to Ringing.
	 */
	public void Ringing(int iSystemReference)
	{
		Debug.Trace(this, "Ringing - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call ringing");

        setCurrentCallState(ECallState.Ringing);
    }
	
	/**
	 * Engine callback for an answered VoIP call; records the start time and holds back the call
	 * log entry until the charge is known.
	 */
	public void Connected(int iSystemReference)
	{
		Debug.Trace(this, "Connected - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call connected");

		mCallStartTime = new Date();
        setCurrentCallState(ECallState.Connected);

        // The entry is stored under the currently selected number with the time of connection;
        // TotalCharge or the fallback timer later writes it to the call log.
        addPostponedCallLog(new Date(), GetSelectedPhoneNumber());
    }
	
	/**
	 * Engine callback for a VoIP call ending with a numeric cause; plays a tone, maps the cause to
	 * a dialog, cleans up audio and Wi-Fi, and starts the charge wait.
	 */
	public void End(int iSystemReference, int iEndCause)
	{
		Debug.Trace(this, "End - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);
		mLastCallEndCause = iEndCause;
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call end, cause=" + iEndCause);
        // Clears the displayed tariff so no stale rate is shown after the call.
        m_sCurrentCharge = "";

		// end cause 2: user busy
		if (iEndCause == 2)
			mToneControl.StartBusyTone();
		else
			mToneControl.StartEndTone();

		// Causes 2–5 and 7–13 pick a message text; any other cause, such as 1 or 6, shows no
		// dialog.
		String userNotification = null;
        switch (iEndCause)
		{
			case 3:
				userNotification = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
			break;
							
			case 2:
				userNotification = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
			break;

			case 4:
				userNotification = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
            break;

			case 5:
				userNotification = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
            break;

			case 7:
				// Cause 7 first offers the buy-credit dialog; the generic text is shown only when
				// ShowBuyCreditDialog returns false.
				if (mUserControl.ShowBuyCreditDialog() == false)
					userNotification = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
			break;

			case 8:
				userNotification = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
			break;
			
			case 9:
				userNotification = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
			break;

			case 10:
				userNotification = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
			break;

			case 11:
				userNotification = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized));
			break;

			case 12:
				userNotification = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired));
			break;
			
			case 13:
				userNotification = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error));
			break;
		}
		
		// Shown with the "call failed" header and a single OK button with no listener.
		if (userNotification != null)
		{
			mUserControl.ShowAlertDialog(
					ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed)),
					userNotification,
					new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null),
					null);
		}

		// Passing the cause makes the Ended transition run the cleanup block in
		// setCurrentCallState and stores the cause for GetEndCause.
		setCurrentCallState(ECallState.Ended, iEndCause);

		// Hands audio focus back and restores the audio settings saved for the call.
		AudioController.Instance().abandonAudioFocus();
		AudioController.Instance().restoreOldAudioManagerSettings();

		mConnectivityControl.ReleaseWifiLock();
		
		// Schedules the fallback that logs the call without cost if TotalCharge does not arrive
		// within 2 seconds.
		waitForCharge();
	}

	/**
	 * Public entry that wraps the lookup in CLock; the internal formatters call getCurrencySymbol
	 * directly.
	 */
	public String GetCurrencySymbol()
	{
		CLock.getInstance().myLock();
		try{
			return getCurrencySymbol();
		}
		finally{
			CLock.getInstance().myUnlock();
		}

	}

	
	/**
	 * Compares case-insensitively, so "eur" and "EUR" map to the same symbol; an unknown code
	 * becomes "" and is not cached as found.
	 */
	private String getCurrencySymbol() {		
		if ((mCurrencySymbol == null) || mCurrencySymbol.length() == 0)
		{
			String sCurrency = UserAccount.getInstance().GetCurrency();
			Debug.Trace(this, "GetCurrency = %s", sCurrency); 
			
			if (sCurrency.compareToIgnoreCase("EUR") == 0)
				mCurrencySymbol = "\u20AC";
			else if (sCurrency.compareToIgnoreCase("GBP") == 0)
				mCurrencySymbol = "\u00A3";
			else if (sCurrency.compareToIgnoreCase("USD") == 0)
				mCurrencySymbol = "$";
			else
				mCurrencySymbol = "";
		}
		
		return mCurrencySymbol;
	}

	public String getCurrentCharge()
	{
		return m_sCurrentCharge;
	}

	public String getCurrentSetupCharge()
	{
		return m_sCurrentSetupCharge;
	}

	/**
	 * Engine callback with the final cost of the VoIP call; only a valid total writes the
	 * postponed log entry.
	 */
	public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs)
	{
		Debug.Trace(this, "TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d", iSystemReference, bValidTotalCharge ? "true" : "false", lChargeMicroCents, iDurationMs);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format("TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));
		if (bValidTotalCharge == true)
			processPostponedCallLog(lChargeMicroCents, iDurationMs / 1000);
	}

	/**
	 * Engine callback with the tariff during a call; formats both amounts and broadcasts them for
	 * the call screen.
	 */
	public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
	{
		Debug.Trace(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
		EventDbs.instance.Add(EventDbs.EventType.VoipOut,  String.format("Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", lSetupCharge, lTariff, iTariffInterval));
		m_sCurrentCharge = FormatCharge(lTariff, iTariffInterval);
		m_sCurrentSetupCharge = FormatSetupCharge(lSetupCharge);

        Intent iIntent = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
		iIntent.putExtra("com.zaldebex.com.Value.CHARGE", m_sCurrentCharge);
		iIntent.putExtra("com.zaldebex.com.Value.SETUP_CHARGE", m_sCurrentSetupCharge);
        mContext.sendBroadcast(iIntent);
	}
	
	/**
	 * Converts the integer tariff to a decimal by dividing by 1,000,000 and inserts the symbol and
	 * amount into the localized format string.
	 */
	public String FormatCharge(long lTariff, int iTariffInterval)
	{				
		String sCurrencySymbol = getCurrencySymbol();		
		
		double dblTariff = (double)lTariff / 1000000;

		// Pattern keeps at least two and at most five decimals, e.g. 1234567 becomes 1.234567 and
		// prints as "1.23457", while 50000 prints as "0.05".
		DecimalFormat dec = new DecimalFormat("0.00###");
		
		return String.format(mContext.getResources().getString(R.string.AppCommunicationControl_FormatCharge), sCurrencySymbol, dec.format(dblTariff));

	}
	
	/**
	 * Same scaling and pattern as FormatCharge but joined as symbol, space, amount, e.g. 0 gives
	 * the symbol followed by " 0.00".
	 */
	public String FormatSetupCharge(long lSetupCharge)
	{		
		String sCurrencySymbol = getCurrencySymbol();	
		double dblTariff = (double)lSetupCharge / 1000000;		

		DecimalFormat dec = new DecimalFormat("0.00###");

		return sCurrencySymbol + " " + dec.format(dblTariff);
	}
	
	/**
	 * Sets the flag that the three start methods check before starting anything.
	 */
	public void SetCallBlock(boolean block) {
		mBlockCallStart = block;		
	}
	
	public boolean ShouldCallBeBlocked(){
		return mBlockCallStart;
	}

	public ECallState GetCallState()
	{
		return getCurrentCallState();
	}
	
	/**
	 * Feeds a reset event only when a P2P session is active; every active state treats reset as a
	 * return to idle.
	 */
	public void ResetCallStates()
	{
		if (mP2PState != EP2PState.idle)
		{
			onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
		}
	}

	public ECallState getCurrentCallState() {
		return m_eCurrentCallState;
	}
		
	public int GetEndCause() {
		return mEndCause;
	}
	
	/**
	 * Only cause 7 counts as insufficient balance; mEndCause is -1 after transitions without a
	 * cause.
	 */
	public boolean IsEndCauseNoBalance() {
		// end cause 7: insufficient balance
		return mEndCause == 7;
	}

	/**
	 * Central VoIP state setter: it runs teardown when a call becomes Ended or Idle, runs setup
	 * when a call starts dialing, and always broadcasts state, number and call type.
	 */
	public void setCurrentCallState(ECallState eCurrentCallState, int endCause){
		Debug.Trace(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", m_eCurrentCallState, eCurrentCallState, endCause);
		Log.i("MobileVoip",String.format("Call is %s (%d)", eCurrentCallState, endCause));
		EventDbs.instance.Add(EventDbs.EventType.VoipOut,  "Call is " + eCurrentCallState.toString());
		
		// Teardown runs only on the step from an active state into Ended or Idle, so Idle after
		// Ended does not stop the monitor or unblock enrichment twice.
		if ((eCurrentCallState == ECallState.Ended || eCurrentCallState == ECallState.Idle) && (m_eCurrentCallState != ECallState.Ended && m_eCurrentCallState != ECallState.Idle))
		{
			CPUMonitor.getInstance().stop();
			cancelCallNotification();
			EventDbs.instance.Add(EventDbs.EventType.Connectivity,  "Unblock Contact Enrichment ");
			mContactEnrichment.Unblock();
			
			if (mTestCallUdpDisruption != null)
				mTestCallUdpDisruption.OnCallEnded();
		}
		
		// Setup runs only on entry into Dialing, so repeating Dialing does not restart the CPU
		// monitor or open a second call screen.
		boolean voipOutgoingCall = false;
		if (m_eCurrentCallState != ECallState.Dialing && eCurrentCallState == ECallState.Dialing)
		{
			CPUMonitor.getInstance().start(5);
			voipOutgoingCall = true;
			EventDbs.instance.Add(EventDbs.EventType.Connectivity,  "Block Contact Enrichment ");
			mContactEnrichment.Block();
			
			if (mTestCallUdpDisruption != null)
				mTestCallUdpDisruption.OnCallStarted();
		}

		// The state is stored before startVoipOutgoingCall runs, so anything that reads
		// GetCallState during the screen start sees Dialing.
		m_eCurrentCallState = eCurrentCallState;
		
		if (voipOutgoingCall)
			startVoipOutgoingCall(m_sSelectedPhoneNumber);
		
		// Overwritten on every call, including with -1 from the one-argument overload.
		mEndCause = endCause;

        // The broadcast uses the numeric ids of the state and the call type so receivers can
        // rebuild the enums.
        Intent iIntent = new Intent("com.zaldebex.com.BroadCastId.CURRENT_CALLSTATE");
        iIntent.putExtra("com.zaldebex.com.Value.CURRENT_CALLSTATE", eCurrentCallState.getId());   		
        iIntent.putExtra("com.zaldebex.com.Value.CURRENT_PHONENUMBER", m_sSelectedPhoneNumber);
        iIntent.putExtra("com.zaldebex.com.Value.CURRENT_CALLTYPE", GetCurrentCallType().getId());
        Debug.Trace(this, "SENDING BROADCAST_CURRENT_CALLSTATE{%s}", eCurrentCallState.toString());
        mContext.sendBroadcast(iIntent);
	}
	
	public void setCurrentCallState(ECallState eCurrentCallState)
	{
		// -1 means no end cause was given.
		setCurrentCallState(eCurrentCallState, -1);
	}

	/**
	 * Opens the call screen for a VoIP-out call; relies on the drawing activity that StartCall
	 * stored.
	 */
	private void startVoipOutgoingCall(String phoneNumber){
		Debug.Trace(this, "startVoipOutgoingCall - phoneNumber=%s", phoneNumber);
		startNewCallActivity(phoneNumber, null, ECallType.VoIPOut);
	}
	
	/**
	 * The P2P call screen is drawn from the numpad's tab, which is told through a broadcast to
	 * show itself as for a requested call.
	 */
	private void startP2POutgoingCall(String phoneNumber){
		Debug.Trace(this, "startP2POutgoingCall - phoneNumber=%s", phoneNumber);
		// the call screen goes in the Call tab, which is shown as for a requested call
		mMobileApplicationActivityForDrawingCallActivity = NumpadActivity.instance;
		mContext.sendBroadcast(new Intent(BROADCAST_START_CALL_REQUESTED));
		startNewCallActivity(phoneNumber, null, ECallType.P2POutgoing);
	}
	
	/**
	 * Keeps an activity that was stored earlier and falls back to the numpad only when none was
	 * stored.
	 */
	private void startP2PIncomingCall(String phoneNumber, String name){
		Debug.Trace(this, "startP2PIncomingCall - phoneNumber=%s, name=%s", phoneNumber, name);
		if (mMobileApplicationActivityForDrawingCallActivity == null)
			mMobileApplicationActivityForDrawingCallActivity = NumpadActivity.instance;
		startNewCallActivity(phoneNumber, name, ECallType.P2PIncoming);
	}

	/**
	 * Builds the Intent for the call screen and starts it as a child of the drawing activity's
	 * TabGroupActivity parent; a null drawing activity or a non-tab parent fails here.
	 */
	private void startNewCallActivity(String phoneNumber, String name, ECallType eCallType){
		Debug.Trace(this, "startNewCallActivity - phoneNumber='%s', name='%s', eCallType=%s", phoneNumber, name, eCallType);
		Intent intent = new Intent(mMobileApplicationActivityForDrawingCallActivity.getParent(), mCallActivityClass);
		// A null or empty name is shown as "Anonymous".
		if (name != null && name.compareTo("") != 0)
			intent.putExtra("name", name);
		else
			intent.putExtra("name", "Anonymous");
		intent.putExtra("phonenumber", phoneNumber);
        intent.putExtra("com.zaldebex.com.Value.CURRENT_PHONENUMBER", phoneNumber);
        intent.putExtra("com.zaldebex.com.Value.CURRENT_CALLTYPE", eCallType.getId());

		((TabGroupActivity)mMobileApplicationActivityForDrawingCallActivity.getParent()).startChildActivity("CallActivity", intent);
	}
	
	/**
	 * Label and resource ids supplied to the constructor for the call log and the ongoing-call
	 * notification.
	 */
	private String mCallLogLabel;
	private Class<?> mCallActivityClass;
	private int mR_drawable_sym_action_call;
	private int mR_layout_custom_notification;
	private int mR_drawable_ic_dial_phone_number_green;
	private int mR_id_custom_content_text;
	private int mR_id_custom_content_image;
	
	/**
	 * Posts an ongoing, non-clearable notification showing the number being called; tapping it
	 * opens the call activity.
	 */
	private void setCallNotification(String phoneNumber) {
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
	    int icon = mR_drawable_sym_action_call;
	    CharSequence tickerText = mCallLogLabel + " call";
	    long when = System.currentTimeMillis();

	    Notification notification = new Notification(icon, tickerText, when);
	    
	    Context context = mContext.getApplicationContext();
	    RemoteViews contentView = new RemoteViews(mContext.getPackageName(), mR_layout_custom_notification);
	    contentView.setImageViewResource(mR_id_custom_content_image, mR_drawable_ic_dial_phone_number_green);
	    contentView.setTextViewText(mR_id_custom_content_text, mCallLogLabel + " - calling " + phoneNumber);
	    notification.contentView = contentView;

	    Intent notifyIntent = new Intent(context, mCallActivityClass);
	    
        final int mNotifyCallActivityCode = Intent.FLAG_ACTIVITY_NEW_TASK;
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, notifyIntent, mNotifyCallActivityCode);
		notification.contentIntent = pi;

        // FLAG_ONGOING_EVENT with FLAG_NO_CLEAR keeps the entry until cancelCallNotification
        // removes it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;

        mNotificationManager.notify(CALL_NOTIFICATION_ID, notification);
    }
	
	/**
	 * Removes the call notification; it runs on VoIP teardown and when a P2P session returns to
	 * idle.
	 */
	private void cancelCallNotification(){
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
	    mNotificationManager.cancel(CALL_NOTIFICATION_ID);
	}
	
	public ECallType GetCurrentCallType(){
		return m_eCurrentCallType;
	}
	
	public void setCurrentCallType(ECallType eCurrentCallType){
		m_eCurrentCallType = eCurrentCallType;
	}
	
	/**
	 * Chooses the call path from the account's contact registry: registered numbers start a P2P
	 * session, others are handed to the numpad for a VoIP-out call.
	 */
	public void StartAnyTypeCall(String phoneNumber) {
		Debug.Trace(this, "startAnyTypeCall - phoneNumber='%s'", phoneNumber);
		IUserAccount.PhoneNumberClean phoneNumberClean = new IUserAccount.PhoneNumberClean();
		boolean isContactRegistered = UserAccount.getInstance().IsContactRegistered(phoneNumber, phoneNumberClean);
		Debug.Trace(this, "checkStartCallIntent - phoneNumber='%s', isContactRegistered=%s", phoneNumber, Boolean.toString(isContactRegistered));
		if(isContactRegistered){
			Debug.Trace(this, "checkStartCallIntent - phoneNumber is Velnora contact, start p2p session");
			StartCallSession(phoneNumber, "");
		} else {
			Debug.Trace(this, "checkStartCallIntent - phoneNumber is NOT a Velnora contact, start voip out");
			requestNumpadToStartCall(phoneNumber);
		}
	}
	
	/**
	 * Stores the number for the numpad, sets the one-shot return-to-call-tab flag, and broadcasts
	 * a call request.
	 */
	private void requestNumpadToStartCall(String phoneNumber) {
		mRequestCallPhoneNumber = phoneNumber;
        bReturnToCallTab = true;		
        Intent iIntent = new Intent("com.zaldebex.com.BroadcastId.CALL_REQUESTED");
        mContext.sendBroadcast(iIntent);
		
	}

	/**
	 * Read-once: the second call returns null until a new request is stored.
	 */
	public String GetRequestCallPhoneNumber() {
		String result = mRequestCallPhoneNumber;
		mRequestCallPhoneNumber = null;
		return result;
	}
	
	/**
	 * Checks without consuming, so the number is still there for GetRequestCallPhoneNumber.
	 */
	public boolean CheckRequestCall(){
		return mRequestCallPhoneNumber != null;
		
	}
	
	public String GetIncommingPhoneNumber() {
		return mIncomingPhoneNumber;
	}
	
	public String GetIncommingName() {
		return mIncomingName;
	}
	
	public EP2PState GetP2PState() 
	{
		return getP2PState();
	}
	
	public boolean GetPhoneBusy() {
		return mPhoneBusy;
	}
	
	/**
	 * Logs the change to the event store and broadcasts it as a boolean extra.
	 */
	private void setPhoneBusy(boolean phoneBusy) {
		Debug.Trace(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(phoneBusy));
		EventDbs.instance.Add(EventDbs.EventType.Phone, phoneBusy ? "Phone is busy" : "Phone is not busy");
		
		mPhoneBusy = phoneBusy;
		Intent iIntent = new Intent("com.zaldebex.com.Value.PHONE_BUSY");
		iIntent.putExtra("com.zaldebex.com.Value.PHONE_BUSY", phoneBusy);
		mContext.sendBroadcast(iIntent);
	}
	
	/**
	 * Any failure while registering is logged and the listener stays unregistered, with mListening
	 * still false.
	 */
	private void startPhoneListener() {
		 try {
		      if (!mListening) {
		         TelephonyManager tMgr = (TelephonyManager)mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		         tMgr.listen(mPhoneListener , PhoneStateListener.LISTEN_CALL_STATE);
		         mListening = true;
		      }
		 } catch (Throwable t) {
			 Log.e("MobileVoip", "", t);
		 }		
	}
	
	/**
	 * Ends whichever call types are active; both are checked, so a VoIP call and a P2P session are
	 * each stopped.
	 */
	protected void stopAnyCalls() {
		if(getCurrentCallState() != ECallState.Idle){
			StopCall();
		}
		if(getP2PState() != EP2PState.idle){
			EndSession("Phone off hook");
		}
	}
	
	/**
	 * Engine callback for an incoming P2P session; it is refused with a busy result while the
	 * phone is busy, otherwise stored and fed to the state machine.
	 */
	public void IP2PIncommingSession(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, String sOtherPartyName, String sInformation) {
		Debug.Trace(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sOtherPartyName, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PIncommingSession");

		if (mPhoneBusy == true)
		{
			EventDbs.instance.Add(EventDbs.EventType.VCCB, "EndSession because Busy");
			Debug.Trace(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
		    	// Ends the session without touching the P2P state, so the machine stays wherever
		    	// it was.
		    	P2P.getInstance().EndSession(iSystemReference, IP2P.CallResult.callResultBusy, "Busy");
		}	
		else 
		{
			// Type and caller details are stored before the event so the broadcast and
			// GetIncomming* see them.
			setCurrentCallType(ECallType.P2PIncoming);

			mP2PSessionSystemReference = iSystemReference;
			String iNo = sOtherParty;
			mIncomingPhoneNumber = iNo;
			mIncomingName = sOtherPartyName;
			onP2PEvent(new NamedSessionEvent(sessionType, sOtherParty, sOtherPartyName, sInformation, EP2PEvent.incomming));
		}
	}
	
	/**
	 * Engine callback for the other side or the server ending a session; a non-empty information
	 * text is shown as a 10-second toast. sInformation must not be null.
	 */
	public void IP2PEndSession(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, IP2P.SessionResult eSessionResult, String sInformation) {
		Debug.Trace(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, eSessionResult.toString(), sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PEndSession");
		if (sInformation.compareTo("") != 0)
		{
			mUserControl.PopupToast(sInformation, 1000*10);
		}
		
		// "busy" in any case selects the busy tone; any other text gets the end tone.
		if (sInformation.equalsIgnoreCase("busy"))
		{
			mToneControl.StartBusyTone();
		}
		else
		{
			mToneControl.StartEndTone();
		}
		
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.ended));
	}
	
	/**
	 * Engine callback for the far end ringing; moves dialing or wakingupdevice to ringing.
	 */
	public void IP2PSessionAlerting(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, String sInformation) {
		Debug.Trace(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionAlerting");

		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.alterting));

	}
	
	/**
	 * Engine callback for the other side accepting an outgoing session; records the start time and
	 * logs it as call type 2.
	 */
	public void IP2PSessionAccepted(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, String sInformation) {
		Debug.Trace(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionAccepted");

		mP2PSessionSystemReference = iSystemReference;
		mCallStartTime = new Date();
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.accepted));
		
		mCallLogger.InsertCallLogCall(new Date(), 2, mCallLogLabel, sOtherParty, null, null, null);
	}
	
	/**
	 * Engine callback for a session error; the error text travels as the event's information.
	 */
	public void IP2PSessionError(int iSystemReference, IP2P.SessionType sessionType, String sOtherParty, int iError, String sErrorString) 
	{
		Debug.Trace(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", iSystemReference, sessionType.toString(), sOtherParty, iError, sErrorString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionError");
		
		mToneControl.StartErrorTone();
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sErrorString, EP2PEvent.error));
	}

	/**
	 * Engine callback with the final outcome of a session; only the call log is written, the state
	 * machine is not touched.
	 */
	public void IP2PCallStatistics(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, IP2P.SessionResult eSessionResult)
	{
		Debug.Trace(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s", eSessionType.toString(), sOtherParty, sOtherPartyName, eSessionResult.toString());
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PCallStatistics");

		insertCallLog(eSessionType, sOtherParty, sOtherPartyName, eSessionResult);
	}
	
	/**
	 * Engine callback with a progress notice; the text "wakingupdevices", in any case, becomes a
	 * wakeup event and any other text an info event.
	 */
	public void IP2PSessionServerInformation(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation) {
		Debug.Trace(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionServerInformation");

	
		mP2PSessionSystemReference = iSystemReference;
		if(sInformation != null && sInformation.equalsIgnoreCase("wakingupdevices")){
			onP2PEvent(new WakingUpDevicesEvent(eSessionType, sOtherParty));	
		} else {
			onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, EP2PEvent.info));
		}		
	}

	/**
	 * Last session reference reported by the engine or returned by StartCallSession; EndSession,
	 * AcceptSession and RejectSession act on it.
	 */
	private int mP2PSessionSystemReference;

	/**
	 * Starts an outgoing P2P session only when no session and no active VoIP call exist; returns
	 * 1001 when it does not try, otherwise the engine result, where 0 means started.
	 */
	public int StartCallSession(String sBNummer, String sInformation){
		int result = 1001;
		
		EventDbs.instance.Add(EventDbs.EventType.P2P, "StartCallSession " + sBNummer);
		
		if (mBlockCallStart)
		{
			mUserControl.PopupToast("Call failed. Please wait and try again.", 3000);
			EventDbs.instance.Add(EventDbs.EventType.P2P, "Start blocked");
		}
		else if(mP2PState == EP2PState.idle && (m_eCurrentCallState == ECallState.Idle || m_eCurrentCallState == ECallState.Ended))
	    {
			setCurrentCallType(ECallType.P2POutgoing);
			// One-element array used as an out parameter for the new session reference.
			int[] ref = new int[1];
			result = P2P.getInstance().StartCallSession(ref, sBNummer, sInformation);
			Debug.Trace(this, "StartCallSession - <<< sBNummer=%s, sInformation=%s, result=%d, ref[0]=%d", sBNummer, sInformation, result, ref[0]);
	    	if(result  == 0)
	    	{
	    		mP2PSessionSystemReference = ref[0];
				 // The start event moves the machine from idle to dialing and opens the call
				 // screen.
				 onP2PEvent(new StartEvent(sBNummer, sInformation));
	    	} 
	    	else 
	    	{
		    	Log.e("P2P", "StartCallSession failed, result=" + result);
	    	}
	    }
		else
		{
			mUserControl.PopupToast("You can not start a new call when there is already a call active.", 3000);
			EventDbs.instance.Add(EventDbs.EventType.P2P, "P2P block - already calling");
		}
		
		return result;
	}

	/**
	 * Asks the engine to end the stored session; only on success are the end tone played and the
	 * end event fed to the machine.
	 */
	public int EndSession(String sInformation){
		EventDbs.instance.Add(EventDbs.EventType.P2P, "EndSession");
		
		int result = P2P.getInstance().EndSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
		if(result == 0){
			mToneControl.StartEndTone();
			onP2PEvent(new EndEvent(sInformation));
		} else {
	    	Log.e("P2P", "EndSession failed, result=" + result);
		}
		return result;
	}
	
	/**
	 * The accept event is fed before the engine call, so the machine is already connected even if
	 * the engine then returns an error.
	 */
	public int AcceptSession(String sInformation) {
		EventDbs.instance.Add(EventDbs.EventType.P2P, "AcceptSession");

		onP2PEvent(new AcceptEvent(sInformation));

		int result = P2P.getInstance().AcceptSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "AcceptSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
		if (result != 0)
	    	Log.e("P2P", "AcceptSession failed, result=" + result);
		return result;
	}

	/**
	 * The reject event is fed only when the engine accepted the rejection.
	 */
	public int RejectSession(String sInformation) {
		EventDbs.instance.Add(EventDbs.EventType.P2P, "RejectSession");

		int result = P2P.getInstance().RejectSession(mP2PSessionSystemReference, sInformation);
		Debug.Trace(this, "RejectSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
		if (result == 0){
			 onP2PEvent(new RejectEvent(sInformation));
		} else {
	    	Log.e("P2P", "RejectSession failed, result=" + result);
		}
		return result;
	}
	
	/**
	 * Synchronized read so callers on other threads see the latest state.
	 */
	public EP2PState getP2PState() {
		synchronized (p2pSync) {
			return mP2PState;
		}
	}
	
	/**
	 * P2P state machine: idle → incomming or dialing; dialing or wakingupdevice → ringing on
	 * alerting; ringing → connected on accepted; incomming → connected on accept; any end, error,
	 * ended or reset goes back to idle. Events a state does not list leave it unchanged but still
	 * broadcast.
	 */
	public synchronized void onP2PEvent(P2PEvent p2pEvent) {
		synchronized (p2pSync) {
			Debug.Trace(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", p2pEvent, mP2PState);
			EP2PState oldState = mP2PState;
			switch (mP2PState) {
				case idle:
					switch (p2pEvent.What()) {
						// Incoming: hold the Wi-Fi lock, ring, and open the incoming call screen.
						case incomming:{
								mConnectivityControl.GetWifiLock();
								mToneControl.StartIncomingRingtone();
								// The cast holds because incoming events are built only as
								// NamedSessionEvent in IP2PIncommingSession.
								NamedSessionEvent namedSessionEvent = (NamedSessionEvent) p2pEvent;
								startP2PIncomingCall(namedSessionEvent.mOtherPartyNr, namedSessionEvent.mOtherPartyName);
								mP2PState = EP2PState.incomming;
								break;
						}
						case start:{
								mConnectivityControl.GetWifiLock();
								// The state is set before the call screen opens, so the screen's
								// queries already see dialing.
								mP2PState = EP2PState.dialing;
								// Start events are built only by StartCallSession as StartEvent.
								StartEvent startEvent = (StartEvent) p2pEvent;
								startP2POutgoingCall(startEvent.mBNummer);
								break;
						}
					}
					break;
				// Leaving incomming for idle stops the ringtone and releases the Wi-Fi lock taken
				// on entry.
				case incomming:
					switch (p2pEvent.What()) {
						case reject:
						case error:
						case ended:
						case reset:
							mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mToneControl.StopIncomingRingtone();
							mP2PState = EP2PState.idle;
							break;
						// The local accept only stops the ringtone; the Wi-Fi lock stays held for
						// the connected session.
						case accept:
							mToneControl.StopIncomingRingtone();
							mP2PState = EP2PState.connected;
							break;
					}
					break;
				// Remote ended, local end, error or reset all release the lock and the
				// notification.
				case connected:
					switch (p2pEvent.What()) {
						case end:
						case error:
						case ended:
						case reset:
					 		mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
							break;
					}
					break;
				// Dialing and wakingupdevice share handling, so a wakeup can be followed by
				// alerting and a move to ringing.
				case dialing:
				case wakingupdevice:
					switch (p2pEvent.What()) {
						case end:
						case error:
						case ended:
						case reset:
							mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
					 		break;
				 		case alterting:
							mToneControl.StartOutgoingRingingTone();
							mP2PState = EP2PState.ringing;
							break;
						case wakeup:
							mP2PState = EP2PState.wakingupdevice;
				 			break;
					}
					break;
				// Ringing stops the outgoing ringing tone on both ways out: back to idle or on to
				// connected.
				case ringing:
					switch (p2pEvent.What()) {
						case end:
						case error:
						case ended:
						case reset:
					 		mConnectivityControl.ReleaseWifiLock();
					 		mToneControl.StopOutgoingRingingTone();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
					 		break;
				 		case accepted:
							mToneControl.StopOutgoingRingingTone();
							mP2PState = EP2PState.connected;
				 			break;
					}
					break;
			 }
			// Runs after every event, changed or not, so receivers always get from-state, to-state
			// and type.
			Debug.Trace(this, "onP2PEvent - transition from %s to %s", oldState, mP2PState);
			EventDbs.instance.Add(EventDbs.EventType.P2P, "P2P is " + mP2PState.toString());
			Log.i("MobileVoip",String.format("P2P is %s", mP2PState));
	        Intent intent = new Intent("com.zaldebex.com.BroadCastId.P2P");
	        intent.putExtra("com.zaldebex.com.Value.P2P_TO_STATE", mP2PState.getId());
	        intent.putExtra("com.zaldebex.com.Value.P2P_FROM_STATE", oldState.getId());
	        intent.putExtra("com.zaldebex.com.Value.CURRENT_CALLTYPE", GetCurrentCallType().getId());
	        // Adds the event type and the subclass's own extras, e.g. number and session type for
	        // session events.
	        p2pEvent.setExtras(intent);
	        mContext.sendBroadcast(intent);
		}

    }

	/**
	 * Only call sessions are logged: Accepted and AcceptedOtherDevice as type 1, Missed and Reject
	 * as type 3; other results and session types write nothing.
	 */
	private void insertCallLog(IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, IP2P.SessionResult eSessionResult)
	{
		if (eSessionType == IP2P.SessionType.sessionTypeCall)
		{
			switch (eSessionResult)
			{
				case Accepted:
				case AcceptedOtherDevice:
					mCallLogger.InsertCallLogCall(new Date(), 1, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
					break;
				case Missed:
					mCallLogger.InsertCallLogCall(new Date(), 3, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
					break;
				case Reject:
					mCallLogger.InsertCallLogCall(new Date(), 3, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
					break;
			}
		}
	}

	/**
	 * True while a P2P session is active, a VoIP call is neither Idle nor Ended, or a
	 * phone-to-phone reference is held.
	 */
	public boolean IsACallInProgress() {
		return mP2PState != EP2PState.idle || ((m_eCurrentCallState != ECallState.Idle) && (m_eCurrentCallState != ECallState.Ended) )|| m_iPhone2PhoneReference != null;
	}

	/**
	 * Ends every active call type under CLock; StopCall and EndPhone2PhoneCall take CLock again
	 * while this method still holds it.
	 */
	public void AbortAllCalls() {
		CLock.getInstance().myLock();
		try{
			if(mP2PState != EP2PState.idle){
				EndSession("Exit");
			}
			
			if((m_eCurrentCallState != ECallState.Idle) && (m_eCurrentCallState != ECallState.Ended)){
				StopCall();
			}
			
			if(m_iPhone2PhoneReference != null){
				EndPhone2PhoneCall(); 
			}
		}
		finally{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Starts a VoIP-out call after four checks in order: caller-id prompt, permission, block flag,
	 * call already in progress. Each early return still unlocks in finally.
	 */
	public void StartCall(String sPhoneNumber, MobileApplicationActivity mobileApplicationActivityForDrawingCallActivity)
	{
		CLock.getInstance().myLock();
		// Stored before the checks, so the drawing activity is updated even when the start is
		// refused.
		mMobileApplicationActivityForDrawingCallActivity = mobileApplicationActivityForDrawingCallActivity;
		try{
			
			// When the caller-id prompt is shown, the call waits; its Later button calls StartCall
			// again, which now passes because the warned flag is already set.
			if(userHasToChooseCallerId(sPhoneNumber,	mobileApplicationActivityForDrawingCallActivity))
				return;
				
			if(!mUserControl.IsUserPermittedTo(UserControl.EPermission.CallVoip))
			{
				return;
			}

			if (mBlockCallStart)
			{
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 3000);
				return;
			}
			else if (IsACallInProgress())
			{
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress), 3000);
				EventDbs.instance.Add(EventDbs.EventType.P2P, "Call block - already calling");
				return;
			}

			// Set before the engine call, so the Dialing broadcast and the call screen carry this
			// number.
			SetSelectedPhoneNumber(sPhoneNumber);
	
			int iErrorCode;
	
			int[] iReference = new int[1];
			iErrorCode = CallControl.getInstance().StartCall(iReference, sPhoneNumber);
			if (iErrorCode == 0)
			{
				m_iCallSystemReference = iReference[0];
				setCurrentCallType(ECallType.VoIPOut);
				// Dialing triggers the setup block in setCurrentCallState, which also opens the
				// call screen.
				setCurrentCallState(ECallState.Dialing);
				
				// The Wi-Fi lock is taken only after the engine accepted the call and released
				// again in End or StopCall.
				mConnectivityControl.GetWifiLock();
			}
			else
			{
				// An engine failure reuses the blocked-state toast text; the error code goes only
				// to the trace and the log.
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 3000);
				String sError = String.format("StartCall - FAILED with errorcode{%d}", iErrorCode);
				Debug.Trace(this, sError);
				Log.e("VPO", sError);
			}
		}
		finally{
			CLock.getInstance().myUnlock();
		}
		
	}
	
	/**
	 * Sends tones on the last VoIP reference, whether or not a call is active.
	 */
	public void SendDTMF(String sDtmf)
	{
		Debug.Trace(this, "SendDTMF - sDtmf=%s", sDtmf);
		CallControl.getInstance().SendDtmf(m_iCallSystemReference, sDtmf);
	}
	
	/**
	 * Ends the VoIP call under CLock; on success the state goes Idle, which runs teardown, then
	 * the lock is released and the end tone played.
	 */
	public void StopCall()
	{
		CLock.getInstance().myLock();
		try {
	
			EventDbs.instance.Add(EventDbs.EventType.VoipOut,  "User ends call");
	
			int result = CallControl.getInstance().EndCall(m_iCallSystemReference);
			// Cleared even when the engine reports failure.
			m_sCurrentCharge = "";
			if (result == 0) {
				setCurrentCallState(ECallState.Idle);
				mConnectivityControl.ReleaseWifiLock();
				mToneControl.StartEndTone();
			} else {
				Log.e("VPO", "StopCall failed, result=" + result);
			}
	
	
			// Runs whatever the result, so a postponed log entry still gets its fallback.
			waitForCharge();
		}
		finally{
			CLock.getInstance().myUnlock();
		}
		
		// Audio is restored after CLock is released.
		AudioController.Instance().abandonAudioFocus();
		AudioController.Instance().restoreOldAudioManagerSettings();
	}

    public Date GetCallStartTime() {
		return mCallStartTime;
	}

	/**
	 * Empty callbacks; charge information reaches this class through Charge instead.
	 */
	public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval) {
	}

	public void IChargeInfoFailed(int iSystemReference) {
	}

    /**
     * At most one pending VoIP log entry; a new Connected replaces an unwritten one.
     */
    private PostponedVoipOutCallLog mPostponedCallLog = null;
    MobileApplicationActivity mMobileApplicationActivityForDrawingCallActivity;
    /**
     * One timer thread shared by every StopWaiting task.
     */
    Timer mPostponedTimer = new Timer();

	/**
	 * Null means no phone-to-phone call is active on this device.
	 */
	Integer m_iPhone2PhoneReference = null;
    
    private void addPostponedCallLog(Date date, String phoneNumber){
    	mPostponedCallLog = new PostponedVoipOutCallLog(date, phoneNumber);
    }
    
    /**
     * Nothing is scheduled when no entry is pending, e.g. when End follows a call that never
     * connected.
     */
    private void waitForCharge(){
    	if(mPostponedCallLog != null){
    		mPostponedTimer.schedule(new StopWaiting(mPostponedCallLog), 2000);
    	}

    }
    

	/**
	 * Writes the pending entry as type 2 with cost and duration in seconds, then clears it so the
	 * fallback timer finds nothing.
	 */
	private void processPostponedCallLog(long charge, long duration){
		if(mPostponedCallLog != null){
			mCallLogger.InsertCallLogCall(mPostponedCallLog.mDate, 2, mCallLogLabel, mPostponedCallLog.mPhoneNumber, null,  charge, duration);
			mPostponedCallLog = null;
		} else {
			Debug.Trace(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d", charge, duration);
		}
	}
	
	 
	/**
	 * Compares by identity, so a timer from an older call does nothing once TotalCharge wrote the
	 * entry or a newer call replaced it.
	 */
	private void processPostponedCallLog(PostponedVoipOutCallLog postponedCallLog)
	{
		if (mPostponedCallLog == postponedCallLog)
		{
			mCallLogger.InsertCallLogCall(mPostponedCallLog.mDate, 2, mCallLogLabel, mPostponedCallLog.mPhoneNumber, null, null, null);
			mPostponedCallLog = null;
		}
	}

	/**
	 * Timer task holding the entry that was pending when waitForCharge ran; runs on the timer
	 * thread under CLock.
	 */
	private class StopWaiting extends TimerTask{

			private PostponedVoipOutCallLog mPostponedCallLogToClear;
			
			public StopWaiting(PostponedVoipOutCallLog postponedCallLogs){
				this.mPostponedCallLogToClear = postponedCallLogs;
			}
            @Override
            public void run() {
				 CLock.getInstance().myLock();
					try{
						//if there is still post pone call log, means no response on total charge
						//in this case, add call log without cost
				        processPostponedCallLog(mPostponedCallLogToClear);
					}
					finally{
						CLock.getInstance().myUnlock();
					}    
            }
    }
	
	/**
	 * Time of connection and number kept until the call log entry is written.
	 */
	private static class PostponedVoipOutCallLog{
		public PostponedVoipOutCallLog(Date date, String phoneNumber) {
			mDate = date;
			mPhoneNumber = phoneNumber;
		}

		public Date mDate;
		public String mPhoneNumber;
	}

	//**************************************
	// Phone2Phone Implementation
	//**************************************
	public void StartPhone2PhoneCall(String sANummer, String sBNummer)
	{
		// Starts a phone-to-phone call after the permission, block and already-running checks;
		// only one such call per device.
		CLock.getInstance().myLock();
		try{
			if (!mUserControl.IsUserPermittedTo(UserControl.EPermission.CallBack))
			{
				return;
			}
			
			if (mBlockCallStart)
			{
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), 3000);
				return;
			}
					
			// If there is a Phone2Phone call in progress on this device, then don't start a new one
			if (m_iPhone2PhoneReference != null)
			{
				// Toast length here is Toast.LENGTH_LONG, while the block check above passes 3000.
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG);				
			    return;
			}
			
			int[] iReference = new int[1];
			// On success the reference marks the call active for IsACallInProgress and the Wi-Fi
			// lock is held until the call ends.
			int error = Phone2PhoneControl.getInstance().StartCall(iReference, sANummer, sBNummer);
			if (error == 0)
			{
				m_iPhone2PhoneReference = iReference[0];
				mConnectivityControl.GetWifiLock();
			}
			else
			{
				// The engine error code is inserted into the support-code message.
				mUserControl.PopupToast(String.format(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), error), Toast.LENGTH_LONG);
			}
		}
		finally{
			CLock.getInstance().myUnlock();
		}

	}

	/**
	 * No-op when no call is active; otherwise ends it, releases the lock and clears the reference.
	 */
	public void EndPhone2PhoneCall()
	{
		CLock.getInstance().myLock();
		try{
			if (m_iPhone2PhoneReference == null)
			{
				return;
			}
			
			Phone2PhoneControl.getInstance().EndCall(m_iPhone2PhoneReference);
			mConnectivityControl.ReleaseWifiLock();
			m_iPhone2PhoneReference = null;
		}
		finally{
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Re-broadcasts a status update for both call legs; the charge fields are added only when that
	 * leg has charge data, and the *CHARGEVALID flag tells receivers whether to read them.
	 */
	public void IPhone2PhoneControlCallUpdate(int iSystemReference, IPhone2PhoneControl.CallInformation callInformation)
	{
		Intent intent = new Intent("com.zaldebex.com.Phone2Phone.UPDATE");
        intent.putExtra("com.zaldebex.com.Phone2Phone.ANR", callInformation.ASideInfo.Nr);
        intent.putExtra("com.zaldebex.com.Phone2Phone.ASTATE", callInformation.ASideInfo.State.getId());
        intent.putExtra("com.zaldebex.com.Phone2Phone.ACONNECTEDSECS", callInformation.ASideInfo.ConnectedSecs);
		if( callInformation.ASideInfo.Charge != null)
	   	{
		    intent.putExtra("com.zaldebex.com.Phone2Phone.ACHARGEVALID", true);
	        intent.putExtra("com.zaldebex.com.Phone2Phone.ASETUP", callInformation.ASideInfo.Charge.SetupCharge);
	        intent.putExtra("com.zaldebex.com.Phone2Phone.ATARIF", callInformation.ASideInfo.Charge.Tariff);
	        intent.putExtra("com.zaldebex.com.Phone2Phone.AINTERVAL", callInformation.ASideInfo.Charge.Interval);
	   	}
	   	else
	   	{
		    intent.putExtra("com.zaldebex.com.Phone2Phone.ACHARGEVALID", false);
	   	}
        
        intent.putExtra("com.zaldebex.com.Phone2Phone.BNR", callInformation.BSideInfo.Nr);
        intent.putExtra("com.zaldebex.com.Phone2Phone.BSTATE", callInformation.BSideInfo.State.getId());
        intent.putExtra("com.zaldebex.com.Phone2Phone.BCONNECTEDSECS", callInformation.BSideInfo.ConnectedSecs);
		if( callInformation.BSideInfo.Charge != null)
	   	{
		    intent.putExtra("com.zaldebex.com.Phone2Phone.BCHARGEVALID", true);
	        intent.putExtra("com.zaldebex.com.Phone2Phone.BSETUP", callInformation.BSideInfo.Charge.SetupCharge);
	        intent.putExtra("com.zaldebex.com.Phone2Phone.BTARIF", callInformation.BSideInfo.Charge.Tariff);
	        intent.putExtra("com.zaldebex.com.Phone2Phone.BINTERVAL", callInformation.BSideInfo.Charge.Interval);
	   	}
	   	else
	   	{
		    intent.putExtra("com.zaldebex.com.Phone2Phone.BCHARGEVALID", false);
	   	}
			   
	    mContext.sendBroadcast(intent);
	    
	}

	/**
	 * Engine callback for the end of a phone-to-phone call; clears the reference and releases
	 * Wi-Fi before telling the UI.
	 */
	public void IPhone2PhoneControlCallEnd(int iSystemReference, IPhone2PhoneControl.EndCause endCause, IPhone2PhoneControl.EndLocation endLocation)
	{
		Debug.Trace(this, "IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", iSystemReference, endCause, endLocation);
		mConnectivityControl.ReleaseWifiLock();
		m_iPhone2PhoneReference = null;
		
        Intent intent = new Intent("com.zaldebex.com.Phone2Phone.END");
        intent.putExtra("com.zaldebex.com.Phone2Phone.ENDCAUSE", endCause.getId());
        intent.putExtra("com.zaldebex.com.Phone2Phone.ENDLOCATION", endLocation.getId());
		mContext.sendBroadcast(intent);
	    
	    // A low balance opens the buy-credit dialog instead of a message.
	    if (endCause == IPhone2PhoneControl.EndCause.BalanceTooLow)
	    {
			mUserControl.ShowBuyCreditDialog();
	    }
	    else
		{
	    	String message = null;
	    	
		    // Normal ending also shows a dialog under the "call failed" header; causes not listed
		    // show none.
		    switch (endCause)
		    {
			    case Busy:
			    	message = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
			    	break;

				case ExternalProtocolCause:
			    case SystemFailure:
			    case Unknown:
			    case NotFound:
			    	message = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
			    	break;

			    case NoAnswer:
			    	message = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
			    	break;

			    case Normal:
			    	message = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
			    	break;
			    	
			    case InvalidNumber:
			    	message = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
			    	break;

			    case ServiceNotAllowdForThisLabel:
			    	message = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed));
			    	break;
		    }
		    
		    if (message != null)
		    {
		    	mUserControl.ShowAlertDialog(
		    			ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed)),
		    			message,
		    			new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null),
		    			null);
		    }
		}
	}

	/**
	 * Returns null when no phone-to-phone call is active, otherwise the engine's current
	 * information.
	 */
	public IPhone2PhoneControl.CallInformation GetPhone2PhoneInformation()
	{
		CLock.getInstance().myLock();
		try{
			if (m_iPhone2PhoneReference == null)
			{
				return null;
			}
			IPhone2PhoneControl.CallInformation ci = Phone2PhoneControl.getInstance().GetInformation(m_iPhone2PhoneReference);
			
			return ci;
		}
		finally{
			CLock.getInstance().myUnlock();
		}
	}
	
	//**************************************
	//* Private parts
	//**************************************
	private boolean wasWarnedAboutCallingWithoutId = false;
	/**
	 * Persisting the flag keeps the call warning from being shown again after a restart.
	 */
	private void userHasBeenWarnedAboutCallingWithoutCallerId(){
		wasWarnedAboutCallingWithoutId = true;
		mConfigurationControl.SetGeneralSetting("callwarned", true);
	}
	
	private boolean wasWarnedAboutSmsSender = false;
	/**
	 * Same as above for the SMS warning, under its own setting key.
	 */
	private void userHasBeenWarnedAboutTextingWithoutCallerId(){
		wasWarnedAboutSmsSender = true;
		mConfigurationControl.SetGeneralSetting("smswarned", true);
		
	}
	
    private boolean bReturnToSmsTab = false;
	/**
	 * One-shot: returns true once after the flag was set, then false until it is set again.
	 */
	public boolean HasReturnedToSmsTab() {
		if(bReturnToSmsTab){
			bReturnToSmsTab = false;
			return true;
		} else {
			return bReturnToSmsTab;
		}
	}

	/**
	 * One-shot like HasReturnedToSmsTab; requestNumpadToStartCall sets the flag.
	 */
	public boolean HasReturnedToCallTab() {
		
		if(bReturnToCallTab){
			bReturnToCallTab = false;

			return true;
		} else {
			return bReturnToCallTab;
		}
	}

	
    /**
     * SMS screen passed to SendSms; its parent is named in the broadcast from ReturnToParentTab.
     */
    MobileApplicationActivity mActiveSmsActivity;
    
    /**
     * Sets the SMS return flag and broadcasts an SMS request, adding the parent name only when the
     * active SMS activity and its parent exist.
     */
    public void ReturnToParentTab(){
        bReturnToSmsTab = true;
    	Intent iIntent = new Intent("com.zaldebex.com.BroadcastId.SMS_REQUESTED");
    	if(mActiveSmsActivity != null && mActiveSmsActivity.getParent() != null){
    		
        	Bundle mBundle = new Bundle();
    		mBundle.putString("ParentTabActivity", mActiveSmsActivity.getParent().toString());    		
    		iIntent.putExtras(mBundle);
        }
		mContext.sendBroadcast(iIntent);
    }



    private boolean bReturnToCallTab = false;

	/**
	 * Shows a one-time prompt when caller ids are allowed, the user was not warned, and no caller
	 * id is set; returns true when the prompt was shown.
	 */
	private boolean userHasToChooseCallerId(final String sPhoneNumber, final MobileApplicationActivity mobileApplicationActivityForDrawingCallActivity) {
		String callerId = mUserControl.GetCallerId();
		if(mPermissionControl.isAllowed(PermissionControl.Permission.caller_id) 
				&& !wasWarnedAboutCallingWithoutId 
				&& (callerId == null || callerId.contentEquals(""))){
			// Marked as warned before the dialog opens, so whichever button is pressed the prompt
			// is not shown again.
			userHasBeenWarnedAboutCallingWithoutCallerId();
			mUserControl.ShowAlertDialog(
					mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
					mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall),
					new UserControl.Alert.Button(
							mContext.getResources().getString(R.string.Global_ButtonTextSelectNow), 
							new DialogInterface.OnClickListener(){
								public void onClick(	DialogInterface dialog,	int which) {
									Bundle mBundle = new Bundle();
									mBundle.putString("number", sPhoneNumber);									
									// "Select now" opens the caller-id redirect for this number,
									// with settings pushed onto the same request.
									TabControl.RedirectionRequest request = mTabControl.CreateRedirection("com.zaldebex.com.REDIRECT.CALLER_ID", mBundle);
									request.Push("com.zaldebex.com.REDIRECT.SETTINGS", null);
									mTabControl.RequestRedirection(request);									
								}														
							}
					),
					new UserControl.Alert.Button(
							mContext.getResources().getString(R.string.Global_ButtonTextLater), 
							new DialogInterface.OnClickListener(){
								public void onClick(	DialogInterface dialog,	int which) {
									// "Later" retries the call; the warned flag now makes this
									// method return false.
									StartCall(sPhoneNumber, mobileApplicationActivityForDrawingCallActivity);
								}														
							}
					)
				);
			return true;
		}
		return false;
		
	}

    /**
     * Returns null when no default has been stored.
     */
    public String GetDefaultLocalAccessNumber(){
    	return mConfigurationControl.GetGeneralSetting(DEFAULT_LOCAL_ACCESS, null);
    }

    public void SetDefaultLocalAccessNumber(String phoneNumber){
    	mConfigurationControl.SetGeneralSetting(DEFAULT_LOCAL_ACCESS,  phoneNumber);
    }
    
	@Override
	public CallUdpDisruptionSetting GetTestCallUdpDisruptionSetting() {
		// Returns the current disruption test object, or null when none is set.
		CLock.getInstance().myLock();
		try{
			return mTestCallUdpDisruption;
		}
		finally{
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Replaces any disruption test; the old one is cancelled, which restores UDP if it was being
	 * disrupted. A zero delay or duration leaves none set.
	 */
	@Override
	public void SetTestCallUdpDisruption(int delay, int duration) {
		CLock.getInstance().myLock();
		try{
			if (mTestCallUdpDisruption != null)
			{
				mTestCallUdpDisruption.Cancel();
				mTestCallUdpDisruption = null;
			}

			if ((delay != 0) && (duration != 0))
				mTestCallUdpDisruption = new TestCallUdpDisruption(delay, duration);
		}
		finally{
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Base for events that carry an information text, added to the broadcast as an extra.
	 */
	private class InfoEvent extends P2PEvent
	{
		public String mInfo;
		
		public InfoEvent(String sInformation, EP2PEvent event)
		{
			super(event);
			mInfo = sInformation;
		}
		
		@Override
		protected void setDetailedExtras(Intent intent){
			super.setDetailedExtras(intent);
			intent.putExtra("com.zaldebex.com.Value.P2P_EVENT_INFO", this.mInfo);
		}
		
	}
	
	/**
	 * Start event with the dialled number, used by onP2PEvent to open the outgoing call screen.
	 */
	private class StartEvent extends InfoEvent 
	{
		public String mBNummer;
		
		public StartEvent(String sBNummer, String sInformation)
		{
			super(sInformation, EP2PEvent.start);
			mBNummer = sBNummer;
		}
		
		@Override
		protected void setDetailedExtras(Intent intent){
			super.setDetailedExtras(intent);		
			intent.putExtra("com.zaldebex.com.Value.P2P_EVENT_BNR", this.mBNummer);
		}



	}	

	private class EndEvent extends InfoEvent 
	{		
		public EndEvent(String sInformation)		{
			super(sInformation, EP2PEvent.end);
		}
	}

	private class AcceptEvent extends InfoEvent 
	{

		public AcceptEvent(String sInformation)		{
			super(sInformation, EP2PEvent.accept);
		}
	}

	private class RejectEvent extends InfoEvent 
	{

		public RejectEvent(String sInformation)		{
			super(sInformation, EP2PEvent.reject);
		}

	}

	private class ResetEvent extends InfoEvent 
	{

		public ResetEvent(String sInformation)		{
			super(sInformation, EP2PEvent.reset);
		}

	}

	/**
	 * Wakeup event with number and session type but no information text.
	 */
	private class WakingUpDevicesEvent extends P2PEvent
	{
		public String mOtherPartyNr;
		public IP2P.SessionType mSessiontType;
		public WakingUpDevicesEvent(IP2P.SessionType type, String OtherPartyNr) 
		{
			super(EP2PEvent.wakeup);
			mOtherPartyNr = OtherPartyNr;
			mSessiontType = type;
		}
		
		@Override
		protected void setDetailedExtras(Intent intent){
			super.setDetailedExtras(intent);
			intent.putExtra("com.zaldebex.com.Value.P2P_OTHER_PARTY_NR", this.mOtherPartyNr);
			intent.putExtra("com.zaldebex.com.Value.P2P_SESSION_TYPE", this.mSessiontType.getId());
		}
	}

	/**
	 * Event for engine session callbacks, adding the other party's number and the session type id.
	 */
	private class SessionEvent extends InfoEvent 
	{

		public String mOtherPartyNr;
		public IP2P.SessionType mSessiontType;
		public SessionEvent(IP2P.SessionType type, String OtherPartyNr, String sInformation, EP2PEvent event)
		{
			super(sInformation, event);
			mOtherPartyNr = OtherPartyNr;
			mSessiontType = type;
		}
		
		@Override
		protected void setDetailedExtras(Intent intent){
			super.setDetailedExtras(intent);
			intent.putExtra("com.zaldebex.com.Value.P2P_OTHER_PARTY_NR", this.mOtherPartyNr);
			intent.putExtra("com.zaldebex.com.Value.P2P_SESSION_TYPE", this.mSessiontType.getId());
		}
	}

	/**
	 * Session event that also carries the caller's display name, used only for incoming sessions.
	 */
	private class NamedSessionEvent extends SessionEvent
	{
		public String mOtherPartyName;

		public NamedSessionEvent(IP2P.SessionType type, String OtherPartyNr, String OtherPartyName, String sInformation, EP2PEvent incomming)
		{
			super(type, OtherPartyNr, sInformation, incomming);
			mOtherPartyName = OtherPartyName;
		}
		
		@Override
		protected void setDetailedExtras(Intent intent){
			super.setDetailedExtras(intent);
			intent.putExtra("com.zaldebex.com.Value.P2P_OTHER_PARTY_NAME", this.mOtherPartyName);
		}
	}
	
	/**
	 * Base event: What gives the type that drives onP2PEvent, and setExtras writes the type id
	 * before calling the subclass hook.
	 */
	private class P2PEvent
	{
		private EP2PEvent mP2PEvent;
		
		public P2PEvent(EP2PEvent p2pEvent)
		{
			mP2PEvent = p2pEvent;
		}
		
		public EP2PEvent What()
		{
			return mP2PEvent;
		}
		
		public void setExtras(Intent intent){
			intent.putExtra("com.zaldebex.com.Value.P2P_EVENT_TYPE", mP2PEvent.getId());
			setDetailedExtras(intent);
		}

		protected void setDetailedExtras(Intent intent) {

		}

	}
	
	/**
	 * Event types with fixed ids; parse maps each id back and throws InvalidParameterException for
	 * any id outside 0–12.
	 */
	enum EP2PEvent {
		incomming(0),
		ended(1),
		alterting(2),
		accepted(3),
		error(4),
		info(5),
		stats(6),
		start(7),
		end(8),
		accept(9),
		reject(10),
		reset(11), 
		wakeup(12);
		
		private final int id;
	    EP2PEvent(int id) { this.id = id; }
	    public int getId() { return id; }		
	    public static EP2PEvent parse(int id){
	    	EP2PEvent result;	
	    	switch (id) {
	    	case 0: result = incomming; break;
	    	case 1: result = ended; break;
	    	case 2: result = alterting; break;
	    	case 3: result = accepted; break;
	    	case 4: result = error; break;
	    	case 5: result = info; break;
	    	case 6: result = stats; break;
	    	case 7: result = start; break;
	    	case 8: result = end; break;
	    	case 9: result = accept; break;
	    	case 10: result = reject; break;
	    	case 11: result = reset; break;
	    	case 12: result = wakeup; break;
			default: throw new InvalidParameterException();
	    	}
	    	return result;
	    }

	
	}
	
	/**
	 * Reference of the outstanding local-access request; null when none is pending.
	 */
	Integer localAccessSystemReference = null;
	/**
	 * SMS handed over by RequestSMS and taken once by GetRequestedSMS.
	 */
	private RequestedSMS mRequestedSms = null;
	
	/**
	 * Sends one SMS per recipient under CLock; the returned result is that of the last recipient,
	 * or eUnknownError when permission is missing or the caller-id warning is shown.
	 */
	public VCCBError SendSms(ArrayList<ContactNumber> recipients, String text, MobileApplicationActivity mobileApplicationActivity){
		Debug.Trace(this, "SendSms - Number of recipients[%d] text[%s] ", recipients.size(), text);
		mActiveSmsActivity = mobileApplicationActivity;
        bReturnToSmsTab = false;

		if (!mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage)) {
			EventDbs.instance.Add(EventDbs.EventType.VCCB, "Sms not permitted");
			return VCCBError.eUnknownError;
		}
		
    	VCCBError result = VCCBError.eUnknownError;
        CLock.getInstance().myLock();
        try{ 
    		String callerId = mUserControl.GetCallerId();
    		// Without a caller id, the first send shows a warning and sends nothing; later sends
    		// go ahead without a caller id.
    		if((callerId == null || callerId.contentEquals("")) && !wasWarnedAboutSmsSender){
    			userHasBeenWarnedAboutTextingWithoutCallerId();
    			mUserControl.ShowAlertDialog(
    					mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
    					mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS),
    					new UserControl.Alert.Button(
    							mContext.getResources().getString(R.string.Global_ButtonTextSelectNow), 
    							new DialogInterface.OnClickListener(){
    								public void onClick(	DialogInterface dialog,	int which) {
        								Bundle mBundle = new Bundle();
        								mBundle.putBoolean("redirectSMS", true);
										TabControl.RedirectionRequest request = mTabControl.CreateRedirection("com.zaldebex.com.REDIRECT.CALLER_ID", mBundle);
										request.Push("com.zaldebex.com.REDIRECT.SETTINGS", null);
										mTabControl.RequestRedirection(request);
    								}														
    							}
    					),
						new UserControl.Alert.Button(
								mContext.getResources().getString(R.string.Global_ButtonTextLater), 
								new DialogInterface.OnClickListener(){
									public void onClick(	DialogInterface dialog,	int which) {
										// The follow-up dialog runs under CLock and names the
										// current account's user name.
										CLock.getInstance().myLock();
										try{
						    			mUserControl.ShowAlertDialog(
						    					mContext.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle),
						    					String.format(mContext.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage), mUserControl.GetCurrentAccountInfo().sUserName),
						    					new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null),
						    					null);
										}
										finally{
											CLock.getInstance().myUnlock();
										}
										
									}														
								}
						)
    			);
    			return result;
    		}


        	for (ContactNumber contact : recipients) {
    	        Debug.Trace(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", contact.PhoneNumber, contact.Name, text);
    	        EventDbs.instance.Add(EventDbs.EventType.User, String.format("SendSms to %s (%s): %s", contact.PhoneNumber, contact.Name, text));
    			int[] iSystemReference = {0};
    			result = VCCBError.parse(Sms.getInstance().SendSms(iSystemReference, contact.PhoneNumber, text));
    			// Each message is stored straight away as a successful or failed send request,
    			// before the network result arrives.
    			SmsStorage.Sms sms = new SmsStorage.Sms(new PhoneAddress(contact.PhoneNumber), new Date(), text, result == VCCBError.eNoError ? SmsStorage.Sms.Result.sendRequestSuccess : SmsStorage.Sms.Result.sendRequestFailed, SmsStorage.Sms.Direction.outgoing);
    			mPhoneDataControl.insertSms(sms);
    			// Only accepted sends are kept in pendingSms, keyed by their reference, for
    			// ISmsResult to update.
    			if (result == VCCBError.eNoError)			
    				pendingSms.put(iSystemReference[0], sms);
    			else
                    EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format("Sms send error %s", result.toString()));
    		}
        }
        finally {
        	CLock.getInstance().myUnlock();
        }
    	return result;
	}
	
	/**
	 * Copies the engine's counts from one-element out arrays into cSmsInfo.
	 */
	public void SmsInfo(String sText, int iCharacterCount, SmsInfo cSmsInfo){
		int[] iMaxCharacterCount = new int[1];
		int[] iCurrentPartCount = new int[1];
		int[] iCurrentCharacterCount = new int[1];
		int[] iVirtualCharacterCountForCurrentPartCount = new int[1];

		Sms.getInstance().SmsInfo(sText, iMaxCharacterCount, iCurrentPartCount, iCurrentCharacterCount, iVirtualCharacterCountForCurrentPartCount);

		cSmsInfo.MaxCharacterCount = iMaxCharacterCount[0];
		cSmsInfo.CurrentPartCount = iCurrentPartCount[0];
		cSmsInfo.CurrentCharacterCount = iCurrentCharacterCount[0];
		cSmsInfo.VirtualCharacterCountForCurrentPartCount = iVirtualCharacterCountForCurrentPartCount[0];
	}

	
	
	
	/**
	 * Hashtable is synchronized, so SendSms and ISmsResult can touch it from different threads.
	 */
	private Hashtable<Integer, SmsStorage.Sms> pendingSms = new Hashtable<Integer, SmsStorage.Sms>();
	


	/**
	 * Engine callback for a sent SMS; removes the pending entry and stores success or failure, any
	 * result other than Success counting as failed.
	 */
	public void ISmsResult(int iSystemReference, ISms.SmsResult smsResult, String sOptionsResultString) {
		Debug.Trace(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", iSystemReference, smsResult.toString(), sOptionsResultString);

		EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format("Sms result: %s", smsResult.toString()));

		SmsStorage.Sms sms = pendingSms.remove(iSystemReference);

		if (smsResult == ISms.SmsResult.Success) {
			sms.mResult = SmsStorage.Sms.Result.sendResponseSuccess;
			mPhoneDataControl.updateSmsResult(sms);
		}
		else {
			sms.mResult = SmsStorage.Sms.Result.sendResponseFailed;
			mPhoneDataControl.updateSmsResult(sms);			
		}
		
		// A low balance additionally opens the buy-credit dialog.
		if (smsResult == ISms.SmsResult.BalanceTooLow)
			mUserControl.ShowBuyCreditDialog();
	}


	//**************************************
	//* LocalAccess Implementation
	//**************************************


	public void ILocalAccessResultError(int iSystemReference, ILocalAccess.ELocalAccessResult eLocalAccessResult, String sLocalAccessResultDescription)
	{
		// Engine callback for a failed local-access request; clears the pending reference and maps
		// the result to a toast.
		Debug.Trace(this, "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s", iSystemReference, eLocalAccessResult.toString(), sLocalAccessResultDescription);

		String message = null;

    	localAccessSystemReference = null;

		switch (eLocalAccessResult)
		{
			case ServiceNotAllowdForThisLabel:
				message = mContext.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
			break;
			case AllGeoNumbersInUseForThisSource: 
				message = mContext.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
			break;				
			case GeoCallServerNotAvailable:							
			case GeoCallServerRespTimeout:							
			case LoginFailed:							
			case QueryServerTimeout:										
			case Unspecified:											
			case DecodeError:											
			case DecodeErrorFromQs: 
			case EncodeErrorToQs: 
			case MissingIE: 
			case MissingMessageType: 
			case NoQueryServerAvailable:
			case Unknown: 
			case UnsupportedMessageType: 
				message = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
			break;

			case MaxFreeCallsReached:								
			case MaxTariffReached:									
			case NotFree:
			case Blocked:	
			case ConditionRed: 
				message = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
			break;
			case DestinationNotSupported: 
				message = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
            break;
			case GeoNumberNotRecognized: 
			case InvalidNumber: 
				message= mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
            break;
			case NoGeoNumberForThisArea:
				message = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
			break;
			// Low balance opens the buy-credit dialog and shows no toast.
			case LowBalance:
				message = null;
				mUserControl.ShowBuyCreditDialog();
            break;
				
		}

		if (message != null)
        	mUserControl.PopupToast(message,  5000);
	}




	/**
	 * Engine callback with the number to dial; clears the pending request and places an ordinary
	 * phone call to it through ACTION_CALL.
	 */
	public void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse)
	{
		Debug.Trace(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", iSystemReference, sLocalAccessNumberToUse);
		EventDbs.instance.Add(EventDbs.EventType.Phone, String.format("Action call %s", sLocalAccessNumberToUse));
	    localAccessSystemReference = null;
	    Intent intent = new Intent(Intent.ACTION_CALL);
	    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from mContext rather
	    // than from an activity.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.setData(Uri.parse(String.format("tel:%s", sLocalAccessNumberToUse))); 
	    mContext.startActivity(intent);
	}

	/**
	 * Requests a local-access number under CLock; any outstanding request is cancelled first, so
	 * only the newest request can complete.
	 */
	public void StartLocalAccessCall(String toNumber) {
		CLock.getInstance().myLock();
    	try{
        	if (localAccessSystemReference != null)
        	{
        		LocalAccess.getInstance().CancelRequest(localAccessSystemReference);
            	localAccessSystemReference = null;
        	}
        	if(mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess)){

            	int SimOperatorCode =  mPhoneDataControl.getMobileOperatorCode();
            	// An operator code of -1 refreshes the stored SIM operator code and reads it again
            	// before the request.
            	if (SimOperatorCode == -1)
            	{
            		SetNewSimOperatorCode();
            		SimOperatorCode = mPhoneDataControl.getMobileOperatorCode();
            	}
    	        int mobileCountryCode = mPhoneDataControl.getMobileCountryCode();
    			EventDbs.instance.Add(EventDbs.EventType.User,  String.format("LocalAccess to %s (%d)", toNumber, mobileCountryCode));

    			int[] iSystemReference = new int[1];
    			int result = LocalAccess.getInstance().RequestLocalAccessNumber(iSystemReference, toNumber, mobileCountryCode, SimOperatorCode);
    			// 0 stores the reference for the later callback; 9001 shows a dialog naming the
    			// number; 9000 and every other code show the generic failure toast.
    			switch (result) {
    				case 0:
    		        	localAccessSystemReference = iSystemReference[0];
    					break;
    				case 9000:
    			    	mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed),3000);
    			    	break;
    				case 9001:    			            	
    					mUserControl.ShowAlertDialog(
    							mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle),
    							String.format(mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage),toNumber), 
    							new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), 
    							null);            				        	            	
    					break;
    				default:
    			    	mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed),3000);
    			    	break;
    			}
            }
    	}
    	finally{
    		CLock.getInstance().myUnlock();
    	}
    }
	
	/**
	 * Public entry that checks permission and then either starts the local-access wizard or
	 * requests the number.
	 */
	public void StartLocalAccessCall(final Context context, final String toNumber){
		if (!mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess)){
			return;
		}
		
		startLocalAccess(context, toNumber);
	}

	public boolean GetLocalAccessWizardCompleted(){
		return LocalAccess.getInstance().GetWizardCompleted();
	}

	public void SetLocalAccessWizardCompleted(){
		LocalAccess.getInstance().SetWizardCompleted();

		
	}

	public String GetOwnNumber(){
		return LocalAccess.getInstance().GetOwnNumber();
	}

	public void SetOwnNumber(String sNumber){
		LocalAccess.getInstance().SetOwnNumber(sNumber);
	}

	public String GetSIMCountryName(){
		ConfigurationControl.Country country = mConfigurationControl.GetCountry(LocalAccess.getInstance().GetSIMIsoCountryCode());
		return country == null ? "Unknown" : country.Name;
	}

	public String GetCallIsoCountryName(){
		ConfigurationControl.Country country = mConfigurationControl.GetCountry(LocalAccess.getInstance().GetCallIsoCountryCode());
		return country == null ? "Unknown" : country.Name;
	}

    /**
     * Copies the current call country, SIM country and SIM operator codes from the phone into
     * LocalAccess.
     */
    public void SetNewCallAndSimCountry(){ 
    	LocalAccess.getInstance().SetCallImsiCountryCode(mPhoneDataControl.getMobileCountryCodeOperator());
    	LocalAccess.getInstance().SetSIMImsiCountryCode(mPhoneDataControl.getMobileCountryCode());
    	LocalAccess.getInstance().SetSIMImsiOperatorCode(mPhoneDataControl.getMobileOperatorCode());
    }

    private void SetNewSimOperatorCode(){ 
    	LocalAccess.getInstance().SetSIMImsiOperatorCode(mPhoneDataControl.getMobileOperatorCode());
    }
    
    /**
     * Callback used by startNumberPicker to start a call once a source number is chosen.
     */
    private interface Call {
		public void StartCall(String fromNumber, boolean defaultMatched);
	}

	/**
	 * Starts a callback call only when the user has the CallBack permission.
	 */
	public void StartPhone2PhoneCall(final Context context, final String sNummer){
		if (mUserControl.IsUserPermittedTo(UserControl.EPermission.CallBack)){
			startCallBack(context, sNummer);
		}
		
		
	}
		
	/**
	 * With a caller id set that differs from the target and the one-shot call-tab flag set, the
	 * phone-to-phone screen opens directly; otherwise the user picks a source number.
	 */
	private void startCallBack(final Context context, final String toNumber) {
		String selectedCallerID = mUserControl.GetCallerId();
		// HasReturnedToCallTab is the last condition, so the flag is consumed only when the
		// caller-id checks pass.
		if(selectedCallerID != null && selectedCallerID != toNumber && selectedCallerID.length() != 0
				&& HasReturnedToCallTab()){
			Intent intent = new Intent(context, Phone2PhoneActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("com.zaldebex.com.Phone2Phone.ANR", selectedCallerID);
			intent.putExtra("com.zaldebex.com.Phone2Phone.BNR", toNumber);
			((TabGroupActivity)context).startChildActivity("Phone2PhoneActivity", intent);
		} else {
			
			// Opens the phone-to-phone screen as a child of the calling tab group with the chosen
			// source and the target.
			final Call startCall = new Call(){
				public void StartCall(String fromNumber, boolean defaultMatched){
					Intent intent = new Intent(context, Phone2PhoneActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.putExtra("com.zaldebex.com.Phone2Phone.ANR", fromNumber);
					intent.putExtra("com.zaldebex.com.Phone2Phone.BNR", toNumber);
					((TabGroupActivity)context).startChildActivity("Phone2PhoneActivity", intent);
				}
			};
								
			startNumberPicker(
					toNumber,
					mUserControl.GetCallBackPhoneNumbers(),
					startCall,
					mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage),
					mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction),
					context,
					null,
					mContext.getResources().getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber));
		}
	}
	
	/**
	 * Opens the local-access wizard until it has been completed, then requests numbers directly.
	 */
	private void startLocalAccess(final Context context, final String toNumber) {
			if(!GetLocalAccessWizardCompleted()){
				Intent intent = new Intent(context, LocalAccessActivity.class);
				intent.putExtra("phonenumber", toNumber);
		        ((TabGroupActivity)context).startChildActivity("LocalAccessActivity", intent);
			} else {
				StartLocalAccessCall(toNumber);
			}
	}

	/**
	 * With a non-empty list, a match for allowedDefaultNumber starts straight away with
	 * defaultMatched true; otherwise a picker dialog lists the numbers plus "Not listed". A null
	 * or empty list shows the missing-number hint.
	 */
	void startNumberPicker(final String toNumber, ArrayList<String> callBackNumbers, final Call call, final String missingPhoneNumberMessage, String pickerMessage, Context dialogContext, final String allowedDefaultNumber, 
			final String SourceSameAsDestination)
	{
		final String mNumberToDial = toNumber;
		if(callBackNumbers != null && callBackNumbers.size() > 0){
			
			 if(callBackNumbers.size() == 0){
					mUserControl.ShowAlertDialog(
							mContext.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber),
							SourceSameAsDestination,
							new UserControl.Alert.Button(
								mContext.getResources().getString(R.string.Global_ButtonTextAddNow), 
								new DialogInterface.OnClickListener(){
									public void onClick(	DialogInterface dialog,	int which) {
										Bundle mBundle = new Bundle();
										mBundle.putString("number", mNumberToDial);									
										TabControl.RedirectionRequest request = mTabControl.CreateRedirection("com.zaldebex.com.REDIRECT.CALLER_ID", mBundle);
										request.Push("com.zaldebex.com.REDIRECT.SETTINGS", null);
										mTabControl.RequestRedirection(request);									
									}														
								}
							),
						new UserControl.Alert.Button(
								mContext.getResources().getString(R.string.Global_ButtonTextLater), 
								null
						)
					);
			 }else {
				 if(callBackNumbers.size() > 0 && allowedDefaultNumber != null && !allowedDefaultNumber.contentEquals("")){
					 
					 for(String nr : callBackNumbers){
						 if(nr.contentEquals(allowedDefaultNumber)){
							 call.StartCall(allowedDefaultNumber, true);
							 return;
						 }
					 }
				 }
				 // Appends to the caller's list, e.g. ["A","B"] becomes ["A","B","Not listed"].
				 callBackNumbers.add("Not listed");
				 final String[] numbers = new String[callBackNumbers.size()];
				 callBackNumbers.toArray(numbers);
				 AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
				 builder.setTitle(pickerMessage);
				 builder.setItems(numbers, new DialogInterface.OnClickListener() {
				     // Any index but the last starts a call from that number, e.g. 0 starts from
				     // "A"; the last entry, "Not listed", opens the add-number prompt.
				     public void onClick(DialogInterface dialog, int which) {
				         // The 'which' argument contains the index position
				         // of the selected item
				    	 if(which < (numbers.length -1))
				    		 call.StartCall(numbers[which], false);
				    	 else
				    		 mUserControl.ShowAlertDialog(
						 				mContext.getResources().getString(R.string.Global_DialogTitleHint),
						 				missingPhoneNumberMessage,
								 		new UserControl.Alert.Button(
							 					mContext.getResources().getString(R.string.Global_ButtonTextAddNow), 
												new DialogInterface.OnClickListener(){
									 				public void onClick(	DialogInterface dialog,	int which) {
									 					Bundle mBundle = new Bundle();
									 					mBundle.putString("number", mNumberToDial);									
									 					TabControl.RedirectionRequest request = mTabControl.CreateRedirection("com.zaldebex.com.REDIRECT.CALLER_ID", mBundle);
									 					request.Push("com.zaldebex.com.REDIRECT.SETTINGS", null);
									 					mTabControl.RequestRedirection(request);									
									 				}														
									 			}
								 		),
								 		new UserControl.Alert.Button(
								 				mContext.getResources().getString(R.string.Global_ButtonTextLater), 
								 				null
								 		)
				 					);
				     }
				 });
				 AlertDialog alert = builder.create();
				 alert.show();
			 }
		}
		else
		{
			// Same add-now redirect as the picker's last entry, offered when no callback numbers
			// exist.
			mUserControl.ShowAlertDialog(
					mContext.getResources().getString(R.string.Global_DialogTitleHint),
					missingPhoneNumberMessage,
					new UserControl.Alert.Button(
							mContext.getResources().getString(R.string.Global_ButtonTextAddNow), 
							new DialogInterface.OnClickListener(){
								public void onClick(	DialogInterface dialog,	int which) {
									Bundle mBundle = new Bundle();
									mBundle.putString("number", mNumberToDial);									
									TabControl.RedirectionRequest request = mTabControl.CreateRedirection("com.zaldebex.com.REDIRECT.CALLER_ID", mBundle);
									request.Push("com.zaldebex.com.REDIRECT.SETTINGS", null);
									mTabControl.RequestRedirection(request);									
								}														
							}
					),
					new UserControl.Alert.Button(
							mContext.getResources().getString(R.string.Global_ButtonTextLater), 
							null
					)
				);
		}
	}

	/**
	 * Opens the SMS detail screen inside the caller's tab group with name, number and body, if the
	 * user may send messages.
	 */
	public void StartSMS(String phoneNumber, String fullName, String body, MobileApplicationActivity mobileApplicationActivity){
		if (!mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage))
			return;

		
		Intent intent = new Intent(mobileApplicationActivity.getParent(), HistoryDetailsSmsActivity.class);
		intent.putExtra("name", fullName);
		intent.putExtra("number", phoneNumber);
		intent.putExtra("msg", body);
        ((TabGroupActivity)mobileApplicationActivity.getParent()).startChildActivity("HistoryDetailsSmsActivity", intent);
		
	}


	/**
	 * Checks without consuming the requested SMS.
	 */
	public boolean CheckSMSRequested(){
		return mRequestedSms != null;
		
	}
		
	/**
	 * Read-once: a second call returns null until RequestSMS stores another.
	 */
	public RequestedSMS GetRequestedSMS() {
		RequestedSMS result = mRequestedSms;
		mRequestedSms = null;
		return result;
	}
	
	/**
	 * Stores the SMS and asks the numpad tab group to handle it through a broadcast naming that
	 * tab group's class.
	 */
	public void RequestSMS(RequestedSMS sms) {
		mRequestedSms = sms;
		Intent iIntent = new Intent("com.zaldebex.com.BroadcastId.SMS_REQUESTED");
		iIntent.putExtra("ParentTabActivity", TabGroupNumpadActivity.class.getName());
        mContext.sendBroadcast(iIntent);	
	}
	
	/**
	 * Test helper that cuts UDP traffic during a call: Idle → Waiting for delay ms → Disrupting
	 * for duration ms → Finished, with call end or Cancel going back to Idle. The timer object is
	 * also the lock for the state.
	 */
	private class TestCallUdpDisruption implements CallUdpDisruptionSetting {
		DisruptionState disruptionState = new Idle();
		private Timer timer = new Timer();
		private TimerTask currentTimerTask = null;
		private int delay;
		private int duration;
		
		TestCallUdpDisruption(int delay, int duration)
		{
			this.delay = delay;
			this.duration = duration;
		}
		
		/**
		 * Called from setCurrentCallState when a call starts dialing.
		 */
		public void OnCallStarted(){
			synchronized (timer) {
				disruptionState = disruptionState.OnCallStarted();
			}
		}
		
		/**
		 * Restores audio before the state change; called on call teardown.
		 */
		public void OnCallEnded(){
			AudioController.Instance().abandonAudioFocus();
			AudioController.Instance().restoreOldAudioManagerSettings();

			synchronized (timer) {
				disruptionState = disruptionState.OnCallEnded();
			}
		}
		
		public void Cancel(){
			synchronized (timer) {
				disruptionState = disruptionState.Cancel();
			}
		}
		
		private void startDisruption(){
			Log.i("MV", "** UDP DISRUPTION STARTED **");
			mConnectivityControl.DisruptUdpData(true);
		}
		
		private void stopDisruption(){
			Log.i("MV", "## UDP DISRUPTION STOPPED ##");
			mConnectivityControl.DisruptUdpData(false);
		}
		
		/**
		 * Each task checks that it is still the current one, so a task that was cancelled or
		 * replaced does nothing if it fires anyway.
		 */
		private void startTimer(int millisec)
		{
			synchronized (timer) {
				currentTimerTask = new TimerTask(){
					@Override
					public void run()
					{
						synchronized (timer) {
							if (currentTimerTask == this){
								onTimerFired();
							}
						}						
					}
				};
				timer.schedule(currentTimerTask, millisec);
			}
			
		}

		/**
		 * Clears the current task so a late firing is ignored.
		 */
		private void stopTimer()
		{
			synchronized (timer) {
				// cancel only the pending task so the timer stays usable for the next call
				if (currentTimerTask != null)
					currentTimerTask.cancel();
				currentTimerTask = null;
			}
		}
		
		/**
		 * Runs inside the task's synchronized block, so the state change is guarded by the timer
		 * lock.
		 */
		private void onTimerFired()
		{
			disruptionState = disruptionState.OnTimerFired();
		}

		@Override
		public int GetDelay(){
			return delay;
		}
		
		@Override
		public int GetDuration(){
			return duration;
		}

		/**
		 * No timer is pending in Idle; a call start arms the delay timer and moves to Waiting.
		 */
		private class Idle implements DisruptionState
		{
			@Override
			public DisruptionState OnCallStarted() {
				startTimer(delay);
				return new Waiting();
			}
			@Override
			public DisruptionState OnCallEnded() {
				return this;
			}
			@Override
			public DisruptionState OnTimerFired() {
				throw new IllegalStateException();
			}
			@Override
			public DisruptionState Cancel() {
				return this;
			}
		}
		
		/**
		 * Disruption has run for this call; only the call's end returns to Idle.
		 */
		private class Finished implements DisruptionState
		{
			@Override
			public DisruptionState OnCallStarted() {
				throw new IllegalStateException();
			}
			@Override
			public DisruptionState OnCallEnded() {
				return new Idle();
			}
			@Override
			public DisruptionState OnTimerFired() {
				throw new IllegalStateException();
			}
			@Override
			public DisruptionState Cancel() {
				return this;
			}
		}

		/**
		 * Delay timer pending; firing starts the disruption and arms the duration timer.
		 */
		private class Waiting implements DisruptionState
		{
			@Override
			public DisruptionState OnCallStarted() {
				throw new IllegalStateException();
			}
			@Override
			public DisruptionState OnCallEnded() {
				stopTimer();
				return new Idle();
			}
			@Override
			public DisruptionState OnTimerFired() {
				startDisruption();
				startTimer(duration);
				return new Disrupting();
			}
			@Override
			public DisruptionState Cancel() {
				stopTimer();
				return new Idle();
			}
		}

		/**
		 * UDP is being disrupted; every way out restores it before leaving.
		 */
		private class Disrupting implements DisruptionState
		{
			@Override
			public DisruptionState OnCallStarted() {
				throw new IllegalStateException();
			}
			@Override
			public DisruptionState OnCallEnded() {
				stopDisruption();
				stopTimer();
				return new Idle();
			}
			@Override
			public DisruptionState OnTimerFired() {
				stopDisruption();
				return new Finished();
			}
			@Override
			public DisruptionState Cancel() {
				stopDisruption();
				stopTimer();
				return new Idle();
			}
		}
	}

	/**
	 * Each handler returns the next state, which the caller stores while holding the timer lock.
	 */
	private interface DisruptionState
	{
		DisruptionState OnCallStarted();
		DisruptionState OnCallEnded();
		DisruptionState OnTimerFired();
		DisruptionState Cancel();
	}

	
	/**
	 * Null unless SetTestCallUdpDisruption set nonzero delay and duration; setCurrentCallState
	 * notifies it on call start and end.
	 */
	TestCallUdpDisruption mTestCallUdpDisruption = null;
	
}
