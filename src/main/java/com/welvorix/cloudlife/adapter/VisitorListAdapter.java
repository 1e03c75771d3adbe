/*
 * Lists visitor records, each row showing a time, a position text and a small picture. The given
 * list is copied at construction and on setList. Each new row's image view gets a fixed size from
 * measuring it, plus the caller's click listener if that is still reachable. On each call the
 * picture is reset to a placeholder and then handed to the shared media manager, with the list
 * view and position, to load the visitor's small image.
 */
package com.welvorix.cloudlife.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.lib.content.bean.daobeans.VisitorBean;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VisitorListAdapter extends BaseAdapter
{
	private WeakReference<LayoutInflater> mRefInflater = null;
	private WeakReference<ListView> mRefListView = null;
	/**
	 * Weakly held, so the caller must keep its own reference to the listener, or new rows get no
	 * click handler.
	 */
	private WeakReference<View.OnClickListener> mRefListener = null;
	private List<VisitorBean> mList = null;

	public VisitorListAdapter(LayoutInflater inflater, ListView lv,
			List<VisitorBean> list, View.OnClickListener l)
	{
		mRefInflater = new WeakReference<LayoutInflater>(inflater);
		mRefListView = new WeakReference<ListView>(lv);
		mRefListener = new WeakReference<View.OnClickListener>(l);
		mList=new ArrayList<VisitorBean>(list);
	}

	public void setList(ArrayList<VisitorBean> list)
	{
		mList = new ArrayList<VisitorBean>(list);
	}

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mList.get(position);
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
		// May already have been collected; it is passed to the media manager as is.
		ListView lv = mRefListView.get();
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_vivitor_list, parent,
					false);
			holder = new ViewHolder();
			holder.time = (TextView) convertView
					.findViewById(R.id.visitor_tv_time);
			holder.pos = (TextView) convertView
					.findViewById(R.id.visitor_tv_position);
			holder.pic = (ImageView) convertView
					.findViewById(R.id.visitor_iv_img);
			// fix the image size to its measured size
			holder.pic.measure(0, 0);
			// The cast requires the image's parent in the row layout to be a RelativeLayout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.pic
					.getLayoutParams();
			params.width = holder.pic.getMeasuredWidth();
			params.height = holder.pic.getMeasuredHeight();
			holder.pic.setLayoutParams(params);
			View.OnClickListener l = mRefListener.get();
			if (l != null)
			{
				holder.pic.setOnClickListener(l);
			}
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		VisitorBean bean = mList.get(position);
		holder.pos.setText(bean.getPos());
		// The position tag tells the click listener which row's picture was tapped and is updated
		// whenever the row is reused.
		holder.pic.setTag(position);
		// Set first so a recycled row shows no earlier visitor's picture before the manager sets
		// this one.
		holder.pic.setImageResource(R.drawable.jpg_visitor_item_img);
		MediaManager manager=MediaManager.getInstance();
		manager.setVisitorImageSrc(bean, lv, holder.pic,
				Integer.valueOf(position), position, R.id.visitor_iv_img,
				MediaDao.MediaUse.VISITOR_PIC_SMALL);
		
		holder.time.setText(bean.getTime());
		return convertView;
	}

	private class ViewHolder
	{
		TextView time = null;
		TextView pos = null;
		ImageView pic = null;
	}
}
