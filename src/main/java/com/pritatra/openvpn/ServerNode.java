package com.pritatra.openvpn;

/**
 * Holds one server's settings. It defaults to tcp and BF-CBC until a config param overrides them.
 */
public class ServerNode {

	public String hostName;
	public double lat = 0.0;
	public double lng = 0.0;
	public String ipAddress = null;
	public String clientConfigParam = null;
	public String dnsName = null;
	public String port = null;
	public String nodeName = null;
	public String cipher = "BF-CBC";
	public String proto = "tcp";
	public String scramble = null;
	public boolean selected = false;
	public float rating = 0;
	public boolean blocked = false;

	public ServerNode(String serverName) {
		this.nodeName = serverName;
	}

	/**
	 * Copies the settings but keeps this node's own nodeName, scramble and blocked values.
	 */
	public void copyFrom(ServerNode n) {
		this.lat = n.lat;
		this.lng = n.lng;
		this.ipAddress = n.ipAddress;
		this.clientConfigParam = n.clientConfigParam;
		this.dnsName = n.dnsName;
		this.port = n.port;
		this.hostName = n.hostName;
		this.cipher = n.cipher;
		this.proto = n.proto;
		this.selected = n.selected;
		this.rating = n.rating;
	}

	public void parseConfigParam(String configParam) {

		// client_config_param holds "|"-separated tokens: a bare protocol
		// ("tcp" or "udp") or "key:value" fields (proto, cipher, scramble)

		clientConfigParam = configParam;
		// The pipe is escaped because split takes a regex. Tokens are read left to right, so a
		// later one wins: "udp|proto:tcp" leaves proto as "tcp". Unknown tokens are ignored, and
		// fields that are not named keep their earlier values.
		String[] tokens = clientConfigParam.split("\\|");
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];
			// look for protocol field: "tcp" or "udp"
			if (token.equals("tcp")) {
				proto = "tcp" ;
				continue;
			}else if(token.equals("udp")){
				proto = "udp" ;
				continue;
			}
			// look for key:value fields, e.g. "cipher:AES-256-CBC"
			String[] fields = token.split(":");
			// Only the first two parts are used, so "proto:tcp:x" sets proto to "tcp".
			if (fields.length >= 2) {
				if (fields[0].equals("proto")) {
					proto = fields[1];
					continue;
				} else if (fields[0].equals("cipher")) {
					cipher = fields[1];
					continue;
				} else if (fields[0].equals("scramble")) {
					scramble = fields[1];
					continue;
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Node Name: " + nodeName + "\n");
		sb.append("lat: " + lat + "\n");
		sb.append("lng: " + lng + "\n");
		sb.append("ip_address: " + ipAddress + "\n");
		sb.append("client_config_param: " + clientConfigParam + "\n");
		sb.append("dns_name: " + dnsName + "\n");
		sb.append("port: " + port + "\n");
		sb.append("cipher: " + cipher + "\n");
		sb.append("proto: " + proto + "\n");
		return sb.toString();
	}
}
