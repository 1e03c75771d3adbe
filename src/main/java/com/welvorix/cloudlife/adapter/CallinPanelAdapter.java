package com.welvorix.cloudlife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvorix.cloudlife.R;

/**
 * Control panel while the call rings: answer, open lock, hang up, in the order of
 * CallinActivity.ITEM_FIRST..ITEM_THIRD. Labels, icons and enabled flags are parallel by index;
 * a disabled cell is dimmed and not clickable.
 */
public class CallinPanelAdapter extends BaseAdapter {
	private final int[] labels;
	private final int[] icons;
	private final boolean[] enabled;

	private LayoutInflater inflater = null;

	public CallinPanelAdapter(Context context) {
		this(context, new int[] { R.string.callin_panel_answer, R.string.callin_panel_openlock,
				R.string.callin_panel_hangup }, new int[] { R.drawable.png_callin_answer,
				R.drawable.png_callin_openlock, R.drawable.png_callin_hangup }, new boolean[] { true, true, true });
	}

	CallinPanelAdapter(Context context, int[] labels, int[] icons, boolean[] enabled) {
		inflater = LayoutInflater.from(context);
		this.labels = labels;
		this.icons = icons;
		this.enabled = enabled;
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
		for (boolean e : enabled) {
			if (!e) return false;
		}
		return true;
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
