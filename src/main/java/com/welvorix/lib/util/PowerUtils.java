/*
 * Holds at most one wake lock and one keyguard lock in static fields. Repeated calls with on=true
 * take nothing extra, and a call with on=false gives back whatever is held. The method is
 * synchronized on the class, so the two fields change together.
 */
package com.welvorix.lib.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the screen and lifts the keyguard for an incoming call, and gives both back afterwards.
 */
public class PowerUtils {
	private static PowerManager.WakeLock mWakeLock = null;
	private static KeyguardManager.KeyguardLock mKeyguardLock = null;

	public static synchronized void requestSystemWakeUp(Context context, boolean on) {
		if (on) {
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "cloudlife:callin");
				mWakeLock.acquire();
			}
			if (mKeyguardLock == null) {
				KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				mKeyguardLock = km.newKeyguardLock("cloudlife");
				mKeyguardLock.disableKeyguard();
			}
		} else {
			if (mWakeLock != null) {
				// Released only while still held, because releasing a wake lock that is not held
				// throws.
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				mWakeLock = null;
			}
			if (mKeyguardLock != null) {
				mKeyguardLock.reenableKeyguard();
				mKeyguardLock = null;
			}
		}
	}
}
