/*
 * Builds the version and update dialog from DpRunEnvironment and handles its buttons and keys.
 * When updateResponseBean's result is "download", a mandatory update gets a non-cancelable dialog
 * with a single Update button. An optional update gets a cancelable dialog with an Update right
 * button. Otherwise a single OK button says the app is up to date. Starting an update logs the
 * account out, calls finishAll and opens UpdateActivity. onCreateDialog installs this presenter as
 * the key listener, and mRefDialog links onShowFragment to onKey and onDismiss.
 */
package com.welvorix.cloudlife.presenter.defaultdialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.BaseActivity;
import com.welvorix.cloudlife.activity.UpdateActivity;
import com.welvorix.cloudlife.fragment.dialog.DefaultDialogFragment;
import com.welvorix.lib.action.AppAction;
import com.welvorix.lib.action.LoginAction;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.jsonbeen.UpdateResponseBean;

import java.lang.ref.WeakReference;

public class UpdateDialogPresenter extends DefaultDialogPresenter implements
		DialogInterface.OnKeyListener {

	private WeakReference<DefaultDialogFragment> mRefDialog = null;
	private boolean isRightClickUpdate = false;

	@Override
	public void onShowFragment(Resources res, FragmentManager mgr, String tag,
			Object data) {
		// create
		DefaultDialogFragment ddf = new DefaultDialogFragment();
		Bundle args = new Bundle();
		// content
		StringBuilder builder = new StringBuilder();
		// The content has two lines: the current version as "V" + appVersion, then either the
		// new-version text + "V" + appver or the newest-version text.
		builder.append("当前版本：V")
				.append(DpRunEnvironment.appVersion);
		UpdateResponseBean response = DpRunEnvironment.updateResponseBean;
		builder.append("\n");
		if (response != null && response.getResult().equals("download")) {
			// Tells onSingleButtonClick that its single button means Update rather than OK.
			isRightClickUpdate = true;
			builder.append(res.getString(R.string.dialog_default_newversion))
					.append("V").append(response.getAppver());
			if (response.isMust()) {
				ddf.setCancelable(false);
				args.putString(DefaultDialogFragment.DIALOG_MESSAGE_SBTNTEXT,
						res.getString(R.string.dialog_default_update));
			} else {
				ddf.setCancelable(true);
				args.putString(DefaultDialogFragment.DIALOG_MESSAGE_RBTNTEXT,
						res.getString(R.string.dialog_default_update));
			}
		} else {
			builder.append(res.getString(R.string.dialog_default_newest));
			args.putString(DefaultDialogFragment.DIALOG_MESSAGE_SBTNTEXT,
					res.getString(R.string.dialog_default_ok));
			ddf.setCancelable(true);
		}
		args.putString(DefaultDialogFragment.DIALOG_MESSAGE_CONTENT, builder.toString());
		ddf.setArguments(args);
		ddf.setDialogPresenter(this);
		ddf.show(mgr, tag);
		mRefDialog = new WeakReference<DefaultDialogFragment>(ddf);
	}

	@Override
	public Dialog onCreateDialog(DefaultDialogFragment ddf, Dialog dialog) {
		dialog.setOnKeyListener(this);
		return super.onCreateDialog(ddf, dialog);
	}

	@Override
	public void onLeftButtonClick(DefaultDialogFragment ddf) {
		ddf.dismiss();
	}

	@Override
	public void onRightButtonClick(DefaultDialogFragment ddf) {
		startDownLoadActivity(ddf);
		ddf.dismiss();
	}

	@Override
	public void onSingleButtonClick(DefaultDialogFragment ddf) {
		// The single button is Update for a mandatory update and OK when the app is already
		// newest.
		if (isRightClickUpdate) {
			startDownLoadActivity(ddf);
		}
		ddf.dismiss();
	}

	private void startDownLoadActivity(DefaultDialogFragment ddf) {
		// The fragment's activity must be a BaseActivity. exitAccount calls finishAll on it before
		// UpdateActivity is started from it.
		BaseActivity activity = (BaseActivity) ddf.getActivity();
		exitAccount(activity);
		activity.startActivity(new Intent(activity, UpdateActivity.class));
	}

	private void exitAccount(BaseActivity activity) {
		LoginAction act = new LoginAction();
		act.setContext(activity);
		act.doLoginFail();
		AppAction aa = new AppAction();
		aa.doExitAccount();
		activity.finishAll();
	}

	public void onDismiss() {
		DefaultDialogFragment f = getReference(mRefDialog);
		if (f != null) {
			f.dismiss();
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			DefaultDialogFragment f = getReference(mRefDialog);
			if (f != null) {
				// A key-down on a non-cancelable dialog, which means a mandatory update, calls
				// finishAll on its activity. Returning false leaves cancelable dialogs to default
				// key handling.
				if (!f.isCancelable()) {
					((BaseActivity) f.getActivity()).finishAll();
				}
			}
			break;
		}
		return false;
	}

}
