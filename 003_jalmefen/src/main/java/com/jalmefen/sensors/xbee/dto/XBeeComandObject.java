/*
 * Holds one XBee AT command addressed to a brick: brick id, AT command, its parameter, a
 * correlation id and a timestamp. toString gives tab-separated output for logs.
 */
package com.jalmefen.sensors.xbee.dto;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Super Object containing all relevant 
 * information for a XBee AT Command
 *
 * 
 */
public class XBeeComandObject implements Serializable {
	/**
	 * serial
	 */
	private static final long serialVersionUID = 2191663022615962087L;
	/**
	 * Underscore defaults mark unset command fields. The timestamp starts null, and
	 * JSONXBeeCommandHeartBeatObject needs it set before it can copy a command.
	 */
	private String brickid = "_";
	private String atcommand ="_";
	private String atcommandparameter="_";
	
	private String correlID ="";
	private Timestamp timestamp = null;
	
	public String getBrickid() {
		return brickid;
	}
	public void setBrickid(String brickid) {
		this.brickid = brickid;
	}
	public String getAtcommand() {
		return atcommand;
	}
	public void setAtcommand(String atcommand) {
		this.atcommand = atcommand;
	}
	public String getAtcommandparameter() {
		return atcommandparameter;
	}
	public void setAtcommandparameter(String atcommandparameter) {
		this.atcommandparameter = atcommandparameter;
	}
	public String getCorrelID() {
		return correlID;
	}
	public void setCorrelID(String correlID) {
		this.correlID = correlID;
	}
	public Timestamp getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
	
	
	/**
	 * Leaves the timestamp out; an unset object prints "_\t_\t_\t" followed by an empty
	 * correlation id.
	 */
	@Override
	public String toString() {
		return 
				brickid
				+"\t"+atcommand
				+"\t"+atcommandparameter
				+"\t"+correlID;
	}

}
