/*
 * Shows the call history and contact shortcuts for one name and number, both passed in as the
 * intent extras "name" and "number". onCreate loads the calls through
 * mPhoneDataControl.GetHistoryCalls and binds them to the list via fillView and CallLogAdapter. It
 * then looks up a contact match to set the avatar and the name and to show or hide the
 * contact-details link. Four quick-action rows start a VoIP call, a callback or a local-access
 * call, or open the SMS history; each row first records its method in mSelectedMethode and calls
 * updateButtons to move the highlight. Two broadcast receivers keep the screen current: one
 * rebinds the list when the call log changes, and one refreshes the avatar, the name and the match
 * field when an avatar finishes loading. The match field is written in onCreate and by that
 * receiver, and onDetailsClicked reads it.
 */
package com.zaldebex.com;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import shared.Data.ContactData;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.ContactsControl;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.QuickContactAction;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabGroupActivity;

public class HistoryDetailsCallsActivity extends MobileApplicationActivity {

	/**
	 * Records which quick-action row was last chosen; updateButtons reads it to decide which row
	 * to draw as active.
	 */
	private enum SelectedMethode {
		Voip, Callback, Local, Sms
	}

	RelativeLayout mRelativeLayoutVoip;
	ImageView mImageViewVoip;
	TextView mTextViewVoip;

	RelativeLayout mRelativeLayoutCallback;
	ImageView mImageViewCallback;
	TextView mTextViewCallback;

	RelativeLayout mRelativeLayoutLocal;
	ImageView mImageViewLocal;
	TextView mTextViewLocal;

	RelativeLayout mRelativeLayoutSms;
	ImageView mImageViewSms;
	TextView mTextViewSms;
	ImageView mImageViewButtonSubmit;

	ImageView mNext;
	RelativeLayout relativeLayoutHistoryDetailsCallsContactName;
	/**
	 * Starts as Voip, so the first updateButtons call in onCreate highlights the VoIP row before
	 * any tap.
	 */
	SelectedMethode mSelectedMethode = SelectedMethode.Voip;
	/**
	 * One buffer reused for every duration string the adapter builds; getView clears it with
	 * setLength(0) before each use.
	 */
	StringBuilder m_cStrBuild = new StringBuilder();

	String mNumber;
	private ImageView mAvatar;
	private TextView mName;
	private LinearLayout mContactDetailsLink;
	private ListView lv;

	/**
	 * Is null when no contact matches the number; in that case the details link is hidden and
	 * onDetailsClicked does nothing.
	 */
	private ContactsControl.Match match;

	private ImageView mImageButtonSms;

	Object mResolveSync = new Object();
	CallLogResolver.AsyncResolveRequest mAsyncResolveRequest = null;

