/*
 * Holds one account-details reply as public fields that callers fill in, with placeholders until
 * they do. The constructor marks a login name carrying the anonymous prefix as anonymous and swaps
 * its display name for a generated ghost name. setRenewalDate keeps only the date part of a
 * timestamp, and toString prints a subset of the fields for logging.
 */
package com.pritatra.openvpn.rest;

import com.pritatra.openvpn.AnonymousId;
import com.pritatra.openvpn.MyApp;

public class AccountDetails {
    public int rc;
    public String loginName;
    public String displayName;
    public String email;
    public String percentRemaining;
    public String tier;
    public String tierName;
    public String tierMaxDataBytes;
    public String currentCycleDataUsedBytes;
    public boolean limitReached;
    public boolean anonymous;
    public String dataRemaining;
    public String renewalDate;
    public Boolean tosAccepted;


    public AccountDetails(String loginName) {
        this.rc = 0;
        this.loginName = loginName;
        this.email = null;
        this.tier = null;
        this.tierName = null;
        this.tierMaxDataBytes = null;
        this.currentCycleDataUsedBytes = null;
        this.limitReached = false;
        this.anonymous = false;
        // A dash stands in for the remaining data until a caller sets it, while percentRemaining
        // is left null.
        this.dataRemaining = "-";
        this.renewalDate = null;
        this.tosAccepted = false;

        this.displayName = this.loginName;
        // A null login name is kept as the display name and is not treated as anonymous.
        if (this.loginName != null && this.loginName.startsWith(AnonymousId.anonPrefix)) {
            anonymous = true;
            this.displayName = AnonymousId.getGhostUser(MyApp.getAppContext().getApplicationContext());
        }
    }

    public void setRenewalDate(String date) {
        // Null or empty input returns early, leaving any earlier date (null at first) in place.
        if (date == null) {
            return;
        }
        if (date.isEmpty()) {
            return;
        }
        // Keeps the text before the first T, so "YYYY-MM-DDThh:mm" becomes "YYYY-MM-DD"; with no
        // T, or a T at index 0, the whole string is stored.
        int i = date.indexOf("T");
        if (i > 0) {
            this.renewalDate = date.substring(0,i);
        } else {
            this.renewalDate = date;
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
        return b.toString();
    }
}
