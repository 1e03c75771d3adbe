/*
 * Incoming-call screen: onCreate reads the pending call message from AccountCenter and finishes at
 * once if there is none; otherwise it rings, vibrates and shows the snapshot fragment. The
 * control-panel grid drives the call, and its cells change meaning once answering sets isOnCall,
 * stops the ring and swaps in the audio fragment. Native call events reach onActionReceive, which
 * passes them to the active fragment or ends the call by posting HANDLER_REQUEST_EXIT to the
 * static CallinHandler. onDestroy hangs up, turns the speaker off, restores the call volume,
 * clears the call state in AccountCenter and recycles the snapshot.
 */
package com.welvorix.cloudlife.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.adapter.CallinAudioAdapter;
import com.welvorix.cloudlife.adapter.CallinPanelAdapter;
import com.welvorix.cloudlife.application.DP600Application;
import com.welvorix.cloudlife.fragment.callin.AudioFragment;
import com.welvorix.cloudlife.fragment.callin.PhotoViewFragment;
import com.welvorix.cloudlife.fragment.callin.VedioFragment;
import com.welvorix.cloudlife.jni.JniClass;
import com.welvorix.cloudlife.jni.MessageTable;
import com.welvorix.cloudlife.mod.OpenLockAckResponseMod;
import com.welvorix.lib.action.CallinAction;
import com.welvorix.lib.action.UserAction;
import com.welvorix.lib.async.HttpConnectionClient;
import com.welvorix.lib.async.LcAsyncConnect;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.util.DpLog;
import com.welvorix.lib.util.PowerUtils;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * CallinActivity
 *
 * @Description: 呼入响铃 Activity
 */
public class CallinActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        HttpConnectionClient.OnHttpResponseListener, OnActionReceiveListener {

    private final String TAG = "CallinActivity";
    // 启动界面携带的额外信息Key
    public static final String CALLIN_INTENT_MESSAGE = "callin_intent_message";
    // ControlPanel第一二三项
    public static final int ITEM_FIRST = 0;
    /**
     * Indices of the control-panel grid cells as delivered to onItemClick: 0, 1 and 2.
     */
    public static final int ITEM_SECOND = ITEM_FIRST + 1;
    public static final int ITEM_THIRD = ITEM_FIRST + 2;
    /**
     * Request flag passed to LcAsyncConnect.openLock and matched again in onHttpResponse to
     * recognise its reply.
     */
    private final int FLAG_OPENLOCK = 848;

    /** Handler消息类型 */
    public static final int HANDLER_REQUEST_EXIT = 500;
    public static final int HANDLER_REQUEST_VEDIO = 501;
    public static final int HANDLER_REQUEST_OPENLOCK = 502;
    public static final int HANDLER_REQUEST_HANGUP = 503;
    public static final int HANDLER_REQUEST_SETTIME = 504;

    private PhotoViewFragment mPhotoFragment = null;
    private VedioFragment mVedioFragment = null;
    private AudioFragment mAudioFragment = null;

    private AudioManager mAudioManager = null;
    private MediaPlayer RingBell = null;
    private Vibrator vibrator = null;

    /**
     * Static so other classes can reach it through getHandler; each onCreate replaces it with a
     * handler tied to the newest instance.
     */
    private static CallinHandler mHandler = null;// 用于处理主线程消息的Handler

    private TextView mTvPosition = null;
    private TextView mTvCallinState = null;
    private GridView mGvControlPanel = null;
    private CallinPanelAdapter mPanelAdapter = null;
    private CallinAudioAdapter mAudioAdapter = null;
    private CallinAction mCallinAction = null;

    /**
     * Vibrator pattern in milliseconds, starting with a pause: wait 800, buzz 50, wait 400, buzz
     * 30, then repeat from the start until cancelled.
     */
    private long[] mVibrateTime = new long[] { 800, 50, 400, 30 };
    /**
     * Saved before the ring level is applied so releaseNotifyDevice can put the music stream back
     * and onDestroy the call stream.
     */
    private int mLastMusicVolume = 0;// 用于记录来电前媒体音量
    private int mLastCallVolume = 0;// 用于记录来电前通话音量
    /**
     * Ring volume scaled onto the music and call ranges by restoreCurrentVolume.
     */
    private int mCurrentMusicVolume = 0;// 当前音量
    private int mCurrentCallVolume = 0;// 当前音量

