package com.welvorix.cloudlife.presenter;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.welvorix.cloudlife.fragment.dialog.LoadingDialogFragment;
import com.welvorix.lib.presenter.BasePresenter;

import java.lang.ref.WeakReference;

public class LoadingDialogPresenter extends BasePresenter {

	/**
	 * Weak so the presenter never keeps a dialog alive by itself; only the most recently shown
	 * dialog is tracked.
	 */
	private WeakReference<LoadingDialogFragment> mRefFragment = null;


	/**
	 * Create a new LoadingDialogFragment and make it show.
	 * 
	 * @param res
	 * @param mgr
	 * @param tag
	 * @param sourceId
	 *            : The Id of the text you want to show in the LoadingDialog
	 * @see #onShowFragment(Resources, FragmentManager, String, String)
	 */
	public void onShowFragment(Resources res, FragmentManager mgr,
			String tag, int sourceId) {
		// Resolves the resource id and delegates, so both overloads build the dialog the same way.
		String text = res.getString(sourceId);
		onShowFragment(res, mgr, tag, text);
	}

	/**
	 * Create a new LoadingDialogFragment and make it show.
	 * 
	 * @param res
	 * @param mgr
	 * @param tag
	 * @param text
	 *            : The text you want to show in the LoadingDialog
	 * @see #onShowFragment(Resources, FragmentManager, String, int)
	 */
	public void onShowFragment(Resources res, FragmentManager mgr, String tag,
			String text) {
		// Every call creates a new fragment; an earlier one still showing stays up and can no
		// longer be reached by dismiss().
		LoadingDialogFragment ldf = new LoadingDialogFragment();
		Bundle args = new Bundle();
		args.putString(LoadingDialogFragment.DIALOG_LOADING_TEXT, text);
		ldf.setArguments(args);
		ldf.show(mgr, tag);
		// Overwrites the previous reference, so dismiss() only ever affects the latest dialog.
		mRefFragment = new WeakReference<LoadingDialogFragment>(ldf);
	}

	/**
	 * Dismiss the loading dialog.
	 * 
	 * <p>
	 * Presenter only maintain a weak reference of the dialog, make sure don't
	 * forget call this method to dismiss it, if you don't want it last out.
	 * 
	 * <p>
	 * There is no warning when the reference disappear, since the garbage
	 * collector will do that work.
	 */
	public void dismiss() {

		// Null when nothing was shown yet or the fragment has been collected; then this does
		// nothing.
		LoadingDialogFragment ldf = getReference(mRefFragment);
		if (ldf != null)
			ldf.dismiss();
	}
}
