package com.pritatra.openvpn.activities;

/**
 * The disconnect screen of the connect page; it stops the VPN just as AbortVPN does.
 */
public class DisconnectVPN extends AbortVPN {
}
