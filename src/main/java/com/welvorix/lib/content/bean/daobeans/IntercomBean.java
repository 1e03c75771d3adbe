/*
 * Holds one door unit of a room and travels between components as a Parcelable, written and read
 * field by field in a fixed order. id, userid and oid start at -1 until a database row or a reply
 * fills them in. equals compares only the door unit's user name.
 */
package com.welvorix.lib.content.bean.daobeans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 门口机节点; user, type and pos are the JSON keys of the door list reply.
 */
public class IntercomBean implements Parcelable {
	public long id; // 数据库id

	public String user; // 门口机用户名

	public String type; // "communitydoor" or "unitdoor"

	public String pos; // 显示名称

	public long userid; // 数据库中,该用户id

	public long oid;

	/**
	 * -1 in each id field marks it as not yet known.
	 */
	public IntercomBean() {
		id = -1;
		userid = -1;
		oid = -1;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPos() {
		return pos;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}

	public long getUserid() {
		return userid;
	}

	public void setUserid(long userid) {
		this.userid = userid;
	}

	public long getOid() {
		return oid;
	}

	public void setOid(long oid) {
		this.oid = oid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR reads in this order.
		dest.writeLong(id);
		dest.writeString(user);
		dest.writeString(type);
		dest.writeString(pos);
		dest.writeLong(userid);
		dest.writeLong(oid);
	}

	/**
	 * Rebuilds a bean through the no-argument constructor, then overwrites every field in the
	 * order writeToParcel used.
	 */
	public static final Parcelable.Creator<IntercomBean> CREATOR = new Parcelable.Creator<IntercomBean>() {
		@Override
		public IntercomBean createFromParcel(Parcel source) {
			IntercomBean bean = new IntercomBean();
			bean.id = source.readLong();
			bean.user = source.readString();
			bean.type = source.readString();
			bean.pos = source.readString();
			bean.userid = source.readLong();
			bean.oid = source.readLong();
			return bean;
		}

		@Override
		public IntercomBean[] newArray(int size) {
			return new IntercomBean[size];
		}
	};

	/**
	 * Matches on user, the same key deleteIntercom deletes by.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof IntercomBean) {
			String other = ((IntercomBean) o).getUser();
			// Two beans with null user are equal, and beans with the same user but different oid
			// are equal too.
			return user == null ? other == null : user.equals(other);
		}
		return false;
	}
}
