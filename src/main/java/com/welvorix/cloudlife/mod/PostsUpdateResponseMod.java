package com.welvorix.cloudlife.mod;

/**
 * Gson reply of /unceasing: {"count":N}, the number of posts newer than the one sent.
 */
public class PostsUpdateResponseMod {
	public int count=0;
	
	public int getCount() {
		return count;
	}
}
