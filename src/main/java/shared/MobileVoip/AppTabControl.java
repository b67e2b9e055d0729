/*
 * Holds shared UI state for a tabbed Android app: which tabs are enabled and which is current, the
 * title bar's main, extra, credit and title elements, soft keyboard and screen flags, and pending
 * redirections. Each change is announced by sending a broadcast Intent through the supplied
 * Context. Most broadcasts carry no extras, so receivers read the new values back through the
 * getters. Tab state is guarded by mTabSync and saved bundles by locking their map; the title bar,
 * keyboard, screen and redirection fields are read and written without locks. A redirection
 * request is a stack that activities consume one matching action at a time through GetRedirection.
 */
package shared.MobileVoip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Stack;

public class AppTabControl implements TabControl
{
	private Context mContext = null;
	/**
	 * Lock for every read and write of mTabState; GetTabState and setTabState also hold the
	 * instance monitor around it.
	 */
	private Object mTabSync = new Object();
	private int mNumpadMenuId;
	private int mSettingMenuOptionId;
	private int mExitMenuOptionId;
	private int mAppNameId;
	private Class<?> mEntryActivity;
	private int mIconId;
	private boolean mShowTabs = true;

	/**
	 * Starts with Settings as the current tab; setTabState replaces this object wholesale.
	 */
	private TabState mTabState = new TabState(ETab.Settings, false, false, false, true, true);
	/**
	 * One saved Bundle per activity class; a second SaveBundle for the same class replaces the
	 * first.
	 */
	private HashMap<Class<? extends Activity>, Bundle> mScydoTabBundles = new HashMap<Class<? extends Activity>, Bundle>();
	private TitleBar mTitleBar = null;
	/**
	 * Null means nothing has been reported yet, so the first onSoftKeyboardShown call always
	 * broadcasts.
	 */
	private Boolean softKeyboardShown = null;
	private Boolean backButtonSoftKeyboardShown = null;
	private boolean screenOn = true;
	/**
	 * Pending redirection stack, or null when there is none.
	 */
	private AppRedirectionRequest redirectionRequest = null;

	public AppTabControl(Context con, int numpadMenuId, int settingMenuOptionId,
			int exitMenuOptionId, int appNameId, Class<?> entryActivity, int iconId)
	{
		mContext = con;
		mNumpadMenuId = numpadMenuId;
		mSettingMenuOptionId = settingMenuOptionId;
		mExitMenuOptionId = exitMenuOptionId;
		mAppNameId = appNameId;
		mEntryActivity = entryActivity;
		mIconId = iconId;
	}

	@Override
	public void DisableAllServiceTabs()
	{
		disableAllServiceTabs();
	}

	@Override
	public void EnableAllTabs()
	{
		enableAllTabs();
	}

	@Override
	public boolean TryToSwitchToTab(ETab etab)
	{
		synchronized (mTabSync)
		{
			// Each of the five main tabs switches only when its flag in mTabState is set, and then
			// returns true; a disabled tab leaves the state alone, sends nothing and ends at
			// return false. The MV_ tabs are switched with no flag check.
			switch (etab)
			{
			case Contacts:
			{
				if (mTabState.ContactsEnabled)
				{
					setCurrentTab(ETab.Contacts);
					return true;
				}
			}
				break;
			case Favorites:
			{
				if (mTabState.FavoritesEnabled)
				{
					setCurrentTab(ETab.Favorites);
					return true;
				}
			}
				break;
			case Numpad:
			{
				if (mTabState.NumpadEnabled)
				{
					setCurrentTab(ETab.Numpad);
					return true;
				}

			}
				break;
			case Settings:
			{
				if (mTabState.SettingsEnabled)
				{
					setCurrentTab(ETab.Settings);
					return true;
				}
			}
				break;
			case Web:
			{
				if (mTabState.WebEnabled)
				{
					setCurrentTab(ETab.Web);
					return true;
				}
			}
				break;
			case MV_History:
				setCurrentTab(TabControl.ETab.MV_History);
				break;
			case MV_Contacts:
				setCurrentTab(TabControl.ETab.MV_Contacts);
				break;
			case MV_Call:
				setCurrentTab(TabControl.ETab.MV_Call);
				break;
			case MV_Settings:
				setCurrentTab(TabControl.ETab.MV_Settings);
				break;
			default:
				break;
			}

			return false;
		}
	}

