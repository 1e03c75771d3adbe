package com.welvorix.cloudlife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.welvorix.cloudlife.activity.LaunchActivity;
import com.welvorix.cloudlife.activity.UpdateActivity;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.media.MediaManager;
import com.welvorix.stubs.AppHost;
import com.welvorix.stubs.StubData;
import com.welvorix.stubs.web.WebStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The update offered after login: download, unpack, signature check, and cancelling with Back. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UpdateTest {

    @Test
    public void updateDownloadsUnpacksAndIsRefusedBySignature() throws Exception {
        tapUpdate();
        String shown = waitForText("正在下载…");
        assertEquals("解压", shown);
        assertEquals("失败", waitForText(shown));
        File apk = new File(DpRunEnvironment.PATH_CACHE + "600Android.apk");
        assertArrayEquals(WebStub.start().updateApk(), Files.readAllBytes(apk.toPath()));
        assertTrue(AppHost.current() instanceof UpdateActivity);
    }

    @Test
    public void updateFromAServiceThatDoesNotAnswerShowsTheError() {
        offerUpdate();
        WebStub.stop();
        tapUpdateInDialog();
        assertEquals("错误", waitForText("正在下载…"));
        assertFalse(new File(DpRunEnvironment.PATH_CACHE + "600Android.apk").exists());
    }

    @Test
    public void backTwiceWithinTwoSecondsStopsTheDownload() throws InterruptedException {
        WebStub web = WebStub.start();
        // the stand-in answers nothing while this test holds it: the download stays under way
        synchronized (web) {
            tapUpdate();
            AppHost.back(100);
            assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
            Thread.sleep(2100); // the app times the presses on the wall clock
            ShadowToast.reset();
            AppHost.back(100);
            assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
            assertTrue(AppHost.current() instanceof UpdateActivity);
            assertTrue(AppHost.back(100) instanceof LaunchActivity);
        }
        AppHost.settle(1000);
        assertNotNull(MediaManager.getInstance()); // the app goes on from the launch screen
        assertFalse(new File(DpRunEnvironment.PATH_CACHE + "600Android.7z").exists());
        assertFalse(new File(DpRunEnvironment.PATH_CACHE + "600Android.apk").exists());
    }

    /** Logs in while a newer, forced version is offered: the home screen shows the update dialog. */
    private static void offerUpdate() {
        UserSteps.launchToLogin();
        StubData.get().update.appver = "1.0.1";
        StubData.get().update.must = true;
        UserSteps.login("13800000001", "123456");
        UserSteps.pickInDialog(R.id.roomselect_lv, 0);
    }

    private static void tapUpdateInDialog() {
        UserSteps.dialog().getDialog().findViewById(R.id.defaultdialog_btn_single).performClick();
        assertTrue(AppHost.settle(100) instanceof UpdateActivity);
    }

    private static void tapUpdate() {
        offerUpdate();
        tapUpdateInDialog();
    }

    /** Lets the app run in small steps until the update screen's text is no longer `old`. */
    private static String waitForText(String old) {
        TextView tv = (TextView) AppHost.current().findViewById(R.id.download_tv_text);
        for (int i = 0; i < 200 && old.equals(tv.getText().toString()); i++) AppHost.settle(0);
        return tv.getText().toString();
    }
}
