/*
 * Shows the VPN log as a list of time-stamped lines. The list is rebuilt from VpnLogs on resume
 * and whenever a log broadcast arrives while the fragment is visible.
 */
package com.pritatra.openvpn.connect;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;

import com.pritatra.openvpn.core.LogItem;
import com.pritatra.openvpn.core.VpnLogs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Lists the VPN log lines with their times; refreshed while shown as new lines come in.
 */
public class LogFragment extends ListFragment {
    /**
     * One formatter per fragment, used only from onResume and the local receiver, which both run
     * on the main thread.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private BroadcastReceiver logReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLog();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause; lines logged while paused are picked up by
        // the full rebuild below.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(logReceiver,
                new IntentFilter(VpnLogs.ACTION_LOG));
        showLog();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(logReceiver);
        super.onPause();
    }

    private void showLog() {
        ArrayList<String> lines = new ArrayList<>();
        for (LogItem item : VpnLogs.getLogItems()) {
            // getTime is in milliseconds; OpenVPNService converts the daemon's log times from
            // seconds by multiplying by 1000.
            lines.add(dateFormat.format(new Date(item.getTime())) + " " + item.getText(getActivity()));
        }
        // A new adapter over the whole log each time, rather than appending the new lines.
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines));
    }
}
