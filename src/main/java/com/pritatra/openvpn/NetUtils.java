package com.pritatra.openvpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class NetUtils {

	public static final String TAG = "NetUtils";

	// Get the NetworkInfo for the active network
	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when no network is active, so callers must check before use.
		return cm.getActiveNetworkInfo();
	}

	// check if the device is connected to a network
	public static boolean isConnected(Context context) {
		NetworkInfo netInfo = getNetworkInfo(context);
		// A network that is still connecting already counts as connected.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	// test if the device is connected to a network
	public static boolean isNetworkAvailable() {
		return isConnected(MyApp.getAppContext());
	}

	/**
	 * Returns the textual address, or null when the lookup fails. Every exception is logged and
	 * swallowed, so callers see only the null.
	 */
	public static String resolveHostname(String hostName) {
		String ip = null;

		try {
			InetAddress a = InetAddress.getByName(hostName);
			if (a != null) {
				ip = a.getHostAddress();
			}
		} catch (Exception ex) {
			Log.i(TAG, "Couldn't find IP for hostname " + hostName);
		}
		return ip;
	}

	/**
	 * Any protocol other than "TCP", in any letter case, takes the UDP branch. A hostname is
	 * resolved when the address is built. If it fails, the connect throws and the result is
	 * false.
	 */
	public static boolean isPortReachable(String ipAddress, int port,
			String protocol) {
		InetSocketAddress sockaddr = new InetSocketAddress(ipAddress, port);
		boolean result = true;
		if (protocol.equalsIgnoreCase("TCP")) {
			Socket sock = new Socket();
			int timeoutMs = 10000; // 10 seconds
			try {
				// Blocks for up to the timeout. A refused or timed-out connect counts as
				// unreachable.
				sock.connect(sockaddr, timeoutMs);
				sock.close();
			} catch (IOException e) {
				result = false;
			}
		} else { // UDP protocol
			DatagramSocket sock = null;
			try {
				sock = new DatagramSocket();
				sock.connect(sockaddr);
				// A closed port answers a datagram with a refusal, which receive reports. Silence
				// until the timeout counts as reachable, as a server may not answer at all.
				sock.setSoTimeout(10000);
				sock.send(new DatagramPacket(new byte[1], 1));
				sock.receive(new DatagramPacket(new byte[1], 1));
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
				result = false;
			} finally {
				if (sock != null) {
					sock.close();
				}
			}
		}
		return result;
	}

	/**
	 * Never returns null. A failed or empty lookup gives an empty list.
	 */
	public static List<MXRecord> lookupMxRecords(String domain) {
		List<MXRecord> mxRecordsList = new ArrayList<MXRecord>();

		Log.i(TAG, "Looking up MX records for " + domain);

		Record records[] = null;
		try {
			records = new Lookup(domain, Type.MX).run();
		} catch (TextParseException e) {
			Log.i(TAG, "Exception parsing MX record lookup for " + domain
					+ ": " + e.getMessage());
			records = null;
		}
		if (records != null) {
			for (int i = 0; i < records.length; i++) {
				mxRecordsList.add((MXRecord) records[i]);
			}
		}

		return mxRecordsList;
	}
}
