/*
 * Builds one heartbeat command for the base station and writes it as a to-brick file through
 * XBeeFileFacade.writeToBrickFile, then reports one item with the elapsed time.
 */
package com.jalmefen.sensors.batch.impl;

import com.tortario.global.dto.batch.BATCHNAMECONSTANTS;
import com.tortario.global.dto.batch.BatchRunResultDataObject;
import com.jalmefen.sensors.config.CONTSTANTINTERFACE;
import com.jalmefen.sensors.servlets.batch.ScreenScraperJobDataObject;
import com.jalmefen.sensors.util.TimeStampProducer;
import com.jalmefen.sensors.xbee.facade.XBeeFileFacade;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;

import org.apache.log4j.Logger;

/**
 * Sends the heartbeat to the serial receiver: a HEARTBEAT_ command file for the base station,
 * which the receiver answers with the state of its queues (data_result_manage_brick_network_queues.json).
 */
public class HeartBeatBatchImpl {

	private static Logger logger = Logger.getLogger(HeartBeatBatchImpl.class);

	public BatchRunResultDataObject processHeartBeatRequest(ScreenScraperJobDataObject job) {
		logger.info("----> HeartBeatBatchImpl.processHeartBeatRequest(" + job + ")");
		long start = System.currentTimeMillis();
		BatchRunResultDataObject retval = new BatchRunResultDataObject(BATCHNAMECONSTANTS.HEARTBEAT);
		// The same correlation id goes into both the file name and the fourth field of the
		// content.
		String correlId = new IDGenerator().createCorrelationID();
		// The name is the heartbeat start part, the uid part, the correlation id, "___", a new id
		// and ".txt". The content has tab-separated fields in the layout writePullRequest uses:
		// the base station address, the command "heartbeat", "_" as the parameter, the correlation
		// id and a UTC time stamp.
		XBeeFileFacade.writeToBrickFile(CONTSTANTINTERFACE.FILENAME_PART_START_FOR_HEARTBEAT + CONTSTANTINTERFACE.FILENAME_PART_FOR_UID + correlId
				+ "___" + new IDGenerator().getNewID() + ".txt",
				CONTSTANTINTERFACE.MODULE_ADDRESS_BASESTATION + "\theartbeat\t_\t" + correlId + "\t" + TimeStampProducer.createTimestampWithTimeZone("UTC"));
		// Each run counts exactly one heartbeat as sent and successful.
		retval.setTotal(1);
		retval.setCountsuccessful(1);
		retval.setTimeduration(System.currentTimeMillis() - start);
		logger.info("<---- HeartBeatBatchImpl.processHeartBeatRequest() " + retval);
		return retval;
	}
}
