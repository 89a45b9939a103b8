/*
 * Carries one sensor reading or command over the XBee link and builds its text frame. The
 * string-timestamp constructors cut off one to three fractional digits, parse the rest with
 * Timestamp.valueOf and add the fraction back as milliseconds. generateDataGram joins the
 * correlation id, brick id and reading type into "#@…@…@…@checksum@^" and also stores the
 * checksum, so getChecksum returns null until it has been called.
 */
package com.jalmefen.sensors.xbee.dto;

import java.sql.Timestamp;

public class XBeeDataTransportObject {
	// DATAGRAM FORMAT = #@CORRELID@BRICKSTUNIQUEID@READINGTYPE@CHECKSUM@^
	private String uniqueId;
	private String brickstuniqueId;
	private String command;
	private String readingtype;
	private String readingvalue;
	private String readingport;
	private String correlid;
	private Timestamp createdtimestamp;
	private String checksum;
	private long executiontime = 0L;

	/**
	 * Only the reading port is set; every other field stays null and executiontime stays 0.
	 */
	public XBeeDataTransportObject(String readingport) {
		super();
		this.setReadingport(readingport);
	}

	public XBeeDataTransportObject(String pBrickstuniqueId, String command, String readingport, String pReadingtype,
			String pReadingtval, String pCorrelid, Timestamp pCreatedtimestamp) {
		super();
		setBrickstuniqueId(pBrickstuniqueId);
		setCreatedtimestamp(pCreatedtimestamp);
		setReadingtype(pReadingtype);
		setReadingvalue(pReadingtval);
		setCorrelid(pCorrelid);
		setCommand(command);
		this.setReadingport(readingport);
	}

	public XBeeDataTransportObject(String pBrickstuniqueId, String pReadingtype, String pReadingtvalue, String pCorrelid,
			String pCreatedtimestamp) {
		super();
		// Timestamp.valueOf reads the text in the JVM's default time zone.
		Timestamp ts = Timestamp.valueOf(checkAndModifyTimeStamp(pCreatedtimestamp));
		// The fraction is added in milliseconds: ".474" adds 474 ms and ".5" adds 500 ms.
		long fractions = getFractionalSeconds(pCreatedtimestamp);
		long tstime = ts.getTime();
		tstime = tstime + fractions;
		setBrickstuniqueId(pBrickstuniqueId);
		setCreatedtimestamp(new Timestamp(tstime));
		setReadingtype(pReadingtype);
		setReadingvalue(pReadingtvalue);
		setCorrelid(pCorrelid);
	}

	/**
	 * readingtype and readingvalue stay null, so generateDataGram writes the text "null" in the
	 * reading type position.
	 */
	public XBeeDataTransportObject(String pBrickstuniqueId, String pCommand, String pCorrelid, String pCreatedtimestamp) {
		super();
		Timestamp ts = Timestamp.valueOf(checkAndModifyTimeStamp(pCreatedtimestamp));
		long fractions = getFractionalSeconds(pCreatedtimestamp);
		long tstime = ts.getTime();
		tstime = tstime + fractions;
		setBrickstuniqueId(pBrickstuniqueId);
		setCreatedtimestamp(new Timestamp(tstime));
		setCommand(pCommand);
		setCorrelid(pCorrelid);
	}

	/**
	 * Accepts text with no dot unchanged, or with exactly 1, 2 or 3 fraction digits at total
	 * lengths 21, 22 or 23. Anything else with a dot throws a RuntimeException. For example,
	 * "2013-05-13 11:58:23.474" has '.' at index 19 and becomes "2013-05-13 11:58:23".
	 */
	private String checkAndModifyTimeStamp(String ts) {
		String retVal = ts;
		if (ts.contains(".")) {
			// now decide if the string has fractions seconds with 1, 2,3 places
			if (ts.charAt(ts.length() - 4) == '.' && ts.length() == 23) { // 3 fractions
				retVal = ts.substring(0, ts.length() - 4);
			} else if (ts.charAt(ts.length() - 3) == '.' && ts.length() == 22) { // 2 fraction
				retVal = ts.substring(0, ts.length() - 3);
			} else if (ts.charAt(ts.length() - 2) == '.' && ts.length() == 21) { // 1 fraction
				retVal = ts.substring(0, ts.length() - 2);
			} else {
				throw new RuntimeException(
						"ERROR: TIMESTAMP [" + ts + "] EXPECTED TO BE IN FORMAT [2014-10-31 08:29:25.814] BUT IS NOT");
			}
		} else {
			retVal = ts;
		}
		return retVal;
	}

