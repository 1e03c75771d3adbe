/*
 * Supplies the rows of a fixed four-entry popup menu, each a text label with a leading icon. The
 * names and drawables arrays are parallel by index, so entry i shows names[i] with drawables[i].
 * getView reuses rows through a holder and reapplies the text, icon and pressed background on
 * every bind.
 */
package com.welvorix.cloudlife.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.util.StateDrawableUtil;

import java.lang.ref.WeakReference;

public class DynamicPopupAdapter extends BaseAdapter {
	/**
	 * The order here is the menu order and must match the order in drawables.
	 */
	private final int[] names = { R.string.dynamic_mydynamic,
			R.string.dynamic_speak, R.string.dynamic_shield,
			R.string.dynamic_attention };
	private final int[] drawables = { R.drawable.png_dynamic_pull_mydynamic,
			R.drawable.png_dynamic_pull_speak,
			R.drawable.png_dynamic_pull_shield,
			R.drawable.png_dynamic_pull_attention };
	/**
	 * Held weakly; getView uses whatever get() returns both to inflate rows and to resolve label
	 * text.
	 */
	private WeakReference<LayoutInflater> mRefInflater = null;
	private boolean isNewLetter = false;
	
	private class ViewHolder {
		TextView tv = null;
	}

	public DynamicPopupAdapter(LayoutInflater inflater) {
		mRefInflater = new WeakReference<LayoutInflater>(inflater);
	}
	public void setIsNewLetter(boolean isNewLetter){
		this.isNewLetter = isNewLetter;
	}
	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the string resource id, not the text.
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = mRefInflater.get();
		ViewHolder holder = null;
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_main_setting,
					parent, false);
			holder = new ViewHolder();
			holder.tv = (TextView) convertView
					.findViewById(R.id.main_tv_settingitem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv.setText(inflater.getContext().getText(names[position]));
		setDrawable(holder.tv,position);
		// The pressed background switches between the popup normal and selected pictures and is
		// set again on every bind.
		StateDrawableUtil.setPressedBackground(holder.tv,
				R.drawable.png_main_popup_normal,
				R.drawable.png_main_popup_selected);
		return convertView;
	}

	private void setDrawable(TextView tv,int position){
		Drawable drawable = null;
		// An entry of -1 leaves the drawable null, which clears any left icon on a recycled row.
		if (drawables[position] != -1){
			drawable = tv.getContext().getResources().getDrawable(drawables[position]);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
		}
		tv.setCompoundDrawables(drawable, null, null, null);
	}
}
