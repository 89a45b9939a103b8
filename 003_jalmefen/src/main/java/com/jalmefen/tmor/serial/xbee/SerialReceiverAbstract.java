/*
 * Base class holding shared helpers for serial receivers: uptime tracking from a start timestamp,
 * deletion of files older than a given age from a directory, emptying of files under the
 * presentation doc root, and sleep helpers. The uptime methods depend on setStartTimestamp having
 * been called; with the default of 0 they measure from the epoch. run is an empty hook. The static
 * helpers read only their arguments and the server environment, never instance state.
 */
package com.jalmefen.tmor.serial.xbee;

import com.jalmefen.sensors.config.ServerEnvironmentSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * SerialReceiverAbstract
 * 
 * This is the superclass for serial interface
 */
public abstract class SerialReceiverAbstract {

	// log4j Logger
	private static final Logger logger = Logger.getLogger(SerialReceiverAbstract.class);

	/**
	 * Zero until setStartTimestamp is called; every uptime value is measured from here.
	 */
	private long startTimestamp = 0;

	/**
	 * olderThan is a non-negative number followed by a single unit letter (h, d or w in either
	 * case). Returns the number of files actually deleted, and 0 when the parameter is rejected,
	 * because every exception is caught below.
	 */
	protected static int deleteFilesOlderThanFromDir(String olderThan, String directory) {
		logger.info("---> deleteFilesOlderThanFromDir(" + olderThan + ", " + directory + ")");

		int retvalCountDel = 0;
		try {

			// set default to 1 day
			int daysBack = 1;

			int multiplier = 1;
			int number = -1;
			// Milliseconds per day; the hour unit replaces it with milliseconds per hour, and
			// weeks keep the day base with multiplier 7. Example "2w": daysBack 14, cutoff now
			// minus 14 × 86400000 ms.
			long basehours = 1000 * 60 * 60 * 24;

			// determine if weeks, days or hours and get the number
			if (olderThan.contains("w") || olderThan.contains("W")) {
				// w-week
				multiplier = 7;
			} else if (olderThan.contains("d") || olderThan.contains("D")) {
				// days are default
				multiplier = 1;
			} else if (olderThan.contains("h") || olderThan.contains("H")) {
				basehours = 1000 * 60 * 60;
			} else {
				logger.error("ERROR: PARAMETER [" + olderThan + "] NOT SUPPORTED - EXPECTED IS 1d, 2D, 3w, 4W");
				throw new RuntimeException("PARAMETER [" + olderThan + "] h or H NOT SUPPORTED");
			}

			try {
				// The unit letter may appear anywhere, but only the text before the last character
				// is parsed: "3d" gives 3, while "d3" tries to parse "d" and fails.
				number = new Integer(olderThan.substring(0, olderThan.length() - 1));
			} catch (NumberFormatException nfe) {
				logger.error("ERROR: PARAMETER [" + olderThan + "] NOT SUPPORTED - EXPECTED IS 1h, 1d, 2D, 3w, 4W", nfe);
				throw new RuntimeException("ERROR: PARAMETER [" + olderThan + "] NOT SUPPORTED - EXPECTED IS 1d, 2D, 3w, 4W", nfe);
			}

			if (number < 0) {
				logger.error("ERROR: PARAMETER [" + olderThan + "] CAN NOT BE NEGATIVE - EXPECTED IS 0h, 1h, 1d, 2D, 3w, 4W");
				throw new RuntimeException("ERROR: PARAMETER [" + olderThan + "] CAN NOT BE NEGATIVE - EXPECTED IS 1d, 2D, 3w, 4W");
			}

			daysBack = multiplier * number;

			long filecounter = 0;
			long purgeTime = 0;
			long delcounter = 0;
			File dir = new File(directory);
			// If the directory does not exist, nothing is deleted and purgeTime stays 0, so the
			// log reports time 0 as the cutoff.
			if (dir.exists()) {
				// File.listFiles returns null for a path that is not a directory; the resulting
				// exception is caught below and the method returns 0.
				File[] listFiles = dir.listFiles();
				filecounter = listFiles.length;
				purgeTime = System.currentTimeMillis() - (daysBack * basehours);

				for (File listFile : listFiles) {
					// Strictly older only: a file modified exactly at the cutoff is kept.
					if (listFile.lastModified() < purgeTime) {
						boolean isDelSuccess = listFile.delete();
						delcounter++;
						retvalCountDel++;
						// Both counters are undone on failure so they count only successful
						// deletions; File.delete fails, for example, on a non-empty subdirectory.
						if (!isDelSuccess) {
							delcounter--;
							retvalCountDel--;
							logger.error("Unable to delete file: " + listFile);
						}
					}

				}

			}
			
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date deldate = new Date();
			deldate.setTime(purgeTime);
			logger.info("DELETED [" + delcounter + "] FILES FROM TOTAL [" + filecounter + "] THAT WERE OLDER THAN [" + dateFormat.format(deldate)
					+ "] ACCORDING TO PARAMETER [" + olderThan + "]");
		} catch (Exception ex) {
			// Also catches the RuntimeExceptions thrown above for bad parameters, so callers never
			// see an exception from this method.
			logger.error("ERROR: ERROR WHILE DELETING FILES", ex);
		}
		logger.info("<--- deleteFilesOlderThanFromDir(" + olderThan + ", " + directory + ") COUNT DELETED FILES= " + retvalCountDel);

		return retvalCountDel;
	}

