/*
 * Reads DS18B20-style 1-Wire temperature sensors through a Linux device folder, or gives fixed ids
 * and random readings when the path separator is a backslash. The constructor picks the mode once
 * from the file.separator property, and every public call branches on that flag. In Unix mode it
 * also loads the devices folder from the properties file. readSensorValueWithID first lists the
 * connected sensors, then opens the sensor's folder and checks its name file against the id. It
 * then parses the temperature from w1_slave into a DSSensorResultDTO, retrying failed steps with
 * one-second sleeps.
 */
package com.jalmefen.tmor.serial.pi;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.tmor.serial.pi.dto.DSSensorResultDTO;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.log4j.Logger;

public class DSSensor {

	private static final Logger logger = Logger.getLogger(DSSensor.class);

	/**
	 * Set once in the constructor; true selects the device-folder reads and false the generated
	 * values, and devicesDir stays null when this is false.
	 */
	private boolean isUnixFileSystem = false;

	// the 1-Wire devices folder, /sys/bus/w1/devices/ on the base station
	private String devicesDir = null;

	// ctor
	public DSSensor() {

		// Any separator other than "/" or "\\" makes construction fail with a RuntimeException.
		if ("/".equals(System.getProperty("file.separator"))) {

			isUnixFileSystem = true;
			// The value is joined to sensor ids by plain string concatenation, so it must end in a
			// separator, e.g. a folder ending in "/" plus "28-000004475b0d".
			devicesDir = PropertiesFileReader.getInstance().getProperty("pi.temperaturesensor.root.dir");
			logger.info("WE ARE RUNNING ON THE TARGET LINUX SYSTEM");
		} else if ("\\".equals(System.getProperty("file.separator"))) {
			isUnixFileSystem = false;
			logger.warn("WARN: WE ARE NOT RUNNING ON THE TARGET LINUX SYSTEM - THERE ARE NO MEANINGFUL RESULTS");
		} else {
			throw new RuntimeException("ERROR: EXPCETED TO BE UNIX OR NON UNIX FILESYSTEM - BUT WE GOT ["
					+ System.getProperty("file.separator") + "]");
		}

	}

	// method to read list of connected sensors
	public ArrayList<String> readSensorList() {

		logger.info("-----> DSSensor.readSensorList()");
		ArrayList<String> retVal = new ArrayList<String>();

		if (isUnixFileSystem) {
			readSensorListUnix(retVal);
		} else {
			readSensorListWindows(retVal);
		}

		// Builds a tab-prefixed list only for the exit log line, e.g. two ids A and B give
		// "\tA\tB".
		String printoutSensorlist = "";
		for (int h = 0; h < retVal.size(); h++) {
			printoutSensorlist += "\t" + retVal.get(h);
		}

		logger.info("<----- DSSensor.readSensorList() SIZE= [" + retVal.size() + "]" + printoutSensorlist);
		return retVal;
	}

	/**
	 * Always adds the same three ids in this order, whatever hardware is present.
	 */
	private void readSensorListWindows(ArrayList<String> retVal) {

		logger.warn(
				"WARN: WE ARE NOT RUNNING ON THE TARGET LINUX SYSTEM - THERE ARE NO MEANINGFUL RESULTS - ADDING ARTIFICAL 28-000004475b0d AND 28-00000460d5b1");

		retVal.add("28-000004475b0d");
		retVal.add("28-00000460d5b1");
		retVal.add("28-00000460dnew");

	}

	private void readSensorListUnix(ArrayList<String> retVal) {
		// read files name in directory
		if (doesOneWireDirectoryExist()) {

			if (doesOneWireDevicesExist()) {

				File devices = new File(devicesDir);

				// get all the files from a directory
				File[] fileArray = devices.listFiles();
				// An empty folder only logs and leaves the list empty.
				if (fileArray.length == 0) {
					logger.info("NO TEMPERATURE SENSOR CONNCETED TO THE BASIS STATION");
					return;
				}

				for (int i = 0; i < fileArray.length; i++) {

					File afile = fileArray[i];

					// The bus master entry is skipped silently, and names starting with "28-" are
					// taken as sensors. Anything else is logged but not added.
					if (afile.getName().equalsIgnoreCase("w1_bus_master1")) {
						// skip this file
					} else if (afile.getName().startsWith("28-")) {
						// add to list of files
						retVal.add(afile.getName());
					} else {
						logger.error("ERROR: PATH /sys/bus/w1/devices CONTAINS FILE [" + afile.getName()
								+ "] THAT IS NOT KNOWN - IS IT A DALLAS ONE WIRE TEMPERATURE SENSOR DS18B20");
					}

				}

			} else {
				logger.warn("WARNING: IT SEEMS THE PATH /sys/bus/w1/devices DOES NOT EXIST - CHECK /boot/config.txt FILE");
			}
		} else {
			logger.warn(
					"WARNING: IT SEEMS THE PATH /sys/bus/w1 DOES NOT EXIST - ONE WIRE CONFIGURATION ON BASIS STATION IS NOT CORRECT - CHECK /boot/config.txt FILE");
		}
	}

