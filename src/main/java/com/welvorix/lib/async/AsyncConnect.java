/*
 * Builds request strings by filling '?' placeholders in fixed templates, wraps each native
 * JniClass call in a Callable and queues it on AsyncManager's single-thread network executor. Each
 * Callable turns the native outcome into one of two integer codes, the first meaning success. The
 * executor call also carries a time value and a MessageTable code, plus the oid for door lists and
 * the oid and direction for message and call-log lists. getCallLogImg checks a disk cache first
 * and posts a UI callback with the bitmap. AsyncManager.createInstance must have run first, since
 * getInstance is dereferenced directly.
 */
package com.welvorix.lib.async;

import android.graphics.Bitmap;
import android.os.Handler;

import com.welvorix.cloudlife.jni.JniClass;
import com.welvorix.cloudlife.jni.MessageTable;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.daobeans.MediaBean;
import com.welvorix.lib.content.bean.daobeans.VisitorBean;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.DiskLruCache;
import com.welvorix.lib.media.MediaManager;
import com.welvorix.lib.util.BitmapLoadUtil;
import com.welvorix.lib.util.DpLog;
import com.welvorix.lib.util.ImageUtil;

import java.io.File;
import java.util.concurrent.Callable;

/***
 * Sends requests through the native JniClass on the network executor.
 * */
public class AsyncConnect {
	/**
	 * getroomlist{"cmd":"getRoomList", "user":"user"}
	 */
	private static final String GetRoomList = "{\"cmd\":\"getRoomList\", \"user\":\"?\"}";

	/**
	 * replaceAll swaps every '?' for userName, so user u1 gives {"cmd":"getRoomList",
	 * "user":"u1"}.
	 */
	public static void getRoomList(final JniClass jni, String userName) {
		final String message = GetRoomList.replaceAll("[?]", userName);
		Callable<Integer> c = new Callable<Integer>() {

			@Override
			public Integer call() {
				boolean result = jni.DpSendMsgToSync(message,
						MessageTable.MSG_TYPE_GET_ROOM_LIST);
				// The Integer is the first code when the native send reports true and the second
				// otherwise.
				return result ? 1245441 : 1245953;
			}
		};
		AsyncManager.getInstance().excuteNetConnect(c,
				9L, MessageTable.MSG_TYPE_GET_ROOM_LIST,
				0, null);
	}

	/**
	 * {"cmd":"update", "appinfo":"600Android", "appver":"?"}
	 */
	private static final String Update = "{\"cmd\":\"update\", \"appinfo\":\"600Android\", \"appver\":\"?\"}";

	public static void update(final JniClass jni, String version) {

		final String message = Update.replaceAll("[?]", version);
		Callable<Integer> c = new Callable<Integer>() {

			@Override
			public Integer call() {
				boolean result = jni.DpSendMsgToSync(message,
						MessageTable.MSG_SOFTWARE_UPLOAD);
				return result ? 1245441
						: 1245953;
			}
		};
		AsyncManager.getInstance().excuteNetConnect(c,
				9L,
				MessageTable.MSG_SOFTWARE_UPLOAD, 0, null);
	}

	/**
	 * Get doorlist
	 */
	private static final String GetDoorList = "{\"cmd\":\"getdoorlist\", \"user\":\"??\", \"oid\":?}";

	public static void getDoorList(final JniClass jni, String userName,
			final long last_oid) {
		// The double '??' must be replaced before the single '?', or the user slot would receive
		// the oid; user u1 and last_oid 7 end the message with "user":"u1", "oid":7}.
		final String message = GetDoorList.replaceAll("[?][?]", userName)
				.replaceAll("[?]", "" + last_oid);

		Callable<Integer> c = new Callable<Integer>() {

			@Override
			public Integer call() {
				boolean result = jni.DpSendMsgToSync(message,
						MessageTable.MSG_TYPE_GET_DOOR_LIST);
				return result ? 1245441 : 1245953;
			}
		};
		AsyncManager.getInstance().excuteNetConnect(c,
				9L,
				MessageTable.MSG_TYPE_GET_DOOR_LIST, last_oid, null);
	}

