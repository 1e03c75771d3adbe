package com.welvorix.cloudlife.util;

import android.util.Log;

public class DPMyLog {
	/**
	 * level is an android.util.Log priority; anything below VERBOSE is logged as VERBOSE.
	 */
	public static void print(int level, String tag, String msg) {
		Log.println(Math.max(level, Log.VERBOSE), tag, msg);
	}
}
