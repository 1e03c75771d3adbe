package com.welvorix.cloudlife.listener;

/**
 * Flag values are not defined here, so sender and listener must agree on them.
 */
public interface OnKeyBordStateChangeListener {
	/**
	 * key board state change
	 * @param flag key board state flag
	 */
	public void onKeyBordStateChange(int flag);
}
