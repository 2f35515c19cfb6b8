package com.pritatra.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pritatra.openvpn.MyApp;

import java.util.ArrayList;

/**
 * The VPN log kept in memory; each new line is announced locally
 * as ACTION_LOG so an open log window can refresh.
 */
public class VpnLogs {
    public static final String ACTION_LOG = "com.pritatra.openvpn.core.LOG";
    private static final ArrayList<LogItem> items = new ArrayList<>();

    public static synchronized LogItem[] getLogItems() {
        return items.toArray(new LogItem[0]);
    }

    public static void add(String text) {
        add(System.currentTimeMillis(), text);
    }

    public static void add(long time, String text) {
        synchronized (VpnLogs.class) {
            items.add(new LogItem(time, text));
        }
        Context context = MyApp.getAppContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_LOG));
        }
    }
}
