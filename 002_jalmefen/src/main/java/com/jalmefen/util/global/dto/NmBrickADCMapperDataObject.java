/*
 * Carries one link row: its own id, the brick id, the mapper id and its creation time. Fields are
 * set one by one after the empty constructor. This class does not compare timestamps itself;
 * picking the newest link of a brick is done elsewhere.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Links a brick (technical id) to an ADC mapper; the newest link of a brick is the mapper in use.
 */
public class NmBrickADCMapperDataObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uniqueId;

	private String bricksuniqueId;

	private String mapperuniqueId;

	private Timestamp createdtimestamp;

	public NmBrickADCMapperDataObject() {
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getBricksuniqueId() {
		return bricksuniqueId;
	}

	public void setBricksuniqueId(String bricksuniqueId) {
		this.bricksuniqueId = bricksuniqueId;
	}

	public String getMapperuniqueId() {
		return mapperuniqueId;
	}

	public void setMapperuniqueId(String mapperuniqueId) {
		this.mapperuniqueId = mapperuniqueId;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	@Override
	public String toString() {
		// Prints the link's own id, then the brick and mapper ids and the creation time,
		// tab-separated; unset fields print as "null".
		return (uniqueId + "\tBRICK: " + bricksuniqueId + "\tMAPPER: " + mapperuniqueId + "\t" + createdtimestamp);
	}
}