	private void setCurrentTab(ETab etab)
	{
		// Mutates the current tab in place and then broadcasts the whole state; every caller
		// already holds mTabSync.
		mTabState.currentTab = etab;

		broadcastTabState(mTabState);
	}

	@Override
	public boolean TryToSwitchToDailer()
	{
		// Goes through the MV_Call case of TryToSwitchToTab.
		return TryToSwitchToTab(ETab.MV_Call);
	}

	@Override
	public synchronized TabState GetTabState()
	{
		synchronized (mTabSync)
		{
			// Returns a new TabState built from the current one rather than the live field.
			return new TabState(mTabState);
		}
	}

	public synchronized void setTabState(TabState tabState)
	{
		synchronized (mTabSync)
		{
			// Keeps the caller's object itself, so later enableAllTabs or disableAllServiceTabs
			// calls edit that same instance.
			mTabState = tabState;
			broadcastTabState(mTabState);
		}
	}

	private void broadcastTabState(TabState tabState)
	{
		Intent iIntent = new Intent("finarae.MobileVoip.Value.TABS_STATE");
		iIntent.putExtra("finarae.MobileVoip.Value.CURRENT_TAB", tabState.currentTab.getId());
		// Positions come from each tab's getId, so those five ids must lie in 0 to 4 or the store
		// throws ArrayIndexOutOfBoundsException; receivers read slot getId to get a tab's enabled
		// flag.
		boolean tabsState[] = new boolean[5];
		tabsState[ETab.Contacts.getId()] = tabState.ContactsEnabled;
		tabsState[ETab.Favorites.getId()] = tabState.FavoritesEnabled;
		tabsState[ETab.Numpad.getId()] = tabState.NumpadEnabled;
		tabsState[ETab.Settings.getId()] = tabState.SettingsEnabled;
		tabsState[ETab.Web.getId()] = tabState.WebEnabled;
		iIntent.putExtra("finarae.MobileVoip.Value.TABS_STATE", tabsState);
		Debug.Trace(this, "broadcastTabState - tabState=%s, intent=%s", tabState, iIntent);
		mContext.sendBroadcast(iIntent);
	}

	public void enableAllTabs()
	{
		synchronized (mTabSync)
		{
			Debug.Trace(this, "enableAllTabs");

			// Acts only if at least one tab is disabled, so an already fully enabled state keeps
			// its current tab and sends no broadcast. Example: with only Contacts off, all five
			// flags become true, the current tab becomes Numpad, and one broadcast goes out.
			if (mTabState.ContactsEnabled == false || mTabState.FavoritesEnabled == false
					|| mTabState.NumpadEnabled == false || mTabState.SettingsEnabled == false
					|| mTabState.WebEnabled == false)
			{
				mTabState.currentTab = ETab.Numpad;
				mTabState.ContactsEnabled = true;
				mTabState.FavoritesEnabled = true;
				mTabState.NumpadEnabled = true;
				mTabState.SettingsEnabled = true;
				mTabState.WebEnabled = true;

				broadcastTabState(mTabState);
			}
		}
	}

	public void disableAllServiceTabs()
	{
		synchronized (mTabSync)
		{
			Debug.Trace(this, "disableAllServiceTabs");

			// Runs when any of Contacts, Favorites or Numpad is on. It leaves Contacts and
			// Favorites off, Numpad, Settings and Web on, and Settings as the current tab.
			if (mTabState.ContactsEnabled || mTabState.FavoritesEnabled || mTabState.NumpadEnabled)
			{
				mTabState.currentTab = ETab.Settings;
				mTabState.ContactsEnabled = false;
				mTabState.FavoritesEnabled = false;
				mTabState.NumpadEnabled = true;
				mTabState.SettingsEnabled = true;
				mTabState.WebEnabled = true;

				broadcastTabState(mTabState);
			}
		}
	}

	@Override
	public void SaveBundle(Class<? extends Activity> cls, Bundle bundle)
	{
		// The map is locked on itself, independently of mTabSync, so bundle calls never wait on
		// tab changes.
		synchronized (mScydoTabBundles)
		{
			mScydoTabBundles.put(cls, bundle);
		}
	}

	@Override
	public Bundle GetBundle(Class<? extends Activity> cls)
	{
		synchronized (mScydoTabBundles)
		{
			return mScydoTabBundles.get(cls);
		}
	}

	@Override
	public void ClearBundle(Class<? extends Activity> cls)
	{
		synchronized (mScydoTabBundles)
		{
			mScydoTabBundles.remove(cls);
		}
	}

