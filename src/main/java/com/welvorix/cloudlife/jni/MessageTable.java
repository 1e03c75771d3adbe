/*
 * Integer codes for the messages the native layer reports back, grouped in separate numeric
 * ranges, with login result codes in DpLogin and two call-direction strings. The class holds only
 * constants, reached through the class name, and no code runs here.
 */
package com.welvorix.cloudlife.jni;

/**
 * JNI回传消息表
 */
public final class MessageTable {

    /**
     * This group runs from 6560 to 6565 in sequence; the room-list, lock-open, alarm, photo and
     * new-message codes below each sit in other ranges.
     */
    public static final int MSG_TYPE_GET_DOOR_LIST = 6560;

    /*
     * 获取信息列表 MSG_TYPE_GET_MSG_LIST
     */
    public static final int MSG_TYPE_GET_MSG_LIST = 6561;

    /*
     * 获取消息具体内容 MSG_TYPE_GET_MSG
     */
    public static final int MSG_TYPE_GET_MSG = 6562;

    /*
     * 上传版本 MSG_SOFTWARE_UPLOAD
     */
    public static final int MSG_SOFTWARE_UPLOAD = 6563;

    /*
     * 获取通话记录 MSG_TYPE_GET_CALL_LOG_LIST
     */
    public static final int MSG_TYPE_GET_CALL_LOG_LIST = 6564;

    /*
     * 获取通话记录图片 MSG_TYPE_GET_CALL_LOG_IMG
     */
    public static final int MSG_TYPE_GET_CALL_LOG_IMG = 6565;

    /**
     * 楼栋列表
     */
    public static final int     MSG_TYPE_GET_ROOM_LIST      = 12296;

    /**
     * 开门
     */
    public static final int MSG_TYPE_LOCK_OPEN = 1100;

    /*
     * 报警 MSG_TYPE_SEND_ALARM
     */
    public static final int MSG_TYPE_SEND_ALARM = 1101;

    /*
     * 拍照 MSG_TYPE_SEND_PHOTO
     */
    public static final int MSG_TYPE_SEND_PHOTO = 1102;

    /*
     * 新消息 MSG_TYPE_NEW_MESSAGE
     */
    public static final int MSG_TYPE_NEW_MESSAGE = 290;

    /**
     * The WM_DEV codes run from 1600 to 1617, and 1611 is not assigned.
     */
    public static final int WM_DEV_NEW_CALLIN = 1600;

    public static final int WM_DEV_REMOTE_ACCEPT = 1601;

    public static final int WM_DEV_REMOTE_HANGUP = 1602;

    public static final int WM_DEV_CALL_TIMEOUT = 1603;

    public static final int WM_DEV_CALL_ERROR = 1604;

    public static final int WM_DEV_TRANS_BREAK = 1605;

    public static final int WM_DEV_RING_STAR = 1606;

    /* 注册成功 */
    public static final int WM_DEV_REGISTE = 1607;

    public static final int WM_DEV_DEVICE_NOTIFY = 1608;

    public static final int WM_DEV_DEVICE_LIST = 1609;

    public static final int WM_DEV_RECV_MESSAGE = 1610;

    public static final int WM_DEV_FILESERVER = 1612;

    public static final int WM_DEV_UPLOAD_ACK = 1613;

    public static final int WM_DEV_UPLOAD_FINISHED = 1614;

    public static final int WM_DEV_DEV_REFRESH = 1615;

    public static final int WM_DEV_UPDATE_CHECK = 1616;

    public static final int WM_DEV_GET_SERVER = 1617;

    /**
     * Reached as MessageTable.DpLogin. Although it is a non-static inner class, it may declare
     * these static fields because each one is a compile-time constant.
     */
    public final class DpLogin {

        public static final int DPLOGIN_ERROR_SUCCESS = 0;
        public static final int DPLOGIN_ERROR_WRONGPSD = 1;
        public static final int DPLOGIN_ERROR_NOPROMISSION = 2;
        public static final int DPLOGIN_ERROR_DEVDESC = 3;
        public static final int DPLOGIN_ERROR_UNREACHABLE = 4;
        public static final int DPLOGIN_ERROR_MAXCOUNT = 5;
        public static final int DPLOGIN_ERROR_NOPERMISSION = 6;
        public static final int DPLOGIN_ERROR_NOSERVICE = 7;
        public static final int DPLOGIN_ERROR_NOSUCHUSER = 8;
        public static final int DPLOGIN_ERROR_IMSI = 10;
        /**
         * The values are neither contiguous nor in order: 13 follows 14 and 15 follows 17, and 9,
         * 11, 12, 16, 18 and 19 are not assigned in the 0 to 21 range.
         */
        public static final int DPLOGIN_ERROR_CALLSERVER = 14;
        public static final int DPLOGIN_ERROR_LOGINSERVER = 13;
        public static final int DPLOGIN_ERROR_NATCHECK = 17;
        public static final int DPLOGIN_ERROR_OTHER = 15;
        public static final int DPLOGIN_ERROR_UNLOGIN = 20;
        public static final int DPLOGIN_ERROR_RELOGIN = 21;
        public static final int DPLOGIN_ERROR_KEYFAIL = 99;
        public static final int DPLOGIN_ERROR_UNKNOWN = 1000;
        public static final int DPLOGIN_ERROR_CHECK = 200;
        public static final int DPLOGIN_ERROR_NOPHOTO = 202;
        /**
         * 201 is listed after 202, so the 200 group is ordered by meaning, not by value.
         */
        public static final int DPLOGIN_ERROR_SAVE_FAIL  = 201;
        public static final int DPLOGIN_ERROR_NET = 31;
        /**
         * The network errors take 30 to 33, listed as 31, 30, 32, 33.
         */
        public static final int DPLOGIN_ERROR_REG_NET = 30;
        public static final int DPLOGIN_ERROR_SYNC_NET = 32;
        public static final int DPLOGIN_ERROR_RECORD_NET = 33;
    }

    /**
     * Call-direction labels kept as strings, apart from the numeric codes above.
     */
    public static final String CALL_IN = "CALLIN";
    public static final String CALL_OUT = "CALLOUT";

}
