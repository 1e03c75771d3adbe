/*
 * Lists rooms for selection as one text row per room, using the caller's list directly. Each row
 * joins community, area, building, unit and room number with no separator. A row's text view gets
 * its normal and pressed background colours once at inflation and keeps them when recycled.
 */
package com.welvorix.cloudlife.adapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.util.StateDrawableUtil;
import com.welvorix.lib.content.bean.daobeans.RoomBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RoomSelectAdapter extends BaseAdapter
{
	private ArrayList<RoomBean> list = null;
	private WeakReference<LayoutInflater> refInflater = null;

	public RoomSelectAdapter(LayoutInflater inflater, ArrayList<RoomBean> list)
	{
		refInflater = new WeakReference<LayoutInflater>(inflater);
		this.list = list;
	}

	@Override
	public int  getCount()
	{
		return list.size();
	}

	@Override
	public RoomBean getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		LayoutInflater inflater = refInflater.get();
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_roomselect_list,
					parent, false);
			Resources res = convertView.getResources();
			holder = new ViewHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.roomselect_tv_item);
			convertView.setTag(holder);
			StateDrawableUtil.setPressedBackgroundColor(holder.tv, res.getColor(R.color.roomselect_item_normal),
					res.getColor(R.color.roomselect_item_press));
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		RoomBean room=list.get(position);
		// With string concatenation, a null part shows up as the text null within the joined
		// label.
		holder.tv.setText(room.getCommunity() + room.getArea() + room.getBuild() + room.getUnit() + room.getNo());

		return convertView;
	}

	private class ViewHolder
	{
		TextView tv = null;
	}
}