	@Override
	public int GetNumpadMenuId()
	{
		return mNumpadMenuId;
	}

	@Override
	public int GetSettingsMenuOptionId()
	{
		return mSettingMenuOptionId;
	}

	@Override
	public int GetExitMenuOptionId()
	{
		return mExitMenuOptionId;
	}

	@Override
	public int GetIconId()
	{
		return mIconId;
	}

	@Override
	public String GetAppName()
	{
		// Resolves the string resource on every call.
		return mContext.getString(mAppNameId);
	}

	@Override
	public Class<?> GetShortCutActivity()
	{
		return mEntryActivity;
	}

	@Override
	public void SetTitleBarMainIcon(ETitleBarIcon mainIcon, BarElementState mainState,
			TitleBarHandler mainHandler)
	{
		// Creates the title bar lazily; an existing Main element is updated in place rather than
		// replaced.
		if (mTitleBar == null)
		{
			mTitleBar = new TitleBar();
		}
		if (mTitleBar.Main == null)
		{
			mTitleBar.Main = new TitleBar.BarElement(mainIcon, mainState, mainHandler);
		}
		else
		{
			mTitleBar.Main.Icon = mainIcon;
			mTitleBar.Main.Handler = mainHandler;
			mTitleBar.Main.State = mainState;
		}

		broadcastTitleBarUpdate();
	}

	@Override
	public void SetTitleBarExtraIcon(ETitleBarIcon icon, BarElementState state,
			TitleBarHandler handler)
	{
		if (mTitleBar == null)
		{
			mTitleBar = new TitleBar();
		}
		if (mTitleBar.Extra == null)
		{
			mTitleBar.Extra = new TitleBar.BarElement(icon, state, handler);
		}
		else
		{
			mTitleBar.Extra.Icon = icon;
			mTitleBar.Extra.State = state;
			mTitleBar.Extra.Handler = handler;
			// Clears the text so the element is drawn from its icon alone.
			mTitleBar.Extra.ExtraText = null;
		}
		broadcastTitleBarUpdate();
	}

	@Override
	public void SetTitleBarExtraText(String extraText, TitleBarHandler extraHandler)
	{
		if (mTitleBar == null)
		{
			mTitleBar = new TitleBar();
		}
		if (mTitleBar.Extra == null)
		{
			mTitleBar.Extra = new TitleBar.BarElement(extraText, extraHandler);
		}
		else
		{
			// A text element has no icon and is always Enabled.
			mTitleBar.Extra.Icon = ETitleBarIcon.None;
			mTitleBar.Extra.State = BarElementState.Enabled;
			mTitleBar.Extra.Handler = extraHandler;
			mTitleBar.Extra.ExtraText = extraText;
		}
		broadcastTitleBarUpdate();
	}

	@Override
	public TitleBar GetTitleBar()
	{
		return mTitleBar;
	}

	private void broadcastTitleBarUpdate()
	{
		// The Intent has no extras; receivers re-read the bar through GetTitleBar.
		Intent iIntent = new Intent("com.zaldebex.com.TITLEBAR_UPDATE");
		mContext.sendBroadcast(iIntent);
	}

	@Override
	public void SetTitleBar(TitleBar titleBar)
	{
		// Replaces the whole bar and may store null.
		mTitleBar = titleBar;
		broadcastTitleBarUpdate();
	}

	@Override
	public void OnClickHandlerFinished(TitleBarHandler onClickHandler)
	{
		// Handlers are matched by reference. Only an Active element whose handler finished goes
		// back to Enabled. Main is checked first, so if both elements share the handler and are
		// Active, only Main is reset on this call.
		if (mTitleBar != null && onClickHandler != null)
		{
			if (mTitleBar.Main != null && mTitleBar.Main.Handler == onClickHandler
					&& mTitleBar.Main.State == BarElementState.Active)
			{
				mTitleBar.Main.State = BarElementState.Enabled;
				broadcastTitleBarUpdate();
			}
			else if (mTitleBar.Extra != null && mTitleBar.Extra.Handler == onClickHandler
					&& mTitleBar.Extra.State == BarElementState.Active)
			{
				mTitleBar.Extra.State = BarElementState.Enabled;
				broadcastTitleBarUpdate();
			}
		}
	}

