/*
 * Runs a screen for writing SMS messages and for showing the conversation history with one or more
 * recipients. The recipient box is split on commas and semicolons into ContactNumber entries.
 * Whatever is typed after the last delimiter starts a contact-hint query, and its result arrives
 * by broadcast and fills a suggestion list. Sending rebuilds mRecipientList from the box, passes
 * the text to the communication control, saves the unsent text as a draft keyed by the recipients'
 * numbers and reloads the history. An adapter draws each message as a sent or received bubble and
 * turns smileys into images. A title-bar wrench toggles an edit mode in which tapping a message
 * deletes it.
 */
package com.zaldebex.com;

import GarleLin.CLock;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import shared.Data.ContactData;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CommunicationControl.ContactNumber;
import shared.MobileVoip.CommunicationControl.SmsInfo;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver.IntentReceiver;
import shared.MobileVoip.PermissionControl.Permission;
import shared.MobileVoip.PhoneAddress;
import shared.MobileVoip.PhoneDataControl;
import shared.MobileVoip.SmsStorage.Sms;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabControl.BarElementState;
import shared.MobileVoip.TabControl.ETitleBarIcon;
import shared.MobileVoip.UserControl;
import shared.MobileVoip.VCCBError;

/**
 * Shared state links the parts: mRecipientList picks which history is loaded, mEditing changes how
 * rows are drawn and what a tap does, and mCurrentQuery holds the one pending contact-hint lookup.
 */
public class HistoryDetailsSmsActivity extends MobileApplicationActivity
{
    private ListView lv;
    EditText mEditTextText;
    EditText mEditTextRecipient;
    ImageView mButtonAddRecipient;
    Button mButtonSend;
    TextView mTextViewHeader;
    TextView mTextViewRecipienAdd;
    TextView mTextViewSmsCounter;
    ProgressDialog m_cProgressDialog = null;
    String mAppName;
    /**
     * Recipients of the conversation on screen. It stays null until the first setRecipient call,
     * and it is cleared and refilled on every send.
     */
    ArrayList<ContactNumber> mRecipientList = null;
    /**
     * Set on the first send and never reset. It is passed to the history lookup only when there is
     * more than one recipient.
     */
    java.util.Date mRecipientSendDate = null;
    /**
     * True while the wrench edit mode is on. Row adapters read it to show remove icons, and the
     * list click handler reads it to allow deletes.
     */
    private boolean mEditing;
    private ListView mListViewContacts;
    /**
     * Gate for onOrientationChanged. It is true only between startOrientationControl and
     * stopOrientationControl.
     */
    private boolean mOrientationCanBeChanged = false;
    /**
     * True when the application does not allow normal rotation. Only then is the sensor listener
     * created and used.
     */
    private boolean mManualRotation = true;
    private OrientationEventListener myOrientationListener = null;
    /**
     * Both ',' and ';' separate recipients. Several methods first turn every ';' into ',' so that
     * they only have to search for commas.
     */
    final String validDelimitersRegularExpression = "[,;]";
    /**
     * Last orientation applied by the sensor listener. It is used to react only when the device
     * crosses between portrait and landscape, not on every sensor reading.
     */
    private boolean currentlyPortrait = true;
    TextView mTextViewBalance;
    /**
     * History shown in the list. The delete and resend handlers index into it by row position.
     */
    ArrayList<Sms> mSmsElementList = null;
    private SimleyParser simleyParser = new SimleyParser();
    /**
     * The single contact-hint query still pending. A new query always cancels the old one first.
     */
    private PhoneDataControl.GetContactHintsQuery mCurrentQuery = null;
    /**
     * Numbers behind the suggestion rows, one per phone number of each hinted contact, so row
     * index N maps to element N.
     */
    private ArrayList<ContactNumber> mHintedContactNumbers = null;
    /**
     * Last limit passed to the length filter of the message box. Zero means no filter has been set
     * yet.
     */
    private int maxSmsChars = 0;

    /**
     * A null list and an empty list both count as having no recipient.
     */
    private boolean hasRecipient()
    {
        if (mRecipientList == null)
            return false;
        if (mRecipientList.size() > 0)
            return true;
        return false;
    }

    /**
     * Creates the list on first use. Duplicates are not checked, so adding the same number twice
     * gives two entries.
     */
    private void setRecipient(String bnr, String fullName)
    {
        if (mRecipientList == null)
            mRecipientList = new ArrayList<ContactNumber>();
        mRecipientList.add(new ContactNumber(fullName, bnr));
    }

