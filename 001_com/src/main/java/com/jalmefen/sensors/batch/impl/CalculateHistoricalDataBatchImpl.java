/*
 * Runs the historical data batch by handing all the work to DataHistoryProducer.produceHistory,
 * then wraps the returned row count and the elapsed time into a BatchRunResultDataObject for the
 * batch caller.
 */
package com.jalmefen.sensors.batch.impl;

import com.tortario.global.dto.batch.BATCHNAMECONSTANTS;
import com.tortario.global.dto.batch.BatchRunResultDataObject;
import com.jalmefen.sensors.businesslogic.DataHistoryProducer;
import com.jalmefen.sensors.servlets.batch.ScreenScraperJobDataObject;

import org.apache.log4j.Logger;

/**
 * The nightly historical data: the daily figures of every brick's finished days not yet calculated.
 */
public class CalculateHistoricalDataBatchImpl {

	private static Logger logger = Logger.getLogger(CalculateHistoricalDataBatchImpl.class);

	public BatchRunResultDataObject processCalcHistoricalDataRequest(ScreenScraperJobDataObject job) {
		logger.info("----> CalculateHistoricalDataBatchImpl.processCalcHistoricalDataRequest(" + job + ")");
		long start = System.currentTimeMillis();
		BatchRunResultDataObject retval = new BatchRunResultDataObject(BATCHNAMECONSTANTS.CALCUALTE_HISTORICAL_DATA);
		// The producer's row count is used as both total and successful; countfailed is left
		// unset, so a run of zero rows reports zero of each.
		int rows = new DataHistoryProducer().produceHistory();
		retval.setTotal(rows);
		retval.setCountsuccessful(rows);
		// The elapsed milliseconds cover the whole produceHistory call.
		retval.setTimeduration(System.currentTimeMillis() - start);
		logger.info("<---- CalculateHistoricalDataBatchImpl.processCalcHistoricalDataRequest() " + retval);
		return retval;
	}
}
