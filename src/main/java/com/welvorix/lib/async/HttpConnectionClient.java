/*
 * Builds one form-encoded string from the params, then sends it either as the query string of a
 * GET or as the body of a POST. Only an HTTP 200 reply counts as SUCCESS, and its body is read as
 * UTF-8. Any other status, or any exception, gives FAIL with a null body, while a
 * SocketTimeoutException gives TIMEOUT. The flag comes back unchanged, so one listener can tell
 * its requests apart.
 */
package com.welvorix.lib.async;

import android.os.Handler;

import com.welvorix.lib.util.HttpUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Form-encoded HTTP requests run on a caller's executor; each reply is posted back on the
 * caller's handler together with the request's own params map.
 */
public class HttpConnectionClient {
	/**
	 * In milliseconds, and used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 15000;
	private static HttpConnectionClient mInstance = null;

	public enum HttpMethod {
		POST, GET
	}

	public enum HttpErrorCode {
		SUCCESS, FAIL, TIMEOUT
	}

	public interface OnHttpResponseListener {
		void onHttpResponse(int flag, HttpErrorCode code, String response, Map<String, String> params);
	}

	private HttpConnectionClient() {
	}

	/**
	 * The instance is created on first use, and the lock keeps concurrent first calls from
	 * building two of them.
	 */
	public static synchronized HttpConnectionClient getInstance() {
		if (mInstance == null) {
			mInstance = new HttpConnectionClient();
		}
		return mInstance;
	}

	public void asyncConnect(final Handler handler, ExecutorService executor, final String url,
			final Map<String, String> params, final HttpMethod method, final int flag,
			final OnHttpResponseListener listener) {
		// All network work runs on the executor thread; the listener only runs later, through the
		// handler.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Starts as FAIL, so any path that neither reaches SUCCESS nor catches a timeout
				// reports FAIL.
				HttpErrorCode code = HttpErrorCode.FAIL;
				String body = null;
				HttpURLConnection conn = null;
				try {
					// entrySet, not keySet: an IdentityHashMap may hold one key text several times.
					StringBuilder form = new StringBuilder();
					if (params != null) {
						for (Map.Entry<String, String> e : params.entrySet()) {
							if (form.length() > 0) {
								form.append('&');
							}
							// For example, a name of door 1 becomes name=door+1, and a null value
							// is sent as the text null.
							form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
									.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
						}
					}
					if (method == HttpMethod.GET) {
						String target = form.length() == 0 ? url
								: url + (url.contains("?") ? "&" : "?") + form;
						conn = (HttpURLConnection) new URL(target).openConnection();
						conn.setConnectTimeout(TIMEOUT);
						conn.setReadTimeout(TIMEOUT);
					} else {
						conn = (HttpURLConnection) new URL(url).openConnection();
						conn.setConnectTimeout(TIMEOUT);
						conn.setReadTimeout(TIMEOUT);
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = conn.getOutputStream();
						// Encoded as UTF-8 to match the charset declared in the Content-Type
						// header.
						out.write(form.toString().getBytes("UTF-8"));
						out.close();
					}
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						body = new String(HttpUtil.readAll(conn.getInputStream()), "UTF-8");
						code = HttpErrorCode.SUCCESS;
					}
				} catch (SocketTimeoutException e) {
					code = HttpErrorCode.TIMEOUT;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				// The results are copied into final locals so the posted Runnable can read them.
				final HttpErrorCode result = code;
				final String response = body;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onHttpResponse(flag, result, response, params);
					}
				});
			}
		});
	}
}
