/*
 * Runs the VPN connect screen. It shows the current IP and location, the connection state, the
 * node list and the data usage, and it starts a connection or opens the disconnect screen. A
 * connect click first checks the network, the phone-state permission and the data limit. It then
 * marks an attempt in progress and shows a progress dialog. It runs ConnectTask directly against
 * the chosen node, then retries through a DEN after 20 seconds and gives up 20 seconds after that.
 * Receivers registered in onResume and removed in onPause deliver state, location and account
 * updates, which repaint the screen through refreshState.
 */
package com.pritatra.openvpn.connect;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pritatra.openvpn.ConnectionChangeReceiver;
import com.pritatra.openvpn.LaunchVPN;
import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.NetUtils;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.ServerNode;
import com.pritatra.openvpn.VpnProfile;
import com.pritatra.openvpn.activities.DisconnectVPN;
import com.pritatra.openvpn.activities.MainActivity;
import com.pritatra.openvpn.core.VpnProfileManager;
import com.pritatra.openvpn.den.DenNode;
import com.pritatra.openvpn.rest.AccountRestService;
import com.pritatra.openvpn.rest.NodeList;
import com.pritatra.openvpn.stats.ConnectStats;
import com.pritatra.openvpn.stats.StatsReporterService;

import java.util.ArrayList;

/**
 * A single fragment serves as the click listener for all three buttons, and onClick tells them
 * apart by view id.
 */
public class ConnectFragment extends Fragment implements View.OnClickListener {

    public final static String TAG = ConnectFragment.class.getSimpleName();
    /**
     * Created once in onCreate, so the same instance is registered in onResume and unregistered in
     * onPause. Each location broadcast it receives redraws the IP and location rows.
     */
    private ConnectionChangeReceiver connectionReceiver;
    private TextView yourIpConnected;
    private TextView yourLocationConnected;
    private TextView yourLocation;
    private TextView yourIp;
    private ImageView connectedPlug;
    private TextView connectedBanner;
    TextView protectedBanner;
    ImageView protectedButton;
    ProgressBar usageProgressBar;
    TextView usageText;
    private TextView remainingText;
    private Spinner nodeSelection;
    /**
     * Disabled as soon as connect is tapped to block repeated taps. Every early return in onClick
     * turns it back on, and updateConnectButton sets it from app state otherwise.
     */
    private Button connectButton = null;
    private RelativeLayout wyllLayout = null;
    private RelativeLayout wyllConnectedLayout = null;
    /**
     * At most one dialog is kept at a time. Null means none is showing, so showProgressDialog
     * creates a dialog when this is null and otherwise only changes its message.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Holds the latest status text for the dialog. The state broadcast, the connect click and
     * startRunnable write it, and showProgressDialog reads it whether it creates the dialog or
     * updates it.
     */
    private CharSequence progressMessage = null;
    // Handlers for the delayed DEN retry and the final connection timeout
    private Handler loadingHandler = null;
    private Handler fallbackHandler = null;
    /**
     * Static, so the node chosen on the last connect click is still available when startRunnable
     * runs ConnectTask again in DEN mode, even if this fragment instance has changed.
     */
    private static String selectedNodeName = null;

