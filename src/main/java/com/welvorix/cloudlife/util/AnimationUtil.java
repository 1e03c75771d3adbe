package com.welvorix.cloudlife.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

/**
 * One-shot view animations. Each keeps its end state (fillAfter).
 */
public class AnimationUtil {

	/**
	 * Spins the view about its centre; repeatCount -1 (Animation.INFINITE) repeats for ever.
	 */
	public static void rotate(View view, float fromDeg, float toDeg, long ms, int repeatCount) {
		RotateAnimation anim = new RotateAnimation(fromDeg, toDeg, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(ms);
		anim.setRepeatCount(repeatCount);
		anim.setInterpolator(new LinearInterpolator());
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}

	public static void translate(View view, float fromX, float toX, float fromY, float toY, long ms) {
		translate(view, fromX, toX, fromY, toY, ms, null);
	}

	/**
	 * Values are fractions of the view's own size.
	 */
	public static void translate(View view, float fromX, float toX, float fromY, float toY, long ms,
			Animation.AnimationListener listener) {
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
				Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, toY);
		anim.setDuration(ms);
		anim.setFillAfter(true);
		anim.setAnimationListener(listener);
		view.startAnimation(anim);
	}

	public static void alpha(View view, float from, float to, long ms) {
		AlphaAnimation anim = new AlphaAnimation(from, to);
		anim.setDuration(ms);
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}
}
