/*
 * Immutable pair of a log time and its text, read by LogFragment through VpnLogs.getLogItems.
 */
package com.pritatra.openvpn.core;

import android.content.Context;

/**
 * One line of the VPN log and the time it was logged.
 */
public class LogItem {
    private final long time;
    private final String text;

    public LogItem(long time, String text) {
        this.time = time;
        this.text = text;
    }

    /** Milliseconds since the epoch. */
    public long getTime() {
        return time;
    }

    public String getText(Context context) {
        return text;
    }
}