	// method to read the temperature of the sensor with the given id
	public DSSensorResultDTO readSensorValueWithID(String sid) {

		DSSensorResultDTO retVal = new DSSensorResultDTO();

		logger.info("-----> DSSensor.readSensorValueWithID(" + sid + ")");

		if (isUnixFileSystem) {
			readSensorValueWithIDUnix(sid, retVal);
		} else {
			readSensorValueWithIDWindows(retVal);

			logger.info("=================================================================================================");
			logger.info("SENSOR [" + sid + "] READING VALUE: " + retVal);
			logger.info("SENSOR [" + sid + "] READING VALUE: " + retVal);
			logger.info("SENSOR [" + sid + "] READING VALUE: " + retVal);
			logger.info("=================================================================================================");
		}

		logger.info("<----- DSSensor.readSensorValueWithID(" + sid + ") retVal=" + retVal);

		return retVal;
	}

	/**
	 * The reading is 8.0 plus -1, 0 or 1, because the upper bound of nextInt is exclusive. That
	 * gives 7.0, 8.0 or 9.0, always marked valid.
	 */
	private void readSensorValueWithIDWindows(DSSensorResultDTO retVal) {

		logger.warn("WARN: WE ARE NOT RUNNING ON THE TARGET LINUX SYSTEM - THERE ARE NO MEANINGFUL RESULTS");
		logger.warn("WARN: WE RETURN 12.3");
		BigDecimal calculated = new BigDecimal("8.0");
		int rndnubr = ThreadLocalRandom.current().nextInt(-1, 2);
		calculated = calculated.add(new BigDecimal(rndnubr), MathContext.DECIMAL32);
		retVal.setReadingValueBD(calculated);
		retVal.setReadingValueStr(calculated.toString());
		retVal.setReadingValueValid(true);

		logger.warn("WARN: WE RETURN 12.3 OR " + calculated.toString());
	}

	/**
	 * Validity stays false unless a w1_slave read contains both "YES" and "t=". A name mismatch
	 * writes error text into the sensor id instead of stopping the read.
	 */
	private void readSensorValueWithIDUnix(String sid, DSSensorResultDTO retVal) {

		// check if sid is connected
		isSensorConnected(sid);

		// open the file
		File theDevice = null;
		// Makes up to five attempts, one second apart, to get a non-null File for the sensor
		// folder.
		for (int tries = 0; tries < 5; tries++) {

			theDevice = openFile(sid);

			if (theDevice == null) {
				// wait a second an try again
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					logger.error("ERROR: WHILE WAITING FOR FILE LOCATION FOR [" + sid
							+ "] NOT TO RETURN NULL WE CATCHED THE FOLLOWING EXCPETION ", e);
				}
			} else {
				break;
			}
		}

