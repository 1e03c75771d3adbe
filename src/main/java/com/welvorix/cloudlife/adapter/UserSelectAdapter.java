package com.welvorix.cloudlife.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.lib.content.bean.daobeans.UserBean;

/**
 * Saved accounts in the login drop-down. Each row has a delete button; the row itself is left
 * to the ListView's item click.
 */
public class UserSelectAdapter extends BaseAdapter implements View.OnClickListener {

	public interface OnDeleteButtonClickListener {
		void onItemClick(ImageButton v, int position);
	}

	private LayoutInflater inflater = null;
	private UserBean[] mUsers = null;
	private OnDeleteButtonClickListener mListener = null;

	public UserSelectAdapter(Context context, UserBean[] users) {
		inflater = LayoutInflater.from(context);
		mUsers = users;
	}

	public void setUserList(UserBean[] users) {
		mUsers = users;
	}

	public void setOnDeleteButtonClickListener(OnDeleteButtonClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mUsers.length;
	}

	@Override
	public Object getItem(int position) {
		return mUsers[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_login_user, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.loginUser_tv_name);
			holder.delete = (ImageButton) convertView.findViewById(R.id.loginUser_ibtn_delete);
			holder.delete.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Recycled rows must report their current position
		holder.delete.setTag(position);
		holder.name.setText(mUsers[position].getUserName());
		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			mListener.onItemClick((ImageButton) v, (Integer) v.getTag());
		}
	}

	private class ViewHolder {
		TextView name = null;
		ImageButton delete = null;
	}
}
