/*
 * Hosts one screen whose content area swaps between several fragments, chosen by integer codes and
 * tracked in mCurrentItem. Fragments reach the activity through the static DynamicHandler. They
 * post message codes that toggle the dimming overlay and progress bar, switch the title bar
 * between modes, show toasts, delete posts or finish the screen. onResume finishes the screen when
 * the user is not logged in; otherwise it binds login and user actions, which onPause unbinds. The
 * Back key first cancels progress, then returns to the info fragment, and only from there leaves.
 */
package com.welvorix.cloudlife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.fragment.BaseFragment;
import com.welvorix.cloudlife.fragment.dynamic.BaseDynamicFragment;
import com.welvorix.cloudlife.fragment.dynamic.DynamicInfoFragment;
import com.welvorix.cloudlife.fragment.dynamic.DynamicLetterFragment;
import com.welvorix.cloudlife.fragment.dynamic.DynamicLetterHistoryFragment;
import com.welvorix.cloudlife.fragment.dynamic.DynamicRelationshipFragment;
import com.welvorix.cloudlife.fragment.dynamic.DynamicReplyFragment;
import com.welvorix.cloudlife.fragment.dynamic.DynamicSpaceFragment;
import com.welvorix.cloudlife.fragment.dynamic.DynamicSpeakFragment;
import com.welvorix.cloudlife.listener.OnArticleSelectedListener;
import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.cloudlife.presenter.LoginPresenter;
import com.welvorix.cloudlife.presenter.defaultdialog.UpdateDialogPresenter;
import com.welvorix.cloudlife.presenter.dynamic.DynamicTitlePresenter;
import com.welvorix.cloudlife.presenter.user.UserPresenter;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.lib.action.LoginAction;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.util.DpLog;

import java.lang.ref.WeakReference;
import java.util.List;

public class DynamicActivity extends BaseActivity implements OnArticleSelectedListener, OnActionReceiveListener  {
	
	/**
	 * Used as the fragment tag when the update dialog is shown.
	 */
	private final String TAG = DynamicActivity.class.getSimpleName();
	
	/**
	 * Codes naming the content fragments; getFragment maps each to a new fragment instance and
	 * onArticleSelected swaps it into the container.
	 */
	public final static int FRAGMENT_INFO			=	0x00000111;
	public final static int FRAGMENT_REPLY			=	0x00000112;
	public final static int FRAGMENT_SPEAK			=	0x00000113;
	public final static int FRAGMENT_SHIELD	        =	0x00000114;
	public final static int FRAGMENT_SPACE			=	0x00000115;
	public final static int FRAGMENT_LETTERHISTORY	=	0x00000116;
	public final static int FRAGMENT_LETTER			=	0x00000117;
	
	// 用于改变背景和进度条显示与隐藏
	public final static int DYNAMIC_REQUEST_OVERLAYON		=	0x0000012D;
	public final static int DYNAMIC_REQUEST_OVERLAYOFF		=	0x0000012E;
	public final static int DYNAMIC_REQUEST_PROGRESSON		=	0x0000012F;
	public final static int DYNAMIC_REQUEST_PROGRESSOFF		=	0x00000130;
	public final static int DYNAMIC_REQUEST_SHOWTOAST		=	0x00000131;
	
	/**
	 * Title bar modes; the handler sets the right-hand button and the title text for each.
	 */
	public final static int DYNAMIC_REQUEST_NORMALMOD		=	0x00000132;
	public final static int DYNAMIC_REQUEST_SPEAKMOD		=	0x00000133;
	public final static int DYNAMIC_REQUEST_CONVERSATIONMOD	=	0x00000134;
	
	/**
	 * DELPOSTS carries a post id in msg.obj; the two NEWLETTER codes set or clear the red point on
	 * the title.
	 */
	public final static int DYNAMIC_REQUEST_DELPOSTS		=	0x00000135;
	public final static int DYNAMIC_REQUEST_NEWLETTERON		=	0x00000136;
	public final static int DYNAMIC_REQUEST_NEWLETTEROFF	=	0x00000137;
	
	public final static int DYNAMIC_REQUEST_EXIT			=	0x00000138;
	
	/**
	 * Static so fragments can fetch it through getHandler without a reference to the activity;
	 * each onCreate that passes the account checks replaces it.
	 */
	private static DynamicHandler mHandler						=	null;
	/**
	 * Stays -1 until init_fragment or getFragment sets it; onKeyDown compares it with
	 * FRAGMENT_INFO.
	 */
	private int mCurrentItem									=	-1;
	
