/*
 * Downloads the update package named in DpRunEnvironment.updateResponseBean, unpacks it and hands
 * the result to the system installer. onCreate starts the download into the cache folder as a 7z
 * file. DownLoadHandler receives the download messages on the main thread and, after success,
 * schedules decodeFile one second later. decodeFile runs the LZMA decoder on a worker thread to
 * write an apk, then, back on the main thread, installs it only if its package name and signatures
 * match the running app. A double back press stops the download and returns to LaunchActivity, and
 * any other destruction of the screen, except a configuration change, exits the app.
 */
package com.welvorix.cloudlife.activity;

import SevenZip.LzmaAlone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.util.HttpDownLoad;
import com.welvorix.lib.action.AppAction;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.jsonbeen.UpdateResponseBean;
import com.welvorix.lib.util.DpLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Arrays;

public class UpdateActivity extends Activity {
	
	private static final String TAG = "DownLoadActivity"; 
	public static final String URL = "url";
	
	private static String SUFFIX;
	
	static {
		// Runs once when the class loads, so the suffix follows the login IP as it was at that
		// moment. It is appended to the download URL as extra query parameters.
		String sIP = DpRunEnvironment.mStrLoginIP;
		if (sIP.contains("203.0.113.10")) {
			SUFFIX = "&un=updateuser1&up=UPDATE_PASSWORD_PLACEHOLDER_1";
		} else {
			SUFFIX = "&un=updateuser2&up=UPDATE_PASSWORD_PLACEHOLDER_2";
		}
	}
	
