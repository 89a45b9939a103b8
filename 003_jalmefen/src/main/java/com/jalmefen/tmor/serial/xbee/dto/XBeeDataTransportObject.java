package com.jalmefen.tmor.serial.xbee.dto;

import com.jalmefen.sensors.util.TimeStampProducer;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Holds reading or command data. Only the correlation ID, brick ID and reading type go into the
 * datagram.
 */
public class XBeeDataTransportObject {

	private String uniqueId;
	private String brickstuniqueId;

	private String command;

	/**
	 * the reading type send from the device.
	 */
	private String readingtype;
	private String readingvalue;
	private String readingport;

	// corresponding Id / correlation ID
	private String correlid;

	private Timestamp createdtimestamp;

	private String checksum;

	/**
	 * Defaults to 0, not -1 as in XBeeComandResultObject.
	 */
	private long executiontime = 0;

	private HashMap<String, String> additionalParamters = new HashMap<String, String>();

	/**
	 * Stores an additional key/value parameter for this transport object.
	 * 
	 * @param key
	 * @param value
	 */
	public void storeAdditionalParameter(String key, String value) {
		this.additionalParamters.put(key, value);
	}

	public String getAdditionalParameter(String key) {
		return this.additionalParamters.get(key);
	}

	public XBeeDataTransportObject() {
	}

	public XBeeDataTransportObject(String readingport) {
		setReadingport(readingport);
	}

	/**
	 * Create an XBeeTransportObject with all reading fields set
	 * 
	 * @param brickstuniqueId
	 * @param command
	 * @param readingport
	 * @param readingtype
	 * @param readingtval
	 * @param correlid
	 * @param createdtimestamp
	 */
	public XBeeDataTransportObject(String brickstuniqueId, String command, String readingport, String readingtype,
			String readingtval, String correlid, Timestamp createdtimestamp) {
		super();

		setBrickstuniqueId(brickstuniqueId);
		setCreatedtimestamp(createdtimestamp);
		setReadingtype(readingtype);
		setReadingvalue(readingtval);

		setCorrelid(correlid);
		setCommand(command);
		setReadingport(readingport);

	}

	/**
	 * Create an XBeeTransportObject for a reading with a timestamp given as text
	 * 
	 * @param brickstuniqueId
	 * @param readingtype
	 * @param readingtvalue
	 * @param correlid
	 * @param createdtimestamp
	 */
	public XBeeDataTransportObject(String brickstuniqueId, String readingtype, String readingtvalue, String correlid,
			String createdtimestamp) {
		super();

		// The parsed time is then raised by the digits after the dot, read as the fraction of a
		// second: "...25.814" adds 814 ms, "...25.8" adds 800 ms.
		Timestamp ts = Timestamp.valueOf(
				TimeStampProducer.checkAndModifyTimeStamp(createdtimestamp));
		long fractions = getFractionalSeconds(createdtimestamp);
		long tstime = ts.getTime();
		tstime += fractions;

		setBrickstuniqueId(brickstuniqueId);
		setCreatedtimestamp(new Timestamp(tstime));
		setReadingtype(readingtype);
		setReadingvalue(readingtvalue);

		setCorrelid(correlid);
	}

	/**
	 * Create an XBeeTransportObject for a command with a timestamp given as text
	 * 
	 * @param brickstuniqueId
	 * @param command
	 * @param correlid
	 * @param createdtimestamp
	 */
	public XBeeDataTransportObject(String brickstuniqueId, String command, String correlid, String createdtimestamp) {
		// Sets no reading type, value or port; those stay null.
		super();

		Timestamp ts = Timestamp.valueOf(
				TimeStampProducer.checkAndModifyTimeStamp(createdtimestamp));
		long fractions = getFractionalSeconds(createdtimestamp);
		long tstime = ts.getTime();
		tstime += fractions;

		setBrickstuniqueId(brickstuniqueId);
		setCreatedtimestamp(new Timestamp(tstime));

		setCommand(command);
		setCorrelid(correlid);
	}

