/*
 * Logs in through the login screen before every test, then drives MainActivity's menu to open each
 * screen and checks its views against what the web services answered for the seeded account. The
 * @Before step leaves `main` pointing at the activity on top, and every helper reads views from
 * that one activity, so each test sees only the screen it opened last. Clicks that leave the app
 * are checked through Host.outside, and uploads through WebServicesStub.received.
 */
package com.pritatra.openvpn.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pritatra.openvpn.Host;
import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.activities.LoginTest;
import com.pritatra.openvpn.activities.MainActivity;
import com.pritatra.stubs.WebServicesStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private MainActivity main;

    @Before
    public void loginAlice() {
        // Login leaves a dialog open; its positive button must be clicked and the queue settled
        // before the top activity is MainActivity, or the cast below throws ClassCastException.
        LoginTest.logIn(LoginTest.loginScreen(), "alice", "alice123");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        main = (MainActivity) Host.top();
    }

    private void open(int item) {
        // A RoboMenuItem stands for a tap on that menu entry; settling afterwards runs the queued
        // work, so the new screen's views exist before text() or checked() read them.
        main.onOptionsItemSelected(new RoboMenuItem(item));
        Host.settle();
    }

    private String text(int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // view is not in the current layout.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) main.findViewById(id)).isChecked();
    }

    @Test
    public void accountScreen() {
        open(R.id.main_action_account);
        assertEquals("alice@example.com", text(R.id.email_text));
        assertEquals("Basic", text(R.id.account_tier_text));
        // The remaining figure is formatted by the web services as remaining bytes divided by
        // 1,000,000, followed by " MB".
        assertEquals("3500 MB", text(R.id.remaining_this_cycle_text));
        assertEquals("2031-01-01", text(R.id.account_renews_text));
    }

    @Test
    public void statusChecksAndSendLog() {
        open(R.id.main_action_status);
        assertEquals("127.0.0.1", text(R.id.current_ip_text));
        assertTrue(checked(R.id.network_available_cb) && checked(R.id.services_available_cb));
        main.findViewById(R.id.sendLog).performClick();
        Host.settle();
        List<Map<String, Object>> logs = WebServicesStub.received("/api/stats/log");
        // The last body is taken, so the check is about this click's upload even if earlier ones
        // were recorded for the same path.
        String log = (String) logs.get(logs.size() - 1).get("log");
        assertTrue(log.contains("Current IP: 127.0.0.1") && log.contains("User: alice")
                && log.contains("DEN: -"));
        assertEquals(main.getString(R.string.log_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void help() {
        open(R.id.main_action_help);
        // Each pair is {view id, string resource}; the view must show exactly that resource's
        // text.
        for (int[] pair : new int[][] {{R.id.help1tv, R.string.ticket_link}, {R.id.faq1tv, R.string.faq_link},
                {R.id.faq1q, R.string.faq1q}, {R.id.faq1a, R.string.faq1a}, {R.id.faq2q, R.string.faq2q},
                {R.id.faq2a, R.string.faq2a}}) {
            assertEquals(main.getString(pair[1]), text(pair[0]));
        }
    }

    @Test
    public void aboutVersionAndLinks() {
        open(R.id.main_action_about);
        assertTrue(text(R.id.txt_version).contains(MyApp.getVersionName()));
        assertOpens(R.id.btn_tos, R.string.tos_link);
        assertOpens(R.id.btn_privacy_policy, R.string.privacy_policy_link);
    }

    private void assertOpens(int button, int link) {
        // Cleared first, so intents from earlier clicks can't satisfy the size check of 1.
        Host.outside.clear();
        main.findViewById(button).performClick();
        Host.settle();
        assertEquals(1, Host.outside.size());
        assertEquals(Intent.ACTION_VIEW, Host.outside.get(0).getAction());
        assertEquals(main.getString(link), Host.outside.get(0).getDataString());
    }

    @Test
    public void deviceReport() {
        // Nothing is clicked here: the test relies on the login in @Before having sent exactly one
        // device report, with a device map that holds device_model.
        List<Map<String, Object>> reports = WebServicesStub.received("/api/stats/device");
        assertEquals(1, reports.size());
        assertEquals("alice", reports.get(0).get("username"));
        assertNotNull(((Map<?, ?>) reports.get(0).get("device")).get("device_model"));
    }
}
