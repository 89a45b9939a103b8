package com.jalmefen.sensors.servlets.batch;

import java.io.Serializable;

/**
 * What a cron job carries in its JobDataMap: its unique ID (by which ProxyJob picks the batch
 * implementation) and its cron expression.
 */
public class ScreenScraperJobDataObject implements Serializable {

	private static final long serialVersionUID = -2718281828459045235L;

	private String jobUniqueID;

	private String cronExpression;

	public ScreenScraperJobDataObject(String jobUniqueID, String cronExpression) {
		this.jobUniqueID = jobUniqueID;
		this.cronExpression = cronExpression;
	}

	public String getJobUniqueID() {
		return jobUniqueID;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	@Override
	public String toString() {
		return ("JOB [" + jobUniqueID + "] CRON [" + cronExpression + "]");
	}
}
