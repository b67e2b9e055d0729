/*
 * Shows one contact's phone numbers, passed in as intent extras, and lets the user pick one and
 * reach it by VoIP call, callback, local-access call or SMS. onCreate removes duplicate
 * number/label pairs into mPhoneNumbers and wires arrow buttons that move a shared static index,
 * selectedNumberPosition, with wraparound. It also wires four action buttons that act on the
 * number at that index. onResume rebuilds the list through FillView, whose PhoneAdapter draws a
 * radio marker from the same static index, and updateButtons highlights whichever action was last
 * chosen.
 */
package com.zaldebex.com;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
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

import java.util.ArrayList;
import java.util.Vector;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.QuickContactAction;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabGroupActivity;

public class ContactDetailsActivity extends MobileApplicationActivity {

	private ListView mListViewPhones; 
	Boolean mScydoContact;
	String mScydoContactNumber;
	String mFullName;
	String mEmailAddress;
	/**
	 * Index into mPhoneNumbers of the chosen number. It is static, so it outlives a single
	 * instance of the activity. The arrows, list taps, action buttons and PhoneAdapter all read or
	 * write it.
	 */
	static int selectedNumberPosition = 0;
	View mInviteView;
	View mCallScydoView;
	View mChatScydoView;
	LinearLayout mPhoneNumbersViewGroup;

	AlertDialog mCallBackNumber;
	
	/**
	 * Contacts row id as a string. It is parsed to an int for the edit intent, and when it is null
	 * onResume hides the add-number area.
	 */
	String mContactId;
	
	PhoneAdapter mPhoneAdapter;
	/**
	 * Records which action button updateButtons shows as active. Each action click sets it, and it
	 * starts as Voip.
	 */
	private enum SelectedMethode { Voip, Callback, Local, Sms} 
	SelectedMethode mSelectedMethode = SelectedMethode.Voip;
	ImageView mImageViewArrowLeft;
	ImageView mImageViewArrowRight;
	ImageView mImageViewButtonSubmit;
	LinearLayout mLinearLayoutAddNumber;
	ImageView mImageViewAvator;
	ImageView mLargePhoto; 
	
	TextView mTextViewNumberBox;
	TextView mTextViewFullName;
	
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
	
    
    /**
     * Numbers in the order of the intent's array, without repeated number/label pairs. Filled once
     * in onCreate, and every handler indexes it with selectedNumberPosition.
     */
    ArrayList<ContactPhone> mPhoneNumbers = new ArrayList<ContactDetailsActivity.ContactPhone>();

	@Override
	protected void onSetupReceivers(BroadcastSubscription cSubscription) {
	}

	@Override
	protected void saveVisibleState(Bundle outState) {
	}

	@Override
	protected void restoreVisibleState(Bundle savedState) {
	}
	
	/**
	 * Holds one number with its label, such as a home or mobile tag, for display in a list row.
	 */
	private static class ContactPhone {
		public String mPhoneNumber;
		public String mPhoneLabel;
		public ContactPhone(String phone, String label) {
			mPhoneNumber = phone;
			mPhoneLabel = label;
		}
  	}
    
