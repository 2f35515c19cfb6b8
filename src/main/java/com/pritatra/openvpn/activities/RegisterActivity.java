/*
 * Collects a registration form, checks it locally and submits it through IpRestService off the
 * main thread. onClickRegister reads every field and marks each problem on its own field. It then
 * either shows a form error with a vibration, or opens a non-cancelable progress dialog and starts
 * RegisterTask with a RegistrationData bundle. RegisterTask adds a device hash from AnonymousId
 * and calls register. Back on the main thread, it closes the dialog and either returns the result
 * code and username to the caller and finishes, or shows an error message.
 */
package com.pritatra.openvpn.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pritatra.openvpn.AnonymousId;
import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.connect.ConnectFragment;
import com.pritatra.openvpn.rest.IpRestService;

import java.util.regex.Pattern;

public class RegisterActivity extends Activity
{
	/**
	 * Extra keys under which a successful result code and the registered username are returned to
	 * the caller.
	 */
	public static String registerResultExtra = "registerresult";
	public static String usernameExtra = "username";
	/**
	 * Inclusive length bounds used by isValidUsername and isValidPassword. For example, "abc" (3
	 * characters) meets the username minimum, and a 21-character password fails.
	 */
	public static int minUsernameLength = 3;
	public static int maxUsernameLength = 50;
	public static int minPasswordLength = 6;
	public static int maxPasswordLength = 20;
	/**
	 * Usernames that begin with this prefix in any letter case are refused, so "Anonymous1" fails.
	 */
	private static String reservedUsernamePrefix = "anonymous";
	/**
	 * Shown while the request runs; dismissed and cleared in handleRegisterResult or onDestroy, so
	 * it is not left attached to a destroyed window.
	 */
	private ProgressDialog progressDialog;
	
	public RegisterActivity()
	{
		super();
		progressDialog = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		WebView tosview = findViewById(R.id.register_tos_webview);
		Resources res = getResources();
		String htmlData = res.getString(R.string.tosdata);
		// Shows the terms text from the tosdata string resource as HTML above the form.
		tosview.loadData(htmlData, "text/html", "UTF-8");
	}
	
