/*
 * Holds one account-status reply as public fields, including the server nodes offered to the
 * account. updateRemainingMb turns the tier limit and the bytes used this cycle into a megabyte
 * figure for display, and toString prints the fields used for logging.
 */
package com.pritatra.openvpn.rest;

import com.pritatra.openvpn.ServerNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Account status reply. locations starts empty, never null, and remainingMb shows "-" until
 * computed.
 */
public class AccountStatus {
    public int rc;
    public String loginName;
    public String percentRemaining;
    public String tier;
    public String tierName;
    public String tierMaxDataBytes;
    public String currentCycleDataUsedBytes;
    public boolean limitReached;
    public boolean anonymous;
    public String remainingMb;
    public Boolean tosAccepted;
    public List<ServerNode> locations;




    public AccountStatus(String loginName) {
        this.rc = 0;
        this.loginName = loginName;
        this.tier = null;
        this.tierName = null;
        this.tierMaxDataBytes = null;
        this.currentCycleDataUsedBytes = null;
        this.limitReached = false;
        this.anonymous = false;
        this.remainingMb = "-";
        this.tosAccepted = false;
        this.locations = new ArrayList<ServerNode>();
    }

    public void updateRemainingMb() {
        // Tiers "5" and "7" get a fixed symbol instead of a computed figure.
        if (tier.equals("5") || tier.equals("7")) {
            remainingMb = "\u221E";  //character 221E
        } else {
            try {
                // Both byte counts arrive as strings. A null or non-numeric value throws inside
                // the try and leaves remainingMb unchanged.
                Double total = Double.valueOf(tierMaxDataBytes);
                Double used = Double.valueOf(currentCycleDataUsedBytes);
                // Divides by 1000000, not 1048576. A total of 5000000000 minus 1500000000 used
                // gives "3500.0", and 2000000 minus 500000 gives "  1.5" padded to width 5. Usage
                // above the limit gives a negative figure.
                Double result = (total - used) / 1000000;
                remainingMb = String.format("%5.1f", result);  //can also use commas: %,5.1f
            } catch (Exception e) { }  // if anything fails, then just leave the previous value
        }
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("loginName: " + loginName + "\n");
        b.append("percentRemaining: " + percentRemaining + "\n");
        b.append("tier: " + tier + "\n");
        b.append("tierName: " + tierName + "\n");
        b.append("tier_max_data_bytes: " + tierMaxDataBytes + "\n");
        b.append("current_cycle_data_used_bytes: " + currentCycleDataUsedBytes + "\n");
        b.append("data_limit_reached: " + limitReached + "\n");
        b.append("anonymous: " + anonymous + "\n");
        b.append("tosAccepted: " + tosAccepted + "\n");
        return b.toString();
    }
}
