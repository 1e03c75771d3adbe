/*
 * Reads and writes MediaBean rows in the media table, finding them by the pair of sname and use.
 * Each insert method first looks up that pair. A miss inserts a new row and writes its id into the
 * caller's bean. A hit is updated only when update is set and the stored fields differ. Lookups
 * lock the helper and close it afterwards, and close releases MediaDbHelper's instance.
 */
package com.welvorix.lib.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvorix.lib.content.bean.daobeans.MediaBean;
import com.welvorix.lib.content.database.DbTable;
import com.welvorix.lib.content.database.DbTable.FIELD_MEDIA;
import com.welvorix.lib.media.MediaDbHelper;
import com.welvorix.lib.util.DpLog;

/**
 * <li>只针对单个用户的mediabean操作
 * <li>用户下可能有相同(sname + use)的mediabean,这里取第一个
 * 
 */
public class MediaDao {

	/**
	 * Typed form of MediaBean.use. The numbers must stay equal to the codes stored in the use
	 * column.
	 */
	public static enum MediaUse {
		DYNAMIC_HEAD(0), DYNAMIC_PIC_SMALL(1), DYNAMIC_PIC(2), VISITOR_PIC_SMALL(3), VISITOR_PIC_DETAIL(4);

		final int use;
		private MediaUse(int use) {
			this.use = use;
		}

		public int getUse() {
			return use;
		}

		/**
		 * Maps a stored code back to its constant. Any code outside 0 to 4, such as the unset -1,
		 * returns null.
		 */
		public static MediaUse getUse(int use) {
			MediaUse mediaUse = null;
			switch (use) {
			case 0:
				mediaUse = DYNAMIC_HEAD;
				break;
			case 1:
				mediaUse = DYNAMIC_PIC_SMALL;
				break;
			case 2:
				mediaUse = DYNAMIC_PIC;
				break;
			case 3:
				mediaUse = VISITOR_PIC_SMALL;
				break;
			case 4:
				mediaUse = VISITOR_PIC_DETAIL;
				break;
			default:
				break;
			}
			return mediaUse;
		}
	}

	/**
	 * 用户下可能有相同(sname + use)的mediabean,这里取第一个
	 * 
	 * @param mediabean
	 *            待更新insert
	 * @param update
	 *            数据库中存在相同(sname + use)的media是否被update
	 * @return 数据库中已存在的media, 新插入时为null
	 */
	public MediaBean insertMediaBean(MediaDbHelper db, MediaBean mediabean,
			boolean update) {
		// Looks up the row by the incoming bean's sname and use; the row found is compared with
		// allEquals before anything is written.
		MediaBean media = queryMediaBean(db, mediabean.getSname(),
				mediabean.getUse());
		ContentValues values = toContentValues(mediabean);
		// On a miss, the new id is set on mediabean and null is returned. On a hit, the stored
		// bean is returned whether or not an update ran.
		if (media == null) {
			long id = db.insert(DbTable.TBL_MEDIA, DbTable.FIELD_MEDIA.ID,
					values);
			mediabean.set_id(id);
		} else if (update) {
			// Skips the write when no persisted field differs. Otherwise it updates the existing
			// row's _id with every column, nulls included.
			if (!mediabean.allEquals(media)) {
				db.update(DbTable.TBL_MEDIA, values, FIELD_MEDIA.ID + "=?",
						new String[] { media.get_id() + "" });
			}
		}
		return media;
	}

	/**
	 * 不更新空字段:(未赋值字段)
	 */
	public MediaBean insertMediaBeanNotNull(MediaDbHelper db,
			MediaBean mediabean, boolean update) {
		MediaBean media = queryMediaBean(db, mediabean.getSname(),
				mediabean.getUse());
		// Only non-null strings and a use other than -1 are put, so on update the unset fields
		// keep their stored values.
		ContentValues values = toContentValuesNotNull(mediabean);
		if (media == null) {
			long id = db.insert(DbTable.TBL_MEDIA, DbTable.FIELD_MEDIA.ID,
					values);
			mediabean.set_id(id);
		} else if (update) {
			// allEquals still sees the bean's null fields, so a bean with unset fields differs
			// from a full row. That triggers an update, but it writes only the columns that are
			// set.
			if (!mediabean.allEquals(media)) {
				db.update(DbTable.TBL_MEDIA, values, FIELD_MEDIA.ID + "=?",
						new String[] { media.get_id() + "" });
			}
		}
		return media;
	}

