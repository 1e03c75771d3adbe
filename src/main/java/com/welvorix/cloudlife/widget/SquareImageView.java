package com.welvorix.cloudlife.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for grid cells. While square (the default) its height follows its width.
 */
public class SquareImageView extends ImageView {
	private boolean isSquare = true;

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsSquare(boolean isSquare) {
		if (this.isSquare != isSquare) {
			this.isSquare = isSquare;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (isSquare) {
			setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
		}
	}
}
