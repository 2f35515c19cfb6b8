/*
 * Entry screen for signing in. Each button checks phone-state permission and network first, then
 * runs an AsyncTask against IpRestService for a named or anonymous login, with a progress dialog
 * up while it runs. A successful reply saves the account through MyApp and hands username, token
 * and radius password to MainActivity. Other reply codes lead to the add-email screen, a reverify
 * dialog or a message in messageText. Views, the no-network dialog and the connectivity receiver
 * sit in static fields that onCreate and onResume reassign, and the receiver is registered only
 * between onResume and onPause.
 */
package com.pritatra.openvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pritatra.openvpn.AnonymousId;
import com.pritatra.openvpn.ConnectionChangeReceiver;
import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.NetUtils;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.rest.IpRestService;
import com.pritatra.openvpn.rest.VpnServer;

public class LoginActivity extends Activity  {

	public static final String TAG = LoginActivity.class.getSimpleName();
	public static String EXTRA_USERNAME = "username";
	public static String EXTRA_TOKEN = "token";
	public static String EXTRA_RPW = "rpw";
	/**
	 * Static, so each new instance's onCreate replaces it; the receiver reads this field at call
	 * time rather than holding its own dialog.
	 */
	private static AlertDialog noNetworkDialog;
	private ProgressDialog progressDialog;
	/**
	 * Each onCreate builds a new receiver, and onPause unregisters whichever one this field holds
	 * at that moment.
	 */
	private static ConnectionChangeReceiver connectionReceiver;
	private static EditText usernameField;
	private static TextView messageText;


	@Override
	public void onCreate(Bundle bundle)
	{
		Log.d(TAG, "=============  onActivityCreated===========");
		super.onCreate(bundle);
		setContentView(R.layout.activity_login);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.no_network_title);
		builder.setMessage(R.string.network_required);
		noNetworkDialog = builder.create();