	/**
	 * 按照sname和use查询
	 */
	public MediaBean queryMediaBean(MediaDbHelper db, String sname,
			MediaUse use) {
		// Passes the enum's numeric code to the private lookup.
		return queryMediaBean(db, sname, use.getUse());
	}

	private MediaBean queryMediaBean(MediaDbHelper db,
			String sname, int use) {
		MediaBean media = null;
		// Locks on the helper, so lookups through the same helper run one at a time, and the close
		// below cannot interleave with another lookup's query.
		synchronized (db) {
			Cursor cursor = db.query(DbTable.TBL_MEDIA, null, FIELD_MEDIA.SNAME
					+ "=? AND " + FIELD_MEDIA.USE + "=?", new String[] { sname,
					use + "" }, null, null, null);
			if (cursor != null) {
				// Only the first matching row is returned; a second match only logs a warning.
				if (cursor.moveToNext()) {
					media = toMediaBean(cursor);
					if (cursor.moveToNext()) {
						DpLog.w("MediaDao warning : One more MediaBean named "
								+ sname + ", use " + use + "found!");
					}
				}
				cursor.close();
			}
			// The helper is closed after every lookup, while the lock is still held.
			db.close();

			return media;
		}
	}

	private MediaBean toMediaBean(Cursor cursor) {
		MediaBean media = new MediaBean();
		// Columns are read by name; bitmap stays null because it is not stored.
		media.set_id(cursor.getLong(cursor.getColumnIndex(FIELD_MEDIA.ID)));
		media.setSname(cursor.getString(cursor
				.getColumnIndex(FIELD_MEDIA.SNAME)));
		media.setFname(cursor.getString(cursor
				.getColumnIndex(FIELD_MEDIA.FNAME)));
		media.setPath(cursor.getString(cursor.getColumnIndex(FIELD_MEDIA.PATH)));
		media.setType(cursor.getString(cursor.getColumnIndex(FIELD_MEDIA.TYPE)));
		media.setUrl(cursor.getString(cursor.getColumnIndex(FIELD_MEDIA.URL)));
		media.setUse(cursor.getInt(cursor.getColumnIndex(FIELD_MEDIA.USE)));

		return media;
	}

	/**
	 * Deletes by row id only.
	 */
	public void deleteMediaBean(MediaDbHelper db, long id) {
		db.delete(DbTable.TBL_MEDIA, FIELD_MEDIA.ID + "=?",
				new String[] { id + "" });
	}

	/**
	 * Every column is put, nulls included, so an update with these values clears any field the
	 * bean leaves null. _id is left out.
	 */
	private ContentValues toContentValues(MediaBean mediabean) {
		ContentValues values = new ContentValues();

		values.put(FIELD_MEDIA.SNAME, mediabean.getSname());
		values.put(FIELD_MEDIA.FNAME, mediabean.getFname());
		values.put(FIELD_MEDIA.PATH, mediabean.getPath());
		values.put(FIELD_MEDIA.TYPE, mediabean.getType());
		values.put(FIELD_MEDIA.URL, mediabean.getUrl());
		values.put(FIELD_MEDIA.USE, mediabean.getUse());

		return values;
	}

	/**
	 * 不包括空字段(未赋值字段)
	 */
	private ContentValues toContentValuesNotNull(MediaBean mediabean) {
		ContentValues values = new ContentValues();

		String str = null;
		if ((str = mediabean.getSname()) != null) {
			values.put(FIELD_MEDIA.SNAME, str);
		}
		if ((str = mediabean.getFname()) != null) {
			values.put(FIELD_MEDIA.FNAME, str);
		}
		if ((str = mediabean.getPath()) != null) {
			values.put(FIELD_MEDIA.PATH, str);
		}
		if ((str = mediabean.getType()) != null) {
			values.put(FIELD_MEDIA.TYPE, str);
		}
		if ((str = mediabean.getUrl()) != null) {
			values.put(FIELD_MEDIA.URL, str);
		}
		int num = -1;
		// -1 is the unset marker that MediaBean's no-arg constructor gives use.
		if ((num = mediabean.getUse()) != -1) {
			values.put(FIELD_MEDIA.USE, num);
		}

		return values;
	}
	
	/**
	 * Calls MediaDbHelper's static releaseInstance instead of closing a particular helper.
	 */
	public void close() {
		MediaDbHelper.releaseInstance();
	}
}
