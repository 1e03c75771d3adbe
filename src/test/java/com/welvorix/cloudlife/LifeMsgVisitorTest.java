/*
 * Drives the life-message and visitor lists opened from MainActivity, with the stub intercom and
 * StubData as the back end. The static helpers stand in for a finger. drag sends a down, twenty
 * moves and an up to a ListView and lets the app settle. scrollTo repeats upward drags until the
 * last row shows a given text. rows reads the shown row texts as one '|'-joined string for the
 * tests to match. Tests change StubData between drags to make newer or fewer items, set
 * AccountCenter flags or Intercom.offline to make requests fail, and read Intercom.calls() to see
 * what the app asked for.
 */
package com.welvorix.cloudlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvorix.cloudlife.activity.LifeMsgDetailActivity;
import com.welvorix.cloudlife.activity.VisitorActivity;
import com.welvorix.cloudlife.widget.flexiblelistview.FlexibleListView;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.util.DpLog;
import com.welvorix.stubs.AppHost;
import com.welvorix.stubs.Intercom;
import com.welvorix.stubs.ShadowPostWebView;
import com.welvorix.stubs.StubData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Life messages and visitors, from MainActivity's entries. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LifeMsgVisitorTest {

    /** A finger drags on the list from y0 to y1 and lifts; the app answers. */
    static void drag(ListView lv, int y0, int y1) {
        long t = SystemClock.uptimeMillis();
        float x = lv.getWidth() / 2f;
        // All events share the down time t; each move comes 16 ms after the last, and the up comes
        // 400 ms after the down.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 20; i++) {
            // The moves go in twenty even steps. From 100 to 400 they land at 115, 130 and so on
            // up to 400, a downward pull at the top; from 400 to 100 they scroll toward the end.
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 20f, 0));
            // Running queued main-thread work after each move lets the list react step by step.
            AppHost.settle(0);
        }
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y1, 0));
        // The longer settle lets any request the release started be answered.
        AppHost.settle(3000);
    }

    /** Scrolls down until the rows shown end with this text. */
    static void scrollTo(ListView lv, int id, String last) {
        // At most 30 drags, so a text that never shows still ends the loop; the trailing '|' means
        // the text must close the last shown row.
        for (int k = 0; k < 30 && !rows(lv, id).endsWith(last + "|"); k++) drag(lv, 400, 100);
    }

    /** The texts of this view in the rows shown, each followed by '|'. */
    static String rows(ListView lv, int id) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView tv = (TextView) lv.getChildAt(i).findViewById(id);
            // Children without this view add nothing to the string.
            if (tv != null) b.append(tv.getText()).append('|');
        }
        return b.toString();
    }

    static Activity tapRow(ListView lv, int child) {
        AppHost.userPace();
        // Child indexes count only the shown rows, so the adapter position adds the first visible
        // position.
        lv.performItemClick(lv.getChildAt(child), lv.getFirstVisiblePosition() + child, 0);
        return AppHost.settle(3000);
    }

    static String title() {
        return ((TextView) AppHost.current().findViewById(R.id.defaulttitle_tv_title)).getText().toString();
    }

    static int width(View iv) {
        // Reads the bitmap's pixel width, which tells the thumbnail (96) from the full photo (320)
        // in the tests below.
        return ((BitmapDrawable) ((ImageView) iv).getDrawable()).getBitmap().getWidth();
    }

    static ListView open(int entry, int list) {
        // Logs in and picks the first room; the entry and list ids choose between messages and
        // visitors.
        UserSteps.loginToMain("13800000001", "123456", 0);
        return (ListView) AppHost.click(entry, 3000).findViewById(list);
    }

    @Test
    public void lifeMessagesShowAPageBringNewerOnAPullAndOlderAtTheEnd() {
        ListView lv = open(R.id.main_tv_message, R.id.lifemsg_lv_list);
        assertEquals("生活信息", title());
        assertEquals(21, lv.getCount()); // the pull header and the newest 20
        // Newest first.
        assertTrue(rows(lv, R.id.dynamic_tv_content).startsWith("A party in the garden on the 31st.|The parcel room opens at 8.|"));
        assertTrue(rows(lv, R.id.dynamic_tv_userName).startsWith("物业管理处|"));

        // A newer message with the next id exists only in the stub, so the pull has to fetch it.
        StubData.Message m = new StubData.Message();
        m.id = 5005;
        m.summary = "The east gate is repaired.";
        m.time = "2026-12-14 08:30:00";
        StubData.get().room(101).messages.add(m);
        drag(lv, 100, 400);
        assertTrue(rows(lv, R.id.dynamic_tv_content).startsWith("The east gate is repaired.|A party in the garden"));
        // The pull asked for items newer than 5004, the newest id shown before it.
        assertTrue(Intercom.calls().toString().contains("\"direction\":\"new\", \"start\":5004"));

        scrollTo(lv, R.id.dynamic_tv_content, "Garden notice 4980.");
        assertTrue(rows(lv, R.id.dynamic_tv_content).endsWith("Garden notice 4981.|Garden notice 4980.|"));
        // 27 is the 21 rows from before, plus the new message, plus the rows the older pages
        // added.
        assertEquals(27, lv.getCount());
        // the page after the oldest is empty: the end is known and no more is asked for
        drag(lv, 400, 100);
        drag(lv, 400, 100);
        // Splitting on the marker gives one piece more than there are matches, so this counts
        // exactly two older-page requests over the whole test.
        assertEquals(2, Intercom.calls().toString().split("\"direction\":\"old\"").length - 1);
    }

    @Test
    public void aTappedMessageShowsItsPageAndAWithdrawnOneNotFound() throws Exception {
        ListView lv = open(R.id.main_tv_message, R.id.lifemsg_lv_list);
        // Child 1 is the first message row, below the pull header.
        Activity screen = tapRow(lv, 1);
        assertTrue(screen instanceof LifeMsgDetailActivity);
        assertEquals("New year party", title());
        WebView wv = (WebView) screen.findViewById(R.id.lifeMsg_wv_client);
        // the account is posted with the page's address, not put into it
        String url = shadowOf(wv).getLastLoadedUrl();
        // The address carries only the message id.
        assertEquals(DpRunEnvironment.WEB_DYNAMIC_IP + "/lifemsg/5004", url);
        byte[] form = ((ShadowPostWebView) Shadow.extract(wv)).getLastPostData();
        assertEquals("un=13800000001&up=e10adc3949ba59abbe56e057f20f883e", new String(form, "UTF-8"));
        // The posted form is sent again to the stub web server, to show it returns the message
        // page; the "\\A" delimiter makes Scanner read the whole body as one token.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form);
        InputStream in = c.getInputStream();
        assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>New year party</h1>"));
        in.close();
        // a page asking for the location is refused
        final boolean[] allowed = {true};
        shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) { allowed[0] = allow; }
        });
        assertFalse(allowed[0]);

        AppHost.click(R.id.defaulttitle_btn_leftbtn, 500);
        // Message 5003 is withdrawn in the stub after the list loaded, so its row is still shown.
        StubData.get().room(101).messages.remove(StubData.get().message(5003));
        screen = tapRow(lv, 2);
        // The title still comes from the list row, while the page falls back to the bundled
        // not-found asset.
        assertEquals("Parcel room", title());
        assertEquals("file:///android_asset/notfound.html", shadowOf((WebView) screen.findViewById(R.id.lifeMsg_wv_client)).getLastLoadedUrl());
    }

    @Test
    public void visitorsListTimeDoorAndThumbnailAndPageLikeMessages() {
        ListView lv = open(R.id.main_tv_visitor, R.id.visitor_lv_list);
        assertEquals("访客记录", title());
        // The pull header and the newest 20 visits, as for messages.
        assertEquals(21, lv.getCount());
        assertTrue(rows(lv, R.id.visitor_tv_time).startsWith("2026-12-11 09:15:00|2026-12-10 18:00:00|2026-11-21 17:00:00|"));
        assertTrue(rows(lv, R.id.visitor_tv_position).startsWith("Building 3 Unit 2|Building 3 Unit 2|"));
        // Child 1 is the first visit, and its thumbnail bitmap is 96 pixels wide.
        assertEquals(96, width(lv.getChildAt(1).findViewById(R.id.visitor_iv_img)));

        StubData.CallLog c = new StubData.CallLog();
        c.id = 7003;
        c.time = "2026-12-12 20:00:00";
        c.pos = "Building 3 Unit 2";
        // A newer visit that only the pull can bring.
        StubData.get().room(101).calllog.add(c);
        drag(lv, 100, 400);
        assertTrue(rows(lv, R.id.visitor_tv_time).startsWith("2026-12-12 20:00:00|2026-12-11 09:15:00|"));

        scrollTo(lv, R.id.visitor_tv_time, "2026-11-01 17:00:00");
        // 25 rows once the oldest visit shows, counting the one just added.
        assertEquals(25, lv.getCount());
    }

    @Test
    public void aTappedVisitorShowsThePhotoFullSizeUntilTapped() {
        ListView lv = open(R.id.main_tv_visitor, R.id.visitor_lv_list);
        // Tapping the thumbnail, not the row, opens the photo screen.
        lv.getChildAt(2).findViewById(R.id.visitor_iv_img).performClick();
        Activity screen = AppHost.settle(3000);
        View photo = screen.findViewById(R.id.photoshow_iv);
        // The full photo is 320 pixels wide, against the thumbnail's 96.
        assertEquals(320, width(photo));
        // the loaded photo is drawn over the loading spinner, which nothing hides
        ViewGroup frame = (ViewGroup) photo.getParent();
        // A higher child index is drawn later, so the photo lies on top of the spinner.
        assertTrue(frame.indexOfChild(photo) > frame.indexOfChild(frame.findViewById(R.id.photoshow_iv_progress)));
        // The image was asked for by this visit's id.
        assertTrue(Intercom.calls().toString().contains(",getCallLogImg,7001,6565)"));

        // Tapping the photo closes it and returns to the visitor list.
        photo.performClick();
        AppHost.settle(500);
        assertNull(screen.findViewById(R.id.photoshow_iv));
        assertTrue(AppHost.current() instanceof VisitorActivity);
    }

    @Test
    public void anEmptyRoomShowsTheEmptyImage() {
        // Room index 1 is the room with no messages and no visits.
        UserSteps.loginToMain("13800000001", "123456", 1);
        // Each triple is entry, list and empty view. The list is checked as invisible, not gone,
        // and the left title button returns home between entries.
        for (int[] ids : new int[][] {{R.id.main_tv_message, R.id.lifemsg_lv_list, R.id.lifemsg_lv_none_content},
                {R.id.main_tv_visitor, R.id.visitor_lv_list, R.id.visitor_lv_none_content}}) {
            Activity screen = AppHost.click(ids[0], 3000);
            assertEquals(View.INVISIBLE, screen.findViewById(ids[1]).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(ids[2]).getVisibility());
            AppHost.click(R.id.defaulttitle_btn_leftbtn, 500);
        }
    }

    /** A visitor request that cannot be sent frees the list for the next pull. */
    @Test
    public void aFailedVisitorRequestLetsTheNextPullAsk() {
        ListView lv = open(R.id.main_tv_visitor, R.id.visitor_lv_list);
        StubData.CallLog c = new StubData.CallLog();
        c.id = 7003;
        c.time = "2026-12-12 20:00:00";
        StubData.get().room(101).calllog.add(c);
        // With the intercom offline the pull changes nothing at the top.
        Intercom.offline(true);
        drag(lv, 100, 400);
        assertTrue(rows(lv, R.id.visitor_tv_time).startsWith("2026-12-11 09:15:00|"));
        Intercom.offline(false);
        // A long settle comes before the next pull; the check after that pull shows the list takes
        // a new request.
        AppHost.settle(10000);
        drag(lv, 100, 400);
        assertTrue(rows(lv, R.id.visitor_tv_time).startsWith("2026-12-12 20:00:00|"));

        // an older page that cannot be asked for now is asked for at the next scroll to the end
        AccountCenter.getInstance().setOnGetCallLogList(true);
        scrollTo(lv, R.id.visitor_tv_time, "2026-11-04 17:00:00");
        AccountCenter.getInstance().setOnGetCallLogList(false);
        drag(lv, 100, 400);
        scrollTo(lv, R.id.visitor_tv_time, "2026-11-01 17:00:00");
        // 25 matches the full visitor list in the earlier test, which also added one visit, so the
        // refused page was neither lost nor shown twice.
        assertEquals(25, lv.getCount());
    }

    /** A life-message request that cannot be sent shows no wait and frees the list for the next scroll. */
    @Test
    public void aRefusedLifeMessageRequestShowsNoWaitAndLetsTheNextScrollAsk() {
        UserSteps.loginToMain("13800000001", "123456", 0);
        // With the flag set before opening, the message request cannot go out, and no wait
        // fragment is found under DpLog.TAG.
        AccountCenter.getInstance().setOnGetMsgList(true);
        AppHost.click(R.id.main_tv_message, 3000);
        assertNull(((FragmentActivity) AppHost.current()).getSupportFragmentManager().findFragmentByTag(DpLog.TAG));
        AccountCenter.getInstance().setOnGetMsgList(false);
        AppHost.click(R.id.defaulttitle_btn_leftbtn, 500);

        ListView lv = (ListView) AppHost.click(R.id.main_tv_message, 3000).findViewById(R.id.lifemsg_lv_list);
        AccountCenter.getInstance().setOnGetMsgList(true);
        // Setting the flag again during scrolling leaves the older pages unloaded.
        scrollTo(lv, R.id.dynamic_tv_content, "Garden notice 4985.");
        AccountCenter.getInstance().setOnGetMsgList(false);
        drag(lv, 100, 400);
        scrollTo(lv, R.id.dynamic_tv_content, "Garden notice 4980.");
        // 26 is the first test's 27 without the extra message that test added.
        assertEquals(26, lv.getCount());
    }

    /** A list given no pull header takes a tap and a drag up. */
    @Test
    public void aListWithoutAPullHeaderTakesATapAndADragUp() {
        // Built on a bare activity with no pull header, then measured and laid out by hand to 480
        // by 800 so it has rows and a width for drag.
        ListView lv = new FlexibleListView(Robolectric.buildActivity(Activity.class).setup().get());
        lv.setAdapter(new ArrayAdapter<String>(lv.getContext(), android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        // Down and up at one point with no movement, which amounts to a tap.
        drag(lv, 100, 100);
        drag(lv, 400, 100);
        // Both rows fit on screen, so the upward drag leaves the first row at the top.
        assertEquals(0, lv.getFirstVisiblePosition());
    }
}