	@Override
	public void SetMainState(BarElementState mainState)
	{
		// Broadcasts only when the state actually changes.
		if (mTitleBar != null && mTitleBar.Main != null && mTitleBar.Main.State != mainState)
		{
			mTitleBar.Main.State = mainState;
			broadcastTitleBarUpdate();
		}
	}

	@Override
	public void SetExtraState(BarElementState extraState)
	{
		if (mTitleBar != null && mTitleBar.Extra != null && mTitleBar.Extra.State != extraState)
		{
			mTitleBar.Extra.State = extraState;
			broadcastTitleBarUpdate();
		}
	}

	/**
	 * Not assigned in this class. Until something assigns them, each is 0, and GetTitleBarResource
	 * returns 0 for that icon and state.
	 */
	public static int R_drawable_btn_action_spec;
	public static int R_drawable_btn_action_spec_act;
	public static int R_drawable_btn_action_spec_dis;
	public static int R_drawable_btn_action_plus;
	public static int R_drawable_btn_action_plus_act;
	public static int R_drawable_btn_action_plus_dis;
	public static int R_drawable_btn_action_message;
	public static int R_drawable_btn_action_message_act;
	public static int R_drawable_btn_action_message_dis;
	public static int R_drawable_btn_action_tool;
	public static int R_drawable_btn_action_tool_act;
	public static int R_drawable_btn_action_tool_dis;
	public static int R_drawable_btn_action_logout;
	public static int R_drawable_btn_action_logout_act;
	public static int R_drawable_btn_action_logout_dis;

	@Override
	public int GetTitleBarResource(ETitleBarIcon icon, BarElementState state)
	{
		// Stays 0 for ETitleBarIcon.None and for any icon or state not listed below.
		int curView = 0;

		switch (icon)
		{
		case Add:
			switch (state)
			{
			case Disabled:
				curView = R_drawable_btn_action_plus_dis;
				break;
			case Enabled:
				curView = R_drawable_btn_action_plus;
				break;
			case Active:
				curView = R_drawable_btn_action_plus_act;
				break;
			}
			break;
		case LogOut:
			switch (state)
			{
			case Disabled:
				curView = R_drawable_btn_action_logout_dis;
				break;
			case Enabled:
				curView = R_drawable_btn_action_logout;
				break;
			case Active:
				curView = R_drawable_btn_action_logout_act;
				break;
			}
			break;
		case MagnifyingGlass:
			switch (state)
			{
			case Disabled:
				curView = R_drawable_btn_action_spec_dis;
				break;
			case Enabled:
				curView = R_drawable_btn_action_spec;
				break;
			case Active:
				curView = R_drawable_btn_action_spec_act;
				break;
			}
			break;
		case Message:
			switch (state)
			{
			case Disabled:
				curView = R_drawable_btn_action_message_dis;
				break;
			case Enabled:
				curView = R_drawable_btn_action_message;
				break;
			case Active:
				curView = R_drawable_btn_action_message_act;
				break;
			}
			break;
		case Wrench:
			switch (state)
			{
			case Disabled:
				curView = R_drawable_btn_action_tool_dis;
				break;
			case Enabled:
				curView = R_drawable_btn_action_tool;
				break;
			case Active:
				curView = R_drawable_btn_action_tool_act;
				break;
			}
			break;
		}
		return curView;
	}

