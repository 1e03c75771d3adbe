/*
 * Application subclass that, at process start, replaces the default uncaught-exception handler
 * with a DpUncaughtExceptionHandler that is given a cache log directory, and logs a warning when
 * the system reports low memory. The public static fields are process-wide switches and names;
 * JAVA_SAVE_LOG is the only one read here.
 */
package com.welvorix.cloudlife.application;

import android.app.Application;

import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.util.DpLog;
import com.welvorix.lib.util.FileUtil;

import java.io.File;

public class DP600Application extends Application {
	public final static String TAG = "DP600Application";

	public static boolean RELEASE_DYNAMIC = true;
	public static boolean RELEASE_GDLCSOFT = false;
	
	public static boolean AUTOMATED_TEST = false;
	public static boolean DYNAMIC_TEST = false;
	public static boolean JAVA_SAVE_LOG = false;
	public static String CLOUDLIFE_SHARE = "cloudlife";
	public static String FIRST_START = "firstStart";
	public static int JNI_SAVE_LOG	= 0;
	private DpUncaughtExceptionHandler mExceptionHandler = null;
	@Override
	public void onCreate() {
		DpLog.d("DP600Application onCreate");
		super.onCreate();
		// The handler is installed only when JAVA_SAVE_LOG is false; its directory is the app
		// cache path joined to DpRunEnvironment.PATH_CACHE_LOG with File.separator.
		if(!JAVA_SAVE_LOG)
		{
		mExceptionHandler = new DpUncaughtExceptionHandler(FileUtil.getCachePath(getApplicationContext()) + File.separator + DpRunEnvironment.PATH_CACHE_LOG);
		// The default handler covers every thread in the process that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);
		}
	}

	@Override
	public void onLowMemory() {
		DpLog.d("Warning : Low Memory!!!");
		super.onLowMemory();
	}

}
