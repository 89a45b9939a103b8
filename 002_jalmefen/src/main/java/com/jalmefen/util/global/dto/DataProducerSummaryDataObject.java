package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Who delivered how many values: every producer (most values first), the time of the first and of
 * the last value, and the total.
 */
public class DataProducerSummaryDataObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<DataProducerDataObject> allProducer;

	private Date startDate;

	private Date endDate;

	private long numberTotalDatapoints;

	public DataProducerSummaryDataObject(List<DataProducerDataObject> allProducer, Date startDate, Date endDate, long numberTotalDatapoints) {
		this.allProducer = allProducer;
		this.startDate = startDate;
		this.endDate = endDate;
		this.numberTotalDatapoints = numberTotalDatapoints;
	}

	public List<DataProducerDataObject> getAllProducer() {
		return allProducer;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public long getNumberTotalDatapoints() {
		return numberTotalDatapoints;
	}
}
