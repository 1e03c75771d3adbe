/*
 * Shows the account's visitor list in a FlexibleListView, using the same header and footer refresh
 * scheme with a 10-second flag timeout. Requests go through the UserAction's call-log fetch in
 * top, new or old direction, 20 at a time. Replies are applied in onReceiveMessage from
 * AccountCenter. Tapping a visitor's photo opens a VisitorShowPhotoFragment through the activity.
 * onInitListView must run before the other methods.
 */
package com.welvorix.cloudlife.presenter.listview;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.VisitorActivity;
import com.welvorix.cloudlife.adapter.VisitorListAdapter;
import com.welvorix.cloudlife.fragment.VisitorShowPhotoFragment;
import com.welvorix.cloudlife.presenter.LoadingDialogPresenter;
import com.welvorix.cloudlife.widget.flexiblelistview.FlexibleListView;
import com.welvorix.cloudlife.widget.flexiblelistview.LifeMessageListHeader;
import com.welvorix.lib.action.UserAction;
import com.welvorix.lib.async.AsyncConnect;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.bean.daobeans.VisitorBean;
import com.welvorix.lib.content.listener.annotation.Restructure;
import com.welvorix.lib.util.DpLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@Restructure(reason = "使用Presenter", version = "1.2.1")
public class VisitorListPresenter extends BaseFlexibleListViewPresenter implements View.OnClickListener{
	
	private LoadingDialogPresenter mDialogPresenter = null;
	private WeakReference<UserAction> mRefAction = null;
	private VisitorListAdapter mAdapter = null;
	private ArrayList<VisitorBean> mList = null;
	private View mViewNoContent = null;

	public void onInitListView(final VisitorActivity act, UserAction action, FlexibleListView lv, LifeMessageListHeader header){
		
		// Stores the activity in the base first, because onHeaderRefresh's dialog and onClick read
		// it through getActivity.
		super.setActivity(act);
		
		AccountCenter ac = AccountCenter.getInstance();
		ArrayList<VisitorBean> list = ac.getVisitorList();
		if (list == null){
			list = new ArrayList<VisitorBean>();
		}
		
		mDialogPresenter = new LoadingDialogPresenter();
		
		// The adapter gets this presenter as its click listener; onClick reads the row position
		// from the view's tag.
		mAdapter = new VisitorListAdapter(act.getLayoutInflater(), lv, list, this);
		
		super.init_listView(act, lv, mAdapter, header);
		
		mRefAction = new WeakReference<UserAction>(action);
		
		// mList is still null here, so the first refresh is a top request, with the loading dialog once it is sent.
		onHeaderRefresh(lv);
		
		mList = list;
		
	}
	
	public void setViewNoContent(View viewNoContent) {
		mViewNoContent = viewNoContent;
	}
	
	/**
	 * Returns whether the request was sent. A 10-second timer clears the header flag if no reply arrives.
	 */
	private boolean getTopVisitors(FlexibleListView lv){
		// A top request starts from id 0 and asks for 20 visitors.
		if (getReference(mRefAction).doGetCallLogList(AsyncConnect.GetMsgListParam.DIRECTION_TOP, 0, 20)){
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
	 * Skips while a header request is outstanding; shows no dialog.
	 */
	private void getNewestVisitors(FlexibleListView lv ,long visitorId){
		if (isHeaderConnect())
			return;
		
		if (getReference(mRefAction).doGetCallLogList(AsyncConnect.GetMsgListParam.DIRECTION_NEW, visitorId, 20)){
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
	 * Returns false when a footer request is in flight or the action declines to send.
	 */
	private boolean getOldVisitors(FlexibleListView lv, long visitorId){
		boolean b = false;
		if (!isFooterConnect()){
			b = getReference(mRefAction).doGetCallLogList(AsyncConnect.GetMsgListParam.DIRECTION_OLD, visitorId, 20);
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
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onHeaderRefresh(FlexibleListView lv) {
		if (mList != null && mList.size() != 0){
			// Newer visitors are fetched relative to the first item's id.
			getNewestVisitors(lv, mList.get(0).getId());
		}
		else {
			if (getTopVisitors(lv))
				mDialogPresenter.onShowFragment(lv.getResources(), getActivity().getSupportFragmentManager(), DpLog.TAG, R.string.str_pleasewait);
		}
	}

	@Override
	public void onFooterRefresh(FlexibleListView lv) {
		if (!isFooterConnect() && mList != null && mList.size() != 0){
			// Older visitors are fetched relative to the last item's id; an empty list fetches
			// nothing.
			if (getOldVisitors(lv, mList.get(mList.size()-1).getId()))
				requestOnFooterConnect(true);
		}
	}
	
	@Restructure(reason = "使用类似于DynamicAction的手法处理消息", version = "1.1.10")
	public void onReceiveMessage(Message msg){
		Bundle bundle = msg.getData();
		mDialogPresenter.dismiss();
		if (bundle != null){
			// The oid defaults to -1 when missing, and replies for another account are ignored
			// after the dialog is dismissed.
			long oid = bundle.getLong("getVisitorList_oid", -1);
			AccountCenter ac = AccountCenter.getInstance();
			if (oid != ac.getOid()){
				return;
			}
			String direction = bundle.getString("getVisitorList_direction");
			mList = ac.getVisitorList();
			
			if (mList.size() > 0){
				getListView().setVisibility(View.VISIBLE);
				if (mViewNoContent != null)
					mViewNoContent.setVisibility(View.GONE);
			}
			else {
				if (mViewNoContent != null)
					mViewNoContent.setVisibility(View.VISIBLE);
			}
			
			if (!direction.equals(AsyncConnect.GetMsgListParam.DIRECTION_OLD)){
				disableHeaderConnect();
			}
			else {
				requestOnFooterConnect(false);
				// Compared before setList: an old-page reply that leaves the count unchanged, for
				// example 20 and still 20, marks the footer as ended.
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
	public void onClick(View v) {
		/* 接收到事件后显示访客照片Fragment */
		Integer pos  = (Integer) v.getTag();
		if (pos != null){
			VisitorActivity act = (VisitorActivity) getActivity();
			if (act == null){
				DpLog.w("VisitorPresenter call onClick(View) warning: VisitorActivity is null, the method is return soon.");
				return;
			}
			
			VisitorBean bean = (VisitorBean) mAdapter.getItem(pos);
			
			VisitorShowPhotoFragment f = new VisitorShowPhotoFragment();
			
			f.setVisitorBean(bean);
			
			// The photo fragment is handed to the activity to display, with the other arguments
			// null and false.
			act.onArticleSelected(null, f, null, false);
		}
	}

}
