/*
 * Shows the user's SMS conversations as a list and reloads it on every resume and whenever an
 * SMS_LOADED broadcast arrives. The mEditing flag is shared state: it sets which title-bar buttons
 * are active, which icon each row shows, and whether tapping a row opens the conversation or
 * deletes it. The wrench handler flips that flag and rebuilds the list. Detail screens are started
 * through the parent TabGroupActivity, so they open inside the same tab.
 */
package com.zaldebex.com;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.AdvertisingAdapter;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.SmsStorage;
import shared.MobileVoip.SmsThreads;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;

public class HistorySmsActivity extends MobileApplicationActivity 
{
	LinearLayout mHistoryCalls;
    ProgressDialog m_cProgressDialog = null;
	/**
	 * Latest conversations from the phone data control. It stays null until onResume or the
	 * broadcast fills it, and the click and wrench handlers reuse it without fetching again.
	 */
	ArrayList<SmsThreads.Conversation> mSmsElementList = null;
	/**
	 * Edit mode. It starts false in onCreate and is not restored by restoreVisibleState, so a
	 * recreated screen always leaves edit mode.
	 */
	private boolean mEditing;
	private ListView lv;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sms_history);
        
        mEditing=false;
        
        /* Button history calls in view */
    	mHistoryCalls = (LinearLayout) findViewById(R.id.HistoryCalls);
		mHistoryCalls.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				/* check for action after OnActivityResult() */
				setResult(RESULT_OK);
				// RESULT_OK is set before finishing so the caller can act on it in its result
				// callback.
				finish();   
			}
		});
    }
    
    @Override
    public void onStart() {
        super.onStart();    
    }
    
    @Override
	public void onPause() 
	{
		super.onPause();
		
    }
 
    @Override
	public void onResume() 
    {
        super.onResume();
 
        // Reloaded on each resume so changes made in the detail screen appear on return; a null
        // result keeps whatever list and adapter were shown before.
        mSmsElementList = getApp().mPhoneDataControl.getSmsConversations();   

        if (mSmsElementList != null)
        	fillView(mSmsElementList, mEditing);
    
		/* Custom page title bar */
		if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.change_titlebar_titletext))
		{
			// The title text is only replaced when the permission allows it; otherwise the tab
			// control keeps its current title.
			getApp().mTabControl.SetTitleBarTitle(getResources().getString(R.string.TitleBar_TitleText_History));
		}
    }

	/**
	 * specific application right hand titlebar buttons
	 */
	@Override
	protected void updateTitleBar(TabControl tabControl) 
	{
        // The last dot-separated part of the package name picks the layout: a package ending in
        // ".mobicalls" gets only the wrench button, compared without regard to case, and any other
        // package gets the message and wrench pair.
        String[] separated = getApplicationContext().getPackageName().split("\\.");
        if(separated[separated.length-1].equalsIgnoreCase("mobicalls"))
        {
        	tabControl.SetTitleBar(
					TabControl.ETitleBarIcon.Wrench,
					mEditing ? TabControl.BarElementState.Active : TabControl.BarElementState.Enabled,
							mWrenchHandler,
							"",
							null		// inactive
        		);
        }
        else
        {
	    	// While editing, the message button is disabled so a new conversation can't be started
	    	// mid-edit, and the wrench shows as Active.
	    	tabControl.SetTitleBar(
	    			TabControl.ETitleBarIcon.Message,	
	    			mEditing ? TabControl.BarElementState.Disabled : TabControl.BarElementState.Enabled,
	    					mTextHandler, 
	    					TabControl.ETitleBarIcon.Wrench,
	    					mEditing ? TabControl.BarElementState.Active : TabControl.BarElementState.Enabled,
	    							mWrenchHandler	
	    		);
        }
		
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
    }

	/**
	 * 
	 * @param cItemList conversations to show
	 * @param editing whether the rows show the remove icon
	 */
    private void fillView( ArrayList<SmsThreads.Conversation> cItemList, boolean editing) 
    {
    	// Each call builds a new adapter because SmsHistoryAdapter fixes its editing flag at
    	// construction. It is wrapped in AdvertisingAdapter, so rows are read back through
    	// a.getItemAtPosition rather than by indexing mSmsElementList.
    	lv = (ListView) findViewById(R.id.ListViewSmsHistory);
        SmsHistoryAdapter cAdapter = new SmsHistoryAdapter(this, R.layout.history_sms_row, cItemList, editing);
        lv.setAdapter(new AdvertisingAdapter(this,cAdapter));
        
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) 
			{
				// mEditing is read at click time, not the editing argument, so the current mode
				// decides the action. Outside edit mode the conversation's contact descriptor and
				// the latest SMS number are passed to the detail screen; in edit mode the latest
				// SMS's number is passed to deleteSms instead.
				if(!mEditing)
				{
					if(mSmsElementList!=null)
					{
						Intent cIntent = new Intent(HistorySmsActivity.this.getParent(), HistoryDetailsSmsActivity.class);
						
						cIntent.putExtra("name", ((SmsThreads.Conversation) a.getItemAtPosition(position)).GetContactDescriptor());
						cIntent.putExtra("number", ((SmsThreads.Conversation) a.getItemAtPosition(position)).GetLastestSms().mBnr.GetNumber());
						((TabGroupActivity) getParent()).startChildActivity("HistoryDetailsSmsActivity", cIntent);
					}
				}
				else
				{
					// delete SMS from history and database
					getApp().mPhoneDataControl.deleteSms(((SmsThreads.Conversation) a.getItemAtPosition(position)).GetLastestSms().mBnr);
				}
			}
		});
    }
    
  
    @Override
    protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {
    	// Runs the same reload as onResume, so a list that finishes loading while the screen is
    	// visible is shown without waiting for another resume.
    	broadcastSubscription.Add("com.zaldebex.com.BroadCastId.SMS_LOADED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			
			@Override
			public void receive(Intent intent) {
		        mSmsElementList = getApp().mPhoneDataControl.getSmsConversations();   

		        if (mSmsElementList != null)
		        	fillView(mSmsElementList, mEditing);
				
			}
		});
        
    }

	/**
	 * Nothing is saved, and neither the edit mode nor the list is kept across recreation.
	 */
	@Override
	protected void saveVisibleState(Bundle bundle) 
	{
	}

	@Override
	protected void restoreVisibleState(Bundle bundle) 
	{	
	}

	/**
	 * Row adapter for the conversation list; the editing flag is fixed per instance and picks
	 * which icon every row shows.
	 */
	public class SmsHistoryAdapter extends ArrayAdapter<SmsThreads.Conversation> 
	{
				
	    private List<SmsThreads.Conversation> smsHistoryList;
	    private int rowResourceId;
	    /**
	     * These view fields only hold the views of the row being bound; each getView overwrites
	     * them, so they carry no per-row state.
	     */
	    private TextView viewName;
	    private TextView viewPreview;
	    private TextView viewDate;
	    private boolean editing;
	    private ImageView imageViewRemove;
	    private ImageView imageViewVerder;
	    
		public SmsHistoryAdapter(Context context, int rowResourceId, List<SmsThreads.Conversation> objects, boolean editing) 
	    {
	        super(context, rowResourceId, objects);   
	        this.rowResourceId = rowResourceId;
	        this.smsHistoryList = objects;
	        this.editing = editing;
	    }
	    
	    @Override
	    public int getCount() {
	    	// A null list is treated as empty, giving zero rows.
	    	return this.smsHistoryList == null ? 0 : this.smsHistoryList.size();
	    } 
	 
	    @Override
	    public SmsThreads.Conversation getItem(int index) {
	    	// Returns null for a null list, which getView checks before binding.
	    	return this.smsHistoryList == null ? null : this.smsHistoryList.get(index);
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	 
	        // Recycled rows are reused, and a new row is inflated only when none is passed in.
	        if (row == null) {
	            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(rowResourceId, parent, false);
	        }
	 
	        SmsThreads.Conversation cHistorySms = getItem(position);   
	        
	        // A null item leaves a recycled row showing its previous contents.
	        if (cHistorySms != null) {
	            viewName = (TextView) row.findViewById(R.id.history_sms_row_textview_contact);	            	            
	            viewPreview = (TextView) row.findViewById(R.id.history_sms_row_textview_preview);	            	            
	            viewDate = (TextView) row.findViewById(R.id.history_sms_row_textview_date);	            	            
	            
	            SmsStorage.Sms tempSms = cHistorySms.GetLastestSms();
	        
	            viewName.setText(cHistorySms.GetContactDescriptor());
	            // The latest message's date is shown in the default locale's medium date style.
	            viewDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(tempSms.mDate));
	            viewPreview.setText(tempSms.mSms);
	            
	            imageViewRemove = (ImageView) row.findViewById(R.id.history_sms_row_imageview_remove);	            	            
	            imageViewVerder = (ImageView) row.findViewById(R.id.history_sms_row_imageview_verder);	            	            
	            
	            // Both icons are set on every bind because a recycled row may still hold the other
	            // mode's visibility.
	            if(editing)
	            {
                    imageViewRemove.setVisibility(View.VISIBLE);
                    imageViewVerder.setVisibility(View.GONE);
	            }
	            else
	            {
                    imageViewRemove.setVisibility(View.GONE);
                    imageViewVerder.setVisibility(View.VISIBLE);	            	
	            }

	        }
	        
	        return row;
	    }

	}

	/**
	 * Opens a new, empty SMS conversation
	 */
	private TabControl.TitleBarHandler mTextHandler = new TabControl.TitleBarHandler()
	{
		@Override
		public boolean onClicked() 
		{
			// Without the SendMessage permission the click does nothing.
			if(getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage))
		 	{
		 		Intent cIntent = new Intent(HistorySmsActivity.this.getParent(), HistoryDetailsSmsActivity.class);

		 		// The "new" extra marks an empty conversation, and empty strings fill name and
		 		// number.
		 		cIntent.putExtra("new", true);
				// null not allowed
				cIntent.putExtra("name", "");
				cIntent.putExtra("number", "");
		 		
				((TabGroupActivity) getParent()).startChildActivity("HistoryDetailsSmsActivity", cIntent);
		 	}
			// Always false, unlike the wrench handler, which returns true while edit mode is
			// active.
			return false;
		}
	};

	/**
	 * Toggles the editing mode of the list
	 */
	private TabControl.TitleBarHandler mWrenchHandler = new TabControl.TitleBarHandler() 
	{
		@Override
		public boolean onClicked() 
		{
			// Returns true only when entering edit mode and false when leaving, matching the
			// Active wrench state that updateTitleBar shows while editing.
			boolean result = true;
			if (mEditing==false)
			{
				mEditing = true;
				fillView(mSmsElementList, mEditing);
			}
			else
			{
    			mEditing = false;
    			// When leaving edit mode, the tab control is told the handler finished before the
    			// list is rebuilt with normal rows.
    			getApp().mTabControl.OnClickHandlerFinished(this);
    			fillView(mSmsElementList, mEditing);
				result = false;
			}
			return result;//reverse highlighted
		}
	};
}
