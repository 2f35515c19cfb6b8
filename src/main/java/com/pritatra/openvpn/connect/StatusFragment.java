/*
 * Shows whether the network, the REST web services host and a public time server are reachable,
 * shows the current IP, and lets the user send a diagnostic report. On each resume it reads
 * network state and IP directly, registers two local broadcast receivers, clears both service
 * checkboxes and asks DenConfigService to probe each host. Probe replies arrive on
 * servicesReceiver, which ticks the checkbox matching the reported hostname. The send button
 * builds a text report from the checkbox states, account, selected DEN and VPN log items, and
 * passes it to StatsReporterService. Both receivers are unregistered in onPause, so results
 * broadcast while paused are not shown.
 */
package com.pritatra.openvpn.connect;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.NetUtils;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.activities.MainActivity;
import com.pritatra.openvpn.core.LogItem;
import com.pritatra.openvpn.core.VpnLogs;
import com.pritatra.openvpn.den.DenConfigService;
import com.pritatra.openvpn.den.DenNode;
import com.pritatra.openvpn.stats.StatsReporterService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StatusFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "StatusFragment";
    /**
     * Static, so it is shared by every instance; it is set in onCreate only when both the activity
     * and the application exist, and it stays null otherwise, which is why onResume checks it.
     */
    private static Tracker analyticsTracker;
    private TextView ipText;
    private CheckBox networkCheckBox;
    private CheckBox servicesCheckBox;
    private CheckBox publicServiceCheckBox;
    private TextView logContents;

    private BroadcastReceiver servicesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing CONNECT extra counts as a failed check.
            boolean success = intent.getBooleanExtra("com.pritatra.openvpn.den.CONNECT", false);
            // Only the two hostnames probed in onResume are matched; replies for any other host
            // leave both checkboxes unchanged.
            String hostname = intent.getStringExtra("com.pritatra.openvpn.den.HOSTNAME");

            //Should be the REST services
            if (hostname.equals(MyApp.getAppContext().getString(R.string.web_services_hostname))) {
                servicesCheckBox.setChecked(success);
            }

            if (hostname.equals("www.worldtimeserver.com")) {
                publicServiceCheckBox.setChecked(success);
            }

        }
    };

    private BroadcastReceiver logSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing SUCCESS extra is treated as a failed send.
            boolean success = intent.getBooleanExtra("com.pritatra.openvpn.stats.SUCCESS", false);
            // getActivity() returns null once the fragment is detached, and in that case no toast
            // is shown.
            Activity activity = getActivity();
            if (activity != null) {
                if (success) {
                    Toast.makeText(activity, R.string.log_sent, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.log_not_sent, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "============= onCreate ===========");
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            MyApp application = (MyApp) activity.getApplication();
            if (application != null) {
                analyticsTracker = application.getTracker();
            }
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "============= onCreateView ===========");
        View view = inflater.inflate(R.layout.fragment_status, container, false);

        // The cast requires the host to be MainActivity; the menu is rebuilt for this screen.
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }

        // These view fields are used by onResume and onClick, so those methods depend on
        // onCreateView having run first.
        ipText = view.findViewById(R.id.current_ip_text);
        networkCheckBox = view.findViewById(R.id.network_available_cb);
        servicesCheckBox = view.findViewById(R.id.services_available_cb);
        publicServiceCheckBox = view.findViewById(R.id.public_service_available_cb);
        logContents = view.findViewById(R.id.logContents);

        Button sendButton = view.findViewById(R.id.sendLog);
        sendButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "============= onResume===========");
        super.onResume();
        // Network state and IP are read once per resume, and they are not refreshed while the
        // screen stays visible.
        networkCheckBox.setChecked(NetUtils.isNetworkAvailable());
        ipText.setText(MyApp.getCurrentIp());

        //Listen to DenConfigService to update servicesCheckBox
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(servicesReceiver, new IntentFilter("com.pritatra.openvpn.den.BROADCAST_CHECK"));

        //Listen to the log sent result
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(logSentReceiver, new IntentFilter("com.pritatra.openvpn.stats.LOG_SENT"));

        //Reset the checks and start them again
        servicesCheckBox.setChecked(false);
        // The checkbox is cleared first so a result from an earlier visit does not show while the
        // new probe is pending. The web services host is probed on TCP 443 and the time server on
        // TCP 80, and these hostnames must match the ones compared in servicesReceiver.
        DenConfigService.startConnectionCheck(MyApp.getAppContext().getString(R.string.web_services_hostname), 443, "TCP");

        publicServiceCheckBox.setChecked(false);
        DenConfigService.startConnectionCheck("www.worldtimeserver.com", 80, "TCP");


        // A screen-view hit is sent on every resume, but only when a tracker was obtained.
        if (analyticsTracker != null) {
            Log.i(TAG, "Setting screen name: " + "status_screen");
            analyticsTracker.setScreenName("status_screen");
            analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "============= onPause ===========");
        //Stop listening to DenConfigService and the log sent result
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(servicesReceiver);

        // This mirrors the two registrations in onResume, which keeps each receiver registered
        // only between resume and pause.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(logSentReceiver);

        super.onPause();

    }

    @Override
    public void onClick(View view) {
        // Only the send button is wired to this listener.
        if (view.getId() == R.id.sendLog) {

            // This local variable hides the logContents TextView field, so the report is built
            // separately and the on-screen view is not touched.
            StringBuffer logContents = new StringBuffer();

            // The checkbox states are those at click time, so a probe that has not answered yet is
            // reported as false.
            logContents.append("Network available = " + this.networkCheckBox.isChecked() + "\n");
            logContents.append("REST Available = " + this.servicesCheckBox.isChecked() + "\n");
            logContents.append("Public timeserver Available = " + this.publicServiceCheckBox.isChecked() + "\n");

            logContents.append("Current IP: " + MyApp.getCurrentIp() + "\n");
            logContents.append("Country: " + MyApp.getCachedGeoRegion() + "\n");

            logContents.append("User: " + MyApp.getAccount().getAccountName() + "\n");
            // When no DEN is selected, a placeholder line replaces the name and IP lines.
            DenNode den = MyApp.getDenManager().selectDen(false);
            if (den != null) {

                logContents.append("DEN Name: " + den.getName() + "\n");
                logContents.append("DEN IP: " + den.getIp() + "\n");
            } else {
                logContents.append("DEN: - \n");
            }

            logContents.append("VPN LOG\n");
            logContents.append("=======\n");
            // Each log line is written as the item time (year-month-day hour:minute:second in the
            // device time zone), then a space, then the item text.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
            LogItem[] logitems = VpnLogs.getLogItems();
            // An empty log array leaves only the VPN LOG header in the report.
            for (LogItem item : logitems) {
                logContents.append(dateFormat.format(new Date(item.getTime())) + " " + item.getText(MyApp.getAppContext()) + "\n");
            }

            // The outcome is shown by logSentReceiver when the LOG_SENT broadcast arrives, but
            // only while the fragment is resumed.
            StatsReporterService.requestLogSend(MyApp.getAppContext(), logContents.toString());

        }
    }


}
