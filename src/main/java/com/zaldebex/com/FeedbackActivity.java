/*
 * Runs a feedback screen where the user picks an issue type from a shuffled list shown in a
 * dialog, enters a username (prefilled and locked when logged on) and a message of up to 250
 * characters with a live remaining-character counter, then submits through mUserControl while
 * holding the CLock lock. The outcome arrives later as a broadcast. update() then reads the shared
 * feedback request and shows progress, a thank-you toast before closing, or an error alert with
 * retry. Each state is acted on only while the request reports the user as not yet notified, and
 * it is then marked notified. onResume also runs update(), so a result that arrived while paused
 * is shown on return.
 */
package com.zaldebex.com;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Random;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.UserControl;

public class FeedbackActivity extends MobileApplicationActivity {
	
	
	Array[] IssueTypes;
	/**
	 * Holds the issue types in shuffled order. The adapter wraps this same list, so a dialog
	 * position is also an index into it.
	 */
	ArrayList<SpinnerItem> mIssueTypeList;
	ProgressDialog progressBarWait;
	/**
	 * -1 means no issue type chosen yet. Submit is refused until the dialog's item click stores a
	 * position here.
	 */
	int mListviewDialogIssueType_SelectedIndex = -1;
	
	EditText mInputUsername;
	EditText mInputFeedback;
	TextView mTextViewFeedbackCounter;
	Button mButtonSubmitFeedback;
	Button mListviewDialogIssueType;
	ArrayAdapter<SpinnerItem> mSpinnerArrayAdapter;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		//add main layout to contentview
		View viewToLoad = LayoutInflater.from(this.getParent()).inflate(R.layout.layout_feedback, null);
		
		
		
		setContentView(viewToLoad);
		
		// Listview dialog issue types
		
