/*
 * Shows a list in a FlexibleListView, with an image for the no-content case, and hosts fragments
 * in a container view. VisitorListPresenter owns the list: it is given the view, a
 * LifeMessageListHeader and a UserAction, and it receives one action type forwarded from
 * onActionReceive. onResume binds a LoginAction and registers the UserPresenter when the account
 * center reports a login, and closes the screen otherwise. onPause releases both.
 * onArticleSelected swaps fragments in the container, and the back key removes an attached
 * fragment before normal back handling applies.
 */
package com.welvorix.cloudlife.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.presenter.LoginPresenter;
import com.welvorix.cloudlife.presenter.TitlePresenter;
import com.welvorix.cloudlife.presenter.defaultdialog.UpdateDialogPresenter;
import com.welvorix.cloudlife.presenter.listview.VisitorListPresenter;
import com.welvorix.cloudlife.presenter.user.UserPresenter;
import com.welvorix.cloudlife.widget.flexiblelistview.FlexibleListView;
import com.welvorix.cloudlife.widget.flexiblelistview.LifeMessageListHeader;
import com.welvorix.lib.action.LoginAction;
import com.welvorix.lib.action.UserAction;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.util.DpLog;

import java.util.List;

public class VisitorActivity extends BaseActivity implements OnActionReceiveListener {

	private FlexibleListView mLvList = null;
	private ImageView mIvNoContent = null;
	private TitlePresenter mTitle = null;
	private VisitorListPresenter mVisitorPresenter = null;
	private UserPresenter mUserPresenter = null;
	private LoginAction mLoginAction = null;
	private UserAction mAction = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar has to be removed before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_visitor);
		// init_presenter has to run before init_id, which hands the no-content image to
		// mVisitorPresenter. init_listView then needs both the presenter and the list view.
		init_presenter();
		init_id();
		init_listView();
	}

	private void init_presenter() {
		mLoginAction = new LoginAction();
		mUserPresenter = new UserPresenter(this);
		mTitle = new TitlePresenter(this);
		mTitle.onInitTitle(-1, "", getString(R.string.visitor_title_title), -1);
		mVisitorPresenter = new VisitorListPresenter();
	}

	private void init_id() {
		mLvList = (FlexibleListView) findViewById(R.id.visitor_lv_list);
		mIvNoContent = (ImageView) findViewById(R.id.visitor_lv_none_content);
		mVisitorPresenter.setViewNoContent(mIvNoContent);
	}

	private void init_listView() {
		mAction = new UserAction();
		LifeMessageListHeader header = new LifeMessageListHeader(this);
		// The list presenter works through this UserAction, which is separate from mLoginAction.
		mVisitorPresenter.onInitListView(this, mAction, mLvList, header);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AccountCenter aCenter = AccountCenter.getInstance();
		// Bindings are redone on each resume because onPause releases them. Without a login, the
		// screen is finished.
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
	public boolean onActionReceive(Message msg, int action) {
		Bundle data = msg.getData();
		// true marks the action as handled. The update branch and unknown actions return false.
		boolean result = true;
		switch (action) {
		case 1048578: {
			boolean isNeedDownLoad = data.getBoolean("update_needDownload");
			boolean isMustDownLoad = data.getBoolean("update_mustDownload");
			// The dialog appears only for an update that is both needed and mandatory.
			if (isNeedDownLoad && isMustDownLoad) {
				createUpdateDialog();
			}
			// the update result is reported as not handled
			result = false;
		} break;
		case 1048582: {
			// The message is passed whole to the list presenter.
			mVisitorPresenter.onReceiveMessage(msg);
		} break;
		case 1114114: {
			LoginPresenter loginPresenter = new LoginPresenter();
			loginPresenter.onLoginFailAndLogout(this, mLoginAction, msg);
		} break;
		default:
			result = false;
			break;
		}
		return result;
	}

	private void createUpdateDialog() {
		UpdateDialogPresenter presenter = new UpdateDialogPresenter();
		presenter.setOnActionReceiveListener(this);
		presenter.onShowFragment(this.getResources(), this.getSupportFragmentManager(), DpLog.TAG, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// When at least one fragment is attached, back removes the first one in the manager's list
		// and the key is consumed. With no fragments, or a null first entry, control falls through
		// to the default branch.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			FragmentManager manager = getSupportFragmentManager();
			List<Fragment> fragmentList = manager.getFragments();
			if (fragmentList != null && fragmentList.size() > 0) {
				Fragment f = fragmentList.get(0);
				if (f != null) {
					// commit is asynchronous, so the fragment is actually removed only when the
					// manager runs the transaction later.
					manager.beginTransaction().remove(f).commit();
					result = true;
					break;
				}
			}
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onPause() {
		// Releases what onResume bound, before super.onPause runs.
		mLoginAction.unbindAction();
		mUserPresenter.onUnregisterUserAction();
		super.onPause();
	}

	/**
	 * A non-null newFragment receives args and replaces the container's content, joining the back
	 * stack only when asked to. A null newFragment instead removes oldFragment, if one is given,
	 * and args are not used.
	 */
	public void onArticleSelected(Fragment oldFragment, Fragment newFragment, Bundle args, boolean isAddToBackStack) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (newFragment != null) {
			newFragment.setArguments(args);
			// Replace whatever is in the fragment_container view with this
			// fragment, and add the transaction to the back stack
			transaction.replace(R.id.visitor_layout_container, newFragment);
			if (isAddToBackStack) {
				transaction.addToBackStack(null);
			}
		} else {
			if (oldFragment != null) {
				transaction.remove(oldFragment);
			}
		}
		// commitAllowingStateLoss works even after the activity state has been saved, but the
		// change may be lost if the activity is later restored from that state.
		transaction.commitAllowingStateLoss();
	}

	public static final int FRAGMENT_VISITOR_IMG = 0x123;
}