    /**
     * Applies an orientation reported by the sensor listener, but only while orientation control
     * is active. It requests the orientation and changes the full-screen flag on a copy of the
     * window attributes, then writes that copy back.
     */
    private void onOrientationChanged(boolean portrait)
    {
        if (mOrientationCanBeChanged)
        {
            // Toggle the full screen flag together with the requested orientation
            WindowManager.LayoutParams lAttrs = getWindow().getAttributes();
            if (portrait)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                lAttrs.flags ^= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                lAttrs.flags |= (WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            getWindow().setAttributes(lAttrs);
        }
    }

    /**
     * Called from onResume. It uses myOrientationListener only when mManualRotation is set, which
     * is the same condition under which onCreate built that listener. It starts in portrait and
     * lets the sensor switch orientation from there.
     */
    private void startOrientationControl()
    {
        if (mManualRotation)
        {
            mOrientationCanBeChanged = true;
            currentlyPortrait = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// force
                                                                              // portrait
                                                                              // on
                                                                              // start
            myOrientationListener.enable();
        }
    }

    /**
     * Mirror of startOrientationControl for onPause. It turns the sensor listener off before
     * forcing portrait, so no late sensor callback can switch the orientation again after this.
     */
    private void stopOrientationControl()
    {
        if (mManualRotation)
        {
            mOrientationCanBeChanged = false;
            myOrientationListener.disable();
            currentlyPortrait = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// ensure
                                                                              // the
                                                                              // orientation.
                                                                              // No
                                                                              // rotate
                                                                              // allowed
                                                                              // at
                                                                              // exit!
        }
    }

    /**
     * Out-of-range angles count as portrait. Example: 90 and 310 give portrait, while 200 gives
     * landscape because it lies between 130 and 310.
     */
    private boolean isPortrait(int orientation)
    {
        // portrait unless the angle lies strictly between 130 and 310 degrees
        return orientation < 0 || orientation > 360 || orientation <= 130 || orientation >= 310;
    }

    /**
     * Converts density-independent pixels to pixels and rounds. Example: 10 dips at density 1.5
     * gives 15.
     */
    int getPixelsFromDips(float dips)
    {
        final float scale = getResources().getDisplayMetrics().density;
        return Math.round(dips * scale);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before any findViewById call below, otherwise every lookup would
        // return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_history_sms);
        String[] parts = getApplicationContext().getPackageName().split("\\.");
        // The last part of the package name, used elsewhere to switch behaviour for the
        // "mobicalls" build.
        mAppName = parts[parts.length - 1];
        // Looked up by name at runtime because some layouts may not have this view. getIdentifier
        // then returns 0 and the view comes back null.
        mTextViewRecipienAdd = (TextView) findViewById(getResources().getIdentifier("layout_history_sms_textview_recipient_add", "id", getPackageName()));
        mListViewContacts = (ListView) findViewById(R.id.layout_history_sms_contacts_list);

        // Manual orientation handling is used only when the application forbids normal rotation.
        if (MobileApplication.instance.RotationAllowed())
            mManualRotation = false;
        else
            mManualRotation = true;
        if (mManualRotation)
        {
            myOrientationListener = new android.view.OrientationEventListener(this)
            {
                @Override
                public void onOrientationChanged(int orientation)
                {
                    // Out-of-range readings, such as the negative value reported when the device
                    // lies flat, are ignored, so currentlyPortrait keeps its last value.
                    if (orientation >= 0 && orientation <= 360)
                    {
                        if (isPortrait(orientation))
                        {
                            // The activity's handler is called only on a change between portrait
                            // and landscape. Repeated readings in the same range do nothing.
                            if (!currentlyPortrait)
                            {
                                currentlyPortrait = true;
                                HistoryDetailsSmsActivity.this.onOrientationChanged(currentlyPortrait);
                            }
                        }
                        else
                        {
                            if (currentlyPortrait)
                            {
                                currentlyPortrait = false;
                                HistoryDetailsSmsActivity.this.onOrientationChanged(currentlyPortrait);
                            }
                        }
                    }
                }
            };
        }

        mTextViewHeader = (TextView) findViewById(R.id.layout_history_sms_textview_top_name);
        mEditTextText = (EditText) findViewById(R.id.layout_history_sms_edittext_text);
        mEditTextText.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // The character counter and the length limit are refreshed after every edit of the
                // message text.
                UpdateSmscounter();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        mEditTextRecipient = (EditText) findViewById(R.id.layout_history_sms_edittext_recipient);
        mEditTextRecipient.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // The hint query is given only the part after the last delimiter. Example: "Ann
                // <061>,Jo" turns the last comma into index 9, so "Jo" is searched. A text that
                // ends in a delimiter searches "", which hides the suggestions.
                int iLastDelimiter = s.toString().replaceAll(Pattern.compile(validDelimitersRegularExpression).toString(), ",").lastIndexOf(",");
                if (iLastDelimiter == -1)
                    updateContactSelection(s.toString());
                else
                    if (iLastDelimiter < s.toString().length() - 1)
                        updateContactSelection(s.toString().substring(iLastDelimiter + 1));
                    else
                        updateContactSelection("");

                // In the "mobicalls" build the history stays visible only while the recipient
                // text, without commas, still matches the header. Any other edit leaves edit mode
                // and empties the list through fillView(null, ...).
                if (mAppName.equalsIgnoreCase("mobicalls"))
                {
                    if (String.format(getResources().getString(R.string.HistoryDetailsSmsActivity_To), s.toString()).replace(",", "").equalsIgnoreCase(mTextViewHeader.getText().toString().replace(",", "")))
                        fillView(mSmsElementList, mEditing);
                    else
                    {
                        mEditing = false;
                        fillView(null, mEditing);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // The add button is optional in the layout. It starts a hint query with an empty filter,
        // and its result shows up through the CONTACT_HINTS broadcast.
        mButtonAddRecipient = (ImageView) findViewById(getResources().getIdentifier("layout_history_sms_button_add", "id", getPackageName()));
        if (mButtonAddRecipient != null)
            mButtonAddRecipient.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    mCurrentQuery = getApp().mPhoneDataControl.beginGetContactHints("");
                }
            });

        mTextViewSmsCounter = (TextView) findViewById(R.id.layout_history_sms_textview_counter);
        mEditing = false;
        mButtonSend = (Button) findViewById(R.id.layout_history_sms_button_send);
        mButtonSend.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SendMessage();
            }
        });

        // A "msg" extra fills the message box in advance.
        String msg = getIntent().getStringExtra("msg");
        if (msg != null && !msg.contentEquals(""))
            mEditTextText.setText(msg);

        // Unless the intent says "new", the conversation is opened with the recipient from the
        // extras. A saved draft for that number is then put in the message box, replacing any
        // "msg" text set just above.
        if (!getIntent().getBooleanExtra("new", false))
        {
            setRecipient(getIntent().getStringExtra("number"), getIntent().getStringExtra("name"));
            restoreConceptText();
        }

        mListViewContacts.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> av, View v, int index, long arg3)
            {
                if (mHintedContactNumbers != null && mHintedContactNumbers.size() >= index - 1)
                {
                    ContactNumber contactNumber = mHintedContactNumbers.get(index);
                    if (contactNumber != null)
                    {
                        // Adds the chosen suggestion to the recipient box, then cancels the
                        // pending query and hides the list so that the old hints disappear.
                        addRecipient(contactNumber);
                        cancelAnyCurrentQuery();
                        mListViewContacts.setVisibility(View.GONE);
                    }
                }

            }
        });

        // The balance view is optional. It shows red when the balance is too low, and it is left
        // empty when the user may not see the balance.
        mTextViewBalance = (TextView) findViewById(getResources().getIdentifier("balance_text", "id", getPackageName()));
        if (mTextViewBalance != null)
        {
            if (getApp().mUserControl.GetUserBalance().BalanceTooLow)
                mTextViewBalance.setTextColor(0xFFFF0000); // Red
            else
                mTextViewBalance.setTextColor(getResources().getColor(R.color.credit_default_SMS));
            mTextViewBalance.setText(getApp().mPermissionControl.isAllowed(Permission.show_balance) ? getApp().mUserControl.GetUserBalance().FormatedUserBalance : "");
        }

    }

    /**
     * Reads the recipients again from the text box on every send. It clears mRecipientList first,
     * so the conversation and the draft key follow exactly what is typed.
     */
    private void SendMessage()
    {
        if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage))
        {
            if (mEditTextText.getText().toString().length() > 0)
            {
                if (mRecipientList != null)
                    mRecipientList.clear();
                // Tokens of three characters or fewer are dropped by getRecipients, so a box
                // holding only such tokens leads to the "no recipient" toast.
                ArrayList<ContactNumber> recipients = getRecipients();
                if (recipients.size() > 0)
                {
                    if (mRecipientSendDate == null)
                        mRecipientSendDate = new java.util.Date();
                    // The text box is cleared only when the send returns no error. The draft saved
                    // two lines later therefore keeps the text after a failed send and stores
                    // empty text after a successful one.
                    if (getRunningApp().mCommunicationControl.SendSms(recipients, mEditTextText.getText().toString(), this) == VCCBError.eNoError)
                        mEditTextText.setText("");
                    // The recipient list is rebuilt even when sending fails, so the history view
                    // still switches to these recipients.
                    for (ContactNumber recipient : recipients)
                        setRecipient(recipient.PhoneNumber, recipient.Name);
                    rememberConceptText();
                    updateView();
                }
                else
                    getApp().mUserControl.PopupToast(getResources().getString(R.string.HistoryDetailsSmsActivity_NoRecipient), 8000);
            }
            else
                getApp().mUserControl.PopupToast(getResources().getString(R.string.HistoryDetailsSmsActivity_NoMessage), 8000);
        }
        // Hide softkeyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditTextText.getWindowToken(), 0);
    }

    /**
     * Replaces the partly typed token after the last delimiter with the chosen contact and always
     * ends the text with a comma. Example: "Ann <061>;Jo" becomes "Ann <061>,", then "Bob <062>,"
     * is appended. Note that every ';' in the box is turned into ','.
     */
    void addRecipient(ContactNumber contactNumber)
    {
        String editTextRecipient = mEditTextRecipient.getText().toString();
        editTextRecipient = editTextRecipient.replaceAll(validDelimitersRegularExpression, ",");
        int lastDelimiter = editTextRecipient.lastIndexOf(",");
        // With no delimiter at all, the whole box is the partial token, so it is thrown away.
        if (lastDelimiter == -1)
            editTextRecipient = "";
        else
            editTextRecipient = editTextRecipient.substring(0, lastDelimiter + 1);
        StringBuilder recipient = new StringBuilder(editTextRecipient);
        if (recipient.length() > 0 && !recipient.toString().endsWith(","))
            recipient.append(",");
        if (contactNumber.Name.length() == 0)
            recipient.append(String.format("%s,", contactNumber.PhoneNumber));
        else
            recipient.append(String.format("%s <%s>,", contactNumber.Name, contactNumber.PhoneNumber));
        mEditTextRecipient.setText(recipient.toString());
        mEditTextRecipient.setSelection(mEditTextRecipient.length());
    }

    /**
     * Splits the box on the delimiters and accepts either a bare number or "Name <number>".
     * Example: "Ann <0612345>;0698765" gives ("Ann", "0612345") and ("", "0698765"). "112" is
     * dropped because only numbers longer than three characters are kept.
     */
    ArrayList<ContactNumber> getRecipients()
    {
        String recipientString = mEditTextRecipient.getText().toString();
        ArrayList<ContactNumber> recipients = new ArrayList<ContactNumber>();
        for (String token : recipientString.trim().split(Pattern.compile(validDelimitersRegularExpression).toString()))
        {
            int iStartNumber = token.indexOf("<");
            if (iStartNumber == -1)
            {
                if (token.length() > 3)
                    recipients.add(new ContactNumber("", token));
            }
            else
            {
                int iEndNumber = token.indexOf(">");
                // A token with '<' but no matching '>' after it is ignored completely.
                if (iEndNumber != -1 && iEndNumber >= iStartNumber)
                {
                    if (token.substring(iStartNumber + 1, iEndNumber).length() > 3)
                        if (iStartNumber > 1)
                            recipients.add(new ContactNumber(token.substring(0, iStartNumber).trim(), token.substring(iStartNumber + 1, iEndNumber)));
                        else
                            recipients.add(new ContactNumber("", token.substring(iStartNumber + 1, iEndNumber)));
                }
            }
        }
        return recipients;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Orientation control is stopped while the activity is in the background, so it is left in
        // portrait.
        stopOrientationControl();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startOrientationControl();
        updateView();
        // Picks up a hint query that finished while the activity was paused, since its broadcast
        // may have been missed.
        checkCurrentQuery();
        if (getApp().mPermissionControl.isAllowed(Permission.change_titlebar_titletext))
            getApp().mTabControl.SetTitleBarTitle(getResources().getString(R.string.TitleBar_TitleText_SMS)); // remap titletext of titlebar
        // When the communication control reports a return to the SMS tab, the current text is sent
        // again right away through the normal send path.
        if (getApp().mCommunicationControl.HasReturnedToSmsTab())
            SendMessage();
    }

    /**
     * When there are recipients, shows them as "Name <number>" or just the number, loads their
     * history and shows the header instead of the recipient box. The "mobicalls" build always
     * keeps the box visible.
     */
    private void updateView()
    {
        if (hasRecipient())
        {
            ArrayList<PhoneAddress> phoneAddresses = new ArrayList<PhoneAddress>();
            if (mRecipientList != null && mRecipientList.size() > 0)
            {
                StringBuilder toString = new StringBuilder();
                for (ContactNumber cn : mRecipientList)
                {
                    if (toString.length() > 0)
                        toString.append(",");
                    if (cn.Name != null && cn.Name.length() > 0)
                    {
                        toString.append(cn.Name);
                        if (cn.PhoneNumber != null && cn.PhoneNumber.length() > 0)
                            toString.append(String.format(" <%s>", cn.PhoneNumber));
                    }
                    else
                        if (cn.PhoneNumber != null && cn.PhoneNumber.length() > 0)
                            toString.append(String.format("%s", cn.PhoneNumber));
                    phoneAddresses.add(new PhoneAddress(cn.PhoneNumber));
                }
                mEditTextRecipient.setText(toString.toString());
                mTextViewHeader.setText(String.format(getResources().getString(R.string.HistoryDetailsSmsActivity_To), toString.toString()));
            }
            // The send-date filter is passed only for group conversations. With a single address,
            // null is passed.
            mSmsElementList = getApp().mPhoneDataControl.getSmsHistory(phoneAddresses.size() > 1 ? mRecipientSendDate : null, phoneAddresses);
            fillView(mSmsElementList, mEditing);
            mTextViewHeader.setVisibility(View.VISIBLE);
            mEditTextRecipient.setVisibility(View.INVISIBLE);
        }
        else
        {
            mTextViewHeader.setVisibility(View.INVISIBLE);
            mEditTextRecipient.setVisibility(View.VISIBLE);
        }
        if (mAppName.equalsIgnoreCase("mobicalls"))
        {
            mTextViewHeader.setVisibility(View.INVISIBLE);
            mEditTextRecipient.setVisibility(View.VISIBLE);
        }
    }

    // -----------------------------------------------------------------------------
    // OnClickHandler for the titlebar wrench button
    // -----------------------------------------------------------------------------
    private TabControl.TitleBarHandler mWrenchHandler = new TabControl.TitleBarHandler()
    {
        // Switches edit mode and redraws the list. It returns true while edit mode stays on.
        // Leaving edit mode first tells the tab control that this handler is done, then returns
        // false.
        @Override
        public boolean onClicked()
        {
            // stays active while editing; leaving edit mode returns false
            boolean savedActive = true;
            boolean savedEditing = mEditing;
            if (savedEditing == false)
            {
                mEditing = true;
                fillView(mSmsElementList, mEditing); // just redraw
            }
            else
            {
                mEditing = false;
                getApp().mTabControl.OnClickHandlerFinished(this);
                fillView(mSmsElementList, mEditing);

                savedActive = false;
            }
            return savedActive;
        }
    };

    // -----------------------------------------------------------------------------
    // OnClickHandler for the titlebar search button
    // -----------------------------------------------------------------------------
    private TabControl.TitleBarHandler mSearchHandler = new TabControl.TitleBarHandler()
    {
        @Override
        public boolean onClicked()
        {
            // The search button is shown disabled, so clicking it does nothing.
            return false;
        }
    };

    @Override
    protected void updateTitleBar(final TabControl tabControl)
    {
        // The "mobicalls" build shows only the wrench, with a blank second slot. Other builds show
        // a disabled magnifying glass next to it. The wrench is shown as active while mEditing is
        // set.
        String[] parts = getApplicationContext().getPackageName().split("\\.");
        if (parts[parts.length - 1].equalsIgnoreCase("mobicalls"))
            tabControl.SetTitleBar(// displays a wrench icon
                    ETitleBarIcon.Wrench, mEditing ? BarElementState.Active : BarElementState.Enabled, mWrenchHandler,
                    "",
                    null
          );
        else
            tabControl.SetTitleBar(// left item (disabled item, here a magnifying glass)
                    ETitleBarIcon.MagnifyingGlass, BarElementState.Disabled, mSearchHandler,
                    // right item (enabled item, here a wrench)
                    ETitleBarIcon.Wrench, mEditing ? BarElementState.Active : BarElementState.Enabled, mWrenchHandler);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The draft is saved when the activity closes, keyed by its current recipients.
        rememberConceptText();
    }

    /**
     * Saves nothing when there are no recipients, so a new, unaddressed message is not kept.
     */
    private void rememberConceptText()
    {
        if (mRecipientList != null && mRecipientList.size() > 0)
        {
            StringBuilder bnrString = new StringBuilder();
            for (ContactNumber cn : mRecipientList)
                bnrString.append(cn.PhoneNumber);
            setConceptTextSettings(bnrString.toString(), mEditTextText.getText().toString());
        }
    }

    private void setConceptTextSettings(String bnr, String txt)
    {
        // The key joins the numbers with no separator. Example: "061" and "062" give
        // "ConceptTxt_061062", so the key depends on the order of the recipients.
        getApp().mConfigurationControl.SetGeneralSetting("ConceptTxt_" + bnr, txt);
    }

    private String getConceptTextSettings(String bnr)
    {
        // A null default lets restoreConceptText tell "no draft" apart from a stored one.
        return getApp().mConfigurationControl.GetGeneralSetting("ConceptTxt_" + bnr, null);
    }

    private void restoreConceptText()
    {
        if (mRecipientList != null && mRecipientList.size() > 0)
        {
            StringBuilder bnrString = new StringBuilder();
            for (ContactNumber cn : mRecipientList)
                bnrString.append(cn.PhoneNumber);
            String conceptTxt = getConceptTextSettings(bnrString.toString());
            // An empty stored draft does not clear text already in the box.
            if (conceptTxt != null && conceptTxt.length() > 0)
                mEditTextText.setText(conceptTxt);
        }
    }

    // -----------------------------------------------------------------------------
    // fillView
    // -----------------------------------------------------------------------------

    private void fillView(ArrayList<Sms> smsElementList, boolean editing)
    {
        // Builds a new adapter on each call. A null list gives an empty list view because getCount
        // returns 0.
        SmsLogAdapter cAdapter = new SmsLogAdapter(this, R.layout.history_details_sms_row, smsElementList);
        lv = (ListView) findViewById(R.id.layout_history_sms_listview_sms);
        // With always-scroll transcript mode and stacking from the bottom, the newest message at
        // the end stays in view.
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        lv.setStackFromBottom(true);
        lv.setAdapter(cAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> av, View v, int index, long arg3)
            {
                // Deletes only in edit mode, and uses the row position as the index into
                // mSmsElementList.
                if (mEditing && mSmsElementList != null)
                    getApp().mPhoneDataControl.deleteSms(mSmsElementList.get(index).mBnr, mSmsElementList.get(index).mId);
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, int index, long arg3)
            {
                // Offers to resend a message: Yes copies its text into the message box, while
                // holding the CLock lock. No has no action. Returning true marks the long click as
                // handled, so the normal click does not also fire.
                if (mSmsElementList != null)
                {
                    final Sms currentSms = mSmsElementList.get(index);
                    getApp().mUserControl
                            .ShowAlertDialog(
                                    getResources().getString(R.string.LayoutHistoryDetailsSMS_Resend_Title),
                                    getResources().getString(R.string.LayoutHistoryDetailsSMS_Resend_Question),
                                    new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextYes), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            CLock.getInstance().myLock();
                                            try
                                            {
                                                mEditTextText.setText(currentSms.mSms);
                                            }
                                            finally
                                            {
                                                CLock.getInstance().myUnlock();
                                            }

                                        }

                                    }), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextNo), null));
                }
                return true;
            }

        });
    }

    // -----------------------------------------------------------------------------
    // onSetupReceivers
    // -----------------------------------------------------------------------------
    @Override
    protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
    {
        // Reloads the history when the SMS data changes. A null result puts the screen back into
        // new-message state: edit mode off, list empty, recipients cleared and the recipient box
        // shown again.
        broadcastSubscription.Add("com.zaldebex.com.BroadCastId.SMSBNR_LOADED", new IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
                if (hasRecipient())
                {
                    ArrayList<PhoneAddress> phoneAddresses = new ArrayList<PhoneAddress>();
                    if (mRecipientList != null && mRecipientList.size() > 0)
                    {
                        for (ContactNumber cn : mRecipientList)
                            phoneAddresses.add(new PhoneAddress(cn.PhoneNumber));
                        mSmsElementList = getApp().mPhoneDataControl.getSmsHistory(phoneAddresses.size() > 1 ? mRecipientSendDate : null, phoneAddresses);
                    }
                    if (mSmsElementList == null)
                    {
                        mEditing = false;
                        fillView(mSmsElementList, mEditing);
                        mRecipientList.clear();
                        mTextViewHeader.setVisibility(View.INVISIBLE);
                        mEditTextRecipient.setVisibility(View.VISIBLE);
                    }
                    else
                        fillView(mSmsElementList, mEditing);
                }
            }
        });

        // The CONTACT_HINTS broadcast means a hint query has finished, so the suggestions are
        // rebuilt.
        broadcastSubscription.Add("com.zaldebex.com.BroadCastId.CONTACT_HINTS", new IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
                checkCurrentQuery();
            }
        });

        broadcastSubscription.Add("finarea.Scydo.BroadCastId.USERBALANCE_INFORMATION", new IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
                // Only the balance text is refreshed here. Its colour stays as onCreate set it.
                if (mTextViewBalance != null)
                {
                    mTextViewBalance.setText(getApp().mPermissionControl.isAllowed(Permission.show_balance) ? getApp().mUserControl.GetUserBalance().FormatedUserBalance : "");
                }
            }
        });

    }

    // ---------------------------------------------------------------------
    // Updates suggestion table.
    // ---------------------------------------------------------------------
    protected void updateContactSelection(String string)
    {
        // The old query is cancelled before a new one starts, so results from earlier input cannot
        // show up. Empty input only hides the list.
        cancelAnyCurrentQuery();
        if (string != null && string.length() != 0)
            mCurrentQuery = getApp().mPhoneDataControl.beginGetContactHints(string);
        else
            // no input
            mListViewContacts.setVisibility(View.GONE);
    }

    /**
     * Clearing the field after cancelling marks that no query is pending, so checkCurrentQuery
     * ignores results that come late.
     */
    private void cancelAnyCurrentQuery()
    {
        if (mCurrentQuery != null)
        {
            mCurrentQuery.Cancel();
            mCurrentQuery = null;
        }

    }

    // ---------------------------------------------------------------------
    // Suggestion table loaded.
    // ---------------------------------------------------------------------
    protected void checkCurrentQuery()
    {
        // The list is hidden first and shown again only when a finished query returns at least one
        // phone number. A query still running leaves it hidden.
        mListViewContacts.setVisibility(View.GONE);
        if (mCurrentQuery != null && mCurrentQuery.IsDone())
        {
            ContactData[] contacts = mCurrentQuery.GetResult();
            if (contacts != null && contacts.length > 0)
            {
                mHintedContactNumbers = new ArrayList<ContactNumber>();
                // A contact with several numbers adds one suggestion row per number, each with the
                // same name.
                for (ContactData data : contacts)
                    for (String nr : data.getPhoneNumbers())
                        mHintedContactNumbers.add(new ContactNumber(data.getName(), nr));
                if (mHintedContactNumbers.size() > 0)
                {
                    PhoneAdapter adapter = new PhoneAdapter(this, R.layout.contact_hint_row, mHintedContactNumbers);
                    mListViewContacts.setAdapter(adapter);
                    mListViewContacts.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void saveVisibleState(Bundle bundle)
    {

    }

    @Override
    protected void restoreVisibleState(Bundle bundle)
    {

    }

    private static class PhoneAdapter extends ArrayAdapter<ContactNumber>
    {
        private ArrayList<ContactNumber> mItems;
        Context m_cContext;

        public PhoneAdapter(Context context, int textViewResourceId, ArrayList<ContactNumber> items)
        {
            super(context, textViewResourceId, items);
            mItems = items;
            m_cContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row if one is given, and inflates a contact_hint_row only when
            // there is none.
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater) m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.contact_hint_row, null);
            }
            ContactNumber o = mItems.get(position);
            if (o != null)
            {
                TextView tvPhone = (TextView) v.findViewById(R.id.contact_hint_row_text);
                TextView tvPhoneLabel = (TextView) v.findViewById(R.id.contact_hint_row_text_label);

                // Only the number view is checked for null. The label view is assumed to be there
                // whenever the number view is.
                if (tvPhone != null)
                {
                    tvPhoneLabel.setText(o.Name);
                    tvPhone.setText(o.PhoneNumber);
                }
            }
            return v;
        }
    }

    /**
     * Asks the communication control for the size of the current text. The counter shows the
     * characters left in the current part, then the number of parts. Example: a virtual count of
     * 160 and a current count of 20 in one part shows "140/1".
     */
    private void UpdateSmscounter()
    {

        SmsInfo info = new SmsInfo();
        getApp().mCommunicationControl.SmsInfo(mEditTextText.getText().toString(), mEditTextText.getText().toString().length(), info);
        mTextViewSmsCounter.setText(String.format("%d/%d", info.VirtualCharacterCountForCurrentPartCount - info.CurrentCharacterCount, info.CurrentPartCount));
        // The length filter is replaced only when the maximum changes, not on every keystroke.
        if (maxSmsChars != info.MaxCharacterCount)
        {
            maxSmsChars = info.MaxCharacterCount;
            mEditTextText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSmsChars) });
        }
    }

    /**
     * Draws the history rows. Sent messages get a left-aligned bubble and a status icon, and
     * received ones get a right-aligned bubble. The view fields are set again for each row, so
     * they are valid only during a getView call.
     */
    public class SmsLogAdapter extends ArrayAdapter<Sms>
    {
        private int rowResourceId;
        private TextView viewText;
        private TextView viewDate;
        private ImageView imageStatus;
        private ImageView imageViewRemove;
        private List<Sms> smsHistoryList;
        private Animation progressAnimation;

        public SmsLogAdapter(Context context, int rowResourceId, List<Sms> objects)
        {
            super(context, rowResourceId, objects);
            this.rowResourceId = rowResourceId;
            this.smsHistoryList = objects;
            // A pulse from 40% to full opacity over 500 ms that repeats forever, reversing each
            // time. It is used only on the status icon of sends whose request succeeded.
            progressAnimation = new AlphaAnimation(0.4f, 1);
            progressAnimation.setDuration(500);
            progressAnimation.setInterpolator(new AccelerateInterpolator());
            progressAnimation.setRepeatMode(Animation.REVERSE);
            progressAnimation.setRepeatCount(Animation.INFINITE);
        }

        @Override
        public int getCount()
        {
            return smsHistoryList == null ? 0 : smsHistoryList.size();
        }

        @Override
        public Sms getItem(int index)
        {
            return smsHistoryList == null ? null : smsHistoryList.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(rowResourceId, parent, false);
            }
            Sms sms = getItem(position);
            if (sms != null)
            {
                imageViewRemove = (ImageView) row.findViewById(R.id.history_details_sms_row_textview_remove);
                viewText = (TextView) row.findViewById(R.id.history_details_sms_row_textview_text);
                viewDate = (TextView) row.findViewById(R.id.history_details_sms_row_textview_date);
                imageStatus = (ImageView) row.findViewById(R.id.history_details_sms_row_imageview_status);
                // In edit mode the remove icon is shown and the text margins are set to 25, 20, 70
                // and 0 dp (left, top, right, bottom). Example: at density 2 this gives 50, 40,
                // 140 and 0 pixels. Leaving edit mode only hides the icon; the margins stay set.
                if (mEditing)
                {
                    imageViewRemove.setVisibility(View.VISIBLE);
                    int dpLeft = 25; // DPs
                    int pixelsLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpLeft, getResources().getDisplayMetrics());
                    int dpTop = 20; // DPs
                    int piexlsTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpTop, getResources().getDisplayMetrics());
                    int dpRight = 70; // DPs
                    int piexlsRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpRight, getResources().getDisplayMetrics());
                    int dpBottom = 0; // DPs
                    int piexlsBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpBottom, getResources().getDisplayMetrics());
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) viewText.getLayoutParams();
                    mlp.setMargins(pixelsLeft, piexlsTop, piexlsRight, piexlsBottom);
                    viewText.setLayoutParams(mlp);
                }
                else
                    imageViewRemove.setVisibility(View.GONE);
                // Sent-message styling is set first as the default for every row. This also resets
                // recycled rows that last showed a received message. The switch below then
                // overrides it for other results.
                viewText.setGravity(Gravity.LEFT);
                viewDate.setGravity(Gravity.LEFT);
                viewDate.setTextColor(getResources().getColor(R.color.text_sms_date));
                viewText.setBackgroundResource(R.drawable.sms_cloud_send);
                viewText.setTextColor(getResources().getColor(R.color.text_sms_send));
                viewText.setLinkTextColor(0xFF0000FF);
                switch (sms.mResult)
                {
                case sendRequestFailed:
                case sendResponseFailed:
                    imageStatus.setVisibility(View.VISIBLE);
                    imageStatus.setImageResource(R.drawable.history_sms_arrival_bad);
                    imageStatus.setAnimation(null);
                    break;
                case sendRequestSuccess:
                    imageStatus.setVisibility(View.VISIBLE);
                    imageStatus.setImageResource(R.drawable.history_sms_arrival_good);
                    imageStatus.setAnimation(progressAnimation);
                    break;
                case sendResponseSuccess:
                    imageStatus.setVisibility(View.VISIBLE);
                    imageStatus.setImageResource(R.drawable.history_sms_arrival_good);
                    imageStatus.setAnimation(null);
                    break;
                // Received messages are right-aligned, use the receive bubble and colours, and
                // have no status icon.
                case receiveSuccess:
                    viewText.setGravity(Gravity.RIGHT);
                    viewDate.setGravity(Gravity.RIGHT);
                    viewText.setBackgroundResource(R.drawable.sms_cloud_receive);
                    imageStatus.setVisibility(View.GONE);
                    imageStatus.setAnimation(null);
                    viewText.setTextColor(getResources().getColor(R.color.text_sms_receive));
                    viewText.setLinkTextColor(0xFF16C4FF);
                    break;
                }
                // Links are marked before setText so that the text set with smiley images is
                // scanned for links.
                viewText.setAutoLinkMask(Linkify.ALL);
                viewText.setText(simleyParser.parse(sms.mSms));
                viewDate.setText(java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM).format(sms.mDate));
            }
            return row;
        }
    }

    /**
     * Turns smiley character sequences into inline images. Results are cached per message text,
     * and the cache grows by one entry for each distinct text parsed.
     */
    private class SimleyParser
    {
        ArrayList<ImageInserter> imageInserters = new ArrayList<ImageInserter>();
        SpannableStringBuilder currentSpannable;
        private HashMap<String, SpannableStringBuilder> cachedSpannables = new HashMap<String, SpannableStringBuilder>();

        public SimleyParser()
        {
            // Each sequence has its own inserter. Sequences that overlap, such as ":-)" and ":)",
            // can each match at their own positions in one text.
            imageInserters.add(new ImageInserter(":-)", R.drawable.emo_im_happy));
            imageInserters.add(new ImageInserter(":)", R.drawable.emo_im_happy));
            imageInserters.add(new ImageInserter(":-(", R.drawable.emo_im_sad));
            imageInserters.add(new ImageInserter(":(", R.drawable.emo_im_sad));
            imageInserters.add(new ImageInserter(";-)", R.drawable.emo_im_winking));
            imageInserters.add(new ImageInserter(";)", R.drawable.emo_im_winking));
            imageInserters.add(new ImageInserter("8-)", R.drawable.emo_im_cool));
            imageInserters.add(new ImageInserter("B-)", R.drawable.emo_im_cool));
            imageInserters.add(new ImageInserter("8)", R.drawable.emo_im_cool));
            imageInserters.add(new ImageInserter("B)", R.drawable.emo_im_cool));
            imageInserters.add(new ImageInserter(":'-(", R.drawable.emo_im_crying));
            imageInserters.add(new ImageInserter(":'(", R.drawable.emo_im_crying));
            imageInserters.add(new ImageInserter(":S", R.drawable.emo_im_foot_in_mouth));
            imageInserters.add(new ImageInserter(":-S", R.drawable.emo_im_foot_in_mouth));
            imageInserters.add(new ImageInserter(":s", R.drawable.emo_im_foot_in_mouth));
            imageInserters.add(new ImageInserter(":-s", R.drawable.emo_im_foot_in_mouth));
            imageInserters.add(new ImageInserter(":*", R.drawable.emo_im_kissing));
            imageInserters.add(new ImageInserter(":-*", R.drawable.emo_im_kissing));
            imageInserters.add(new ImageInserter(":-D", R.drawable.emo_im_laughing));
            imageInserters.add(new ImageInserter(":D", R.drawable.emo_im_laughing));
            imageInserters.add(new ImageInserter(":-x", R.drawable.emo_im_lips_are_sealed));
            imageInserters.add(new ImageInserter(":x", R.drawable.emo_im_lips_are_sealed));
            imageInserters.add(new ImageInserter(":-X", R.drawable.emo_im_lips_are_sealed));
            imageInserters.add(new ImageInserter(":X", R.drawable.emo_im_lips_are_sealed));
            imageInserters.add(new ImageInserter(":-$", R.drawable.emo_im_money_mouth));
            imageInserters.add(new ImageInserter(":-($)", R.drawable.emo_im_money_mouth));
            imageInserters.add(new ImageInserter(":$", R.drawable.emo_im_money_mouth));
            imageInserters.add(new ImageInserter(":($)", R.drawable.emo_im_money_mouth));
            imageInserters.add(new ImageInserter(":-o", R.drawable.emo_im_surprised));
            imageInserters.add(new ImageInserter(":o", R.drawable.emo_im_surprised));
            imageInserters.add(new ImageInserter(":-O", R.drawable.emo_im_surprised));
            imageInserters.add(new ImageInserter(":O", R.drawable.emo_im_surprised));
            imageInserters.add(new ImageInserter(":-p", R.drawable.emo_im_tongue_sticking_out));
            imageInserters.add(new ImageInserter(":p", R.drawable.emo_im_tongue_sticking_out));
            imageInserters.add(new ImageInserter(":-P", R.drawable.emo_im_tongue_sticking_out));
            imageInserters.add(new ImageInserter(":P", R.drawable.emo_im_tongue_sticking_out));
            imageInserters.add(new ImageInserter(":-I", R.drawable.emo_im_undecided));
            imageInserters.add(new ImageInserter(":I", R.drawable.emo_im_undecided));
            imageInserters.add(new ImageInserter("O_o", R.drawable.emo_im_wtf));
            imageInserters.add(new ImageInserter(":-@", R.drawable.emo_im_yelling));
            imageInserters.add(new ImageInserter(":@", R.drawable.emo_im_yelling));
        }

        /**
         * Synchronized because currentSpannable is shared: the match callbacks write spans into
         * it, so it has to point to this text's builder before any inspect call. Every inserter
         * sees every position, in order from 0, which TextParser depends on.
         */
        public synchronized Spannable parse(String text)
        {
            currentSpannable = cachedSpannables.get(text);
            if (currentSpannable != null)
                return currentSpannable;
            currentSpannable = new SpannableStringBuilder(text);
            for (int pos = 0; pos < text.length(); pos++)
                for (ImageInserter inserter : imageInserters)
                    inserter.getParser().inspect(text, pos);
            cachedSpannables.put(text, currentSpannable);
            return currentSpannable;
        }

        private class ImageInserter
        {
            private TextParser textParser;
            private int resourceId;
            private Drawable drawable;
            private String text;

            /**
             * The drawable is loaded and sized on the first match only, and then shared by every
             * span this inserter creates.
             */
            public ImageInserter(String text, int resourceId)
            {
                this.text = text;
                this.resourceId = resourceId;
                this.textParser = new TextParser(text, new TextParser.OnTextParserListener()
                {

                    public void onTextFound(int position)
                    {
                        if (drawable == null)
                        {
                            drawable = getResources().getDrawable(ImageInserter.this.resourceId);
                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        }
                        // The image span covers exactly the matched characters. Example: ":-)"
                        // found at 1 in "a:-)" covers 1 to 4.
                        currentSpannable.setSpan(new ImageSpan(drawable), position, position + ImageInserter.this.text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                });
            }

            public TextParser getParser()
            {
                return textParser;
            }
        }
    }

    /**
     * Matches one fixed string one character at a time. It must be called with indexes that go up
     * by one from 0, because its progress is kept in position and start between calls.
     */
    private static class TextParser
    {
        private String text;
        private int position;
        private int start;
        OnTextParserListener listener;

        public TextParser(String textToFind, OnTextParserListener listener)
        {
            this.text = textToFind;
            position = 0;
            start = 0;
            this.listener = listener;
        }

        public void inspect(String input, int index)
        {
            // Index 0 resets the state, so one parser can be reused for each new text.
            if (index == 0)
            {
                position = 0;
                start = -1;
            }
            // On a mismatch the match resets, and the current character is tried again as the
            // first character of a new match.
            if (input.charAt(index) != text.charAt(position))
            {
                position = 0;
                start = -1;
            }
            if (input.charAt(index) == text.charAt(position))
            {
                if (position == 0)
                    start = index;
                position++;
                // After a full match the start is reported and the state reset. Example: in "a:-)"
                // with ":-)", indexes 1, 2 and 3 match, so onTextFound(1) is called.
                if (position == text.length())
                {
                    listener.onTextFound(start);
                    position = 0;
                    start = -1;
                }
            }
        }

        public interface OnTextParserListener
        {
            public void onTextFound(int position);
        }
    }
}
