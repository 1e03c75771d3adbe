/*
 * Carries a list of Info entries, each pairing a PostsUserMod with a PostsMod topic, along with an
 * error code, a message string and a mainuser profile.
 */
package com.welvorix.cloudlife.mod;

import java.util.List;

public class PostsResponseMod {
	public int error=0;
	public String what="";
	public  List<Info> info=null;
	public PostsUserMod mainuser=null;
	public PostsResponseMod() {
	}
	public PostsResponseMod(int error,String what,List<Info> info,PostsUserMod mainuser) {
		this.error=error;
		this.what=what;
		this.info=info;
		this.mainuser=mainuser;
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
	public List<Info> getInfo() {
		return info;
	}
	public void setInfo(List<Info> info) {
		this.info = info;
	}
	public PostsUserMod getMainuser() {
		return mainuser;
	}
	public void setMainuser(PostsUserMod mainuser) {
		this.mainuser = mainuser;
	}
	/**
	 * This is a non-static inner class, so building an Info needs an enclosing PostsResponseMod,
	 * as in response.new Info(user, topic). Its two fields are package-private, so code in other
	 * packages uses the getters and setters.
	 */
	public class Info{
		PostsUserMod user=null;
		PostsMod topic=null;
		public Info(){}
		public Info(PostsUserMod user,PostsMod topic){
			this.user=user;
			this.topic=topic;
		}
		public PostsUserMod getUser() {
			return user;
		}
		public void setUser(PostsUserMod user) {
			this.user = user;
		}
		public PostsMod getTopic() {
			return topic;
		}
		public void setTopic(PostsMod topic) {
			this.topic = topic;
		}
	}
}
