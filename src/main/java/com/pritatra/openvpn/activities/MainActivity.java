/*
 * Runs the signed-in part of the app. It shows a connect, account, status, help or about fragment
 * in one container, picks the next screen from account and terms state, and runs the permission
 * requests that gate that choice. onCreate builds the no-network dialog and starts a version
 * check, and onResume registers the connection and terms receivers. onPostResume starts the chain:
 * the phone-state permission, then navigateToNextScreen, which leads to login, the terms dialog or
 * showConnectFragment, where location is settled first. Progress is kept in static flags on MyApp
 * that the permission callbacks set, so each step resumes where the last one stopped.
 */
package com.pritatra.openvpn.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.pritatra.openvpn.ConnectionChangeReceiver;
import com.pritatra.openvpn.DeviceInfo;
import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.NetUtils;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.VersionRange;
import com.pritatra.openvpn.connect.AboutFragment;
import com.pritatra.openvpn.connect.AccountFragment;
import com.pritatra.openvpn.connect.ConnectFragment;
import com.pritatra.openvpn.connect.HelpFragment;
import com.pritatra.openvpn.connect.StatusFragment;
import com.pritatra.openvpn.connect.TosDialogFragment;
import com.pritatra.openvpn.rest.CheckVersionRestService;
import com.pritatra.openvpn.rest.IpRestService;

public class MainActivity extends Activity
{

	public static final String TAG = "MainActivity";
	/**
	 * Built in onCreate, then shown or dismissed by connectionReceiver, and shown by the home and
	 * account menu items when NetUtils reports no network.
	 */
	private static AlertDialog noConnectionDialog;
	private static AlertDialog.Builder dialogBuilder;
	/**
	 * Registered in onResume and removed in onPause, so it reacts to connection broadcasts only
	 * while this activity is in the foreground.
	 */
	private static ConnectionChangeReceiver connectionReceiver;
	private String username;
	/**
	 * Id of the last chosen menu item; onPrepareOptionsMenu gives only the matching item its
	 * selected icon. It starts at home, so home is highlighted before any choice is made.
	 */
	private int selectedMenuItem;
	
	public MainActivity()
	{
		super();
		username = null;
		selectedMenuItem = R.id.main_action_home;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "=============  onActivityCreated===========");
		// The dialog must exist before onResume registers connectionReceiver, because the receiver
		// reads it on every broadcast.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.no_network_title);
		builder.setMessage(R.string.network_required);
		noConnectionDialog = builder.create();
		
