package com.pritatra.openvpn.rest;

import android.util.Log;

import com.pritatra.openvpn.DeviceInfo;
import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.ServerNode;
import com.pritatra.openvpn.VersionRange;
import com.pritatra.openvpn.stats.ConnectAttempt;
import com.pritatra.openvpn.stats.ConnectStats;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/**
 * Client of the web services: JSON over HTTPS to https://<web_services_hostname>/api/... Calls run
 * on the caller's thread and never throw; a call without an answer returns what its caller takes
 * as a failure (null, -1 or false).
 */
public class IpRestService {
    private static final String TAG = "IpRestService";
    private static final int TIMEOUT_MS = 15000;

    public VpnServer getToken(String username, String password, String clientType) {
        JSONObject r = call("login", json("username", username, "password", password, "client_type", clientType));
        return r == null ? new VpnServer(username) : toServer(r, username);
    }

    /** The server makes the anonymous account on first use. */
    public VpnServer getAnonymousToken(String anonId, String password) {
        JSONObject r = call("login/anonymous", json("username", anonId, "password", password));
        return r == null ? null : toServer(r, anonId);
    }

    public int register(String firstName, String surname, String username, String email, String password,
                        boolean optIn, String deviceHash) {
        return rc(call("register", json("first_name", firstName, "surname", surname, "username", username,
                "email", email, "password", password, "email_opt_in", optIn, "device_hash", deviceHash)));
    }

    public int updateAccount(String username, String password, String email) {
        return rc(call("account/email", json("username", username, "password", password, "email", email)));
    }

    public int reverifyAccount(String username, String password) {
        return rc(call("account/reverify", json("username", username, "password", password)));
    }

    public AccountDetails getAccount(String username, String password) {
        JSONObject r = call("account/details", json("username", username, "password", password));
        if (r == null) {
            return null;
        }
        AccountDetails d = new AccountDetails(r.optString("login_name", username));
        d.rc = rc(r);
        d.email = r.optString("email", null);
        d.tier = r.optString("tier", null);
        d.tierName = r.optString("tier_name", null);
        d.tierMaxDataBytes = r.optString("tier_max_data_bytes", null);
        d.currentCycleDataUsedBytes = r.optString("current_cycle_data_used_bytes", null);
        d.percentRemaining = r.optString("percent_remaining", null);
        d.dataRemaining = r.optString("data_remaining", d.dataRemaining);
        d.setRenewalDate(r.optString("renewal_date", null));
        d.limitReached = r.optBoolean("limit_reached");
        d.tosAccepted = r.optBoolean("tos_accepted");
        return d;
    }

