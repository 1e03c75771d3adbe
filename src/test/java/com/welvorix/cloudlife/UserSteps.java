package com.welvorix.cloudlife;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.welvorix.lib.action.AppAction;
import com.welvorix.stubs.AppHost;

import org.robolectric.RuntimeEnvironment;

/** Steps a user takes that many jobs begin with, through the app's own screens. */
public final class UserSteps {
    private UserSteps() {
    }

    /** A new process on an install whose first-use guide was already seen: the login screen. */
    public static Activity launchToLogin() {
        AppHost.reset();
        new AppAction().setFirstLoginApp(RuntimeEnvironment.getApplication(), false);
        return AppHost.launch(3000);
    }

    /** Types the account into the login screen and taps the login button. */
    public static Activity login(String user, String password) {
        Activity a = AppHost.current();
        ((EditText) a.findViewById(R.id.login_Edt_user)).setText(user);
        ((EditText) a.findViewById(R.id.login_Edt_password)).setText(password);
        return AppHost.click(R.id.login_Btn_confirm, 3000);
    }

    /** The dialog fragment shown on the screen on top, or null. */
    public static DialogFragment dialog() {
        Activity a = AppHost.current();
        if (!(a instanceof FragmentActivity)) return null;
        java.util.List<Fragment> fragments = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
        for (Fragment f : fragments == null ? new java.util.ArrayList<Fragment>() : fragments) {
            if (f instanceof DialogFragment && f.isAdded()) return (DialogFragment) f;
        }
        return null;
    }

    /** Taps row `position` of the list with this id in the dialog on top. */
    public static Activity pickInDialog(int listId, int position) {
        Dialog d = dialog().getDialog();
        ListView list = (ListView) d.findViewById(listId);
        AppHost.userPace();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return AppHost.settle(3000);
    }

    /** Logs in from a fresh start and picks the room at this row: MainActivity. */
    public static Activity loginToMain(String user, String password, int room) {
        launchToLogin();
        login(user, password);
        return pickInDialog(R.id.roomselect_lv, room);
    }
}
