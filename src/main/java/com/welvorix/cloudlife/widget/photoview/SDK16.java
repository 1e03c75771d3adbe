/*
 * Schedules a runnable on a view: a plain post when VersionUtils.isEarlyVersion(JELLY_BEAN) holds,
 * otherwise postOnAnimation for the next animation frame.
 */
package com.welvorix.cloudlife.widget.photoview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.welvorix.lib.util.VersionUtils;

public class SDK16 {

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void postOnAnimation(View view, Runnable runnable) {
		if (VersionUtils.isEarlyVersion(Build.VERSION_CODES.JELLY_BEAN))
			view.post(runnable);
		else
			view.postOnAnimation(runnable);
	}
}
