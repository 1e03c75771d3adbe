package com.welvorix.cloudlife.listener;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * One listener can serve several fragments, since the source fragment is passed in.
 */
public interface OnArticleSelectedListener {
	/**
	 * 选择item
	 * @param f 选择item的所属的fragment
	 * @param position 选择item的位置
	 * @param infos 选择的附带信息
	 * @param isChild 是否属于child 
	 */
	public void onArticleSelected(Fragment f, int position, Bundle infos,boolean isChild);
}
