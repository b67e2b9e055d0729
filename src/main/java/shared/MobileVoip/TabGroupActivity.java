/*
 * Hosts a stack of child activities inside one container and shows only the top child's window.
 * startChildActivity adds an id to mIdList and displays the new child. finishFromChild runs when a
 * child finishes: it destroys the top child, restarts the one below it and shows that child's
 * window. Result-returning starts push an ActivityResult onto mActivityResults, and
 * finishFromChild later matches the top record to the finishing child and delivers the child's
 * result by reflection. Most methods run between GarleLin.CLock myLock and myUnlock, with the
 * unlock in a finally block.
 */
package shared.MobileVoip;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.zaldebex.com.MobileVoipApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

public class TabGroupActivity extends ActivityGroup {
	
	/**
	 * Per-thread flag that is true while a menu callback is being forwarded to the current child.
	 * If that child calls back into this group on the same thread, the nested call goes straight
	 * to super instead of forwarding again.
	 */
	private static ThreadLocal<Boolean> preventReentry = new ThreadLocal<Boolean>() {
		@Override protected Boolean initialValue() {
			return false;
		}
	};
	
	/**
	 * Ids of the shown children in start order. Index 0 is the root child and the last entry is
	 * the child whose window is displayed.
	 */
	private ArrayList<String> mIdList;
	
	/**
	 * Pending result request. Window stays null until startChildActivity stores the started
	 * child's window, so a child with the same id but a different window is not taken for this
	 * request.
	 */
	private class ActivityResult {
		public String Id;
		public int RequestCode;
		public android.view.Window Window; 
		public Activity CallBackActivity;
		
		public ActivityResult(String id, int requestcode, Activity callbackactivity) {
			Id = id;
			RequestCode = requestcode;
			Window = null;
			CallBackActivity = callbackactivity;
		}
	}
	
	/**
	 * Only the top record is ever checked or popped, so nested result requests are answered in
	 * last-in, first-out order.
	 */
	Stack<ActivityResult> mActivityResults;
	
	/**
	 * Non-null only while startChildActivity is starting a child. If that child finishes during
	 * the start, finishFromChild clears this field, and startChildActivity then destroys the child
	 * instead of adding it.
	 */
	private String mStartingId;
	
	public TabGroupActivity() {
		super();
		mIdList = new ArrayList<String>();
		mActivityResults = new Stack<ActivityResult>();
		mStartingId = null;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
    	super.onCreate(savedInstanceState);
    }
    
	public void finishFromChild(Activity child) {
		GarleLin.CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "TabGroupActivity::finishFromChild - child=%s", child.toString());
			
	    	String finishingId = child.getClass().getSimpleName();
	    	
	    	boolean handleResult = false;
	    	// The finishing child is identified by its simple class name, compared ignoring case,
	    	// so ids must match child class names for results to be delivered. A null Window means
	    	// the record's child has not finished starting yet, so it also matches.
	    	if (mActivityResults.size() > 0 && mActivityResults.peek().Id.compareToIgnoreCase(finishingId) == 0 && (mActivityResults.peek().Window == null || mActivityResults.peek().Window == child.getWindow()))
	    		handleResult = true;
			
	    	// The child finished inside its own start and was never added to mIdList, so the list
	    	// is left alone. The result, if any, is still delivered.
	    	if (mStartingId != null && mStartingId.compareToIgnoreCase(finishingId) == 0) {
	    		mStartingId = null;
	    		if (handleResult)
	    			handleActivityResult(child, mActivityResults.pop());
	    		return;
	    	}			    	
	
	    	// Both indices point at the top entry. For example, with [A, B, C] both are 2.
	    	int toDestroyActivity = mIdList.size() - 1;
	    	int lastActivityIndex = mIdList.size() - 1;
	    	
	        // With zero or one entry there is no child below to restart, so the result is
	        // delivered now. The inner test repeats the outer one, so this branch always ends by
	        // sending the task to the back and returning. The root child is never destroyed here.
	        if (lastActivityIndex < 1) {
	        	if (handleResult) {
	        		handleActivityResult(child, mActivityResults.pop());
	        		handleResult = false;
	        	}

	        	if (mIdList.size() - 1 < 1) {
	        		moveTaskToBack(true);
	        		return;
	        	}
	        }
	
