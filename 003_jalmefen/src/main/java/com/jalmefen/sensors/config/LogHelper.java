/*
 * Reduces a file path to a short label for log lines. The path is cut to its last segment and
 * ",0x" is removed. The name is then matched against fixed prefixes and correlation markers, and
 * each branch keeps a fixed slice around its marker behind its own prefix. Names that fit no
 * branch are logged as errors and returned without shortening.
 */
package com.jalmefen.sensors.config;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class LogHelper {

	private static final Logger logger = Logger.getLogger(LogHelper.class);
	
	
	/**
	 * Returns the last non-empty token. The separator acts as a set of delimiter characters, and a
	 * path made only of separators throws.
	 */
	private static String separateFilenameFromPath(String filenmaeandpath, String fileseperator) {
		String filename = "";
		StringTokenizer st = new StringTokenizer(filenmaeandpath, fileseperator);
		while (st.hasMoreElements()) {
			filename = (String) st.nextElement();
		}
		if (filename =="" ) {
			throw new RuntimeException("ERROR: SEPARATING FILE NAME FROM PATH [" + filenmaeandpath + "] DIDNT WORK OOUT. SEPAROTR USED [" + fileseperator + "]");
		} 
		
		return filename;
	}
	
	public static String writeShortFileName(String longfilename) {
		// Backslash is tested first, so a path holding both kinds of separator splits only on
		// backslashes.
		if (longfilename.contains("\\")) {
			longfilename = separateFilenameFromPath(longfilename, "\\" );
		} else if (longfilename.contains("/")) {
			longfilename = separateFilenameFromPath(longfilename, "/" );
		}  
		
		String retval = "";
		String cleandup = longfilename.replace(",0x", "");
		

		// Branch order matters: calibration batch pulls are excluded here so they reach the next
		// branch.
		if (cleandup.contains("__CORR_") && cleandup.startsWith("BATCH_PULL_") && !cleandup.contains("_CORR_CALIBRATION_")) {
			int pos = cleandup.indexOf("__CORR_");
			retval = "BATCH_PULL_";
			// Keeps four characters before the marker through sixteen from its start. For example,
			// BATCH_PULL_XY12__CORR_0123456789 has pos 15 and yields
			// BATCH_PULL_XY12__CORR_012345678. With fewer characters around the marker, substring
			// throws StringIndexOutOfBoundsException.
			retval = retval + cleandup.substring(pos-4, pos+16).trim();
		
		} else if (cleandup.contains("_CORR_CALIBRATION_") && cleandup.startsWith("BATCH_PULL_")) {
			int pos = cleandup.indexOf("_CORR_CALIBRATION_");
			// The CALIB_PULL_ and COMMAND_ prefixes end with a tab character.
			retval = "CALIB_PULL_\t";
			retval = retval + cleandup.substring(pos+17, pos+29).trim();

		} else if (cleandup.contains("__CORR_") && cleandup.startsWith("COMMAND_")) {
			int pos = cleandup.indexOf("_CORR_");
			retval = "COMMAND_\t";
			retval = retval + cleandup.substring(pos-4, pos+16).trim();

		} else if (cleandup.startsWith("HEARTBEAT_")) {
			retval = cleandup.substring(0, 24).trim();
		} else if (cleandup.startsWith("BRICK_CONFIG_ASSEMBLER__")) {
			int pos = cleandup.indexOf("_CORR_");
			retval = "_ASSEMBLER__";
			retval = retval + cleandup.substring(pos-4, pos+16).trim();
		} else if (cleandup.startsWith("RULEACTION__")) {
			int pos = cleandup.indexOf("_CORR_");
			retval = "_RULEACTION__";
			retval = retval + cleandup.substring(pos-4, pos+16).trim();
		} else if (cleandup.startsWith("CALIB_PULL_TASKID_")) {
			int pos = cleandup.indexOf("__CORR_CALIBRATION_");
			retval = "CALIB_PULL_";
			retval = retval + cleandup.substring(pos+17, pos+29).trim();
		}else {
			// Returns the name after the path was stripped, with ",0x" still in it.
			retval = longfilename;
			logger.error("ERROR: tHE FILE [" + longfilename + "] DoES NoT APPLY TO THE CONVENTIONS OF FILENAMES ");
		}

		return retval;

	}

}
