package com.pritatra.openvpn.rest;

/**
 * Records the account's acceptance of the terms with the web services. 0 means accepted, -1 no
 * answer.
 */
public class TosRestClient {

    public int acceptTos(String username, String password, Boolean optIn) {
        return IpRestService.rc(IpRestService.call("account/tos",
                IpRestService.json("username", username, "password", password, "email_opt_in", optIn)));
    }
}
