/*
 * Bundles the reply view of a post: an error code and message, a mainuser profile, the topic as a
 * PostsMod, a list of PostsReplyMod replies, and a list of PostsUserMod profiles. Fields are
 * public and also exposed through getters and setters. Objects and lists start as null and are
 * held by reference.
 */
package com.welvorix.cloudlife.mod;

import java.util.List;

public class PostsReplyResponseMod {
	public int error=0;
	public String what="";
	public PostsUserMod mainuser=null;
	public PostsMod topic=null;
	public List<PostsReplyMod> objs=null;
	public List<PostsUserMod> users=null;
	
	public PostsReplyResponseMod() {
	}
	/**
	 * Assigns each argument directly, so no list is copied and none is checked for null.
	 */
	public PostsReplyResponseMod(int error,String what,PostsUserMod mainuser ,PostsMod topic,List<PostsReplyMod> objs,List<PostsUserMod> users) {
		this.error=error;
		this.what=what;
		this.mainuser=mainuser;
		this.topic=topic;
		this.objs=objs;
		this.users=users;
	}
	public int getError() {
		return error;
	}
	public void setError(int error) {
		this.error = error;
	}
	public String getWhat() {
		return what;
	}
	public void setWhat(String what) {
		this.what = what;
	}
	public PostsUserMod getMainuser() {
		return mainuser;
	}
	public void setMainuser(PostsUserMod mainuser) {
		this.mainuser = mainuser;
	}
	public PostsMod getTopic() {
		return topic;
	}
	public void setTopic(PostsMod topic) {
		this.topic = topic;
	}
	public List<PostsReplyMod> getObjs() {
		return objs;
	}
	public void setObjs(List<PostsReplyMod> objs) {
		this.objs = objs;
	}
	public List<PostsUserMod> getUsers() {
		return users;
	}
	public void setUsers(List<PostsUserMod> users) {
		this.users = users;
	}
}
