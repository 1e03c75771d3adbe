/*
 * Backs a chat-style ListView of letters, drawing each one with either the owner's layout or the
 * other party's layout according to LetterDto.isOwner. Every row is a LinearLayout wrapper whose
 * single child is the chosen layout. A ViewHolder tag records which kind the row holds, and
 * getView swaps the child when a recycled row's kind no longer matches the letter. Avatars come
 * from the sender looked up in PostsManager and load through MediaManager. Avatar clicks are
 * forwarded to a weakly held listener.
 */
package com.welvorix.cloudlife.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.mod.LetterDto;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DynamicLetterAdapter extends BaseAdapter implements OnClickListener{
	private WeakReference<Context> mWRefContext = null;
	private WeakReference<ListView> mWRefListView = null;
	private WeakReference<OnClickListener> mWRefListener = null;
	private MediaManager mManager = null;
	private LayoutInflater inflater = null;
	private List<LetterDto> mLetterList = null;
	/**
	 * These are pools of detached item views, one pool per kind; getUserItemView and
	 * getOtherItemView take the first pooled view before inflating a new one.
	 */
	private List<View> mUserItemList = new LinkedList<View>();
	private List<View> mOtherItemList = new LinkedList<View>();
	
	public DynamicLetterAdapter(Context context, MediaManager manager, ListView listView, List<LetterDto> letterList, OnClickListener listener){
		mWRefContext = new WeakReference<Context>(context);
		inflater = LayoutInflater.from(context);
		// The list is copied, so later changes to the caller's list are not seen here; setList and
		// addTemporaryData only change this copy.
		mLetterList = new ArrayList<LetterDto>(letterList);
		mWRefListView = new WeakReference<ListView>(listView);
		mManager = manager;
		mWRefListener = new WeakReference<OnClickListener>(listener);
	}
	/**
	 * 用传入列表的内容替换本适配器的列表
	 * @param letterList
	 */
	public void setList(List<LetterDto> letterList) {
		mLetterList.clear();
		mLetterList.addAll(letterList);
	}
	/**
	 * Appends one letter at the end and does not notify observers, so the caller must call
	 * notifyDataSetChanged for it to appear.
	 */
	public void addTemporaryData(LetterDto letterDto) {
		mLetterList.add(letterDto);
	}
	@Override
	public int getCount() {
		return mLetterList.size();
	}

	@Override
	public Object getItem(int position) {
		return mLetterList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout linearLayout = (LinearLayout)convertView;
		ViewHolder viewHolder = null;
		
		LetterDto letterDto = mLetterList.get(position);
		ListView listView = mWRefListView.get();
		
		// A fresh wrapper takes its kind from this letter, so the mismatch check below is false
		// for newly built rows.
		if (linearLayout == null) {
			linearLayout = new LinearLayout(mWRefContext.get());
			viewHolder = new ViewHolder();
			viewHolder.isUserLetter = letterDto.isOwner();
			
			View view = init_View(parent, viewHolder);
			linearLayout.addView(view);
			linearLayout.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) linearLayout.getTag();
		}
		PostsUserMod postsUserMod = PostsManager.getInstance().getPostsUserManager().findPostsUserById(letterDto.getSenduser());
		
		// The recycled row was built for the other kind of sender. Its only child is dropped and
		// replaced by the matching layout, and init_View refills the holder's head and content
		// fields.
		if (letterDto.isOwner() != viewHolder.isUserLetter) {
			viewHolder.isUserLetter = letterDto.isOwner();
			
			removeView(linearLayout);
			View view = init_View(parent, viewHolder);
			linearLayout.addView(view);
		}
		viewHolder.content.setText(letterDto.getContent());
		String headImg = postsUserMod.getHeadimg();
		// The avatar is tagged with its row position and its drawable is cleared, so a recycled
		// row shows no stale image before the new one or the default is set.
		viewHolder.head.setTag(position);
		viewHolder.head.setImageDrawable(null);
		if (headImg.equals("")) {
			viewHolder.head.setImageResource(R.drawable.default_avatar);
		} else {
			mManager.setImageSrc(headImg, MediaDao.MediaUse.DYNAMIC_HEAD , listView, viewHolder.head, position, position, viewHolder.head.getId());
		}
		
		return linearLayout;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private View init_View(ViewGroup parent, ViewHolder viewHolder){
		View view = null;
		if (viewHolder.isUserLetter) {
			view = getUserItemView(parent);
			viewHolder.head = (ImageView) view.findViewById(R.id.letter_iv_userHead);
			viewHolder.content = (TextView) view.findViewById(R.id.letter_tv_userContent);
		} else {
			view = getOtherItemView(parent);
			viewHolder.head = (ImageView) view.findViewById(R.id.letter_iv_otherHead);
			viewHolder.content = (TextView) view.findViewById(R.id.letter_tv_otherContent);
		}
		// Size the avatar square to its background's intrinsic width
		int widthAndheight = viewHolder.head.getBackground().getIntrinsicWidth();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.head.getLayoutParams();
		params.width = widthAndheight;
		params.height = widthAndheight;

		viewHolder.head.setLayoutParams(params);
		// Avatar clicks go through onClick below, which forwards them to the listener passed to
		// the constructor.
		viewHolder.head.setOnClickListener(this);
		
		// setTextIsSelectable exists only from Honeycomb on, hence the runtime check alongside
		// @TargetApi.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			viewHolder.content.setTextIsSelectable(true);
		}
		return view;
	}
	private void removeView(ViewGroup parent) {
		// Index 0 is the wrapper's only child, added by getView.
		View view = parent.getChildAt(0);
		parent.removeView(view);
	}
	private View getUserItemView(ViewGroup parent){
		View view = null;
		if(mUserItemList.size()>0){
			view = mUserItemList.remove(0);
		} else {
			view = inflater.inflate(R.layout.dynamic_letter_list_useritem, parent, false);
		}
		return view;
	}
	private View getOtherItemView(ViewGroup parent){
		View view = null;
		if(mOtherItemList.size()>0){
			view = mOtherItemList.remove(0);
		} else {
			view = inflater.inflate(R.layout.dynamic_letter_list_otheritem, parent, false);
		}
		return view;
	}
	private class ViewHolder {
		boolean isUserLetter = false;
		ImageView head = null;
		TextView content = null;
	}
	@Override
	public void onClick(View view) {
		// The listener is held weakly, so it must stay referenced elsewhere for as long as the
		// list is shown.
		OnClickListener listener = mWRefListener.get();
		listener.onClick(view);
	}

}
