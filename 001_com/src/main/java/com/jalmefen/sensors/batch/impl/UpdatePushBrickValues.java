package com.jalmefen.sensors.batch.impl;

import com.tortario.global.dto.batch.BATCHNAMECONSTANTS;
import com.tortario.global.dto.batch.BatchRunResultDataObject;
import com.tortario.serverside.hibernate.facade.ActionLogFacade;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.tortario.serverside.hibernate.facade.CalibrationFacade;
import com.jalmefen.sensors.config.CONTSTANTINTERFACE;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.READING_VALUE_TYPES;
import com.jalmefen.sensors.filetrigger.CreateJsonFileForDataPull;
import com.jalmefen.sensors.filetrigger.CreateJsonFileForDataPushEvent;
import com.jalmefen.sensors.util.FileNameHelper;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueUpdateObject;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Takes the serial receiver's FROM_BRICK__ files from filetrigger.dir.frombrick into the database:
 * EVENTs of the push bricks, the RDOW/RADC answers to the pull and calibration requests (found by
 * their correlation id in the to-brick directory, whose request file is deleted then) and the
 * output port states of RDOP, and the RULE actions into the action log. Each file taken is renamed
 * with the ending ".done"; the charts of the bricks with new values are written anew.
 */
public class UpdatePushBrickValues {

	private static Logger logger = Logger.getLogger(UpdatePushBrickValues.class);

	public static final String FILENAME_START_FROM_BRICK = "FROM_BRICK__";

	public static final String FILENAME_END_DONE = ".done";

	/** the receiver writes a file in one go; younger ones are left for the next run */
	private static final long MIN_AGE_MS = 1000;

	private Map<String, BricksDataObject> bricksByBrickUniqueId = new TreeMap<String, BricksDataObject>();

	private Map<String, BricksDataObject> bricksById = new HashMap<String, BricksDataObject>();

	private Map<String, File> requestsByCorrelId = new HashMap<String, File>();

	private Set<String> answered = new HashSet<String>();

	private Set<BricksDataObject> changed = new LinkedHashSet<BricksDataObject>();

	public BatchRunResultDataObject processBatchrequest() {
		logger.info("----> UpdatePushBrickValues.processBatchrequest()");
		long start = System.currentTimeMillis();
		BatchRunResultDataObject retval = new BatchRunResultDataObject(BATCHNAMECONSTANTS.UPDATE_PUSH_BRICKVALUES);

		File[] files = new File(PropertiesFileReader.getInstance().getProperty(CONTSTANTINTERFACE.PROP_KEY_FROM_BRICK_DIR))
				.listFiles((d, name) -> name.startsWith(FILENAME_START_FROM_BRICK) && name.endsWith(".txt"));
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files, Comparator.comparingLong(File::lastModified));
		for (BricksDataObject bdo : new BricksFacade().findAllBricks()) {
			bricksByBrickUniqueId.put(bdo.getBrickuniqueid().toLowerCase(), bdo);
			bricksById.put(bdo.getUniqueId(), bdo);
		}
		File[] requests = new File(PropertiesFileReader.getInstance().getProperty(CONTSTANTINTERFACE.PROP_KEY_TO_BRICK_DIR)).listFiles();
		for (File request : requests == null ? new File[0] : requests) {
			String correlId = FileNameHelper.returnCorrelationId(request.getName());
			if (!correlId.isEmpty()) {
				requestsByCorrelId.put(correlId, request);
			}
		}

