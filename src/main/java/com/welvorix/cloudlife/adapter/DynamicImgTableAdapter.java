/*
 * Fills a GridView with square image cells, one cell per name in an array. On each getView call it
 * also resizes the grid's own height so that every row of up to three cells fits. setArgume swaps
 * the array. getView reads the grid through a weak reference for its measured width and layout
 * params, and hands each non-empty name to MediaManager for loading.
 */
package com.welvorix.cloudlife.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.widget.SquareImageView;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;

import java.lang.ref.WeakReference;

public class DynamicImgTableAdapter extends BaseAdapter {
	private MediaManager mManager = null;
	private String[] names = new String[0];
	private LayoutInflater inflater = null;
	/**
	 * Held weakly so the adapter does not keep the grid alive; getView uses it for the width, the
	 * height params and the image loader.
	 */
	private WeakReference<GridView> mWRefListView = null;
	
	public DynamicImgTableAdapter(LayoutInflater layoutInflater, MediaManager manager, GridView gridView){
		inflater = layoutInflater;
		mManager = manager;
		mWRefListView = new WeakReference<GridView>(gridView);
	}
	public void setArgume(String[] names){
		this.names = names;
	}
	@Override
	public int getCount() {
		return names.length;
	}
	@Override
	public Object getItem(int position) {
		return names[position];
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridView listView = this.mWRefListView.get();
		SquareImageView imageView = (SquareImageView)convertView;
		String[] allNames = this.names;
		if (imageView == null) {
			imageView = (SquareImageView)inflater.inflate(R.layout.dynamic_imgtable_item, parent, false);
		}
		int viewWidth = listView.getMeasuredWidth();
		if (viewWidth > 0) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
			// The column count is the number of names capped at three, so each cell is width/num
			// wide. With 5 names and width 300, num is 3, there are ceil(5/3)=2 rows and the
			// height is 2*100=200. With 2 names each cell is 150 wide and the height is 150.
			int num = allNames.length<3?allNames.length:3;
			// Grid height: one row of square cells per three images
			int viewHeight = (int) (Math.ceil(allNames.length / 3.0) * (viewWidth / num));
			// Params are only reassigned when the height changes, because setLayoutParams requests
			// another layout pass.
			if (params.height != viewHeight) {
				params.height = viewHeight;
				listView.setLayoutParams(params);
			}
		}
		imageView.setIsSquare(true);
		// A white placeholder is set first so a recycled cell never shows another position's
		// image; a cell for an empty name keeps it.
		imageView.setImageDrawable(new ColorDrawable(Color.WHITE));
        if (!allNames[position].equals("") && listView != null) {
        	mManager.setImageSrc(allNames[position], MediaDao.MediaUse.DYNAMIC_PIC_SMALL, listView, imageView, null, position, -1);
        }
		return imageView;
	}
}
