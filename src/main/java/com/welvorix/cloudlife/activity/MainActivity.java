/*
 * The home screen shown after login. onCreate builds the presenters, views, click listeners, the
 * settings popup and the header size. Each onResume either finishes when AccountCenter reports no
 * login, or binds the login action and presenters, loads rooms and intercoms from the database,
 * and refreshes the title, a mandatory update dialog and the head image. onPause undoes the
 * bindings made in onResume. Results come back through onActionReceive, which switches on result
 * codes to update the shared room list, intercom list and title, while clicks lead to other
 * activities, dialogs, unlocking or leaving the account.
 */
package com.welvorix.cloudlife.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.adapter.MainSettingAdapter;
import com.welvorix.cloudlife.fragment.dialog.RoomSelectDialogFragment;
import com.welvorix.cloudlife.presenter.LoginPresenter;
import com.welvorix.cloudlife.presenter.defaultdialog.AlarmDialogPresenter;
import com.welvorix.cloudlife.presenter.defaultdialog.ExitDialogPresenter;
import com.welvorix.cloudlife.presenter.defaultdialog.UpdateDialogPresenter;
import com.welvorix.cloudlife.presenter.dynamic.DynamicPresenter;
import com.welvorix.cloudlife.presenter.dynamic.UserSetHeadImgPresenter;
import com.welvorix.cloudlife.presenter.user.MainListPresenter;
import com.welvorix.cloudlife.presenter.user.OpenLockPresenter;
import com.welvorix.cloudlife.presenter.user.UserPresenter;
import com.welvorix.cloudlife.util.StateDrawableUtil;
import com.welvorix.lib.action.AppAction;
import com.welvorix.lib.action.LoginAction;
import com.welvorix.lib.async.HttpConnectionClient;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.daobeans.IntercomBean;
import com.welvorix.lib.content.bean.daobeans.RoomBean;
import com.welvorix.lib.content.bean.jsonbeen.UpdateResponseBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.dao.IntercomDao;
import com.welvorix.lib.dao.RoomDao;
import com.welvorix.lib.service.DpService;
import com.welvorix.lib.util.DensityUtil;
import com.welvorix.lib.util.DpLog;
import com.welvorix.lib.util.NetworkUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class  MainActivity extends BaseActivity
                            implements View.OnClickListener,OnActionReceiveListener,HttpConnectionClient.OnHttpResponseListener{

	/**
	 * Used as the fragment tag for every dialog this activity shows through the support fragment
	 * manager.
	 */
	private final String TAG = "MainActivity";
	private LoginAction mLoginAction = null;
	private ImageButton mBtnHeader = null;
	private TextView mTvTitle = null;
	private ImageButton mBtnPull= null;
	private ImageButton mBtnSetting = null;
	private LinearLayout mLayout = null;
	private TextView mTvDynamic = null;
	private TextView mTvMessage = null;
	private TextView mTvVistor = null;
	private ImageButton mBtnOpenLock = null;
	private PopupWindow mPopup = null; 
	
	/**
	 * Loaded from RoomDao in onResume and replaced by action results; setTitle and the alarm menu
	 * item iterate it, and the room dialog receives it.
	 */
	private ArrayList<RoomBean> mRoomList = null;
	/**
	 * Rooms' intercoms for the current account; its size decides which unlock path openlock takes.
	 */
	private ArrayList<IntercomBean> mCurrentIntercomList = null;
	
	/**
	 * Weak references, so the activity does not keep finished dialog presenters alive;
	 * createUpdateDialog uses the update one to dismiss a previous dialog if it is still
	 * reachable.
	 */
	private WeakReference<UpdateDialogPresenter> mRefUpdatePresenter = null;
	private WeakReference<AlarmDialogPresenter> mRefAlarmPresenter = null;
	
	/**
	 * One instance serves both the change-account and the exit-app items; the callback set just
	 * before each show decides what confirming does.
	 */
	private ExitDialogPresenter mExitDialogPresenter = null;
	
	private UserPresenter mUserPresenter = null;
	private OpenLockPresenter mOpenLockPresenter = null;
	private MainListPresenter mMainListPresenter = null;
	private UserSetHeadImgPresenter mSetHeadImagePresenter = null;
	private DynamicPresenter mDynamicPresenter = null;
	private LoginPresenter mLoginPresenter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		// Step 1 only constructs objects, so it is safe before the views exist; wiring waits for
		// onResume.
		init_presenter(1);//PRESENER_STEP01
		init_id();
		init_listener();
		init_popup();
		init_header();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		AccountCenter instance = AccountCenter.getInstance();
		if(instance!=null && instance.isLogin()) {
			NetworkUtil.hasNetwork(this);
			init_presenter(2);//PRESENER_STEP2
			init_data();
			setTitle();
			showUpdateDialog();
			setHead();
		} else {
			finish();
		}

	}
	
	/**
	 * Step 1 must run before step 2, because step 2 calls methods on the objects step 1 creates;
	 * OpenLockPresenter also needs mUserPresenter built first.
	 */
	private void init_presenter(int step) {
		if(step == 1) {//PRESENER_STEP01
			mLoginAction = new LoginAction();
			mUserPresenter = new UserPresenter(this);
			mOpenLockPresenter = new OpenLockPresenter(this, mUserPresenter);
			mMainListPresenter = new MainListPresenter();
			mSetHeadImagePresenter = new UserSetHeadImgPresenter();
			mDynamicPresenter = new DynamicPresenter();
			mLoginPresenter = new LoginPresenter();
			mExitDialogPresenter = new ExitDialogPresenter();
		} else if(step==2) {//PRESENER_STEP2
			// Binding here and unbinding in onPause keeps the action bound only while the activity
			// is in the foreground.
			mLoginAction.bindAction(this);
			mLoginAction.setOnActionReceiveListener(this);
			mLoginAction.setIsStrictMode(false);
			mUserPresenter.onRegisterUserAction();
			mUserPresenter.onCheckUnLogin();
			mUserPresenter.onFirstConnect();
			mOpenLockPresenter.setOnActionReceiveListener(this);
			mDynamicPresenter.setOnActionReceiveListener(this);
			// The reply arrives through the listener set just above and is handled in
			// onActionReceive by the head-image branch.
			mDynamicPresenter.onHttpPostUserInfo();

		} else {
			DpLog.e("MainActivity call init_presenter(int) error : unexpected step number.");
		}
	}
	
	private void init_id() {
		mBtnHeader = (ImageButton) findViewById(R.id.main_btn_header);
		mTvTitle = (TextView) findViewById(R.id.main_tv_title);
		mBtnPull = (ImageButton) findViewById(R.id.main_btn_pull);
		mBtnSetting = (ImageButton) findViewById(R.id.main_btn_setting);
		mLayout = (LinearLayout) findViewById(R.id.main_layout_list);
		mTvDynamic = (TextView) findViewById(R.id.main_tv_dynamic);
		mTvMessage = (TextView) findViewById(R.id.main_tv_message);
		mTvVistor = (TextView) findViewById(R.id.main_tv_visitor);
		mBtnOpenLock =(ImageButton) findViewById(R.id.main_btn_openLock);
		
		// Gives each tab a normal and a pressed image, so pressing swaps the drawable without any
		// click code.
		StateDrawableUtil.setPressedTopCompound(mTvDynamic,
				R.drawable.png_main_dynamic_normal, R.drawable.png_main_dynamic_selected);
		StateDrawableUtil.setPressedTopCompound(mTvMessage,
				R.drawable.png_main_message_normal, R.drawable.png_main_message_selected);
		StateDrawableUtil.setPressedTopCompound(mTvVistor,
				R.drawable.png_main_visitor_normal, R.drawable.png_main_visitor_selected);
		StateDrawableUtil.setPressedBackground(mBtnOpenLock,
				R.drawable.png_main_openlock_normal, R.drawable.png_main_openlock_selected);
	}
	
	private void init_listener() {
		mBtnHeader.setOnClickListener(this);
		mTvTitle.setOnClickListener(this);
		mBtnPull.setOnClickListener(this);
		mBtnSetting.setOnClickListener(this);
		mTvDynamic.setOnClickListener(this);
		mTvMessage.setOnClickListener(this);
		mTvVistor.setOnClickListener(this);
		mBtnOpenLock.setOnClickListener(this);
	}
	
	/**
	 * The room list must be loaded before setTitle runs in onResume, because setTitle iterates it.
	 */
	private void init_data() {
		AccountCenter instance = AccountCenter.getInstance();
		long uid = instance.getUid();
		long oid = instance.getOid();
		queryRoomList(uid);
		queryCurrentIntercomList(uid, oid);
		mMainListPresenter.onInit(this, mLayout);
		mMainListPresenter.onSetLifeMsgList();
	}
	
	private void init_header() {
		// Measuring with zero specs (UNSPECIFIED) gives the button's natural size, which is then
		// fixed into its layout params; the cast assumes the parent is a RelativeLayout.
		mBtnHeader.measure(0, 0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBtnHeader.getLayoutParams(); 
		params.width = mBtnHeader.getMeasuredWidth();
		params.height = mBtnHeader.getMeasuredHeight();
		mBtnHeader.setLayoutParams(params); 
	}
	
	private void init_popup() {
		// The decor view is passed only so that the root's layout params are resolved;
		// attachToRoot is false, so the popup owns the view.
		View contentView = getLayoutInflater().inflate(R.layout.popup_main_setting, 
															(ViewGroup) getWindow().getDecorView(), 
																		false);
		ListView listView = (ListView) contentView.findViewById(R.id.main_list_setting);
		MainSettingAdapter adapter = new MainSettingAdapter(getLayoutInflater());
		listView.setAdapter(adapter);
		final PopupWindow popup = new PopupWindow(contentView, 
				  ViewGroup.LayoutParams.WRAP_CONTENT, 
                  ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Together with a background drawable, focus and outside touch let a tap outside or the
		// back key dismiss the popup.
		popup.setFocusable(true); 
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.alpha)));
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Kept per listener; it blocks repeated item taps until the delayed runnable below
			// clears it.
			private boolean isOnAnswer = false;
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(isOnAnswer) {//防多次点击
					return;
				}
				switch (position) {
				case MainSettingAdapter.SETTING_ITEM_ME:
					startActivity(new Intent(MainActivity.this, MeActivity.class));
					break;
				case MainSettingAdapter.SETTING_ITEM_ALARM:
					// Opens an alarm dialog for each room whose oid equals the current one, and
					// the weak reference keeps the last one shown.
					for(RoomBean bean : mRoomList)
						if(bean.getOid()==AccountCenter.getInstance().getOid()) {
							AlarmDialogPresenter presenter = new AlarmDialogPresenter();
							presenter.setOnActionReceiveListener(MainActivity.this);
							presenter.onShowFragment(getResources(), 
													 getSupportFragmentManager(), 
													 TAG, bean);
							mRefAlarmPresenter = 
									new WeakReference<AlarmDialogPresenter>(presenter);
						}
					break;
				case MainSettingAdapter.SETTING_ITEM_CHANGEACCOUNT:
					// The callback is set before showing, so confirming this dialog logs out and
					// opens the login screen.
					mExitDialogPresenter.setCallback(new Runnable() {
						@Override
						public void run() {
							exitAccount();
							startActivity(new Intent(MainActivity.this, LoginActivity.class));
						}
					});
					mExitDialogPresenter.onShowFragment(getResources(), 
							 getSupportFragmentManager(), 
							 TAG, null);
					break;
				case MainSettingAdapter.SETTING_ITEM_UPDATE:
					createUpdateDialog();
					break;
				case MainSettingAdapter.SETTING_ITEM_EXIT://退出APP
					mExitDialogPresenter.setCallback(new Runnable() {
						@Override
						public void run() {
							exitApplication();
						}
					});
					mExitDialogPresenter.onShowFragment(getResources(), 
							 getSupportFragmentManager(), 
							 TAG, null);
					break;
				default:
					break;
				}
				// Set after the switch, so any tapped position, including unknown ones, locks the
				// menu for 200 ms.
				isOnAnswer = true;
				//延迟让弹出窗口消失
				Handler handler = new Handler();
				// A Handler created on the UI thread posts back to it, so the dismiss runs on the
				// main thread.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(popup.isShowing()) {
							popup.dismiss();
						}
						isOnAnswer = false;//让弹出窗口消失后，功能才可点击
					}
				}, 200);
			}
		});
		mPopup = popup;
	}
	
	/**
	 * Logs out through LoginPresenter with no message, then closes this screen; the caller starts
	 * LoginActivity afterwards.
	 */
	private void exitAccount() {
		mLoginPresenter.onLoginFailAndLogout(this, mLoginAction, null);
		finish();
	}
	
	/**
	 * Logs out, tears down the native layer, stops the background service, then asks AppAction to
	 * leave the account and the app before finishing.
	 */
	private void exitApplication() {
		mLoginAction.doLogout();
		mLoginAction.doUninitJni();
		stopService(new Intent(this, DpService.class));
		AppAction appAction = new AppAction();
		appAction.doExitAccount();
		appAction.doExitApp();
		finish();
	}
	
	/**
	 * Only mandatory downloads open automatically; optional updates are reached through the
	 * settings menu item.
	 */
	private void showUpdateDialog() {
		UpdateResponseBean updateResponseBean = DpRunEnvironment.updateResponseBean;
		if(updateResponseBean != null && updateResponseBean.getResult().equals("download")) {
			if(updateResponseBean.isMust()) {
				createUpdateDialog();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back-key down, the key is consumed if an open-lock fragment was showing and got
		// dismissed; otherwise default back handling applies.
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			if(event.getAction()==KeyEvent.ACTION_DOWN) {
				if(mOpenLockPresenter.onDismissOpenLockFragment()) {
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Releases what step 2 of init_presenter bound in onResume.
		mLoginAction.unbindAction();
		mUserPresenter.onUnregisterUserAction();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		AccountCenter instance = AccountCenter.getInstance();
		switch (v.getId()) {
		case R.id.main_btn_header:
			startActivity(new Intent(this, MeActivity.class));
			break;
		case R.id.main_tv_title:
		case R.id.main_btn_pull:
			showRoomSelectDialog();
			break;
		case R.id.main_btn_setting:
			// Shown only if not already visible; a -10 dp offset converted to pixels pulls it 10
			// dp up over the button.
			PopupWindow popup = mPopup;
			if(!popup.isShowing())
				popup.showAsDropDown(mBtnSetting, 0, 
						DensityUtil.dip2px(this, -10));
			break;
		case R.id.main_tv_dynamic:
			// The dynamic, message and visitor screens all require a current room, otherwise the
			// no-room toast is shown.
			if(instance.getRoom()!=null) {
				Intent intent = new Intent(this, DynamicActivity.class);
				startActivity(intent);
			} else {
				showToast(getString(R.string.main_none_room));
			}
			break;
		case R.id.main_btn_openLock:
			openlock();
			break;
		case R.id.main_tv_message:
			if(instance.getRoom()!=null) {
				startActivity(new Intent(this, LifeMsgActivity.class));
			} else {
				showToast(getString(R.string.main_none_room));
			}
			break;
		case R.id.main_tv_visitor:
			if(instance.getRoom()!=null) {
				startActivity(new Intent(this, VisitorActivity.class));
			} else {
				showToast(getString(R.string.main_none_room));
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The bundle keys match the ones onActionReceive reads from room and door results.
	 */
	private void showRoomSelectDialog() {
		Bundle data = new Bundle();
		data.putParcelableArrayList("getRoomList_what", mRoomList);
		long oid = AccountCenter.getInstance().getOid();
		data.putLong("getDoorList_oid", oid);
		RoomSelectDialogFragment dialog = new RoomSelectDialogFragment();
		dialog.setUserPresenter(mUserPresenter);
		dialog.setCancelable(true);
		dialog.setArguments(data);
		dialog.show(getSupportFragmentManager(), TAG);
	}
	
	private void openlock() {
		// Two or more intercoms open a chooser fragment, exactly one unlocks directly, and none
		// triggers a reconnect plus a toast; a false result from onOpenLock means a countdown is
		// still running.
		int size = mCurrentIntercomList.size();
		if(size>1) {
			mOpenLockPresenter.onShowOpenLockFragment();
		} else if(size==1){
			if(!mOpenLockPresenter.onOpenLock(mCurrentIntercomList.get(0).getUser())) {
				showToast(getString(R.string.userCheck_waitForCountDown));
			}
		} else {
			mUserPresenter.onFirstConnect();
			showToast(getString(R.string.main_none_intercom));
		}
	}
	
	@Override
	public boolean onActionReceive(Message msg, int resultCode) {
		boolean handled = true;
		Bundle data = msg.getData();
		switch (resultCode) {
		case 1048580:
			mUserPresenter.onFirstConnect();
			// The default is -1 when the key is absent; a reply is kept only for the current oid,
			// so with current oid 5 a reply for oid 3 is ignored.
			long oidTemp = data.getLong("getDoorList_oid", -1);
			if(oidTemp==AccountCenter.getInstance().getOid()) {
				mCurrentIntercomList = data.getParcelableArrayList("getDoorList_what");
			}
			break;
		case 1048579:
			mUserPresenter.onFirstConnect();
			// The new room list is stored before setTitle, which reads it.
			mRoomList = data.getParcelableArrayList("getRoomList_what");
			setTitle();
			break;
		case 1245185:
			break;
		case 1048577:
			// Reloads intercoms from the database for the current account, then refreshes the
			// title and the message list.
			queryCurrentIntercomList();
			setTitle();//重置Title
			mMainListPresenter.onSetLifeMsgList();
			mUserPresenter.onFirstConnect();
			break;
		case 131073:
			// Concatenating with an empty string turns a null obj into the text "null" instead of
			// throwing.
			showToast(msg.obj+"");
			break;
		case 1048581:
			mMainListPresenter.onSetLifeMsgList();
			break;
		case 1114113:
			setTitle();//重置Title
			break;
		case 1114114:
			mLoginPresenter.onLoginFailAndLogout(this, mLoginAction, msg);
			break;
		case 1048578:
			// Both flags must be true; an update that is needed but optional opens nothing here.
			boolean needDownload = data.getBoolean("update_needDownload");
			boolean mustDownload = data.getBoolean("update_mustDownload");
			if(needDownload && mustDownload) {
				createUpdateDialog();
			}
			break;
		case 1310721://mDynamicPresenter http获取用户头像Url
			mDynamicPresenter.onUpdateUserHead(mSetHeadImagePresenter, mBtnHeader, (String)msg.obj);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	/**
	 * Convenience overload that takes uid and oid from the current account.
	 */
	private void queryCurrentIntercomList() {
		AccountCenter instance = AccountCenter.getInstance();
		queryCurrentIntercomList(instance.getUid(), instance.getOid());
	}
	
	private void queryCurrentIntercomList(long uid, long oid) {
		AccountCenter instance = AccountCenter.getInstance();
		IntercomDao dao = new IntercomDao();
		mCurrentIntercomList = 
				dao.queryIntercomList(DbHelper.getInstance(), instance.getUid(), instance.getOid());
	}
	
	private void queryRoomList(long uid) {
		RoomDao dao = new RoomDao();
		mRoomList = dao.queryRoomList(DbHelper.getInstance(), uid);
	}
	
	private void createUpdateDialog() {
		// Dismisses a previous update dialog that is still alive, so repeated triggers never stack
		// two dialogs.
		UpdateDialogPresenter updatePresenter = getReference(mRefUpdatePresenter);
		if(updatePresenter!=null) {
			updatePresenter.onDismiss();
		}
		UpdateDialogPresenter presenter = new UpdateDialogPresenter();
		presenter.setOnActionReceiveListener(this);
		presenter.onShowFragment(getResources(), getSupportFragmentManager(), TAG, null);
		mRefUpdatePresenter = new WeakReference<UpdateDialogPresenter>(presenter);
	}
	
	/**
	 * The title is community plus room number for the room matching the current oid, plus the
	 * unlogin suffix when applicable; with no match it shows the no-room text. With two rooms the
	 * pull button is visible, and with one or zero it is gone.
	 */
	private void setTitle() {
		boolean available = false;
		AccountCenter instance = AccountCenter.getInstance();
		long oid =instance.getOid();
		for(RoomBean bean : mRoomList) {
			if(bean.getOid()==oid) {
				String title = bean.getCommunity() + bean.getNo();
				if(instance.isUnLogin()) {
					title+=getString(R.string.str_unlogin);
				}
				mTvTitle.setText(title);
				available = true;
				break;
			}
		}
		if(!available) {//无房号数据
			mTvTitle.setText(getString(R.string.user_noRoom));
		}
		if(mRoomList.size()<=1) {//最多一个房间
			mBtnPull.setVisibility(View.GONE);
		} else {
			mBtnPull.setVisibility(View.VISIBLE);//显示向下拉的标志
		}
	}
	
	private void setHead() {
		mSetHeadImagePresenter.onSetHeadImage(mBtnHeader);
	}

	/**
	 * HTTP responses are not acted on in this activity.
	 */
	@Override
	public void onHttpResponse(int operation, HttpConnectionClient.HttpErrorCode code,
			String response, Map<String, String> params) { }

}
