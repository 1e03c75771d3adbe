/*
 * Callback contract through which a data presenter hands a list view new post lists tagged with a
 * fetch direction, and like changes.
 */
package com.welvorix.cloudlife.presenter.listview;

import com.welvorix.cloudlife.mod.PostsMod;

import java.util.List;

public abstract class PostsListObserver {

	/**
	 * 刷新新的列表
	 * @param list
	 */
	public abstract void notifyNewPostsList(Direction direction, List<PostsMod> list);
	
	public abstract void notifyGood(int position, PostsMod p);

	public enum Direction{
		/* 1者增特量,2为向旧查看 */
		TOP,NEW,OLD;
	}
}
