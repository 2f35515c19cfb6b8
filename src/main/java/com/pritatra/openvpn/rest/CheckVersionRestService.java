/*
 * Fetches the supported app version range on the IntentService worker thread and broadcasts it
 * locally. requestVersionCheck starts the service unless a check is already pending, and
 * onHandleIntent routes the action to handleVersionCheck. That method stores a received range in
 * MyApp before broadcasting it.
 */
package com.pritatra.openvpn.rest;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.VersionRange;

public class CheckVersionRestService extends IntentService {
    private static final String ACTION_CHECK_VERSION = "com.pritatra.openvpn.rest.action.CHECK_VERSION";

    /**
     * Set when a check is started and cleared only after the result broadcast, so calls made while
     * a check is pending or running are ignored.
     */
    private static boolean versionQueued = false;

    public CheckVersionRestService() {
        super("VersionRestService");
    }

    public static void requestVersionCheck() {
        if (!versionQueued) {
            versionQueued = true;
            Intent intent = new Intent(MyApp.getAppContext(), CheckVersionRestService.class);
            intent.setAction(ACTION_CHECK_VERSION);
            MyApp.getAppContext().startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CHECK_VERSION.equals(action)) {
                handleVersionCheck();
            }
        }
    }

    private void handleVersionCheck() {
        IpRestService rest = new IpRestService();
        VersionRange vr = rest.getAppVersion();
        Intent broadcastIntent;

        // On success VERSION_RC is 0, with the floor and latest versions attached. A null reply
        // sends -1 only and leaves the stored range as it was.
        if (vr != null) {
            MyApp.setVersionRange(vr);
            broadcastIntent = new Intent("com.pritatra.openvpn.rest.VERSION_INFO")
                    .putExtra("com.pritatra.openvpn.rest.VERSION_RC", 0)
                    .putExtra("com.pritatra.openvpn.rest.VERSION_FLOOR", vr.minVersion)
                    .putExtra("com.pritatra.openvpn.rest.VERSION_LATEST", vr.maxVersion);
        } else {
            broadcastIntent = new Intent("com.pritatra.openvpn.rest.VERSION_INFO")
                    .putExtra("com.pritatra.openvpn.rest.VERSION_RC", -1);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        versionQueued = false;
    }
}
