package com.welvorix.cloudlife.adapter;

import android.content.Context;

import com.welvorix.cloudlife.R;

/**
 * Control panel during a call: open lock, hang up, each enabled by its flag.
 */
public class CallinAudioAdapter extends CallinPanelAdapter {

	public CallinAudioAdapter(Context context, boolean openLockEnabled, boolean hangupEnabled) {
		super(context, new int[] { R.string.callin_panel_openlock, R.string.callin_panel_hangup },
				new int[] { R.drawable.png_callin_openlock, R.drawable.png_callin_hangup },
				new boolean[] { openLockEnabled, hangupEnabled });
	}
}
