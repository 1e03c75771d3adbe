/*
 * Stores and reads user records in tbl_user through a DbHelper the caller passes in. Reads come in
 * three shapes: a map keyed by user name, a single lookup by name, and an array of all rows. Each
 * read copies the same six columns into a UserBean. Writes share toContentValues, and update and
 * delete find their row by the bean's _id.
 */
package com.welvorix.lib.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvorix.lib.content.bean.daobeans.UserBean;
import com.welvorix.lib.content.database.DbHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 管理用户表的类
 * 
 * @category database
 */
public class UserDao {
	public UserDao() {

	}
	
	public UserBean insertUser(DbHelper db, UserBean bean){
		ContentValues cv = this.toContentValues(bean);
		// Unlike the room and visitor inserts, no null column hack is passed here.
		long id = db.insert("tbl_user", null, cv);
		bean.setId(id);
		return bean;
	}

	public Map<String, UserBean> queryUserMap(DbHelper db) {
		Cursor c = db.query("tbl_user", null, null, null, null, null, null);
		Map<String, UserBean> userMap = new HashMap<String, UserBean>();
		if (c != null) {
			UserBean user;
			while (c.moveToNext()) {
				user = new UserBean();
				user.setId(c.getLong(c.getColumnIndex("_id")));
				user.setUserName(c.getString(c.getColumnIndex("user_name")));
				user.setPassword(c.getString(c.getColumnIndex("password")));
				user.setLast_oid(c.getLong(c.getColumnIndex("last_oid")));
				user.setPhotoPath(c.getString(c.getColumnIndex("photo_path")));
				user.setNickName(c.getString(c.getColumnIndex("nickname")));
				// Entries are keyed by user name, so when two rows share a name, the row read
				// later replaces the earlier one in the map.
				userMap.put(user.getUserName(), user);
			}
			c.close();
		}
		// The db is not closed here, while queryUser and queryUserArray close it before returning.
		return userMap;
	}
	
	public UserBean queryUser(DbHelper db, String username){
		Cursor c = db.query("tbl_user", null, "user_name=?", new String[]{username}, null, null, null);
		UserBean user = null;
		if(c != null){
			// Loops over every matching row and keeps only the last one read; when no row matches,
			// the result stays null.
			while(c.moveToNext()){
				user = new UserBean();
				user.setId(c.getLong(c.getColumnIndex("_id")));
				user.setUserName(c.getString(c.getColumnIndex("user_name")));
				user.setPassword(c.getString(c.getColumnIndex("password")));
				user.setLast_oid(c.getLong(c.getColumnIndex("last_oid")));
				user.setPhotoPath(c.getString(c.getColumnIndex("photo_path")));
				user.setNickName(c.getString(c.getColumnIndex("nickname")));
			}
			c.close();
		}
		db.close();
		return user;
	}
	
	public UserBean[] queryUserArray(DbHelper db) {
		Cursor c = db.query("tbl_user", null, null, null, null, null, null);
		UserBean[] users;
		if (c != null) {
			// The array is sized from getCount, so each row read fills the next slot; a null
			// cursor gives an empty array rather than null.
			users = new UserBean[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				UserBean user;
				user = new UserBean();
				user.setId(c.getLong(c.getColumnIndex("_id")));
				user.setUserName(c.getString(c.getColumnIndex("user_name")));
				user.setPassword(c.getString(c.getColumnIndex("password")));
				user.setLast_oid(c.getLong(c.getColumnIndex("last_oid")));
				user.setPhotoPath(c.getString(c.getColumnIndex("photo_path")));
				user.setNickName(c.getString(c.getColumnIndex("nickname")));
				users[i++] = user;
			}
			c.close();
		}else {
			users = new UserBean[0];
		}
		db.close();
		return users;
	}
	
	public void updateUser(DbHelper db, UserBean bean){
		ContentValues cv = this.toContentValues(bean);
		db.update("tbl_user", cv, "_id=?", new String[]{""+bean.getId()});
	}
	
	public void deleteUser(DbHelper db, UserBean bean){
		db.delete("tbl_user", "_id=?", new String[]{""+bean.getId()});
	}
	
	/**
	 * _id is left out, so an insert gets a freshly generated id and updateUser keeps matching on
	 * the bean's existing one.
	 */
	private ContentValues toContentValues(UserBean bean){
		ContentValues cv = new ContentValues();
		cv.put("user_name", bean.getUserName());
		cv.put("password", bean.getPassword());
		cv.put("last_oid", bean.getLast_oid());
		cv.put("photo_path", bean.getPhotoPath());
		cv.put("nickname", bean.getNickName());
		return cv;
	}
}
