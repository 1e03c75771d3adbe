/*
 * Keeps one shared instance with three single-thread executors. Native command tasks, custom
 * runnables and HTTP requests all share the network executor and run one at a time in order, while
 * HTTP photo loads and file photo loads each get their own. getInstance returns null until
 * createInstance runs, and close clears the instance so the next createInstance builds a fresh
 * one.
 */
package com.welvorix.lib.async;

import android.content.Context;
import android.os.Handler;

import com.welvorix.lib.action.AsyncAction;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/***
 * use to manager Connect
 * 
 * Executes network connections on a single thread, and loads photos
 * from the net and from local files on their own threads.
 */

public class AsyncManager {
	public static final int CONNECT_RESULTCODE_OKAY = 0;
	public static final int CONNECT_RESULTCODE_INTERUPT = 1;
	public static final int CONNECT_RESULTCODE_ERROR = 2;
	public static final int CONNECT_RESULTCODE_TIMEOUT = 3;

	private static AsyncManager mInstance = null;
	
	private ExecutorService mNetWorkExecutor = null;
	private ExecutorService mHttpPhotoExecutor = null;
	private ExecutorService mFilePhotoExecutor = null;
	private AsyncAction mAsyncAction= null;
	private HttpConnectionClient mClient = null;
	private Handler mHandler = null;

	private AsyncManager(Context context) {
		mNetWorkExecutor = Executors.newSingleThreadExecutor();
		mHttpPhotoExecutor = Executors.newSingleThreadExecutor();
		mFilePhotoExecutor = Executors.newSingleThreadExecutor();
		mClient = HttpConnectionClient.getInstance();
		// new Handler() binds to the looper of the thread calling createInstance, so that thread
		// needs one, and posted results arrive on it.
		mHandler = new Handler();
		mAsyncAction = new AsyncAction(context,mHandler);
	}

	/**
	 * With immediatelyDestroy true, an existing instance is closed, which clears mInstance so a
	 * new one is built; with false, an existing instance is kept and the context ignored.
	 */
	public static void createInstance(Context context, boolean immediatelyDestroy) {
		if (immediatelyDestroy && mInstance != null) {
			mInstance.close();
		}
		if (mInstance == null) {
			mInstance = new AsyncManager(context);
		}
	}

	public static AsyncManager getInstance() {
		return mInstance;
	}

	public void excuteNetConnect(Callable<Integer> c,long time,int code,long lastId,String sendStr){
		Runnable r =  mAsyncAction.getConnectRunnable(c,time,code,lastId,sendStr);
		mNetWorkExecutor.execute(r);
	}
	
	
	public void excuteCustomConnect(Runnable r) {
		mNetWorkExecutor.execute(r);
	}
	
	public void excuteHttpConnect(String url, Map<String, String> params,
			HttpConnectionClient.HttpMethod method, int flag, HttpConnectionClient.OnHttpResponseListener listener) {
		// HTTP requests share the network executor, so they wait behind queued native commands.
		mClient.asyncConnect(mHandler, mNetWorkExecutor, url, params,
				method, flag, listener);
	}

	public void excuteHttpGetPhoto(Runnable r) {
		mHttpPhotoExecutor.execute(r);

	}
	
	public void excuteFileGetPhoto(Runnable r){
		mFilePhotoExecutor.execute(r);
	}

	public void close() {
		// shutdownNow interrupts the running network task and drops queued ones, while the photo
		// executors finish work already queued.
		mNetWorkExecutor.shutdownNow();
		mHttpPhotoExecutor.shutdown();
		mFilePhotoExecutor.shutdown();
		mInstance = null;		
	}
}
