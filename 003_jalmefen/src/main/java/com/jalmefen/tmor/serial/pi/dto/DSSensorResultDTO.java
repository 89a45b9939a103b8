/*
 * Holds one sensor reading: the sensor id, the value as text and as BigDecimal, a validity flag, a
 * CRC string and a timestamp. Each field is a bean property with a getter and setter. Defaults are
 * empty strings, null and false, so a result counts as invalid until something sets the flag.
 */
package com.jalmefen.tmor.serial.pi.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class DSSensorResultDTO implements Serializable {

	private static final long serialVersionUID = 8807498681241308985L;

	private String sensorID = "";

	private String readingValueStr = "";
	private BigDecimal readingValueBD = null;
	private String crcValue = "";

	private boolean readingValueValid = false;

	private Timestamp readingtime = null;

	// ctor
	public DSSensorResultDTO() {
	}

	/**
	 * Parses the text with new BigDecimal, so non-numeric input throws NumberFormatException. On
	 * success "21.5" fills both value forms and sets the flag to true.
	 */
	public DSSensorResultDTO(String readingValue) {
		this.readingValueStr = readingValue;
		this.readingValueBD = new BigDecimal(readingValue);
		this.readingValueValid = true;
	}

	/**
	 * Gives the text value, the flag and the numeric value separated by tabs, e.g.
	 * "8.0\ttrue\t8.0". Sensor id, CRC and time are left out.
	 */
	@Override
	public String toString() {

		String retVal = "";

		retVal += readingValueStr + "\t";
		retVal += readingValueValid + "\t";
		retVal += readingValueBD;

		return retVal;

	}

	public String getSensorID() {
		return sensorID;
	}

	public void setSensorID(String sensorID) {
		this.sensorID = sensorID;
	}

	public String getReadingValueStr() {
		return readingValueStr;
	}

	public void setReadingValueStr(String readingValueStr) {
		this.readingValueStr = readingValueStr;
	}

	public BigDecimal getReadingValueBD() {
		return readingValueBD;
	}

	public void setReadingValueBD(BigDecimal readingValueBD) {
		this.readingValueBD = readingValueBD;
	}

	public String getCrcValue() {
		return crcValue;
	}

	public void setCrcValue(String crcValue) {
		this.crcValue = crcValue;
	}

	public boolean isReadingValueValid() {
		return readingValueValid;
	}

	public void setReadingValueValid(boolean readingValueValid) {
		this.readingValueValid = readingValueValid;
	}

	public Timestamp getReadingtime() {
		return readingtime;
	}

	public void setReadingtime(Timestamp readingtime) {
		this.readingtime = readingtime;
	}

}
