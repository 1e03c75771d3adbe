/*
 * Drives the community feed end to end under Robolectric, logging in through UserSteps and working
 * the screens as a user would. Every test calls login(), which also starts the WebStub server.
 * Tests seed posts with web.publish, open the feed from MainActivity, then tap, drag and type.
 * Assertions read the screen through the helpers at the bottom (rows, row, text, toast, shown,
 * iconColour) and the server through web.posts() and web.profile(). The helpers look views up
 * afresh from AppHost.current() or from the list's laid-out children, so they only see a screen
 * once it has settled.
 */
package com.welvorix.cloudlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvorix.cloudlife.activity.DynamicActivity;
import com.welvorix.cloudlife.activity.MainActivity;
import com.welvorix.cloudlife.fragment.dynamic.DynamicImagePagerFragment;
import com.welvorix.cloudlife.fragment.dynamic.DynamicInfoFragment;
import com.welvorix.cloudlife.fragment.dynamic.NickNameInputFragment;
import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.stubs.AppHost;
import com.welvorix.stubs.MediaStoreStub;
import com.welvorix.stubs.web.WebStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.TimerTask;

/** The community feed from MainActivity's community entry, against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // photos are real JPEG files: sizes and pixels count
public class CommunityFeedTest {
    /**
     * Account numbers of the logged-in user and of the author of most seeded posts; they also
     * appear inside the expected server records, as in the liker list "[u" + ME + "]".
     */
    private static final String ME = "13800000001", NEIGHBOUR = "13800000002";
    /**
     * Assigned by login(), which each test calls before using it.
     */
    private WebStub web;

    @Test
    public void firstVisitAsksForANicknameThenListsPostsNewestFirst() {
        login();
        // Published in this order so that the feed, newest first, must list "newer" above "older".
        web.publish(NEIGHBOUR, "older");
        web.publish(NEIGHBOUR, "newer");
        AppHost.click(R.id.main_tv_dynamic, 3000);
        // A back key press, down and then up, dismisses the nickname dialog without a name; the
        // entry must then leave the user on MainActivity.
        Dialog d = UserSteps.dialog().getDialog();
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(AppHost.settle(1000) instanceof MainActivity);

        // No nickname was saved, so the second entry asks again.
        AppHost.click(R.id.main_tv_dynamic, 3000);
        assertTrue(UserSteps.dialog() instanceof NickNameInputFragment);
        d = UserSteps.dialog().getDialog();
        // OK on an empty field shows the empty-nickname toast and keeps the dialog open.
        d.findViewById(R.id.nickName_btn_Ok).performClick();
        AppHost.settle(1000);
        assertEquals(str(R.string.dynamic_emptyNickName), toast());
        assertTrue(UserSteps.dialog() instanceof NickNameInputFragment);
        ((EditText) d.findViewById(R.id.nickName_edt_input)).setText("Me");
        d.findViewById(R.id.nickName_btn_Ok).performClick();
        AppHost.settle(3000);
        assertNull(UserSteps.dialog());
        // The stored profile begins with the nickname and a | separator; what follows is not
        // checked here.
        assertTrue(web.profile(ME).startsWith("Me|"));
        // rows() joins post contents, each followed by a comma, so two posts read "newer,older,".
        assertEquals("newer,older,", rows(list()));
        // The author name on the row is NEIGHBOUR's profile name on the server, not anything in
        // the post text.
        assertEquals("Neighbour", text(row("newer"), R.id.dynamic_tv_userName));
    }

    @Test
    public void pullingDownScrollingToTheEndAndThePollBringMorePosts() throws Exception {
        login();
        // Twelve posts, more than one page: opening brings only the ten from p12 down to p3.
        for (int i = 1; i <= 12; i++) web.publish(NEIGHBOUR, "p" + i);
        Activity a = openFeed();
        ListView lv = list();
        assertEquals("p12,p11,p10,p9,p8,p7,p6,p5,p4,p3,", rows(lv));
        // At most eight upward drags of 380 px, stopping once the last row is visible; reaching
        // the end loads the older page with p2 and p1.
        for (int i = 0; i < 8 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++) drag(lv, 100, 400, 100, 20);
        assertTrue(rows(lv).endsWith("p4,p3,p2,p1,"));

        web.publish(NEIGHBOUR, "p13");
        lv.setSelection(0);
        AppHost.settle(300);
        // Back at the top, a downward drag from y 60 to y 460 is a pull to refresh, which fetches
        // p13.
        drag(lv, 100, 60, 100, 460);
        assertTrue(rows(lv).startsWith("p13,p12,"));

        web.publish(NEIGHBOUR, "p14");
        View button = a.findViewById(R.id.dynamic_btn_newPosts);
        // p14 is on the server, but the button stays hidden until the poll has seen it.
        assertEquals(View.GONE, button.getVisibility());
        // the 5-minute poll's own task, run now rather than waited for
        Object feed = ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(DynamicInfoFragment.class.getName());
        // The fragment keeps its TimerTask in the private field "task", and reflection reaches it
        // so that the test need not wait out the timer.
        java.lang.reflect.Field task = DynamicInfoFragment.class.getDeclaredField("task");
        task.setAccessible(true);
        ((TimerTask) task.get(feed)).run();
        AppHost.settle(1000);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Tapping the button puts the new posts on top and hides the button again.
        AppHost.click(R.id.dynamic_btn_newPosts, 1500);
        assertTrue(rows(lv).startsWith("p14,p13,"));
        assertEquals(View.GONE, button.getVisibility());
    }

    /** An empty feed whose poll finds a first post: the button brings it. */
    @Test
    public void anEmptyFeedsPollBringsTheFirstPost() throws Exception {
        login();
        Activity a = openFeed();
        // Published after opening, so the feed starts empty and only the poll can find this post.
        web.publish(NEIGHBOUR, "first");
        Object feed = ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(DynamicInfoFragment.class.getName());
        java.lang.reflect.Field task = DynamicInfoFragment.class.getDeclaredField("task");
        task.setAccessible(true);
        ((TimerTask) task.get(feed)).run();
        AppHost.settle(1000);
        AppHost.click(R.id.dynamic_btn_newPosts, 1500);
        assertEquals("first,", rows(list()));
    }

    /** The community screen rebuilt from saved state (turned, or its process restored) runs. */
    @Test
    public void theCommunityScreenRebuiltFromSavedStateRuns() {
        login();
        openFeed();
        // setup(Bundle) hands onCreate a non-null saved state, as a restore would; the test passes
        // if creating and tearing down the activity throws nothing.
        ActivityController<DynamicActivity> c = Robolectric.buildActivity(DynamicActivity.class).setup(new Bundle());
        c.pause().stop().destroy();
    }

    @Test
    public void likeAndUnlikeChangeCountIconAndStore() {
        login();
        web.publish(NEIGHBOUR, "hello");
        openFeed();
        // The heart area toggles the like; each tap goes to the server and redraws the row.
        tap("hello", R.id.dynamic_layout_good);
        TextView good = (TextView) row("hello").findViewById(R.id.dynamic_tv_good);
        assertEquals("1", good.getText().toString());
        assertTrue(Color.red(iconColour(good)) > 200); // the red "liked" heart
        // As these assertions spell them, server records read content|author|image
        // count|likers|replies, with each liker written after a u prefix.
        assertEquals("hello|" + NEIGHBOUR + "|0|[u" + ME + "]|[]", web.posts().get(0));
        tap("hello", R.id.dynamic_layout_good);
        good = (TextView) row("hello").findViewById(R.id.dynamic_tv_good);
        assertEquals("0", good.getText().toString());
        assertTrue(Color.red(iconColour(good)) < 200);
        assertEquals("hello|" + NEIGHBOUR + "|0|[]|[]", web.posts().get(0));
    }

    @Test
    public void openAPostAndReply() {
        login();
        web.publish(NEIGHBOUR, "hello");
        Activity a = openFeed();
        tap("hello", R.id.dynamic_layout_reply);
        // The reply screen is recognised by the text of its title bar.
        assertEquals(str(R.string.dynamic_reply), text(a.getWindow().getDecorView(), R.id.defaulttitle_tv_title));
        ListView replies = (ListView) a.findViewById(R.id.reply_Lv_replyPosts);
        assertEquals(1, replies.getCount()); // the post itself, no replies yet
        EditText input = (EditText) a.findViewById(R.id.reply_edt_content);
        // Whitespace alone counts as empty and is refused with a toast.
        input.setText("   ");
        AppHost.click(R.id.reply_btn_send, 1000);
        assertEquals(str(R.string.dynamic_emptyReply), toast());
        input.setText("nice");
        AppHost.click(R.id.reply_btn_send, 2000);
        assertEquals(str(R.string.dynamic_replySuccess), toast());
        // The new reply joins the open list at once, making two rows.
        assertEquals(2, replies.getCount());
        assertEquals("hello|" + NEIGHBOUR + "|0|[]|[nice]", web.posts().get(0));

        // Leaving and reopening reloads the replies from the server; child 1 is the reply, below
        // the post itself.
        AppHost.back(1000);
        tap("hello", R.id.dynamic_layout_reply);
        replies = (ListView) a.findViewById(R.id.reply_Lv_replyPosts);
        assertEquals(2, replies.getCount());
        assertEquals("Me", text(replies.getChildAt(1), R.id.reply_tv_nickName));
        assertEquals("nice", text(replies.getChildAt(1), R.id.reply_tv_comment));
    }

    @Test
    public void publishAPostWithGalleryAndCameraPhotos() throws Exception {
        login();
        Activity a = openFeed();
        // In the feed, the title bar's right button opens a popup menu whose row 1 leads to the
        // publish screen; there the same button sends.
        AppHost.click(R.id.defaulttitle_btn_rightbtn, 500);
        pick((AdapterView<?>) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.main_list_setting), 1);
        AppHost.click(R.id.defaulttitle_btn_rightbtn, 1000);
        // Sending before any content is typed is refused with this toast.
        assertEquals("说说内容为空", toast());

        ((EditText) a.findViewById(R.id.speak_edt_content)).setText("my photos");
        addPhoto(a, R.id.speak_btn_gallery, jpeg(60, 40, Color.YELLOW));
        addPhoto(a, R.id.speak_btn_photo, jpeg(60, 40, Color.CYAN));
        // Colour 0 makes an 800 by 800 noise JPEG, which compresses poorly; the toast rejects it
        // by its place, third.
        addPhoto(a, R.id.speak_btn_gallery, jpeg(800, 800, 0));
        AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.speak_gv_img);
        assertEquals(4, grid.getCount()); // three photos and the add cell
        AppHost.click(R.id.defaulttitle_btn_rightbtn, 2000);
        assertEquals("第3张图片过大", toast());
        // A refused send publishes nothing.
        assertEquals(0, web.posts().size());

        pick(grid, 2); // a tap on a photo takes it out
        AppHost.click(R.id.defaulttitle_btn_rightbtn, 3000);
        assertEquals("发表成功", toast());
        // The stored image count is 2 once the large photo is gone.
        assertEquals("my photos|" + ME + "|2|[]|[]", web.posts().get(0));
        assertEquals("my photos,", rows(list()));
        // A post with images shows its image grid in the feed.
        assertEquals(View.VISIBLE, row("my photos").findViewById(R.id.dynamic_gv_imgTable).getVisibility());
    }

    @Test
    public void viewAPostsImagesFullScreenAndPageThroughThem() {
        login();
        web.publish(NEIGHBOUR, "pictures", jpeg(60, 40, Color.RED), jpeg(60, 40, Color.GREEN), jpeg(60, 40, Color.BLUE));
        openFeed();
        AdapterView<?> grid = (AdapterView<?>) row("pictures").findViewById(R.id.dynamic_gv_imgTable);
        // Tapping the second thumbnail opens the pager at index 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        AppHost.settle(2000);
        assertTrue(UserSteps.dialog() instanceof DynamicImagePagerFragment);
        ViewPager pager = (ViewPager) UserSteps.dialog().getDialog().findViewById(R.id.dynamic_vp_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Color.GREEN, shown(pager));
        // A leftward drag of 250 px turns to the next page.
        drag(pager, 300, 200, 50, 200);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Color.BLUE, shown(pager));
        // Pages are tagged with their index; tapping the shown image closes the dialog.
        pager.findViewWithTag(2).performClick();
        AppHost.settle(500);
        assertNull(UserSteps.dialog());
    }

    @Test
    public void deleteMyOwnPost() {
        login();
        web.publish(NEIGHBOUR, "hello");
        web.publish(ME, "mine");
        openFeed();
        // For a post of the user's own, the first choice under "more" deletes it.
        assertEquals("删除帖子", more("mine"));
        assertEquals("hello,", rows(list()));
        assertEquals(1, web.posts().size());
        assertTrue(web.posts().get(0).startsWith("hello|"));
    }

    @Test
    public void followAndUnfollowAnotherUserFromTheFeed() {
        login();
        web.publish(NEIGHBOUR, "hello");
        openFeed();
        // For another user's post the first choice follows that user, and the same menu then
        // offers to undo it.
        assertEquals("关注用户", more("hello"));
        // The profile record reads nickname|followed users, with each followed user written after
        // a u prefix.
        assertEquals("Me|[u" + NEIGHBOUR + "]", web.profile(ME));
        assertEquals("取消关注", more("hello"));
        assertEquals("Me|[]", web.profile(ME));
    }

    /** The add cell, then the gallery or the camera; the picked or taken photo comes back as its result. */
    private static void addPhoto(Activity a, int source, byte[] photo) throws Exception {
        AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.speak_gv_img);
        // The last cell of the grid is the add cell; tapping it pops up the choice of source.
        pick(grid, grid.getCount() - 1);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(source).performClick();
        // The picker the app started for a result; it is answered below with receiveResult.
        IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        Intent result = null;
        // The camera intent names its output file in EXTRA_OUTPUT and the gallery one does not. A
        // gallery photo therefore goes to a cache file named by the grid count, which keeps the
        // names distinct: with only the add cell shown it is picked1.jpg.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String file = output != null ? output.getPath() : a.getCacheDir() + "/picked" + grid.getCount() + ".jpg";
        // Only a gallery pick answers with a data Uri, registered with MediaStoreStub for the
        // file; a camera result carries no data, and the app reads its own output file.
        if (source == R.id.speak_btn_gallery) {
            result = new Intent().setData(MediaStoreStub.add(file));
        }
        // The bytes are written before the result is delivered, because the app reads the file
        // when it handles the result.
        FileOutputStream out = new FileOutputStream(file);
        out.write(photo);
        out.close();
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, result);
        AppHost.settle(1000);
    }

    private void login() {
        // Login comes first; the web stub is then started and kept for the assertions.
        UserSteps.loginToMain(ME, "123456", 0);
        web = WebStub.start();
    }

    /** The community entry, with the nickname asked for the first time. */
    private static Activity openFeed() {
        // Entering the feed shows the nickname dialog first; "Me" is typed and confirmed.
        AppHost.click(R.id.main_tv_dynamic, 3000);
        Dialog d = UserSteps.dialog().getDialog();
        ((EditText) d.findViewById(R.id.nickName_edt_input)).setText("Me");
        d.findViewById(R.id.nickName_btn_Ok).performClick();
        // Callers use the activity that AppHost.settle returns after the dialog closes as the feed
        // screen.
        return AppHost.settle(3000);
    }

    /** Taps a post's "more", then the one choice offered; returns that choice. */
    private static String more(String content) {
        tap(content, R.id.dynamic_layout_other);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Read before the pick, because picking closes the dialog.
        String choice = String.valueOf(dialog.getListView().getAdapter().getItem(0));
        pick(dialog.getListView(), 0);
        return choice;
    }

    /** Taps this part of a post's row. */
    private static void tap(String content, int id) {
        // Called before each simulated tap here and in pick(); the settle that follows lets the
        // app finish before the caller reads the screen.
        AppHost.userPace();
        row(content).findViewById(id).performClick();
        AppHost.settle(1500);
    }

    private static ListView list() {
        // Looked up in whatever activity is current, so the feed list is found only while the feed
        // is on top.
        return (ListView) AppHost.current().findViewById(R.id.dynamic_lv_list);
    }

    private static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getCount(); i++) {
            // Any item that is not a PostsMod is skipped and adds nothing to the string.
            if (lv.getItemAtPosition(i) instanceof PostsMod) sb.append(((PostsMod) lv.getItemAtPosition(i)).getContent()).append(',');
        }
        return sb.toString();
    }

    private static View row(String content) {
        ListView lv = list();
        // Only laid-out children are searched, so a post scrolled off screen is not found, and the
        // error then lists every post the adapter holds.
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (content.equals(text(lv.getChildAt(i), R.id.dynamic_tv_content))) return lv.getChildAt(i);
        }
        throw new AssertionError("no row " + content + " among " + rows(lv));
    }

    private static String text(View v, int id) {
        // Returns null when the view has no such child, so row() can compare rows that lack a
        // content field.
        return v.findViewById(id) == null ? null : ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void pick(AdapterView<?> l, int pos) {
        AppHost.userPace();
        // The item view is taken from the adapter rather than from the list's children, so any
        // position works even when it is not laid out; the position also serves as the item id.
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
        AppHost.settle(1000);
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        // Each event carries t as its down time, which ties them into one gesture. Twenty moves
        // come 20 ms apart and the release at 420 ms; from y 400 to y 20, each move steps 19 px
        // up.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 20; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x1, y1, 0));
        AppHost.settle(1000);
    }

    private static int iconColour(TextView tv) { // the pixel at the centre of the like icon
        // Index 0 of the compound drawables is the left one, and it must be a BitmapDrawable.
        Bitmap b = ((BitmapDrawable) tv.getCompoundDrawables()[0]).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The colour the current page's image shows, as red, green or blue. */
    private static int shown(ViewPager pager) {
        // Each page is found by a tag equal to its index.
        Drawable d = ((ImageView) pager.findViewWithTag(pager.getCurrentItem())).getDrawable();
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // A channel above 200 decides, which allows for JPEG shifting pure colours slightly;
        // anything neither red nor green counts as blue.
        return Color.red(p) > 200 ? Color.RED : Color.green(p) > 200 ? Color.GREEN : Color.BLUE;
    }

    /** A JPEG of one colour, or of noise when colour is 0 (it compresses badly: a large file). */
    private static byte[] jpeg(int w, int h, int colour) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] px = new int[w * h];
        // A fixed seed makes the noise, and so the file size, the same on every run.
        Random r = new Random(7);
        // Colour 0 selects noise, so pure transparent black cannot be asked for; the alpha mask
        // makes every noise pixel opaque.
        for (int i = 0; i < px.length; i++) px[i] = colour != 0 ? colour : 0xFF000000 | r.nextInt(0xFFFFFF);
        b.setPixels(px, 0, w, 0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static String toast() {
        // The app's toasts carry a custom view, and its text field holds the message.
        return text(ShadowToast.getLatestToast().getView(), R.id.toast_tv_descript);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