		// Shows the no-network dialog when connectivity is gone and dismisses it when it returns;
		// the isShowing checks keep repeated broadcasts from showing or dismissing twice.
		connectionReceiver = new ConnectionChangeReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (NetUtils.isNetworkAvailable()) {
					if (noNetworkDialog.isShowing()) {
						noNetworkDialog.dismiss();
					}
				}
				else {
					if (!noNetworkDialog.isShowing()) {
						noNetworkDialog.show();
					}
				}
			}
		};

		//to hide the title bar
        getActionBar().hide();

		// usernameField is assigned only in onResume, so on a first launch it is still null here
		// and the prefill happens in onResume instead.
		if (MyApp.getLastUsername() != null) {
			if (usernameField != null) {
				usernameField.setText(MyApp.getLastUsername());
			}
		}
    }

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "    --------- onPause");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "=============  onResume ===========");
		super.onResume();

		// Views are looked up on every resume rather than in onCreate.
		usernameField = findViewById(R.id.login_username);
		messageText = findViewById(R.id.login_message_text);
		messageText.setVisibility(View.VISIBLE);
		progressDialog = new ProgressDialog(this);

		if (MyApp.getLastUsername() != null) {
			if (usernameField != null) {
				usernameField.setText(MyApp.getLastUsername());
			}
		}

		// Registered on every resume and removed in onPause, so connectivity changes drive the
		// dialog only while the screen is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver,
				new IntentFilter(ConnectionChangeReceiver.locationAction));

		if (!MyApp.hasPhoneStatePermission()) {
			showMessage(R.string.phone_state_permissions_not_granted);
		}
	}

    public void onClickLogin(View view) {
	    String username, password;

		clearMessage();

		// Checks run in the order permission, empty fields, network; the first failure sets its
		// message and no request is sent.
		if (!MyApp.hasPhoneStatePermission()) {
			showMessage(R.string.phone_state_permissions_not_granted);
			return;
		}

	    EditText passwordField = findViewById(R.id.login_password);
	    username = usernameField.getText().toString();
	    password = passwordField.getText().toString();

	    if (username.isEmpty() || password.isEmpty()) {
			showMessage(R.string.login_invalid_credentials);
		    return;
	    }

	    if (!NetUtils.isNetworkAvailable()) {
		    showMessage(R.string.nonetworkavailable);
		    return;
	    }

		// kick off the login
		new LoginTask().execute(username, password);
    }

	public void onClickAnonymousLogin(View view) {
		clearMessage();

		if (!MyApp.hasPhoneStatePermission()) {
			showMessage(R.string.phone_state_permissions_not_granted);
			return;
		}

		if (!NetUtils.isNetworkAvailable()) {
			showMessage(R.string.nonetworkavailable);
			return;
		}

		// ok, kick off the request
		String anonId = AnonymousId.getOrCreateAnonId(this.getApplicationContext());
		// The same anonymous id is sent as both the username and the password.
		new AnonymousLoginTask().execute(anonId, anonId);
	}

	private class LoginTask extends AsyncTask<String, Void, VpnServer> {
		/**
		 * Kept from the request so the add-email screen and the reverify request can reuse the
		 * same credentials.
		 */
		String lastPassword = null;

		@Override
		protected VpnServer doInBackground(String... params)
		{
			return login(params);
		}

		@Override
		protected void onPostExecute(VpnServer result)
		{
			onLoginResult(result);
		}

		protected VpnServer login(String... params) {
			String username, password;
			username = params[0];
			lastPassword = password = params[1];

			IpRestService service = new IpRestService();
			return service.getToken(username, password, "1");
		}

		@Override
		protected void onPreExecute()
		{
			showProgress();
		}

		protected void onLoginResult(VpnServer server)
		{
			hideProgress();

			// Success needs both rank 0 and web service code 0; a reply with code 0 but another
			// rank falls through to the generic login_fail message.
			if (server.rank == 0 && server.webServiceRc == 0) {
				// sweet, we made it, have a wstoken
				MyApp.saveAccount(server.loginName, server.wsToken, server.radiusPassword, null, server.active);
				Intent i = new Intent(LoginActivity.this, MainActivity.class);
				i.putExtra(EXTRA_USERNAME, server.loginName);
				i.putExtra(EXTRA_TOKEN, server.wsToken);
				i.putExtra(EXTRA_RPW, server.radiusPassword);
				startActivity(i);
				finish();
			}
			else if (server.webServiceRc == 26) { // no email
				// Opens AddEmailActivity under request code 43 with the same credentials;
				// onActivityResult handles its answer.
				Bundle b = new Bundle();
				b.putString(AddEmailActivity.USERNAME_KEY, server.loginName);
				b.putString(AddEmailActivity.PASSWORD_KEY, lastPassword);
				Intent i = new Intent(getApplicationContext(), AddEmailActivity.class);
				i.putExtras(b);
				startActivityForResult(i, 43);
			}
			else if (server.webServiceRc == 8) {  //in need of reverify
				showReverifyDialog(server.loginName, lastPassword);
			}
			else {
				int msg = R.string.login_fail;
				if (server.webServiceRc == 7) {  // account locked
					msg = R.string.login_locked_out;
				}
				else if (server.webServiceRc == 2) {
					msg = R.string.login_invalid_credentials;
				}
				showMessage(msg);
			}
		}
	}

	private class AnonymousLoginTask extends AsyncTask<String, Void, VpnServer> {

		@Override
		protected VpnServer doInBackground(String... params)
		{
			return anonymousLogin(params);
		}

		@Override
		protected void onPostExecute(VpnServer result)
		{
			onAnonymousResult(result);
		}

		protected VpnServer anonymousLogin(String... params) {
			String username, password;
			username = params[0];
			password = params[1];

			IpRestService service = new IpRestService();
			return service.getAnonymousToken(username, password);
		}

		@Override
		protected void onPreExecute()
		{
			showProgress();
		}

		protected void onAnonymousResult(VpnServer server)
		{
			super.onPostExecute(server);
			// A null reply, or any non-zero rank or code, shows the single anonymous failure
			// message; this path has no add-email or reverify branch.
			hideProgress();

			// we have to get rank 0 and webservice rc 0 to get it.
			if (server != null && server.rank == 0 && server.webServiceRc == 0) {
				// sweet, we made it, have a wstoken
				MyApp.saveAccount(server.loginName, server.wsToken, server.radiusPassword, null, server.active);
				Intent i = new Intent(LoginActivity.this, MainActivity.class);
				i.putExtra(EXTRA_USERNAME, server.loginName);
				i.putExtra(EXTRA_TOKEN, server.wsToken);
				i.putExtra(EXTRA_RPW, server.radiusPassword);
				startActivity(i);
				finish();
			}
			else {
				showMessage(R.string.anonymous_login_fail);
			}
		}
	}

	public void onClickRegister(View view) {

		if (!MyApp.hasPhoneStatePermission()) {
			showMessage(R.string.phone_state_permissions_not_granted);
		}
		else if (NetUtils.isNetworkAvailable()) {
			Intent i = new Intent(this, RegisterActivity.class);
			// Request code 23 is matched in onActivityResult to prefill the username that comes
			// back.
			startActivityForResult(i, 23);
		}
		else {
			showMessage(R.string.nonetworkavailable);
		}
	}

	public void onClickForgotrPassword(View view) {
		String u = MyApp.getAppContext().getResources().getString(
				R.string.forgot_password_link);
		// The link comes from a string resource and is opened by whichever app handles ACTION_VIEW
		// for it.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
		startActivity(i);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both branches act only on whether data came back; AddEmailActivity returns data only
		// when the email was added.
		if (requestCode == 23) {   // register
			if (data != null) {
				data.getIntExtra(RegisterActivity.registerResultExtra, -1);
				String username = data.getStringExtra(RegisterActivity.usernameExtra);
				if (usernameField != null) {
					usernameField.setText(username);
				}
				showMessage(R.string.please_verify);
			}
		}
		else if (requestCode == 43) { // add email from login
			if (data != null) {
				String email = data.getStringExtra(AddEmailActivity.EMAIL_KEY);
				if (email != null) {
					showMessage(R.string.please_verify);
				}
			}
		}
	}

	/**
	 * This helper and clearMessage do nothing until onResume has found the view.
	 */
	private void showMessage(int msgId) {
		if (messageText != null) {
			messageText.setText(msgId);
		}
	}

	private void clearMessage() {
		if (messageText != null) {
			messageText.setText(null);
		}
	}

	private void showProgress() {
		if (progressDialog != null) {
			progressDialog.setMessage(getString(R.string.logging_in));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Any exception from dismiss is swallowed, so the result handling that follows always runs.
	 */
	private void hideProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Confirming sends the stored credentials through ReverifyTask; the negative button does
	 * nothing beyond the dialog's automatic dismissal.
	 */
	private void showReverifyDialog(final String username, final String password) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(R.string.reverify_message)
			.setTitle(R.string.reverify_title);
		b.setPositiveButton(R.string.reverify_send, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									new ReverifyTask().execute(username, password);
								}
							});
		b.setNegativeButton(R.string.cancel, new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		b.create().show();
	}

	private class ReverifyTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params)
		{
			return sendVerification(params);
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			handleVerifyResult(result);
		}


		protected Integer sendVerification(String... params) {
			String username = params[0];
			String password = params[1];
			IpRestService service = new IpRestService();
			return service.reverifyAccount(username, password);
		}

		/**
		 * Code 0 prompts the user to verify. Any other code, for example 30 for the not-needed
		 * text, or an unmapped code for the generic reverify failure, shows its message and
		 * vibrates for half a second.
		 */
		protected void handleVerifyResult(Integer exitCode) {
			if (exitCode == 0) {
				showMessage(R.string.please_verify);
			}
			else {  // handle error
				int msg = R.string.reverify_failed;
				if (exitCode == 2) {
					msg = R.string.login_invalid_credentials;
				}
				else if (exitCode == 26) {
					msg = R.string.reverify_no_email;
				}
				else if (exitCode == 30) {
					msg = R.string.reverify_not_needed;
				}

				showMessage(msg);

				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(500);
			}
		}
	}
}