	/**
	 * Uses the same length and dot checks as checkAndModifyTimeStamp. It scales the digits to
	 * milliseconds, so ".87" gives 87 × 10 = 870. A non-digit fraction makes the Long parse throw
	 * NumberFormatException.
	 */
	private long getFractionalSeconds(String ts) {
		long retVal = 0L;
		if (ts.contains(".")) {
			// now decide if the string has fractions seconds with 1, 2,3 places
			if (ts.charAt(ts.length() - 4) == '.' && ts.length() == 23) { // 3 fractions
				String ms = ts.substring(ts.length() - 3, ts.length());
				retVal = new Long(ms);
			} else if (ts.charAt(ts.length() - 3) == '.' && ts.length() == 22) { // 2 fraction
				String ms = ts.substring(ts.length() - 2, ts.length());
				retVal = new Long(ms) * 10L;
			} else if (ts.charAt(ts.length() - 2) == '.' && ts.length() == 21) { // 1 fraction
				String ms = ts.substring(ts.length() - 1, ts.length());
				retVal = new Long(ms) * 100L;
			} else {
				throw new RuntimeException(
						"ERROR: TIMESTAMP [" + ts + "] EXPECTED TO BE IN FORMAT [2014-10-31 08:29:25.814] BUT IS NOT");
			}
		} else {
			retVal = 0L;
		}
		return retVal;
	}

	public String generateDataGram() {
		String retval = "#";
		retval = retval + "@" + getCorrelid();
		retval = retval + "@" + getBrickstuniqueId();
		retval = retval + "@" + getReadingtype();
		// Starts from a fixed seed and adds a weighted code for every character of
		// "#@correlid@brickid@readingtype". For example, '#' (35) is below 'F' and adds 35 × 139 =
		// 4865.
		long checksum = 10000019L;
		for (int index = 0; index < (retval.length()); index++) {
			checksum = checksum + multiply((retval.charAt(index)));
		}
		// add the weights of the trailing '@' and '^'
		checksum = checksum + 64L;
		checksum = checksum + 94L;
		// The checksum is written in decimal and also kept in the checksum field for later
		// comparison.
		retval = retval + "@" + checksum + "@^";
		this.setChecksum("" + checksum);
		return retval;
	}

	/**
	 * Weights each character by its code range: below 'F' ×139, 'F' to 'J' ×4517, 'K' to 'T'
	 * ×7001, and 'U' and above, which includes lowercase letters, ×100003. For example, 'a' (97)
	 * gives 9700291.
	 */
	private long multiply(char c) {
		long retval = 0;
		if (c < 'F') {
			retval = c * 139;
		} else if (c < 'K') {
			retval = c * 4517;
		} else if (c < 'U') {
			retval = c * 7001;
		} else {
			retval = c * 100003;
		}
		return retval;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getBrickstuniqueId() {
		return brickstuniqueId;
	}

	public void setBrickstuniqueId(String brickstuniqueId) {
		this.brickstuniqueId = brickstuniqueId;
	}

	public String getReadingtype() {
		return readingtype;
	}

	public void setReadingtype(String readingtype) {
		this.readingtype = readingtype;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	public String getCorrelid() {
		return correlid;
	}

	public void setCorrelid(String correlid) {
		this.correlid = correlid;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getReadingvalue() {
		return readingvalue;
	}

	public void setReadingvalue(String readingvalue) {
		this.readingvalue = readingvalue;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public long getExecutiontime() {
		return executiontime;
	}

	public void setExecutiontime(long executiontime) {
		this.executiontime = executiontime;
	}

	public String getReadingport() {
		return readingport;
	}

	public void setReadingport(String readingport) {
		this.readingport = readingport;
	}
}
