/*
 * Shows the phone's contacts in one of four views (favorites, voip, all, or a combined view), with
 * an optional search field and title bar buttons that depend on the view and on permission flags.
 * Resume, broadcasts, typing in the search field and the search or edit toggles all call update().
 * Under the shared CLock, update() reads the current view from the application's PhoneDataControl,
 * recolors the sub-tab buttons and rebuilds the list. Each list is a ContactAdapter wrapped in an
 * AdvertisingAdapter, and the first visible row is remembered for each view so it can be restored
 * after a tab switch. A tapped row either changes its favorite state in editing mode or opens the
 * contact details screen with the contact's data in intent extras.
 */
package com.zaldebex.com;

import GarleLin.CLock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

import shared.Data.ContactData;
import shared.MobileVoip.AdvertisingAdapter;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.Debug;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileApplicationActivity;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PermissionControl;
import shared.MobileVoip.PhoneDataControl;
import shared.MobileVoip.TabControl;
import shared.MobileVoip.TabGroupActivity;
import shared.MobileVoip.UserControl;

/**
 * Screen listing the contacts.
 */
public class MultipleContactsActivity extends MobileApplicationActivity {

	/**
	 * Each of the three sub-tab buttons pairs a clickable layout with an image and a label;
	 * updateSubTabButtons swaps their background drawables and text colors to mark the selected
	 * view.
	 */
	RelativeLayout mRelativeLayoutFavorites;
	ImageView mImageViewFavorites;
	TextView mTextViewFavorites;

	RelativeLayout mRelativeLayoutVoip;
	ImageView mImageViewVoip;
	TextView mTextViewVoip;

	RelativeLayout mRelativeLayoutAll;
	ImageView mImageViewAll;
	TextView mTextViewAll;

	/**
	 * Shown in place of the list when the voip view is denied, with the denial reason appended to
	 * the message.
	 */
	TextView mTextViewErrorMessage;

	ListView mListViewContacts;

	/**
	 * Holds the sub-tab buttons; updateSubTabButtons hides it for the combined view.
	 */
	LinearLayout mFooterTabs;

	ImageView mImageViewAdd;
	ImageView mImageViewRemove;
	ImageView mImageViewDetails;

	private InputMethodManager mInputMethodManager;

	private EditText mEditTextSearch;

	/**
	 * Returned by getLastPosition when no position is stored for a view; setLastPosition never
	 * stores a negative value, so this cannot clash with a real row.
	 */
	private static final int POSITION_UNKNOWN = -1;

	/**
	 * Request code sent with the ACTION_PICK intent in onItemClicked and matched in
	 * onActivityResult; the pick is started from the parent activity.
	 */
	public static final int PICK_ME_A_CONTACT_TO_MAKE_FAVORITE = 1983212;

	/** Rect around the little x at the right end of the search field */
	private Rect mRightAreaCancelSeach = null;

	/** Remember position in each view, if user switches between views */
	private HashMap<PhoneDataControl.ContactView, Integer> viewPositions = new HashMap<PhoneDataControl.ContactView, Integer>();

	/**
	 * Sentinel row put at the front of the favorites array while editing; getView and
	 * onItemClicked recognize it by reference (==), not by content, so it must stay this same
	 * instance.
	 */
	private ContactData mAddContactDummy = new ContactData();
	/**
	 * Set by mWrenchHandler; decides what a row tap does and whether the sentinel row is added to
	 * the favorites list.
	 */
	boolean mEditing = false;
	/**
	 * Controls whether the search field is shown; onCreate and updateContent also force it on or
	 * off when always_show_searchfield is allowed.
	 */
	boolean mSearching = false;

	/** shortcut, either mDummyHandler or mSearchHandler */
	private TabControl.TitleBarHandler mCurrentSearchHandler = null;

	/** does nothing, used while the voip contacts are unavailable */
	private TabControl.TitleBarHandler mDummyHandler = new TabControl.TitleBarHandler() {
		// Returns false, the same value the toggle handlers return when they leave their mode.
		public boolean onClicked() {
			return false;
		}
	};

	/** does toggle between search and not search */
	private TabControl.TitleBarHandler mSearchHandler = new TabControl.TitleBarHandler() {
		// Entering search returns true; leaving reports to TabControl through
		// OnClickHandlerFinished before update() and returns false. Leaving does not clear the
		// stored query, so updateContent keeps the field visible while that query is non-empty;
		// onCancelSearch clears it.
		public boolean onClicked() {
			boolean result = true;

			if (mSearching == false) {
				// toggle: 0 => 1
				mSearching = true;
				update();
			} else {
				// toggle: 1 => 0
				mSearching = false;
				getApp().mTabControl.OnClickHandlerFinished(this);
				update();
				result = false;
			}

			return result;
		}
	};

