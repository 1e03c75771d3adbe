package com.welvorix.lib.util;

import android.os.Build;

public class VersionUtils {
	/**
	 * True when the running API level is below apiLevel.
	 */
	public static boolean isEarlyVersion(int apiLevel) {
		return Build.VERSION.SDK_INT < apiLevel;
	}
}
