/*
 * Shows the life-message list screen. onCreate builds the title, the list presenter with its
 * header view and its empty-state image, and the user action that feeds the list. onResume binds
 * the login action and the user presenter, with this activity as their listener, only while an
 * account is logged in; otherwise it finishes the screen. onPause unbinds both, so callbacks
 * arrive only between resume and pause. onActionReceive dispatches forced-update, login-failure
 * and list-data messages.
 */
package com.welvorix.cloudlife.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.presenter.LoginPresenter;
import com.welvorix.cloudlife.presenter.TitlePresenter;
import com.welvorix.cloudlife.presenter.defaultdialog.UpdateDialogPresenter;
import com.welvorix.cloudlife.presenter.listview.LifeMsgListPresenter;
import com.welvorix.cloudlife.presenter.user.UserPresenter;
import com.welvorix.cloudlife.widget.flexiblelistview.FlexibleListView;
import com.welvorix.cloudlife.widget.flexiblelistview.LifeMessageListHeader;
import com.welvorix.lib.action.LoginAction;
import com.welvorix.lib.action.UserAction;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.util.DpLog;

/**
 * 类说明：生活TALK页面
 */
public class LifeMsgActivity extends BaseActivity implements OnActionReceiveListener {

    private FlexibleListView mLvList = null;
    private ImageView mIvNoContent = null;

    private TitlePresenter mTitle = null;
    private LifeMsgListPresenter mLifeMsgPresenter = null;
    private UserPresenter mUserPresenter = null;
    private LoginAction mLoginAction = null;
    private UserAction mAction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_lifemsg);

        // Order matters: the presenters must exist before init_id hands the empty-state image to
        // the list presenter and before init_listView uses it.
        init_presenter();
        init_id();
        init_listView();

    }

    /**
     * 数据操作类初始化
     */
    private void init_presenter(){
        mUserPresenter = new UserPresenter(this);
        mLoginAction = new LoginAction();
        mTitle = new TitlePresenter(this);
        mTitle.onInitTitle(-1, "",
                getString(R.string.lifemsg_title_title), -1);
        mLifeMsgPresenter = new LifeMsgListPresenter();
    }

    private void init_id(){
        mLvList = (FlexibleListView) findViewById(R.id.lifemsg_lv_list);
        mIvNoContent = (ImageView) findViewById(R.id.lifemsg_lv_none_content);
        mLifeMsgPresenter.setViewNoContent(mIvNoContent);
    }

    private void init_listView(){
        mAction = new UserAction();
        LifeMessageListHeader header = new LifeMessageListHeader(this); // header view
        // The list presenter receives the user action and the header, and it fills the list from
        // the messages forwarded in onActionReceive.
        mLifeMsgPresenter.onInitListView(this, mAction, mLvList, header);
    }


    @Override
    protected void onResume() {
        super.onResume();
        AccountCenter account = AccountCenter.getInstance();
        // The check is repeated on every resume, so a logout made on another screen closes this
        // one when it comes back to the foreground.
        if (account != null && account.isLogin()) {
            // 注册登陆对象
            mLoginAction.bindAction(this);
            mLoginAction.setOnActionReceiveListener(this);
            mLoginAction.setIsStrictMode(false); // register action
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

            /**
             * 版本检测
             */
            case 1048578:
                boolean isNeedUpdate = bundle.getBoolean("update_needDownload");
                boolean isMustUpdate = bundle.getBoolean("update_mustDownload");
                // The dialog appears only when both flags are true; an update that is needed but
                // optional shows nothing here.
                if(isNeedUpdate && isMustUpdate){

                    this.createUpdateDialog();
                }
                break;

            // LaunchActivity handles this same code as an auto-login failure; here it leads to
            // logout through LoginPresenter.
            case 1114114:
                LoginPresenter loginPresenter = new LoginPresenter();
                loginPresenter.onLoginFailAndLogout(this, mLoginAction, msg);
                break;

            case 1048581:
                // List data is passed on unchanged for the presenter to parse.
                mLifeMsgPresenter.onReceiveMessage(msg);
                break;

            default:
                // Returning false reports the code as not handled by this screen.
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
        // The dialog reports its results back through this activity's onActionReceive.
        presenter.setOnActionReceiveListener(this);
        presenter.onShowFragment(getResources(), getSupportFragmentManager(), DpLog.TAG, null);
    }

    @Override
    protected void onPause() {
        // Runs even when onResume finished the screen without binding anything.
        mLoginAction.unbindAction();
        mUserPresenter.onUnregisterUserAction();
        super.onPause();
    }
}