	private TextView mTvText = null;
	private ImageView mIvProgress = null;
	private DownLoadHandler mHandler = null;
	private String m7ZPath = null;
	private String mFilePath = null;
	private String mFileUrl = null;
	private HttpDownLoad.HttpTaskController mController = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		mHandler = new DownLoadHandler(this);
		AccountCenter.getInstance();
		UpdateResponseBean bean = DpRunEnvironment.updateResponseBean;
		// With no pending update response, no download is started, so the handler never gets
		// download messages.
		if (bean != null) {
			mTvText = (TextView) findViewById(R.id.download_tv_text);
			mIvProgress = (ImageView) findViewById(R.id.download_iv_progress);

			// The progress image's background has to be a frame animation, or this cast throws.
			AnimationDrawable frameAnim = (AnimationDrawable) mIvProgress.getBackground();
			frameAnim.start();
			
			String cachePath = DpRunEnvironment.PATH_CACHE;
			// Both files sit side by side in the cache folder: the download lands at the .7z path
			// and decodeFile writes the apk path.
			m7ZPath = cachePath + "600Android.7z";
			mFilePath = cachePath + "600Android.apk";
			mFileUrl = cachePath;
			String netPath = bean.getUrl();
			String url = netPath + SUFFIX;
			// The returned controller is kept so that a double back press can stop the transfer.
			mController = HttpDownLoad.downLoadFile(url, m7ZPath, mHandler);
		}
	}
	
	/**
	 * Decoding runs on a new thread, and every view update is posted back with runOnUiThread,
	 * because views may only be touched on the main thread.
	 */
	private void decodeFile(){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// isSuccess becomes true only after the decoder returns normally. Any exception
				// leaves it false, and the failure text is shown instead of installing.
				boolean isSuccess = false;
				try {
					// The arguments follow the LzmaAlone command line: mode d (decode), an option,
					// the input 7z and the output apk.
					String[] args = new String[4];
					args[0] = "d";
					args[1] = "-d23";
					args[2] = m7ZPath;
					args[3] = mFilePath;
					LzmaAlone.main(args);
					isSuccess = true;
				} catch (Exception e) {
					isSuccess = false;
					e.printStackTrace();
				} finally {
					if (isSuccess) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The decoded file is installed only after the signature check
								// passes. On a mismatch, the failure text is shown and the apk is
								// left on disk.
								if (isSignedAsThisApp(new File(mFilePath))) {
									mTvText.setText("成功");
									installApk();
								} else {
									mTvText.setText("失败");
								}
							}
						});
						
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mTvText.setText("失败");
							}
						});
					}
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Compares the archive with the installed copy of this app. It returns false when the file is
	 * missing or cannot be parsed, when the package name differs, when either signature array is
	 * null, when the installed array is empty, or when any exception is thrown.
	 */
	private boolean isSignedAsThisApp(File apk) {
		if (!apk.exists()) {
			return false;
		}
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] expected = installed.signatures;
			Signature[] actual = archive.signatures;
			// Arrays.equals needs the same length and pairwise equal elements in the same order,
			// so one installed signature against two in the archive fails.
			return expected != null && actual != null && expected.length > 0
					&& Arrays.equals(expected, actual);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns quietly when the apk is missing. Otherwise it starts the installer as a new task,
	 * then at once deletes the 7z and finishes this screen, without waiting for the install.
	 */
	private void installApk() {
		File apkfile = new File(mFilePath);
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(new File(mFilePath)),"application/vnd.android.package-archive");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		File zipfile = new File(m7ZPath);
		zipfile.delete();
		UpdateActivity.this.finish();
	}
	
	/**
	 * Static and holding only a weak reference, so queued or delayed messages do not keep the
	 * activity alive. Once the activity is collected, every message is dropped, including the
	 * delayed decode request.
	 */
	private static class DownLoadHandler extends Handler{
		
		/**
		 * 200 lies outside the download codes 1 to 6 handled below, so the handler's own decode
		 * message cannot be mistaken for one of them.
		 */
		private final int DECODE_FILE = 200;
		private WeakReference<UpdateActivity> mWRefActivity = null;
		
		public DownLoadHandler(UpdateActivity activity){
			mWRefActivity = new WeakReference<UpdateActivity>(activity);
			fnum = new DecimalFormat("##0.0");
		}
		
		/**
		 * Byte count from the previous progress message, used to work out how much arrived since
		 * then.
		 */
		private int lastFlow = 0;
		private DecimalFormat fnum = null;
		
		@Override
		public void handleMessage(Message msg) {
			final UpdateActivity outer = mWRefActivity.get();
			if (outer != null) {
				switch (msg.what) {
				// At the start of the transfer, the time is stored so the success branch can log
				// the elapsed milliseconds.
				case 1:{
					millis = System.currentTimeMillis();
					DpLog.i(TAG, "BEGIN : " + msg.arg1);			
				} break;
				case 2:{
					int currentFlow = msg.arg1;
					// The change since the last count, in KiB: for example, 51200 followed by
					// 102400 gives 50.0.
					float speed = (currentFlow - lastFlow) / 1024f;
					lastFlow = currentFlow;
					DpLog.i(TAG, "ONDOWNLOAD : " + msg.arg1);
				} break;
				case 5:{
					long time = System.currentTimeMillis() - millis;
					outer.mTvText.setText("解压");
					outer.mIvProgress.setVisibility(View.INVISIBLE);
					// The decode request goes back to this same handler after one second.
					// decodeFile then moves the work onto its own thread.
					sendEmptyMessageDelayed(DECODE_FILE, 1000L);
					DpLog.i(TAG, "SUCCESS, Time pass millis " + time);
				} break;
				// Error, timeout and stop each set a status text and hide the progress image. No
				// retry is made.
				case 3:{
					outer.mTvText.setText("错误");
					outer.mIvProgress.setVisibility(View.INVISIBLE);
					DpLog.i(TAG, "ERROR");
				} break;
				case 4:{
					outer.mTvText.setText("超时");
					outer.mIvProgress.setVisibility(View.INVISIBLE);
					DpLog.i(TAG, "TIMEOUT");
				} break;
				case 6:{
					outer.mTvText.setText("中止");
					outer.mIvProgress.setVisibility(View.INVISIBLE);
					DpLog.i(TAG, "FAIL");
				} break;
				case DECODE_FILE:{
					outer.decodeFile();		
				} break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}	
		
		long millis = 0;
	}
	
	/**
	 * Time of the last back press that showed the hint. Starting at 0 makes the first press always
	 * show it.
	 */
	private long exitTime = 0;
	private boolean isBackToLaunch = false; // set when a double back returns to LaunchActivity

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key never reaches super.onKeyDown; it goes to exitIfDoubleClick instead.
		boolean result;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			exitIfDoubleClick();
			result = false;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	public void exitIfDoubleClick(){
		// Two presses within 2000 ms leave the screen. For example, presses at 10000 and 11500 ms
		// exit, while a second press at 12500 ms only shows the hint again and restarts the
		// window.
		if((System.currentTimeMillis()-exitTime) > 2000){
			Toast.makeText( getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			// The transfer is stopped before leaving. The controller is null when no download was
			// started.
			if (mController != null) {
				mController.stop();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The flag has to be set before finish so that onDestroy skips exiting the
					// app.
					isBackToLaunch = true;
					startActivity(new Intent(UpdateActivity.this, LaunchActivity.class));
					UpdateActivity.this.finish();
				}
			});	
		}
	}
	
	@Override
	protected void onDestroy() {
		AppAction aAction = new AppAction();
		// back at the launch screen (or only turned) the app goes on
		if (!isBackToLaunch && !isChangingConfigurations()) {
			aAction.doExitApp();
		}
		super.onDestroy();
	}
}
