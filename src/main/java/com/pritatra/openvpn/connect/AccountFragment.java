/*
 * Shows the signed-in account's name, email, tier, remaining data, renewal date and an upgrade
 * hint. On each resume it registers a local broadcast receiver, shows a progress dialog and asks
 * AccountRestService for the account details. The reply arrives as an ACCOUNT_DETAILS broadcast,
 * which closes the dialog and fills the text views. onPause unregisters the receiver and closes
 * any dialog still showing, so replies only reach a visible fragment.
 */
package com.pritatra.openvpn.connect;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.activities.MainActivity;
import com.pritatra.openvpn.rest.AccountRestService;

public class AccountFragment extends Fragment {
    public static final String TAG = "AccountFragment";

    /**
     * Non-null only while a details request is pending. The receiver, the Cancel button and
     * onPause each clear it, so at most one of them dismisses it.
     */
    private ProgressDialog progressDialog = null;
    private TextView accountNameText;
    private TextView tierText;
    private TextView remainingText;
    private TextView renewsText;
    private TextView upgradeText;
    private TextView emailText;

    /**
     * Writes into the views found in onCreateView, so it must only be registered after the view
     * exists, which onResume guarantees.
     */
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // A missing result code reads as -1. Only 0 counts as success, and any other value
            // just shows the no-network toast and leaves the views unchanged.
            int result = intent.getIntExtra("com.pritatra.openvpn.rest.RC", -1);

            String email = intent.getStringExtra("com.pritatra.openvpn.rest.EMAIL");
            String tierName = intent.getStringExtra("com.pritatra.openvpn.rest.TIER_NAME");
            String dataRemaining = intent.getStringExtra("com.pritatra.openvpn.rest.DATA_REMAINING");
            String renewalDate = intent.getStringExtra("com.pritatra.openvpn.rest.RENEWAL_DATE");
            boolean anon = intent.getBooleanExtra("com.pritatra.openvpn.rest.ANONYMOUS", false);
            boolean limitReached = intent.getBooleanExtra("com.pritatra.openvpn.rest.LIMIT_REACHED", false);


            if (result == 0) {
                // The account name comes from the locally stored account, while the other fields
                // come from the broadcast.
                accountNameText.setText(MyApp.getAccount().getAccountName());

                // If the reply carries no email, a dash is shown.
                if (email != null)
                    emailText.setText(email);
                else
                    emailText.setText("-");

                tierText.setText(tierName);
                remainingText.setText(dataRemaining);
                renewsText.setText(renewalDate);

                // If over the limit, show the upgrade link
                if (limitReached) {
                    // The hint wording differs for anonymous accounts and for signed-in users.
                    if (anon) {
                        upgradeText.setText(R.string.account_get_more_data_anon);
                    } else {
                        upgradeText.setText(R.string.account_get_more_data_user);
                    }
                } else {
                    // Clears any hint left from an earlier reply once the account is back under
                    // its limit.
                    upgradeText.setText(null);
                }
            } else {
                MyApp.showToast(R.string.nonetworkavailable);
            }
        }
    };

    /**
     * Static, so every instance shares the tracker set by the most recent onCreate. While it stays
     * null, screen hits are skipped.
     */
    private static Tracker tracker = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            MyApp application = (MyApp) activity.getApplication();
            if (application != null) {
                tracker = application.getTracker();
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account, container, false);

        // Force the options menu to be reloaded.  It can get the wrong one because of
        // the back stack.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }

        // These references are replaced each time the view is recreated, so the receiver always
        // writes to the current layout.
        accountNameText = view.findViewById(R.id.account_name_text);
        tierText = view.findViewById(R.id.account_tier_text);
        remainingText = view.findViewById(R.id.remaining_this_cycle_text);
        renewsText = view.findViewById(R.id.account_renews_text);
        upgradeText = view.findViewById(R.id.upgrade_text);
        emailText = view.findViewById(R.id.email_text);

        return view;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "============= onResume===========");
        super.onResume();

        // Register for broadcasts from the account service
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(accountReceiver,
                new IntentFilter("com.pritatra.openvpn.rest.ACCOUNT_DETAILS"));

        // show progress while loading account details
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.account_loading));
        // Back and outside taps cannot close the dialog, so the Cancel button and the reply are
        // the only ways out.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the field first stops the receiver and onPause from dismissing
                        // this dialog again.
                        progressDialog = null;
                        dialog.dismiss();
                    }
                });

        progressDialog.show();

        // The result comes back asynchronously through the ACCOUNT_DETAILS broadcast handled by
        // accountReceiver.
        AccountRestService.requestAccountDetails();

        // Sends one screen view hit for "account_screen" per resume when a tracker exists.
        if (tracker != null) {
            String screenName = "account_screen";
            Log.i(TAG, "Setting screen name: " + screenName);
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "========== onPause =======");
        super.onPause();

        // Stop listening for intent broadcasts
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(accountReceiver);

        // Cleanup the progress dialog if one was left showing
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
