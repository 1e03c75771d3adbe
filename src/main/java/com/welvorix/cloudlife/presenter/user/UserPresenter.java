/*
 * User presenter tied to an activity. It binds and unbinds the UserAction with that activity and
 * forwards room changes, the first connect and message fetches to the action. It also marks the
 * session offline when the device has no network. onActionReceive reacts only while AccountCenter
 * reports a login. In that case it handles three codes: new-call handling, opening CallinActivity,
 * and clearing the in-call flag, with remaining codes going to callback. When logged out it
 * returns false for every code.
 */
package com.welvorix.cloudlife.presenter.user;

import android.content.Intent;
import android.os.Message;

import com.welvorix.cloudlife.activity.BaseActivity;
import com.welvorix.cloudlife.activity.CallinActivity;
import com.welvorix.lib.action.CallinAction;
import com.welvorix.lib.action.UserAction;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.bean.daobeans.RoomBean;
import com.welvorix.lib.util.NetworkUtil;

/**
 * 用户菜单
 *
 */
public class UserPresenter extends BaseUserPresenter {
	
	public UserPresenter(BaseActivity activity){
		super(null);
		setActivity(activity);
	}
	
	public UserPresenter(BaseActivity activity, BaseUserPresenter pre){
		super(pre);
		setActivity(activity);
	}
	
	public void onRegisterUserAction() {
		BaseActivity activity = getActivity();
		if(activity != null) {
			UserAction user = getAction();
			user.bindAction(activity);
		}
	}
	
	public void onDefaultRoomChanged(RoomBean bean) {
		BaseActivity activity = getActivity();
		if(activity != null) {
			AccountCenter cen = AccountCenter.getInstance();
			// bean must not be null; no action runs when the selected room equals the current one.
			if(!bean.equals(cen.getRoom())){
				UserAction act = getAction();
				act.doRoomSelectionChanged(activity, bean);
			}
		}
	}

	/**
	 * 检查网络
	 */
	public void onCheckUnLogin() {
		BaseActivity act = getActivity();
		if(act != null) {
			AccountCenter acen = AccountCenter.getInstance();
			boolean hasNetwork = NetworkUtil.hasNetwork(act);
			// With no network the session is marked offline.
			acen.setUnLogin(!hasNetwork);
		}
	}
	
	/**
	 * 第一次网络连接 
	 */
	public void onFirstConnect() {
		getAction().doFirstConnect();
	}
	
	/**
	 * 获取消息
	 */
	public void onGetMsg(long msgid){
		getAction().doGetMsg(msgid);
	}
	
	public void onUnregisterUserAction() {
		UserAction user = getAction();
		user.unbindAction();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onActionReceive(Message msg, int resultCode) {
		boolean res = false;
		UserAction ua = getAction();
		AccountCenter cen = AccountCenter.getInstance();
		// When not logged in, every code is dropped, callback is never reached, and false is
		// returned.
		if(cen != null && cen.isLogin()){
			switch(resultCode) {
			case 1048584:
				ua.doNewCallin(new CallinAction(), msg);
				res = true;
				break;
			case 1048585:
				BaseActivity activity = getActivity();
				if(activity != null){
					// Started straight from the activity with no delay and no flags.
					Intent in = new Intent(activity, CallinActivity.class);
					activity.startActivity(in);
				}
				res = true;
				break;
			case 1048592:
				// res stays false here, so this code is also passed on to callback after the flag
				// is cleared.
				cen.setOnCallin(false);
				break;
			}
			// callback only sees codes that the switch did not mark as handled.
			res = res || callback(msg, resultCode);
		}
		return res;
	}
}