	@Override
	protected void onDestroy()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}
	
	private static boolean isValidEmail(String target) 
	{
	    // Must match the whole string against Android's built-in email pattern, so an empty string
	    // fails.
	    return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	public static boolean isValidUsername(String username) 
	{
		if (username == null)
			return false;
		
		// Allows only letters, digits, dot, underscore, @ and hyphen, with at least one character.
		// "john.doe@x" passes; "john doe" fails on the space.
		if (!Pattern.matches("[a-zA-Z0-9\\._@-]+", username))
			return false;
		
		if (username.length() < minUsernameLength)
			return false;
		
		if (username.length() > maxUsernameLength)
			return false;
		
		if (username.toLowerCase().startsWith(reservedUsernamePrefix))
			return false;
		return true;
		
	}
	
	private boolean isValidPassword(String password)
	{
		if (password == null)
			return false;
		if (password.length() < minPasswordLength)
			return false;
		if (password.length() > maxPasswordLength)
			return false;
		return true;
	}
	
	/**
	 * All checks run even after one fails, so every bad field is marked in one pass. A later
	 * setError on the same field replaces an earlier one; an empty email, for example, ends with
	 * the format error rather than the missing-field error.
	 */
	public void onClickRegister(View v)
	{

		((TextView) findViewById(R.id.register_msg)).setText("");
		EditText firstname = findViewById(R.id.reg_firstname);
		String sFirstname = firstname.getText().toString();
		EditText surname = findViewById(R.id.reg_surname);
		String sSurname = surname.getText().toString();
		EditText desiredUsername = findViewById(R.id.reg_desired_username);
		String sUsername = desiredUsername.getText().toString();
		EditText email1 = findViewById(R.id.reg_email);
		String sEmail1 = email1.getText().toString();
		EditText email2 = findViewById(R.id.reg_retypeemail);
		String sEmail2 = email2.getText().toString();
		EditText password = findViewById(R.id.reg_password);
		// Only the two password fields have their old errors cleared here before the checks run.
		password.setError(null);
		String sPassword = password.getText().toString();
		EditText password2 = findViewById(R.id.reg_retypepassword);
		password2.setError(null);
		String sPassword2 = password2.getText().toString();
		boolean isEmailOptedIn = ((CheckBox) findViewById(R.id.register_chk_email_optin)).isChecked();
		boolean error = false;
		
		if (sFirstname.isEmpty())
		{
			firstname.setError(getString(R.string.fieldmissing));
			error = true;
		}
		if (sSurname.isEmpty())
		{
			surname.setError(getString(R.string.fieldmissing));
			error = true;
		}
		if (sUsername.isEmpty())
		{
			desiredUsername.setError(getString(R.string.fieldmissing));
			error = true;
		}
		if (sEmail1.isEmpty())
		{
			email1.setError(getString(R.string.fieldmissing));
			error = true;
		}
		if (sPassword.isEmpty())
		{
			password.setError(getString(R.string.fieldmissing));
			error = true;
		}
		if (sPassword2.isEmpty())
		{
			password2.setError(getString(R.string.fieldmissing));
			error = true;
		}
		
		if (!isValidEmail(sEmail1))
		{
			email1.setError(getString(R.string.invalid_email_format));
			error = true;
		}
		if (!isValidEmail(sEmail2))
		{
			email2.setError(getString(R.string.invalid_email_format));
			error = true;
		}
		
		// Length is checked only when both passwords match, so a mismatch shows the mismatch
		// message rather than a length message.
		if (!sPassword.equals(sPassword2))
		{
			password.setError(getString(R.string.password_mismatch));
			password2.setError(getString(R.string.password_mismatch));
			error = true;
		}
		else
		{
			if (!isValidPassword(sPassword))
			{
				password.setError(getString(R.string.invalid_password));
				password2.setError(getString(R.string.invalid_password));
				error = true;
			}
		}
		
		// Runs after the format checks, so two different but well-formed addresses end with the
		// mismatch error on both fields.
		if (!sEmail1.equals(sEmail2))
		{
			email1.setError(getString(R.string.email_mismatch));
			email2.setError(getString(R.string.email_mismatch));
			error = true;
		}

		if (!isValidUsername(sUsername))
		{
			desiredUsername.setError(getString(R.string.invalid_username));
			error = true;
		}
		
		if (error)
		{
			TextView msg = findViewById(R.id.register_msg);
			msg.setText(R.string.register_form_error);
			Vibrator vs = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vs.vibrate(500);
		}
		else
		{
			// Non-cancelable, so Back cannot dismiss it while RegisterTask runs.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.registering));
			progressDialog.setCancelable(false);
			progressDialog.show();
			RegistrationData data = new RegistrationData(sFirstname, sSurname, sUsername, sEmail1, sPassword, isEmailOptedIn);
			new RegisterTask().execute(data);
		}
	}

	  /**
	   * Carries the form values from the main thread into RegisterTask.doInBackground.
	   */
	  private class RegistrationData
	  {
		  String firstName;
		  String surname;
		  String username;
		  String email;
		  String password;
		  boolean emailOptIn;
			RegistrationData(String firstName, String surname, String username, String email, String password, boolean emailOptIn)
			{
			  this.firstName = firstName;
			  this.surname = surname;
			  this.username = username;
			  this.email = email;
			  this.password = password;
			  this.emailOptIn = emailOptIn;
			}
	  }

	  
	  
	  
	  private class RegisterTask extends AsyncTask<RegistrationData, Integer, Integer>
		{
			/**
			 * Kept on the task so handleRegisterResult, which runs on the main thread, can return
			 * the username.
			 */
			String username = null;
			@Override
			protected Integer doInBackground(RegistrationData... params)
			{
				String firstName = params[0].firstName;
				String surname = params[0].surname;
				String username = params[0].username;
				String email = params[0].email;
				String password = params[0].password;
				boolean isEmailOptedIn = params[0].emailOptIn;
				// The device hash is computed on the background thread and sent along with the
				// registration.
				String deviceHash = AnonymousId.buildDeviceHash(MyApp.getAppContext().getApplicationContext());
				this.username = params[0].username;
				IpRestService service = new IpRestService();
				return service.register(firstName, surname, username, email, password, isEmailOptedIn, deviceHash);
			}
			
			protected void handleRegisterResult(int result)
			{
				// If the activity is already finishing, the result is dropped and onDestroy takes
				// care of the progress dialog.
				if (isFinishing())
					return;
				
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// 0 is success, 13 and 14 are successful registrations with extra state
				if (result == 0 || result == 14 || result == 13) 
				{
					// The intent carries the result code and username back through setResult. When
					// this activity is embedded in a parent, the result is set on the parent
					// instead.
					Intent returnIntent = new Intent(RegisterActivity.this, ConnectFragment.class);
					returnIntent.putExtra(registerResultExtra, result);
					returnIntent.putExtra(usernameExtra, username);
					if (getParent() == null) 
					{
						setResult(Activity.RESULT_OK, returnIntent);
					}
					else
					{
						getParent().setResult(Activity.RESULT_OK, returnIntent); 
					}
					finish();
				}
				else
				{
					// Known failure codes choose a specific message, for example 6 gives
					// duplicate_username and 19 gives duplicate_hardware_id; any other code shows
					// register_failed.
					int msgid = R.string.register_failed;
					if (result == 6) {
						msgid = R.string.duplicate_username;
					}
					else if (result == 1) {
						msgid = R.string.invalid_username;
					}
					else if (result == 2) {
						msgid = R.string.invalid_password;
					}
					else if (result == 5) {
						msgid = R.string.invalid_email;
					}
					else if (result == 7) {
						msgid = R.string.duplicate_email;
					}
					else if (result == 19) {
						msgid = R.string.duplicate_hardware_id;
					}
					TextView errmsg = findViewById(R.id.register_msg);
					errmsg.setText(msgid);
					Vibrator vs = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vs.vibrate(500);
				}
			}
			
			@Override
			protected void onPostExecute(Integer result)
			{
				handleRegisterResult(result);
			}
			
			
	    }
	  

}
