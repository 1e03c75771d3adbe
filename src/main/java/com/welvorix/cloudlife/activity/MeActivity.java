/*
 * Shows the signed-in user's profile screen: nickname, account name, an address built from the
 * account's room record, and the head image. A tap on the head image or the camera button opens a
 * head image picker, and a tap on the nickname opens a nickname dialog. Both go through
 * PhotoSelectPresenter, which also gets every activity result. While resumed, the screen binds a
 * LoginAction and registers the UserPresenter, routing their callbacks to onActionReceive, and
 * onPause releases both. If the account center reports no login on resume, the screen closes.
 */
package com.welvorix.cloudlife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.presenter.LoginPresenter;
import com.welvorix.cloudlife.presenter.TitlePresenter;
import com.welvorix.cloudlife.presenter.defaultdialog.UpdateDialogPresenter;
import com.welvorix.cloudlife.presenter.dynamic.PhotoSelectPresenter;
import com.welvorix.cloudlife.presenter.dynamic.UserSetHeadImgPresenter;
import com.welvorix.cloudlife.presenter.user.UserPresenter;
import com.welvorix.lib.action.LoginAction;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.bean.daobeans.RoomBean;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.util.DpLog;

public class MeActivity extends BaseActivity implements View.OnClickListener, OnActionReceiveListener{
	
	private UserSetHeadImgPresenter mHeadImgPresenter = null;
	private PhotoSelectPresenter mPhotoSelectPresenter = null;
	private TitlePresenter mTitle = null;
	private ImageView mIvHeader = null;
	private ImageButton mBtnCamera = null;
	private TextView mTvNickname = null;
	private TextView mTvAccount = null;
	private TextView mTvAddress = null;
	private UserPresenter mUserPresenter = null;
	private LoginAction mLoginAction = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar has to be removed before setContentView, so this call sits between
		// super.onCreate and inflating the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_me);
		// init_id has to run first. init_presenter hands mIvHeader to the head image presenter,
		// and init_listener attaches click handlers to the same views, so both would get null
		// views otherwise.
		init_id();
		init_presenter();
		init_listener();
		init_view();
	}
	
	
	private void init_id() {
		mIvHeader = (ImageView) findViewById(R.id.me_iv_head);
		mBtnCamera = (ImageButton) findViewById(R.id.me_iv_camera);
		mTvNickname = (TextView) findViewById(R.id.me_tv_nickname);
		mTvAccount = (TextView) findViewById(R.id.me_tv_account);
		mTvAddress= (TextView) findViewById(R.id.me_tv_address);
	}
	
	private void init_presenter() {
		mHeadImgPresenter = new UserSetHeadImgPresenter();
		mPhotoSelectPresenter = new PhotoSelectPresenter();
		// With this activity as listener, the picker presenter reports back through
		// onActionReceive.
		mPhotoSelectPresenter.setOnActionReceiveListener(this);
		mTitle = new TitlePresenter(this);
		mTitle.onInitTitle( -1, "", getString(R.string.me_item_me), -1);
		mHeadImgPresenter.onSetHeadImage(mIvHeader);
		mLoginAction = new LoginAction();
		mUserPresenter = new UserPresenter(this);
	}
	
	private void init_listener() {
		mIvHeader.setOnClickListener(this);
		mBtnCamera.setOnClickListener(this);
		mTvNickname.setOnClickListener(this);
	}
	
	/**
	 * Each label is written only when its source value is non-null, so a missing nickname, user
	 * name or room leaves the layout's own text in place.
	 */
	private void init_view() {
		AccountCenter aCenter = AccountCenter.getInstance();
		String str = aCenter.getNickName();
		if (str != null) {
			mTvNickname.setText(getString(R.string.me_item_nickname) + str);
		}
		str = aCenter.getUserName();
		if (str != null) {
			mTvAccount.setText(getString(R.string.me_item_account) + str);
		}
		RoomBean bean = aCenter.getRoom();
		if (bean != null) {
			// The parts are joined with no separators: for example, community "A", area "1", build
			// "2", unit "3" and no "401" give "A123401".
			str = bean.getCommunity() + bean.getArea() +bean.getBuild() + bean.getUnit() + bean.getNo();
			mTvAddress.setText(getString( R.string.me_item_address) + str);	
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AccountCenter aCenter = AccountCenter.getInstance();
		// The bindings are redone on every resume because onPause releases them. Without a login,
		// the screen is finished instead.
		if (aCenter != null && aCenter.isLogin()) {
			mLoginAction.bindAction(this);
			mLoginAction.setOnActionReceiveListener(this);
			mLoginAction.setIsStrictMode(false);
			mUserPresenter.onRegisterUserAction();
			mUserPresenter.setOnActionReceiveListener(this);	
		}else{
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// The head image and the camera button make the same call, both passing mIvHeader to the
		// picker dialog.
		int id = v.getId();
		switch(id){
		case R.id.me_iv_head:
			mPhotoSelectPresenter.onShowHeadImgSelectDialog(this, mIvHeader);
			break;
		case R.id.me_iv_camera:
			mPhotoSelectPresenter.onShowHeadImgSelectDialog(this, mIvHeader);
			break;
		case R.id.me_tv_nickname:
			mPhotoSelectPresenter.onShowNickNameDialog(this, mTvNickname);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the picker presenter, whatever its request code, before super is
		// called.
		mPhotoSelectPresenter.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onActionReceive(Message msg, int action) {
		// true marks the action as handled. The update branch and unknown actions return false.
		boolean result = true;
		Bundle data = msg.getData();
		switch (action) {
		case 1048578:{
			boolean isNeedDownLoad = data.getBoolean("update_needDownload");
			boolean isMustDownLoad = data.getBoolean("update_mustDownload");
			// The dialog is shown only when an update is both needed and mandatory, so an optional
			// update is ignored here.
			if (isNeedDownLoad && isMustDownLoad) {
				createUpdateDialog();
			}	
			// the update result is reported as not handled
			result = false;
		} break;
		case 131073:{
			// Appending msg.obj to an empty string turns a null object into the text "null"
			// instead of throwing.
			showToast(msg.obj + "");
		} break;
		case 1114114:	{	
			// A new LoginPresenter is created for each such action and is given the bound
			// mLoginAction and the message.
			LoginPresenter loginPresenter = new LoginPresenter();
			loginPresenter.onLoginFailAndLogout(this, mLoginAction, msg);	
		} break;
		default:
			result = false;
			break;
		}
		return result;
	}
	
	
	private void createUpdateDialog(){
		// The dialog presenter reports back to this activity, so its actions also arrive in
		// onActionReceive.
		UpdateDialogPresenter presenter =new UpdateDialogPresenter();
		presenter.setOnActionReceiveListener(this);
		presenter.onShowFragment(this.getResources(),
				this.getSupportFragmentManager(), DpLog.TAG, null);
	}


	@Override
	protected void onPause() {
		// Undoes the binding and registration made in onResume, before super.onPause runs.
		mLoginAction.unbindAction();
		mUserPresenter.onUnregisterUserAction();
		super.onPause();
	}
	
}
