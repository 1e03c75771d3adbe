/*
 * Feeds a ViewPager from a caller-supplied list of prebuilt page views, one page per entry. When
 * the pager asks for a page, instantiateItem takes the view at that position, sets its background
 * image and start button drawables by position, and attaches it to the pager. destroyItem detaches
 * the view at the same index, so the list must keep its order while the pager uses it.
 */
package com.welvorix.cloudlife.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.welvorix.cloudlife.R;

import java.util.ArrayList;

public class FirstUsePagerAdapter extends PagerAdapter
{
	/**
	 * Holds the caller's list itself, not a copy, and its size is the page count.
	 */
	private ArrayList<View> views = null;

	public FirstUsePagerAdapter(ArrayList<View> views)
	{
		this.views = views;
	}

	@Override
	public int getCount()
	{
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// This works because instantiateItem returns the page view itself as the key object.
		return view == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object)
	{
		((ViewPager) container).removeView(views.get(position));
	}

	@Override
	public Object instantiateItem(View container, int position)
	{
		View view = views.get(position);
		setBackground((ImageView) view.findViewById(R.id.firstuse_iv_bg),
				position);
		setBackground((ImageButton) view.findViewById(R.id.firstuse_btn_start),
				position);
		((ViewPager) container).addView(view);
		return view ;
	}

	private void setBackground(ImageView iv, int position)
	{
		// Only positions 0, 1 and 2 have images, so any later page keeps the background from its
		// layout.
		switch (position)
		{
		case 0:
			iv.setBackgroundResource(R.drawable.png_firstuse_bgone);
			break;
		case 1:
			iv.setBackgroundResource(R.drawable.png_firstuse_bgtwo);
			break;
		case 2:
			iv.setBackgroundResource(R.drawable.png_firstuse_bgthree);
			break;
		}
	}

	private void setBackground(ImageButton btn, int position)
	{
		switch (position)
		{
		case 0:
			btn.setBackgroundResource(R.drawable.png_firstuse_btn_one);
			break;
		case 1:
			btn.setBackgroundResource(R.drawable.png_firstuse_btn_two);
			break;
		case 2:
			btn.setBackgroundResource(R.drawable.png_firstuse_btn_three);
			break;
		}
	}
}
