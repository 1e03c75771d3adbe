package com.welvorix.cloudlife.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvorix.cloudlife.R;

/**
 * Wraps a list (its first child in XML). Pulling down with the list at its top shows a header bar
 * above it, pulling up at its bottom a footer bar below it. Released past the bar's height, the
 * bar stays open showing progress and the listener is called, until on*RefreshComplete.
 */
public class PullToRefreshLayout extends FrameLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshLayout view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshLayout view);
	}

	private static final int PULL_NONE = 0;
	private static final int PULL_HEADER = 1;
	private static final int PULL_FOOTER = 2;

	private AbsListView mListView = null;
	private View mHeader = null;
	private View mFooter = null;
	private OnHeaderRefreshListener mHeaderListener = null;
	private OnFooterRefreshListener mFooterListener = null;
	/** Bar being dragged, and bar held open while its refresh runs. */
	private int mPull = PULL_NONE;
	private int mRefreshing = PULL_NONE;
	private float mLastY = 0;
	private int mTouchSlop = 0;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
		mHeaderListener = l;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener l) {
		mFooterListener = l;
	}

	public void onHeaderRefreshComplete() {
		// A completion for a bar that is not open (e.g. after a timer request) changes nothing.
		if (mRefreshing == PULL_HEADER) {
			mRefreshing = PULL_NONE;
			scrollTo(0, 0);
			setBar(mHeader, R.string.pull_refresh_pull_down, false);
		}
	}

	public void onFooterRefreshComplete() {
		if (mRefreshing == PULL_FOOTER) {
			mRefreshing = PULL_NONE;
			scrollTo(0, 0);
			setBar(mFooter, R.string.pull_refresh_pull_up, false);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mListView = (AbsListView) getChildAt(0);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mHeader = inflater.inflate(R.layout.pull_refresh_bar, this, false);
		mFooter = inflater.inflate(R.layout.pull_refresh_bar, this, false);
		addView(mHeader);
		addView(mFooter);
		setBar(mHeader, R.string.pull_refresh_pull_down, false);
		setBar(mFooter, R.string.pull_refresh_pull_up, false);
	}

	private void setBar(View bar, int text, boolean loading) {
		((TextView) bar.findViewById(R.id.pullRefresh_tv_text)).setText(text);
		bar.findViewById(R.id.pullRefresh_pb_progress).setVisibility(loading ? VISIBLE : GONE);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The bars sit just outside the top and bottom edges; scrolling this layout reveals them.
		int h = b - t;
		mHeader.layout(0, -mHeader.getMeasuredHeight(), r - l, 0);
		mFooter.layout(0, h, r - l, h + mFooter.getMeasuredHeight());
	}

	private boolean isListAtTop() {
		View first = mListView.getChildAt(0);
		return first == null || (mListView.getFirstVisiblePosition() == 0
				&& first.getTop() >= mListView.getPaddingTop());
	}

	private boolean isListAtBottom() {
		View last = mListView.getChildAt(mListView.getChildCount() - 1);
		return last == null || (mListView.getLastVisiblePosition() == mListView.getCount() - 1
				&& last.getBottom() <= mListView.getHeight() - mListView.getPaddingBottom());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing != PULL_NONE) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			mPull = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mLastY;
			if (dy > mTouchSlop && isListAtTop()) {
				mPull = PULL_HEADER;
			} else if (dy < -mTouchSlop && isListAtBottom()) {
				mPull = PULL_FOOTER;
			}
			if (mPull != PULL_NONE) {
				mLastY = ev.getY();
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mPull == PULL_NONE) {
			return super.onTouchEvent(ev);
		}
		// Damped to half the finger's travel.
		int distance = (int) (ev.getY() - mLastY) / 2;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mPull == PULL_HEADER) {
				scrollTo(0, -Math.max(0, distance));
				setBar(mHeader, -getScrollY() >= mHeader.getHeight()
						? R.string.pull_refresh_release : R.string.pull_refresh_pull_down, false);
			} else {
				scrollTo(0, Math.max(0, -distance));
				setBar(mFooter, getScrollY() >= mFooter.getHeight()
						? R.string.pull_refresh_release : R.string.pull_refresh_pull_up, false);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int pull = mPull;
			mPull = PULL_NONE;
			if (pull == PULL_HEADER && -getScrollY() >= mHeader.getHeight()) {
				mRefreshing = PULL_HEADER;
				scrollTo(0, -mHeader.getHeight());
				setBar(mHeader, R.string.pull_refresh_loading, true);
				if (mHeaderListener != null) {
					mHeaderListener.onHeaderRefresh(this);
				}
			} else if (pull == PULL_FOOTER && getScrollY() >= mFooter.getHeight()) {
				mRefreshing = PULL_FOOTER;
				scrollTo(0, mFooter.getHeight());
				setBar(mFooter, R.string.pull_refresh_loading, true);
				if (mFooterListener != null) {
					mFooterListener.onFooterRefresh(this);
				}
			} else {
				scrollTo(0, 0);
				setBar(mHeader, R.string.pull_refresh_pull_down, false);
				setBar(mFooter, R.string.pull_refresh_pull_up, false);
			}
			break;
		default:
			break;
		}
		return true;
	}
}
