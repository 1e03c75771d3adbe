/*
 * Base for presenters that configure a DefaultDialogFragment and react to its buttons. Subclasses
 * override onShowFragment to build and show the dialog, may override onCreateDialog to adjust the
 * created Dialog, and must handle the left, right and single button clicks.
 */
package com.welvorix.cloudlife.presenter.defaultdialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;

import com.welvorix.cloudlife.fragment.dialog.DefaultDialogFragment;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.presenter.BasePresenter;

abstract public class DefaultDialogPresenter extends BasePresenter {

	public void onShowFragment(Resources res, FragmentManager mgr, String tag,
			Object data) {
		
	}

	@Override
	public void setOnActionReceiveListener(OnActionReceiveListener onListener) {
		super.setOnActionReceiveListener(onListener);
	}
	
	/**
	 * Returns the dialog unchanged by default.
	 */
	public Dialog onCreateDialog(DefaultDialogFragment ddf, Dialog dialog) {
		return dialog;
	}

	abstract public void onLeftButtonClick(DefaultDialogFragment ddf);

	abstract public void onRightButtonClick(DefaultDialogFragment ddf);

	abstract public void onSingleButtonClick(DefaultDialogFragment ddf);
}
