/*
 * Holds a user-info reply decoded from JSON: an error code plus a PostsUserMod payload.
 */
package com.welvorix.lib.content.bean.jsonbeen;

import com.welvorix.cloudlife.mod.PostsUserMod;

/**
 * 记录userinfo回复的json数据
 */
public class UserInfoResponseBean {
	public int error;

	public PostsUserMod obj;

	public UserInfoResponseBean() {
		// The no-arg default is error 2 with no payload, unlike ReportResponseBean, which defaults
		// to 0.
		this.error = 2;
		this.obj = null;
	}

	public UserInfoResponseBean(int error, PostsUserMod obj) {
		this.error = error;
		this.obj = obj;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public PostsUserMod getObj() {
		return obj;
	}

	public void setObj(PostsUserMod obj) {
		this.obj = obj;
	}
}