	@Override
	public void SetTitleBar(ETitleBarIcon mainIcon, BarElementState mainState,
			TitleBarHandler mainHandler, ETitleBarIcon extraIcon, BarElementState extraState,
			TitleBarHandler extraHandler)
	{
		// Compares field by field and broadcasts only if something changed. Handlers are compared
		// by reference and icons and states with ==, so repeating a call with the same handler
		// instances sends nothing. Any leftover ExtraText on either element is cleared so icon
		// elements carry no text.
		boolean hasUpdate = false;
		if (mTitleBar == null)
		{
			hasUpdate = true;
			mTitleBar = new TitleBar(mainIcon, mainState, mainHandler, extraIcon, extraState,
					extraHandler);
		}
		else
		{
			if (mTitleBar.Main == null)
			{
				hasUpdate = true;
				mTitleBar.Main = new TitleBar.BarElement(mainIcon, mainState, mainHandler);
			}
			else
			{
				if (mTitleBar.Main.ExtraText != null)
				{
					hasUpdate = true;
					mTitleBar.Main.ExtraText = null;
				}
				if (mTitleBar.Main.Handler != mainHandler)
				{
					hasUpdate = true;
					mTitleBar.Main.Handler = mainHandler;
				}
				if (mTitleBar.Main.Icon != mainIcon)
				{
					hasUpdate = true;
					mTitleBar.Main.Icon = mainIcon;
				}
				if (mTitleBar.Main.State != mainState)
				{
					hasUpdate = true;
					mTitleBar.Main.State = mainState;
				}

			}
			if (mTitleBar.Extra == null)
			{
				hasUpdate = true;
				mTitleBar.Extra = new TitleBar.BarElement(extraIcon, extraState, extraHandler);
			}
			else
			{
				if (mTitleBar.Extra.ExtraText != null)
				{
					hasUpdate = true;
					mTitleBar.Extra.ExtraText = null;
				}
				if (mTitleBar.Extra.Handler != extraHandler)
				{
					hasUpdate = true;
					mTitleBar.Extra.Handler = extraHandler;
				}
				if (mTitleBar.Extra.Icon != extraIcon)
				{
					hasUpdate = true;
					mTitleBar.Extra.Icon = extraIcon;
				}
				if (mTitleBar.Extra.State != extraState)
				{
					hasUpdate = true;
					mTitleBar.Extra.State = extraState;
				}
			}
		}

		if (hasUpdate)
		{
			broadcastTitleBarUpdate();
		}
	}

	@Override
	public void SetTitleBar(ETitleBarIcon mainIcon, BarElementState mainState,
			TitleBarHandler mainHandler, String extraText, TitleBarHandler extraHandler)
	{
		boolean hasUpdate = false;
		if (mTitleBar == null)
		{
			hasUpdate = true;
			mTitleBar = new TitleBar(mainIcon, mainState, mainHandler, extraText, extraHandler);
		}
		else
		{
			if (mTitleBar.Main == null)
			{
				hasUpdate = true;
				mTitleBar.Main = new TitleBar.BarElement(mainIcon, mainState, mainHandler);
			}
			else
			{
				if (mTitleBar.Main.ExtraText != null)
				{
					hasUpdate = true;
					mTitleBar.Main.ExtraText = null;
				}
				if (mTitleBar.Main.Handler != mainHandler)
				{
					hasUpdate = true;
					mTitleBar.Main.Handler = mainHandler;
				}
				if (mTitleBar.Main.Icon != mainIcon)
				{
					hasUpdate = true;
					mTitleBar.Main.Icon = mainIcon;
				}
				if (mTitleBar.Main.State != mainState)
				{
					hasUpdate = true;
					mTitleBar.Main.State = mainState;
				}

			}
			if (mTitleBar.Extra == null)
			{
				hasUpdate = true;
				mTitleBar.Extra = new TitleBar.BarElement(extraText, extraHandler);
			}
			else
			{
				if (mTitleBar.Extra.Icon != ETitleBarIcon.None)
				{
					hasUpdate = true;
					mTitleBar.Extra.Icon = ETitleBarIcon.None;
				}
				if (mTitleBar.Extra.State != BarElementState.Enabled)
				{
					hasUpdate = true;
					mTitleBar.Extra.State = BarElementState.Enabled;
				}
				if (mTitleBar.Extra.Handler != extraHandler)
				{
					hasUpdate = true;
					mTitleBar.Extra.Handler = extraHandler;
				}
				// Same reference, including both null, means no change. Otherwise a null on either
				// side, or differing content, counts as a change. Example: the bar holds "5,00"
				// and a new String "5,00" arrives; compareTo gives 0, so nothing is updated.
				if (mTitleBar.Extra.ExtraText != extraText
						&& (mTitleBar.Extra.ExtraText == null
								|| extraText == null || mTitleBar.Extra.ExtraText
								.compareTo(extraText) != 0))
				{
					hasUpdate = true;
					mTitleBar.Extra.ExtraText = extraText;
				}
			}
		}

		if (hasUpdate)
		{
			broadcastTitleBarUpdate();
		}
	}

