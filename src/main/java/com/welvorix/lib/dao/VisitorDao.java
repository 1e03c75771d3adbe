/*
 * Persists visitor records in tbl_visitor through a DbHelper the caller passes in. A VisitorBean
 * carries two ids. Its dbid is the table's _id, which updates and single deletes match on. Its id
 * is written to the vid column, which the bulk delete compares against a bound. Both query
 * overloads build a cursor and pass it to toArrayList, which copies the rows, then closes the
 * cursor and the db.
 */
package com.welvorix.lib.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvorix.lib.content.bean.daobeans.VisitorBean;
import com.welvorix.lib.content.database.DbHelper;

import java.util.ArrayList;

public class VisitorDao {
	public VisitorDao(){
		
	}
	
	public VisitorBean insertVisitor(DbHelper db, VisitorBean bean){
		ContentValues cv = this.toContentValues(bean);
		long id = db.insert("tbl_visitor", "_id", cv);
		// The generated row id goes into dbid, not id, because id carries the vid value.
		bean.setDbid(id);
		return bean;
	}
	
	public ArrayList<VisitorBean> queryVisitorList(DbHelper db, long uid, long oid){
		Cursor c = db.query("tbl_visitor", null, "user_id=? AND oid=?", new String[]{""+uid,""+oid}, null, null, null);
		return toArrayList(db, c);
	}
	
	/**
	 * Works like the overload above without the oid filter, so it returns the user's visitors
	 * under every oid.
	 */
	public ArrayList<VisitorBean> queryVisitorList(DbHelper db, long uid){
		Cursor c = db.query("tbl_visitor", null, "user_id=?", new String[]{""+uid}, null, null, null);
		return toArrayList(db, c);
	}
	
    private ArrayList<VisitorBean> toArrayList(DbHelper db, Cursor c){
    	ArrayList<VisitorBean> visitors = new ArrayList<VisitorBean>();
		if(c != null){
			VisitorBean bean;
			while(c.moveToNext()){
				bean = new VisitorBean();
				bean.setDbid(c.getLong(c.getColumnIndex("_id")));
				bean.setId(c.getLong(c.getColumnIndex("vid")));
				bean.setType(c.getString(c.getColumnIndex("type")));
				bean.setTime(c.getString(c.getColumnIndex("time")));
				bean.setTimelen(c.getLong(c.getColumnIndex("timelen")));
				bean.setPos(c.getString(c.getColumnIndex("pos")));
				bean.setPic(c.getString(c.getColumnIndex("pic")));
				bean.setUid(c.getLong(c.getColumnIndex("user_id")));
				bean.setOid(c.getLong(c.getColumnIndex("oid")));
				visitors.add(bean);
			}
			c.close();
		}
		// The db is closed even when the cursor is null, so both query overloads always return
		// with it closed.
		db.close();
    	return visitors;
    }
    
	/**
	 * The bound is inclusive: vidBelow 50 removes vid 50 and every lower vid for that user and
	 * oid.
	 */
	public void deleteVisitorList(DbHelper db, long uid, long oid, long vidBelow){
		db.delete("tbl_visitor", "user_id=? AND oid=? AND vid<=?", new String[]{""+uid,""+oid,""+vidBelow});
	}
	
	public void deleteVisitor(DbHelper db, VisitorBean bean, long uid, long oid){
		// Only the bean's dbid selects the row to delete.
		db.delete("tbl_visitor", "_id=?", new String[]{""+bean.getDbid()});
	}
	
	public void updateVisitor(DbHelper db, VisitorBean bean){
		ContentValues cv = this.toContentValues(bean);
		db.update("tbl_visitor", cv, "_id=?", new String[]{""+bean.getDbid()});
	}
	
	private ContentValues toContentValues(VisitorBean bean){
		ContentValues cv = new ContentValues();
		// The bean's id is stored as vid, and that is the value deleteVisitorList compares with
		// its bound.
		cv.put("vid", bean.getId());
		cv.put("type", bean.getType());
		cv.put("time", bean.getTime());
		cv.put("timelen", bean.getTimelen());
		cv.put("pos", bean.getPos());
		cv.put("pic", bean.getPic());
		cv.put("user_id", bean.getUid());
		cv.put("oid", bean.getOid());
		return cv;
	}
}
