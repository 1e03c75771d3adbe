/*
 * Lists letter-history entries. Each row shows a user's avatar, nickname, content and a relative
 * or formatted time, plus cancel and delete buttons. The adapter is the click listener for both
 * buttons and forwards the clicked view with its row position to an
 * OnChildOfListItemClickListener. Avatars load through MediaManager or fall back to a default
 * image. formatDisplayTime turns a millisecond timestamp into a short label.
 */
package com.welvorix.cloudlife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.listener.OnChildOfListItemClickListener;
import com.welvorix.cloudlife.mod.LetterHistoryDto;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DynamicLetterHistoryAdapter extends BaseAdapter implements OnClickListener{
	private LayoutInflater inflater = null;
	private OnChildOfListItemClickListener mListener = null;
	private WeakReference<ListView> mRefListView = null;
	private ArrayList<LetterHistoryDto> mList = null;
	private MediaManager mManager = null;
	
	public DynamicLetterHistoryAdapter(Context context, MediaManager bmpManager, ListView listView, OnChildOfListItemClickListener listener, ArrayList<LetterHistoryDto> list){
		inflater = LayoutInflater.from(context);
		mManager = bmpManager;
		mRefListView = new WeakReference<ListView>(listView);
		mListener = listener;
		mList = list;
	}
	public void setList(ArrayList<LetterHistoryDto> list) {
		// Keeps the passed list itself rather than a copy, so later edits to that list show up
		// here; callers must notify the adapter to redraw.
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.dynamic_letterhistory_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.head = (ImageView) convertView.findViewById(R.id.letterHistory_iv_head);
			viewHolder.name = (TextView) convertView.findViewById(R.id.letterHistory_tv_name);
			viewHolder.content = (TextView) convertView.findViewById(R.id.letterHistory_tv_content);
			viewHolder.time = (TextView) convertView.findViewById(R.id.letterHistory_tv_time);
			viewHolder.cancel = (Button) convertView.findViewById(R.id.letterHistory_btn_cancel);
			viewHolder.delete = (Button) convertView.findViewById(R.id.letterHistory_btn_delete);
			viewHolder.cancel.setOnClickListener(this);
			viewHolder.delete.setOnClickListener(this);
			
			convertView.setTag(viewHolder);
			// Blocking descendant focus keeps the buttons from taking focus from the row, so the
			// ListView's own item clicks can still fire.
			ViewGroup ll = (ViewGroup) convertView;
			ll.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); // 子控件不获取焦点
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Recycled rows must report their current position
		viewHolder.cancel.setTag(position);
		viewHolder.delete.setTag(position);
		ListView listView = mRefListView.get();
		
		LetterHistoryDto temp = mList.get(position);
		PostsUserMod postsUserMod = temp.getUserinfo();
		
		viewHolder.name.setText(postsUserMod.getNickname());
		viewHolder.content.setText(temp.getContent());
		
		viewHolder.head.setTag(position);
		// The recycled drawable is cleared before the avatar loads or falls back to the default
		// image.
		viewHolder.head.setImageDrawable(null);
		
		if (postsUserMod.getHeadimg().equals("")) {
			viewHolder.head.setImageResource(R.drawable.default_avatar);
		} else {
			mManager.setImageSrc(postsUserMod.getHeadimg(), MediaDao.MediaUse.DYNAMIC_HEAD, listView, viewHolder.head, position, position, R.id.letterHistory_iv_head);
		}
		// This pattern puts hour:minute on one line and the date below it; formatDisplayTime only
		// uses it for entries older than the day before yesterday.
		viewHolder.time.setText(formatDisplayTime(temp.getCurtime(), "HH:mm\nyyyy/MM/dd"));
		return convertView;
	}
	/**
	 * 格式化时间
	 * @param timeMillis
	 * @param display
	 */
	public static String formatDisplayTime(long timeMillis, String display) {
		// Returns an empty string when timeMillis is zero or negative, or when parsing fails.
		String str = "";
		long min = 60 * 1000L;
		long hour = 60L * min;
		long day = 24L * hour;
		if ( timeMillis > 0) {
			try {
				Date date = new Date(timeMillis);
				SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
				
				Date now = new Date();
				// Formatting then parsing with yyyy-MM-dd truncates both now and the timestamp to
				// local midnight, so their difference is a whole number of days.
				Date today = dayFormat.parse(dayFormat.format(now));
				date = dayFormat.parse(dayFormat
						.format(date));
				if (timeMillis != 0) {
					long l = today.getTime() - date.getTime();
					// A day difference of 0 gives an elapsed-time label, 1 gives yesterday and 2
					// the day before yesterday; anything larger uses the display pattern. For
					// example, 23:59 two calendar days ago counts as 2 days however few hours have
					// passed.
					if (l / day <= 2) {
						if (l / day <= 1) {
							if (l / day == 0) {
								// On the same day the elapsed time is measured from the real
								// timestamp. l / min and l / hour are long division, so 150000 ms
								// gives 2 minutes and 11700000 ms gives 3 hours.
								l = now.getTime() - timeMillis;
								if(l<min){
									str = "刚刚";
								} else if (l<hour){
									str = ((int) Math.ceil(l / min)) + "分钟前";
								} else {
									str = ((int) Math.ceil(l / hour)) + "小时前";
								}
							} else {
								str = "昨天";
							}
						} else {
							str = "前天";
						}
					} else {

						SimpleDateFormat displayFormat = new SimpleDateFormat(display);
						str = displayFormat.format(timeMillis);
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return str;
	}
	@Override
	public void onClick(View view) {
		// Each button's tag holds the row position set in getView, and that position is what gets
		// passed on.
		mListener.onChildOfListItemClick(view, (Integer)view.getTag());
	}
	private class ViewHolder{
		ImageView head = null;
		TextView name = null;
		TextView content = null;
		TextView time = null;
		Button cancel = null;
		Button delete = null;
	}
}
