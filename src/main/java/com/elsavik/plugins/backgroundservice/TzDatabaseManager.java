/*
 * Keeps outgoing heartbeat messages in a single SQLite table with an id, a timestamp, the message
 * text and an ack flag. insertData adds a row, stalledRecords returns the rows whose ack is 0, and
 * delete removes rows by timestamp. The table is created when the database file is first opened
 * and dropped and rebuilt when its version changes.
 */
package com.elsavik.plugins.backgroundservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The reader of acks deletes and closes while the heartbeat inserts and queries, so each of these
 * runs whole before another starts.
 */
public class TzDatabaseManager extends SQLiteOpenHelper {

    /**
     * message_id is the primary key, so each id can be stored only once.
     */
    public static final String TABLE_NAME = "heartbeat";
    private static final String DATABASE_NAME = "FitcarMonitoring.db";
    private static final int DATABASE_VERSION = 1;
    public static final String COLUMN_1 = "message_id";
    public static final String COLUMN_2 = "timestamp";
    public static final String COLUMN_3 = "message";
    public static final String COLUMN_4 = "ack";
    /**
     * Filled in the constructor and used only for logging.
     */
    public String DB_PATH = "";
    SQLiteDatabase db;
    Context dbContext;

    public TzDatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.dbContext = context;
        Log.d("ContentValues", "constructor executed");
        Log.d("ContentValues", "Database created");
        DB_PATH = dbContext.getDatabasePath(DATABASE_NAME).getPath();
        Log.d("ContentValues", "Database Path is : " + DB_PATH);
    }

    /**
     * Run by SQLiteOpenHelper only when the database file does not exist yet.
     */
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table if not exists " + TABLE_NAME +
                " (" + COLUMN_1 + " TEXT NOT NULL PRIMARY KEY, " + COLUMN_2 + " TEXT, " + COLUMN_3 + " TEXT, " + COLUMN_4 + " INTEGER)");
        Log.d("ContentValues", "table created");
    }

    /**
     * Every stored row is lost when DATABASE_VERSION is raised.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        Log.d("ContentValues", "table dropped");
        onCreate(db);
    }

    /**
     * The id and time are stored as decimal text, so 1234 is stored as "1234"; returns false when
     * the insert fails.
     */
    public synchronized boolean insertData(long id, long time, String message, int ack) {
        Log.d("ContentValues", "Database Path is : " + DB_PATH);
        Log.d("DATABASE", " storing in database : ");

        Log.d("ContentValues", "getting values");
        Log.d("ContentValues", String.valueOf(id));
        String msgid = String.valueOf(id);
        Log.d("ContentValues", String.valueOf(time));
        String timestamp = String.valueOf(time);
        Log.d("ContentValues", message);
        Log.d("ContentValues", String.valueOf(ack));
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        Log.d("ContentValues", "inserting values");
        try {
            cv.put(COLUMN_1, msgid);
            cv.put(COLUMN_2, timestamp);
            cv.put(COLUMN_3, message);
            cv.put(COLUMN_4, ack);

        } catch (Exception e) {
            this.close();
            Log.d("ContentValues", "error in insering values in db");
        }

        // insert returns -1 on failure, which includes a message_id that is already stored.
        long result = db.insert(TABLE_NAME, null, cv);
        if (result == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns null if the query fails. The rows are read before it returns, so the cursor stays
     * readable when the database is closed meanwhile. The caller owns the cursor and must close it.
     */
    public synchronized Cursor stalledRecords() {

        Cursor res = null;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // SQLite column names ignore case, so ACK matches the ack column.
            res = db.rawQuery("select * from " + TABLE_NAME + " where ACK=0", null);
            res.getCount();

        } catch (Exception e) {
            Log.e("ContentValues", "error in cursor");
        }
        return res;
    }

    /**
     * Matches the timestamp column, not message_id, by comparing text with the stored decimal
     * string; it removes every row with that timestamp and returns how many were deleted, or 0 if
     * none.
     */
    public synchronized int delete(String delid) {
        Log.d("DATABASE", " delete initiated ");
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("DATABASE", " delete initiated step 1");
        return db.delete(TABLE_NAME, "TIMESTAMP = ?", new String[]{delid});
    }

    /**
     * Closes the open database; a later call to any method reopens it through getWritableDatabase.
     * Always returns true.
     */
    public synchronized boolean CloseDB() {
        this.close();
        return true;

    }
}
