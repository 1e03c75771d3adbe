/*
 * Shows intercom doors as a grid of labelled cells and reads the caller's list directly rather
 * than a copy. getCount limits the grid to an even number of cells. getView fills each recycled
 * cell with the door's position text and a top icon chosen by door type. It also sets a background
 * that is white normally and light grey while pressed.
 */
package com.welvorix.cloudlife.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.util.StateDrawableUtil;
import com.welvorix.lib.content.bean.daobeans.IntercomBean;

import java.lang.ref.WeakReference;
import java.util.List;

public class OpenLockTableAdapter extends BaseAdapter
{
	private WeakReference<LayoutInflater> mRefInflater = null;
	/**
	 * Shared with the caller, so changes to it show once the adapter is notified.
	 */
	private List<IntercomBean> mIntercomList = null;

	public OpenLockTableAdapter(Context context, List<IntercomBean> list)
	{
		mRefInflater = new WeakReference<LayoutInflater>(
				LayoutInflater.from(context));
		mIntercomList = list ;
	}

	/**
	 * Example: 5 doors give a count of 4; OpenLockFragment shows the fifth door on its own below
	 * the grid. 0 or 1 doors give 0.
	 */
	@Override
	public int getCount()
	{
		// round the count down to an even number
		return mIntercomList.size()  & ~1;
	}

	@Override
	public Object getItem(int position)
	{
		// Any valid list index works here, including the odd last door that getCount leaves out of
		// the grid.
		return mIntercomList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// 1.创建view
		LayoutInflater inflater = mRefInflater.get();
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_openlock_intercom,
					parent, false);
			holder = new ViewHolder();
			holder.tv = (TextView) convertView
					.findViewById(R.id.openlock_tv_intercom);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		IntercomBean bean = mIntercomList.get(position);
		holder.tv.setText(bean.getPos());
		setDrawable(holder.tv,bean);
		// ARGB colours: opaque white normally, opaque light grey when pressed.
		StateDrawableUtil.setPressedBackgroundColor(convertView, 0xffffffff, 0xffe3e3e3);
		return convertView;
	}

	public void setDrawable(TextView tv, IntercomBean bean)
	{
		// 2.tv添加drawable
		Resources res = tv.getContext().getResources();
		Drawable d = null;
		// Only the type "communitydoor" gets the main-door icon. Every other type gets the default
		// icon, including null, since equals is called on the constant.
		if("communitydoor".equals(bean.getType()))
		{
			d = res.getDrawable(R.drawable.png_openlock_main);
		}
		else 
		{
			d = res.getDrawable(R.drawable.png_openlock_default);
		}
		d.setBounds(0, 0, d.getIntrinsicHeight(), d.getIntrinsicHeight());
		// The second argument is the top slot, so the icon sits above the door text.
		tv.setCompoundDrawables(null, d, null, null);
	}

	public class ViewHolder
	{
		TextView tv = null;
	}

}
