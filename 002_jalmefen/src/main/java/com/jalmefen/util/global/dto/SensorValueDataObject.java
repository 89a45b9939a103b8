/*
 * A serializable view row that pairs a brick's identity, type, mode and status with one reading
 * value and its time stamp. The constructor that takes a brick fills everything except the value
 * and time stamp, which callers set afterwards through the setters.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * A brick with its latest value for the views: id and techid are the technical id, brickid the brick unique id, mode push/pull/out,
 * status Active, Inactive or Deleted.
 */
public class SensorValueDataObject implements Serializable {

	private static final long serialVersionUID = -1799523322818903263L;

	private String id;

	private String techid;

	private String brickid;

	private String type;

	private String mode;

	private String status;

	private String description;

	/**
	 * Null until setVal is called, because the brick constructor never sets it.
	 */
	private BigDecimal val;

	private Timestamp timestamp;

	public SensorValueDataObject(){
	}

	/**
	 * A brick without a value.
	 * @param bdo
	 */
	public SensorValueDataObject(BricksDataObject bdo){
		// Both id and techid get the brick's technical id, so for rows built from a brick the two
		// always hold the same string.
		setId(bdo.getUniqueId());
		setTechid(bdo.getUniqueId());
		setBrickid(bdo.getBrickuniqueid());
		setType(bdo.getBricktype());
		setMode(bdo.getPushpull());
		setDescription(bdo.getUserdescription());
		// The numeric status becomes a label: 1 gives Active, 0 gives Inactive, and any other
		// number, for example 2 or -1, gives Deleted.
		if (bdo.getStatus()==1){
			setStatus("Active");
		}else if (bdo.getStatus()==0){
			setStatus("Inactive");
		}else{
			setStatus("Deleted");
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTechid() {
		return techid;
	}

	public void setTechid(String techid) {
		this.techid = techid;
	}

	public String getBrickid() {
		return brickid;
	}

	public void setBrickid(String brickid) {
		this.brickid = brickid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getVal() {
		return val;
	}

	public void setVal(BigDecimal val) {
		this.val = val;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString(){
		// Fields are joined with tabs and unset fields print as null, so a brick without a value
		// ends in null, tab, null.
		return (techid+"\t"+brickid+"\t"+type+"\t"+mode+"\t"+status+"\t"+val+"\t"+timestamp);
	}

}
