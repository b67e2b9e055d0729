/*
 * Shows the call history as a list of grouped call entries and lets the user open, act on or
 * delete them. Each onResume, and each CALL_LOG_CHANGED broadcast, reloads the list from
 * mPhoneDataControl; fillView then wraps a new CallLogAdapter in an AdvertisingAdapter on the
 * ListView. The wrench title-bar button toggles mEditing and rebuilds the adapter, so rows show a
 * remove icon instead of a forward icon. Row taps go through onNextClicked and onDetailsClicked,
 * which pick delete, quick action or a details child activity from mEditing and the application
 * type.
 */
package com.zaldebex.com;

import GarleLin.ConfigurationStorage.IConfigurationStorage.ApplicationType;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import shared.MobileVoip.AdvertisingAdapter;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.ContactsControl;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl.Permission;
import shared.MobileVoip.PhoneDataControl;
import shared.MobileVoip.PhoneDataControl.HistorySequenceCallElement;
import shared.MobileVoip.QuickContactAction;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabControl.BarElementState;
import shared.MobileVoip.TabControl.ETitleBarIcon;
import shared.MobileVoip.TabControl.TitleBarHandler;
import shared.MobileVoip.TabGroupActivity;

public class HistoryActivity extends MobileApplicationActivity 
{

	/**
	 * List that fillView gives a new adapter on every refresh or edit-mode toggle.
	 */
	private ListView lv;
	
    /**
     * Edit-mode flag shared by the wrench handler, the click routing and the title bar; each
     * adapter copies it when built, so a change needs a new fillView.
     */
    private boolean mEditing;    
	LinearLayout mHistoryMessages;
	
    ProgressDialog m_cProgressDialog = null;
    /**
     * Last list loaded from mPhoneDataControl; null until the first onResume, and kept unchanged
     * when a reload returns null.
     */
    ArrayList<PhoneDataControl.HistorySequenceCallElement> mHistorySequenceCallElementList = null;

	
    /**
     * With show_balance the title bar also shows the user balance; in both cases the wrench shows
     * Active while editing and Enabled otherwise.
     */
    @Override
    protected void updateTitleBar(TabControl tabControl)
    {
    	if(getApp().mPermissionControl.isAllowed(Permission.show_balance))
    		tabControl.SetTitleBar(ETitleBarIcon.Wrench, mEditing?BarElementState.Active:BarElementState.Enabled, mWrenchHandler, getApp().mUserControl.GetUserBalance());
    	else
    		tabControl.SetTitleBar(ETitleBarIcon.Wrench, mEditing?BarElementState.Active:BarElementState.Enabled, mWrenchHandler, "", null);
    }
    private TitleBarHandler mSearchHandler = new TitleBarHandler()
	{
		public boolean onClicked()
		{
			
			// for overriding: false->button gedrukt blijft
			// return true->button terug naar oude kleur
			return false;// No editing for History
		}
	};    
	
