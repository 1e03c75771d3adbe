/*
 * Base for actions that exchange local broadcasts with the UI and native layer. A subclass calls
 * setContext, usually from bindAction, then registerLocalReceiver; incoming intents reach the
 * inner receiver, which passes them to onReceive unless an earlier receiver marked them finished.
 * Results go to a weakly held listener through callback, and outgoing intents through
 * sendLocalBroadcast. When setOnDaemon set an action code, registration goes through the broadcast
 * manager's daemon calls and matchAction tests the stored filter instead of creating a receiver.
 */
package com.welvorix.lib.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.bean.daobeans.UserBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.dao.UserDao;
import com.welvorix.lib.util.DpBroadcastManager;
import com.welvorix.lib.util.DpLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

/**
 * 所有Action的基类，提供对广播的封装操作。<br>
 * 继承BaseAction的类一般都是提供某一特定功能的类。<br>
 * BaseAction将收到的广播交给内部的广播接收类{@link ActionBroadcastReceiver}，再转到{@link #onReceive(Context, Intent)}处理，<br>
 * 如需通知UI，则使用{@link #setOnActionReceiveListener(OnActionReceiveListener)}设置的监听者。<br>
 * 注：广播注册，需要提供{@link Context}对象。<br>
 */
public abstract class BaseAction {

