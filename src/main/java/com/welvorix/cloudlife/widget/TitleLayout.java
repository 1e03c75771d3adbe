/*
 * Detects the soft keyboard showing or hiding from this layout's own height changes and reports
 * KEYBORAD_SHOW or KEYBORAD_HIDE to an optional listener. Each size change posts a check to a
 * Handler, so the listener runs after onSizeChanged has returned.
 */
package com.welvorix.cloudlife.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.welvorix.cloudlife.listener.OnKeyBordStateChangeListener;
import com.welvorix.lib.util.DpLog;

public class TitleLayout extends RelativeLayout {

	/**
	 * The no-argument Handler is bound to the looper of the thread that builds the view, so the
	 * posted checks run on that thread.
	 */
	private Handler uiHandler = new Handler();
	private OnKeyBordStateChangeListener mListener = null;
	public static final int KEYBORAD_SHOW = 1;
	public static final int KEYBORAD_HIDE = 0;
	public TitleLayout(Context context) {
		super(context);
	}

	public TitleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TitleLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onSizeChanged(int w, final int h, int oldw, final int oldh) {
		
		  // A change counts only past a twelfth of the larger height. Going from 1200 to 700 gives
		  // a threshold of 100 and a drop of 500, which reports SHOW, and a 50-pixel change
		  // reports nothing. The first sizing has oldh 0, so it reports HIDE.
		  final int threshold = Math.max(oldh, h) /12;
		  
		  uiHandler.post(new Runnable(){
			@Override
			public void run() {
				if(oldh - h > threshold){
					//小键盘弹起
					DpLog.i("小键盘弹起");
					if(mListener != null){
						mListener.onKeyBordStateChange(TitleLayout.KEYBORAD_SHOW);
					}
				}else if(h - oldh >threshold){
					DpLog.i("小键盘隐藏");
					if(mListener != null){
						mListener.onKeyBordStateChange(TitleLayout.KEYBORAD_HIDE);
					}
				}
			}});
		super.onSizeChanged(w, h, oldw, oldh);
	}
	/**
	 * The null check happens when the posted check runs, so a listener set or cleared before then
	 * is the one that is used.
	 */
	public void setOnKeyBordStateChangeListener(OnKeyBordStateChangeListener keyBordStateListener){
		this.mListener = keyBordStateListener;
	}
}
