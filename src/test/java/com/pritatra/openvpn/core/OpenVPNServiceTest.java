/*
 * Starts VPN attempts through LaunchVPN with profiles added to VpnProfileManager, then checks the
 * state broadcasts, VpnLogs and MyApp's connected and disconnecting flags. Each test must call
 * install() first: it sets `app` and registers the receiver that appends every ACTION_UPDATE_STATE
 * broadcast to `states` in the order it arrives. Tests index into `states` or search it with
 * stateSeen(), so clearing it marks where a new attempt begins.
 */
package com.pritatra.openvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;

import com.pritatra.openvpn.Host;
import com.pritatra.openvpn.LaunchVPN;
import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.VpnProfile;
import com.pritatra.openvpn.activities.AbortVPN;
import com.pritatra.openvpn.activities.LogWindow;
import com.pritatra.openvpn.stats.ConnectStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenVPNServiceTest {

    private Application app;
    /**
     * Broadcasts since install() or the last clear(); index i is the i-th delivery, so one extra
     * broadcast shifts every later index.
     */
    private final List<Intent> states = new ArrayList<Intent>();

    @Test
    public void logWindowListsTheVpnLog() {
        install();
        // The password holds a quote and a backslash, and the connection is still expected to
        // succeed, so both characters must pass intact through however the password is handed on.
        profile("Log node", "se\"cr\\et");
        // hideLog false is what leaves LogWindow on top; with true the cast below would fail.
        Host.launch(LaunchVPN.class, launchIntent("Log node", false));
        LogWindow window = (LogWindow) Host.top();
        Host.settleUntil(MyApp::isConnected);
        ListAdapter list = ((ListFragment) window.getFragmentManager().findFragmentById(R.id.container)).getListAdapter();
        String shown = "";
        for (int i = 0; i < list.getCount(); i++) {
            // Items are joined with "\n", so each expected line can be matched up to its line end.
            shown += list.getItem(i) + "\n";
        }
        // The list must show every VPN log item, not a subset.
        assertEquals(VpnLogs.getLogItems().length, list.getCount());
        assertTrue(shown, shown.contains(" config: remote 127.0.0.1 1195\n") && shown.contains(" config: proto udp\n")
                && shown.contains(" State: CONNECTED SUCCESS\n"));
        Host.launch(AbortVPN.class);
        // The attempt ends only once an exiting state has been broadcast; only then is
        // isConnected() expected to be false.
        Host.settleUntil(() -> stateSeen(R.string.state_exiting));
        assertFalse(MyApp.isConnected());
    }

    @Test
    public void missingDaemonEndsInFailure() {
        install();
        // Pointing the native library folder at an empty folder means libopenvpn.so can't be
        // found, and the log must name that full path.
        app.getApplicationInfo().nativeLibraryDir = app.getDir("empty", 0).getPath();
        profile("Failing node", "pw");
        // Set beforehand so the assertion below proves that a failed start clears the flag.
        MyApp.setDisconnecting(true);
        Host.launch(LaunchVPN.class, launchIntent("Failing node", true));
        // No settling happens before this check, so the noprocess broadcast is expected to have
        // arrived by the time launch returns.
        assertTrue(stateSeen(R.string.state_noprocess));
        assertFalse(MyApp.isDisconnecting());
        assertTrue(log().contains("\nCannot start the VPN daemon " + app.getDir("empty", 0) + "/libopenvpn.so: "));
    }

    // Rules: the failures the service reports: an unknown profile, refused credentials
    @Test
    public void unknownProfileAndRefusedLoginEndTheAttempt() {
        install();
        Host.launch(LaunchVPN.class, launchIntent("No such node", true));
        // Index 0 is the first broadcast since install(); an unknown profile must end the attempt
        // before any other state is sent.
        assertEquals(R.string.state_noprocess, states.get(0).getIntExtra(MyApp.EXTRA_STATE_RES_ID, 0));
        assertTrue(log().contains("\nNo VPN profile named No such node\n"));
        // Cleared so the refused attempt's broadcasts are counted from zero.
        states.clear();
        // An empty password is refused with AUTH_FAILED.
        profile("Refusing node", "");
        Host.launch(LaunchVPN.class, launchIntent("Refusing node", true));
        Host.settleUntil(() -> !states.isEmpty());
        // Settling once more after the first broadcast shows that nothing follows it: exactly one
        // state, exiting.
        Host.settle();
        assertEquals(1, states.size());
        assertEquals(R.string.state_exiting, states.get(0).getIntExtra(MyApp.EXTRA_STATE_RES_ID, 0));
        assertTrue(log().contains("AUTH_FAILED"));
    }

    // Rules: MyApp.updateState, the management states as the app shows them
    @Test
    public void managementStatesMapToTheAppState() {
        install();
        String[] names = {"CONNECTING", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES", "CONNECTED",
                "RECONNECTING", "EXITING", "NOPROCESS", "OTHER"};
        String[] texts = {"Connecting", "Waiting for server reply", "Authenticating", "Getting client configuration",
                "Assigning IP address", "Adding routes", app.getString(R.string.connected), "Reconnecting",
                "Disconnected", "Connection failed", "Connecting"};
        // Each string is a mask over the eleven names, '1' meaning true at that index; for example
        // CONNECTED is index 6, the only '1' in connected. In idle, a '0' means isDisconnecting()
        // must stay true, so only CONNECTED, EXITING and NOPROCESS (indices 6, 8 and 9) clear the
        // flag.
        String connected = "00000010000", replied = "00111110000", idle = "00000010110";
        int attempts = ConnectStats.getAttemptCount();
        for (int i = 0; i < names.length; i++) {
            // Set again before every state, so each state is checked on its own for whether it
            // clears the flag.
            MyApp.setDisconnecting(true);
            MyApp.updateState(names[i]);
            Host.settle();
            // Indexing by i assumes each updateState call sends exactly one broadcast.
            Intent state = states.get(i);
            assertEquals(names[i], texts[i], app.getString(state.getIntExtra(MyApp.EXTRA_STATE_RES_ID, 0)));
            assertEquals(names[i], connected.charAt(i) == '1', state.getBooleanExtra(MyApp.EXTRA_IS_CONNECTED, false));
            assertEquals(names[i], connected.charAt(i) == '1', MyApp.isConnected());
            assertEquals(names[i], replied.charAt(i) == '1', state.getBooleanExtra(MyApp.EXTRA_SERVER_REPLIED, false));
            assertEquals(names[i], idle.charAt(i) == '0', MyApp.isDisconnecting());
        }
        // Going through all eleven states records exactly one connection attempt.
        assertEquals(attempts + 1, ConnectStats.getAttemptCount());
    }

    private void install() {
        app = Host.install();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent);
            }
        }, new IntentFilter(MyApp.ACTION_UPDATE_STATE));
    }

    /**
     * Any broadcast since the last clear counts, and one without the extra reads as 0, so resId 0
     * would always match once a broadcast has arrived.
     */
    private boolean stateSeen(int resId) {
        for (Intent state : states) {
            if (state.getIntExtra(MyApp.EXTRA_STATE_RES_ID, 0) == resId) {
                return true;
            }
        }
        return false;
    }

    private String log() {
        // The text starts with "\n" and every item ends with one, so a search for "\n...\n"
        // matches whole lines, the first one included.
        String text = "\n";
        for (LogItem item : VpnLogs.getLogItems()) {
            text += item.getText(app) + "\n";
        }
        return text;
    }


    private void profile(String name, String password) {
        VpnProfile profile = new VpnProfile(name);
        profile.serverAddress = "127.0.0.1";
        profile.serverPort = "1195";
        profile.username = "alice";
        profile.password = password;
        VpnProfileManager.getInstance(app).addProfile(profile);
    }

    private Intent launchIntent(String name, boolean hideLog) {
        return new Intent(app, LaunchVPN.class).putExtra(LaunchVPN.EXTRA_KEY, name).putExtra(LaunchVPN.EXTRA_HIDELOG, hideLog);
    }
}
