/*
 * Runs the splash screen: it starts the background service, initializes the app, and then decides
 * which screen comes next. A logged-in user who is not on first use goes straight to MainActivity,
 * before any layout is set. Every other case shows the splash and tries an auto-login. If the
 * auto-login returns no user, the first-use or login screen is posted after whatever is left of
 * the 2-second splash time. Otherwise a 5-second timer waits for the login result, which arrives
 * through onActionReceive and routes to the main or login screen. The startActivity override
 * passes only its first call, so the timer, the handler and the login callback cannot each open a
 * screen.
 */
package com.welvorix.cloudlife.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.lib.action.AppAction;
import com.welvorix.lib.action.LoginAction;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.daobeans.UserBean;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.service.DpService;
import com.welvorix.lib.util.DpLog;

/**
 * 类说明：启动界面，并根据情况选择进入引导界面、登录界面还是直接进入主界面
 */
public class LaunchActivity extends Activity implements OnActionReceiveListener{
    private final int LAUNCH_SLEEP_MILLIS = 2000;  //初始化启动画面停留时间
    /**
     * Set right after app initialization in onCreate; the two start methods subtract the elapsed
     * time from LAUNCH_SLEEP_MILLIS so the splash stays up about 2 seconds in total.
     */
    private long lastMillis = 0L;
    private LoginAction mLoginAction = null;  //自动登录动作
    private UserBean mLoginUser = null;  //登录的用户身份对象

    private CountDownTimer mTimmer = null;  //登录超时定时器，超时后启动登录界面
    private boolean isFirstUse = false;  //是否是第一次使用程序
    /**
     * Set by the first call of the startActivity override below, which then drops every later
     * call.
     */
    private boolean isOnStartActivity = false;
    private final Handler mHandler = new Handler();  //延时启动下一界面，销毁时移除

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intentService = new Intent(getApplicationContext(), DpService.class);
        startService(intentService);
        DpLog.i("LaunchActivity onCreate!");

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 初始化app
        AppAction appAction = new AppAction();
        appAction.doStartApp(getApplicationContext());
        // 记录启动的时间
        lastMillis = System.currentTimeMillis();

        AccountCenter center = AccountCenter.getInstance();
        // The first-use check comes first, so on first use even a logged-in user goes through the
        // splash and the auto-login path.
        if(appAction.isFirstLoginApp(this)){ // 是否第一次进入app
            isFirstUse = true;
        } else if(center != null && center.isLogin()){  //用户已经是登录状态的
            center.setUpdateState(-1);  //默认不更新
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Returning here skips setContentView, the login action and the timer entirely.
            finish();
            return;
        }

        setContentView(R.layout.activity_launch);

        appAction.doStartAccount(this);

        init_version();  //初始化版本信息显示
        init_login(appAction);
    }

    private void init_version() {
        TextView txtVersion = (TextView) findViewById(R.id.launch_version);
        txtVersion.setText("V " + DpRunEnvironment.appVersion);
    }

    /**
     * 初始化登陆动作，进行自动登录。
     */
    private void init_login(AppAction appAction) {
        // 进行登陆
        mLoginAction = new LoginAction();
        mLoginAction.setIsStrictMode(false);
        mLoginAction.bindAction(this);
        mLoginAction.doInitJni();
        // A null user sends the flow to the delayed login or first-use screen. A non-null user
        // means the real outcome comes later through onActionReceive.
        mLoginUser = mLoginAction.doAutoLogin();
        if(mLoginUser == null){
            //进行登录界面的启动
            startLoginActivity();
        }else{
            init_countdown();
            mLoginAction.setOnActionReceiveListener(this); // register
        }
    }

    private void init_countdown() {
        // Duration and interval are both 5 s, so this acts as a one-shot timeout; only onFinish
        // does any work.
        mTimmer = new CountDownTimer(5*1000, 5*1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() { //5秒后还没返回登录状态，则启动登录界面
                // mLoginAction is nulled by removeLoginAction after any login callback or on
                // destroy, so a timeout that fires after a result has been handled returns here
                // and opens nothing.
                if(mLoginAction == null){
                    DpLog.e("LaunchActivity CountDownTimer finish erreo: mLoginAction is null, the method is now return.");
                    return;
                }
                //进行登录界面的启动
                mLoginAction.doLoginFail();
                if(isFirstUse){
                    startActivity(new Intent(LaunchActivity.this, FirstUseActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
                    finish();
                }
            }
        };

        mTimmer.start();
    }

    /**
     * 启动登录界面
     */
    private void startLoginActivity() {

        long cur = System.currentTimeMillis();
        // Remaining splash time. For example, if 500 ms passed since lastMillis, span = 1500 and
        // the screen opens 1.5 s later; if 2300 ms passed, span = -300 and is clamped to 0 below.
        long span = LAUNCH_SLEEP_MILLIS - (cur - lastMillis);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if(isFirstUse){
                    startActivity(new Intent(LaunchActivity.this, FirstUseActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
                    finish();
                }
            }
        };
        mHandler.postDelayed(run, span <= 0 ? 0 : span);
    }


    /**
     * 启动主界面
     */
    private void startMainActivity() {
        // This is reached only from the success callback, which is registered only after
        // init_countdown created the timer. Cancelling it keeps the 5 s timeout from also routing
        // to the login screen.
        mTimmer.cancel();
        long cur = System.currentTimeMillis();
        long span = LAUNCH_SLEEP_MILLIS - (cur - lastMillis);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // First use still wins over a successful auto-login.
                if(isFirstUse){
                    startActivity(new Intent(LaunchActivity.this, FirstUseActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(LaunchActivity.this, MainActivity.class));
                    finish();
                }
            }
        };
        mHandler.postDelayed(run, span <= 0 ? 0 : span);
    }

    @Override
    public void startActivity(Intent intent) {
        // Single-shot guard. This covers every startActivity call on this activity, including the
        // one inside onCreate.
        if(!isOnStartActivity){
            isOnStartActivity = true;
            super.startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 禁用返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Consuming the key-down keeps the back key from leaving the splash while the login is
            // pending.
            return true;  //直接屏蔽返回事件
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    protected void onDestroy() {
        if (mTimmer != null) {
            mTimmer.cancel();
        }
        // A null token removes every posted runnable, so no delayed screen opens after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        removeLoginAction();
        super.onDestroy();
    }

    @Override
    public boolean onActionReceive(Message msg, int what) {
        boolean isSuccess = true;
        switch (what){

            case 1114113:
                //自动登录成功
                mLoginAction.doLoginSuccess(mLoginUser);
                startMainActivity();
                break;

            case 1114114:
                //自动登录失败，启动登录界面
                mLoginAction.doLoginFail();
                startLoginActivity();
                break;

            default:
                isSuccess = false;
                break;
        }
        // Runs after every callback, even an unrecognized code, so a later timer expiry finds
        // mLoginAction null.
        removeLoginAction();
        return isSuccess;
    }

    /**
     * 销毁登录action
     */
    private void removeLoginAction(){
        if(mLoginAction != null){
            mLoginAction.unbindAction();
            mLoginAction = null;
        }
    }
}
