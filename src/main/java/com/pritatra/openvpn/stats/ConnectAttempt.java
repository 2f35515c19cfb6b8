/*
 * Records one connection attempt: its source IP, host, intermediary, country, outcome and time in
 * whole seconds. One constructor rebuilds a stored row with its database id, and the other stamps
 * a new attempt with the current time. toJson shapes the attempt for upload.
 */
package com.pritatra.openvpn.stats;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectAttempt {
    private String fromIp;
    private String host;
    private String denIp;
    private String country;
    private boolean connected;
    private Date date;
    private long timeSeconds;
    private int id;
    public static final String TAG = "ConnectAttempt";



    public ConnectAttempt(int id, String fromIp, String host, String denIp, String country, int connected, long timeSeconds) {
        this.id = id;
        this.fromIp = fromIp;
        this.host = host;
        this.denIp = denIp;
        this.country = country;
        // Only 1 counts as connected; any other value is a failure.
        this.connected = connected == 1;
        // Stored times are in seconds, so they are multiplied by 1000 for Date.
        this.date = new Date(timeSeconds * 1000);
        this.timeSeconds = timeSeconds;
    }


    /**
     * New attempts get no id, so getId returns 0 until the row is read back from the database.
     */
    public ConnectAttempt(String fromIp, String host, String denIp, String country, int connected) {
        this.fromIp = fromIp;
        this.host = host;
        this.denIp = denIp;
        this.country = country;
        this.connected = connected == 1;
        this.date = new Date();
        // Integer division drops milliseconds: a clock reading of 12345678 ms stores 12345 s.
        this.timeSeconds = date.getTime() / 1000;
    }


    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A JSONException is logged and the object built so far is returned. Putting a null value
        // removes that key, so null fields are left out.
        try {
            json.put("fromip", this.fromIp);
            json.put("host", this.host);
            json.put("denip", this.denIp);
            json.put("connected", this.connected);
            json.put("time", this.timeSeconds);

            //Add "co" only if the country value is shorter than 2 characters.
            if (this.country != null && this.country.length() < 2) {
                json.put("co", this.country);
            }
        } catch (JSONException ex) {
            Log.i(TAG, "Error converting connectAttempt to JSON: " + ex.getMessage());
        }

        return json;
    }


    public long getTime() {
        return this.timeSeconds;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public String getHost() {
        return this.host;
    }

    public String getFromIp() {
        return this.fromIp;
    }

    public String getDenIp() {
        return this.denIp;
    }

    public String getCountry() {
        return this.country;
    }

    public int getId() {
        return this.id;
    }
}
