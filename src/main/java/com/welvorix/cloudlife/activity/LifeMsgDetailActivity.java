/*
 * Shows one life message in a WebView. The message id and title come from the Intent. A local
 * loading page is shown first, and then the id is requested through the user presenter; without an
 * id, a local not-found page loads instead. The reply reaches onActionReceive as a URL, which the
 * view posts to with the logged-in user's name and stored password as a form body. An empty or
 * missing reply loads the not-found page. Listeners bind in onResume only while logged in and
 * unbind in onPause, as on the list screen.
 */
package com.welvorix.cloudlife.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.presenter.LoginPresenter;
import com.welvorix.cloudlife.presenter.TitlePresenter;
import com.welvorix.cloudlife.presenter.defaultdialog.UpdateDialogPresenter;
import com.welvorix.cloudlife.presenter.user.UserPresenter;
import com.welvorix.lib.action.LoginAction;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.util.DpLog;

/**
 * 类说明：生活TALK详情页面
 */
public class LifeMsgDetailActivity extends BaseActivity implements OnActionReceiveListener {

    private final String TAG = "LifeMsgDetailActivity";
    // connect strategy
    private final String CONNECT_PARAM_USER       = "un=";
    private final String CONNECT_PARAM_SEPARATOR  = "&";
    private final String CONNECT_PARAM_PSD        = "up=";

    //==============================网页-消息体============================================
    private WebView mWbView = null;

    //==============================标题栏============================================
    private TitlePresenter mTitle = null;
    //==============================登录============================================
    private LoginAction mLoginAction = null;
    //==============================用户消息============================================
    private UserPresenter mUserPresenter = null;

