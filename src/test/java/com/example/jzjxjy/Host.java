/*
 * Shared helpers for the Robolectric tests and the launcher. They provide a JUnit rule and a
 * starter for the StubServer on the port of the app's domain, and a builder for WeChat pay-result
 * intents. Two methods drive the paused main looper while background HTTP threads run in real
 * time, and one reads the text of the showing dialog.
 */
package com.example.jzjxjy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.example.jzjxjy.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What the host (Robolectric) does for the launcher and the tests: the server, time, the screen. */
final class Host {
    private Host() {
    }

    /** The stub server, started before each test and stopped after it. */
    static final class Server extends ExternalResource {
        /**
         * Not final: a test may stop this server and assign a new one, and after() then stops
         * whichever is current.
         */
        StubServer server;

        @Override
        protected void before() throws IOException {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Starts the stub server on the port that R.string.domain names. */
    static StubServer startServer() throws IOException {
        return StubServer.start(port());
    }

    /** The port of the app's server, from R.string.domain. */
    static int port() {
        // Uri.getPort returns -1 when the domain URL has no explicit port.
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.domain)).getPort();
    }

    /** The Intent with which WeChat opens its pay-result screen: the result as BaseResp writes it. */
    static Intent weChatResult(int errCode, String errStr, String transaction) {
        // COMMAND_PAY_BY_WX marks the response as a pay result. toBundle writes the fields under
        // the SDK's own keys, so the entry activity can read them back.
        BaseResp resp = new BaseResp(ConstantsAPI.COMMAND_PAY_BY_WX);
        resp.errCode = errCode;
        resp.errStr = errStr;
        resp.transaction = transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtras(bundle);
    }

    /** Lets ms of the main looper's time pass, in steps, while other threads work in real time. */
    static void run(long ms) throws InterruptedException {
        // Advances in slices of at most 100 ms, so 250 gives 100, 100 and 50. It sleeps 10 ms of
        // real time after each slice, so worker threads can post their results in between.
        for (long done = 0; done < ms; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - done)));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until condition holds, for at most 10 s of real time. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of idle plus a 20 ms sleep come to about 10 s.
        for (int i = 0; i < 500; i++) {
            // Idles first, so tasks already posted by other threads run before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The message of the latest dialog while it shows, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // android.R.id.message is the message view of an AlertDialog; other dialogs may lack it.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
