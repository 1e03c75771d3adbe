/*
 * Drives the sign-in screen. onCreate finds the views, builds the presenters and the saved-account
 * list, then logs out any earlier session. onResume binds LoginAction and UserPresenter so their
 * replies reach onActionReceive, and onPause unbinds them. The users array, loaded from the
 * database, is shared by the drop-down popup, the delete handler and the login flow, and
 * mArrayIndexOfUserInEdt tracks which saved entry matches the typed name. Pressing login hides the
 * form and spins a progress image; each reply then saves the account and asks for rooms, opens
 * MainActivity or a room chooser, or shows an error and restores the form.
 */
package com.welvorix.cloudlife.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.adapter.UserSelectAdapter;
import com.welvorix.cloudlife.fragment.dialog.RoomSelectDialogFragment;
import com.welvorix.cloudlife.jni.JniClass;
import com.welvorix.cloudlife.jni.MessageTable;
import com.welvorix.cloudlife.presenter.dynamic.UserSetHeadImgPresenter;
import com.welvorix.cloudlife.presenter.user.UserPresenter;
import com.welvorix.cloudlife.util.AnimationUtil;
import com.welvorix.cloudlife.util.DPMyLog;
import com.welvorix.cloudlife.util.DpDialogUtil;
import com.welvorix.lib.action.AppAction;
import com.welvorix.lib.action.LoginAction;
import com.welvorix.lib.async.AsyncConnect;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.bean.daobeans.RoomBean;
import com.welvorix.lib.content.bean.daobeans.UserBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.dao.UserDao;
import com.welvorix.lib.service.DpService;
import com.welvorix.lib.util.DpLog;
import com.welvorix.lib.util.NetworkUtil;
import com.welvorix.lib.util.SharedPreferencesUtils;

import java.util.List;

/**
 * 登陆界面
 *
 */
