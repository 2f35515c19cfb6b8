/*
 * Shuts down the active VPN tunnel from a screen that has no layout of its own. It binds to
 * OpenVPNService when resumed. Once the binder arrives, it asks the service's management object to
 * stop the VPN, clears saved profiles, resets the application's connection state and finishes. The
 * bind in onResume is paired with the unbind in onPause, so each resume needs a matching pause
 * before the connection is released.
 */
package com.pritatra.openvpn.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.core.OpenVPNService;
import com.pritatra.openvpn.core.VpnProfileManager;

/**
 * Stops the running VPN connection once bound to the service, then finishes.
 */
public class AbortVPN extends Activity {
	public static final String TAG = AbortVPN.class.getSimpleName();

	protected OpenVPNService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "AbortVPN - onCreate");
		super.onCreate(savedInstanceState);
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// When the service or its management object is null, the stop is skipped, but profiles
			// and connection state are still cleared and the activity still finishes.
			service = ((OpenVPNService.LocalBinder) binder).getService();
			if (service == null || service.getManagement() == null) {
				Log.d(TAG, "AbortVPN - not initialized, so not stopping");
			}
			else {
				Log.d(TAG, "AbortVPN - stopping VPN");
				service.getManagement().stopVpn(false);
			}

			VpnProfileManager.clearProfiles(MyApp.getAppContext());

			MyApp app = (MyApp) getApplication();
			if (app != null) {
				app.resetConnectionState();
			}
			AbortVPN.this.finish();
		}
	};

	@Override
	protected void onResume() {
		Log.d(TAG, "AbortVPN - onResume");
		super.onResume();
		Intent intent = new Intent(this, OpenVPNService.class);
		intent.setAction("com.pritatra.openvpn.START_SERVICE");
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindService(connection);
	}
}