    /**
     * Native call session id taken from the pending message's arg1; every DPCallHangup and the
     * fragment arguments use it.
     */
    private int dpcall_session = 0;
    private String intercom_name = null;

    /**
     * False while ringing, true once answered; onItemClick reads it to decide what each panel cell
     * does.
     */
    private boolean isOnCall = false;

    private Bitmap mCallinBmp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DpLog.i(TAG, "onCreate~~");

        // Keeps the screen on and lets the ringing screen show over, and dismiss, the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.callin_activity);

        // Created before anything can post to it, including the auto-test runnables scheduled
        // later in onCreate.
        mHandler = new CallinHandler(this);

        mTvPosition = (TextView) findViewById(R.id.callin_tv_position);
        mTvCallinState = (TextView) findViewById(R.id.callin_tv_callState);
        mGvControlPanel = (GridView) findViewById(R.id.callin_gv_table);
        mPanelAdapter = new CallinPanelAdapter(this);
        mAudioAdapter = new CallinAudioAdapter(this, true, true);
        mGvControlPanel.setAdapter(mPanelAdapter);
        mGvControlPanel.setOnItemClickListener(this);

        // Runs before the early exits below because onDestroy unbinds the action unconditionally,
        // even when the activity finishes straight away.
        init_action();

        AccountCenter account = AccountCenter.getInstance();
        Message msg = account.getCallinMsg();

        // No pending call message or no active call-in flag means there is nothing to answer, so
        // the screen closes without ringing.
        if (msg == null) {
            DpLog.w("CallinActivity call onCreate(Bundle) warning: Message is null, "
                    + "the method will do nothing and return soon.");
            this.finish();
            return;
        }

        if (!account.isOnCallin()) {
            DpLog.w("CallinActivity call onCreate(Bundle) warning: no call in, "
                    + "the method will do nothing and return soon.");
            this.finish();
            return;
        }

        // The message carries the session in arg1 and the calling unit's name in obj.
        dpcall_session = msg.arg1;
        intercom_name = (String) msg.obj;
        String intercom_position = mCallinAction.doFindIntercomPosition(intercom_name);
        // When no position is known for the name, the label falls back to a fixed prefix followed
        // by the raw name.
        if (intercom_position == null) {
            intercom_position = "门口机 ： " + intercom_name;
        }
        mTvPosition.setText(intercom_position);

        // A cached snapshot file is decoded once and then deleted; when the file is absent
        // mCallinBmp stays null.
        File f = new File(AccountCenter.getInstance().getCacheBmpPath());
        if (f != null && f.exists()) {
            mCallinBmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            DpLog.i(TAG, "mCallinBmp  ---" + mCallinBmp);
            f.delete();
        }

        // init_fragment hands mCallinBmp to the photo fragment, so the decode above must come
        // first.
        openNotifyDevice();
        init_fragment();
        init_autoTest();

