package com.welvorix.cloudlife.util;

import android.os.Handler;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads a URL into a file on its own thread and reports to the handler by Message.what:
 * 1 begin (arg1 = size, -1 if unknown), 2 progress (arg1 = bytes so far, about once a second),
 * 3 error, 4 timeout, 5 done, 6 stopped.
 */
public class HttpDownLoad {
	private static final int MSG_BEGIN = 1;
	private static final int MSG_PROGRESS = 2;
	private static final int MSG_ERROR = 3;
	private static final int MSG_TIMEOUT = 4;
	private static final int MSG_SUCCESS = 5;
	private static final int MSG_STOP = 6;

	private static final int TIMEOUT = 20000;

	/**
	 * Ends a running download; the download then reports 6.
	 */
	public static class HttpTaskController {
		private volatile boolean mStopped = false;
		private volatile HttpURLConnection mConn = null;

		public void stop() {
			mStopped = true;
			HttpURLConnection conn = mConn;
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static HttpTaskController downLoadFile(final String url, final String savePath, final Handler handler) {
		final HttpTaskController controller = new HttpTaskController();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int what;
				InputStream in = null;
				FileOutputStream out = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					controller.mConn = conn;
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						what = MSG_ERROR;
					} else {
						handler.obtainMessage(MSG_BEGIN, conn.getContentLength(), 0).sendToTarget();
						in = conn.getInputStream();
						out = new FileOutputStream(savePath);
						byte[] buf = new byte[8192];
						int total = 0;
						long last = System.currentTimeMillis();
						int n;
						while (!controller.mStopped && (n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							total += n;
							long now = System.currentTimeMillis();
							if (now - last >= 1000) {
								last = now;
								handler.obtainMessage(MSG_PROGRESS, total, 0).sendToTarget();
							}
						}
						out.flush();
						what = controller.mStopped ? MSG_STOP : MSG_SUCCESS;
					}
				} catch (SocketTimeoutException e) {
					what = controller.mStopped ? MSG_STOP : MSG_TIMEOUT;
				} catch (Exception e) {
					e.printStackTrace();
					what = controller.mStopped ? MSG_STOP : MSG_ERROR;
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					HttpURLConnection conn = controller.mConn;
					if (conn != null) {
						conn.disconnect();
					}
				}
				handler.sendEmptyMessage(what);
			}
		}).start();
		return controller;
	}
}
