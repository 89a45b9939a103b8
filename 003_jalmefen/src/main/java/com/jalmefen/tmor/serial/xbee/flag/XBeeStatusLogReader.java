/*
 * Reads xbee_status.log from the configured directory and turns each line after the first four
 * into an XBeeStatusLineDTO. It then counts the failed connection entries in the last
 * TIME_WINDOW_FOR_COUNT minutes that came after the newest success. readAndCountXBeeStatusLog runs
 * these steps in order: read the file, take the current time for the configured timezone, derive
 * the window start, and count. If the file is missing, it is created with the same four header
 * lines the writer produces, and the count is 0.
 */
package com.jalmefen.tmor.serial.xbee.flag;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.util.TimeStampProducer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class XBeeStatusLogReader {
	private static final Logger logger = Logger
			.getLogger(XBeeStatusLogReader.class);
	/**
	 * Window length in minutes. With 25, only entries from the last 1,500,000 ms are counted.
	 */
	private static final int TIME_WINDOW_FOR_COUNT = 25;

	public static void main(String[] args) {
		readAndCountXBeeStatusLog();
	}

	/**
	 * The whole file is read and parsed again on every call. The result is the number of failures
	 * found inside the window.
	 */
	public static int readAndCountXBeeStatusLog() {
		logger.info("---> readAndCountXBeeStatusLog()");
		ArrayList<XBeeStatusLineDTO> rebootTimeStampsAsOBJ = readXBeeStatusLogFile();
		String timezone = PropertiesFileReader.getInstance().getProperty("timezone");
		Timestamp now = TimeStampProducer
				.createTimestampForTimeZone(timezone);
		// Used only for logging next to the timezone-based time. The window is computed from now.
		Timestamp utcnow = new Timestamp(System.currentTimeMillis());
		logger.warn(now + "\tTIMESTAMP FOR TIMEZONE [" + timezone + "]");
		logger.warn(utcnow + "\tTIMESTAMP UTC TIME ");
		Timestamp start = calculateStartTime(now);
		int counts = countRetriesWithinStartToNow(start, now,
				rebootTimeStampsAsOBJ);
		logger.info("<--- readAndCountXBeeStatusLog() counts= " + counts);
		return counts;
	}

	/**
	 * read the xbee log file
	 * 
	 * @return
	 */
	public static ArrayList<XBeeStatusLineDTO> readXBeeStatusLogFile() {
		ArrayList<String> rebootTimeStamps = new ArrayList<String>();

		File file = null;
		String filePlusPath = null;
		try {
			String dir = PropertiesFileReader.getInstance().getProperty(
					"xbeestatusfiles.dir");
			String filename = "xbee_status.log";
			filePlusPath = dir + System.getProperty("file.separator") + filename;
			file = new File(filePlusPath);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				rebootTimeStamps.add(line);
			}
			br.close();
		} catch (FileNotFoundException ex) {
			logger.warn("WARN: THE LOG FILE [" + filePlusPath
					+ "] CAN NOT BE FOUND - IT MAy NOT EXIST - WE CREATE IT NOW.");

			// create the log file with its header if it is missing
			try {
				// Files.write with only APPEND does not create a file, so createNewFile must come
				// first.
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
						+ filePlusPath + "]", e);
				e.printStackTrace();
			}
		} catch (Exception ex) {
			logger.error(
					"ERROR: SOME EXCEPTION OCCURED WHILE READING LOG FILE ["
							+ filePlusPath + "]", ex);
			ex.printStackTrace();
		}

		ArrayList<XBeeStatusLineDTO> rebootTimeStampsAsOBJ = new ArrayList<XBeeStatusLineDTO>();
		for (int i = 0; i < rebootTimeStamps.size(); i++) {
			System.out.println("PLAIN " + rebootTimeStamps.get(i));
			// Indices 0 to 3 hold the four header lines. Any change to the header's line count
			// must be matched here.
			if(i > 3){//skip the 4 header lines of the file
				rebootTimeStampsAsOBJ
					.add(new XBeeStatusLineDTO(rebootTimeStamps.get(i)));
				}
		}

		for (int i = 0; i < rebootTimeStampsAsOBJ.size(); i++) {
			System.out.println("OBJ " + rebootTimeStampsAsOBJ.get(i));
		}
		return rebootTimeStampsAsOBJ;
	}

	/**
	 * calculate the start timestamp for the log file cut:
	 * TIME_WINDOW_FOR_COUNT minutes before now
	 * 
	 * @param now
	 * @return
	 */
	private static Timestamp calculateStartTime(Timestamp now) {
		long nowMs = now.getTime();
		// The window in milliseconds is 25 × 60 × 1000 = 1,500,000. The product fits in an int.
		long thirtyMin = TIME_WINDOW_FOR_COUNT * 60 * 1000;
		long startTimeMs = nowMs - thirtyMin;
		Timestamp startTs = new Timestamp(startTimeMs);
		return startTs;
	}

	/**
	 * how many retries did we do since the last successful connect
	 * 
	 * @param start
	 * @param now
	 * @param rebootTimeStampsAsOBJ
	 * @return
	 */
	private static int countRetriesWithinStartToNow(Timestamp start,
			Timestamp now,
			ArrayList<XBeeStatusLineDTO> rebootTimeStampsAsOBJ) {
		logger.debug("----> countRetriesWithinStartToNow(" + start + ", "
				+ now + ", " + rebootTimeStampsAsOBJ.size() + ")");
		logger.debug("----------------------------------------------------------------------------------------------------------");
		for (int i = 0; i < rebootTimeStampsAsOBJ.size(); i++) {
			logger.debug("[" + i + "]\t" + rebootTimeStampsAsOBJ.get(i));
		}
		logger.debug("----------------------------------------------------------------------------------------------------------");
		int counter = 0;
		// Walks from the last (newest appended) entry backwards. Entries outside (start, now] are
		// skipped and do not stop the loop. The first success inside the window ends the count.
		// Example with entries at now-30 min FAILED, now-20 CONNECTED, now-10 FAILED and now-5
		// FAILED: the two newest failures are counted, then CONNECTED breaks the loop, so the
		// result is 2.
		for (int i = rebootTimeStampsAsOBJ.size() - 1; i > -1; i--) {
			XBeeStatusLineDTO ele = rebootTimeStampsAsOBJ.get(i);
			if (ele.getTime().getTime() > start.getTime()
					&& ele.getTime().getTime() <= now.getTime()) {
				// Entries written for the ignore and flag-exists statuses also contain "FAILED",
				// so they count as failures here.
				if (ele.isSuccessConnect()) {
					break;
				} else {
					counter++;
				}
			}
		}
		logger.debug("<---- countRetriesWithinStartToNow(" + start + ", "
				+ now + ", " + rebootTimeStampsAsOBJ.size() + ") count= "
				+ counter);
		return counter;
	}
}
