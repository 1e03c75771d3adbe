/*
 * Describes one conversation in the message list: the user ids taking part, the first and the
 * latest exchange times, the id and short text of the latest message, a record count, and a
 * PostsUserMod profile. Fields are public with matching getters and setters, and nothing here
 * keeps them consistent with one another.
 */
package com.welvorix.cloudlife.mod;

public class LetterHistoryDto {
	/**
	 * 通信列表的消息对象
	 */
	public LetterHistoryDto(){}
	/**
	 * The users array is kept by reference rather than copied, so later changes to the caller's
	 * array show up here as well.
	 */
	public LetterHistoryDto(String _id,String[] users,long cretime,long curtime,String notedataid,int count,String content,PostsUserMod userinfo){
		this._id=_id;
		this.users=users;
		this.cretime=cretime;
		this.curtime=curtime;
		this.notedataid=notedataid;
		this.count=count;
		this.content=content;
		this.userinfo=userinfo;
	}
	public String _id=null;
	public String users[]=null; //对话的用户id,第一个为主用户id
	public long cretime=0; //第一次对话时间
	public long curtime=0; //当前对话时间
	public String notedataid=null; //当前对话信息id
	public int count=0; //历史记录数
	public String content=null; //当前对话信息简述
	/**
	 * Stays null under the no-argument constructor until setUserinfo or the full constructor
	 * assigns it.
	 */
	public PostsUserMod userinfo=null;
	
	public String get_id() {
		return _id;
	}
	public void set_id(String _id) {
		this._id = _id;
	}
	public String[] getUsers() {
		return users;
	}
	public void setUsers(String[] users) {
		this.users = users;
	}
	public long getCretime() {
		return cretime;
	}
	public void setCretime(long cretime) {
		this.cretime = cretime;
	}
	public long getCurtime() {
		return curtime;
	}
	public void setCurtime(long curtime) {
		this.curtime = curtime;
	}
	public String getNotedataid() {
		return notedataid;
	}
	public void setNotedataid(String notedataid) {
		this.notedataid = notedataid;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public PostsUserMod getUserinfo() {
		return userinfo;
	}
	public void setUserinfo(PostsUserMod userinfo) {
		this.userinfo = userinfo;
	}
	
}
