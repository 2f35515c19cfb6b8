/*
 * Reacts to connectivity broadcasts by looking up the public address on a worker thread, storing
 * the result in MyApp and announcing it with a local broadcast on the main thread. MyApp registers
 * one instance for the connectivity action at startup.
 */
package com.pritatra.openvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.pritatra.openvpn.rest.Address;
import com.pritatra.openvpn.rest.IpRestService;

/**
 * Looks up this device's public IP and location on each connectivity change. Screens subclass it
 * and register for locationAction, which is sent after every lookup, failed or not.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	public static final String locationAction = "com.pritatra.openvpn.LOCATION";

	@Override
	public void onReceive(Context context, Intent intent) {
		requestGeoLookup();
	}

	/**
	 * A failed lookup keeps the values of the last one.
	 */
	public void requestGeoLookup() {
		// The thread pool lets several lookups run at once, so results arrive in completion order
		// rather than request order.
		new AsyncTask<Void, Void, Address>() {
			@Override
			protected Address doInBackground(Void... params) {
				// A null result is treated as a failed lookup in onPostExecute.
				return new IpRestService().lookupLocation();
			}

			@Override
			protected void onPostExecute(Address address) {
				if (address != null) {
					MyApp.setIpAndLocation(address.name, address.label);
					MyApp.setCountry(address.countryName);
				}
				LocalBroadcastManager.getInstance(MyApp.getAppContext()).sendBroadcast(new Intent(locationAction));
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