		if (theDevice != null) {

			// read all files
			File[] fileArray = theDevice.listFiles();
			// listFiles returns null when the folder does not exist or cannot be listed. The fatal
			// message is then logged ten times and the result is returned as it stands.
			if (fileArray == null) {
				for (int i = 0; i < 10; i++) {
					logger.fatal(
							"FATAL: HERE IS SOMe PROBLEM WITH READINg THE OW DEVICES ON BASE STATION DIR: /sys/bus/w1/devices - WE WANTED TO READ ["
									+ sid
									+ "] BUT THE FILEARRAY IS NULL - REBOOT THE WHOLE BASE STATION AND CHECK AGAIN!! ");
				}
				return;
			}
			// Only the entries named "name" and "w1_slave" are used, and their contents are read
			// by full path built from devicesDir and sid.
			for (int i = 0; i < fileArray.length; i++) {
				File file = fileArray[i];

				if (file.getName().equalsIgnoreCase("name")) {
					String content = readFile(devicesDir + sid + "/name");

					content = content.trim();
					logger.info("CONTENT OF FILE name = [" + content + "]");

					// On a mismatch the sensor id field carries the error message, so callers see
					// that text in place of an id.
					if (content.trim().equals(sid)) {
						retVal.setSensorID(content.trim());
					} else {
						logger.error("ERROR: WE WANT TO READ sid = [" + sid + "] BUT READ name FILE CONTENT ["
								+ content.trim() + "]");
						retVal.setSensorID("ERROR: WE WANT TO READ sid = [" + sid + "] BUT READ name FILE CONTENT ["
								+ content.trim() + "]");
					}
				}

				if (file.getName().equalsIgnoreCase("w1_slave")) {
					// Makes up to ten reads one second apart. A read lacking "YES" or "t=" sleeps
					// and tries again, including the empty string readFile returns on IOException.
					// The first read with both ends the loop, whether parsing works or not.
					for (int ii = 0; ii < 10; ii++) {
						String content = readFile(devicesDir + sid + "/w1_slave");

						if (content.contains("YES") && content.contains("t=")) {
							retVal.setReadingValueValid(true);
							// splits on the characters 't' and '=', the temperature is the last token
							StringTokenizer st = new StringTokenizer(content, "t=");
							int tokenCount = st.countTokens();
							String temperature = "";
							if (tokenCount == 3) {
								try {
									st.nextToken();
									st.nextToken();
									temperature = st.nextToken();
									BigDecimal raw = new BigDecimal(temperature.trim());
									// The file gives thousandths of a degree: a raw 23125 divided
									// by 1000 gives 23.125, rounded to DECIMAL32's seven
									// significant digits.
									BigDecimal calculated = raw.divide(new BigDecimal(1000), MathContext.DECIMAL32);
									retVal.setReadingValueBD(calculated);
									retVal.setReadingValueStr(calculated.toString());
								} catch (NumberFormatException nfe) {
									logger.error("ERROR: CONVERTING TEMPERATURE [" + temperature + "] TO NUMBER");
								} catch (Exception oe) {
									logger.error("ERROR: OTHER ERROR OCCURED WHILE READING w1_slave FILE", oe);
								}
								break;
							} else {
								logger.error("ERROR: READING FILE [/sys/bus/w1/devices/" + sid
										+ "/w1_slave] EXPECTED 2 TOKENS BUT HAVE [" + tokenCount + "] - CHECK CONTENT ["
										+ content + "]");
								break;
							}
						}

						// wait a second and try again
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							logger.error("ERROR: SLEEP INTERRUPPTED", ie);
						}
					}
				}

			}
		} else {
			logger.warn("WARN: THE FILE LOCATION FOR [" + sid + "] RETURNS NULL - WE DELIVER A RESULT WHICH IS NOT VALID!!");
			retVal.setReadingValueValid(false);
		}

	}

	private boolean isSensorConnected(String sid) {

		logger.info("-----> DSSensor.isSensorConnected(" + sid + ")");
		boolean retval = false;

		// Each check rescans the whole device folder through readSensorList, including its log
		// lines.
		ArrayList<String> connected = readSensorList();
		Iterator<String> connected_it = connected.iterator();
		while (connected_it.hasNext()) {
			String conn = connected_it.next();
			if (conn.equals(sid)) {
				retval = true;
				break;
			}
		}

		logger.info("<----- DSSensor.isSensorConnected(" + sid + ") retVal: " + retval);
		return retval;
	}

	private File openFile(String sid) {
		File theDevice;

		String loc = devicesDir;

		try {
			theDevice = new File(loc + sid);
		} catch (NullPointerException ex) {
			logger.error("ERROR: READING THE DEVICE= [" + sid + "] ON PATH [" + loc + "] RETURNS NULL");
			theDevice = null;
		}
		return theDevice;
	}

	/**
	 * Checks the parent of the devices folder. For a path "/sys/bus/w1/devices/", File drops the
	 * trailing slash, so this tests "/sys/bus/w1".
	 */
	private boolean doesOneWireDirectoryExist() {
		boolean retVal = false;

		File w1 = new File(devicesDir).getParentFile();
		retVal = w1.exists();

		return retVal;
	}

	private boolean doesOneWireDevicesExist() {
		boolean retVal = false;

		File devices = new File(devicesDir);
		retVal = devices.exists();

		return retVal;
	}

	/**
	 * Decodes with the platform default charset. On IOException it logs and returns the empty
	 * string, which the callers' content checks treat as a failed read.
	 */
	private String readFile(String path) {

		String retVal = "";

		try {
			byte[] encoded = Files.readAllBytes(Paths.get(path));
			retVal = new String(encoded);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR: READING FILE [" + Paths.get(path) + "]", e);

		}

		return retVal;
	}

}
