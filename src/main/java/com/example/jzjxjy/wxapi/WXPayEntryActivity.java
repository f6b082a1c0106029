/*
 * Receives the result of a WeChat Pay request and tells the user how it went. The SDK's
 * handleIntent, called from onCreate and onNewIntent, calls back into onResp. A success code
 * starts checkPay, which posts the result to the app's server on a new thread and passes the reply
 * to mHandler as a Message. mHandler then shows a dialog on the main thread. Cancelled or failed
 * payments get a dialog straight from onResp.
 */
package com.example.jzjxjy.wxapi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.jzjxjy.R;
import com.example.jzjxjy.utils.HttpUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler{
	
	private IWXAPI api;
	private String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	private int connect = 10;
	private int interval = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pay_result);
		
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        // handleIntent reads the launching intent and calls onReq or onResp on this activity, so
        // the result is handled during creation.
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent in step with the latest result when this
		// instance is reused.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

		// Responses of any other command type are ignored, leaving the pay_result layout with no
		// dialog.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {

			// 0 goes to server verification, -2 shows a fixed message, and every other code shows
			// the SDK's own errStr.
			if (resp.errCode == 0 || resp.errCode == -2){
				if (resp.errCode == 0)  {
					checkPay(resp);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.app_tip);
					builder.setMessage(getString(R.string.pay_result_callback_msg, "支付失败，其他异常情形"));
					builder.show();
				}

			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_tip);
				builder.setMessage(getString(R.string.pay_result_callback_msg, resp.errStr));
				builder.show();
			}
		}
	}

	private void checkPay(BaseResp resp){
		final String url = getString(R.string.domain) + "/tools/submit_ajax.ashx?action=app_verify_recharge";

		// init stores the response in the runnable and returns the same object, so it can be built
		// and handed to the Thread in one expression.
		Runnable runnable = new Runnable() {
			private BaseResp resp;
			Runnable init(BaseResp resp){
				this.resp = resp;
				return this;
			}

			@Override
			public void run() {
				Bundle bundle = new Bundle();
				resp.toBundle(bundle);
				// The whole response bundle is sent as its toString text, with the transaction id
				// and a fixed type of 1.
				FormBody body = new FormBody.Builder()
						.add("data", bundle.toString())
						.add("transaction", resp.transaction)
						.add("type", "1")
						.build();
				// Runs on its own thread so this synchronous post does not hold up the main
				// thread.
				HttpUtil.Response r = HttpUtil.httpPost(url, body);
				// No dialog is shown for an empty reply or a reply without msg. A missing msgbox
				// makes getString throw, and the catch below also ends with no dialog.
				if (r.content.length() > 0) {
					try {
						JSONObject jobj = new JSONObject(r.content);
						if (jobj.has("msg")) {
							int msg = jobj.getInt("msg");
							String msgbox = jobj.getString("msgbox");
							// Each branch builds the same message, and what carries the server's
							// msg code to the switch in handleMessage.
							if (msg == 1) {
								Message message = Message.obtain();
								Bundle data = new Bundle();
								data.putString("msgbox", msgbox);
								message.setData(data);
								message.obj = resp;
								message.what = msg;
								mHandler.sendMessage(message);
							}
							else if(msg == 0) {
								Message message = Message.obtain();
								Bundle data = new Bundle();
								data.putString("msgbox", msgbox);
								message.setData(data);
								message.obj = resp;
								message.what = msg;
								mHandler.sendMessage(message);
							}
							else if (msg == 2) {
								Message message = Message.obtain();
								Bundle data = new Bundle();
								data.putString("msgbox", msgbox);
								message.setData(data);
								message.obj = resp;
								message.what = msg;
								mHandler.sendMessage(message);
							}
							else {
								Message message = Message.obtain();
								Bundle data = new Bundle();
								data.putString("msgbox", msgbox);
								message.setData(data);
								message.obj = resp;
								message.what = msg;
								mHandler.sendMessage(message);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}


			}
		}.init(resp);
		Thread thread = new Thread(runnable);
		thread.start();

	}

	/**
	 * Created with the no-argument constructor while the activity is built, so it is bound to the
	 * main thread's looper and its dialogs are shown there.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String message = data.getString("msgbox");
			AlertDialog.Builder builder = new AlertDialog.Builder(WXPayEntryActivity.this);
			builder.setTitle(R.string.app_tip);
			// Only 0 closes the activity, once its dialog is dismissed. A msg value other than 0, 1,
			// 2 or -1 is still sent here, but it shows nothing.
			switch (msg.what){
				case 1:
					builder.setMessage(getString(R.string.pay_result_callback_msg, message));
					builder.show();
					break;
				case 0:
					builder.setMessage(getString(R.string.pay_result_callback_msg, message));
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							WXPayEntryActivity.this.finish();
						}
					});
					builder.show();
					break;
				case 2:
					builder.setMessage(getString(R.string.pay_result_callback_msg, message));
					builder.show();
					break;
				case -1:
					builder.setMessage(getString(R.string.pay_result_callback_msg, message));
					builder.show();
					break;
			}
		}
	};
}
