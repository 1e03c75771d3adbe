/*
 * Runs the second step of password recovery: it collects the SMS captcha, a new password and its
 * confirmation, and posts them to the message server's /sms/reset path. The host supplies the
 * account name through setUserName before Next is pressed. The request sends that name as "fn",
 * the password field as "id" and the captcha as "body". onClick checks connectivity and
 * isLegalInput, then shows the progress bar and sets isOnConnect. onHttpResponse parses the JSON
 * reply, shows an iconed toast and, on success, finishes the host activity. canTurnBack lets the
 * host refuse back navigation while a request is pending.
 */
package com.welvorix.cloudlife.fragment.findpsd;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.mod.ForgetPsdMod;
import com.welvorix.lib.async.AsyncManager;
import com.welvorix.lib.async.HttpConnectionClient;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 确认密码Fragment, 忘记密码总共两个步骤:
 * 1. 输入账户, 获取验证码
 * 2. 输入验证码和新密码(密码确认)
 */
public class ConfirmPsdFragment extends Fragment implements View.OnClickListener,
		HttpConnectionClient.OnHttpResponseListener {

	private EditText mEdtCaptcha = null;	// 验证码输入框
	private EditText mEdtPassword = null;	// 密码输入框
	private EditText mEdtConfirm = null;	// 密码确认框
	private Button mNext = null;	// 下一步按钮
	private ProgressBar mPbProgress = null;
	/**
	 * Built once on first use and then reused, so the custom layout is inflated only once.
	 */
	private Toast mToast = null;
	/**
	 * True from sending the reset request until onHttpResponse runs; it blocks duplicate sends and
	 * makes canTurnBack return false.
	 */
	private boolean isOnConnect = false;
	
	/**
	 * Filled only by setUserName; nothing in this fragment reads it from an input field.
	 */
	private String userName;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.findpsd_confirmpsd_fragment, container,false);
		mEdtCaptcha = (EditText) v.findViewById(R.id.confirmPsd_edt_captcha);
		mEdtPassword = (EditText) v.findViewById(R.id.confirmPsd_edt_password);
		mEdtConfirm = (EditText) v.findViewById(R.id.confirmPsd_edt_comfirm);
		mNext = (Button) v.findViewById(R.id.confirmPsd_btn_next);
		
		mPbProgress = (ProgressBar) v.findViewById(R.id.confirmPsd_pb_waitForNetwork);
		// Stays hidden until a request is in flight.
		mPbProgress.setVisibility(View.GONE);
		
		mNext.setOnClickListener(this);
		return v;
	}
	
	/**
	 * 显示带成功/失败图标的自定义Toast
	 */
	private void showToast(String info, boolean isSucceed){
		TextView tv;
		// The first call inflates the layout and configures the toast; later calls find the text
		// view inside the existing toast's view.
		if(mToast == null){
			final LayoutInflater inflater = getActivity().getLayoutInflater();
			View layout = inflater.inflate(R.layout.toast_info, (ViewGroup)getView(), false);
			tv = (TextView)layout.findViewById(R.id.toast_tv_descript);
			mToast = new Toast(getActivity().getApplicationContext());
			
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.setView(layout);	
		}
		else tv = (TextView)mToast.getView().findViewById(R.id.toast_tv_descript);
	
		Drawable d;
		if(isSucceed)
			d = getResources().getDrawable(R.drawable.png_toast_sign_success);
		else
			d = getResources().getDrawable(R.drawable.png_toast_sign_fail);
		
		// setCompoundDrawables draws nothing without explicit bounds, so the intrinsic size is
		// used; the icon sits above the text.
		d.setBounds( 0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight() ); 
		tv.setCompoundDrawables(null, d, null, null);
		tv.setText(info);
		mToast.show();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.confirmPsd_btn_next:
			String strPsd = mEdtPassword.getText().toString();
			String strConfim = mEdtConfirm.getText().toString();
			String strCaptcha = mEdtCaptcha.getText().toString();
			
			// A network state of 0 is treated as offline. The method returns before validation, so
			// no input error is shown in that case.
			if(NetworkUtil.getNetState(getActivity()) == 0){
				showToast(getResources().getString(R.string.networkDrop), false);
				return;
			}
			
			// isLegalInput runs first, so its toasts can still appear while a request is pending.
			if(isLegalInput(strPsd, strConfim, strCaptcha) && !isOnConnect) {
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("fn", userName);
				parameters.put("id", mEdtPassword.getText().toString());
				parameters.put("body", strCaptcha);
				// The reply arrives through this fragment's onHttpResponse, which branches only on
				// the error kind.
				AsyncManager.getInstance().excuteHttpConnect(
					DpRunEnvironment.WEB_MSG_IP + "/sms/reset",
					parameters,
					HttpConnectionClient.HttpMethod.POST,
					-1,
					this);
				mPbProgress.setVisibility(View.VISIBLE);
				isOnConnect = true;
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 是否条件合法, 必须同时满足以下条件:
	 * 1. 两次输入密码一致
	 * 2. 密码长度在6~12位
	 * @param strPsd
	 * @param strConfrim
	 * @param strCaptcha
	 * @return
	 */
	private boolean isLegalInput(String strPsd, String strConfrim, String strCaptcha) {
		// Checks run in order: captcha non-empty, both passwords non-empty, passwords equal,
		// length 6–12 inclusive. Each failed check shows its own toast and ends in false. For
		// example, "abc"/"abc" fails on length, and "abcdef"/"abcdeg" gets the mismatch toast.
		if(strCaptcha.equals("")) {
			showToast(getResources().getString(R.string.confirmPsd_emptyCaptcha), false);
		}else if(!strPsd.equals("") && !strConfrim.equals("")){
			if(strPsd.equals(strConfrim)){
				int psdLength = strPsd.length();
				if(psdLength < 6 || psdLength > 12) {
					showToast(getResources().getString(R.string.confirmPsd_unlegal), false);
				}else {
					return true;
				}
			}else {
				showToast(getResources().getString(R.string.confirmPsd_wrongPassword), false);
			}
		}else {
			showToast(getResources().getString(R.string.confirmPsd_emptyPassword), false);
		}
		return false;
	}

	public void setUserName(String userName){
		this.userName = userName;
	}
	

	/**
	 * Needs the view to exist, because the fields are assigned in onCreateView.
	 */
	public void clearUserInfo(){
		mEdtCaptcha.setText("");
		mEdtPassword.setText("");
		mEdtConfirm.setText("");
	}

	@Override
	public void onHttpResponse(int flag, HttpConnectionClient.HttpErrorCode error, String result,
			Map<String, String> map) {
		// FAIL falls to default: no toast is shown, but the progress bar is still hidden and the
		// flag cleared.
		switch(error) {
		case TIMEOUT:
			showToast(getResources().getString(R.string.confirmPsd_failNetwork), false);
			break;
		case SUCCESS:
			ForgetPsdMod mod = new ForgetPsdMod();
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace(System.err);
				jsonObj = new JSONObject(); // an unreadable reply reads as a failure below
			}
			
			// The three reads share one try block, so a missing key stops the keys after it from
			// being read.
			try {
			 mod.setError(jsonObj.getInt("error"));
			 mod.setMessage(jsonObj.getString("msg"));
			 mod.setSuccess(jsonObj.getBoolean("success"));
			 } catch (JSONException e) {
			 e.printStackTrace();
			 }
			 
			 if(mod.isSuccess()){
				 showToast(getResources().getString(R.string.confirmPsd_success), true);
				// The toast uses the application context, so it can outlive the finished activity.
				getActivity().finish();
			 }else if(mod.getError() == 3){
					showToast(getResources().getString(R.string.userCheck_captchaError), false);
			 }else{
				showToast(mod.getMessage(), false);
			 }
			break;
		default:
			break;
		}
		// Runs for every error kind, re-enabling Next and back navigation.
		mPbProgress.setVisibility(View.GONE);
		isOnConnect = false;
	}

	/**
	 * True only when no reset request is pending.
	 */
	public boolean canTurnBack(){
		if(isOnConnect == false) return true;
		return false;
	}

	public void translateOut() {
	}

	public void translateIn() {
	}

}
