/*
 * Appends timestamped entries to xbee_status.log and maintains the flag file
 * xbee_status_connected, both in the configured "xbeestatusfiles.dir". rebootMechanism turns one
 * of four status constants into a log line. The line is a time in "yyyy-MM-dd HH:mm:ss.SSS", a
 * tab, then text containing "CONNECTED" or "FAILED". XBeeStatusLineDTO parses exactly this form,
 * and XBeeStatusLogReader counts the lines. The success, ignore and flag-exists statuses also
 * append to the flag file. clearXBeeSuccessFlagFile deletes the flag file, and
 * isXBeeSuccessFlagFileHere checks whether it exists.
 */
package com.jalmefen.tmor.serial.xbee.flag;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.util.TimeStampProducer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.log4j.Logger;

public class XBeeStatusLogWriter{

	/**
	 * Status values compared with equals in rebootMechanism. Callers must pass these constants.
	 * XBEE_CONNECT_STATUS_FAIL_FLAG_EXISTS holds "XBEE_CONNECT_STATUS_FAIL_FF_EXISTS", not a copy
	 * of its own name.
	 */
	public static final String XBEE_CONNECT_STATUS_SUCCESS = "XBEE_CONNECT_STATUS_SUCCESS";
	public static final String XBEE_CONNECT_STATUS_FAIL = "XBEE_CONNECT_STATUS_FAIL";
	public static final String XBEE_CONNECT_STATUS_FAIL_FLAG_EXISTS = "XBEE_CONNECT_STATUS_FAIL_FF_EXISTS";
	public static final String XBEE_CONNECT_STATUS_IGNORE_FAIL = "XBEE_CONNECT_STATUS_IGNORE";
	private static final Logger logger = Logger.getLogger(XBeeStatusLogWriter.class);

	/**
	 * append an entry for the given status to the xbee status log file,
	 * creating the file with its header if it does not exist.<br>
	 * success, ignore and flag-exists statuses also write the success flag file.<br>
	 */
	public static void rebootMechanism(String status) {
		String dir = PropertiesFileReader.getInstance().getProperty(
				"xbeestatusfiles.dir");
		String filename = "xbee_status.log";
		String filePlusPath = dir + System.getProperty("file.separator") + filename;
		File file = new File(filePlusPath);
		String timezone = PropertiesFileReader.getInstance().getProperty(
				"timezone");

		// Writes the four-line header only when the file is new. The reader skips exactly four
		// lines, so the header must keep that count. createNewFile is needed because Files.write
		// with only APPEND fails on a missing file.
		if (!file.exists()) {
			try {
				file.createNewFile();
				logger.info("CREATE NEW LOG FILE [" + filePlusPath + "]");
				Files
						.write(
								Paths.get(filePlusPath),
								"THIS IT THE XBEE RADIO MODULE LOAD LOG FILE - CHECK xbee_serial.log FOR ERRORS\n"
										.getBytes(),
								StandardOpenOption.APPEND);
				Files
						.write(
								Paths.get(filePlusPath),
								"THIS FILE RECORDS THE XBEE CONNECTION TRYS - PROPERTY xbeeconnectionattemps DETERMINES HOW\n"
										.getBytes(),
								StandardOpenOption.APPEND);
				Files
						.write(
								Paths.get(filePlusPath),
								"MANY TIMES THE SYSTEM REBOOTS UNTIL SERIAL CONNECTION IS ESTABLISHED\n"
										.getBytes(),
								StandardOpenOption.APPEND);
				Files
						.write(
								Paths.get(filePlusPath),
								"EXISTANCE OF FILE xbee_status_connected PROHIBITS SYSTEM FROM REBOOT\n"
										.getBytes(),
								StandardOpenOption.APPEND);
			} catch (IOException e) {
				logger.error("ERROR: CANT CREATE NEW LOG FILE ["
						+ filePlusPath+ "]", e);
				e.printStackTrace();
			}
		}
		// The pattern matches the one XBeeStatusLineDTO parses. A different pattern would make the
		// reader throw on these lines.
		String timeStamp = TimeStampProducer.createTimestampWithTimeZone(
				timezone, "yyyy-MM-dd HH:mm:ss.SSS");
		try {
			if(XBEE_CONNECT_STATUS_SUCCESS.equals(status)){
				// "CONNECTED" makes the reader treat this entry as a success, which ends its
				// failure count.
				Files.write(Paths.get(filePlusPath), (timeStamp + "\tCONNECTED\n").getBytes(), StandardOpenOption.APPEND);
				writeXBeeSuccessFlagFile(timeStamp);
			} else if(XBEE_CONNECT_STATUS_FAIL.equals(status)){
				Files.write(Paths.get(filePlusPath), (timeStamp + "\tFAILED TO CONNECT TO XBEE COORDINATOR -- " +
										"RETRY BY REBOOT: SCRIPT /etc/init.d/xbee REBOOTS SYSTEM\n").getBytes(), StandardOpenOption.APPEND);
			} else if(XBEE_CONNECT_STATUS_IGNORE_FAIL.equals(status)){
				// Contains "FAILED", so the reader counts this entry as a failure, even though the
				// flag file is still written below.
				Files.write(Paths.get(filePlusPath), (timeStamp + "\tFAILED TO CONNECT - " +
										"MORE THAN ["+PropertiesFileReader.getInstance().getPropertyAsInt("xbeeconnectionattempts")+"] RETIRES - IGNORE AND CARRY ON " +
										"WITHOUT BASE STATION XBEE RADIO MODULE\n").getBytes(), StandardOpenOption.APPEND);
				writeXBeeSuccessFlagFile(timeStamp);
			} else if(XBEE_CONNECT_STATUS_FAIL_FLAG_EXISTS.equals(status)){
				Files.write(Paths.get(filePlusPath), (timeStamp + "\tFAILED TO CONNECT TO XBEE COORDINATOR -- " +
										"BUT FLAGFILE xbee_status_connected EXISTS - WE CARRY ON " +
										"WITHOUT BASE STATION XBEE RADIO MODULE\n").getBytes(), StandardOpenOption.APPEND);
				writeXBeeSuccessFlagFile(timeStamp);
			} else{
				// An unknown or null status appends nothing. The log file may still have been
				// created above.
				logger.error("ERROR: VALUE ["+status+"] FOR STATUS PARAPMETER IS NOT SUPPORTED - CHECK CODE!!!");
			}
		} catch (IOException e) {
			logger.error("ERROR: CANT WRITE ENTRY INTO LOG FILE ["
					+ filePlusPath + "]", e);
			e.printStackTrace();
		}			
	}

