/*
 * Process-wide state behind static accessors: onCreate stores the instance in app, loads the saved
 * account and starts geo lookups on connectivity changes. Every static method afterwards reads or
 * writes fields of that instance. OpenVPNService feeds updateState and updateByteCount from its
 * management thread. updateState maps each daemon state to a string resource and a local
 * broadcast, which screens follow through isConnected and isDisconnecting. saveAccount, logout and
 * acceptTos keep the in-memory account and its preferences file in step.
 */
package com.pritatra.openvpn;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.pritatra.openvpn.activities.UsageAlertActivity;
import com.pritatra.openvpn.den.DenManager;
import com.pritatra.openvpn.stats.ConnectStats;

import java.util.Arrays;
import java.util.List;

/**
 * The application. Holds the saved account, the VPN state the core reports, the last geo lookup
 * and the startup chain flags that MainActivity steps through. Each new application starts from
 * a clean state.
 */
public class MyApp extends Application {

	public static final String ACTION_UPDATE_STATE = "com.pritatra.openvpn.UPDATE_STATE";
	public static final String EXTRA_STATE_RES_ID = "com.pritatra.openvpn.STATE_RES_ID";
	public static final String EXTRA_IS_CONNECTED = "com.pritatra.openvpn.IS_CONNECTED";
	public static final String EXTRA_SERVER_REPLIED = "com.pritatra.openvpn.SERVER_REPLIED";
	// Category and action of the connect event sent to analytics
	public static String connectCategory = "vpn";
	public static String connectAction = "connect";

	// Startup chain: phone-state question settled, permission granted, location settled, and the
	// count of location rationales shown against the most allowed.
	public static boolean phoneStateSettled;
	public static boolean phoneStateGranted;
	public static boolean locationSettled;
	public static int locationRationales;
	public static int maxLocationRationales = 2;

	// Management states in the order a connect goes through them, and the text of each
	private static final List<String> STATES = Arrays.asList("CONNECTING", "WAIT", "AUTH", "GET_CONFIG",
			"ASSIGN_IP", "ADD_ROUTES", "CONNECTED", "RECONNECTING", "EXITING", "NOPROCESS");
	/**
	 * Parallel to STATES: the resource at index i is the text of STATES[i], so both lists must
	 * keep the same order and length.
	 */
	private static final int[] STATE_RES = { R.string.state_connecting, R.string.state_wait, R.string.state_auth,
			R.string.state_get_config, R.string.state_assign_ip, R.string.state_add_routes, R.string.connected,
			R.string.state_reconnecting, R.string.state_exiting, R.string.state_noprocess };

	/**
	 * Set in onCreate; every static accessor dereferences it, so none may be called before the
	 * application has been created.
	 */
	private static MyApp app;

	/**
	 * Never null after onCreate: loaded there, replaced by saveAccount and loadAccount, and reset
	 * to an empty Account by logout.
	 */
	private Account account;
	private String lastUsername;
	private boolean navigate;
	private boolean connected;
	private boolean disconnecting;
	private String selectedProfile;
	/**
	 * Server and profile credited by ConnectStats.recordAttempt each time the CONNECTED state
	 * arrives.
	 */
	private String statsServer;
	private String statsProfile;
	/**
	 * Totals from the daemon's byte-count reports, written on the management thread.
	 */
	private long bytesIn;
	private long bytesOut;
	private String ip;
	private String location;
	private String country;
	private String versionName;
	private VersionRange versionRange;
	private DenManager denManager;
	private Tracker tracker;
	private boolean alertPending;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		phoneStateSettled = phoneStateGranted = locationSettled = false;
		locationRationales = 0;
		account = Account.load(this);
		// Registered on the application context, so the receiver lives as long as the process;
		// nothing here unregisters it.
		registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static Context getAppContext() {
		return app;
	}

	public static void showToast(int resId) {
		Toast.makeText(app, resId, Toast.LENGTH_SHORT).show();
	}

	public static boolean hasPhoneStatePermission() {
		return hasPermission(Manifest.permission.READ_PHONE_STATE);
	}

