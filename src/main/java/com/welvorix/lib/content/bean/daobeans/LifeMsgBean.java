/*
 * Holds one life message and travels as a Parcelable, written and read in one fixed order. msgid
 * keeps the server id so that id can hold the local row id. type and content are carried as given.
 * id, msgid, userid and oid start at -1 until a reply or a row fills them in.
 */
package com.welvorix.lib.content.bean.daobeans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 慧生活消息节点. In the JSON reply id is the server id; UserAction copies it to msgid and
 * LifeMsgDao then sets id to the row id.
 */
public class LifeMsgBean implements Parcelable {
	/**
	 * The local row id after storage; -1 until then.
	 */
	public long id;

	public long msgid; // 服务器消息id

	public long userid; // 数据库中,该用户id

	public int type;

	public String title;

	public String summary;

	public String content;

	public String time; // "yyyy-MM-dd HH:mm:ss"

	/**
	 * The server oid of the room the message belongs to, as in RoomBean.oid.
	 */
	public long oid;

	/**
	 * type keeps Java's default of 0, since only the id fields get -1.
	 */
	public LifeMsgBean() {
		id = -1;
		msgid = -1;
		userid = -1;
		oid = -1;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getMsgid() {
		return msgid;
	}

	public void setMsgid(long msgid) {
		this.msgid = msgid;
	}

	public long getUserid() {
		return userid;
	}

	public void setUserid(long userid) {
		this.userid = userid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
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
		dest.writeLong(msgid);
		dest.writeLong(userid);
		dest.writeInt(type);
		dest.writeString(title);
		dest.writeString(summary);
		dest.writeString(content);
		dest.writeString(time);
		dest.writeLong(oid);
	}

	/**
	 * Each read must match its write in writeToParcel in both type and position; a long read where
	 * an int was written would shift every field after it.
	 */
	public static final Parcelable.Creator<LifeMsgBean> CREATOR = new Parcelable.Creator<LifeMsgBean>() {
		@Override
		public LifeMsgBean createFromParcel(Parcel source) {
			LifeMsgBean bean = new LifeMsgBean();
			bean.id = source.readLong();
			bean.msgid = source.readLong();
			bean.userid = source.readLong();
			bean.type = source.readInt();
			bean.title = source.readString();
			bean.summary = source.readString();
			bean.content = source.readString();
			bean.time = source.readString();
			bean.oid = source.readLong();
			return bean;
		}

		@Override
		public LifeMsgBean[] newArray(int size) {
			return new LifeMsgBean[size];
		}
	};
}