    /**
     * Handles MyApp.ACTION_UPDATE_STATE broadcasts. It turns the state resource id into the dialog
     * message and drops the pending DEN retry and timeout once the server has replied. While an
     * attempt is marked in progress it shows or updates the dialog, and it repaints the screen
     * when the connection is up.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "--- mUpdateStateReceiver");
            int resid = intent.getIntExtra(MyApp.EXTRA_STATE_RES_ID, 0);
            boolean isConnected = intent.getBooleanExtra(MyApp.EXTRA_IS_CONNECTED, false);
            boolean serverReplied = intent.getBooleanExtra(MyApp.EXTRA_SERVER_REPLIED, false);
            // The message is stored before showProgressDialog runs, so an open dialog switches to
            // the new state text in the same broadcast.
            progressMessage = MyApp.getAppContext().getResources().getText(resid);
            // A reply from the server means the direct connection is making progress, so the
            // 20-second DEN retry and the timeout must not fire.
            if (serverReplied) {
                cancelPendingCallbacks();
            }
            // isDisconnecting is also set to true by the connect click, so here it means any
            // attempt is still in progress, not only a disconnect.
            if (MyApp.isDisconnecting()) {
                showProgressDialog();
            }
            // The dialog closes only once the app reports connected and the in-progress flag is
            // clear; otherwise it stays up with the new message.
            dismissProgressIfConnected();

            if (isConnected) {
                refreshState();
            }
        }
    };

    @Override
    public void onStart() {
        Log.d(TAG, "============= onStart===========");
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "============= onCreate ===========");
        connectionReceiver = new ConnectionChangeReceiver() {
            @Override
            public void onReceive(final Context context, final Intent serviceIntent) {
                // The view may already be gone when a location result arrives, and
                // updateConnectionInfo would otherwise touch views that no longer exist.
                if (getView() == null) {
                    return;
                }
                updateConnectionInfo();
            }
        };
    }

    /**
     * CA certificate in PEM form, prefixed the same way as prodCertificate. applyProfileSettings
     * puts it into the profile when the sslenv string resource is anything other than "prod".
     */
    private final String devCertificate =
            "[[INLINE]]-----BEGIN CERTIFICATE-----\n" +
                    "MIIDQDCCAqmgAwIBAgIJALWiNz8XhcIiMA0GCSqGSIb3DQEBBQUAMHQxCzAJBgNV\n" +
                    "BAYTAlVTMQswCQYDVQQIEwJDQTEVMBMGA1UEBxMMU2FuRnJhbmNpc2NvMRAwDgYD\n" +
                    "VQQKEwdPcGVuVlBOMQ4wDAYDVQQDEwVNeVZQTjEfMB0GCSqGSIb3DQEJARYQbWFp\n" +
                    "bEBob3N0LmRvbWFpbjAeFw0xMTAxMjUwMzQyNTdaFw0yMTAxMjIwMzQyNTdaMHQx\n" +
                    "CzAJBgNVBAYTAlVTMQswCQYDVQQIEwJDQTEVMBMGA1UEBxMMU2FuRnJhbmNpc2Nv\n" +
                    "MRAwDgYDVQQKEwdPcGVuVlBOMQ4wDAYDVQQDEwVNeVZQTjEfMB0GCSqGSIb3DQEJ\n" +
                    "ARYQbWFpbEBob3N0LmRvbWFpbjCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEA\n" +
                    "qFd0QI/kgBWDXK0S27psA1ymqpCwr2NFi6WEs5CmShDayKXflFIIC3Pn2hjO9pcn\n" +
                    "hfLv2QM2lNjEQjd+hn+d1xw2iT5wcv+fNm+bW/Jp/tPWnsy+n430YLmsFh6RPJyY\n" +
                    "vWFQ/eQSluz6w4V3N7bAP+4F3YQj+S9p6djHtCsQxOsCAwEAAaOB2TCB1jAdBgNV\n" +
                    "HQ4EFgQUfjO3Nlk9f32JbUqKjiHgaQOSrUEwgaYGA1UdIwSBnjCBm4AUfjO3Nlk9\n" +
                    "f32JbUqKjiHgaQOSrUGheKR2MHQxCzAJBgNVBAYTAlVTMQswCQYDVQQIEwJDQTEV\n" +
                    "MBMGA1UEBxMMU2FuRnJhbmNpc2NvMRAwDgYDVQQKEwdPcGVuVlBOMQ4wDAYDVQQD\n" +
                    "EwVNeVZQTjEfMB0GCSqGSIb3DQEJARYQbWFpbEBob3N0LmRvbWFpboIJALWiNz8X\n" +
                    "hcIiMAwGA1UdEwQFMAMBAf8wDQYJKoZIhvcNAQEFBQADgYEAh+zPISf/3J0K4qz3\n" +
                    "QhllvD/0v+9SlmA16ccRUD6wkpniCp61J9cz4c+TONZdMDmo0B1UagKu54LAbO+6\n" +
                    "H9FSF7803GoqS3wnzdJsJy+6e63HmN4oK6ruVWqeiCv1MF+4wYOG9khRJq/E3yms\n" +
                    "gbPmdELBKKjtfcqHlRzG0IHWD/c=\n" +
                    "-----END CERTIFICATE-----\n";
    /**
     * CA certificate used only when the sslenv string resource equals exactly "prod".
     */
    private final String prodCertificate =
            "[[INLINE]]-----BEGIN CERTIFICATE-----\n" +
                    "MIICRTCCAa4CCQD/tXPYub9XdTANBgkqhkiG9w0BAQsFADBnMQswCQYDVQQGEwJa\n" +
                    "QTEVMBMGA1UECBMMV2VzdGVybiBDYXBlMRIwEAYDVQQHEwlDbGFyZW1vbnQxETAP\n" +
                    "BgNVBAoTCFN1bVJhbmRvMRowGAYDVQQLExFJbnRlcm5ldCBTZXJ2aWNlczAeFw0x\n" +
                    "NjExMDUxODE3NDRaFw0yNjExMDMxODE3NDRaMGcxCzAJBgNVBAYTAlpBMRUwEwYD\n" +
                    "VQQIEwxXZXN0ZXJuIENhcGUxEjAQBgNVBAcTCUNsYXJlbW9udDERMA8GA1UEChMI\n" +
                    "U3VtUmFuZG8xGjAYBgNVBAsTEUludGVybmV0IFNlcnZpY2VzMIGfMA0GCSqGSIb3\n" +
                    "DQEBAQUAA4GNADCBiQKBgQC+QCSG7r74mSLo2BD38QM/kRhAo4Isybqgy/Q5C1hp\n" +
                    "7iiupz3UyGqjxt6HNXxi/Q9jKSyR1+JgCOpPGbNGV1/wZ94CkTneYfjM0/rSIIAJ\n" +
                    "7Nagv3pT/mEId8Zb8NPeBvRLAK4LK4Ow8+E/T3FS1huHzbp14mA+9ucv2BXugFrw\n" +
                    "iwIDAQABMA0GCSqGSIb3DQEBCwUAA4GBAC1p4XtrmZ5yMuhqfZaRcCK+CCzH0UXw\n" +
                    "K12EPqZBoKkybZ4XZLXIEm+zugKj878xO6xwV4/h+bZJ3XV3xoD5M4GOYmwQQFXW\n" +
                    "nWUlA+t9Vu70PIIDXs8XDo08RdyTIHhDDp/JpIA6yK8HttJZn61THr7UBMahBylO\n" +
                    "MUDpNjFi+aUc\n" +
                    "-----END CERTIFICATE-----\n";