	/**
	 * Get more lifemsg information
	 */
	private static final String GetMsgList = "{\"cmd\":\"getMessageList\", \"user\":\"?\", \"oid\":?, \"direction\":\"?\", \"start\":?, \"num\":?}";
	private static final String GetCallLogList = "{\"cmd\":\"getCallLogList\", \"user\":\"?\", \"oid\":?, \"direction\":\"?\", \"start\":?, \"num\":?}";

	/**
	 * Managers compare response directions against these strings; the int codes give the same
	 * three directions as -1, 0 and 1.
	 */
	public static final class GetMsgListParam {
		public static final String TYPE_PERSONAL = "personal";
		public static final String TYPE_PUBLIC = "public";
		public static final String DIRECTION_NEW = "new";
		public static final String DIRECTION_TOP = "top";
		public static final String DIRECTION_OLD = "old";
		public static final String DIRECTION_COMMUNITYDOOR = "communitydoor";
		public static final String DIRECTION_UNITDOOR = "unitdoor";
		//-1:new, 0:top, 1:old
		public static final int LIFEMSG_DIRECTION_NEW = -1;
		public static final int LIFEMSG_DIRECTION_TOP = 0;
		public static final int LIFEMSG_DIRECTION_OLD = 1;
	}

	public static void getMsgList(final JniClass jni, String userName,
			final long oid, final String direction, final long start, int num) {
		// Each replaceFirst fills the leftmost remaining '?', so the calls must follow template
		// order: u1, 3, new, 0, 20 gives "user":"u1", "oid":3, "direction":"new", "start":0,
		// "num":20.
		final String message = GetMsgList.replaceFirst("[?]", userName)
				.replaceFirst("[?]", "" + oid).replaceFirst("[?]", direction)
				.replaceFirst("[?]", "" + start)
				.replaceFirst("[?]", "" + num);
		Callable<Integer> c = new Callable<Integer>() {
			@Override
			public Integer call() {
				boolean result = jni.DpSendMsgToSync(message,
						MessageTable.MSG_TYPE_GET_MSG_LIST);
				return result ? 1245441 : 1245953;
			}
		};
		// Unlike getRoomList, this passes the oid and direction to getConnectRunnable instead of 0
		// and null.
		AsyncManager.getInstance().excuteNetConnect(c,
				9L,
				MessageTable.MSG_TYPE_GET_MSG_LIST, oid, direction);
	}
	
	public static void getCallLogList(final JniClass jni, String userName,
			final long oid, final String direction, final long start, int num) {
		final String message = GetCallLogList.replaceFirst("[?]", userName)
				.replaceFirst("[?]", "" + oid).replaceFirst("[?]", direction)
				.replaceFirst("[?]", "" + start)
				.replaceFirst("[?]", "" + num);
		Callable<Integer> c = new Callable<Integer>() {
			@Override
			public Integer call() {
				// Call logs go through DPGetRecordMsg rather than DpSendMsgToSync, but return the
				// same two codes.
				boolean result = jni.DPGetRecordMsg(message,
						MessageTable.MSG_TYPE_GET_CALL_LOG_LIST);
				return result ? 1245441 : 1245953;
			}
		};
		AsyncManager.getInstance().excuteNetConnect(c,
				9L,
				MessageTable.MSG_TYPE_GET_CALL_LOG_LIST, oid, direction);
	}

	public static final String GetCallLogImg ="getCallLogImg";
	public static final String GetCallLogImgSmall = "getCallLogImgSmall";
	
