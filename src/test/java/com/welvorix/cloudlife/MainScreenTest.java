/*
 * Logs in through UserSteps and checks the home screen against StubData: the title and newest
 * messages, switching room, opening doors through the stub intercom, and the settings popup's
 * alarm and update dialogs. Replies come from other threads, so the tests wait with settleUntil,
 * which polls a Check. Toasts are read from the app's own view, and dialogs are found as fragments
 * under the tag "MainActivity". setting opens the popup and taps a row; shownDialog, dialog,
 * dialogText and shown then read the dialog it opened.
 */
package com.welvorix.cloudlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvorix.cloudlife.activity.MainActivity;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.stubs.AppHost;
import com.welvorix.stubs.Intercom;
import com.welvorix.stubs.StubData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The home screen: room title and newest life messages, switching room, opening the door, alarm number, update check. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainScreenTest {
    /**
     * The account and password used for most logins here.
     */
    private static final String USER = "13800000001", PWD = "123456";

    private static String text(int id) {
        return ((TextView) AppHost.current().findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tv_descript)).getText().toString();
    }

    private static String messages() {
        ViewGroup list = (ViewGroup) AppHost.current().findViewById(R.id.main_layout_list);
        StringBuilder b = new StringBuilder();
        // Each home row is a single TextView; the texts are joined with '|', so an empty list
        // gives an empty string.
        for (int i = 0; i < list.getChildCount(); i++) b.append(((TextView) list.getChildAt(i)).getText()).append('|');
        return b.toString();
    }

    private interface Check {
        boolean done();
    }

    /** Lets the app run until the check holds (replies come from other threads), then a little more. */
    private static void settleUntil(Check c) {
        // Polls at most 40 times, 250 ms apart (10 seconds in all), then settles 600 ms more even
        // when the check held at once.
        for (int i = 0; i < 40 && !c.done(); i++) AppHost.settle(250);
        AppHost.settle(600);
    }

    /** Taps the view, then waits for the toast that answers it. */
    private static void tapForToast(int id) {
        // The count is taken before the tap, so a toast already shown does not end the wait.
        final int before = ShadowToast.shownToastCount();
        AppHost.userPace();
        AppHost.current().findViewById(id).performClick();
        settleUntil(new Check() {
            public boolean done() {
                return ShadowToast.shownToastCount() > before;
            }
        });
    }

    /** Opens the settings popup and taps its row. */
    private static void setting(int row) {
        AppHost.click(R.id.main_btn_setting, 300);
        // The popup is the application's latest popup window, and its list is found by id.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.main_list_setting);
        AppHost.userPace();
        // The row view comes from the adapter rather than from the list's children, and the row is
        // passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppHost.settle(500);
    }

    /** The newest dialog on the home screen (they all go by its tag), or null. */
    private static DialogFragment shownDialog() {
        DialogFragment f = (DialogFragment) ((FragmentActivity) AppHost.current()).getSupportFragmentManager().findFragmentByTag("MainActivity");
        // A fragment still found by its tag but no longer added counts as no dialog, so a closed
        // dialog reads as null.
        return f == null || !f.isAdded() ? null : f;
    }

    private static void waitForDialog() {
        settleUntil(new Check() {
            public boolean done() {
                return shownDialog() != null;
            }
        });
    }

    private static Dialog dialog() {
        return shownDialog().getDialog();
    }

    private static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private static boolean shown(int id) {
        return dialog().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void homeShowsTheRoomAndTheThreeNewestMessages() {
        final Activity main = UserSteps.loginToMain(USER, PWD, 0);
        assertTrue(main instanceof MainActivity);
        // Waits for the home list to fill, because the messages arrive after the screen shows.
        settleUntil(new Check() {
            public boolean done() {
                return ((ViewGroup) main.findViewById(R.id.main_layout_list)).getChildCount() > 0;
            }
        });
        // The title joins the community name and the room number.
        assertEquals("Sunny Garden1201", text(R.id.main_tv_title));
        // Only three messages are shown, each numbered by the app.
        assertEquals("1.A party in the garden on the 31st.|2.The parcel room opens at 8.|3.The lifts are checked on Monday.|", messages());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_btn_pull).getVisibility());
    }

    @Test
    public void theOfflineMarkShowsOnlyWithoutNetwork() {
        UserSteps.loginToMain(USER, PWD, 0);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, relaunching goes straight to the home screen, and its title
        // gains the offline string.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost.launch(3000);
        assertEquals("Sunny Garden1201" + RuntimeEnvironment.getApplication().getString(R.string.str_unlogin), text(R.id.main_tv_title));
    }

    @Test
    public void switchingRoomChangesTitleMessagesAndDoors() {
        UserSteps.loginToMain(USER, PWD, 0);
        AppHost.click(R.id.main_tv_title, 500);
        // Picks the second room, which has no messages and two doors.
        UserSteps.pickInDialog(R.id.roomselect_lv, 1);
        assertEquals("Lake View0502", text(R.id.main_tv_title));
        assertEquals("", messages());
        AppHost.click(R.id.main_btn_openLock, 1000);
        GridView doors = (GridView) AppHost.current().findViewById(R.id.openlock_table_intercom);
        assertEquals(2, doors.getCount());
        // With two doors, the button only shows the grid; nothing opens yet.
        assertTrue(Intercom.openedDoors().isEmpty());
        // Back closes the grid without leaving the home screen.
        AppHost.back(1000);
        assertNull(AppHost.current().findViewById(R.id.openlock_table_intercom));
    }

    @Test
    public void oneDoorOpensAtOnceAndASecondTryTooSoonIsRefused() {
        UserSteps.loginToMain(USER, PWD, 0);
        // The first room has one door, so the button opens it with no grid.
        tapForToast(R.id.main_btn_openLock);
        assertEquals(Collections.singletonList("door101a"), Intercom.openedDoors());
        assertEquals("开锁成功", toast());
        tapForToast(R.id.main_btn_openLock);
        // A second tap right after is refused, and the intercom sees no second opening.
        assertEquals("操作过于频繁，请稍后再试", toast());
        assertEquals(1, Intercom.openedDoors().size());
    }

    @Test
    public void withSeveralDoorsTheChosenOneOpens() {
        Activity main = UserSteps.loginToMain(USER, PWD, 1);
        AppHost.click(R.id.main_btn_openLock, 1000);
        GridView doors = (GridView) main.findViewById(R.id.openlock_table_intercom);
        // The cells show the door-station names; the second one is chosen.
        View cell = doors.getChildAt(1);
        assertEquals("Building 7 Unit 1", ((TextView) cell).getText().toString());
        doors.performItemClick(cell, 1, 1);
        settleUntil(new Check() {
            public boolean done() {
                // The first toast in this test is the answer to the choice.
                return ShadowToast.shownToastCount() > 0;
            }
        });
        assertEquals(Collections.singletonList("door102b"), Intercom.openedDoors());
        assertEquals("开锁成功", toast());
        // The grid closes once a door is chosen.
        assertNull(main.findViewById(R.id.openlock_table_intercom));
    }

    @Test
    public void withoutDoorStationTheCodesMessageShows() {
        UserSteps.launchToLogin();
        // This account's login lands directly on MainActivity, and its room has no door station.
        assertTrue(UserSteps.login("13800000002", "654321") instanceof MainActivity);
        tapForToast(R.id.main_btn_openLock);
        assertEquals("当前房间没有门口机", toast());
        // No message went to the intercom at all.
        assertEquals(0, Intercom.count("DPSendMessage"));
    }

    @Test
    public void aDoorNoLongerTheUsersDoesNotOpen() {
        UserSteps.loginToMain(USER, PWD, 0);
        // the property took the door from the room after the app stored it
        StubData.get().user(USER).rooms.get(0).doors.clear();
        tapForToast(R.id.main_btn_openLock);
        // The door the app stored is refused, giving the failure toast and no opened door.
        assertEquals("开锁失败", toast());
        assertTrue(Intercom.openedDoors().isEmpty());
    }

    @Test
    public void alarmShowsTheOfficeNumberAndDialsIt() {
        UserSteps.loginToMain(USER, PWD, 0);
        // Row 1 of the settings popup is the alarm.
        setting(1);
        assertEquals("物业电话：02088880001", dialogText(R.id.defaultdialog_tv_content));
        // The right button starts a dial intent with the office number, leaving the call to the
        // dialer, and the dialog closes.
        dialog().findViewById(R.id.defaultdialog_btn_right).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02088880001", dial.getDataString());
        AppHost.settle(500);
        assertNull(shownDialog());

        AppHost.click(R.id.main_tv_title, 500);
        UserSteps.pickInDialog(R.id.roomselect_lv, 1);
        // The second room has no office number; the dialog says so and shows its single button.
        setting(1);
        assertEquals("暂无物业联系电话", dialogText(R.id.defaultdialog_tv_content));
        assertTrue(shown(R.id.defaultdialog_btn_single));
    }

    @Test
    public void updateCheckShowsTheVersionAndOffersANewerOne() {
        UserSteps.launchToLogin();
        // A newer version is set in the stub before login, so the check made on reaching home
        // finds it.
        StubData.get().update.appver = "1.1";
        UserSteps.login(USER, PWD);
        UserSteps.pickInDialog(R.id.roomselect_lv, 0);
        settleUntil(new Check() {
            public boolean done() {
                return DpRunEnvironment.updateResponseBean != null; // the update answer is in
            }
        });
        // An optional update opens no dialog by itself.
        assertNull(shownDialog());
        // Row 3 opens the version dialog.
        setting(3);
        assertEquals("当前版本：V1.0.0\n发现新版本：V1.1", dialogText(R.id.defaultdialog_tv_content));
        assertEquals("更新", dialogText(R.id.defaultdialog_btn_right));
        // The two-button container is shown, and the dialog can be cancelled.
        assertTrue(shown(R.id.defaultdialog_layout_container));
        assertTrue(shownDialog().isCancelable());
    }

    @Test
    public void aMustUpdateShowsOnItsOwnAndCannotBeCancelled() {
        UserSteps.launchToLogin();
        StubData.get().update.appver = "2.0";
        // must marks the update as required.
        StubData.get().update.must = true;
        UserSteps.login(USER, PWD);
        UserSteps.pickInDialog(R.id.roomselect_lv, 0);
        // The dialog opens with no tap.
        waitForDialog();
        assertEquals("当前版本：V1.0.0\n发现新版本：V2.0", dialogText(R.id.defaultdialog_tv_content));
        assertEquals("更新", dialogText(R.id.defaultdialog_btn_single));
        // Only the single button is offered; the two-button container is hidden.
        assertFalse(shown(R.id.defaultdialog_layout_container));
        assertFalse(shownDialog().isCancelable());
        // Back on it closes the app, not the dialog; the app started again shows it once more
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(AppHost.settle(1000));
        // A new launch reaches the home screen and shows the required update again.
        assertTrue(AppHost.launch(3000) instanceof MainActivity);
        waitForDialog();
        assertEquals("更新", dialogText(R.id.defaultdialog_btn_single));
    }
}
