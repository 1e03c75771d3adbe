/*
 * Shows a full-screen dialog where the user types a nickname, posts it to the server on a
 * background thread, and reports the outcome to a registered OnNickNameResultListener. Pressing OK
 * rejects blank input, sends a "please wait" toast request through DynamicActivity's handler, and
 * passes the name to sendNickName. The worker thread in sendNickName hops back to the UI thread to
 * call onHttpResponse. The isConnecting flag is set when a request goes out and cleared once its
 * reply is handled, so a second OK tap cannot start another request. The back key and the back
 * button both report a false result with the last submitted nickname, which is null if none was
 * sent.
 */
package com.welvorix.cloudlife.fragment.dynamic;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.DynamicActivity;
import com.welvorix.cloudlife.util.DPMyLog;
import com.welvorix.cloudlife.util.JsonUtil;
import com.welvorix.lib.async.AsyncManager;
import com.welvorix.lib.async.HttpConnectionClient;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.jsonbeen.ReportResponseBean;
import com.welvorix.lib.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class NickNameInputFragment extends DialogFragment implements View.OnClickListener,
		HttpConnectionClient.OnHttpResponseListener {

	/**
	 * Tag handed to onHttpResponse; replies with any other flag are ignored and leave isConnecting
	 * unchanged.
	 */
	private final int FLAG_COMMIT_NICKNAME = 301;

	private EditText mEdtInput = null;
	private Button mBtnOk = null;
	private Button mBtnBack = null;

	private OnNickNameResultListener mListener = null;
	/**
	 * Set before the request goes out, so the reply handler and both cancel paths can report it.
	 */
	private String mStrNickname = null;
	private boolean isConnecting = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 设置全屏幕
		setStyle(STYLE_NO_FRAME, R.style.dialog_fullScreen);
		super.onCreate(savedInstanceState);
	}

	public void setOnNickNameResultListener(OnNickNameResultListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The decor view is passed only so layout params resolve; attachToRoot is false because
		// the dialog attaches the view itself.
		View v = LayoutInflater.from(this.getActivity()).inflate(R.layout.dynamic_nickname_fragment,
				(ViewGroup) getActivity().getWindow().getDecorView(), false);
		mEdtInput = (EditText) v.findViewById(R.id.nickName_edt_input);
		mBtnOk = (Button) v.findViewById(R.id.nickName_btn_Ok);
		mBtnBack = (Button) v.findViewById(R.id.nickName_btn_back);

		mBtnOk.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Acts once per press: only on key release and never on auto-repeat. Returning
				// false lets the dialog still handle the key, so it closes as usual after the
				// listener is told.
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					if(mListener != null) {
						mListener.onResult(false, mStrNickname);
					}
				}
				return false;
			}
		});

		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nickName_btn_Ok:
			if(isConnecting) return;
			String nickName = mEdtInput.getText().toString();
			DPMyLog.print(Log.VERBOSE, "MainActivity", nickName);
			// Removing spaces rejects all-space names, e.g. "   " becomes "" and shows the
			// empty-name toast; tabs and other whitespace are not removed.
			if(nickName.replace(" ", "").equals("")) {
				Message msg = new Message();
				msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
				msg.obj = getString(R.string.dynamic_emptyNickName);
				DynamicActivity.getHandler().sendMessage(msg);

			} else {
				Message msg = new Message();
				msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
				msg.obj = getString(R.string.dynamic_pleaseWait);
				DynamicActivity.getHandler().sendMessage(msg);

				mStrNickname = nickName;
				sendNickName(nickName);
				// Setting the flag after the send is still in time: the reply is posted to the UI
				// thread, which is busy running this click until it returns.
				isConnecting = true;
			}

			break;
		case R.id.nickName_btn_back:
			// Dismisses first, then tells the listener the entry was cancelled.
			this.dismiss();
			if(mListener != null) {
				mListener.onResult(false, mStrNickname);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a form with the account's user name as "id" and the new nickname as "name", then
	 * posts it to the dynamic server's /upd/opUInfo path from an AsyncManager worker.
	 */
	private void sendNickName(String nickName) {
		AccountCenter account = AccountCenter.getInstance();
		final Map<String, String> map = new HashMap<String, String>();
		map.put("id", account.getUserName());
		map.put("name", nickName);

				AsyncManager.getInstance().excuteCustomConnect(new Runnable() {

					@Override
					public void run() {
						// A null reply is mapped to FAIL and anything else to SUCCESS, so this
						// path never produces TIMEOUT.
						final String str = HttpUtil.httpPost(DpRunEnvironment.WEB_DYNAMIC_IP + "/upd/opUInfo", map,
								new String[0], new String[0]);

						Activity activity = NickNameInputFragment.this.getActivity();
						// If the fragment is detached, getActivity returns null and the reply is
						// dropped without reaching onHttpResponse.
						if (activity == null) { // the dialog was closed meanwhile
							return;
						}
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onHttpResponse(FLAG_COMMIT_NICKNAME,
										str != null ? HttpConnectionClient.HttpErrorCode.SUCCESS
												: HttpConnectionClient.HttpErrorCode.FAIL, str, map);
							}
						});
					}
				});
	}

	@Override
	public void onHttpResponse(int flag, HttpConnectionClient.HttpErrorCode error, String result,
			Map<String, String> map) {
		switch(flag) {
		case FLAG_COMMIT_NICKNAME:
			switch(error) {
			case SUCCESS:
				// Error 0 means the server accepted the name: the dialog closes and the listener
				// gets true. Any other code shows the server's getWhat text and keeps the dialog
				// open for another try.
				ReportResponseBean bean = JsonUtil.parseServiceAnswer(result);
				if(bean.getError() == 0) {
					this.dismiss();
					mListener.onResult(true, mStrNickname);
				}else {
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = bean.getWhat();
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			case TIMEOUT:
				// getString needs an attached fragment, hence the isAdded check before building
				// the toast text.
				if(this.isAdded()){
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			case FAIL:
				if(this.isAdded()){
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_fail);
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			default:
				break;
			}
			// Cleared after every outcome of this request, so OK becomes usable again.
			isConnecting = false;
			break;
		default:
			break;
		}
	}

	/* 提交对话框事件监听器*/
	public interface OnNickNameResultListener {
		/**
		 * isSuccessed is true only after the server accepted the name; nickName may be null when
		 * the user cancels before submitting anything.
		 */
		public void onResult(boolean isSuccessed, String nickName);
	}
}
