/*
 * Hosts a LogFragment in the container view, with an up arrow shown in the action bar.
 */
package com.pritatra.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.pritatra.openvpn.R;
import com.pritatra.openvpn.connect.LogFragment;

public class LogWindow extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_window);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// After recreation the fragment manager restores the existing LogFragment, so adding it
		// again would stack a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new LogFragment())
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}
