/*
 * Base presenter that registers itself as a list's item-click and scroll listener and, when
 * scrolling stops near the bottom, asks the subclass for more items through onFooterRefresh. Two
 * flags set by subclasses gate this load: isFooterConnect marks a pending request and isFooterEnd
 * marks that no more data exists.
 */
package com.welvorix.cloudlife.presenter.listview;

import android.widget.AbsListView;
import android.widget.AdapterView;

import com.welvorix.cloudlife.activity.BaseActivity;
import com.welvorix.lib.presenter.BasePresenter;

import java.lang.ref.WeakReference;

/**
 * 用于自行处理 onScrollStateChanged 的 listView Presenter
 * 
 */
public abstract class BaseListViewPresenter<T extends AbsListView> extends
		BasePresenter implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private boolean isFooterConnect = false;
	private boolean isFooterEnd = false;

	/**
	 * getListView returns null once the view has been collected, so callers check for null.
	 */
	private WeakReference<T> mRefListView = null;

	/**
	 * Must be called before getListView can return a view.
	 */
	protected void init_listView(BaseActivity activity, T listView) {
		setActivity(activity);
		mRefListView = new WeakReference<T>(listView);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
	}

	protected void requestOnFooterConnect(boolean isRequest) {
		this.isFooterConnect = isRequest;
	}

	protected void requestOnFooterEnd(boolean isEnd) {
		this.isFooterEnd = isEnd;
	}

	public boolean isFooterConnect() {
		return isFooterConnect;
	}

	public boolean isFooterEnd() {
		return isFooterEnd;
	}

	protected T getListView() {
		return getReference(mRefListView);
	}

	public void finish() {
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Checked only when scrolling stops, since onScroll does nothing.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Nothing loads while the first item is visible, so a list short enough to show its
			// top never loads more this way.
			if (view.getFirstVisiblePosition() != 0) {
				// 是否滑行到列表末尾附近
				if (view.getLastVisiblePosition() > view.getCount() - 3) {
					// "Near the end" means the last visible index is above count minus 3; with 20
					// items, index 18 or 19 qualifies. Subclasses must set isFooterConnect on
					// request so repeated stops do not load twice.
					if (!isFooterConnect && !isFooterEnd) {
						T listView = getListView();
						if (listView != null) {
							onFooterRefresh(listView);
						}
					}
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	public abstract void onFooterRefresh(T listView);

}
