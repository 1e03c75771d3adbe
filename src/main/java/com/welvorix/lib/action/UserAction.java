/*
 * Runs the user-side event flow on top of BaseAction. bindAction registers a local receiver for
 * the strings in categories, and onReceive drops every action unless AccountCenter reports a
 * logged-in user. JNI replies ("jni_receive_message") are parsed with Gson, stored through the DAO
 * and manager classes, and recorded as request states in AccountCenter. The results are then
 * rebroadcast under the FLAG_USER_* actions, which come back to onReceive and are turned into
 * callbacks with fixed result codes. The public do* methods send requests through AsyncConnect and
 * set in-flight flags or per-oid states in AccountCenter, which the reply branches of onReceive
 * later reset.
 */
package com.welvorix.lib.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.LongSparseArray;

import com.welvorix.cloudlife.jni.JniClass;
import com.welvorix.cloudlife.jni.MessageTable;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.lib.action.user.IntercomManager;
import com.welvorix.lib.action.user.LifeMsgManager;
import com.welvorix.lib.action.user.RoomManager;
import com.welvorix.lib.action.user.VisitorManager;
import com.welvorix.lib.async.AsyncConnect;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.daobeans.IntercomBean;
import com.welvorix.lib.content.bean.daobeans.LifeMsgBean;
import com.welvorix.lib.content.bean.daobeans.RoomBean;
import com.welvorix.lib.content.bean.daobeans.UserBean;
import com.welvorix.lib.content.bean.daobeans.VisitorBean;
import com.welvorix.lib.content.bean.jsonbeen.DoorRequestBean;
import com.welvorix.lib.content.bean.jsonbeen.IntercomResponseBean;
import com.welvorix.lib.content.bean.jsonbeen.LifeMsgDetailResopnseBean;
import com.welvorix.lib.content.bean.jsonbeen.LifeMsgRequestBean;
import com.welvorix.lib.content.bean.jsonbeen.LifeMsgResponseBean;
import com.welvorix.lib.content.bean.jsonbeen.RoomResponseBean;
import com.welvorix.lib.content.bean.jsonbeen.UpdateResponseBean;
import com.welvorix.lib.content.bean.jsonbeen.VisitorResponseBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.content.protocol.ProtocolTable;
import com.welvorix.lib.dao.IntercomDao;
import com.welvorix.lib.dao.LifeMsgDao;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.dao.RoomDao;
import com.welvorix.lib.dao.UserDao;
import com.welvorix.lib.dao.VisitorDao;
import com.welvorix.lib.media.MediaManager;
import com.welvorix.lib.util.DpLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户模块，处理所有与用户相关的事务
 */
public class UserAction extends BaseAction {
    /**
     * Each FLAG_USER_* string is the action name of a local broadcast. Most of them are both sent
     * and received by this class, so results travel through a second pass of onReceive before they
     * reach callback.
     */
    private final String FLAG_USER_OIDCHANGED = "user_oid_changed"; //用户改变当前楼盘编号的动作
    private final String FLAG_USER_UPDATE = "user_update"; //用户更新APP的动作
    private final String FLAG_USER_ROOMLIST = "user_roomlist"; //用户获取房间列表的动作
    private final String FLAG_USER_DOORLIST = "user_doorlist"; //用户获取门口机列表的动作
    private final String FLAG_USER_LIFEMSGLIST = "user_lifemsglist"; //用户获取慧生活消息列表的动作
    private final String FLAG_USER_LIFEMSG = "user_lifemsg_detail"; //用户获取慧生活消息内容的动作
    private final String FLAG_USER_VISITORLIST = "user_visitorlist"; //用户获取访客列表的动作
    private final String FLAG_USER_OPENLOCK = "user_openlock"; //用户开锁动作
    private final String FLAG_USER_ASYNC_RECEIVE = "user_async_receive"; //JNI异步接口回调后转发的Intent动作
    private final String FLAG_USER_DISPATCH_CALL = "user_dispatch_call"; //派发呼叫界面显示的动作

