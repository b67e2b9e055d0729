/*
 * Stand-in for the device's Contacts provider (authority com.android.contacts) and Call-log provider (authority
 * call_log) under Robolectric (the app's host), which has neither. Each is an SQLite database that answers the URIs,
 * projections, selections and sort orders of the app's own queries, and notifies observers on change; it starts empty
 * at each boot (each test), and data goes in through the ContentResolver as the device's Contacts and Phone apps put it.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class DeviceProviders
{
	/** Registers both providers for their authorities, as the device has them, unless this boot has them already; true if it did. */
	public static boolean Install()
	{
		if (ShadowContentResolver.getProvider(CallLog.CONTENT_URI) != null)
		{
			return false;
		}
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		return true;
	}

	/** A new empty database for this boot; the last boot's is closed, as one left unclosed to the garbage collector is reported. */
	private static SQLiteDatabase Boot(SQLiteDatabase last, String... schema)
	{
		if (last != null)
		{
			last.close();
		}
		SQLiteDatabase db = SQLiteDatabase.create(null);
		for (String sql : schema)
		{
			db.execSQL(sql);
		}
		return db;
	}

	/**
	 * Raw contacts, each its own contact (no aggregation), with their data rows (name, phone numbers). A contact's
	 * display name is its name row's DISPLAY_NAME; STARRED is kept per contact.
	 */
	public static class ContactsProvider extends ContentProvider
	{
		private static final int RAW_CONTACTS = 1;
		private static final int DATA = 2;
		private static final int PHONES = 3;
		private static final int PHONES_FILTER = 4;
		private static final int PHONE_LOOKUP = 5;
		private static final int CONTACT = 6;
		private static final int CONTACT_PHOTO = 7;
		private static final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		private static final HashMap<String, String> mLookupColumns = new HashMap<String, String>();

		static
		{
			mMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
			mMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
			mMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
			mMatcher.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
			mMatcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
			mMatcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
			mMatcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
			mLookupColumns.put(ContactsContract.PhoneLookup._ID, "contact_id AS _id");
			mLookupColumns.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "display_name");
		}

		private static SQLiteDatabase mDb;

		@Override
		public boolean onCreate()
		{
			mDb = Boot(mDb, "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, starred INTEGER NOT NULL DEFAULT 0, "
					+ "account_name TEXT, account_type TEXT)",
					"CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, "
					+ "data1 TEXT, data2 TEXT, data3 TEXT)",
					"CREATE VIEW view_data AS SELECT data.*, r.contact_id AS contact_id, r.starred AS starred, n.data1 AS display_name "
					+ "FROM data JOIN raw_contacts r ON r._id = data.raw_contact_id "
					+ "LEFT JOIN data n ON n.raw_contact_id = data.raw_contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables("view_data");
			switch (mMatcher.match(uri))
			{
			case DATA:
				break;
			case PHONES:
				builder.appendWhere("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
				break;
			case PHONE_LOOKUP:
				builder.setProjectionMap(mLookupColumns);
				// fall through: the same phone rows, by number
			case PHONES_FILTER:
				// The whole number must match here, while the device's filter URI also matches
				// partial numbers and names.
				builder.appendWhere("mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND PHONE_NUMBERS_EQUAL(data1, "
						+ DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + ")");
				break;
			case CONTACT_PHOTO:
				// no contact has a photo
				return null;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			return builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			long lId;
			switch (mMatcher.match(uri))
			{
			case RAW_CONTACTS:
				lId = mDb.insertOrThrow("raw_contacts", null, values);
				mDb.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + lId);
				break;
			case DATA:
				lId = mDb.insertOrThrow("data", null, values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			changed();
			return ContentUris.withAppendedId(uri, lId);
		}

		/** Only a contact's STARRED changes, as the Contacts app's star does. */
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			if (mMatcher.match(uri) != CONTACT)
			{
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			int iCount = mDb.update("raw_contacts", values, "contact_id = " + ContentUris.parseId(uri), null);
			changed();
			return iCount;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			// Unlike the device's provider, which deletes contacts and data rows, every delete
			// throws.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		@Override
		public String getType(Uri uri)
		{
			// Unlike the device's providers, no URI gets a MIME type.
			return null;
		}

		/** The device notifies its whole authority; Robolectric reaches only observers of a path and its parents, and each change is a raw contact's. */
		private void changed()
		{
			getContext().getContentResolver().notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
		}
	}

	/** The calls: number, date, duration, type, cached name and number label. */
	public static class CallLogProvider extends ContentProvider
	{
		private static SQLiteDatabase mDb;

		@Override
		public boolean onCreate()
		{
			mDb = Boot(mDb, "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER, "
					+ "name TEXT, numberlabel TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			long lId = mDb.insertOrThrow(table(uri), null, values);
			changed();
			return ContentUris.withAppendedId(uri, lId);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			// Unlike the device's Call-log provider, updates throw.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			int iCount = mDb.delete(table(uri), selection, selectionArgs);
			changed();
			return iCount;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		private static String table(Uri uri)
		{
			// Only the exact Calls URI is taken; a row URI with an appended id, which the device
			// accepts, throws.
			if (!uri.equals(CallLog.Calls.CONTENT_URI))
			{
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			return "calls";
		}

		private void changed()
		{
			getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		}
	}
}
