/*
 * Lets a logged-in user top up a balance by entering an amount and choosing Alipay or WeChat, and
 * drives the Alipay payment through the app's server and the Alipay SDK. payV2 checks the input,
 * locks the buttons and calls AliPay, which posts an order request; on success a background thread
 * runs PayTask and posts the raw result to mHandler, which sends the returned payload to
 * checkAliPay for server verification. Network callbacks and the pay thread touch the UI only
 * through runOnUiThread or the handler, and the failure paths restore the buttons. The back key
 * and the cancel button both ask for confirmation before finishing.
 */
package com.example.jzjxjy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.example.jzjxjy.utils.ConvertUtil;
import com.example.jzjxjy.utils.HttpUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends AppCompatActivity {
    /**
     * Filled from the launching intent's extras; username and logintime go into every order
     * request, while username and xm are only displayed.
     */
    private String username, logintime,xm;
    /**
     * The two radios are kept mutually exclusive by the listeners set in onCreate, not by any
     * grouping in this class.
     */
    private RadioButton rdzfb, rdwx;
    private TextView zfzh;
    private EditText edtje;
    /**
     * Tappable rows around each option; tapping a row selects its radio just as tapping the radio
     * does.
     */
    private View zfbView;
    private View wxView;
    /**
     * Both buttons are disabled while a payment is in flight so the user can neither start a
     * second order nor cancel halfway; enableBtn undoes this.
     */
    private Button btn_zf, btn_qxzf;

    //微信SDK
    private IWXAPI api;
    //静态常量
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Reads the intent extras, binds the views and wires selection; neither radio is checked here,
     * which is why payV2 rejects a request with no type chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay);

        Intent intent = getIntent();
        username = intent.getStringExtra("username");
        logintime = intent.getStringExtra("logintime");
        xm = intent.getStringExtra("xm");

        zfzh = findViewById(R.id.zfzh);
        rdzfb = findViewById(R.id.radiozfb);
        rdwx = findViewById(R.id.radiowx);
        zfzh.setText(username);
        TextView zfxm = findViewById(R.id.zfxm);
        zfxm.setText(xm);

        edtje = findViewById(R.id.edt_czje);

        btn_zf = findViewById(R.id.btn_zf);

        btn_qxzf = findViewById(R.id.btn_qxzf);

        zfbView = findViewById(R.id.zfbView);
        wxView = findViewById(R.id.wxView);
        // Every selection listener sets both radios explicitly, so after any tap exactly one of
        // them is checked.
        zfbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdzfb.setChecked(true);
                rdwx.setChecked(false);
            }
        });
        wxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdzfb.setChecked(false);
                rdwx.setChecked(true);
            }
        });
        rdzfb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdzfb.setChecked(true);
                rdwx.setChecked(false);
            }
        });
        rdwx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rdzfb.setChecked(false);
                rdwx.setChecked(true);
            }
        });

        // Creates the WeChat API handle that wxPay later uses to send its PayReq.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

    }
    /**
     * Reverses the lock applied in payV2 by restoring the label and enabling both buttons; it
     * touches views, so background callers reach it through runOnUiThread or failOnUiThread.
     */
    private void enableBtn() {
        btn_zf.setText("确定支付");
        btn_zf.setEnabled(true);
        btn_qxzf.setEnabled(true);
    }

    /**
     * Shows info and restores the buttons on the main thread, for the HTTP and pay threads.
     */
    private void failOnUiThread(final String info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlert(PayActivity.this, info);
                enableBtn();
            }
        });
    }

    /**
     * Built with no Looper argument during activity construction, so it binds to the main looper
     * and handleMessage can show dialogs directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息

                    String resultStatus = payResult.getResultStatus();
                    // 支付宝跳回商户app后获取支付支付宝返回数据
                    if(resultInfo.length() > 0){
                        try {
                            JSONObject responcon = new JSONObject(resultInfo);
                            // 判断resultStatus 为9000则代表支付成功
                            if (TextUtils.equals(resultStatus, "9000")) {
                                // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                                String alipay_trade_app_pay_response = responcon.getString("alipay_trade_app_pay_response");
                                //给服务器发送验迅
                                checkAliPay(alipay_trade_app_pay_response);

                            } else {
                                // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                                String alipay_trade_app_pay_response = responcon.getString("alipay_trade_app_pay_response");
                                //给服务器发送验迅
                                checkAliPay(alipay_trade_app_pay_response);
                            }

                        } catch (JSONException e) {
                            // No verification request follows a parse failure, so the buttons must
                            // be unlocked here or the screen stays stuck on the paying state.
                            e.printStackTrace();
                            showAlert(PayActivity.this, e.getMessage());
                            enableBtn();
                        }
                    }
                    else{
                        // An empty result string is treated as a failed payment without contacting
                        // the server.
                        showAlert(PayActivity.this, getString(R.string.pay_failed));
                        enableBtn();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Asks the server to verify an Alipay result, with type "2" as in AliPay(). Here msg 0 means
     * success, unlike the order request where msg 1 does. On success the activity returns
     * RESULT_OK and finishes once the success dialog is dismissed. Otherwise msgbox is shown.
     */
    private void checkAliPay(String alipay_trade_app_pay_response){
        //验证支付宝支付结果
        FormBody formBody = new FormBody.Builder()
                .add("data", alipay_trade_app_pay_response)
                .add("type", "2")
                .build();
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.sendOkHttpRequest(getString(R.string.domain) + "/tools/submit_ajax.ashx?action=app_verify_recharge",
                formBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        failOnUiThread(e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // The body is read once and must hold both msg and msgbox; a missing
                            // key throws JSONException, which the catch below turns into an alert.
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            final int _msg = jsonObject.getInt("msg");
                            final String msgbox = jsonObject.getString("msgbox");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On success the buttons stay locked, so no second payment can
                                    // start before the activity closes.
                                    if(_msg==0){
                                        showAlert(PayActivity.this, getString(R.string.pay_success), new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        });
                                        // The result is set before the dialog is dismissed, so
                                        // when onDismiss calls finish the caller receives
                                        // RESULT_OK.
                                        setResult(Activity.RESULT_OK, new Intent());
                                    }
                                    else{
                                        showAlert(PayActivity.this, msgbox);
                                        enableBtn();
                                    }
                                }
                            });

                        } catch (Exception ex) {
                            // Covers both unreadable bodies and malformed JSON, reporting the
                            // exception message on the main thread.
                            failOnUiThread(ex.getMessage());
                        }
                    }
                });
    }
    /**
     * 支付业务
     *
     */
    public void payV2(View view) {
        // The amount is parsed only for validation; AliPay sends the raw text. For example "12.5"
        // passes, while "0", "-3" or a value that falls back to the default 0 is rejected.
        double orderprice = ConvertUtil.convertToDouble(edtje.getText().toString(),
                0);
        if (orderprice <= 0) {
            showAlert(this, "请输入正确金额");
            return;
        }
        if(!rdzfb.isChecked() && !rdwx.isChecked()){
            showAlert(this, "请选择支付类型");
            return;
        }
        // The lock happens before any network call, so a quick double tap cannot start two orders.
        btn_zf.setText("正在支付");
        btn_zf.setEnabled(false);
        btn_qxzf.setEnabled(false);
        if (rdzfb.isChecked()){
            AliPay();
        }
        else if(rdwx.isChecked()){
            // The WeChat choice makes no request; it unlocks the buttons at once and only shows a
            // toast.
            enableBtn();
            Toast.makeText(PayActivity.this,"即将开通",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts an order request with type "2"; a reply with msg 1 carries in msgbox the order string
     * handed unchanged to PayTask.payV2, and any other msg shows msgbox as the error.
     */
    private void AliPay()
    {
        FormBody formBody = new FormBody.Builder()
                .add("username", username)
                .add("logintime", logintime)
                .add("type", "2")
                .add("order_amount", edtje.getText().toString())
                .build();
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.sendOkHttpRequest(getString(R.string.domain) + "/tools/submit_ajax.ashx?action=app_amount_recharge",
                formBody, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        failOnUiThread(e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // The body is read to a string on the OkHttp callback thread before
                            // the pay thread starts, and only that string is passed on.
                            final String b = response.body().string();
                            // PayTask.payV2 waits for the Alipay flow to finish, so it runs on its
                            // own thread instead of the OkHttp or main thread.
                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonObject = new JSONObject(b);
                                        final int _msg = jsonObject.getInt("msg");
                                        final String msgbox = jsonObject.getString("msgbox");
                                        if (_msg == 1) {
                                            PayTask alipay = new PayTask(PayActivity.this);
                                            Map<String, String> result = alipay.payV2(msgbox, true);
                                            Log.i("msp", result.toString());
                                            // The result travels through mHandler because the
                                            // follow-up alerts and verification must start from
                                            // the main thread.
                                            Message msg = new Message();
                                            msg.what = SDK_PAY_FLAG;
                                            msg.obj = result;
                                            mHandler.sendMessage(msg);
                                        } else {
                                            failOnUiThread(msgbox);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        failOnUiThread(e.getMessage());
                                    }

                                }
                            };
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        } catch (Exception ex) {
                            // Here the buttons are restored but no alert is shown, so the user
                            // sees only that the payment button is active again.
                            ex.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    enableBtn();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * 取消支付
     *
     */

    public void CanclePay(View view) {
        // Shares the confirmation dialog with the back key, so both exits behave the same.
        ConfirmExit();
    }
    /**
     * Returning true consumes the back press, so the activity closes only if the user confirms in
     * ConfirmExit.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ConfirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * The positive choice finishes without calling setResult, so the caller gets the default
     * cancelled result; the negative choice just closes the dialog and leaves the entered amount
     * in place.
     */
    private void ConfirmExit(){
        AlertDialog.Builder isExit =new AlertDialog.Builder(this);
        isExit.setTitle("确认");
        isExit.setMessage("是否退出支付界面？");
        isExit.setPositiveButton("放弃支付",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        isExit.setNegativeButton("继续支付",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                //不处理
            }
        });
        isExit.show();
    }

    /**
     * Posts the same recharge action with type "1" and expects msgbox to be a JSON object whose
     * appid, partnerid, prepayid, noncestr, timestamp, package and sign fields are copied into a
     * PayReq and sent through api.
     */
    private void wxPay (){
        String wxActionUrl = getString(R.string.domain) + "/tools/submit_ajax.ashx?action=app_amount_recharge";
        Toast.makeText(PayActivity.this, "获取订单中...", Toast.LENGTH_SHORT).show();
        try{
            FormBody formBody = new FormBody.Builder()
                    .add("username", username)
                    .add("logintime",logintime)
                    .add("type","1")
                    .add("order_amount",edtje.getText().toString())
                    .build();
            HttpUtil httpUtil = new HttpUtil();
            httpUtil.sendOkHttpRequest(wxActionUrl, formBody,new Callback(){
                @Override
                public void onFailure(Call call, final IOException ex){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PayActivity.this, "异常"+ex.getMessage(), Toast.LENGTH_SHORT).show();
                            enableBtn();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException{
                    try {
                        // An empty body is handled as its own error case below instead of being
                        // passed to the JSON parser.
                        byte[] buf=response.body().bytes();
                        if (buf != null && buf.length > 0) {
                            String content = new String(buf);
                            Log.e("get server pay params:",content);
                            JSONObject json = new JSONObject(content);
                            final  int _msg = json.getInt("msg");
                            final String msgbox = json.getString("msgbox");
                            // Any key missing from msgbox throws JSONException and falls to the
                            // catch, which shows the message and unlocks the buttons.
                            if(_msg==1) {
                                JSONObject json1 = new JSONObject(msgbox);
                                PayReq req = new PayReq();
                                req.appId = json1.getString("appid");
                                req.partnerId = json1.getString("partnerid");
                                req.prepayId = json1.getString("prepayid");
                                req.nonceStr = json1.getString("noncestr");
                                req.timeStamp = json1.getString("timestamp");
                                req.packageValue = json1.getString("package");
                                req.sign = json1.getString("sign");
                                req.extData = "app data"; // optional
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PayActivity.this, "正常调起支付", Toast.LENGTH_SHORT).show();
                                    }
                                });

                                // On this path the buttons are not unlocked, and the request is
                                // sent straight from the OkHttp callback thread.
                                api.sendReq(req);
                            }
                            else {
                                Log.d("PAY_GET","返回错误"+msgbox);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PayActivity.this, "返回错误"+msgbox, Toast.LENGTH_SHORT).show();
                                        enableBtn();
                                    }
                                });
                            }
                        }
                        else {
                            Log.d("PAY_GET", "异常");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PayActivity.this, "异常", Toast.LENGTH_SHORT).show();
                                    enableBtn();
                                }
                            });
                        }
                    }
                    catch (final Exception e){
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PayActivity.this, "异常"+e.getMessage(), Toast.LENGTH_SHORT).show();
                                enableBtn();
                            }
                        });
                    }
                }
            });
        }
        catch (Exception e){
            // Catches failures while building or dispatching the request; it runs on the calling
            // thread, so it updates the UI directly.
            Log.e("PAY_GET", "异常"+e.getMessage());
            Toast.makeText(PayActivity.this, "异常"+e.getMessage(), Toast.LENGTH_SHORT).show();
            enableBtn();
        }
    }
    /**
     * Shows a message with a single confirm button and no action on dismissal.
     */
    private static void showAlert(Context ctx, String info) {
        showAlert(ctx, info, null);
    }

    /**
     * onDismiss may be null; when set, it fires however the dialog closes, whether through the
     * button, the back key or a touch outside, so checkAliPay's finish is not tied to the button
     * alone.
     */
    private static void showAlert(Context ctx, String info, DialogInterface.OnDismissListener onDismiss) {
        new AlertDialog.Builder(ctx)
                .setMessage(info)
                .setPositiveButton(R.string.confirm, null)
                .setOnDismissListener(onDismiss)
                .show();
    }
}
