/*
 * Static helpers only: each call passes its text to the Log method of the level it is named for,
 * with no buffering, filtering or formatting.
 */
package com.welvorix.lib.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; calls without a tag use TAG.
 */
public class DpLog {
	/**
	 * Public, so other code can log or filter under the same tag.
	 */
	public static final String TAG = "DpLog";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
