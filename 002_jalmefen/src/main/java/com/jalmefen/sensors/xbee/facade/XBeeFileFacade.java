package com.jalmefen.sensors.xbee.facade;

import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.config.CONTSTANTINTERFACE;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.READING_VALUE_TYPES;
import com.jalmefen.sensors.util.TimeStampProducer;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.tmor.serial.xbee.dto.XBeeConstants;
import com.jalmefen.util.global.dto.BricksUpdateObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Talks to the bricks through the serial receiver: command files go into filetrigger.dir.tobrick,
 * the receiver's answers come back as files in filetrigger.dir.brickconfig (or
 * filetrigger.dir.frombrick for node discovery).
 */
public class XBeeFileFacade {

	private static Logger logger = Logger.getLogger(XBeeFileFacade.class);

	/**
	 * Longest wait for the first answer, and the quiet time after the last one that ends the wait.
	 */
	static long ANSWER_TIMEOUT_MS = 60 * 1000;
	static long ANSWER_QUIET_MS = 15 * 1000;

	/**
	 * Asks a radio (compact address like 0013a200400a42c5) or the BASESTATION for its sensor list
	 * (sendSLIST) and turns the answers into one BricksUpdateObject per port or sensor. No answer in
	 * time gives an empty list.
	 */
	public ArrayList<BricksUpdateObject> requestBrickSensorsAndPorts(String xbeeaddr) {
		logger.info("----> requestBrickSensorsAndPorts(" + xbeeaddr + ")");
		String compact = xbeeaddr.replace("0x", "").replace(",", "").trim();
		boolean basestation = compact.equalsIgnoreCase(CONTSTANTINTERFACE.MODULE_ADDRESS_BASESTATION);
		if (basestation) {
			compact = CONTSTANTINTERFACE.MODULE_ADDRESS_BASESTATION;
		}
		String brickid = basestation ? compact : toLongAddress(compact);

		String correlId = new IDGenerator().createCorrelationID();
		File request = writeCommandFile(CONTSTANTINTERFACE.FILENAME_PART_START_FOR_CONFIG_ASSEMBLER, brickid, "sendSLIST", "_", correlId);

		// the base station answers with the correlation id's last character replaced by a running
		// number, so the answers are found by the first seven characters
		List<String> answers = waitForAnswers(CONTSTANTINTERFACE.PROP_KEY_TO_BRICK_CONFIG_DIR, CONTSTANTINTERFACE.FILENAME_PART_CORR.substring(1) + correlId.substring(0, 7));

		// the receiver sends sendSLIST again and again until the request file is gone
		if (!request.delete()) {
			logger.warn("REQUEST FILE [" + request + "] WAS ALREADY GONE");
		}

		// each port and sensor goes onto the found list with its kind, from where it is added one by one
		LinkedHashMap<String, BricksUpdateObject> found = new LinkedHashMap<String, BricksUpdateObject>();
		for (BricksUpdateObject buo : parseSLISTAnswer(answers, compact)) {
			found.put(buo.getBrickuniqueid(), buo);
			addNewlyDiscoveredNode(buo.getBrickuniqueid(), buo.getBricktype(), buo.getBrickportid(), buo.getPushpull());
		}
		ArrayList<BricksUpdateObject> retval = new ArrayList<BricksUpdateObject>(found.values());
		logger.info("<---- requestBrickSensorsAndPorts(" + xbeeaddr + ") FOUND [" + retval.size() + "] PORTS AND SENSORS IN [" + answers.size() + "] ANSWER LINES");
		return retval;
	}

	/**
	 * Asks the coordinator for the radios in the network (findall) and lists each radio that answers
	 * among the newly discovered nodes (addNewlyDiscoveredNode) by its compact address; gives the
	 * radios found.
	 */
	public List<String> requestScanForBrickRadios() {
		logger.info("----> requestScanForBrickRadios()");
		String correlId = new IDGenerator().createCorrelationID();
		// findall in the name gives the receiver's longer pause between its tries
		File request = writeCommandFile(CONTSTANTINTERFACE.FILENAME_PART_FOR_COMMAND + CONTSTANTINTERFACE.FILENAME_PART_FOR_ND_FINDALL + "_",
				CONTSTANTINTERFACE.MODULE_ADDRESS_BASESTATION, CONTSTANTINTERFACE.FILENAME_PART_FOR_ND_FINDALL, "_", correlId);
		// one __AT_CMD_ND__ answer file per radio: address, ND, none, correlation id, time stamp
		List<String> answers = waitForAnswers(CONTSTANTINTERFACE.PROP_KEY_FROM_BRICK_DIR, CONTSTANTINTERFACE.FILENAME_PART_CORR.substring(1) + correlId);
		// the receiver runs findall again and again until the request file is gone
		if (!request.delete()) {
			logger.warn("REQUEST FILE [" + request + "] WAS ALREADY GONE");
		}
		LinkedHashSet<String> radios = new LinkedHashSet<String>();
		for (String line : answers) {
			String[] items = line.split("\t");
			if (items.length > 1 && items[1].equals("ND")) {
				String radio = items[0].replace("0x", "").replace(",", "").trim();
				radios.add(radio);
				addNewlyDiscoveredNode(radio);
			}
		}
		logger.info("<---- requestScanForBrickRadios() ANSWERS [" + answers.size() + "]");
		return new ArrayList<String>(radios);
	}

