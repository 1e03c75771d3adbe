/*
 * Shows a photo grid of the given media beans, plus one trailing add cell while there are fewer
 * than nine photos. setArray records the real photo count and a virtual count one larger when
 * there is room. getItem and getView treat the position equal to the real count as the add cell.
 * Cells are square image views built in code, and photos are loaded synchronously through the
 * media manager.
 */
package com.welvorix.cloudlife.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.widget.SquareImageView;
import com.welvorix.lib.content.bean.daobeans.MediaBean;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;

import java.lang.ref.WeakReference;

public class SpeakPhotoAdapter extends BaseAdapter
{
	private WeakReference<Context> mWRefContext = null;
	private MediaManager manager = null;
	private MediaBean[] array = null;

	/**
	 * Marker that getItem returns for the add cell.
	 */
	private final String END = "end";
	private int realSize = 0;
	private int virtualSize = 0;

	public SpeakPhotoAdapter(Context context, MediaManager manager,
			MediaBean[] array)
	{
		super();
		mWRefContext = new WeakReference<Context>(context);
		setArray(array);
		this.manager = manager;
	}

	public void setArray(MediaBean[] array)
	{
		this.array = array;
		// Example: 4 photos give realSize 4 and virtualSize 5, with cell 4 as the add cell. 9
		// photos give 9 and 9, so there is no add cell.
		realSize = virtualSize = array.length;
		// below 9 photos an extra "add" cell is shown
		if (realSize < 9)
		{
			virtualSize++;
		}
	}

	@Override
	public int getCount()
	{
		return virtualSize;
	}

	@Override
	public Object getItem(int position)
	{
		return position == realSize ? END : array[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SquareImageView iv = (SquareImageView) convertView;
		if (iv == null)
		{
			iv = new SquareImageView(mWRefContext.get());
			iv.setPadding(5, 5, 5, 5);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		// The add cell exists only when the two counts differ, and then it sits at index realSize.
		if (realSize != virtualSize && realSize == position)
		{
			iv.setImageResource(R.drawable.png_dynamic_speak_add);
		}
		else
		{
			 manager.setImageSrcSync(array[position].getSname(),
					MediaDao.MediaUse.DYNAMIC_PIC, iv);
		}
		return iv;
	}
}
