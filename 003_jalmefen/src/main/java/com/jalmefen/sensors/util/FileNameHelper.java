package com.jalmefen.sensors.util;

import com.jalmefen.sensors.config.CONTSTANTINTERFACE;

/**
 * Reads the parts of the trigger file names: the type prefix and the 8-char correlation id.
 */
public class FileNameHelper {

	private static final String[] KNOWN_STARTS = { CONTSTANTINTERFACE.FILENAME_PART_START_FOR_CALIBRATION,
			CONTSTANTINTERFACE.FILENAME_PART_START_FOR_BATCH_PULL, CONTSTANTINTERFACE.FILENAME_PART_FOR_COMMAND,
			CONTSTANTINTERFACE.FILENAME_PART_START_FOR_CONFIG_ASSEMBLER,
			CONTSTANTINTERFACE.FILENAME_PART_START_FOR_HEARTBEAT,
			CONTSTANTINTERFACE.FILENAME_PART_START_FOR_RULEACTION };

	private static final int CORRELID_LENGTH = 8;

	/**
	 * The last part of a path, whichever separator it uses; a bare name comes back as it is.
	 */
	public static String extractFilenameFromFullpath(String fullpath) {
		int pos = Math.max(fullpath.lastIndexOf('/'), fullpath.lastIndexOf('\\'));
		return fullpath.substring(pos + 1);
	}

	/**
	 * The type prefix the name starts with ("HEARTBEAT_", "COMMAND_", ...), or "" for a name of no
	 * known type.
	 */
	public static String returnFileNameStart(String name) {
		String filename = extractFilenameFromFullpath(name);
		for (String start : KNOWN_STARTS) {
			if (filename.startsWith(start)) {
				return start;
			}
		}
		return "";
	}

	/**
	 * The 8-char correlation id: after "_UID_" in heartbeat names, after "__CORR_CALIBRATION_" in
	 * calibration names, otherwise after "_CORR_". A name without one gives "".
	 */
	public static String returnCorrelationId(String name) {
		String filename = extractFilenameFromFullpath(name);
		String marker = CONTSTANTINTERFACE.FILENAME_PART_CORR.substring(1);
		if (filename.startsWith(CONTSTANTINTERFACE.FILENAME_PART_START_FOR_HEARTBEAT)) {
			marker = CONTSTANTINTERFACE.FILENAME_PART_FOR_UID;
		} else if (filename.contains(CONTSTANTINTERFACE.FILENAME_PART_CALIB_CORR_ID)) {
			marker = CONTSTANTINTERFACE.FILENAME_PART_CALIB_CORR_ID;
		}
		int pos = filename.indexOf(marker);
		if (pos < 0 || filename.length() < pos + marker.length() + CORRELID_LENGTH) {
			return "";
		}
		pos += marker.length();
		return filename.substring(pos, pos + CORRELID_LENGTH);
	}
}
