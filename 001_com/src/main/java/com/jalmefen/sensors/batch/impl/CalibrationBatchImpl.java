package com.jalmefen.sensors.batch.impl;

import com.tortario.global.dto.batch.BATCHNAMECONSTANTS;
import com.tortario.global.dto.batch.BatchRunResultDataObject;
import com.tortario.serverside.hibernate.facade.CalibrationFacade;
import com.jalmefen.sensors.config.CONTSTANTINTERFACE;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.servlets.batch.ScreenScraperJobDataObject;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.CalibrationDataBag;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The running calibrations (status 10 to 99): each run asks every brick of a calibration for a
 * reading (CALIB_PULL_ request files; UpdatePushBrickValues stores the answers as calibration
 * values) and then calculates the calibration values still empty.
 */
public class CalibrationBatchImpl {

	private static Logger logger = Logger.getLogger(CalibrationBatchImpl.class);

	/** the requests of one round lie within this time of the round's first one */
	static final long ROUND_MS = 60 * 1000;

	public BatchRunResultDataObject processCalibrationRequest(ScreenScraperJobDataObject job) {
		logger.info("----> CalibrationBatchImpl.processCalibrationRequest(" + job + ")");
		long start = System.currentTimeMillis();
		BatchRunResultDataObject retval = new BatchRunResultDataObject(BATCHNAMECONSTANTS.CALIBRATION_PULL_BRICKVALUES);
		int total = 0;
		int successful = 0;
		for (CalibrationDataBag bag : new CalibrationFacade().findAllCalibrations()) {
			if (bag.getCalibration().getStatus() < 10 || bag.getCalibration().getStatus() > 99) {
				continue;
			}
			for (BricksDataObjectSelected bdos : bag.getSelectedBricks()) {
				total++;
				if (UpdatePullBrickValues.writePullRequest(bdos, CONTSTANTINTERFACE.FILENAME_PART_START_FOR_CALIBRATION + bag.getCalibration().getUniqueId()
						+ CONTSTANTINTERFACE.FILENAME_PART_DELIMETER_FOR_CALIBRATION + bdos.getUniqueId() + CONTSTANTINTERFACE.FILENAME_PART_FOR_CALIBRATION,
						new IDGenerator().createCorrelationID())) {
					successful++;
				}
			}
		}
		retval.setTotal(total);
		retval.setCountsuccessful(successful);
		retval.setCountfailed(total - successful);
		retval.setTimeduration(System.currentTimeMillis() - start);
		logger.info("<---- CalibrationBatchImpl.processCalibrationRequest() " + retval);
		return retval;
	}

	/**
	 * The calibration value of a reading is the reference minus the reading. The reference is
	 * taken from the readings of the same round, stored with the time of their request: their
	 * average, their median or the reading of the reference brick, as the calibration says. A round
	 * with a request still waiting for its answer waits; a round without the reference brick's
	 * reading stays empty. Returns the count of values calculated.
	 */
	public int calculateEmptyCalibartionValues() {
		CalibrationFacade cf = new CalibrationFacade();
		Map<String, List<CalibrationValueDataObject>> byCalibration = new LinkedHashMap<String, List<CalibrationValueDataObject>>();
		for (CalibrationValueDataObject cvdo : cf.findAllCalibrationValuesWithCalibrationValueNull()) {
			if (!byCalibration.containsKey(cvdo.getCalibrationuniqueId())) {
				byCalibration.put(cvdo.getCalibrationuniqueId(), new ArrayList<CalibrationValueDataObject>());
			}
			byCalibration.get(cvdo.getCalibrationuniqueId()).add(cvdo);
		}
		File[] open = new File(PropertiesFileReader.getInstance().getProperty(CONTSTANTINTERFACE.PROP_KEY_TO_BRICK_DIR))
				.listFiles((d, name) -> name.startsWith(CONTSTANTINTERFACE.FILENAME_PART_START_FOR_CALIBRATION));
		int retval = 0;
		for (Map.Entry<String, List<CalibrationValueDataObject>> entry : byCalibration.entrySet()) {
			CalibrationDataBag bag = cf.findCalibrationByUniqueIdReturnBag(entry.getKey());
			if (bag == null) {
				logger.error("ERROR: CALIBRATION [" + entry.getKey() + "] OF [" + entry.getValue().size() + "] READINGS DOES NOT EXIST");
				continue;
			}
			String reference = bag.getCalibration().getReference();
			// the values come oldest first
			List<CalibrationValueDataObject> values = entry.getValue();
			int first = 0;
			while (first < values.size()) {
				int end = first;
				while (end < values.size() && values.get(end).getCreatedtimestamp().getTime() - values.get(first).getCreatedtimestamp().getTime() < ROUND_MS) {
					end++;
				}
				List<CalibrationValueDataObject> round = values.subList(first, end);
				boolean complete = true;
				for (File request : open == null ? new File[0] : open) {
					complete &= !request.getName().startsWith(CONTSTANTINTERFACE.FILENAME_PART_START_FOR_CALIBRATION + entry.getKey() + CONTSTANTINTERFACE.FILENAME_PART_DELIMETER_FOR_CALIBRATION)
							|| Math.abs(request.lastModified() - values.get(first).getCreatedtimestamp().getTime()) >= ROUND_MS;
				}
				BigDecimal ref = complete ? reference(round, reference, bag) : null;
				if (ref != null) {
					for (CalibrationValueDataObject cvdo : round) {
						cvdo.setCalibrationvalue(ref.subtract(cvdo.getReadingvalue()));
						cf.updateCalibrationValue(cvdo);
						retval++;
					}
				}
				first = end;
			}
		}
		logger.info("CALIBRATION VALUES CALCULATED: " + retval);
		return retval;
	}

	private static BigDecimal reference(List<CalibrationValueDataObject> round, String reference, CalibrationDataBag bag) {
		List<BigDecimal> readings = new ArrayList<BigDecimal>();
		for (CalibrationValueDataObject cvdo : round) {
			readings.add(cvdo.getReadingvalue());
		}
		Collections.sort(readings);
		int n = readings.size();
		if (reference.equals("average")) {
			BigDecimal sum = BigDecimal.ZERO;
			for (BigDecimal v : readings) {
				sum = sum.add(v);
			}
			return sum.divide(new BigDecimal(n), MathContext.DECIMAL64);
		} else if (reference.equals("median")) {
			return n % 2 == 1 ? readings.get(n / 2) : readings.get(n / 2 - 1).add(readings.get(n / 2)).divide(new BigDecimal(2));
		}
		// the id or brick unique id of the reference brick
		for (BricksDataObjectSelected bdos : bag.getSelectedBricks()) {
			if (bdos.getUniqueId().equals(reference) || bdos.getBrickuniqueid().equals(reference)) {
				for (CalibrationValueDataObject cvdo : round) {
					if (cvdo.getBrickstuniqueId().equals(bdos.getUniqueId())) {
						return cvdo.getReadingvalue();
					}
				}
			}
		}
		return null;
	}
}
