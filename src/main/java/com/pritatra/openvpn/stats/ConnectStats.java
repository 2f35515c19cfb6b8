/*
 * Static entry point for recording connection attempts. Each call builds a ConnectAttempt from the
 * current IP and cached region, saves it through the shared StatsDatabase, and bumps an in-memory
 * AttemptCounter keyed by target name. Web-service attempts are always counted but saved only when
 * they fail. Stored rows are later read with loadAttempts and removed by id with clearAttempts
 * once reported.
 */
package com.pritatra.openvpn.stats;

import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ConnectStats {
    private static StatsDatabase database;
    private static HashMap<String, AttemptCounter> counters;
    /**
     * Static fields initialize in text order, so this host name is read before the static block
     * opens the database.
     */
    static String webServicesHost = MyApp.getAppContext().getString(R.string.web_services_hostname);

    static {
        database = StatsDatabase.getInstance(MyApp.getAppContext());
        counters = new HashMap<>();
    }

    //Internal use.
    private static void countAttempt(String host, String intermediaryHost, int success) {
        // Counters are keyed by a composed name. Host "a" reached through "b" becomes "a(via b)",
        // which is kept apart from direct attempts to "a".
        String name = host;
        if (intermediaryHost != null) {
            name = host + "(via " + intermediaryHost + ")";
        }
        AttemptCounter counter = counters.get(name);
        if (counter == null) {
            counter = new AttemptCounter(name);
            counters.put(name, counter);
        }
        if (counter != null) {
            // Only 1 counts as a success; every other value is a failure.
            if (success == 1) {
                counter.successes++;
            } else {
                counter.failures++;
            }
        }
    }

    public static void recordHostAttempt(String host, int success) {
        recordAttempt(host, null, success);
    }


    public static void recordAttempt(String host, String intermediaryHost, int success) {
        // The stored row gets the current IP as fromIp, host as host, the intermediary as
        // denIp and the cached geo region as country.
        ConnectAttempt attempt = new ConnectAttempt(MyApp.getCurrentIp(), host, intermediaryHost,
                MyApp.getCachedGeoRegion(), success);
        database.saveAttempt(attempt);

        countAttempt(host, intermediaryHost, success);
    }


    public static void recordWebServicesAttempt(int success) {
        countAttempt(webServicesHost, null, success);

        //save database records for failures only
        if (success == 0) {
            ConnectAttempt attempt = new ConnectAttempt(MyApp.getCurrentIp(), webServicesHost, null,
                    MyApp.getCachedGeoRegion(), success);
            database.saveAttempt(attempt);
        }
    }

    /**
     * Unlike recordAttempt, the stored and counted host is always the web-services host, and the
     * argument is kept as the intermediary.
     */
    public static void storeAttempt(String intermediaryHost, int success) {
        database = StatsDatabase.getInstance(MyApp.getAppContext());

        ConnectAttempt attempt = new ConnectAttempt(MyApp.getCurrentIp(), webServicesHost, intermediaryHost,
                MyApp.getCachedGeoRegion(), success);
        database.saveAttempt(attempt);

        countAttempt(webServicesHost, intermediaryHost, success);
    }


    public static ArrayList<ConnectAttempt> loadAttempts(int count) {
        return database.loadAttempts(count);
    }


    public static void clearAttempts(ArrayList<ConnectAttempt> attempts) {
        for (ConnectAttempt attempt : attempts) {
            database.deleteAttempt(attempt.getId());
        }
    }


    public static int getAttemptCount() {
        return database.countAttempts();
    }

}
