/*
 * Lets a user whose account has no email attach one. Username and password arrive as extras from
 * the login screen, and the typed address is checked locally first. AddEmailTask then sends all
 * three to IpRestService.updateAccount off the main thread. handleResult turns the returned code
 * into either an OK result carrying the email or an on-screen error with a vibration.
 */
package com.pritatra.openvpn.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pritatra.openvpn.R;
import com.pritatra.openvpn.rest.IpRestService;

public class AddEmailActivity extends Activity {

	// for bundling
	public static String RESULT_KEY = "addemailresult";
	public static String USERNAME_KEY = "un";
	public static String PASSWORD_KEY = "pw";
	public static String EMAIL_KEY = "email";

	/**
	 * Both stay null when the activity is started without extras, and they are passed to
	 * updateAccount as they are.
	 */
	private String username = null;
	private String password = null;


	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_add_email);

		Intent i = getIntent();
		if (i != null) {
			Bundle b = i.getExtras();
			if (b != null) {
				username = b.getString(USERNAME_KEY);
				password = b.getString(PASSWORD_KEY);
			}
		}
	}

	private static boolean isValidEmail(String s) {
		return Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}

	public void onClickAddEmail(View view) {
		boolean errors = false;
		TextView msgText = findViewById(R.id.add_email_msg);
		msgText.setText(null);
		EditText emailText = findViewById(R.id.add_email);
		String email = emailText.getText().toString();

		// An empty string also fails the pattern check below, so for an empty field the format
		// message is the one left showing.
		if (email.isEmpty()) {
			msgText.setText(R.string.fieldmissing);
			errors = true;
		}

		if (!isValidEmail(email)) {
			msgText.setText(R.string.invalid_email_format);
			errors = true;
		}

		if (errors) {
			Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(500);
			return;
		}


		// we're good, kick off a task to add the email
		new AddEmailTask().execute(email);
	}

	/**
	 * Code 0 returns RESULT_OK with the email under EMAIL_KEY, which LoginActivity reads for
	 * request 43; any other code keeps the screen open, so 27 shows the already-associated text
	 * and an unmapped code such as 5 shows the generic failure.
	 */
	protected void handleResult(Integer exitCode, String email) {
		if (exitCode == 0) {
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra(EMAIL_KEY, email);
			// When this activity is embedded in a parent, the result is set on the parent so that
			// the caller receives it.
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, i);
			}
			else {
				getParent().setResult(Activity.RESULT_OK, i);
			}
			finish();
		}
		else {
			int msg = R.string.add_email_failed;
			if (exitCode == 2) {
				msg = R.string.login_invalid_credentials;
			}
			else if (exitCode == 27) {
				msg = R.string.email_already_associated;
			}
			else if (exitCode == 28) {
				msg = R.string.invalid_email;
			}
			else if (exitCode == 29) {
				msg = R.string.email_in_use;
			}

			TextView msgText = findViewById(R.id.add_email_msg);
			if (msgText != null) {
				msgText.setText(msg);
			}
			Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(500);
		}
	}


	private class AddEmailTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Set in doInBackground and read in onPostExecute, so the address reported back is the one
		 * that was submitted.
		 */
		private String email = null;

		@Override
		protected Integer doInBackground(String... params) {
			return addEmail(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleResult(result, email);
		}

		protected Integer addEmail(String... params) {
			email = params[0];
			IpRestService service = new IpRestService();
			return service.updateAccount(username, password, email);
		}
	}
}