	private	ProgressBar mPgsProgress							=	null;
	private View mLayoutOverlay									=	null;
	private DynamicTitlePresenter mTitle						=	null;
	private UserPresenter mUserPresenter						=	null;
	
	private LoginAction		mLoginAction						=	null;
	/**
	 * Kept so that switching back to normal mode can restore the red point that speak and
	 * conversation modes hide.
	 */
	private boolean			hasNewLetter						=	false;
	
	/**
	 * True between PROGRESSON and PROGRESSOFF messages; the overlay animation uses it to hide and
	 * restore the spinner, and it makes Back cancel progress instead of navigating.
	 */
	private boolean isOnProgress								=	false;
	
	/**
	 * The speak fragment is cast to this in getFragment and handed to the title presenter, so the
	 * title's send button can ask the fragment for the post to send.
	 */
	public interface OnSendPostListener {
		public SendPostInfo onSend();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dynamic_activity);
		
		// 因为有可能在被回收后引起当前activity重启，所以要判断AccountCenter是否能够正常启动
		AccountCenter acc = AccountCenter.getInstance();
		// Without an account center, this screen closes and the launch screen starts in its place,
		// with nothing else initialised.
		if (acc == null) {
			DpLog.i("DynamicActivity oncreate, AccountCenter is null start LaunchActivity.");
			
			finish();
			startActivity(new Intent(this, LaunchActivity.class));
			return;
		}
		
