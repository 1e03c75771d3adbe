/*
 * Wraps LocalBroadcastManager in a lazily created singleton and adds fallback "daemon" actions.
 * When sendBroadcast reaches no registered receiver, the intent is posted to a Handler. It is then
 * offered to each stored BaseAction whose matchAction accepts the intent's action string. Daemon
 * actions live in a three-slot array, one slot per type code, and each slot accepts only its
 * matching subclass. The context is held weakly, so a daemon action can receive null once it is
 * gone.
 */
package com.welvorix.lib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.welvorix.lib.action.BaseAction;
import com.welvorix.lib.action.CallinAction;
import com.welvorix.lib.action.LoginAction;
import com.welvorix.lib.action.UserAction;

import java.lang.ref.WeakReference;

/** 
* 对LocalBroadcastManager进行了封装，无接收者时将广播分发给守护Action
 */
public class DpBroadcastManager {
	/*************************************************
	 * 																Common Field
	 ************************************************/
	
	public static final int ACTION_USER = 0x0001;
	/**
	 * Each code is a distinct bit, so registerDaemonBroadcast can test it against actionTable with
	 * a bitwise AND.
	 */
	public static final int ACTION_LOGIN = 0x0002;
	public static final int ACTION_CALLIN = 0x0004;
	
	private LocalBroadcastManager mBroadcastManager = null;
	private WeakReference<Context> mRefContext = null;
	
	// 返回唯一实例
	private static DpBroadcastManager mInstance = null;
	
	// 用一个handler确保后台也能接收到通知
	private Handler handler = new Handler();
	
	// 存放actionTable，进行重复性判断
	private int actionTable = 0;
	/**
	 * Slot 0 holds the user action, 1 the login action and 2 the callin action. putAction fills
	 * them and unregisterDaemonReceiver clears them.
	 */
	private BaseAction[] actionArray = new BaseAction[3];

	
	/*************************************************
	 * 																常规方法(Common Method)
	 ************************************************/
	private DpBroadcastManager(Context context) {
		mBroadcastManager = LocalBroadcastManager.getInstance(context);
		mRefContext = new WeakReference<Context>(context);
	}
	
	/**
	 * Not synchronized. Only the first caller's context is kept and later contexts are ignored.
	 * Construction also creates the Handler field on the calling thread's looper.
	 */
	public static DpBroadcastManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DpBroadcastManager(context);
		}
		return mInstance;
	}
	
	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		mBroadcastManager.registerReceiver(receiver, filter);
	}
	
	public void unregisterReceiver(BroadcastReceiver receiver) {
		mBroadcastManager.unregisterReceiver(receiver);
	}
	
	/**
	 * 发送本地广播；若没有接收者，则交给已注册的守护Action处理
	 * 
	 * @param intent
	 */
	public boolean sendBroadcast(final Intent intent) {
		// LocalBroadcastManager.sendBroadcast returns true when at least one registered receiver
		// matched. Daemon actions run only when it returns false.
		boolean result = mBroadcastManager.sendBroadcast(intent);
		// 当在Activity绑定状态下，则不执行后台Receiver
		if (!result) {
			final String strAction = intent.getAction();
			// Dispatch is deferred to the handler's thread. The action string is read before
			// posting.
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (BaseAction action : actionArray) {
						if (action != null && action.matchAction(strAction)) {
							// The context may be null if it has been collected.
							action.onReceive(mRefContext.get(), intent);
						}
					}
				}
			});
		}
		return result;
	}
	
	/*************************************************
	 * 																特殊方法
	 ************************************************/
	
	/**
	 * 注册守护整个存在过程的广播Action
	 * 
	 * @param action
	 *            要注册的Action
	 * @param actioncode
	 *            Action的类型码，取值为ACTION_USER、ACTION_LOGIN或ACTION_CALLIN
	 */
	
	public void registerDaemonBroadcast(BaseAction action, int actioncode) {
		// Code 0 and any code whose bit is already set in actionTable are rejected. A combined
		// code such as 3 passes this check, but putAction then rejects it because no case matches.
		if (actioncode == 0 || (actionTable & actioncode) != 0) {
			DpLog.w("ActionCombinder combindBroadcast warning: the instance has a same action, do nothing and return soon.");
		} else {
			if (!putAction(action, actioncode)) {
				DpLog.w("ActionCombinder combindBroadcast warning: the action has a wrong actioncode, do nothing and return soon.");
			}
		}
	}
	
	/**
	 * 注销守护Action，使用遍历的方式查找
	 * 
	 * @param action
	 *            要注销的Action
	 */
	public void unregisterDaemonReceiver(BaseAction action) {
		// Compares by identity and clears every slot holding that instance. An unknown action
		// changes nothing.
		for (int i = 0; i < actionArray.length; i++) {
			BaseAction a = actionArray[i];
			if (a != null && a == action) {
				actionArray[i] = null;
			}
		}
	}
	
	/**
	 * A matching code and type replaces whatever the slot held before. An unknown code or a type
	 * mismatch returns false and leaves the array unchanged.
	 */
	private boolean putAction(BaseAction action, int actioncode) {
		boolean result = false;
		switch (actioncode) {
		case DpBroadcastManager.ACTION_USER:
			if (action instanceof UserAction) { // 判断是否类型匹配
				actionArray[0] = action;
				result = true;
			}
			break;
		case DpBroadcastManager.ACTION_LOGIN:
			if (action instanceof LoginAction) {
				actionArray[1] = action;
				result = true;
			}
			break;
		case DpBroadcastManager.ACTION_CALLIN:
			if (action instanceof CallinAction) {
				actionArray[2] = action;
				result = true;
			}
		default:
			break;
		}
		return result;
	}
}