    /**
     * These are the actions passed to registerLocalReceiver in bindAction. The last three are
     * action names produced elsewhere, and onReceive handles each of them directly.
     */
    private final String categories[] = new String[] {
        FLAG_USER_OIDCHANGED, FLAG_USER_UPDATE, FLAG_USER_ROOMLIST,
        FLAG_USER_DOORLIST, FLAG_USER_LIFEMSGLIST, FLAG_USER_LIFEMSG, FLAG_USER_VISITORLIST, FLAG_USER_OPENLOCK,
        FLAG_USER_ASYNC_RECEIVE, FLAG_USER_DISPATCH_CALL, "jni_receive_message",
        "async_receive_message", "callin_do_newcallin"
    };

    /**
     * bindAction must run before this instance can receive anything, because the only registration
     * happens here.
     */
    @Override
    public void bindAction (Context context) {
        setContext(context);

        //设置接收指定动作的广播
        registerLocalReceiver(categories);
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        String action = intent.getAction();
        AccountCenter account = AccountCenter.getInstance();

        // The early return also applies to JNI replies and async results, so in-flight flags set
        // by the do* methods stay as they are while no one is logged in.
        if (account == null || !account.isLogin()) {
            return;
        }

        if (action.equals(FLAG_USER_OIDCHANGED)) {
            // An oid change carries no data, so an empty Message is sent with result code 1048577.
            callback(new Message(), 1048577);
        } else if (action.equals("jni_receive_message")) {
            // 处理与动作ID对应的数据
            Message msg = parserJniMessage(intent);
            // strxml is the reply payload as text. Each branch below parses it with Gson into the
            // bean that matches msg.what.
            String strxml = (String) msg.obj;

            DpLog.i("UserAction receive : message->" + Integer.toHexString(msg.what) + " session->" + msg.arg1
                + " intparam->" + msg.arg2 + " strxml->" + strxml + " len->" + (strxml == null ? 0 : strxml.length()));

            Bundle bundle = new Bundle();
            Gson gson = new Gson();

            // For the list, detail and update replies, arg2 is a status code and 0 means success.
            // The door-list and life-message branches also handle 32 or 200, where strxml is
            // parsed as the request bean so that its oid can be recovered.
            switch (msg.what) {
                case MessageTable.MSG_TYPE_LOCK_OPEN: {
                    // arg1 of 0 means the lock opened. The result reaches callers as
                    // "openlock_result" after FLAG_USER_OPENLOCK comes back through onReceive with
                    // code 1048593.
                    if (msg.arg1 == 0) {
                        bundle.putBoolean("openlock_result", true);
                    } else {
                        bundle.putBoolean("openlock_result", false);
                    }

                    msg.setData(bundle);
                    sendBroadcast(new Intent(FLAG_USER_OPENLOCK), bundle);
                    requestInterceptBroadcast();
                    break;
                }
                case MessageTable.MSG_TYPE_SEND_PHOTO: {
                    // Both this case and WM_DEV_NEW_CALLIN put the whole Intent in obj under code
                    // 1048584, so that doNewCallin can later replay it into another action.
                    Message message = new Message();
                    message.obj = intent;
                    if (callback(message, 1048584)) {
                        requestInterceptBroadcast();
                    }
                    break;
                }
                case MessageTable.WM_DEV_NEW_CALLIN: {
                    Message message = new Message();
                    message.obj = intent;
                    if (callback(message, 1048584)) {
                        requestInterceptBroadcast();
                    }
                    break;
                }
                case MessageTable.WM_DEV_REMOTE_HANGUP: {
                    // Remote hangup forwards the parsed Message itself, so its what, arg1, arg2
                    // and obj reach the callback unchanged.
                    if (callback(msg, 1048592)) {
                        requestInterceptBroadcast();
                    }
                    break;
                }
                case MessageTable.MSG_TYPE_GET_DOOR_LIST: {
                    // Interception is requested before parsing, so it happens whether the reply
                    // succeeds or not.
                    requestInterceptBroadcast();

                    if (msg.arg2 == 0) {
                        IntercomResponseBean beanResponse = null;

                        try {
                            beanResponse = gson.fromJson(strxml, IntercomResponseBean.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }

                        // On an OK result the door-list state for the reply's oid becomes 0. Each
                        // door is stamped with the current uid and that oid before IntercomManager
                        // stores the list.
                        if (beanResponse != null && beanResponse.getResult().equals(ProtocolTable.RESPONSE_RESULT_OK)) {
                            IntercomDao intercomDao = new IntercomDao();
                            ArrayList<IntercomBean> list = beanResponse.getDoor();
                            long userid = account.getUid();
                            long oid = beanResponse.getOid();

                            account.setOidWithDoorList(oid, 0);

                            for (IntercomBean item : list) {
                                item.setUserid(userid);
                                item.setOid(oid);
                            }

                            IntercomManager.doUpdateIntercom(DbHelper.getInstance(), intercomDao, list, userid, oid);

                            bundle.putLong("getDoorList_oid", oid);
                            bundle.putParcelableArrayList("getDoorList_what", list);
                            sendBroadcast(new Intent(FLAG_USER_DOORLIST), bundle);
                        } else if (beanResponse != null) {
                            // A non-OK result sets the oid's state back to -1, so the next
                            // doFirstConnect sends a door-list request for that oid again.
                            account.setOidWithDoorList(beanResponse.getOid(), -1);
                        } else {
                            DpLog.e("UserAction receive a malformed JSON, the method will do nothing and return soon.");
                        }
                    } else if (msg.arg2 == 32 || msg.arg2 == 200) {
                        try {
                            DoorRequestBean bean = gson.fromJson(strxml, DoorRequestBean.class);
                            // Failure codes carry the original request, whose oid is used to reset
                            // that oid's door-list state to -1.
                            account.setOidWithDoorList(bean.getOid(), -1);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    } else {
                        DpLog.e("No handled exception code " + msg.arg2 + ", the method will do nothing and return soon.");
                    }
                    break;
                }
                case MessageTable.MSG_TYPE_GET_ROOM_LIST: {
                    requestInterceptBroadcast();

                    if (msg.arg2 == 0) {
                        RoomResponseBean beanResponse = null;

                        try {
                            beanResponse = gson.fromJson(strxml, RoomResponseBean.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }

                        if (beanResponse != null && beanResponse.getResult().equals(ProtocolTable.RESPONSE_RESULT_OK)) {
                            // Room-list state 0 stops doFirstConnect from requesting rooms again.
                            // Failures below set it to -1 so it will retry.
                            account.setGetRoomListState(0);

                            ArrayList<RoomBean> list = beanResponse.getRoom();
                            UserDao userDao = new UserDao();
                            UserBean user = userDao.queryUser(DbHelper.getInstance(), account.getUserName());
                            // The user's last_oid is captured before doUpdateRoom receives the
                            // same UserBean. If it differs afterwards, the selected room changed
                            // and doRoomSelectionChanged is run with the room that doUpdateRoom
                            // returned.
                            long oid = user.getLast_oid();

                            RoomBean room = RoomManager
                                .doUpdateRoom(DbHelper.getInstance(), new RoomDao(), new LifeMsgDao(), list, user);

                            bundle.putParcelableArrayList("getRoomList_what", list);
                            sendBroadcast(new Intent(FLAG_USER_ROOMLIST), bundle);

                            if (oid != user.getLast_oid()) {
                                doRoomSelectionChanged(userDao, new LifeMsgDao(), new VisitorDao(), user.getUserName(),
                                    room);
                            }
                            // updateLastOid runs whether or not the selection changed, so
                            // AccountCenter follows the returned room.
                            account.updateLastOid(room);
                        } else {
                            account.setGetRoomListState(-1);
                        }
                    } else {
                        account.setGetRoomListState(-1);
                    }

                    break;
                }
                case MessageTable.MSG_TYPE_GET_MSG_LIST: {
                    requestInterceptBroadcast();

                    if (msg.arg2 == 0) {
                        LifeMsgResponseBean beanResponse = gson.fromJson(strxml, LifeMsgResponseBean.class);

                        if (beanResponse != null && beanResponse.getResult().equals(ProtocolTable.RESPONSE_RESULT_OK)) {
                            LifeMsgDao lifeMsgDao = new LifeMsgDao();
                            ArrayList<LifeMsgBean> list = beanResponse.getMsg();
                            long userid = account.getUid();
                            long oid = beanResponse.getOid();

                            for (LifeMsgBean item : list) {
                                // The server id is copied into msgid before the items are stored
                                // and broadcast.
                                item.setMsgid(item.getId());
                                item.setUserid(userid);
                                item.setOid(oid);
                            }

                            // Only a "top" reply marks the oid's life-message state as 0; replies
                            // for older pages leave the state as it is.
                            if (beanResponse.getDirection().equals(AsyncConnect.GetMsgListParam.DIRECTION_TOP)) {
                                account.setOidWithLifeMsgList(oid, 0);
                            }

                            LifeMsgManager.doAddLifeMsg(DbHelper.getInstance(), lifeMsgDao, account, beanResponse);

                            bundle.putString("getLifeMsgList_direction", beanResponse.getDirection());
                            bundle.putLong("getLifeMsgList_oid", oid);
                            bundle.putParcelableArrayList("getLifeMsgList_what", list);
                        } else if (beanResponse != null && beanResponse.getDirection().equals(AsyncConnect.GetMsgListParam.DIRECTION_TOP)) {
                            account.setOidWithLifeMsgList(beanResponse.getOid(), -1);
                            bundle = null;
                        } else {
                            DpLog.e("UserAction receive a malformed JSON, the method will do nothing and return soon.");
                            bundle = null;
                        }
                    } else if (msg.arg2 == 32 || msg.arg2 == 200) {
                        try {
                            LifeMsgRequestBean bean = gson.fromJson(strxml, LifeMsgRequestBean.class);

                            // A failed automatic "top" pull resets the state for the request's
                            // oid, so the list can be refreshed again.
                            if (AsyncConnect.GetMsgListParam.DIRECTION_TOP.equals(bean.getDirection())) {
                                //自动下拉出错，重置oid中的自动下拉标记，使可以重新刷新
                                account.setOidWithLifeMsgList(bean.getOid(), -1);
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        bundle = null;
                    } else {
                        DpLog.e("No handled exception code " + msg.arg2 + ", the method will do nothing and return soon.");
                        bundle = null;
                    }

                    // The broadcast is sent on every path, with or without data. Afterwards the
                    // in-flight flag is cleared so that doGetLifeMsgList can send a new request.
                    sendBroadcast(new Intent(FLAG_USER_LIFEMSGLIST), bundle);
                    account.setOnGetMsgList(false);
                    break;
                }
                case MessageTable.MSG_TYPE_GET_CALL_LOG_LIST: {
                    requestInterceptBroadcast();

                    if (msg.arg2 == 0) {
                        VisitorResponseBean beanResponse = gson.fromJson(strxml, VisitorResponseBean.class);

                        if (beanResponse != null && beanResponse.getResult().equals(ProtocolTable.RESPONSE_RESULT_OK)) {
                            MediaManager mediaManager = MediaManager.getInstance();
                            VisitorDao visitorDao = new VisitorDao();
                            ArrayList<VisitorBean> list = beanResponse.getList();
                            long userid = account.getUid();
                            long oid = beanResponse.getOid();

                            for (VisitorBean item : list) {
                                item.setUid(userid);
                                item.setOid(oid);
                                // Each visitor's pic is replaced by the value that MediaManager
                                // returns for that visitor id with the VISITOR_PIC_SMALL use.
                                item.setPic(mediaManager.addVisitorMediaResources(item.getId(),
                                    MediaDao.MediaUse.VISITOR_PIC_SMALL));
                            }

                            VisitorManager
                                .doAddVisitorList(DbHelper.getInstance(), visitorDao, account, beanResponse);

                            bundle.putString("getVisitorList_direction", beanResponse.getDirection());
                            bundle.putLong("getVisitorList_oid", oid);
                            bundle.putParcelableArrayList("getVisitorList_what", list);
                        } else {
                            bundle = null;
                        }
                    } else {
                        bundle = null;
                    }

                    // As with life messages, the broadcast always goes out and the call-log flag
                    // is cleared, so doGetCallLogList is unblocked.
                    sendBroadcast(new Intent(FLAG_USER_VISITORLIST), bundle);
                    account.setOnGetCallLogList(false);
                    break;
                }
                case MessageTable.MSG_TYPE_GET_MSG: {
                    requestInterceptBroadcast();

                    // The flag is cleared first. A message id queued by doGetMsg is not sent from
                    // here; it goes out only when a caller later calls doGetMsg(-1).
                    account.setOnGetMsg(false);

                    if (msg.arg2 == 0) {
                        LifeMsgDetailResopnseBean beanResponse = gson.fromJson(strxml,
                            LifeMsgDetailResopnseBean.class);
                        bundle.putString("getLifeMsg_what", beanResponse.getMsg().getBody());
                    } else {
                        bundle = null;
                    }

                    sendBroadcast(new Intent(FLAG_USER_LIFEMSG), bundle);
                    break;
                }
                case MessageTable.MSG_SOFTWARE_UPLOAD: {
                    requestInterceptBroadcast();

                    if (msg.arg2 == 0) {
                        UpdateResponseBean beanResponse = null;

                        try {
                            beanResponse = gson.fromJson(strxml, UpdateResponseBean.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }

                        // A reply that cannot be parsed sets the update state to -1 and leaves the
                        // switch without any broadcast.
                        if (beanResponse == null) {
                            account.setUpdateState(-1);
                            break;
                        }

                        // OK means no download is needed and DOWNLOAD means one is. Both set state
                        // 0 and keep the bean in DpRunEnvironment.updateResponseBean, while any
                        // other result sets -1 and sends nothing.
                        if (beanResponse.getResult().equals(ProtocolTable.RESPONSE_RESULT_OK)) {
                            account.setUpdateState(0);
                            bundle.putBoolean("update_needDownload", false);
                            DpRunEnvironment.updateResponseBean = beanResponse;
                        } else if (beanResponse.getResult().equals(ProtocolTable.RESPONSE_RESULT_DOWNLOAD)) {
                            account.setUpdateState(0);
                            DpRunEnvironment.updateResponseBean = beanResponse;
                            bundle.putBoolean("update_needDownload", true);
                        } else {
                            account.setUpdateState(-1);
                            break;
                        }

                        // "update_mustDownload" comes from the bean's must flag and is added for
                        // both accepted results.
                        bundle.putBoolean("update_mustDownload", beanResponse.isMust());
                        sendBroadcast(new Intent(FLAG_USER_UPDATE), bundle);
                    } else {
                        account.setUpdateState(-1);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } else if (action.equals(FLAG_USER_UPDATE)) {
            // These second-pass actions turn the broadcast extras into Message data through
            // callback(Intent, int). Each FLAG action has its own code, e.g. the room list uses
            // 1048579.
            callback(intent, 1048578);
        } else if (action.equals(FLAG_USER_ROOMLIST)) {
            callback(intent, 1048579);
        } else if (action.equals(FLAG_USER_DOORLIST)) {
            callback(intent, 1048580);
        } else if (action.equals(FLAG_USER_LIFEMSGLIST)) {
            callback(intent, 1048581);
        } else if (action.equals(FLAG_USER_LIFEMSG)) {
            callback(intent, 1048583);
        } else if (action.equals(FLAG_USER_VISITORLIST)) {
            callback(intent, 1048582);
        } else if (action.equals(FLAG_USER_OPENLOCK)) {
            // Only a delivered open-lock result requests interception.
            if (callback(intent, 1048593)) {
                requestInterceptBroadcast();
            }
        } else if (action.equals("async_receive_message")) {
            requestInterceptBroadcast();

            Message m = new Message();
            m.what = intent.getIntExtra("async_message_what", 0);
            m.arg1 = intent.getIntExtra("async_message_arg1", 0);
            // async_message_arg2 is stored as a long in the Intent and narrowed into arg2. The
            // door-list and life-message cases below use it as the oid.
            m.arg2 = (int) intent.getLongExtra("async_message_arg2", 0);
            m.obj = intent.getStringExtra("async_message_obj");

            // A single arg1 value, 0x130101, maps to state 0; any other value maps to -1, which
            // lets the matching request be retried.
            int state = m.arg1 == 0x130101 ? 0 : -1;

            switch (m.what) {
                case MessageTable.MSG_TYPE_GET_DOOR_LIST: {
                    account.setOidWithDoorList(m.arg2, state);
                    break;
                }
                case MessageTable.MSG_TYPE_GET_ROOM_LIST: {
                    account.setGetRoomListState(state);
                    break;
                }
                case MessageTable.MSG_TYPE_GET_MSG_LIST: {
                    // For life messages, obj holds the direction string, and only "top" requests
                    // update the per-oid state.
                    if (m.obj.equals(AsyncConnect.GetMsgListParam.DIRECTION_TOP)) {
                        account.setOidWithLifeMsgList(m.arg2, state);
                    }
                    account.setOnGetMsgList(false);
                    break;
                }
                case MessageTable.MSG_TYPE_GET_CALL_LOG_LIST: {
                    account.setOnGetCallLogList(false);
                    break;
                }
                case MessageTable.MSG_TYPE_GET_MSG: {
                    account.setOnGetMsg(false);
                    break;
                }
                case MessageTable.MSG_SOFTWARE_UPLOAD: {
                    account.setUpdateState(state);
                    break;
                }
                case MessageTable.MSG_TYPE_LOCK_OPEN: {
                    // On failure the last open time becomes 0. The next doOpenLock then sees an
                    // interval of the full current time, above 2000, and goes through at once.
                    if (m.arg1 != 0x130101) {
                        account.setLastOpenLockMillis(0);
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            // The same Intent is relabelled and sent again. It returns to this method as
            // FLAG_USER_ASYNC_RECEIVE and becomes callback code 1245185.
            intent.setAction(FLAG_USER_ASYNC_RECEIVE);
            sendLocalBroadcast(intent);
        } else if (action.equals("callin_do_newcallin")) {
            // An incoming-call request carries no data and is dispatched with code 1048585.
            if (callback(new Message(), 1048585)) {
                requestInterceptBroadcast();
            }
        } else if (action.equals(FLAG_USER_ASYNC_RECEIVE)) {
            Message m = new Message();
            m.what = intent.getIntExtra("async_message_what", 0);
            m.arg1 = intent.getIntExtra("async_message_arg1", 0);
            m.arg2 = (int) intent.getLongExtra("async_message_arg2", 0);

            // Only what, arg1 and arg2 are copied on this pass; obj stays null.
            callback(m, 1245185);
        }
    }

    /**
     * A null bundle sends the Intent without extras. Receivers then see no result keys, which is
     * how the failure paths above signal failure.
     */
    private void sendBroadcast (Intent intent, Bundle bundle) {
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        sendLocalBroadcast(intent);
    }

    /**
     * 回调指定Intent的内容
     * @return true 表示事件被成功派发至回调目标
     */
    private boolean callback (Intent i, int resultCode) {
        // The Intent's extras become the Message data. The call then resolves to the Message
        // overload of callback.
        Message m = new Message();
        Bundle bundle = i.getExtras();
        m.setData(bundle);
        return callback(m, resultCode);
    }

    /**
     * 用户选择房间后的处理
     * @param context 程序运行时的上下文信息
     * @param newRoom 新选择楼盘的RoomBean实体，为空表示用户没有可供选择的楼盘时null
     */
    public void doRoomSelectionChanged (Context context, RoomBean newRoom) {
        // The context is stored first because the overload below ends with sendLocalBroadcast.
        setContext(context);
        doRoomSelectionChanged(new UserDao(), new LifeMsgDao(), new VisitorDao(),
            AccountCenter.getInstance().getUserName(), newRoom);
    }

    public void doRoomSelectionChanged (UserDao userDao, LifeMsgDao lifeMsgDao, VisitorDao visitorDao,
                                        String userName, RoomBean newRoom) {
        // Null DAOs are replaced with new ones, so callers may pass null for any of the three.
        if (userDao == null) {
            userDao = new UserDao();
        }
        if (lifeMsgDao == null) {
            lifeMsgDao = new LifeMsgDao();
        }
        if (visitorDao == null) {
            visitorDao = new VisitorDao();
        }

        UserBean userBean = userDao.queryUser(DbHelper.getInstance(), userName);
        // With no room, last_oid is saved as -1. doFirstConnectLifeMsg treats an oid of -1 as
        // "send nothing".
        userBean.last_oid = newRoom == null ? -1 : newRoom.getOid();
        userDao.updateUser(DbHelper.getInstance(), userBean);

        AccountCenter account = AccountCenter.getInstance();
        account.updateLastOid(newRoom);

        // The lists for the new oid are reloaded from the database only when a room is given. With
        // null, the lists held by AccountCenter are left as they were.
        if (newRoom != null) {
            // 从数据库中获取该楼盘的慧生活和访客数据
            account.setLifeMsgList(lifeMsgDao.queryLifeMsgList(DbHelper.getInstance(), account.getUid(),
                newRoom.getOid()));

            account.setVisitorList(visitorDao.queryVisitorList(DbHelper.getInstance(), account.getUid(),
                newRoom.getOid()));
        }

        // 清理交易平台数据
        PostsManager.getInstance().clearPosts();

        //通知观察者与UI层
        sendLocalBroadcast(new Intent(FLAG_USER_OIDCHANGED));
    }

    /**
     * 登陆完成后的第一次连接所需要的网络请求，该方法应该在用户登录并进入主界面后被调用<br />
     * 内部已经封装了doGetLifeMsgList(String, long, int)，请勿再次调用
     */
    public void doFirstConnect () {
        AccountCenter account = AccountCenter.getInstance();

        if (account != null && account.isLogin()) {
            JniClass jniClass = JniClass.getInstance();

            doFirstUpdate(account, jniClass);

            // While the room-list state is -1, only the room list is requested and marked 1. Door
            // lists and life messages wait for a later call, made after rooms are known.
            if (account.getGetRoomListState() == -1) {
                AsyncConnect.getRoomList(jniClass, account.getUserName());
                account.setGetRoomListState(1);
            } else {
                RoomDao roomDao = new RoomDao();
                DbHelper helper = DbHelper.getInstance();
                List<RoomBean> list = roomDao.queryRoomList(helper, account.getUid());
                LongSparseArray<Integer> unlist = account.getOidListNoNeedGetDoorList();

                Integer state;
                long oid;

                for (RoomBean r : list) {
                    //获取本地数据库中楼盘编号
                    oid = r.getOid();
                    state = unlist.get(oid);

                    // The first room whose door-list state is null or -1 gets a request and is
                    // marked 1, and the method returns, so at most one door-list request goes out
                    // per call. For example, with room states A=0 and B=null, only B is requested
                    // and life messages are not.
                    if (state == null || state.intValue() == -1) {
                        AsyncConnect.getDoorList(jniClass, account.getUserName(), oid);
                        account.setOidWithDoorList(oid, 1);
                        return;
                    }
                }

                // Life messages are requested only after every room has a door-list state other
                // than null and -1.
                doFirstConnectLifeMsg(account);
            }
        }
    }

    /**
     * 登陆完成后的第一次更新，封装了检查APP更新的方法
     * @see UserAction#doFirstUpdate(AccountCenter, JniClass)
     */
    public void doFirstUpdate () {
        //检查新版本信息
        AccountCenter account = AccountCenter.getInstance();
        JniClass jniClass = JniClass.getInstance();
        doFirstUpdate(account, jniClass);
    }

    /**
     * 登陆完成后的第一次更新，用于检查APP更新
     */
    public void
    doFirstUpdate (AccountCenter account, JniClass jniClass) {
        // Update state -1 means a check is needed. State 1 marks the check as in flight until case
        // MSG_SOFTWARE_UPLOAD sets 0 or -1, so repeated calls send only one request.
        if (account.getUpdateState() == -1) {
            AsyncConnect.update(jniClass, DpRunEnvironment.appVersion);
            account.setUpdateState(1);
        }
    }

    /**
     * 登陆完成后的第一次连接所需要的网络请求，完成了慧生活消息的获取
     * @see UserAction#doFirstConnect()
     */
    public boolean doFirstConnectLifeMsg (AccountCenter account) {
        //检查通告消息
        boolean result = false;
        // An oid of -1 means no room is selected, so nothing is sent and false is returned.
        long oid = account.getOid();

        if (oid != -1) {
            Integer state;
            LongSparseArray<Integer> unlist = account.getOidListNoNeedLifeMsgList();

            //检查是否存在，如果存在不需要获取这个楼盘的慧生活数据
            state = unlist.get(oid);

            if (state == null || state.intValue() == -1) {
                // The first page is requested as "top" from msgid 0 with 20 items. The oid is
                // marked 1 only if the request was actually sent rather than refused by the
                // in-flight flag.
                if (doGetLifeMsgList(AsyncConnect.GetMsgListParam.DIRECTION_TOP, 0, 20)) {
                    account.setOidWithLifeMsgList(oid, 1);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * 获得指定的慧生活通告消息列表
     * @param direction 获取方向，"top"->获取最新消息
     * @param msgid 起始消息的ID
     * @param num 消息展示的最大数量
     * @return true 代表已发出请求，已有请求进行中时返回false
     */
    public boolean doGetLifeMsgList (String direction, long msgid, int num) {
        AccountCenter account = AccountCenter.getInstance();

        // Only one life-message list request can be in flight. The flag is cleared by the reply
        // branch or the async-result branch of onReceive.
        if (!account.isOnGetMsgList()) {
            AsyncConnect.getMsgList(JniClass.getInstance(), account.getUserName(), account.getOid(), direction, msgid,
                num);
            account.setOnGetMsgList(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获得指定的访客呼叫列表
     * @param direction 获取方向，"top"->获取最新呼叫记录
     * @param callid 起始记录的ID
     * @param num 访客记录展示的最大数量
     * @return true 代表已发出请求，已有请求进行中时返回false
     */
    public boolean doGetCallLogList (String direction, long callid, int num) {
        AccountCenter account = AccountCenter.getInstance();

        // Works like doGetLifeMsgList, with its own flag, which only the call-log branches of
        // onReceive clear.
        if (!account.isOnGetCallLogList()) {
            AsyncConnect.getCallLogList(JniClass.getInstance(), account.getUserName(), account.getOid(), direction,
                callid, num);
            account.setOnGetCallLogList(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获得指定消息id的内容
     * @param msgid 消息ID，如果该参数填写为-1，代表获取下一条消息的信息。在上一条消息还没下载完成的情况下，为长整形缓冲区设置新值
     */
    public void doGetMsg (long msgid) {
        AccountCenter account = AccountCenter.getInstance();

        // Calls made while busy keep only the latest id. For example, doGetMsg(5) sends 5;
        // doGetMsg(7) then doGetMsg(8) while busy leaves only 8 queued; after the reply,
        // doGetMsg(-1) sends 8 and resets the queue to -1.
        if (msgid != -1) {
            if (account.isOnGetMsg()) {
                account.setNextGetMsgId(msgid);
            } else {
                account.setOnGetMsg(true);
                AsyncConnect.getMsg(JniClass.getInstance(), msgid);
            }
        } else if (!account.isOnGetMsg() && account.getNextGetMsgId() != -1) {
            account.setOnGetMsg(true);
            AsyncConnect.getMsg(JniClass.getInstance(), account.getNextGetMsgId());
            account.setNextGetMsgId(-1);
        }
    }

    public void doNewCallin (BaseAction callinAction, Message message) {
        // Expects the Message delivered by the MSG_TYPE_SEND_PHOTO or WM_DEV_NEW_CALLIN callback,
        // whose obj holds the original Intent. That Intent is replayed into callinAction with the
        // application context.
        Intent intent = (Intent) message.obj;
        if (intent == null) {
            DpLog.e("UserAction error: doNewCallin(BaseAction, Message) 需要回调中传进来的完整的Message实例！");
        }

        if (callinAction == this) {
            DpLog.e("UserAction error: doNewCallin(BaseAction, Message) 传入UserAction实例将导致死循环！");
        }

        // The callin action is given the application context of this action before it handles the
        // replayed Intent.
        Context context = getApplicationContext();
        callinAction.setContext(context);
        callinAction.onReceive(context, intent);
    }

    /**
     * 用户开锁，两次开锁的间隔需超过2秒
     */
    public boolean doOpenLock (String unitNum) {
        AccountCenter account = AccountCenter.getInstance();
        long currentTimeMillis = System.currentTimeMillis();

        // The interval must be strictly greater than 2000 ms. For example, with a last time of
        // 10000, a call at 11500 or 12000 returns false and one at 12001 sends.
        if (currentTimeMillis - account.getLastOpenLockMillis() > 2000) {
            AsyncConnect.openLock(JniClass.getInstance(), unitNum);
            // The time is recorded only when a request is sent, so refused calls do not extend the
            // wait.
            account.setLastOpenLockMillis(currentTimeMillis);
            return true;
        } else {
            return false;
        }
    }
}