		mListviewDialogIssueType = (Button)findViewById(R.id.ListviewDialog_IssueType_button);
		// The button starts with the not-selected text and colour, and keeps them until an item is
		// picked in the dialog.
		mListviewDialogIssueType.setText(getResources().getString(R.string.FeedbackActivity_Spinner_NotSelected));
		mListviewDialogIssueType.setTextColor(getResources().getColor(R.color.SpinnerButton_NotSelectedText));
		mListviewDialogIssueType.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getApp().mUserControl.ShowListViewDialog(getResources().getString(R.string.FeedbackActivity_IssueType), mSpinnerArrayAdapter, new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The position is valid as a list index because mSpinnerArrayAdapter was
						// built from mIssueTypeList itself.
						mListviewDialogIssueType_SelectedIndex = position;
						mListviewDialogIssueType.setText(mIssueTypeList.get(mListviewDialogIssueType_SelectedIndex).toString());
						mListviewDialogIssueType.setTextColor(getResources().getColor(R.color.SpinnerButton_SelectedText));
					}
				});
			}
		});
		
		
		// Fills the array with the indices 0..n-1 and shuffles them, so the issue types appear in
		// a new random order each time the screen is created. With three types, for example, the
		// order [0,1,2] may become [2,0,1].
		int[] randomArray = new int[UserAccount.EIssueType.values().length];
		for(int i = 0; i < UserAccount.EIssueType.values().length; ++i){
			randomArray[i] = i;
		}
		shuffleArray(randomArray);
		
		mIssueTypeList = new ArrayList<SpinnerItem>();		
		for (int x : randomArray){
			// Each label is looked up by the name "FeedbackActivity_Enum_" plus the enum
			// constant's name, so every EIssueType value needs a matching string resource.
			// getIdentifier returns 0 when none exists.
			mIssueTypeList.add(new SpinnerItem(UserAccount.EIssueType.parse(x), this.getResources().getIdentifier("FeedbackActivity_Enum_" + UserAccount.EIssueType.parse(x).name(), "string", this.getPackageName())));
		}

		// ArrayAdapter shows each item through SpinnerItem.toString(), which gives the localized
		// label.
		mSpinnerArrayAdapter = new ArrayAdapter<SpinnerItem>(this,R.drawable.dropdown_item, mIssueTypeList);
		
		
		
		
		
		
		// username edit text 
		mInputUsername = (EditText)findViewById(R.id.Input_Username);
		// Shows the soft keyboard when the field gains focus and hides it again when focus leaves.
		mInputUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {				
				if(hasFocus){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
					imm.showSoftInput(mInputUsername, InputMethodManager.SHOW_IMPLICIT);
				}
				else{				
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mInputUsername.getWindowToken(), 0);
				}            
			}
		});
		
		
		//Prefill and lock the username if user is logged in
		CLock.getInstance().myLock();
        try {
        	// The user state and account info are read while the lock is held. A logged-on user's
        	// name is filled in and the field disabled, so the submitted name matches the account.
        	if(getApp().mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn)
        	{
        		mInputUsername.setText(getApp().mUserControl.GetCurrentAccountInfo().sUserName.toString());
        		mInputUsername.setEnabled(false);
        	}
        }
        finally {
        	CLock.getInstance().myUnlock();
        }
		
		// Caps the username at 40 characters.
		int maxLengthUsername = 40;
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(maxLengthUsername);
		mInputUsername.setFilters(FilterArray);
		
		
		
		
		// feedback edit text and counter
		mInputFeedback = (EditText)findViewById(R.id.Input_Feedback);
		mInputFeedback.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {				
				if(hasFocus){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
					imm.showSoftInput(mInputFeedback, InputMethodManager.SHOW_IMPLICIT);
				}
				else{				
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mInputFeedback.getWindowToken(), 0);
				}            
			}
		});
		
		
		// use length filter and counter for the message
		final int maxLengthFeedback = 250;
		// Caps the feedback text at 250 characters, the same limit the counter counts down from.
		FilterArray[0] = new InputFilter.LengthFilter(maxLengthFeedback);
		mInputFeedback.setFilters(FilterArray);
		
		mInputFeedback.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {			
				// Recomputes the counter after every edit. The counter field is only assigned at
				// the end of onCreate, so this relies on later user edits.
				UpdateCounter(maxLengthFeedback);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
	
		
		// Submit button onclick listener
		
		mButtonSubmitFeedback = (Button)findViewById(R.id.Button_SubmitFeedback);
		mButtonSubmitFeedback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Submission needs all three: a non-empty username, a non-empty message and a
				// chosen issue type.
				if(mInputUsername.getText().toString().equals("") == false && 
				   mInputFeedback.getText().toString().equals("") == false &&
				   mListviewDialogIssueType_SelectedIndex != -1){
					
					CLock.getInstance().myLock();
					try {
						 // Only starts the request. Success or failure is reported later through
						 // the SUBMIT_FEEDBACK_UPDATE broadcast handled in update().
						 getApp().mUserControl.SubmitFeedback(mInputUsername.getText().toString(), 
								 				 mIssueTypeList.get(mListviewDialogIssueType_SelectedIndex).getIssuetype(), 
								 				 mInputFeedback.getText().toString());
					}
					finally {
						CLock.getInstance().myUnlock();
					}
					
				}else{
					
					Context context = getApplicationContext();
					// Checks the fields in a fixed order: username first, then message, then issue
					// type. Only the first missing one gets focus and a toast.
					if(mInputUsername.getText().toString().equals("")){
						mInputUsername.requestFocus();
						Toast.makeText(context, getResources().getString(R.string.FeedbackActivity_MissingFields), 6000).show();
					}
					else if (mInputFeedback.getText().toString().equals("")) {
						mInputFeedback.requestFocus();
						Toast.makeText(context, getResources().getString(R.string.FeedbackActivity_MissingFields), 6000).show();
					}
					else {
						Toast.makeText(context, getResources().getString(R.string.FeedbackActivity_Spinner_notSelected), 6000).show();
					}
				}
			}
		});
		
	
		
		
		// feedback counter text view
		mTextViewFeedbackCounter = (TextView)findViewById(R.id.Feedback_counter);
	}
	
	
	
	private void UpdateCounter(int maxLength) {
	    // Shows the characters left, e.g. 250 - 40 typed = 210.
	    mTextViewFeedbackCounter.setText(String.format("%d", maxLength - mInputFeedback.getText().toString().length()));
	}
	

	/**
	 * Maps each enum value, in array order, to its localized string using the same
	 * "FeedbackActivity_Enum_" naming as the dialog items.
	 */
	public <T extends Enum<T>> String[] enumNameToStringArray(T[] values){
		String[] list = new String[values.length];
		int i = 0;

		for (T value: values){
			int ResourceID = this.getResources().getIdentifier("FeedbackActivity_Enum_" + value.name(), "string", this.getPackageName());
			list[i++] = this.getResources().getString(ResourceID);
		}
		return list;

	}
	
	
	
	
	protected void onSetupReceivers(BroadcastSubscription subscription) {
		
		// Each broadcast of this id re-reads the feedback request state through update().
		subscription.Add("com.zaldebex.com.BroadCastId.SUBMIT_FEEDBACK_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				update();				
			}
		});
		
	}
	
	
	private void update() {
		try {
		// The lock is held for the whole state read and UI reaction. The finally block releases it
		// on every exit path.
		CLock.getInstance().myLock();
		
		UserControl.SubmitFeedbackRequest eFeedback = getApp().mUserControl.GetFeedback();
		
		// Skips states the user was already told about, so repeated broadcasts or onResume calls
		// don't show the toast, the alert or finish() twice.
		if (eFeedback.WasUserNotified() == false)
		{
			switch (eFeedback.GetState())
			{
			   case Idle:
			      clearProgress();
			      break;
			   // While waiting, the progress dialog is shown. showProgress() reuses an existing
			   // dialog rather than stacking a new one.
			   case WaitResponse:
				  showProgress();
			      break;
			   case Submitted:
				  clearProgress();
			      Context context = getApplicationContext();
				  Toast.makeText(context, getResources().getString(R.string.FeedbackActivity_ThankYou), 4000).show();						
				  // After a successful submit the screen closes.
				  finish();
			   	  break;
			   case Error:
				  clearProgress();
				  // Retry resubmits the current field values and the stored issue type under the
				  // lock. Back is given no listener.
				  getApp().mUserControl.ShowAlertDialog(getResources().getString(R.string.FeedbackActivity_ProgressTitle),
						  								getResources().getString(R.string.FeedbackActivity_ProgressError),
						  								new UserControl.Alert.Button(getResources().getString(R.string.FeedbackActivity_ProgressRetry), new DialogInterface.OnClickListener() {
						  									
						  									public void onClick(DialogInterface dialog, int which) {
						  	    										
						  										CLock.getInstance().myLock();
						  										try {
						  											getApp().mUserControl.SubmitFeedback(mInputUsername.getText().toString(), 
																		  				 mIssueTypeList.get(mListviewDialogIssueType_SelectedIndex).getIssuetype(), 
																		  				 mInputFeedback.getText().toString());
						  										}
						  										finally {
						  				      						CLock.getInstance().myUnlock();
						  				      					}
						  	    								}}), 
						  	    								new UserControl.Alert.Button(getResources().getString(R.string.FeedbackActivity_ProgressBack), null));
			   	  break;
			}
			
			// Marks the request as notified after whichever state was handled.
			eFeedback.SetUserNotified();
		}  
	}
    finally {
    	CLock.getInstance().myUnlock();
    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        
        //Update controls
    	update();
		
    	// Sets the title only when the permission check allows changing the title text.
    	if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.change_titlebar_titletext))
    		getApp().mTabControl.SetTitleBarTitle(getResources().getString(R.string.TitleBar_TitleText_Feedback));
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// Makes the tabs visible again when leaving this screen.
		getApp().mTabControl.SetTabsVisibility(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	protected void saveVisibleState(Bundle outState) {
	}

	@Override
	protected void restoreVisibleState(Bundle state) {		
	}

	@Override
	protected void updateTitleBar(TabControl tabControl) {
		// Clears the title bar: no icon, a disabled element and an empty title.
		getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled, null, "", null);
	}
	
	
	
	
	private void clearProgress() {
		// Does nothing when no dialog exists. The field is reset to null so the next
		// showProgress() builds a fresh dialog.
		if (progressBarWait != null) {
			if (progressBarWait.isShowing())
				progressBarWait.dismiss();
			
			progressBarWait = null;
		}
	}
	
	private void showProgress() {
		// Creates the dialog once, as indeterminate and cancelable. Cancelling it cancels the
		// pending feedback request while holding the lock.
		if (progressBarWait == null)
			progressBarWait = ProgressDialog.show(getParent(), getResources().getString(R.string.FeedbackActivity_ProgressTitle), getResources().getString(R.string.FeedbackActivity_ProgressMessage), true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					CLock.getInstance().myLock();
					try {
						getApp().mUserControl.GetFeedback().Cancel();
					}
					finally {
						CLock.getInstance().myUnlock();
					}
				}
			});
		
		// Re-shows a dialog that exists but was hidden.
		if (!progressBarWait.isShowing())
			progressBarWait.show();
		
		progressBarWait.setMessage(getResources().getString(R.string.FeedbackActivity_ProgressMessage));
	}
	
	private void shuffleArray(int[] array)
	{
	    Random rnd = new Random();
	    // This is a Fisher–Yates shuffle: walking down from the last index, each slot is swapped
	    // with a random index in [0, i]. At i = 0 the only choice is 0, so it swaps with itself.
	    for (int i = array.length - 1; i >= 0; --i)
	    {
	        int index = rnd.nextInt(i + 1);
	        // Simple swap
	        int temp = array[index];
	        array[index] = array[i];
	        array[i] = temp;
	    }
	}
	
	/** Data structure for spinners **/
	public class SpinnerItem {  
 	     
		/**
		 * This is the value passed to SubmitFeedback. ResourceID is the string used as the visible
		 * label.
		 */
		private UserAccount.EIssueType IssueType;
		private int ResourceID;
		
	    /** Constructor. */  
	    public SpinnerItem(UserAccount.EIssueType eIssueType, int id) {  
	    	ResourceID = id;
	    	IssueType = eIssueType;
	    }  
	    
	    public UserAccount.EIssueType getIssuetype() {
			return IssueType;
		}
	      
	    @Override  
	    public String toString() {  
	      // The label is resolved on each call through the enclosing activity's resources.
	      return getResources().getString(ResourceID);  
	    }           
	  }  


}