	        // Continuing the example, C is destroyed and removed, which leaves [A, B] with lastId
	        // B.
	        destroyActivity(mIdList.get(toDestroyActivity));
	        mIdList.remove(toDestroyActivity);
	        
	        lastActivityIndex = mIdList.size() - 1;
	        String lastId = mIdList.get(lastActivityIndex);
	
			android.view.Window newWindow = null;
	        LocalActivityManager manager = getLocalActivityManager();
	        if (manager != null) {
	        	Activity lastActivity = manager.getActivity(lastId);
	        	if (lastActivity != null) {
	        		Intent lastIntent = lastActivity.getIntent();
	        		// Starts B again under its existing id with its own intent, so the manager
	        		// returns the window of that child to display.
	        		newWindow = manager.startActivity(lastId, lastIntent);
	        	}
			}
	
			if (newWindow != null)
				setContentView(newWindow.getDecorView());
			else
				Debug.Trace(this, "finishFromChild - newWindow == NULL !!");
	        
	        Debug.Trace(this, "finishFromChild - mIdList.size=%d", mIdList.size());
	        // The result is delivered after the lower child is shown again.
	        if (handleResult) {
	        	handleActivityResult(child, mActivityResults.pop());
	        }
		} finally {
			Debug.ExitFunction();
			GarleLin.CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Reads Activity's private mResultCode and mResultData from the child, which start as
	 * RESULT_CANCELED and null, and invokes the protected onActivityResult with the stored request
	 * code. Any reflection failure is logged under "mobilevoip" and swallowed; if the lookup fails
	 * before the invoke, no result is delivered at all.
	 */
	private void handleActivityResult(Activity child, ActivityResult activityResult) {
		GarleLin.CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "TabGroupActivity::handleActivityResult - child=%s ActivityResult.CallBackActivity=%s ActivityResult.Id=%s"
					, child.toString(), String.valueOf(activityResult.CallBackActivity), activityResult.Id);
			Integer childResultCode = Activity.RESULT_CANCELED;
			Intent childResultData = null;
			try {
				java.lang.reflect.Field mResultCodeField = null;
				mResultCodeField = Activity.class.getDeclaredField("mResultCode");
				if (mResultCodeField != null) {
					mResultCodeField.setAccessible(true);
					childResultCode = (Integer)mResultCodeField.get(child); 
				}
		
				java.lang.reflect.Field mResultDataField = null;
				mResultDataField = Activity.class.getDeclaredField("mResultData");
				if (mResultDataField != null) {
					mResultDataField.setAccessible(true);
					childResultData = (Intent)mResultDataField.get(child); 
				}
			
		        Class [] paramTypes = new Class[3];
		        paramTypes[0] = Integer.TYPE;
		        paramTypes[1] = Integer.TYPE;
		        paramTypes[2] = Intent.class;
		        Method mResultMethod = Activity.class.getDeclaredMethod("onActivityResult", paramTypes);
		        if (mResultMethod != null) {
		        	mResultMethod.setAccessible(true);
		        	
		        	Activity resultReceiver = activityResult.CallBackActivity;
		        	// A record made with a null receiver sends the result to this group itself.
		        	if (resultReceiver == null)
		        		resultReceiver = this;
		        	
		        	Debug.Trace(this, "handleActivityResult - mResultMethod.invokechild  ActivityResult.CallBackActivity=%s ActivityResult.Id=%s"
							, String.valueOf(activityResult.CallBackActivity), activityResult.Id);
		        	mResultMethod.invoke((Object)resultReceiver, new Integer(activityResult.RequestCode), childResultCode, childResultData);
		        }
			} catch (Throwable t) {
				Log.e("mobilevoip", "", t);
			}
		} finally {
			Debug.ExitFunction();
			GarleLin.CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Returns null when there are no children or no manager. The cast assumes every child is a
	 * MobileApplicationActivity.
	 */
	private MobileApplicationActivity getFirstChildActivity() {
		MobileApplicationActivity activity = null;
		if (mIdList.size() > 0) {
			String firstId = mIdList.get(0);
	        LocalActivityManager manager = getLocalActivityManager();
	        if (manager != null) 
	        	activity = (MobileApplicationActivity)manager.getActivity(firstId);
		}
		
		return activity;
	}
	
	private MobileApplicationActivity getLastChildActivity() {
		MobileApplicationActivity activity = null;
		if (mIdList.size() > 0) {
			int lastActivityIndex = mIdList.size() - 1;
			String lastId = mIdList.get(lastActivityIndex);
	        LocalActivityManager manager = getLocalActivityManager();
	        if (manager != null)
	        	activity = (MobileApplicationActivity)manager.getActivity(lastId);
		}
		
		return activity;
	}
	
	/**
	 * Repeatedly finishes the top child until the root is on top. Each finish() reaches
	 * finishFromChild, which removes that id from mIdList, so the next getLastChildActivity
	 * returns the child below. Nothing happens when there are no children.
	 */
	public void closeAllChildren() {
		MobileApplicationActivity currentActivity;
		MobileApplicationActivity firstActivity = getFirstChildActivity();

		currentActivity = getLastChildActivity();
		
		while (firstActivity != null && firstActivity != currentActivity) {
			currentActivity.finish();
			
			currentActivity = getLastChildActivity();
		}
	}
	
    /**
     * The receiver is the child currently shown, captured before the new child starts. The record
     * is pushed before the start, so a child that finishes inside onCreate still matches it
     * through its null Window.
     */
    public void startChildActivityForResult(String id, Intent intent, int requestCode) {
        LocalActivityManager manager = getLocalActivityManager();
        if (manager != null) {
        	ActivityResult result = new ActivityResult(id, requestCode, manager.getCurrentActivity());
        	mActivityResults.push(result);
        	startChildActivity(id, intent, result);
        }
    }
	
    /**
     * Same as the overload above, but the caller chooses the receiver; a null receiver means this
     * group gets the result.
     */
    public void startChildActivityForResult(String id, Intent intent, int requestCode, Activity receiver) {
    	ActivityResult result = new ActivityResult(id, requestCode, receiver);
    	mActivityResults.push(result);
    	startChildActivity(id, intent, result);
    }
    
	/**
	 * Starts a child without a result record, so finishing it delivers nothing.
	 */
	public void startChildActivity(String id, Intent intent) {
		startChildActivity(id, intent, null);
	}
	
	private void startChildActivity(String id, Intent intent, ActivityResult result) {
		GarleLin.CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "TabGroupActivity::startChildActivity - id=%s", id);

			// Must be set before manager.startActivity, because the child's onCreate may call
			// finish() and clear it.
			mStartingId = id;
		
	        android.view.Window window = null;
	        LocalActivityManager manager = getLocalActivityManager();
	        if (manager != null) {
	        	window = manager.startActivity(id, intent);
	        	if (result != null)
	        		result.Window = window;
	        }
	
	        if (window != null) {
	        	// A still-set id means the child survived its start, so it becomes the new top and
	        	// its window is shown. Otherwise the child finished during the start and is
	        	// destroyed with finish set to true.
	        	if (mStartingId != null) {
	        		mIdList.add(id);
	        		setContentView(window.getDecorView());
	        	}
	        	else {
	        		// somehow finished already in OnCreate
	        		destroyActivity(id, true);
	        	}
	        }
	        
	        // Cleared on every path, including when no window was returned; in that case the id is
	        // never added to mIdList.
	        mStartingId = null;
		} finally {
			Debug.ExitFunction();
			GarleLin.CLock.getInstance().myUnlock();
		}
	}
	
	public boolean dispatchKeyEvent(KeyEvent event) {
		GarleLin.CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "dispatchKeyEvent - event=%s", event);
			return super.dispatchKeyEvent(event);
		} finally {
			Debug.ExitFunction();
			GarleLin.CLock.getInstance().myUnlock();
		}
	}
    
	/**
	 * Only the volume keys are forwarded to the top child. A true return from the child consumes
	 * the key; otherwise the key falls through to super.
	 */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		GarleLin.CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "onKeyDown - keyCode=%d", keyCode);
			
			// back key is handled in onKeyUp
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back is swallowed on key down so that only the key-up handler acts on it.
				return true;
			}
			
			MobileApplicationActivity activity = null;
			if (mIdList.size() > 0) {
				int lastActivityIndex = mIdList.size() - 1;
				String lastId = mIdList.get(lastActivityIndex);
		        LocalActivityManager manager = getLocalActivityManager();
		        if (manager != null)
		        	activity = (MobileApplicationActivity)manager.getActivity(lastId);
			}		
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					if (activity != null) {
						if (activity.onVolumeUp() == true)
							return true;
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (activity != null) {
						if (activity.onVolumeDown() == true)
							return true;
					}
					break;
			}
			
			return super.onKeyDown(keyCode, event);
		} finally {
			Debug.ExitFunction();
			GarleLin.CLock.getInstance().myUnlock();
		}
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		GarleLin.CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "onKeyMultiple - keyCode=%d", keyCode);
			
			return super.onKeyMultiple(keyCode, repeatCount, event);
		} finally {
			Debug.ExitFunction();
			GarleLin.CLock.getInstance().myUnlock();
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		GarleLin.CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			// While the soft keyboard is shown, any key-up, including back, gets default handling,
			// so back closes the keyboard instead of navigating.
			boolean keyBoardIsShown = ((MobileApplication)getApplication()).mTabControl.isBackButtonSoftKeyboardShown();
			Debug.Trace(this, "onKeyUp - keyCode=%d, keyBoardIsShown=%s", keyCode, keyBoardIsShown);
			if( keyBoardIsShown == true )
			{
				// do default behaviour i.e. close soft keyboard
				return super.onKeyUp(keyCode, event);				
			}
			
			MobileApplicationActivity activity = null;
			if (mIdList.size() > 0) {
				int lastActivityIndex = mIdList.size() - 1;
				String lastId = mIdList.get(lastActivityIndex);
		        LocalActivityManager manager = getLocalActivityManager();
		        if (manager != null)
		        	activity = (MobileApplicationActivity)manager.getActivity(lastId);
			}		
			
			switch (keyCode) {
			// The top child's onBackKeyPressed gets the first chance; a false return, or having no
			// child, falls back to onBackPressed. Both paths report the key as handled.
			case KeyEvent.KEYCODE_BACK:
				if (activity != null) {
					if (activity.onBackKeyPressed() == false)
						onBackPressed();
					return true;
				} else
					onBackPressed();
				break;
				
				default : return super.onKeyUp(keyCode, event);
			}
			
			return true;
		} finally {
			Debug.ExitFunction();
			GarleLin.CLock.getInstance().myUnlock();
		}
	}
	
	@Override
	public void onBackPressed() {
		GarleLin.CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "onBackPressed - mIdList.size=%d", mIdList.size());
			int length = mIdList.size();
	        if (length > 1) {
	        	LocalActivityManager manager = getLocalActivityManager();
	        	if (manager != null) {
	        		String lastId = mIdList.get(length - 1);
		        	Debug.Trace(this, "onBackPressed - current.finish (%s)", lastId);
		        	Activity current = manager.getActivity(lastId);
		        	if (current != null) {
		        		String compName = current.getComponentName().flattenToShortString();
		        		Debug.Trace(this, "onBackPressed - Closing Activity: %s", compName);
		        		current.finish();
		        	}
				}
	        } else {
	        	Debug.Trace(this, "onBackPressed - this.finish");
	        	((MobileVoipApplication)getApplication()).mUserControl.RequestExit();
	        }
		} finally {
			Debug.ExitFunction();
			GarleLin.CLock.getInstance().myUnlock();
		}
	}
    
	/**
	 * Destroys without passing finish=true, as used by finishFromChild for the top child.
	 */
	private void destroyActivity(String id) {
		destroyActivity(id, false);
	}
	
	/**
	 * Destroys the child activity and removes its records from the
	 * LocalActivityManager.
	 * @param id
	 * @param finish
	 */
	private void destroyActivity(String id, boolean finish) {
		GarleLin.CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "TabGroupActivity::destroyActivity - id=%s finish=%s", id, finish?"true":"false");
			
			LocalActivityManager manager = getLocalActivityManager();
			if (manager != null) {
				// After the manager destroys the child, the id is also removed from the manager's
				// private mActivities map and mActivityArray list, so the manager keeps no entry
				// under that id.
				manager.destroyActivity(id, finish);
				
				// remove records - have to use reflection
		        Map<String, Object> mActivities = null;
		        ArrayList<Object> mActivityArray = null;
			
				try {
					java.lang.reflect.Field mActivitiesField = LocalActivityManager.class.getDeclaredField("mActivities");
					if (mActivitiesField != null) {
						mActivitiesField.setAccessible(true);
						
						mActivities = (Map) mActivitiesField.get(manager);
						if (mActivities != null)
							mActivities.remove(id);
						
						java.lang.reflect.Field mActivityArrayField = LocalActivityManager.class.getDeclaredField("mActivityArray");
						if (mActivityArrayField != null) {
							mActivityArrayField.setAccessible(true);
		
							mActivityArray = (ArrayList<Object>)mActivityArrayField.get(manager); 
							if (mActivityArray != null) {
								// The loop breaks right after removing the matching record, so the
								// for-each never advances over the modified list, which would
								// otherwise throw ConcurrentModificationException.
								for (Object record : mActivityArray) {
									java.lang.reflect.Field idField = record.getClass().getDeclaredField("id");
									if (idField != null) {
										idField.setAccessible(true);
								
										String _id = (String)idField.get(record);
										if (id.equals(_id)) {
											mActivityArray.remove(record);
											break;
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// Reflection failures are logged and ignored; manager.destroyActivity has
					// already run by this point.
					Log.e("mobilevoip", "", e);
				}		
			}
		} finally {
			Debug.ExitFunction();
			GarleLin.CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * The current child builds the menu first, and a true return from it is returned without
	 * calling super. The flag is reset on both exits so the next menu event forwards again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled;
		
		if (preventReentry.get()) {
			handled = super.onCreateOptionsMenu(menu);
		} else {
			preventReentry.set(true);
			
			LocalActivityManager manager = getLocalActivityManager();
			if (manager != null) {
				Activity act = manager.getCurrentActivity();
				if (act != null && act.onCreateOptionsMenu(menu)) {
					preventReentry.set(false);
					return true;
				}
			}
			
			handled = super.onCreateOptionsMenu(menu);
			
			preventReentry.set(false);
		}
		
		return handled;
	}
	
	/**
	 * Same forwarding and reentry pattern as onCreateOptionsMenu, applied to menu preparation.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled;
		
		if (preventReentry.get()) {
			handled = super.onPrepareOptionsMenu(menu);
		} else {
			preventReentry.set(true);
			
			LocalActivityManager manager = getLocalActivityManager();
			if (manager != null) {
				Activity act = manager.getCurrentActivity();
				if (act != null && act.onPrepareOptionsMenu(menu)) {
					preventReentry.set(false);
					return true;
				}
			}
			
			handled = super.onPrepareOptionsMenu(menu);
			
			preventReentry.set(false);
		}
		
		return handled;
	}
	
	/**
	 * Same pattern again: the current child sees the selected item first, and super handles it
	 * only when the child returns false or there is no child.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		if (preventReentry.get()) {
			handled = super.onOptionsItemSelected(item);
		} else {
			preventReentry.set(true);
			
			LocalActivityManager manager = getLocalActivityManager();
			if (manager != null) {
				Activity act = manager.getCurrentActivity();
				if (act != null && act.onOptionsItemSelected(item)) {
					preventReentry.set(false);
					return true;
				}
			}
			
			handled = super.onOptionsItemSelected(item);
			
			preventReentry.set(false);
		}
		
		return handled;
	}	
}
