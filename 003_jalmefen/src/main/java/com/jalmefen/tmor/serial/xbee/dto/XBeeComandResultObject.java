/*
 * Holds the outcome of one XBeeComandObject: the command it answers, its correlation id, a
 * response value, the raw result text, an OK/error flag pair and a result timestamp. Execution
 * time is the gap between the command's timestamp and this result's timestamp. getExecutiontime
 * recomputes it on each call and caches it in executiontime. getExecutiontimesec reads only that
 * cache, so it shows a fresh value only after a recomputation.
 */
package com.jalmefen.tmor.serial.xbee.dto;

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

	/**
	 * -1 means no time could be computed because either timestamp is missing.
	 */
	private long executiontime = -1; // ms
	private long executiontimesec = -1; // calculated execution in seconds

	private String xbeeResultAsString = "";

	public XBeeComandResultObject() {
	}

	public XBeeComandResultObject(XBeeComandObject command) {
		this.command = command;
		// command must not be null. The correlation id is copied once, so later changes to the
		// command's id are not seen here.
		this.correlID = this.command.getCorrelID();
	}

	public XBeeComandResultObject(XBeeComandResultObject copyFrom) {
		this.command = copyFrom.getCommand();
		this.correlID = copyFrom.getCorrelID();
		// getExecutiontime recomputes from copyFrom's command, so copyFrom must have one set.
		this.executiontime = copyFrom.getExecutiontime();
		this.executiontimesec = copyFrom.getExecutiontimesec();
		this.isResponseError = copyFrom.isResponseError();
		this.isResponseOK = copyFrom.isResponseOK();
		this.responseValue = copyFrom.getResponseValue();
		this.timestamp = copyFrom.getTimestamp();
		this.xbeeResultAsString = copyFrom.getXbeeResultAsString();
	}

	public String getCorrelID() {
		return this.correlID;
	}

	public void setCorrelID(String correlID) {
		this.correlID = correlID;
	}

	public long calcExecutionTimeInSeconds() {
		long retval = 0;

		long duration = calcExecutionTimeInMillis();
		if (duration == -1) {
			retval = -1;
		} else {
			// Integer division truncates, so 2500 ms gives 2.
			retval = duration / 1000L;
		}

		return retval;
	}

	public long calcExecutionTimeInMillis() {
		Timestamp start = null;
		Timestamp end = null;

		long retval = 0;

		// Throws NullPointerException if no command is set.
		start = this.command.getTimestamp();
		end = this.getTimestamp();

		if (start != null && end != null) {

			long startlong = start.getTime();
			long endlong = end.getTime();

			// A command stamped at 1000 ms with a result at 3500 ms gives 2500. An earlier result
			// gives a negative value.
			retval = endlong - startlong;
		} else {
			retval = -1;
		}

		// Cached so that getExecutiontimesec can reuse it without recomputing.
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
		// The two flags are always stored as opposites, so setResponseOK(false) marks an error. A
		// new object has both flags false.
		if (isResponseOK) {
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
		if (isResponseError) {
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
		// This overwrites any value given to setExecutiontime.
		this.calcExecutionTimeInMillis();
		return this.executiontime;
	}

	public void setExecutiontime(long executiontime) {
		this.executiontime = executiontime;
	}

	public long getExecutiontimesec() {
		// Uses the cached milliseconds and overwrites anything passed to setExecutiontimesec. A
		// cached -1 yields 0 here, because -1 / 1000 is 0.
		this.executiontimesec = this.executiontime / 1000L;
		return executiontimesec;
	}

	public void setExecutiontimesec(long executiontimesec) {
		this.executiontimesec = executiontimesec;
	}

	public String getXbeeResultAsString() {
		return xbeeResultAsString;
	}

	public void setXbeeResultAsString(String xbeeResultAsString) {
		// null is stored as an empty string, so the getter never returns null.
		if (xbeeResultAsString == null) {
			xbeeResultAsString = "";
		}
		this.xbeeResultAsString = xbeeResultAsString;
	}

	@Override
	public String toString() {
		// Shows only the correlation id and the raw result text.
		String retVal = "XBeeComandResultObject";

		retVal += "\tCORREL_ID: " + this.correlID;
		retVal += "\tXBEE_RESULT: " + this.xbeeResultAsString;

		return retVal;
	}

}
