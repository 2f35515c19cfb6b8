/*
 * Maps node ids to the ports and masks reported for one host, with rc holding the reply code.
 * addNode builds a Node and stores it by id, the getters look it up and return null for an unknown
 * id, and toString dumps every entry.
 */
package com.pritatra.openvpn.rest;

import java.util.HashMap;
import java.util.Map;

public class NodeList {
    public String host;
    public int rc;
    private HashMap<String, Node> nodes;


    public NodeList(String host) {
        this.host = host;
        this.rc = 0;
        nodes = new HashMap<String, Node>();
    }


    public void addNode(String nodeId, String port, String xorPort, String xorMask) {
        Node node = new Node(nodeId, port, xorPort, xorMask);
        // Keyed by nodeId, so adding an id that is already present replaces the earlier node.
        nodes.put(node.nodeId, node);
    }


    public String getPort(String id) {
        Node node = nodes.get(id);
        if (node != null)
            return node.port;
        else
            return null;
    }


    public Node getNode(String id) {
        Node node = nodes.get(id);
        if (node != null)
            return node;
        else
            return null;
    }


    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("Nodes: " + "\n");
        // HashMap iteration order is unspecified, so lines may appear in any order.
        for(Map.Entry<String, Node> entry : nodes.entrySet()) {
            Node n = entry.getValue();
            b.append(entry.getKey() + ", port: " + n.port + ", xor_port: " + n.xorPort + ", xor_mask: " + n.xorMask + "\n");
        }
        return b.toString();
    }


    /**
     * An inner, non-static class, so each Node holds a reference to the NodeList that made it.
     */
    public class Node {
        public String nodeId;
        public String port;
        public String xorPort;
        public String xorMask;

        public Node(String nodeId, String port, String xorPort, String xorMask) {
            this.nodeId = nodeId;
            this.port = port;
            this.xorPort = xorPort;
            this.xorMask = xorMask;
        }
    }
}
