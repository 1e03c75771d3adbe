/*
 * Shows the incoming-call snapshot. The ImageView is sized to the minimum dimensions of its layout
 * background, and then a bitmap supplied through setBitmap before the view was created replaces
 * that background. The width and height getters read the live view, so they need onCreateView to
 * have run.
 */
package com.welvorix.cloudlife.fragment.callin;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.util.DPMyLog;

public class PhotoViewFragment extends Fragment {
	private ImageView mIvPhoto = null;
	private Bitmap mCallinBmp = null;

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.callin_photo_fragment, container, false);
		mIvPhoto = (ImageView) rootView.findViewById(R.id.photo_iv_capture);
		// 按背景图的最小尺寸设置控件大小
		Drawable tmpDrawable = mIvPhoto.getBackground();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvPhoto.getLayoutParams();
		// The layout must give the view a background and place it in a RelativeLayout. The size is
		// fixed here, before any bitmap is applied, so the frame stays at the background's minimum
		// size.
		params.width = tmpDrawable.getMinimumWidth();
		params.height = tmpDrawable.getMinimumHeight();
		mIvPhoto.setLayoutParams(params);
		DPMyLog.print(1, "CallinActivity", "mCallinBmp---");
		if (null != mCallinBmp) {
			DPMyLog.print(1, "CallinActivity", "mCallinBmp not null---");
			// Below API 16, setBackground is not available, so the older setBackgroundDrawable is
			// used.
			if (isEarlyVersion(Build.VERSION_CODES.JELLY_BEAN)) {
				mIvPhoto.setBackgroundDrawable(new BitmapDrawable(getResources(), mCallinBmp));
			} else {
				mIvPhoto.setBackground(new BitmapDrawable(getResources(), mCallinBmp));
			}
		}
		return rootView;
	}

	public void setBitmap(Bitmap b) {
		mCallinBmp = b;
	}

	/**
	 * Returns 0 until the view has been laid out.
	 */
	public int getPhotoWidth() {
		return mIvPhoto.getWidth();
	}

	public int getPhotoHeight() {
		return mIvPhoto.getHeight();
	}

	private boolean isEarlyVersion(int version) {
		return Build.VERSION.SDK_INT < version;
	}
}
