/*
 * Runs a UserAction that is bound to the application context and flagged with setOnDaemon(1), and
 * reacts to its messages without needing an activity. Registering binds the action and installs
 * the listener; unregistering unbinds it and removes the listener from the action. onActionReceive
 * handles three result codes. It passes the message to doNewCallin, or opens CallinActivity one
 * second later if AccountCenter still reports a call in progress, or calls doHangup on a new
 * CallinAction. All other codes go to callback.
 */
package com.welvorix.cloudlife.presenter.user;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.welvorix.cloudlife.activity.CallinActivity;
import com.welvorix.lib.action.CallinAction;
import com.welvorix.lib.action.UserAction;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.listener.OnActionReceiveListener;

import java.lang.ref.WeakReference;

/**
 * 常态用户
 *
 */
public class UserDaemonPresenter extends BaseUserPresenter {

	private WeakReference<Context> refContext = null;
	
	public UserDaemonPresenter(Context context) {
		super();
		// The application context is kept instead of the context passed in, so the presenter never
		// holds an activity.
		Context daemonContext = context.getApplicationContext();
		refContext = new WeakReference<Context>(daemonContext);
	}

	/**
	 * 注册常态用户
	 * @param listener
	 */
	public void onRegisterDaemonUserAction(OnActionReceiveListener listener) {
		Context context = getReference(refContext);
		// If the context has been collected, registration does nothing and no listener is set.
		if(context != null) {
			UserAction user = getAction();
			user.setOnDaemon(1);
			user.bindAction(context);
			setOnActionReceiveListener(listener);
		}
	}

	/**
	 * 注销后台保护
	 */
	public void onUnregisterDaemonUserAction() {
		UserAction user = getAction();
		user.unbindAction();
		user.setOnActionReceiveListener(null);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onActionReceive(Message msg, int resultCode) {
		boolean res = false;
		UserAction ua = getAction();
		switch(resultCode) {
		case 1048584:
			ua.doNewCallin(new CallinAction(), msg);
			res = true;
			break;
		case 1048585:
			// The check runs 1000 ms later and reads isOnCallin again, so no screen opens if the
			// call ended in that time; new Handler() needs a Looper on the calling thread.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){
					Context applicationContext = getReference(refContext);
					if(applicationContext != null){
						AccountCenter cen = AccountCenter.getInstance();
						if(cen != null && cen.isOnCallin()){
							Intent in = new Intent(applicationContext, CallinActivity.class);
				            // NEW_TASK is required to start an activity from a non-activity
				            // context; REORDER_TO_FRONT brings an existing CallinActivity forward
				            // instead of stacking another.
				            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				            applicationContext.startActivity(in);
						}
					}
				}
			}, 1000);
			res = true;
			break;
		case 1048592:
			final CallinAction callinAct = new CallinAction();
			callinAct.doHangup();
			res = true;
			break;
		}
		return res || callback(msg, resultCode);
	}
}
