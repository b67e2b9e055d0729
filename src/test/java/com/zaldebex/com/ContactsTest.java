/*
 * Robolectric tests of the Contacts tab. openContacts puts three contacts into the device's
 * address book through StartApp.device(), stars one of them, starts the app and opens the tab. The
 * app loads contacts on worker threads, so showing polls with App.WaitFor until the names listed
 * match and then asserts them. The VoIP sub-tab lists contacts whose numbers another account has
 * verified, taken from the static map Engine.mVerifiedNumbers. A test fills that map by user name,
 * and forgetVerifiedNumbers clears it after every test.
 */
package com.zaldebex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import libgarlelin.Engine;

/** The Contacts tab with the device's address book: sub-tabs, letter index, favourites, details, search, VoIP contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
	private Activity mMain;
	/**
	 * The Contacts tab's screen, found once in openContacts; the sub-tab taps and the searches all
	 * act on this same activity.
	 */
	private Activity mContacts;

	/** Puts a contact in as the device's Contacts app does: a raw contact with its name and phone rows. */
	static void addContact(ContentResolver device, String sName, String... numbers) throws Exception
	{
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// The raw contact has no account, so it is a local contact; each following insert takes
		// its id from operation 0 through the back reference.
		operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, sName).build());
		// Each number becomes a mobile phone row of the same contact; with no numbers the contact
		// gets only a name.
		for (String sNumber : numbers)
		{
			operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, sNumber)
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		}
		device.applyBatch(ContactsContract.AUTHORITY, operations);
	}

	/** Stars or unstars the contact with that number, as the Contacts app's star does. */
	private static void star(ContentResolver device, String sNumber, boolean bStarred)
	{
		long lId;
		// PhoneLookup finds the contact that has this number, and its _ID is the key of the
		// contact row that is updated below.
		try (Cursor cursor = device.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sNumber)),
				new String[] { PhoneLookup._ID }, null, null, null))
		{
			cursor.moveToFirst();
			lId = cursor.getLong(0);
		}
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.STARRED, bStarred ? 1 : 0);
		device.update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, lId), values, null, null);
	}

	private void openContacts(ContentResolver device) throws Exception
	{
		addContact(device, "Anna Berg", "+31201234567");
		addContact(device, "Bert Cole", "+442071234567", "+447700900123");
		// Carl's number is stored with spaces, yet star and the VoIP check find it by
		// +31612345678, so the lookup matches it regardless of the spaces.
		addContact(device, "Carl Dahl", "+31 6 1234 5678");
		star(device, "+31201234567", true);
		mMain = App.Start();
		((TabActivity) mMain).getTabHost().setCurrentTabByTag("Contacts");
		App.Wait();
		mContacts = App.Screen(mMain);
	}

	/** The engine stand-in lives on across tests: it forgets the numbers that a test verified. */
	@After
	public void forgetVerifiedNumbers()
	{
		Engine.mVerifiedNumbers.clear();
	}

	private void showing(String... names) throws Exception
	{
		// WaitFor gives up after 10 s without failing, so the assertEquals afterwards is what
		// reports the names that were actually listed.
		App.WaitFor(() -> App.Rows(mContacts, R.id.ListViewMultipleContact, R.id.TextViewContactName).equals(Arrays.asList(names)));
		assertEquals(Arrays.asList(names), App.Rows(mContacts, R.id.ListViewMultipleContact, R.id.TextViewContactName));
	}

	@Test
	public void listsFavouritesAllAndDetails() throws Exception
	{
		ContentResolver device = StartApp.device();
		openContacts(device);
		showing("Anna Berg", "Bert Cole", "Carl Dahl");
		// Each row shows its own index letter, because all three names begin with different
		// letters.
		assertEquals(Arrays.asList("A", "B", "C"), App.Rows(mContacts, R.id.ListViewMultipleContact, R.id.TextViewContactIndexLetter));
		App.Tap(mContacts, R.id.MultipleContactsFavorits);
		showing("Anna Berg");

		// The stars change after the list is shown; going back through All and then Favourites
		// shows the new favourite, Carl Dahl.
		star(device, "+31612345678", true);
		star(device, "+31201234567", false);
		App.Tap(mContacts, R.id.MultipleContactsAll);
		showing("Anna Berg", "Bert Cole", "Carl Dahl");
		App.Tap(mContacts, R.id.MultipleContactsFavorits);
		showing("Carl Dahl");

		App.Tap(mContacts, R.id.MultipleContactsAll);
		showing("Anna Berg", "Bert Cole", "Carl Dahl");
		App.TapRow(mContacts, R.id.ListViewMultipleContact, R.id.TextViewContactName, "Bert Cole");
		Activity details = App.Screen(mMain);
		assertTrue(details instanceof ContactDetailsActivity);
		assertEquals("Bert Cole", ((TextView) details.findViewById(R.id.ContactDetailsTextViewName)).getText().toString());
		// the app keeps a contact's numbers in a HashSet: in no set order
		assertEquals(new HashSet<String>(Arrays.asList("+442071234567", "+447700900123")),
				new HashSet<String>(App.Rows(details, R.id.ListViewPhoneList, R.id.phone_row_text)));
	}

	@Test
	public void searchFindsByNameAndShowsNoRowWithoutMatch() throws Exception
	{
		openContacts(StartApp.device());
		// The title bar's icon belongs to the tab activity, yet it opens the search field in the
		// Contacts screen.
		App.Tap(mMain, R.id.TitleBarMainIcon);
		assertEquals(View.VISIBLE, mContacts.findViewById(R.id.EditTextContactsSearch).getVisibility());

		App.Type(mContacts, R.id.EditTextContactsSearch, "cole");
		showing("Bert Cole");
		App.Type(mContacts, R.id.EditTextContactsSearch, "zed");
		// With no match, no row is listed and the error text stays hidden.
		showing();
		assertEquals(View.GONE, mContacts.findViewById(R.id.MultipleContactsErrorMessage).getVisibility());
	}

	@Test
	public void voipSubTabListsContactsOfOtherAccountsAfterLogIn() throws Exception
	{
		openContacts(StartApp.device());
		// carl's verified number is Carl Dahl's, so after the login he is the only contact on the
		// VoIP sub-tab.
		Engine.mVerifiedNumbers.computeIfAbsent("carl", k -> new java.util.HashSet<String>()).add("+31612345678");
		App.Tap(mContacts, R.id.MultipleContactsVoip);
		// Before the login, the VoIP sub-tab shows its error text instead of contacts.
		assertEquals(View.VISIBLE, mContacts.findViewById(R.id.MultipleContactsErrorMessage).getVisibility());

		((TabActivity) mMain).getTabHost().setCurrentTabByTag("Settings");
		App.LogIn(mMain, "alice", "secret");
		((TabActivity) mMain).getTabHost().setCurrentTabByTag("Contacts");
		App.Wait();
		showing("Carl Dahl");
		assertEquals(View.GONE, mContacts.findViewById(R.id.MultipleContactsErrorMessage).getVisibility());
	}
}
