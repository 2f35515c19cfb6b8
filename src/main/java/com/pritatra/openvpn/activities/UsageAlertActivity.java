/*
 * Warns the user that the data usage limit has been reached, both with a system notification and
 * with a dialog. Each resume that finds no dialog on screen runs showNotification and then
 * showUsageAlert; the dialog kept in alertDialog is the only state shared between resumes.
 */
package com.pritatra.openvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.R;

/**
 * Opened when the usage limit is hit. A resume without the dialog showing posts a notification
 * and shows a dialog, and both point at the upgrade URL. Either dialog button clears the alert on
 * the application and finishes the activity.
 */
public class UsageAlertActivity extends Activity {
    public static final String TAG = "UsageAlertActivity";
    /**
     * Holds the dialog from the last showUsageAlert call; it is null until the first resume, and
     * onResume checks whether it is still showing.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onResume() {
        Log.d(TAG, "=============  onResume===========");
        super.onResume();

        // Coming back while the dialog still shows neither posts the notification again nor
        // stacks another dialog.
        if (alertDialog == null || !alertDialog.isShowing()) {
            showNotification();
            showUsageAlert();
        }
    }

    private void showNotification() {

        Log.d(TAG, "=============  showNotification ===========");

        // Builds the notification with the application context, so it does not depend on this
        // activity's window.
        Context context = MyApp.getAppContext();
        String upgradeUrl = context.getResources().getString(R.string.upgrade_url);

        // Notification that opens the upgrade page
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "SRVPN");
        mBuilder.setContentTitle(context.getResources().getString(R.string.usage_error));
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_ghost);
        mBuilder.setContentText(context.getResources().getString(R.string.overlimit));
        mBuilder.setTicker(context.getResources().getString(R.string.usage_error));
        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);

        Intent resultIntent = new Intent(Intent.ACTION_VIEW);
        resultIntent.setData(Uri.parse(upgradeUrl));

        // Tapping the notification opens the upgrade URL in whatever app handles ACTION_VIEW for
        // it, independent of the dialog.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);


        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 2 means a repeated post replaces the earlier usage notification instead of
        // stacking a second one.
        manager.notify(2, mBuilder.build());

    }

    private void showUsageAlert() {

        Log.d(TAG, "=============  showUsageAlert ===========");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.usage_error);
        builder.setMessage(R.string.overlimit);
        builder.setPositiveButton(R.string.take_me_there,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the upgrade page first, then clears the alert on the application
                        // and closes this activity.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getApplicationContext().getString(R.string.upgrade_url)));
                        startActivity(intent);
                        MyApp application = (MyApp)getApplication();
                        // The cast result is checked before use, so a missing application skips
                        // only the dismissal and still finishes.
                        if(application != null) {
                            application.dismissUsageAlert();
                        }
                        finish();
                    }
                });
        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancels the dialog explicitly before finish so the dialog is closed along with
                // the activity.
                dialog.cancel();
                MyApp application = (MyApp)getApplication();
                if(application != null) {
                    application.dismissUsageAlert();
                }

                finish();
            }
        });
        // show() both builds and displays the dialog, and keeping the result is what lets onResume
        // skip a second dialog.
        alertDialog = builder.show();
    }
}
