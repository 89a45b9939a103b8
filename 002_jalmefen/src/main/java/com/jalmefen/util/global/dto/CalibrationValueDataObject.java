/*
 * Carries one reading row, linked to its calibration and to its brick by their unique ids. Every
 * field is set one by one after the empty constructor, and nothing is checked or derived here.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * One row of table calibrationvaluet: a reading taken for a calibration; calibrationvalue stays null until the calibration is computed.
 */
public class CalibrationValueDataObject implements Serializable {

	private static final long serialVersionUID = 1997829383997163296L;

	private String uniqueId;

	/**
	 * Unique id of the calibration row this reading belongs to, matching
	 * CalibrationDataObject.getUniqueId.
	 */
	private String calibrationuniqueId;

	private String brickstuniqueId;

	private Timestamp createdtimestamp;

	/**
	 * The raw value as read; BigDecimal keeps its decimal digits exactly, with no rounding from
	 * binary floating point.
	 */
	private BigDecimal readingvalue;

	private BigDecimal calibrationvalue;

	public CalibrationValueDataObject(){
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getCalibrationuniqueId() {
		return calibrationuniqueId;
	}

	public void setCalibrationuniqueId(String calibrationuniqueId) {
		this.calibrationuniqueId = calibrationuniqueId;
	}

	public String getBrickstuniqueId() {
		return brickstuniqueId;
	}

	public void setBrickstuniqueId(String brickstuniqueId) {
		this.brickstuniqueId = brickstuniqueId;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	public BigDecimal getReadingvalue() {
		return readingvalue;
	}

	public void setReadingvalue(BigDecimal readingvalue) {
		this.readingvalue = readingvalue;
	}

	public BigDecimal getCalibrationvalue() {
		return calibrationvalue;
	}

	public void setCalibrationvalue(BigDecimal calibrationvalue) {
		this.calibrationvalue = calibrationvalue;
	}

	@Override
	public String toString(){
		// Both values print as "null" while unset, so a reading whose calibration value is not
		// computed yet ends in "null".
		return (uniqueId+"\tCALIBRATION: "+calibrationuniqueId+"\tBRICK: "+brickstuniqueId+"\t"+createdtimestamp+"\t"+readingvalue+"\t"+calibrationvalue);
	}

}
