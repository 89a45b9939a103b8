package com.jalmefen.sensors.pi.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * 
 *         This class encapsulates a single reading result of a sensor
 * 
 */
public class DSSensorResultDO implements Serializable {

	private static final long serialVersionUID = 8807498681241308985L;

	private String sensorID = "";

	private String readingValueStr = "";

	private BigDecimal readingValueBD = null;

	private String crcValue = "";

	private boolean readingValueValid = false;
	
	private Timestamp readingtime = null;

	public DSSensorResultDO() {
	}
	
	/**
	 * Parses the text with BigDecimal, so null throws NullPointerException and non-numeric text
	 * throws NumberFormatException before the reading is marked valid. Sensor ID and CRC stay
	 * empty and the reading time stays null.
	 */
	public DSSensorResultDO(String readingValue) {
		this.readingValueStr = readingValue;
		this.readingValueBD=new BigDecimal(readingValue);
		this.readingValueValid=true;
	}

	@Override
	public String toString() {
		// Tab-separated: the text value, the validity flag and the parsed value, which prints as
		// null when unset. Sensor ID, CRC and time are left out.
		return this.readingValueStr + "\t" + this.readingValueValid + "\t"
				+ this.readingValueBD;
	}

	/**
	 * 
	 * @return the sensor ID
	 */
	public String getSensorID() {
		return sensorID;
	}

	/**
	 * set sensor ID
	 * 
	 * @param sensorID
	 */
	public void setSensorID(String sensorID) {
		this.sensorID = sensorID;
	}

	/**
	 * The reading value from the sensor.
	 * 
	 * @return the reading value as text
	 */
	public String getReadingValueStr() {
		return readingValueStr;
	}

	/**
	 * The reading value from the sensor.
	 * 
	 * @param readingValueStr
	 */
	public void setReadingValueStr(String readingValueStr) {
		this.readingValueStr = readingValueStr;
	}

	public BigDecimal getReadingValueBD() {
		return readingValueBD;
	}

	/**
	 * Setting the text or the BigDecimal updates neither the other one nor the validity flag, so
	 * callers keep the three in step.
	 */
	public void setReadingValueBD(BigDecimal readingValueBD) {
		this.readingValueBD = readingValueBD;
	}

	/**
	 * @return the crc value read from the sensor
	 */
	public String getCrcValue() {
		return crcValue;
	}

	/**
	 * set the crc value read from the sensor
	 * 
	 * @param crcValue
	 */
	public void setCrcValue(String crcValue) {
		this.crcValue = crcValue;
	}

	/**
	 * true  = reading is valid
	 * false = reading is NOT valid
	 * @return
	 */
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
