package com.welvorix.cloudlife.mod;

/**
 * One reply of a post, from "comment":{"_id","content","time","mixid","uid","type"}.
 */
public class PostsReplyMod {
	public long _id=0;
	public String content="";
	public long time=0;
	public long mixid=0;
	public String uid="";
	public int type=0;
	
	public long get_id() {
		return _id;
	}
	public void set_id(long _id) {
		this._id = _id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public void setMixid(long mixid) {
		this.mixid = mixid;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public void setType(int type) {
		this.type = type;
	}
}
