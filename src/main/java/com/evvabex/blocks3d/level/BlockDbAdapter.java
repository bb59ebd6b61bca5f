/*
 * Stores string key/value pairs in one SQLite table, through a helper that runs the create
 * statement when the database is first made and again on a version change. open must run before
 * any other call, because it sets the shared database handle that every query, insert, update and
 * delete uses; close releases it through the helper. addValue is the write path: it looks the key
 * up, inserts when no row matches and updates otherwise. getValue reads the value of the first
 * matching row, and the int and long readers parse that text.
 */
package com.evvabex.blocks3d.level;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BlockDbAdapter {
	
	public static final String KEY_TITLE = "key";
	public static final String KEY_BODY = "value";
	private static final String DATABASE_TABLE = "keyvalues";
	private static final int DATABASE_VERSION = 2;
	
	private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "blocksthreed";

    /**
     * Database creation sql statement
     */

    private static final String DATABASE_CREATE =
        "create table  if not exists " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
        + KEY_TITLE + " text not null, " + KEY_BODY
        + " text not null);";

	private final Context mCtx;
	
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Because the statement says "if not exists", an upgrade leaves an existing table and
            // its rows as they were.
            onCreate(db);
        }
    }
    
    public BlockDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }
    
    /**
     * Open the key/value database, creating the table if it does not exist yet.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException
     *             if the database could be neither opened or created
     */
    public BlockDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        // Running the create statement after opening makes sure the table exists even when the
        // helper did not call onCreate; it has no effect once the table is there.
        mDb.execSQL(DATABASE_CREATE);
        
        return this;
    }
    
    public void close() {
        mDbHelper.close();
    }
    
    public long createKeyValue(String key, String value) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TITLE, key);
        initialValues.put(KEY_BODY, value);

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean deleteKey(String key) {

        // Removes every row with this key; true only if at least one row was deleted.
        return mDb.delete(DATABASE_TABLE, KEY_TITLE + "=?", new String[] {key}) > 0;
    }

    public Cursor fetchAllKeys() {

        return mDb.query(DATABASE_TABLE, new String[] {KEY_TITLE, KEY_BODY}, null, null, null, null, null);
    }

    public Cursor fetchKeyCursor(String key) throws SQLException {

        // A distinct query on the key; the cursor is moved to the first row so callers can read it
        // at once, and an empty result leaves it after the last row, which addValue and getValue
        // test for.
        Cursor mCursor =

        mDb.query(true, DATABASE_TABLE, new String[] {KEY_TITLE,
                    KEY_BODY}, KEY_TITLE
                + "=?", new String[] {key}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    public synchronized boolean updateKey(String title, String body) {
        ContentValues args = new ContentValues();
        args.put(KEY_TITLE, title);
        args.put(KEY_BODY, body);
        // The key is both the match and a written column, so only the value changes; true if any
        // row matched.
        return mDb.update(DATABASE_TABLE, args, KEY_TITLE + "=?",
                new String[] {title}) > 0;
    }
    
    public synchronized void addValue(String key, String value) {
    	boolean tocont = true;
    	// A successful insert or update clears tocont and ends the loop; an exception leads to a
    	// one-second sleep and another try, up to three attempts, after which the method returns
    	// without writing.
    	for (int i = 0; i < 3 && tocont; ++i) {
			try {
				Cursor cursor = fetchKeyCursor(key);
				boolean need2create = false;
				if (cursor == null || cursor.isAfterLast()) {
					need2create = true;
				}
				if (cursor != null) {
					cursor.close();
				}
				if (need2create) {
					createKeyValue(key, value);
				} else {
					updateKey(key, value);
				}
				tocont = false;
			} catch (Exception e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
			}
		}
    }
    
    public synchronized String getValue(String key) {
    	Cursor cursor = fetchKeyCursor(key);
		String rez = null;
		if (cursor == null) {
			return null;
		}
		if (cursor.isAfterLast() == false) {
			// Column 1 is the value, because the projection lists key then value.
			rez = cursor.getString(1);			
		}
		cursor.close();
		return rez;
    }
    
    public synchronized int getIntValue(String key) {
    	String val = getValue(key);
    	// For example "42" gives 42, while absent, empty or "null" give 0; other non-numeric text
    	// makes Integer.parseInt throw NumberFormatException.
    	return val == null || "".equals(val) || "null".equals(val) ? 0 : Integer.parseInt(val);
    }
    
    public synchronized long getLongValue(String key) {
    	String val = getValue(key);
    	// Absent, empty or "null" give 0, as in getIntValue.
    	return val == null || "".equals(val) || "null".equals(val) ? 0 : Long.parseLong(val);
    }
}