	/**
	 * create or append the xbee success flag file xbee_status_connected
	 * 
	 * @param timestamp
	 */
	public static void writeXBeeSuccessFlagFile(String timestamp) {
		String dir = PropertiesFileReader.getInstance().getProperty(
				"xbeestatusfiles.dir");
		String filename = "xbee_status_connected";
		String filePlusPath = dir + System.getProperty("file.separator") + filename;
		File file = new File(filePlusPath);
		if (!file.exists()) {
			try {
				// If creation fails, the error is logged and the APPEND write below then fails and
				// logs a second error.
				file.createNewFile();
			} catch (IOException e) {
				logger.error("ERROR: CANT CREATE FLAG FILE ["
						+ filePlusPath + "]", e);
				e.printStackTrace();
			}
		}
		try {
			Files.write(Paths.get(filePlusPath),
					("SUCCESSFULLY CONNECTED TO XBEE COORDINATOR AT ["
							+ timestamp + "]\n").getBytes(),
					StandardOpenOption.APPEND);
		} catch (IOException e) {
			logger.error("ERROR: CANT WRITE INTO FLAG FILE ["
					+ filePlusPath + "]", e);
			e.printStackTrace();
		}
	}

	/**
	 * delete the xbee success flag file - this flag file is a prohibitor for the reboot mechansim
	 * of the xbee connection
	 */
	public static void clearXBeeSuccessFlagFile() {
		String filePlusPath = ""; 
		try {
			String dir = PropertiesFileReader.getInstance().getProperty(
					"xbeestatusfiles.dir");
			String filename = "xbee_status_connected";
			filePlusPath = dir + System.getProperty("file.separator") + filename;
			File file = new File(filePlusPath);
			// The result of delete is ignored. When the file is absent, nothing happens.
			if (file.exists()){
				file.delete();
			}
		} catch (Exception e) {
			logger.error("ERROR: THERE WAS A PROBLEM DELETING FLAG FILE ["
					+ filePlusPath + "]", e);
			e.printStackTrace();
		}
	}

	/**
	 * check if xbee flag file is there or not
	 * 
	 * @return
	 */
	public static boolean isXBeeSuccessFlagFileHere() {
		boolean retval = false;
		String filePlusPath = ""; 
		try {
			String dir = PropertiesFileReader.getInstance().getProperty(
					"xbeestatusfiles.dir");
			String filename = "xbee_status_connected";
			filePlusPath = dir + System.getProperty("file.separator") + filename;
			File file = new File(filePlusPath);
			// A directory with the flag file's name counts as absent. An exception leaves the
			// result false.
			if (file.exists() && !file.isDirectory()) {
				retval = true;
			} else {
				retval = false;
			}
		} catch (Exception e) {
			logger.error("ERROR: THERE WAS A PROBLEM CHECKING FOR FLAG FILE ["
					+ filePlusPath + "]", e);
			e.printStackTrace();
		}
		return retval;
		
	}
}
