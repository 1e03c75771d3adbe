/*
 * Drives the main settings popup list, which has five fixed rows, each a string resource with an
 * optional left icon. The label and icon arrays are parallel and indexed by row position. The
 * SETTING_ITEM constants name those same positions, so all three must keep the same order. getView
 * reuses a row's text view through a holder and reapplies text, icon and pressed-state background
 * on every call.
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

public class MainSettingAdapter extends BaseAdapter
{
	/**
	 * Row labels, where the index in this array is the row position.
	 */
	private final int[] array = new int[] { R.string.main_setting_me,
			R.string.main_setting_alarm, R.string.main_setting_changeaccount,
			R.string.main_setting_update, R.string.main_setting_exit };

	/**
	 * Left icons matching the labels by index; -1 means the row has no icon, as for the exit row.
	 */
	private final int[] resources = new int[] { R.drawable.png_main_popup_me,
			R.drawable.png_main_popup_alarm,
			R.drawable.png_main_popup_changeaccount,
			R.drawable.png_main_popup_update, -1 };
	
	public static final int SETTING_ITEM_ME = 0x00;
	public static final int SETTING_ITEM_ALARM = 0x01;
	public static final int SETTING_ITEM_CHANGEACCOUNT = 0x02;
	public static final int SETTING_ITEM_UPDATE = 0x03;
	public static final int SETTING_ITEM_EXIT = 0x04;

	private WeakReference<LayoutInflater> mRefInflater = null;

	public MainSettingAdapter(LayoutInflater inflater)
	{
		mRefInflater = new WeakReference<LayoutInflater>(inflater);
	}

	@Override
	public int getCount()
	{
		return array.length;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the row's string resource id, not its text.
		return array[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = mRefInflater.get();
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_main_setting, parent,
					false);
			holder = new ViewHolder();
			holder.tv = (TextView) convertView
					.findViewById(R.id.main_tv_settingitem);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv.setText(inflater.getContext().getText(array[position]));
		setDrawable(holder.tv, position);
		StateDrawableUtil.setPressedBackground(holder.tv,
				R.drawable.png_main_popup_normal,
				R.drawable.png_main_popup_selected);
		return convertView;
	}

	private void setDrawable(TextView tv, int position)
	{
		Drawable d = null;
		// The drawable needs explicit bounds because setCompoundDrawables draws at the bounds it
		// is given. When there is no icon, null is passed, which clears an icon that a recycled
		// row had at another position.
		if (resources[position] != -1)
		{
			d = tv.getContext().getResources().getDrawable(resources[position]);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		}
		tv.setCompoundDrawables(d, null, null, null);
	}

	private class ViewHolder
	{
		TextView tv = null;
	}
}
