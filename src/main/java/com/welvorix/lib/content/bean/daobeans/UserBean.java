/*
 * Holds one user row: the login name, the plain password, the last chosen room, a photo path and a
 * nickname. id is -1 until the row is stored.
 */
package com.welvorix.lib.content.bean.daobeans;

/**
 * 用户节点, one row of tbl_user. The password is kept as typed.
 */
public class UserBean {
	/**
	 * The tbl_user _id; -1 until the row is stored.
	 */
	public long id;

	public String userName;

	public String password;

	/**
	 * 最后选择的楼盘oid, -1 means no room.
	 */
	public long last_oid = -1;

	public String photoPath;

	public String nickName;

	public UserBean() {
		id = -1;
	}

	/**
	 * Chains to the no-argument constructor so that id still starts at -1.
	 */
	public UserBean(String userName, String password) {
		this();
		this.userName = userName;
		this.password = password;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public long getLast_oid() {
		return last_oid;
	}

	public void setLast_oid(long last_oid) {
		this.last_oid = last_oid;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
