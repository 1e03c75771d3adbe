/*
 * Provides a list header whose height follows scroll deltas from FlexibleListView. onScroll adds
 * each delta to the kept layout params height, clamps it at zero, lays the view out at once and
 * returns flag bits. The full height comes from the inflated dynamic_list_header content, and
 * reset collapses the header to zero. onScrollStateChanged passes only SCROLL_STATE_SUSSESS on to
 * changeState.
 */
package com.welvorix.cloudlife.widget.flexiblelistview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.welvorix.cloudlife.R;

public class DynamicListHeader extends FlexibleContainerLayout implements FlexibleListView.Flexible {
	private RelativeLayout mContentLayout = null;
	private int layoutHeight = 0;
	
	private AbsListView.LayoutParams params = null;
	
	private String TAG = "RefreshableLayout";
	
	public enum FlexibleState {
		PROGRESS_START,
		PROGRESS_STOP
	}

	public DynamicListHeader(Context context) {
		this(context, null);
	}

	public DynamicListHeader(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DynamicListHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Inflating with attachToRoot false keeps the XML layout params, and their height becomes
		// the full-content height. A wrap_content or match_parent value would be a negative
		// constant here.
		mContentLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.dynamic_list_header, this, false);
		ViewGroup.LayoutParams contentParams = mContentLayout.getLayoutParams();
		layoutHeight = contentParams.height;

		addView(mContentLayout, new FlexibleContainerLayout.LayoutParams(contentParams));

		// A view under construction has no layout params yet, so this normally creates
		// MATCH_PARENT by WRAP_CONTENT params. onScroll and reset later change this same object,
		// which means getContainerHeight returns -2 until one of them runs.
		params = (AbsListView.LayoutParams) getLayoutParams();
		if(params == null){
			params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		}
		setLayoutParams(params);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Returns true for every scroll state, whether or not it acted on it.
	 */
	public boolean onScrollStateChanged(int scrollState) {
		switch(scrollState){
		case FlexibleListView.SCROLL_STATE_SUSSESS:
			changeState(FlexibleState.PROGRESS_START);
			break;
		default:
			break;
		}
		return true;
	}

	public void changeState(FlexibleState state) {
	}

	// result bits: ONCHANGE normally, MINSIZE when clamped at zero height, MAXSIZE once the
	// content is fully shown
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public int onScroll(int deltaDistance) {
		int value = FLEXIBLE_SIZE_ONCHANGE;
		// A positive delta grows the header and a negative one shrinks it. With layoutHeight 100,
		// height 80 plus delta 30 gives 110 and returns ONCHANGE | MAXSIZE; height 30 plus delta
		// -50 clamps to 0 and returns MINSIZE.
		int containerHeight = params.height + deltaDistance;
		
		if (containerHeight < 0){
			containerHeight = 0;
			value = FLEXIBLE_SIZE_MINSIZE;
			params.height = containerHeight;
		} else {
			params.height = containerHeight;
		}
		
		requestLayout();
		
		// Lays the view out immediately at the new height, with its top at 0, so it resizes in
		// this frame instead of waiting for the requested layout pass.
		this.layout(getLeft(), 0, getRight(), containerHeight);
		
		// The test runs after clamping, so if layoutHeight is 0 a clamped result returns MINSIZE |
		// MAXSIZE.
		if(containerHeight >= layoutHeight){
			value |= FLEXIBLE_SIZE_MAXSIZE;
		}
		return value;
	}

	public int getContainerHeight() {
		return params.height;
	}

	public int getContentHeight() {
		return layoutHeight;
	}

	/**
	 * Collapses the header to zero height the same way onScroll does, through the shared params
	 * followed by an immediate layout.
	 */
	public void reset() {
		params.height = 0;
		requestLayout();
		this.layout(getLeft(), 0, getRight(), 0);
	}
}
