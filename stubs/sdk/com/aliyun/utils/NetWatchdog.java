/*
 * Stand-in for the Aliyun player SDK's network watch: it registers for Android's connectivity
 * broadcasts between startWatch and stopWatch and tells its listener when the active network goes
 * from Wi-Fi to mobile, from mobile to Wi-Fi, or away.
 */
package com.aliyun.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class NetWatchdog {
    public interface NetChangeListener {
        void onWifiTo4G();

        void on4GToWifi();

        void onNetDisconnected();
    }

    private static final int NONE = -1;

    private final Context context;
    private NetChangeListener listener;
    private int lastType = NONE;
    private boolean watching;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int type = activeType();
            int last = lastType;
            lastType = type;
            if (listener == null || type == last) {
                return;
            }
            if (type == NONE) {
                listener.onNetDisconnected();
            } else if (last == ConnectivityManager.TYPE_WIFI && type == ConnectivityManager.TYPE_MOBILE) {
                listener.onWifiTo4G();
            } else if (last == ConnectivityManager.TYPE_MOBILE && type == ConnectivityManager.TYPE_WIFI) {
                listener.on4GToWifi();
            }
        }
    };

    public NetWatchdog(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setNetChangeListener(NetChangeListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        if (watching) {
            return;
        }
        watching = true;
        lastType = activeType();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void stopWatch() {
        if (watching) {
            watching = false;
            context.unregisterReceiver(receiver);
        }
    }

    private int activeType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : NONE;
    }
}
