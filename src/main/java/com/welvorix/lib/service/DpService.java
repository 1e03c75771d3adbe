/*
 * Runs as a foreground service that keeps the CPU awake and a repeating alarm armed, and hosts the
 * daemon user and login actions with itself as their listener. onCreate sets up the wake lock,
 * presenters, foreground state and alarm in that order. A start intent carrying the boot extra
 * then tries an automatic login. Its success or failure comes back through onActionReceive and
 * ends the login action's binding. onDestroy releases the wake lock and unregisters the actions.
 */
package com.welvorix.lib.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.welvorix.cloudlife.presenter.LoginPresenter;
import com.welvorix.cloudlife.presenter.user.UserDaemonPresenter;
import com.welvorix.cloudlife.util.DPMyLog;
import com.welvorix.lib.action.AppAction;
import com.welvorix.lib.action.LoginAction;
import com.welvorix.lib.content.bean.daobeans.UserBean;
import com.welvorix.lib.content.listener.OnActionReceiveListener;

public class DpService extends Service implements OnActionReceiveListener {

    public static final String DPSERVICE_INTENT_BOOT = "dpservice_intent_boot";
    /**
     * Id of the foreground notification; startForeground requires it to be non-zero.
     */
    private final int SERVICE_ID = 16926568;

    private UserDaemonPresenter mUserPresenter = null;
    private LoginAction mLoginAction = null;
    private PowerManager.WakeLock wakeLock = null;
    private LoginPresenter mLoginPresenter = null;
    /**
     * Set by the boot auto-login and cleared when either login result arrives, so a later success
     * code does not log the same user in again.
     */
    private UserBean mBootUser = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The partial lock keeps the CPU running while the screen may turn off;
            // ON_AFTER_RELEASE only resets the screen's timeout when the lock is released.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "PostLocationService");
            // Acquired without a timeout, so the lock stays held until onDestroy calls
            // releaseWakeLock.
            if (null != wakeLock)
                wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (null != wakeLock) {
            wakeLock.release();
            // Nulling lets a later acquireWakeLock take a fresh lock; without it, the null check
            // there would skip acquiring.
            wakeLock = null;
        }
    }

    public void onReceive() {
        Intent i = new Intent("ELITOR_CLOCK_ICAM");
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first trigger time is an absolute time since boot, so on a device that has been up
        // longer than 120000 ms the alarm fires at once and then every 120000 ms (two minutes),
        // waking the device. Calling this again replaces the alarm, because the PendingIntent
        // matches.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 120000L, 120000L, pi);
        DPMyLog.print(Log.INFO, "Service", "onReceive");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DPMyLog.print(1, "Tamsin", "onConfigurationChanged!!");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        DPMyLog.print(1, "Tamsin", "onLowMemory!!");
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DPMyLog.print(1, "Tamsin", "onUnbind!!");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        DPMyLog.print(1, "Tamsin", "onCreate!!");

        acquireWakeLock();

        // Must run before any start command, because init_boot dereferences mLoginAction without a
        // null check.
        init_presenter();

        init_foreground();
        
        // schedules the repeating alarm broadcast
        onReceive();

        super.onCreate();
    }

    private void init_presenter() {
        mUserPresenter = new UserDaemonPresenter(getApplicationContext());
        mLoginPresenter = new LoginPresenter();
        mUserPresenter.onRegisterDaemonUserAction(DpService.this);
        mLoginPresenter.onRegisterDaemonLoginAction(getApplicationContext(), DpService.this, false);
        // This action is separate from the presenter's daemon login action; it is bound only in
        // init_boot, for the auto-login.
        mLoginAction = new LoginAction();
        mLoginAction.setContext(getApplicationContext());
    }

    private void init_foreground() {
        Notification m_notify = new Notification();
        m_notify.flags = Notification.FLAG_AUTO_CANCEL;
        startForeground(SERVICE_ID, m_notify);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The extra defaults to false, so only starts that set it to true trigger the boot
            // login.
            if (intent.getBooleanExtra(DPSERVICE_INTENT_BOOT, false))
                init_boot();
        }

        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    private void init_boot() {
        AppAction appAction = new AppAction();
        appAction.doStartAccountIfNeed(getApplicationContext());
        mLoginAction.bindAction(getApplicationContext());
        mLoginAction.setOnActionReceiveListener(this);
        mLoginAction.doInitJni();
        // With no user returned there is nothing to wait for, so the binding is dropped at once;
        // otherwise it stays until onActionReceive sees result 1114113 or 1114114.
        mBootUser = mLoginAction.doAutoLogin();
        if (mBootUser == null)
            mLoginAction.unbindAction();
    }

    @Override
    public void onDestroy() {
        DPMyLog.print(1, "Tamsin", "onDestroy!!");
        releaseWakeLock();

        unbindAction();
        super.onDestroy();
    }

    private void unbindAction() {
        mUserPresenter.onUnregisterDaemonUserAction();
        if (mLoginAction != null) {
            mLoginAction.unbindAction();
        }
    }

    @Override
    public boolean onActionReceive(Message msg, int resultCode) {
        // Returns true only for the two login result codes handled here; every other code is
        // reported as unhandled.
        boolean handle = true;
        switch (resultCode) {
        case 1114113:
            // The boot login has succeeded: its account is logged in, and intercom messages go
            // to the daemon actions again.
            if (mBootUser != null)
                mLoginAction.doLoginSuccess(mBootUser);
            mBootUser = null;
            mLoginAction.unbindAction();
            break;
        case 1114114:
            mBootUser = null;
            mLoginAction.unbindAction();
            // The failure message is passed on to the login presenter after the binding has been
            // dropped.
            mLoginPresenter.onServiceLoginFailAndLogout(getApplicationContext(), mLoginAction, msg);
            break;
        default:
            handle = false;
        }

        return handle;
    }
}
