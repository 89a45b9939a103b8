package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A radio or sensor found by a network scan or a module analysis and not necessarily stored yet.
 * The web app keeps them as system properties ndkey1, ndkey2, ... with the value
 * "brick unique id TAB time found", for a sensor or port followed by its kind (see
 * XBeeFileFacade.addNewlyDiscoveredNode). Status "1" means
 * already in the database.
 */
public class FoundBricksDataObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;

	private String brickuniqueId;

	private String status;

	private Timestamp timestamp;

	private Timestamp timestampfound;

	public FoundBricksDataObject() {
	}

	public FoundBricksDataObject(String key, String value) {
		this.key = key;
		String[] items = value.split("\t");
		setBrickuniqueId(items[0]);
		setTimestamp(new Timestamp(System.currentTimeMillis()));
		setTimestampfound(items.length > 1 ? Timestamp.valueOf(items[1]) : getTimestamp());
	}

	public String getKey() {
		return key;
	}

	public String getBrickuniqueId() {
		return brickuniqueId;
	}

	public void setBrickuniqueId(String brickuniqueId) {
		this.brickuniqueId = brickuniqueId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public Timestamp getTimestampfound() {
		return timestampfound;
	}

	public void setTimestampfound(Timestamp timestampfound) {
		this.timestampfound = timestampfound;
	}

	@Override
	public String toString() {
		return (key + "\t" + brickuniqueId + "\tSTATUS: " + status + "\tFOUND: " + timestampfound);
	}
}
