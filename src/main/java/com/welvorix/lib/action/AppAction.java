/*
 * Starts and stops the app-wide singletons in order: doStartApp brings up the run environment,
 * async, media, JNI and database managers once, guarded by a static flag, and doExitApp closes or
 * releases them and resets the flag. Account state is created by doStartAccount or
 * doStartAccountIfNeed, which first makes sure the app layer is started, and doExitAccount clears
 * media and posts before releasing it. A preference flag records first use.
 */
package com.welvorix.lib.action;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvorix.cloudlife.jni.JniClass;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.lib.async.AsyncManager;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.media.MediaManager;
import com.welvorix.lib.util.SharedPreferencesUtils;

public class AppAction extends BaseAction {
	/**
	 * Null before the first start and false after doExitApp; both make doStartApp build the
	 * singletons again, so an exit followed by a start works.
	 */
	private static Boolean isEvironmentStart = null;
	private static final String FLAG_APP_FIRSTUSE = "firstUse";

	@Override
	public void bindAction(Context context) {

	}

	public void doStartApp(Context context) {
		if (isEvironmentStart == null || !isEvironmentStart) {
			// Only the application context is handed to the singletons, so none of them keeps the
			// caller's Activity.
			Context appContext = context.getApplicationContext();
			DpRunEnvironment.init(appContext);
			AsyncManager.createInstance(appContext, true);
			MediaManager.createInstance(appContext);
			// doExitApp does not release the JNI instance, so after a restart it may already
			// exist; it is created only when getInstance returns null.
			if (JniClass.getInstance() == null)
				JniClass.createInstance(appContext);
			DbHelper.createInstance(appContext);
			isEvironmentStart = true;
		}
	}

	public void doStartAccount(Context context) {
		AccountCenter.createInstance(context);
	}
	
	public void doStartAccountIfNeed(Context context) {
		doStartApp(context);
		if (AccountCenter.getInstance() == null)
			AccountCenter.createInstance(context);
	}
	
	public void doExitAccount() {
		clearBitmapManager();
		clearPostsManager();
		AccountCenter.releaseInstance();
	}

	public void doExitApp() {
		AsyncManager.getInstance().close();
		clearBitmapManager();
		MediaManager.releaseInstance();
		DbHelper.releaseInstance();
		DpRunEnvironment.clear();
		isEvironmentStart = false;
	}
	
	public void clearPostsManager(){
		PostsManager pManager = PostsManager.getInstance();
		if(pManager != null)
			pManager.clearPosts();
	}

	private void clearBitmapManager() {
		MediaManager bManager = MediaManager.getInstance();
		if (bManager != null)
			bManager.clear();
	}

	public boolean isFirstLoginApp(Context context) {
		SharedPreferences preferences = SharedPreferencesUtils
				.getSharedUtilInstance().getSharedPreferences(
						context.getApplicationContext());
		// Defaults to true, so with no stored flag the app counts as used for the first time until
		// setFirstLoginApp writes false.
		return preferences.getBoolean(FLAG_APP_FIRSTUSE, true);
	}

	public void setFirstLoginApp(Context context, boolean isfirst) {
		SharedPreferences preferences = SharedPreferencesUtils
				.getSharedUtilInstance().getSharedPreferences(
						context.getApplicationContext());
		// commit writes synchronously, so the value is stored before the method returns.
		preferences.edit().putBoolean(FLAG_APP_FIRSTUSE, isfirst).commit();
	}
}
