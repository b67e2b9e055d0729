/*
 * Keeps sent and received SMS records in a local SQLite table and runs each insert, update, query
 * or delete on a newly started thread. Each public method wraps its arguments in a Runnable, which
 * opens its own database helper through DbsActions, performs one operation, reports to an
 * ISmsStorage callback with the caller's reference object, and then closes the helper. Callbacks
 * run on that worker thread, and separate requests run concurrently with no ordering between them.
 * DbsOpenHelper owns the schema and the move from the version 3 table, while Sms and its enums map
 * records to and from rows through integer ids.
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
import java.util.HashSet;

public class SmsStorage {

  // --- general interface ---
  
  public SmsStorage(Context context, ISmsStorage smsStorageItf) {
    mContext = context;
    mSmsStorageItf = smsStorageItf;
  }
  
  /**
   * Returns at once; the new row id arrives later through ISmsStorageInsertSmsResult on the worker
   * thread, or false with -1 when the insert or the open fails.
   */
  public void insertSms(Object reference, Sms sms) {
    InsertSms insertSms = new InsertSms(mContext, reference, mSmsStorageItf, sms);
    Thread cThread = new Thread(insertSms);
    cThread.start();
  }
  
  /**
   * Only the columns named in fields are written, to the row whose id is sms.mId; an sms still
   * carrying UNKNOWN_ID is answered with false and no database work.
   */
  public void updateSms(Object reference, Sms sms, UpdateFields[] fields) {
    UpdateSms updateSms = new UpdateSms(mContext, reference, mSmsStorageItf, sms, fields);
    Thread cThread = new Thread(updateSms);
    cThread.start();    
  }

  /**
   * The reply holds every row stored for this number and comes through
   * ISmsStorageFetchBnrSmsResult.
   */
  public void getSmsHistory(Object reference, PhoneAddress bnr) {
    GetSmsHistory getSmsHistory = new GetSmsHistory(mContext, reference, mSmsStorageItf, bnr.GetNumber());
    Thread cThread = new Thread(getSmsHistory);
    cThread.start();
  }
  
  /**
   * The overview reply comes through ISmsStorageFetchSmsResult and holds only the newest message
   * for each number.
   */
  public void getSmsHistory(Object reference) {
    // Pass null to get the overview
    GetSmsHistory getSmsHistory = new GetSmsHistory(mContext, reference, mSmsStorageItf, null);
    Thread cThread = new Thread(getSmsHistory);
    cThread.start();    
  }
  
  /**
   * Unlike the other requests, the reply goes to the smsStorageItf given here, not the one from
   * the constructor, and it uses ISmsStorageFetchSmsResult just as the overview does.
   */
  public void getAllSmsMessages(Object reference, ISmsStorage smsStorageItf) {
	  GetAllSmsMessages getSmsHistory = new GetAllSmsMessages(mContext, reference, smsStorageItf);
	  Thread cThread = new Thread(getSmsHistory);
	  cThread.start();
  }

  /**
   * Removes every row for this number; the count of deleted rows is reported, or 0 if the open
   * fails or the delete throws.
   */
  public void deleteSms(Object reference, PhoneAddress bnr) {
	  DeleteSms deleteSms = new DeleteSms(mContext, reference, mSmsStorageItf, bnr.GetNumber());
	  Thread cThread = new Thread(deleteSms);
	  cThread.start();
  }
  
  /**
   * Removes the row with this primary key, so the reported count is 1 when it existed and 0
   * otherwise.
   */
  public void deleteSms(Object reference, long id) {
	  DeleteSms deleteSms = new DeleteSms(mContext, reference, mSmsStorageItf, id);
	  Thread cThread = new Thread(deleteSms);
	  cThread.start();
  }

  // general fields
   
  private Context mContext;
  /**
   * This listener serves every request except getAllSmsMessages, and each worker receives it with
   * the context when it is built.
   */
  private ISmsStorage mSmsStorageItf;
 
  // inner class DeleteSms
  
  private class DeleteSms implements Runnable {
	  
	  public DeleteSms(Context context, Object reference, ISmsStorage smsStorageItf,
			  String bnr) {
		  mContext = context;
		  mReference = reference;
		  mSmsStorageItf = smsStorageItf;
		  mBnr = bnr;
		  mId = null;
	  }
	  
	  public DeleteSms(Context context, Object reference, ISmsStorage smsStorageItf,
			  Long id) {
		  mContext = context;
		  mReference = reference;
		  mSmsStorageItf = smsStorageItf;
		  mBnr = null;
		  mId = id;
	  }

	/**
	 * Deletes by number when mBnr was given and otherwise by id; mId is null only in the number
	 * case, so it is unboxed only when an id was given.
	 */
	public void run() {
		  DbsActions dbsActions = new DbsActions(mContext);
		  if (dbsActions.Open()) {
			  int deleted = 0;
			  if (mBnr != null) {
				  deleted = dbsActions.deleteSms(mBnr);
			  }
			  else {
				  deleted = dbsActions.deleteSms(mId.longValue());
			  }
			  mSmsStorageItf.ISmsStorageDeleteSmsResult(mReference, deleted);
			  dbsActions.Close();
		  }
		  else {
			  // A database that cannot be opened is reported as zero deletions, the same as a
			  // match on nothing.
			  mSmsStorageItf.ISmsStorageDeleteSmsResult(mReference, 0);
		  }		  
	  }
	  
	  private Context mContext;
	  Object mReference;
	  ISmsStorage mSmsStorageItf;
	  String mBnr;
	  Long mId;
  }

  // inner class GetSmsHistory

  private class GetSmsHistory implements Runnable {

    public GetSmsHistory(Context context, Object reference,
        ISmsStorage smsStorageItf, String bnr) {
      mContext = context;
      mReference = reference;
      mSmsStorageItf = smsStorageItf;
      mBnr = bnr;
    }

    /**
     * mBnr chooses both the query and the callback: null gives the per-number overview through
     * ISmsStorageFetchSmsResult, and a number gives that conversation through
     * ISmsStorageFetchBnrSmsResult.
     */
    public void run() {
      DbsActions dbsActions = new DbsActions(mContext);
      if (dbsActions.Open()) {
        if (mBnr == null) {
          // get overview of sms's
          ArrayList<Sms> smsArrayList = dbsActions.getSmsOverview();
          mSmsStorageItf.ISmsStorageFetchSmsResult(mReference, smsArrayList);
        }
        else {
          // get sms's send to and received from the specified destination
          ArrayList<Sms> smsArrayList = dbsActions.getSms(mBnr);
          mSmsStorageItf.ISmsStorageFetchBnrSmsResult(mReference, smsArrayList);
        }
        dbsActions.Close();
      } else {
        // When the open fails, the callback is still chosen by mBnr but receives null instead of a
        // list, so listeners must handle null as well as an empty list.
        if (mBnr == null) {
          mSmsStorageItf.ISmsStorageFetchSmsResult(mReference, null);
        }
        else {
          mSmsStorageItf.ISmsStorageFetchBnrSmsResult(mReference, null);          
        }
      }
    }

    private Context mContext;
    Object mReference;
    ISmsStorage mSmsStorageItf;
    String mBnr;
  }
 
  // inner class GetAllSmsMessages

  private class GetAllSmsMessages implements Runnable {

    public GetAllSmsMessages(Context context, Object reference,
        ISmsStorage smsStorageItf) {
      mContext = context;
      mReference = reference;
      mSmsStorageItf = smsStorageItf;
    }

    /**
     * The reply goes to the listener passed to getAllSmsMessages, with null when the database
     * cannot be opened.
     */
    public void run() {
      DbsActions dbsActions = new DbsActions(mContext);
      if (dbsActions.Open()) {
        // get all sms's, newest first
        ArrayList<Sms> smsArrayList = dbsActions.getAllSmsMessages();
        mSmsStorageItf.ISmsStorageFetchSmsResult(mReference, smsArrayList);
        dbsActions.Close();
      } else {
        mSmsStorageItf.ISmsStorageFetchSmsResult(mReference, null);
      }
    }

    private Context mContext;
    Object mReference;
    ISmsStorage mSmsStorageItf;
  }
  
  // inner class InsertSms
  
  private class InsertSms implements Runnable {

    public InsertSms(Context context, Object reference,
        ISmsStorage smsStorageItf, Sms sms) {
      mContext = context;
      mReference = reference;
      mSmsStorageItf = smsStorageItf;
      mSms = sms;
    }

    /**
     * Everything, including the callbacks, runs inside this try; a Throwable is only logged, and
     * if it is thrown before a callback the caller gets no reply.
     */
    public void run() {
      try {
        DbsActions dbsActions = new DbsActions(mContext);
        if (dbsActions.Open()) {
          long id = dbsActions.insertSms(mSms);
          // SQLiteDatabase.insert returns -1 on failure, so any other id counts as success; for
          // example, id 12 is reported as (true, 12).
          mSmsStorageItf.ISmsStorageInsertSmsResult(mReference, (id != -1), id);
          dbsActions.Close();
        } else {
          mSmsStorageItf.ISmsStorageInsertSmsResult(mReference, false, -1);
        }
      }
      catch(Throwable t) {
        Log.e("mobilevoip", "insertsms", t);
      }
    }

    private Context mContext;
    Object mReference;
    ISmsStorage mSmsStorageItf;
    Sms mSms;
  }

  // inner class UpdateSms
  
  private class UpdateSms implements Runnable {

    public UpdateSms(Context context, Object reference,
        ISmsStorage smsStorageItf, Sms sms, UpdateFields[] fields) {
      mContext = context;
      mReference = reference;
      mSmsStorageItf = smsStorageItf;
      mSms = sms;
      mFields = fields;
    }

    public void run() {
      // A negative id, such as UNKNOWN_ID from the constructor without an id, means the row was
      // never stored, so no database work is attempted.
      if (mSms.mId < 0) {
        mSmsStorageItf.ISmsStorageUpdateSmsResult(mReference, false);
      } else {
        DbsActions dbsActions = new DbsActions(mContext);
        if (dbsActions.Open()) {
          try {
            boolean result = dbsActions.updateSms(mSms, mFields);
            mSmsStorageItf.ISmsStorageUpdateSmsResult(mReference, result);
            dbsActions.Close();
          }
          catch(Throwable t) {
            Log.e("mobilevoip", "updatesms", t);
            dbsActions.Close();
            mSmsStorageItf.ISmsStorageUpdateSmsResult(mReference, false);
          }
        } else {
          mSmsStorageItf.ISmsStorageUpdateSmsResult(mReference, false);
        }
      }
    }

    private Context mContext;
    Object mReference;
    ISmsStorage mSmsStorageItf;
    Sms mSms;
    UpdateFields[] mFields;
  }
  
  // inner class DbsActions
  
  private class DbsActions {

    /**
     * Each DbsActions serves one request: Open, one or more queries, then Close, and it holds no
     * database before Open succeeds.
     */
    public DbsActions(Context context) {
      mContext = context;
    }

    public boolean Open() {
      boolean success = false;

      try {
        // getWritableDatabase creates the file or runs onCreate or onUpgrade when needed, so
        // schema errors surface here as a false result.
        mDbsOpenHelper = new DbsOpenHelper(mContext);
        mDatabase = mDbsOpenHelper.getWritableDatabase();
        success = true;
      } catch (Throwable t) {
        System.out.print(t.toString());
      }
      return success;
    }

    public void Close() {
      // Closing the helper also closes the database it returned; callers call this only after Open
      // returned true, since mDbsOpenHelper may be null otherwise.
      mDbsOpenHelper.close();
    }

    /**
     * mId is not written, because the autoincrement _id column assigns it and the returned row id
     * reports it; the date is stored as epoch milliseconds.
     */
    public long insertSms(Sms sms) {
      ContentValues values = new ContentValues();
      values.put(DbsOpenHelper.TABLE_SMS_C_BNR, sms.mBnr.GetNumber());
      values.put(DbsOpenHelper.TABLE_SMS_C_DATE, sms.mDate.getTime());
      values.put(DbsOpenHelper.TABLE_SMS_C_SMS, sms.mSms);
      values.put(DbsOpenHelper.TABLE_SMS_C_RESULT, sms.mResult.getId());
      values.put(DbsOpenHelper.TABLE_SMS_C_DIRECTION, sms.mDirection.getId());

      return mDatabase.insert(DbsOpenHelper.TABLE_SMS, null, values);
    }

    public boolean updateSms(Sms sms, UpdateFields[] fields) {
      ContentValues values = new ContentValues();
      
      // Each field adds one column, and a repeated field overwrites the same key, so [date, date]
      // writes the date once.
      for (UpdateFields field : fields) {
        switch (field) {
          case bnr:
            values.put(DbsOpenHelper.TABLE_SMS_C_BNR, sms.mBnr.GetNumber());
            break;

          case date:
            values.put(DbsOpenHelper.TABLE_SMS_C_DATE, sms.mDate.getTime());
            break;

          case message:
            values.put(DbsOpenHelper.TABLE_SMS_C_SMS, sms.mSms);
            break;

          case result:
            values.put(DbsOpenHelper.TABLE_SMS_C_RESULT, sms.mResult.getId());
            break;
            
          case direction:
              values.put(DbsOpenHelper.TABLE_SMS_C_DIRECTION, sms.mDirection.getId());
              break;
        }
      }      
      // Succeeds only when exactly one row matched; an id that no longer exists updates 0 rows and
      // yields false.
      return (mDatabase.update(DbsOpenHelper.TABLE_SMS, values,
          DbsOpenHelper.TABLE_SMS_C_ID + "=" + sms.mId, null) == 1);      
    }
    
    /**
     * Any exception is logged and reported as 0 rows deleted.
     */
    public int deleteSms(long id) {
      int deleted = 0;
      
      try {
        deleted = mDatabase.delete(DbsOpenHelper.TABLE_SMS, DbsOpenHelper.TABLE_SMS_C_ID + "=" + id, null);
      }
      catch(Throwable t) {
        Log.e("MobileVoip", "", t);
      }
      
      return deleted;
    }

    public int deleteSms(String bnr) {
      int deleted = 0;
      
      try {
        // The number is bound as a parameter, so it is matched exactly as text.
        deleted = mDatabase.delete(DbsOpenHelper.TABLE_SMS, DbsOpenHelper.TABLE_SMS_C_BNR + "=?", new String[] {bnr});
      }
      catch(Throwable t) {
        Log.e("MobileVoip", "", t);
      }
      
      return deleted;
    }
    
    public ArrayList<Sms> getSms(String bnr) {
      Cursor cursor = null;
      ArrayList<Sms> arraySms;
      try {
        // There is no ORDER BY here, so messages come back in the order SQLite returns them,
        // unlike the two date-sorted queries below.
        cursor = mDatabase.query(true, DbsOpenHelper.TABLE_SMS, new String[] {
            DbsOpenHelper.TABLE_SMS_C_ID, DbsOpenHelper.TABLE_SMS_C_BNR, DbsOpenHelper.TABLE_SMS_C_DATE,
            DbsOpenHelper.TABLE_SMS_C_SMS, DbsOpenHelper.TABLE_SMS_C_RESULT,DbsOpenHelper.TABLE_SMS_C_DIRECTION},
            DbsOpenHelper.TABLE_SMS_C_BNR + " = ?", new String[] {bnr}, null, null, null, null);
        // An empty list, not null, means the number has no stored messages.
        arraySms = new ArrayList<Sms>();
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            int idColumnIndex = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_ID);
            int idBnr = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_BNR);
            int idDate = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_DATE);
            int idSms = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_SMS);
            int idResult = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_RESULT);
            int idDirection = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_DIRECTION);

            do {
              // Column indexes are looked up once before the loop, and Result.parse and
              // Direction.parse turn the stored ints back into enums.
              Sms sms = new Sms(cursor.getInt(idColumnIndex), new PhoneAddress(cursor.getString(idBnr)), new Date(cursor.getLong(idDate)),
                  cursor.getString(idSms), Sms.Result.parse(cursor.getInt(idResult)), Sms.Direction.parse(cursor.getInt(idDirection)));
              arraySms.add(sms);
            } while (cursor.moveToNext());
            cursor.close();
          }
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      return arraySms;
    }

    public ArrayList<Sms> getSmsOverview() {
      Cursor cursor = null;
      ArrayList<Sms> arraySms;
      try {
        // Sorting newest first makes the first row seen for each number its latest message.
        cursor = mDatabase.query(true, DbsOpenHelper.TABLE_SMS, new String[] {
            DbsOpenHelper.TABLE_SMS_C_ID, DbsOpenHelper.TABLE_SMS_C_BNR, DbsOpenHelper.TABLE_SMS_C_DATE,
            DbsOpenHelper.TABLE_SMS_C_SMS, DbsOpenHelper.TABLE_SMS_C_RESULT, DbsOpenHelper.TABLE_SMS_C_DIRECTION},
            null, null, null, null, DbsOpenHelper.TABLE_SMS_C_DATE + " desc", null);

        HashSet<String> uniqueBrSet = new HashSet<String>();

        arraySms = new ArrayList<Sms>();
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            int idColumnIndex = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_ID);
            int idBnr = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_BNR);
            int idDate = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_DATE);
            int idSms = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_SMS);
            int idResult = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_RESULT);
            int idDirection = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_DIRECTION);

            do {
              String bNr = cursor.getString(idBnr);
              // Keeps the first, newest row for each number and skips older ones; for example,
              // rows A at 10, B at 8 and A at 5 give [A at 10, B at 8].
              if (!uniqueBrSet.contains(bNr)) {
                Sms sms = new Sms(cursor.getInt(idColumnIndex), new PhoneAddress(bNr), new Date(
                    cursor.getLong(idDate)), cursor.getString(idSms), Sms.Result
                    .parse(cursor.getInt(idResult)),
                    Sms.Direction.parse(cursor.getInt(idDirection)));
                arraySms.add(sms);
                uniqueBrSet.add(bNr);
              }
            } while (cursor.moveToNext());
            cursor.close();
          }
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      return arraySms;
    }
    
    
    public ArrayList<Sms> getAllSmsMessages() {
      Cursor cursor = null;
      ArrayList<Sms> arraySms;
      try {
        // This is the same query as the overview but with no filtering by number, so every row is
        // returned newest first.
        cursor = mDatabase.query(true, DbsOpenHelper.TABLE_SMS, new String[] {
            DbsOpenHelper.TABLE_SMS_C_ID, DbsOpenHelper.TABLE_SMS_C_BNR, DbsOpenHelper.TABLE_SMS_C_DATE,
            DbsOpenHelper.TABLE_SMS_C_SMS, DbsOpenHelper.TABLE_SMS_C_RESULT, DbsOpenHelper.TABLE_SMS_C_DIRECTION},
            null, null, null, null, DbsOpenHelper.TABLE_SMS_C_DATE + " desc", null);

        arraySms = new ArrayList<Sms>();
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            int idColumnIndex = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_ID);
            int idBnr = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_BNR);
            int idDate = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_DATE);
            int idSms = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_SMS);
            int idResult = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_RESULT);
            int idDirection = cursor.getColumnIndex(DbsOpenHelper.TABLE_SMS_C_DIRECTION);

            do {

               Sms sms = new Sms(cursor.getInt(idColumnIndex), new PhoneAddress(cursor.getString(idBnr)), new Date(cursor.getLong(idDate)), cursor.getString(idSms), Sms.Result.parse(cursor.getInt(idResult)), Sms.Direction.parse(cursor.getInt(idDirection)));
               arraySms.add(sms);
            } while (cursor.moveToNext());
            cursor.close();
          }
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      return arraySms;
    }
    
    private DbsOpenHelper mDbsOpenHelper;
    private SQLiteDatabase mDatabase;
    private Context mContext;
  }
  
  // inner class DbsOpenHelper
  
  private class DbsOpenHelper extends SQLiteOpenHelper {
  
    public DbsOpenHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
  
    /**
     * SQLiteOpenHelper calls this only when the database has no schema yet, and it creates the
     * version 4 table directly.
     */
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(DATABASE_CREATE);
    }
  
    /**
     * Only the step from 3 to 4 keeps data; any other version pair drops both tables and starts
     * empty.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      if ((oldVersion == 3) && (newVersion == 4)) {
        try {
          // The order matters: create sms4, copy the old rows into it, then drop the old table.
          // Copied rows get new _id values and direction 1, which Direction.parse reads as
          // outgoing.
          db.execSQL(DATABASE_CREATE);
          db.execSQL(DATABASE_UPGRADE);
          db.execSQL(DATABASE_DROP_3);
        } catch (Throwable t) {
          Log.e("mobilevoip", "dbsupgrade", t);
          // just create empty sms table
          db.execSQL(DATABASE_DROP_3);
          // sms4 is dropped as well, since the failure may have come after it was created or
          // partly filled, so the create below starts from nothing.
          db.execSQL(DATABASE_DROP_4);          
          db.execSQL(DATABASE_CREATE);
        }
      }
      else {
        db.execSQL(DATABASE_DROP_3);
        db.execSQL(DATABASE_DROP_4);
        onCreate(db);        
      }
    }
  
    // table of database version 3, only read when upgrading
    private static final String TABLE_SMS_3 = "sms";
    private static final String TABLE_SMS_4 = "sms4";
    // table in current use
    private static final String TABLE_SMS = TABLE_SMS_4;
    /**
     * _id is the primary key that updateSms and deleteSms(long) match on.
     */
    private static final String TABLE_SMS_C_ID = "_id";
    private static final String TABLE_SMS_C_BNR = "bnr";
    private static final String TABLE_SMS_C_DATE = "date";
    private static final String TABLE_SMS_C_SMS = "sms";
    private static final String TABLE_SMS_C_RESULT = "result";
    private static final String TABLE_SMS_C_DIRECTION = "direction";
    
    
    private static final String DATABASE_NAME = "SmsData";
    private static final String DATABASE_DROP_3 = "DROP TABLE IF EXISTS " + TABLE_SMS_3;
    private static final String DATABASE_DROP_4 = "DROP TABLE IF EXISTS " + TABLE_SMS_4;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which keeps data only when going from 3
     * to 4.
     */
    private static final int DATABASE_VERSION = 4;
    
    private static final String DATABASE_CREATE = "create table " + TABLE_SMS_4 + " (" + TABLE_SMS_C_ID + " integer primary key autoincrement, "
            + TABLE_SMS_C_BNR + " text not null, " + TABLE_SMS_C_DATE + " long not null, "
            + TABLE_SMS_C_SMS + " text not null, " + TABLE_SMS_C_RESULT + " integer not null, "
            + TABLE_SMS_C_DIRECTION + " integer not null);";
    
    /**
     * Copies every column except _id from the version 3 table and fills direction with the
     * constant 1.
     */
    private static final String DATABASE_UPGRADE = "insert into " + TABLE_SMS_4 + " (" 
      + TABLE_SMS_C_BNR + ", " + TABLE_SMS_C_DATE + ", " + TABLE_SMS_C_SMS + ", " + TABLE_SMS_C_RESULT
      + ", " + TABLE_SMS_C_DIRECTION + ") select " + TABLE_SMS_C_BNR + ", " + TABLE_SMS_C_DATE + ", " + TABLE_SMS_C_SMS + ", " + TABLE_SMS_C_RESULT
      + ", 1 from " + TABLE_SMS_3;
  }

  public static class Sms {
    
    /**
     * The result column stores these int ids, not the ordinal or name, so existing constants must
     * keep their numbers.
     */
    public enum Result {
    	sendRequestSuccess(0),
    	sendRequestFailed(1),
    	sendResponseSuccess(2),
    	sendResponseFailed(3),
    	unknown(4),
    	receiveSuccess(5);
      
      private final int id;

      Result(int id) {
        this.id = id;
      }

      public int getId() {
        return id;
      }

      /**
       * Any id outside 0 to 5 maps to unknown; for example, parse(9) gives unknown, the same as
       * parse(4).
       */
      public static Result parse(int id) {
        Result result;
        switch (id) {
          case 0:
            result = sendRequestSuccess;
            break;

          case 1:
        	result = sendRequestFailed;
            break;

          case 2:
              result = sendResponseSuccess;
              break;
              
          case 3:
              result = sendResponseFailed;
              break;

          case 4:
            result = unknown;
            break;
            
          case 5:
              result = receiveSuccess;
              break;

          default:
            result = unknown;
            break;
        }
        return result;
      }
      
    };
   
      public enum Direction {incomming(0), outgoing(1);
      
        private final int id;
        
        Direction(int id) {
          this.id = id;
        }
          
        public int getId() {
          return id;
        }
        
        /**
         * Anything other than 0 reads as outgoing; for example, parse(7) gives outgoing.
         */
        public static Direction parse(int id) {
          Direction direction;
          switch (id) {
            case 0:
              direction = Direction.incomming;
              break;
          
            case 1:
              direction = Direction.outgoing;
              break;
          
            default:
              direction = Direction.outgoing;
              break;
          }
          return direction;
        }        
      };
    
      /**
       * Marks an Sms that is not yet stored, and UpdateSms refuses any negative id.
       */
      public static final int UNKNOWN_ID = -1;
    
      /**
       * Used for new messages, whose id stays UNKNOWN_ID until inserted; a null bnr becomes
       * PhoneAddress.Null, so mBnr is non-null after construction.
       */
      public Sms(PhoneAddress bnr, Date date, String sms, Result result, Direction direction) {
        mId = UNKNOWN_ID;
        mDate = date;
        mSms = sms;
        mResult = result;
        mDirection = direction;
        if (bnr != null) {
          mBnr = bnr;
        }
        else {
          mBnr = PhoneAddress.Null;
        }
      }

      /**
       * Used when reading rows back with their stored _id, and a null bnr is replaced exactly as
       * in the other constructor.
       */
      public Sms(int id, PhoneAddress bnr, Date date, String sms, Result result, Direction direction) {
      mId = id;
      if (bnr != null) {
        mBnr = bnr;
      }
      else {
        mBnr = PhoneAddress.Null;
      }
      mDate = date;
      mSms = sms;
      mResult = result;
      mDirection = direction;
    }
  
      /**
       * updateSms finds the row by mId, so it must hold the id reported after the insert.
       */
      public int mId;
      public PhoneAddress mBnr;
      public Date mDate;
      public String mSms;
      public Result mResult;
      public Direction mDirection;  
    }
  
  /**
   * Selects which Sms fields updateSms writes; message maps to the sms column.
   */
  public enum UpdateFields {bnr, date, message, result, direction};
}
