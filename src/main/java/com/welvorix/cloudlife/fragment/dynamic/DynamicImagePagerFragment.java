/*
 * Frameless full-screen dialog that pages through images. Its arguments carry a URL array and a
 * start index, which onCreateView reads once to build a DynamicPagerAdapter on the ViewPager.
 * setNames can later swap the array and jump to a position, and a click on the pager dismisses the
 * dialog.
 */
package com.welvorix.cloudlife.fragment.dynamic;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.adapter.DynamicPagerAdapter;
import com.welvorix.lib.media.MediaManager;

//动态图片显示详细的Fragment
public class DynamicImagePagerFragment extends
                DialogFragment implements
                View.OnClickListener {

    /**
     * Argument keys for the int start index and the String[] of image URLs, both read in
     * init_ViewPager.
     */
    public static final String DYNAMIC_IMAGE_POSITION = "imgsPos";
    public static final String DYNAMIC_IMAGE_ARRAY = "imgdArray";
    
    
    private ViewPager mVpPager = null;
    private DynamicPagerAdapter mPagerAdapter = null;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style has to be set before onCreateDialog builds the dialog, or the frameless
        // full-screen theme would not apply.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialog_fullScreen);
        
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        // attachToRoot is false, so the decor view only supplies layout params and the dialog
        // hosts the returned view.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dynamic_imagepager_fragment,
                        (ViewGroup) getActivity().getWindow().getDecorView(), false);
        mVpPager = (ViewPager) rootView.findViewById(R.id.dynamic_vp_pager);
        this.init_ViewPager(mVpPager);
        this.mVpPager.setOnClickListener(this);
        return rootView;
    }
    
    private void init_ViewPager(ViewPager pager) {
        this.mPagerAdapter = new DynamicPagerAdapter(mVpPager, MediaManager.getInstance(), this);
        
        // Arguments must be set before the view is created; a missing position key reads as 0, the
        // first image.
        Bundle bundle = getArguments();
        
        String[] urls = bundle.getStringArray(DYNAMIC_IMAGE_ARRAY);
        int position = bundle.getInt(DYNAMIC_IMAGE_POSITION);
        
        this.mPagerAdapter.setArgume(urls);
        pager.setAdapter(mPagerAdapter);
        pager.setOnClickListener(this);
        // Passing false jumps straight to the start image without a scroll animation.
        pager.setCurrentItem(position, false);
    }
    
    public void setNames(String[] names, int position) {
        // The adapter exists only after onCreateView, so earlier calls are ignored;
        // notifyDataSetChanged makes the pager re-read the new array.
        if (this.mPagerAdapter != null) {
            this.mPagerAdapter.setArgume(names);
            this.mPagerAdapter.notifyDataSetChanged();
            
            this.mVpPager.setCurrentItem(position, false);
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
    
    @Override
    public void onClick(View v) {
        // Any click on the pager closes the whole dialog.
        this.dismiss();
    }
}
