/*
 * Robolectric tests of PayActivity's top-up screen, run against the StubServer that the rule
 * starts on the app's port before each test. Each test opens the screen with an account and a
 * login time, enters an amount, picks Alipay or WeChat and presses pay. It then waits on the main
 * looper for the dialog or toast the activity shows. Finally it checks the buttons, the activity
 * result, and the server's log of actions and balance. PayTask's paid flag decides whether an
 * Alipay payment succeeds, and it is reset after each test.
 */
package com.example.jzjxjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    private static final String USER = "student1";
    /**
     * The login time the stub server accepts for USER; an unknown one makes it refuse the order.
     */
    private static final String LOGINTIME = "2026-12-01_08:00:00";

    @Rule
    public final Host.Server stub = new Host.Server();

    @After
    public void unpay() {
        PayTask.setPaidForTest(false);
    }

    /**
     * setup() runs create, start and resume, so the views are live and clickable on return.
     */
    private PayActivity open(String logintime) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
                .putExtra("username", USER).putExtra("logintime", logintime).putExtra("xm", "张三");
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    /**
     * method is the view id clicked to choose the payment type; 0 clicks none, to test the refusal
     * when no type is chosen.
     */
    private static void pay(PayActivity activity, String amount, int method) {
        ((EditText) activity.findViewById(R.id.edt_czje)).setText(amount);
        if (method != 0) {
            activity.findViewById(method).performClick();
        }
        activity.findViewById(R.id.btn_zf).performClick();
    }

    /**
     * While a payment runs, the pay button shows its busy label and both pay and cancel are
     * disabled; enabled true expects the idle label.
     */
    private static void assertButtonsEnabled(PayActivity activity, boolean enabled) {
        Button pay = activity.findViewById(R.id.btn_zf);
        assertEquals(enabled ? "确定支付" : "正在支付", pay.getText().toString());
        assertEquals(enabled, pay.isEnabled());
        assertEquals(enabled, activity.findViewById(R.id.btn_qxzf).isEnabled());
    }

    @Test
    public void opensWithTheAccountAndNameAndSelectsOneMethod() {
        PayActivity activity = open(LOGINTIME);
        assertEquals(USER, ((TextView) activity.findViewById(R.id.zfzh)).getText().toString());
        assertEquals("张三", ((TextView) activity.findViewById(R.id.zfxm)).getText().toString());
        RadioButton zfb = activity.findViewById(R.id.radiozfb);
        RadioButton wx = activity.findViewById(R.id.radiowx);
        activity.findViewById(R.id.zfbView).performClick();
        assertTrue(zfb.isChecked() && !wx.isChecked());
        wx.performClick();
        assertTrue(!zfb.isChecked() && wx.isChecked());
        zfb.performClick();
        assertTrue(zfb.isChecked() && !wx.isChecked());
        activity.findViewById(R.id.wxView).performClick();
        assertTrue(!zfb.isChecked() && wx.isChecked());
    }

    @Test
    public void alipayTopUpIsVerifiedCreditedAndFinishesOk() throws Exception {
        // With the paid flag set, the order is paid, verified and credited.
        PayTask.setPaidForTest(true);
        PayActivity activity = open(LOGINTIME);
        pay(activity, "50", R.id.zfbView);
        assertButtonsEnabled(activity, false);
        // The requests run off the main thread, so the test waits with the looper running rather
        // than asserting at once.
        assertTrue(Host.waitFor(() -> "支付成功".equals(Host.dialogMessage())));
        // RESULT_OK is set as soon as the success dialog shows, but the activity finishes only
        // when its positive button is pressed.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The server saw exactly two actions in order: creating the order, then verifying it.
        assertEquals(Arrays.asList("app_amount_recharge", "app_verify_recharge"), stub.server.actions());
        // compareTo ignores scale, so a stored 50.00 still equals 50.
        assertEquals(0, new BigDecimal("50").compareTo(stub.server.balance(USER)));
    }

    @Test
    public void failedPaymentsShowWhyAndEnableTheButtons() throws Exception {
        // unpaid: the stand-in's answer
        PayActivity activity = open(LOGINTIME);
        pay(activity, "50", R.id.zfbView);
        assertTrue(Host.waitFor(() -> "支付失败".equals(Host.dialogMessage())));
        // Every failure must re-enable both buttons so the user can try again.
        assertButtonsEnabled(activity, true);

        // a login the server does not know: no order
        activity = open("2000-01-01_00:00:00");
        pay(activity, "50", R.id.zfbView);
        assertTrue(Host.waitFor(() -> "登录已失效，请重新登录".equals(Host.dialogMessage())));
        assertButtonsEnabled(activity, true);

        // paid, but the server that verifies no longer knows the order
        activity = paidUntilVerification();
        // A fresh StubServer holds no orders, so restarting it between payment and verification
        // makes the verification miss.
        stub.server.stop();
        stub.server = Host.startServer();
        assertTrue(Host.waitFor(() -> "订单不存在".equals(Host.dialogMessage())));
        assertButtonsEnabled(activity, true);
        // A failed verification leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreachableOrBrokenServerShowsTheErrorAndEnablesTheButtons() throws Exception {
        // With nothing listening, OkHttp's connect error text appears in the dialog.
        stub.server.stop();
        PayActivity activity = open(LOGINTIME);
        pay(activity, "50", R.id.zfbView);
        assertTrue(Host.waitFor(() -> dialogSays("Failed to connect")));
        assertButtonsEnabled(activity, true);

        // An HTML 500 page stands in the server's place; the dialog text then contains the page's
        // markup.
        HttpServer page = errorPage();
        activity = open(LOGINTIME);
        pay(activity, "50", R.id.zfbView);
        assertTrue(Host.waitFor(() -> dialogSays("<html>")));
        assertButtonsEnabled(activity, true);
        // Stopped before the stub restarts, because both need the same port.
        page.stop(0);

        // the same two faults on the verification
        stub.server = Host.startServer();
        activity = paidUntilVerification();
        // Stopping the server after the paid result is queued makes only the verification request
        // fail.
        stub.server.stop();
        assertTrue(Host.waitFor(() -> dialogSays("Failed to connect")));
        assertButtonsEnabled(activity, true);

        stub.server = Host.startServer();
        activity = paidUntilVerification();
        stub.server.stop();
        // The stub must release the port before the error page can bind it.
        page = errorPage();
        assertTrue(Host.waitFor(() -> dialogSays("<html>")));
        assertButtonsEnabled(activity, true);
        assertFalse(activity.isFinishing());
        page.stop(0);
    }

    /** Pays a paid Alipay order of 50 and returns once payV2's result waits on the main thread. */
    private PayActivity paidUntilVerification() throws InterruptedException {
        // The same paid Alipay payment of 50 as in the success test.
        PayTask.setPaidForTest(true);
        PayActivity activity = open(LOGINTIME);
        pay(activity, "50", R.id.zfbView);
        // mHandler is private, so it is read by reflection; a message with what 1 is the queued
        // payV2 result.
        Handler handler = ReflectionHelpers.getField(activity, "mHandler");
        // Polls without idling the main looper, so the message stays queued and the caller can
        // change the server before the activity handles it. It gives up after about 10 s.
        for (int i = 0; i < 500 && !handler.hasMessages(1); i++) {
            Thread.sleep(20);
        }
        return activity;
    }

    private static boolean dialogSays(String text) {
        // String.valueOf turns the null for no dialog into "null", so contains never throws.
        return String.valueOf(Host.dialogMessage()).contains(text);
    }

    /** On the server's port in its place: a server whose every answer is an HTML error page. */
    private static HttpServer errorPage() throws IOException {
        // Binds Host.port(), which works only while the stub server is stopped.
        HttpServer page = HttpServer.create(new InetSocketAddress(Host.port()), 0);
        page.createContext("/", exchange -> {
            byte[] html = "<html><body>500 Internal Server Error</body></html>".getBytes(StandardCharsets.UTF_8);
            // Sends status 500 with the exact body length, then closes the exchange to send it.
            exchange.sendResponseHeaders(500, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        page.start();
        return page;
    }

    @Test
    public void wrongAmountOrNoMethodIsRefusedBeforeAnyRequest() throws Exception {
        PayActivity activity = open(LOGINTIME);
        // Empty, zero and non-numeric amounts all give the same refusal; the same screen is reused
        // for each.
        for (String amount : new String[]{"", "0", "abc"}) {
            pay(activity, amount, R.id.zfbView);
            assertEquals("请输入正确金额", Host.dialogMessage());
        }
        activity = open(LOGINTIME);
        // A valid amount with no payment type chosen.
        pay(activity, "50", 0);
        assertEquals("请选择支付类型", Host.dialogMessage());
        // Gives any stray request half a second to reach the server before checking that its log
        // is empty.
        Host.run(500);
        assertTrue(stub.server.actions().isEmpty());
    }

    @Test
    public void weChatIsNotOpenYet() throws Exception {
        PayActivity activity = open(LOGINTIME);
        pay(activity, "50", R.id.wxView);
        // Choosing WeChat only shows a toast: no request is sent and the buttons stay enabled.
        assertEquals("即将开通", ShadowToast.getTextOfLatestToast());
        assertButtonsEnabled(activity, true);
        Host.run(500);
        assertTrue(stub.server.actions().isEmpty());
    }

    @Test
    public void cancelAsksFirst() {
        PayActivity activity = open(LOGINTIME);
        activity.findViewById(R.id.btn_qxzf).performClick();
        assertEquals("是否退出支付界面？", Host.dialogMessage());
        // Declining keeps the screen open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // The back key asks the same question.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("是否退出支付界面？", Host.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Confirming finishes the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
