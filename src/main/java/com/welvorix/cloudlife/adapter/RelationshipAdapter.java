/*
 * Lists users with an avatar, nickname and relationship icon. Every row shows either the shielded
 * or the followed icon, depending on the flag given at construction. Avatars with a non-empty
 * image name are loaded through the media manager, and empty names show a default avatar. A tap on
 * the relationship icon comes back to this adapter, which reads the row position from the icon's
 * tag and passes it to the caller's item click listener.
 */
package com.welvorix.cloudlife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RelationshipAdapter extends BaseAdapter implements
		View.OnClickListener
{
	private LayoutInflater inflater = null;
	/**
	 * Fixed for the adapter's life, so the same icon choice applies to every row.
	 */
	private boolean isShield = false;
	private AdapterView.OnItemClickListener mListener = null;
	private List<PostsUserMod> list = null;
	private MediaManager mBitmapManager = null;
	private WeakReference<ListView> refListView = null;

	public RelationshipAdapter(Context context,
			AdapterView.OnItemClickListener onItemClickListener, MediaManager m,
			ListView lv, boolean isShield)
	{
		inflater = LayoutInflater.from(context);
		mListener = onItemClickListener;
		this.isShield = isShield;
		// Starts empty, so getCount is 0 until setList is called.
		list = new ArrayList<PostsUserMod>();
		this.mBitmapManager = m;
		refListView = new WeakReference<ListView>(lv);
	}

	public void setList(List<PostsUserMod> list)
	{
		// Keeps the caller's list itself, not a copy.
		this.list = list;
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
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = inflater.inflate(
					R.layout.dynamic_relationship_list_item, parent, false);
			holder = new ViewHolder();
			holder.head = (ImageView) convertView
					.findViewById(R.id.relationshipItem_iv_head);
			holder.name = (TextView) convertView
					.findViewById(R.id.relationshipItem_tv_name);
			holder.relationship = (ImageView) convertView
					.findViewById(R.id.relationshipItem_iv_check);

			// One listener instance serves every row; the row is identified through the position
			// tag set later in getView.
			holder.relationship.setOnClickListener(RelationshipAdapter.this);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		PostsUserMod item = list.get(position);
		String headImg = item.getHeadimg();
		ListView lv = refListView.get();
		// An empty image name means the user has no avatar, so the bundled default is shown
		// instead.
		if (headImg.equals(""))
		{
			holder.head.setImageResource(R.drawable.default_avatar);
		}
		else
		{
			// The list view comes from a weak reference and is passed on as is. The position goes
			// in both as an Integer and as an int, together with the image view id.
			mBitmapManager.setImageSrc(headImg, MediaDao.MediaUse.DYNAMIC_HEAD, lv,
					holder.head, Integer.valueOf(position), position,
					R.id.relationshipItem_iv_head);
		}

		holder.name.setText(item.getNickname());
		if (isShield)
		{
			holder.relationship.setImageResource(R.drawable.dynamic_shielded);
		}
		else
		{
			holder.relationship.setImageResource(R.drawable.dynamic_followed);
		}
		holder.head.setTag(position);
		// Tags are rewritten on every call because recycled rows change position; onClick reads
		// this one.
		holder.relationship.setTag(position);
		return convertView;
	}

	@Override
	public void onClick(View v)
	{
		int position = (Integer) v.getTag();
		// The parent argument is null and the id is 0, so the listener can rely only on the
		// clicked view and the position.
		mListener.onItemClick(null, v, position, 0);
	}

	private class ViewHolder
	{
		ImageView head;
		TextView name;
		ImageView relationship;
	}
}
