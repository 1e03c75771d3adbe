/*
 * Declares the native entry points and holds the one JniClass that the rest of the program reaches
 * through getInstance. createInstance logs out and uninitializes any earlier instance before
 * building a new one. The constructor creates a JniAction, loads the libraries and registers the
 * message callback, in that order. MsgSend passes each native message unchanged to
 * JniAction.sendMessage. getInstance returns null before createInstance runs and after
 * releaseInstance.
 */
package com.welvorix.cloudlife.jni;

import android.content.Context;

import com.welvorix.lib.action.JniAction;
import com.welvorix.lib.util.DpLog;

import java.io.UnsupportedEncodingException;

public class JniClass {

    public native boolean DpSendMsgToSync(String msg, int sessionid);

    public native int ConnectServer(String domain, String path, String sipno, int dpt);

    public native void DisconnectServer(int session);

    public native void callback(int msgtype, Object message, int session);

    /**
     * The constructor calls this only after loadLibs, since a native method can only link once its
     * library has loaded.
     */
    public native boolean Init_MsgCb();

    public native void NatCheck();

    public native int DpNatCheck();

    public native boolean DPCallInit(String localIP, int port);

    public native void DPCallUnInit();

    public native int DPGetServer(String userName);

    public native boolean DPLogin(String name, String pwd, String old_devno, int flag);

    public native boolean DPCallHangup(int callType);

    public native boolean DPCallAccept(int callType, Object data, int size);

    public native boolean DPCallRing(int callType);

    public native void DPLogout();

    public native boolean IsLogged();

    public native boolean IsLoggin();

    public native int DPCallOut(String userName, int screenSize, String wiznet, Object surfaceView);

    public native boolean DPGetRecordMsg(String name, int index);

    public native boolean DPGetRecordImg(String name, String thumb, int index, int type);

    private JniAction             mJniAction                = null;

    public final static String TAG           = "JniClass";

    /**
     * Loads the six libraries in the order listed and returns whether all of them loaded. An
     * UnsatisfiedLinkError from any of them skips the rest and leaves sLoaded false, so the next
     * call starts again from the first; once it is true, later calls return at once.
     */
    public boolean loadLibs() {

        if (!sLoaded) {
            boolean err = false;
            try {
                System.loadLibrary("x264");
                System.loadLibrary("dpavutil");
                System.loadLibrary("dpswscale");
                System.loadLibrary("dpavcore");
                System.loadLibrary("dpavcodec");
                System.loadLibrary("dpcall");

                DpLog.i("the lib is Loading");

            } catch (UnsatisfiedLinkError e) {

                DpLog.i("Couldn't load lib: " + "jnidec" + e.toString());
                err = true;
            }

            if (!err) {
                sLoaded = true;
            }
        }

        return sLoaded;
    }

    private static JniClass mInstance = null;
    /**
     * A per-instance flag, so each JniClass that createInstance builds runs its loading from
     * scratch.
     */
    private boolean            sLoaded       = false;

    public native int DPGetErrorCalc(int errorType);

    public native int GetJpgListNum(int type);

    public native void testVideoPreview(Object videoview);

    public native String GetJpgList(int from, int num, int type);

    public native Object GetJpg(int pos, String devinfo, int from);

    public native void stopudpserver(int port);

    public native int udpserverwork(int port, String devinfo, Object result);

    public native int DPUpdateCheck(String name, String shaVal, int type);

    public native boolean DPChangePwd(String oldPswd, String newPswd);

    public native int DPSendMessage(int type, int msgid, String time, String content);

    public native int WakeUp();

    public native int DPSendMessageAck(int msgtype, int msgid, String time);

    public native int DPSyncMutex();

    public native int DPGetDeviceList();

    public native void DPUploadFileServer(int en);

    public native int DPReqUploadFile(int mareid, String remotefile);

    public native String mymd5cal(String rawStr);

    public native String int2time(int data);

    public native int DPReqConnect(int id, String sipno);

    public native int DPPlayRemoteFile(int id, String sipno);

    public native void RemoteSendMsg(int id, int msgtype, int param, int arrparam);

    public native void RemoteThread(int id, Object param, int arrparam, Object config);

    public native void DPStopRemoteFile(int id);

    public native void DPUploadFileFinish(int id);

    private JniClass(Context context) {

        mJniAction = new JniAction(context);

        loadLibs();

        Init_MsgCb();

    }

    /**
     * Before an existing instance is replaced it gets DPLogout and DPCallUnInit, which ends its
     * native login and call state; the old object is then dropped.
     */
    public static JniClass createInstance(Context context) {

        if (mInstance != null) {
            DpLog.w("Warning : JniClass instance was already exists!");

            mInstance.DPLogout();
            mInstance.DPCallUnInit();
        }

        mInstance = new JniClass(context);
        return mInstance;
    }

    public static JniClass getInstance() {

        return mInstance;
    }

    /**
     * 用来传递jni部分得到的消息 MsgCb
     */
    public int MsgSend(int id, int msgtype, int param, Object arrparam) {

        String msg = null;
        // A non-null arrparam must be a byte[]. It is decoded as GBK only so its length can be
        // logged, and the raw object is what gets forwarded.
        if (null != arrparam) {

            try {

                msg = new String((byte[]) arrparam, "GBK");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            DpLog.i("msgrecv :" + id + " len " + msg.length());
        }

        mJniAction.sendMessage(id, msgtype, param, arrparam);


        // Returns 0 whatever sendMessage does.
        return 0;
    }

    public static void releaseInstance() {

        // Only clears the reference: unlike createInstance, it calls neither DPLogout nor
        // DPCallUnInit on the instance it drops.
        mInstance = null;
    }

}
