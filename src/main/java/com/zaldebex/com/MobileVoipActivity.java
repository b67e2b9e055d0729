/*
 * Shows either a SIP sign-in form or the tabbed main application, depending on a permission and on
 * the UI state reported by the application's user control. onCreate wires up the login widgets and
 * builds a tab set chosen by the last segment of the package name. drawScreen decides what is
 * visible, and it runs on resume, on UI-state changes and on the provider-list broadcast. The
 * login fields are filled once from that state. A progress dialog stays up until the provider
 * spinner has real entries. The current tab is saved under a general setting when the activity
 * stops and is restored the next time the tabs are built.
 */
package com.zaldebex.com;

import GarleLin.CLock;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MeasuringFrameLayout;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.MobileApplicationTabActivity;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.UserControl;

public class MobileVoipActivity extends MobileApplicationTabActivity implements MeasuringFrameLayout.Listener {
    /**
     * Key under which onStop saves the current tab index and buildTabs reads it back.
     */
    private static final String MV_TAB_LASTTAB = "lsttab";

    /**
     * Tab positions are assigned in buildTabs according to the chosen layout. A tab that a layout
     * does not build keeps -1, which onHintSettingsTabs checks before touching the Settings tab.
     */
    int mTabIndex_Settings = -1;

    int mTabIndex_SMS = -1;

    int mTabIndex_Call = -1;

    int mTabIndex_Contacts = -1;

    int mTabIndex_History = -1;

    private MeasuringFrameLayout mFullScreenFrame;

    private EditText mSipLoginUsernameEditText;

    private EditText mSipLoginPasswordEditText;

    private Spinner mSipLoginProviderSpinner;

    private EditText mSipLoginSipServerEditText;

    private TextView mSipLoginMore;

    private LinearLayout mSipCustomServerLinearLayout;

    private LinearLayout mSipCustomServerMoreLinearLayout;

    private EditText mSipLoginProxyEditText;

    private EditText mSipLoginPortEditText;

    private Button mSipLoginLoginButton;

    private TextView mSipLoginState;

    private RelativeLayout mSignin;

    private LinearLayout mTheApplication;

    private ImageView mActionBarIcon;

    private ImageView mHiddenAction;

    /**
     * Provider name taken from the UI state, or "Custom..." when only a server was stored.
     * drawScreen uses it to pick the spinner row.
     */
    String mSelectedProvider = null;

    /**
     * True once the login fields have been loaded from the UI state and the provider spinner holds
     * real entries. The full-app states reset it so that a later return to the login screen
     * reloads the fields.
     */
    boolean mInitialLayoutDrawn = false;

    /**
     * Keeps drawScreen from opening a second blocking-notification dialog while one is up. It is
     * cleared by the dialog's OK button and on resume.
     */
    boolean mAlertDialogIsShowing = false;

    /**
     * Set only when GetSIPProviders returned a non-empty list. While it stays false, every
     * fillSipProviderSpinner call rebuilds the adapter and retries.
     */
    boolean mSipProviderSpinnerFilled = false;

    /**
     * Tracks the fullscreen state that hideScreen applied, so repeated hide or show requests do
     * nothing.
     */
    boolean mScreenIsHidden = false;

