package com.welvorix.cloudlife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvorix.cloudlife.R;

/**
 * Control panel during a call: open lock, hang up. A disabled cell is dimmed and not clickable.
 */
public class CallinAudioAdapter extends BaseAdapter {
	private final int[] labels = new int[] { R.string.callin_panel_openlock,
			R.string.callin_panel_hangup };
	private final int[] icons = new int[] { R.drawable.png_callin_openlock,
			R.drawable.png_callin_hangup };
	private final boolean[] enabled;

	private LayoutInflater inflater = null;

	public CallinAudioAdapter(Context context, boolean openLockEnabled, boolean hangupEnabled) {
		inflater = LayoutInflater.from(context);
		enabled = new boolean[] { openLockEnabled, hangupEnabled };
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return enabled[0] && enabled[1];
	}

	@Override
	public boolean isEnabled(int position) {
		return enabled[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = (TextView) inflater.inflate(R.layout.item_callin_panel, parent, false);
		}
		tv.setText(labels[position]);
		tv.setCompoundDrawablesWithIntrinsicBounds(0, icons[position], 0, 0);
		tv.setAlpha(enabled[position] ? 1f : 0.4f);
		return tv;
	}
}
