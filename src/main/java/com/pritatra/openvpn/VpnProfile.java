/*
 * Holds one location's connection settings and renders them as OpenVPN client directives;
 * OpenVPNService writes that text to a file and appends its management lines after it.
 */
package com.pritatra.openvpn;

import java.io.Serializable;

/**
 * One VPN location's connection settings, turned into an OpenVPN client config by getConfig().
 */
public class VpnProfile implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * A certificate stored with this prefix has the prefix stripped before it is embedded in the
	 * config.
	 */
	private static final String INLINE = "[[INLINE]]";

	public final String name;
	public String hostName;
	public String dnsName;
	public String serverAddress;
	public String serverPort = "1194";
	/**
	 * Sent by OpenVPNService when the daemon asks for Auth credentials.
	 */
	public String username;
	public String password;
	public String caCertificate;
	public boolean useUdp = true;
	public String cipher;
	public int authenticationType;
	public String scramble;

	public VpnProfile(String name) {
		this.name = name;
	}

	/**
	 * The client config; the server address wins over the host name and the credentials are
	 * asked for over the management interface, so none are written here.
	 */
	public String getConfig() {
		// Every line ends in a newline, which the management lines appended later rely on. With
		// only hostName set and defaults, the output begins "client", "dev tun", "remote
		// <hostName> 1194", "proto udp".
		StringBuilder b = new StringBuilder("client\ndev tun\n");
		b.append("remote ").append(serverAddress != null ? serverAddress : hostName)
				.append(' ').append(serverPort).append('\n');
		b.append(useUdp ? "proto udp\n" : "proto tcp-client\n");
		if (cipher != null) {
			b.append("cipher ").append(cipher).append('\n');
		}
		// With no file argument the daemon has to request credentials, and
		// management-query-passwords routes that request over the management link.
		b.append("auth-user-pass\n");
		if (caCertificate != null) {
			String ca = caCertificate.startsWith(INLINE) ? caCertificate.substring(INLINE.length()) : caCertificate;
			b.append("<ca>\n").append(ca.trim()).append("\n</ca>\n");
		}
		if (scramble != null) {
			b.append("scramble ").append(scramble).append('\n');
		}
		return b.toString();
	}
}
