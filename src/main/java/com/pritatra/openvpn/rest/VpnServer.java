/*
 * Holds the login, passwords, token, endpoint and ranking for one VPN server login.
 */
package com.pritatra.openvpn.rest;

public class VpnServer {
    public String loginName;
    public String radiusPassword;
    public String wsToken;
    public String endpoint;
    public boolean active;
    public int webServiceRc;
    public int rank;

    public VpnServer(String loginName) {
        this.loginName = loginName;
        radiusPassword = null;
        wsToken = null;
        endpoint = null;
        active = false;
        // Starts at -1 until a reply code is stored.
        webServiceRc = -1;
        rank = 0;
    }

    /**
     * Prints only the login, password, token and reply code; endpoint, active and rank are left
     * out.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("loginName: " + loginName + "\n");
        b.append("radius_pw: " + radiusPassword + "\n");
        b.append("ws_token: " + wsToken + "\n");
        b.append("wsrc: " + webServiceRc + "\n");
        return b.toString();
    }

}
