/*
 * Drives WXPayEntryActivity under Robolectric, handing it result Intents built by
 * Host.weChatResult, against the server that the Host.Server rule provides. The first test places
 * a real order to get a prepayid. It shows that errCode 0 alone gives "order not yet paid" and
 * leaves the screen open. It then marks the order paid on the server, delivers the same result
 * again and expects the balance to be credited. The second test covers an unknown order, a cancel
 * and a signature error.
 */
package com.example.jzjxjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.jzjxjy.utils.HttpUtil;
import com.example.jzjxjy.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import okhttp3.FormBody;
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    @Rule
    public final Host.Server stub = new Host.Server();

    /** A WeChat order of 50 made at the server, as the top-up screen asks for it: its prepayid. */
    private static String weChatOrder() throws Exception {
        String domain = RuntimeEnvironment.getApplication().getString(R.string.domain);
        FormBody body = new FormBody.Builder().add("username", "student1").add("logintime", "2026-12-01_08:00:00")
                .add("type", "1").add("order_amount", "50").build();
        HttpUtil.Response r = HttpUtil.httpPost(domain + "/tools/submit_ajax.ashx?action=app_amount_recharge", body);
        // The reply carries a second JSON document as a string under msgbox, so it is parsed twice
        // to reach prepayid.
        return new JSONObject(new JSONObject(r.content).getString("msgbox")).getString("prepayid");
    }

    @Test
    public void paidResultIsVerifiedAndCredited() throws Exception {
        String prepayId = weChatOrder();
        ActivityController<WXPayEntryActivity> controller =
                Robolectric.buildActivity(WXPayEntryActivity.class, Host.weChatResult(0, null, prepayId)).setup();
        // Success from WeChat is not enough: the screen must see the order paid at the server, so
        // the dialog stays up and the activity keeps running.
        assertTrue(Host.waitFor(() -> "支付结果：订单尚未支付".equals(Host.dialogMessage())));
        assertFalse(controller.get().isFinishing());

        stub.server.markPaid(prepayId);
        // newIntent hands a second result to the same activity instance, so a result delivered
        // again must be handled again.
        controller.newIntent(Host.weChatResult(0, null, prepayId));
        assertTrue(Host.waitFor(() -> "支付结果：充值成功，余额50.00元".equals(Host.dialogMessage())));
        assertFalse(controller.get().isFinishing());
        ShadowDialog.getLatestDialog().cancel();
        // Cancelling the dialog only posts its work to the main looper, and idling runs that work
        // so the finish becomes visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // compareTo, since BigDecimal.equals would fail on scale alone, for example 50 against
        // 50.00.
        assertEquals(0, new BigDecimal("50").compareTo(stub.server.balance("student1")));
    }

    @Test
    public void otherResultsShowWhy() throws Exception {
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class, Host.weChatResult(0, null, "wxNONE")).setup().get();
        assertTrue(Host.waitFor(() -> "支付结果：订单不存在".equals(Host.dialogMessage())));
        assertFalse(activity.isFinishing());

        Robolectric.buildActivity(WXPayEntryActivity.class, Host.weChatResult(-2, "用户取消", null)).setup();
        // A code of -2 is expected to give the generic failure text, not its errStr, and it is
        // read without waiting.
        assertEquals("支付结果：支付失败，其他异常情形", Host.dialogMessage());
        Robolectric.buildActivity(WXPayEntryActivity.class, Host.weChatResult(-1, "签名错误", null)).setup();
        assertEquals("支付结果：签名错误", Host.dialogMessage());
        Host.run(500);
        // Only the wxNONE lookup may reach the server, so the failure codes must send no request.
        assertEquals(1, stub.server.actions().size());
    }
}
