package com.pritatra.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pritatra.openvpn.rest.AccountStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void serverNodeConfigParam() {
        ServerNode n = new ServerNode("nyc1");
        n.parseConfigParam("udp|cipher:AES-256-CBC|scramble:obfs|junk|port");
        assertEquals("udp", n.proto);
        assertEquals("AES-256-CBC", n.cipher);
        assertEquals("obfs", n.scramble);
        n.parseConfigParam("proto:udp|tcp");
        assertEquals("tcp", n.proto);
        assertEquals("AES-256-CBC", n.cipher);
        n.parseConfigParam("proto:udp:x");
        assertEquals("udp", n.proto);
        assertEquals("proto:udp:x", n.clientConfigParam);
        ServerNode fresh = new ServerNode("lon1");
        fresh.parseConfigParam("scramble");
        assertEquals("tcp", fresh.proto);
        assertEquals("BF-CBC", fresh.cipher);
        assertNull(fresh.scramble);
    }

    private static ServerNode node(String name, String host, String port) {
        ServerNode n = new ServerNode(name);
        n.hostName = host;
        n.port = port;
        return n;
    }

    @Test
    public void serverGroup() {
        ServerGroup g = new ServerGroup();
        assertFalse(g.hasNodes());
        ServerNode ny = node("nyc1", "New York", "1194");
        g.addNode(-1, "New York", ny);
        g.addNode(-1, "London", node("lon1", "London", "443"));
        g.addNode(0, "Closest", node("lon1", "London", "443"));
        assertEquals(Arrays.asList("Closest", "New York", "London"), g.getOrder());
        g.addNode(-1, "New York", node("other", "New York", "443"));
        assertEquals(3, g.getOrder().size());
        assertSame(ny, g.getNode("New York"));
        assertEquals("443", ny.port);
        assertEquals("nyc1", ny.nodeName);
        assertTrue(g.hasNodes());

        ServerGroup anon = new ServerGroup("anonymous12ab", "443", "1", null, true);
        assertEquals("anonymous****", anon.getIpAddress());
        assertTrue(anon.isValid());
        ServerGroup named = new ServerGroup("alice", "443", "1", null, true);
        assertEquals("alice", named.getIpAddress());
        assertFalse(named.isValid());
    }

    private static String remainingMb(String tier, String max, String used) {
        AccountStatus s = new AccountStatus("alice");
        s.tier = tier;
        s.tierMaxDataBytes = max;
        s.currentCycleDataUsedBytes = used;
        s.updateRemainingMb();
        return s.remainingMb.trim();
    }

    @Test
    public void accountStatusRemainingMb() {
        assertEquals("\u221E", remainingMb("5", "0", "0"));
        assertEquals("\u221E", remainingMb("7", null, null));
        assertEquals("3500.0", remainingMb("2", "5000000000", "1500000000"));
        assertEquals("0.0", remainingMb("2", "5000000000", "5000000000"));
        assertEquals("-100.0", remainingMb("1", "500000000", "600000000"));
        assertEquals("-", remainingMb("2", null, "1"));
    }

    @Test
    public void udpPortCheck() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                DatagramPacket p = new DatagramPacket(new byte[1], 1);
                try {
                    echo.receive(p);
                    echo.send(p);
                } catch (IOException e) {
                }
            }).start();
            assertTrue(NetUtils.isPortReachable("127.0.0.1", echo.getLocalPort(), "UDP"));
        }
        int closed;
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        assertFalse(NetUtils.isPortReachable("127.0.0.1", closed, "UDP"));
    }

    @Test
    public void versionRange() {
        VersionRange r = new VersionRange();
        assertFalse(r.isBelowMin("0.1") || r.isBelowMax("0.1"));
        r.setMinVersion("1.10");
        r.setMaxVersion("2.0");
        assertTrue(r.isBelowMin("1.9"));
        assertFalse(r.isBelowMin("1.10.0") || r.isBelowMin("1.11"));
        assertTrue(r.isBelowMax("1.10") && r.isBelowMax("1.99.9"));
        assertFalse(r.isBelowMax("2") || r.isBelowMax("10.0"));
        r.setMinVersion(" ");
        assertFalse(r.isBelowMin("0.0.1"));
    }
}
