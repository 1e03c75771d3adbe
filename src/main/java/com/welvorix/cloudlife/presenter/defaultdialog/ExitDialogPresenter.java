/*
 * Shows an exit confirmation dialog. Its right button runs a Runnable supplied by the caller and
 * its left button only dismisses it. When this presenter is the dialog's key listener, any
 * key-down event also dismisses it. A weak reference to the last shown dialog is shared by
 * onShowFragment and onKey.
 */
package com.welvorix.cloudlife.presenter.defaultdialog;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.fragment.dialog.DefaultDialogFragment;
import com.welvorix.lib.util.DpLog;

import java.lang.ref.WeakReference;

public class ExitDialogPresenter extends DefaultDialogPresenter implements DialogInterface.OnKeyListener {

	private WeakReference<DefaultDialogFragment> mRefFragment = null;

	@Override
	public void onShowFragment(Resources res, FragmentManager mgr, String tag,
			Object data) {
		// check
		DefaultDialogFragment ddf = getReference(mRefFragment);
		// An earlier dialog that is still referenced only causes a warning; a new dialog is still
		// created and replaces the reference.
		if (ddf != null) {
			DpLog.w("ExitDialogPresenter call onShowFragment(Resources, FragmentManager, String ,Object) warning:");
			DpLog.w("DefaultDialogFragment not null, the method will do nothing and return soon.");
		}
		// create
		ddf = new DefaultDialogFragment();
		mRefFragment = new WeakReference<DefaultDialogFragment>(ddf);
		Bundle args = new Bundle();
		args.putString(DefaultDialogFragment.DIALOG_MESSAGE_CONTENT,
				res.getString(R.string.exit_dialog_content));
		args.putString(DefaultDialogFragment.DIALOG_MESSAGE_RBTNTEXT,
				res.getString(R.string.exit_dialog_comfirm));
		ddf.setArguments(args);
		ddf.setDialogPresenter(this);
		ddf.show(mgr, tag);
	}

	private Runnable callback = null;
	
	public void setCallback(Runnable callback){
		this.callback = callback;
	}

	@Override
	public void onLeftButtonClick(DefaultDialogFragment ddf) {
		ddf.dismiss();
	}

	@Override
	public void onRightButtonClick(DefaultDialogFragment ddf) {
		// Does not dismiss the dialog. If no callback is set, the click does nothing.
		if(callback!=null) callback.run();
	}

	@Override
	public void onSingleButtonClick(DefaultDialogFragment ddf) {

	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		switch(event.getAction()){
		case KeyEvent.ACTION_DOWN:
			DefaultDialogFragment ddf = getReference(mRefFragment);
			if(ddf != null){
				ddf.dismiss();
			}
			break;
		}
		// Returning false leaves the key event to the dialog's default handling.
		return false;
	}

}
