/*
 * Holds one post: its tid, the author id, the text, a urls array, a long time, the good and bad
 * arrays, a comment count, the community name and id, and an isGood flag. It is Serializable with
 * a fixed serialVersionUID, and serialized instances are checked against that id when they are
 * read back.
 */
package com.welvorix.cloudlife.mod;

import java.io.Serializable;

public class PostsMod implements Serializable{
	private static final long serialVersionUID = -7060210544600464481L;

	public PostsMod(){}
	/**
	 * The parameter named url fills the urls field. Arrays are stored by reference, so the
	 * caller's later edits to them are visible here.
	 */
	public PostsMod(String tid,String authorid,String content,String[] url,long time,String[] good,String[] bad,int comment,String communityname,String communityid,boolean isGood ){
		this.tid=tid;
		this.authorid=authorid;
		this.content=content;
		this.urls=url;
		this.time=time;
		this.good=good;
		this.bad=bad;
		this.comment=comment;
		this.communityname=communityname;
		this.communityid=communityid;
		this.isGood=isGood;
	}
	/**
	 * String fields default to empty strings while the array fields default to null, so code
	 * reading urls, good or bad must allow for null when the no-argument constructor was used.
	 */
	public String tid="";
	public String authorid="";
	public String content="";
	public String[] urls=null;
	public long time=0;
	public String[] good=null;
	public String[] bad=null;
	public int comment=0;
	public String communityname="";
	public String communityid="";
	public boolean isGood=false;
	public String getTid() {
		return tid;
	}
	public void setTid(String tid) {
		this.tid = tid;
	}
	public String getAuthorid() {
		return authorid;
	}
	public void setAuthorid(String authorid) {
		this.authorid = authorid;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String[] getUrls() {
		return urls;
	}
	public void setUrls(String[] url) {
		this.urls = url;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public String[] getGood() {
		return good;
	}
	/**
	 * setGood is overloaded. This String[] version replaces the good array, while setGood(boolean)
	 * below writes the isGood flag, so the argument's type decides which field changes.
	 */
	public void setGood(String[] good) {
		this.good = good;
	}
	public String[] getBad() {
		return bad;
	}
	public void setBad(String[] bad) {
		this.bad = bad;
	}
	public int getComment() {
		return comment;
	}
	public void setComment(int comment) {
		this.comment = comment;
	}
	public String getCommunityname() {
		return communityname;
	}
	public void setCommunityname(String communityname) {
		this.communityname = communityname;
	}
	public String getCommunityid() {
		return communityid;
	}
	public void setCommunityid(String communityid) {
		this.communityid = communityid;
	}
	/**
	 * Reads the isGood flag, not the good array; getGood() returns the array.
	 */
	public boolean isGood() {
		return isGood;
	}
	public void setGood(boolean isGood) {
		this.isGood = isGood;
	}
}