    /**
     * Inflates the layout, caches every view the update methods need, and routes the three buttons
     * to onClick. The host activity is cast to MainActivity so its options menu can be rebuilt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "============= onCreateView===========");
        View view = inflater.inflate(R.layout.activity_vpnconnect, container, false);

        connectButton = view.findViewById(R.id.btnConnect);
        connectButton.setOnClickListener(this);
        Button refreshButton = view.findViewById(R.id.btnRefresh);
        refreshButton.setOnClickListener(this);
        Button messengerButton = view.findViewById(R.id.btnGoToMessenger);
        messengerButton.setOnClickListener(this);

        wyllLayout = view.findViewById(R.id.wyll_layout);
        wyllConnectedLayout = view.findViewById(R.id.wyll_connected_layout);
        yourIpConnected = view.findViewById(R.id.your_ip_conn);
        yourLocationConnected = view.findViewById(R.id.your_location_connected);
        yourLocation = view.findViewById(R.id.your_location);
        yourIp = view.findViewById(R.id.your_ip);
        connectedPlug = view.findViewById(R.id.connected_plug);
        connectedBanner = view.findViewById(R.id.connected_banner);
        remainingText = view.findViewById(R.id.txtRemainingText);
        usageProgressBar = view.findViewById(R.id.remainingBar);
        usageText = view.findViewById(R.id.txtMBLeft);
        nodeSelection = view.findViewById(R.id.nodeSelection);
        protectedBanner = view.findViewById(R.id.protected_banner);
        protectedButton = view.findViewById(R.id.protected_button);


        final MainActivity activity = (MainActivity) this.getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "========onAttach======");
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "============= onDetach ===========");
        super.onDetach();
        // The DEN retry and the timeout need an attached activity, so they go with the screen.
        cancelPendingCallbacks();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "============= onStop===========");
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d(TAG, "============= onSaveInstanceState===========");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "===========onDestroyView============");

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    @Override
    public void onPause() {
        Log.d(TAG, "===========onPause============");
        super.onPause();

        // Unregister receivers here!!
        LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(getActivity());
        bcm.unregisterReceiver(connectionReceiver);
        bcm.unregisterReceiver(accountStatusReceiver);
        bcm.unregisterReceiver(stateReceiver);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "============= onResume===========");
        super.onResume();

        refreshState();

        if (MyApp.isDisconnecting()) {
            showProgressDialog();
        } else {
            dismissProgressIfConnected();
        }


        // Keep up-to-date with connectivity
        LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(getActivity());
        bcm.registerReceiver(connectionReceiver,
                new IntentFilter(ConnectionChangeReceiver.locationAction));
        connectionReceiver.requestGeoLookup();

        // Update connection status
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateReceiver,
                new IntentFilter(MyApp.ACTION_UPDATE_STATE));

        StatsReporterService.requestTransfer(MyApp.getAppContext());

        // Keep up-to-date with current account status in background.
        bcm.registerReceiver(accountStatusReceiver, new IntentFilter("com.pritatra.openvpn.rest.ACCOUNT_STATUS"));
        if (NetUtils.isConnected(MyApp.getAppContext()) && MyApp.isLoggedIn()) {
            Log.d(TAG, "---------------ConnectFragment-onResume - Querying account status.");
            // The argument is true only when no VPN is up at the moment of the request.
            AccountRestService.requestAccountStatus(!MyApp.isConnected());
        }
        // A user who is over the limit sees the upgrade alert again each time the screen resumes.
        if (MyApp.getAccount().isOverLimit()) {
            showUsageAlert();
        }
        setAnalyticsScreen("connect_screen");
    }

    /**
     * Closes the dialog only when all three conditions hold. For example, connected with the
     * in-progress flag still set leaves the dialog open.
     */
    private void dismissProgressIfConnected() {
        if ((progressDialog != null) &&
                MyApp.isConnected() &&
                !MyApp.isDisconnecting()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Sends a screen-view hit. When the fragment is detached or the application has no tracker, it
     * does nothing.
     */
    public void setAnalyticsScreen(String screen) {
        Activity activity = getActivity();
        if (activity != null) {
            MyApp app = (MyApp) activity.getApplication();
            Tracker tracker = app.getTracker();
            if (tracker != null) {
                Log.i(TAG, "Setting screen name: " + screen);
                tracker.setScreenName(screen);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    /**
     * Sends an event hit with the given category and action, under the same detached and
     * no-tracker guards as setAnalyticsScreen.
     */
    public void sendAnalyticsEvent(String category, String action) {
        Activity activity = getActivity();
        if (activity != null) {
            MyApp app = (MyApp) activity.getApplication();
            Tracker tracker = app.getTracker();
            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
            }
        }
    }

    /**
     * Exactly one of the two IP/location layouts is visible. The hidden layout's text is cleared
     * so stale values do not reappear when the state flips.
     */
    private void updateConnectionInfo() {
        if (getView() == null) {
            return;
        }

        if (MyApp.isConnected()) {
            yourIp.setText(null);
            yourLocation.setText(null);
            wyllLayout.setVisibility(View.GONE);
            yourIpConnected.setText(MyApp.getCurrentIp());
            yourLocationConnected.setText(MyApp.getLocationLabel());
            wyllConnectedLayout.setVisibility(View.VISIBLE);
        } else {
            yourIpConnected.setText(null);
            yourLocationConnected.setText(null);
            wyllConnectedLayout.setVisibility(View.GONE);
            yourLocation.setText(MyApp.getLocationLabel());
            yourIp.setText(MyApp.getCurrentIp());
            wyllLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the plug icon, its tint and the banner text and color between the connected and
     * disconnected styles.
     */
    private void updateConnectionIcon() {
        if (getView() == null) {
            return;
        }

        if (MyApp.isConnected()) {
            connectedPlug.setImageResource(R.drawable.ic_plugged);
            connectedPlug.setColorFilter(getResources().getColor(R.color.darkgreen),
                    PorterDuff.Mode.MULTIPLY);
            connectedBanner.setText(R.string.connected);
            connectedBanner.setTextColor(getResources().getColor(R.color.lightgreen));
        } else {
            connectedPlug.setImageResource(R.drawable.ic_unplugged);
            connectedPlug.setColorFilter(getResources().getColor(R.color.headline),
                    PorterDuff.Mode.MULTIPLY);
            connectedBanner.setText(R.string.disconnected);
            connectedBanner.setTextColor(getResources().getColor(R.color.headline));
        }
    }

    /**
     * The central repaint. The action bar title shows the account name only when logged in. Each
     * update helper returns early when there is no view, so this method can be called before the
     * view exists or after it is gone.
     */
    private void refreshState() {
        Log.d(TAG, "--- showState");
        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null && MyApp.isLoggedIn()) {
                actionBar.setTitle(MyApp.getAccount().getAccountName());
            }
        }

        updateConnectionInfo();
        updateConnectionIcon();
        updateNodeSpinner();
        updateProtectedBanner();
        updateConnectButton();

        if (MyApp.isLoggedIn()) {
            updateUsageBar();
        }
    }

    /**
     * The branches are checked in priority order. An attempt in progress disables the button and
     * keeps its label, so being connected and in progress at once still disables it. Connected
     * shows Disconnect, no nodes disables it, and otherwise it shows Connect.
     */
    private void updateConnectButton() {
        if (getView() == null) {
            return;
        }

        if (MyApp.isDisconnecting()) {
            connectButton.setEnabled(false);
            Log.d(TAG, "SETTING CONNECT DISABLED b/c showButtons connectinpprogress");
        } else if (MyApp.isConnected()) {
            connectButton.setText(R.string.disconnect_button);
            connectButton.setEnabled(true);
            Log.d(TAG, "SETTING CONNECT ENABLED b/c showButtons currentlyconnected");
        } else if (!MyApp.getAccount().hasNodes()) {
            // no nodes available
            connectButton.setEnabled(false);
            Log.d(TAG, "SETTING CONNECT DISABLED b/c showButtons nonodes");
        } else {
            connectButton.setEnabled(true);
            connectButton.setText(R.string.connect_button);
            Log.d(TAG, "SETTING CONNECT ENABLED b/c showButtons default");
        }
    }

    /**
     * When idle with nodes, the spinner lists the account's node names. When idle without nodes,
     * it shows a single disabled "getting nodes" entry. During or after a connection it is locked
     * to the selected profile, which the connect click sets to the node's host name; if that is
     * null, the spinner is left as it is.
     */
    private void updateNodeSpinner() {
        if (getView() == null) {
            return;
        }

        if (!MyApp.isConnected() && !MyApp.isDisconnecting()) {
            if (MyApp.getAccount().hasNodes()) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(MyApp.getAppContext(),
                        R.layout.node_spinner, MyApp.getAccount().getNodeNames());
                nodeSelection.setAdapter(adapter);
                nodeSelection.setEnabled(true);
            } else {
                ArrayList<String> arrayList = new ArrayList<String>();
                arrayList.add(MyApp.getAppContext().getString(R.string.gettingnodes));
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(MyApp.getAppContext(),
                        R.layout.node_spinner, arrayList);
                nodeSelection.setEnabled(false);
                nodeSelection.setAdapter(adapter);
            }
        } else {
            if (MyApp.getSelectedProfile() != null) {
                ArrayList<String> arrayList = new ArrayList<String>();
                arrayList.add(MyApp.getSelectedProfile());
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(MyApp.getAppContext(),
                        R.layout.node_spinner, arrayList);
                nodeSelection.setEnabled(false);
                nodeSelection.setAdapter(adapter);
            }
        }
    }

    /**
     * Shows the protected or unprotected banner and lock image. The tint filter is cleared in the
     * unprotected case so the green tint does not carry over.
     */
    private void updateProtectedBanner() {
        if (getView() == null) {
            return;
        }

        if (MyApp.isConnected()) {
            protectedBanner.setText(R.string.youareprotected);
            protectedBanner.setTextColor(getResources().getColor(R.color.srprotectedgreen));
            protectedButton.setImageResource(R.drawable.lockedsmall);
            protectedButton.setColorFilter(getResources().getColor(R.color.lightgreen),
                    PorterDuff.Mode.MULTIPLY);
        } else {
            protectedBanner.setText(R.string.youarenotprotected);
            protectedBanner.setTextColor(getResources().getColor(R.color.srunprotectedred));
            protectedButton.setImageResource(R.drawable.unprotected_button);
            protectedButton.setColorFilter(null);
        }

    }

    /**
     * Draws the bar only when both the data limit and the remaining megabytes are known. The bar
     * is red at 10% or less and green above. For example, 10.4% rounds to 10 and shows red, while
     * 10.5% rounds to 11 and shows green.
     */
    private void updateUsageBar() {
        if (getView() == null) {
            return;
        }

        if (MyApp.getAccount().getDataLimit() != null &&
                MyApp.getAccount().getRemainingMb() != null) {
            remainingText.setVisibility(View.VISIBLE);
            if (usageProgressBar != null) {
                int progress = Math.round(MyApp.getAccount().getRemainingPercent());
                usageProgressBar.setProgress(progress);
                if (progress > 10) {
                    usageProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.greenprogressbar));
                } else {
                    usageProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.redprogressbar));
                }
            }
            if (usageText != null) {
                if (MyApp.getAccount().isOverLimit()) {
                    // network usage is above limit
                    usageText.setText(R.string.usage_error);
                } else {
                    // Produces text such as " 512 MB", with a leading space.
                    usageText.setText(" " +
                            MyApp.getAccount().getRemainingMb() + " MB");
                }
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "=============  onActivityCreated===========");

        refreshState();

        if (!NetUtils.isConnected(MyApp.getAppContext())) {
            MyApp.showToast(R.string.nonetworkavailable);
        }

    }


