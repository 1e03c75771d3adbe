package com.welvorix.cloudlife.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.welvorix.cloudlife.R;

public class DpDialogUtil {

	/**
	 * Tells the user the account was logged in elsewhere and must log in again.
	 */
	public static void showReLoginDialog(Activity activity) {
		dialog(activity, activity.getString(R.string.util_dialog_relogin));
	}

	/**
	 * A plain message dialog with one OK button.
	 */
	public static void dialog(Activity activity, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.util_dialog_title)
				.setMessage(message)
				.setPositiveButton(R.string.util_dialog_ok, null)
				.show();
	}
}
