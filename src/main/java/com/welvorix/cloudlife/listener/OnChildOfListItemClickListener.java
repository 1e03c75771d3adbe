package com.welvorix.cloudlife.listener;

import android.view.View;

/**
 * 选择列表子项的某个元素
 */
public interface OnChildOfListItemClickListener {
	/**
	 * 子项中的某个元素被选中
	 * @param view 子项中的某个元素
	 * @param position 子项中的某个元素的位置
	 */
	public void onChildOfListItemClick(View view, int position);
}
