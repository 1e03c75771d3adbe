/*
 * Carries one visitor record between the database, the server and Android components: a local row
 * id, a server id, type, time, timelen, pos, pic, uid and oid. Because it is Parcelable,
 * writeToParcel and CREATOR must write and read the same fields in the same order. equals treats
 * two beans as the same visitor when their server ids match, whatever their other fields hold.
 */
package com.welvorix.lib.content.bean.daobeans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 访客节点
 */
public class VisitorBean implements Parcelable {
	public static final String IMAGE_NO_RECORD = "NoBitmap";
	public static final String IMAGE_NO_RECORD1 = "NoBitmap1";

	public long dbid; // 数据库id

	public long id; // 服务器id

	public String type;

	public String time;

	public long timelen;

	public String pos;

	public String pic;

	public long uid; // 数据库中,该用户id

	public long oid;

	public VisitorBean() {
		// -1 marks the id fields as not yet assigned, timelen starts at 0 and the strings start as
		// null.
		dbid = -1;
		id = -1;
		type = null;
		time = null;
		timelen = 0;
		pos = null;
		pic = null;
		uid = -1;
		oid = -1;
	}

	public VisitorBean(long dbid, long id, String type, String time,
			long timelen, String pos, String pic, long uid, long oid) {
		this.dbid = dbid;
		this.id = id;
		this.type = type;
		this.time = time;
		this.timelen = timelen;
		this.pos = pos;
		this.pic = pic;
		this.uid = uid;
		this.oid = oid;
	}

	public long getDbid() {
		return dbid;
	}

	public void setDbid(long dbid) {
		this.dbid = dbid;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getTimelen() {
		return timelen;
	}

	public void setTimelen(long timelen) {
		this.timelen = timelen;
	}

	public String getPos() {
		return pos;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public long getOid() {
		return oid;
	}

	public void setOid(long oid) {
		this.oid = oid;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here is the parcel layout, and createFromParcel must read in exactly this
		// order because Parcel values carry no names. writeString accepts null, so unset strings
		// come back as null.
		dest.writeLong(this.dbid);
		dest.writeLong(this.id);
		dest.writeString(this.type);
		dest.writeString(this.time);
		dest.writeLong(this.timelen);
		dest.writeString(this.pos);
		dest.writeString(this.pic);
		dest.writeLong(this.uid);
		dest.writeLong(this.oid);
	}

	public static final Parcelable.Creator<VisitorBean> CREATOR = new Parcelable.Creator<VisitorBean>() {
		@Override
		public VisitorBean createFromParcel(Parcel source) {
			// Starts from the no-arg bean and then overwrites every field, so none of the
			// constructor's defaults survive.
			VisitorBean bean = new VisitorBean();
			bean.dbid = source.readLong();
			bean.id = source.readLong();
			bean.type = source.readString();
			bean.time = source.readString();
			bean.timelen = source.readLong();
			bean.pos = source.readString();
			bean.pic = source.readString();
			bean.uid = source.readLong();
			bean.oid = source.readLong();
			return bean;
		}

		@Override
		public VisitorBean[] newArray(int size) {
			// Required by the Parcelable contract for arrays of this type; the entries start as
			// null.
			return new VisitorBean[size];
		}
	};

	/**
	 * 
	 * @return equal true, else false
	 */
	@Override
	public boolean equals(Object o) {
		// Only the server id counts: a bean with dbid 5 and id 42 equals one with dbid 9 and id
		// 42. A null argument or a non-VisitorBean gives false.
		if (o instanceof VisitorBean) {
			VisitorBean bean = (VisitorBean) o;
			return (this.id == bean.getId());
		}
		return false;
	}
}