	/**
	 * Toggles edit mode and redraws the rows from the cached list, so no reload happens. It
	 * returns true when entering editing and false when leaving; only the leaving path calls
	 * OnClickHandlerFinished on the tab control.
	 */
	private TitleBarHandler mWrenchHandler = new TitleBarHandler()
	{
		public boolean onClicked()
		{
			boolean res = false;
			if (!mEditing)
			{
				mEditing = true;
				res = true;
				fillView(mHistorySequenceCallElementList, mEditing);
			}
			else
			{
				mEditing = false;
				getApp().mTabControl.OnClickHandlerFinished(this);
        		fillView(mHistorySequenceCallElementList, mEditing);
			}
			return res;
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.layout_history);
        
        mEditing = false;
        
        // Tapping the messages area ends this activity with RESULT_OK.
        mHistoryMessages = (LinearLayout)findViewById(R.id.HistoryMessages);
        mHistoryMessages.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				setResult(RESULT_OK);
                finish();
			}});

    	lv = (ListView)findViewById(R.id.ListViewHistory); 
        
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
				
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Get sorted history sequence
		mHistorySequenceCallElementList = getApp().mPhoneDataControl.GetHistorySequenceCalls();

		Debug.Trace(this, "onResume - mHistorySequenceCallElementList.size=%d", mHistorySequenceCallElementList == null ? -1 : mHistorySequenceCallElementList.size());
		// A null result keeps whatever adapter the list already had.
		if(mHistorySequenceCallElementList != null)
		{
			// fill view with listview sequence calls
			fillView(mHistorySequenceCallElementList, mEditing);
		}
		
		// The title text is only changed when the permission allows it.
		if(getApp().mPermissionControl.isAllowed(Permission.change_titlebar_titletext))
			getApp().mTabControl.SetTitleBarTitle(getResources().getString(R.string.TitleBar_TitleText_History));
		
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
    }

    /**
     * A new adapter is built each time, because CallLogAdapter fixes its editing mode and day
     * labels in its constructor.
     */
    private void fillView(ArrayList<HistorySequenceCallElement> historySequenceCallElementList, boolean editing) 
	{
		CallLogAdapter callLogAdapter = new CallLogAdapter(this,
    											R.layout.history_calls_row, 
    											historySequenceCallElementList, editing);		
		
		lv.setAdapter(new AdvertisingAdapter(this, callLogAdapter));
	}

	/**
	 * Routes the forward/remove icon and long clicks: delete in edit mode, otherwise a quick
	 * action for SipGo or the details screen for other application types.
	 */
	private void onNextClicked(List<HistorySequenceCallElement> historySequenceCallElementList, View v, int position) 
	{
		if(mEditing)
		{
			deleteHistoryDetails( historySequenceCallElementList, v, position);
		}
		else if(getApp().mUserControl.GetApplicationType() == ApplicationType.SipGo)
		{
			startQuickAction(historySequenceCallElementList, v, position);
		}
		else
		{
			showHistoryDetails(historySequenceCallElementList, v, position);
		}
	}
	/**
	 * A long click on the info area behaves like the forward/remove icon.
	 */
	protected void onDetailsLongClicked(List<HistorySequenceCallElement> historySequenceCallElementList, View v, int position)
	{
		onNextClicked(historySequenceCallElementList, v, position);
	}
	/**
	 * A plain tap on the info area swaps the two non-editing actions of onNextClicked: SipGo opens
	 * details, the other types open the quick action bar.
	 */
	protected void onDetailsClicked(List<HistorySequenceCallElement> historySequenceCallElementList, View v, int position)
	{
		if(getApp().mUserControl.GetApplicationType() == ApplicationType.SipGo)
			showHistoryDetails(historySequenceCallElementList, v, position);
		else
			startQuickAction(historySequenceCallElementList, v, position);
		
	}

	/**
	 * Does nothing in edit mode or with no list. The numbers "-1" and "-2" and a missing
	 * show_quickactionbar permission also get no quick action.
	 */
	protected void startQuickAction(List<HistorySequenceCallElement> historySequenceCallElementList, View v, int position) 
	{
		if(!mEditing && historySequenceCallElementList != null)
		{
			HistorySequenceCallElement seq = historySequenceCallElementList.get(position);
			
			if(!seq.mNumber.contentEquals("-1")	&& !seq.mNumber.contentEquals("-2") &&
					getApp().mPermissionControl.isAllowed(Permission.show_quickactionbar))
			{
				QuickContactAction quickContactAction = new QuickContactAction(this,
	
	    				  seq.mNumber,
	    				  seq.mName,
	    				  v);
				
				quickContactAction.drawQuickAction();
			}
		}
	}
	
	/**
	 * Deletes every call for the entry's number between its mMinDate and mMaxDate. Both branches
	 * make the same call, so whether mName is present does not change what is deleted. The shown
	 * rows are not rebuilt here.
	 */
	protected void deleteHistoryDetails(List<HistorySequenceCallElement> historySequenceCallElementList, View v, int position)
	{
		if(historySequenceCallElementList != null && historySequenceCallElementList.get(position) != null)
		{
    		if(historySequenceCallElementList.get(position).mName != null && historySequenceCallElementList.get(position).mName.length() != 0)
    			getApp().mPhoneDataControl.deleteAllCallsFrom(historySequenceCallElementList.get(position).mNumber, historySequenceCallElementList.get(position).mMinDate, historySequenceCallElementList.get(position).mMaxDate);
    		else
    			getApp().mPhoneDataControl.deleteAllCallsFrom(historySequenceCallElementList.get(position).mNumber, historySequenceCallElementList.get(position).mMinDate, historySequenceCallElementList.get(position).mMaxDate);
    	}
	}
	    
    /**
     * Opens HistoryDetailsCallsActivity with the entry's name and number as extras. It is started
     * through the parent so it opens inside the tab; this needs the parent to be a
     * TabGroupActivity, or the cast fails.
     */
    protected void showHistoryDetails(List<HistorySequenceCallElement> historySequenceCallElementList, View v, int position)
	{
    	if(historySequenceCallElementList != null) 
			{
				Intent intent = new Intent(getParent(), HistoryDetailsCallsActivity.class);
				intent.putExtra("name", historySequenceCallElementList.get(position).mName);
				intent.putExtra("number", historySequenceCallElementList.get(position).mNumber);
				((TabGroupActivity)getParent()).startChildActivity("HistoryDetailsCallsActivity", intent);
			}
	}
    @Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
		// On a call-log change the list is reloaded and redrawn in the current edit mode, the same
		// way onResume does it.
		broadcastSubscription.Add("com.zaldebex.com.BroadCastId.CALL_LOG_CHANGED", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{		
			@Override
			public void receive(Intent intent)
			{
				mHistorySequenceCallElementList = getApp().mPhoneDataControl.GetHistorySequenceCalls();
				
				Debug.Trace(this, "IntentReceiver - mHistorySequenceCallElementList.size=%d", mHistorySequenceCallElementList == null ? -1 : mHistorySequenceCallElementList.size());
				if(mHistorySequenceCallElementList != null)
				{
					// fill view with listview sequence calls
					fillView(mHistorySequenceCallElementList, mEditing);
				}
			}
		});

	}
	@Override
	protected void saveVisibleState(Bundle bundle)
	{
		
	}
	
	@Override
	protected void restoreVisibleState(Bundle bundle)
	{
	}	

    Object mResolveSync = new Object();
	CallLogResolver.AsyncResolveRequest mAsyncResolveRequest = null;

	/**
	 * Adapter for one row per grouped entry. Its constructor precomputes day-section labels keyed
	 * by position, and getView binds text, icons, click routing and labels each time a row is
	 * shown.
	 */
	public class CallLogAdapter extends ArrayAdapter<HistorySequenceCallElement> 
	{
		/**
		 * These view fields are reassigned on each getView call and point at the row that was
		 * bound last.
		 */
		private TextView viewName;
		private TextView viewNumber;
		private TextView viewDate;
		
		private ImageView imageViewRemove;
		private ImageView imageViewVerder;
		
		private String lastName;
		private List<HistorySequenceCallElement> historySequenceCallElementList;
		private int rowResourceId;
        /**
         * Maps a row position to the section label shown above that row.
         */
        private HashMap<Integer, String> HistorySortLabel = new HashMap<Integer, String>();
		private boolean editing;
		
		public CallLogAdapter(Context context, int rowResourceId, List<HistorySequenceCallElement> objects, boolean editing) 
		{
			super(context, rowResourceId, objects);		
			this.rowResourceId = rowResourceId;
			this.historySequenceCallElementList = objects;
			this.editing = editing;
	        
	        // The labels assume the list is ordered newest first. The first entry from today gets
	        // the today label and the first from yesterday gets the yesterday label. The first
	        // entry from any other day gets the older label, and the loop stops there. For days
	        // today, today, yesterday, older, older the labels land at positions 0, 2 and 3.
	        if(getApp().mPermissionControl.isAllowed(Permission.sort_history))
	        {
		        boolean LabelTodayHasBeenSet = false;
		        boolean LabelYesterdayHasBeenSet = false;
		        int pos = 0;
		        
		        GregorianCalendar Calendar = new GregorianCalendar();
		        // Days are packed as year*10000 + monthIndex*100 + day; only equality is tested,
		        // so the zero-based month is fine. For example month index 1 with day 9 adds 109.
		        int normalizedToday = Calendar.get(GregorianCalendar.YEAR) * 10000 + Calendar.get(GregorianCalendar.MONTH) * 100 + Calendar.get(GregorianCalendar.DATE);
		        // Stepping the calendar back one day handles month and year boundaries for
		        // yesterday.
		        Calendar.add(GregorianCalendar.DATE, -1);
		        int normalizedYesterday = Calendar.get(GregorianCalendar.YEAR) * 10000 + Calendar.get(GregorianCalendar.MONTH) * 100 + Calendar.get(GregorianCalendar.DATE);
		        
		        for(HistorySequenceCallElement listItem:historySequenceCallElementList) 
		        {
		        	if(listItem != null && listItem.mMaxDate != null)
		        	{
		        		// Date.getYear counts from 1900 and getMonth is zero-based like
		        		// Calendar.MONTH, so both sides use the same packing.
		        		int normalizedCallEnded = (1900 + listItem.mMaxDate.getYear()) * 10000 + listItem.mMaxDate.getMonth() * 100 + listItem.mMaxDate.getDate();
		        		if(normalizedCallEnded == normalizedToday)
		        		{
		        			if(!LabelTodayHasBeenSet)
		        			{
		        				HistorySortLabel.put(pos, HistoryActivity.this.getResources().getString(R.string.HistoryActivity_today));
		        				LabelTodayHasBeenSet = true;
		        			}
		        		}
		        		else if(normalizedCallEnded == normalizedYesterday)
		        		{
		        			if(!LabelYesterdayHasBeenSet)
		        			{
			        			HistorySortLabel.put(pos, HistoryActivity.this.getResources().getString(R.string.HistoryActivity_yesterday));
			        			LabelYesterdayHasBeenSet = true;
		        			}
		        		}
		        		else
		        		{
		        			HistorySortLabel.put(pos, HistoryActivity.this.getResources().getString(R.string.HistoryActivity_older));
		        			break;
		        		}
		        	}
		        	// Entries that are null or have no mMaxDate get no label, but they still
		        	// advance the position so the keys match the list indexes.
		        	pos++;
		        }
	        }
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount()
		{
			// Counts from the adapter's own list reference, so a null list gives an empty view
			// instead of an exception.
			return historySequenceCallElementList == null ? 0 : historySequenceCallElementList.size();
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getItem(int)
		 */
		@Override
		public HistorySequenceCallElement getItem(int position)
		{
			return historySequenceCallElementList == null ? null : historySequenceCallElementList.get(position);
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
    	public View getView(final int position, View convertView, ViewGroup parent) 
    	{    		
    		// Reuses a recycled row when the ListView gives one and inflates only when it passes
    		// null.
    		View row = convertView;    		
    		
    		if (row == null) 
    		{    
    			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
    					Context.LAYOUT_INFLATER_SERVICE);    			
    			row = inflater.inflate(rowResourceId, parent, false);
    		}   
    		HistorySequenceCallElement historySequenceCallElement = getItem(position);
    		
    		if(historySequenceCallElement != null)
    		{
	    		viewName = (TextView)row.findViewById(R.id.history_calls_row_textview_contact);
	    		// The number field is looked up by name because not every layout defines it. If
	    		// the id is absent, viewNumber is not reassigned and keeps its earlier value.
	    		if(HistoryActivity.this.getResources().getIdentifier("history_calls_row_textview_number", "id", HistoryActivity.this.getPackageName()) != 0)
	    			viewNumber = (TextView)row.findViewById(HistoryActivity.this.getResources().getIdentifier("history_calls_row_textview_number", "id", HistoryActivity.this.getPackageName()));
	    		viewDate = (TextView)row.findViewById(R.id.history_calls_row_textview_date);
		    		
				imageViewRemove = (ImageView)row.findViewById(R.id.history_calls_row_imageview_remove);
				imageViewVerder = (ImageView)row.findViewById(R.id.history_calls_row_imageview_verder);
				
				LinearLayout pr_info = (LinearLayout)row.findViewById(R.id.pr_info);
				// Listeners are set on every bind so a recycled row calls back with its current
				// position, not the one it had before.
				pr_info.setOnClickListener(
						new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								onDetailsClicked(historySequenceCallElementList, v, position);
							}
						});
				pr_info.setOnLongClickListener(new View.OnLongClickListener() 
						{
							@Override
							public boolean onLongClick(View v) 
							{
								onDetailsLongClicked(historySequenceCallElementList, v, position);
								return true;
							}
						});
				if(editing)
				{
					imageViewRemove.setVisibility(ImageView.VISIBLE);// for deleting
					imageViewVerder.setVisibility(ImageView.GONE);
					
					imageViewRemove.setOnClickListener(
						new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
								onNextClicked(historySequenceCallElementList, v, position);
							}
						});
					
					// The hidden icon gets a do-nothing listener, which replaces any listener a
					// recycled row still carried.
					imageViewVerder.setOnClickListener(
						new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
							}
						});
					
				}
				else
				{
					imageViewRemove.setVisibility(ImageView.GONE);
					imageViewVerder.setVisibility(ImageView.VISIBLE);// for verder
					
					imageViewVerder.setOnClickListener(
							new View.OnClickListener() 
							{
								@Override
								public void onClick(View v) 
								{
									onNextClicked(historySequenceCallElementList, v, position);
								}
							});
						
					imageViewRemove.setOnClickListener(
						new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{
							}
						});
				}
				// Show the name, with the call count when there is more than one call
				if(historySequenceCallElement.mCount > 1)
				{
					viewName.setText(
							String.format("%s (%d)", 
									historySequenceCallElement.mName, 
									historySequenceCallElement.mCount));
				}
				else
				{
					viewName.setText(historySequenceCallElement.mName);
				}
				
				if(viewNumber != null)
				{
					viewNumber.setText(historySequenceCallElement.mNumber);
					
					// The number line is shown only when it adds information: when the name
					// differs from the number and is not "Private".
					if(!(historySequenceCallElement.mName.compareTo(historySequenceCallElement.mNumber) == 0) &&
					   !(historySequenceCallElement.mName.compareTo("Private") == 0))
							viewNumber.setVisibility(TextView.VISIBLE);
					else
						viewNumber.setVisibility(TextView.GONE);
				}
				viewDate.setText(DateFormat.format("d-MMM-yyyy kk:mm", historySequenceCallElement.mMaxDate));
				
		        // The avatar is looked up once through the contact match and cached in mAvatar for
		        // later binds. Without a picture, a placeholder from six drawables is picked by
		        // position modulo 6, so position 14 uses contact_foto_blank2.
		        if(getApp().mPermissionControl.isAllowed(Permission.show_historyAvatars))
		        {
					ImageView ivAvator = (ImageView) row.findViewById(HistoryActivity.this.getResources().getIdentifier("ImageHistoryAvator", "id", HistoryActivity.this.getPackageName()));
					if (historySequenceCallElement.mAvatar == null)
					{
						ContactsControl.Match match = getApp().mPhoneDataControl.GetMatch(historySequenceCallElement.mNumber);
						if(match != null)
						{
							if(match.Picture != null)
							{
								ivAvator.setImageBitmap(match.Picture);
								historySequenceCallElement.mAvatar = match.Picture;
							}
							else
								ivAvator.setImageResource(HistoryActivity.this.getResources().getIdentifier("contact_foto_blank"+position%6, "drawable", HistoryActivity.this.getPackageName()));	
						}
						else
							ivAvator.setImageResource(HistoryActivity.this.getResources().getIdentifier("contact_foto_blank"+position%6, "drawable", HistoryActivity.this.getPackageName()));
					}
					else
						ivAvator.setImageBitmap(historySequenceCallElement.mAvatar);
					
					ivAvator.setVisibility(View.VISIBLE);
		        }

		        if(getApp().mPermissionControl.isAllowed(Permission.show_historyTypes))
		        {
					ImageView ivFirstCallType = (ImageView) row.findViewById(HistoryActivity.this.getResources().getIdentifier("history_calls_type_first", "id", HistoryActivity.this.getPackageName()));    
					ImageView ivSecondCallType = (ImageView) row.findViewById(HistoryActivity.this.getResources().getIdentifier("history_calls_type_second", "id", HistoryActivity.this.getPackageName()));    
					ImageView ivThirthCallType = (ImageView) row.findViewById(HistoryActivity.this.getResources().getIdentifier("history_calls_type_thirth", "id", HistoryActivity.this.getPackageName()));
					// Shows up to three call-type icons, read from mType at keys mCount, mCount-1
					// and mCount-2. A count of 1 shows one icon, 2 shows two, and 3 or more shows
					// all three. Each step hides the later icons, so a recycled row does not keep
					// stale ones.
					if(historySequenceCallElement.mCount > 0)
					{
						ivFirstCallType.setImageResource(HistoryActivity.this.getResources().getIdentifier("history_calltypes_"+String.valueOf(historySequenceCallElement.mType.get(historySequenceCallElement.mCount)), "drawable", HistoryActivity.this.getPackageName()));

						ivFirstCallType.setVisibility(View.VISIBLE);
						ivSecondCallType.setVisibility(View.GONE);
						ivThirthCallType.setVisibility(View.GONE);
					}
					if(historySequenceCallElement.mCount > 1)
					{
						ivSecondCallType.setImageResource(HistoryActivity.this.getResources().getIdentifier("history_calltypes_"+String.valueOf(historySequenceCallElement.mType.get(historySequenceCallElement.mCount - 1)), "drawable", HistoryActivity.this.getPackageName()));
						ivSecondCallType.setVisibility(View.VISIBLE);
						ivThirthCallType.setVisibility(View.GONE);
					}
					if(historySequenceCallElement.mCount > 2)
					{
						ivThirthCallType.setImageResource(HistoryActivity.this.getResources().getIdentifier("history_calltypes_"+String.valueOf(historySequenceCallElement.mType.get(historySequenceCallElement.mCount - 2)), "drawable", HistoryActivity.this.getPackageName()));
						ivThirthCallType.setVisibility(View.VISIBLE);
					}			
		        }
		        if(getApp().mPermissionControl.isAllowed(Permission.sort_history))
		        {
		        	TableRow trSpacer = (TableRow)row.findViewById(HistoryActivity.this.getResources().getIdentifier("HistorySortLabelSpacer", "id", HistoryActivity.this.getPackageName()));
					TextView tvLabel = (TextView)row.findViewById(HistoryActivity.this.getResources().getIdentifier("TextViewHistorySortLabel", "id", HistoryActivity.this.getPackageName()));
				
					// The label and its spacer row are shown only at the positions the constructor
					// chose and are hidden on every other row, since a recycled row may carry
					// them.
					if(HistorySortLabel.containsKey(position))
					{
						tvLabel.setVisibility(View.VISIBLE);
						tvLabel.setText(HistorySortLabel.get(position));
						trSpacer.setVisibility(View.VISIBLE);
					}
					else
					{
						tvLabel.setVisibility(View.GONE);
						trSpacer.setVisibility(View.GONE);
					}
		        }
    		}
    		return row;
    	}				
    }
}
