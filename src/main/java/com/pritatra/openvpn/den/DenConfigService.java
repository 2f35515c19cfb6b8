/*
 * Checks whether a host and port can be reached over a given protocol on the IntentService worker
 * thread, and reports the outcome through a local broadcast. startConnectionCheck packs the
 * arguments into an intent with the check action and starts the service through the application
 * context. onHandleIntent unpacks them for runConnectionCheck, which calls
 * NetUtils.isPortReachable and broadcasts BROADCAST_CHECK with the boolean result and the
 * hostname. Callers see the result only by registering a BROADCAST_CHECK receiver with
 * LocalBroadcastManager.
 */
package com.pritatra.openvpn.den;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.NetUtils;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DenConfigService extends IntentService {
    private static final String ACTION_CHECK_CONNECTION = "com.pritatra.openvpn.den.action.CHECK_CONNECTION";
    private static final String EXTRA_HOSTNAME = "com.pritatra.openvpn.den.extra.HOSTNAME";
    private static final String EXTRA_PORT = "com.pritatra.openvpn.den.extra.PORT";
    private static final String EXTRA_PROTOCOL = "com.pritatra.openvpn.den.extra.PROTOCOL";

    public static final String BROADCAST_CHECK = "com.pritatra.openvpn.den.BROADCAST_CHECK";
    public static final String BROADCAST_CHECK_HOST = "com.pritatra.openvpn.den.HOSTNAME";
    public static final String BROADCAST_CHECK_CONNECT = "com.pritatra.openvpn.den.CONNECT";

    public DenConfigService() {
        super("DenConfigService");
    }

    /**
     * Returns as soon as the service has been asked to start. The check itself runs later on the
     * service's worker thread, and queued intents are handled one at a time.
     */
    public static void startConnectionCheck(String hostname, int port, String protocol) {
        Intent intent = new Intent(MyApp.getAppContext(), DenConfigService.class);
        intent.setAction(ACTION_CHECK_CONNECTION);
        intent.putExtra(EXTRA_HOSTNAME, hostname);
        intent.putExtra(EXTRA_PORT, port);
        intent.putExtra(EXTRA_PROTOCOL, protocol);
        MyApp.getAppContext().startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored and produce no broadcast.
            if (ACTION_CHECK_CONNECTION.equals(action)) {
                final String hostname = intent.getStringExtra(EXTRA_HOSTNAME);
                // A missing port extra falls back to 443, while missing hostname or protocol
                // extras arrive as null.
                final int port = intent.getIntExtra(EXTRA_PORT, 443);
                final String protocol = intent.getStringExtra(EXTRA_PROTOCOL);
                runConnectionCheck(hostname, port, protocol);
            }
        }
    }

    private void runConnectionCheck(String hostname, int port, String protocol) {
        boolean connectSuccess = NetUtils.isPortReachable(hostname, port, protocol);

        // Send the result back to broadcast receivers registered in our app scope.
        Intent broadcast = new Intent(BROADCAST_CHECK);
        broadcast.putExtra(BROADCAST_CHECK_CONNECT, connectSuccess);
        broadcast.putExtra(BROADCAST_CHECK_HOST, hostname);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
