/*
 * Handles incoming intercom calls. bindAction listens locally for JNI messages, async messages and
 * the internal new-call broadcast, and through the context for ACTION_CLOSE_SYSTEM_DIALOGS. A
 * new-call message is hung up if a call is already active; otherwise it is stored in
 * AccountCenter, the device is woken and the new-call broadcast is sent so the listener is told.
 * doHangup ends the stored call and clears that state, photo messages are saved to the account's
 * cache path, and other JNI messages go to the listener.
 */
package com.welvorix.lib.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.welvorix.cloudlife.jni.JniClass;
import com.welvorix.cloudlife.jni.MessageTable;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.bean.daobeans.IntercomBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.dao.IntercomDao;
import com.welvorix.lib.util.DpLog;
import com.welvorix.lib.util.ImageUtil;
import com.welvorix.lib.util.PowerUtils;

import java.util.ArrayList;

public class CallinAction extends BaseAction {
	private String SYSTEM_REASON = "reason";
	private String SYSTEM_HOME_KEY = "homekey";
	private final String[] categories = new String[] {
			"jni_receive_message", "async_receive_message",
			"callin_do_newcallin" };
	private final String[] homeCategories = new String[] {
			Intent.ACTION_CLOSE_SYSTEM_DIALOGS};

	@Override
	public void bindAction(Context context) {
		setContext(context);
		registerLocalReceiver(categories);
		registerReceiver(homeCategories);
	}
	
	@Override
	public void unbindAction() {
		// Must run before super, because unregisterLocalReceiver sets mReceiver to null and
		// unregisterReceiver needs that field.
		unregisterReceiver();
		super.unbindAction();
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("jni_receive_message")){
			Message msg = parserJniMessage(intent);
			String strxml = (String) msg.obj;
			DpLog.i("CallinAction receive : message->"
					+ Integer.toHexString(msg.what) + " session->" + msg.arg1
					+ " intparam->" + msg.arg2 + " strxml->" + strxml);
			AccountCenter account = AccountCenter.getInstance();
			switch (msg.what) {
			case MessageTable.WM_DEV_NEW_CALLIN:
				// 新的呼入
				requestInterceptBroadcast();
				if (strxml.equals(""))
					return;
				// One call at a time: a second incoming session is hung up using its session id
				// from arg1.
				if (account.isOnCallin()) {
					DpLog.i("isOnCallin true, hangup call in.");
					JniClass.getInstance().DPCallHangup(msg.arg1);
				} else {
					if (account.getCallinMsg() != null) {
						DpLog.w("isOnCallin false, but callin Message is not null.");
						DpLog.w("如果不是之前呼叫快速挂断引发的，可能会引发某些问题。");
					}
					Message m = parserJniMessage(intent);
					account.setCallinMsg(m);
					account.setOnCallin(true);
					PowerUtils.requestSystemWakeUp(getApplicationContext(), true);
					
					Intent i = new Intent();
					i.setAction("callin_do_newcallin");
					// This broadcast returns to this action through its own filter and reaches the
					// listener in the callin_do_newcallin branch below.
					sendLocalBroadcast(i);
				}
				break;
			case MessageTable.MSG_TYPE_SEND_PHOTO:
				// 抓拍图片，保存到缓存路径
				requestInterceptBroadcast();
				// Reads the raw byte extra rather than the GBK string, since toIntent carries
				// both.
				byte[] imgArray = intent.getByteArrayExtra("jni_message_bytearray");
				if (imgArray != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(imgArray, 0, imgArray.length);
					ImageUtil.saveBitmap(bitmap, account.getCacheBmpPath(), 40);
				}
				break;
			default:
				// callback returns false without a live listener, so MSG_TYPE_LOCK_OPEN then
				// passes on to later receivers.
				boolean handled = callback(msg, 0);
				// For MSG_TYPE_LOCK_OPEN, the broadcast is intercepted only when the listener reports
				// that it handled it.
				if (msg.what == MessageTable.MSG_TYPE_LOCK_OPEN && handled) {
					requestInterceptBroadcast();
				}
				break;
			}
		}else if(action.equals("callin_do_newcallin")){
			callback(new Message(), 1048585);
		}else if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
			//处理按Home键程序
			String reason = intent.getStringExtra(SYSTEM_REASON);
			// Only the home-key reason reaches the listener; calling equals on the constant also
			// copes with a missing reason.
			if(SYSTEM_HOME_KEY.equals(reason)){
				DpLog.e("home2333333333333333333333333");
				callback(new Message(), 1179649);
			}
		}
	}

	public String doFindIntercomPosition(String intercomname){
		IntercomDao dao = new IntercomDao();
		ArrayList<IntercomBean> list = dao.queryIntercomList(DbHelper.getInstance(),
				AccountCenter.getInstance().getUid());
		// Linear scan for the first intercom whose user equals the name; null when none matches.
		for(IntercomBean bean : list){
			if(bean.getUser().equals(intercomname)){
				return bean.getPos();
			}
		}
		return null;
	}
	
	public void doHangup() {
		JniClass jni = JniClass.getInstance();
		AccountCenter account = AccountCenter.getInstance();
		Message msg = account.getCallinMsg();
		// With no stored call this returns at once, so a second call does nothing.
		if (msg == null) {
			DpLog.w("CallinAction call doHangup() warning:CallinMsg is null,"
					+ "the method will do nothing and return soon.");
			return;
		}else {
			// Hangs up by the session id saved from arg1, then clears the state so the next
			// incoming call is accepted.
			jni.DPCallHangup(msg.arg1);
			account.setCallinMsg(null);
			account.setOnCallin(false);
		}
		
	}
}
