/*
 * Holds one room of the user and travels as a Parcelable in one fixed field order. id is the local
 * row, oid the server's room id, cid is read through AccountCenter.getCid, and userid links the
 * row to tbl_user. equals looks only at oid, so list lookups such as contains or indexOf find a
 * stored row by the server room it stands for.
 */
package com.welvorix.lib.content.bean.daobeans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 楼盘节点; the field names are the JSON keys of the room list reply.
 */
public class RoomBean implements Parcelable {
	public long id; // 数据库id

	/**
	 * AccountCenter.getCid returns this, or -1 when no room is set.
	 */
	public long cid;

	public long oid; // 服务器楼盘id

	public String community;

	public String area;

	public String build;

	public String unit;

	public String no;

	public String admin;

	public String admintel;

	public long userid; // 数据库中,该用户id

	/**
	 * AccountCenter treats -1 as no room, so a fresh bean reads as one until its oid is set.
	 */
	public RoomBean() {
		id = -1;
		cid = -1;
		oid = -1;
		userid = -1;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCid() {
		return cid;
	}

	public void setCid(long cid) {
		this.cid = cid;
	}

	public long getOid() {
		return oid;
	}

	public void setOid(long oid) {
		this.oid = oid;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getAdmin() {
		return admin;
	}

	public void setAdmin(String admin) {
		this.admin = admin;
	}

	public String getAdmintel() {
		return admintel;
	}

	public void setAdmintel(String admintel) {
		this.admintel = admintel;
	}

	public long getUserid() {
		return userid;
	}

	public void setUserid(long userid) {
		this.userid = userid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR reads in this order.
		dest.writeLong(id);
		dest.writeLong(cid);
		dest.writeLong(oid);
		dest.writeString(community);
		dest.writeString(area);
		dest.writeString(build);
		dest.writeString(unit);
		dest.writeString(no);
		dest.writeString(admin);
		dest.writeString(admintel);
		dest.writeLong(userid);
	}

	/**
	 * Reads the eleven fields back in the same order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<RoomBean> CREATOR = new Parcelable.Creator<RoomBean>() {
		@Override
		public RoomBean createFromParcel(Parcel source) {
			RoomBean bean = new RoomBean();
			bean.id = source.readLong();
			bean.cid = source.readLong();
			bean.oid = source.readLong();
			bean.community = source.readString();
			bean.area = source.readString();
			bean.build = source.readString();
			bean.unit = source.readString();
			bean.no = source.readString();
			bean.admin = source.readString();
			bean.admintel = source.readString();
			bean.userid = source.readLong();
			return bean;
		}

		@Override
		public RoomBean[] newArray(int size) {
			return new RoomBean[size];
		}
	};

	/**
	 * Only the server oid is compared, so a stored row matches the server row of the same room.
	 * Null or any other type gives false.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof RoomBean) {
			// For example, a stored row with id 5 and oid 1002 equals a server bean with id -1 and
			// oid 1002. Two unfilled beans, both with oid -1, also compare equal.
			return this.oid == ((RoomBean) o).getOid();
		}
		return false;
	}
}
