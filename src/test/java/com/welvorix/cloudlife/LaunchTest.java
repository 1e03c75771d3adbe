/*
 * Starts the app from the launcher through AppHost and follows it: the launch screen with its
 * version label, then the first-use pager on a fresh install, or the login screen on later starts.
 * Each test begins from AppHost.reset(), and the second test closes the launch screen early to
 * check that its delayed hand-off does not fire.
 */
package com.welvorix.cloudlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.welvorix.cloudlife.activity.FirstUseActivity;
import com.welvorix.cloudlife.activity.LaunchActivity;
import com.welvorix.cloudlife.activity.LoginActivity;
import com.welvorix.stubs.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The launch and the first-use guide, from the launcher icon. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LaunchTest {
    @Before
    public void setUp() {
        // After this reset, the first test expects the first-use guide, as on a fresh install.
        AppHost.reset();
    }

    @Test
    public void freshInstallWalksTheGuideToLoginAndANewStartSkipsIt() {
        Activity screen = AppHost.launch(3000);
        // lastOf reaches the launch screen that came before the guide, so its version label can be
        // read.
        Activity launch = AppHost.lastOf(LaunchActivity.class);
        assertTrue(((TextView) launch.findViewById(R.id.launch_version)).getText().toString().startsWith("V 1.0"));
        assertTrue(screen instanceof FirstUseActivity);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.firstuse_pager);
        // Each tap on the start button moves the pager one page: 0 to 1, then 1 to 2.
        AppHost.click(R.id.firstuse_btn_start, 200);
        assertEquals(1, pager.getCurrentItem());
        AppHost.click(R.id.firstuse_btn_start, 200);
        assertEquals(2, pager.getCurrentItem());
        // On the last page the same button leaves the guide for login.
        screen = AppHost.click(R.id.firstuse_btn_start, 500);
        assertTrue(screen instanceof LoginActivity);

        // A second launch in the same test skips the guide, so the first walk-through was
        // remembered.
        screen = AppHost.launch(3000);
        assertTrue(screen instanceof LoginActivity);
    }

    @Test
    public void aLaunchScreenClosedBeforeItsPauseEndsStartsNoNextScreen() {
        AppHost.launch(500);
        // The launch screen is finished 500 ms in, before its wait ends; three more seconds then
        // must bring no screen at all.
        AppHost.lastOf(LaunchActivity.class).finish();
        assertNull(AppHost.settle(3000));
    }
}
