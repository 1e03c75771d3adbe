/*
 * Forwards native message values as local broadcasts built by toIntent; bindAction does nothing.
 */
package com.welvorix.lib.action;

import android.content.Context;

public class JniAction extends BaseAction {
	public JniAction(Context context) {
		this.setContext(context);
	}

	public void bindAction(Context context) {

	}
	
	public void sendMessage(int msg, int session, int intparam, Object arrayparam) {
		sendLocalBroadcast(toIntent(msg, session, intparam, arrayparam));
	}
}
