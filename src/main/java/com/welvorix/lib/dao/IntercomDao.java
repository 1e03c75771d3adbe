package com.welvorix.lib.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvorix.lib.content.bean.daobeans.IntercomBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.content.database.DbTable;
import com.welvorix.lib.content.database.DbTable.FIELD_INTERCOM;

import java.util.ArrayList;

/**
 * Stores intercom entries in the intercom table. toContentValues maps IntercomBean fields to
 * columns for insert and update, and toArrayList turns rows back into beans. Lists and bulk
 * deletes are limited to one user_id, and some also narrow by oid.
 */
public class IntercomDao {
	public IntercomBean insertIntercom(DbHelper db, IntercomBean bean) {
		ContentValues values = toContentValues(bean);
		// The id that insert returns is written into the caller's bean, which is then returned.
		long id = db.insert(DbTable.TBL_INTERCOM, FIELD_INTERCOM.ID, values);
		bean.setId(id);

		return bean;
	}

	public ArrayList<IntercomBean> queryIntercomList(DbHelper db, long uid,
			long oid) {
		// A null column list selects every column, and toArrayList then reads those columns by
		// name.
		Cursor cursor = db.query(DbTable.TBL_INTERCOM, null, FIELD_INTERCOM.UID
				+ "=? AND " + FIELD_INTERCOM.OID + "=?", new String[] {
				uid + "", oid + "" }, null, null, null);
		return toArrayList(db, cursor);
	}

	public ArrayList<IntercomBean> queryIntercomList(DbHelper db, long uid) {
		Cursor cursor = db.query(DbTable.TBL_INTERCOM, null, FIELD_INTERCOM.UID
				+ "=?", new String[] { uid + "" }, null, null, null);
		return toArrayList(db, cursor);
	}

	/**
	 * Reads every row into a new bean, then closes the cursor and calls db.close, so each query
	 * method closes the helper it was given. A null or empty cursor gives an empty list.
	 */
	private ArrayList<IntercomBean> toArrayList(DbHelper db, Cursor cursor) {
		ArrayList<IntercomBean> intercomlist = new ArrayList<IntercomBean>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				IntercomBean intercom = new IntercomBean();
				// Columns are looked up by name, so their order in the table does not matter. The
				// NAME column fills the bean's user field.
				intercom.setId(cursor.getLong((cursor
						.getColumnIndex(FIELD_INTERCOM.ID))));
				intercom.setUser(cursor.getString(cursor
						.getColumnIndex(FIELD_INTERCOM.NAME)));
				intercom.setType(cursor.getString(cursor
						.getColumnIndex(FIELD_INTERCOM.TYPE)));
				intercom.setPos(cursor.getString(cursor
						.getColumnIndex(FIELD_INTERCOM.POS)));
				intercom.setUserid(cursor.getLong(cursor
						.getColumnIndex(FIELD_INTERCOM.UID)));
				intercom.setOid(cursor.getLong(cursor
						.getColumnIndex(FIELD_INTERCOM.OID)));

				intercomlist.add(intercom);
			}

			cursor.close();
		}
		db.close();

		return intercomlist;
	}

	/**
	 * Removes every entry for the uid and oid pair.
	 */
	public void deleteIntercomList(DbHelper db, long uid, long oid) {
		db.delete(DbTable.TBL_INTERCOM, FIELD_INTERCOM.UID + "=? AND "
				+ FIELD_INTERCOM.OID + "=?", new String[] { uid + "",
				oid + "" });
	}

	public void deleteIntercom(DbHelper db, IntercomBean intercom, long uid,
			long oid) {
		// Matches on name rather than _id, so every row with that name under the same uid and oid
		// is removed.
		db.delete(DbTable.TBL_INTERCOM, FIELD_INTERCOM.NAME + "=? AND "
				+ FIELD_INTERCOM.UID + "=? AND " + FIELD_INTERCOM.OID + "=?",
				new String[] { intercom.getUser(), uid + "", oid + "" });
	}

	public void updateIntercom(DbHelper db, IntercomBean intercom) {
		ContentValues values = toContentValues(intercom);
		// Rewrites the five mapped columns of the row whose _id equals the bean's id; the id
		// itself is not among the values.
		db.update(DbTable.TBL_INTERCOM, values, FIELD_INTERCOM.ID + "=?",
				new String[] { intercom.getId() + "" });
	}

	/**
	 * Leaves _id out, so insert lets the database assign it and update never changes it.
	 */
	private ContentValues toContentValues(IntercomBean intercom) {
		ContentValues values = new ContentValues();

		values.put(FIELD_INTERCOM.NAME, intercom.getUser());
		values.put(FIELD_INTERCOM.TYPE, intercom.getType());
		values.put(FIELD_INTERCOM.POS, intercom.getPos());
		values.put(FIELD_INTERCOM.UID, intercom.getUserid());
		values.put(FIELD_INTERCOM.OID, intercom.getOid());

		return values;
	}
}
