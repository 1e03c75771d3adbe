/*
 * Gives presenters a weakly held listener and activity, so a presenter never keeps either one
 * alive by itself. Subclasses send results upward through callback, which returns false once the
 * listener is unset or collected. The showToast overloads use the activity when there is one; only
 * the text overload falls back to the listener.
 */
package com.welvorix.lib.presenter;

import android.os.Message;

import com.welvorix.cloudlife.activity.BaseActivity;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.util.DpLog;

import java.lang.ref.WeakReference;

public abstract class BasePresenter {
    /**
     * Replaced on each set; passing null drops the reference rather than wrapping null.
     */
    private WeakReference<OnActionReceiveListener> mRefListener = null;
    private WeakReference<? extends BaseActivity> mRefActivity = null;
    
    public void setOnActionReceiveListener(OnActionReceiveListener listener) {
        if (listener != null) {
            mRefListener = new WeakReference<OnActionReceiveListener>(listener);
        } else {
            mRefListener = null;
        }
    }
    
    public <T extends BaseActivity> void setActivity(T activity) {
        // Unlike the listener setter, null is wrapped, so getActivity then returns null just as it
        // does after collection.
        mRefActivity = new WeakReference<T>(activity);
    }
    
    @SuppressWarnings("unchecked")
    public <T extends BaseActivity> T getActivity() {
        // The cast is unchecked: if the caller's T does not match the stored activity's class, the
        // ClassCastException surfaces at the call site.
        return (T) getReference(mRefActivity);
    }
    
    protected boolean callback(Message msg, int resultCode) {
        OnActionReceiveListener l = (mRefListener == null) ? null : mRefListener.get();
        return (l != null) ? l.onActionReceive(msg, resultCode) : false;
    }
    
    protected void showToast(String str) {
        BaseActivity activity = getActivity();
        if (activity != null) {
            activity.showToast(str);
        } else {
            // No activity set: hand the toast text to the listener instead,
            // and log if nobody handles it.
            Message msg = new Message();
            msg.obj = str;
            // A false return means there is no live listener or the listener declined the message.
            if (!callback(msg, 131073)) {
                DpLog.w(getClass() + " call showToast(String) error : callback return false, no listener deal the message!");
            }
        }
    }
    
    protected void showToast(int strId) {
        BaseActivity activity = getActivity();
        if (activity != null) {
            activity.showToast(activity.getString(strId));
        } else {
            // at this place, you should set activity.(call setActivity(T) method)
            DpLog.w(getClass() + " call showToast(int) error : call setActivity(T) first.");
        }
    }
    
    protected void showToast(int strId, boolean sign) {
        BaseActivity activity = getActivity();
        if (activity != null) {
            // With no activity this overload does nothing, not even log.
            activity.showToast(activity.getString(strId), sign);
        }
    }
    
    protected <T> T getReference(WeakReference<T> ref) {
        return ref != null ? ref.get() : null;
    }
}
