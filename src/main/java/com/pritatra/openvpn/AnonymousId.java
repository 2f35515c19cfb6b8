/*
 * Derives a lasting anonymous login id from a SHA-256 hash of device identifiers and stores it on
 * first use. A short display name and a starred form are both derived from that stored id.
 */
package com.pritatra.openvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * The id of this device's anonymous account: the anonymous prefix and part of the device hash,
 * made once and kept in preferences.
 */
public class AnonymousId {

	/** Login names with this prefix are anonymous; RegisterActivity reserves it. */
	public static final String anonPrefix = "anonymous";

	public static String getOrCreateAnonId(Context context) {
		// Kept in its own "anon" preferences file, so Account.forget does not reset it.
		SharedPreferences p = context.getSharedPreferences("anon", Context.MODE_PRIVATE);
		String id = p.getString("id", null);
		if (id == null) {
			// The hex hash is 64 characters; its first 16 follow the prefix.
			id = anonPrefix + buildDeviceHash(context).substring(0, 16);
			p.edit().putString("id", id).commit();
		}
		return id;
	}

	/**
	 * SHA-256 in hex of the Android id and the build's maker, model and fingerprint.
	 */
	public static String buildDeviceHash(Context context) {
		String ids = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
				+ "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(ids.getBytes("UTF-8"))) {
				// %02x keeps leading zeros, so byte 10 becomes "0a" and every byte adds exactly
				// two characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The display name of the anonymous account, e.g. "Ghost 3f9a".
	 */
	public static String getGhostUser(Context context) {
		String id = getOrCreateAnonId(context);
		return "Ghost " + id.substring(id.length() - 4);
	}

	public static boolean isAnonymousId(String s) {
		return s != null && s.startsWith(anonPrefix);
	}

	/**
	 * An anonymous id with all but its prefix starred; any other value as it is.
	 */
	public static String maskAnonymousId(String s) {
		if (!isAnonymousId(s)) {
			return s;
		}
		// replaceAll takes a regex in which . matches any character, so each character after the
		// prefix becomes one star, e.g. "anonymousab12" gives "anonymous****".
		return anonPrefix + s.substring(anonPrefix.length()).replaceAll(".", "*");
	}
}
