package com.welvorix.stubs;

import com.welvorix.cloudlife.jni.JniClass;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native methods of JniClass (libdpcall and its codecs, which are not
 * available): each call the app makes goes to Intercom, which answers through the instance
 * registered by Init_MsgCb.
 */
@Implements(JniClass.class)
public class ShadowJniClass {
    @RealObject
    private JniClass realObject;

    @Implementation
    protected boolean Init_MsgCb() {
        Intercom.register(realObject);
        return true;
    }

    @Implementation
    protected boolean DPCallInit(String localIP, int port) { return Intercom.init(localIP, port); }

    @Implementation
    protected void DPCallUnInit() { Intercom.unInit(); }

    @Implementation
    protected boolean DPLogin(String name, String pwd, String old_devno, int flag) {
        return Intercom.login(name, pwd, old_devno, flag);
    }

    @Implementation
    protected void DPLogout() { Intercom.logout(); }

    @Implementation
    protected boolean DpSendMsgToSync(String msg, int sessionid) { return Intercom.sendSync(msg, sessionid); }

    @Implementation
    protected boolean DPGetRecordMsg(String name, int index) { return Intercom.recordMsg(name, index); }

    @Implementation
    protected boolean DPGetRecordImg(String name, String thumb, int index, int type) {
        return Intercom.recordImg(name, thumb, index, type);
    }

    @Implementation
    protected int DPSendMessage(int type, int msgid, String time, String content) {
        return Intercom.sendMessage(type, msgid, time, content);
    }

    @Implementation
    protected boolean DPCallRing(int callType) { return Intercom.ring(callType); }

    @Implementation
    protected boolean DPCallAccept(int callType, Object data, int size) { return Intercom.accept(callType, size); }

    @Implementation
    protected void callback(int msgtype, Object message, int session) { Intercom.pcm(msgtype, message, session); }

    @Implementation
    protected boolean DPCallHangup(int callType) { return Intercom.hangup(callType); }

    @Implementation
    protected void NatCheck() { Intercom.natCheck(); }

    @Implementation
    protected int WakeUp() { return Intercom.wakeUp(); }
}
