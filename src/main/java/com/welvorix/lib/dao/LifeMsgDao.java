package com.welvorix.lib.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvorix.lib.content.bean.daobeans.LifeMsgBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.content.database.DbTable;
import com.welvorix.lib.content.database.DbTable.FIELD_LIFEMSG;

import java.util.ArrayList;

/**
 * Stores life messages in the lifemsg table, grouped by uid and oid. The query returns at most the
 * 20 rows with the highest msg_id for a pair. The delete removes every message for a pair at or
 * below a given msg_id. Inserts map bean fields to columns and write the new row id back into the
 * bean.
 */
public class LifeMsgDao {
	public LifeMsgBean insertLifeMsg(DbHelper db, LifeMsgBean bean) {
		ContentValues values = toContentValues(bean);
		// The new row id is written back into the caller's bean, which is returned.
		long id = db.insert(DbTable.TBL_LIFEMSG, FIELD_LIFEMSG.ID, values);
		bean.setId(id);

		return bean;
	}

	public ArrayList<LifeMsgBean> queryLifeMsgList(DbHelper db, long uid,
			long oid) {
		ArrayList<LifeMsgBean> list = new ArrayList<LifeMsgBean>();

		// Sorts by msg_id descending with a limit of "20", so the highest ids come first. For
		// example, with ids 1 to 30 stored, ids 30 down to 11 are returned.
		Cursor cursor = db.query(
				DbTable.TBL_LIFEMSG,
				null,
				new StringBuilder(FIELD_LIFEMSG.UID).append("=? AND ")
						.append(FIELD_LIFEMSG.OID).append("=?").toString(),
				new String[] { new StringBuilder(uid + "").toString(),
						new StringBuilder(oid + "").toString() }, null, null,
				new StringBuilder(FIELD_LIFEMSG.MID).append(" DESC").toString(), "20");

		// With a null cursor nothing is read; db is still closed and an empty list is returned.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				LifeMsgBean msg = new LifeMsgBean();
				msg.setId(cursor.getLong(cursor
						.getColumnIndex(FIELD_LIFEMSG.ID)));
				msg.setMsgid(cursor.getLong((cursor
						.getColumnIndex(FIELD_LIFEMSG.MID))));
				msg.setUserid(cursor.getLong((cursor
						.getColumnIndex(FIELD_LIFEMSG.UID))));
				// type is read as an int, while the id columns are read as long.
				msg.setType(cursor.getInt((cursor
						.getColumnIndex(FIELD_LIFEMSG.TYPE))));
				msg.setTitle(cursor.getString((cursor
						.getColumnIndex(FIELD_LIFEMSG.TITLE))));
				msg.setSummary(cursor.getString((cursor
						.getColumnIndex(FIELD_LIFEMSG.SUMMARY))));
				msg.setContent(cursor.getString((cursor
						.getColumnIndex(FIELD_LIFEMSG.CONTENT))));
				msg.setTime(cursor.getString((cursor
						.getColumnIndex(FIELD_LIFEMSG.TIME))));
				msg.setOid(cursor.getLong(cursor
						.getColumnIndex(FIELD_LIFEMSG.OID)));

				list.add(msg);
			}
			cursor.close();
		}

		// The helper is closed here after every query.
		db.close();
		return list;
	}

	public void deleteLifeMsgList(DbHelper db, long uid, long oid, long midBelow) {
		// The bound comparison is <=, so midBelow itself is deleted too. For example, midBelow 10
		// removes 10, 9 and lower for that uid and oid only.
		db.delete(DbTable.TBL_LIFEMSG,
				new StringBuilder(FIELD_LIFEMSG.UID).append("=? AND ")
						.append(FIELD_LIFEMSG.OID).append("=? AND ")
						.append(FIELD_LIFEMSG.MID).append("<=?").toString(),
				new String[] { new StringBuilder(uid + "").toString(),
						new StringBuilder(oid + "").toString(),
						new StringBuilder(midBelow + "").toString() });
	}

	/**
	 * _id is left out so the database assigns it on insert.
	 */
	private ContentValues toContentValues(LifeMsgBean bean) {
		ContentValues values = new ContentValues();

		values.put(FIELD_LIFEMSG.MID, bean.getMsgid());
		values.put(FIELD_LIFEMSG.UID, bean.getUserid());
		values.put(FIELD_LIFEMSG.TYPE, bean.getType());
		values.put(FIELD_LIFEMSG.TITLE, bean.getTitle());
		values.put(FIELD_LIFEMSG.SUMMARY, bean.getSummary());
		values.put(FIELD_LIFEMSG.CONTENT, bean.getContent());
		values.put(FIELD_LIFEMSG.TIME, bean.getTime());
		values.put(FIELD_LIFEMSG.OID, bean.getOid());

		return values;
	}
}
