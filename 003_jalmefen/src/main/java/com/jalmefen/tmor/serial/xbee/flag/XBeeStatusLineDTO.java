/*
 * Turns one line of the xbee status log into a Timestamp and a connected flag. The line holds a
 * "yyyy-MM-dd HH:mm:ss.SSS" time and a status text, separated by one tab. The constructor parses
 * the line at once. getTime parses timeStr again only when time is still null, for example after
 * the no-arg constructor and setTimeStr.
 */
package com.jalmefen.tmor.serial.xbee.flag;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class XBeeStatusLineDTO {
	private Timestamp time = null;
	private String timeStr = "";
	private boolean isSuccessConnect = false;
	private static final Logger logger = Logger
			.getLogger(XBeeStatusLineDTO.class);

	public XBeeStatusLineDTO() {
	}

	/**
	 * Only a line that splits into exactly two tab parts is parsed. A different split throws only
	 * when the line is 43 characters or shorter. A longer line keeps the defaults: time null,
	 * timeStr "", and false.
	 */
	public XBeeStatusLineDTO(String wholeLine) {
		String[] parts = wholeLine.split("\t");
		if (parts.length == 2) {
			String timeat0 = parts[0];
			String statusAT1 = parts[1];
			timeStr = timeat0;

			// now get timeat0 into timeStamp
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss.SSS");
				java.util.Date parsedDate = dateFormat.parse(timeat0);
				Timestamp timestamp = new java.sql.Timestamp(parsedDate
						.getTime());
				time = timestamp;
			} catch (Exception e) {// this generic but you can control another
									// types of exception
				throw new RuntimeException("ERROR: READING XBEE STATUS LOG FILE - ENTRY ["
						+ wholeLine
						+ "] WITH PART ["
						+ timeat0
						+ "] CAN NOT BE PARSED TO TIMESTAP");
			}

			// now check if success or failed from statusAT1
			if (statusAT1.contains("FAILED")) {
				isSuccessConnect = false;
			} else if (statusAT1.contains("CONNECTED")) {
				isSuccessConnect = true;
			}
		} else if(wholeLine.length() <= 43){
			logger.error("ERROR: READING XBEE STATUS LOG FILE - ENTRY ["
					+ wholeLine
					+ "] DOES NOT HAVE 2 ELEMENTS");
			throw new RuntimeException("ERROR: READING XBEE STATUS LOG FILE - ENTRY ["
					+ wholeLine
					+ "] DOES NOT HAVE 2 ELEMENTS");
		}

	}

	@Override
	public String toString() {
		// Prints the time field as it is, so it shows "null" when no time was parsed or set.
		return time + "\t" + isSuccessConnect;
	}

	public Timestamp getTime() {
		// Parses timeStr lazily. If parsing fails, it prints a message and returns null. Callers
		// that call getTime().getTime() then hit a NullPointerException.
		if (time == null) {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss.SSS");
				java.util.Date parsedDate = dateFormat.parse(timeStr);
				Timestamp timestamp = new java.sql.Timestamp(parsedDate
						.getTime());
				time = timestamp;
			} catch (Exception e) {// this generic but you can control another
									// types of exception
				System.out
						.println("ERROR: CANT CONVERT TIME STR [" + timeStr
								+ "] TO TIMESTAMP OBJ");
			}
		}
		return time;
	}

	public void setTime(Timestamp time) {
		this.time = time;
	}

	public String getTimeStr() {
		return timeStr;
	}

	public void setTimeStr(String timeStr) {
		this.timeStr = timeStr;
	}

	public boolean isSuccessConnect() {
		return isSuccessConnect;
	}

	public void setSuccessConnect(boolean isSuccessConnect) {
		this.isSuccessConnect = isSuccessConnect;
	}

}