    /**
     * Order matters here: mPhoneNumbers must be filled before the index is reset and the number
     * box is set. The extras read include email, fullname, id, numbers, labels, picture and photo.
     */
    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.contact_details);
        
        mEmailAddress = getIntent().getStringExtra("email");
        mFullName     = getIntent().getStringExtra("fullname");
        mContactId    = getIntent().getStringExtra("id");

        mListViewPhones = (ListView)findViewById(R.id.ListViewPhoneList);
        mTextViewNumberBox = (TextView)findViewById(R.id.TextViewContactDetails_number);

		mImageViewArrowLeft = (ImageView)findViewById(R.id.ImageViewContactDetails_arrow_left);
		mImageViewArrowLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPhoneNumbers.isEmpty())
					return;
				// Steps back only when the previous index is still 0 or more. For example, with 3
				// numbers and index 0, index-1 is -1, so the else branch jumps to index 2.
				if ((mPhoneNumbers.size()-1 >= selectedNumberPosition-1) && (selectedNumberPosition-1 >= 0))
				{
					selectedNumberPosition--;
					mTextViewNumberBox.setText(mPhoneNumbers.get(selectedNumberPosition).mPhoneNumber);
				} else
				{
					// wrap around to the last number
					selectedNumberPosition = mPhoneNumbers.size()-1;
					mTextViewNumberBox.setText(mPhoneNumbers.get(selectedNumberPosition).mPhoneNumber);
				}
			}
		});
		
		mImageViewArrowRight = (ImageView)findViewById(R.id.ImageViewContactDetails_arrow_right);
		mImageViewArrowRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPhoneNumbers.isEmpty())
					return;
				// With 3 numbers and index 2, the next index 3 exceeds size-1 = 2, so the index
				// wraps to 0. At index 1 it advances to 2.
				if (mPhoneNumbers.size()-1 >= selectedNumberPosition+1)
				{
					selectedNumberPosition++;	
					mTextViewNumberBox.setText(mPhoneNumbers.get(selectedNumberPosition).mPhoneNumber);
				} else
				{
					// wrap around to the first number
					selectedNumberPosition = 0;
					mTextViewNumberBox.setText(mPhoneNumbers.get(selectedNumberPosition).mPhoneNumber);
				}
			}
		});

		mLinearLayoutAddNumber = (LinearLayout)findViewById(R.id.contactdetails_addnumber);
		mLinearLayoutAddNumber.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				try {
					Intent i = new Intent(Intent.ACTION_EDIT );
					// Integer.parseInt throws on a null or non-numeric id, and
					// startActivityForResult throws when no app handles ACTION_EDIT. Both cases
					// land in the catch below, which shows a toast for 5000 ms.
					Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,Integer.parseInt(mContactId));
                    i.setData(contactUri);
                    startActivityForResult(i, 1);
				} catch (Exception e) {
					getApp().mUserControl.PopupToast(getResources().getString(R.string.ContactDetailsActivity_NotNative), 5000);
				}
			}
		});
		
		// skip duplicate number/label pairs
		Vector<String> uniqueNumbers = new Vector<String>();
		int i=0;
		// Labels are read in parallel with numbers, so the labels array must be at least as long
		// as the numbers array. The numbers extra must be present, or the for loop fails on a null
		// array.
		String rawNumbers[] = getIntent().getStringArrayExtra("labels");
		for (String number : getIntent().getStringArrayExtra("numbers"))
		{
			// The key joins number and label. For example, "555" with "Home" gives "555Home", so
			// the same number under a different label is still kept as a separate entry.
			if (!uniqueNumbers.contains(number+rawNumbers[i]))
			{
		    	mPhoneNumbers.add(new ContactPhone(number,rawNumbers[i]));
		    	uniqueNumbers.add(number+rawNumbers[i]);
			}
	    	i++;
		}

		mTextViewFullName = (TextView)findViewById(R.id.ContactDetailsTextViewName);
		mTextViewFullName.setText(mFullName);

		// The small avatar is loaded only when the permission allows it. Otherwise
		// mImageViewAvator stays null.
		if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_SmallContactAvatars))
		{
			mImageViewAvator = (ImageView)findViewById(R.id.ContactDetailsImageViewAvator);
			Bitmap bmpSmall = (Bitmap)getIntent().getParcelableExtra("picture");
			if (bmpSmall != null)
				mImageViewAvator.setImageBitmap(bmpSmall);
		}

		if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_LargeContactAvatars))
		{
			Bitmap pictureLargePhoto = (Bitmap)getIntent().getParcelableExtra("photo");
	        
	        // The large photo view is looked up by resource name at runtime rather than through a
	        // generated R.id constant.
	        mLargePhoto = (ImageView)findViewById(getResources().getIdentifier("ContactDetailsLargePhoto", "id", getPackageName()));
	        
	        if (pictureLargePhoto != null)
	        	mLargePhoto.setImageBitmap(pictureLargePhoto);
		}
	             
		mRelativeLayoutVoip = (RelativeLayout)findViewById(R.id.contactdetails_quick_voip);
        mImageViewVoip = (ImageView)findViewById(R.id.contactdetails_quick_voip_image);
        mTextViewVoip = (TextView)findViewById(R.id.contactdetails_quick_voip_text);
        
        mRelativeLayoutCallback = (RelativeLayout)findViewById(R.id.contactdetails_quick_callback);
        mImageViewCallback = (ImageView)findViewById(R.id.contactdetails_quick_callback_image);
        mTextViewCallback = (TextView)findViewById(R.id.contactdetails_quick_callback_text);
        
        mRelativeLayoutLocal = (RelativeLayout)findViewById(R.id.contactdetails_quick_local);
        mImageViewLocal = (ImageView)findViewById(R.id.contactdetails_quick_local_image);
        mTextViewLocal = (TextView)findViewById(R.id.contactdetails_quick_local_text);
        
        mRelativeLayoutSms = (RelativeLayout)findViewById(R.id.contactdetails_quick_sms);
        mImageViewSms = (ImageView)findViewById(R.id.contactdetails_quick_sms_image);
        mTextViewSms = (TextView)findViewById(R.id.contactdetails_quick_sms_text);
        
        // Each action handler returns early on an empty list. Otherwise it records the method,
        // refreshes the highlights, then acts on the number at selectedNumberPosition.
        mRelativeLayoutVoip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPhoneNumbers.isEmpty())
					return;
				mSelectedMethode = SelectedMethode.Voip;
				updateButtons();
				
				getApp().mCommunicationControl.StartCall(mPhoneNumbers.get(selectedNumberPosition).mPhoneNumber, ContactDetailsActivity.this);
			}
		});
        
        mRelativeLayoutCallback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPhoneNumbers.isEmpty())
					return;
				mSelectedMethode = SelectedMethode.Callback;
				updateButtons();
				// Callback and local-access calls get the parent activity, which hosts this screen
				// as a tab child, rather than this activity.
				getApp().mCommunicationControl.StartPhone2PhoneCall(getParent(), mPhoneNumbers.get(selectedNumberPosition).mPhoneNumber);
			}
		});

		
        mRelativeLayoutLocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPhoneNumbers.isEmpty())
					return;
				mSelectedMethode = SelectedMethode.Local;
				updateButtons();
				getApp().mCommunicationControl.StartLocalAccessCall(getParent(), mPhoneNumbers.get(selectedNumberPosition).mPhoneNumber);
			}
		});
		
        mRelativeLayoutSms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPhoneNumbers.isEmpty())
					return;
				mSelectedMethode = SelectedMethode.Sms;
				updateButtons();

				// The SMS screen is opened as a child of the parent TabGroupActivity, with the
				// contact's name and the selected number as extras.
				Intent i = new Intent(getParent(), HistoryDetailsSmsActivity.class);
				i.putExtra("name", mFullName);
				i.putExtra("number", mPhoneNumbers.get(selectedNumberPosition).mPhoneNumber);
				((TabGroupActivity)getParent()).startChildActivity("HistoryDetailsSmsActivity", i);						
			}
		});

		// The first number is selected only when there are numbers. With an empty list the static
		// index keeps its old value, but every handler above returns early in that case.
		if(mPhoneNumbers.size() > 0) {
    		selectedNumberPosition = 0;	    		
    		mTextViewNumberBox.setText(mPhoneNumbers.get(selectedNumberPosition).mPhoneNumber);
		}
		updateButtons();
    }

    
    /**
     * Runs on every return to the screen. It updates the add-number visibility and the title bar,
     * then rebuilds the list and the button highlights.
     */
    @Override public void onResume() {
                    super.onResume();

                    {
                    	if (mContactId == null)
                    	{
            				// INVISIBLE keeps the add-number area's space in the layout while
            				// hiding it.
            				mLinearLayoutAddNumber.setVisibility(View.INVISIBLE);                    			
                    	} else
                    	{
            				mLinearLayoutAddNumber.setVisibility(View.VISIBLE);
                    	}
                    }

                    if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.change_titlebar_titletext))
                    	if (mFullName != null)
    			    		getApp().mTabControl.SetTitleBarTitle(mFullName);
    			    
    				// This call runs on every resume, whatever the permission result. The checks
    				// above guard only the title text.
    				getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled, null, "", null);
    	    		
    				FillView();
    				updateButtons();
          }

    /**
     * Creates a new adapter over mPhoneNumbers on each call. A row tap stores its position as the
     * selected index, shows the quick-action popup if permitted, then calls FillView again so
     * every radio marker is redrawn from the new index.
     */
    void FillView() {
    	
        mPhoneAdapter = new PhoneAdapter(this, R.layout.phone_row, mPhoneNumbers);
        mListViewPhones.setAdapter(mPhoneAdapter);

        mListViewPhones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) 
			{
				// The row position maps directly onto mPhoneNumbers, because the adapter is built
				// over that same list.
				ContactPhone phone = mPhoneNumbers.get(position);
				selectedNumberPosition = position;
				
    			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_quickactionbar))
    			{
					QuickContactAction qc = new QuickContactAction(ContactDetailsActivity.this, phone.mPhoneNumber, mFullName, view);
					qc.drawQuickAction();
    			}
				FillView();
			}
		});
    }



	/**
	 * In each case exactly one of the four images gets its _act drawable and its text the Selected
	 * color. The other three are reset to their plain drawables and the notSelected color, so an
	 * earlier highlight never stays.
	 */
	private void updateButtons() {
		switch (mSelectedMethode)
		{
		case Voip:
	    	mImageViewVoip.setBackgroundResource(R.drawable.btn_contact_popup_call_act);
	    	mImageViewCallback.setBackgroundResource(R.drawable.btn_contact_popup_callback);
	    	mImageViewLocal.setBackgroundResource(R.drawable.btn_contact_popup_local);
	    	mImageViewSms.setBackgroundResource(R.drawable.btn_contact_popup_text);
	    	
	    	mTextViewVoip.setTextColor(getResources().getColor(R.color.contacts_quickaction_Selected));
	    	mTextViewCallback.setTextColor(getResources().getColor(R.color.contacts_quickaction_notSelected));
	    	mTextViewLocal.setTextColor(getResources().getColor(R.color.contacts_quickaction_notSelected));
	    	mTextViewSms.setTextColor(getResources().getColor(R.color.contacts_quickaction_notSelected));
	    	break;
		case Callback:
	    	mImageViewVoip.setBackgroundResource(R.drawable.btn_contact_popup_call);
	    	mImageViewCallback.setBackgroundResource(R.drawable.btn_contact_popup_callback_act);
	    	mImageViewLocal.setBackgroundResource(R.drawable.btn_contact_popup_local);
	    	mImageViewSms.setBackgroundResource(R.drawable.btn_contact_popup_text);

	    	mTextViewVoip.setTextColor(getResources().getColor(R.color.contacts_quickaction_notSelected));
	    	mTextViewCallback.setTextColor(getResources().getColor(R.color.contacts_quickaction_Selected));
	    	mTextViewLocal.setTextColor(getResources().getColor(R.color.contacts_quickaction_notSelected));
	    	mTextViewSms.setTextColor(getResources().getColor(R.color.contacts_quickaction_notSelected));
			break;
		case Local:
	    	mImageViewVoip.setBackgroundResource(R.drawable.btn_contact_popup_call);
	    	mImageViewCallback.setBackgroundResource(R.drawable.btn_contact_popup_callback);
	    	mImageViewLocal.setBackgroundResource(R.drawable.btn_contact_popup_local_act);
	    	mImageViewSms.setBackgroundResource(R.drawable.btn_contact_popup_text);

	    	mTextViewVoip.setTextColor(getResources().getColor(R.color.contacts_quickaction_notSelected));
	    	mTextViewCallback.setTextColor(getResources().getColor(R.color.contacts_quickaction_notSelected));
	    	mTextViewLocal.setTextColor(getResources().getColor(R.color.contacts_quickaction_Selected));
	    	mTextViewSms.setTextColor(getResources().getColor(R.color.contacts_quickaction_notSelected));
			break;
		case Sms:
	    	mImageViewVoip.setBackgroundResource(R.drawable.btn_contact_popup_call);
	    	mImageViewCallback.setBackgroundResource(R.drawable.btn_contact_popup_callback);
	    	mImageViewLocal.setBackgroundResource(R.drawable.btn_contact_popup_local);
	    	mImageViewSms.setBackgroundResource(R.drawable.btn_contact_popup_text_act);

	    	mTextViewVoip.setTextColor(getResources().getColor(R.color.contacts_quickaction_notSelected));
	    	mTextViewCallback.setTextColor(getResources().getColor(R.color.contacts_quickaction_notSelected));
	    	mTextViewLocal.setTextColor(getResources().getColor(R.color.contacts_quickaction_notSelected));
	    	mTextViewSms.setTextColor(getResources().getColor(R.color.contacts_quickaction_Selected));
			break;
		default:
			break;
		}
	}    
    
	/**
	 * Being static, the adapter reaches the outer state only through selectedNumberPosition, which
	 * is also static, and through the list passed in.
	 */
	private static class PhoneAdapter extends ArrayAdapter<ContactPhone> {

		private ArrayList<ContactPhone> mItems;
		Context m_cContext;
		
        public PhoneAdapter(Context context, int textViewResourceId, ArrayList<ContactPhone> items) {
                    super(context, textViewResourceId, items);
                    this.mItems = items;
                    this.m_cContext = context;
                    
                    // Resets an index that lies past the list. For example, with 2 items and index
                    // 5, the index becomes 0. With index 2 the test 2 < 2 is false, so the index
                    // is left as it is.
                    if(items.size() < selectedNumberPosition)
                    {
                    	selectedNumberPosition = 0;
                    }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses a recycled row when the ListView supplies one, and inflates phone_row
                    // only when it does not.
                    View v = convertView;
                    if (v == null) {
                        LayoutInflater vi = (LayoutInflater)this.m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.phone_row, null);
                    }
                    ContactPhone o = mItems.get(position);
                    if (o != null) {
                        TextView tvPhone = (TextView) v.findViewById(R.id.phone_row_text);
                        TextView tvPhoneLabel = (TextView) v.findViewById(R.id.phone_row_text_label);
                        // The selector image is found by resource name, and it may be absent, so
                        // each use below checks it for null.
                        ImageView IvSelector = (ImageView) v.findViewById(this.m_cContext.getResources().getIdentifier("phone_row_image", "id", this.m_cContext.getPackageName()));
                        
                        // The label view is set whenever the number view is found, because both
                        // come from the same phone_row layout.
                        if (tvPhone != null) {
                        	tvPhoneLabel.setText(o.mPhoneLabel);
                        	tvPhone.setText(o.mPhoneNumber);

                            // Both branches set the drawable. A recycled row that once showed the
                            // selected marker is therefore reset to radio_dis_blue when it is
                            // reused for another position.
                            if (selectedNumberPosition == position)
                            {
                            	if (IvSelector != null) {
                            		IvSelector.setBackgroundResource(R.drawable.radio_act);
                            	}
                            } else
                            {  
                            	if (IvSelector != null) {
                            		IvSelector.setBackgroundResource(R.drawable.radio_dis_blue);
	                            }
                            }
                        }
                    }
                    return v;
            }
    }

}
