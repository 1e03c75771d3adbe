/*
 * Pages through a post's pictures in a ViewPager, with one full-size ImageView per URL. setArgume
 * replaces the URL array and allocates a fresh views array of the same length. instantiateItem
 * then builds each page's ImageView on demand, gives its URL to MediaManager with the DYNAMIC_PIC
 * use, and tags it with its page index. Page clicks are forwarded unchanged to the listener given
 * at construction.
 */
package com.welvorix.cloudlife.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;

import java.lang.ref.WeakReference;

public class DynamicPagerAdapter extends PagerAdapter implements View.OnClickListener {
	
	/**
	 * Starts empty, so getCount is 0 until setArgume is called.
	 */
	private String[] names = new String[0];
	private ImageView[] views = null;
	private WeakReference<ViewPager> mRefViewPager = null;
	private MediaManager mBitmapManager = null;
	private View.OnClickListener mListener = null;

	public DynamicPagerAdapter(ViewPager viewPager, MediaManager manager, View.OnClickListener listener) {
		mRefViewPager = new WeakReference<ViewPager>(viewPager);
		mBitmapManager = manager;
		mListener = listener;
	}
	
	/**
	 * The pager only sees the new count after the caller calls notifyDataSetChanged.
	 */
	public void setArgume(String[] array) {
		names = array;
		views = new ImageView[array.length];
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page's own view, which a new URL list (a fresh views array) no longer holds.
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The pager must still be alive while it asks for pages, because getCurrentItem is called
		// on whatever get() returns.
		ViewPager pager = mRefViewPager.get();
		views[position] = new ImageView(container.getContext());
		ViewPager.LayoutParams params = new ViewPager.LayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		views[position].setLayoutParams(params);
		views[position].setPadding(10, 10, 10, 10);
		views[position].setOnClickListener(this);
		views[position].setTag(position);
		mBitmapManager.setImageSrc(names[position], MediaDao.MediaUse.DYNAMIC_PIC, views[position], null);
		// keep the child order in the container consistent with the current page
		int index = pager.getCurrentItem();
		// With the current page at 2, page 3 is appended at the end and page 1 is inserted at
		// index 0.
		if(index <= position)
			container.addView(views[position]);
		else 
			container.addView(views[position], 0);
		return views[position];
	}

	@Override
	public void onClick(View v) {
		mListener.onClick(v);
	}
}
