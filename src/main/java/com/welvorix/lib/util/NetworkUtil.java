/*
 * Reads the active network from ConnectivityManager and reduces it to a small code, which
 * hasNetwork turns into a yes or no.
 */
package com.welvorix.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	public static boolean hasNetwork(Context context) {
		return getNetState(context) != 0;
	}

	/**
	 * 0 when there is no connected network, 1 for Wi-Fi, 2 for any other type.
	 */
	public static int getNetState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not yet connected counts as none.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}
}
