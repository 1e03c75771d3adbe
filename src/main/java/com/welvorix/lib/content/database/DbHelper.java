/*
 * Defines five SQLite tables: users, rooms, door units, life messages and visitors. Each has an
 * autoincrement _id, and every table except tbl_user links to its user by user_id. createInstance
 * makes the single helper, getInstance serves it until releaseInstance clears the reference, and
 * all reads and writes go through it. A trigger deletes a user's rows in the other four tables
 * whenever that user's tbl_user row is deleted.
 */
package com.welvorix.lib.content.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.util.DpLog;

/**
 * 用户, 楼盘, 门口机, 慧生活消息和访客数据库. One shared instance, same contract as MediaDbHelper:
 * writes are synchronized and close the database, queries return an open cursor.
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final int VIRSION = 1;
	private static final String DB_NAME = "cloudlife.db";
	private static DbHelper mInstance = null;

	private DbHelper(Context context) {
		// DB_PATH comes first, so the file lands wherever that prefix points, and the database
		// folder when it is empty.
		super(context, DpRunEnvironment.DB_PATH + DB_NAME, null, VIRSION);
	}

	/**
	 * Closes any earlier helper before replacing it, so its open database is not left behind.
	 */
	public static DbHelper createInstance(Context context) {
		if (mInstance != null) {
			DpLog.w("Warning : DbHelper instance was already exists!");
			mInstance.close();
		}
		mInstance = new DbHelper(context);
		return mInstance;
	}

	public static DbHelper getInstance() {
		return mInstance;
	}

	public static void releaseInstance() {
		mInstance = null;
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file is first created; the IF NOT EXISTS
	 * clauses also make a second run harmless.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS tbl_user(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "user_name TEXT, password TEXT, last_oid INTEGER, photo_path TEXT, nickname TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS tbl_room(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "cid INTEGER, oid INTEGER, community TEXT, area TEXT, build TEXT, unit TEXT, "
				+ "no TEXT, admin TEXT, admintel TEXT, user_id INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS tbl_intercom(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "name TEXT, type TEXT, pos TEXT, user_id INTEGER, oid INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS tbl_lifemsg(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "msg_id INTEGER, user_id INTEGER, type INTEGER, title TEXT, summary TEXT, "
				+ "content TEXT, create_time TEXT, oid INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS tbl_visitor(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "vid INTEGER, type TEXT, time TEXT, timelen INTEGER, pos TEXT, pic TEXT, "
				+ "user_id INTEGER, oid INTEGER);");
		// Each index starts with (user_id, oid), which covers the filter "this user in this room";
		// the message index adds msg_id after them.
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_userroom ON tbl_room(user_id, oid);");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_userintercom ON tbl_intercom(user_id, oid);");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_usermsg ON tbl_lifemsg(user_id, oid, msg_id);");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_uservisitor ON tbl_visitor(user_id, oid);");
		// 删除用户时同时删除该用户的楼盘, 门口机, 消息和访客记录
		db.execSQL("CREATE TRIGGER IF NOT EXISTS trg_deluser AFTER DELETE ON tbl_user BEGIN "
				+ "DELETE FROM tbl_room WHERE user_id = OLD._id; "
				+ "DELETE FROM tbl_intercom WHERE user_id = OLD._id; "
				+ "DELETE FROM tbl_lifemsg WHERE user_id = OLD._id; "
				+ "DELETE FROM tbl_visitor WHERE user_id = OLD._id; END;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the new _id, or -1 if SQLiteDatabase.insert fails.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			return db.insert(table, nullColumnHack, values);
		}
	}

	/**
	 * The returned cursor stays open on the database; the caller closes it.
	 */
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		// Takes no lock, unlike insert, update and delete, so it can run while a write from
		// another thread is under way.
		SQLiteDatabase db = getWritableDatabase();
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		SQLiteDatabase db = getWritableDatabase();
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * The count of changed rows that SQLiteDatabase.update returns is not passed back.
	 */
	public void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.update(table, values, whereClause, whereArgs);
		}
	}

	/**
	 * Deleting from tbl_user also fires trg_deluser, which clears that user's rows in the other
	 * four tables.
	 */
	public void delete(String table, String whereClause, String[] whereArgs) {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(table, whereClause, whereArgs);
		}
	}
}