	/** fires the addcontact-datascreen intent */
	private TabControl.TitleBarHandler mAddHandler = new TabControl.TitleBarHandler() {
		// Opens the system contact editor through ACTION_INSERT on the Contacts.People URI; the
		// list is rebuilt when this activity resumes, because onResume calls update().
		public boolean onClicked() {
			Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
			startActivity(intent);
			return false;
		}
	};

	/** toggles between editing (wrench pressed) or not (wrench not active) */
	private TabControl.TitleBarHandler mWrenchHandler = new TabControl.TitleBarHandler() {
		// Works like mSearchHandler but flips mEditing. It reports to TabControl only when leaving
		// edit mode, and returns true on entry and false on exit.
		public boolean onClicked() {
			boolean result = true;

			if (mEditing == false) {
				// toggle: 0 => 1
				mEditing = true;
				update();
			} else {
				// toggle: 1 => 0
				mEditing = false;
				getApp().mTabControl.OnClickHandlerFinished(this);
				update();
				result = false;
			}

			return result;
		}
	};

	public MultipleContactsActivity() {
		super(true);
	}

	/** Used for canceling the current search query */
	private void onCancelSearch() {
		// Clearing the text also reaches the TextWatcher registered in onCreate, which stores the
		// query and calls update() as well.
		mSearching = false;
		mEditTextSearch.setText("");
		getApp().mPhoneDataControl.SetSearchQuery("");
		update();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.multiple_contacts);

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mRelativeLayoutFavorites = (RelativeLayout) findViewById(R.id.MultipleContactsFavorits);
		mRelativeLayoutVoip = (RelativeLayout) findViewById(R.id.MultipleContactsVoip);
		mRelativeLayoutAll = (RelativeLayout) findViewById(R.id.MultipleContactsAll);

		mImageViewFavorites = (ImageView) findViewById(R.id.MultipleContactsFavorits_image);
		mImageViewVoip = (ImageView) findViewById(R.id.MultipleContactsVoip_image);
		mImageViewAll = (ImageView) findViewById(R.id.MultipleContactsAll_image);

		mTextViewFavorites = (TextView) findViewById(R.id.MultipleContactsFavorits_text);
		mTextViewVoip = (TextView) findViewById(R.id.MultipleContactsVoip_text);
		mTextViewAll = (TextView) findViewById(R.id.MultipleContactsAll_text);

		mTextViewErrorMessage = (TextView) findViewById(R.id.MultipleContactsErrorMessage);

		mListViewContacts = (ListView) findViewById(R.id.ListViewMultipleContact);

		mFooterTabs = (LinearLayout) findViewById(R.id.MultipleContactsFooterTabs);

