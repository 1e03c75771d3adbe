/*
 * Holds a user profile made of two ids (userid and muserid), a nickname, a headimg string, and two
 * int fields named focus and shield.
 */
package com.welvorix.cloudlife.mod;

public class PostsUserMod {
	public PostsUserMod(){
		
	}
	public PostsUserMod(String userid,String muserid,String nickname,String headimg,int focus,int shield){
		this.userid=userid;
		this.muserid=muserid;
		this.nickname=nickname;
		this.headimg=headimg;
		this.focus=focus;
		this.shield=shield;
	}
	/**
	 * Strings start empty rather than null, so a profile built with the no-argument constructor
	 * can have its text fields read without null checks.
	 */
	public String userid="";
	public String muserid="";
	public String nickname="";
	public String headimg="";
	/**
	 * focus and shield start at -1 rather than 0. A profile built with the no-argument constructor
	 * reports -1 for both until a setter or the full constructor assigns them.
	 */
	public int focus=-1;
	public int shield=-1;
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getMuserid() {
		return muserid;
	}
	public void setMuserid(String muserid) {
		this.muserid = muserid;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getHeadimg() {
		return headimg;
	}
	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}
	public int getFocus() {
		return focus;
	}
	public void setFocus(int focus) {
		this.focus = focus;
	}
	public int getShield() {
		return shield;
	}
	public void setShield(int shield) {
		this.shield = shield;
	}
}
