/*
 * Carries the counts of one batch run and its duration. It is filled through setters and printed
 * on one line by toString.
 */
package com.tortario.global.dto.batch;

import java.io.Serializable;

/**
 * The result of one batch run: how many items it took on, how many went well or failed, and how
 * long it took (ms).
 */
public class BatchRunResultDataObject implements Serializable {

	private static final long serialVersionUID = 5772156649015328606L;

	private String batchname;

	private int total;

	private int countsuccessful;

	private int countfailed;

	private long timeduration;

	/**
	 * Only the name is set here, so total, both counts and the duration stay 0 until their setters
	 * are called. The setters store values as given.
	 */
	public BatchRunResultDataObject(String batchname) {
		this.batchname = batchname;
	}

	public String getBatchname() {
		return batchname;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getCountsuccessful() {
		return countsuccessful;
	}

	public void setCountsuccessful(int countsuccessful) {
		this.countsuccessful = countsuccessful;
	}

	public int getCountfailed() {
		return countfailed;
	}

	public void setCountfailed(int countfailed) {
		this.countfailed = countfailed;
	}

	public long getTimeduration() {
		return timeduration;
	}

	public void setTimeduration(long timeduration) {
		this.timeduration = timeduration;
	}

	@Override
	public String toString() {
		// Tab-separated, for example a name X with 3 items, 2 successful, 1 failed and 40 ms gives
		// "X\tTOTAL: 3\tSUCCESSFUL: 2\tFAILED: 1\tDURATION: 40 ms".
		return (batchname + "\tTOTAL: " + total + "\tSUCCESSFUL: " + countsuccessful + "\tFAILED: " + countfailed + "\tDURATION: " + timeduration + " ms");
	}
}