	/**
	 * Switches an output port of a radio (long address like 0x00,0x13,0xa2,0x00,0x40,0xa1,0xb2,0x01):
	 * port B0 or B1 (sendSPTB0 / sendSPTB1), value 0 switches off, any other number on.
	 */
	public void sendSetOutPutPort(String radioAddr, String port, String value) {
		String command;
		if (port.equalsIgnoreCase("B0")) {
			command = XBeeConstants.COMMAND_sendSPTB0;
		} else if (port.equalsIgnoreCase("B1")) {
			command = XBeeConstants.COMMAND_sendSPTB1;
		} else {
			throw new BadDataInputRuntimeException("ERROR: OUTPUT PORT [" + port + "] OF [" + radioAddr + "] CAN NOT BE SWITCHED - KNOWN ARE B0 AND B1");
		}
		String parameter = new BigDecimal(value.trim()).signum() == 0 ? "0" : "1";
		writeCommandFile(CONTSTANTINTERFACE.FILENAME_PART_FOR_COMMAND, radioAddr, command, parameter, new IDGenerator().createCorrelationID());
	}

	/**
	 * Keeps a found radio or sensor in the next free system property ndkey1, ndkey2, ... as
	 * "brick unique id TAB time found", for a sensor or port followed by its kind "TAB type TAB port
	 * TAB push/pull", once.
	 */
	public static synchronized void addNewlyDiscoveredNode(String brickuniqueId, String... kind) {
		int n = 1;
		for (String v; (v = System.getProperty("ndkey" + n)) != null && !v.isEmpty(); n++) {
			if (v.split("\t")[0].equals(brickuniqueId)) {
				return;
			}
		}
		System.setProperty("ndkey" + n, brickuniqueId + "\t" + new Timestamp(System.currentTimeMillis())
				+ (kind.length > 0 ? "\t" + String.join("\t", kind) : ""));
		logger.info("NEWLY DISCOVERED [ndkey" + n + "] " + brickuniqueId);
	}

	/**
	 * The kind (type, port, push/pull) the found list keeps for a sensor or port, or null.
	 */
	public static synchronized String[] findNewlyDiscoveredKind(String brickuniqueId) {
		String v;
		for (int n = 1; (v = System.getProperty("ndkey" + n)) != null && !v.isEmpty(); n++) {
			String[] items = v.split("\t");
			if (items[0].equals(brickuniqueId) && items.length == 5) {
				return Arrays.copyOfRange(items, 2, 5);
			}
		}
		return null;
	}

	/**
	 * 0013a200400a42c5 becomes 0x00,0x13,0xa2,0x00,0x40,0x0a,0x42,0xc5, the form the receiver sends to.
	 */
	public static String toLongAddress(String compact) {
		if (compact.length() != 16) {
			throw new RuntimeException("ERROR: XBEE ADDRESS [" + compact + "] IS NOT 16 CHARACTERS LONG - EXPECTED IS SOMETHING LIKE 0013a200400a42c5");
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i += 2) {
			sb.append(i == 0 ? "0x" : ",0x").append(compact.substring(i, i + 2));
		}
		return sb.toString();
	}

	/**
	 * Writes the command file (brick id, command, parameter, correlation id, UTC time stamp; tab
	 * separated) next to the to-brick directory and moves it in, so the receiver never sees it half
	 * written.
	 */
	private static File writeCommandFile(String prefix, String brickid, String command, String parameter, String correlId) {
		return writeToBrickFile(prefix + brickid + "___CORR_" + correlId + "___" + new IDGenerator().getNewID() + ".txt",
				brickid + "\t" + command + "\t" + parameter + "\t" + correlId + "\t" + TimeStampProducer.createTimestampWithTimeZone("UTC"));
	}

