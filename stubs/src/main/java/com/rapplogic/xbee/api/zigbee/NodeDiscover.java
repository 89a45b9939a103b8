/*
 * STAND-IN for com.rapplogic.xbee.api.zigbee.NodeDiscover of an older xbee-api, absent from 0.9.3.
 * It hands on to 0.9.3's ZBNodeDiscover and adds what the callers need beyond it: nodes are equal
 * when their 64-bit addresses are.
 */
package com.rapplogic.xbee.api.zigbee;

import com.rapplogic.xbee.api.AtCommandResponse;
import com.rapplogic.xbee.api.XBeeAddress64;

public class NodeDiscover {
	private final ZBNodeDiscover node;

	private NodeDiscover(ZBNodeDiscover node) {
		this.node = node;
	}

	public static NodeDiscover parse(AtCommandResponse response) {
		return new NodeDiscover(ZBNodeDiscover.parse(response));
	}

	public XBeeAddress64 getNodeAddress64() {
		return node.getNodeAddress64();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NodeDiscover && getNodeAddress64().equals(((NodeDiscover) other).getNodeAddress64());
	}

	@Override
	public int hashCode() {
		return getNodeAddress64().hashCode();
	}

	@Override
	public String toString() {
		return node.toString();
	}
}
