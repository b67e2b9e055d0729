/*
 * Records application events in an SQLite table through one worker thread, trimmed to the newest
 * 1000 rows. Start creates the open helper and a single-thread executor. Add and GetEvents queue
 * their work on it, so reads and writes run in submission order and never touch the database on
 * the caller's thread. Stop queues the close after all pending work and drops the executor; after
 * that, Add does nothing and GetEvents returns null.
 */
package shared.MobileVoip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Persistent log of application events, written on a worker thread
 */
public class EventDbs
{
	public enum EventType
	{
		Application, Connectivity, Creation, P2P, Phone, User, VCCB, VoipOut
	}

	public static class Event
	{
		public String Info;
		/**
		 * Time the event was added, stored and read back as milliseconds.
		 */
		public Date When;
		public EventType Type;
	}

	public static final EventDbs instance = new EventDbs();

	/**
	 * How many of the newest rows Add keeps.
	 */
	private static final int MAX_ROWS = 1000;

	private DbsOpenHelper mDbsOpenHelper = null;
	private ExecutorService mExecutor = null;

	private EventDbs()
	{
	}

	public synchronized void Start(Context context)
	{
		Debug.EnterFunction();
		try
		{
			// Repeated Start calls keep the existing executor and helper.
			if (mExecutor == null)
			{
				mDbsOpenHelper = new DbsOpenHelper(context);
				mExecutor = Executors.newSingleThreadExecutor();
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	public synchronized void Stop()
	{
		Debug.EnterFunction();
		try
		{
			if (mExecutor != null)
			{
				// Captured because the fields are cleared below, before the queued close runs.
				final DbsOpenHelper helper = mDbsOpenHelper;
				mExecutor.execute(new Runnable() {
					public void run()
					{
						helper.close();
					}
				});
				// Tasks already queued, including earlier Adds, still run before the close;
				// shutdown only rejects new ones.
				mExecutor.shutdown();
				mExecutor = null;
				mDbsOpenHelper = null;
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	public synchronized void Add(final EventType type, final String info)
	{
		if (mExecutor == null)
			return;
		// A local copy, so the task keeps this helper even if Stop clears the field.
		final DbsOpenHelper helper = mDbsOpenHelper;
		// Taken on the caller's thread, so the stored time is when Add was called, not when the
		// worker ran.
		final long when = System.currentTimeMillis();
		mExecutor.execute(new Runnable() {
			public void run()
			{
				try
				{
					SQLiteDatabase db = helper.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put(DbsOpenHelper.C_DATE, when);
					values.put(DbsOpenHelper.C_TYPE, type.name());
					values.put(DbsOpenHelper.C_INFO, info);
					long id = db.insert(DbsOpenHelper.TABLE_EVENTS, null, values);
					// Deletes every row older than the newest 1000: with new id 1500, rows 1 to
					// 500 go and 501 to 1500 stay. If insert fails it returns -1, and no row
					// matches.
					db.delete(DbsOpenHelper.TABLE_EVENTS, DbsOpenHelper.C_ID + "<=?", new String[] { Long.toString(id - MAX_ROWS) });
				}
				catch (Throwable t)
				{
					Log.e("MobileVoip", "EventDbs.Add", t);
				}
			}
		});
	}

	/** The last max events, oldest first; null when not started */
	public ArrayList<Event> GetEvents(final int max)
	{
		final DbsOpenHelper helper;
		ExecutorService executor;
		synchronized (this)
		{
			helper = mDbsOpenHelper;
			executor = mExecutor;
		}
		// Not started, or already stopped.
		if (executor == null)
			return null;
		try
		{
			// runs after the events that were added before
			return executor.submit(new Callable<ArrayList<Event>>() {
				public ArrayList<Event> call()
				{
					ArrayList<Event> events = new ArrayList<Event>();
					Cursor cursor = helper.getReadableDatabase().query(DbsOpenHelper.TABLE_EVENTS,
							new String[] { DbsOpenHelper.C_DATE, DbsOpenHelper.C_TYPE, DbsOpenHelper.C_INFO },
							null, null, null, null, DbsOpenHelper.C_ID + " DESC", Integer.toString(max));
					try
					{
						while (cursor.moveToNext())
						{
							Event event = new Event();
							event.When = new Date(cursor.getLong(0));
							// The type is stored by name; valueOf throws on an unknown name, and
							// GetEvents then returns null.
							event.Type = EventType.valueOf(cursor.getString(1));
							event.Info = cursor.getString(2);
							events.add(0, event);
						}
					}
					finally
					{
						cursor.close();
					}
					return events;
				}
			}).get();
		}
		catch (Throwable t)
		{
			Log.e("MobileVoip", "EventDbs.GetEvents", t);
			// Also reached when Stop shuts the executor down between the snapshot above and
			// submit, because submit is then rejected.
			return null;
		}
	}

	private static class DbsOpenHelper extends SQLiteOpenHelper
	{

		private static final String DATABASE_NAME = "EventData";
		private static final int DATABASE_VERSION = 1;
		private static final String TABLE_EVENTS = "events";
		private static final String C_ID = "_id";
		private static final String C_DATE = "date";
		private static final String C_TYPE = "type";
		private static final String C_INFO = "info";

		public DbsOpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("create table " + TABLE_EVENTS + " (" + C_ID + " integer primary key autoincrement, "
					+ C_DATE + " integer not null, " + C_TYPE + " text not null, " + C_INFO + " text);");
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// An upgrade discards all stored events.
			db.execSQL("drop table if exists " + TABLE_EVENTS);
			onCreate(db);
		}
	}
}