public class LoginActivity extends 
		BaseActivity implements
		View.OnClickListener, OnActionReceiveListener {
	private final String TAG="LoginActivity";
	/**
	 * Preferences key holding the name of the last account that logged in; init_userInfo reads it
	 * and the save branch of onActionReceive writes it.
	 */
	private final String LOGIN_LAST_USER="lastUser";
	/**
	 * Sentinel index meaning the typed user name matches no entry of users.
	 */
	private final int USER_NOTFOUND=-1;
	
	/* ================================Field============================================ */
	//  View
	private ImageView mIvHeadImg,mIvProgress;
	private RelativeLayout mRlUserForm;
	private EditText mEdtUserName;
	private ImageButton mIBtnShowHint;
	private EditText mEdtPassWord;
	private Button mBtnLogin;
	private PopupWindow mPopup;
	private ListView mLvUserTable;
	private TextView mTvForgetPsd,mTvRegist;
	//  Adapter
	private UserSelectAdapter popupAdapter;
	//  Presenter
	private UserSetHeadImgPresenter mSetHeadImagePresenter;
	private UserPresenter mUserPresenter;
	private LoginAction mLoginAction;
	
	/**
	 * Saved accounts read from the database. The array is replaced, never edited in place, after a
	 * delete or after a new name logs in, and the popup adapter is handed each new array.
	 */
	private UserBean[] users;
	/**
	 * 当前Edt中的用户在users中的下标，不在列表中时为 USER_NOTFOUND
	 */
	private int mArrayIndexOfUserInEdt = USER_NOTFOUND;

	
	
	/**
	 * True while the progress spinner is shown; onKeyDown checks it so Back cancels a running
	 * login instead of leaving the screen.
	 */
	private boolean isOnLogin = false;
	
	
	/* ================================Override============================================ */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		setContentView(R.layout.activity_login);

        // The init calls rely on this order: views are found before init_view and init_listener
        // use them, and init_userInfo loads users before init_PopupWindow passes the array to the
        // adapter.
        init_instance();
        init_presenter();
		init_view();
		init_listener();
		init_userInfo();
        init_PopupWindow();
        init_reloginDialog();
		

		// Asks LoginAction to log out each time this screen is created.
		mLoginAction.doLogout();
	}



    private void init_instance() {
        mIvHeadImg = (ImageView) findViewById(R.id.login_iv_photo);
        mIvProgress= (ImageView) findViewById(R.id.login_iv_progress);


        mRlUserForm = (RelativeLayout) findViewById(R.id.login_Rl_form);
        mEdtUserName = (EditText) findViewById(R.id.login_Edt_user);
        mIBtnShowHint = (ImageButton) findViewById(R.id.login_Btn_showHint);
        mEdtPassWord = (EditText) findViewById(R.id.login_Edt_password);
        mBtnLogin = (Button) findViewById(R.id.login_Btn_confirm);
        mTvForgetPsd = (TextView) findViewById(R.id.login_tv_forgetPsd);
        mTvRegist = (TextView) findViewById(R.id.login_tv_regist);
    }
	private void init_presenter(){
		mSetHeadImagePresenter=new UserSetHeadImgPresenter();

		mUserPresenter=new UserPresenter(this);

		mLoginAction = new LoginAction();

        AppAction appAction=new AppAction();
        // The AppAction is a local used once, to call doStartAccountIfNeed with this activity; it
        // is not kept.
        appAction.doStartAccountIfNeed(this);
	}
	private void init_view() {
        //头像宽高都设为图片的固有宽度
        ImageView img=mIvHeadImg;
        // Example: a drawable 120 px wide gives a 120 × 120 image view, whatever the drawable's
        // height.
        int w_h=img.getDrawable().getIntrinsicWidth();
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) img.getLayoutParams();
        params.width=w_h;
        params.height=w_h;
        img.setLayoutParams(params);

        //下划线“设置文字”
        mTvForgetPsd.setText(Html.fromHtml("<u>" + getString(R.string.Login_layout_forgetPsd) + "</u>"));
        mTvRegist.setText(Html.fromHtml("<u>"+getString(R.string.Login_layout_register)+"</u>"));
	}
    private void init_listener() {
        mIBtnShowHint.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
		mTvForgetPsd.setOnClickListener(this);
		mTvRegist.setOnClickListener(this);
    }
	private void init_userInfo() {
		UserDao uDao=new UserDao();
		users=uDao.queryUserArray(DbHelper.getInstance());

		SharedPreferences sp= SharedPreferencesUtils.getSharedUtilInstance().getSharedPreferences(this);
		// Example: if the stored name matches the third saved account, index is 2; a missing or
		// unmatched name gives -1, which is raised to 0 so the first saved account is shown.
		int lastLoginUserIndex=getLastLoginUserIndex(sp, users);
		int index=lastLoginUserIndex;
		DPMyLog.print(Log.VERBOSE,"LoginActivity","loginactivity getsharedPreferences userid="+index);
		if(index<0)
			index=0;

		// The fields and head image are filled only when at least one account is saved; with none,
		// the form stays empty.
		if(users.length>0){
			mEdtUserName.setText(users[index].getUserName());
			mEdtPassWord.setText(users[index].getPassword());
			mSetHeadImagePresenter.onSetHeadImage( mIvHeadImg, users[index].getPhotoPath());
		}

		// Records which saved entry the form shows, so a later login updates that entry rather
		// than inserting a new one.
		mArrayIndexOfUserInEdt=index;
	}
    @Override
    protected void onResume() {
        // Registered on each resume and removed in onPause, so the bind and unbind stay paired
        // across the screen's lifecycle.
        mLoginAction.bindAction(this);
        mLoginAction.setOnActionReceiveListener(this);
        mLoginAction.setIsStrictMode(true);

		mUserPresenter.onRegisterUserAction();
		mUserPresenter.setOnActionReceiveListener(this);



		super.onResume();
    }
	
	/**
	 * Returns the position of the first account whose name equals the stored last-user name, or -1
	 * when users is null or nothing matches; with no stored value an empty name is searched for.
	 */
	private int getLastLoginUserIndex(SharedPreferences sp,UserBean[] users){
		String name=sp.getString(LOGIN_LAST_USER, "");

		if(users!=null){
			int count=0;
			for(UserBean tempUser : users){
				if(tempUser.getUserName().equals(name))
					return count;
				count ++;
			}
		}
		return -1;
	}


    private void init_PopupWindow() {
        popupAdapter = new UserSelectAdapter(
                this.getApplicationContext(), users);
        mLvUserTable = new ListView(this);
        mLvUserTable.setAdapter(popupAdapter);
        mLvUserTable.setDivider(new ColorDrawable(Color.BLACK));// 颜色
        mLvUserTable.setDividerHeight(1);// 分割线高度

        // Starts with a fixed width of 320 px, which onClick replaces with the user-name field's
        // width before each showing.
        final PopupWindow popup = new PopupWindow(mLvUserTable,
                320, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);//弹出框可以获得焦点 使点击事件起作用
        popup.setOutsideTouchable(true);//弹出框覆盖区域外可点
        popup.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.login_lv_userlist));
        // 关闭popupwindow时把按钮转回原位
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Turns the arrow from 180 to 360 degrees in 200 ms, undoing the 0-to-180 turn
                // made when the list opened.
                AnimationUtil.rotate(mIBtnShowHint, 180, 360, 200, 0);
                mEdtUserName.setSelected(false);
            }
        });

        // ListView item bind click event
        mLvUserTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Picking an entry fills the form but leaves mArrayIndexOfUserInEdt alone; the
                // login click recomputes it from the typed name through checkUserIndexInArray.
                mSetHeadImagePresenter.onSetHeadImage(mIvHeadImg, users[position].getPhotoPath());
                mEdtUserName.setText(users[position].getUserName());
                mEdtPassWord.setText(users[position].getPassword());

                popup.dismiss();
            }
        });
        popupAdapter.setOnDeleteButtonClickListener(new UserSelectAdapter.OnDeleteButtonClickListener() {
            @Override
            public void onItemClick(ImageButton v, int position) {
                // deleteUser removes the row, reloads the array and moves the tracked index to 0,
                // or to USER_NOTFOUND when nothing is left. The adapter gets the new array, the
                // popup closes when the list is empty, and setInput refills the form from the new
                // index.
                users=deleteUser(DbHelper.getInstance(),position);
                popupAdapter.setUserList(users);
                popupAdapter.notifyDataSetChanged();
                if(users.length == 0){
                    popup.dismiss();
                }
                setInput();
            }
        });

        mPopup=popup;
    }
    private UserBean[] deleteUser(DbHelper dbHelper, int index) {

        UserBean[] users=this.users;

        UserDao userDao=new UserDao();

        // The entry is read from the current array before the reload, so position must refer to
        // the list the adapter showed.
        UserBean bean=users[index];
        userDao.deleteUser(dbHelper,bean);

        String name=mLoginAction.getLastAutoLoginUser();
        // If the deleted account was the remembered auto-login user, that setting is cleared as
        // well.
        if(bean.getUserName().equals(name))
        {
            mLoginAction.setLastAutoLoginUser("");
        }

        // Returns a freshly queried array; the caller must store it in users.
        users=userDao.queryUserArray(dbHelper);
        mArrayIndexOfUserInEdt=(users.length>0)? 0: USER_NOTFOUND;

        return users;
    }

    private void init_reloginDialog() {
        // The flag comes from the launching Intent under VIEW_LOGIN_RELOGIN; when set, a re-login
        // dialog is shown over the form.
        boolean isRelogin = getIntent().getBooleanExtra(VIEW_LOGIN_RELOGIN,false);
        if(isRelogin == true){
            DpDialogUtil.showReLoginDialog(this);
        }

    }

	/**
	 * Fills both fields from users[mArrayIndexOfUserInEdt], or clears both when the index is
	 * USER_NOTFOUND.
	 */
	private void setInput(){
		if(mArrayIndexOfUserInEdt != USER_NOTFOUND){
			UserBean bean=users[mArrayIndexOfUserInEdt];

			mEdtUserName.setText(""+bean.getUserName());
			mEdtPassWord.setText(""+bean.getPassword());
		}else{
			mEdtUserName.setText("");
			mEdtPassWord.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.login_Btn_showHint:{
            PopupWindow popup=mPopup;
			// Opens the list only when it is hidden and holds at least one account. With none, the
			// arrow makes a full 360-degree turn in 400 ms and nothing opens.
			if (!popup.isShowing()) {
				if(users.length > 0){
					popup.setWidth(mEdtUserName.getWidth());
					popup.showAsDropDown(mEdtUserName);
					AnimationUtil.rotate(mIBtnShowHint, 0, 180,
							200, 0);
					mEdtUserName.setSelected(true);

				}else{
					AnimationUtil.rotate(mIBtnShowHint, 0, 360,
							400, 0);
				}

			}
			break;
		}

		case R.id.login_Btn_confirm:{
			// A network state of 0 stops the login before anything else and leaves the form as it
			// is.
			if(NetworkUtil.getNetState(this)==0){
				showToast(getString(R.string.networkDrop));
				break;
			}
            mPopup.dismiss();
			// Order matters: validate both fields, match the typed name to a saved account
			// (setting the head image and tracked index), switch to the progress view, then start
			// the login. The result arrives later in onActionReceive.
			if (isUserLegitimate()) {
                String userName = mEdtUserName.getText().toString();
                String password = mEdtPassWord.getText().toString();
                checkUserIndexInArray(userName);
                setLoginUiState(false);
                mLoginAction.doLogin(userName, password);

            }

			break;
		}
		case R.id.login_tv_forgetPsd:{
			startActivity(new Intent(this,ForgetPsdActivity.class));
			break;
		}


		default:
			break;
		}
	}







	/**
	 * Returns true only when both fields are non-empty. The name is checked first, so with both
	 * empty only the empty-user toast appears.
	 */
	private boolean isUserLegitimate() {
		String userName=mEdtUserName.getText().toString();
        String password=mEdtPassWord.getText().toString();
        if (userName.equals("")){
            showToast(getString(R.string.emptyUser));
        }else if (password.equals("")){
            showToast(getString(R.string.emptyPassword));
        }else {
            return true;
        }
        return false;
    }

    /**
     * Linear search on exact, case-sensitive name equality, where the first match wins. No match
     * clears the head image and sets USER_NOTFOUND, which makes the save branch insert a new
     * account rather than update one.
     */
    private void checkUserIndexInArray(String userName) {
        int tempId=0;
        int position=USER_NOTFOUND;
        for(UserBean bean : users){
            if(userName.equals(bean.getUserName())){
                position=tempId;
                break;
            }
            tempId ++;
        }
        if(position==USER_NOTFOUND){
            mSetHeadImagePresenter.onSetHeadImage(mIvHeadImg, null);
        }else{
            mSetHeadImagePresenter.onSetHeadImage(mIvHeadImg, users[position].getPhotoPath());
        }

        mArrayIndexOfUserInEdt=position;
    }


    /**
     * true restores the form, stops the spinner and clears isOnLogin; false sets isOnLogin, hides
     * the form and starts the spinner.
     */
    private void setLoginUiState(boolean isShowForm) {
        if(isShowForm){
            mRlUserForm.setVisibility(View.VISIBLE);
            mIvProgress.clearAnimation();
            mIvProgress.setVisibility(View.INVISIBLE);
            isOnLogin=false;

		}else{
            isOnLogin=true;
			mRlUserForm.setVisibility(View.GONE);
			mIvProgress.setVisibility(View.VISIBLE);
            // Three full turns (1080 degrees) per 3500 ms cycle.
            AnimationUtil.rotate(mIvProgress, 0, 1080, 3500, -1);// 无限循环
		}
	}






	@Override
	public boolean onActionReceive(Message msg, int what) {
		
		// Returns true for the four message codes handled here and false for any other, leaving
		// those to other handling.
		switch (what) {
		
		case 0x00100001:{
            UserDao userDao=new UserDao();
            // Reloads the account of the current AccountCenter user. A last_oid of -1 cancels the
            // login and restores the form; any other value opens MainActivity and closes this
            // screen.
            UserBean user=userDao.queryUser(DbHelper.getInstance(),AccountCenter.getInstance().getUserName());
            if( user.getLast_oid() == -1L){
                cancelLogin();
            }else{
                startActivity(new Intent(this,MainActivity.class));
                finish();
            }

			break;
		}
		case 0x00100003:{
            Bundle bundle=msg.getData();
            // The room list arrives in the message Bundle. The room chooser is shown only when the
            // account's last_oid is -1 and at least one room exists; otherwise MainActivity opens.
            // The whole Bundle becomes the dialog's arguments.
            List<RoomBean> rooms=bundle.getParcelableArrayList("getRoomList_what");
            UserBean user=new UserDao().queryUser(DbHelper.getInstance(),AccountCenter.getInstance().getUserName());
            if(user.getLast_oid() == -1L && rooms.size() > 0){
                showRoomSelectDialog(bundle);
            }else{
                startActivity(new Intent(this,MainActivity.class));
                finish();
            }

            break;
		}
		case 0x00110001:{
            UserDao userDao=new UserDao();
            DbHelper dbHelper=DbHelper.getInstance();
            String userName=mEdtUserName.getText().toString();
            String password=mEdtPassWord.getText().toString();
            UserBean user;
            // A typed name that matched a saved account updates that entry's password. An
            // unmatched name is inserted as a new account, and users and the adapter are reloaded.
            if(mArrayIndexOfUserInEdt!=USER_NOTFOUND){
                user = users[mArrayIndexOfUserInEdt];
                user.setPassword(password);
                userDao.updateUser(dbHelper,user);
            }else{
                user=new UserBean(userName, password);
                userDao.insertUser(dbHelper,user);
                users=userDao.queryUserArray(dbHelper); // the saved users stay with the new one
                popupAdapter.setUserList(users);
                popupAdapter.notifyDataSetChanged();
            }

            DpLog.d(TAG, "Create user");
            // Once the account is stored, LoginAction is told of the success, the name is
            // committed synchronously as the last user, and the room list is requested for it.
            mLoginAction.doLoginSuccess(user);
            SharedPreferencesUtils.getSharedUtilInstance().getSharedPreferences(this).edit().putString(LOGIN_LAST_USER, userName).commit();
            AsyncConnect.getRoomList(JniClass.getInstance(), userName);
            DpLog.d(TAG, "Create user===end");

            break;
		}
		case 0x00110002:{
            // Maps the error code in arg2 to a string resource, with the three network codes
            // sharing one message and the two server codes sharing another. A code not listed
            // shows a generic error with the raw number appended and cancels at once.
            int dialogreason=-1;
            switch (msg.arg2) {
                case MessageTable.DpLogin.DPLOGIN_ERROR_WRONGPSD:
                    dialogreason=R.string.LogWrongUser;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_DEVDESC:
                    dialogreason=R.string.WrongDEV;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_UNREACHABLE:
                    dialogreason=R.string.unreachable;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_MAXCOUNT:
                    dialogreason=R.string.MaxLogin;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_NOPERMISSION:
                    dialogreason=R.string.NoPermission;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_NOSERVICE:
                    dialogreason=R.string.NoServer;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_NOSUCHUSER:
                    dialogreason=R.string.NoSuchUser;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_IMSI:
                    dialogreason=R.string.WrongIMSI;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_LOGINSERVER:
                    dialogreason=R.string.ServiceFail;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_CALLSERVER:
                    dialogreason=R.string.ServiceFail;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_OTHER:
                    dialogreason=R.string.OtherWrong;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_NATCHECK:
                    dialogreason=R.string.FailNatcheck;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_RELOGIN:
                    dialogreason=R.string.relogin;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_REG_NET:
                case MessageTable.DpLogin.DPLOGIN_ERROR_NET:
                case MessageTable.DpLogin.DPLOGIN_ERROR_SYNC_NET:
                    dialogreason=R.string.NetWrong;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_KEYFAIL:
                    dialogreason=R.string.CallServiceKeyFail;
                    break;
                case MessageTable.DpLogin.DPLOGIN_ERROR_UNKNOWN:
                    dialogreason=R.string.UnknownWrong;
                    break;
                default:
                    DpDialogUtil.dialog(this, getString(R.string.Error)+""+msg.arg2);
                    cancelLogin();
                    break;
            }

            // Still -1 only after the default branch, which has already shown its dialog and
            // cancelled, so the shared dialog below is skipped.
            if(dialogreason == -1){
                break;
            }
            DpDialogUtil.dialog(this, getString(dialogreason));
            cancelLogin();

			break;
		}

		default:
			return false;
		}
		return true;
	}

    /**
     * Tells LoginAction the attempt failed, then brings the form back. Used by the error replies,
     * by the last_oid of -1 case and by Back during a login.
     */
    private void cancelLogin() {
        mLoginAction.doLoginFail();
        DpLog.d(TAG, "LoginActivity cancelLogin() :");
        setLoginUiState(true);
    }




	private void showRoomSelectDialog(Bundle data) {
		RoomSelectDialogFragment roomSelectDialogFragment=new RoomSelectDialogFragment();
		// The dialog gets its own UserPresenter, cannot be dismissed by Back or an outside touch,
		// and receives the room-list Bundle as its arguments.
		roomSelectDialogFragment.setUserPresenter(new UserPresenter(this));
        roomSelectDialogFragment.setCancelable(false);
        roomSelectDialogFragment.setArguments(data);
        roomSelectDialogFragment.show(getSupportFragmentManager(), TAG);

    }


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back during a login cancels it and consumes the key; otherwise the default handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN && isOnLogin) {
            cancelLogin();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onPause() {
        // Undoes the registrations made in onResume.
        mLoginAction.unbindAction();
        mUserPresenter.onUnregisterUserAction();
        super.onPause();

    }

    @Override
	protected void onDestroy() {
        AccountCenter ac=AccountCenter.getInstance();
		// When AccountCenter has no instance or no account is logged in, the native layer is
		// uninitialised and DpService stopped as the screen goes away; after a login both are left
		// running.
		if (ac==null || !ac.isLogin()) {
            mLoginAction.doUninitJni();
			stopService(new Intent(this, DpService.class));
		}
		super.onDestroy();
	}

	/**
	 * Intent extra key read by init_reloginDialog.
	 */
	public static final String VIEW_LOGIN_RELOGIN = "relogin";



}