	/**
	 * Writes a file with this name and content next to the to-brick directory and moves it in.
	 */
	public static File writeToBrickFile(String filename, String content) {
		String dir = PropertiesFileReader.getInstance().getProperty(CONTSTANTINTERFACE.PROP_KEY_TO_BRICK_DIR);
		File target = new File(dir + filename);
		try {
			File tmp = File.createTempFile("tobrick", ".tmp", target.getParentFile().getParentFile());
			Files.write(tmp.toPath(), content.getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), target.toPath());
		} catch (IOException e) {
			throw new RuntimeException("ERROR: CAN NOT WRITE COMMAND FILE [" + target + "]", e);
		}
		logger.info("COMMAND FILE WRITTEN [" + target + "]: " + content);
		return target;
	}

	/**
	 * Waits until answers named with the correlation id have come and no more come for a while, or
	 * until the time is up; gives their lines, by file name. Each file is read when it shows up,
	 * since the batch import may take files of the from-brick directory away.
	 */
	private static List<String> waitForAnswers(String dirKey, final String namePart) {
		File dir = new File(PropertiesFileReader.getInstance().getProperty(dirKey));
		long start = System.currentTimeMillis();
		long lastNew = start;
		TreeMap<String, List<String>> found = new TreeMap<String, List<String>>();
		while (true) {
			File[] now = dir.listFiles((d, name) -> name.contains(namePart));
			for (int i = 0; now != null && i < now.length; i++) {
				if (!found.containsKey(now[i].getName())) {
					try {
						found.put(now[i].getName(), Files.readAllLines(now[i].toPath(), StandardCharsets.UTF_8));
						lastNew = System.currentTimeMillis();
					} catch (IOException e) {
						logger.warn("ANSWER FILE [" + now[i] + "] GONE BEFORE IT WAS READ");
					}
				}
			}
			long t = System.currentTimeMillis();
			if ((found.size() > 0 && t - lastNew >= ANSWER_QUIET_MS) || t - start >= ANSWER_TIMEOUT_MS) {
				break;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		List<String> retval = new ArrayList<String>();
		for (List<String> lines : found.values()) {
			retval.addAll(lines);
		}
		logger.info("ANSWERS [" + namePart + "]: FILES [" + found.size() + "] LINES [" + retval.size() + "]");
		return retval;
	}

	/**
	 * One answer line: address, SLIST, correlation id, port, value, type (I or O; missing for the
	 * base station), time stamp, execution time. Port OW names a one wire sensor in the value, a port
	 * letter A to F the port numbers in the value (A with 012 gives A0, A1, A2); F is the ADC port.
	 */
	static ArrayList<BricksUpdateObject> parseSLISTAnswer(List<String> lines, String compact) {
		ArrayList<BricksUpdateObject> retval = new ArrayList<BricksUpdateObject>();
		for (String line : lines) {
			List<String> items = Arrays.asList(line.split("\\s*\t\\s*"));
			if (items.size() < 5 || !items.get(1).equals("SLIST")) {
				logger.error("ERROR: NOT AN SLIST ANSWER [" + line + "]");
				continue;
			}
			String port = items.get(3);
			String value = items.get(4);
			if (port.equals(CONTSTANTINTERFACE.BRICK_PORT_ID_OW)) {
				BricksUpdateObject buo = new BricksUpdateObject(compact, value);
				if (value.startsWith(READING_VALUE_TYPES.BRICK_ADC)) {
					buo.setBricktype(READING_VALUE_TYPES.BRICK_ADC);
					buo.setBrickportid(value);
				} else {
					buo.setBricktype(CONTSTANTINTERFACE.BRICK_TYPE_OW_TEMPERA);
					buo.setBrickportid(CONTSTANTINTERFACE.BRICK_PORT_ID_OW);
				}
				buo.setPushpull(CONTSTANTINTERFACE.BRICK_TYPE_PULL);
				retval.add(buo);
			} else {
				boolean adc = port.equals(CONTSTANTINTERFACE.BRICK_PORT_ID_ADC);
				boolean out = items.size() > 5 && items.get(5).equals("O");
				for (char number : value.toCharArray()) {
					BricksUpdateObject buo = new BricksUpdateObject(compact, port + number);
					buo.setBrickportid(port + number);
					if (adc) {
						buo.setBricktype(CONTSTANTINTERFACE.BRICK_TYPE_ADC);
						buo.setPushpull(CONTSTANTINTERFACE.BRICK_TYPE_PULL);
					} else {
						buo.setBricktype(CONTSTANTINTERFACE.BRICK_TYPE_DIGITAL_IO);
						buo.setPushpull(out ? CONTSTANTINTERFACE.BRICK_TYPE_OUT : CONTSTANTINTERFACE.BRICK_TYPE_PUSH);
					}
					retval.add(buo);
				}
			}
		}
		return retval;
	}
}
