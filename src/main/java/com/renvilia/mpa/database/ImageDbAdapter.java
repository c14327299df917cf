/*
 * Wraps the SQLite "signature" table through SQLiteOpenHelper. open builds a helper and keeps its
 * writable database in mDb, which insert, deleteRecord and fetchAllRecords all use; close releases
 * it. These methods need open to have run first, since mDb is null until then.
 */
package com.renvilia.mpa.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renvilia.mpa.app.MainActivity;

/**
 * Keeps the signature image of each transaction: one row per insert, holding the transaction id
 * and the encoded image. Demo and sign-in mode share this database. Call open before use.
 */
public class ImageDbAdapter {
	
	private static final String DATABASE_NAME = "ImageDb";
	private static final String DATABASE_TABLE = "signature";
	/**
	 * Raising this number makes onUpgrade drop the table, losing every stored image.
	 */
	private static final int DATABASE_VERSION = 1;
	
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TRANSID = "_transid";
	public static final String KEY_IMAGE = "image_data";
	
	private static final String TAG = "MOBILEPASS";
	
	/**
	 * With AUTOINCREMENT, ids of deleted rows are not handed out again; _transid has no unique
	 * rule, so one transaction id can have several rows.
	 */
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " ("
			+ KEY_ROWID + " integer primary key autoincrement, "
			+ KEY_TRANSID + " text, "
			+ KEY_IMAGE + " blob);";
	
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	
	private final Context mCtx;
	
	public ImageDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}
	
	public ImageDbAdapter open() throws SQLException {
		// Each open makes a new helper, and close closes the one made by the latest open.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		MainActivity.showLog("### IMAGE DATABASE OPEN ###");
		return this;
	}
	
	public void close() {
		mDbHelper.close();
		MainActivity.showLog("### IMAGE DATABASE CLOSE ###");
	}
	
	public long insert(String transId, byte[] image) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TRANSID, transId);
		initialValues.put(KEY_IMAGE, image);
		
		// Returns the new row's _id, or -1 if SQLite rejects the row.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	
	public boolean deleteRecord(long rowId) {
		
		MainActivity.showLog("Delete Record --> DATABASE_TABLE ::" + DATABASE_TABLE + " rowId::" + rowId);
		
		// True only if at least one row was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}
	
	/**
	 * Every row, oldest first, with the columns _id, _transid and image_data.
	 */
	public Cursor fetchAllRecords() throws SQLException {
		
		// Sorting by the autoincrement _id gives insertion order; the caller closes the cursor.
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TRANSID, KEY_IMAGE },
				null, null, null, null, KEY_ROWID);
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			db.execSQL(DATABASE_CREATE);
			MainActivity.showLog("DATABASE_CREATED --->" + DATABASE_CREATE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			// Rebuilds the empty table so the database is usable again after the drop.
			onCreate(db);
			
		}
		
	}
	
}
