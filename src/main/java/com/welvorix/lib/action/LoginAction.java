/*
 * Drives login through the native library: it starts and stops the JNI layer, sends login
 * requests, and turns registration results into local broadcasts for listeners. onReceive works in
 * two passes. A "jni_receive_message" carrying WM_DEV_REGISTE is re-broadcast under
 * FLAG_LOGIN_RECEIVEMSG with a result code. That second broadcast updates the AccountCenter
 * unlogin flag and calls callback. The last auto-login user name is kept in shared preferences:
 * doLoginSuccess writes it, failures clear it, and doAutoLogin reads it. bindAction must run first
 * so the context is set and the receiver is registered.
 */
package com.welvorix.lib.action;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;

import com.welvorix.cloudlife.application.DP600Application;
import com.welvorix.cloudlife.jni.JniClass;
import com.welvorix.cloudlife.jni.MessageTable;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.daobeans.LifeMsgBean;
import com.welvorix.lib.content.bean.daobeans.RoomBean;
import com.welvorix.lib.content.bean.daobeans.UserBean;
import com.welvorix.lib.content.bean.daobeans.VisitorBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.dao.LifeMsgDao;
import com.welvorix.lib.dao.RoomDao;
import com.welvorix.lib.dao.UserDao;
import com.welvorix.lib.dao.VisitorDao;
import com.welvorix.lib.util.DpLog;
import com.welvorix.lib.util.FileUtil;
import com.welvorix.lib.util.SharedPreferencesUtils;

import java.util.ArrayList;

public class LoginAction extends BaseAction {
	private final String FLAG_LOGIN_RECEIVEMSG = "login_receivemsg";
	private final String FLAG_LOGIN_RECEIVEMSG_WHAT = "login_receivemsg_what";
	private final String FLAG_LOGIN_RECEIVEMSG_OBJ = "login_receivemsg_obj";
	private static final String FLAG_LOGIN_AUTOLOGIN = "autoLogin";

	/**
	 * These are the actions registered in bindAction. They include this class's own re-broadcast
	 * action, so the same receiver handles both passes.
	 */
	private final String[] categories = new String[] {
			"jni_receive_message", FLAG_LOGIN_RECEIVEMSG };

	/**
	 * When true, every code other than success is treated as a failure. When false, only the codes
	 * listed in onReceive are.
	 */
	private boolean mIsStrictMode = true;

	public LoginAction() {
	}

	public void setIsStrictMode(boolean bool) {
		mIsStrictMode = bool;
	}

	@Override
	public void bindAction(Context context) {
		setContext(context);
		registerLocalReceiver(categories);
	}

	public void doInitJni() {
		JniClass jni = JniClass.getInstance();
		jni.DPCallInit(FileUtil.getCachePath(getApplicationContext()),
				DP600Application.JNI_SAVE_LOG);
	}

	public void doUninitJni() {
		JniClass jni = JniClass.getInstance();
		jni.DPCallUnInit();
	}

	/**
	 * Returns the stored user whose name matches the saved auto-login name and starts a login for
	 * them. Returns null if no name is saved or no stored user matches. The login outcome arrives
	 * later through onReceive, not in this return value.
	 */
	public UserBean doAutoLogin() {
		// 查询数据库中自动登录
		String username = getLastAutoLoginUser();
		UserBean userBean = null;
		// The saved name is empty when it was never set or when a failed login cleared it.
		if (!username.equals("")) {
			// 数据库查询
			UserDao dao = new UserDao();
			UserBean[] userArray = dao.queryUserArray(DbHelper.getInstance());
			for (UserBean user : userArray) {
				if (user.getUserName().equals(username)) {
					userBean = user;
					doLogin(user.getUserName(), user.getPassword());
					break;
				}
			}
		}
		return userBean;
	}

