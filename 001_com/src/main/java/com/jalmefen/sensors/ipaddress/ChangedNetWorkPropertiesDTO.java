package com.jalmefen.sensors.ipaddress;

import java.io.Serializable;

/**
 * The network properties (IP address and host name) last recorded and now, and whether they
 * differ. Nothing recorded yet counts as a change.
 */
public class ChangedNetWorkPropertiesDTO implements Serializable {

	private static final long serialVersionUID = 1414213562373095048L;

	private String oldipaddress;

	private String oldhostname;

	private String ipaddress;

	private String hostname;

	public ChangedNetWorkPropertiesDTO(String oldipaddress, String oldhostname, String ipaddress, String hostname) {
		this.oldipaddress = oldipaddress;
		this.oldhostname = oldhostname;
		this.ipaddress = ipaddress;
		this.hostname = hostname;
	}

	public boolean isHasChanged() {
		return !(ipaddress.equals(oldipaddress) && hostname.equals(oldhostname));
	}

	public String getOldipaddress() {
		return oldipaddress;
	}

	public String getOldhostname() {
		return oldhostname;
	}

	public String getIpaddress() {
		return ipaddress;
	}

	public String getHostname() {
		return hostname;
	}

	@Override
	public String toString() {
		return ("IP [" + oldipaddress + " -> " + ipaddress + "] HOST NAME [" + oldhostname + " -> " + hostname + "] CHANGED: " + isHasChanged());
	}
}
