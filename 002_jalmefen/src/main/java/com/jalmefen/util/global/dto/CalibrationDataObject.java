/*
 * Holds the columns of one calibration row, each set separately after the empty constructor or
 * copied from another row. Status can be set from an int or from text.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One row of table calibrationt. Status 10 to 99 is the number of a running calibration, 0 a finished one.
 */
public class CalibrationDataObject implements Serializable {

	private static final long serialVersionUID = 1830917491930111538L;

	private String uniqueId;

	private Timestamp createdtimestamp;

	private String reference;

	private String userdescription;

	private String picturename;

	private int status;

	public CalibrationDataObject(){
	}

	/**
	 * Copies all six fields in turn through the setters; the timestamp and strings are shared
	 * references, and status goes through the int setter.
	 */
	public CalibrationDataObject(CalibrationDataObject cdo){
		setUniqueId(cdo.getUniqueId());
		setCreatedtimestamp(cdo.getCreatedtimestamp());
		setReference(cdo.getReference());
		setUserdescription(cdo.getUserdescription());
		setPicturename(cdo.getPicturename());
		setStatus(cdo.getStatus());
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getUserdescription() {
		return userdescription;
	}

	public void setUserdescription(String userdescription) {
		this.userdescription = userdescription;
	}

	public String getPicturename() {
		return picturename;
	}

	public void setPicturename(String picturename) {
		this.picturename = picturename;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Parses text such as " 12 " by trimming it to "12" and converting it to 12. A null argument
	 * throws NullPointerException and text that is not a number throws NumberFormatException; in
	 * both cases the old status stays in place.
	 */
	public void setStatus(String status) {
		this.status = new Integer(status.trim()).intValue();
	}

	@Override
	public String toString(){
		return (uniqueId+"\t"+createdtimestamp+"\tSTATUS: "+status+"\tREFERENCE: "+reference+"\t"+userdescription);
	}

}
