/*
 * Runs account lookups on the IntentService worker thread and reports each outcome as a local
 * broadcast. The static request methods start the service with an action, and onHandleIntent
 * routes that action to a handler that calls IpRestService with the stored username and password.
 * Details replies are passed on only as intent extras. Status replies also update the stored
 * account and its server list, including a copy of the nearest selected node. A static flag per
 * action drops new requests while one is pending, and each handler clears its own flag.
 */
package com.pritatra.openvpn.rest;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.pritatra.openvpn.LocationHelper;
import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.ServerNode;

public class AccountRestService extends IntentService {

    private static final String ACTION_ALL_ACCOUNT_DETAILS = "com.pritatra.openvpn.rest.action.ACCOUNT_DETAILS";
    private static final String ACTION_ACCOUNT_STATUS = "com.pritatra.openvpn.rest.action.ACCOUNT_STATUS";
    private static final String EXTRA_RECORD_STATS = "com.pritatra.openvpn.rest.extra.RECORD_STATS";

    /**
     * Set by the request methods and cleared by the handlers. The details flag is cleared only
     * after its broadcast, so a details request made while one is running is dropped. The status
     * flag is cleared as soon as handling starts.
     */
    private static boolean detailsQueued = false;
    private static boolean statusQueued = false;

    public AccountRestService() {
        super("RestService");
    }


    public static void requestAccountDetails() {
        if (!detailsQueued) {
            detailsQueued = true;
            Intent intent = new Intent(MyApp.getAppContext(), AccountRestService.class);
            intent.setAction(ACTION_ALL_ACCOUNT_DETAILS);
            MyApp.getAppContext().startService(intent);
        }
    }


    public static void requestAccountStatus(boolean record) {
        if (!statusQueued) {
            statusQueued = true;
            Intent intent = new Intent(MyApp.getAppContext(), AccountRestService.class);
            intent.setAction(ACTION_ACCOUNT_STATUS);
            intent.putExtra(EXTRA_RECORD_STATS, record);
            MyApp.getAppContext().startService(intent);
        }
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_ALL_ACCOUNT_DETAILS.equals(action)) {
                handleAccountDetails();
            } else if (ACTION_ACCOUNT_STATUS.equals(action)) {
                boolean record = intent.getBooleanExtra(EXTRA_RECORD_STATS, false);
                handleAccountStatus(record);
            }
        }
    }


    private void handleAccountDetails() {
        IpRestService rest = new IpRestService();
        String lName = MyApp.getAccount().getUsername();
        String pWord = MyApp.getAccount().getPassword();
        AccountDetails ad = rest.getAccount(lName, pWord);

        Intent broadcastIntent;
        // A null reply becomes a broadcast with RC -1 and no other extras, so receivers must check
        // RC before reading any field.
        if (ad != null) {
            broadcastIntent = new Intent("com.pritatra.openvpn.rest.ACCOUNT_DETAILS")
                    .putExtra("com.pritatra.openvpn.rest.RC", ad.rc)
                    .putExtra("com.pritatra.openvpn.rest.EMAIL", ad.email)
                    .putExtra("com.pritatra.openvpn.rest.TIER_NAME", ad.tierName)
                    .putExtra("com.pritatra.openvpn.rest.DATA_REMAINING", ad.dataRemaining)
                    .putExtra("com.pritatra.openvpn.rest.RENEWAL_DATE", ad.renewalDate)
                    .putExtra("com.pritatra.openvpn.rest.ANONYMOUS", ad.anonymous)
                    .putExtra("com.pritatra.openvpn.rest.LIMIT_REACHED", ad.limitReached);
        } else {
            broadcastIntent = new Intent("com.pritatra.openvpn.rest.ACCOUNT_DETAILS")
                    .putExtra("com.pritatra.openvpn.rest.RC", -1);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        detailsQueued = false;
    }


    private void handleAccountStatus(boolean record) {
        statusQueued = false; //Received request, clear flag so new requests can be queued.

        IpRestService rest = new IpRestService();
        String lName = MyApp.getAccount().getUsername();
        String pWord = MyApp.getAccount().getPassword();
        AccountStatus status = rest.getAccountStatus(lName, pWord, null, record);
        Intent broadcastIntent;

        if (status != null) {
            broadcastIntent = new Intent("com.pritatra.openvpn.rest.ACCOUNT_STATUS")
                    .putExtra("com.pritatra.openvpn.rest.RC", status.rc);

            // A nonzero rc is broadcast as it is, without touching the stored account.
            if (status.rc == 0) {
                // Takes the reply's tier only when the account has none yet, so an existing tier
                // is not overwritten here.
                if (MyApp.getAccount().getTier() == null) {
                    MyApp.setTier(status.tier);
                }

                // A missing or non-numeric tierMaxDataBytes leaves the account without a limit.
                Long max = null;
                try {
                    max = Long.valueOf(status.tierMaxDataBytes);
                } catch (NumberFormatException e) { }
                MyApp.getAccount().setPercentRemaining(status.percentRemaining);
                MyApp.getAccount().setRemainingMb(status.remainingMb);
                MyApp.getAccount().setTierMaxDataBytes(max);
                MyApp.getAccount().setCurrentCycleDataUsedBytes(status.currentCycleDataUsedBytes);
                // Only sets the flag; a false reply never clears a limit already recorded.
                if (status.limitReached) {
                    MyApp.getAccount().setLimitReached(true);
                }

                Location loc = LocationHelper.getBestLastLocation();
                MyApp.getAccount().persist(); //write all changes.

                if (status.locations != null && !status.locations.isEmpty()) {
                    ServerNode closeNode = null;
                    for (ServerNode node : status.locations) {
                        String name = node.hostName;
                        // Distance is computed only when a last location exists and the node is
                        // selected. Every node, rated or not, is still added under its host name
                        // with -1.
                        if (loc != null && node.selected) {
                            float[] result = new float[1];
                            // Location.distanceBetween writes the distance in meters into
                            // result[0], which becomes the node's rating.
                            Location.distanceBetween(node.lat, node.lng, loc.getLatitude(), loc.getLongitude(), result);
                            node.rating = result[0];
                            // Keeps the smallest rating: nodes at 1200 m and then 800 m leave the
                            // 800 m node. On a tie the first one stays, since the test is strict.
                            if (closeNode == null || closeNode.rating > node.rating) {
                                // Builds a separate ServerNode, so marking it blocked does not
                                // change the node added to the list.
                                closeNode = new ServerNode(node.nodeName);
                                closeNode.copyFrom(node);
                                closeNode.blocked = true;
                            }
                        }
                        MyApp.getAccount().addServerNode(-1, name, node);
                    }

                    // Added with 0 under the localized closest-location name only when at least
                    // one rated node was found.
                    if (closeNode != null) {
                        String groupName = MyApp.getAppContext().getResources().getString(R.string.closest_location);
                        MyApp.getAccount().addServerNode(0, groupName, closeNode);
                    }
                }

            }
        } else {
            broadcastIntent = new Intent("com.pritatra.openvpn.rest.ACCOUNT_STATUS")
                    .putExtra("com.pritatra.openvpn.rest.RC", -1);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

    }

}
