/*
 * Base class for the JSON elements written for the web pages: four string fields with plain
 * getters and setters, serializable with a fixed serialVersionUID.
 */
package com.jalmefen.tmor.serial.json;

import java.io.Serializable;

/**
 * The fields every JSON element written for the web pages carries. Unset fields stay empty strings.
 */
public abstract class JSONAbstract implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each field starts as "", so a getter returns null only after a setter was given null.
	 */
	private String correlid = "";
	private String fromaddress = "";
	private String command = "";
	private String timestamp = "";

	public String getCorrelid() {
		return correlid;
	}

	public void setCorrelid(String correlid) {
		this.correlid = correlid;
	}

	public String getFromaddress() {
		return fromaddress;
	}

	public void setFromaddress(String fromaddress) {
		this.fromaddress = fromaddress;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
