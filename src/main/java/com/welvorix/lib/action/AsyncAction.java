/*
 * Runs a Callable on its own thread with a time limit and reports the outcome as a local broadcast
 * with action async_receive_message. The intent extras carry the message key, a result code, an
 * indicator and extra text. getConnectRunnable builds the Runnable that does this, and running it
 * blocks the calling thread for up to timeoutSecond seconds.
 */
package com.welvorix.lib.action;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncAction extends BaseAction {

	public AsyncAction() {
	}
	
	/**
	 * The handler is not used; with the no-arg constructor setContext must be called before
	 * sendMessage, because sendLocalBroadcast needs the manager it sets.
	 */
	public AsyncAction(Context context, Handler handler){
		setContext(context);
	}
	
	public void sendMessage(int what, int arg1, long arg2, String objstr) {
		Intent intent = new Intent("async_receive_message");
		intent.putExtra("async_message_what", what);
		intent.putExtra("async_message_arg1", arg1);
		intent.putExtra("async_message_arg2", arg2);
		intent.putExtra("async_message_obj", objstr);
		sendLocalBroadcast(intent);
	}
	
	public Runnable getConnectRunnable(final Callable<Integer> callable,
			final long timeoutSecond, final int messagekey,
			final long messageIndicator, final String extraInfo) {
		return new Runnable() {
			@Override
			public void run() {
				// 1245953: execution error, 1245697: interrupted, 1246209: timeout
				int resultCode = 1245953;
				FutureTask<Integer> accountInitFuture = new FutureTask<Integer>(
						callable);
				// A separate thread runs the task so that get can wait with a timeout; on timeout
				// the task is not cancelled and the callable may still finish later.
				Thread pAccountThread = new Thread(accountInitFuture);
				pAccountThread.start();
				try {
					resultCode = accountInitFuture.get(timeoutSecond,
							TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					resultCode = 1245697;
					e.printStackTrace();
				} catch (ExecutionException e) {
					resultCode = 1245953;
					e.printStackTrace();
				} catch (TimeoutException e) {
					resultCode = 1246209;
					e.printStackTrace();
				} finally {
					// Inside finally, so one broadcast goes out per run even on failure; on
					// success arg1 holds the Integer the callable returned.
					sendMessage(messagekey, resultCode, messageIndicator,
							extraInfo);
				}
			}
		};
	}

	@Override
	public void bindAction(Context context) {
	}
}