	/**
	 * ts must not be null. Without a dot it returns 0. With a dot, the string must be 21 to 23
	 * characters long with 1 to 3 digits after the dot, otherwise it throws.
	 */
	private long getFractionalSeconds(String ts) {
		long retVal = 0L;

		if (ts.contains(".")) {
			if ((ts.charAt(ts.length() - 4) == '.') && (ts.length() == 23)) {
				// 2014-10-31 08:29:25.814
				String ms = ts.substring(ts.length() - 3, ts.length());
				retVal = new Long(ms).longValue();
			} else if ((ts.charAt(ts.length() - 3) == '.') && (ts.length() == 22)) {
				// 2014-10-31 08:29:25.81
				String ms = ts.substring(ts.length() - 2, ts.length()) + "0";
				retVal = new Long(ms).longValue();
			} else if ((ts.charAt(ts.length() - 2) == '.') && (ts.length() == 21)) {
				// 2014-10-31 08:29:25.8
				String ms = ts.substring(ts.length() - 1, ts.length()) + "00";
				retVal = new Long(ms).longValue();
			} else {
				throw new RuntimeException("ERROR: TIMESTAMP [" + ts + "] EXPECTED TO BE IN FORMAT [2014-10-31 08:29:25.814] BUT IS NOT");
			}
		} else {
			retVal = 0L;
		}
		return retVal;
	}

	public String generateDataGram() {

		// Builds "#@correlid@brick@type@checksum@^". A null field is written as "null" by string
		// concatenation.
		String retval = "#";

		// add correlatio ID
		retval += "@" + getCorrelid();

		// add source address
		retval += "@" + getBrickstuniqueId();

		// reading type
		retval += "@" + getReadingtype();

		// calculate simple checksum
		long checksum = 10000019l;
		// Changing the field order, the weights in multiply or the start value changes every
		// checksum.
		long tmp = 0;
		for (int index = 0; index < retval.length(); index++) {

			// Each character is weighted by its band, e.g. '#' (35) adds 35 * 139 = 4865.
			tmp = multiply(retval.charAt(index));

			checksum += tmp;
		}
		// The trailing '@' and '^' count by their plain char codes, without a weight.
		checksum += '@';
		checksum += '^';

		retval += "@" + checksum + "@^";

		// Side effect: the checksum field is overwritten on every call.
		setChecksum("" + checksum);

		return retval;
	}

	/**
	 * Bands by char code: below 'F' x139, 'F' to 'J' x4517, 'K' to 'T' x7001, the rest x100003.
	 * Each product fits easily in a long.
	 */
	private long multiply(final char a) {

		long retval = 0;

		if (a < 'F') {
			retval = a * 139;
		} else if (a < 'K') {
			retval = a * 4517;
		} else if (a < 'U') {
			retval = a * 7001;
		} else {
			retval = a * 100003;
		}

		return retval;
	}

	/**
	 * @return the uniqueId
	 */
	public String getUniqueId() {
		return this.uniqueId;
	}

	/**
	 * @param uniqueId
	 *            the uniqueId to set
	 */
	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * @return the brickstuniqueId
	 */
	public String getBrickstuniqueId() {
		return this.brickstuniqueId;
	}

	/**
	 * @param brickstuniqueId
	 *            the brickstuniqueId to set
	 */
	public void setBrickstuniqueId(String brickstuniqueId) {
		this.brickstuniqueId = brickstuniqueId;
	}

	/**
	 * @return the readingtype
	 */
	public String getReadingtype() {
		return this.readingtype;
	}

	/**
	 * @param readingtype
	 *            the readingtype to set
	 */
	public void setReadingtype(String readingtype) {
		this.readingtype = readingtype;
	}

	/**
	 * @return the createdtimestamp
	 */
	public Timestamp getCreatedtimestamp() {
		return this.createdtimestamp;
	}

	/**
	 * @param createdtimestamp
	 *            the createdtimestamp to set
	 */
	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	/**
	 * @return the correlid
	 */
	public String getCorrelid() {
		return this.correlid;
	}

	/**
	 * @param correlid
	 *            the correlid to set
	 */
	public void setCorrelid(String correlid) {
		this.correlid = correlid;
	}

	/**
	 * @return the checksum
	 */
	public String getChecksum() {
		return this.checksum;
	}

	/**
	 * @param checksum
	 *            the checksum to set
	 */
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getReadingvalue() {
		return this.readingvalue;
	}

	public void setReadingvalue(String readingvalue) {
		this.readingvalue = readingvalue;
	}

	public String getCommand() {
		return this.command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public long getExecutiontime() {
		return this.executiontime;
	}

	public void setExecutiontime(long executiontime) {
		this.executiontime = executiontime;
	}

	public String getReadingport() {
		return this.readingport;
	}

	public void setReadingport(String readingport) {
		this.readingport = readingport;
	}

}
