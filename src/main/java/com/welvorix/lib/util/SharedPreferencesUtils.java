/*
 * Lazily creates one instance that holds no state. Its only method opens the preferences file in
 * private mode through whatever context is passed.
 */
package com.welvorix.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvorix.cloudlife.application.DP600Application;

/**
 * Hands out the one app-wide preferences file, named by DP600Application.CLOUDLIFE_SHARE.
 */
public class SharedPreferencesUtils {
	private static SharedPreferencesUtils mInstance = null;

	private SharedPreferencesUtils() {
	}

	/**
	 * Synchronized so that two first calls cannot build two instances.
	 */
	public static synchronized SharedPreferencesUtils getSharedUtilInstance() {
		if (mInstance == null) {
			mInstance = new SharedPreferencesUtils();
		}
		return mInstance;
	}

	public SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(DP600Application.CLOUDLIFE_SHARE, Context.MODE_PRIVATE);
	}
}
