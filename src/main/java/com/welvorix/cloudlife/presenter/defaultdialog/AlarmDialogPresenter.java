/*
 * Shows an alarm dialog for a RoomBean and handles its buttons. When the room has an admin phone
 * number, the content names that number and the right button dials it. Otherwise a single OK
 * button shows a no-alarm message. Weak references to the dialog and its FragmentManager let
 * onAlarmResult dismiss that dialog later, then either show a result dialog with the same tag or
 * send the failure text to the callback. onShowFragment must run before onAlarmResult.
 */
package com.welvorix.cloudlife.presenter.defaultdialog;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.fragment.dialog.DefaultDialogFragment;
import com.welvorix.lib.content.bean.daobeans.RoomBean;

import java.lang.ref.WeakReference;

public class AlarmDialogPresenter extends DefaultDialogPresenter {

	private WeakReference<DefaultDialogFragment> mRefFragment = null;
	private String adminInfo = null;

	private WeakReference<FragmentManager> mRefManager = null;

	@Override
	public void onShowFragment(Resources res, FragmentManager mgr, String tag,
			Object data) {
		// create
		DefaultDialogFragment ddf = new DefaultDialogFragment();
		mRefFragment = new WeakReference<DefaultDialogFragment>(ddf);
		mRefManager = new WeakReference<FragmentManager>(mgr);
		Bundle args = new Bundle();
		// content
		String dialogContent = null;
		// data must be a RoomBean or null. Both null and an empty admin number fall back to the
		// no-alarm message with an OK button.
		RoomBean roomBean = (RoomBean) data;
		if (roomBean == null) {
			dialogContent = res.getString(R.string.dialog_default_noalarm);
			args.putString(DefaultDialogFragment.DIALOG_MESSAGE_SBTNTEXT,
					res.getString(R.string.dialog_default_ok));
		} else {
			String info = roomBean.getAdmintel();
			if (info == null || info.equals("")) {
				dialogContent = res.getString(R.string.dialog_default_noalarm);
				args.putString(DefaultDialogFragment.DIALOG_MESSAGE_SBTNTEXT,
						res.getString(R.string.dialog_default_ok));
			} else {
				// Kept for onRightButtonClick, which builds a tel: URI from it.
				this.adminInfo = info;
				dialogContent = res.getString(R.string.dialog_default_alarmtel)
						+ info;
			}
		}
		args.putString(DefaultDialogFragment.DIALOG_MESSAGE_CONTENT, dialogContent);
		ddf.setCancelable(true);
		ddf.setArguments(args);
		ddf.setDialogPresenter(this);
		ddf.show(mgr, tag);
	}

	@Override
	public void onLeftButtonClick(DefaultDialogFragment ddf) {
		ddf.dismiss();
	}

	@Override
	public void onRightButtonClick(DefaultDialogFragment ddf) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_DIAL);
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		intent.setData(Uri.parse("tel:" + adminInfo));
		ddf.getActivity().startActivity(intent);
		ddf.dismiss();
	}

	@Override
	public void onSingleButtonClick(DefaultDialogFragment ddf) {
		ddf.dismiss();
	}

	public void onAlarmResult(Resources res, boolean isSuccess) {
		// Nothing happens if the first dialog has already been garbage collected.
		DefaultDialogFragment ddf = mRefFragment.get();
		if (ddf != null) {
			ddf.dismiss();
			// show result dialog & close
			if (isSuccess) {
				String content = res
						.getString(R.string.dialog_default_alarmsuccess);
				createResultDialog(res, ddf.getTag(), content);
			} else {
				Message message = new Message();
				message.obj = res.getString(R.string.dialog_default_alarmfail);
				// The failure text goes to the callback in message.obj with code 131073 instead of
				// being shown in a dialog.
				callback(message, 131073);
			}
		}
	}

	private void createResultDialog(Resources res, String tag,
			String content) {
		DefaultDialogFragment ddf = new DefaultDialogFragment();
		// Reuses the manager saved in onShowFragment.
		FragmentManager mgr = mRefManager.get();
		Bundle args = new Bundle();
		args.putString(DefaultDialogFragment.DIALOG_MESSAGE_SBTNTEXT,
				res.getString(R.string.dialog_default_ok));
		args.putString(DefaultDialogFragment.DIALOG_MESSAGE_CONTENT, content);
		ddf.setCancelable(true);
		ddf.setArguments(args);
		ddf.setDialogPresenter(this);
		ddf.show(mgr, tag);
	}
}