	@Override
	public void SetTitleBar(ETitleBarIcon mainIcon, BarElementState mainState,
			TitleBarHandler mainHandler, final UserControl.UserBalance Userbalance)
	{
		boolean hasUpdate = false;
		// Forwards clicks to the balance's own handler and returns false. A new wrapper is made on
		// each call, so when a Credit element already exists the handler check at 728 always
		// differs and the call always broadcasts.
		TitleBarHandler creditHandler = new TitleBarHandler()
		{
			public boolean onClicked()
			{
				Userbalance.OnClickHandler.onClicked();
				return false;
			}
		};
		if (mTitleBar == null)
		{
			hasUpdate = true;
			mTitleBar = new TitleBar(mainIcon, mainState, mainHandler,
					Userbalance.FormatedUserBalance, Userbalance.BalanceTooLow, creditHandler);
		}
		else
		{
			if (mTitleBar.Main == null)
			{
				hasUpdate = true;
				mTitleBar.Main = new TitleBar.BarElement(mainIcon, mainState, mainHandler);
			}
			else
			{
				if (mTitleBar.Main.ExtraText != null)
				{
					hasUpdate = true;
					mTitleBar.Main.ExtraText = null;
				}
				if (mTitleBar.Main.Handler != mainHandler)
				{
					hasUpdate = true;
					mTitleBar.Main.Handler = mainHandler;
				}
				if (mTitleBar.Main.Icon != mainIcon)
				{
					hasUpdate = true;
					mTitleBar.Main.Icon = mainIcon;
				}
				if (mTitleBar.Main.State != mainState)
				{
					hasUpdate = true;
					mTitleBar.Main.State = mainState;
				}

			}
			if (mTitleBar.Credit == null)
			{
				hasUpdate = true;
				mTitleBar.Credit = new TitleBar.BarElement(Userbalance.FormatedUserBalance,
						Userbalance.BalanceTooLow, creditHandler);
			}
			else
			{
				if (!mTitleBar.Credit.FormattedCredit.equals(Userbalance.FormatedUserBalance))
				{
					hasUpdate = true;
					mTitleBar.Credit.FormattedCredit = Userbalance.FormatedUserBalance;
				}
				if (mTitleBar.Credit.BalanceTooLow != Userbalance.BalanceTooLow)
				{
					hasUpdate = true;
					mTitleBar.Credit.BalanceTooLow = Userbalance.BalanceTooLow;
				}
				if (mTitleBar.Credit.Handler != creditHandler)
				{
					hasUpdate = true;
					mTitleBar.Credit.Handler = creditHandler;
				}
			}
			// The credit element takes the extra element's place, so any Extra is removed.
			if (mTitleBar.Extra != null)
			{
				hasUpdate = true;
				mTitleBar.Extra = null;
			}
		}

		if (hasUpdate)
		{
			broadcastTitleBarUpdate();
		}
	}

	@Override
	public void SetTitleBarTitle(String titleText)
	{
		boolean hasUpdate = false;
		if (mTitleBar == null)
		{
			hasUpdate = true;
			mTitleBar = new TitleBar(titleText);
		}
		else
		{
			if (mTitleBar.Title == null)
			{
				hasUpdate = true;
				mTitleBar.Title = new TitleBar.BarElement(titleText);
			}
			else
			{
				// A null stored title counts as a change even when titleText is also null.
				if (mTitleBar.Title.TitleText == null
						|| !mTitleBar.Title.TitleText.equals(titleText))
				{
					hasUpdate = true;
					mTitleBar.Title.TitleText = titleText;
				}

			}
		}

		if (hasUpdate)
		{
			broadcastTitleBarUpdate();
		}
	}

	@Override
	public void StartSearch()
	{
		Intent iIntent = new Intent("com.zaldebex.com.START_SEARCH");
		mContext.sendBroadcast(iIntent);
	}

	@Override
	public void onSoftKeyboardShown(boolean isShown)
	{
		// Broadcasts only on the first report or when the value flips.
		if (softKeyboardShown == null || softKeyboardShown.booleanValue() != isShown)
		{
			softKeyboardShown = isShown;
			Intent iIntent = new Intent("finarae.MobileVoip.SOFTKEYBOARD");
			iIntent.putExtra("finarae.MobileVoip.Value.SOFTKEYBOARD_SHOWN", isShown);
			mContext.sendBroadcast(iIntent);
		}
	}

	@Override
	public boolean isSoftKeyboardShown()
	{
		// Reports false until the first call to onSoftKeyboardShown.
		return softKeyboardShown == null ? false : softKeyboardShown.booleanValue();
	}

	@Override
	public void onBackButtonSoftKeyboardShown(boolean isShown)
	{
		// Stored without any broadcast, unlike the soft keyboard flag.
		if (backButtonSoftKeyboardShown == null
				|| backButtonSoftKeyboardShown.booleanValue() != isShown)
		{
			backButtonSoftKeyboardShown = isShown;
		}
	}

