package com.welvorix.cloudlife.util;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

/**
 * Builds pressed/normal StateListDrawables and puts them on views.
 */
public class StateDrawableUtil {
	private static final int[] STATE_PRESSED = new int[] { android.R.attr.state_pressed };
	private static final int[] STATE_NORMAL = new int[] {};

	private static StateListDrawable create(Drawable normal, Drawable pressed) {
		StateListDrawable sld = new StateListDrawable();
		sld.addState(STATE_PRESSED, pressed);
		sld.addState(STATE_NORMAL, normal);
		return sld;
	}

	/**
	 * Sets the pair as the TextView's top compound drawable, keeping the other three.
	 */
	public static void setPressedTopCompound(TextView view, int normalRes, int pressedRes) {
		Resources res = view.getResources();
		StateListDrawable sld = create(res.getDrawable(normalRes), res.getDrawable(pressedRes));
		Drawable[] old = view.getCompoundDrawables();
		view.setCompoundDrawablesWithIntrinsicBounds(old[0], sld, old[2], old[3]);
	}

	public static void setPressedBackground(View view, int normalRes, int pressedRes) {
		Resources res = view.getResources();
		view.setBackgroundDrawable(create(res.getDrawable(normalRes), res.getDrawable(pressedRes)));
	}

	public static void setPressedBackgroundColor(View view, int normalColor, int pressedColor) {
		view.setBackgroundDrawable(create(new ColorDrawable(normalColor), new ColorDrawable(pressedColor)));
	}
}
