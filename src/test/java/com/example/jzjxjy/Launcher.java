/*
 * Runs the Screen test class through JUnitCore, so Robolectric's runner hosts the app, and passes
 * the command-line words through a system property. Screen parses them into typed Intent extras,
 * registers a video length if asked, starts the stub server and builds the chosen activity. It
 * then advances the looper for the given seconds and prints the screen's texts, dialog, toast and
 * any finishing result. The process exits with 0 only when the run succeeded.
 */
package com.example.jzjxjy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.jzjxjy.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * Starts one screen under Robolectric, the app's host here, with the stub server, and prints what
 * it shows. Arguments: pay|wxpay|player, then key=value extras; seconds=N lets the screen run N
 * seconds (3 by default); for the player, duration=MS is the video's length as the host reads it;
 * for wxpay, errCode, errStr and transaction are WeChat's result.
 */
public class Launcher {
    public static void main(String[] args) {
        // A JUnit test method takes no arguments, so the words travel in a system property, joined
        // with spaces and split again; a value therefore cannot contain whitespace.
        System.setProperty("launcher.args", String.join(" ", args));
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void show() throws Exception {
            String[] args = System.getProperty("launcher.args").trim().split("\\s+");
            Map<String, String> extras = new LinkedHashMap<>();
            for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
                // The key is the text before the first '=' and the value is the rest, so
                // "seconds=5" maps seconds to 5; a value may itself contain '='.
                extras.put(arg.substring(0, Math.max(arg.indexOf('='), 0)), arg.substring(arg.indexOf('=') + 1));
            }
            long seconds = Long.parseLong(extras.getOrDefault("seconds", "3"));
            // Any first word other than wxpay or player opens PayActivity.
            Class<? extends Activity> screen = args[0].equals("wxpay") ? WXPayEntryActivity.class
                    : args[0].equals("player") ? PlayerActivity.class : PayActivity.class;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
            for (Map.Entry<String, String> e : extras.entrySet()) {
                // Extras are typed by key, because getIntExtra and getBooleanExtra return their
                // default for an extra stored as a String.
                if (e.getKey().matches("starttime|learntime|roomid|kcid|roomType")) {
                    intent.putExtra(e.getKey(), Integer.parseInt(e.getValue()));
                } else if (e.getKey().equals("islive")) {
                    intent.putExtra(e.getKey(), Boolean.parseBoolean(e.getValue()));
                } else {
                    intent.putExtra(e.getKey(), e.getValue());
                }
            }
            if (screen == WXPayEntryActivity.class) {
                // For wxpay the intent is replaced by WeChat's result, so only errCode, errStr and
                // transaction count; errCode defaults to 0.
                intent = Host.weChatResult(Integer.parseInt(extras.getOrDefault("errCode", "0")),
                        extras.get("errStr"), extras.get("transaction"));
            }
            if (extras.containsKey("duration")) {
                // Registered before the activity is built, so the host's MediaPlayer already knows
                // the video's length, with no preparation delay, when the player opens videoPath.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(extras.get("videoPath")),
                        new ShadowMediaPlayer.MediaInfo(Integer.parseInt(extras.get("duration")), 0));
            }
            // Started only after parsing, and stopped in finally even when setup throws.
            StubServer server = Host.startServer();
            try {
                Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
                // The default of 3 s means 3000 ms of looper time in 30 slices.
                Host.run(seconds * 1000);
                System.out.println("== " + screen.getSimpleName() + " after " + seconds + " s");
                System.out.println("texts:  " + texts(activity.getWindow().getDecorView()));
                System.out.println("dialog: " + Host.dialogMessage());
                System.out.println("toast:  " + ShadowToast.getTextOfLatestToast());
                // Only a finishing screen has a result to print; its extras follow the code when
                // present.
                if (activity.isFinishing()) {
                    Intent data = shadowOf(activity).getResultIntent();
                    System.out.println("finished, result " + shadowOf(activity).getResultCode()
                            + (data == null || data.getExtras() == null ? "" : " " + data.getExtras()));
                }
            } finally {
                server.stop();
            }
        }
    }

    /** The texts of the text views under view; those not shown now are marked [hidden]. */
    static List<String> texts(View view) {
        // Walks depth-first in view order and skips empty texts. isShown also checks the
        // ancestors, so a text inside a hidden parent is marked too.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText() + (view.isShown() ? "" : " [hidden]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
