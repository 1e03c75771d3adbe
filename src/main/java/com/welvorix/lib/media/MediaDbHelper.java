/*
 * Opens the media.db SQLite database under DpRunEnvironment.DB_PATH and keeps one instance of it
 * in a static field. createInstance replaces that instance, closing the previous one first.
 * getInstance hands the instance to callers until releaseInstance clears the reference. The first
 * open creates tbl_media with an index on (sname, use). Insert, update and delete take the
 * instance's lock before writing, while the query methods return an open cursor without locking.
 */
package com.welvorix.lib.media;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.util.DpLog;
import com.welvorix.lib.util.VersionUtils;

public class MediaDbHelper extends SQLiteOpenHelper {
	/**
	 * The version passed to SQLiteOpenHelper: onCreate runs when the file is first created, and
	 * onUpgrade runs only once this number rises above the stored one.
	 */
	private static final int VIRSION = 1;
	private static final String DB_NAME = "media.db";
	private static MediaDbHelper mInstance = null;

	private MediaDbHelper(Context context) {
		this(context, DpRunEnvironment.DB_PATH + DB_NAME, null, VIRSION);
	}

	private MediaDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * The five-argument SQLiteOpenHelper constructor that takes a DatabaseErrorHandler exists only
	 * from API level 11, which is why this annotation and the version check in createInstance are
	 * needed.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private MediaDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	public static MediaDbHelper createInstance(Context context) {
		return createInstance(context, DpRunEnvironment.DB_PATH + DB_NAME, null, VIRSION);
	}

	public static MediaDbHelper createInstance(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		if (mInstance != null) {
			DpLog.w("Warning : MediaDbHelper instance was already exists!");
			// The old helper's database is closed before the static field is overwritten, so
			// calling createInstance a second time does not leave it open.
			mInstance.close();
		}
		mInstance = new MediaDbHelper(context, name, factory, version);
		return mInstance;
	}

	public static MediaDbHelper createInstance(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		if (mInstance != null) {
			DpLog.w("Warning : MediaDbHelper instance was already exists!");
			mInstance.close();
		}
		// When VersionUtils reports a release earlier than HONEYCOMB, errorHandler is dropped and
		// the four-argument constructor is used, since the other constructor is not available
		// there.
		if (VersionUtils.isEarlyVersion(Build.VERSION_CODES.HONEYCOMB)) {
			mInstance = new MediaDbHelper(context, name, factory, version);
		} else {
			mInstance = new MediaDbHelper(context, name, factory, version,
					errorHandler);
		}
		return mInstance;
	}

	public static MediaDbHelper getInstance() {
		return mInstance;
	}

	public static void releaseInstance() {
		// Only the static reference is cleared; the helper is not closed here, and getInstance
		// returns null until createInstance runs again.
		mInstance = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS tbl_media(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "sname TEXT, "
				+ "fname TEXT, "
				+ "path TEXT, "
				+ "type TEXT, "
				+ "url TEXT, "
				+ "use INTEGER);";
		db.execSQL(sql);
		// The composite index lets SQLite find rows by sname and use together without scanning the
		// whole table.
		sql = "CREATE INDEX IF NOT EXISTS idx_media ON tbl_media(sname, use);";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long insert(String table, String nullColumnHack, ContentValues values){
		// Writes are serialized on this instance. The database stays open: closing it here would
		// close the cursors other threads are reading. insert returns the new _id, or -1 on failure.
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			return db.insert(table, nullColumnHack, values);
		}
	}
	
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy){
		// Unlike the writes, this takes no lock. The returned cursor stays open, and the caller
		// must close it. After the first call, getWritableDatabase returns the connection the
		// helper already opened.
		SQLiteDatabase db = getWritableDatabase();
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit){
		SQLiteDatabase db = getWritableDatabase();
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}
	
	public void update(String table, ContentValues values, String whereClause,
			String[] whereArgs){
		// Locks the same monitor as insert and delete, so writes through this helper run one at a
		// time; the count of affected rows is discarded.
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.update(table, values, whereClause, whereArgs) ;
		}
	}
	
	public void delete(String table, String whereClause, String[] whereArgs){
		// Holds the shared write lock like insert and update, and discards the number of deleted
		// rows.
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(table, whereClause, whereArgs);
		}
	}
}
