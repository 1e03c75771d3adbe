package com.welvorix.lib.async;

import android.os.Handler;

import com.welvorix.lib.content.DpRunEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP open-lock, used instead of the JNI one when DP600Application.RELEASE_GDLCSOFT is set. The
 * reply body is an OpenLockAckResponseMod in JSON.
 */
public class LcAsyncConnect {
	private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public static void openLock(Handler handler, int flag, String intercomName,
			HttpConnectionClient.OnHttpResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", intercomName);
		HttpConnectionClient.getInstance().asyncConnect(handler, mExecutor,
				DpRunEnvironment.WEB_DYNAMIC_IP + "/lc/openlock", params,
				HttpConnectionClient.HttpMethod.POST, flag, listener);
	}
}
