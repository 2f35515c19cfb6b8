package com.pritatra.openvpn.den;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.NetUtils;
import com.pritatra.openvpn.crypto.AesCipher;
import com.pritatra.openvpn.rest.IpRestService;
import com.pritatra.openvpn.rest.NodeList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xbill.DNS.MXRecord;

/**
 * Maintains state related to DENs.  Current implementation is very basic, and
 * just splits time into equal length slices for each DEN root and each DEN at each root.
 */
public class DenManager {
    public static final String TAG = "DenManager";

    // Start time default is 5pm PDT, May 4, 2016.
    private static String poolName = "prod_one";
    private static long poolStartTime = 1462406400000L;
    /**
     * 28 days in milliseconds: 28*24*60*60*1000 = 2,419,200,000.
     */
    private static long poolPeriod = 28L * 24 * 60 * 60 * 1000;
    private static String encryptedPool = "19N7K4owC1mqV3HzytcCKS9aT0JqUYbae0rDzVAO3gJ/7SdDLrXLlI51RDCZTYlDtN46TnwVdbYJF0mNgieQJEpOAhQDkxn3P7/csOoQ" +
            "fwOrN1vNre1YEK8SQBbvYhvbFG472P5F94M6I7hXgIX2WEeACkJQ0cabsdZnH1EUH6d7Guo9GoVzroOFwTN4c9sbZRwzRo1bCImk9C9sem1OW+EYhHWRziUSoFMhPVw9" +
            "LH0Cezh5+0IRLjI+zNExcjPjwcAihp2T2t3lQzyFlR72LQ==";

    /**
     * These fields are static and shared by every DenManager. Each constructor replaces them,
     * while lock belongs to one instance.
     */
    private static ArrayList<DenRoot> rootPool;
    private static DenRoot currentRoot;
    private static DenNode currentDen;
    private Object lock = new Object();
    private static Calendar refreshDeadline;

    public DenManager() {
        try {
            // If decryption or loading throws, the earlier pool (null at first) is kept. With a
            // null pool selectRoot returns null and DEN is not used.
            rootPool = loadRootPool(AesCipher.decrypt(encryptedPool), poolStartTime, poolPeriod);
            updateRootWindow();
            currentRoot = selectRoot();
        } catch (Exception ex) {
            Log.d(TAG, "Couldn't decrypt root pool, DEN not in use");
        }
    }

    /**
     * The config is a colon-separated list of root names. Each root gets a window of length roll,
     * starting 1 ms after the previous end. With start 0 and roll 10 the windows are [0,10] and
     * [11,21]. The encoded name is what the cached list is checked against.
     */
    private ArrayList<DenRoot> loadRootPool(String rootPoolConfig, long startTime, long roll) {
        ArrayList<DenRoot> pool = new ArrayList<DenRoot>();
        Log.d(TAG, "Loading mission pool for " + poolName + ": " + rootPoolConfig);

        String[] roots = rootPoolConfig.split(":");
        for (String root: roots) {
            long endTime = startTime + roll;
            String encryptedRoot = null;
            try {
                encryptedRoot = AesCipher.encrypt(root);
            } catch (Exception ex) {
                encryptedRoot = root;
            }
            DenRoot denRoot = new DenRoot(root, encryptedRoot, startTime, endTime);
            pool.add(denRoot);
            startTime = endTime + 1;
        }
        return pool;
    }

    private void updateRootWindow() {
        if (rootPool == null || rootPool.size() == 0) {
            return;
        }
        // Set the final end time of the last root based on the default pool config.
        long endTime = poolStartTime + (poolPeriod * rootPool.size());
        long difference = poolPeriod * rootPool.size();
        // See if the current time is outside this period.  If so, time marches on based on
        // modulo "difference".
        long now = new Date().getTime();
        if (now > endTime) {
            // We're past the current period: apply modulo difference to get the new start time.
            // If date is beyond the final end time the period start time changes until
            // the final end time is for a window that includes current time.
            Log.d(TAG, "Current time " + now + " is outside the first pre-defined mission period that ended " +
                    endTime + "(" + new Date(endTime) + ").  Calculating new window.");
            long startTime = poolStartTime;
            // Moves forward by whole cycles until the window contains now. With an 84-day cycle
            // and now at day 200, the start moves to day 168 and the end to day 252.
            while (now > endTime) {
                startTime = startTime + difference;
                endTime = startTime + difference;
            }
            // Rewritten windows touch: each one starts at the previous end. setTimePeriod also
            // re-slices that root's DENs. While still in the first cycle, the windows from
            // loadRootPool stay as they are.
            for (DenRoot root : rootPool) {
                long rootEndTime = startTime + poolPeriod;
                root.setTimePeriod(startTime, rootEndTime);
                startTime = rootEndTime;
            }
        }
    }

