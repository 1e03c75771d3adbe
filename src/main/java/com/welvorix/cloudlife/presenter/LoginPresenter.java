/*
 * Drives login flows around a LoginAction. onRegisterDaemonLoginAction builds the action,
 * registers it for daemon broadcasts and stores it in mLoginAction, and onAutoLogin then uses that
 * action, so registration must come first. The action reports back to this presenter through
 * onActionReceive, which forwards each message to the listener given at registration. The two
 * logout methods mark the login as failed, exit the account and reopen LoginActivity. One is for
 * an activity and the other works from any Context.
 */
package com.welvorix.cloudlife.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.BaseActivity;
import com.welvorix.cloudlife.activity.LoginActivity;
import com.welvorix.cloudlife.jni.MessageTable;
import com.welvorix.lib.action.AppAction;
import com.welvorix.lib.action.LoginAction;
import com.welvorix.lib.content.bean.daobeans.UserBean;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.content.listener.annotation.Restructure;
import com.welvorix.lib.presenter.BasePresenter;
import com.welvorix.lib.util.DpBroadcastManager;

@Restructure(reason = "结构不合理", version = "1.2.1")
public class LoginPresenter extends BasePresenter implements
		OnActionReceiveListener {

	/**
	 * Set only by onRegisterDaemonLoginAction and null until then.
	 */
	private LoginAction mLoginAction = null;
	private OnActionReceiveListener listener = null;

	/**
	 * 登陆失败后。
	 * <P>
	 * 将出错时的信息封装到Intent，注销账号并回到登录界面
	 * 
	 * @param context
	 * @param action
	 * @param msg
	 */
	public void onLoginFailAndLogout(BaseActivity context, LoginAction action,
			Message msg) {
		Intent intent = new Intent(context, LoginActivity.class);

		/*
		 * 如果是其他同时登陆导致ServerExit，则弹出提示信息
		 */
		if (msg != null) {
			// arg2 DPLOGIN_ERROR_RELOGIN sets the relogin extra for LoginActivity; arg2
			// DPLOGIN_ERROR_WRONGPSD shows the wrong-user toast instead.
			if (msg.arg2 == MessageTable.DpLogin.DPLOGIN_ERROR_RELOGIN)
				intent.putExtra(LoginActivity.VIEW_LOGIN_RELOGIN, true);
			if (msg.arg2 == MessageTable.DpLogin.DPLOGIN_ERROR_WRONGPSD)
				context.showToast(context.getString(R.string.LogWrongUser));
		}
		// Order: mark the login as failed, exit the account, then open LoginActivity and finish
		// this activity so it does not stay behind the login screen.
		action.doLoginFail();
		AppAction aa = new AppAction();
		aa.doExitAccount();
		context.startActivity(intent);
		context.finish();

	}

	public void onServiceLoginFailAndLogout(Context context,
			LoginAction action, Message msg) {
		Intent intent = new Intent(context, LoginActivity.class);
		/*
		 * 如果是其他同时登陆导致ServerExit，则弹出提示信息
		 */
		if (msg != null)
			if (msg.arg2 == MessageTable.DpLogin.DPLOGIN_ERROR_RELOGIN)
				intent.putExtra(LoginActivity.VIEW_LOGIN_RELOGIN, true);
		// NEW_TASK is required because context may not be an Activity, for example a service.
		// REORDER_TO_FRONT brings a running LoginActivity forward instead of starting another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		action.doLoginFail();
		AppAction aa = new AppAction();
		aa.doExitAccount();
		context.startActivity(intent);

	}

	/**
	 * 注册守护登录Action,并将其消息转发给监听器。
	 * 
	 * @param context
	 * @param l
	 * @param isStrictMode
	 */
	public void onRegisterDaemonLoginAction(Context context, OnActionReceiveListener l,
			boolean isStrictMode) {
		LoginAction action = new LoginAction();
		DpBroadcastManager broadcastManager = DpBroadcastManager
				.getInstance(context);
		broadcastManager.registerDaemonBroadcast(action, 2);
		action.setOnDaemon(2);
		action.bindAction(context);
		// The presenter, not l, becomes the action's listener; l is kept and reached through
		// onActionReceive.
		action.setOnActionReceiveListener(this);
		listener = l;
		action.setIsStrictMode(isStrictMode);
		mLoginAction = action;
	}

	/**
	 * 自动登录
	 * 
	 * @return 如果成功返回true, 否则返回false
	 */
	public boolean onAutoLogin() {
		LoginAction action = mLoginAction;
		// JNI init runs before the auto-login attempt, and a null UserBean counts as failure.
		action.doInitJni();
		UserBean userBean = action.doAutoLogin();
		return userBean != null ? true : false;
	}

	/**
	 * 将局部监听器通过Presenter开放
	 * 
	 * @param msg
	 *            :内部消息，
	 * @param status
	 *            ：状态码
	 * @return 是否将消息拦截
	 */
	@Override
	public boolean onActionReceive(Message msg, int status) {
		if (listener != null) {
			return listener.onActionReceive(msg, status);
		}
		// With no listener, the message is reported as not intercepted.
		return false;
	}
}
