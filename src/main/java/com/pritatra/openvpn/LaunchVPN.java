/*
 * Resolves the named profile, asks the system for VPN consent when needed, starts OpenVPNService
 * with the profile name, and finishes in every case. A missing profile or refused consent is
 * logged and reported to MyApp as NOPROCESS, so the UI leaves its connecting state.
 */
package com.pritatra.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.pritatra.openvpn.activities.LogWindow;
import com.pritatra.openvpn.core.OpenVPNService;
import com.pritatra.openvpn.core.VpnLogs;
import com.pritatra.openvpn.core.VpnProfileManager;

/**
 * Starts the VPN for the profile named in EXTRA_KEY once the user has allowed this app to run
 * a VPN, then opens the log window unless EXTRA_HIDELOG is true.
 */
public class LaunchVPN extends Activity {
	public static final String EXTRA_KEY = "com.pritatra.openvpn.shortcutProfileName";
	public static final String EXTRA_HIDELOG = "com.pritatra.openvpn.showNoLogWindow";
	private static final int START_VPN_PROFILE = 70;

	private VpnProfile profile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra(EXTRA_KEY);
		// Looked up before the recreation check, so a recreated screen still has the profile when
		// the consent answer arrives.
		profile = VpnProfileManager.getInstance(this).getProfileByName(name);
		if (profile == null) {
			VpnLogs.add("No VPN profile named " + name);
			MyApp.updateState("NOPROCESS");
			finish();
			return;
		}
		// A recreated screen is still waiting for the answer to its first request.
		if (savedInstanceState != null) {
			return;
		}
		// prepare returns null once consent has been given, and the result path is then entered
		// directly as if the user had agreed.
		Intent prepare = VpnService.prepare(this);
		if (prepare != null) {
			startActivityForResult(prepare, START_VPN_PROFILE);
		} else {
			onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != START_VPN_PROFILE) {
			return;
		}
		if (resultCode == RESULT_OK) {
			Intent service = new Intent(this, OpenVPNService.class);
			// Only the name is passed; OpenVPNService looks the profile up again by that name.
			service.putExtra(OpenVPNService.EXTRA_PROFILE, profile.name);
			startService(service);
			if (!getIntent().getBooleanExtra(EXTRA_HIDELOG, false)) {
				startActivity(new Intent(this, LogWindow.class));
			}
		} else {
			VpnLogs.add("The VPN was not allowed");
			MyApp.updateState("NOPROCESS");
		}
		finish();
	}
}