	@Override
	public boolean isBackButtonSoftKeyboardShown()
	{
		return backButtonSoftKeyboardShown == null ? false : backButtonSoftKeyboardShown
				.booleanValue();
	}

	@Override
	public boolean isScreenOff()
	{
		return !screenOn;
	}

	@Override
	public void setScreen(boolean on)
	{
		Debug.Trace(this, "setScreen - on=%s", on);
		// Repeating the same value sends nothing; the extra carries the hidden flag, which is the
		// opposite of on.
		if (screenOn != on)
		{
			screenOn = on;
			Intent iIntent = new Intent("com.zaldebex.com.HIDE_SCREEN");
			iIntent.putExtra("finarae.MobileVoip.Value.HIDE_SCREEN", !screenOn);
			mContext.sendBroadcast(iIntent);
		}
	}

	@Override
	public Redirection GetRedirection(String action)
	{
		Debug.Trace(this, "GetRedirection - action=%s", action);

		// The steps run in order: take the top entry if it matches, drop the request once it is
		// empty, and broadcast only if an entry was taken. Example: with stack [A], Get("A")
		// returns A, clears the request and broadcasts once; Get("B") instead returns null, leaves
		// A in place and sends nothing.
		Redirection request = null;
		if (redirectionRequest != null)
		{
			request = redirectionRequest.Get(action);
			if (request != null)
			{
				Debug.Trace(this, "GetRedirection - FOUND");
			}
			if (!redirectionRequest.HasDirections())
			{
				clearRedirectionRequest();
				Debug.Trace(this, "GetRedirection - NO MORE DIRECTIONS");
			}
			if (request != null)
			{
				broadcastRedirection();
			}
		}
		return request;
	}

	private void clearRedirectionRequest()
	{
		redirectionRequest = null;
	}

	@Override
	public void RequestRedirection(RedirectionRequest request)
	{
		// The request must be an AppRedirectionRequest or the cast throws ClassCastException. It
		// replaces any pending request and broadcasts.
		redirectionRequest = (AppRedirectionRequest) request;
		broadcastRedirection();
	}

	@Override
	public RedirectionRequest CreateRedirection(String action, Bundle extras)
	{
		// Starts a request with one entry; callers may Push more, and the last one pushed is the
		// first consumed.
		AppRedirectionRequest appRedirectionRequest = new AppRedirectionRequest();
		appRedirectionRequest.Push(action, extras);
		return appRedirectionRequest;
	}

	private void broadcastRedirection()
	{
		Intent iIntent = new Intent("com.zaldebex.com.REDIRECTION");
		mContext.sendBroadcast(iIntent);
	}

	@Override
	public void SetTabsVisibility(boolean visible)
	{
		// Broadcasts even when the value is unchanged; receivers read it back through ShowTabs.
		mShowTabs = visible;
		Intent iIntent = new Intent("com.zaldebex.com.TABS_VISIBLE");
		mContext.sendBroadcast(iIntent);
	}

	@Override
	public boolean ShowTabs()
	{
		return mShowTabs;
	}

	public static class AppRedirection implements Redirection
	{
		private String action;
		private Bundle extras;

		public AppRedirection(String action, Bundle extras)
		{
			this.action = action;
			this.extras = extras;
		}

		@Override
		public String GetAction()
		{
			return action;
		}

		@Override
		public Bundle GetExtras()
		{
			return extras;
		}
	}

	public static class AppRedirectionRequest implements RedirectionRequest
	{
		/**
		 * LIFO order: the last pushed redirection is the only one Get can match.
		 */
		private Stack<Redirection> redirections;

		public AppRedirectionRequest()
		{
			redirections = new Stack<TabControl.Redirection>();
		}

		@Override
		public void Push(String action, Bundle extras)
		{
			redirections.push(new AppRedirection(action, extras));
		}

		// Pops the top redirection only if it matches the requested action
		public Redirection Get(String action)
		{
			Redirection redirect = null;
			// Example: after pushing A and then B, Get("A") returns null and leaves both entries;
			// Get("B") pops B, and only then does Get("A") pop A.
			if (HasDirections() && redirections.peek().GetAction().contentEquals(action))
			{
				redirect = redirections.pop();
			}
			return redirect;
		}

		public boolean HasDirections()
		{
			// An empty stack means the request is used up, and GetRedirection then discards it.
			return redirections.size() > 0;
		}

	}
}
