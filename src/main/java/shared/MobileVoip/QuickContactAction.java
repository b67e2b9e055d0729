/*
 * Builds and shows a popup of contact actions for one phone number, anchored to a given view.
 * drawQuickAction always adds a VoIP call item. It then adds call-back, local-access, text-message
 * and mobile top-up items only when the app's permission and user controls allow them. Each item's
 * click handler starts the matching call or child activity on the parent tab group and dismisses
 * the popup. If no optional item was added, the popup is never shown and a VoIP call starts at
 * once; clearPhoneNumber reduces a number to digits and dial symbols for the top-up screen.
 */
package shared.MobileVoip;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldebex.com.HistoryDetailsSmsActivity;
import com.zaldebex.com.MobileTopUpActivity;
import com.zaldebex.com.R;

import java.util.ArrayList;

import shared.QuickAction.ActionItem;
import shared.QuickAction.QuickAction;

public class QuickContactAction {
	
	private MobileApplicationActivity mMobileApplicationActivity;
	String mSelectedBPhoneNumber;
	private View mQuickActionAttachView;
	PhoneAdapter mPhoneAdapter;
	AlertDialog mCallBackNumber;
	String mFullName;
	
	/**
	 * Only stores references; nothing is drawn until drawQuickAction is called, and the attach
	 * view becomes the anchor passed to QuickAction.
	 */
	public QuickContactAction(MobileApplicationActivity mobileApplicationActivity, String sSelectedBPhoneNumber, String sFullName, View quickActionAttachView ) {
		mMobileApplicationActivity = mobileApplicationActivity;
		mSelectedBPhoneNumber = sSelectedBPhoneNumber;
		mQuickActionAttachView = quickActionAttachView;
		mFullName = sFullName;
	}
	
