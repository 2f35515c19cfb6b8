/*
 * Checks DenManager with no DEN pool set up, and how DenRoot divides its time window among its
 * nodes to pick the active one.
 */
package com.pritatra.openvpn.den;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pritatra.openvpn.Host;
import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DenTest {
    private static final long HOUR = 3600000L;

    // DEN selection (no pool: off) and MX lookup.
    @Test
    public void noPoolMeansDirectAndMxLookupNeverNull() {
        Host.install();
        DenManager dens = MyApp.getDenManager();
        // With no pool, no DEN is selected: null means connect directly, and the string form shows
        // "-" for the root.
        assertNull(dens.selectDen(false));
        assertNull(dens.getDenName(true));
        assertTrue(dens.toString().contains("Current Root: -"));
        // Unknown and malformed names give an empty list, never null.
        assertTrue(NetUtils.lookupMxRecords("den.invalid").isEmpty());
        assertTrue(NetUtils.lookupMxRecords("bad..name").isEmpty());
    }

    @Test
    public void rootTimeSlices() {
        long now = System.currentTimeMillis();
        // A 30-hour window with now at hour 15. With three nodes each slice is 10 hours, so hour
        // 15 falls in the second slice and picks dens[1].
        DenRoot root = new DenRoot("root", "enc", now - 15 * HOUR, now + 15 * HOUR);
        assertNull(root.pickActiveDen());
        DenNode[] dens = {new DenNode("a"), new DenNode("b"), new DenNode("c")};
        for (DenNode den : dens) {
            root.addDen(den);
        }
        // isActive() is checked only after applyTimeWindow().
        root.applyTimeWindow();
        assertTrue(root.isActive());
        assertSame(dens[1], root.pickActiveDen());
        assertEquals("a:b:c", root.serializeDens());

        // Now is hour 1 of 30, so the first slice applies; in the next window it is hour 29, so
        // the third applies.
        root.setTimePeriod(now - HOUR, now + 29 * HOUR);
        assertSame(dens[0], root.pickActiveDen());
        root.setTimePeriod(now - 29 * HOUR, now + HOUR);
        assertSame(dens[2], root.pickActiveDen());
        // A window that starts in the future is inactive, and no node is picked.
        root.setTimePeriod(now + HOUR, now + 4 * HOUR);
        assertTrue(!root.isActive() && root.pickActiveDen() == null);
    }
}