    /**
     * The locations come as ServerNodes. record false (while connected) leaves the call out of the
     * web services statistics; via is not sent.
     */
    public AccountStatus getAccountStatus(String username, String password, String via, boolean record) {
        JSONObject r = call(url("account/status"), json("username", username, "password", password), record);
        if (r == null) {
            return null;
        }
        AccountStatus s = new AccountStatus(r.optString("login_name", username));
        s.rc = rc(r);
        s.tier = r.optString("tier", null);
        s.tierName = r.optString("tier_name", null);
        s.tierMaxDataBytes = r.optString("tier_max_data_bytes", null);
        s.currentCycleDataUsedBytes = r.optString("current_cycle_data_used_bytes", null);
        s.percentRemaining = r.optString("percent_remaining", null);
        s.limitReached = r.optBoolean("limit_reached");
        s.tosAccepted = r.optBoolean("tos_accepted");
        if (s.tier != null) {
            s.updateRemainingMb();
        }
        JSONArray a = r.optJSONArray("locations");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            ServerNode n = new ServerNode(o.optString("node_name", null));
            n.hostName = o.optString("host_name", n.nodeName);
            n.lat = o.optDouble("lat", 0.0);
            n.lng = o.optDouble("lng", 0.0);
            n.selected = o.optBoolean("selected");
            n.port = o.optString("port", null);
            n.ipAddress = o.optString("ip_address", null);
            n.dnsName = o.optString("dns_name", null);
            if (o.has("client_config_param")) {
                n.parseConfigParam(o.optString("client_config_param"));
            }
            s.locations.add(n);
        }
        return s;
    }

    public VersionRange getAppVersion() {
        JSONObject r = call("version", null);
        if (r == null || rc(r) != 0) {
            return null;
        }
        VersionRange v = new VersionRange();
        v.setMinVersion(r.optString("min_version", null));
        v.setMaxVersion(r.optString("max_version", null));
        return v;
    }

    /** Asks the DEN at denIp for its nodes; rc is the reply's (0 = good). */
    public NodeList getNodes(String token, String denIp) {
        JSONObject r = call("https://" + denIp + "/api/nodes", json("token", token), true);
        if (r == null) {
            return null;
        }
        NodeList list = new NodeList(denIp);
        list.rc = rc(r);
        JSONArray a = r.optJSONArray("nodes");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            list.addNode(o.optString("id"), o.optString("port", null), o.optString("xor_port", null),
                    o.optString("xor_mask", null));
        }
        return list;
    }

    public boolean logConnectionAttempts(String username, List<ConnectAttempt> attempts) {
        JSONArray a = new JSONArray();
        for (ConnectAttempt attempt : attempts) {
            a.put(attempt.toJson());
        }
        return rc(call("stats/attempts", json("username", username, "attempts", a))) == 0;
    }

    public boolean sendLog(String username, String log) {
        return rc(call("stats/log", json("username", username, "log", log))) == 0;
    }

    /** Sends the device facts; a fix goes only when hasGpsLocation()/hasNetworkLocation() allow. */
    public Boolean logPhoneInfo(String username, DeviceInfo d) {
        JSONObject device = json("device_id", d.deviceId, "phone_number", d.phoneNumber,
                "phone_type", d.getPhoneTypeName(), "network_type", d.getNetworkTypeName(),
                "network_country_iso", d.networkCountryIso, "network_operator", d.networkOperator,
                "network_operator_name", d.networkOperatorName, "sim_serial_number", d.simSerialNumber,
                "sim_country_iso", d.simCountryIso, "sim_operator", d.simOperator,
                "sim_operator_name", d.simOperatorName, "subscriber_id", d.subscriberId,
                "device_software_version", d.deviceSoftwareVersion, "bssid", d.bssid, "mac_address", d.macAddress,
                "android_id", d.androidId, "device_model", d.deviceModel, "cdma_network_id", d.cdmaNetworkId,
                "cdma_system_id", d.cdmaSystemId, "cdma_base_station_id", d.cdmaBaseStationId,
                "gsm_cid", d.gsmCid, "gsm_lac", d.gsmLac, "gsm_psc", d.gsmPsc);
        if (d.hasGpsLocation()) {
            putAll(device, "gps_lat", d.gpsLatitudeText, "gps_lng", d.gpsLongitudeText,
                    "gps_accuracy", d.gpsAccuracyText, "gps_time", d.gpsTimeText);
        }
        if (d.hasNetworkLocation()) {
            putAll(device, "net_lat", d.netLatitudeText, "net_lng", d.netLongitudeText,
                    "net_accuracy", d.netAccuracyText, "net_time", d.netTimeText);
        }
        return Boolean.valueOf(rc(call("stats/device", json("username", username, "device", device))) == 0);
    }

    /** This machine's public IP (as name) and its location, or null. */
    public Address lookupLocation() {
        JSONObject r = call("geo", null);
        if (r == null || !r.has("ip")) {
            return null;
        }
        Address a = new Address();
        a.name = r.optString("ip");
        a.city = r.optString("city", null);
        a.region = r.optString("region", null);
        a.countryName = r.optString("country", null);
        a.buildLabel();
        return a;
    }

    static String url(String path) {
        return "https://" + MyApp.getAppContext().getString(R.string.web_services_hostname) + "/api/" + path;
    }

    static JSONObject call(String path, JSONObject body) {
        return call(url(path), body, true);
    }

    /**
     * POSTs body (GET when null) and reads the JSON reply; null when there is none. The outcome
     * goes to the web services statistics when record is set.
     */
    static JSONObject call(String url, JSONObject body, boolean record) {
        JSONObject reply = null;
        HttpsURLConnection c = null;
        try {
            c = (HttpsURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                OutputStream out = c.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            reply = new JSONObject(in.hasNext() ? in.next() : "");
        } catch (Exception e) {
            Log.w(TAG, "No answer from " + url + ": " + e);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        if (record) {
            ConnectStats.recordWebServicesAttempt(reply != null ? 1 : 0);
        }
        return reply;
    }

    /** The reply's rc, -1 without a reply. */
    static int rc(JSONObject reply) {
        return reply == null ? -1 : reply.optInt("rc", -1);
    }

    /** A JSON object of key/value pairs; a null value is left out. */
    static JSONObject json(Object... kv) {
        return putAll(new JSONObject(), kv);
    }

    private static JSONObject putAll(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (Exception e) {
            Log.w(TAG, "JSON: " + e);
        }
        return o;
    }

    private static VpnServer toServer(JSONObject r, String username) {
        VpnServer s = new VpnServer(r.optString("login_name", username));
        s.webServiceRc = rc(r);
        s.rank = r.optInt("rank");
        s.wsToken = r.optString("ws_token", null);
        s.radiusPassword = r.optString("radius_password", null);
        s.active = r.optBoolean("active");
        return s;
    }
}
