/*
 * Pairs a mainuser profile with a plain list of PostsMod posts, plus an error code starting at 0
 * and an empty message. Unlike PostsResponseMod, each post here carries no user of its own.
 */
package com.welvorix.cloudlife.mod;

import java.util.List;

public class PostsSpaceResponseMod {
	public int error=0;
	public String what="";
	public PostsUserMod mainuser=null;
	public List<PostsMod> info=null;
	
	public PostsSpaceResponseMod() {
	}
	/**
	 * Stores the list reference as given, so a null list stays null.
	 */
	public PostsSpaceResponseMod(int error,String what,PostsUserMod mainuser,List<PostsMod> info) {
		this.error=error;
		this.what=what;
		this.mainuser=mainuser;
		this.info=info;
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
	public List<PostsMod> getInfo() {
		return info;
	}
	public void setInfo(List<PostsMod> info) {
		this.info = info;
	}
	
}
