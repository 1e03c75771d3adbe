/*
 * Binds the shared title bar of a BaseActivity (a left button, title text and a right button
 * inside a TitleLayout) and handles its clicks and keyboard changes. The activity and views are
 * held only through weak references; each handler fetches them with getReference and skips its
 * work when they are gone. Button modes decide behaviour: NONE hides a button and its clicks are
 * ignored, EXIST on the left button finishes the activity, and right-button clicks go to
 * onRightButtonClick, which is empty here for subclasses to override. The title bar also hides
 * while the soft keyboard is shown.
 */
package com.welvorix.cloudlife.presenter;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.BaseActivity;
import com.welvorix.cloudlife.listener.OnKeyBordStateChangeListener;
import com.welvorix.cloudlife.widget.TitleLayout;
import com.welvorix.lib.presenter.BasePresenter;

import java.lang.ref.WeakReference;

public class TitlePresenter extends BasePresenter implements View.OnClickListener, OnKeyBordStateChangeListener {

	/**
	 * Only these two values are used, and setBtnMode treats any value other than NONE like EXIST.
	 */
	public static final int BUTTON_MODE_NONE = 1;
	public static final int BUTTON_MODE_EXIST = 2;

	// AC
	protected WeakReference<BaseActivity> mRefActivity = null;
	// VIEW
	protected WeakReference<TitleLayout> mRefRootView = null;
	protected WeakReference<Button> mRefLeftBtn = null;
	protected WeakReference<Button> mRefRigjtBtn = null;
	protected WeakReference<TextView> mRefTitle = null;

	private int mLeftBtnMode = BUTTON_MODE_EXIST;
	private int mRightBtnMode = BUTTON_MODE_NONE;

	/**
	 * Binds the title views of the activity with the given button modes.
	 * 
	 * @param activity
	 * @param leftBtnMode
	 * @param rightbtnMode
	 */
	public TitlePresenter(BaseActivity activity, int leftBtnMode, int rightbtnMode) {
		// The activity's content must already contain defaulttitle_layout. Otherwise findViewById
		// returns null and the next line throws a NullPointerException.
		TitleLayout rootView = (TitleLayout) activity
				.findViewById(R.id.defaulttitle_layout);
		Button leftBtn = (Button) rootView.findViewById(R.id.defaulttitle_btn_leftbtn);
		TextView title = (TextView) rootView.findViewById(R.id.defaulttitle_tv_title);
		Button rightBtn = (Button) rootView.findViewById(R.id.defaulttitle_btn_rightbtn);
		// reference
		/**
		 * title 的初始化依赖于context：AC
		 */
		mRefActivity = new WeakReference<BaseActivity>(
				activity);
		mRefRootView = new WeakReference<TitleLayout>(
				rootView);
		mRefLeftBtn = new WeakReference<Button>(leftBtn);
		mRefTitle = new WeakReference<TextView>(title);
		mRefRigjtBtn = new WeakReference<Button>(rightBtn);

		// button mode
		mLeftBtnMode = leftBtnMode;
		mRightBtnMode = rightbtnMode;
		setBtnMode(leftBtn, leftBtnMode);
		setBtnMode(rightBtn, rightbtnMode);
		// button listener
		leftBtn.setOnClickListener(this);
		// Listeners are attached here even to a NONE button, so onClick checks mRightBtnMode again
		// before acting on the right button.
		rightBtn.setOnClickListener(this);
		rootView.setOnKeyBordStateChangeListener(this);
	}
	
	/**
	 * default left button mode:BUTTON_MODE_EXIST
	 * <br>default right button mode:BUTTON_MODE_NONE
	 * @param activity
	 */
	public TitlePresenter(BaseActivity activity) {
		this(activity, BUTTON_MODE_EXIST, BUTTON_MODE_NONE);
	}

