/*
 * Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt here). No payment is ever
 * made: payV2 answers unpaid (resultStatus 6001, empty result) unless a test's own call to
 * setPaidForTest(true) says otherwise; then it answers 9000 with the out_trade_no and total_amount
 * read from the order string it was given, as Alipay returns them to the app.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    /** For tests only: whether the next payments succeed. */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    /**
     * Returns at once and ignores isShowPayLoading, where the SDK's payV2 blocks while the Alipay
     * app or page handles the payment.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("memo", "");
        if (!paid) {
            result.put("resultStatus", "6001");
            result.put("result", "");
            return result;
        }
        try {
            JSONObject biz = new JSONObject(Uri.parse("?" + orderInfo).getQueryParameter("biz_content"));
            JSONObject response = new JSONObject()
                    .put("out_trade_no", biz.getString("out_trade_no"))
                    .put("total_amount", biz.getString("total_amount"))
                    .put("code", "10000");
            result.put("resultStatus", "9000");
            result.put("result", new JSONObject().put("alipay_trade_app_pay_response", response).toString());
        } catch (JSONException | NullPointerException e) {
            result.put("resultStatus", "4000");
            result.put("result", "");
        }
        return result;
    }
}
