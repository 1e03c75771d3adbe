/*
 * Shows one user's posts in a list whose header holds their avatar and, for other users, follow,
 * shield and private-letter controls. onCreateView reads the uid argument: an empty uid or the
 * logged-in account's dynamic uid selects the own-space path with the local photo, while any other
 * uid is looked up in PostsManager and gets a remote avatar and header click listeners.
 * DynamicSpaceListPresenter drives the ListView, with DynamicSpaceDataPresenter as its adapter,
 * and the data presenter reports results back through onActionReceive to refresh the follow and
 * shield icons. The title is sent to DynamicActivity's handler on creation, and normal mode is
 * requested again in onDestroyView.
 */
package com.welvorix.cloudlife.fragment.dynamic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.DynamicActivity;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.cloudlife.presenter.dynamic.DynamicSpaceDataPresenter;
import com.welvorix.cloudlife.presenter.listview.DynamicSpaceListPresenter;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;

/**
 * 动态空间，主要用于显示某个用户所发出的说说
 * 
 */
public class DynamicSpaceFragment extends BaseDynamicFragment implements View.OnClickListener,
		OnActionReceiveListener {
	/**
	 * Argument key for the space owner's uid; onCreateView calls equals on the value, so the
	 * arguments must carry it.
	 */
	public static final String USER_ID = "uid";
	private TextView mTvFollow;
	private TextView mTvShield;
	private TextView mTvLetter;
	private LinearLayout mLayoutConsole;
	private ListView mLvSpace;
	private ImageView mIvHeader;
	private PostsUserMod mSpaceUser;
	private DynamicSpaceListPresenter mSpaceListPresenter;
	private DynamicSpaceDataPresenter mDataPresenter;
	/**
	 * When true, mSpaceUser stays null and the header buttons get no listeners.
	 */
	private boolean isMySpace;

	public DynamicSpaceFragment() {
		mTvFollow = null;
		mTvShield = null;
		mTvLetter = null;
		mLayoutConsole = null;
		mLvSpace = null;
		mIvHeader = null;
		mSpaceUser = null;
		mSpaceListPresenter = null;
		mDataPresenter = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dynamic_space_fragment, container, false);

		AccountCenter account = AccountCenter.getInstance();

		mLvSpace = (ListView) rootView.findViewById(R.id.space_lv_list);
		// The header must be inflated first because both init_SelfUser and init_PostsUser write
		// into the views it looks up.
		init_ListViewHeader(inflater, mLvSpace);

		// 修改标题
		Message msg = new Message();
		msg.what = DynamicActivity.DYNAMIC_REQUEST_CONVERSATIONMOD;
		String uid = getArguments().getString(USER_ID);

		// An empty uid is treated the same as the logged-in user's own uid.
		if (uid.equals(account.getDynamicUid()) || uid.equals("")) {
			isMySpace = true;
			msg.obj = "我的空间"; // TODO 替换为资源文件
			init_SelfUser(account.getPhotoPath());
		} else {
			isMySpace = false;
			mSpaceUser = PostsManager.getInstance().getPostsUserManager()
					.findPostsUserById(uid);
			// For another user, the title shows that user's nickname.
			msg.obj = mSpaceUser.getNickname();
			init_PostsUser(mSpaceUser);
		}
		// The presenters are built after the branch so that mSpaceUser is already resolved, or
		// null for the own space, when it is handed to init_listView.
		init_presenter(isMySpace);
		// The handler message carries the title in obj and the conversation-mode request in what.
		DynamicActivity.getHandler().sendMessage(msg);

		return rootView;
	}

	private void init_ListViewHeader(LayoutInflater inflater, ListView listView) {
		View header = inflater.inflate(R.layout.dynamic_space_header, null);
		mIvHeader = (ImageView) header.findViewById(R.id.space_iv_head);
		mTvFollow = (TextView) header.findViewById(R.id.space_tv_follow);
		mTvShield = (TextView) header.findViewById(R.id.space_tv_shield);
		mTvLetter = (TextView) header.findViewById(R.id.space_tv_letter);
		mLayoutConsole = (LinearLayout) header.findViewById(R.id.space_layout_console);

		// 设置头像的宽度等于高度，使用背景的宽度
		int width = mIvHeader.getBackground().getIntrinsicWidth();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvHeader.getLayoutParams();
		params.width = width;
		params.height = width;
		mIvHeader.setLayoutParams(params);
		// The header is added as a list header so it scrolls together with the posts.
		listView.addHeaderView(header);
	}

	private void init_presenter(boolean isMySpace) {
		mDataPresenter = new DynamicSpaceDataPresenter();
		mSpaceListPresenter = new DynamicSpaceListPresenter();
		// The cast requires the host activity to be a DynamicActivity.
		mSpaceListPresenter.setActivity((DynamicActivity) getActivity());
		mSpaceListPresenter.setDynamicPresenterAsAdapter(mDataPresenter);
		mSpaceListPresenter.init_listView(this, mLvSpace, mSpaceUser, isMySpace);

		// Action results from the data presenter come back to this fragment through
		// onActionReceive.
		mDataPresenter.setOnActionReceiveListener(this);
	}

	private void init_SelfUser(String headPath) {
		Bitmap bmp = null;
		// A null path or a file that fails to decode both fall back to the default avatar.
		if (headPath != null) {
			bmp = BitmapFactory.decodeFile(headPath);
		}
		if (bmp == null) {
			mIvHeader.setImageResource(R.drawable.default_avatar); // TODO 替换为资源文件
		} else {
			mIvHeader.setImageBitmap(bmp);
		}
	}

	private void init_PostsUser(PostsUserMod user) {
		// An empty headimg shows the default avatar; otherwise MediaManager loads the image into
		// mIvHeader under the DYNAMIC_HEAD use.
		if (user.getHeadimg().equals("")) {
			mIvHeader.setImageResource(R.drawable.default_avatar); // TODO 替换为资源文件
		} else {
			MediaManager.getInstance().setImageSrc(user.getHeadimg(), MediaDao.MediaUse.DYNAMIC_HEAD, mIvHeader,
					null);
		}

		// Listeners are only attached here, so the buttons react only in another user's space.
		mTvFollow.setOnClickListener(this);
		mTvShield.setOnClickListener(this);
		mTvLetter.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.space_tv_follow:
			mDataPresenter.onFollowUser(mSpaceUser);
			break;

		case R.id.space_tv_shield:
			mDataPresenter.onShieldUser(mSpaceUser);
			break;

		case R.id.space_tv_letter:
			// 打开与该用户的私信
			Bundle bundle = new Bundle();
			// The letter fragment receives the space owner's muserid under TARGET_RECEIVER.
			bundle.putString(DynamicLetterFragment.TARGET_RECEIVER, mSpaceUser.getMuserid());
			this.startFragment(this, DynamicActivity.FRAGMENT_LETTER, bundle, false);
			break;
		}
	}

	@Override
	public boolean onActionReceive(Message msg, int resultCode) {
		// Results can arrive after the fragment has been detached; returning false then reports
		// the message as unhandled, the same as for an unknown code.
		if (!isAdded()) {
			return false;
		}

		switch (resultCode) {
		case 1310726:
		case 1310727:
			changeConsoleImgState();
			break;

		case 1310736:
			// The console is shown only for another user's space, since that is the only case with
			// an mSpaceUser to read in changeConsoleImgState.
			if (!isMySpace) {
				mLayoutConsole.setVisibility(View.VISIBLE);
				changeConsoleImgState();
			}
			break;

		default:
			return false;
		}

		return true;
	}

	private void changeConsoleImgState() {
		Drawable drawable;
		// A focus value of 1 selects the followed icon; any other value shows the follow icon.
		if (mSpaceUser.getFocus() == 1) {
			drawable = getResources().getDrawable(R.drawable.dynamic_followed);
		} else {
			drawable = getResources().getDrawable(R.drawable.dynamic_follow);
		}
		// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
		// to the intrinsic size first.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mTvFollow.setCompoundDrawables(drawable, null, null, null);

		if (mSpaceUser.getShield() == 1) {
			drawable = getResources().getDrawable(R.drawable.dynamic_shielded);
		} else {
			drawable = getResources().getDrawable(R.drawable.dynamic_shield);
		}
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mTvShield.setCompoundDrawables(drawable, null, null, null);
	}

	@Override
	public void onDestroyView() {
		// Restores the activity's normal mode, clears the posts held by the data presenter and
		// finishes the list presenter before the view is torn down.
		DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_NORMALMOD);
		mDataPresenter.clearSpacePosts();
		mSpaceListPresenter.finish();
		super.onDestroyView();
	}
}
