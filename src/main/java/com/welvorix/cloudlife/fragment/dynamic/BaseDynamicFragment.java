/*
 * Base for fragments that leave navigation to their host activity. onAttach casts the activity to
 * OnArticleSelectedListener, startFragment forwards requests to it, and onDetach clears it, so
 * forwarding works only while attached.
 */
package com.welvorix.cloudlife.fragment.dynamic;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welvorix.cloudlife.fragment.BaseFragment;
import com.welvorix.cloudlife.listener.OnArticleSelectedListener;
import com.welvorix.lib.util.DpLog;

public abstract class BaseDynamicFragment extends
                BaseFragment {
    private OnArticleSelectedListener mListener = null;
    
    
    @Override
    public void onAttach(Activity activity) {
        try {
            // An activity that does not implement the listener fails here, at attach time, rather
            // than later when startFragment runs.
            mListener = (OnArticleSelectedListener) activity;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnArticleSelectedListener");
        }
        super.onAttach(activity);
    }
    
    
    public void startFragment(Fragment fragment, int position, Bundle args, boolean addToBackStack) {
        // The listener is null before attach and after detach, so calls made then only log a
        // warning and do nothing.
        if (mListener != null) {
            mListener.onArticleSelected(fragment, position, args, addToBackStack);
        }
        else {
            DpLog.w(getClass() + " call startFragment(Fragment, int, Bundle, boolean) error : listener is null, the method will return soon.");
        }
    }
    
    
    @Override
    public void onDetach() {
        // Clearing the field drops the reference to the detached activity.
        mListener = null;
        super.onDetach();
    }
}