		// Makes the dialog follow the network state: it is shown only when the network is down and
		// the dialog is not up, and dismissed only when the network is back and the dialog is
		// showing. A broadcast that brings no change does nothing.
		connectionReceiver = new ConnectionChangeReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (NetUtils.isNetworkAvailable() && noConnectionDialog.isShowing())
					noConnectionDialog.dismiss();
				else if (!NetUtils.isNetworkAvailable() && !noConnectionDialog.isShowing())
					noConnectionDialog.show();
			}
		};
		
		// The account is loaded here, before onResume and navigateToNextScreen read
		// MyApp.getAccount().
		MyApp.loadAccount();
		
		getActionBar().show();
		setContentView(R.layout.activity_main);
		// The username handed over by LoginActivity is stored in MyApp; if the extra is absent,
		// getStringExtra passes null.
		Intent intent = getIntent();
		if (intent != null )
			MyApp.setLastUsername(intent.getStringExtra(LoginActivity.EXTRA_USERNAME));

		//  get version info on create.  if too old show a non-cancelable dialog, if outdated show a selectable dialog
		LocalBroadcastManager.getInstance(this).registerReceiver(versionReceiver, new IntentFilter("com.pritatra.openvpn.rest.VERSION_INFO"));
		createNotificationChannel();
		// versionReceiver is registered on the line above, before this request goes out, so a fast
		// reply is not lost.
		CheckVersionRestService.requestVersionCheck();		
	}
	
	private void createNotificationChannel() {
	    // Create the NotificationChannel, but only on API 26+ because
	    // the NotificationChannel class is new and not in the support library
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        CharSequence name = getString(R.string.channel_name);
	        String description = getString(R.string.channel_description);
	        int importance = NotificationManager.IMPORTANCE_DEFAULT;
	        // Notifications meant for this channel must use the id "SRVPN" to be shown on API 26
	        // and later.
	        NotificationChannel channel = new NotificationChannel("SRVPN", name, importance);
	        channel.setDescription(description);
	        // Register the channel with the system; you can't change the importance
	        // or other notification behaviors after this
	        NotificationManager notificationManager = getSystemService(NotificationManager.class);
	        notificationManager.createNotificationChannel(channel);
	    }
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(TAG, "    --------- onPause");
		// The connection and navigation receivers are dropped on pause, as onResume registers them
		// again; the version receiver stays registered until onDestroy.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(navigationReceiver);
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "    --------- onResume");
		LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(this);
		// While the activity is in the foreground, a terms-accepted broadcast from
		// TosDialogFragment reruns navigateToNextScreen.
		localBroadcastMgr.registerReceiver(connectionReceiver, new IntentFilter(ConnectionChangeReceiver.locationAction));
		localBroadcastMgr.registerReceiver(navigationReceiver, new IntentFilter(TosDialogFragment.tosAcceptedAction));

		// Device info is reported only when there is a connection and a known username. The task
		// runs on the thread pool, so it does not wait behind other AsyncTasks on the default
		// serial executor.
		if (NetUtils.isConnected(MyApp.getAppContext()) && MyApp.getAccount().getUsername() != null)
		{
		    new ReportPhoneTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "    --------- onDestroy");
		// versionReceiver is registered in onCreate and removed only here, so a version reply can
		// still arrive while the activity is paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(versionReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(navigationReceiver);
	}
	
	@Override
	protected void onPostResume()
	{
		Log.d(TAG, "    --------- onPostResume");
		super.onPostResume();
		// phoneStateSettled false means the phone-state question is not settled yet, so ask. Once
		// settled, a missing permission still moves on; otherwise navigation waits for
		// MyApp.shouldNavigate.
		if (!MyApp.phoneStateSettled)
		{
			requestRequiredPermissions();
		}
		else if (MyApp.phoneStateSettled && !MyApp.hasPhoneStatePermission())
		{
			navigateToNextScreen();
		}
		else if (MyApp.shouldNavigate())
		{
			navigateToNextScreen();
		}
	}

	/**
	 * Reruns navigateToNextScreen after the terms dialog, so the screen choice is made again with
	 * the current terms state.
	 */
	private BroadcastReceiver navigationReceiver = new BroadcastReceiver()
	{ 
		@Override
		public void onReceive(Context context, Intent intent)
		{
		    navigateToNextScreen();
		}
	};
	
	// Receives the result of the version check
	// and shows an update dialog if needed
	private BroadcastReceiver versionReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing code reads as -1, so only an explicit 0 can lead to a dialog.
			int resultCode = intent.getIntExtra("com.pritatra.openvpn.rest.VERSION_RC", -1);
			String minVersion = intent.getStringExtra("com.pritatra.openvpn.rest.VERSION_FLOOR");
			String maxVersion = intent.getStringExtra("com.pritatra.openvpn.rest.VERSION_LATEST");

			if (resultCode == 0)
			{
				VersionRange range = new VersionRange();
				range.setMaxVersion(maxVersion);
				range.setMinVersion(minVersion);
				// The range is stored in MyApp whether or not a dialog follows.
				MyApp.setVersionRange(range);


				String currentVersion = MyApp.getVersionName();
				boolean cancelable = true;
				// cancelable and too old don't go together.
				int title = 0;
				int msg = 0;

				if (range != null)
				{
					// The floor is checked first, so a version below both bounds gets the
					// non-cancelable too-old dialog and not the update offer. When neither check
					// holds, msg stays 0 and no dialog is shown.
					if (range.isBelowMin(currentVersion))
					{
						title = R.string.version_too_old_title;
						msg = R.string.version_too_old_msg;
						cancelable = false;
					}
					else if (range.isBelowMax(currentVersion))
					{
						msg = R.string.new_version_available_msg;
						title = R.string.new_version_available_title;
					}

					if (msg != 0)
					{
						showVersionDialog(title, msg, cancelable);
						return;
					}
				}
			}
			return;
		}
	};


	/**
	 * Reuses the fragment tagged "connect_fragment" if the manager still holds it; otherwise a new
	 * one is created. Either way it is placed in the container under that tag.
	 */
	private void showConnectFragment()
	{
		Log.d(TAG, "    --------- showConnectFragment");

		// locationSettled becomes true once location is granted or finally declined. Until then, go
		// through checkLocationPermission, which calls back here.
		if  (!MyApp.locationSettled)
		{
			Log.d(TAG, "Checking location permission");
			checkLocationPermission();
		}
		else
		{
			Log.d(TAG, "Location is settled.  Continue to connect screen.");

			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ConnectFragment frag = (ConnectFragment) fm.findFragmentByTag("connect_fragment");
			if (frag == null)
			{
				frag = new ConnectFragment();
			}
			
			ft.replace(R.id.fragment_container, frag, "connect_fragment");
			// Every screen change in this class is added to the back stack, so Back returns to the
			// previous fragment.
			ft.addToBackStack(null);
			ft.commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		FragmentManager fm = getFragmentManager();
		// Stored before the switch, so the next menu preparation highlights this item even when
		// the screen did not change because the network was down.
		selectedMenuItem = item.getItemId();
		
		switch (item.getItemId())
		{
		// Home and account need the network; without it they only show noConnectionDialog. Home
		// goes through showConnectFragment, so the location step still applies.
		case R.id.main_action_home:
			if (NetUtils.isNetworkAvailable())
			{
				showConnectFragment();
			}
			else
			{
				noConnectionDialog.show();
			}
			return true;
			
		case R.id.main_action_account:
		{
			if (NetUtils.isNetworkAvailable())
			{
				FragmentTransaction ft = fm.beginTransaction();
				AccountFragment frag = (AccountFragment) fm.findFragmentByTag(AccountFragment.TAG);
				if (frag == null)
				{
					frag = new AccountFragment();
				}
				ft.replace(R.id.fragment_container, frag);
				ft.addToBackStack(null);
				ft.commit();
			}
			else
			{
				noConnectionDialog.show();
				return true;
			}
			return true;
		}
		
		// Status, help and about need no network and follow the same pattern: reuse the fragment
		// if found, otherwise create it.
		case R.id.main_action_status:
		{
			FragmentTransaction ft = fm.beginTransaction();
			StatusFragment frag = (StatusFragment) fm.findFragmentByTag(StatusFragment.TAG);
			if (frag == null)
			{
				frag = new StatusFragment();
			}
			ft.replace(R.id.fragment_container, frag);
			ft.addToBackStack(null);
			ft.commit();
			return true;
		}
		
		case R.id.main_action_help:
		{
			FragmentTransaction ft = fm.beginTransaction();
			HelpFragment frag = (HelpFragment) fm.findFragmentByTag(HelpFragment.TAG);
			if (frag == null)
			{
				frag = new HelpFragment();
			}
			ft.replace(R.id.fragment_container, frag);
			ft.addToBackStack(null);
			ft.commit();
			return true;
		}
		
		case R.id.main_action_about:
		{
			FragmentTransaction ft = fm.beginTransaction();
			AboutFragment frag = (AboutFragment) fm.findFragmentByTag(AboutFragment.TAG);
			if (frag == null)
			{
				frag = new AboutFragment();
			}
			ft.replace(R.id.fragment_container, frag);
			ft.addToBackStack(null);
			ft.commit();
			return true;
		}
		
		case R.id.main_action_logout:
		{
			// Logs out through the application object, then replaces this activity with the login
			// screen.
			MyApp app = (MyApp) getApplication();
			if (app != null)
			{
				app.logout();
			}
			openLoginScreen();
			return true;
		}
		
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * finish() removes this activity, so Back from the login screen does not return to the
	 * signed-in screens.
	 */
	private void openLoginScreen()
	{
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem mi;

		
		// Each item gets its selected icon only when its id equals selectedMenuItem; all others
		// get the plain icon.
		mi = menu.findItem(R.id.main_action_home);
		if (selectedMenuItem == R.id.main_action_home)
			mi.setIcon(R.drawable.menu_icon_home_selected);
		else
			mi.setIcon(R.drawable.menu_icon_home);
				
		mi = menu.findItem(R.id.main_action_account);
		if (selectedMenuItem == R.id.main_action_account)
			mi.setIcon(R.drawable.menu_icon_account_selected);
		else
			mi.setIcon(R.drawable.menu_icon_account);
		
		mi = menu.findItem(R.id.main_action_status);
		if (selectedMenuItem == R.id.main_action_status)
			mi.setIcon(R.drawable.menu_icon_about_selected);
		else
			mi.setIcon(R.drawable.menu_icon_about);

		mi = menu.findItem(R.id.main_action_about);
		if (selectedMenuItem == R.id.main_action_about)
			mi.setIcon(R.drawable.menu_icon_about_selected);
		else
			mi.setIcon(R.drawable.menu_icon_about);

		mi = menu.findItem(R.id.main_action_help);
		if (selectedMenuItem == R.id.main_action_help)
			mi.setIcon(R.drawable.menu_icon_help_selected);
		else
			mi.setIcon(R.drawable.menu_icon_help);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * The positive button opening get_latest_app_url is added only if some activity can handle
	 * that link. If none can, no dialog appears at all, and a short toast is shown instead: the
	 * too-old text for a forced update, otherwise the new-version title.
	 */
	private void showVersionDialog(int title, int msg, boolean cancellable)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String appUrl = getApplicationContext().getString(R.string.get_latest_app_url);
		intent.setData(Uri.parse(appUrl));

		// Verify that the intent will resolve to an activity
		if (intent.resolveActivity(getPackageManager()) != null) 
		{
			builder.setPositiveButton(R.string.take_me_there, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String appUrl = getApplicationContext().getString(R.string.get_latest_app_url);
					intent.setData(Uri.parse(appUrl));
					startActivity(intent);
				}
			});
		}
		
		if (cancellable)
		{
			builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
		}
		else
		{
			// A forced update has no Not now button, and Back or a touch outside cannot dismiss
			// it.
			builder.setCancelable(false);
		}

		
		if (intent.resolveActivity(getPackageManager()) != null)
			builder.show();
		else
		{
			if (!cancellable)
			{
				Toast.makeText(this, R.string.version_too_old_msg, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, R.string.new_version_available_title, Toast.LENGTH_SHORT).show();
			}
		}
		return;
		
	}
	
	
    /**
     * Any earlier "tosdialog" fragment is removed in the same transaction, so repeated navigation
     * leaves a single terms dialog on screen.
     */
    private void showTosDialog()
    {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("tosdialog");
		if (prev != null)
		{
			ft.remove(prev); 
		}
		ft.addToBackStack(null);
		TosDialogFragment df = new TosDialogFragment();
		df.show(ft, "tosdialog");
		return;
    }
    
	/**
	 * No account goes to login, an account that has not accepted the terms gets the terms dialog,
	 * and one that has goes on toward the connect screen.
	 */
	private void navigateToNextScreen()
	{
		if (MyApp.getAccount().getUsername() == null)
		{
			openLoginScreen();
		}
		else
		{
			if (!MyApp.isTosAccepted())
			{
				showTosDialog();
			}
			else
			{
				showConnectFragment();
			}
		}
		return;
	}
	
	/**
	 * The OK button sends the same request, code 1111, as the direct path, so either way the
	 * answer lands in the 1111 branch of onRequestPermissionsResult.
	 */
	private void showPhoneStateRationale(final Activity hostActivity) 
	{
		Log.d(TAG, "-- showRationaleForPermission");

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
		dialogBuilder.setMessage(R.string.phone_state_justification);
		dialogBuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				String[] permissions = new String[] { Manifest.permission.READ_PHONE_STATE };
				ActivityCompat.requestPermissions(hostActivity, permissions, 1111);
				dialog.cancel();
			}
		});
		dialogBuilder.show();
	}	

	private void showLocationRationale(final Activity hostActivity) 
	{
		Log.d(TAG, "-- showRationaleForLocationPermission");
		// Counts rationale showings; the 2222 branch stops asking again once this reaches
		// MyApp.maxLocationRationales.
		MyApp.locationRationales++;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
		dialogBuilder.setMessage(R.string.location_justification);
		dialogBuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				String[] permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };
				ActivityCompat.requestPermissions(hostActivity, permissions, 2222);
				dialog.cancel();
			}
		});
		dialogBuilder.show();
	}

	
	/**
	 * onPostResume calls this while phone state is not settled. If the permission is already
	 * granted, it is marked granted and settled at once and navigation goes on here. Otherwise
	 * onRequestPermissionsResult receives the answer and does the navigating.
	 */
	private void requestRequiredPermissions()
	{
		Log.d(TAG, "-- doRequiredPermissionChecks");
		// ask for read phone state if it is not granted yet
		if (!MyApp.hasPhoneStatePermission())
		{
			// True after an earlier denial that was not final; then the explanation dialog comes
			// first, and its OK button makes the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,  Manifest.permission.READ_PHONE_STATE))
			{
				// explain why we need this permission
				showPhoneStateRationale(this);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE }, 1111);
			}
		}
		else
		{
		    MyApp.phoneStateGranted = true;
		    MyApp.phoneStateSettled = true;
		    navigateToNextScreen();
		}

		
	}
	
	/**
	 * Follows the same steps as the phone-state check, for coarse location and with request code
	 * 2222. showConnectFragment calls it while locationSettled is false.
	 */
	private void checkLocationPermission()
	{
		Log.d(TAG, "-- checkLocationPermission");
		// ask for coarse location if it is not granted yet
		//  if true keep alive set to true go to connect.
		if (!MyApp.hasCoarseLocationPermission())
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,  Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				// explain why we need this permission
				showLocationRationale(this);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 2222);
			}
		}
		else
		{
		    // Setting locationSettled first makes the call below open the screen instead of coming
		    // back here.
		    MyApp.locationSettled = true;
		    showConnectFragment();
		}

	}

	/**
	 * Codes 1111 and 2222 match the requests made in this class; any other code matches no case
	 * and does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		Log.d(TAG, "-- onRequestPermissionsResult");
		switch (requestCode) 
		{
			case 1111: 
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
					{
					    MyApp.phoneStateGranted = true;
					    MyApp.phoneStateSettled = true;
					    navigateToNextScreen();
					}
					else
					{
					    // If a rationale can still be shown, leave phoneStateSettled false so the
					    // next onPostResume asks again. If not, the denial is final: mark it settled
					    // with phoneStateGranted false and continue without the permission.
					    boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);

						if (show)
						{
							return;
						}
						else
						{
				            MyApp.phoneStateSettled = true;
				            MyApp.phoneStateGranted = false;
						    navigateToNextScreen();
						}
					}
				}
				return;
			
			case 2222:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
				    MyApp.locationSettled = true;
				    showConnectFragment();
				    return;
				}
				
				// For example, with a maximum of 2 and one rationale shown so far, a denial keeps
				// asking. Once a second showing has raised locationRationales to 2, the next
				// denial settles location, even if a rationale could still be shown.
				boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);

				// While a rationale can still be shown and fewer than MyApp.maxLocationRationales
				// rationales have appeared, locationSettled stays false, so a later
				// showConnectFragment asks again. Otherwise continue without location.
				if (show && MyApp.locationRationales < MyApp.maxLocationRationales)
				{
					return;
				}
				else
				{
		            MyApp.locationSettled = true;
				    showConnectFragment();
				}
			}

		}
	}
	
    /**
     * Collects device info and sends it with the account username, off the main thread. The value
     * returned by logPhoneInfo is not used, so the outcome of the report changes nothing on
     * screen.
     */
    private class ReportPhoneTask extends AsyncTask<Void, Void, Void>
    {
		@Override
		protected Void doInBackground(Void... params)
		{
			Log.d(TAG, "--- ReportPhone ");
		    DeviceInfo device = new DeviceInfo();
		    device.collectDeviceInfo();
		    new IpRestService().logPhoneInfo(MyApp.getAccount().getUsername(), device).booleanValue();
			return null;
		}
    }
	

}
