/*
 * Holds the logged-in user, the current room, the cached life message and visitor lists, and flags
 * and states that mark which server requests are running or done. createInstance replaces the
 * single instance on every call, and getInstance returns null before that or after
 * releaseInstance. setLoginInfo fills in the session after login. Most getters return null or -1
 * when there is no user or room, so they can be read before login; getEncryptedPwd and
 * getUserBeanWithPsdEncrypted need a user to be set.
 */
package com.welvorix.lib.content;

import android.content.Context;
import android.os.Message;
import android.support.v4.util.LongSparseArray;

import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.cloudlife.util.MD5Util;
import com.welvorix.lib.content.bean.daobeans.LifeMsgBean;
import com.welvorix.lib.content.bean.daobeans.RoomBean;
import com.welvorix.lib.content.bean.daobeans.UserBean;
import com.welvorix.lib.content.bean.daobeans.VisitorBean;

import java.util.ArrayList;

/**
 * 当前登录账户的会话信息。Only the main thread touches it; a new instance starts with every
 * request state at -1 and every flag cleared.
 */
public class AccountCenter {
	private static AccountCenter mInstance = null;

	private UserBean mUser = null;
	private RoomBean mRoom = null;
	private ArrayList<LifeMsgBean> mLifeMsgList = null;
	private ArrayList<VisitorBean> mVisitorList = null;
	/**
	 * Final and created up front, so getSpacePostsList can hand out the same object for the whole
	 * session.
	 */
	private final ArrayList<PostsMod> mSpacePostsList = new ArrayList<PostsMod>();
	private String mDynamicUid = null;

	/**
	 * Set while a call from a door unit is being handled; mCallinMsg holds that call's message.
	 */
	private boolean mOnCallin = false;
	private Message mCallinMsg = null;
	private boolean mUnLogin = false;

	// -1 需要获取, 1 请求中, 0 已获取
	private int mGetRoomListState = -1;
	/**
	 * Starts at -1, like mGetRoomListState.
	 */
	private int mUpdateState = -1;
	/**
	 * Maps a room oid to a state value; put replaces any earlier state for the same oid.
	 */
	private final LongSparseArray<Integer> mOidDoorList = new LongSparseArray<Integer>();
	private final LongSparseArray<Integer> mOidLifeMsgList = new LongSparseArray<Integer>();

	private boolean mOnGetMsgList = false;
	private boolean mOnGetCallLogList = false;
	private boolean mOnGetMsg = false;
	private long mNextGetMsgId = -1;
	/**
	 * Stays 0 until the first open-lock time is recorded.
	 */
	private long mLastOpenLockMillis = 0;
	private boolean mOnSendPosts = false;
	// 0 空闲, 1 主列表, 2 个人空间列表
	private int mOnSendDelete = 0;
	/**
	 * Stores the listFrom code of a pending good request; 0 means none, which is how isOnSendGood
	 * reads it.
	 */
	private int mOnSendGood = 0;

	private AccountCenter() {
	}

	/**
	 * Each call discards the previous instance and its whole session, including every flag.
	 */
	public static AccountCenter createInstance(Context context) {
		mInstance = new AccountCenter();
		return mInstance;
	}

	public static AccountCenter getInstance() {
		return mInstance;
	}

	public static void releaseInstance() {
		mInstance = null;
	}

	public void setLoginInfo(UserBean user, RoomBean room,
			ArrayList<LifeMsgBean> lifeMsgs, ArrayList<VisitorBean> visitors) {
		mUser = user;
		mRoom = room;
		mLifeMsgList = lifeMsgs;
		mVisitorList = visitors;
	}

	public boolean isLogin() {
		// The room may still be null when this returns true.
		return mUser != null;
	}

	public String getUserName() {
		return mUser == null ? null : mUser.getUserName();
	}

	/**
	 * 用户在本地数据库中的_id
	 */
	public long getUid() {
		// Gives -1 when there is no user, which is the same value as an unsaved UserBean id.
		return mUser == null ? -1 : mUser.getId();
	}

	public String getEncryptedPwd() {
		// Recomputed from the stored plain password on every call, so mUser must not be null.
		return MD5Util.getMD5String(mUser.getPassword().getBytes());
	}

	/**
	 * A copy of the current user whose password is the encrypted one; the stored user keeps the
	 * plain password.
	 */
	public UserBean getUserBeanWithPsdEncrypted() {
		// Built with the two-argument constructor, then the id, last room, photo and nickname are
		// copied across so the copy matches the stored user apart from the password.
		UserBean bean = new UserBean(mUser.getUserName(), getEncryptedPwd());
		bean.setId(mUser.getId());
		bean.setLast_oid(mUser.getLast_oid());
		bean.setPhotoPath(mUser.getPhotoPath());
		bean.setNickName(mUser.getNickName());
		return bean;
	}

	public String getNickName() {
		return mUser == null ? null : mUser.getNickName();
	}

	public String getPhotoPath() {
		return mUser == null ? null : mUser.getPhotoPath();
	}

