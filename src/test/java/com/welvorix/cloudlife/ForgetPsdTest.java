/*
 * Drives the forgotten-password screen through AppHost, starting from the login link. Step one
 * takes the account and asks the stub web service for an SMS code. Step two takes that code and
 * the new password twice, and a good reset returns to login. Each test reaches the screen through
 * toForgetPsd, and three go on through toConfirmStep. Answers are read from the app's own toast
 * view and from the code button's text, and the code typed is read back from WebStub so it matches
 * what the stub sent. One test points the static DpRunEnvironment.WEB_MSG_IP at a local server and
 * has to put it back, because later tests read the same field.
 */
package com.welvorix.cloudlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welvorix.cloudlife.activity.ForgetPsdActivity;
import com.welvorix.cloudlife.activity.LoginActivity;
import com.welvorix.cloudlife.activity.MainActivity;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.stubs.AppHost;
import com.welvorix.stubs.Intercom;
import com.welvorix.stubs.web.WebStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;

/** Forgotten password, from the login screen's link: SMS code, reset, login with the new password. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ForgetPsdTest {
    /**
     * The account the stub service treats as registered; the other number typed in the first test
     * is refused as unregistered.
     */
    private static final String USER = "13800000001";

    @Test
    public void askForCodeCountsDownAndWaitsFromTheFourthTap() {
        toForgetPsd();
        tap(R.id.userCheck_btn_getCaptcha);
        // An empty account only gets the prompt toast.
        assertEquals("请输入账号", toast());
        type(R.id.userCheck_edt_userName, "13899999999");
        tap(R.id.userCheck_btn_getCaptcha);
        assertEquals("This account is not registered", toast());
        // A refused account leaves the button text as it was, so no countdown started.
        assertEquals("获取验证码", text(R.id.userCheck_btn_getCaptcha));

        type(R.id.userCheck_edt_userName, USER);
        tap(R.id.userCheck_btn_getCaptcha);
        assertEquals("验证码已发送，请查收短信", toast());
        // The stub kept the code it sent to this account, which shows the request went out.
        assertNotNull(WebStub.start().smsCode(USER));
        AppHost.settle(2000);
        // The button now shows seconds left instead of its label; the value reflects the time the
        // tap and this two-second settle let the main looper run.
        assertEquals("57秒", text(R.id.userCheck_btn_getCaptcha));
        // Taps during the countdown show nothing: the toast total is compared before and after
        // three of them.
        int shown = ShadowToast.shownToastCount();
        for (int i = 0; i < 3; i++) tap(R.id.userCheck_btn_getCaptcha);
        assertEquals(shown, ShadowToast.shownToastCount());
        // The fourth tap within the countdown is the first one answered, with the too-frequent
        // toast.
        tap(R.id.userCheck_btn_getCaptcha);
        assertEquals("操作过于频繁，请稍后再试", toast());
        tap(R.id.userCheck_btn_getCaptcha);
        // From the fourth tap on, each tap answers: one toast for the fourth and one for the
        // fifth, so shown + 2.
        assertEquals(shown + 2, ShadowToast.shownToastCount());

        // A full minute of main-looper time ends the countdown and restores the button label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", text(R.id.userCheck_btn_getCaptcha));
    }

    @Test
    public void resetRefusesBadInputAndWrongCodeThenSucceeds() {
        toConfirmStep(USER);
        String code = WebStub.start().smsCode(USER);
        // Each row is code, password, repeat and expected toast. The length rows use 5 and 13
        // characters, one on each side of the 6-12 range. The last row swaps the real code for
        // another six digits that can never equal it.
        String[][] cases = {
                {"", "abcdef", "abcdef", "请输入验证码"},
                {code, "", "abcdef", "请输入两次新密码"},
                {code, "abcdef", "", "请输入两次新密码"},
                {code, "abcdef", "abcdeg", "两次输入的密码不一致"},
                {code, "abcde", "abcde", "密码长度应为6-12位"},
                {code, "abcdefghijklm", "abcdefghijklm", "密码长度应为6-12位"},
                {"000000".equals(code) ? "111111" : "000000", "abcdef", "abcdef", "验证码错误"},
        };
        for (String[] c : cases) {
            confirm(c[0], c[1], c[2]);
            // The expected text doubles as the failure message, so a failing row names itself.
            assertEquals(c[3], c[3], toast());
            // A refused reset stays on step two of the same activity.
            assertTrue(AppHost.current() instanceof ForgetPsdActivity);
        }
        // Twelve characters, the top of the range, is accepted.
        confirm(code, "abcdefghijkl", "abcdefghijkl");
        assertEquals("密码重置成功", toast());
        assertTrue(AppHost.current() instanceof LoginActivity);
    }

    @Test
    public void newPasswordLogsInAndTheOldIsRefused() {
        toConfirmStep(USER);
        confirm(WebStub.start().smsCode(USER), "abc123", "abc123");
        assertTrue(AppHost.current() instanceof LoginActivity);

        // The old password now fails with an alert dialog, which is dismissed before trying again.
        UserSteps.login(USER, "123456");
        assertEquals("用户名或密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        UserSteps.login(USER, "abc123");
        // A good login offers the room list; picking the first room reaches MainActivity, and the
        // intercom stub then reports this account as logged in.
        assertTrue(UserSteps.pickInDialog(R.id.roomselect_lv, 0) instanceof MainActivity);
        assertEquals(USER, Intercom.loggedInUser());
    }

    /** A service that cannot be reached or answers no JSON: the code can be asked for again and no reset is taken. */
    @Test
    public void anUnreachableOrUnreadableServiceLetsTheCodeBeAskedAgain() throws Exception {
        // The static address is kept here and put back in the finally block, because later tests
        // read the same field.
        String web = DpRunEnvironment.WEB_MSG_IP;
        // Port 0 lets the system pick a free port, which is read back with getAddress below.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with an HTML page and status 200, so a reply arrives but cannot be
        // read as JSON.
        page.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange x) throws IOException {
                byte[] b = "<html>Service unavailable</html>".getBytes("UTF-8");
                // The length given is the exact body size, so this is a fixed-length reply that
                // close() then completes.
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
                x.close();
            }
        });
        page.start();
        try {
            toForgetPsd();
            type(R.id.userCheck_edt_userName, USER);
            DpRunEnvironment.WEB_MSG_IP = "http://127.0.0.1:1"; // nothing listens there
            tap(R.id.userCheck_btn_getCaptcha);
            // When no connection can be made, the button keeps its label, so the code can be asked
            // for again at once.
            assertEquals("获取验证码", text(R.id.userCheck_btn_getCaptcha));
            DpRunEnvironment.WEB_MSG_IP = "http://127.0.0.1:" + page.getAddress().getPort();
            tap(R.id.userCheck_btn_getCaptcha);
            // A 200 reply that is not JSON is handled the same way.
            assertEquals("获取验证码", text(R.id.userCheck_btn_getCaptcha));
            // Going on with a made-up code still gives no reset: the screen stays
            // ForgetPsdActivity.
            tap(R.id.userCheck_btn_next);
            confirm("123456", "abcdef", "abcdef");
            assertTrue(AppHost.current() instanceof ForgetPsdActivity);
        } finally {
            // Put back even when an assertion fails, and the server is stopped with no delay.
            DpRunEnvironment.WEB_MSG_IP = web;
            page.stop(0);
        }
    }

    @Test
    public void titleBackArrowReturnsToStepOneThenToLogin() {
        toConfirmStep(USER);
        // On step two the back arrow shows step one again inside the same activity and hides step
        // two's button.
        tap(R.id.mainTitle_ibtn_back);
        assertTrue(AppHost.current().findViewById(R.id.userCheck_btn_next).isShown());
        assertFalse(AppHost.current().findViewById(R.id.confirmPsd_btn_next).isShown());
        // On step one the same arrow leaves for the login screen.
        tap(R.id.mainTitle_ibtn_back);
        assertTrue(AppHost.current() instanceof LoginActivity);
    }

    private static void toForgetPsd() {
        UserSteps.launchToLogin();
        // The result of AppHost.click is checked as the screen that the link reached.
        assertTrue(AppHost.click(R.id.login_tv_forgetPsd, 1000) instanceof ForgetPsdActivity);
    }

    /** Asks for a code for this account and goes on to the second step. */
    private static void toConfirmStep(String user) {
        toForgetPsd();
        // Next with the account still empty is refused with a toast, which is checked on the way
        // for every caller.
        tap(R.id.userCheck_btn_next);
        assertEquals("账号不能为空", toast());
        type(R.id.userCheck_edt_userName, user);
        // The code is requested before Next; callers read it back from WebStub.
        tap(R.id.userCheck_btn_getCaptcha);
        tap(R.id.userCheck_btn_next);
        // Step two lives in the same activity, so it is recognised by its button being shown.
        assertTrue(AppHost.current().findViewById(R.id.confirmPsd_btn_next).isShown());
    }

    /**
     * Fills the three step-two fields in order (code, password, repeat) and taps Next; an empty
     * string clears a field.
     */
    private static void confirm(String code, String psd, String again) {
        type(R.id.confirmPsd_edt_captcha, code);
        type(R.id.confirmPsd_edt_password, psd);
        type(R.id.confirmPsd_edt_comfirm, again);
        tap(R.id.confirmPsd_btn_next);
    }

    /**
     * The screen returned is ignored; callers check the outcome through toast(), text() or
     * AppHost.current().
     */
    private static void tap(int id) {
        AppHost.click(id, 1000);
    }

    /**
     * Sets the field's text directly, without key events.
     */
    private static void type(int id, String s) {
        ((EditText) AppHost.current().findViewById(id)).setText(s);
    }

    private static String text(int id) {
        // Casts to Button, so it is used only on the code button here.
        return ((Button) AppHost.current().findViewById(id)).getText().toString();
    }

    /** The text of the latest toast, drawn in the app's own toast view. */
    private static String toast() {
        // The app draws its toasts in its own layout, so the text is found by id in the toast's
        // view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tv_descript)).getText().toString();
    }
}
