package com.pritatra.openvpn;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ServerGroup {

	private String hostname = null;
	private String port = null;
	private String type = null;
	private String config = null;
	private String ipAddress = null;
	private boolean valid = true;
	private String name = null;
	private String speed = null;
	private String speedText = null;
	private boolean enabled = false;
	private long timestamp = 0;
	private long count = 0;
	private boolean secure = false;
	private List<String> order;
	private Hashtable<String, ServerNode> nodes = new Hashtable<String, ServerNode>();

	public ServerGroup() {
		order = new ArrayList<String>();
		nodes = new Hashtable<String, ServerNode>();
	}

	/**
	 * secure must be non-null, because unboxing a null Boolean throws.
	 */
	public ServerGroup(String hostname, String port, String type,
			String config, Boolean secure) {
		this.hostname = hostname;
		this.port = port;
		this.type = type;
		this.config = config;
		this.secure = secure;
		this.ipAddress = AnonymousId.maskAnonymousId(this.hostname);
		this.valid = AnonymousId.isAnonymousId(hostname);
		order = new ArrayList<String>();
		nodes = new Hashtable<String, ServerNode>();
	}

	public String getHostname() {
		return hostname;
	}

	public String getPort() {
		return port;
	}
	   
	public String getType() {
		return type;
	}

	
	public String getConfig() {
		return config;
	}

	public String getIpAddress() {
		return ipAddress;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getSpeedText() {
		return this.speedText;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isSecure() {
		return this.secure;
	}
	
	/**
	 * Returns the live list. clearNodes replaces the list instead of emptying it, so a list taken
	 * earlier keeps the old entries.
	 */
	public List<String> getOrder() {
		return this.order;
	}
	
	public long getTimestamp() {
		return this.timestamp;
	}

	public long getCount() {
		return this.count;
	}
	   
	public void setSecure(Boolean secure) {
		this.secure = secure;
	}
	
	/**
	 * Only types "1" and "6" count as standard, and a null type does not.
	 */
	public boolean isStandardType() {
		if (this.type != null && 
			(this.type.equals("1") || this.type.equals("6"))) {
			return true;
		}
		return false;
	}
	
	public boolean hasNodes() {
		if (order == null) return false;
		return !order.isEmpty();
	}
	
	public void clearNodes() {
		order = new ArrayList<String>();
		nodes = new Hashtable<String, ServerNode>();
	}

	public ServerNode getNode(String hostname) {
		if (nodes == null) return null;
		return nodes.get(hostname);
	}
	
	/**
	 * A known hostname is updated in place, so anyone holding the existing node sees the new
	 * values and keeps its place in order; only a new hostname gets an entry. A
	 * non-negative index must lie within 0..size or the insert throws.
	 */
	public void addNode(int index, String hostname, ServerNode node) {
	    ServerNode n = nodes.get(hostname);		
	    if (n == null) {
	     nodes.put(hostname, node);
		} else {
		    n.copyFrom(node);
		    return;
		}
		if (order == null) {
			order = new ArrayList<String>();
		}
		// append at the end if index == -1, else insert at the requested index
		if (index == -1) {
			// The append path uses the node's own hostName, not the key argument.
			order.add(node.hostName);
		} else {
			order.add(index, hostname);
		}
	}

	/**
	 * A null or unparseable speed gives 0.
	 */
	public float getSpeedValue() {
		float speedValue = 0;
		try {
			speedValue = Float.parseFloat(this.speed);
		}
		catch(Exception ex){}
		return speedValue;
	}
	   
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * An unparseable count leaves the previous value.
	 */
	public void setCount(String count) {
		try {
			Long numCount = Long.parseLong(count);
			if (numCount != null) {
				this.count = numCount;
			}
		}
		catch (Exception ex) {}
	}
	
	public void setSpeed(String speed) {
		this.speed = speed;
		if (this.speed != null ) {
			// Rounds to the nearest integer: "12.6" gives "13", and "abc" gives "0".
			this.speedText = Integer.toString(Math.round(getSpeedValue()));
		} else {
			this.speedText = speed;
		}
	}
	   
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * A null timestamp leaves the previous value.
	 */
	public void setTimestamp(Long timestamp) {
		if (timestamp != null) {
			this.timestamp = timestamp;
		}
	}
	   
}
