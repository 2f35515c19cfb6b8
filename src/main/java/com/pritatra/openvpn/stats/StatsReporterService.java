/*
 * Uploads stored connection attempts and sends log text through IpRestService on the IntentService
 * worker thread. requestTransfer starts an upload only when isReportDue allows it. transferStats
 * sends up to 50 rows and deletes them only after the server accepts them. sendLog posts a log and
 * broadcasts whether it went through. reportedAt records the last accepted upload and is shared
 * across calls within the process.
 */
package com.pritatra.openvpn.stats;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.rest.IpRestService;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class StatsReporterService extends IntentService {
    private static final String ACTION_TRANSFER_STATS = "com.pritatra.openvpn.stats.action.TRANSFER_STATS";
    private static final String ACTION_SEND_LOG = "com.pritatra.openvpn.stats.action.SEND_LOG";
    private static final String EXTRA_LOG = "com.pritatra.openvpn.stats.LOG";

    /**
     * Null until the first accepted upload, which makes the next check due at once.
     */
    private static Date reportedAt;

    public StatsReporterService() {
        super("StatsReporterService");
    }


    // Report at most about every 10 minutes, unless enough attempts are queued.
    private static boolean isReportDue() {
        if (reportedAt == null) {
            return true;
        }
        Date now = new Date();
        // TimeUnit.convert truncates, so 10 minutes 59 seconds counts as 10 and is not over the
        // limit; 11 whole minutes must pass.
        long elapsed = elapsedTime(reportedAt, now, TimeUnit.MINUTES);
        if (elapsed > 10) {
            return true;
        }
        int count = ConnectStats.getAttemptCount();
        // Checked only inside the interval. With 3 stored rows 7 minutes after a report nothing is
        // sent, while with 5 rows the upload goes ahead.
        if (count >= 5) {
            return true;
        }
        return false;
    }


    private static long elapsedTime(Date t1, Date t2, TimeUnit timeUnit) {
        long diffMS = t2.getTime() - t1.getTime();
        return timeUnit.convert(diffMS, TimeUnit.MILLISECONDS);
    }


    public static void requestTransfer(Context context) {
        // The due check runs on the caller's thread, before the service starts.
        if (isReportDue()) {
            Intent intent = new Intent(context, StatsReporterService.class);
            intent.setAction(ACTION_TRANSFER_STATS);
            context.startService(intent);
        }
    }


    public static void requestLogSend(Context context, String log) {
        Intent intent = new Intent(context, StatsReporterService.class);
        intent.setAction(ACTION_SEND_LOG);
        intent.putExtra(EXTRA_LOG, log);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_TRANSFER_STATS.equals(action)) {
                transferStats();
            } else if (ACTION_SEND_LOG.equals(action)) {
                String log = intent.getStringExtra(EXTRA_LOG);
                sendLog(log);
            }

        }
    }


    //this runs on a background thread.
    private void transferStats() {
        final int maxRecords = 50;

        ArrayList<ConnectAttempt> attempts = ConnectStats.loadAttempts(maxRecords);
        if (attempts == null || attempts.size() == 0) {
            return;
        }
        IpRestService rest = new IpRestService();
        String lName = MyApp.getAccount().getUsername();
        boolean success = rest.logConnectionAttempts(lName, attempts);
        // On failure the rows stay stored and reportedAt is unchanged, so the same rows are sent
        // again on a later due request.
        if (success) {
            ConnectStats.clearAttempts(attempts);
            reportedAt = new Date();
        }
    }


    //this runs on a background thread.
    private void sendLog(String log) {
        IpRestService rest;
        String lName;
        boolean success = false;
        // Nothing is sent when logged out or for a null or empty log, but the LOG_SENT broadcast
        // still goes out with SUCCESS false.
        if (MyApp.isLoggedIn() && log != null && log.length() > 0) {
            rest = new IpRestService();
            lName = MyApp.getAccount().getUsername();
            success = rest.sendLog(lName, log);
        }
        Intent intent = new Intent("com.pritatra.openvpn.stats.LOG_SENT");
        intent.putExtra("com.pritatra.openvpn.stats.SUCCESS", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
