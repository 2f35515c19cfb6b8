package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker, which is not served here: it keeps the screen name
 * and writes each hit to the log instead of sending it.
 */
public class Tracker {

    private static final String TAG = "Analytics";
    private String screenName;

    /** Sets the screen name that later hits carry. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Logs one hit built by HitBuilders. */
    public void send(Map<String, String> hit) {
        Log.i(TAG, "hit screen=" + screenName + " " + hit);
    }
}