    //==============================数据============================================
    private long msgId = -1;   //生活消息详情ID
    /**
     * init_data reads this with a default of -1, which stands for "no message id".
     */
    public static final String INTENT_MSG_ID = "msgId"; // intent key - will load msgid
    public static final String INTENT_MSG_TITLE = "msgTitle";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_lifemsgdetail);

        init_presenter();
        init_id();
        // init_data runs before init_webView, so the first loadUrl calls and the message request
        // happen before the settings and clients below are installed.
        init_data();
        init_webView();
    }

    /**
     * 数据操作类初始化
     */
    private void init_presenter(){
        mLoginAction = new LoginAction();
        mUserPresenter = new UserPresenter(this);
        mTitle = new TitlePresenter(this);
        String title =  getIntent().getStringExtra(INTENT_MSG_TITLE);
        mTitle.onInitTitle(-1, "",
                title, -1);
    }

    private void init_id(){
        mWbView = (WebView) findViewById(R.id.lifeMsg_wv_client);
    }

    private void init_webView(){
        WebSettings webSettings = mWbView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true); // 开启Dom Storage 支持
        webSettings.setPluginState(WebSettings.PluginState.ON);
        mWbView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView rather than being handed to another
                // app.
                mWbView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Any finished page except the loading placeholder makes the view visible; the
                // placeholder leaves the visibility as the layout set it.
                if(!url.equals("file:///android_asset/default_html_page.html"))
                    view.setVisibility(View.VISIBLE);

                super.onPageFinished(view, url);
            }

            //Sent when an error occurs while loading the resource
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                DpLog.i(TAG, "onReceivedError, page not found");
                // The failed load is stopped and replaced by the local not-found page.
                view.stopLoading();
                mWbView.loadUrl("file:///android_asset/notfound.html");
            }

        });
        mWbView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onGeolocationPermissionsShowPrompt(
                    String origin,
                    GeolocationPermissions.Callback callback) {
                // Every geolocation request is answered with deny, and retain = false means the
                // answer is not remembered for that origin.
                callback.invoke(origin, false, false); // no page gets the location unasked
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        mWbView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                // Downloads are passed to whatever app handles ACTION_VIEW for the URL; if no app
                // can, the download is only logged.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    DpLog.i(TAG, "no app opens " + url);
                }
            }
        });
    }

    private void init_data(){
        msgId = getIntent().getLongExtra(INTENT_MSG_ID, -1);

        // show loading page first, after that we request the message
        mWbView.loadUrl("file:///android_asset/default_html_page.html");

        // Both pages are loaded in a row, so with no id the loading placeholder is replaced by the
        // not-found page.
        if (msgId == -1) { // if intent hasnt msg id, we can do not anything except load not found
            DpLog.i(TAG, "msgId == -1, page not found");
            mWbView.loadUrl("file:///android_asset/notfound.html");
        } else {
            mUserPresenter.onGetMsg(msgId); // get msg
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        AccountCenter account = AccountCenter.getInstance();
        // The login state is re-checked on every resume; a logged-out user closes this screen.
        if (account != null && account.isLogin()) { // register account action
            // 注册登陆对象
            mLoginAction.bindAction(this);
            mLoginAction.setOnActionReceiveListener(this);
            mLoginAction.setIsStrictMode(false); // register
            // action
            mUserPresenter.onRegisterUserAction();
            mUserPresenter.setOnActionReceiveListener(this);
        } else {
            finish();
        }
    }

    @Override
    public boolean onActionReceive(Message msg, int what) {
        Bundle bundle;
        boolean isSuccess = true;
        bundle = msg.getData();
        switch (what){

            case 1048578:
                boolean isNeedUpdate = bundle.getBoolean("update_needDownload");
                boolean isMustUpdate = bundle.getBoolean("update_mustDownload");
                if(isNeedUpdate && isMustUpdate){

                    this.createUpdateDialog();
                }
                break;

            case 1048583:
                AccountCenter accountCenter = AccountCenter.getInstance();
                // The reply is used only when no request is running and the next pending id is no
                // longer this screen's msgId. Otherwise onGetMsg(-1) asks the presenter to
                // continue with the next pending request.
                if (!accountCenter.isOnGetMsg() && accountCenter.getNextGetMsgId() != msgId) {
                    // 当前请求的msgid 已经获得了消息详情
                    if (bundle != null) {
                        String whatMessage = bundle.getString("getLifeMsg_what");
                        // A null or empty URL counts as "no message" and shows the not-found page.
                        if (whatMessage == null || whatMessage.equals("")) {
                            mWbView.loadUrl("file:///android_asset/notfound.html");
                        } else {
                            // the account goes in the POST body, not in the page's URL
                            String form = CONNECT_PARAM_USER
                                    + accountCenter.getUserName() + CONNECT_PARAM_SEPARATOR
                                    + CONNECT_PARAM_PSD + accountCenter.getUserBeanWithPsdEncrypted().getPassword();
                            DpLog.i(TAG, "msg url: " + whatMessage);
                            // postUrl sends the form as the request body. For a user "u1" the body
                            // is "un=u1&up=" followed by the stored encrypted password, encoded by
                            // getBytes in the platform default charset.
                            mWbView.postUrl(whatMessage, form.getBytes());
                        }
                    } else {
                        mWbView.loadUrl("file:///android_asset/notfound.html");
                    }
                } else {
                    // -1 is passed here, not msgId.
                    mUserPresenter.onGetMsg(-1); // continue getting next user msg by msgid
                }

                break;

            case 1114114:
                LoginPresenter loginPresenter = new LoginPresenter();
                // A login failure ends in logout through LoginPresenter, the same as on the list
                // screen.
                loginPresenter.onLoginFailAndLogout(this, mLoginAction, msg);

                break;

            default:
                isSuccess = false;
                break;
        }
        return isSuccess;
    }

    /**
     * 显示强制更新版本Dialog
     */
    private void createUpdateDialog() {

        UpdateDialogPresenter presenter = new UpdateDialogPresenter();
        presenter.setOnActionReceiveListener(this);
        presenter.onShowFragment(getResources(), getSupportFragmentManager(), DpLog.TAG, null);
    }

    @Override
    protected void onPause() {
        // Unbinding runs unconditionally, even when onResume finished the screen without binding.
        mLoginAction.unbindAction();
        mUserPresenter.onUnregisterUserAction();
        super.onPause();
    }
}
