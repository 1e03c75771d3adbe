/*
 * Shows an incoming call's video, streams microphone audio to a native call layer and keeps a call
 * timer running until the call ends. onCreateView sets up the video window and, if the recorder
 * starts, a thread whose DoRecode loop hands each microphone read to JniClass.callback. It then
 * posts msg_newcallin to MonHandler, which accepts the session and starts a one-second Timer that
 * ticks back into the same handler. onReceiveMessage handles hangup, timeout, error and the two
 * numeric codes that set or clear lowptr. close() stops the timer, joins the recording thread and
 * only then releases the recorder.
 */
package com.welvorix.cloudlife.fragment.callin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.CallinActivity;
import com.welvorix.cloudlife.jni.AndroidVideoWindowImpl;
import com.welvorix.cloudlife.jni.JniClass;
import com.welvorix.cloudlife.jni.MessageTable;
import com.welvorix.cloudlife.util.DPMyLog;
import com.welvorix.cloudlife.widget.GlVedioView;
import com.welvorix.lib.util.DpLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class VedioFragment extends Fragment {
	private final String TAG = "VedioFragment";
	
	GLSurfaceView view;

	/**
	 * Read only in onCreateView, so setViewSize must be called before the view is created or the
	 * video view is laid out at 0 x 0.
	 */
	private int mViewWidth;
	private int mViewHeight;
	AndroidVideoWindowImpl mVideoWindow;
	private Handler handler = new Handler();
	private Handler MonitorHandler;
	public static final int msg_newcallin=207;
	public static final int msg_msgsecond = 2;
	public static final int MSG_TYPE_GET_MODE = 0x4000;//16384
	/**
	 * Zero means no session; any non-zero value is hung up before it is replaced or cleared.
	 */
	int dpcall_session = 0;
	int cmd_session = 0;
	int callsecond;
	private TimerTask task;
	private final Timer timer = new Timer();
	boolean istimestart = false;
	AudioRecord record = null;
	
	byte[] buffer = null;
	byte[] cleanbuffer = null;
	Thread RecodeThread = null;
	boolean isRecording = false;
	/**
	 * Native target for audio data; zero means nothing is sent. It is set from arg2 of message
	 * 10086 and reset to zero under the same lock that DoRecode holds while sending, so a send
	 * never runs while the value is being changed.
	 */
	int lowptr=0;
	int curdevid=0;
	int lastcmd=0;
	/**
	 * When true, DoRecode sends cleanbuffer, which is allocated and never written, so the native
	 * side gets zero bytes instead of microphone samples.
	 */
	boolean IsSpeekOn = false;
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			view.setBackgroundDrawable(null);
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(
				R.layout.callin_vedio_fragment, container,
				false);

		view = (GlVedioView) rootView.findViewById(R.id.vedio_gv_view);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mViewWidth,
				mViewHeight);
		view.setLayoutParams(layoutParams);
		view.setZOrderOnTop(false);
		mVideoWindow = new AndroidVideoWindowImpl(view);
		mVideoWindow.init();
		int callsession = 0;
		
		// The arguments bundle must be set, because getString is called on it without a null
		// check; with no "Active" key the session stays 0.
		Bundle bundle = getArguments();
		String Active = bundle.getString("Active");
		if (Active == null){
			callsession = 0;
		}else if(Active.equals(MessageTable.CALL_IN)){
			callsession = bundle.getInt("InSession", 0);
			curdevid = bundle.getInt("InId", 0);
			DPMyLog.print(Log.VERBOSE, TAG, Active + " " + callsession+" "+curdevid);
		}
		// If the recorder cannot start, no thread is created; a 2048-byte zero buffer is allocated
		// instead so the timer tick can feed silence each second.
		if(RecodeStart()){
			isRecording=true;
			RecodeThread = new Thread(){
				@Override
				public void run(){
					 try{
						 DoRecode();
					 }catch(Exception e){}
					 DPMyLog.print(Log.VERBOSE, TAG, "Thread exit");
				 }
			 };
			RecodeThread.start();
		}else{
			cleanbuffer = new byte[2048];
		}
		// The task is created before MonitorHandler is assigned, but it only runs after
		// msg_newcallin schedules it, by which time the handler exists.
		task = new TimerTask() {

			@Override
			public void run() {
				MonitorHandler.sendEmptyMessage(msg_msgsecond);
			}
		};
		// Created on the thread running onCreateView, so every message, including the Timer's
		// ticks, is handled on that thread's looper.
		MonitorHandler = new MonHandler();
		ActiveCallBack(msg_newcallin,callsession,0,null);
		return rootView;
	}
	
	/**
	 * Wraps the arguments into a Message and queues it on MonitorHandler; it always returns 0.
	 */
	public int ActiveCallBack(int msgtype,int session,int intparam,Object arrayparam){
		Message msg = new Message();
		msg.what = msgtype;
		msg.arg1 = session;
		msg.arg2 = intparam;
		msg.obj = arrayparam;
		MonitorHandler.sendMessage(msg); 
		return 0;
	}
	class MonHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			JniClass jni = JniClass.getInstance();
			switch (msg.what) {
			case msg_msgsecond:
				{
					DPMyLog.print(Log.VERBOSE, TAG, "MonHandler -----> msg_msgsecond");
					callsecond++;
					// Without a recording thread, feed silence to the native side
					if(!isRecording && lowptr!=0) jni.callback(lowptr,cleanbuffer,2048);

					// Example: callsecond 75 gives 75000 ms, which formats as "01:15"; at 3661
					// seconds the hours are dropped and it shows "01:01".
					SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
					formatter.setTimeZone(TimeZone.getTimeZone("UTC")); // a duration, not a time of day
					Date date = new Date(callsecond * 1000);
					Message message = new Message();
					message.what = CallinActivity.HANDLER_REQUEST_SETTIME;
					message.obj = formatter.format(date);
					CallinActivity.getHandler().sendMessage(message);

				}
				break;
			case msg_newcallin:
				{
					DPMyLog.print(Log.VERBOSE, TAG, "MonHandler -----> msg_newcallin");
					if (dpcall_session != 0) {
						jni.DPCallHangup(dpcall_session);
						dpcall_session=0;
					}
					if (cmd_session != 0) {
						jni.DPCallHangup(cmd_session);
						cmd_session=0;
					}
					dpcall_session = msg.arg1;
					
					
					jni.DPCallAccept(dpcall_session,
							mVideoWindow, 1);
					
					// A TimerTask can be scheduled only once, so istimestart keeps a second
					// incoming call from scheduling the same task again.
					if(!istimestart) timer.schedule(task, 1000, 1000);//开启定时器
					istimestart = true;
					callsecond = 0;
					lastcmd = MSG_TYPE_GET_MODE;
					
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	 /**
	  * Runs on RecodeThread until close() clears isRecording; the loop exits only after the
	  * blocking read in progress returns.
	  */
	 void DoRecode(){
		 JniClass jni = JniClass.getInstance();
			while(isRecording){
				int bufferReadResult = record.read(buffer, 0, 1764);
				synchronized (this) {
					if (lowptr!=0){
						if(bufferReadResult>0){
							if(IsSpeekOn){
								jni.callback(lowptr,cleanbuffer,bufferReadResult);
							}else{
								jni.callback(lowptr,buffer,bufferReadResult);
							}
						}
					}
				}
			}
		}
	/**
	 * Returns true only after startRecording succeeds. Example of the size: if getMinBufferSize
	 * returns 3584, doubling gives 7168, which is raised to the floor of 21168.
	 */
	public boolean RecodeStart(){
		try {
			int minBuffSize = AudioRecord.getMinBufferSize(
					44100,
				    AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			minBuffSize *= 2;
			if (minBuffSize < 21168)
				minBuffSize = 21168;
	
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,
					minBuffSize);
			if (record == null) {
				return false;
			}
								int length = minBuffSize ;
								buffer = new byte[length];
				cleanbuffer = new byte[length];

			record.startRecording();
			DPMyLog.print(Log.VERBOSE, TAG, "Recode Start");
		} catch (IllegalStateException e) {
			DPMyLog.print(Log.INFO, TAG,
					"Couldn't find foreground method");
			e.printStackTrace();
			record.release(); // no recording thread will stop it
			return false;
		}
		return true;
		}
	public void RecodeStop(){
		DPMyLog.print(Log.VERBOSE, TAG, "Recode Stop");
		record.stop();
		record.release();
	}
	
	/**
	 * The thread is joined before RecodeStop so that read is never called on a released recorder;
	 * without a thread the recorder is not touched here.
	 */
	public void close(){
		handler.removeCallbacks(runnable);
		if(istimestart){
			timer.cancel();
			istimestart = false;
		}
		if(RecodeThread !=null){
			isRecording=false;
			 try {
				RecodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			 RecodeThread = null;
			DPMyLog.print(Log.VERBOSE, TAG, "RecodeThread exit");
			RecodeStop();
		}
	}
	/**
	 * Always returns false. Hangup, timeout and error end the call; timeout and error only act
	 * when arg1 matches the current session.
	 */
	public boolean onReceiveMessage(Message msg){
		JniClass jni = JniClass.getInstance();
		switch (msg.what){
		case MessageTable.MSG_TYPE_LOCK_OPEN:
		{
			DpLog.i(TAG, "CallinActivity -----> MSG_TYPE_LOCK_OPEN");
			CallinActivity callinActivity = (CallinActivity) getActivity();
			callinActivity.showToast(getString(R.string.main_lockOpen), true);
		}
			break;
		case MessageTable.WM_DEV_REMOTE_HANGUP:{
			DPMyLog.print(Log.VERBOSE, TAG, "onReceiveMessage -----> WM_DEV_REMOTE_HANGUP");
		
			((CallinActivity) getActivity()).showToast("终端挂断");
			// Cleared first, under the lock, so DoRecode stops sending before the sessions are
			// hung up.
			synchronized (this) {
				lowptr=0;
			}
			if (dpcall_session != 0) {
				jni.DPCallHangup(dpcall_session);
				dpcall_session=0;
			}
			if (cmd_session != 0) {
				jni.DPCallHangup(cmd_session);
				cmd_session=0;
			}
			if(istimestart){
				timer.cancel();
				istimestart = false;
			}
			close();
			this.getActivity().finish();
		}
			break;
		case MessageTable.WM_DEV_CALL_TIMEOUT:{
			DPMyLog.print(Log.VERBOSE, TAG, "onReceiveMessage -----> WM_DEV_CALL_TIMEOUT");
			if(dpcall_session == msg.arg1){
			DPMyLog.print(Log.VERBOSE, TAG, "WM_DEV_CALL_ERROR "+"" + dpcall_session);
			dpcall_session = 0;
			if (cmd_session != 0) {
				jni.DPCallHangup(cmd_session);
				cmd_session=0;
			}
			if(istimestart){
				timer.cancel();
				istimestart = false;
			}
			close();
			this.getActivity().finish();
			}
		}
			break;
		case MessageTable.WM_DEV_CALL_ERROR:{
			DPMyLog.print(Log.VERBOSE, TAG, "onReceiveMessage -----> WM_DEV_CALL_ERROR");
			((CallinActivity) getActivity()).showToast(getString(R.string.main_callerror),false);
			if(dpcall_session == msg.arg1){
				DPMyLog.print(Log.VERBOSE, TAG, "WM_DEV_CALL_ERROR "+"" + dpcall_session);
				dpcall_session = 0;
				if (cmd_session != 0) {
					jni.DPCallHangup(cmd_session);
					cmd_session=0;
				}
				if(istimestart){
					timer.cancel();
					istimestart = false;
				}
				close();
				this.getActivity().finish();
			}
		}
		break;
		case 10086:{
			DPMyLog.print(Log.VERBOSE, TAG, "onReceiveMessage -----> 10086");
			synchronized (this) {
				DPMyLog.print(Log.VERBOSE, TAG,"music play " + msg.arg2);
				lowptr = msg.arg2;
			}
		}
		break;
	case 10087:{
		DPMyLog.print(Log.VERBOSE, TAG, "onReceiveMessage -----> 10087");
		synchronized (this) {
			lowptr=0;
		}
		if(istimestart){
			timer.cancel();
			istimestart = false;
		}
		// This path finishes the activity without calling close().
		this.getActivity().finish();
	}
	break;
		}
		return false;
	}
	public void setViewSize(int width, int height) {
		this.mViewWidth = width;
		this.mViewHeight = height;
	}
	public void setIsSpeekOn(boolean b){
		this.IsSpeekOn = b;
	}
}