	/**
	 * 关于广播的内部接收类，在{@link #registerLocalReceiver(String[])}中动态注册；<br>
	 * 已被拦截的广播不再处理。
	 */
	private class ActionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receivers that see the same intent object after an interception skip it.
			if (intent.getBooleanExtra(FLAG_BASE_BROADCASTFINISH, false))
				return;
			BaseAction.this.onReceive(context, intent);
			// The request is one-shot: it flags this intent and resets, so the next broadcast is
			// handled normally unless onReceive asks again.
			if (mIsInterceptBroadcast){
				intent.putExtra(FLAG_BASE_BROADCASTFINISH, true);
				mIsInterceptBroadcast = false;
			}
		}
	}

	protected final String FLAG_BASE_BROADCASTFINISH = "broadcast_finish";
	private ActionBroadcastReceiver mReceiver = null;
	private WeakReference<Context> mRefContext = null;
	private DpBroadcastManager mBroadcastManager = null;
	private IntentFilter mActionFilter = null;
	/**
	 * -1 means no daemon code; any other value moves registration and unregistration to the daemon
	 * path.
	 */
	private int actioncode = -1;
	protected WeakReference<OnActionReceiveListener> mRefListener = null;
	/**
	 * Set by requestInterceptBroadcast while onReceive runs and consumed by the inner receiver
	 * right after it.
	 */
	private boolean mIsInterceptBroadcast = false;

	/**
	 * 绑定Action：提供Context并注册所需的广播。
	 */
	public abstract void bindAction(Context context);

	public BaseAction() {

	}

	public BaseAction(Context context) {
		setContext(context);
	}

	/**
	 * 接收广播，子类通过重写该方法处理广播.<br>
	 */
	public void onReceive(Context context, Intent intent) {
	};

	/**
	 * 提供Action所需的context参数，<br>
	 * 这里只保存 context.getApplicationContext() 的弱引用，避免持有Activity/Service造成内存泄露.
	 */
	public void setContext(Context context) {
		context = context.getApplicationContext();
		mBroadcastManager = DpBroadcastManager.getInstance(context);
		mRefContext = new WeakReference<Context>(context);
	}

	private Context checkContext() {
		Context context = null;
		if (mRefContext != null) {
			context = mRefContext.get();
			if (context != null)
				return context;
		}

		// Logs and returns null when no context was set or it was collected; callers then skip
		// registration.
		DpLog.i(this.getClass()
				+ " call sendBroadcast(Intent) error : Context is null, the method is now return.\n"
				+ "Do not call bindAction(Context) or setContext(Context) is most likely course.");
		return context;
	}
	
	protected void requestInterceptBroadcast(){
		// Interception needs the inner receiver; on the daemon path mReceiver is null, so the
		// request has no effect.
		mIsInterceptBroadcast = (mReceiver != null);
	}

	/**
	 * 设置守护的Actioncode，只有{@link #registerLocalReceiver(String[])}后，<br>
	 * 该action的守护才会生效
	 */
	public void setOnDaemon(int actioncode) {
		this.actioncode = actioncode;
	}

	/**
	 * 注册本地广播，并监听对应的广播Action，<br/>
	 * 这样Action接收到相应的广播后，才知道UI发来了请求，<br/>
	 * 
	 * @param category
	 *            , 需要监听的广播action
	 */
	protected void registerLocalReceiver(String[] category) {
		Context context = checkContext();
		if (context != null) {
			IntentFilter filter = addIntentFilter(category);
			if (actioncode != -1) {
				// Daemon path keeps the filter for matchAction and creates no receiver, so
				// hasBroadcast stays false.
				mActionFilter = filter;
				mBroadcastManager.registerDaemonBroadcast(this, actioncode);
			} else {
				mReceiver = new ActionBroadcastReceiver();
				mBroadcastManager.registerReceiver(mReceiver, filter);
			}
		}
	}
	
	protected void registerReceiver(String[] category) {
		Context context = checkContext();
		if(context != null){
			IntentFilter filter = addIntentFilter(category);
			context.registerReceiver(mReceiver, filter);
		}
	}
	
	private IntentFilter addIntentFilter(String[] category){
		IntentFilter filter = new IntentFilter();
		// A null array yields an empty filter that matches no action.
		if (category != null) {
			for (String act : category)
				filter.addAction(act);
		}
		return filter;
	}

	public boolean matchAction(String action){
		// False unless the action was registered on the daemon path.
		return mActionFilter == null ? false : mActionFilter.matchAction(action);
	}
	
	protected boolean hasBroadcast() {
		return mReceiver != null;
	}

	public void setOnActionReceiveListener(OnActionReceiveListener l) {
		if (l != null) {
			mRefListener = new WeakReference<OnActionReceiveListener>(l);
		} else {
			mRefListener = null;
		}
	}

	/**
	 * 通知监听者，返回监听者的处理结果；没有监听者时返回false <br>
	 */
	protected boolean callback(Message msg, int flag) {
		OnActionReceiveListener l = mRefListener == null ? null : mRefListener
				.get();
		return l != null ? l.onActionReceive(msg, flag) : false;
	}

	/**
	 * 发送本地广播.<br>
	 * 调用前须先通过bindAction()或{@link #setContext(Context)}提供{@link Context}.<br>
	 * 
	 * @param intent
	 */
	protected void sendLocalBroadcast(Intent intent) {
		mBroadcastManager.sendBroadcast(intent);
	}
	
	public UserBean getUserBean(){
		AccountCenter account = AccountCenter.getInstance();
		// Looks up the stored user by the current account's user name, so AccountCenter and
		// DbHelper must already be created, as AppAction does.
		UserBean bean = account.getUserBeanWithPsdEncrypted();
		UserDao dao = new UserDao();
		return dao.queryUser(DbHelper.getInstance(), bean.getUserName());
	}

	protected void unregisterLocalReceiver() {
		// Mirrors registerLocalReceiver; the non-daemon branch also clears the field, so a second
		// call does nothing.
		if (actioncode != -1)
			mBroadcastManager.unregisterDaemonReceiver(this);
		else if (mReceiver != null) {
			mBroadcastManager.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	protected void unregisterReceiver() {
		Context context = checkContext();
		if (context != null && mReceiver != null) {
			context.unregisterReceiver(mReceiver);
		}
	}

	/**
	 * 取消本地广播的注册，<br/>
	 */
	public void unbindAction() {
		unregisterLocalReceiver();
	}

	protected Intent toIntent(int what, int arg1, int arg2, Object obj) {
		String strxml = null;
		byte[] bytearray = (byte[]) obj;
		if (obj != null) {
			try {
				// Bytes are decoded as GBK into the string extra while the raw array is carried
				// too, so receivers can read either; on an encoding failure the string stays null.
				strxml = new String(bytearray, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		Intent intent = new Intent("jni_receive_message");
		intent.putExtra("jni_message_what", what);
		intent.putExtra("jni_message_arg1", arg1);
		intent.putExtra("jni_message_arg2", arg2);
		intent.putExtra("jni_message_obj", strxml);
		intent.putExtra("jni_message_bytearray", bytearray);
		return intent;
	}

	protected Message parserJniMessage(Intent intent) {
		Message msg = new Message();
		// Missing extras become 0 and obj is null without a string; the byte array is not copied
		// into the Message and must be read from the intent.
		msg.what = intent.getIntExtra("jni_message_what", 0);
		msg.arg1 = intent.getIntExtra("jni_message_arg1", 0);
		msg.arg2 = intent.getIntExtra("jni_message_arg2", 0);
		msg.obj = intent.getStringExtra("jni_message_obj");
		return msg;
	}

	protected Context getApplicationContext() {
		return mRefContext == null ? null : mRefContext.get();
	}
}