	public void run() {

	}

	/**
	 * @return the startTimestamp
	 */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/**
	 * @return the uptime in milliseconds since the start timestamp
	 */
	public long getUptimeAsLong() {
		// With startTimestamp still 0 this returns milliseconds since the epoch.
		long now = System.currentTimeMillis();
		long durationMS = now - getStartTimestamp();

		return durationMS;
	}

	/**
	 * @return the uptime formatted as "D days HH:MM:SS"
	 */
	public String getUptimeAsString() {
		long durationMS = getUptimeAsLong();
		System.out.println("durationL " + durationMS);

		// Example: 90061000 ms splits into 1 day, 1 hour, 1 minute and 1 second, giving "1 days
		// 01:01:01"; leftover milliseconds are dropped.
		long days = durationMS / (1000 * 60 * 60 * 24);
		long restofdayMS = durationMS - (days * (1000 * 60 * 60 * 24));
		long hours = restofdayMS / (1000 * 60 * 60);
		long restofHourMS = restofdayMS - (hours * (1000 * 60 * 60));
		long min = restofHourMS / (1000 * 60);
		long restofMinuteMS = restofHourMS - (min * (1000 * 60));
		long sec = restofMinuteMS / (1000);

		String uptime = days + " days ";
		// Hours, minutes and seconds are zero-padded to two digits; days are not padded.
		if (hours < 10) {
			uptime += "0" + hours + ":";
		} else {
			uptime += hours + ":";
		}
		if (min < 10) {
			uptime += "0" + min + ":";
		} else {
			uptime += min + ":";
		}
		if (sec < 10) {
			uptime += "0" + sec;
		} else {
			uptime += sec;
		}

		System.out.println("days " + days + "\thours " + hours + "\tmin " + min + "\tsec " + sec);
		System.out.println("UPTIME: " + uptime);

		return uptime;
	}

	/**
	 * @param startTimestamp
	 *            the startTimestamp to set
	 */
	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	/**
	 * 
	 * @param millis
	 *            amount of ms
	 */
	protected static void goWasteTime(long millis) {
		logger.debug("-----> goWasteTime(" + millis + ")");
		long start = System.currentTimeMillis();
		try {
			// An interruption is logged and the method returns after the shortened sleep.
			Thread.sleep(millis);
		} catch (Exception e) {
			logger.error("ERROR WHILE SLEEPING!!!", e);
			e.printStackTrace();
		}
		long end = System.currentTimeMillis();
		// The quotient keeps the dividend's scale of 0 and rounds down, so it reports whole
		// seconds: 1999 ms shows as 1.
		BigDecimal res = new BigDecimal(end - start).divide(new BigDecimal(1000), RoundingMode.FLOOR);
		logger.debug("<----- goWasteTime(" + millis + ") \tWASTED = [" + res + "] s");
	}

	protected static void cleanFileFromDocRoot(String filename) throws FileNotFoundException {
		logger.debug("-----> cleanFileFromDocRoot(" + filename + ")");
		// The filename is appended directly to this root, so either the root must end with a
		// separator or the filename must start with one.
		String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
		logger.info("TMOR PRESENTATION DOC ROOT: " + docroot);
		// Throws if the doc root is null; when the root is not an existing directory, nothing is
		// written.
		if (isPresentationWarDeployedStatic()) {
			File file = new File(docroot + filename);
			// Both branches leave an empty file. In this branch an IOException, which includes the
			// writer's FileNotFoundException, is logged; in the other branch it propagates to the
			// caller.
			if (!file.exists()) {
				try {
					file.createNewFile();
					PrintWriter writer = new PrintWriter(file);
					writer.print("");
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
					logger.error("ERROR: WHILE CLEANING FILE FORM DOC ROOT [" + filename + "]");
					logger.error(e);
				}
			} else {
				PrintWriter writer = new PrintWriter(file);
				writer.print("");
				writer.close();
			}
		} else {
			logger.debug("WAR IS NOT DEPLOYED - NO NEED TO CLEAN UP [" + filename + "]");
		}
		logger.debug("<----- cleanFileFromDocRoot(" + filename + ")");
	}

	/**
	 * Deployment is judged only by whether the configured doc root is an existing directory.
	 */
	protected static boolean isPresentationWarDeployedStatic() {
		boolean retval = false;
		String docroot = null;
		docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
		if (docroot == null) {
			logger.error("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
			throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}

		try {
			File file = new File(docroot);
			
			if (file.isDirectory()){
				retval = true;
			}
		} catch (Exception ioe) {
			logger.error("ERROR: APPLICATION NOT PROPERLY CONFIGURED - CHECK property docroot in FILE tmor.properties", ioe);
			throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}
		return retval;
	}
	
	/**
	 * Unlike goWasteTime, this logs only the interruption and does not measure the elapsed time.
	 */
	protected void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ire) {
			logger.error("SLEEP INTERRUPPTED");
			ire.printStackTrace();
		}
	}
}
