/*
 * Exercises the connect screen after a fresh install, login and accepting the terms; login() does
 * all three and leaves the screen in main. A local broadcast receiver registered before login
 * appends every state string id sent with MyApp.ACTION_UPDATE_STATE to states, so tests can check
 * the order of VPN states. Helpers pick a node in the spinner by its label, click views by id and
 * count activities in Host.activities. Waiting uses Host.settle, Host.settleUntil, and advancing
 * the main looper's clock for timed retries.
 */
package com.pritatra.openvpn.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritatra.openvpn.Host;
import com.pritatra.openvpn.LaunchVPN;
import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.activities.AbortVPN;
import com.pritatra.openvpn.activities.DisconnectVPN;
import com.pritatra.openvpn.activities.LoginActivity;
import com.pritatra.openvpn.activities.LoginTest;
import com.pritatra.openvpn.activities.MainActivity;
import com.pritatra.openvpn.activities.UsageAlertActivity;
import com.pritatra.openvpn.core.LogItem;
import com.pritatra.openvpn.core.VpnLogs;
import com.pritatra.openvpn.core.VpnProfileManager;
import com.pritatra.stubs.WebServicesStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Set by login, so every helper that reads views needs login to have run first.
     */
    private MainActivity main;
    /**
     * State resource ids in arrival order, filled by the receiver that login registers.
     */
    private final List<Integer> states = new ArrayList<Integer>();

    @Test
    public void connectScreenShowsIpLocationNodesAndUsage() {
        // Plants a last known network location before login. With it the spinner gains a leading
        // Closest location entry, which the test expects to map to London, UK.
        Location nearLondon = new Location(LocationManager.NETWORK_PROVIDER);
        nearLondon.setLatitude(51.75);
        nearLondon.setLongitude(-1.26);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, nearLondon);
        login("alice", "alice123");
        assertEquals("127.0.0.1", text(R.id.your_ip));
        // The shown IP and place do not match the planted location, so they come from the web
        // service answer.
        assertEquals("Springfield,Illinois United States", text(R.id.your_location));
        assertEquals(Arrays.asList("Closest location", "New York, US", "London, UK", "Frankfurt, DE", "Singapore, SG"),
                nodes());
        assertEquals("London, UK", MyApp.getAccount().getNode("Closest location").hostName);
        assertEquals(70, ((ProgressBar) main.findViewById(R.id.remainingBar)).getProgress());
        // trim drops padding around the figure before comparing.
        assertEquals("3500.0 MB", text(R.id.txtMBLeft).trim());
        assertEquals("alice", main.getActionBar().getTitle());
        assertTrue(main.findViewById(R.id.btnConnect).isEnabled());
    }

    @Test
    public void connectReachesConnectedBannerWithTheNodesConfig() throws Exception {
        login("alice", "alice123");
        // Only log lines added after this index are checked, so earlier lines in the shared
        // VpnLogs do not count.
        int logStart = VpnLogs.getLogItems().length;
        connect("London, UK");
        assertEquals("Connected", text(R.id.connected_banner));
        assertEquals("You are protected", text(R.id.protected_banner));
        assertEquals("Disconnect", text(R.id.btnConnect));
        // Connecting must be the first state received, and add_routes must arrive at some point
        // after it.
        assertEquals(R.string.state_connecting, (int) states.get(0));
        assertTrue(states.contains(R.string.state_add_routes));
        String log = logSince(logStart);
        assertTrue(log, log.contains("config: remote 127.0.0.1 443\n") && log.contains("config: proto tcp-client\n")
                && log.contains("config: cipher AES-128-CBC\n"));
        // The written openvpn.conf must hold the certificate inline, with no INLINE marker left.
        String conf = new String(Files.readAllBytes(new File(main.getFilesDir(), "openvpn.conf").toPath()), "UTF-8");
        assertTrue(conf.contains("<ca>\n-----BEGIN CERTIFICATE-----\n") && !conf.contains("[[INLINE]]"));
        // Launching AbortVPN stops the tunnel. Waiting for the exiting state makes sure the
        // connected flag has been cleared before the assertion.
        Host.launch(AbortVPN.class);
        Host.settleUntil(() -> states.contains(R.string.state_exiting));
        assertFalse(MyApp.isConnected());
    }

    @Test
    public void silentConnectRetriesThroughDenThenTimesOut() {
        login("alice", "alice123");
        // With nativeLibraryDir pointing at a freshly made empty directory, the first attempt ends
        // in state_noprocess.
        main.getApplicationInfo().nativeLibraryDir = main.getDir("empty", 0).getPath();
        select("Singapore, SG");
        click(R.id.btnConnect);
        Host.settle();
        assertEquals(1, count(LaunchVPN.class));
        assertEquals(R.string.state_noprocess, (int) states.get(states.size() - 1));
        // Twenty seconds of looper time trigger one retry: LaunchVPN starts again and a progress
        // dialog shows the den-config message, with no toast yet. Another twenty seconds end in
        // the no-connection toast with the dialog dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Host.settle();
        assertEquals(2, count(LaunchVPN.class));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.progress_loading_den_config), shadowOf(progress).getMessage().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Host.settle();
        assertEquals(main.getString(R.string.no_connection_available), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
    }

    @Test
    public void leavingTheScreenDropsThePendingRetry() {
        login("alice", "alice123");
        main.getApplicationInfo().nativeLibraryDir = main.getDir("empty", 0).getPath();
        click(R.id.btnConnect);
        Host.settle();
        // Finishing the activity before the retry delay must drop the retry. Forty seconds, enough
        // for both rounds seen above, still leave LaunchVPN started only once.
        main.finish();
        Host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        Host.settle();
        assertEquals(1, count(LaunchVPN.class));
    }

    @Test
    public void disconnectEndsTheConnection() {
        login("alice", "alice123");
        connect("New York, US");
        click(R.id.btnConnect);
        // Clicking while connected disconnects through DisconnectVPN, which finishes itself. It
        // also removes the node's profile and resets all three labels.
        Host.settleUntil(() -> states.contains(R.string.state_exiting));
        assertFalse(MyApp.isConnected());
        assertTrue(Host.activities.get(Host.activities.size() - 1) instanceof DisconnectVPN);
        assertTrue(Host.activities.get(Host.activities.size() - 1).isFinishing());
        assertNull(VpnProfileManager.getInstance(main).getProfileByName("New York, US"));
        assertEquals("Disconnected", text(R.id.connected_banner));
        assertEquals("You are not protected", text(R.id.protected_banner));
        assertEquals("Connect", text(R.id.btnConnect));
    }

    @Test
    public void statusWithoutADataLimitStillListsTheLocations() {
        login("gina", "gina1234");
        // gina's account has no data limit, yet the four locations still load.
        assertNull(MyApp.getAccount().getDataLimit());
        assertEquals(4, nodes().size());
    }

    @Test
    public void refreshAsksAgainWithoutDoublingTheList() {
        login("alice", "alice123");
        // Counts are taken before refreshing, so the checks below expect exactly one more request
        // to each endpoint.
        int status = WebServicesStub.received("/api/account/status").size();
        int geo = WebServicesStub.received("/api/geo").size();
        click(R.id.btnRefresh);
        Host.settle();
        assertEquals(status + 1, WebServicesStub.received("/api/account/status").size());
        assertEquals(geo + 1, WebServicesStub.received("/api/geo").size());
        // Four entries, not eight, show that refresh replaced the list. With no planted location
        // the Closest location entry is absent.
        assertEquals(4, nodes().size());
        assertEquals("127.0.0.1", text(R.id.your_ip));
    }

    @Test
    public void messengerButtonOpensTheStoreWithTheUsername() {
        login("alice", "alice123");
        click(R.id.btnGoToMessenger);
        Host.settle();
        Intent intent = Host.outside.get(Host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store link carries the username after UNAME| in the referrer.
        assertEquals("market://details?id=com.pritatra.securemessage&referrer=UNAME|alice", intent.getDataString());
    }

    @Test
    public void overLimitOpensOneUsageAlertThatItsButtonClears() {
        login("frank", "frank123");
        // frank is already over his limit at login, which opens one UsageAlertActivity and posts
        // notification id 2 titled usage_error.
        assertEquals(1, count(UsageAlertActivity.class));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals(main.getString(R.string.usage_error), notification.extras.getString(Notification.EXTRA_TITLE));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.overlimit), shadowOf(dialog).getMessage().toString());
        // Crossing the limit again while the alert is still open must not open a second alert.
        overLimitAgain();
        assertEquals(1, count(UsageAlertActivity.class));
        // Once the negative button closes the alert, the MB-left line shows usage_error. Connect
        // then opens a usage_error dialog instead of starting LaunchVPN.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertTrue(Host.activities.get(Host.activities.size() - 1).isFinishing());
        assertEquals(main.getString(R.string.usage_error), text(R.id.txtMBLeft));
        click(R.id.btnConnect);
        Host.settle();
        assertEquals(0, count(LaunchVPN.class));
        assertEquals(main.getString(R.string.usage_error), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // With the first alert gone, a new crossing opens another, making two in Host.activities.
        overLimitAgain();
        assertEquals(2, count(UsageAlertActivity.class));
    }

    /**
     * Sets the flag false and then true so that setLimitReached(true) follows a false value, as a
     * fresh crossing would.
     */
    private void overLimitAgain() {
        MyApp.getAccount().setLimitReached(false);
        MyApp.getAccount().setLimitReached(true);
        Host.settle();
    }

    /** From a fresh install: the login screen, the terms, then the connect screen. */
    private void login(String user, String password) {
        LoginActivity login = LoginTest.loginScreen();
        // Registered on the login screen before logging in, so states from the whole session are
        // captured.
        LocalBroadcastManager.getInstance(login).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(MyApp.EXTRA_STATE_RES_ID, 0));
            }
        }, new IntentFilter(MyApp.ACTION_UPDATE_STATE));
        main = (MainActivity) LoginTest.logIn(login, user, password);
        // The terms dialog appears after every fresh login. Accepting it is what leads on to the
        // connect screen.
        DialogFragment tos = (DialogFragment) main.getFragmentManager().findFragmentByTag("tosdialog");
        ((AlertDialog) tos.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private void connect(String node) {
        select(node);
        click(R.id.btnConnect);
        Host.settleUntil(MyApp::isConnected);
    }

    /**
     * Selects the node by the label's position in the spinner adapter, as listed by nodes().
     */
    private void select(String node) {
        ((Spinner) main.findViewById(R.id.nodeSelection)).setSelection(nodes().indexOf(node));
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private String text(int id) {
        return String.valueOf(((TextView) main.findViewById(id)).getText());
    }

    private List<String> nodes() {
        Spinner spinner = (Spinner) main.findViewById(R.id.nodeSelection);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            names.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return names;
    }

    /**
     * Counts matching activities whether finished or not, because Host.activities keeps finished
     * ones too.
     */
    private static int count(Class<? extends Activity> type) {
        int n = 0;
        for (Activity a : Host.activities) {
            n += type.isInstance(a) ? 1 : 0;
        }
        return n;
    }

    private static String logSince(int start) {
        StringBuilder b = new StringBuilder();
        LogItem[] items = VpnLogs.getLogItems();
        for (int i = start; i < items.length; i++) {
            // Each log item becomes one line ending in a newline, which is what the config checks
            // in the connect test match against.
            b.append(items[i].getText(null)).append('\n');
        }
        return b.toString();
    }

}