    /**
     * Profiles are created, saved and looked up through this manager, keyed by node name.
     */
    private VpnProfileManager getVpnProfileManager() {
        return
                VpnProfileManager.getInstance(getActivity());
    }

    /**
     * Broadcast receiver for account status updates.
     */

    private BroadcastReceiver accountStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("com.pritatra.openvpn.rest.RC", -1);
            // Only result code 0 triggers a redraw. A missing extra reads as -1 and, like any
            // other code, is ignored.
            if (resultCode == 0) {
                updateUsageBar();
                if (MyApp.getAccount().isOverLimit()) {
                    connectButton.setEnabled(false);
                    Log.d(TAG, "SETTING CONNECT DISABLED b/c data limit reached");
                }
                updateNodeSpinner();
                updateConnectButton();
            }
        }
    };

    /**
     * Does nothing when detached. The positive button opens the upgrade URL from resources in a
     * browser, and the negative button just closes the alert.
     */
    private void showUsageAlert() {
        Log.d(TAG, "ShowUsageAlert");
        if (getActivity() == null) {
            return;
        }

        Log.d(TAG, "ShowUsageAlert building dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.usage_error);
        builder.setMessage(R.string.overlimit);
        builder.setPositiveButton(R.string.take_me_there,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                getActivity().getApplicationContext().getString(R.string.upgrade_url)));
                        startActivity(browserIntent);
                    }
                });
        builder.setNegativeButton(R.string.not_now,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    /**
     * Builds the dialog once and afterwards only swaps its message. It cannot be dismissed with
     * Back. Its Cancel button opens the disconnect screen, repaints, drops the pending retry and
     * timeout, and clears the field so the next attempt builds a new dialog.
     */
    private void showProgressDialog() {
        if (getView() == null) {
            return;
        }

        if (progressDialog == null) {
            Log.d(TAG, "==============Creating new progress dialog");
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(progressMessage);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openDisconnectScreen();
                            refreshState();
                            dialog.dismiss();
                            cancelPendingCallbacks();
                            progressDialog = null;
                        }
                    });
            progressDialog.show();
        } else {
            Log.d(TAG, "==============changing message in progress dialog");
            progressDialog.setMessage(progressMessage);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConnect:
                connectButton.setEnabled(false);
                // The byte count is reset before either branch, so it also starts from zero after
                // a disconnect.
                MyApp.resetByteCount();
                Log.d(TAG, "SETTING CONNECT DISABLED b/c clicked on connect");
                if (MyApp.isConnected()) {
                    // Disconnect
                    openDisconnectScreen();
                    refreshState();
                } else {
                    if (!NetUtils.isNetworkAvailable()) {
                        MyApp.showToast(R.string.nonetworkavailable);
                        connectButton.setEnabled(true);
                        return;
                    }
                    if (!MyApp.hasPhoneStatePermission()) {
                        MyApp.showToast(R.string.phone_state_permissions_not_granted);
                        connectButton.setEnabled(true);
                        return;
                    }
                    // Connect

                    // if usage is over the limit then do not connect
                    if (MyApp.getAccount().isOverLimit()) {
                        showUsageAlert();
                        connectButton.setEnabled(true);
                        return;
                    }
                    // Reads the spinner's current text. If nothing is selected, String.valueOf
                    // produces the string "null", which is then used as the node lookup key.
                    final String qualifiedName = String.valueOf(nodeSelection.getSelectedItem());

                    ServerNode result = MyApp.getAccount().getNode(qualifiedName);
                    // The host name is stored, not the node name, and updateNodeSpinner shows it
                    // while a connection is up or in progress.
                    MyApp.setSelectedProfile(result.hostName);

                    // set the selected profile within the class for later use
                    selectedNodeName = qualifiedName;

                    // Stats are keyed by node name. The stats profile is cleared and is only set
                    // again by a successful DEN lookup in ConnectTask.
                    MyApp.setStatsServer(result.nodeName);
                    MyApp.setStatsProfile(null);

                    progressMessage = getString(R.string.start_vpn_title, MyApp.getSelectedProfile());

                    // Marks the attempt as in progress. While the flag is set, the connect button
                    // stays disabled, the spinner stays locked and the progress dialog stays open.
                    MyApp.setDisconnecting(true);
                    showProgressDialog();

                    // The first attempt uses "false", the direct mode, which configures the node
                    // from its own address and port.
                    new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, qualifiedName, "false");

                    // Timeline of an attempt: the click at 0 s, the DEN retry at 20 s and the
                    // timeout at 40 s. A state broadcast reporting a server reply at any point
                    // before then cancels the remaining steps.
                    loadingHandler = new Handler();
                    loadingHandler.postDelayed(startRunnable, 20000);

                    sendAnalyticsEvent(MyApp.connectCategory, MyApp.connectAction);

                }
                break;
            // Clears the shown IP and location and asks for a new lookup. With no network it shows
            // a toast and returns before repainting or querying the account.
            case R.id.btnRefresh:
                // Clear the shown IP and location
                MyApp.setIpAndLocation(null, null);
                // Request a new location lookup
                if (NetUtils.isNetworkAvailable()) {
                    connectionReceiver.requestGeoLookup();
                } else {
                    MyApp.showToast(R.string.nonetworkavailable);
                    return;
                }
                refreshState();

                Log.d(TAG, "------------------Requesting account status due to refresh request.");
                AccountRestService.requestAccountStatus(!MyApp.isConnected());
                break;
            // Opens the companion messaging app if it is installed, otherwise its store listing.
            // The username goes along as an extra or as a referrer only for logged-in accounts
            // that are not on the free tier. FLAG_ACTIVITY_NEW_TASK is required because the start
            // goes through the application context.
            case R.id.btnGoToMessenger:
                Context appContext = getActivity().getApplicationContext();
                Intent smLaunchIntent = appContext.getPackageManager().getLaunchIntentForPackage(
                        "com.pritatra.securemessage"
                );
                if (smLaunchIntent == null) {
                    smLaunchIntent = new Intent(Intent.ACTION_VIEW);
                    if (MyApp.isLoggedIn() && (!MyApp.isFreeTier())) {
                        smLaunchIntent.setData(Uri.parse("market://details?id=com.pritatra.securemessage&referrer=UNAME|" + MyApp.getAccount().getUsername()));
                    } else {
                        smLaunchIntent.setData(Uri.parse("market://details?id=com.pritatra.securemessage"));
                    }
                } else {
                    if (MyApp.isLoggedIn() && (!MyApp.isFreeTier())) {
                        smLaunchIntent.putExtra("com.pritatra.securemessage.loginname",
                                MyApp.getAccount().getUsername());
                    }
                }
                smLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(smLaunchIntent);
                break;
        }
    }

    /**
     * The disconnect itself is left to the DisconnectVPN activity; this method only starts it.
     */
    private void openDisconnectScreen() {
        Intent disconnectVPN = new Intent(getActivity(), DisconnectVPN.class);
        startActivity(disconnectVPN);
    }

    /**
     * Called only for a newly created profile. It registers the profile with the manager, then
     * saves the profile list and the profile itself.
     */
    private void launchVpnProfile(VpnProfile profile) {
        getVpnProfileManager().addProfile(profile);
        getVpnProfileManager().saveProfileList(getActivity());
        getVpnProfileManager().saveProfile(getActivity(), profile);

    }

    // Inflate profile (certs, etc)

    private void applyProfileSettings(VpnProfile profile, ServerNode serverNode,
                                      String connectAddress, NodeList.Node denServer) {
        // The node's DNS name, port and IP overwrite the profile only when present. A DEN address
        // then replaces both the address and the port, but only when the address, the DEN entry
        // and that entry's port are all non-null. For example, a node at port 443 reached through
        // a DEN entry with port 8443 ends up with the DEN IP and port 8443.
        profile.hostName = serverNode.hostName;
        if (serverNode.dnsName != null) {
            profile.dnsName =
                    serverNode.dnsName;
        }
        if (serverNode.port != null) {
            profile.serverPort =
                    serverNode.port;
        }
        if (serverNode.ipAddress != null) {
            profile.serverAddress =
                    serverNode.ipAddress;
        }
        if (connectAddress != null && denServer != null && denServer.port != null) {
            profile.serverAddress =
                    connectAddress;
            profile.serverPort = denServer.port;
        }
        profile.username = MyApp.getAccount().getUsername();
        profile.password = MyApp.getAccount().getPassword();
        // The certificate choice depends only on the sslenv resource string, so the build's
        // resources decide which CA the profile trusts.
        if (MyApp.getAppContext().getResources().getString(R.string.sslenv).equals("prod")) {
            profile.caCertificate =
                    prodCertificate;
        }else{
            profile.caCertificate =
                    devCertificate;
        }
        // Only the exact string "tcp" selects TCP. Any other protocol value, including "udp",
        // selects UDP.
        if (serverNode.proto.equals("tcp")) {
            profile.useUdp = false;
        } else {
            profile.useUdp = true;
        }
        profile.cipher = serverNode.cipher;
        profile.authenticationType = 3;
        if (serverNode.scramble != null) {
            profile.scramble = serverNode.scramble;
        }

    }

    /**
     * Does nothing for an unknown node name. Otherwise it reuses the profile stored under that
     * name or creates and saves a new one, then overwrites its settings from the node and the
     * optional DEN address.
     */
    private void connectToNode(String nodeName, String connectAddress, NodeList.Node denServer) {
        ServerNode serverNode = MyApp.getAccount().getNode(nodeName);
        if (serverNode != null) {
            VpnProfile profile = getVpnProfileManager().getProfileByName(nodeName);
            if (profile == null) {
                profile = new VpnProfile(nodeName);
                launchVpnProfile(profile);
            }
            applyProfileSettings(profile, serverNode, connectAddress, denServer);
        }
    }

    /**
     * Runs profile setup off the UI thread. params[0] is the node name and params[1] is "true" or
     * "false" for DEN mode. doInBackground returns true on every path, so onPostExecute starts
     * LaunchVPN each time.
     */
    private class ConnectTask extends AsyncTask<String, Void, Boolean> {
        private String nodeName = null;

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        protected Boolean doInBackground(String... params) {
            // The node name is kept in a field because onPostExecute needs it for the LaunchVPN
            // extra.
            nodeName = params[0];
            // Boolean.parseBoolean gives true only for "true", ignoring case. Anything else,
            // including null, means direct mode.
            Boolean denMode = Boolean.parseBoolean(params[1]);

            ServerNode serverNode = MyApp.getAccount().getNode(nodeName);

            if (!denMode) {
                MyApp.setStatsProfile(null);
                connectToNode(nodeName, null, null);
            } else {
                // In DEN mode the node is configured only when both the DEN's IP and the node's
                // port on the DEN are known; otherwise no profile is changed and LaunchVPN still
                // starts with the node name.
                DenNode connectedDen = MyApp.getDenManager().selectDen(true);
                // No DEN found means no profile change on this path.
                if (connectedDen != null) {
                    MyApp.getDenManager().clearRefreshDeadline();
                    // denPort only serves as a check that the DEN has a record for this node. The
                    // port actually applied is the one on thisDenNode, read in
                    // applyProfileSettings.
                    String denPort = connectedDen.lookupRecord(serverNode.nodeName);
                    String denIp = connectedDen.getIp();
                    NodeList.Node thisDenNode = connectedDen.lookupEntry(serverNode.nodeName);
                    if (denIp != null && denPort != null) {
                        connectToNode(nodeName, denIp, thisDenNode);
                        // The stats profile is the DEN's IP; the direct path clears it
                        // instead.
                        MyApp.setStatsProfile(denIp);
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            if (connected) {
                Intent startLW = new Intent(MyApp.getAppContext(), LaunchVPN.class);
                startLW.putExtra("com.pritatra.openvpn.shortcutProfileName", nodeName);
                startLW.putExtra("com.pritatra.openvpn.showNoLogWindow", true);
                startLW.setAction("android.intent.action.MAIN");
                startActivity(startLW);
            } else {
                MyApp.showToast(R.string.no_connection_available);
            }

        }
    }

    /**
     * Removes both pending runnables and drops their handlers. Calling it when both handlers are
     * already null does nothing. It is called on a server reply, on the dialog's Cancel button and
     * on detach.
     */
    private void cancelPendingCallbacks() {
        if (loadingHandler != null) {
            loadingHandler.removeCallbacks(startRunnable);
            loadingHandler = null;
        }
        if (fallbackHandler != null) {
            fallbackHandler.removeCallbacks(timeoutRunnable);
            fallbackHandler = null;
        }

    }

    /**
     * Second stage of an attempt. It updates the dialog to the DEN message and records a host
     * attempt for the stats server. It then reruns ConnectTask in DEN mode for the same node and
     * schedules timeoutRunnable 20 seconds later.
     */
    private Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            progressMessage = MyApp.getAppContext().getResources().getText(R.string.progress_loading_den_config);
            showProgressDialog();
            ConnectStats.recordHostAttempt(
                    MyApp.getStatsServer(),
                    0);

            new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedNodeName, "true");

            fallbackHandler = new Handler();
            fallbackHandler.postDelayed(timeoutRunnable, 20000);
        }
    };

    // Fallback Runnable
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            ConnectStats.recordAttempt(
                    MyApp.getStatsServer(),
                    MyApp.getStatsProfile(),
                    0);

            if (getView() != null) {
                MyApp.showToast(R.string.no_connection_available);
            }

        }
    };
}
