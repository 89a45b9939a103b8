package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One row of table brickst: a port or sensor of a brick. uniqueId is the technical id, brickuniqueid the radio address plus
 * port or sensor id (e.g. 0013a200400a42c5_B0 or BASESTATION_28-000004475b0d).
 */
public class BricksDataObject implements Serializable {

	private static final long serialVersionUID = 3363196589028734698L;

	private String uniqueId;

	private String brickuniqueid;

	private String brickportid;

	private String bricktype;

	private String pushpull;

	private String userdescription;

	private int status;

	private String cronschedule;

	private String picturename;

	private Timestamp createdtimestamp;

	public BricksDataObject(){
	}

	/**
	 * Copies the values of the given data object.
	 * @param bdo
	 */
	public BricksDataObject(BricksDataObject bdo){
		copy(bdo);
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getBrickuniqueid() {
		return brickuniqueid;
	}

	public void setBrickuniqueid(String brickuniqueid) {
		this.brickuniqueid = brickuniqueid;
	}

	public String getBrickportid() {
		return brickportid;
	}

	public void setBrickportid(String brickportid) {
		this.brickportid = brickportid;
	}

	public String getBricktype() {
		return bricktype;
	}

	public void setBricktype(String bricktype) {
		this.bricktype = bricktype;
	}

	public String getPushpull() {
		return pushpull;
	}

	public void setPushpull(String pushpull) {
		this.pushpull = pushpull;
	}

	public String getUserdescription() {
		return userdescription;
	}

	public void setUserdescription(String userdescription) {
		this.userdescription = userdescription;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCronschedule() {
		return cronschedule;
	}

	public void setCronschedule(String cronschedule) {
		this.cronschedule = cronschedule;
	}

	public String getPicturename() {
		return picturename;
	}

	public void setPicturename(String picturename) {
		this.picturename = picturename;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	/**
	 * Takes over every value of the given data object.
	 * @param bdo
	 */
	public void copy(BricksDataObject bdo){
		setUniqueId(bdo.getUniqueId());
		setBrickuniqueid(bdo.getBrickuniqueid());
		setBrickportid(bdo.getBrickportid());
		setBricktype(bdo.getBricktype());
		setPushpull(bdo.getPushpull());
		setUserdescription(bdo.getUserdescription());
		setStatus(bdo.getStatus());
		setCronschedule(bdo.getCronschedule());
		setPicturename(bdo.getPicturename());
		setCreatedtimestamp(bdo.getCreatedtimestamp());
	}

	/**
	 * ADC, AD and AN bricks deliver raw values that an ADC mapper translates.
	 */
	public boolean isADCType() {
		return ("ADC".equals(bricktype) || "AD".equals(bricktype) || "AN".equals(bricktype));
	}

	/**
	 * Measuring bricks (temperature, ADC); the digital IO ports only switch between 0 and 1.
	 */
	public boolean isMinMaxAvgBrickDataType() {
		return (bricktype != null && !bricktype.equals("01"));
	}

	@Override
	public String toString(){
		return (uniqueId+"\t"+brickuniqueid+"\tPORT: "+brickportid+"\t"+bricktype+"\t"+pushpull+"\tSTATUS: "+status+"\t"+cronschedule+"\t"+userdescription+"\t"+picturename);
	}

}
