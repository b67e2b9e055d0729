package shared.MobileVoip;

import android.app.Activity;
import android.os.Bundle;

import java.security.InvalidParameterException;

public interface TabControl {
	
	/**
	 * Each id is what parse accepts, so a new constant needs a matching case in parse.
	 */
	public enum ETitleBarIcon {
		Wrench(0),
		LogOut(1),
		MagnifyingGlass(2),
		Message(3),
		Add(4),
		None(5);
		
	    private final int id;

	    ETitleBarIcon(int id) { this.id = id; }
	    public int getId() { return id; }
	    
	    /**
	     * Inverse of getId. Any id outside 0..5 throws InvalidParameterException instead of
	     * returning null.
	     */
	    public static ETitleBarIcon parse(int id) {
	    	ETitleBarIcon icon = null;
			switch(id){
				case 0:icon = Wrench; break;
				case 1:icon = LogOut; break;
				case 2:icon = MagnifyingGlass; break;
				case 3:icon = Message; break;
				case 4:icon = Add; break;
				case 5:icon = None; break;
				default:
			        throw new InvalidParameterException();
			}
			return icon;
	    }
	}
	
	public enum BarElementState {
		Enabled(0),
		Active(1),
		Disabled(2);
		
		private final int id;

	    BarElementState(int id) { this.id = id; }
	    public int getId() { return id; }
	    
	    /**
	     * Inverse of getId. Any id outside 0..2 throws InvalidParameterException.
	     */
	    public static BarElementState parse(int id) {
	    	BarElementState state = null;
			switch(id){
				case 0:state = Enabled; break;
				case 1:state = Active; break;
				case 2:state = Disabled; break;
				default:
			        throw new InvalidParameterException();
			}
			return state;
	    }
	}
	
	class TitleBar {
		
		static public class BarElement {
            /**
             * Starts false; only the credit constructor changes it.
             */
            public Boolean BalanceTooLow = false;
			public ETitleBarIcon Icon;
			public BarElementState State;
			public String ExtraText;
            public String FormattedCredit;
			public String TitleText;
			TitleBarHandler Handler;
			
			public BarElement(ETitleBarIcon icon, BarElementState state, TitleBarHandler handler) {
				Icon = icon;
				State = state;
				ExtraText = null;
				Handler = handler;
			}
			
			/**
			 * Null or empty text gives a Disabled element with ExtraText set to "", never null.
			 * The icon is always None.
			 */
			public BarElement(String text, TitleBarHandler handler) {
				Icon = ETitleBarIcon.None;
				if (text == null || text.compareTo("") == 0) {
					State = BarElementState.Disabled;
					ExtraText = "";
				}
				else {
					State = BarElementState.Enabled;
					ExtraText = text;
				}
				Handler = handler;
			}

            /**
             * Leaves Icon, State, ExtraText and TitleText null. BalanceTooLow is boxed, so a
             * caller may pass null.
             */
            public BarElement(String FormattedCredit, Boolean BalanceTooLow, TitleBarHandler handler){
                this.FormattedCredit = FormattedCredit;
                this.BalanceTooLow = BalanceTooLow;
                Handler = handler;
            }

            /**
             * Sets only TitleText; Icon, State and Handler stay null.
             */
            public BarElement(String titleText) {
                TitleText = titleText;
            }
		};
		
		public BarElement Main;
		public BarElement Extra;
        public BarElement Credit;
        public BarElement Title;
		
		/**
		 * Credit and Title stay null.
		 */
		public TitleBar(ETitleBarIcon mainIcon, BarElementState mainState, TitleBarHandler mainHandler, ETitleBarIcon extraIcon, BarElementState extraState, TitleBarHandler extraHandler) {
			Main = new BarElement(mainIcon, mainState, mainHandler);
			Extra = new BarElement(extraIcon, extraState, extraHandler);
		};
		
		/**
		 * Credit and Title stay null. An empty extraText yields a Disabled Extra element.
		 */
		public TitleBar(ETitleBarIcon mainIcon, BarElementState mainState, TitleBarHandler mainHandler, String extraText, TitleBarHandler extraHandler) {
			Main = new BarElement(mainIcon, mainState, mainHandler);
			Extra = new BarElement(extraText, extraHandler);
		}

        /**
         * Only Main is set. It uses the text constructor, so a null or empty title makes it
         * Disabled with icon None.
         */
        public TitleBar(String title, TitleBarHandler mainHandler){
            this.Main = new BarElement(title,mainHandler);
        }

        /**
         * Only Main and Credit are set; Extra and Title are null.
         */
        public TitleBar(ETitleBarIcon mainIcon, BarElementState mainState, TitleBarHandler mainHandler, String Credit, Boolean BalanceTooLow, TitleBarHandler creditHandler){
            this.Main = new BarElement(mainIcon, mainState, mainHandler);
            this.Credit = new BarElement(Credit, BalanceTooLow, creditHandler);
            this.Extra = null;
        }

        /**
         * Only Title is set; Main, Extra and Credit are null.
         */
        public TitleBar(String titleText) {
            Title = new BarElement(titleText);
        }