	public RoomBean getRoom() {
		return mRoom;
	}

	/**
	 * @return 当前楼盘oid, 没有楼盘时为-1
	 */
	public long getOid() {
		return mRoom == null ? -1 : mRoom.getOid();
	}

	public long getCid() {
		return mRoom == null ? -1 : mRoom.getCid();
	}

	/**
	 * @param room 新选择的楼盘, null表示没有楼盘
	 */
	public void updateLastOid(RoomBean room) {
		mRoom = room;
		// Keeps the user's last_oid in step with the room; clearing the room stores -1.
		if (mUser != null)
			mUser.setLast_oid(room == null ? -1 : room.getOid());
	}

	public ArrayList<LifeMsgBean> getLifeMsgList() {
		return mLifeMsgList;
	}

	public void setLifeMsgList(ArrayList<LifeMsgBean> list) {
		mLifeMsgList = list;
	}

	public ArrayList<VisitorBean> getVisitorList() {
		return mVisitorList;
	}

	public void setVisitorList(ArrayList<VisitorBean> list) {
		mVisitorList = list;
	}

	/**
	 * One shared list, never null; callers clear and fill it in place.
	 */
	public ArrayList<PostsMod> getSpacePostsList() {
		return mSpacePostsList;
	}

	/**
	 * 动态服务器上的用户_id, null until known.
	 */
	public String getDynamicUid() {
		return mDynamicUid;
	}

	public void setDynamicUid(String uid) {
		mDynamicUid = uid;
	}

	public boolean isOnCallin() {
		return mOnCallin;
	}

	public void setOnCallin(boolean onCallin) {
		mOnCallin = onCallin;
	}

	/**
	 * The pending WM_DEV_NEW_CALLIN message: arg1 is the call session, obj the intercom name.
	 */
	public Message getCallinMsg() {
		return mCallinMsg;
	}

	public void setCallinMsg(Message msg) {
		mCallinMsg = msg;
	}

	/**
	 * 门口机抓拍图片的缓存文件
	 */
	public String getCacheBmpPath() {
		// Reads PATH_CACHE on every call, so it follows the directory that DpRunEnvironment.init
		// sets.
		return DpRunEnvironment.PATH_CACHE + "callin.jpeg";
	}

	public boolean isUnLogin() {
		return mUnLogin;
	}

	public void setUnLogin(boolean unLogin) {
		mUnLogin = unLogin;
	}

	public int getGetRoomListState() {
		return mGetRoomListState;
	}

	public void setGetRoomListState(int state) {
		mGetRoomListState = state;
	}

	public LongSparseArray<Integer> getOidListNoNeedGetDoorList() {
		return mOidDoorList;
	}

	public void setOidWithDoorList(long oid, int state) {
		// The oid is a room's server oid, as kept in RoomBean.oid.
		mOidDoorList.put(oid, state);
	}

	public LongSparseArray<Integer> getOidListNoNeedLifeMsgList() {
		return mOidLifeMsgList;
	}

	public void setOidWithLifeMsgList(long oid, int state) {
		mOidLifeMsgList.put(oid, state);
	}

	public int getUpdateState() {
		return mUpdateState;
	}

	public void setUpdateState(int state) {
		mUpdateState = state;
	}

	public boolean isOnGetMsgList() {
		return mOnGetMsgList;
	}

	public void setOnGetMsgList(boolean on) {
		mOnGetMsgList = on;
	}

	public boolean isOnGetCallLogList() {
		return mOnGetCallLogList;
	}

	public void setOnGetCallLogList(boolean on) {
		mOnGetCallLogList = on;
	}

	public boolean isOnGetMsg() {
		return mOnGetMsg;
	}

	public void setOnGetMsg(boolean on) {
		mOnGetMsg = on;
	}

	/**
	 * @return 等待获取的消息id, -1表示没有
	 */
	public long getNextGetMsgId() {
		return mNextGetMsgId;
	}

	public void setNextGetMsgId(long msgId) {
		mNextGetMsgId = msgId;
	}

	public long getLastOpenLockMillis() {
		return mLastOpenLockMillis;
	}

	public void setLastOpenLockMillis(long millis) {
		mLastOpenLockMillis = millis;
	}

	public boolean isOnSendPosts() {
		return mOnSendPosts;
	}

	public void setOnSendPosts(boolean on) {
		mOnSendPosts = on;
	}

	public boolean isOnSendDelete() {
		// Any non-zero list code, whether 1 or 2, counts as a delete in progress.
		return mOnSendDelete != 0;
	}

	public int getOnSendDelete() {
		return mOnSendDelete;
	}

	public void setOnSendDelete(int listFrom) {
		mOnSendDelete = listFrom;
	}

	public boolean isOnSendGood() {
		return mOnSendGood != 0;
	}

	public int getOnSendGood() {
		return mOnSendGood;
	}

	public void setOnSendGood(int listFrom) {
		mOnSendGood = listFrom;
	}
}