    /**
     * Caches the choice in currentRoot. Returns null when the pool is empty or no root covers now.
     */
    private DenRoot selectRoot() {
        // First check if we've already decided on a root and its timespan is still valid.
        if (currentRoot != null) {
            if (currentRoot.isActive()) {
                return currentRoot;
            }
            currentRoot = null;
        }
        if (rootPool == null || rootPool.size() == 0) {
            return null;
        }
        // Choose a root based on the time at the moment.  For simplicity we'll just divide the time so
        // that each root gets 1/N when there are N elements in the pool.
        updateRootWindow();
        for (DenRoot root: rootPool) {
            if (root.isActive()) {
                currentRoot = root;
                return root;
            }
        }
        // No root is active.  Caller must take appropriate action and decide not to use DEN.
        return null;
    }

    /**
     * Does a synchronous DNS lookup and network request, so it must run off the UI thread. A
     * stored response is never fetched again. The resolved IP is kept even if the request fails.
     */
    public boolean fetchDenList() {
        if (currentDen == null) {
            return false;
        }
        boolean result = false;
        // Send a request to the current DEN to get the known nodes.
        if (currentDen.getResponse() != null) {
            return true;
        }
        // Resolve the DEN's name to an IP.
        String ip = NetUtils.resolveHostname(currentDen.getName());
        if (ip == null) {
            return false;
        }
        currentDen.setIp(ip);
        Log.d(TAG, "Requesting DEN node list for " + currentDen.getName() + "(" + currentDen.getIp() + ")");
        IpRestService service = new IpRestService();
        NodeList nodes = service.getNodes(MyApp.getAccount().getToken(), currentDen.getIp());
        if (nodes != null && nodes.rc == 0) {
            currentDen.setResponse(nodes);
            result = true;
        }
        return result;
    }

    /**
     * Picks the DEN that is currently active based on the root and the time of day.  NOTE:  This
     * method will do synchronous DNS requests and must not be called from a UI touching thread.
     * @return a fully initialized DenNode or null if no active root DEN lists can be resolved.
     */
    public DenNode selectDen(boolean resolve) {
        // First see if we already have an active DEN.  If we do, return it immediately.
        if (currentDen != null) {
            if (currentDen.isActive()) {
                // A failed lookup leaves the IP null, so a later call with resolve set tries
                // again.
                if (currentDen.getIp() == null && resolve) {
                    currentDen.setIp(NetUtils.resolveHostname(currentDen.getName()));
                }
                return currentDen;
            }
            currentDen = null;
        }
        DenRoot root = selectRoot();
        if (root != null) {
            if (!root.hasDens()) {
                // There are a few possible things to try.  First, this application may have used the DEN at
                // some point, and the user's prefs would have a cached list.
                if (resolve && !loadCachedNodes(root)) {
                    // If all else fails, this is the first time for this account using the period, so resolve the root
                    // and populate the DEN list for it.
                    queryRootNodes(root);
                }
            }
            // Null if no DENs were loaded or none covers the current time.
            currentDen = root.pickActiveDen();
        }
        if (currentDen != null && resolve) {
            if (currentDen.getResponse() == null) {
                fetchDenList();
            }
        }
        return currentDen;
    }

    /**
     * Public method returns DEN matching current root.  This is used to check if the DEN associated
     * with the account has changed.
     */
    public String getDenName(boolean resolve) {
        // Calls on one instance are serialized, but other instances share the same static state.
        synchronized (lock) {
            DenNode den = selectDen(resolve);
            return den != null ? den.getName() : null;
        }
    }