	public static void getCallLogImg(final JniClass jni,
			final Handler handler, final MediaManager mediaManager, final DiskLruCache cache,final MediaDao.MediaUse use,
			final VisitorBean vBean, final String cmd, final String fromPath, final int id, final String easyname, final BitmapLoadUtil.UiCallbackRunnable callback) {
		Callable<Integer> c = new Callable<Integer>() {
			@Override
			public Integer call() {
				DpLog.i("path:" + fromPath);
				boolean result = true;
				// A cache hit under easyname skips the native fetch, posts the cached bitmap and
				// leaves result true.
				MediaBean imgCache = cache.getFastHit(easyname, use);
				if(imgCache == null){// not cached yet, fetch it
					// The native call is given fromPath, and on success the image is decoded from
					// that path, bounded by SIZE_HD_PHOTO in both dimensions.
					result = jni.DPGetRecordImg(fromPath, cmd,id,MessageTable.MSG_TYPE_GET_CALL_LOG_IMG);
					File f = new File(fromPath);
					if(result){
						Bitmap bmp = ImageUtil.decodeBitmap(fromPath, DpRunEnvironment.SIZE_HD_PHOTO, DpRunEnvironment.SIZE_HD_PHOTO);
						if(bmp != null){
							// The decoded bitmap is registered with the media manager and read
							// back from the cache, so the callback gets the cached copy; a null
							// decode posts nothing but still reports success.
							mediaManager.addFileMediaResources(bmp, easyname, null, use);
							imgCache = cache.getFastHit(easyname, use);
							callback.bmp = imgCache.getBitmap();	
							handler.post(callback);
						}
					}else{
						// On a failed fetch, pic flips between IMAGE_NO_RECORD and IMAGE_NO_RECORD1, so each
						// failure changes the stored value.
						if(vBean.getPic().equals(VisitorBean.IMAGE_NO_RECORD1)){// toggle the placeholder marker on failure
							vBean.setPic(VisitorBean.IMAGE_NO_RECORD);
						}else{
							vBean.setPic(VisitorBean.IMAGE_NO_RECORD1);
						}
					}
					// The file at fromPath is deleted after every fetch attempt, whether or not it
					// succeeded.
					f.delete();
				}else{
					callback.bmp = imgCache.getBitmap();		
					handler.post(callback);
				}
				
				return result ? 1245441 : 1245953;		
			}	
		};
		
		AsyncManager.getInstance().excuteNetConnect(c,
				60L, MessageTable.MSG_TYPE_GET_CALL_LOG_IMG,
				0, null);
	}
	
	
	
	/**
	 * alarm import information to server
	 */
	private static final String Alarm = "<cmd>Alarm</cmd><oid>p?q</oid>";

	public static void alarm(final JniClass jni, final String propertyName,
			final long lastOid) {
		// Only the first '?' is filled, giving <oid>p12q</oid> for lastOid 12; p and q stay
		// literal.
		final String message = Alarm.replaceFirst("[?]", "" + lastOid);
		Callable<Integer> c = new Callable<Integer>() {
			@Override
			public Integer call() {
				jni.DPSendMessage(0, MessageTable.MSG_TYPE_SEND_ALARM, message,
						propertyName);
				// The native return value is not checked, so this task always reports the success
				// code.
				return 1245441;
			}
		};
		AsyncManager.getInstance().excuteNetConnect(c,
				9L, MessageTable.MSG_TYPE_SEND_ALARM,
				0, null);
	}

	private static final String OpenLock = "<cmd>OpenLock</cmd>";

	public static void openLock(final JniClass jni, final String propertyName) {
		Callable<Integer> c = new Callable<Integer>() {
			@Override
			public Integer call() {
				int result = jni.DPSendMessage(0, MessageTable.MSG_TYPE_LOCK_OPEN,
						OpenLock, propertyName);
				// DPSendMessage returns an int, and only 0 maps to the success code.
				return result == 0 ? 1245441 : 1245953;
			}
		};
		// The unlock task is queued with a time value of 3, the shortest in this class.
		AsyncManager.getInstance().excuteNetConnect(c,
				 3L,
				MessageTable.MSG_TYPE_LOCK_OPEN, 0, null);
	}

	private static final String GetMsg = "{\"cmd\":\"getmsg\", \"id\":?}";

	public static void getMsg(final JniClass jni, final long id) {
		// The id fills the single placeholder, so id 42 yields {"cmd":"getmsg", "id":42}.
		final String message = GetMsg.replaceFirst("[?]", "" + id);
		Callable<Integer> c = new Callable<Integer>() {
			@Override
			public Integer call() {
				boolean result = jni.DpSendMsgToSync(message,
						MessageTable.MSG_TYPE_GET_MSG);
				return result ? 1245441 : 1245953;
			}
		};
		AsyncManager.getInstance().excuteNetConnect(c,
				9L, MessageTable.MSG_TYPE_GET_MSG,
				0, null);
	}
}
