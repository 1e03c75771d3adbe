/*
 * Lists users with an avatar, a nickname and a status icon. The icon shows shielded or followed on
 * every row, depending on the isShield flag given at construction. Taps on the status icon pass
 * through this adapter to the caller's listener, which can read the row position from the icon's
 * tag. Avatars go through MediaManager with the list view, position and view id, unless the head
 * image URL is empty.
 */
package com.welvorix.cloudlife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class DynamicRelationshipAdapter extends BaseAdapter implements View.OnClickListener{

	private LayoutInflater inflater = null;
	/**
	 * Fixed for the adapter's life: true shows the shielded icon on every row, false shows the
	 * followed icon.
	 */
	private boolean isShield = false;
	private View.OnClickListener mListener = null;
	/**
	 * Starts as an empty list; setList keeps the caller's list itself rather than a copy, so later
	 * changes to it show once the caller notifies the adapter.
	 */
	private List<PostsUserMod> list = null;
	private MediaManager mBitmapManager = null;
	private WeakReference<ListView> refListView = null;
	
	private class ViewHolder{
		ImageView head;
		TextView name;
		ImageView relationship;
	}
	
	public DynamicRelationshipAdapter(Context context,View.OnClickListener listener,MediaManager manager,ListView listView,boolean isShield){
		inflater = LayoutInflater.from(context);
		mListener = listener;
		this.isShield = isShield;
		list = new ArrayList<PostsUserMod>();
		mBitmapManager = manager;
		refListView = new WeakReference<ListView>(listView);
	}
	
	public void setList(List<PostsUserMod> list){
		this.list = list;
	}
	
	public List<PostsUserMod> getList(){
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(null == convertView){
			convertView = inflater.inflate(R.layout.dynamic_relationship_list_item, parent, false);
			holder = new ViewHolder();
			holder.head = (ImageView) convertView.findViewById(R.id.relationshipItem_iv_head);
			holder.name = (TextView) convertView.findViewById(R.id.relationshipItem_tv_name);
			holder.relationship= (ImageView) convertView.findViewById(R.id.relationshipItem_iv_check);
			// Only the status icon is clickable; it is wired once per inflated row and stays wired
			// through recycling.
			holder.relationship.setOnClickListener(this);
			
			convertView.setTag(holder);
		}else{
			holder =(ViewHolder)convertView.getTag();
		}
		
		PostsUserMod mod = list.get(position);
		String headImg = mod.getHeadimg();
		final ListView listView = refListView.get(); 
		
		// An empty head image URL means the default avatar is shown instead of loading one.
		if(headImg.equals("")){
			holder.head.setImageResource(R.drawable.default_avatar);
		}else{
			mBitmapManager.setImageSrc(headImg, MediaDao.MediaUse.DYNAMIC_HEAD, listView, holder.head, null,position,R.id.relationshipItem_iv_head);
		}
		holder.name.setText(mod.getNickname());
		
		if(isShield){
			holder.relationship.setImageResource(R.drawable.dynamic_shielded);
		}else{
			holder.relationship.setImageResource(R.drawable.dynamic_followed);
		}
		
		// Both tags are rewritten on each bind, so a recycled icon reports the row it now shows.
		holder.head.setTag(position);
		holder.relationship.setTag(position);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Forwards the tapped status icon unchanged; the receiver gets the row from v.getTag().
		mListener.onClick(v);
	}

}
