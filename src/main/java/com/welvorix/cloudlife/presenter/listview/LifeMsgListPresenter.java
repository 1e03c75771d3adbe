/*
 * Shows the account's life messages in a FlexibleListView, with refresh at the header and paging
 * at the footer. The refresh helpers ask the UserAction for 20 items in one of three directions:
 * top, newer than the first msgid, or older than the last. Each helper sets the header or footer
 * busy flag and posts a 10-second timer that clears it. Replies arrive in onReceiveMessage, which
 * reloads the list from AccountCenter, toggles the empty view, clears the busy flags and rebinds
 * the adapter. onInitListView must run first; it sends the first request.
 */
package com.welvorix.cloudlife.presenter.listview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.LifeMsgActivity;
import com.welvorix.cloudlife.activity.LifeMsgDetailActivity;
import com.welvorix.cloudlife.adapter.LifeMsgListAdapter;
import com.welvorix.cloudlife.presenter.LoadingDialogPresenter;
import com.welvorix.cloudlife.widget.flexiblelistview.FlexibleListView;
import com.welvorix.cloudlife.widget.flexiblelistview.LifeMessageListHeader;
import com.welvorix.lib.action.UserAction;
import com.welvorix.lib.async.AsyncConnect;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.bean.daobeans.LifeMsgBean;
import com.welvorix.lib.content.listener.annotation.Restructure;
import com.welvorix.lib.util.DpLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@Restructure(reason = "使用Presenter", version = "1.2.1")
public class LifeMsgListPresenter extends BaseFlexibleListViewPresenter{
	
	/**
	 * Shown only for a sent top request and dismissed when any reply arrives, even one for another
	 * account.
	 */
	private LoadingDialogPresenter mDialogPresenter = null;
	private WeakReference<LifeMsgActivity> mRefActivity = null;
	private WeakReference<UserAction> mRefAction = null;
	private LifeMsgListAdapter mAdapter = null;
	private ArrayList<LifeMsgBean> mList = null;
	private View mViewNoContent = null;

	/**
	 * A null cached list is replaced by an empty one, so the adapter always receives a list.
	 */
	public void onInitListView(LifeMsgActivity act, UserAction action, FlexibleListView lv, LifeMessageListHeader header){
		AccountCenter ac = AccountCenter.getInstance();
		ArrayList<LifeMsgBean> list = ac.getLifeMsgList();
		if (list == null){
			list = new ArrayList<LifeMsgBean>();
		}
		
		mDialogPresenter = new LoadingDialogPresenter();
		
		mAdapter = new LifeMsgListAdapter(act.getLayoutInflater(), list);
		
		super.init_listView(act, lv, mAdapter, header);
		
		mRefActivity = new WeakReference<LifeMsgActivity>(act);
		mRefAction = new WeakReference<UserAction>(action);
		
		// mList is still null here, so the first refresh is always a top request and shows the
		// loading dialog once it is sent.
		onHeaderRefresh(lv);
		
		mList = list;
	}

	public void setViewNoContent(View viewNoContent) {
		mViewNoContent = viewNoContent;
	}

	/**
	 * Returns whether the request was sent. A 10-second timer clears the header flag if no reply
	 * arrives, so the header can refresh again.
	 */
	private boolean getTopMsg(FlexibleListView lv){
		// A top request starts from id 0 and asks for 20 items.
		if (getReference(mRefAction).doGetLifeMsgList(AsyncConnect.GetMsgListParam.DIRECTION_TOP, 0, 20)){
			requestOnHeaderConnect(true);
			
			lv.postDelayed(new Runnable(){

				@Override
				public void run() {
					disableHeaderConnect();
				}
			}, 1000 * 10);
			return true;
		}
		return false;
	}
	
	/**
	 * Skips while a header request is outstanding. Unlike getTopMsg, it reports nothing and shows
	 * no dialog.
	 */
	private void getNewestMsg(FlexibleListView lv ,long msgid){
		if (isHeaderConnect())
			return;
		
		if (getReference(mRefAction).doGetLifeMsgList(AsyncConnect.GetMsgListParam.DIRECTION_NEW, msgid, 20)){
			requestOnHeaderConnect(true);
			
			lv.postDelayed(new Runnable(){

				@Override
				public void run() {
					disableHeaderConnect();
				}
			}, 1000 * 10);
		}
	}
	
