/*
 * Binds a list of posts to feed rows that show the author's nickname and avatar, the post text, no
 * image, one image or an image grid, a like count with a selected or normal icon, a comment count
 * and a formatted time. getView looks up each author through the PostsManager's user manager and
 * writes the row position into the tag of every clickable child. A single onClick switch then maps
 * view ids to the space, image, like/comment and other listeners. Grid taps go through
 * OnImageTableItemClickListener, and changeGoodSelect updates one visible row's like icon and
 * count without rebinding it.
 */
package com.welvorix.cloudlife.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.cloudlife.util.StateDrawableUtil;
import com.welvorix.cloudlife.util.Time2TextUtil;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DynamicListAdapter extends BaseAdapter implements View.OnClickListener {
	private PostsManager mPostsManager = null;
	private MediaManager mManager = null;
	/**
	 * Holds a private copy of the caller's list, so later changes the caller makes to its own list
	 * don't show here until setList is called; getList returns this copy, not the caller's list.
	 */
	private List<PostsMod> mPostsList = null;
	private LayoutInflater inflater = null;
	private OnImageTableClickListener mTableClickListener = null;
	private OnTextViewClickListener mTextViewListener = null;
	private OnSpaceEnterListener mSpaceListener = null;
	private OnOtherClickListener mOtherListener = null;
	/**
	 * Held weakly, so getView may pass null on to MediaManager.setImageSrc once the list view is
	 * gone.
	 */
	private WeakReference<ListView> mWRefListView = null;

	/**
	 * Tells OnTextViewClickListener whether the like block or the comment block was tapped.
	 */
	public enum TextViewSwitch {
		TEXTVIEW_GOOD, TEXTVIEW_COMMENT;
	}

	private class ViewHolder {
		ImageView headimg = null;
		TextView userName = null;
		TextView content = null;
		GridView image = null;// 多图显示
		ImageView singleImg = null;// 单图显示
		TextView good = null;
		TextView comment = null;
		TextView other = null;
		ViewGroup goodSelect = null;
		ViewGroup commentSelect = null;
		ViewGroup otherSelect = null;
		TextView time = null;
		/**
		 * Created once per inflated row and reused after that; its URL array is replaced each time
		 * a multi-image post is bound.
		 */
		DynamicImgTableAdapter adapter = null;
	}

	public DynamicListAdapter(Context context, PostsManager postsManager,
			MediaManager bitmapManager, ListView listView, List<PostsMod> list,
			OnImageTableClickListener tableClickListener, OnTextViewClickListener textViewListener,
			OnSpaceEnterListener spaceListener) {
		mPostsManager = postsManager;
		mManager = bitmapManager;
		mWRefListView = new WeakReference<ListView>(listView);
		inflater = LayoutInflater.from(context);
		mPostsList = new ArrayList<PostsMod>(list);
		mTableClickListener = tableClickListener;
		mTextViewListener = textViewListener;
		mSpaceListener = spaceListener;
	}

	public void setOnOtherClickListener(OnOtherClickListener listener) {
		this.mOtherListener = listener;
	}

	/**
	 * Only swaps in a copy of the data; the caller still has to call notifyDataSetChanged for
	 * visible rows to refresh.
	 */
	public void setList(List<PostsMod> list) {
		mPostsList = new ArrayList<PostsMod>(list);
	}

	public List<PostsMod> getList() {
		return mPostsList;
	}

	@Override
	public int getCount() {
		return mPostsList.size();
	}

	@Override
	public PostsMod getItem(int position) {
		return mPostsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id changes whenever items are inserted or removed before
		// it.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final ListView listView = mWRefListView.get();

		// A row is inflated, wired and given pressed backgrounds only once; recycled rows get back
		// their holder, listeners and backgrounds through the view's tag.
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_dynamic_info,
					parent, false);
			holder = new ViewHolder();
			holder.headimg = (ImageView) convertView
					.findViewById(R.id.dynamic_iv_headImg);
			holder.userName = (TextView) convertView
					.findViewById(R.id.dynamic_tv_userName);
			holder.content = (TextView) convertView
					.findViewById(R.id.dynamic_tv_content);
			holder.image = (GridView) convertView
					.findViewById(R.id.dynamic_gv_imgTable);
			holder.singleImg = (ImageView) convertView
					.findViewById(R.id.dynamic_iv_singleImg);
			holder.good = (TextView) convertView
					.findViewById(R.id.dynamic_tv_good);
			holder.comment = (TextView) convertView
					.findViewById(R.id.dynamic_tv_reply);
			holder.other = (TextView) convertView
					.findViewById(R.id.dynamic_tv_other);

			holder.goodSelect = (ViewGroup) convertView
					.findViewById(R.id.dynamic_layout_good);
			holder.commentSelect = (ViewGroup) convertView
					.findViewById(R.id.dynamic_layout_reply);
			holder.otherSelect = (ViewGroup) convertView
					.findViewById(R.id.dynamic_layout_other);
			holder.time = (TextView) convertView
					.findViewById(R.id.dynamic_tv_time);

			holder.adapter = new DynamicImgTableAdapter(inflater, mManager,
					holder.image);
			holder.image.setAdapter(holder.adapter);

			// The grid listener holds the grid weakly and reads the post index from the grid's tag
			// at click time, so it stays correct after the row is recycled to another position.
			holder.image
					.setOnItemClickListener(new OnImageTableItemClickListener(
							holder.image));
			// All other clickable children share this adapter's onClick, which tells them apart by
			// view id and reads the row from the view's tag.
			holder.singleImg.setOnClickListener(DynamicListAdapter.this);
			holder.goodSelect.setOnClickListener(DynamicListAdapter.this);
			holder.commentSelect.setOnClickListener(DynamicListAdapter.this);
			holder.otherSelect.setOnClickListener(DynamicListAdapter.this);

			holder.headimg.setOnClickListener(DynamicListAdapter.this);
			holder.userName.setOnClickListener(DynamicListAdapter.this);

			Resources res = convertView.getResources();
			// Each action block shows the e4e4e4 color while pressed and the alpha color
			// otherwise.
			StateDrawableUtil
					.setPressedBackgroundColor(holder.goodSelect,
							res.getColor(R.color.alpha),
							res.getColor(R.color.e4e4e4));
			StateDrawableUtil.setPressedBackgroundColor(holder.commentSelect,
					res.getColor(R.color.alpha), res.getColor(R.color.e4e4e4));
			StateDrawableUtil.setPressedBackgroundColor(holder.otherSelect,
					res.getColor(R.color.alpha), res.getColor(R.color.e4e4e4));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PostsMod posts = mPostsList.get(position);
		// findPostsUserById must return a user for every post's author id, because its nickname
		// and head image are read right away.
		PostsUserMod author = mPostsManager.getPostsUserManager()
				.findPostsUserById(posts.getAuthorid());

		holder.userName.setText(author.getNickname());
		holder.content.setText(posts.getContent());
		String headImg = author.getHeadimg();

		// The avatar is blanked to white before the new image is set, so a recycled row stops
		// showing the previous author; an empty head image URL falls back to the default avatar.
		holder.headimg.setTag(position);
		holder.headimg.setImageDrawable(new ColorDrawable(Color.WHITE));
		if (headImg.equals("")) {
			holder.headimg.setImageResource(R.drawable.default_avatar);
		} else {
			mManager.setImageSrc(headImg, MediaDao.MediaUse.DYNAMIC_HEAD, listView,
					holder.headimg, Integer.valueOf(position), position,
					R.id.dynamic_iv_headImg);
		}
		String[] urls = posts.getUrls();
		// No URLs hide both image views, exactly one URL uses the single ImageView with the
		// small-picture use, and two or more fill the grid.
		if (urls.length != 0) {
			if (urls.length == 1) {
				mManager.setImageSrc(urls[0], MediaDao.MediaUse.DYNAMIC_PIC_SMALL,
						listView, holder.singleImg, null, position,
						R.id.dynamic_iv_singleImg);
				holder.image.setVisibility(View.GONE);
				holder.singleImg.setVisibility(View.VISIBLE);
			} else {
				holder.adapter.setArgume(urls);
				holder.adapter.notifyDataSetChanged();
				// The grid is at most three columns wide: 2 URLs give 2 columns, and 5 URLs give 3
				// columns over two rows.
				holder.image.setNumColumns(urls.length < 3 ? urls.length : 3);
				holder.image.setVisibility(View.VISIBLE);
				holder.singleImg.setVisibility(View.GONE);
			}
		} else {
			holder.image.setVisibility(View.GONE);
			holder.singleImg.setVisibility(View.GONE);
		}

		// Tags are rewritten on every bind; otherwise a recycled view would report the position it
		// was first bound to.
		holder.image.setTag(position);
		holder.singleImg.setTag(position);
		holder.goodSelect.setTag(position);
		holder.commentSelect.setTag(position);
		holder.otherSelect.setTag(position);
		holder.userName.setTag(position);

		// The like count is the length of the getGood array, while the comment count is getComment
		// printed as it is.
		holder.good.setText(posts.getGood().length+"");
		Context context = inflater.getContext();
		// Bounds must be set by hand because setCompoundDrawables draws with the drawable's
		// current bounds instead of its intrinsic size.
		if(posts.isGood()){
			@SuppressWarnings("deprecation")
			Drawable goodDrawable = context.getResources().getDrawable(R.drawable.info_btn_good_selected);
			goodDrawable.setBounds(0, 0, goodDrawable.getIntrinsicWidth(), goodDrawable.getIntrinsicHeight());
			holder.good.setCompoundDrawables(goodDrawable, null, null, null);
		}else{
			@SuppressWarnings("deprecation")
			Drawable goodDrawable = context.getResources().getDrawable(R.drawable.info_btn_good_normal);
			goodDrawable.setBounds(0, 0, goodDrawable.getIntrinsicWidth(), goodDrawable.getIntrinsicHeight());
			holder.good.setCompoundDrawables(goodDrawable, null, null, null);
		}
		holder.comment.setText(posts.getComment() + "");
		// If formatting throws ParseException, the stack trace is printed and the time view keeps
		// whatever text it already had.
		try {
			holder.time.setText(Time2TextUtil.formatDisplayTime(posts
					.getTime(), "HH:mm yyyy/MM/dd"));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Every view registered here carries an Integer position tag from getView, and the id
		// switch decides which listener receives it.
		int position = (Integer) v.getTag();
		switch (v.getId()) {
		case R.id.dynamic_iv_headImg:
			mSpaceListener.onSpaceEnter(position);
			break;
		case R.id.dynamic_tv_userName:
			mSpaceListener.onSpaceEnter(position);
			break;
		// 单图点击监听
		case R.id.dynamic_iv_singleImg:
			int index = (Integer) v.getTag();
			PostsMod posts = mPostsList.get(index);
			mTableClickListener.onImageTableClick(posts.getUrls(), position);
			break;
		// 点赞
		case R.id.dynamic_layout_good:
			mTextViewListener.onTextViewClick(TextViewSwitch.TEXTVIEW_GOOD,
					position);
			break;
		// 评论
		case R.id.dynamic_layout_reply:
			mTextViewListener.onTextViewClick(TextViewSwitch.TEXTVIEW_COMMENT,
					position);
			break;
		case R.id.dynamic_layout_other:
			// The other listener is optional and only set through setOnOtherClickListener, hence
			// the null check.
			if(null != mOtherListener){
				mOtherListener.onOtherClick(position);
			}
			break;
		}
	}
	/**
	 * Updates a row already on screen: rootView must be that row's view, since dynamic_tv_good is
	 * looked up inside it. isGood picks the selected or normal icon and size becomes the shown
	 * count, so size 4 shows "4". The PostsMod is not changed, so the next getView shows whatever
	 * the post itself holds.
	 */
	public void changeGoodSelect(View rootView,boolean isGood,int size){
		Resources res = rootView.getResources();
		TextView tv = (TextView)rootView.findViewById(R.id.dynamic_tv_good);
		Drawable goodDrawable;
		if(isGood){
			goodDrawable = res.getDrawable(R.drawable.info_btn_good_selected);
			goodDrawable.setBounds(0, 0, goodDrawable.getIntrinsicWidth(), goodDrawable.getIntrinsicHeight());
			tv.setCompoundDrawables(goodDrawable, null, null, null);
		}else{
			goodDrawable = res.getDrawable(R.drawable.info_btn_good_normal);
			goodDrawable.setBounds(0, 0, goodDrawable.getIntrinsicWidth(), goodDrawable.getIntrinsicHeight());
			tv.setCompoundDrawables(goodDrawable, null, null, null);
		}
		tv.setText(size+"");
	}

	/**
	 * Listens on one row's image grid: the tapped cell's position is the picture index, and the
	 * post is found from the grid's tag.
	 */
	public class OnImageTableItemClickListener implements AdapterView.OnItemClickListener {
		WeakReference<GridView> self = null;

		public OnImageTableItemClickListener(GridView v) {
			self = new WeakReference<GridView>(v);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			GridView v = self.get();
			if (v != null) {
				int index = (Integer) v.getTag();
				PostsMod posts = mPostsList.get(index);
				mTableClickListener.onImageTableClick(posts.getUrls(), position);
			}

		}
	}

	/**
	 * Receives the post's full URL array together with a position.
	 */
	public interface OnImageTableClickListener {
		void onImageTableClick(String[] picUrls, int position);
	}

	public interface OnTextViewClickListener {
		void onTextViewClick(TextViewSwitch type, int position);
	}

	/**
	 * Called with the row position when the avatar or the nickname is tapped.
	 */
	public interface OnSpaceEnterListener {
		void onSpaceEnter(int position);
	}
	public interface OnOtherClickListener{
		void onOtherClick(int position);
	}
}
