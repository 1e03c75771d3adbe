/*
 * Shows one visitor photo in a zoomable PhotoView, with a rotating progress animation, and passes
 * any tap back to the hosting VisitorActivity. setVisitorBean must be called before the view is
 * created, because onCreateView hands the bean to MediaManager to load the VISITOR_PIC_DETAIL
 * image into the view.
 */
package com.welvorix.cloudlife.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.VisitorActivity;
import com.welvorix.cloudlife.widget.photoview.PhotoView;
import com.welvorix.cloudlife.widget.photoview.PhotoViewAttacher;
import com.welvorix.lib.content.bean.daobeans.VisitorBean;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;

public class VisitorShowPhotoFragment extends BaseFragment implements PhotoViewAttacher.OnViewTapListener {
	private PhotoView mIvPhoto = null;
	private ImageView mIvProgress = null;	
	private VisitorBean bean = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dialog_photoshow, container, false);
		mIvPhoto = (PhotoView) rootView.findViewById(R.id.photoshow_iv);
		mIvProgress = (ImageView) rootView.findViewById(R.id.photoshow_iv_progress);
		// The animation starts at once, and nothing in this class stops or hides it.
		AnimationDrawable d = (AnimationDrawable) getResources().getDrawable(R.drawable.progress_rotate);
		mIvProgress.setImageDrawable(d);
		d.start();
		// With no bean, only the spinner is shown and no image is requested.
		if(bean != null) {
			MediaManager mediamgr = MediaManager.getInstance();
			mediamgr.setVisitorImageSrc(bean, mIvPhoto, null,-1,MediaDao.MediaUse.VISITOR_PIC_DETAIL);
		}
		
		mIvPhoto.setOnViewTapListener(this);
		return rootView;
	}

	public void setVisitorBean(VisitorBean bean) {
		this.bean = bean;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * A tap anywhere on the photo calls onArticleSelected with this fragment, two nulls and false;
	 * the cast requires the host activity to be a VisitorActivity.
	 */
	@Override
	public void onViewTap(View view, float x, float y) {
		((VisitorActivity)getActivity()).onArticleSelected(this, null, null, false);
	}
}