	public void doLogin(String userName, String pwd) {
		JniClass jniClass = JniClass.getInstance();
		String LoginIP = DpRunEnvironment.mStrLoginIP;
		int LoginPort = 13003;
		jniClass.DPLogin(userName, pwd, LoginIP, LoginPort);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AccountCenter accountCenter = AccountCenter.getInstance();
		// Without an AccountCenter instance, both broadcast kinds are ignored.
		if (accountCenter == null) {
			return;
		}
		if (action.equals("jni_receive_message")) {
			Message msg = parserJniMessage(intent);
			String strxml = (String) msg.obj;
			DpLog.i("LoginAction receive : " + "message->"
					+ Integer.toHexString(msg.what) + " session->" + msg.arg1
					+ " intparam->" + msg.arg2 + " strxml->" + strxml);

			switch (msg.what) {
			case MessageTable.WM_DEV_REGISTE:
				Intent i = new Intent(FLAG_LOGIN_RECEIVEMSG);
				i.putExtra(FLAG_LOGIN_RECEIVEMSG_OBJ, msg);
				// && binds tighter than ||, so this reads as (strict and not success) or arg2 is
				// one of the listed failure codes. For example, with strict mode off,
				// DPLOGIN_ERROR_UNLOGIN is not listed and so falls to the success code 1114113.
				if (mIsStrictMode && msg.arg2 != MessageTable.DpLogin.DPLOGIN_ERROR_SUCCESS
						|| msg.arg2 == MessageTable.DpLogin.DPLOGIN_ERROR_WRONGPSD
						|| msg.arg2 == MessageTable.DpLogin.DPLOGIN_ERROR_NOSUCHUSER
						|| msg.arg2 == MessageTable.DpLogin.DPLOGIN_ERROR_NOSERVICE
						|| msg.arg2 == MessageTable.DpLogin.DPLOGIN_ERROR_MAXCOUNT
						|| msg.arg2 == MessageTable.DpLogin.DPLOGIN_ERROR_RELOGIN
						|| msg.arg2 == MessageTable.DpLogin.DPLOGIN_ERROR_NATCHECK
						|| msg.arg2 == MessageTable.DpLogin.DPLOGIN_ERROR_OTHER) {
					// 不是成功登录
					JniClass jni = JniClass.getInstance();
					if (jni != null) {
						jni.DPLogout();
					}
					// 清除上个用户的自动登录信息
					setLastAutoLoginUser("");
					i.putExtra(FLAG_LOGIN_RECEIVEMSG_WHAT, 1114114);
				} else {
					i.putExtra(FLAG_LOGIN_RECEIVEMSG_WHAT, 1114113);
				}
				// The re-broadcast is caught by this same receiver under FLAG_LOGIN_RECEIVEMSG,
				// which then forwards the message to callback.
				sendLocalBroadcast(i);
				requestInterceptBroadcast();
				break;
			}
		} else if (action.equals(FLAG_LOGIN_RECEIVEMSG)) {
			// The code falls back to -1 if the extra is absent.
			int resultCode = intent.getIntExtra(FLAG_LOGIN_RECEIVEMSG_WHAT, -1);
			Message msg = intent.getParcelableExtra(FLAG_LOGIN_RECEIVEMSG_OBJ);

			// DPLOGIN_ERROR_UNLOGIN sets the unlogin state, and once it is set only a later
			// DPLOGIN_ERROR_SUCCESS clears it. Other codes leave it as it is.
			if (msg.arg2 == MessageTable.DpLogin.DPLOGIN_ERROR_UNLOGIN) {
				accountCenter.setUnLogin(true);
			} else if (accountCenter.isUnLogin()) {
				if (msg.arg2 == MessageTable.DpLogin.DPLOGIN_ERROR_SUCCESS) {
					accountCenter.setUnLogin(false);
				}
			}
			// callback receives the original native Message together with 1114113 or 1114114 as
			// chosen above.
			callback(msg, resultCode);
		}
	}

	/**
	 * Looks for the room whose oid equals the user's last_oid and loads that room's life messages
	 * and visitors. If no room matches, including when the list is empty, it stores the user with
	 * a null room and null lists.
	 */
	public void doLoginSuccess(UserBean user) {
		RoomDao dao = new RoomDao();
		ArrayList<RoomBean> roomList = dao.queryRoomList(
				DbHelper.getInstance(), user.getId());
		for (RoomBean room : roomList) {
			if (room.getOid() == user.getLast_oid()) {
				LifeMsgDao lifeMsgDao = new LifeMsgDao();
				VisitorDao visitorDao = new VisitorDao();
				ArrayList<LifeMsgBean> lifeMsgList = lifeMsgDao
						.queryLifeMsgList(DbHelper.getInstance(), user.getId(),
								room.getOid());
				ArrayList<VisitorBean> visitorList = visitorDao
						.queryVisitorList(DbHelper.getInstance(), user.getId(),
								room.getOid());
				doLoginSuccess(user, room, lifeMsgList, visitorList);
				return;
			}
		}
		doLoginSuccess(user, null, null, null);
	}

	public void doLoginSuccess(UserBean user, RoomBean room,
			ArrayList<LifeMsgBean> lifeMsgList,
			ArrayList<VisitorBean> visitorList) {
		// 登录成功后，保存用户登录信息
		AccountCenter accountCenter = AccountCenter.getInstance();
		accountCenter.setLoginInfo(user, room, lifeMsgList, visitorList);
		setLastAutoLoginUser(user.getUserName());
	}

	/**
	 * Logout stores nulls for every field of the login info.
	 */
	public void doLogout() {
		JniClass.getInstance().DPLogout();
		AccountCenter accountCenter = AccountCenter.getInstance();
		if (accountCenter != null) {
			accountCenter.setLoginInfo(null, null, null, null);
		}
	}

	/**
	 * This mirrors the failure path in onReceive: log out, then forget the auto-login user.
	 */
	public void doLoginFail() {
		doLogout();
		setLastAutoLoginUser("");
	}

	public String getLastAutoLoginUser() {
		SharedPreferences perferences = SharedPreferencesUtils
				.getSharedUtilInstance().getSharedPreferences(
						getApplicationContext());
		return perferences.getString(FLAG_LOGIN_AUTOLOGIN, "");
	}

	public void setLastAutoLoginUser(String username) {
		SharedPreferences perferences = SharedPreferencesUtils
				.getSharedUtilInstance().getSharedPreferences(
						getApplicationContext());
		// commit() writes synchronously, so the saved name is persisted before the call returns.
		perferences.edit().putString(FLAG_LOGIN_AUTOLOGIN, username).commit();
	}
}