	public void drawQuickAction(){
		// Starts true and is cleared by each optional item that gets added; the final branch reads
		// it to choose between showing the popup and calling directly.
		boolean bVoipCallIsTheOneAndOnlyOptionInThisQuickbarSoDontShowQuickbarButStartVoipCallImmediately = true;
		
		// Declared final so the click handlers created below can capture it and dismiss the popup.
		final QuickAction mQuickAction = new QuickAction(mQuickActionAttachView);

		ActionItem voipCallAction = new ActionItem();
		voipCallAction.setTitle(mMobileApplicationActivity.getResources().getString(R.string.QuickContactAction_ButtonTextVoipCall));
		voipCallAction.setIcon(mMobileApplicationActivity.getResources().getDrawable(R.drawable.btn_contact_popup_call));
		voipCallAction.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		
				// The number is read from the field when the item is clicked, not when the item is
				// built.
				mMobileApplicationActivity.getApp().mCommunicationControl.StartCall(mSelectedBPhoneNumber, mMobileApplicationActivity);
             	mQuickAction.dismiss();
	
        	}
      	});
	 	mQuickAction.addActionItem(voipCallAction);

	 	
	 	if(mMobileApplicationActivity.getApp().mPermissionControl.isAllowed(PermissionControl.Permission.call_back)) {
			bVoipCallIsTheOneAndOnlyOptionInThisQuickbarSoDontShowQuickbarButStartVoipCallImmediately = false;
			ActionItem callBackAction = new ActionItem();
			callBackAction.setTitle(mMobileApplicationActivity.getResources().getString((R.string.QuickContactAction_ButtonTextCallBack)));
			callBackAction.setIcon(mMobileApplicationActivity.getResources().getDrawable(R.drawable.btn_contact_popup_callback));
			callBackAction.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	     			
	        		// Call-back and local access are started with the parent activity, whereas the
	        		// VoIP call passes this activity itself.
	        		mMobileApplicationActivity.getApp().mCommunicationControl.StartPhone2PhoneCall(mMobileApplicationActivity.getParent(), mSelectedBPhoneNumber);

	            	mQuickAction.dismiss();
	        	}
	      	});
		 	mQuickAction.addActionItem(callBackAction);
		}
				
		if(mMobileApplicationActivity.getApp().mPermissionControl.isAllowed(PermissionControl.Permission.local_access)) {
			bVoipCallIsTheOneAndOnlyOptionInThisQuickbarSoDontShowQuickbarButStartVoipCallImmediately = false;
			ActionItem localAccessAction = new ActionItem();
			localAccessAction.setTitle(mMobileApplicationActivity.getResources().getString((R.string.QuickContactAction_ButtonTextLocalAccess)));
			localAccessAction.setIcon(mMobileApplicationActivity.getResources().getDrawable(R.drawable.btn_contact_popup_local));
			localAccessAction.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	     			
	        		mMobileApplicationActivity.getApp().mCommunicationControl.StartLocalAccessCall(mMobileApplicationActivity.getParent(), mSelectedBPhoneNumber);
	        		
	            	mQuickAction.dismiss();
	        	}
	      	});
		 	mQuickAction.addActionItem(localAccessAction);
		}
		
		if(mMobileApplicationActivity.getApp().mPermissionControl.isAllowed(PermissionControl.Permission.sms)) {
			bVoipCallIsTheOneAndOnlyOptionInThisQuickbarSoDontShowQuickbarButStartVoipCallImmediately = false;
			ActionItem textMessageAction = new ActionItem();
			textMessageAction.setTitle(mMobileApplicationActivity.getResources().getString(R.string.QuickContactAction_ButtonTextTextMessage));
			textMessageAction.setIcon(mMobileApplicationActivity.getResources().getDrawable(R.drawable.btn_contact_popup_text));
			textMessageAction.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		//use HistoryDetailsSmsActivity for showing all SMS to this number. 
					//start HistoryDetailsSmsActivity for this number
					if (mMobileApplicationActivity.getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage)){

						// Reached only when the user control grants SendMessage; otherwise the
						// click does nothing and the popup stays open.
						Intent newIntent = new Intent(mMobileApplicationActivity.getParent(), HistoryDetailsSmsActivity.class);
						newIntent.putExtra("name", mFullName);
						newIntent.putExtra("number", mSelectedBPhoneNumber);
						((TabGroupActivity)mMobileApplicationActivity.getParent()).startChildActivity("HistoryDetailsSmsActivity", newIntent);
						
		            	mQuickAction.dismiss();
					}
	        	}
	      	});
		 	mQuickAction.addActionItem(textMessageAction);
		}

		// Top-up needs all three conditions: the show_mobile_top_up permission, a logged-on user,
		// and the MobileVoip application type.
		if (mMobileApplicationActivity.getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_mobile_top_up) == true &&
				mMobileApplicationActivity.getApp().mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn &&
				mMobileApplicationActivity.getApp().mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.MobileVoip)
		{
			bVoipCallIsTheOneAndOnlyOptionInThisQuickbarSoDontShowQuickbarButStartVoipCallImmediately = false;
			ActionItem mobileTopUpAction = new ActionItem();
			mobileTopUpAction.setTitle(mMobileApplicationActivity.getResources().getString(R.string.QuickContactAction_ButtonTextMobileTopUp));
			mobileTopUpAction.setIcon(mMobileApplicationActivity.getResources().getDrawable(R.drawable.btn_contact_popup_topup));
			mobileTopUpAction.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {

	        		// Only the top-up screen gets a cleaned number, e.g. "+1 (555) 010-2030"
	        		// becomes "+15550102030"; the other actions pass the raw number.
	        		String sCleanedNumber = clearPhoneNumber(mSelectedBPhoneNumber);

	        		Intent newIntent = new Intent(mMobileApplicationActivity.getParent(), MobileTopUpActivity.class);
			 		newIntent.putExtra("phoneNumber", sCleanedNumber);
			 		((TabGroupActivity)mMobileApplicationActivity.getParent()).startChildActivity("MobileTopUpActivity", newIntent);
	                
			 		mQuickAction.dismiss();
	        	}
	      	});
		 	mQuickAction.addActionItem(mobileTopUpAction);
		}
		 	
		// True only when no optional permission added an item, so a one-item popup is skipped in
		// favour of calling immediately.
		if (bVoipCallIsTheOneAndOnlyOptionInThisQuickbarSoDontShowQuickbarButStartVoipCallImmediately){
			mMobileApplicationActivity.getApp().mCommunicationControl.StartCall(mSelectedBPhoneNumber, mMobileApplicationActivity);
		}
		else{
			mQuickAction.show();
		}
	 	
	}
	
    /**
     * Keeps the characters accepted by isValidChar in their original order. A null input or a
     * string with none of them yields an empty string, e.g. "*31# 12-3" becomes "*31#123".
     */
    public static String clearPhoneNumber(String value) {
		String result = "";
		if (value == null) {
			return result;
		}
		
		StringBuffer number = new StringBuffer();
		for(int i=0; i<value.length();i++) {
			if (QuickContactAction.isValidChar(value.charAt(i))) {
				number.append(value.charAt(i));
			}
		}
		result = number.toString();
		return result;
	}

	private static boolean isValidChar(char c) {
		// Digits plus '+', '#' and '*' are kept; letters, spaces and other punctuation are
		// dropped.
		return (c >= '0' && c <= '9') || c == '+' || c == '#' || c == '*';
	}
	

	/**
	 * Wraps a phone number string as the item type rendered by PhoneAdapter.
	 */
	private static class ContactPhone {
		
		public ContactPhone(String sPhoneNumber) {
			mPhoneNumber = sPhoneNumber;
		}
		
		public String mPhoneNumber;
	}
	
	/**
	 * Renders each ContactPhone as a phone_row layout row, with the number shown in its
	 * phone_row_text view.
	 */
	private static class PhoneAdapter extends ArrayAdapter<ContactPhone> {
		
	    private ArrayList<ContactPhone> mItems;
	    Context m_cContext;
	    
	    public PhoneAdapter(Context context, int textViewResourceId, ArrayList<ContactPhone> items) {
	            super(context, textViewResourceId, items);
	            this.mItems = items;
	            m_cContext = context;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;
	            // Reuses the row view the list hands back and inflates a new one only when none is
	            // supplied.
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater)m_cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.phone_row, null);
	            }
	            ContactPhone o = mItems.get(position);
	            // A null entry leaves the row untouched, so a reused row keeps whatever text it
	            // showed before.
	            if (o != null) {
	                    TextView tvPhone = (TextView) v.findViewById(R.id.phone_row_text);
	                    if (tvPhone != null) {
	                          tvPhone.setText(o.mPhoneNumber);                            
	                    }
	                   
	                    
	            }
	            return v;
	    }
	}
	
}