    private String mAppName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.main);

        // Orientation is fixed before any views are looked up. Either sensor rotation or portrait
        // only is used, as the application decides.
        if (MobileApplication.instance.RotationAllowed()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Keeps the last dot-separated segment of the package name, so "a.b.sipgo" gives "sipgo".
        // buildTabs compares this segment to pick a tab layout.
        String[] s = this.getApplicationContext().getPackageName().split("\\.");
        mAppName = s[s.length - 1];

        this.mInitialLayoutDrawn = false;

        this.mFullScreenFrame = (MeasuringFrameLayout) this.findViewById(R.id.fullscreenframe);
        // This activity is the frame's listener. onSoftKeyboardShown and
        // onBackButtonSoftKeyboardShown pass its reports on to the tab control.
        this.mFullScreenFrame.setListener(this);

        this.mSipLoginUsernameEditText = (EditText) this.findViewById(R.id.sip_login_username);
        this.mSipLoginPasswordEditText = (EditText) this.findViewById(R.id.sip_login_password);

        this.mSipLoginProviderSpinner = (Spinner) this.findViewById(R.id.sip_login_spinner_provider);
        // This listener reads the custom-server layouts, the More label and the server, proxy and
        // port fields. Those are assigned further down in onCreate, so they must all be set before
        // the spinner first reports a selection.
        this.mSipLoginProviderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String s = (String) MobileVoipActivity.this.mSipLoginProviderSpinner
                        .getSelectedItem();

                // Picking "Custom..." reveals the server fields. Any preset provider hides both
                // custom sections, resets the More label, empties server and proxy, and puts the
                // port back to 5060.
                if (s.compareToIgnoreCase("Custom...") == 0) {
                    MobileVoipActivity.this.mSipCustomServerLinearLayout.setVisibility(View.VISIBLE);
                } else {
                    MobileVoipActivity.this.mSipCustomServerLinearLayout.setVisibility(View.GONE);
                    MobileVoipActivity.this.mSipCustomServerMoreLinearLayout
                            .setVisibility(View.GONE);
                    MobileVoipActivity.this.mSipLoginMore.setText("More...");
                    MobileVoipActivity.this.mSipLoginSipServerEditText.setText("");
                    MobileVoipActivity.this.mSipLoginProxyEditText.setText("");
                    MobileVoipActivity.this.mSipLoginPortEditText.setText("5060");
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        this.mSipLoginSipServerEditText = (EditText) this.findViewById(R.id.sip_login_sip_server);

        this.mSipLoginMore = (TextView) this.findViewById(R.id.sip_login_more_push);
        this.mSipLoginMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the proxy and port section and swaps the label between the More and Less
                // strings.
                if (MobileVoipActivity.this.mSipCustomServerMoreLinearLayout.getVisibility() == View.VISIBLE) {
                    MobileVoipActivity.this.mSipCustomServerMoreLinearLayout
                            .setVisibility(View.GONE);
                    MobileVoipActivity.this.mSipLoginMore.setText(MobileVoipActivity.this
                            .getResources().getString(R.string.MobileVoipActivity_SipGo_More));
                } else {
                    MobileVoipActivity.this.mSipCustomServerMoreLinearLayout
                            .setVisibility(View.VISIBLE);
                    MobileVoipActivity.this.mSipLoginMore.setText(MobileVoipActivity.this
                            .getResources().getString(R.string.MobileVoipActivity_SipGo_Less));
                }
            }
        });

        this.mSipLoginProxyEditText = (EditText) this.findViewById(R.id.sip_login_proxy);

        this.mSipLoginPortEditText = (EditText) this.findViewById(R.id.sip_login_port);
        // Default SIP port, the same value the spinner listener restores when a preset provider is
        // chosen.
        this.mSipLoginPortEditText.setText("5060");

        this.mSipLoginLoginButton = (Button) this.findViewById(R.id.sip_login_btn_login);

        // Long-pressing the logo opens TestSettingActivity. Any failure to start it is only
        // logged.
        this.mHiddenAction = (ImageView) this.findViewById(R.id.sip_login_logo);
        this.mHiddenAction.setLongClickable(true);
        this.mHiddenAction.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Intent intent = new Intent(MobileVoipActivity.this, TestSettingActivity.class);
                    MobileVoipActivity.this.startActivity(intent);
                } catch (Throwable t) {
                    Log.e("MobileVoip", "", t);
                }
                // Returning false leaves the long-click unconsumed.
                return false;
            }
        });

        this.mSipLoginLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // toggleSoftInput flips the keyboard's current visibility. It is called before the
                // fields are read.
                InputMethodManager imm = (InputMethodManager) MobileVoipActivity.this
                        .getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                String username = MobileVoipActivity.this.mSipLoginUsernameEditText.getText()
                        .toString();
                String password = MobileVoipActivity.this.mSipLoginPasswordEditText.getText()
                        .toString();
                String provider = (String) MobileVoipActivity.this.mSipLoginProviderSpinner
                        .getSelectedItem();

                // The two login paths differ in what they pass. A custom server sends a null
                // provider with the server, proxy and parsed port. A preset provider sends the
                // provider name with null server and proxy and port -1.
                if (provider.compareToIgnoreCase("Custom...") == 0) {
                    String SIPServer = MobileVoipActivity.this.mSipLoginSipServerEditText.getText()
                            .toString();
                    String proxy = MobileVoipActivity.this.mSipLoginProxyEditText.getText()
                            .toString();
                    // A port that does not parse stays 0. For example "abc" or an empty field
                    // gives 0, while "5060" gives 5060.
                    int port = 0;
                    try {
                        port = Integer.parseInt(MobileVoipActivity.this.mSipLoginPortEditText
                                .getText().toString());
                    } catch (NumberFormatException e) {
                    }

                    // CLock is locked around the login call, the same way drawScreen brackets its
                    // read of the UI state.
                    CLock.getInstance().myLock();
                    MobileVoipActivity.this.mApplication.mUserControl.SIPUserLogin(username,
                            password, null, SIPServer, proxy, port);
                    CLock.getInstance().myUnlock();
                } else {
                    CLock.getInstance().myLock();
                    MobileVoipActivity.this.mApplication.mUserControl.SIPUserLogin(username,
                            password, provider, null, null, -1);
                    CLock.getInstance().myUnlock();
                }
            }
        });

        this.mSipCustomServerLinearLayout = (LinearLayout) findViewById(R.id.sip_login_custom_server);
        this.mSipCustomServerMoreLinearLayout = (LinearLayout) findViewById(R.id.sip_login_custom_server_more);

        this.mSignin = (RelativeLayout) findViewById(R.id.SignIn);

        this.mTheApplication = (LinearLayout) findViewById(R.id.TheApplication);

        this.mSipLoginState = (TextView) this.findViewById(R.id.sip_login_state);
        // The login state text runs the busy animation from the moment the form is created.
        this.mSipLoginState.setAnimation(getHintAnimationSystemBusy());

        // The action bar icon is looked up by a resource name at run time, so it may be absent.
        // Every later use checks it for null first.
        this.mActionBarIcon = (ImageView) findViewById(this.getResources()
                .getIdentifier("actionbarIcon", "id",
                        this.getPackageName()));

        // buildTabs must come after mAppName is set above, because it chooses the tab layout from
        // that value.
        this.buildTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resuming clears the dialog guard so that a pending blocking notification can be shown
        // again.
        this.mAlertDialogIsShowing = false;

        drawScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    void drawScreen() {
        // Without the blocked_till_signed_in permission, sign-in never gates the app. The main
        // application is shown directly, without consulting the UI state or taking the lock.
        if (this.mApplication.mPermissionControl
                .isAllowed(PermissionControl.Permission.blocked_till_signed_in) == false) {
            mSignin.setVisibility(android.view.View.GONE);
            mTheApplication.setVisibility(android.view.View.VISIBLE);
        } else {
            // The lock is held from reading the UI state until the end of the switch. Every case
            // falls through to the unlock after the switch, and any new case needs to keep that.
            CLock.getInstance().myLock();
            UserControl.UserInterfaceState uiState = this.mApplication.mUserControl.getUIState();

            switch (uiState.getUIState()) {
            // Both full-app states hide the sign-in form, dismiss the provider progress dialog and
            // reset mInitialLayoutDrawn. The icon animates only while the app is still notifying.
            case NotifyingInFullApp:
                mSignin.setVisibility(android.view.View.GONE);
                mTheApplication.setVisibility(android.view.View.VISIBLE);
                this.mInitialLayoutDrawn = false;
                clearProgress();
                if (this.mActionBarIcon != null) {
                    this.mActionBarIcon.setAnimation(getHintAnimationSystemBusy());
                    this.mActionBarIcon.invalidate();
                }
                break;
            case FullApp:
                mSignin.setVisibility(android.view.View.GONE);
                mTheApplication.setVisibility(android.view.View.VISIBLE);
                this.mInitialLayoutDrawn = false;
                clearProgress();
                if (this.mActionBarIcon != null) {
                    this.mActionBarIcon.setAnimation(null);
                    this.mActionBarIcon.invalidate();
                }
                break;
            // The state text and the login button's enabled flag are refreshed on every draw. The
            // editable fields are loaded only on the first successful draw, so the user's typing
            // is not overwritten.
            case LoginScreen:
                mSignin.setVisibility(android.view.View.VISIBLE);
                mTheApplication.setVisibility(android.view.View.GONE);

                this.mSipLoginState.setText(uiState.getNotificationBar());
                this.mSipLoginLoginButton.setEnabled(uiState.isLoginButtonEnabled());

                if (this.mInitialLayoutDrawn == false) {
                    this.mSipLoginUsernameEditText.setText(uiState.getUsername());
                    this.mSipLoginPasswordEditText.setText(uiState.getPassword());
                    this.mSipLoginSipServerEditText.setText(uiState.getSipServer());
                    this.mSipLoginProxyEditText.setText(uiState.getProxy());
                    // The stored port is written back as a decimal string, so 5060 becomes "5060".
                    this.mSipLoginPortEditText.setText(String.format("%d", uiState.getPort()));
                    this.mSelectedProvider = uiState.getProvider();
                    // The spinner is filled before the provider is matched. If it stays unfilled,
                    // the fields above are loaded again on the next draw.
                    this.fillSipProviderSpinner();

                    if (this.mSipProviderSpinnerFilled) {
                        // A stored server with an empty provider means the custom option was used,
                        // so "Custom..." is selected. That selection makes the spinner listener
                        // show the server fields.
                        if (mSipLoginSipServerEditText.getText().toString()
                                .equalsIgnoreCase("") == false
                                && mSelectedProvider.equalsIgnoreCase("")) {
                            mSelectedProvider = "Custom...";
                        }

                        // The match is exact and case-sensitive. If no row equals
                        // mSelectedProvider, the spinner keeps its current selection.
                        for (int i = 0; i < mSipLoginProviderSpinner.getAdapter().getCount(); i++) {
                            if (this.mSelectedProvider.compareTo((String) mSipLoginProviderSpinner
                                    .getAdapter().getItem(i)) == 0) {
                                this.mSipLoginProviderSpinner.setSelection(i);
                                break;
                            }
                        }

                        // The proxy and port section opens only when a proxy is stored. Otherwise
                        // it stays collapsed behind "More...".
                        if (this.mSipLoginProxyEditText.getText().toString()
                                .equalsIgnoreCase("") == false) {
                            this.mSipCustomServerMoreLinearLayout.setVisibility(View.VISIBLE);
                            this.mSipLoginMore.setText("Less...");
                        } else {
                            this.mSipCustomServerMoreLinearLayout.setVisibility(View.GONE);
                            this.mSipLoginMore.setText("More...");
                        }

                        this.mInitialLayoutDrawn = true;
                    }

                }

                // Until the spinner is filled, the progress dialog stays up. After that, a
                // non-empty blocking notification opens one OK dialog, which the guard flag keeps
                // from repeating.
                if (this.mInitialLayoutDrawn) {
                    this.clearProgress();
                    String blockingNotification = uiState.getBlockingNotification();
                    if (blockingNotification.compareTo("") != 0 && !this.mAlertDialogIsShowing) {
                        this.mAlertDialogIsShowing = true;
                        mApplication.mUserControl.ShowAlertDialog("", blockingNotification,
                                new UserControl.Alert.Button(getResources().getString(
                                        R.string.Global_ButtonTextOk),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                mAlertDialogIsShowing = false;
                                            }
                                        }), null);
                    }
                } else {
                    this.showProgress();
                }

                if (this.mActionBarIcon != null) {
                    this.mActionBarIcon.setAnimation(null);
                    this.mActionBarIcon.invalidate();
                }

                break;
            default:
                break;
            }

            CLock.getInstance().myUnlock();
        }
    }

    void hideOrShowViews() {
        if (this.mSipProviderSpinnerFilled) {
        }
    }

    /**
     * Builds the adapter from the provider list with "Custom..." always appended. For example,
     * providers {"A","B"} give rows "A", "B", "Custom...". A null or empty list gives rows "" and
     * "Custom...", and the filled flag stays false.
     */
    void fillSipProviderSpinner() {
        if (this.mSipProviderSpinnerFilled == false) {
            String[] sipproviders = this.mApplication.mUserControl.GetSIPProviders();
            if (sipproviders != null && sipproviders.length != 0) {
                this.mSipProviderSpinnerFilled = true;
            } else {
                sipproviders = new String[1];
                sipproviders[0] = "";
            }

            // The capacity leaves room for the "Custom..." row that is appended next.
            ArrayList<String> list = new ArrayList<String>(sipproviders.length + 1);
            for (String s : sipproviders) {
                list.add(s);
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    R.drawable.dropdown_item, list);

            dataAdapter.add("Custom...");

            this.mSipLoginProviderSpinner.setAdapter(dataAdapter);
        }
    }

    @Override
    protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
        super.onSetupReceivers(broadcastSubscription);

        // When the provider list arrives, the screen is redrawn. That lets fillSipProviderSpinner
        // retry and the progress dialog close.
        broadcastSubscription.Add("com.zaldebex.com.BroadCastId.SIP_PROVIDERS_UPDATE",
                new MobileApplicationBroadcastReceiver.IntentReceiver() {
            public void receive(Intent intent) {
                MobileVoipActivity.this.drawScreen();
            }
        });

        // The tab bar is hidden while the soft keyboard is shown and shown again when it goes
        // away.
        broadcastSubscription.Add("finarae.MobileVoip.SOFTKEYBOARD",
                new MobileApplicationBroadcastReceiver.IntentReceiver() {
            public void receive(Intent intent) {
                if (MobileVoipActivity.this.mApplication.mTabControl.isSoftKeyboardShown()) {
                    MobileVoipActivity.this.mApplication.mTabControl.SetTabsVisibility(false);
                } else {
                    MobileVoipActivity.this.mApplication.mTabControl.SetTabsVisibility(true);
                }
            }
        });
    }

    @Override
    public void UIStateChanged() {
        drawScreen();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the application has shut down, destroying this activity also ends the whole process.
        if (this.mApplication.isShutdown()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void setTabsVisibility(boolean visible) {
        // Only the tab strip is hidden or shown. The tab contents are left as they are.
        TabHost tabHost = getTabHost();
        if (tabHost != null) {
            TabWidget tabWidget = tabHost.getTabWidget();
            if (tabWidget != null) {
                tabWidget.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    protected void onHideScreen(boolean hide) {
        this.hideScreen(hide);
    }

    @Override
    protected void restoreTabState(int selectedTab, TabControl.TabState tabState) {
    }

    /**
     * Returns a new animation on each call, so different views never share one instance. With the
     * rotating_animation permission it turns 0 to 45 degrees around the view's centre every 250
     * ms, restarting each time. Otherwise it fades from 0.4 to full opacity over 1000 ms and back.
     */
    private Animation getHintAnimationSystemBusy() {
        Animation a;
        if (this.mApplication.mPermissionControl
                .isAllowed(PermissionControl.Permission.rotating_animation)) {
            a = new RotateAnimation(0.0f, 45.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            a.setDuration(250);
            a.setInterpolator(new LinearInterpolator());
            a.setRepeatMode(Animation.RESTART);
            a.setRepeatCount(Animation.INFINITE);
        } else {
            a = new AlphaAnimation(0.4f, 1.0f);
            a.setDuration(1000);
            a.setInterpolator(new AccelerateInterpolator());
            a.setRepeatMode(Animation.REVERSE);
            a.setRepeatCount(Animation.INFINITE);
        }
        return a;
    }

    /**
     * This user-needed hint pulses twice as fast as the non-rotating busy hint.
     */
    private Animation getHintAnimationUserNeeded() {
        final Animation animation = new AlphaAnimation(0.4f, 1.0f); // Fade from partly to fully visible
        animation.setDuration(500); // duration - half a second
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so it fades back
        animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        return animation;
    }

    /**
     * Inflates one tab indicator with its label and icon. The icon is scaled to fit inside its
     * bounds.
     */
    private static View createTabView(final Context context, final String text,
            final int drawableId) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_background, null);
        TextView tv = (TextView) view.findViewById(R.id.tabs_background_text);
        tv.setText(text);
        ImageView iv = (ImageView) view.findViewById(R.id.tabs_background_image);
        iv.setImageResource(drawableId);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return view;
    }

    @Override
    protected void buildTabs() {
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost(); // The activity TabHost
        TabHost.TabSpec spec; // Resusable TabSpec for each tab
        Intent intent; // Reusable Intent for each tab
        View tabview;

        // The numpad-first layout of three tabs is used only for the "sipgo" segment when sign-in
        // gates the app, and it defaults to the Call tab. "mobicalls" gets five tabs, History,
        // Contacts, Call, SMS and Settings, and any other segment gets four, without SMS. Both of
        // those default to Settings.
        if (mAppName.equalsIgnoreCase("sipgo")
                && mApplication.mPermissionControl
                        .isAllowed(PermissionControl.Permission.blocked_till_signed_in)) {
            // Create an Intent to launch an Activity for the tab (to be reused)
            intent = new Intent().setClass(this, TabGroupNumpadActivity.class);

            tabview = createTabView(tabHost.getContext(), res.getString(R.string.MobileVoipActivity_Call),
                    R.drawable.tabs_selector_call);

            spec = tabHost.newTabSpec("Call").setIndicator(tabview).setContent(intent);
            tabHost.addTab(spec);
            this.mTabIndex_Call = 0;

            // Create an Intent to launch an Activity for the tab (to be reused)
            intent = new Intent().setClass(this, TabGroupHistoryActivity.class);

            tabview = createTabView(tabHost.getContext(), res.getString(R.string.MobileVoipActivity_History),
                    R.drawable.tabs_selector_history);

            spec = tabHost.newTabSpec("History").setIndicator(tabview).setContent(intent);
            tabHost.addTab(spec);
            this.mTabIndex_History = 1;

            // Create an Intent to launch an Activity for the tab (to be reused)
            intent = new Intent().setClass(this, TabGroupContactsActivity.class);

            tabview = createTabView(tabHost.getContext(), res.getString(R.string.MobileVoipActivity_Contacts),
                    R.drawable.tabs_selector_contacts);

            spec = tabHost.newTabSpec("Contacts").setIndicator(tabview).setContent(intent);
            tabHost.addTab(spec);
            this.mTabIndex_Contacts = 2;

            // The last saved tab is restored, with the layout's default used when nothing was
            // saved. A failure here is logged and leaves the tab host's own selection.
            try {
                // The fallback here is the Call tab, which this layout places at index 0.
                tabHost.setCurrentTab(this.mApplication.mConfigurationControl.GetGeneralSetting(
                        MV_TAB_LASTTAB, this.mTabIndex_Call));
            } catch (Throwable t) {
                Log.e("mobilevoip", "", t);
            }
        } else if (mAppName.equalsIgnoreCase("mobicalls")) {
            // Create an Intent to launch an Activity for the tab (to be reused)
            intent = new Intent().setClass(this, TabGroupHistoryActivity.class);

            tabview = createTabView(tabHost.getContext(), res.getString(R.string.MobileVoipActivity_History),
                    R.drawable.tabs_selector_history);

            spec = tabHost.newTabSpec("History").setIndicator(tabview).setContent(intent);
            tabHost.addTab(spec);
            this.mTabIndex_History = 0;

            // Create an Intent to launch an Activity for the tab (to be reused)
            intent = new Intent().setClass(this, TabGroupContactsActivity.class);

            tabview = createTabView(tabHost.getContext(), res.getString(R.string.MobileVoipActivity_Contacts),
                    R.drawable.tabs_selector_contacts);

            spec = tabHost.newTabSpec("Contacts").setIndicator(tabview).setContent(intent);
            tabHost.addTab(spec);
            this.mTabIndex_Contacts = 1;

            // Create an Intent to launch an Activity for the tab (to be reused)
            intent = new Intent().setClass(this, TabGroupNumpadActivity.class);

            tabview = createTabView(tabHost.getContext(), res.getString(R.string.MobileVoipActivity_Call),
                    R.drawable.tabs_selector_call);

            spec = tabHost.newTabSpec("Call").setIndicator(tabview).setContent(intent);
            tabHost.addTab(spec);
            this.mTabIndex_Call = 2;

            // Create an Intent to launch an Activity for the tab (to be reused)
            intent = new Intent().setClass(this, TabGroupSMSActivity.class);

            tabview = createTabView(tabHost.getContext(), res.getString(R.string.MobileVoipActivity_Sms),
                    R.drawable.tabs_selector_sms);

            spec = tabHost.newTabSpec("SMS").setIndicator(tabview).setContent(intent);
            tabHost.addTab(spec);
            this.mTabIndex_SMS = 3;

            // Create an Intent to launch an Activity for the tab (to be reused)
            intent = new Intent().setClass(this, TabGroupSettingsActivity.class);

            tabview = createTabView(tabHost.getContext(), res.getString(R.string.MobileVoipActivity_Settings),
                    R.drawable.tabs_selector_settings);

            spec = tabHost.newTabSpec("Settings").setIndicator(tabview).setContent(intent);
            tabHost.addTab(spec);
            this.mTabIndex_Settings = 4;

            try {
                // The default is Settings, which is index 4 in this five-tab layout.
                tabHost.setCurrentTab(this.mApplication.mConfigurationControl.GetGeneralSetting(
                        MV_TAB_LASTTAB, this.mTabIndex_Settings));
            } catch (Throwable t) {
                Log.e("mobilevoip", "", t);
            }
        } else {
            // Create an Intent to launch an Activity for the tab (to be reused)
            intent = new Intent().setClass(this, TabGroupHistoryActivity.class);

            tabview = createTabView(tabHost.getContext(), res.getString(R.string.MobileVoipActivity_History),
                    R.drawable.tabs_selector_history);

            spec = tabHost.newTabSpec("History").setIndicator(tabview).setContent(intent);
            tabHost.addTab(spec);
            this.mTabIndex_History = 0;

            // Create an Intent to launch an Activity for the tab (to be reused)
            intent = new Intent().setClass(this, TabGroupContactsActivity.class);

            tabview = createTabView(tabHost.getContext(), res.getString(R.string.MobileVoipActivity_Contacts),
                    R.drawable.tabs_selector_contacts);

            spec = tabHost.newTabSpec("Contacts").setIndicator(tabview).setContent(intent);
            tabHost.addTab(spec);
            this.mTabIndex_Contacts = 1;

            // Create an Intent to launch an Activity for the tab (to be reused)
            intent = new Intent().setClass(this, TabGroupNumpadActivity.class);

            tabview = createTabView(tabHost.getContext(), res.getString(R.string.MobileVoipActivity_Call),
                    R.drawable.tabs_selector_call);

            spec = tabHost.newTabSpec("Call").setIndicator(tabview).setContent(intent);
            tabHost.addTab(spec);
            this.mTabIndex_Call = 2;

            // Create an Intent to launch an Activity for the tab (to be reused)
            intent = new Intent().setClass(this, TabGroupSettingsActivity.class);

            tabview = createTabView(tabHost.getContext(), res.getString(R.string.MobileVoipActivity_Settings),
                    R.drawable.tabs_selector_settings);

            spec = tabHost.newTabSpec("Settings").setIndicator(tabview).setContent(intent);
            tabHost.addTab(spec);
            this.mTabIndex_Settings = 3;

            try {
                // The default is Settings, which is index 3 here because this layout has no SMS
                // tab.
                tabHost.setCurrentTab(this.mApplication.mConfigurationControl.GetGeneralSetting(
                        MV_TAB_LASTTAB, this.mTabIndex_Settings));
            } catch (Throwable t) {
                Log.e("mobilevoip", "", t);
            }
        }

        // Tab state restoration runs after every layout has added its tabs.
        restoreTabState(4);
    }

    @Override
    protected void onHintSettingsTabs(MobileApplicationTabActivity.EHint hint) {

        TabHost tabHost = getTabHost();
        if (tabHost != null) {
            TabWidget tabWidget = tabHost.getTabWidget();
            // Settings is absent in the sipgo layout, so an index of -1 means there is no icon to
            // animate. A none hint removes the animation, and the other hints each attach a new
            // animation to the Settings icon.
            if (tabWidget != null && this.mTabIndex_Settings != -1) {
                View childTabView = tabWidget.getChildTabViewAt(this.mTabIndex_Settings);
                if (childTabView != null) {
                    View iconView = childTabView.findViewById(R.id.tabs_background_image);
                    if (iconView != null) {
                        switch (hint) {
                        case none:
                            iconView.setAnimation(null);
                            iconView.invalidate();
                            break;
                        case processBusy:
                            iconView.setAnimation(getHintAnimationSystemBusy());
                            iconView.invalidate();
                            break;
                        case userActionNeeded:
                            iconView.setAnimation(getHintAnimationUserNeeded());
                            iconView.invalidate();
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void setCurrentTab(TabControl.ETab tab, boolean newActivity) {
        try {
            // Maps the requested tab to the index that buildTabs recorded for the current layout.
            // A tab the layout did not build still holds -1. Any exception from the switch is
            // swallowed.
            switch (tab) {
            case MV_Call:
                getTabHost().setCurrentTab(this.mTabIndex_Call);
                break;
            case MV_Contacts:
                getTabHost().setCurrentTab(this.mTabIndex_Contacts);
                break;
            case MV_History:
                getTabHost().setCurrentTab(this.mTabIndex_History);
                break;
            case MV_Settings:
                // For a new Settings activity, the settings tab group is found under the tag
                // "Settings", the same tag its TabSpec was given, and its children are closed
                // first.
                if (newActivity) {
                    TabGroupSettingsActivity parent = (TabGroupSettingsActivity) getLocalActivityManager()
                            .getActivity("Settings");
                    if (parent != null) {
                        parent.closeAllChildren();
                    }
                }
                getTabHost().setCurrentTab(this.mTabIndex_Settings);
                break;
            case MV_SMS:
                getTabHost().setCurrentTab(this.mTabIndex_SMS);
                break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // Saves the current tab index for buildTabs to restore. A failure is only logged.
            this.mApplication.mConfigurationControl.SetGeneralSetting(MV_TAB_LASTTAB,
                    getTabHost().getCurrentTab());
        } catch (Throwable t) {
            Log.e("mobilevoip", "", t);
        }
    }

    @Override
    protected void enableTabs(boolean[] enable) {
    }

    private void hideScreen(boolean bHide) {
        WindowManager.LayoutParams lAttrs = getWindow().getAttributes();

        // Each branch acts only when the state actually changes. Hiding sets the fullscreen flag
        // and makes the frame invisible. Showing flips the flag back off with XOR and makes the
        // frame visible again.
        if (bHide == true && this.mScreenIsHidden == false) {
            lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

            this.mFullScreenFrame.setVisibility(View.INVISIBLE);

            this.mScreenIsHidden = true;
            getWindow().setAttributes(lAttrs);
        } else if (bHide == false && this.mScreenIsHidden == true) {
            lAttrs.flags ^= WindowManager.LayoutParams.FLAG_FULLSCREEN;

            this.mFullScreenFrame.setVisibility(View.VISIBLE);

            this.mScreenIsHidden = false;
            getWindow().setAttributes(lAttrs);
        }
    }

    public void onSoftKeyboardShown(final boolean isShowing) {
        this.mApplication.mTabControl.onSoftKeyboardShown(isShowing);
    }

    public void onBackButtonSoftKeyboardShown(boolean isShowing) {
        this.mApplication.mTabControl.onBackButtonSoftKeyboardShown(isShowing);
    }

    ProgressDialog mProgress;

    /**
     * Dismisses the dialog if it is showing and drops the reference, so the next showProgress
     * creates a new one.
     */
    private void clearProgress() {
        if (mProgress != null) {
            if (mProgress.isShowing()) {
                mProgress.dismiss();
            }
            mProgress = null;
        }
    }

    private void showProgress() {
        // Check if not already created
        if (mProgress == null) {
            // The dialog is indeterminate and cancelable. Cancelling asks the user control to exit
            // and then calls showProgress again, so the same dialog is shown again with its
            // message reset.
            mProgress = ProgressDialog.show(this, "SIP Providers",
                    "Retrieving pre-configured list of SIP providers", true, true,

                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            mApplication.mUserControl.RequestExit();
                            showProgress();
                        }
                    });
        }
        // Check if visible
        if (mProgress.isShowing() == false) {
            // The dialog is shown again if it was dismissed, and the message is set on every call.
            mProgress.show();
        }
        // Set text
        mProgress.setMessage("Retrieving pre-configured list of SIP providers");
    }

}
