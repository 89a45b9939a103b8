package com.jalmefen.util.global.dto;

import java.io.Serializable;

/**
 * How many values a deletion criterion hits; for a time range also its bounds as shown and posted
 * back to confirm.
 */
public class JSPPrepDataDeletionTimeEstimateDTO implements Serializable {

	private static final long serialVersionUID = -8031405587424424405L;

	private String startDateReadable;

	private String endDateReadable;

	private long count;

	public JSPPrepDataDeletionTimeEstimateDTO(String startDateReadable, String endDateReadable, long count){
		this.startDateReadable = startDateReadable;
		this.endDateReadable = endDateReadable;
		this.count = count;
	}

	public String getStartDateReadable() {
		return startDateReadable;
	}

	public String getEndDateReadable() {
		return endDateReadable;
	}

	public long getCount() {
		return count;
	}

}
