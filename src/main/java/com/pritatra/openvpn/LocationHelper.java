/*
 * Picks the more recent last-known position from the network and GPS providers, asking each only
 * when its permission is granted.
 */
package com.pritatra.openvpn;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {

	/**
	 * The newer of the last network fix (coarse permission) and the last GPS fix (fine
	 * permission), or null when neither is known.
	 */
	public static Location getBestLastLocation() {
		LocationManager lm = (LocationManager) MyApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		Location net = MyApp.hasCoarseLocationPermission() ? lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
		Location gps = MyApp.hasFineLocationPermission() ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
		// With both present the later fix wins, e.g. GPS at time 2000 beats network at 1000; with
		// neither, gps is returned and is null.
		if (net == null || (gps != null && gps.getTime() > net.getTime())) {
			return gps;
		}
		return net;
	}
}
