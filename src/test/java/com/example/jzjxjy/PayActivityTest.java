package com.example.jzjxjy;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    private static final String USER = "student1";
    private static final String LOGINTIME = "2026-12-01_08:00:00";

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private PayActivity open(String logintime) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
                .putExtra("username", USER).putExtra("logintime", logintime).putExtra("xm", "张三");
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    @Test
    public void opensWithTheAccountAndName() {
        PayActivity activity = open(LOGINTIME);
        assertEquals(USER, ((TextView) activity.findViewById(R.id.zfzh)).getText().toString());
        assertEquals("张三", ((TextView) activity.findViewById(R.id.zfxm)).getText().toString());
    }
}