	/**
	 * b stays false when a footer request is already in flight or the action declines to send.
	 */
	private boolean getOldMsg(FlexibleListView lv, long msgid){
		boolean b = false;
		if (!isFooterConnect()){
			b = getReference(mRefAction).doGetLifeMsgList(AsyncConnect.GetMsgListParam.DIRECTION_OLD, msgid, 20);
			if (b){
				requestOnFooterConnect(true);
				
				lv.postDelayed(new Runnable(){

					@Override
					public void run() {
						requestOnFooterConnect(false);
					}
				}, 1000 * 10);
			}
		}
		return b;
	}
	
	@Restructure(reason = "使用类似于DynamicAction的手法处理消息", version = "1.1.10")
	public void onReceiveMessage(Message msg){
		Bundle bundle = msg.getData();
		mDialogPresenter.dismiss();
		if (bundle != null){
			// A reply without an oid reads -1; replies whose oid differs from the current account
			// are dropped.
			long oid = bundle.getLong("getLifeMsgList_oid", -1);
			AccountCenter ac = AccountCenter.getInstance();
			if (oid != ac.getOid()){
				return;
			}
			String direction = bundle.getString("getLifeMsgList_direction");
			// Replacing mList means later refreshes use the first and last msgid of the reloaded
			// list.
			mList = ac.getLifeMsgList();
			
			if (mList.size() > 0){
				getListView().setVisibility(View.VISIBLE);
				if (mViewNoContent != null)
					mViewNoContent.setVisibility(View.GONE);
			}
			else {
				if (mViewNoContent != null)
					mViewNoContent.setVisibility(View.VISIBLE);
			}
			
			// Top and new replies clear the header flag, old replies clear the footer flag; the
			// direction string must be present.
			if (!direction.equals(AsyncConnect.GetMsgListParam.DIRECTION_OLD)){
				disableHeaderConnect();
			}
			else {
				requestOnFooterConnect(false);
				// The count is taken before setList, so an old-page reply that leaves the size
				// unchanged brought nothing older. For example, 40 shown and still 40 marks the
				// footer as ended.
				int size = mAdapter.getCount();
				if (mList.size() == size){
					requestOnFooterEnd(true);
				}
			}
			
			mAdapter.setList(mList);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LifeMsgActivity act = getReference(mRefActivity);
		FlexibleListView lv = getListView();
		Intent i = new Intent(act, LifeMsgDetailActivity.class);
		// Header rows are subtracted to map to the data list: with one header, tapping position 1
		// opens item 0.
		LifeMsgBean bean = mList.get(position-lv.getHeaderViewsCount());
		i.putExtra(LifeMsgDetailActivity.INTENT_MSG_ID, bean.getMsgid());
		i.putExtra(LifeMsgDetailActivity.INTENT_MSG_TITLE, bean.getTitle());
		act.startActivity(i);
	}

	@Override
	public void onHeaderRefresh(FlexibleListView lv) {
		// A non-empty list asks for items newer than the first msgid; otherwise a top request is
		// made, and the dialog appears only if it was sent.
		if (mList != null && mList.size() != 0){
			getNewestMsg(lv, mList.get(0).getMsgid());
		}
		else {
			if (getTopMsg(lv))
				mDialogPresenter.onShowFragment(lv.getResources(), getActivity().getSupportFragmentManager(), DpLog.TAG, R.string.str_pleasewait);
		}
	}

	@Override
	public void onFooterRefresh(FlexibleListView lv) {
		// Needs a non-empty list to take the last msgid; getOldMsg already sets the footer flag on
		// success, so this sets it again.
		if (!isFooterConnect() && mList != null && mList.size() != 0){
			if (getOldMsg(lv, mList.get(mList.size()-1).getMsgid()))
				requestOnFooterConnect(true);
		}
	}

}
