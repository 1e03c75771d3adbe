package com.welvorix.cloudlife.widget.flexiblelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the stretchable list headers. The container is as tall as getContainerHeight() (a
 * height <= 0, e.g. the WRAP_CONTENT it starts with, draws collapsed). The content keeps its own
 * height and sits on the container's bottom edge, so a pull reveals it from the bottom up and
 * the rest is clipped.
 */
public abstract class FlexibleContainerLayout extends ViewGroup {

	public FlexibleContainerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Current height of the container, <= 0 when collapsed. */
	public abstract int getContainerHeight();

	/** Height of the content, the release-to-refresh threshold. */
	public abstract int getContentHeight();

	/** Collapses the container at once. */
	public abstract void reset();

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i), childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, Math.max(0, getContainerHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, height - child.getMeasuredHeight(), r - l, height);
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
