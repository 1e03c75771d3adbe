/*
 * Maps rooms between RoomBean objects and rows of tbl_room through a DbHelper the caller passes
 * in. Insert and update share one field-to-column mapping in toContentValues. Queries filter rows
 * by user_id, and the delete also narrows them by oid.
 */
package com.welvorix.lib.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvorix.lib.content.bean.daobeans.RoomBean;
import com.welvorix.lib.content.database.DbHelper;

import java.util.ArrayList;

public class RoomDao {
	public RoomDao(){
		
	}
	
	/**
	 * Hands back the same bean with its id set to the value db.insert returns, so the caller sees
	 * the id the table gave the new row.
	 */
	public RoomBean insertRoom(DbHelper db, RoomBean bean){
		ContentValues cv = this.toContentValues(bean);
		long id = db.insert("tbl_room", "_id", cv);
		bean.setId(id);
		return bean;
	}
	
	public void deleteRoom(DbHelper db, long uid, long oid){
		// Removes every row that has both this user and this oid; for example, uid 7 and oid 3 are
		// bound as "7" and "3".
		db.delete("tbl_room", "user_id=? AND oid=?", new String[]{""+uid, ""+oid});
	}
	
	public ArrayList<RoomBean> queryRoomList(DbHelper db, long uid){
		Cursor c = db.query("tbl_room", null, "user_id=?", new String[]{""+uid}, null, null, null);
		ArrayList<RoomBean> rooms = new ArrayList<RoomBean>();
		if(c != null){
			RoomBean bean;
			while(c.moveToNext()){
				bean = new RoomBean();
				bean.setId(c.getLong(c.getColumnIndex("_id")));
				bean.setCid(c.getLong(c.getColumnIndex("cid")));
				bean.setOid(c.getLong(c.getColumnIndex("oid")));
				bean.setCommunity(c.getString(c.getColumnIndex("community")));
				bean.setArea(c.getString(c.getColumnIndex("area")));
				bean.setBuild(c.getString(c.getColumnIndex("build")));
				bean.setUnit(c.getString(c.getColumnIndex("unit")));
				bean.setNo(c.getString(c.getColumnIndex("no")));
				bean.setUserid(c.getLong(c.getColumnIndex("user_id")));
				bean.setAdmin(c.getString(c.getColumnIndex("admin")));
				bean.setAdmintel(c.getString(c.getColumnIndex("admintel")));
				rooms.add(bean);
			}
			c.close();
		}
		// The db is closed here, after the cursor, while the insert, delete and update methods
		// leave it open.
		db.close();
		return rooms;
	}
	
	public void updateRoom(DbHelper db, RoomBean bean){
		ContentValues cv = this.toContentValues(bean);
		db.update("tbl_room", cv, "_id=?", new String[]{""+bean.getId()});
	}
	
	/**
	 * _id is not put, so an insert lets the table assign it and an update leaves unchanged the row
	 * id it matches on.
	 */
	private ContentValues toContentValues(RoomBean bean){
		ContentValues cv = new ContentValues();
		cv.put("cid", bean.getCid());
		cv.put("oid", bean.getOid());
		cv.put("community", bean.getCommunity());
		cv.put("area", bean.getArea());
		cv.put("build", bean.getBuild());
		cv.put("unit", bean.getUnit());
		cv.put("no", bean.getNo());
		cv.put("user_id", bean.getUserid());
		cv.put("admin", bean.getAdmin());
		cv.put("admintel", bean.getAdmintel());
		return cv;
	}
}
