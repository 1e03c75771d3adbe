/*
 * Drives the list of space posts by binding a DynamicListAdapter to the account's cached space
 * post list. It forwards item clicks to a DynamicSpaceDataPresenter and redraws when that
 * presenter reports back through a PostsListObserver. setDynamicPresenterAsAdapter has to be
 * called before init_listView, because init_listView may start a top refresh through mPresenter
 * when the cache is empty. Callbacks reach the fragment only through a weak reference and first
 * check that it is still added. finish detaches the observer and drops the data presenter.
 */
package com.welvorix.cloudlife.presenter.listview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvorix.cloudlife.activity.DynamicActivity;
import com.welvorix.cloudlife.adapter.DynamicListAdapter;
import com.welvorix.cloudlife.adapter.DynamicListAdapter.OnImageTableClickListener;
import com.welvorix.cloudlife.adapter.DynamicListAdapter.OnOtherClickListener;
import com.welvorix.cloudlife.adapter.DynamicListAdapter.OnSpaceEnterListener;
import com.welvorix.cloudlife.adapter.DynamicListAdapter.OnTextViewClickListener;
import com.welvorix.cloudlife.adapter.DynamicListAdapter.TextViewSwitch;
import com.welvorix.cloudlife.fragment.dynamic.DynamicImagePagerFragment;
import com.welvorix.cloudlife.fragment.dynamic.DynamicReplyFragment;
import com.welvorix.cloudlife.fragment.dynamic.DynamicSpaceFragment;
import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.cloudlife.presenter.dynamic.DynamicSpaceDataPresenter;
import com.welvorix.cloudlife.presenter.listview.PostsListObserver.Direction;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.listener.annotation.Restructure;
import com.welvorix.lib.media.MediaManager;
import com.welvorix.lib.util.DpLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DynamicSpaceListPresenter extends BaseListViewPresenter<ListView> 
										implements OnImageTableClickListener, OnTextViewClickListener, OnSpaceEnterListener, OnOtherClickListener{

	/**
	 * Held weakly so the presenter does not keep the fragment alive; checkIsAdd reads it before UI
	 * work.
	 */
	private WeakReference<DynamicSpaceFragment> mRefFragment = null;
	private DynamicSpaceDataPresenter mPresenter = null;
	
	private ListView mListView = null;
	private DynamicListAdapter mAdapter = null;
	
	private boolean isMySpace = false;
	private PostsUserMod mSpaceUser = null;
	private String uid = null;
	
	/**
	 * The observer is registered on the presenter before the presenter is stored; a null presenter
	 * is stored without registering anything.
	 */
	public void setDynamicPresenterAsAdapter(DynamicSpaceDataPresenter presenter){
		if (presenter != null){
			presenter.setObserver(mObserver);
		}
		mPresenter = presenter;
	}
	
	/**
	 * 调用此方法初始化ListView
	 */
	public void init_listView(DynamicSpaceFragment fragment, ListView lv, PostsUserMod spaceUser, boolean isMySpace){
		
		// The cast requires the host activity to be a DynamicActivity.
		DynamicActivity activity = (DynamicActivity) getActivity();
		
		super.init_listView(activity, lv);
		
		// The adapter shares this list object from AccountCenter, and its size below decides
		// whether a first fetch is needed.
		ArrayList<PostsMod> list = AccountCenter.getInstance().getSpacePostsList();
		
		this.isMySpace = isMySpace;
		mSpaceUser = spaceUser;
		
		/* 实例化Adapter */
		mAdapter = new DynamicListAdapter(activity,
									PostsManager.getInstance(),
									MediaManager.getInstance(), 
									lv, 
									list, 
									this, 
									this, 
									this);
		mAdapter.setOnOtherClickListener(this);
		
		lv.setAdapter(mAdapter);
		
		// An own space uses the account's dynamic uid; otherwise mSpaceUser must be non-null to
		// supply the shown user's id.
		this.uid = isMySpace ? AccountCenter.getInstance().getDynamicUid() : mSpaceUser.getMuserid();
		
		mRefFragment = new WeakReference<DynamicSpaceFragment>(fragment);
		mListView = lv;
		
		// Only an empty cache triggers a fetch here, so mPresenter must already be set.
		if (list.size() == 0){
			/* 在后台获取数据 */
			mPresenter.onRequestrefresh(Direction.TOP, uid);
		}
	}

	/**
	 * Receives new post lists and like changes from the data presenter once
	 * setDynamicPresenterAsAdapter registers it.
	 */
	private PostsListObserver mObserver = new PostsListObserver(){

		@Override
		@Restructure(reason = "取消下拉限制", version = "1.1.10")
		public void notifyNewPostsList(Direction dir, List<PostsMod> list) {
			
			if (!checkIsAdd()) return;
			
			// Auto-fill runs only when dir is null: a non-empty list that exceeds the adapter's
			// current count by fewer than 10 asks for older posts. The count is read before
			// setList, so it is the old size. For example, 20 shown and 25 received gives 5, which
			// requests more unless the footer is marked at its end.
			if (list.size() != 0
					&& list.size() - mAdapter.getCount() < 10
					&& dir == null){
				if (!isFooterEnd())
					/* 若返回的列表很少,则自动补全数据 [PS:一直补全会出现不断请求的状态] */
					mPresenter.onRequestrefresh(Direction.OLD, uid);
			}
			
			// An OLD reply ends the footer request that onFooterRefresh started.
			if (dir == Direction.OLD)
				requestOnFooterConnect(false);
			
			mAdapter.setList(list);
			mAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void notifyGood(int position, PostsMod posts) {
			if (!checkIsAdd()) return;
			
			// The child index is the data position plus one, minus the first visible position;
			// position 3 with first visible 2 gives child 2.
			int index = position + 1 - mListView.getFirstVisiblePosition();
			
			View v = mListView.getChildAt(index);
			// A visible row has only its like widget updated, using isGood and the length of
			// getGood as the count.
			if (v != null){
				mAdapter.changeGoodSelect(v, posts.isGood(), posts.getGood().length);
			}
			else if (index >= 0 && index < mListView.getChildCount()) {
				mAdapter.setList(AccountCenter.getInstance().getSpacePostsList());
				mAdapter.notifyDataSetChanged();
			}
		}
		
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

	/**
	 * The footer flag blocks duplicate requests; notifyNewPostsList clears it when the OLD reply
	 * arrives.
	 */
	@Override
	public void onFooterRefresh(ListView lv) {
		
		/* 若底部未在请求中, 去获取数据 */
		if (!isFooterConnect()){
			mPresenter.onRequestrefresh(Direction.OLD, uid);
			requestOnFooterConnect(true);
		}
	}

	@Override
	public void onOtherClick(int position) {
		if (checkIsAdd()){
			/* 显示Dialog */
			showOtherDialog(position);
		}
	}

	private final String[] SPACE_SELF = new String[]{"删除"};
	
	/**
	 * Item order matters to the click handler. Index 0 is delete on an own space, or the follow
	 * toggle on another user's space. Index 1, shield, exists only on another user's space. Labels
	 * follow mSpaceUser's focus and shield flags, where 1 means on.
	 */
	private void showOtherDialog(final int position) {
		
		String[] array;
		if (isMySpace){
			/* 编写dialog信息 */
			array = SPACE_SELF;
		} 
		else {
			
			String focus = mSpaceUser.getFocus() == 1 ? "取消关注" : "关注用户";
			String shield = mSpaceUser.getShield() == 1 ? "取消屏蔽" : "屏蔽用户";
			
			array = new String[2];
			array[0] = focus;
			array[1] = shield;
		}

		new AlertDialog.Builder(getActivity())
					.setItems(array, new DialogInterface.OnClickListener(){
						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// The same onFollowUser call serves both the follow and the
								// unfollow label.
								case 0:
									/* 若是自己则删除，若不是自己就是关注用户 */
									if (isMySpace){
										/* 删除动态 */
										mPresenter.onDeletePosts(position);
									}
									else {
										/* 关注用户 */
										mPresenter.onFollowUser(mSpaceUser);
									}
									break;
								case 1:
									/* 屏蔽用户 */
									mPresenter.onShieldUser(mSpaceUser);
									break;
								}
							}
						})
					.show();
	}


	@Override
	public void onSpaceEnter(int position){
		
	}
	
	@Override
	public void onTextViewClick(TextViewSwitch t, int position) {
		if (checkIsAdd()){
			switch (t) {
			case TEXTVIEW_GOOD:
				mPresenter.onGoodUser(mAdapter.getItem(position));
				break;
			case TEXTVIEW_COMMENT:
				// The reply fragment receives the tapped post as a serializable argument; nothing
				// happens if the fragment is gone.
				DynamicSpaceFragment f = getReference(mRefFragment);
				/* 进入评论页面 */
				if (f != null){
					Bundle bundle = new Bundle();
					bundle.putSerializable(DynamicReplyFragment.DYNAMIC_SPACE_MOD, mAdapter.getItem(position));
					f.startFragment(f, DynamicActivity.FRAGMENT_REPLY, bundle, false);
				}
				break;
	
			default:
				break;
			}
		}
	}

	@Override
	public void onImageTableClick(String[] urls, int position) {
		if (checkIsAdd()){
			// The image pager is shown as a dialog fragment, with the URLs and the starting index
			// passed in its arguments.
			DynamicSpaceFragment f = getReference(mRefFragment);
			if (f != null){
				/* 这里是详情界面查看图片方式 */
				DynamicImagePagerFragment dialog = new DynamicImagePagerFragment();
				Bundle bundle = new Bundle();
				bundle.putStringArray(DynamicImagePagerFragment.DYNAMIC_IMAGE_ARRAY, urls);
				bundle.putInt(DynamicImagePagerFragment.DYNAMIC_IMAGE_POSITION, position);
				dialog.setArguments(bundle);
				dialog.show(f.getFragmentManager(), DpLog.TAG);
			}
		}
	}
	
	public boolean checkIsAdd(){
		DynamicSpaceFragment f = getReference(mRefFragment);
		return (f != null && f.isAdded());
	}
	
	@Override
	public void finish(){
		mPresenter.setObserver(null);
		mPresenter = null;
	}

	
}
