/*
 * Covers the community's personal screens as the second account. These are its own space, the
 * other user's space with its follow, shield and letter controls, the followed and shielded lists,
 * the letter exchange with its paging and timer, and the profile with nickname and avatar changes.
 * Tests seed the server with call(), a direct HTTP form post to the WebStub, log in through
 * UserSteps and then work the screens. Results are checked on screen through items(), text() and
 * the icon and avatar asserts, and on the server through call() again; id() turns account numbers
 * into server ids where a request needs them.
 */
package com.welvorix.cloudlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.welvorix.cloudlife.activity.MainActivity;
import com.welvorix.cloudlife.activity.MeActivity;
import com.welvorix.cloudlife.mod.LetterDto;
import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.stubs.AppHost;
import com.welvorix.stubs.web.WebStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.*;
import java.util.*;

/** Spaces, follows and shields, letters and my profile, as 13800000002; the other user is Alice (13800000001). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CommunitySpaceTest {
    /**
     * The logged-in account and the other user; some requests below take these numbers directly,
     * others take id() of them.
     */
    private static final String ME = "13800000002", ALICE = "13800000001";
    /**
     * List view ids that items() reads: the space's post list and the letter list.
     */
    private static final int SPACE = R.id.space_lv_list, LETTERS = R.id.letter_Lv_letterList;

    @Test
    public void mySpaceAndAnotherUsersSpaceShowTheirPostsAndLoadOlderOnes() throws Exception {
        // Twelve posts by the other user and one of mine, "Mine".
        toCommunity(12, "Mine");
        // Menu row 0 opens my own space.
        menu(0);
        assertEquals("我的空间", text(R.id.defaulttitle_tv_title));
        assertEquals("[Mine]", items(SPACE).toString());
        // The follow, shield and letter console is hidden in my own space.
        assertFalse(view(R.id.space_layout_console).isShown());
        // deleting my only post empties my space
        ListView mine = (ListView) view(SPACE);
        // Clicks "more" on every laid-out row that has one; with a single post that is one click.
        for (int i = 0; i < mine.getChildCount(); i++) {
            if (mine.getChildAt(i).findViewById(R.id.dynamic_layout_other) != null) mine.getChildAt(i).findViewById(R.id.dynamic_layout_other).performClick();
        }
        AppHost.settle(1000);
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        AppHost.userPace();
        // The first choice for my own post deletes it.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        AppHost.settle(3000);
        assertEquals("[]", items(SPACE).toString());

        AppHost.back(2000);
        // Back in the feed, the other user's avatar opens their space, titled with their nickname.
        toAliceSpace();
        assertEquals("Alice", text(R.id.defaulttitle_tv_title));
        for (int id : new int[] {R.id.space_tv_follow, R.id.space_tv_shield, R.id.space_tv_letter}) assertTrue(view(id).isShown());
        // The first page holds 10 of the 12 posts.
        assertEquals(10, items(SPACE).size());
        View list = view(SPACE);
        // Up to three upward drags from near the bottom to near the top, each followed by a wait,
        // until all 12 are loaded.
        for (int i = 0; i < 3 && items(SPACE).size() < 12; i++) {
            drag(list, list.getHeight() - 10, 10);
            AppHost.settle(3000);
        }
        List<String> all = items(SPACE);
        // Newest first down to the oldest, from Post 12 to Post 1.
        assertEquals("Post 12..Post 1 (12)", all.get(0) + ".." + all.get(all.size() - 1) + " (" + all.size() + ")");
    }

    @Test
    public void followAndShieldIconsFollowTheServersAnswer() throws Exception {
        toCommunity(1);
        toAliceSpace();
        assertIcons(R.drawable.dynamic_follow, R.drawable.dynamic_shield);
        // Icons are compared by the drawable resource each was created from.
        AppHost.click(R.id.space_tv_follow, 2000);
        assertIcons(R.drawable.dynamic_followed, R.drawable.dynamic_shield);
        assertTrue(call("/focuslist", "uid=" + id(ME)).contains("Alice"));
        // shielding a followed user ends the follow on the server, and the icons say so
        AppHost.click(R.id.space_tv_shield, 2000);
        assertIcons(R.drawable.dynamic_follow, R.drawable.dynamic_shielded);
        assertEquals("[]", call("/focuslist", "uid=" + id(ME)));
        assertTrue(call("/shieldlist", "uid=" + id(ME)).contains("Alice"));
        // A second tap lifts the shield.
        AppHost.click(R.id.space_tv_shield, 2000);
        assertIcons(R.drawable.dynamic_follow, R.drawable.dynamic_shield);
        assertEquals("[]", call("/shieldlist", "uid=" + id(ME)));
    }

    @Test
    public void followedAndShieldedListsDropAUserWhenTheIconIsTapped() throws Exception {
        toCommunity(0);
        // The follow and the shield are set straight on the server, which fills the lists without
        // going through the space screen.
        call("/focusu", "id=" + id(ME) + "&uuid=" + id(ALICE));
        // Menu row 3 is the followed list, and row 2 below is the shielded one.
        dropAliceFromList(3, "我的关注", "/focuslist");
        call("/shieldu", "id=" + id(ME) + "&uuid=" + id(ALICE));
        dropAliceFromList(2, "屏蔽用户", "/shieldlist");
    }

    @Test
    public void lettersGoBothWaysAndLoadOlderNewerAndOnTheTimer() throws Exception {
        toCommunity(1);
        // Thirteen letters from the other user, more than the first page of ten.
        for (int i = 1; i <= 13; i++) letterFromAlice("Hello " + i);
        toAliceSpace();
        AppHost.click(R.id.space_tv_letter, 3000);
        assertEquals("Alice", text(R.id.defaulttitle_tv_title));
        // Only the newest ten show, so 13 - 10 + 1 puts Hello 4 at the top.
        assertEquals("Hello 4 (10)", items(LETTERS).get(0) + " (" + items(LETTERS).size() + ")");
        ViewGroup pull = (ViewGroup) view(R.id.letter_layout_container);
        String loading = AppHost.current().getString(R.string.pull_refresh_loading);
        // A downward drag on the container pulls in the three older letters.
        drag(pull, 10, pull.getHeight() - 10);
        AppHost.settle(3000);
        assertEquals("Hello 1 (13)", items(LETTERS).get(0) + " (" + items(LETTERS).size() + ")");

        // Sending with the field empty is refused with a toast.
        AppHost.click(R.id.letter_btn_send, 1000);
        assertEquals(AppHost.current().getString(R.string.dynamic_emptyInput), toast());
        ((EditText) view(R.id.letter_edt_content)).setText("Hi Alice");
        AppHost.click(R.id.letter_btn_send, 2000);
        assertEquals("me:Hi Alice", lastLetter());
        // Read back from the other user's side, the server holds the letter with my id as sender
        // and theirs as receiver.
        assertTrue(call("/chat/reci", "uid=" + ALICE + "&rid=" + ME + "&sort=5&page=10")
                .contains("\"senduser\":\"" + id(ME) + "\",\"reciuser\":\"" + id(ALICE) + "\",\"content\":\"Hi Alice\""));

        letterFromAlice("Newer");
        ListView list = (ListView) view(LETTERS);
        // At the bottom of the list, an upward drag asks for newer letters.
        list.setSelection(list.getCount() - 1);
        AppHost.settle(500);
        drag(pull, pull.getHeight() - 10, 10);
        // the footer is loading: not the timer's doing
        assertEquals(loading, ((TextView) pull.getChildAt(2).findViewById(R.id.pullRefresh_tv_text)).getText().toString());
        AppHost.settle(3000);
        List<String> shown = items(LETTERS);
        assertEquals("[me:Hi Alice, Newer]", shown.subList(shown.size() - 2, shown.size()).toString());

        letterFromAlice("By timer");
        // Real time, up to 25 s of half-second waits, for the screen's own timer to fetch the
        // letter.
        long end = System.currentTimeMillis() + 25000;
        while (!lastLetter().equals("By timer") && System.currentTimeMillis() < end) AppHost.settle(500);
        assertEquals("By timer", lastLetter());
        AppHost.back(1000);
    }

    @Test
    public void profileShowsAccountAndChangesNicknameAndAvatar() throws Exception {
        UserSteps.launchToLogin();
        assertTrue(UserSteps.login(ME, "654321") instanceof MainActivity);
        // The header button leads to MeActivity.
        Activity me = AppHost.click(R.id.main_btn_header, 2000);
        assertTrue(me instanceof MeActivity);
        // The nickname, account and address fields, joined by single spaces.
        assertEquals("昵称：Neighbour 账号：" + ME + " 地址：Sunny GardenA510301",
                text(R.id.me_tv_nickname) + " " + text(R.id.me_tv_account) + " " + text(R.id.me_tv_address));

        // Whitespace alone is refused as an empty nickname.
        nickname("   ");
        assertEquals(me.getString(R.string.dynamic_emptyNickName), toast());
        nickname("A long nickname");
        // Nicknames are cut to ten characters, so the fifteen-character "A long nickname" is kept
        // as "A long nic", on screen and on the server.
        assertEquals("昵称：A long nic", text(R.id.me_tv_nickname));
        assertTrue(call("/msg/myinfo", "uid=" + ME).contains("\"nickname\":\"A long nic\""));

        // from the gallery: the picked image is cropped, and the crop uploaded
        IntentForResult gallery = pick(R.id.me_iv_head, 0, Intent.ACTION_GET_CONTENT);
        // Row 0 of the avatar's dialog starts a content picker, which is answered with a 300 px
        // PNG from the cache.
        Uri picked = Uri.fromFile(image(new File(me.getCacheDir(), "picked.png"), 300));
        shadowOf(me).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        String first = crop(me, picked, 128);
        // The uploaded file can be fetched back with the headimg as the form body.
        assertTrue(call("/dfile", first).length() > 0);
        // Back on the main screen, the header shows the saved copy.
        assertHead(AppHost.back(3000), R.id.main_btn_header, first);

        // from the camera: the photo it took is cropped, and the crop uploaded
        me = AppHost.click(R.id.main_btn_header, 2000);
        // Reopening the profile shows the first avatar.
        assertHead(me, R.id.me_iv_head, first);
        IntentForResult camera = pick(R.id.me_iv_camera, 1, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to the path in EXTRA_OUTPUT, so the test puts a 640 px picture there
        // and answers with no data.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(photo.getPath()), 640);
        shadowOf(me).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String second = crop(me, photo, 100);
        assertFalse(second.equals(first));
        assertHead(AppHost.back(3000), R.id.main_btn_header, second);
    }

    /** My posts, then Alice's (Alice has a nickname) are made; I log in and open the community. */
    private static void toCommunity(int alicePosts, String... myPosts) throws Exception {
        UserSteps.launchToLogin();
        // The other user gets the nickname that titles their space and their letters.
        call("/upd/opUInfo", "id=" + ALICE + "&name=Alice");
        for (String p : myPosts) call("/upd/publish", "id=" + ME + "&cid=11&content=" + p);
        // Form encoding turns "+" into a space, so the contents read "Post 1" and upward.
        for (int i = 1; i <= alicePosts; i++) call("/upd/publish", "id=" + ALICE + "&cid=11&content=Post+" + i);
        assertTrue(UserSteps.login(ME, "654321") instanceof MainActivity);
        AppHost.click(R.id.main_tv_dynamic, 3000);
    }

    /** Taps the avatar on Alice's newest post in the feed. */
    private static void toAliceSpace() {
        ListView feed = (ListView) view(R.id.dynamic_lv_list);
        // Only laid-out rows are searched; the feed is newest first, so the first content starting
        // with "Post" is the other user's newest.
        for (int i = 0; i < feed.getChildCount(); i++) {
            TextView content = (TextView) feed.getChildAt(i).findViewById(R.id.dynamic_tv_content);
            if (content != null && content.getText().toString().startsWith("Post")) {
                feed.getChildAt(i).findViewById(R.id.dynamic_iv_headImg).performClick();
                AppHost.settle(3000);
                return;
            }
        }
        throw new AssertionError("no post of Alice in the feed");
    }

    /** Opens the title bar's menu and taps this row. */
    private static void menu(int row) {
        AppHost.click(R.id.defaulttitle_btn_rightbtn, 500);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView l = (ListView) popup.getContentView().findViewById(R.id.main_list_setting);
        // Taps the laid-out child, so the row must be visible in the popup.
        l.performItemClick(l.getChildAt(row), row, row);
        AppHost.settle(3000);
    }

    /** Opens the list at this menu row, sees Alice alone in it, taps her status icon: she leaves it. */
    private static void dropAliceFromList(int row, String title, String serverList) throws Exception {
        menu(row);
        assertEquals(title, text(R.id.defaulttitle_tv_title));
        ListView list = (ListView) view(R.id.relationship_lv_list);
        assertEquals(1, list.getCount());
        assertEquals("Alice", ((TextView) list.getChildAt(0).findViewById(R.id.relationshipItem_tv_name)).getText().toString());
        // The status icon on the row removes the user from the list, both on screen and on the
        // server.
        list.getChildAt(0).findViewById(R.id.relationshipItem_iv_check).performClick();
        AppHost.settle(2000);
        assertEquals(0, list.getCount());
        assertEquals("[]", call(serverList, "uid=" + id(ME)));
        AppHost.back(2000);
    }

    /** A finger's drag over this view from y0 to y1, and its release. */
    private static void drag(View v, float y0, float y1) {
        // Ten moves 20 ms apart and the release at 240 ms, all on the view's centre line; each
        // move covers a tenth of y1 - y0. No wait follows, so callers settle for themselves.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, y1, 0));
    }

    /** What a list holds, in order: posts' texts; letters' texts, mine marked "me:". */
    private static List<String> items(int listId) {
        ListAdapter a = ((ListView) view(listId)).getAdapter();
        List<String> out = new ArrayList<String>();
        // Items that are neither posts nor letters are skipped.
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof PostsMod) out.add(((PostsMod) o).getContent());
            if (o instanceof LetterDto) out.add((((LetterDto) o).isOwner() ? "me:" : "") + ((LetterDto) o).getContent());
        }
        return out;
    }

    private static String lastLetter() {
        List<String> l = items(LETTERS);
        // The bottom item of the letter list; the list must not be empty.
        return l.get(l.size() - 1);
    }

    private static void letterFromAlice(String text) throws Exception {
        // Spaces become + for the form body.
        call("/chat/send", "uid=" + ALICE + "&rid=" + ME + "&content=" + text.replace(' ', '+'));
    }

    private static void assertIcons(int follow, int shield) {
        for (int[] p : new int[][] {{R.id.space_tv_follow, follow}, {R.id.space_tv_shield, shield}}) {
            // Index 0 is the left compound drawable; its shadow reports the resource it came from.
            assertEquals(p[1], shadowOf(((TextView) view(p[0])).getCompoundDrawables()[0]).getCreatedFromResId());
        }
    }

    private static void nickname(String name) {
        AppHost.click(R.id.me_tv_nickname, 500);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(3000);
    }

    /** Taps the avatar or the camera button and picks this row of its dialog: the picker it starts. */
    private static IntentForResult pick(int button, int row, String action) {
        AppHost.click(button, 500);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        IntentForResult started = shadowOf(AppHost.settle(500)).getNextStartedActivityForResult();
        // The action check tells the gallery picker from the camera.
        assertEquals(action, started.intent.getAction());
        return started;
    }

    /** Plays the crop app on this image: the screen's avatar changes. Returns the web stand-in's new headimg. */
    private static String crop(Activity a, Uri source, int size) throws Exception {
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // The crop request must name the image just picked or taken.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(source, crop.intent.getData());
        // This plays the crop app: a square PNG of the given size is written to the output the app
        // asked for.
        image(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), size);
        ImageView head = (ImageView) a.findViewById(R.id.me_iv_head);
        Object before = head.getDrawable();
        // An empty intent is the result, and the app reads the crop from its output file.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // At most twenty half-second waits for the avatar drawable to change.
        for (int i = 0; i < 20 && head.getDrawable() == before; i++) AppHost.settle(500);
        assertTrue(head.getDrawable() != before && head.getDrawable() instanceof BitmapDrawable);
        // A regex spanning the whole myinfo JSON keeps only the captured headimg value.
        return call("/msg/myinfo", "uid=" + ME).replaceAll(".*\"headimg\":\"([^\"]*)\".*", "$1");
    }

    private static File image(File f, int size) throws Exception { // a picture file, as another app writes one
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Adding size makes each size a different colour: 128 gives 0xFF22674C, since 0xCC + 0x80
        // carries into the green byte.
        b.eraseColor(0xFF2266CC + size);
        OutputStream o = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        o.close();
        return f;
    }

    /** The avatar view shows the saved file of the avatar with this headimg. */
    private static void assertHead(Activity a, int id, String headimg) {
        // The shadow records the path the bitmap was decoded from.
        String path = shadowOf(((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap()).getCreatedFromPath();
        // The path must name an existing file under head/, named by the n= value of headimg;
        // "n=abc&x" gives .../head/abc.png.
        assertTrue(path, path.endsWith("/head/" + headimg.replaceAll("n=([^&]*)&.*", "$1") + ".png") && new File(path).exists());
    }

    private static View view(int id) {
        // Looked up in the current activity, so the screen holding it must be on top.
        return AppHost.current().findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tv_descript)).getText().toString();
    }

    private static String id(String user) {
        // Turns an account number into the id the server uses for it.
        return WebStub.start().userId(user);
    }

    /** A request of the test's own to the web stand-in, as another user's app makes them: its answer. */
    private static String call(String path, String form) throws Exception {
        // Sends the form as the request body; only a 200 reply is read, so any other status gives
        // an empty string.
        HttpURLConnection c = (HttpURLConnection) new URL(WebStub.start().url() + path).openConnection();
        c.setDoOutput(true);
        OutputStream o = c.getOutputStream();
        o.write(form.getBytes("UTF-8"));
        o.close();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : null;
        // Read one byte at a time up to end of stream.
        for (int b; in != null && (b = in.read()) >= 0; ) buf.write(b);
        c.disconnect();
        return buf.toString("UTF-8");
    }
}