        DpLog.i(TAG, "onCreate  OK");
    }

    private void init_action() {
        mCallinAction = new CallinAction();
        mCallinAction.bindAction(this);
        mCallinAction.setOnActionReceiveListener(this);
    }

    private void openNotifyDevice() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Must run after mAudioManager is assigned; it computes the target music and call volumes
        // from the current ring volume.
        restoreCurrentVolume();
        // Previous volumes are read before being overwritten so they can be restored later.
        mLastMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mLastCallVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentMusicVolume, 0);
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mCurrentCallVolume, 0);

        // The looping ringtone plays until releaseNotifyDevice stops it, either on answering or on
        // destroy.
        RingBell = MediaPlayer.create(this, R.raw.ringin);
        RingBell.setLooping(true);
        RingBell.start();

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Repeat index 0 restarts the whole pattern indefinitely.
        vibrator.vibrate(mVibrateTime, 0);
    }

    /**
     * Scales the ring volume proportionally onto the music and call ranges with float division and
     * truncation. Example: ring 5 of max 7 with music max 15 gives 5/7*15 = 10.71, stored as 10;
     * with call max 5 it gives 3.57, stored as 3.
     */
    private void restoreCurrentVolume() {
        int ringvolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        int maxring = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int maxmusic = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int maxcall = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        mCurrentMusicVolume = (int) ((float) ringvolume / maxring * maxmusic);

        ringvolume = (int) ((float) ringvolume / maxring * maxcall);
        mCurrentCallVolume = ringvolume;
    }

    private void init_fragment() {
        mPhotoFragment = new PhotoViewFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.callin_gv_container, mPhotoFragment).commitAllowingStateLoss();
        mPhotoFragment.setBitmap(mCallinBmp);
    }

    private void init_autoTest() {
        JniClass jni = JniClass.getInstance();
        // The native ring request is sent on every call; only the scripted clicks below depend on
        // AUTOMATED_TEST.
        jni.DPCallRing(dpcall_session);

        // Scripted run, delays counted from now: at 1 s the first cell answers, at 4 s the same
        // cell (now on call) opens the lock, at 10 s the second cell hangs up.
        if (DP600Application.AUTOMATED_TEST) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CallinActivity.this.onItemClick(null, null, ITEM_FIRST, -1);
                }
            }, 1000);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CallinActivity.this.onItemClick(null, null, ITEM_FIRST, -1);
                }
            }, 3000 + 1000);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CallinActivity.this.onItemClick(null, null, ITEM_SECOND, -1);
                }
            }, 9000 + 1000);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DpLog.i(TAG, "onNewIntent ----- > Callin");
        super.onNewIntent(intent);
    }

    /**
     * Null checks make a second call a no-op; it runs on answering and again in onDestroy. The
     * music volume is restored only while the ringtone was still active.
     */
    private void releaseNotifyDevice() {
        if (RingBell != null) {
            RingBell.stop();
            RingBell.release();
            RingBell = null;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mLastMusicVolume, 0);
        }

        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /**
     * super.dispatchKeyEvent runs exactly once either way: inside the condition when the first
     * three tests pass, otherwise in the else branch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int k_code = event.getKeyCode();
        int k_action = event.getAction();
        if (k_code == KeyEvent.KEYCODE_BACK
                && k_action == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0
                && super.dispatchKeyEvent(event)) {

            // A first, non-repeated back press that the superclass handled hangs up the native
            // call and closes any audio or video fragment.
            JniClass jni = JniClass.getInstance();
            jni.DPCallHangup(dpcall_session);
            if (mVedioFragment != null) {
                mVedioFragment.close();
                mVedioFragment = null;
            }
            if (mAudioFragment != null) {
                mAudioFragment.close();
                mAudioFragment = null;
            }
        } else {
            super.dispatchKeyEvent(event);
        }
        // Every key event is reported as consumed, whatever the superclass returned.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
        // Volume keys change the ring stream, then the call and music streams are recomputed from
        // it so all three stay in proportion.
        case KeyEvent.KEYCODE_VOLUME_UP:
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            restoreCurrentVolume();
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mCurrentCallVolume, 0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentMusicVolume, 0);
            result = true;
            break;

        case KeyEvent.KEYCODE_VOLUME_DOWN:
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            restoreCurrentVolume();
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mCurrentCallVolume, 0);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentMusicVolume, 0);
            result = true;
            break;

        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
    }

    public static CallinHandler getHandler() {
        return mHandler;
    }

    public int getDpcall_session() {
        return dpcall_session;
    }

    @Override
    public void onDestroy() {
        JniClass jni = JniClass.getInstance();

        DpLog.i(TAG, "onDestroy");
        // Hangs up whether or not the call was answered.
        jni.DPCallHangup(dpcall_session);
        PowerUtils.requestSystemWakeUp(this, false);

        if (mVedioFragment != null) {
            mVedioFragment.close();
        }
        if (mAudioFragment != null) {
            mAudioFragment.close();
        }
        // answered or not, the speaker and the call volume go back to what they were before it rang
        if (mAudioManager != null) {
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mLastCallVolume, 0);
        }

        // Clearing the call-in flag and message lets the next incoming call pass the checks in
        // onCreate.
        AccountCenter account = AccountCenter.getInstance();
        account.setOnCallin(false);
        account.setCallinMsg(null);

        mVedioFragment = null;
        mAudioFragment = null;

        releaseNotifyDevice();
        // The bitmap is recycled only after the fragments that were given it have been closed.
        if (mCallinBmp != null) {
            mCallinBmp.recycle();
        }

        mCallinAction.unbindAction();
        super.onDestroy();
    }

    /**
     * Cell meanings depend on isOnCall. While ringing, the first cell answers, the second opens
     * the lock and the third hangs up. After answering, the audio adapter shows two columns: the
     * first cell opens the lock, the second hangs up, the third does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now;
        UserAction action;

        switch (position) {
        case ITEM_FIRST:
            if (!isOnCall) {
                // Answering stops the ring and vibration before the audio fragment takes over the
                // container.
                releaseNotifyDevice();
                startAudioFragment();
                mGvControlPanel.setAdapter(mAudioAdapter);
                mGvControlPanel.setNumColumns(2);
                mTvCallinState.setText("通话中...");
                isOnCall = true;

            } else {
                now = System.currentTimeMillis();
                // Open-lock requests closer than 3 ms to the previous accepted one are dropped;
                // millis is shared with the second cell.
                if (now - millis > 3) {

                    // RELEASE_GDLCSOFT builds open the lock over HTTP, with the reply arriving in
                    // onHttpResponse; other builds send it through UserAction.
                    if (DP600Application.RELEASE_GDLCSOFT) {
                        LcAsyncConnect.openLock(mHandler, FLAG_OPENLOCK, intercom_name, this);
                    } else {
                        action = new UserAction();
                        action.doOpenLock(intercom_name);
                    }
                    millis = now;
                }
            }
            break;
        case ITEM_SECOND:
            if (isOnCall) {
                // Ends the session before finish; onDestroy then calls DPCallHangup again.
                JniClass.getInstance().DPCallHangup(dpcall_session);
                finish();
            } else {
                now = System.currentTimeMillis();
                if (now - millis > 3) {

                    if (DP600Application.RELEASE_GDLCSOFT) {
                        LcAsyncConnect.openLock(mHandler, FLAG_OPENLOCK, intercom_name, this);
                    } else {
                        action = new UserAction();
                        action.doOpenLock(intercom_name);
                    }
                    millis = now;
                }
            }

            break;
        case ITEM_THIRD:
            if (!isOnCall) {
                JniClass.getInstance().DPCallHangup(dpcall_session);
                finish();
            }

            break;
        default:
            break;
        }
    }

    private void startAudioFragment() {
        // The audio fragment reuses the snapshot and is given the photo fragment's size, matching
        // the picture it replaces.
        mAudioFragment = new AudioFragment();
        mAudioFragment.setBitmap(mCallinBmp);
        int width = mPhotoFragment.getPhotoWidth();
        int height = mPhotoFragment.getPhotoHeight();
        mAudioFragment.setViewSize(width, height);

        // Arguments tell the fragment it serves an incoming call and which native session to use.
        Bundle bundle = new Bundle();
        bundle.putString("Active", MessageTable.CALL_IN);
        bundle.putInt("InSession", dpcall_session);
        mAudioFragment.setArguments(bundle);

        mAudioFragment.setIsSpeekOn(false);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.callin_gv_container, mAudioFragment).commitAllowingStateLoss();
        // Speaker on for hands-free; onDestroy switches it off and restores call volume.
        mAudioManager.setSpeakerphoneOn(true);
    }

    /**
     * Same setup as startAudioFragment but without the snapshot and with speech flagged on.
     */
    private void startVedioFragment() {
        mVedioFragment = new VedioFragment();
        int width = mPhotoFragment.getPhotoWidth();
        int height = mPhotoFragment.getPhotoHeight();
        mVedioFragment.setViewSize(width, height);

        Bundle bundle = new Bundle();
        bundle.putString("Active", MessageTable.CALL_IN);
        bundle.putInt("InSession", dpcall_session);
        mVedioFragment.setArguments(bundle);

        mVedioFragment.setIsSpeekOn(true);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.callin_gv_container, mVedioFragment).commitAllowingStateLoss();
        mAudioManager.setSpeakerphoneOn(true);
    }

    /**
     * Time of the last accepted open-lock request, in epoch milliseconds.
     */
    private long millis = 0;

    @Override
    public void onHttpResponse(int flag, HttpConnectionClient.HttpErrorCode code, String response,
            Map<String, String> params) {

        // Only a successful reply to the open-lock request is acted on; errors and other flags are
        // ignored silently.
        switch (code) {
        case SUCCESS:
            switch (flag) {
            case FLAG_OPENLOCK:
                Gson gson = new Gson();
                OpenLockAckResponseMod ackMod = gson.fromJson(response,
                        OpenLockAckResponseMod.class);

                // Operate state 2 shows the lock-open toast; any other state shows nothing.
                if (ackMod.getOperateState() == 2) {
                    showToast(getString(R.string.main_lockOpen), true);
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onActionReceive(Message msg, int resultCode) {
        boolean isTaken = true;
        boolean isHandled = true;
        JniClass jni = JniClass.getInstance();

        // This result code, with the window focused, closes the screen outright and skips the
        // fragment routing.
        if ((resultCode == 1179649) && hasWindowFocus()) {
            finish();
        } else {
            // An added video fragment takes the message first, then an added audio fragment; only
            // with neither does the switch below see it.
            if (mVedioFragment != null && mVedioFragment.isAdded()) {
                isHandled = mVedioFragment.onReceiveMessage(msg);
            } else if (mAudioFragment != null && mAudioFragment.isAdded()) {
                isHandled = mAudioFragment.onReceiveMessage(msg);
            } else {
                switch (msg.what) {
                case MessageTable.MSG_TYPE_LOCK_OPEN:
                    DpLog.i(TAG, "CallinActivity -----> MSG_TYPE_LOCK_OPEN");
                    showToast(getString(R.string.main_lockOpen), true);
                    break;

                case MessageTable.WM_DEV_CALL_ERROR:
                    DpLog.i(TAG, "CallinActivity -----> WM_DEV_CALL_ERROR");
                    // Each call-ending event hangs up natively and posts HANDLER_REQUEST_EXIT
                    // instead of finishing directly, so the exit runs later from the handler's
                    // queue.
                    jni.DPCallHangup(dpcall_session);
                    mHandler.sendEmptyMessage(HANDLER_REQUEST_EXIT);
                    showToast(getString(R.string.main_callerror), false);
                    break;

                case MessageTable.WM_DEV_CALL_TIMEOUT:
                    DpLog.i(TAG, "CallinActivity -----> WM_DEV_CALL_TIMEOUT");
                    jni.DPCallHangup(dpcall_session);
                    mHandler.sendEmptyMessage(HANDLER_REQUEST_EXIT);
                    break;

                case MessageTable.WM_DEV_REMOTE_HANGUP:
                    DpLog.i(TAG, "CallinActivity -----> WM_DEV_REMOTE_HANGUP");
                    jni.DPCallHangup(dpcall_session);
                    mHandler.sendEmptyMessage(HANDLER_REQUEST_EXIT);
                    break;

                case MessageTable.WM_DEV_REGISTE:
                    DpLog.i(TAG, "CallinActivity -----> WM_DEV_REGISTE logout");
                    jni.DPCallHangup(dpcall_session);
                    mHandler.sendEmptyMessage(HANDLER_REQUEST_EXIT);
                    break;

                default:
                    isTaken = false;
                    break;
                }
            }
        }

        // True when a fragment reported the message handled or, with no fragment added, when the
        // switch recognised it.
        return isTaken && isHandled;
    }

    /**
     * 用于处理主线程消息的Handler
     *
     */
    public static class CallinHandler extends Handler {
        /**
         * Weak reference so queued messages do not keep a finished activity alive.
         */
        private WeakReference<CallinActivity> mWRefActivity = null;

        private CallinHandler(CallinActivity activity) {
            mWRefActivity = new WeakReference<CallinActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CallinActivity activity = mWRefActivity.get();

            switch (msg.what) {
            // Stops fragment recording, hangs up once if a session is still set and zeroes it,
            // then finishes the activity.
            case HANDLER_REQUEST_EXIT:
                DpLog.i("CallinActivity", "CallinActivity HANDLER_REQUEST_EXIT~");
                if (activity.mVedioFragment != null) {
                    activity.mVedioFragment.RecodeStop();
                }
                if (activity.mAudioFragment != null) {
                    activity.mAudioFragment.RecodeStop();
                }
                if (activity.dpcall_session != 0) {
                    JniClass.getInstance().DPCallHangup(activity.dpcall_session);
                    activity.dpcall_session = 0;
                }

                activity.finish();
                break;
            // These message types take no action here.
            case HANDLER_REQUEST_OPENLOCK:
            case HANDLER_REQUEST_HANGUP:
                break;

            // msg.obj must be a String; it replaces the call-state label.
            case HANDLER_REQUEST_SETTIME:
                activity.mTvCallinState.setText((String) msg.obj);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }

    }
}