    private void queryRootNodes(DenRoot root) {
        Log.d(TAG, "Sending MX query for root " + root.getName());
        List<MXRecord> mxList = NetUtils.lookupMxRecords(root.getName());
        if (mxList != null) {
            Log.d(TAG, "Found " + mxList.size() + " records.");
            // Sorted ascending by getPriority(). This order sets which DEN gets which time slice, and it is
            // the order saved to the cache.
            Collections.sort(mxList, new Comparator<MXRecord>() {
                @Override
                public int compare(MXRecord lhs, MXRecord rhs) {
                    return lhs.getPriority() < rhs.getPriority() ? -1 : (lhs.getPriority() > rhs.getPriority()) ? 1 : 0;
                }
            });
            for (MXRecord mx: mxList) {
                String name = mx.getTarget().toString();
                // Drops a trailing dot so stored and cached names end without it.
                if (name.endsWith(".")) {
                    name = name.substring(0, name.length() - 1);
                }
                Log.d(TAG, "Adding DEN " + name + " to root " + root.getName());
                root.addDen(new DenNode(name));
            }
            // Cache this result so we don't have to requery in future runs.
            saveNodes(root);
            // Update the time window for the DEN list now that we have one.
            root.applyTimeWindow();
        } else {
            Log.d(TAG, "Didn't find any MX records.");
        }

    }

    public void clearRefreshDeadline() {
        refreshDeadline = null;
    }

    /**
     * isRefreshPending reports true until five minutes from now. After that, or after
     * clearRefreshDeadline, it reports false.
     */
    public void setRefreshDeadline() {
        refreshDeadline = Calendar.getInstance();
        refreshDeadline.add(Calendar.MINUTE, 5);
    }

    public boolean isRefreshPending() {
        if (refreshDeadline != null) {
            Date now = new Date();
            if (refreshDeadline.getTime().after(now)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        String pool = encryptedPool;
        // A 28-day period gives 672 hours and 28 days.
        long periodHours = poolPeriod / 1000 / 60 / 60;
        long periodDays = periodHours / 24;
        try {
            pool = AesCipher.decrypt(pool);
        } catch (Exception ex) {
            Log.d(TAG, "Couldn't decrypt root pool");
        }
        String poolManager = "Name: " + poolName + "\n" +
                "Start : " + poolStartTime + " ms (" + sdf.format(new Date(poolStartTime)) + ")\n" +
                "Period: " + poolPeriod + " ms (" + periodHours + " hours, "
                        + periodDays + " days) \n" +
                "Pool: " + pool + "\n";
        String curRootStr = "\nCurrent Root: ";
        if (currentRoot == null) {
            curRootStr += "-\n";
        } else {
            curRootStr += "\n" + currentRoot.toString() + "\n";
        }
        String curDenStr = "\nCurrent DEN: ";
        if (currentDen == null) {
            curDenStr += "-\n";
        } else {
            curDenStr += "\n" + currentDen.toString();
        }
        return poolManager + curRootStr + curDenStr;
    }

    /**
     * The cache holds one root: "rnn" is its encoded name and "rndl" its encrypted,
     * colon-separated DEN list. Returns true only when decryption succeeds; otherwise the caller
     * queries DNS.
     */
    private boolean loadCachedNodes(DenRoot root) {
        // Cached DEN list is only used if it was stored for the same encoded root.
        boolean result = false;
        Context context = MyApp.getAppContext();
        SharedPreferences dprefs = context.getSharedPreferences(
                "rnd", Context.MODE_PRIVATE);
        String rootName = dprefs.getString("rnn", null);
        if (rootName != null && rootName.equals(root.getEncodedName())) {
            String dnsListEnc = dprefs.getString("rndl", null);
            Log.d(TAG, "Found root node " + root.getName() + " in user prefs.");
            try {
                String dnsList = AesCipher.decrypt(dnsListEnc);
                result = true;
                String[] names = dnsList.split(":");
                for (String name: names) {
                    root.addDen(new DenNode(name));
                }
                root.applyTimeWindow();
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
            }
        }
        return result;
    }

    private void saveNodes(DenRoot root) {
        Context context = MyApp.getAppContext();
        SharedPreferences dprefs = context.getSharedPreferences(
                "rnd", Context.MODE_PRIVATE);
        String dnsList = root.serializeDens();
        SharedPreferences.Editor dprefsEditor = dprefs.edit();
        // Clearing first keeps only the newest root in the prefs. If encryption throws, nothing is
        // committed and the earlier cache stays.
        dprefsEditor.clear();
        dprefsEditor.putString("rnn", root.getEncodedName());
        try {
            dprefsEditor.putString("rndl", AesCipher.encrypt(dnsList));
            dprefsEditor.commit();
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }
}
