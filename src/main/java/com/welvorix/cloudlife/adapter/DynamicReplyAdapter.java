/*
 * Shows a post's replies as rows numbered from 1, each with the replier's avatar and nickname and
 * the reply text. The replier is found from the reply's uid through the PostsManager's user
 * manager. The avatar goes through MediaManager unless its URL is empty, in which case the default
 * avatar is used. The list passed in is kept as it is, so changes the caller makes to it show here
 * after the caller notifies.
 */
package com.welvorix.cloudlife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.mod.PostsReplyMod;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class DynamicReplyAdapter extends BaseAdapter {
	private List<PostsReplyMod> mReplyList = null;
	private LayoutInflater inflater = null;
	private MediaManager mBitmapManager = null;
	private PostsManager mPostsManager = null;
	private WeakReference<ListView> mWRefListView = null;

	private class ViewHolder {
		ImageView head = null;
		TextView name = null;
		TextView comment = null;
		TextView position = null;
	}

	public DynamicReplyAdapter(Context context, PostsManager postsManager,
			MediaManager bitmapManager, ListView listView,
			List<PostsReplyMod> list) {
		// Stored by reference, not copied, unlike the list in DynamicListAdapter.
		mReplyList = list;
		inflater = LayoutInflater.from(context);
		mBitmapManager = bitmapManager;
		mPostsManager = postsManager;
		mWRefListView = new WeakReference<ListView>(listView);
	}

	@Override
	public int getCount() {
		return mReplyList.size();
	}

	@Override
	public Object getItem(int position) {
		return mReplyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final ListView listView = mWRefListView.get();

		if (null == convertView) {
			convertView = inflater.inflate(R.layout.dynamic_reply_list_item,
					parent, false);
			holder = new ViewHolder();
			holder.head = (ImageView) convertView
					.findViewById(R.id.reply_iv_head);
			holder.name = (TextView) convertView
					.findViewById(R.id.reply_tv_nickName);
			holder.comment = (TextView) convertView
					.findViewById(R.id.reply_tv_comment);
			holder.position = (TextView) convertView
					.findViewById(R.id.reply_tv_position);

			// size the avatar square to its background's intrinsic width
			int width = holder.head.getBackground().getIntrinsicWidth();
			// The same width is used for both sides, so a background 96 pixels wide gives a 96 by
			// 96 avatar; the head view must have a background and RelativeLayout params in this
			// row layout for this step to work.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.head.getLayoutParams();
			params.width = width;
			params.height = width;
			holder.head.setLayoutParams(params);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PostsReplyMod reply = mReplyList.get(position);
		// findPostsUserById must return a user for every reply uid, since its head image and
		// nickname are read directly.
		PostsUserMod author = mPostsManager.getPostsUserManager()
				.findPostsUserById(reply.getUid());
		String headImg = author.getHeadimg();

		holder.head.setTag(position);
		// Clears a recycled row's old avatar before the new one is set.
		holder.head.setImageDrawable(null);
		if (headImg.equals("")) {
			holder.head.setImageResource(R.drawable.default_avatar);
		} else {
			mBitmapManager.setImageSrc(headImg, MediaDao.MediaUse.DYNAMIC_HEAD,
					listView, holder.head, Integer.valueOf(position), position,
					R.id.reply_iv_head);
		}
		holder.name.setText(author.getNickname());

		holder.comment.setText(reply.getContent());
		// The shown number is one-based, so position 0 shows "1".
		holder.position.setText((position + 1) + "");

		return convertView;
	}
}
