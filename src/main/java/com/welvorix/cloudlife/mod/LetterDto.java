/*
 * Holds one chat message as plain data: an id, sender and receiver ids, the text, a long send
 * time, and a flag for whether the current user sent it. Every field is public and also has a
 * getter and setter, so reads and writes through either path touch the same field.
 */
package com.welvorix.cloudlife.mod;

public class LetterDto {
	/**
	 * 消息对象
	 */
	public LetterDto(){}
	/**
	 * Stores each argument as given, with no checks, so null ids or content pass straight through.
	 */
	public LetterDto(String _id,String senduser,String reciuser,String content,long time,boolean isOwner){
		this._id=_id;
		this.senduser = senduser;
		this.reciuser = reciuser;
		this.content = content;
		this.time = time;
		this.isOwner = isOwner;
	}
	public String _id=null; //消息编号
	public String senduser=null; //发送人ID
	public String reciuser=null; //接收人ID
	public String content=null; //消息内容
	public long time=0; //发送时间
	public boolean isOwner=false;//是否是自己发送的消息
	public String get_id() {
		return _id;
	}
	public void set_id(String _id) {
		this._id = _id;
	}
	public String getSenduser() {
		return senduser;
	}
	public void setSenduser(String senduser) {
		this.senduser = senduser;
	}
	public String getReciuser() {
		return reciuser;
	}
	public void setReciuser(String reciuser) {
		this.reciuser = reciuser;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	/**
	 * The boolean accessor pair is isOwner() and setOwner(), not getIsOwner or setIsOwner.
	 */
	public boolean isOwner() {
		return isOwner;
	}
	public void setOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}
}
