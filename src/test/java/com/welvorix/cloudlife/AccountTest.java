/*
 * Drives the app through Robolectric as a user would: UserSteps types logins and picks rooms,
 * AppHost launches, waits, resets and presses Back, Intercom's recorded calls and triggers show
 * what reached the native layer, and StubData changes a stored password. Each test checks the
 * screens that follow and the rows left in tbl_user and tbl_room, which are read back through
 * DbHelper. The private helpers at the end find views, read the newest alert or toast, and reach
 * an activity's mPopup field by reflection.
 */
package com.welvorix.cloudlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvorix.cloudlife.activity.CallinActivity;
import com.welvorix.cloudlife.activity.LoginActivity;
import com.welvorix.cloudlife.activity.MainActivity;
import com.welvorix.cloudlife.fragment.dialog.RoomSelectDialogFragment;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.service.DpService;
import com.welvorix.stubs.AppHost;
import com.welvorix.stubs.Intercom;
import com.welvorix.stubs.StubData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in and out, saved accounts, auto-login, and the background service. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AccountTest {
    /**
     * Two account names: U1 always logs in with 123456 and U2 with 654321.
     */
    private static final String U1 = "13800000001", U2 = "13800000002";

    @Test
    public void loginSavesTheAccountAndTheRoomPickerOpensMain() {
        UserSteps.launchToLogin();
        // U1's first login stays on LoginActivity because a room must be chosen before main can
        // open.
        Activity a = UserSteps.login(U1, "123456");
        assertTrue(a instanceof LoginActivity);
        assertTrue(UserSteps.dialog() instanceof RoomSelectDialogFragment);
        ListView rooms = (ListView) UserSteps.dialog().getDialog().findViewById(R.id.roomselect_lv);
        // U1 has two rooms, shown in this order.
        assertEquals(2, rooms.getChildCount());
        assertEquals("Sunny GardenA321201", text(rooms.getChildAt(0), R.id.roomselect_tv_item));
        assertEquals("Lake ViewB710502", text(rooms.getChildAt(1), R.id.roomselect_tv_item));
        // The room list must have been requested for U1 with exactly this command string.
        assertTrue(Intercom.calls().contains("DpSendMsgToSync({\"cmd\":\"getRoomList\", \"user\":\"" + U1 + "\"},12296)"));
        // The account row, password included, is already saved before any room is picked.
        assertEquals(1, count("SELECT * FROM tbl_user WHERE user_name=? AND password=?", U1, "123456"));

        a = UserSteps.pickInDialog(R.id.roomselect_lv, 1);
        assertTrue(a instanceof MainActivity);
        // The title is built from the second room picked, which is shorter than that room's list
        // text.
        assertEquals("Lake View0502", text(a, R.id.main_tv_title));
    }

    @Test
    public void refusedLoginsShowTheMappedDialogAndEmptyFieldsSendNothing() {
        UserSteps.launchToLogin();
        // A wrong password and an unknown user each raise their own alert, and the form stays
        // visible for another try.
        UserSteps.login(U1, "wrong");
        assertEquals(string(R.string.LogWrongUser), alert());
        assertEquals(View.VISIBLE, AppHost.current().findViewById(R.id.login_Rl_form).getVisibility());
        UserSteps.login("13999999999", "123456");
        assertEquals(string(R.string.NoSuchUser), alert());
        // A refused login leaves no account row.
        assertEquals(0, count("SELECT * FROM tbl_user"));

        // Empty fields are caught locally and shown as a toast.
        UserSteps.login("", "123456");
        assertEquals(string(R.string.emptyUser), toast());
        UserSteps.login(U1, "");
        assertEquals(string(R.string.emptyPassword), toast());
        // Only the two refused attempts reached DPLogin; the attempts with an empty field never
        // left the app.
        assertEquals(2, Intercom.count("DPLogin"));
    }

    @Test
    public void savedAccountsFillTheFormAndDeleteRemovesTheirRows() {
        UserSteps.launchToLogin();
        // Each account logs in, takes its first room, then switches account through settings row
        // 2.
        loginToMainAndChangeAccount(U1, "123456");
        loginToMainAndChangeAccount(U2, "654321");
        Activity a = AppHost.current();
        assertEquals(U2, text(a, R.id.login_Edt_user)); // the last user, not the first saved
        // U1's two rooms plus U2's one.
        assertEquals(3, count("SELECT * FROM tbl_room"));

        PopupWindow popup = showAccounts();
        ListView list = (ListView) popup.getContentView();
        assertEquals(2, list.getChildCount());
        // The saved-accounts popup lists U1 first.
        assertEquals(U1, text(list.getChildAt(0), R.id.loginUser_tv_name));
        ImageView avatar = (ImageView) a.findViewById(R.id.login_iv_photo);
        // The avatar is cleared so that the check below proves picking a row sets it again.
        avatar.setImageDrawable(null);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.settle(300);
        // Picking an account closes the popup and fills in both fields.
        assertFalse(popup.isShowing());
        assertEquals(U1, text(a, R.id.login_Edt_user));
        assertEquals("123456", text(a, R.id.login_Edt_password));
        assertTrue(avatar.getDrawable() != null);

        list = (ListView) showAccounts().getContentView();
        // The delete button on U1's row removes the account from the list and from the database.
        list.getChildAt(0).findViewById(R.id.loginUser_ibtn_delete).performClick();
        AppHost.settle(300);
        assertEquals(1, list.getAdapter().getCount());
        // The form falls back to the account that remains.
        assertEquals(U2, text(a, R.id.login_Edt_user));
        assertEquals(0, count("SELECT * FROM tbl_user WHERE user_name=?", U1));
        // U1's two room rows go with it, leaving U2's one.
        assertEquals(1, count("SELECT * FROM tbl_room"));
    }

    /** A new account logs in, the wait is cancelled with Back: the saved account is still the one its row fills in. */
    @Test
    public void aCancelledNewLoginKeepsTheSavedAccountsInTheList() {
        UserSteps.launchToLogin();
        loginToMainAndChangeAccount(U2, "654321");
        Intercom.offline(true); // the login is taken, the rooms never come
        Activity a = UserSteps.login(U1, "123456");
        // The same LoginActivity is read after Back, so cancelling the wait must leave that
        // activity open.
        AppHost.back(500);
        Intercom.offline(false);
        ListView list = (ListView) showAccounts().getContentView();
        assertEquals(U2, text(list.getChildAt(0), R.id.loginUser_tv_name));
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.settle(300);
        assertEquals(U2, text(a, R.id.login_Edt_user));
    }

    @Test
    public void autoLoginOpensMainAndARefusedOneOpensLogin() {
        // U1 logs in and takes room index 1, the Lake View room, which is then saved.
        UserSteps.loginToMain(U1, "123456", 1);
        AppHost.reset();
        // Nothing is typed here, so the launch itself must log U1 in and reach MainActivity within
        // four seconds.
        Activity a = AppHost.launch(4000);
        assertTrue(a instanceof MainActivity);
        assertEquals("Lake View0502", text(a, R.id.main_tv_title));
        assertEquals(U1, Intercom.loggedInUser());

        AppHost.reset();
        // Changing the password makes the saved one stale, so the automatic login is refused and
        // the login screen appears.
        StubData.get().setPassword(U1, "changed");
        a = AppHost.launch(4000);
        assertTrue(a instanceof LoginActivity);
        assertNull(Intercom.loggedInUser());
        assertEquals(1, Intercom.count("DPLogin"));
    }

    @Test
    public void loggedInElsewhereBringsUpLoginWithTheReloginDialog() {
        UserSteps.loginToMain(U1, "123456", 0);
        // kick fires the logged-in-elsewhere event while main is in front.
        Intercom.kick();
        Activity a = AppHost.settle(2000);
        // Whichever screen was showing, the app must switch to login with the relogin alert and no
        // logged-in user.
        assertTrue(a instanceof LoginActivity);
        assertEquals(string(R.string.util_dialog_relogin), alert());
        assertNull(Intercom.loggedInUser());

        // in the background (Home pressed) the service's login action answers it
        Activity main = UserSteps.login(U1, "123456");
        assertTrue(main instanceof MainActivity);
        // The old relogin alert is dismissed so that only a newly raised alert can pass the
        // showing check below.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Pausing MainActivity by hand puts the app in the background before the second kick.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Intercom.kick();
        a = AppHost.settle(2000);
        // A new LoginActivity must be opened rather than the paused main being reused.
        assertTrue(a instanceof LoginActivity && a != main);
        assertEquals(string(R.string.util_dialog_relogin), alert());
    }

    @Test
    public void changeAccountAndExitAskFirst() {
        UserSteps.loginToMain(U1, "123456", 0);
        // Settings row 2 asks to change account; nothing happens until it is confirmed.
        setting(2);
        assertTrue(AppHost.current() instanceof MainActivity);
        // The right button confirms: the user is logged out and the login screen returns.
        confirm(R.id.defaultdialog_btn_right, 1500);
        assertTrue(AppHost.current() instanceof LoginActivity);
        assertNull(Intercom.loggedInUser());

        UserSteps.login(U1, "123456"); // the room is known now: no picker
        assertTrue(AppHost.current() instanceof MainActivity);
        assertTrue(AppHost.service(DpService.class) != null);
        // Row 4 asks to exit; the left button cancels and main stays.
        setting(4);
        confirm(R.id.defaultdialog_btn_left, 500);
        assertTrue(AppHost.current() instanceof MainActivity);
        setting(4);
        // Confirming exit closes every screen and stops DpService.
        confirm(R.id.defaultdialog_btn_right, 1500);
        assertNull(AppHost.current());
        java.util.List<String> calls = Intercom.calls();
        // The last two native calls must be the logout followed by the uninit.
        assertEquals("[DPLogout(), DPCallUnInit()]", calls.subList(calls.size() - 2, calls.size()).toString());
        assertFalse(Intercom.isInitialised());
        assertNull(AppHost.service(DpService.class));
    }

    @Test
    public void bootStartsTheServiceWhoseLoginLetsCallsRingAndKeepsTheNativeLayerAlive() throws Exception {
        UserSteps.loginToMain(U1, "123456", 0);
        AppHost.reset();
        // After the reset, the boot broadcast alone must start DpService and log the saved account
        // in without opening any screen.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.settle(2000);
        assertTrue(AppHost.service(DpService.class) != null);
        assertTrue(Intercom.isInitialised());
        assertEquals(U1, Intercom.loggedInUser());
        assertNull(AppHost.current());
        // the boot login logs the account in: a door's call rings with no screen open
        Intercom.callIn("door101a");
        assertTrue(AppHost.settle(3000) instanceof CallinActivity);
        // Ends the call so the alarm checks below start with no call running.
        Intercom.hangUpFromDoor();
        AppHost.settle(1000);

        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The service's repeating alarm fires every two minutes of elapsed time and wakes the
        // device.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(120000L, alarm.getIntervalMs());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Firing the alarm while the service runs sends exactly one WakeUp.
        alarm.operation.send();
        AppHost.settle(200);
        assertEquals(1, Intercom.count("WakeUp"));

        // After a reset the same alarm sends no WakeUp and registers the message callback once
        // instead.
        AppHost.reset();
        alarm.operation.send();
        AppHost.settle(200);
        assertEquals(0, Intercom.count("WakeUp"));
        assertEquals(1, Intercom.count("Init_MsgCb"));

        // A connectivity change triggers one NatCheck.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.settle(200);
        assertEquals(1, Intercom.count("NatCheck"));

        // a refused boot login logs out and brings up the login screen
        AppHost.reset();
        StubData.get().setPassword(U1, "changed");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(AppHost.settle(2000) instanceof LoginActivity);
        assertNull(Intercom.loggedInUser());
    }

    // ---- steps ----

    /** Logs in (picking the first room when asked), then changes account: the login screen. */
    private static void loginToMainAndChangeAccount(String user, String password) {
        // A login that stays on LoginActivity is showing the room picker, so the first room is
        // taken; an account whose room is known goes straight to main.
        if (UserSteps.login(user, password) instanceof LoginActivity) UserSteps.pickInDialog(R.id.roomselect_lv, 0);
        setting(2);
        // Waits 1.5 s for the switch back to the login screen.
        confirm(R.id.defaultdialog_btn_right, 1500);
    }

    /** Opens MainActivity's settings and taps row `position`. */
    private static void setting(int position) {
        // Opens the settings popup, which is read from MainActivity's mPopup field.
        AppHost.click(R.id.main_btn_setting, 200);
        ListView list = (ListView) popupOf(AppHost.current(), "mPopup").getContentView().findViewById(R.id.main_list_setting);
        AppHost.userPace();
        // The row's position is also passed as its id.
        list.performItemClick(list.getChildAt(position), position, position);
        AppHost.settle(500);
    }

    /** Taps this button of the confirmation dialog on top. */
    private static void confirm(int button, long millis) {
        // The button is looked up in the dialog of the top DialogFragment that UserSteps.dialog
        // returns.
        UserSteps.dialog().getDialog().findViewById(button).performClick();
        AppHost.settle(millis);
    }

    private static PopupWindow showAccounts() {
        // The hint button opens the saved-accounts popup, read back from LoginActivity's mPopup
        // field.
        PopupWindow popup = popupOf(AppHost.click(R.id.login_Btn_showHint, 300), "mPopup");
        assertTrue(popup.isShowing());
        return popup;
    }

    private static PopupWindow popupOf(Activity a, String field) {
        try {
            // getDeclaredField looks only in the activity's own class, not its superclasses; a
            // missing field fails the test through IllegalStateException.
            java.lang.reflect.Field f = a.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return (PopupWindow) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(Object in, int id) {
        // Searches an Activity's window or a View's subtree, depending on what is passed.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the latest alert is still showing, so an alert that was already dismissed
        // cannot match.
        assertTrue(d.isShowing());
        return shadowOf(d).getMessage().toString();
    }

    private static String toast() {
        // Expects the latest toast's view to be a plain TextView.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static int count(String sql, String... args) {
        // Counts the rows of a raw query bound to args; the cursor is closed even if counting
        // throws.
        Cursor c = DbHelper.getInstance().getReadableDatabase().rawQuery(sql, args);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
