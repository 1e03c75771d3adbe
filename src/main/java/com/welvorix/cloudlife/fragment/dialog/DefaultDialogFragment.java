/*
 * Builds a dialog whose text and buttons come from the argument bundle and whose button clicks are
 * handed to a DefaultDialogPresenter. onCreateDialog finds the views, fills them through setText,
 * attaches the click listener and then lets the presenter act on the finished dialog.
 * setDialogPresenter must be called before the dialog is created; the presenter is dropped in
 * onDestroyView.
 */
package com.welvorix.cloudlife.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.presenter.defaultdialog.DefaultDialogPresenter;
import com.welvorix.cloudlife.util.StateDrawableUtil;

public class DefaultDialogFragment extends DialogFragment implements View.OnClickListener{

	public static final String DIALOG_MESSAGE_CONTENT = "dialog_content";//Dialog内容
	public static final String DIALOG_MESSAGE_LBTNTEXT = "dialog_leftbutton_text";//左侧按钮文字
	public static final String DIALOG_MESSAGE_RBTNTEXT = "dialog_rightbutton_text";//右侧按钮文字
	public static final String DIALOG_MESSAGE_SBTNTEXT = "dialog_singlebutton_text";//单独键文字
	
	private TextView mTvContent = null;
	private LinearLayout mLayoutDoubleBtn = null;
	private Button mBtnLeft = null;
	private Button mBtnRight = null;
	private Button mBtnSingle = null;
	
	private DefaultDialogPresenter mPresenter = null;//设置的逻辑
	
	public DefaultDialogFragment(){
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The steps below run in order: views must be found before setText writes to them, and the
		// presenter runs last so it sees the filled views.
		Dialog dialog = new Dialog(getActivity(),R.style.dialog_backgroundDim);//设置对话框的样式
		
		View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_default_dialog, null);
		
		//初始化资源id
		init_id(rootView);
		//处理传入的参数信息
		setText(getArguments());
		//添加监听器
		init_listener();
		//presenter 执行初始化操作；
		init_presenter(dialog);
		
		dialog.setContentView(rootView);
		
		return dialog;
	}
	
	private void init_id(View rootView){
		mTvContent = (TextView) rootView.findViewById(R.id.defaultdialog_tv_content);
		mLayoutDoubleBtn = (LinearLayout) rootView.findViewById(R.id.defaultdialog_layout_container);
		mBtnLeft = (Button) rootView.findViewById(R.id.defaultdialog_btn_left);
		mBtnRight = (Button) rootView.findViewById(R.id.defaultdialog_btn_right);
		mBtnSingle = (Button) rootView.findViewById(R.id.defaultdialog_btn_single);
		//按钮的图片资源
		StateDrawableUtil.setPressedBackground(mBtnLeft, R.drawable.png_dialog_default_left_normal, R.drawable.png_dialog_default_left_selected);
		StateDrawableUtil.setPressedBackground(mBtnRight, R.drawable.png_dialog_default_right_normal, R.drawable.png_dialog_default_right_selected);
		StateDrawableUtil.setPressedBackground(mBtnSingle, R.drawable.png_dialog_default_single_normal, R.drawable.png_dialog_default_single_selected);
	}
	
	/**
	 * A null bundle leaves the layout's own text and visibility. A non-null bundle with
	 * single-button text shows only that button; without it, the single button is hidden and the
	 * left/right pair is shown, even if neither pair text was given.
	 */
	public void setText(Bundle bundle){
		if(bundle != null){
			String str = bundle.getString(DIALOG_MESSAGE_CONTENT);
			if(str != null){
				mTvContent.setText(str);
			}
			String lStr = bundle.getString(DIALOG_MESSAGE_LBTNTEXT);
			String rStr = bundle.getString(DIALOG_MESSAGE_RBTNTEXT);
			String sStr = bundle.getString(DIALOG_MESSAGE_SBTNTEXT);
			if(lStr != null){
				mBtnLeft.setText(lStr);
			}
			if(rStr != null){
				mBtnRight.setText(rStr);
			}
			if(sStr != null){
				mBtnSingle.setText(sStr);
				//单独键，只显示单独键的信息
				mBtnSingle.setVisibility(View.VISIBLE);
				//隐藏左右键
				mLayoutDoubleBtn.setVisibility(View.GONE);
			}else{
				mBtnSingle.setVisibility(View.GONE);
				mLayoutDoubleBtn.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void init_listener(){
		mBtnLeft.setOnClickListener(this);
		mBtnRight.setOnClickListener(this);
		mBtnSingle.setOnClickListener(this);
	}
	
	/**
	 * Runs only if setDialogPresenter was called before the dialog was built; otherwise the dialog
	 * shows with no presenter setup.
	 */
	private void init_presenter(Dialog dialog){
		if(mPresenter != null){
			mPresenter.onCreateDialog(this,dialog);
		}
	}

	public void setDialogPresenter(DefaultDialogPresenter presenter){
		mPresenter = presenter;
	}
	
	/**
	 * Each button id maps to one presenter callback; with no presenter, clicks do nothing and the
	 * dialog stays open.
	 */
	@Override
	public void onClick(View v) {
		if(mPresenter != null){//presenter必须存在，否则不执行操作
			switch(v.getId()){
				case R.id.defaultdialog_btn_left:{
					mPresenter.onLeftButtonClick(this);
				}
				break;
				
				case R.id.defaultdialog_btn_right:{
					mPresenter.onRightButtonClick(this);
				}
				break;
				
				case R.id.defaultdialog_btn_single:{
					mPresenter.onSingleButtonClick(this);
				}
				break;
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// Cleared so a dialog rebuilt after this point has no presenter until setDialogPresenter
		// is called again.
		mPresenter = null;
		super.onDestroyView();
	}

}
