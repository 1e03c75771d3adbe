/*
 * Callback that receives a handler Message with its what code and returns a boolean.
 */
package com.welvorix.lib.content.listener;

import android.os.Message;

public interface OnActionReceiveListener {

	public boolean onActionReceive(Message msg, int what);
}
