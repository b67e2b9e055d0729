/*
 * Base activity that ties each screen to the app-wide tab controller and to its own broadcast
 * receiver. Subclasses choose an options menu through the constructor and register intent handlers
 * in onSetupReceivers during onCreate. They save and restore screen state through bundles: onStop
 * stores a bundle in the tab controller, keyed by the concrete class, and onStart reads it back.
 * Receivers are registered in onResume and unregistered in onPause, so broadcasts reach handlers
 * only between those calls. Redirections queued in the tab controller are delivered to listeners
 * added with addRedirectionListener, both on resume and when the redirection broadcast arrives.
 */
package shared.MobileVoip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

public abstract class MobileApplicationActivity extends Activity {
	/**
	 * Menu resource for onCreateOptionsMenu; only the constructors that take a menuId set
	 * mOwnMenu, so it is ignored otherwise.
	 */
	private int mMenuId = 0;
	private boolean mOwnMenu = false;

	/**
	 * Built with this activity as its context, so every registration and unregistration goes
	 * through this activity.
	 */
	protected MobileApplicationBroadcastReceiver mBroadcastReceiver = new MobileApplicationBroadcastReceiver(this);
	private boolean hasCustomTitleBarUpdate = false;
	
	private boolean isVisible = false;

	/**
	 * Keyed by action, so adding a second listener for the same action replaces the first.
	 */
	private HashMap<String, OnRedirectListener> redirectionListeners = new HashMap<String, OnRedirectListener>();
	
	public MobileApplicationActivity() {
		mOwnMenu = false;
		hasCustomTitleBarUpdate = false;
	}

	public MobileApplicationActivity(int menuId) {
		mMenuId = menuId;
		mOwnMenu = true;
		hasCustomTitleBarUpdate = false;
	}

	public MobileApplicationActivity(int menuId, boolean customTitleBarUpdate) {
		mMenuId = menuId;
		mOwnMenu = true;
		hasCustomTitleBarUpdate = customTitleBarUpdate;
	}
	
	public MobileApplicationActivity(boolean customTitleBarUpdate) {
		mOwnMenu = false;
		hasCustomTitleBarUpdate = customTitleBarUpdate;
	}

	public boolean onBackKeyPressed() {
		return false;
	}

	public boolean onVolumeUp() {
		return false;
	}

	public boolean onVolumeDown() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mOwnMenu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(mMenuId, menu);
			return true;
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mOwnMenu) {
			if (onMenuItemSelected(item.getItemId()))
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Subclasses return true when they handled the item id; false lets the platform's default
	 * handling run.
	 */
	protected boolean onMenuItemSelected(int id) {
		return false;
	}

	protected MobileApplication getApp() {
		return (MobileApplication) getApplication();
	}
	
	protected MobileApplication getRunningApp() {
		return getApp();
	}

	protected abstract void onSetupReceivers(BroadcastSubscription api);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Debug.Trace(this, "onCreated - savedInstanceState=%s", savedInstanceState);
		super.onCreate(savedInstanceState);

		// Subclass receivers are added first, so if a subclass uses the redirection action, this
		// handler replaces its own.
		onSetupReceivers(mBroadcastReceiver);
		mBroadcastReceiver.Add("com.zaldebex.com.REDIRECTION", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				checkRedirection();
			}
		});
	}
	
	protected abstract void restoreVisibleState(Bundle bundle);
	
	protected abstract void saveVisibleState(Bundle bundle);
	
	@Override
	protected void onStart()
	{
		Debug.Trace(this, "onStart");
		super.onStart();
		
		// restoreVisibleState runs only when the tab controller returns a bundle for this class.
		Bundle bundle = getRunningApp().mTabControl.GetBundle(getClass());
		if (bundle != null) restoreVisibleState(bundle);
	}
	
	@Override
	protected void onRestart()
	{
		Debug.Trace(this, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Debug.Trace(this, "onResume");
		super.onResume();
		this.isVisible = true;

		// The receiver's own registered flag makes a repeated register only log.
		mBroadcastReceiver.RegisterReceivers();

		updateTitleBar(getApp().mTabControl);
		// Runs after registering, so redirections queued while the screen was hidden are delivered
		// now and later ones arrive by broadcast.
		checkRedirection();
	}

	@Override
	protected void onPause() {
		Debug.Trace(this, "onPause");
		super.onPause();
		
		this.isVisible = false;
		mBroadcastReceiver.UnregisterReceivers();
	}

	@Override
	protected void onStop() {
		Debug.Trace(this, "onStop");
		super.onStop();

		// Each stop saves a fresh bundle for this class, replacing the earlier one that onStart
		// would read back.
		Bundle bundle = new Bundle();
		saveVisibleState(bundle);
		getApp().mTabControl.SaveBundle(getClass(), bundle);
	}
	
	@Override
	protected void onDestroy() {
		Debug.Trace(this, "onDestroy");
		super.onDestroy();
		
		// The guard skips the unregister when onPause has already done it.
		if (mBroadcastReceiver.isRegistered()) {
			mBroadcastReceiver.UnregisterReceivers();
		}
		// Drops saved state, so a later instance of the same class starts without it.
		getApp().mTabControl.ClearBundle(getClass());
	}
	
	protected void updateTitleBar(TabControl tabControl) {
		if (hasCustomTitleBarUpdate) return;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Debug.Trace(this, "onKeyDown - keyCode=%d, parent=%s", keyCode, getParent());

		// NO BACK KEY BEHAVIOR
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;

		// Every key except back, including the volume keys, falls through to the platform's
		// handling.
		return super.onKeyDown(keyCode, event);
	}
	
	protected boolean isVisible() {
		return isVisible;
	}
	
	/**
	 * The flag is inverted: hide=true passes false to setScreen.
	 */
	protected void hideScreen(boolean hide) {
		getApp().mTabControl.setScreen(!hide);
	}
	
	public interface OnRedirectListener {
		public void onRedirect(Bundle bundle);
	}

	protected void addRedirectionListener(String action, OnRedirectListener onRedirectListener) {
		redirectionListeners.put(action, onRedirectListener);
	}
	
	/**
	 * Each pass delivers at most one redirection, to the first listener in HashMap order whose
	 * action has one pending, then starts over. The loop ends only when a full pass finds nothing.
	 * With no listeners it runs once and exits.
	 */
	private void checkRedirection() {
		boolean recheck = false;
		do {
			TabControl.Redirection redirection = null;
			for (Map.Entry<String, OnRedirectListener> redirectionListener : redirectionListeners.entrySet()) {
				redirection = getApp().mTabControl.GetRedirection(redirectionListener.getKey());
				if (redirection != null) {
					redirectionListener.getValue().onRedirect(redirection.GetExtras());
					break;
				}
			}
			recheck = (redirection != null);
		} while (recheck);
	}
}
