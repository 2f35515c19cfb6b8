/*
 * Compares dotted version strings against two stored bounds; both checks share one part-by-part
 * numeric comparison.
 */
package com.pritatra.openvpn;

/**
 * The oldest supported and the latest app version. Versions compare part by part as numbers, so
 * "1.10" is above "1.9" and "1.2" equals "1.2.0". A missing bound is never crossed.
 */
public class VersionRange {

	public String minVersion;
	public String maxVersion;

	public void setMinVersion(String v) {
		minVersion = v;
	}

	public void setMaxVersion(String v) {
		maxVersion = v;
	}

	public boolean isBelowMin(String v) {
		return isBelow(v, minVersion);
	}

	public boolean isBelowMax(String v) {
		return isBelow(v, maxVersion);
	}

	private static boolean isBelow(String v, String bound) {
		// A null version, or a null or blank bound, gives false, e.g. isBelowMin when no minimum
		// is set.
		if (v == null || bound == null || bound.trim().isEmpty()) {
			return false;
		}
		String[] a = v.trim().split("\\.");
		String[] b = bound.trim().split("\\.");
		// The shorter version is padded with zeros: "1.2" against "1.2.1" compares 0 with 1 at the
		// third part and returns true.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length ? number(a[i]) : 0;
			long y = i < b.length ? number(b[i]) : 0;
			if (x != y) {
				return x < y;
			}
		}
		return false;
	}

	/**
	 * The leading digits of a part; 0 when there are none.
	 */
	private static long number(String part) {
		// e.g. "3rc1" keeps "3" and gives 3, while "rc", or the empty part of "1..2", keeps
		// nothing and gives 0.
		String digits = part.replaceAll("^(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}
}
