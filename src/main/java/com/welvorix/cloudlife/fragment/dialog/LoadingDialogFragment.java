/*
 * Shows a loading dialog whose text can be changed, or which can be dismissed, by sending messages
 * to a static LoadingHandler. onCreateDialog sets the first text from the arguments and installs
 * the handler. getHandler returns null before that, after onDestroyView and after a dismiss
 * message, so callers must check for null.
 */
package com.welvorix.cloudlife.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welvorix.cloudlife.R;

import java.lang.ref.WeakReference;

public class LoadingDialogFragment extends DialogFragment{

	public static final String DIALOG_LOADING_TEXT = "dialog_loading_text";
	
	public static final int FLAG_DIALOG_LOADING_TEXT = 0x0111;
	public static final int FLAG_DIALOG_LOADING_DISMISS = 0x0112;
	
	/**
	 * Static, so only the most recently created dialog can be reached; each onCreateDialog
	 * replaces it.
	 */
	private static LoadingHandler mHandler = null;
	
	private TextView mTvText = null;
	
	
	public LoadingDialogFragment(){
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(),R.style.dialog_backgroundDim);//设置对话框的样式
		
		View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dialog_loading, null);
		mTvText = (TextView) rootView.findViewById(R.id.dialog_tv_text);
		mHandler = new LoadingHandler(this);
		
		Bundle bundle = getArguments();
		if(bundle != null){
			String text = bundle.getString(DIALOG_LOADING_TEXT);
			mTvText.setText(text != null ? text : "");//防止为null出现异常
		}
		
		dialog.setContentView(rootView);
		
		return dialog;
	}
	
	@Override
	public void onDestroyView() {
		mHandler = null;
		super.onDestroyView();
	}
	
	public static LoadingHandler getHandler(){
		return mHandler;
	}
	
	public static class LoadingHandler extends Handler{
		
		/**
		 * Weak so the static handler does not keep a destroyed fragment alive; messages are
		 * ignored once it is collected.
		 */
		private WeakReference<LoadingDialogFragment> mRefFragment = null;
		
		public LoadingHandler(LoadingDialogFragment f){
			super();
			mRefFragment = new WeakReference<LoadingDialogFragment>(f);
		}
		
		@Override
		public void handleMessage(Message msg) {
			LoadingDialogFragment fragment = mRefFragment.get();
			switch(msg.what){
				case FLAG_DIALOG_LOADING_TEXT:{
					if(fragment != null){
						// msg.obj must be a String, or the cast throws.
						fragment.mTvText.setText((String) msg.obj);
					}
				}
				break;
				
				case FLAG_DIALOG_LOADING_DISMISS:{
					if(fragment != null){
						// the host may have saved its state already (the app went to the background)
						fragment.dismissAllowingStateLoss();
						mHandler = null ;
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
		
	}

}
