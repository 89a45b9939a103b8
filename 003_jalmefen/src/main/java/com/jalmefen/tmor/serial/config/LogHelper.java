/*
 * Shortens file names for log output: any path before the last separator is dropped, ",0x" is
 * removed, and a name matching one of several known prefixes is cut down to its prefix plus a 20-
 * or 12-character slice around a correlation marker. Names matching no convention come back
 * unchanged after path stripping and are logged as errors.
 */
package com.jalmefen.tmor.serial.config;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class LogHelper {
	private final static Logger logger = Logger.getLogger(LogHelper.class);

	/**
	 * Returns the last token of the path split on the given separator; when the path holds no
	 * token, e.g. it consists only of separators, it throws instead.
	 */
	private static String separateFilenameFromPath(String filenmaeandpath, String fileseperator) {
		String filename = "";
		StringTokenizer st = new StringTokenizer(filenmaeandpath, fileseperator);
		while (st.hasMoreElements()) {
			filename = (String) st.nextElement();
		}

		if (filename == "") {
			throw new RuntimeException("ERROR: SEPARATING FILE NAME FROM PATH [" + filenmaeandpath + "] DIDNT WORK OOUT. SEPAROTR USED ["
					+ fileseperator + "]");
		}

		return filename;
	}

	/**
	 * shortens the given strings path and filename to enhance readability in
	 * the log-files
	 */
	public static String writeShortFileName(String longfilename) {
		// Backslash is tested first, so a path containing both separators is split only on
		// backslash.
		if (longfilename.contains("\\")) {
			longfilename = separateFilenameFromPath(longfilename, "\\");
		} else if (longfilename.contains("/")) {
			longfilename = separateFilenameFromPath(longfilename, "/");
		}

		String retval = "";
		String cleandup = longfilename.replace(",0x", "");

		// Branch order matters: batch names carrying the calibration marker skip this branch and
		// fall to the next one. The cut takes 4 characters before the marker and 16 from its
		// start, and throws when the name is too short for that; e.g.
		// "BATCH_PULL_ID_0042__CORR_123456789ABC" gives "BATCH_PULL_0042__CORR_123456789".
		if (cleandup.contains("__CORR_") && cleandup.startsWith("BATCH_PULL_") && !cleandup.contains("_CORR_CALIBRATION_")) {
			int pos = cleandup.indexOf("__CORR_");
			retval = "BATCH_PULL_";
			retval += cleandup.substring((pos - 4), (pos + 16)).trim();
		} else if (cleandup.contains("_CORR_CALIBRATION_") && cleandup.startsWith("BATCH_PULL_")) {
			int pos = cleandup.indexOf("_CORR_CALIBRATION_");
			retval = "CALIB_PULL_	";
			retval += cleandup.substring(pos + 17, (pos + 29)).trim();
		} else if (cleandup.contains("__CORR_") && cleandup.startsWith("COMMAND_")) {
			int pos = cleandup.indexOf("_CORR_");
			retval = "COMMAND_	";
			retval += cleandup.substring((pos - 4), (pos + 16)).trim();
		} else if (cleandup.startsWith("HEARTBEAT_")) {
			retval = cleandup.substring(0, 24).trim();
		} else if (cleandup.startsWith("BRICK_CONFIG_ASSEMBLER__")) {
			int pos = cleandup.indexOf("_CORR_");
			retval = "_ASSEMBLER__";
			retval += cleandup.substring((pos - 4), (pos + 16)).trim();
		} else if (cleandup.startsWith("RULEACTION__")) {
			int pos = cleandup.indexOf("_CORR_");
			retval = "_RULEACTION__";
			retval += cleandup.substring((pos - 4), (pos + 16)).trim();
		} else if (cleandup.startsWith("CALIB_PULL_TASKID_")) {
			int pos = cleandup.indexOf("__CORR_CALIBRATION_");
			retval = "CALIB_PULL_";
			retval += cleandup.substring(pos + 17, (pos + 29)).trim();
		} else {
			retval = longfilename;
			logger.error("ERROR: tHE FILE [" + longfilename + "] DoES NoT APPLY TO THE CONVENTIONS OF FILENAMES ");
		}

		return retval;
	}

}