		int total = 0;
		int successful = 0;
		for (File file : files) {
			if (start - file.lastModified() < MIN_AGE_MS) {
				continue;
			}
			total++;
			boolean ok = true;
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					if (!line.trim().isEmpty()) {
						try {
							ok &= processLine(line.split("\t", -1));
						} catch (NumberFormatException e) {
							logger.error("ERROR: LINE [" + line + "] OF FILE [" + file + "] HOLDS NO NUMBER", e);
							ok = false;
						}
					}
				}
			} catch (IOException | RuntimeException | ParseException e) {
				logger.error("ERROR: FILE [" + file + "] COULD NOT BE TAKEN", e);
				ok = false;
			}
			if (ok) {
				successful++;
			}
			if (!file.renameTo(new File(file.getPath() + FILENAME_END_DONE))) {
				logger.error("ERROR: FILE [" + file + "] COULD NOT BE MARKED AS TAKEN");
			}
		}

		for (BricksDataObject bdo : changed) {
			refreshJsonFile(bdo);
		}
		retval.setTotal(total);
		retval.setCountsuccessful(successful);
		retval.setCountfailed(total - successful);
		retval.setTimeduration(System.currentTimeMillis() - start);
		logger.info("<---- UpdatePushBrickValues.processBatchrequest() " + retval);
		return retval;
	}

	/**
	 * One line of a from-brick file: address, command, correlation id, then the command's fields.
	 * False when it names no known brick or request or holds no number.
	 */
	private boolean processLine(String[] items) throws ParseException {
		String command = items[1];
		String correlId = items[2];
		String compact = items[0].replace("0x", "").replace(",", "").trim().toLowerCase();
		if (command.equals("EVENT")) {
			// address, EVENT, correl, "", port, value, time stamp in the configured zone
			return storeValue(bricksByBrickUniqueId.get(compact + "_" + items[4].toLowerCase()), READING_VALUE_TYPES.EVENT, items[5],
					parse(items[6], zone()), command);
		} else if (command.equals("RDOW") || command.equals("RADC")) {
			// RDOW: address, RDOW, correl, value, "", UTC time stamp, execution time
			// RADC: address, RADC, correl, ADC<port>, value, time stamp in the configured zone
			boolean rdow = command.equals("RDOW");
			return storeAnswer(correlId, rdow ? items[3] : items[4], rdow ? parse(items[5], "UTC") : parse(items[5], zone()), command);
		} else if (command.equals("RDOP")) {
			// address, RDOP, correl, one digit per output pin B0..B9, "", UTC time stamp
			Timestamp ts = parse(items[5], "UTC");
			for (int i = 0; i < items[3].length(); i++) {
				BricksDataObject bdo = bricksByBrickUniqueId.get(compact + "_b" + i);
				if (bdo != null) {
					storeValue(bdo, READING_VALUE_TYPES.IO, items[3].substring(i, i + 1), ts, command);
				}
			}
		} else if (command.equals("RULE")) {
			// address, RULE, correl, rule id, value, "", UTC time stamp
			return storeAction(compact, items[3], items[4], parse(items[6], "UTC"));
		}
		return true;
	}

	/**
	 * One action log row for a rule the radio ran. The receiver reads a rule's answer as one of its
	 * one wire sensor: the row names the radio's one wire sensor, else its first brick by brick
	 * unique id.
	 */
	private boolean storeAction(String compact, String ruleid, String value, Timestamp ts) {
		BricksDataObject brick = null;
		for (Map.Entry<String, BricksDataObject> e : bricksByBrickUniqueId.entrySet()) {
			boolean ow = CONTSTANTINTERFACE.BRICK_PORT_ID_OW.equals(e.getValue().getBrickportid());
			if (e.getKey().startsWith(compact + "_") && (brick == null || ow && !CONTSTANTINTERFACE.BRICK_PORT_ID_OW.equals(brick.getBrickportid()))) {
				brick = e.getValue();
			}
		}
		if (brick == null) {
			logger.warn("WARNING: NO BRICK OF RADIO [" + compact + "] FOR THE ACTION OF RULE [" + ruleid + "] VALUE [" + value + "]");
			return false;
		}
		ActionLogDataObject aldo = new ActionLogDataObject();
		aldo.setBrickstuniqueId(brick.getUniqueId());
		aldo.setRuleid(ruleid);
		aldo.setAction("RULE");
		aldo.setActionvalue(value);
		aldo.setCreatedtimestamp(ts);
		new ActionLogFacade().createActionLog(aldo);
		return true;
	}

	/**
	 * The answer to a pull or calibration request: the request file with the correlation id names
	 * the brick (and the calibration).
	 */
	private boolean storeAnswer(String correlId, String value, Timestamp ts, String command) {
		if (answered.contains(correlId)) {
			// the receiver asks again until the request is gone; the first answer counts
			return true;
		}
		File request = requestsByCorrelId.get(correlId);
		if (request == null) {
			logger.warn("WARNING: NO REQUEST WITH CORRELATION ID [" + correlId + "] FOR THE " + command + " ANSWER [" + value + "]");
			return false;
		}
		String name = request.getName();
		boolean retval;
		if (name.startsWith(CONTSTANTINTERFACE.FILENAME_PART_START_FOR_CALIBRATION)) {
			// CALIB_PULL_TASKID_<calibration>__BRICKID_<brick>__CORR_CALIBRATION_<correl>
			int brickpos = name.indexOf(CONTSTANTINTERFACE.FILENAME_PART_DELIMETER_FOR_CALIBRATION);
			CalibrationValueDataObject cvdo = new CalibrationValueDataObject();
			cvdo.setCalibrationuniqueId(name.substring(CONTSTANTINTERFACE.FILENAME_PART_START_FOR_CALIBRATION.length(), brickpos));
			cvdo.setBrickstuniqueId(name.substring(brickpos + CONTSTANTINTERFACE.FILENAME_PART_DELIMETER_FOR_CALIBRATION.length(),
					name.indexOf(CONTSTANTINTERFACE.FILENAME_PART_FOR_CALIBRATION)));
			// the time of its request, whose round the reading belongs to
			cvdo.setCreatedtimestamp(new Timestamp(request.lastModified()));
			cvdo.setReadingvalue(new BigDecimal(value));
			new CalibrationFacade().createCalibrationValue(cvdo);
			retval = true;
		} else if (name.startsWith(CONTSTANTINTERFACE.FILENAME_PART_START_FOR_BATCH_PULL)) {
			// BATCH_PULL_<brick>___CORR_<correl>
			String id = name.substring(CONTSTANTINTERFACE.FILENAME_PART_START_FOR_BATCH_PULL.length(), Math.max(name.indexOf("___CORR_"), 0));
			retval = storeValue(bricksById.get(id), command.equals("RDOW") ? READING_VALUE_TYPES.CENTIGRATE : READING_VALUE_TYPES.ADC, value, ts, command);
		} else {
			// a command a page or a user sent names no brick to store for: its sender takes the answer
			logger.info("THE " + command + " ANSWER [" + value + "] TO [" + name + "] IS LEFT TO ITS SENDER");
			return true;
		}
		answered.add(correlId);
		// the request is answered: the receiver stops asking
		if (!request.delete()) {
			logger.warn("WARNING: REQUEST [" + request + "] WAS ALREADY GONE");
		}
		return retval;
	}

	private boolean storeValue(BricksDataObject bdo, String readingtype, String value, Timestamp ts, String command) {
		if (bdo == null) {
			logger.warn("WARNING: NO BRICK FOR THE " + command + " VALUE [" + value + "] AT [" + ts + "]");
			return false;
		}
		BricksValueUpdateObject bvuo = new BricksValueUpdateObject(bdo.getUniqueId(), readingtype, new BigDecimal(value.trim()), ts);
		bvuo.setInputtype(command);
		new BricksValueFacade().createBrickValue(bvuo);
		changed.add(bdo);
		return true;
	}

	/**
	 * The chart data of the brick: the two hour window of a push brick, the daily min/max/avg
	 * otherwise.
	 */
	private static void refreshJsonFile(BricksDataObject bdo) {
		try {
			if (CONTSTANTINTERFACE.BRICK_TYPE_PUSH.equals(bdo.getPushpull())) {
				if (CONTSTANTINTERFACE.BRICK_TYPE_DIGITAL_IO.equals(bdo.getBricktype())) {
					new CreateJsonFileForDataPushEvent().create2HoursWindowPushDigitalDataJsonFile(bdo);
				} else {
					new CreateJsonFileForDataPushEvent().create2HoursWindowPushDataJsonFile(bdo);
				}
			} else {
				new CreateJsonFileForDataPull().createMinMaxAvgDataJsonFile(bdo, "data_" + new IDGenerator().comformIDToJS(bdo.getUniqueId()) + ".json");
			}
		} catch (RuntimeException e) {
			logger.error("ERROR: THE CHART DATA OF [" + bdo.getBrickuniqueid() + "] COULD NOT BE WRITTEN", e);
		}
	}

	private static String zone() {
		return PropertiesFileReader.getInstance().getProperty("timezone");
	}

	private static Timestamp parse(String ts, String zone) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone(zone));
		return new Timestamp(format.parse(ts.trim()).getTime());
	}
}
