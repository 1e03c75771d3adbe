/*
 * Shows life messages as list rows. The constructor and setList each copy the given list, so later
 * changes to the caller's list reach the adapter only through another setList call. getView
 * inflates a row once and sets the fixed parts there: header image, sender name and hidden menu.
 * On every call it fills the row's content and time from the bean at that position.
 */
package com.welvorix.cloudlife.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.util.Time2TextUtil;
import com.welvorix.lib.content.bean.daobeans.LifeMsgBean;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;

public class LifeMsgListAdapter extends BaseAdapter
{
	/**
	 * Weakly held; getView assumes the inflater is still reachable whenever a new row must be
	 * inflated.
	 */
	private WeakReference<LayoutInflater> refInflater = null;
	private ArrayList<LifeMsgBean> list = null;

	public LifeMsgListAdapter(LayoutInflater inflater,
			ArrayList<LifeMsgBean> list)
	{
		refInflater = new WeakReference<LayoutInflater>(inflater);
		this.list = new ArrayList<LifeMsgBean>(list);
	}

	public void setList(ArrayList<LifeMsgBean> list)
	{
		this.list = new ArrayList<LifeMsgBean>(list);
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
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
		LayoutInflater inflater = refInflater.get();
		ViewHolder holder = null;
		// Setup that is the same for every message happens only for a newly inflated row, and
		// recycled rows keep it.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_dynamic_info, parent,
					false);
			holder = new ViewHolder();
			holder.time = (TextView) convertView
					.findViewById(R.id.dynamic_tv_time);
			holder.content = (TextView) convertView
					.findViewById(R.id.dynamic_tv_content);
			ImageView header=(ImageView) convertView.findViewById(R.id.dynamic_iv_headImg);
			TextView username=(TextView) convertView.findViewById(R.id.dynamic_tv_userName);
			View menu=convertView.findViewById(R.id.dynamic_layout_menu);
			header.setImageResource(R.drawable.png_lifemsg_item_header);
			username.setText(R.string.lifemsg_item_manager);
			menu.setVisibility(View.GONE);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		LifeMsgBean bean = list.get(position);
		String summary=bean.getSummary();
		// strip a trailing short entity fragment after the last '&'
		int place=summary.lastIndexOf("&");
		// Example: "hello world&am" has length 14 and '&' at 11, so 14 - 11 = 3 and it becomes
		// "hello world". With no '&', place is -1, and the length check keeps short strings
		// untouched. A complete entity ("&amp;") or plain text ("& co") after it is kept.
		if(summary.length()-place<=5&&summary.length()>5&&summary.substring(place+1).matches("#?\\w*"))
		{
			summary=summary.substring(0,place);
		}
		// Html.fromHtml renders tags and entities in the summary, which is why a cut-off entity is
		// trimmed first.
		holder.content.setText(Html
				.fromHtml(summary));
		try
		{
			// Converts the stored time from the year-first pattern into the hour-first display
			// pattern. If parsing fails, the stack trace is printed and the row keeps its previous
			// time text, which for a recycled row belongs to another message.
			holder.time.setText(Time2TextUtil.formatDisplayTime(
					bean.getTime(), "yyyy-MM-dd HH:mm:ss", "HH:mm yyyy/MM/dd"));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewHolder
	{
		TextView time = null;
		TextView content = null;
	}
}
