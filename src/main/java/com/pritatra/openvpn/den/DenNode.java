/*
 * Holds one DEN's hostname together with its resolved IP, the node list fetched from it and the
 * time window in which it is active. DenRoot.applyTimeWindow assigns the window through
 * setTimePeriod, and isActive tests the current time against it. DenManager fills in the IP and
 * node list with setIp and setResponse. lookupRecord and lookupEntry read from that node list and
 * yield null until a response has been set.
 */
package com.pritatra.openvpn.den;

import android.util.Log;

import com.pritatra.openvpn.rest.NodeList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Wrapper class for DEN nodes.  Encapsulates state including the derived IP if it's been
 * resolved.  Also holds the response from the DEN list request if we've asked for a node
 * on this DEN.
 */
public class DenNode {
    public static final String TAG = "DenNode";

    private String ip;
    private String name;
    private NodeList response;
    private Date startTime;
    private Date endTime;

    /**
     * The window fields start as null, so setTimePeriod must run before isActive or toString, both
     * of which dereference them.
     */
    public DenNode(String name) {
        this.ip = null;
        this.name = name;
        this.startTime = null;
        this.endTime = null;
        this.response = null;
    }

    public void setTimePeriod(long start, long end) {
        this.startTime = new Date(start);
        this.endTime = new Date(end);
        Log.d(TAG, "Setting DEN " + this.name + " time period to start: " + this.startTime +
                ", end: " + this.endTime);
    }

    public String getIp() {
        return this.ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public NodeList getResponse() {
        return this.response;
    }

    public void setResponse(NodeList response) {
        this.response = response;
    }

    public boolean isActive() {
        Date now = new Date();
        // Both ends are inclusive: with a window of 1000 to 2000 ms, a time of exactly 2000 still
        // counts as active.
        if (now.before(startTime) || now.after(endTime)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the port string that the node list holds for nodeName, or null when no list has been
     * fetched yet.
     */
    public String lookupRecord(String nodeName) {
        if (response != null) {
            return response.getPort(nodeName);
        }
        return null;
    }

    public NodeList.Node lookupEntry(String nodeName) {
        if (response != null) {
            return response.getNode(nodeName);
        }
        return null;
    }

    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String retStr = "DNS Name: " + this.name + "\n" +
                "IP: " + this.ip + "\n" +
                "Start: " +  sdf.format(this.startTime) + "\n" +
                "End: " +  sdf.format(this.endTime) + "\n";
        if (this.response != null) {
            retStr += this.response.toString();
        }
        return retStr;
    }
}