		mEditTextSearch = (EditText) findViewById(R.id.EditTextContactsSearch);
		// getCompoundDrawables returns left, top, right and bottom, so index 2 is the drawable at
		// the right end. Its bounds are read once here; with no right drawable, the cancel tap
		// zone stays null and is never checked.
		Drawable[] drawables = mEditTextSearch.getCompoundDrawables();
		if (drawables[2] != null) {
			mRightAreaCancelSeach = drawables[2].getBounds();
		}
		mEditTextSearch.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mRightAreaCancelSeach != null) {
						// The cancel zone is the right drawable's width plus 20 pixels, measured
						// from the field's right edge. For a 300 px field with a 30 px icon, x =
						// 250, so a touch at x ≥ 250 cancels the search. Returning false lets the
						// EditText still handle the touch.
						final int x = (v.getWidth() - (mRightAreaCancelSeach.width() + 20));
						if (x <= (int) event.getX()) {
							onCancelSearch();
						}
					}
				}
				return false;
			}
		});
		mEditTextSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every edit stores the query and rebuilds the list. updateContent writes text
				// back into the field only when it differs from the stored query, and here they
				// match, so the watcher does not fire again.
				getApp().mPhoneDataControl.SetSearchQuery(s.toString());
				update();
			}
		});

		mRelativeLayoutFavorites.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// These sub-tab listeners only change the selected view in PhoneDataControl and
				// hide the keyboard; they do not call update() themselves.
				getApp().mPhoneDataControl.setContactView(PhoneDataControl.ContactView.favorites);
				mInputMethodManager.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
			}
		});

		mRelativeLayoutVoip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				getApp().mPhoneDataControl.setContactView(PhoneDataControl.ContactView.voip);
				mInputMethodManager.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
			}
		});

		mRelativeLayoutAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				getApp().mPhoneDataControl.setContactView(PhoneDataControl.ContactView.all);
				mInputMethodManager.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
			}
		});

		// With this permission the screen starts in the combined view, where the sub-tab bar is
		// hidden.
		if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_combined_contacts)) {
			getApp().mPhoneDataControl.setContactView(PhoneDataControl.ContactView.combined);
		}

		// onScroll does nothing; any change in scroll state moves focus to the list and hides the
		// keyboard.
		mListViewContacts.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// hide input method if scroll list items
				mListViewContacts.requestFocus();
				mInputMethodManager.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
			}
		});

		mListViewContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Focus moves to the list before the tap is handled, taking it away from the
				// search field.
				mListViewContacts.requestFocus();
				onItemClicked(parent, view, position, id);
			}
		});

		// Turns search on at creation; updateContent later sets mSearching again for this
		// permission in each view (on for all and combined, off for voip and favorites).
		if (((MobileApplication) getApplicationContext()).mPermissionControl
				.isAllowed(PermissionControl.Permission.always_show_searchfield)) {
			mSearching = true;
		}
	}

	/** Get the last known position for the specified view */
	private int getLastPosition(PhoneDataControl.ContactView view) {
		// Looks the view up in viewPositions; a view that has never stored a position yields
		// POSITION_UNKNOWN.
		int result = POSITION_UNKNOWN;

		if (viewPositions.containsKey(view)) {
			result = viewPositions.get(view);
		}
		Debug.Trace(this, "getLastPosition - view=%s, position=%d", view, result);

		return result;
	}

	/** Remember last position for the next time user activates the view */
	private void setLastPosition(PhoneDataControl.ContactView view, int position) {
		Debug.Trace(this, "setLastPosition - view=%s, position=%d", view, position);
		// Negative positions, such as ListView.INVALID_POSITION from an empty list, are dropped,
		// so the previously stored value survives.
		if (position >= 0) {
			viewPositions.put(view, Integer.valueOf(position));
		}
	}

	private void onItemClicked(AdapterView<?> parent, View view, int pos, long id) {
		// Takes the same CLock as update(), so handling a tap and rebuilding the list are
		// serialized. It is released in the finally block even if an exception escapes.
		CLock.getInstance().myLock();
		try {

			getApp().mPhoneDataControl.getContactView();
			// The item comes from the parent adapter (the AdvertisingAdapter), so pos counts rows
			// as that adapter exposes them.
			ContactData contact = (ContactData) parent.getItemAtPosition(pos);
			CManagedContactQuery cMCQInstance = CManagedContactQuery.getInstance();

			if (contact != null) {

				if (mEditing) {

					// The sentinel row launches the contact picker; any other row is passed to
					// setFavoriteContact with false.
					if (contact == mAddContactDummy) {
						getParent().startActivityForResult(
								new Intent(Intent.ACTION_PICK, CManagedContactQuery.getInstance().getUri()),
								PICK_ME_A_CONTACT_TO_MAKE_FAVORITE);
					} else {
						getApp().mPhoneDataControl.setFavoriteContact(contact.getId(), false);
					}

				} else {

					// not editing

					try {
						// The thumbnail is loaded on demand and cached on the ContactData, so
						// later list renders and taps reuse it.
						if (contact.hasPicture() == false) {
							contact.setPicture(getApp().mPhoneDataControl.loadContactPhoto(contact.getId()));
						}

						Intent aIntent = new Intent(this, ContactDetailsActivity.class);
						aIntent.putExtra("fullname", contact.getName());
						aIntent.putExtra("email", contact.getMail());
						aIntent.putExtra("numbers", contact.getPhoneNumbers());

						// labels follows the order of getLabelledPhoneNumbers; for example, three
						// labelled numbers fill labels[0] to labels[2].
						String labels[] = new String[contact.getLabelledPhoneNumbers().length];

						int i = 0;
						for (ContactData.LabelledNumber labelledNumber : contact.getLabelledPhoneNumbers()) {
							labels[i++] = labelledNumber.Label;
						}
						aIntent.putExtra("labels", labels);

						if (contact.hasPicture()) {
							aIntent.putExtra("picture", contact.getPicture());
						}

						// The large photo is added only when this permission is allowed. It is
						// loaded once and cached on the contact; if loading returns null, no
						// "photo" extra is added.
						if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_LargeContactAvatars)) {

							if (contact.hasLargePicture() == false) {
								Bitmap photo = cMCQInstance.loadLargeContactPhoto(contact.getId());
								if (photo != null) {
									contact.setLargePicture(photo);
									aIntent.putExtra("photo", contact.getLargePicture());
								}
							} else {
								aIntent.putExtra("photo", contact.getLargePicture());
							}
						}
						// The details screen starts as a child of the parent TabGroupActivity so
						// it stays inside the tab; the cast requires the parent to be that type.
						aIntent.putExtra("id", contact.getId());
						((TabGroupActivity) getParent()).startChildActivity("ContactDetailsActivity", aIntent);
					} catch (Throwable t) {
						// Any failure while building or starting the details intent is logged, and
						// the tap has no other effect.
						Log.e("MobileVoip", "", t);
					}
				}
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick does nothing; a successful favorite pick only traces the returned URI,
		// and other request codes are ignored.
		if (resultCode == RESULT_CANCELED) {
			// nothing picked

		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PICK_ME_A_CONTACT_TO_MAKE_FAVORITE:
				Uri contactData = data.getData();
				Debug.Trace(this, "contactData = %s", contactData);
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The title is set only when this permission is allowed. Calling update() on every resume
		// shows changes made elsewhere, such as a contact added through mAddHandler.
		if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.change_titlebar_titletext)) {
			getApp().mTabControl.SetTitleBarTitle(getResources().getString(R.string.TitleBar_TitleText_Contacts));
		}
		update();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard when the screen is left, so it does not stay open over other tabs.
		mInputMethodManager.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
	}

	@Override
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription) {

		// Broadcasts about user state or changed contacts both rebuild the list.
		broadcastSubscription.Add("com.zaldebex.com.BroadCastId.CURRENT_USER_STATE",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
			public void receive(Intent broadcastIntent) {
				update();
			}
		});

		broadcastSubscription.Add("com.zaldebex.com.BroadCastId.CONTACTS_CHANGED",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
			public void receive(Intent broadcastIntent) {
				update();
			}
		});

		// The bottom tabs are hidden while the soft keyboard is shown and shown again when it
		// closes.
		broadcastSubscription.Add("finarae.MobileVoip.SOFTKEYBOARD",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
			public void receive(Intent broadcastIntent) {
				if (getApp().mTabControl.isSoftKeyboardShown() == true) {
					getApp().mTabControl.SetTabsVisibility(false);
				} else {
					getApp().mTabControl.SetTabsVisibility(true);
				}
			}
		});

	}

	/**
	 * Nothing is saved here. The selected view lives in PhoneDataControl, and viewPositions lasts
	 * only as long as this instance.
	 */
	@Override
	protected void saveVisibleState(Bundle bundle) {
	}

	@Override
	protected void restoreVisibleState(Bundle bundle) {
	}

	/**
	 * The sub-tab buttons are updated before the content, and both read the same view under CLock.
	 */
	private void update() {
		CLock.getInstance().myLock();
		try {

			PhoneDataControl.ContactView contentView = getApp().mPhoneDataControl.getContactView();
			updateSubTabButtons(contentView);
			updateContent(contentView);
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Requires the list's adapter to be an AdvertisingAdapter wrapping a ContactAdapter, as
	 * updateContent sets it. The returned view is the one the current list was built for, which
	 * differs from the new view during a tab switch.
	 */
	private PhoneDataControl.ContactView getCurrentListContactView() {
		AdvertisingAdapter aa = (AdvertisingAdapter) mListViewContacts.getAdapter();
		ContactAdapter ca = (ContactAdapter) aa.getDelegateAdapter();
		return ca.GetContactView();
	}

	private void updateContent(PhoneDataControl.ContactView contentView) {
		// The field is hidden only when search is off and the stored query is empty. For example,
		// leaving search with "an" typed keeps it visible.
		String filter = getApp().mPhoneDataControl.GetSearchQuery();
		if (mSearching == false && (filter == null || filter.length() <= 0)) {
			mEditTextSearch.setVisibility(View.GONE);
		} else {
			mEditTextSearch.setVisibility(View.VISIBLE);
		}
		// The stored query is written back only when the field already holds different, non-empty
		// text, and focus then returns to the field.
		if (mSearching && filter != null && filter.contentEquals("") == false) {
			if (mEditTextSearch.getText().toString().contentEquals("") == false) {
				if (mEditTextSearch.getText().toString().contentEquals(filter) == false) {
					mEditTextSearch.setText(filter);
				}
				mEditTextSearch.requestFocus();
			}
		}

		BaseAdapter dataAdapter = null;
		// When getContacts returns null, no adapter is built and the list is made invisible below.
		ContactData[] contacts = getApp().mPhoneDataControl.getContacts();

		if (contacts != null) {
			// While editing favorites, the sentinel is put first: four favorites become an array
			// of five. ContactAdapter sorts this array, so the sentinel's final row depends on
			// ContactData's ordering.
			if (mEditing && (contentView == PhoneDataControl.ContactView.favorites)) {
				// add additional 'dummy' item into list of contacts
				ContactData newContacts[] = new ContactData[contacts.length + 1];
				newContacts[0] = mAddContactDummy;
				System.arraycopy(contacts, 0, newContacts, 1, contacts.length);

				// add new dummy contact item
				dataAdapter = new AdvertisingAdapter(this, new ContactAdapter(contentView,
						getParent(), R.layout.contact_list_item, newContacts, mEditing));
			} else {
				// display regular contact list
				dataAdapter = new AdvertisingAdapter(this, new ContactAdapter(contentView,
						getParent(), R.layout.contact_list_item, contacts, mEditing));
			}
		}

		// The old list's first visible row is saved under that list's own view before the adapter
		// is replaced.
		if (mListViewContacts.getAdapter() != null) {
			setLastPosition(getCurrentListContactView(), mListViewContacts.getFirstVisiblePosition());
		}

		// Each view sets list visibility, the error message, the handler for the hardware search
		// key and the title bar buttons.
		switch (contentView) {
		case combined:
		case all:
			if (dataAdapter != null) {
				mListViewContacts.setVisibility(View.VISIBLE);
				mListViewContacts.setAdapter(dataAdapter);
			} else {
				mListViewContacts.setVisibility(View.INVISIBLE);
			}

			mTextViewErrorMessage.setVisibility(View.GONE);
			mCurrentSearchHandler = mSearchHandler;

			/*
			 * Set different title bar menu
			 */
			if (((MobileApplication) getApplicationContext()).mPermissionControl
					.isAllowed(PermissionControl.Permission.always_show_searchfield)) {
				// disable search button
				mSearching = true;

				// With always_show_searchfield, search is forced on and the only title bar button
				// is Add; otherwise a magnifying glass (Active while searching) is followed by
				// Add.
				getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.Add, TabControl.BarElementState.Enabled,
						mAddHandler, TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled, null);
			} else {
				getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.MagnifyingGlass,
						mSearching ? TabControl.BarElementState.Active : TabControl.BarElementState.Enabled,
						mCurrentSearchHandler, TabControl.ETitleBarIcon.Add, TabControl.BarElementState.Enabled,
						mAddHandler);
			}
			break;

		case voip:
			UserControl.Denial denial = new UserControl.Denial();
			// IsUserPermittedTo fills denial, whose reason text is appended to the error message
			// when permission is refused.
			if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.ViewVOIPContacts, denial)) {

				if (dataAdapter != null) {
					mListViewContacts.setVisibility(View.VISIBLE);
					mListViewContacts.setAdapter(dataAdapter);
				} else {
					mListViewContacts.setVisibility(View.INVISIBLE);
				}
				mTextViewErrorMessage.setVisibility(View.GONE);

				mCurrentSearchHandler = mSearchHandler;
				/*
				 * Set different title bar menu
				 */
				if (((MobileApplication) getApplicationContext()).mPermissionControl
						.isAllowed(PermissionControl.Permission.always_show_searchfield)) {
					// disable search button
					mSearching = false;

					// With always_show_searchfield, the voip view turns search off and disables
					// both title bar buttons.
					getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.None,
							TabControl.BarElementState.Disabled, null, TabControl.ETitleBarIcon.None,
							TabControl.BarElementState.Disabled, null);
				} else {
					getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.MagnifyingGlass,
							mSearching ? TabControl.BarElementState.Active : TabControl.BarElementState.Enabled,
							mCurrentSearchHandler, TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled,
							mDummyHandler);
				}
			} else {
				// When denied, the list is removed, the reason is shown, and the search key is
				// bound to mDummyHandler so it does nothing.
				mListViewContacts.setVisibility(View.GONE);
				mTextViewErrorMessage.setVisibility(View.VISIBLE);
				mTextViewErrorMessage.setText(getResources().getString(
						R.string.MultipleContactsActivity_VoipContactUnavailable)
						+ " " + denial.YouCannotDoThatBecauseReason);
				mCurrentSearchHandler = mDummyHandler;
				// disable all buttons
				getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled,
						mCurrentSearchHandler, TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled,
						mDummyHandler);
			}

			break;

		case favorites:
			if (dataAdapter != null) {
				mListViewContacts.setVisibility(View.VISIBLE);
				mListViewContacts.setAdapter(dataAdapter);
			} else {
				mListViewContacts.setVisibility(View.INVISIBLE);
			}
			mTextViewErrorMessage.setVisibility(View.GONE);

			mCurrentSearchHandler = mSearchHandler;
			/*
			 * Set different title bar menu
			 */
			if (((MobileApplication) getApplicationContext()).mPermissionControl
					.isAllowed(PermissionControl.Permission.always_show_searchfield)) {
				mSearching = false;
				// With always_show_searchfield, favorites shows only Add and turns search off;
				// otherwise it shows the magnifying glass and a disabled Wrench slot with no
				// handler.
				getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.Add, TabControl.BarElementState.Enabled,
						mAddHandler, TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled, null);
			} else {
				getApp().mTabControl.SetTitleBar(TabControl.ETitleBarIcon.MagnifyingGlass,
						mSearching ? TabControl.BarElementState.Active : TabControl.BarElementState.Enabled,
						mCurrentSearchHandler, TabControl.ETitleBarIcon.Wrench, TabControl.BarElementState.Disabled,
						null);
			}

			break;
		}

		// A stored position is restored only if it fits the new list. For example, a stored 40 is
		// skipped when a filtered list has 12 rows.
		if (mListViewContacts.getVisibility() == View.VISIBLE) {
			int pos = getLastPosition(contentView);
			if ((pos != POSITION_UNKNOWN) && mListViewContacts.getAdapter() != null
					&& mListViewContacts.getAdapter().getCount() > pos) {
				mListViewContacts.setSelection(pos);
			}
		}
	}

	/** Hardware key has been pressed */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// The hardware search key runs the current search handler, which toggles search or does
		// nothing; the key is consumed even when no handler is set.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (mCurrentSearchHandler != null) {
				mCurrentSearchHandler.onClicked();
			}
			result = true;
		} else {
			// keyevent not handled by application
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Combined hides the whole bar; each other view sets the active drawable and selected color on
	 * its own button and inactive ones on the other two.
	 */
	private void updateSubTabButtons(PhoneDataControl.ContactView contentView) {

		switch (contentView) {
		case combined:
			mFooterTabs.setVisibility(View.GONE);
			break;
		case all:
			mImageViewFavorites.setBackgroundResource(R.drawable.btn_fav_contacts);
			mImageViewVoip.setBackgroundResource(R.drawable.btn_voip_contacts);
			mImageViewAll.setBackgroundResource(R.drawable.btn_all_contacts_act);
			mTextViewFavorites.setTextColor(getResources().getColor(R.color.favorites_contacts_tab_color_unselected));
			mTextViewVoip.setTextColor(getResources().getColor(R.color.voip_contacts_tab_color_unselected));
			mTextViewAll.setTextColor(getResources().getColor(R.color.all_contacts_tab_color_selected));
			break;
		case favorites:
			mImageViewFavorites.setBackgroundResource(R.drawable.btn_fav_contacts_act);
			mImageViewVoip.setBackgroundResource(R.drawable.btn_voip_contacts);
			mImageViewAll.setBackgroundResource(R.drawable.btn_all_contacts);
			mTextViewFavorites.setTextColor(getResources().getColor(R.color.favorites_contacts_tab_color_selected));
			mTextViewVoip.setTextColor(getResources().getColor(R.color.voip_contacts_tab_color_unselected));
			mTextViewAll.setTextColor(getResources().getColor(R.color.all_contacts_tab_color_unselected));
			break;
		case voip:
			mImageViewFavorites.setBackgroundResource(R.drawable.btn_fav_contacts);
			mImageViewVoip.setBackgroundResource(R.drawable.btn_voip_contacts_act);
			mImageViewAll.setBackgroundResource(R.drawable.btn_all_contacts);
			mTextViewFavorites.setTextColor(getResources().getColor(R.color.favorites_contacts_tab_color_unselected));
			mTextViewVoip.setTextColor(getResources().getColor(R.color.voip_contacts_tab_color_selected));
			mTextViewAll.setTextColor(getResources().getColor(R.color.all_contacts_tab_color_unselected));
			break;
		}
	}

	/**
	 * Array adapter over ContactData that sorts its rows once and works out which rows begin an
	 * index section, then draws each row according to the view it was built for.
	 */
	private class ContactAdapter extends ArrayAdapter<ContactData> {

		/**
		 * Maps a row position to the header text shown above that row: either a first letter or
		 * the favorites index label.
		 */
		HashMap<Integer, String> letterLabels = new HashMap<Integer, String>();
		Context mContext;
		PhoneDataControl.ContactView mContactView;
		boolean editing;

		public PhoneDataControl.ContactView GetContactView() {
			return mContactView;
		}

		public ContactAdapter(PhoneDataControl.ContactView contactView, Context context, int textViewResourceId,
				ContactData[] contactDatas, boolean editing) {
			super(context, textViewResourceId, contactDatas);
			// The array is sorted in place after the super call. ArrayAdapter wraps the array in a
			// list backed by it, so the sort still reorders the rows.
			Arrays.sort(contactDatas);
			mContext = context;
			mContactView = contactView;
			this.editing = editing;

			String currentLetter;
			String lastLetterLabel = null;
			// pos counts rows. The first favorite gets the favorites label once, and a
			// non-favorite gets a label when its first letter changes, ignoring case. Sorted rows
			// F1, F2 (favorites), Anna, anton, Bob give {0: favorites, 2: "A", 4: "B"}.
			Integer pos = 0;
			boolean firstFavorite = true;

			for (ContactData data : contactDatas) {

				if (data.isFavorite() == false) {

					if (data != null && data.getName() != null) {
						currentLetter = data.getName().substring(0, 1);
						if (lastLetterLabel == null || lastLetterLabel.compareToIgnoreCase(currentLetter) != 0) {
							letterLabels.put(pos, currentLetter);
							lastLetterLabel = currentLetter;
						}
						pos++;
					}
				} else {
					// Favorites first letter index
					if (firstFavorite) {
						letterLabels.put(pos, getResources().getString(R.string.MultipleContactsActivity_IndexFavorites));
						firstFavorite = false;
					}
					pos++;
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView is reused; otherwise the item layout is inflated without a
			// parent.
			CManagedContactQuery cMCQInstance = CManagedContactQuery.getInstance();
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.contact_list_item, null);
			}

			TextView tvName = (TextView) v.findViewById(R.id.TextViewContactName);
			TextView tvLetter = (TextView) v.findViewById(R.id.TextViewContactIndexLetter);
			ImageView ivAvator = (ImageView) v.findViewById(R.id.ImageContactAvator);
			TableRow trSpacer = (TableRow) v.findViewById(R.id.IndexLetterSpacer);
			LinearLayout ivSaveMoney = (LinearLayout) v.findViewById(R.id.LinearLayoutSaveMoney);

			ContactData mycontactData = getItem(position);
			// saveMoney is true when isSameCountry() is false, and then the LinearLayoutSaveMoney
			// badge is shown.
			boolean saveMoney = mycontactData.isSameCountry() == true ? false : true;

			// the additional dummy contact is shown as an "add contact" entry
			if (mycontactData == null || mycontactData == mAddContactDummy) {
				// The sentinel row shows the add-contact text and a blank photo instead of contact
				// data.
				if (mycontactData == mAddContactDummy) {
					tvName.setText(getResources().getString(R.string.MultipleContactsActivity_AddContact));
					
					if(saveMoney){
						ivSaveMoney.setVisibility(View.VISIBLE);
					}else{
						ivSaveMoney.setVisibility(View.GONE);
					}
					
					ivAvator.setImageResource(R.drawable.contact_foto_blank);
				}
			} else {
				String nameInfo = mycontactData.getName();

				tvName.setText(nameInfo);

				Bitmap incomingAvatar;
				// The combined and favorites views show avatars; the default branch covers the
				// remaining views and shows letter headers without an avatar.
				switch (mContactView) {
				case combined:
					if (mycontactData.hasPicture() == false) {
						incomingAvatar = cMCQInstance.loadContactPhoto(mycontactData.getId());
						if (incomingAvatar != null) {
							ivAvator.setImageBitmap(incomingAvatar);
							mycontactData.setPicture(incomingAvatar);
						} else {
							// Without a photo, one of six blank drawables is chosen by row and
							// looked up by name at runtime. For example, position 7 gives 7 % 6 =
							// 1, so contact_foto_blank1 is used.
							int id = getResources().getIdentifier("contact_foto_blank" + (position % 6), "drawable",
									getPackageName());
							ivAvator.setImageResource(id);
						}
					} else {
						ivAvator.setImageBitmap(mycontactData.getPicture());
					}
					ivAvator.setVisibility(View.VISIBLE);
					
					if (letterLabels.containsKey(position)) {
						// A header containing the favorites index text also shows an extra spacer
						// row looked up by name, in addition to the letter header.
						if (letterLabels.get(position).contains(
								getResources().getString(R.string.MultipleContactsActivity_IndexFavorites))) {
							TableRow trFavoritesSpacer = (TableRow) v.findViewById(getResources().getIdentifier(
									"ContactList_favorites_spacer", "id", getPackageName()));
							trFavoritesSpacer.setVisibility(View.VISIBLE);
						}
						
						tvLetter.setVisibility(View.VISIBLE);
						tvLetter.setText(letterLabels.get(position).toUpperCase());
						trSpacer.setVisibility(View.VISIBLE);
					} else {
						tvLetter.setVisibility(View.GONE); // hide
						trSpacer.setVisibility(View.GONE); // hide
					}
					if(saveMoney){
						ivSaveMoney.setVisibility(View.VISIBLE);
					}else{
						ivSaveMoney.setVisibility(View.GONE);
					}
					break;

				case favorites:
					ivAvator.setVisibility(View.VISIBLE);
					if (mycontactData.hasPicture() == false) {
						incomingAvatar = cMCQInstance.loadContactPhoto(mycontactData.getId());
						if (incomingAvatar != null) {
							ivAvator.setImageBitmap(incomingAvatar);
							mycontactData.setPicture(incomingAvatar);
						} else {
							ivAvator.setImageResource(R.drawable.contact_foto_blank);
						}
					} else {
						ivAvator.setImageBitmap(mycontactData.getPicture());
					}
					
					
					if(saveMoney){
						ivSaveMoney.setVisibility(View.VISIBLE);
					}else{
						ivSaveMoney.setVisibility(View.GONE);
					}
					
					tvLetter.setVisibility(View.GONE);
					trSpacer.setVisibility(View.GONE);
					break;

				default:
					ivAvator.setVisibility(View.GONE);
					if (letterLabels.containsKey(position)) {
						tvLetter.setVisibility(View.VISIBLE);
						tvLetter.setText(letterLabels.get(position).toUpperCase());
					} else {
						tvLetter.setVisibility(View.GONE); // hide
						trSpacer.setVisibility(View.GONE); // hide
					}
					
					if(saveMoney){
						ivSaveMoney.setVisibility(View.VISIBLE);
					}else{
						ivSaveMoney.setVisibility(View.GONE);
					}

					break;
				}

				// In the detailed view, all five number and type slots are hidden first because
				// the row view may be recycled. Numbers then fill slots 0 to 4 in order, and a
				// sixth reveals TextViewMoreNumbers and stops; seven numbers fill all five slots
				// and show that marker.
				if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.detailedcontactview)) {
					int DisplayedInfoCount = 0;
					TextView tvTextViewPhonenumber, tvTextViewPhonetype;
					// hide existing number views
					for (int i = 0; i < 5; i++) {
						tvTextViewPhonenumber = (TextView) v.findViewById(getResources().getIdentifier(
								"TextViewPhonenumber" + i, "id", getPackageName()));
						tvTextViewPhonetype = (TextView) v.findViewById(getResources().getIdentifier(
								"TextViewPhonetype" + i, "id", getPackageName()));
						tvTextViewPhonenumber.setVisibility(View.GONE);
						tvTextViewPhonetype.setVisibility(View.GONE);
					}
					
					for (ContactData.LabelledNumber labelledNumber :  mycontactData.getLabelledPhoneNumbers()) {
						if (DisplayedInfoCount >= 5) {
							TextView TextViewMoreNumbers = (TextView) v.findViewById(getResources().getIdentifier(
									"TextViewMoreNumbers", "id", getPackageName()));

							TextViewMoreNumbers.setVisibility(View.VISIBLE);
							break; // end loop
						}
						else {
							tvTextViewPhonenumber = (TextView) v.findViewById(getResources().getIdentifier(
									"TextViewPhonenumber" + DisplayedInfoCount, "id", getPackageName()));
							tvTextViewPhonenumber.setText(labelledNumber.Number);
							tvTextViewPhonenumber.setVisibility(View.VISIBLE);
							
							tvTextViewPhonetype = (TextView) v.findViewById(getResources().getIdentifier(
									"TextViewPhonetype" + DisplayedInfoCount, "id", getPackageName()));
							tvTextViewPhonetype.setText(labelledNumber.Label);
							tvTextViewPhonetype.setVisibility(View.VISIBLE);

							DisplayedInfoCount++;
						}
					}
				}
			}

			// The row is returned whether it was freshly inflated or recycled.
			return v;
		}
	}
}
