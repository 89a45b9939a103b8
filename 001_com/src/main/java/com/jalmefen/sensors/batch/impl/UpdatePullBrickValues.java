package com.jalmefen.sensors.batch.impl;

import com.tortario.global.dto.batch.BatchRunResultDataObject;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.jalmefen.sensors.config.CONTSTANTINTERFACE;
import com.jalmefen.sensors.servlets.batch.ScreenScraperJobDataObject;
import com.jalmefen.sensors.util.TimeStampProducer;
import com.jalmefen.sensors.xbee.facade.XBeeFileFacade;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;

import org.apache.log4j.Logger;

/**
 * Asks the active bricks whose schedule is the job's cron expression for a reading: one
 * BATCH_PULL_ request file per brick for the serial receiver (readOW for one wire sensors, readADC
 * for ADC ports). UpdatePushBrickValues stores the answers.
 */
public class UpdatePullBrickValues {

	private static Logger logger = Logger.getLogger(UpdatePullBrickValues.class);

	public BatchRunResultDataObject processBatchrequest(ScreenScraperJobDataObject job) {
		logger.info("----> UpdatePullBrickValues.processBatchrequest(" + job + ")");
		long start = System.currentTimeMillis();
		BatchRunResultDataObject retval = new BatchRunResultDataObject(job.getJobUniqueID());
		int total = 0;
		int successful = 0;
		for (BricksDataObject bdo : new BricksFacade().findAllBricks()) {
			if (bdo.getStatus() != CONTSTANTINTERFACE.BRICK_STATUS_ACTIVE || !job.getCronExpression().equals(bdo.getCronschedule())) {
				continue;
			}
			total++;
			if (writePullRequest(bdo, CONTSTANTINTERFACE.FILENAME_PART_START_FOR_BATCH_PULL + bdo.getUniqueId() + "___CORR_",
					new IDGenerator().createCorrelationID())) {
				successful++;
			}
		}
		retval.setTotal(total);
		retval.setCountsuccessful(successful);
		retval.setCountfailed(total - successful);
		retval.setTimeduration(System.currentTimeMillis() - start);
		logger.info("<---- UpdatePullBrickValues.processBatchrequest() " + retval);
		return retval;
	}

	/**
	 * Writes the request for a reading of the brick into the to-brick directory, named
	 * namestart + correlId + "___" + a new id + ".txt". The brick unique id is the radio address
	 * (or BASESTATION) and the sensor or port joined by "_". False when the brick can not be read.
	 */
	static boolean writePullRequest(BricksDataObject bdo, String namestart, String correlId) {
		String buid = bdo.getBrickuniqueid();
		int pos = buid.indexOf('_');
		String address = buid.substring(0, Math.max(pos, 0));
		String sensor = buid.substring(pos + 1);
		String command = null;
		String parameter = null;
		if (CONTSTANTINTERFACE.BRICK_PORT_ID_OW.equals(bdo.getBrickportid())) {
			command = "readOW";
			parameter = sensor;
		} else if (CONTSTANTINTERFACE.BRICK_TYPE_ADC.equals(bdo.getBricktype()) && sensor.startsWith(CONTSTANTINTERFACE.BRICK_PORT_ID_ADC)) {
			command = "readADC";
			parameter = sensor.substring(1);
		}
		if (pos < 0 || command == null) {
			logger.error("ERROR: BRICK [" + bdo + "] CAN NOT BE PULLED - ONLY ONE WIRE SENSORS AND ADC PORTS ANSWER A READING REQUEST");
			return false;
		}
		String brickid = address.equals(CONTSTANTINTERFACE.MODULE_ADDRESS_BASESTATION) ? address : XBeeFileFacade.toLongAddress(address);
		XBeeFileFacade.writeToBrickFile(namestart + correlId + "___" + new IDGenerator().getNewID() + ".txt",
				brickid + "\t" + command + "\t" + parameter + "\t" + correlId + "\t" + TimeStampProducer.createTimestampWithTimeZone("UTC"));
		return true;
	}
}
