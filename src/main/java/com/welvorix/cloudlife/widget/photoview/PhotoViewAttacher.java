package com.welvorix.cloudlife.widget.photoview;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Reports taps on an ImageView to an OnViewTapListener, with the tap position in view
 * coordinates.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnClickListener {

	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	private OnViewTapListener mViewTapListener = null;
	private float mLastX = 0;
	private float mLastY = 0;

	public PhotoViewAttacher(ImageView imageView) {
		imageView.setOnTouchListener(this);
		imageView.setOnClickListener(this);
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		mViewTapListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only remembers where the finger went down; the click itself comes from onClick.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastX = event.getX();
			mLastY = event.getY();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (mViewTapListener != null) {
			mViewTapListener.onViewTap(v, mLastX, mLastY);
		}
	}
}
