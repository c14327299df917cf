/*
 * Wraps one SQLite table whose columns are an autoincrement _id plus caller-named text columns,
 * and offers insert, update, delete and lookup by row id. initDB and initDBFields must run before
 * open(), because the helper built in open() reads the name and version when constructed, and its
 * onCreate runs the statement initDBFields assembles. Each data array maps index x to column x+1,
 * so position 0 of the column list stays _id.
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

public class DbAdapter {
	
	/**
	 * Placeholders until initDB replaces them; the helper reads these values when open()
	 * constructs it.
	 */
	private String DATABASE_NAME = "NO NAME";
	private String DATABASE_TABLE = "NO NAME";
	private int DATABASE_VERSION = 1;
	
	public final String KEY_ROWID = "_id";
	
	private  final String TAG = "MOBILEPASS";
	
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	
	/**
	 * Column list used by queries: index 0 is _id, the rest are the names passed to initDBFields.
	 */
	private  String []  key_columnTitles = null;
	private String DATABASE_CREATE= "";
	
	private final Context mCtx;
	
	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
	}
	
	public DbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		MainActivity.showLog("### DATABASE OPEN ###");
		return this;
	}
	
	public void close() {
		mDbHelper.close();
		MainActivity.showLog("### DATABASE CLOSE ###");
	}
	
	public void initDB(String databaseName,String tableName,int versionNo){
		DATABASE_NAME = databaseName;
		DATABASE_TABLE = tableName;
		DATABASE_VERSION = versionNo;
	}
	
	/**
	 * Example: {"name","pass"} becomes {"_id","name","pass"}, and the create statement is rebuilt
	 * from it.
	 */
	public void initDBFields(String[] arrKey) {
		key_columnTitles = new String[arrKey.length + 1];
		key_columnTitles[0] = KEY_ROWID;
		
		for (int x = 1; x < key_columnTitles.length; x++) {
			key_columnTitles[x] = arrKey[x - 1];
		}
		
		dbCreateStatement();
	}
	
	/**
	 * Reads DATABASE_TABLE at call time, so initDB must already have run. For table T and fields
	 * {"name","pass"} the loop ends with "pass text not null, "; deleting the comma at the last ",
	 * " gives "create table T (_id integer primary key autoincrement, name text not null, pass
	 * text not null );".
	 */
	public void dbCreateStatement() {
		StringBuffer sb = new StringBuffer();
		sb.append("create table ");
		sb.append(DATABASE_TABLE);
		sb.append(" ("+KEY_ROWID+" integer primary key autoincrement, ");
		for (int x = 1; x < key_columnTitles.length; x++) {
			sb.append(key_columnTitles[x] + " text not null, ");
		}
		sb = sb.deleteCharAt(sb.lastIndexOf(", "));
		sb.append(");");
		
		DATABASE_CREATE = new String(sb);
		
	}
	
	/**
	 * Puts arrColumnData[x] into column x+1, so an array longer than the field list throws
	 * ArrayIndexOutOfBoundsException. Returns the new row id, or -1 if SQLite rejects the insert.
	 */
	public long createRecord(String[] arrColumnData) {
		ContentValues initialValues = new ContentValues();
		
		for (int x = 0; x < arrColumnData.length; x++) {
			MainActivity.showLog("Create Record -- > key_columnTitles[" + (x + 1) + "]::"
					+ key_columnTitles[x + 1] + " arrColumnData[" + x + "]::"
					+ arrColumnData[x]);
			initialValues.put(key_columnTitles[x + 1], arrColumnData[x]);
		}
		
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	
	public boolean deleteRecord(long rowId) {
		
		MainActivity.showLog("Delete Record --> DATABASE_TABLE ::" + DATABASE_TABLE + " KEY_ROWID ::" + KEY_ROWID
				+ " rowId::" + rowId);
		
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public Cursor fetchAllRecords() throws SQLException {
	
		return mDb.query(DATABASE_TABLE, key_columnTitles, null, null, null, null,
				null);
	}
	
	/**
	 * When no row has this id, moveToFirst returns false and the returned cursor has a count of 0.
	 */
	public Cursor fetchRecord(long rowId) throws SQLException {
		
		Cursor mCursor =
				mDb.query(true, DATABASE_TABLE, key_columnTitles,
						KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
		
	}
	
	/**
	 * Same index mapping as createRecord; returns true only when a row with that id was changed.
	 */
	public boolean updateRecord(long rowId, String[] arrColumnData) {
		ContentValues args = new ContentValues();
		
		for (int x = 0; x < arrColumnData.length; x++) {
			MainActivity.showLog("Update Record -- > key_columnTitles[" + (x + 1) + "]::"
					+ key_columnTitles[x + 1] + " arrColumnData[" + x + "]::" + arrColumnData[x]);
			args.put(key_columnTitles[x + 1], arrColumnData[x]);
		}
		
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	private class DatabaseHelper extends SQLiteOpenHelper {
		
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
			// Drops the table before recreating it, so any version bump loses every stored row.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
			
		}
		
	}
	
}
