/*
 * Keeps the letter-history list in memory and registers each entry's user in the PostsUserManager
 * it shares with PostsManager. setLetterHistory replaces the list outright. addLetterHistory
 * merges the new entries into the current list by _id, with new values winning, then orders the
 * result by curtime, newest first. Both paths update the users before the list is read.
 */
package com.welvorix.cloudlife.user;

import com.welvorix.cloudlife.mod.LetterHistoryDto;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.lib.media.MediaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 留言的信息管理
 * 
 */
public class LetterHistoryManager {

	private PostsUserManager mPostsUserManager = null;
	private ArrayList<LetterHistoryDto> mLetterHistoryList = null;

	public LetterHistoryManager(PostsUserManager postsUserManager) {
		mPostsUserManager = postsUserManager;
	}

	/**
	 * When no list is set, a new empty list is returned that is not stored, so additions to it are
	 * lost.
	 */
	public ArrayList<LetterHistoryDto> getLetterHistoryList() {
		if(mLetterHistoryList == null){
			return new ArrayList<LetterHistoryDto>();
		} else {
			return mLetterHistoryList;
		}
	}
	public void setLetterHistory(MediaManager bmpManager, ArrayList<LetterHistoryDto> list) {
		// The caller's list object is stored itself, so clearLetter later empties that same
		// object.
		mLetterHistoryList = list;
		updatePostsUser(bmpManager, list);
	}
	public void addLetterHistory(MediaManager bmpManager, boolean isNew,
			ArrayList<LetterHistoryDto> list) {
		updatePostsUser(bmpManager, list);
		mLetterHistoryList = sort(list);
	}
	
	private void updatePostsUser(MediaManager bmpManager, ArrayList<LetterHistoryDto> list) {
		for (LetterHistoryDto arr : list) {
			PostsUserMod letterUser = arr.getUserinfo();
			mPostsUserManager.findPostsUserById(letterUser.getUserid());
			mPostsUserManager.updatePostsUser(bmpManager, letterUser);		
		}
	}
	
	/**
	 * Example: current A(curtime 5) and B(3), new B(9) gives a map of A(5) and B(9), sorted to
	 * B(9), A(5).
	 */
	private ArrayList<LetterHistoryDto> sort(ArrayList<LetterHistoryDto> list) {
		Map<String, LetterHistoryDto> map = new HashMap<String, LetterHistoryDto>();
		for (LetterHistoryDto user : getLetterHistoryList()) {// 原有数据放入 map
			String userid = user.get_id();
			map.put(userid, user);
		}
		for (LetterHistoryDto postsuser : list) {// 用新的值覆盖原有数据
			String userid = postsuser.get_id();
			map.put(userid, postsuser);
		}
		ArrayList<LetterHistoryDto> newPostsUsers = new ArrayList<LetterHistoryDto>(map.values());
		Collections.sort(newPostsUsers, new Comparator<LetterHistoryDto>() {
			@Override
			public int compare(LetterHistoryDto lhs, LetterHistoryDto rhs) {
				// Negated difference gives descending curtime: lhs 9 and rhs 5 yield -4, so lhs
				// comes first.
				return (int) -(lhs.getCurtime() - rhs.getCurtime());
			}
		});
		return newPostsUsers;
	}
	
	public void clearLetter() {
		// Clears in place and keeps the list object; a null list is left as null.
		if(mLetterHistoryList != null)
			mLetterHistoryList.clear();
	}
}
