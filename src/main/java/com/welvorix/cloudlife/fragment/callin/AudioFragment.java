/*
 * Runs the audio side of an incoming call. onCreateView reads the call session from its arguments,
 * opens a 44.1 kHz mono 16-bit microphone AudioRecord drained by a background thread, and posts
 * msg_newcallin to MonHandler. MonHandler hangs up any older sessions, accepts the new one through
 * JniClass and starts a one-second timer. Each tick advances callsecond and sends mm:ss text to
 * CallinActivity. The recording thread feeds audio to native code through jni.callback while
 * lowptr is non-zero. onReceiveMessage sets or clears lowptr and tears the call down on error,
 * timeout or remote hangup.
 */
package com.welvorix.cloudlife.fragment.callin;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.CallinActivity;
import com.welvorix.cloudlife.jni.AndroidVideoWindowImpl;
import com.welvorix.cloudlife.jni.JniClass;
import com.welvorix.cloudlife.jni.MessageTable;
import com.welvorix.cloudlife.widget.GlVedioView;
import com.welvorix.lib.util.DpLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class AudioFragment extends Fragment
{
	/**
	 * Stored in lastcmd when msg_newcallin accepts a call.
	 */
	public static final int MSG_TYPE_GET_MODE = 16384;

	private final String TAG = "AudioFragment";
	GLSurfaceView view; // 显示视频的控件
	private ImageView mIvPhoto = null;
	private Handler handler = new Handler();

	/**
	 * Native session numbers, where 0 means no session; every hangup path calls DPCallHangup and
	 * then resets the field to 0.
	 */
	int dpcall_session = 0; // 语音连接号
	int cmd_session = 0; // 命令连接号

	/**
	 * Counts seconds since the call was accepted; msg_newcallin resets it to 0 and each timer tick
	 * adds one.
	 */
	int callsecond; // 计时“初始化为0

	/**
	 * One Timer serves the fragment's whole life. A cancelled java.util.Timer cannot schedule
	 * again, so after close or any teardown case this instance cannot time another call.
	 */
	private final Timer timer = new Timer();
	public static final int msg_msgsecond = 2;
	public static final int msg_newcallin = 207;

	boolean istimestart = false; // 定时器是否启动 启动后每秒触发计时
	private TimerTask task; // 定时器任务
	private Handler MonitorHandler; // 消息投递

	AndroidVideoWindowImpl mVideoWindow;
	private int mViewHeight;
	private int mViewWidth;
	// 音频硬初始化
	AudioRecord record = null;
	// 录音缓冲区
	byte[] buffer = null;
	byte[] cleanbuffer = null;
	// 录音处理线程
	Thread RecodeThread = null;
	// 录音标志
	boolean isRecording = false;
	// 底层对象
	int lowptr = 0;
	// 底层命令链接
	int curdevid = 0;
	int lastcmd = 0;

	/**
	 * When true, the recording thread sends cleanbuffer, which stays all zeros, instead of
	 * microphone data, so the native side receives silence.
	 */
	boolean IsSpeekOn = true;

	private Bitmap mCallinBmp = null;
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.callin_audio_fragment, container, false);
		view = (GlVedioView) rootView.findViewById(R.id.audio_gv_view);
		mIvPhoto = (ImageView) rootView.findViewById(R.id.audio_iv_photo);
		// setViewSize must be called before the view is created; otherwise both sizes are 0 and
		// both views get 0x0 layout params.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mViewWidth, mViewHeight);
		view.setLayoutParams(lp);
		RelativeLayout.LayoutParams photoLp = new RelativeLayout.LayoutParams(mViewWidth, mViewHeight);
		mIvPhoto.setLayoutParams(photoLp);

		view.setZOrderOnTop(false);

		// 生成一个显示窗口给底层用
		mVideoWindow = new AndroidVideoWindowImpl(view);
		// 显示窗口初始化
		mVideoWindow.init();

		// 判断传入参数
		String Active;
		int callsession = 0;
		Bundle bundle = getArguments();
		// getArguments must return a bundle. Only an Active value of CALL_IN supplies the session
		// and device ID; any other value leaves callsession at 0.
		Active = bundle.getString("Active");
		if(Active == null){ // 当传递参数为空
		}else if(Active.equals(MessageTable.CALL_IN)){ // 当传递参数为CALLIN
			callsession = bundle.getInt("InSession", 0);
			curdevid = bundle.getInt("InId", 0);
			DpLog.i(TAG, Active+" "+callsession+" "+curdevid);
		}

		// 开启一线程用于录音
		// 新建需要用到系统权限
		if (RecodeStart())
		{
			isRecording = true;
			RecodeThread = new Thread()
			{
				public void run()
				{
					try
					{
						DoRecode();
					}
					catch (Exception e)
					{
					}
					DpLog.i(TAG, "Thread exit");

				}
			};
			RecodeThread.start();
		}
		else
		{
			// Without a recorder, a 2048-byte silent buffer is created instead, and each timer
			// tick sends it with the same length of 2048.
			cleanbuffer = new byte[2048];
		}

		// 新建一个定时任务，每秒执行一次
		task = new TimerTask()
		{
			public void run()
			{
				// MonitorHandler is assigned further down in onCreateView, before the
				// ActiveCallBack call. The task only runs once msg_newcallin schedules it, and by
				// then the handler exists.
				MonitorHandler.sendEmptyMessage(msg_msgsecond);
			}
		};

		if (null != mCallinBmp)
		{
			// Below API 16, setBackground is not available, so the older setBackgroundDrawable is
			// used.
			if (isEarlyVersion(Build.VERSION_CODES.JELLY_BEAN))
			{
				mIvPhoto.setBackgroundDrawable(new BitmapDrawable(getResources(), mCallinBmp));
			}
			else
			{
				mIvPhoto.setBackground(new BitmapDrawable(getResources(), mCallinBmp));
			}
		}

		// 消息适配器：回调函数 进行消息处理
		MonitorHandler = new MonHandler();
		// 传送开始语音消息
		ActiveCallBack(msg_newcallin, callsession, 0, null);
		return rootView;
	}

	private boolean isEarlyVersion(int version)
	{
		return Build.VERSION.SDK_INT < version;
	}

	public void setBitmap(Bitmap b)
	{
		mCallinBmp = b;
	}

	public int ActiveCallBack(int msgtype, int param1, int param2, Object ptr)
	{
		// Wraps the arguments in a Message for MonitorHandler and always returns 0. onCreateView
		// must already have assigned the handler.
		Message msg = new Message();
		msg.what = msgtype;
		msg.arg1 = param1;
		msg.arg2 = param2;
		msg.obj = ptr;
		MonitorHandler.sendMessage(msg);
		return 0;
	}

	void DoRecode()
	{
		int bufferReadResult = 0;
		JniClass jni = JniClass.getInstance();
		// Each pass reads up to 1764 bytes (882 16-bit samples, which is 20 ms at 44.1 kHz mono).
		// Data is forwarded only while lowptr is non-zero; reads made while it is 0 are dropped.
		while (isRecording == true)
		{
			bufferReadResult = record.read(buffer, 0, 1764);
			// Holding the lock on this pairs with onReceiveMessage, so lowptr cannot be cleared
			// between the check and the native call.
			synchronized (this)
			{
				if (lowptr != 0)
				{
					if (bufferReadResult > 0)
					{
						if (true == IsSpeekOn)
						{
							if (lowptr != 0)
							{
								jni.callback(lowptr, cleanbuffer, bufferReadResult);
							}
						}
						else
						{
							if (lowptr != 0)
							{
								jni.callback(lowptr, buffer, bufferReadResult);
							}
						}
					}
				}
			}
		}

		DpLog.i(TAG, "DoRecode exit");
	}

	// 开始录音
	public boolean RecodeStart()
	{
		boolean result = true;
		DpLog.i(TAG, "Recode Stop 1");
		try
		{
			// The buffer is twice the platform minimum but at least 21168 bytes. For example, a
			// minimum of 3584 doubles to 7168 and is raised to 21168, which holds 12 reads of 1764
			// bytes.
			int SamperRate = 44100;
			// PCM 16位
			int BitDepth = AudioFormat.ENCODING_PCM_16BIT;
			int bufferSize = AudioRecord.getMinBufferSize(SamperRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, BitDepth);
			bufferSize = bufferSize * 2;
			if (bufferSize < 21168)
				bufferSize = 21168;

			// 录音对象初始化，单声道
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SamperRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, BitDepth, bufferSize);

			if (record == null)
			{
				result = false;
			}
			else
			{
				buffer = new byte[bufferSize];
				cleanbuffer = new byte[bufferSize];

				record.startRecording();
				DpLog.i(TAG, "Recode Start");
			}
		}
		catch (IllegalStateException e)
		{
			DpLog.i(TAG, "Couldn't find foreground method");
			e.printStackTrace();
			record.release(); // no recording thread will stop it
			result = false;
		}
		return result;
	}

	// 停止录音并释放录音对象
	public void RecodeStop()
	{
		DpLog.i(TAG, "Recode Stop");
		// Called only from close after the recording thread has been joined, so stop and release
		// do not overlap the read loop.
		record.stop();
		record.release();
	}

	public void close()
	{
		// Cancels the timer if it is running, then ends recording by clearing isRecording and
		// joining the thread before the recorder is released. When the recorder never started,
		// RecodeThread is null and nothing is released.
		handler.removeCallbacks(runnable);
		if (istimestart)
		{
			timer.cancel();
			istimestart = false;
		}

		// 线程停止，停止录音
		if (RecodeThread != null)
		{
			isRecording = false;
			try
			{
				RecodeThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			RecodeThread = null;
			DpLog.i(TAG, "RecodeThread exit");
			RecodeStop();
		}
	}

	/**
	 * Clears the video view's background; close removes any pending post of it from handler.
	 */
	Runnable runnable = new Runnable()
	{

		@Override
		public void run()
		{
			view.setBackgroundDrawable(null);
		}
	};

	public boolean onReceiveMessage(Message msg)
	{
		// Returns false only for message types it does not handle. Error and timeout act only when
		// the session matches dpcall_session; remote hangup tears the call down regardless of
		// session.
		int session = msg.arg1; // 会话ID
		JniClass jni = JniClass.getInstance();
		boolean result = true;
		switch (msg.what)
		{
		case MessageTable.WM_DEV_CALL_ERROR: // 呼叫错误
			DpLog.i(TAG, "onReceiveMessage -----> WM_DEV_CALL_ERROR");
			if (null != getActivity())
			{
				((CallinActivity) getActivity()).showToast(getString(R.string.main_callerror), false);
			}

			if (dpcall_session == session)
			{
				DpLog.i(TAG, "WM_DEV_CALL_ERROR " + dpcall_session);
				// 设置语音会话号为0
				dpcall_session = 0;
				// 如果命令会话号不为0
				if (cmd_session != 0)
				{
					// 执行挂断，挂断命令会话
					jni.DPCallHangup(cmd_session);
					// 会话号置为0
					cmd_session = 0;
				}

				if (istimestart)
				{
					timer.cancel();
					istimestart = false;

				}
				// close checks istimestart again, which is already false here, then stops
				// recording before the activity finishes.
				close();
				if (getActivity() != null)
					getActivity().finish();
			}
			break;
		case MessageTable.WM_DEV_CALL_TIMEOUT: // 呼叫超时
			DpLog.i(TAG, "onReceiveMessage -----> WM_DEV_CALL_TIMEOUT");
			if (dpcall_session == session)
			{
				DpLog.i(TAG, "WM_DEV_CALL_ERROR " + dpcall_session);
				dpcall_session = 0;
				if (cmd_session != 0)
				{
					jni.DPCallHangup(cmd_session);
					cmd_session = 0;
				}

				if (istimestart)
				{
					timer.cancel();
					istimestart = false;

				}

				close();
				if (getActivity() != null)
					getActivity().finish();
			}
			break;
		case MessageTable.WM_DEV_REMOTE_HANGUP: // 远程挂断
			DpLog.i(TAG, "onReceiveMessage -----> WM_DEV_REMOTE_HANGUP");
			if (null != getActivity())
			{
				((CallinActivity) getActivity()).showToast("终端挂断");
			}

			synchronized (this)
			{

				// lowptr is cleared first, under the lock, so the recording thread stops calling
				// native code before the sessions are hung up.
				lowptr = 0;
			}
			if (dpcall_session != 0)
			{
				jni.DPCallHangup(dpcall_session);

				dpcall_session = 0;
			}
			if (cmd_session != 0)
			{
				jni.DPCallHangup(cmd_session);
				cmd_session = 0;
			}

			if (istimestart)
			{
				timer.cancel();
				istimestart = false;
			}

			close();
			if (getActivity() != null)
				getActivity().finish();
			break;
		// 10086 carries the native pointer in arg2 and turns on audio forwarding. 10087 turns it
		// off and finishes the activity without hanging up sessions or calling close.
		case 10086:
			DpLog.i(TAG, "onReceiveMessage -----> 10086");
			synchronized (this)
			{
				DpLog.i(TAG, "music play " + msg.arg2);
				lowptr = msg.arg2;
			}
			break;
		case 10087:
			DpLog.i(TAG, "onReceiveMessage -----> 10087");
			synchronized (this)
			{

				lowptr = 0;
			}
			if (istimestart)
			{
				timer.cancel();
				istimestart = false;
			}
			if (getActivity() != null)
				getActivity().finish();
			break;
		case MessageTable.MSG_TYPE_LOCK_OPEN: // 发出开锁信号
			DpLog.i(TAG, "CallinActivity -----> MSG_TYPE_LOCK_OPEN");
			if (null != getActivity())
			{
				((CallinActivity) getActivity()).showToast(getString(R.string.main_lockOpen), true);
			}
			break;
		default:
			DpLog.i(TAG, "onReceiveMessage -----> default");
			result = false;
			break;
		}
		return result;

	}

	public void setViewSize(int x, int y)
	{
		mViewWidth = x;
		mViewHeight = y;
	}

	public void setIsSpeekOn(boolean b)
	{
		IsSpeekOn = b;
	}

	class MonHandler extends Handler
	{
		// 根据msg中what的值进行相应的处理
		@Override
		public void handleMessage(Message msg)
		{
			int param1 = msg.arg1;
			// 获取底层对象
			JniClass jni = JniClass.getInstance();
			switch (msg.what)
			{

			case msg_newcallin:
				DpLog.i(TAG, "MonHandler -----> msg_newcallin");
				// Existing sessions are hung up before param1 is adopted, so only one voice
				// session is tracked. The timer is scheduled only when not already running,
				// because a TimerTask can be scheduled only once.
				if (dpcall_session != 0)
				{
					jni.DPCallHangup(dpcall_session);
					dpcall_session = 0;
				}
				if (cmd_session != 0)
				{
					jni.DPCallHangup(cmd_session);
					cmd_session = 0;
				}

				dpcall_session = param1;
				jni.DPCallAccept(dpcall_session, mVideoWindow, 0);

				if (istimestart == false)
				{
					timer.schedule(task, 1000, 1000);

				}
				istimestart = true;
				callsecond = 0;
				
				lastcmd = MSG_TYPE_GET_MODE;

				break;
			case msg_msgsecond:
				DpLog.i(TAG, "MonHandler -----> msg_msgsecond");
				callsecond++;
				// Without a recorder, this tick is the only feed to native code: 2048 zero bytes
				// once per second.
				if (isRecording == false)
				{
					if (lowptr != 0)
					{
						jni.callback(lowptr, cleanbuffer, 2048);
					}
				}
				SimpleDateFormat format = new SimpleDateFormat("mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("UTC")); // a duration, not a time of day
				// Example: a callsecond of 75 gives 75000 ms, formatted as 01:15. From 3600
				// seconds the minutes wrap back to 00.
				Date date = new Date(callsecond * 1000);
				// 通知界面刷新通话时间
				Message messageRefreshTime = new Message();
				// HANDLER_REQUEST_SETTIME carries the elapsed time as mm:ss text to CallinActivity's handler.
				messageRefreshTime.what = CallinActivity.HANDLER_REQUEST_SETTIME;
				messageRefreshTime.obj = format.format(date);
				CallinActivity.getHandler().sendMessage(messageRefreshTime);
				break;
			default:
				DpLog.i(TAG, "MonHandler -----> default");
				break;
			}
			super.handleMessage(msg);
		}
	}
}
