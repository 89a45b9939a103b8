/*
 * Carries one command for a brick: a brick id, an atcommand value with its parameter, a
 * correlation id, a timestamp and a map of extra string parameters. The fields are plain
 * properties that callers set and read, and toString joins four of them with tabs.
 */
package com.jalmefen.tmor.serial.xbee.dto;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;

public class XBeeComandObject implements Serializable {

	private static final long serialVersionUID = 2191663022615962087L;

	/**
	 * The text fields start as "_" rather than null, so they print as "_" until a setter replaces
	 * them.
	 */
	private String brickid = "_";

	private String atcommand = "_";
	private String atcommandparameter = "_";
	private String correlID = "";

	/**
	 * Stays null until set. XBeeComandResultObject measures execution time from this value and
	 * reports -1 while it is null.
	 */
	private Timestamp timestamp = null;

    private HashMap<String,String> additionalParamters = new HashMap<String,String>();

	/**
	 * Stores an additional key/value parameter for this command.
	 * @param key
	 * @param value
	 */
	public void storeAdditionalParameter(String key , String value) {
	    // Storing a key a second time replaces its earlier value.
	    this.additionalParamters.put(key, value);
	}

	public String getAdditionalParameter(String key) {
	    // Returns null for a key that was never stored.
	    return this.additionalParamters.get(key);
	}

	public String getBrickid() {
		return this.brickid;
	}

	public void setBrickid(String brickid) {
		this.brickid = brickid;
	}

	public String getAtcommand() {
		return this.atcommand;
	}

	public void setAtcommand(String atcommand) {
		this.atcommand = atcommand;
	}

	public String getAtcommandparameter() {
		return this.atcommandparameter;
	}

	public void setAtcommandparameter(String atcommandparameter) {
		this.atcommandparameter = atcommandparameter;
	}

	public String getCorrelID() {
		return this.correlID;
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

	@Override
	public String toString() {
		// A null field prints as "null" here, both through String.valueOf and through append.
		return new StringBuilder(String.valueOf(this.brickid)).append("\t").append(this.atcommand).append("\t")
				.append(this.atcommandparameter).append("\t").append(this.correlID).toString();
	}
}