	@Override
	protected void updateTitleBar(TabControl tabControl) {
		// Takes the last dot-separated segment of the package name, for example "sipgo" from
		// "a.b.sipgo". When that segment matches one of the two values, ignoring case, the title
		// bar is cleared to no icon, a disabled element and empty text. Any other package leaves
		// the title bar unchanged.
		String strPackage = getApplicationContext().getPackageName();
		String arr[] = strPackage.split("\\.");
		if (arr[arr.length - 1].equalsIgnoreCase("mobicalls")
				|| arr[arr.length - 1].equalsIgnoreCase("sipgo")) {
			tabControl.SetTitleBar(TabControl.ETitleBarIcon.None,
					TabControl.BarElementState.Disabled, null, "", null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_history_details_calls);


		mNext = (ImageView) findViewById(R.id.ImageViewHistoryDetailsCallsToContact);

		String strName = this.getIntent().getStringExtra("name");
		mNumber = this.getIntent().getStringExtra("number");

		mName = ((TextView) findViewById(R.id.TextViewHistoryDetailsCallsName));

		// The row that opens the quick-action bar is only wired up when the name and number are
		// both non-empty and the number is neither "-1" nor "-2". Otherwise the arrow image is
		// hidden and the row gets no listener.
		if (strName == null || strName.contentEquals("") || mNumber == null
				|| mNumber.contentEquals("") || mNumber.contentEquals("-1")
				|| mNumber.contentEquals("-2")) {
			mNext.setVisibility(View.GONE);
		} else {
			mNext.setVisibility(View.VISIBLE);
			relativeLayoutHistoryDetailsCallsContactName = ((RelativeLayout) findViewById(R.id.RelativeLayoutHistoryDetailsCallsContactName));
			relativeLayoutHistoryDetailsCallsContactName.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The extras are read again when the row is tapped, not captured at creation,
					// so the values come from the current intent.
					String number = getIntent().getStringExtra("number");
					String name = getIntent().getStringExtra("name");
					if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_quickactionbar)) {
						QuickContactAction qc = new QuickContactAction(HistoryDetailsCallsActivity.this,number,name,v);
						qc.drawQuickAction();
					}
				}
			});
		}

		mAvatar = (ImageView) findViewById(R.id.ImageViewHistoryDetailsCallsAvator);

		// History is loaded only when the name extra is present. With no name, the list is never
		// given an adapter and the name view keeps its layout text. A null result from
		// GetHistoryCalls leaves the list empty too.
		if (strName != null) {
			ArrayList<CallLogResolver.Call> arrayList = getApp().mPhoneDataControl
					.GetHistoryCalls(strName, mNumber);
			if (arrayList != null) {
				fillView(arrayList);
			}
			mName.setText(strName);
		}


		mContactDetailsLink = (LinearLayout) findViewById(R.id.LinearLayoutHistoryDetailsCallsContactDetails);
		// This runs after the name from the intent has been set, so a matched contact name
		// replaces it on screen.
		this.match = this.getApp().mPhoneDataControl.GetMatch(mNumber);
		if (this.match != null) {
			if (this.match.Picture != null && mAvatar != null) {
				mAvatar.setImageBitmap(match.Picture);
			}

			if (this.match.Name != null && mName != null) {
				mName.setText(this.match.Name);
			}

			mContactDetailsLink.setVisibility(View.VISIBLE);
			// When large avatars are allowed, the contact's large picture replaces the arrow image
			// in mNext, even if mNext was hidden above.
			if (getApp().mPermissionControl
					.isAllowed(PermissionControl.Permission.show_LargeContactAvatars)) {
				if (this.match.LargePicture != null && mNext != null) {
					mNext.setImageBitmap(this.match.LargePicture);
				}
			}
		} else {
			mContactDetailsLink.setVisibility(View.GONE);
		}

		// The listener is attached whether or not a match exists; when there is none, the link is
		// GONE and cannot be tapped.
		mContactDetailsLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDetailsClicked();
			}
		});

		mRelativeLayoutVoip = (RelativeLayout) findViewById(R.id.contactdetails_quick_voip);
		mImageViewVoip = (ImageView) findViewById(R.id.contactdetails_quick_voip_image);
		mTextViewVoip = (TextView) findViewById(R.id.contactdetails_quick_voip_text);
		mRelativeLayoutCallback = (RelativeLayout) findViewById(R.id.contactdetails_quick_callback);
		mImageViewCallback = (ImageView) findViewById(R.id.contactdetails_quick_callback_image);
		mTextViewCallback = (TextView) findViewById(R.id.contactdetails_quick_callback_text);
		mRelativeLayoutLocal = (RelativeLayout) findViewById(R.id.contactdetails_quick_local);
		mImageViewLocal = (ImageView) findViewById(R.id.contactdetails_quick_local_image);
		mTextViewLocal = (TextView) findViewById(R.id.contactdetails_quick_local_text);
		mRelativeLayoutSms = (RelativeLayout) findViewById(R.id.contactdetails_quick_sms);
		mImageViewSms = (ImageView) findViewById(R.id.contactdetails_quick_sms_image);
		mTextViewSms = (TextView) findViewById(R.id.contactdetails_quick_sms_text);

		mRelativeLayoutVoip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectedMethode = SelectedMethode.Voip;
				updateButtons();
				// Requires a non-null number extra, because mNumber.toString() is called on it.
				getApp().mCommunicationControl.StartCall(
						mNumber.toString(), HistoryDetailsCallsActivity.this);
			}
		});
		mRelativeLayoutCallback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectedMethode = SelectedMethode.Callback;
				updateButtons();
				// The callback and local-access calls get the parent activity as their context,
				// not this activity.
				getApp().mCommunicationControl
						.StartPhone2PhoneCall(
								HistoryDetailsCallsActivity.this.getParent(),
								mNumber.toString());
			}
		});
		mRelativeLayoutLocal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectedMethode = SelectedMethode.Local;
				updateButtons();
				getApp().mCommunicationControl.StartLocalAccessCall(
						HistoryDetailsCallsActivity.this.getParent(), mNumber
								.toString());
			}
		});
		mRelativeLayoutSms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectedMethode = SelectedMethode.Sms;
				updateButtons();
				String strName = getIntent().getStringExtra("name");

				// The name is sent as an empty string when the extra is missing. The new screen is
				// started as a child of the parent, so the parent must be a TabGroupActivity for
				// this cast to succeed.
				Intent intent = new Intent(HistoryDetailsCallsActivity.this
						.getParent(), HistoryDetailsSmsActivity.class);
				intent.putExtra("name", strName != null ? strName : "");
				intent.putExtra("number", mNumber.toString());
				((TabGroupActivity) HistoryDetailsCallsActivity.this
						.getParent()).startChildActivity(
						"HistoryDetailsSmsActivity", intent);
			}
		});

		// The id is resolved by name at runtime. In a layout without this view the lookup finds
		// nothing, and the button is skipped.
		mImageButtonSms = (ImageView) findViewById(getResources()
				.getIdentifier("ImageButtonHistoryMessages", "id",
						getPackageName()));
		if (mImageButtonSms != null) {
			mImageButtonSms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HistoryDetailsCallsActivity.this
							.getParent(), HistorySmsActivity.class);
					((TabGroupActivity) HistoryDetailsCallsActivity.this
							.getParent()).startChildActivity(
							"HistorySmsActivity", intent);
				}
			});
		}
		updateButtons();
	}

	/**
	 * Builds the contact-details screen from the full ContactData fetched by match.Id. If the
	 * contact has no picture yet, it loads one by id first. Any Throwable raised while building or
	 * starting the screen is only logged, so the tap then has no visible effect.
	 */
	private void onDetailsClicked() {
		if (this.match != null) {
			ContactData contact = this.getApp().mPhoneDataControl
					.getContact(this.match.Id);
			if (contact != null) {
				try {
					if (contact.hasPicture() == false
							&& contact.getId() != null) {
						contact
								.setPicture(this.getApp().mPhoneDataControl
										.loadContactPhoto(contact.getId()));
					}

					Intent intent = new Intent(this,
							ContactDetailsActivity.class);
					intent.putExtra("fullname", contact.getName());
					intent.putExtra("email", contact.getMail());
					intent.putExtra("numbers", contact.getPhoneNumbers());

					// Each labels[i] holds the label of the i-th entry of getLabelledPhoneNumbers,
					// in the same order.
					String[] labels = new String[contact
							.getLabelledPhoneNumbers().length];
					int i = 0;
					for (ContactData.LabelledNumber labelledNumber : contact
							.getLabelledPhoneNumbers()) {
						labels[i++] = labelledNumber.Label;
					}

					intent.putExtra("labels", labels);
					if (contact.hasPicture()) {
						intent.putExtra("picture", contact.getPicture());
					}

					if (this
							.getApp().mPermissionControl
							.isAllowed(PermissionControl.Permission.show_LargeContactAvatars)) {
						// The contact's own large picture takes precedence; the large picture from
						// the match is the fallback. Neither is sent unless large avatars are
						// permitted.
						if (contact.hasLargePicture()) {
							intent.putExtra("photo", contact.getLargePicture());
						} else if (this.match.LargePicture != null) {
							intent.putExtra("photo", this.match.LargePicture);
						}
					}
					((TabGroupActivity) getParent()).startChildActivity(
							"ContactDetailsActivity", intent);
				} catch (Throwable t) {
					Log.e("MobileVoip", "", t);
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The highlight is reapplied on every resume. The title is formatted with the name
		// currently on screen, which may be the name of the matched contact.
		updateButtons();
		if (getApp().mPermissionControl
				.isAllowed(PermissionControl.Permission.change_titlebar_titletext))
			getApp().mTabControl.SetTitleBarTitle(String.format(
					getResources().getString(R.string.TitleBar_TitleText_HistoryDetails),
					mName.getText().toString()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Binds CallLogResolver.Call entries to rows showing a type icon, a date and a duration.
	 * getCount and getItem treat a null list as empty, with a count of 0. Rows are reused through
	 * convertView, and the view fields only hold the views of the row being bound at that moment.
	 */
	public class CallLogAdapter extends ArrayAdapter<CallLogResolver.Call> {

		DecimalFormat mDecimalFormatter = new DecimalFormat("0.00###");

		private int rowResourceId;
		private List<CallLogResolver.Call> callElementList;
		private ImageView imageView;
		private TextView viewDate;
		private TextView viewDuration;

		public CallLogAdapter(Context context, int textViewResourceId,
				List<CallLogResolver.Call> objects) {
			super(context, textViewResourceId, objects);
			this.rowResourceId = textViewResourceId;
			this.callElementList = objects;
		}

		@Override
		public int getCount() {
			return this.callElementList == null ? 0 : this.callElementList
					.size();
		}

		@Override
		public CallLogResolver.Call getItem(int position) {
			return this.callElementList == null ? null : this.callElementList
					.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) this.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(this.rowResourceId, parent, false);
			}

			CallLogResolver.Call entry = this.getItem(position);
			if (entry != null) {

				this.viewDate = (TextView) row
						.findViewById(R.id.history_calls_row_textview_date);

				this.imageView = (ImageView) row
						.findViewById(R.id.history_details_calls_row_imageview_type);

				// call types: 1 incoming, 2 outgoing, 3 missed
				switch (entry.Type) {
				case 1:
					this.imageView
							.setImageResource(R.drawable.history_calltypes_incoming);
					break;

				case 3:
					this.imageView
							.setImageResource(R.drawable.history_calltypes_missed);
					break;

				case 2:
					this.imageView
							.setImageResource(R.drawable.history_calltypes_outgoing);
					break;
				}
				// Formats date and time in the MEDIUM style of the default locale.
				this.viewDate.setText(DateFormat.getDateTimeInstance(
						DateFormat.MEDIUM, DateFormat.MEDIUM).format(entry.Date));

				// The duration view is looked up by name; row layouts that lack it show no
				// duration.
				this.viewDuration = (TextView) row
						.findViewById(getResources()
								.getIdentifier(
										"history_calls_row_textview_duration",
										"id", getPackageName()));
				if (this.viewDuration != null) {
					// Splits the duration into H:MM:SS, padding minutes and seconds to two digits.
					// For example, 3725 gives 5 seconds, 62 % 60 = 2 minutes and 1 hour, which
					// becomes "1:02:05". Hours wrap at 24, so 90061 (25 h 1 m 1 s) also shows as
					// "1:01:01".
					int iSeconds = (int) entry.Duration % 60;
					int iMinutes = (int) (entry.Duration / 60 % 60);
					int iHours = (int) (entry.Duration / 3600 % 24);

					m_cStrBuild.setLength(0);
					m_cStrBuild.append(iHours);
					m_cStrBuild.append(':');

					if (iMinutes < 10) {
						m_cStrBuild.append('0');
					}
					m_cStrBuild.append(iMinutes);
					m_cStrBuild.append(':');

					if (iSeconds < 10) {
						m_cStrBuild.append('0');
					}
					m_cStrBuild.append(iSeconds);
					this.viewDuration.setText(m_cStrBuild.toString());
				}
			}

			return row;
		}
	}

	/**
	 * Each call creates a new adapter and replaces the one already on the list. The item click
	 * listener does nothing.
	 */
	private void fillView(ArrayList<CallLogResolver.Call> arrayList) {
		CallLogAdapter cAdapter = new CallLogAdapter(
				HistoryDetailsCallsActivity.this,
				R.layout.history_details_calls_row, arrayList);
		lv = (ListView) findViewById(R.id.ListViewHistoryDetailsCallsCalls);
		lv.setAdapter(cAdapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

			}
		});
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
		// Rebinds the list when the call log changes. Here GetHistoryCalls gets a null number,
		// whereas onCreate passes the number extra.
		broadcastSubscription.Add("com.zaldebex.com.BroadCastId.CALL_LOG_CHANGED",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
					public void receive(Intent dummy) {
						String strName = getIntent().getStringExtra("name");
						if (strName != null) {
							ArrayList<CallLogResolver.Call> arrayList = getApp().mPhoneDataControl
									.GetHistoryCalls(strName, null);
							if (arrayList != null) {
								fillView(arrayList);
							}
						}
					}
				});
		// Replaces match with the cached lookup for the number and refreshes the avatar, the name
		// and the link visibility. The large picture in mNext is not updated here.
		broadcastSubscription.Add("com.zaldebex.com.BroadCastId.AVATAR_LOADED",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
					public void receive(Intent dummy) {
						String mNumber = HistoryDetailsCallsActivity.this
								.getIntent().getStringExtra("number");
						match = HistoryDetailsCallsActivity.this.getApp().mPhoneDataControl
								.GetCachedMatch(mNumber);
						if (match != null) {
							if (match.Picture != null) {
								mAvatar.setImageBitmap(match.Picture);
							}

							if (match.Name != null) {
								mName.setText(match.Name);
							}
							mContactDetailsLink.setVisibility(View.VISIBLE);
						} else {
							mContactDetailsLink.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Nothing is saved here, and restoreVisibleState below restores nothing.
	 */
	@Override
	protected void saveVisibleState(Bundle bundle) {

	}

	@Override
	protected void restoreVisibleState(Bundle bundle) {

	}

	/**
	 * Gives exactly one of the four rows its active drawable and the Selected text color, chosen
	 * by mSelectedMethode. The other three get their normal drawables and the notSelected color.
	 */
	private void updateButtons() {
		switch (mSelectedMethode) {
		case Voip:
			mImageViewVoip
					.setBackgroundResource(R.drawable.btn_contact_popup_call_act);
			mImageViewCallback
					.setBackgroundResource(R.drawable.btn_contact_popup_callback);
			mImageViewLocal
					.setBackgroundResource(R.drawable.btn_contact_popup_local);
			mImageViewSms
					.setBackgroundResource(R.drawable.btn_contact_popup_text);

			mTextViewVoip.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_Selected));
			mTextViewCallback.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_notSelected));
			mTextViewLocal.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_notSelected));
			mTextViewSms.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_notSelected));

			break;
		case Callback:
			mImageViewVoip
					.setBackgroundResource(R.drawable.btn_contact_popup_call);
			mImageViewCallback
					.setBackgroundResource(R.drawable.btn_contact_popup_callback_act);
			mImageViewLocal
					.setBackgroundResource(R.drawable.btn_contact_popup_local);
			mImageViewSms
					.setBackgroundResource(R.drawable.btn_contact_popup_text);

			mTextViewVoip.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_notSelected));
			mTextViewCallback.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_Selected));
			mTextViewLocal.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_notSelected));
			mTextViewSms.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_notSelected));

			break;
		case Local:
			mImageViewVoip
					.setBackgroundResource(R.drawable.btn_contact_popup_call);
			mImageViewCallback
					.setBackgroundResource(R.drawable.btn_contact_popup_callback);
			mImageViewLocal
					.setBackgroundResource(R.drawable.btn_contact_popup_local_act);
			mImageViewSms
					.setBackgroundResource(R.drawable.btn_contact_popup_text);

			mTextViewVoip.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_notSelected));
			mTextViewCallback.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_notSelected));
			mTextViewLocal.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_Selected));
			mTextViewSms.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_notSelected));
			break;
		case Sms:
			mImageViewVoip
					.setBackgroundResource(R.drawable.btn_contact_popup_call);
			mImageViewCallback
					.setBackgroundResource(R.drawable.btn_contact_popup_callback);
			mImageViewLocal
					.setBackgroundResource(R.drawable.btn_contact_popup_local);
			mImageViewSms
					.setBackgroundResource(R.drawable.btn_contact_popup_text_act);

			mTextViewVoip.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_notSelected));
			mTextViewCallback.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_notSelected));
			mTextViewLocal.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_notSelected));
			mTextViewSms.setTextColor(getResources().getColor(
					R.color.contacts_quickaction_Selected));
			break;
		}
	}
}
