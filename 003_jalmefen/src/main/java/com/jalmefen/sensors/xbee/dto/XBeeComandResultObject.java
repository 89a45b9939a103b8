/*
 * Holds the outcome of one XBee command: the correlation id taken from the command, a completion
 * timestamp, mutually exclusive OK/error flags, the response text and the raw result string.
 * Execution time is the gap between the command's timestamp and this object's timestamp, so the
 * command and both timestamps must be set before asking for it. getExecutiontime recomputes and
 * caches the millisecond value, and getExecutiontimesec divides whatever is cached, so the
 * millisecond getter should be called first.
 */
package com.jalmefen.sensors.xbee.dto;

import com.jalmefen.sensors.util.TimeStampProducer;

import java.io.Serializable;
import java.sql.Timestamp;

public class XBeeComandResultObject implements Serializable {
	private static final long serialVersionUID = 2191663022615962087L;
	private String correlID = "";
	private Timestamp timestamp = null;
	private XBeeComandObject command = null;
	private boolean isResponseOK = false;
	private boolean isResponseError = false;
	private String responseValue = "";
	private long executiontime = -1;
	private long executiontimesec = -1;
	private String xbeeResultAsString = "";

	public XBeeComandResultObject() {
		super();
	}

	public XBeeComandResultObject(XBeeComandObject pCommand) {
		super();
		this.command = pCommand;
		// pCommand must not be null, because its correlation id is read here.
		this.correlID = pCommand.getCorrelID();
	}

	public XBeeComandResultObject(XBeeComandResultObject pResult) {
		super();
		this.command = pResult.getCommand();
		this.correlID = pResult.getCorrelID();
		// Calling getExecutiontime first refreshes the source's cached milliseconds, so the
		// following getExecutiontimesec divides a current value.
		this.executiontime = pResult.getExecutiontime();
		this.executiontimesec = pResult.getExecutiontimesec();
		this.isResponseError = pResult.isResponseError();
		this.isResponseOK = pResult.isResponseOK();
		this.responseValue = pResult.getResponseValue();
		this.timestamp = pResult.getTimestamp();
		this.xbeeResultAsString = pResult.getXbeeResultAsString();
	}

	public String getCorrelID() {
		return correlID;
	}

	public void setCorrelID(String correlID) {
		this.correlID = correlID;
	}

	/**
	 * Integer division truncates, so 2999 ms gives 2; the -1 marker for a missing timestamp is
	 * passed through unchanged.
	 */
	public long calcExecutionTimeInSeconds() {
		long retval = 0L;
		long duration = calcExecutionTimeInMillis();
		if (duration == -1) {
			retval = -1;
		} else {
			retval = duration / 1000;
		}
		return retval;
	}

	/**
	 * @return calculated execution time in milliseconds, or -1 if a timestamp is missing.
	 */
	public long calcExecutionTimeInMillis() {
		long retval = 0L;
		// The command must be set, which the no-arg constructor does not do. For example, a start
		// of 1000 ms and an end of 3500 ms give 2500.
		Timestamp start = this.command.getTimestamp();
		Timestamp end = this.getTimestamp();
		if (start != null && end != null) {
			long startlong = start.getTime();
			long endlong = end.getTime();
			retval = endlong - startlong;
		} else {
			retval = -1;
		}
		// Caches the result, so later getExecutiontimesec calls see this value.
		this.executiontime = retval;
		return retval;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestampNow() {
		this.timestamp = TimeStampProducer.createTimestampForTimeZone("UTC");
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public XBeeComandObject getCommand() {
		return command;
	}

	public void setCommand(XBeeComandObject command) {
		this.command = command;
	}

	public boolean isResponseOK() {
		return isResponseOK;
	}

	public void setResponseOK(boolean isResponseOK) {
		// Both flags start false, meaning no response yet. Either setter leaves exactly one of
		// them true.
		if (isResponseOK == true) {
			this.isResponseOK = true;
			this.isResponseError = false;
		} else {
			this.isResponseOK = false;
			this.isResponseError = true;
		}
	}

	public boolean isResponseError() {
		return isResponseError;
	}

	public void setResponseError(boolean isResponseError) {
		if (isResponseError == true) {
			this.isResponseOK = false;
			this.isResponseError = true;
		} else {
			this.isResponseOK = true;
			this.isResponseError = false;
		}

	}

	public String getResponseValue() {
		return responseValue;
	}

	public void setResponseValue(String responseValue) {
		this.responseValue = responseValue;
	}

	public long getExecutiontime() {
		this.executiontime = calcExecutionTimeInMillis();
		return executiontime;
	}

	public void setExecutiontime(long executiontime) {
		this.executiontime = executiontime;
	}

	public long getExecutiontimesec() {
		// Divides the cached milliseconds without recomputing and overwrites any value passed to
		// setExecutiontimesec. A cached -1 gives 0 here, whereas calcExecutionTimeInSeconds
		// returns -1.
		this.executiontimesec = this.executiontime / 1000;
		return executiontimesec;
	}

	public void setExecutiontimesec(long executiontimesec) {
		this.executiontimesec = executiontimesec;
	}

	public String getXbeeResultAsString() {
		return xbeeResultAsString;
	}

	public void setXbeeResultAsString(String xbeeResultAsString) {
		// Null becomes an empty string, so toString and callers never see null from this setter.
		if (xbeeResultAsString == null) {
			xbeeResultAsString = "";
		}
		this.xbeeResultAsString = xbeeResultAsString;
	}

	@Override
	public String toString() {
		String retVal = "XBeeComandResultObject";
		retVal = retVal + "\tCORREL_ID: " + this.correlID;
		retVal = retVal + "\tXBEE_RESULT: " + this.xbeeResultAsString;
		return retVal;
	}

}
