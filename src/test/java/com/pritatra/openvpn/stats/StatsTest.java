/*
 * Checks that connection attempts recorded through ConnectStats reach /api/stats/attempts when
 * StatsReporterService uploads them, how StatsDatabase stores, counts and deletes rows, and that a
 * transfer request is ignored until enough new attempts have been recorded since the last upload.
 */
package com.pritatra.openvpn.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.pritatra.openvpn.Host;
import com.pritatra.stubs.WebServicesStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    private static void record(String host, int count, int success) {
        for (int i = 0; i < count; i++) {
            ConnectStats.recordAttempt(host, "den.localhost", success);
        }
    }

    private static String upload(Application app, String host) {
        // Four successes, then one failure, so a full upload reads "true true true true false ",
        // in recording order.
        record(host, 4, 1);
        record(host, 1, 0);
        StatsReporterService.requestTransfer(app);
        Host.settle();
        StringBuilder sent = new StringBuilder();
        for (Map<String, Object> body : WebServicesStub.received("/api/stats/attempts")) {
            for (Object attempt : (List<?>) body.get("attempts")) {
                Map<?, ?> a = (Map<?, ?>) attempt;
                // Only attempts with this host and the fixed DEN IP count, so bodies left by other
                // uploads don't change the result.
                if (host.equals(a.get("host")) && "den.localhost".equals(a.get("denip"))) {
                    sent.append(a.get("connected")).append(' ');
                }
            }
        }
        return sent.toString();
    }

    // Connection statistics upload.
    @Test
    public void uploadsRecordedAttempts() {
        assertEquals("true true true true false ", upload(Host.install(), "upload.localhost"));
        // After the upload no attempts are left, so sent rows are removed.
        assertEquals(0, ConnectStats.getAttemptCount());
    }

    @Test
    public void databaseAndThrottle() {
        Application app = Host.install();
        StatsDatabase db = StatsDatabase.getInstance(app);
        // Leftover rows are deleted first, so the counts below are exact.
        for (ConnectAttempt old : db.loadAttempts(0)) {
            db.deleteAttempt(old.getId());
        }
        db.saveAttempt(new ConnectAttempt("10.0.0.1", "a", "d", "US", 1));
        // A null DEN IP and a null last field are accepted; a success flag of 0 reads back as not
        // connected.
        db.saveAttempt(new ConnectAttempt("10.0.0.2", "b", null, null, 0));
        ArrayList<ConnectAttempt> rows = db.loadAttempts(0);
        assertEquals(2, db.countAttempts());
        // Limit 1 gives one row, while 0 gave both.
        assertEquals(1, db.loadAttempts(1).size());
        // Row order is not assumed; the row is found by host.
        ConnectAttempt a = rows.get(0).getHost().equals("a") ? rows.get(0) : rows.get(1);
        assertTrue(a.isConnected() && a.getFromIp().equals("10.0.0.1") && a.getDenIp().equals("d"));
        // The stored time is in seconds and must be within 5 of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - a.getTime()) < 5);
        assertFalse((rows.get(0) == a ? rows.get(1) : rows.get(0)).isConnected());
        // deleteAttempt returns the number of rows removed, so a repeated delete of the same id
        // gives 0.
        assertEquals(1, (int) db.deleteAttempt(a.getId()));
        assertEquals(0, (int) db.deleteAttempt(a.getId()));
        assertEquals(1, db.countAttempts());

        // The transfer throttle.
        upload(app, "nyc1.localhost");
        record("nyc1.localhost", 1, 1);
        StatsReporterService.requestTransfer(app);
        assertNull(shadowOf(app).peekNextStartedService());
        record("nyc1.localhost", 4, 1);
        StatsReporterService.requestTransfer(app);
        assertNotNull(shadowOf(app).peekNextStartedService());
    }
}