		// A negative oid closes the screen before any presenter, handler or view field is set.
		if (acc.getOid() < 0) {
			finish();
		} else {
			mHandler = new DynamicHandler(this);
			init_presenter();
			// On a restore the fragment manager brings back the fragments it held, so the info
			// fragment is added only on a first start; adding it again would put a second copy in
			// the container.
			if (savedInstanceState == null) {
				init_fragment();
			}
			
			mLayoutOverlay = findViewById(R.id.dynamic_layout_overlay);
			mPgsProgress = (ProgressBar) findViewById(R.id.dynamic_pgs_progress);
		}
	}	
	
	private void init_presenter() {
		mTitle = new DynamicTitlePresenter(this, null);
		mTitle.onInitTitle(-1, "", getString(R.string.dynamic_main), R.drawable.png_btn_title_speak);
		mTitle.setTurnBackAndClosePosts(true);
		
		mLoginAction	=	new LoginAction();
		mUserPresenter	=	new UserPresenter(this);
	}
	
	private void init_fragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		BaseDynamicFragment fragment = getFragment(FRAGMENT_INFO);
		// commitAllowingStateLoss lets the transaction run even after state was saved, but the
		// change is then not kept if the activity is restored.
		ft.add(R.id.dynamic_layout_container, fragment, fragment.getClass().getName())
			.commitAllowingStateLoss();
		
		mCurrentItem = FRAGMENT_INFO;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AccountCenter acc = AccountCenter.getInstance();
		// Checked on every resume, so a logout that happened elsewhere closes this screen when it
		// returns to the front.
		if (acc == null || !acc.isLogin()) {
			this.finish();
		} else {
			// Bound here and unbound in onPause, so login and user events reach onActionReceive
			// only while the screen is in the foreground.
			mLoginAction.bindAction(this);
			mLoginAction.setOnActionReceiveListener(this);
			mLoginAction.setIsStrictMode(false);
			mUserPresenter.onRegisterUserAction();
			mUserPresenter.setOnActionReceiveListener(this);
		}
	}
	
	public static DynamicHandler getHandler() {
		return mHandler;
	}
	
	protected void setProgressVisible(boolean visible) {
		
		// Showing progress also shows the overlay and makes it clickable, so taps behind the
		// spinner are absorbed.
		if (visible) {
			mLayoutOverlay.setVisibility(View.VISIBLE);
			mPgsProgress.setVisibility(View.VISIBLE);
		} else {
			// When hiding, the overlay stays visible while the title popup is showing; only the
			// spinner goes.
			if (!mTitle.isShowingPopup()) {
				mLayoutOverlay.setVisibility(View.GONE);
			}
			mPgsProgress.setVisibility(View.GONE);
		}
		mLayoutOverlay.setClickable(visible);
	}
	
	protected void setOverlayVisible(boolean visible) {
		
		AlphaAnimation curAnim = (AlphaAnimation)mLayoutOverlay.getAnimation();
		AlphaAnimation anim;
		// Fading in runs alpha from 0 to 0.3 over 500 ms, and a spinner already on screen is
		// hidden while the overlay is up.
		if (visible) {
			anim = new AlphaAnimation(0.0f, 0.3f);
			mLayoutOverlay.setVisibility(View.VISIBLE);
			if(isOnProgress){
				mPgsProgress.setVisibility(View.GONE);
			}
		} else {
			anim = new AlphaAnimation(0.3f, 0.0f);
			// On fade-out the view becomes GONE only when the animation ends; clearing the
			// animation first drops the filled-after frame so the visibility change takes effect.
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					mLayoutOverlay.clearAnimation();
					mLayoutOverlay.setVisibility(View.GONE);
					if(isOnProgress){
						setProgressVisible(true); // the progress the popup covered shows again
					}
				}
			});
		}
		anim.setDuration(500);
		// Keeps the final alpha after the animation, so a shown overlay stays at 0.3.
		anim.setFillAfter(true);
		mLayoutOverlay.startAnimation(anim);
		mLayoutOverlay.setClickable(visible);
	}
	
	private void setNewLetter(boolean isOn) {
		if (isOn) {
			mTitle.setRedPointVisible(View.VISIBLE);
		} else {
			mTitle.setRedPointVisible(View.GONE);
		}
		// Read by the NORMALMOD case, which re-shows the red point only while a new letter is
		// pending.
		hasNewLetter = isOn;
		mTitle.setOnNewLetter(isOn);
	}
	
	/**
	 * Holds the activity weakly, so queued messages do not keep a finished activity in memory;
	 * messages that arrive after it is collected are ignored.
	 */
	public static class DynamicHandler extends Handler {

		private WeakReference<DynamicActivity> mSrActivity	=	null;
		
		public DynamicHandler(DynamicActivity activity) {
			mSrActivity	=	new WeakReference<DynamicActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			final DynamicActivity activity = mSrActivity.get();
			if (activity != null) {
				switch(msg.what) {
				case DYNAMIC_REQUEST_OVERLAYON:		
					activity.setOverlayVisible(true);		
					break;
				case DYNAMIC_REQUEST_OVERLAYOFF:	
					activity.setOverlayVisible(false);		
					break;
				case DYNAMIC_REQUEST_PROGRESSON:	
					activity.isOnProgress=true;
					activity.setProgressVisible(true);		
					break;
				case DYNAMIC_REQUEST_PROGRESSOFF:	
					activity.isOnProgress=false;
					activity.setProgressVisible(false);
					break;
				case DYNAMIC_REQUEST_SHOWTOAST:
					activity.showToast((String)msg.obj);
					break;
				case DYNAMIC_REQUEST_NORMALMOD:
					// Normal mode puts the pull button on the right and restores the red point if
					// hasNewLetter is set.
					activity.mTitle.setRightButton(null, R.drawable.png_btn_title_pull, DynamicTitlePresenter.BUTTON_MODE_PULL);
					activity.mTitle.setTitle(activity.getString(R.string.dynamic_main));
					if (activity.hasNewLetter) {
						activity.mTitle.setRedPointVisible(View.VISIBLE);
					}
					break;
				case DYNAMIC_REQUEST_SPEAKMOD:
					// Speak mode shows a send button and hides the red point without clearing
					// hasNewLetter.
					activity.mTitle.setRightButton(null, R.drawable.png_speak_btn_send, DynamicTitlePresenter.BUTTON_MODE_SPEAK);
					activity.mTitle.setTitle(activity.getString(R.string.dynamic_main));
					activity.mTitle.setRedPointVisible(View.GONE);
					break;
				case DYNAMIC_REQUEST_CONVERSATIONMOD:
					activity.mTitle.setRightButton(null, -1, DynamicTitlePresenter.BUTTON_MODE_NONE);
					// Conversation mode takes its title text from msg.obj and shows no right
					// button.
					activity.mTitle.setTitle((String) msg.obj);
					activity.mTitle.setRedPointVisible(View.GONE);
					break;
				case DYNAMIC_REQUEST_DELPOSTS:
					String tid = (String) msg.obj;
					// The post id in msg.obj is removed from the shared PostsManager; no view is
					// refreshed here.
					PostsManager.getInstance().removePostsById(tid);
					break;
				case DYNAMIC_REQUEST_NEWLETTERON:
					activity.setNewLetter(true);
					break;
				case DYNAMIC_REQUEST_NEWLETTEROFF:
					activity.setNewLetter(false);
					break;
				case DYNAMIC_REQUEST_EXIT:
					activity.finish();
					break;
				default:
					break;
				}
			}
			
			super.handleMessage(msg);
		}
	}


	public int getCurrentFragment() {
		return mCurrentItem;
	}
	
	/**
	 * Creates a fresh fragment on every call and records item as current even for a code that
	 * matches no case, which returns null.
	 */
	private BaseDynamicFragment getFragment(int item) {		
		BaseDynamicFragment ret = null;
		
		switch (item) {
		case FRAGMENT_INFO:
			ret = new DynamicInfoFragment();
			break;
		case FRAGMENT_REPLY:
			ret = new DynamicReplyFragment();
			break;
		case FRAGMENT_SPACE:
			ret = new DynamicSpaceFragment();
			break;
		case FRAGMENT_SPEAK:
			ret = new DynamicSpeakFragment();
			mTitle.setOnSendPostListener((OnSendPostListener)ret);
			break;
		case FRAGMENT_SHIELD:
			ret = new DynamicRelationshipFragment();
			break;
		case FRAGMENT_LETTERHISTORY:
			ret = new DynamicLetterHistoryFragment();
			break;
		case FRAGMENT_LETTER:
			ret = new DynamicLetterFragment();
			break;
		default:
			break;
		}
		
		mCurrentItem = item;
		
		return ret;
	}
	
	@Override
	public boolean onKeyDown(int whichKey, android.view.KeyEvent event) {
		// With progress showing, Back only posts PROGRESSOFF. On any fragment other than info it
		// swaps info back in. On info it clears the cached posts, refreshes the info list and lets
		// default handling close the screen.
		boolean ret = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if(isOnProgress){
				mHandler.sendEmptyMessage(DYNAMIC_REQUEST_PROGRESSOFF);
				ret = true;
			}else if (getCurrentFragment() != FRAGMENT_INFO) {
				onArticleSelected(null, FRAGMENT_INFO, null, false);
				ret=true;
			} else {
				PostsManager.getInstance().clearPosts();
				
				FragmentManager fm = getSupportFragmentManager();				
				// Found by its class-name tag, the same tag used when adding or replacing
				// fragments.
				DynamicInfoFragment info = (DynamicInfoFragment)fm.findFragmentByTag(DynamicInfoFragment.class.getName());
				if (info != null) {
					info.notifyListView();
				}
				ret = super.onKeyDown(whichKey, event);
			}
			break;
		default:
			ret = super.onKeyDown(whichKey, event);
		}
		
		return ret;
	}
		
	@Override
	public void onArticleSelected(Fragment from, int item, Bundle bundle, boolean addtostack) {
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		BaseFragment to = getFragment(item);
		to.setArguments(bundle);
		ft.replace(R.id.dynamic_layout_container, to, to.getClass().getName());
		ft.commitAllowingStateLoss();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Forwards the result to every non-null fragment the manager holds, so the one that
		// started the request receives it whichever fragment is showing.
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		for (Fragment f : fragments) {
			if (f != null) {
				f.onActivityResult(requestCode, resultCode, data);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onActionReceive(Message msg, int actionID) {
		// Returns true for the two action IDs handled here and false for any other.
		boolean ret = true;
		
		Bundle bundle = msg.getData();
		
		switch(actionID) {
		case 1048578:
			boolean needDownload,mustDownload;
			needDownload = bundle.getBoolean("update_needDownload");
			mustDownload = bundle.getBoolean("update_mustDownload");
			
		    // The update dialog appears only when a download is both needed and mandatory; an
		    // optional update is not acted on here.
		    if(needDownload&&mustDownload){
		    	createUpdateDialog();
		    }
		    break;
		case 1114114:
			LoginPresenter loginAction = new LoginPresenter();
			loginAction.onLoginFailAndLogout(this, mLoginAction, msg);
			break;
		default:
			ret = false;
			break;
		}
		
		return ret;
	}
	private void createUpdateDialog() {
		UpdateDialogPresenter up	=	new UpdateDialogPresenter();
		// The dialog's actions come back to onActionReceive, and the dialog is shown under TAG.
		up.setOnActionReceiveListener(this);
		up.onShowFragment(getResources(), getSupportFragmentManager(), TAG, null);
	}
	
	/**
	 * 销毁弹出的菜单
	 */
	@Override
	protected void onPause() {
		// Undoes what onResume set up, and dismisses the title popup so it does not stay open over
		// a paused screen.
		mTitle.dissmissPopup();
		
		mLoginAction.unbindAction();
		mUserPresenter.onUnregisterUserAction();
		
		super.onPause();
	}
	
	/**
	 * Returned by OnSendPostListener.onSend: the post to send plus a string array that travels
	 * with it.
	 */
	public static class SendPostInfo {
		public PostsMod mod	=	null;
		public String[] bmpArray	=	null;
	}
}