        public TitleBar(){
            this.Main = null;
            this.Extra = null;
            this.Credit = null;
            this.Title = null;
        }
	};
	
	public interface TitleBarHandler {
		boolean onClicked();
	};
	
	public enum ETab {
		Favorites(0),
		Contacts(1),
		Numpad(2),
		Settings(3),
		Web(4),
		Unknown(5),
		MV_History(6),
		MV_Contacts(7),
		MV_Call(8),
		MV_Settings(9),
		MV_SMS(10);

	    private final int id;
	    
	    ETab(int id) {
	        this.id = id;
	    }
	    public int getId() {
	        return id;
	    }
	    
	    /**
	     * Accepts 0..10. The null initial value is never returned, because other ids throw.
	     */
	    public static ETab parse(int id) {
	    	ETab tab = null; // default
			switch(id){
				case 0:tab = Favorites; break;
				case 1:tab = Contacts; break;
				case 2:tab = Numpad; break;
				case 3:tab = Settings; break;
				case 4:tab = Web; break;
				case 5:tab = Unknown; break;
				case 6:tab = MV_History; break;
				case 7:tab = MV_Contacts; break;
				case 8:tab = MV_Call; break;
				case 9:tab = MV_Settings; break;
				case 10:tab = MV_SMS; break;
				default:
			        throw new InvalidParameterException();
			}
			return tab;
		}
	};
	
	class TabState {
		public ETab currentTab;
		public boolean FavoritesEnabled;
		public boolean ContactsEnabled;
		public boolean NumpadEnabled;
		public boolean SettingsEnabled;
		public boolean WebEnabled;
		
	    public TabState(ETab current, boolean favoritesEnabled, boolean contactsEnabled, boolean numpadEnabled, boolean settingsEnabled, boolean webEnabled) {
	    	currentTab = current;
	    	FavoritesEnabled = favoritesEnabled;
	    	ContactsEnabled = contactsEnabled;
	    	NumpadEnabled = numpadEnabled;
	    	SettingsEnabled = settingsEnabled;
	    	WebEnabled = webEnabled;
	    }
	    
	    /**
	     * Copies field by field; the ETab value is shared, being an enum constant.
	     */
	    public TabState(TabState cpy) {
	    	currentTab = cpy.currentTab;
	    	FavoritesEnabled = cpy.FavoritesEnabled;
	    	ContactsEnabled = cpy.ContactsEnabled;
	    	NumpadEnabled = cpy.NumpadEnabled;
	    	SettingsEnabled = cpy.SettingsEnabled;
	    	WebEnabled = cpy.WebEnabled;
	    }

		public String toString() {
            return String.format("currentTab=%s, FavoritesEnabled=%s, ContactsEnabled=%s, NumpadEnabled=%s, SettingsEnabled=%s, WebEnabled=%s", currentTab, Boolean.toString(FavoritesEnabled), Boolean.toString(ContactsEnabled), Boolean.toString(NumpadEnabled), Boolean.toString(SettingsEnabled), Boolean.toString(WebEnabled));
		}
	};
	
	interface Redirection {
		public String GetAction();
		public Bundle GetExtras();
	};
	
	interface RedirectionRequest {
		public void Push(String action, Bundle extras);
	};
	
	/**
	 * Get the TabControl current state.
	 */
	TabState GetTabState();

	Redirection GetRedirection(String action);

	/**
	 * Changes TabControl's CurrentTab.
	 */
	void RequestRedirection(RedirectionRequest request);
	RedirectionRequest CreateRedirection(String action, Bundle extras);
	
	/**
	 * Enable all tabs (Favorites, Contacts, Numpad, Settings, Web).
	 */
	void EnableAllTabs();
	
	void SetMainState(BarElementState state);
	
	void SetExtraState(BarElementState state);
	
	/**
	 * Disable all Main Tabs and allow only WebTab to be enabled
	 */
	void DisableAllServiceTabs();
	
	/**
	 * Tries to switch to specified tab. If specified tab is not enabled then active tab displayed to user will not changed.
	 * @param tab Tab name that has to be selected
	 * @return true if tab request succeded; 
	 */
	boolean TryToSwitchToTab(ETab tab);
	
	/**
	 * Default TB control get coresponding icon for state and key
	 */
	int GetTitleBarResource(ETitleBarIcon icon, BarElementState state);
	
	/**
     * Tries to switch to numpad tab.
	 * @return true if tab request succeded; 
	 */
	boolean TryToSwitchToDailer();

	/**
     * Send BROADCASTID_SOFTKEYBOARD broadcast that are used when handling change of softkeyboard state.
	 * @param shown - flag indicating either SoftKeyboard are shown or hidden
	 */
	void onSoftKeyboardShown(boolean shown);
	
	/**
     * Send BROADCASTID_SOFTKEYBOARD broadcast that are used when handling change of softkeyboard state.
	 * @param shown - flag indicating either SoftKeyboard are shown or hidden
	 */
	void onBackButtonSoftKeyboardShown(boolean shown);

	/**
     * Get SoftKeyboard state (hidden/shown)
	 * @return true is softkeyboard is shown on screen
	 */
	boolean isSoftKeyboardShown();
	
