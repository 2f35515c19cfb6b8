/*
 * Keeps one login's credentials, tier, terms flag and usage figures in a private preferences file,
 * and MyApp holds the live instance. load reads every key, using null, false or absent as
 * defaults. The usage setters change memory only until persist writes every field back, and forget
 * empties the file. Server locations live only in memory: addServerNode fills them and getNode or
 * getNodeNames read them back.
 */
package com.pritatra.openvpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The account MyApp holds: login, usage figures and terms, kept in the "account" preferences,
 * and the locations of the last status replies. An empty account has no login name.
 */
public class Account {

	/**
	 * The file read by load, written by persist and emptied by forget; the anonymous id sits in a
	 * separate file and survives forget.
	 */
	private static final String PREFS = "account";

	/**
	 * The fields up to tosAccepted are package-visible because MyApp.saveAccount, setTier and
	 * acceptTos set them directly before calling persist.
	 */
	String loginName;
	String token;
	String password;
	String tier;
	boolean active;
	boolean tosAccepted;
	private boolean limitReached;
	private String percentRemaining;
	private String remainingMb;
	/**
	 * Boxed so that null can mean no limit is known yet, which a primitive 0 could not tell apart
	 * from a zero limit.
	 */
	private Long tierMaxDataBytes;
	private String currentCycleDataUsedBytes;
	private ServerGroup locations = new ServerGroup();

	static Account load(Context context) {
		SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Account a = new Account();
		a.loginName = p.getString("loginName", null);
		a.token = p.getString("token", null);
		a.password = p.getString("password", null);
		a.tier = p.getString("tier", null);
		a.active = p.getBoolean("active", false);
		a.tosAccepted = p.getBoolean("tosAccepted", false);
		a.limitReached = p.getBoolean("limitReached", false);
		a.percentRemaining = p.getString("percentRemaining", null);
		a.remainingMb = p.getString("remainingMb", null);
		// getLong cannot report absence, so contains is checked first; a missing key loads as null
		// rather than 0, matching persist, which removes the key when the value is null.
		a.tierMaxDataBytes = p.contains("tierMaxDataBytes") ? p.getLong("tierMaxDataBytes", 0) : null;
		a.currentCycleDataUsedBytes = p.getString("currentCycleDataUsedBytes", null);
		return a;
	}

	static void forget(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * Writes all fields but the locations.
	 */
	public void persist() {
		SharedPreferences.Editor e = MyApp.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("loginName", loginName)
				.putString("token", token)
				.putString("password", password)
				.putString("tier", tier)
				.putBoolean("active", active)
				.putBoolean("tosAccepted", tosAccepted)
				.putBoolean("limitReached", limitReached)
				.putString("percentRemaining", percentRemaining)
				.putString("remainingMb", remainingMb)
				.putString("currentCycleDataUsedBytes", currentCycleDataUsedBytes);
		if (tierMaxDataBytes != null) {
			e.putLong("tierMaxDataBytes", tierMaxDataBytes);
		} else {
			e.remove("tierMaxDataBytes");
		}
		// commit writes synchronously, so the values are stored when persist returns.
		e.commit();
	}

	public String getUsername() {
		return loginName;
	}

	/**
	 * The radius password from the login.
	 */
	public String getPassword() {
		return password;
	}

	public String getToken() {
		return token;
	}

	/**
	 * The name to show: the login name, or the ghost name of an anonymous account.
	 */
	public String getAccountName() {
		// For an anonymous login the shown name comes from the device-bound anonymous id, not from
		// loginName.
		if (AnonymousId.isAnonymousId(loginName)) {
			return AnonymousId.getGhostUser(MyApp.getAppContext());
		}
		return loginName;
	}

	public String getTier() {
		return tier;
	}

	public void setPercentRemaining(String s) {
		percentRemaining = s;
	}

	/**
	 * Takes the megabytes left, as AccountStatus.updateRemainingMb writes them.
	 */
	public void setRemainingMb(String s) {
		remainingMb = s;
	}

	public void setTierMaxDataBytes(Long max) {
		tierMaxDataBytes = max;
	}

	public void setCurrentCycleDataUsedBytes(String s) {
		currentCycleDataUsedBytes = s;
	}

	/**
	 * Turning over the limit opens the usage alert.
	 */
	public void setLimitReached(boolean b) {
		// Only a false-to-true change opens the alert; repeated true values from later replies do
		// not, and MyApp.showUsageAlert also refuses while one is pending.
		if (b && !limitReached) {
			MyApp.showUsageAlert();
		}
		limitReached = b;
	}

	public boolean isOverLimit() {
		return limitReached;
	}

	/**
	 * The tier's data limit in bytes, null until a status reply gives it.
	 */
	public Long getDataLimit() {
		return tierMaxDataBytes;
	}

	public String getRemainingMb() {
		return remainingMb;
	}

	/**
	 * 0 when the percentage is unknown or does not parse.
	 */
	public float getRemainingPercent() {
		try {
			// e.g. "42.5" gives 42.5, while null (NullPointerException) or "n/a"
			// (NumberFormatException) both land in the catch.
			return Float.parseFloat(percentRemaining);
		} catch (Exception e) {
			return 0;
		}
	}

	public void addServerNode(int index, String name, ServerNode node) {
		locations.addNode(index, name, node);
	}

	public ServerNode getNode(String name) {
		return locations.getNode(name);
	}

	public boolean hasNodes() {
		return locations.hasNodes();
	}

	/**
	 * A copy of the location names in list order.
	 */
	public List<String> getNodeNames() {
		return new ArrayList<String>(locations.getOrder());
	}
}