	/**
	 * NONE makes the button invisible and removes its listener. Any other mode only sets the
	 * listener and leaves visibility unchanged. A null button is ignored.
	 */
	private void setBtnMode(Button btn, int mode) {
		if (btn != null) {
			switch (mode) {
			case BUTTON_MODE_NONE:
				btn.setVisibility(View.INVISIBLE);
				btn.setOnClickListener(null);
				break;
			default:
				btn.setOnClickListener(this);
			}
		}
	}
	/**
	 * @param mode
	 */
	public void setLeftBtnMode(int mode){
		// Only stores the mode used by later clicks; the visibility and listeners set in the
		// constructor stay as they were.
		mLeftBtnMode = mode;
	}
	
	/**
	 * @param mode
	 */
	public void setRightBtnMode(int mode){
		mRightBtnMode = mode;
	}
	
	/**
	 * @return
	 */
	public int getRightBtnMode(){
		return mRightBtnMode;
	}

	public void onInitTitle(int lBtnDrawableId, String leftBtnStr,
			String titleStr, int rBtnDrawableId) {
		// left button
		TextView leftTv = getReference(mRefLeftBtn);
		if (leftTv != null) {
			// -1 means no icon. The left text is set only when an icon is given, so leftBtnStr is
			// ignored with -1.
			if (lBtnDrawableId != -1) {
				Resources res = leftTv.getResources();
				Drawable d = res.getDrawable(lBtnDrawableId);
				// setCompoundDrawables draws with the drawable's own bounds, so the bounds are set
				// to its intrinsic size first.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				leftTv.setCompoundDrawables(d, null, null, null);
				leftTv.setText(leftBtnStr);
			}
		}

		// title
		TextView titleTv = getReference(mRefTitle);
		if (titleTv != null) {
			titleTv.setText(titleStr);
		}

		// right button
		TextView rightTv = getReference(mRefRigjtBtn);
		if (rightTv != null) {
			if (rBtnDrawableId != -1) {
				Resources res = rightTv.getResources();
				Drawable d = res.getDrawable(rBtnDrawableId);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				rightTv.setCompoundDrawables(null, null, d, null);
			}
		}
	}

	public void setTitle(String str) {
		TextView tv = getReference(mRefTitle);
		if (tv != null) {
			tv.setText(str);
		}
	}

	@Override
	public void onClick(View v) {
		BaseActivity activity = getReference(mRefActivity);
		// Dispatches by view id because both buttons share this listener. Nothing happens once the
		// activity has been garbage collected.
		switch (v.getId()) {
		case R.id.defaulttitle_btn_leftbtn:
			Button btn = getReference(mRefLeftBtn);
			if (btn != null && activity != null) {
				onLeftButtonClick(activity, btn, mLeftBtnMode);
			}
			break;

		case R.id.defaulttitle_btn_rightbtn:
			Button btn2 = getReference(mRefRigjtBtn);
			if (btn2 != null && activity != null && mRightBtnMode!=BUTTON_MODE_NONE) {
				onRightButtonClick(activity, btn2, mRightBtnMode);
			}
			break;
		}
	}

	protected void onLeftButtonClick(BaseActivity activity, Button btn,
			int mode) {
		// Decides by the mLeftBtnMode field: EXIST finishes the activity and NONE does nothing.
		switch (mLeftBtnMode) {
		case BUTTON_MODE_EXIST:
			activity.finish();
			break;
		case BUTTON_MODE_NONE:

			// do nothing
			break;
		}
	}

	/**
	 * Empty hook for subclasses, called only when the right button's mode is not NONE.
	 */
	protected void onRightButtonClick(BaseActivity activity, Button btn,
			int mode) {

	}

	@Override
	public void onKeyBordStateChange(int state) {
		// KEYBORAD_HIDE shows the title bar, KEYBORAD_SHOW hides it while keeping its space; other
		// values are ignored.
		TitleLayout rootView = getReference(mRefRootView);
		if (rootView != null) {
			switch (state) {
			case TitleLayout.KEYBORAD_HIDE:
				rootView.setVisibility(View.VISIBLE);
				break;
			case TitleLayout.KEYBORAD_SHOW:
				rootView.setVisibility(View.INVISIBLE);
				break;
			}
		}
	}
}