	/**
     * Get SoftKeyboard state (hidden/shown)
	 * @return true is softkeyboard is shown on screen
	 */
	boolean isBackButtonSoftKeyboardShown();
	
	/**
     * Set screen state (light/dark).
	 * @param screenOff - if true then screen will be turned off (but application will continue to be active).
	 * When screenOff is false screen will be switched back on to BackLightSettings.
	 */
	void setScreen(boolean screenOff);
	
	/**
     * Get screen state (light/dark).
	 * @return true is screen is turned off.
	 * */
	boolean isScreenOff();

	/**
	 * Notifies that the operation (Click) on the title bar element has finished.
	 * @param handler Title bar element operation handler.
	 * */
	void OnClickHandlerFinished(TitleBarHandler handler);

	/**
     * Get resource id of TabControl numpad menu.
	 */
	int GetNumpadMenuId();

	/**
     * Get resource id of Settings menu option.
	 */
	int GetSettingsMenuOptionId();

	/**
     * Get resource id of Exit menu.
	 */
	int GetExitMenuOptionId();

	TitleBar GetTitleBar();


    void SetTitleBarTitle(String title);

    /**
	 * Sets Title Bar label and handler (listener) for additional operations/menu state which should be up to button.
	 * */
	void SetTitleBar(TitleBar titleBar);

	/**
	 * Sets Title Bar label and handlers (listeners) for both available buttons.
	 * */
	void SetTitleBar(ETitleBarIcon mainIcon, BarElementState mainState, TitleBarHandler mainHandler, ETitleBarIcon extraIcon, BarElementState extraState, TitleBarHandler extraHandler);
	
	/**
	 * Sets Title Bar label and handlers (listeners) for both available buttons.
	 * */
	void SetTitleBar(ETitleBarIcon mainIcon, BarElementState mainState, TitleBarHandler mainHandler, String extraText, TitleBarHandler extraHandler);

    /**
     * Sets Title Bar label and handlers (listeners) for both available buttons.
     * @param mainIcon Main button icon
     * @param mainState Main button state
     * @param mainHandler Main button click handler
     * */
    void SetTitleBar(ETitleBarIcon mainIcon, BarElementState mainState, TitleBarHandler mainHandler, UserControl.UserBalance credit);

	void SetTitleBarMainIcon(ETitleBarIcon icon, BarElementState state, TitleBarHandler handler);
	
	void SetTitleBarExtraIcon(ETitleBarIcon icon, BarElementState state, TitleBarHandler handler);
	
	void SetTitleBarExtraText(String text, TitleBarHandler handler);

	/**
	 * Get resource id of TabControl main application icon.
	 */
	int GetIconId();

	/**
	 * Get name of main application.
	 */
	String GetAppName();

	void SaveBundle(Class<? extends Activity> activity, Bundle bundle);
	void ClearBundle(Class<? extends Activity> activity);
	Bundle GetBundle(Class<? extends Activity> activity);

	void SetTabsVisibility(boolean visible);
	boolean ShowTabs();
	
	Class<?> GetShortCutActivity();
	
	/**
	 * These are broadcast actions and extra keys. Android matches intent actions and extras by
	 * exact string, so senders and receivers must use the same value.
	 */
	String BROADCASTID_SOFTKEYBOARD = "finarae.MobileVoip.SOFTKEYBOARD";
	String BROADCASTID_HIDE_SCREEN = "com.zaldebex.com.HIDE_SCREEN";
	String BROADCASTID_TITLEBAR_UPDATE = "com.zaldebex.com.TITLEBAR_UPDATE";
	String BROADCASTID_START_SEARCH = "com.zaldebex.com.START_SEARCH";
	String BROADCASTID_TABS_VISIBLE = "com.zaldebex.com.TABS_VISIBLE";
	String BROADCASTID_TABS_STATE = "finarae.MobileVoip.Value.TABS_STATE";
	String BROADCASTID_REDIRECTION = "com.zaldebex.com.REDIRECTION";
	String VALUE_CURRENT_TAB = "finarae.MobileVoip.Value.CURRENT_TAB";
	String VALUE_SOFTKEYBOARD_SHOWN = "finarae.MobileVoip.Value.SOFTKEYBOARD_SHOWN";
	String VALUE_HIDE_SCREEN = "finarae.MobileVoip.Value.HIDE_SCREEN";
	
	/**
	 * Redirection action strings, matched by exact value like the broadcast ids above.
	 */
	String REDIRECT_TO_SMS = "com.zaldebex.com.REDIRECT.SMS";
	String REDIRECT_TO_CONTACTS = "com.zaldebex.com.REDIRECT.CONTACTS";
	String REDIRECT_TO_HISTORY = "com.zaldebex.com.REDIRECT.HISTORY";
	String REDIRECT_TO_CALL = "com.zaldebex.com.REDIRECT.CALL";
	String REDIRECT_TO_SETTINGS = "com.zaldebex.com.REDIRECT.SETTINGS";
	String REDIRECT_TO_CALLER_ID = "com.zaldebex.com.REDIRECT.CALLER_ID";

	void StartSearch();
}
