/*
 * Runs the first step of password recovery: it takes the account name, asks the message server's
 * /sms/verify path to text a captcha, and limits repeat requests with a 60-second countdown on the
 * button. mLastGetCaptchaCount is the shared gate: ALLOW_GET_CAPTCHA (0) permits a request, and
 * any other value means a request or countdown is running. Sending a request locks the name field
 * and sets the count to 60. onHttpResponse then either starts the CountDownTimer, whose ticks and
 * finish update the count and the button text, or restores the field, the gate and the button.
 * Next checks only that the name is non-empty before asking ForgetPsdActivity to move to the
 * second step.
 */
package com.welvorix.cloudlife.fragment.findpsd;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.method.DialerKeyListener;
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
import com.welvorix.cloudlife.activity.ForgetPsdActivity;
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
 * 用户账号验证Fragment, 算是忘记密码的第一步:
 * 1. 输入账号, 获取验证码
 * 2. 账号不为空时, 跳到下一页
 */
public class UserCheckFragment extends Fragment implements View.OnClickListener,
		HttpConnectionClient.OnHttpResponseListener {
	
	private EditText mEdtUserName = null;	// 用户账号输入框
	private Button mBtnGetCaptcha = null;	// 获取验证码按钮
	private Button mBtnNext = null;			// 下一步按钮
	
	private ProgressBar mProgress = null; 
	
	private Toast mToast = null;
	
	/**
	 * Value 0 is also where the timer leaves the gate when it finishes.
	 */
	private final int ALLOW_GET_CAPTCHA = 0;	// 允许获取验证码
	private final int CAPTCHA_CUTDOWN_BEGIN = 60;	//算时起始点
	/**
	 * Seconds left before another captcha request is allowed; 0 means a request may be sent.
	 */
	private int mLastGetCaptchaCount = ALLOW_GET_CAPTCHA;
	private CountDownTimer mTimer = null;	
	/**
	 * Counts taps made while the gate is closed; it is pinned at 3 once it passes that.
	 */
	private int mFailCount = 0; //失败次数
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.findpsd_usercheck_fragment, container, false);
		mEdtUserName = (EditText) v.findViewById(R.id.userCheck_edt_userName);
		mBtnGetCaptcha = (Button) v.findViewById(R.id.userCheck_btn_getCaptcha);
		mBtnNext = (Button) v.findViewById(R.id.userCheck_btn_next);
		mProgress = (ProgressBar) v.findViewById(R.id.userCheck_pb_waitForNetwork);
		mProgress.setVisibility(View.GONE);	// 默认设置为不可见
		
		mBtnGetCaptcha.setOnClickListener(this);  
		mBtnNext.setOnClickListener(this);
		
		// Counts down 60,000 ms in 1,000 ms steps. Each tick stores whole seconds left, so a tick
		// at 42,600 ms left shows "42秒".
		mTimer = new CountDownTimer(CAPTCHA_CUTDOWN_BEGIN * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				mLastGetCaptchaCount = (int) (millisUntilFinished / 1000);
				mBtnGetCaptcha.setText(String.valueOf(mLastGetCaptchaCount)+"秒");
			}
			
			@Override
			public void onFinish() {
				mBtnGetCaptcha.setText(R.string.userCheck_getCaptcha);
				// The countdown ending is the only success-path event that reopens the gate.
				mLastGetCaptchaCount = ALLOW_GET_CAPTCHA;
			}
		};
		
		return v;
	}

	@Override
	public void onDestroyView() {
		// Cancelling stops ticks from touching the button after the view is gone.
		mTimer.cancel();
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {
		// The text is read once here and used by both buttons.
		String strUserName = mEdtUserName.getText().toString();
		switch(v.getId()) {
		case R.id.userCheck_btn_getCaptcha:
			// Taps during a request or countdown go to the else branch.
			if(mLastGetCaptchaCount == ALLOW_GET_CAPTCHA) {
				if(strUserName.equals("")) {
					showToast(getResources().getString(R.string.userCheck_emptyUserName), false);
				}else {
					// The empty-name check runs before the network check, so blank input gets its
					// own toast even when offline.
					if(NetworkUtil.getNetState(getActivity()) == 0){
						showToast(getResources().getString(R.string.networkDrop), false);
						return;
					}
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("fn", strUserName);
					// 调用服务发短信获取验证码
					AsyncManager.getInstance().excuteHttpConnect(
							DpRunEnvironment.WEB_MSG_IP + "/sms/verify", 
							parameters,
							HttpConnectionClient.HttpMethod.POST,
							-1,
							this);
					
					// Removing the key listener makes the field read-only; the failure paths
					// restore it with a DialerKeyListener, which accepts phone-dialler characters.
					mEdtUserName.setKeyListener(null);
					// The gate closes at once, before any reply, so a second tap cannot send again
					// while the request is pending.
					mLastGetCaptchaCount = CAPTCHA_CUTDOWN_BEGIN;
					mBtnGetCaptcha.setText(String.valueOf(mLastGetCaptchaCount)+"秒");
					mProgress.setVisibility(View.VISIBLE);
				}
			}else {
				// The first three locked taps are silent. After that, every tap pushes the count
				// to 4, shows the wait toast and resets it to 3, so each later tap toasts again.
				mFailCount++;
				if(mFailCount > 3){//若超过3次, 则显示等待
					showToast(getResources().getString(R.string.userCheck_waitForCountDown), false);
					mFailCount = 3;
				}
			}
			break;
		case R.id.userCheck_btn_next:
			// A non-empty name is the only condition for moving on; the cast requires the host to
			// be ForgetPsdActivity.
			if(strUserName.equals("")) {
				showToast(getResources().getString(R.string.userCheck_emptyInput), false);
			}else {
				//直接跳转页面
				((ForgetPsdActivity)getActivity()).turnToSecondStep();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 显示带成功/失败图标的自定义Toast
	 */
	private void showToast(String info, boolean isSucceed){
		TextView tv;
		// Same pattern as the reset step: the layout is inflated on first use, and later calls
		// reuse the toast's text view.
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
		
		d.setBounds( 0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight() ); 
		tv.setCompoundDrawables(null, d, null, null);
		tv.setText(info);
		mToast.show();
	}

	public String getUserName() {
		// After a successful send the field stays read-only, because the timer's onFinish does not
		// restore its key listener.
		return mEdtUserName.getText().toString();
	}

	@Override
	public void onHttpResponse(int flag, HttpConnectionClient.HttpErrorCode error, String result,
			Map<String, String> map) {
		// FAIL, TIMEOUT and a failed SUCCESS all restore the field and button.
		switch(error) {
		case FAIL:
		case TIMEOUT:
			// Makes the field editable again so the user can correct the name and retry.
			mEdtUserName.setKeyListener(DialerKeyListener.getInstance());
			mLastGetCaptchaCount = ALLOW_GET_CAPTCHA;
			mBtnGetCaptcha.setText(R.string.userCheck_getCaptcha);
			showToast(getResources().getString(R.string.userCheck_getCaptcha_fail), false);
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
			
			try {
			 // Only msg and success are read; if "msg" is missing, the exception skips reading
			 // success.
			 mod.setMessage(jsonObj.getString("msg"));
			 mod.setSuccess(jsonObj.getBoolean("success"));
			 } catch (JSONException e) {
			 e.printStackTrace();
			 }
			 
			 if(mod.isSuccess()){
				showToast(getResources().getString(R.string.userCheck_captchaOK), true);
				// The countdown starts only after the server confirms; the gate stays at 60 until
				// the first tick updates it.
				mTimer.start();
			 }else{
				//验证码发送失败
				showToast(mod.getMessage(), false);
				//允许重新获取验证码
				mEdtUserName.setKeyListener(DialerKeyListener.getInstance());
				mLastGetCaptchaCount = ALLOW_GET_CAPTCHA;
				mBtnGetCaptcha.setText(R.string.userCheck_getCaptcha);
			 }
			break;
		default:
			break;
		}
		// INVISIBLE keeps the bar's layout space, unlike the GONE it is given at creation.
		mProgress.setVisibility(View.INVISIBLE);
	}
	
	public void translateOut() {
	}

	public void translateIn() {
	}
}
