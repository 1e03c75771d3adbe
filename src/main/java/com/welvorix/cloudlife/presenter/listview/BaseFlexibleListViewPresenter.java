/*
 * Adds pull-to-refresh header handling on top of the base list presenter's click and scroll
 * wiring. A header pull calls the subclass's onHeaderRefresh unless isHeaderConnect shows a
 * request is already pending; in that case the header is hidden and reset after 2 seconds.
 * Subclasses set the flag with requestOnHeaderConnect when a request starts and clear it with
 * disableHeaderConnect when it ends.
 */
package com.welvorix.cloudlife.presenter.listview;

import android.view.View;
import android.widget.BaseAdapter;

import com.welvorix.cloudlife.activity.BaseActivity;
import com.welvorix.cloudlife.widget.flexiblelistview.FlexibleListView;
import com.welvorix.cloudlife.widget.flexiblelistview.LifeMessageListHeader;

public abstract class BaseFlexibleListViewPresenter extends
		BaseListViewPresenter<FlexibleListView> {

	private boolean isHeaderConnect = false;

	protected void init_listView(BaseActivity activity, FlexibleListView listView,
			BaseAdapter adapter, final LifeMessageListHeader header) {
		// The base init must run first so that getListView returns this view inside the refresh
		// listener.
		super.init_listView(activity, listView);
		// The same header object is passed for both arguments.
		listView.setOverscrollHeader(header, header);

		listView.setAdapter(adapter);
		listView.setOnHeaderRefreshListener(new FlexibleListView.OnHeaderRefreshListener() {

			@Override
			public boolean onPreRefresh(final FlexibleListView v) {
				// A pull during a pending request starts nothing; after 2000 ms the header is
				// hidden and set back to PROGRESS_STOP.
				if (isHeaderConnect) {
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							v.hideFlexibleHeader();
							header.changeState(LifeMessageListHeader.FlexibleState.PROGRESS_STOP);
						}
					}, 2000);
				} else {
					FlexibleListView listView = getListView();
					if (listView != null) {
						onHeaderRefresh(listView);
					}
				}
				// Returns true in both branches.
				return true;
			}
		});

		// An empty adapter hides the list; INVISIBLE keeps its layout space.
		if (adapter.getCount() == 0) {
			listView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 禁止从Header的刷新
	 */
	protected void disableHeaderConnect() {
		FlexibleListView listView = getListView();
		// Does nothing unless a header request is pending; it resets the header view before
		// clearing the flag.
		if (isHeaderConnect) {
			if (listView != null) {
				listView.hideFlexibleHeader();
				((LifeMessageListHeader) listView.getFlexibleHeader())
						.changeState(LifeMessageListHeader.FlexibleState.PROGRESS_STOP);
			}
			requestOnHeaderConnect(false);
		}
	}

	protected void requestOnHeaderConnect(boolean isRequest) {
		this.isHeaderConnect = isRequest;
	}

	public abstract void onHeaderRefresh(FlexibleListView listView);

	public boolean isHeaderConnect() {
		return isHeaderConnect;
	}

}