	public static boolean hasCoarseLocationPermission() {
		return hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public static boolean hasFineLocationPermission() {
		return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private static boolean hasPermission(String permission) {
		return app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True once after each saveAccount, so only the screen opened by the login navigates.
	 */
	public static boolean shouldNavigate() {
		boolean result = app.navigate;
		app.navigate = false;
		return result;
	}

	// The account

	public static void loadAccount() {
		app.account = Account.load(app);
	}

	/**
	 * Builds a fresh Account, so usage figures, terms acceptance and locations of any earlier
	 * login are dropped; it is persisted before it replaces the live one.
	 */
	public static void saveAccount(String loginName, String token, String password, String tier, boolean active) {
		Account a = new Account();
		a.loginName = loginName;
		a.token = token;
		a.password = password;
		a.tier = tier;
		a.active = active;
		a.persist();
		app.account = a;
		app.navigate = true;
	}

	/**
	 * Never null; an empty account when logged out.
	 */
	public static Account getAccount() {
		return app.account;
	}

	public static boolean isLoggedIn() {
		return app.account.loginName != null;
	}

	/**
	 * Forgets the saved account. The last username stays, so the login screen shows it.
	 */
	public void logout() {
		// Only the "account" preferences are cleared; lastUsername is held in memory only and
		// lasts until the process ends.
		Account.forget(this);
		account = new Account();
	}

	public static String getLastUsername() {
		return app.lastUsername;
	}

	public static void setLastUsername(String username) {
		app.lastUsername = username;
	}

	public static void setTier(String tier) {
		// Changes memory only; the tier reaches the preferences file at the next persist.
		app.account.tier = tier;
	}

	public static void acceptTos() {
		app.account.tosAccepted = true;
		app.account.persist();
	}

	/**
	 * True once the account has accepted the terms.
	 */
	public static boolean isTosAccepted() {
		return app.account.tosAccepted;
	}

	public static boolean isFreeTier() {
		// Decided by the login name alone: any anonymous login is free, whatever its tier field
		// says.
		return AnonymousId.isAnonymousId(app.account.loginName);
	}

	/**
	 * Opens UsageAlertActivity unless one is pending; dismissUsageAlert clears it.
	 */
	static void showUsageAlert() {
		if (app.alertPending) {
			return;
		}
		app.alertPending = true;
		// Started from the application context, which has no task of its own, so
		// FLAG_ACTIVITY_NEW_TASK is required.
		app.startActivity(new Intent(app, UsageAlertActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void dismissUsageAlert() {
		alertPending = false;
	}

	// VPN state

	/**
	 * Takes each management state of the core ("NOPROCESS" when the daemon cannot start or has
	 * ended) and broadcasts it as ACTION_UPDATE_STATE. An unknown state shows as connecting.
	 */
	public static void updateState(String state) {
		// e.g. "CONNECTED" gives i 6: connected, busy flag cleared, attempt recorded, text
		// R.string.connected and replied true. "WAIT" gives i 1 and replied false. An unknown name
		// gives -1, which Math.max turns into index 0.
		int i = STATES.indexOf(state);
		app.connected = i == 6;
		// Indices 6, 8 and 9 are CONNECTED, EXITING and NOPROCESS, the states that end an attempt;
		// other states leave the busy flag as it is.
		if (i == 6 || i == 8 || i == 9) {
			app.disconnecting = false;
		}
		if (app.connected) {
			// Recorded on every CONNECTED report, so a link that reconnects is counted again.
			ConnectStats.recordAttempt(getStatsServer(), getStatsProfile(), 1);
		}
		// Replied is true for indices 2 to 6, AUTH through CONNECTED; CONNECTING, WAIT,
		// RECONNECTING and the exit states count as no reply yet.
		Intent intent = new Intent(ACTION_UPDATE_STATE)
				.putExtra(EXTRA_STATE_RES_ID, STATE_RES[Math.max(i, 0)])
				.putExtra(EXTRA_IS_CONNECTED, app.connected)
				.putExtra(EXTRA_SERVER_REPLIED, i > 1 && i < 7);
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
	}

	public static void updateByteCount(long in, long out) {
		app.bytesIn = in;
		app.bytesOut = out;
	}

	public static void resetByteCount() {
		updateByteCount(0, 0);
	}

	public static boolean isConnected() {
		return app.connected;
	}

	/**
	 * The busy flag: set by the connect click, cleared when the attempt ends.
	 */
	public static boolean isDisconnecting() {
		return app.disconnecting;
	}

	public static void setDisconnecting(boolean b) {
		app.disconnecting = b;
	}

	public void resetConnectionState() {
		connected = false;
		disconnecting = false;
		resetByteCount();
	}

	public static String getSelectedProfile() {
		return app.selectedProfile;
	}

	public static void setSelectedProfile(String profile) {
		app.selectedProfile = profile;
	}

	public static String getStatsServer() {
		return app.statsServer;
	}

	public static void setStatsServer(String server) {
		app.statsServer = server;
	}

	public static String getStatsProfile() {
		return app.statsProfile;
	}

	public static void setStatsProfile(String profile) {
		app.statsProfile = profile;
	}

	// Geo: the IP, location label and country of the last lookup

	public static void setIpAndLocation(String ip, String location) {
		app.ip = ip;
		app.location = location;
	}

	static void setCountry(String country) {
		app.country = country;
	}

	public static String getCurrentIp() {
		return app.ip;
	}

	public static String getLocationLabel() {
		return app.location;
	}

	public static String getCachedGeoRegion() {
		return app.country;
	}

	// Version, DEN and analytics

	public static String getVersionName() {
		// Read once and cached; on NameNotFoundException null is returned and the lookup is tried
		// again on the next call.
		if (app.versionName == null) {
			try {
				app.versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}
		return app.versionName;
	}

	public static void setVersionRange(VersionRange range) {
		app.versionRange = range;
	}

	/**
	 * Locks the class, so concurrent first callers share one DenManager.
	 */
	public static synchronized DenManager getDenManager() {
		if (app.denManager == null) {
			app.denManager = new DenManager();
		}
		return app.denManager;
	}

	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = new Tracker();
		}
		return tracker;
	}
}
