/*
 * Holds the constant values shared by the sensor modules: action and brick status codes, the
 * download page size, and brick type, port and direction identifiers. It also holds fragments used
 * to build and recognise file names in the file-based data exchange, error markers, and the base
 * station address.
 */
package com.jalmefen.sensors.config;

public interface CONTSTANTINTERFACE {

	
	public static final String ACTION_STATUS_ACTIVE = "1";
	public static final String ACTION_STATUS_INACTIVE = "0";

	/**
	 * SENSORDATA download upload
	 */
	public static final int DOWNLOAD_PAGESIZE = 500;
	
	/**
	 * BRICK-status  
	 */
	public static final int BRICK_STATUS_DELETED = -1;
	public static final int BRICK_STATUS_ACTIVE = 1;
	public static final int BRICK_STATUS_INACTIVE = 0;

	/**
	 * BRICK-TYPES
	 */
	
	public static final String BRICK_PORT_ID_OW = "OW";

	/**
	 * Compared case-insensitively in BrickConfiguratorV1's port filtering, where entries of this
	 * type must carry a two-character port id.
	 */
	public static final String BRICK_TYPE_DIGITAL_IO = "01";
	public static final String BRICK_TYPE_OW_TEMPERA = "TEMPERATURE";

	/**
	 * These three values are passed to setPushpull, so despite the BRICK_TYPE_ prefix they give a
	 * port's direction: A ports push, one-wire sensors pull, B ports out.
	 */
	public static final String BRICK_TYPE_PUSH = "push";
	public static final String BRICK_TYPE_PULL = "pull";
	public static final String BRICK_TYPE_OUT = "out";

	
	
	
	/**
	 * FILENAME-PARTIALS for file-orchestration data exchange
	 */
	public static final String FILENAME_PART_START_FOR_CALIBRATION = "CALIB_PULL_TASKID_";
	
	public static final String FILENAME_PART_START_FOR_BATCH_PULL = "BATCH_PULL_";
	
	public static final String FILENAME_PART_DELIMETER_FOR_CALIBRATION = "__BRICKID_";
	/**
	 * Holds the same text as FILENAME_PART_CALIB_CORR_ID, so the two names give identical file
	 * name fragments.
	 */
	public static final String FILENAME_PART_FOR_CALIBRATION = "__CORR_CALIBRATION_";
	public static final String FILENAME_PART_FOR_COMMAND = "COMMAND_";
	
	public static final String FILENAME_PART_START_FOR_CONFIG_ASSEMBLER = "BRICK_CONFIG_ASSEMBLER__";
	
	public static final String FILENAME_PART_START_FOR_HEARTBEAT = "HEARTBEAT_";

	public static final String FILENAME_PART_START_FOR_RULEACTION = "RULEACTION__";

	public static final String FILENAME_PART_FOR_UID = "_UID_";
	public static final String FILENAME_PART_FOR_ND_FINDALL = "findall";
	
	public static final String FILENAME_PART_START_DATA_PUSHEVENT = "data_pushevent_";
	
	public static final String FILENAME_PART_COMPRESSED = "_COMPRESSED";
	public static final String FILENAME_PART_THUMB = "_THUMB";
	
	public static final String FILENAME_PART_CORR = "__CORR_";
	public static final String FILENAME_PART_CALIB_CORR_ID = "__CORR_CALIBRATION_";
	
	public static final String TOO_MANY_TRIES = "TOO_MANY_TRIES";
	public static final String ADDRESS_NOT_FOUND = "ADDRESS_NOT_FOUND";
	
	/**
	 * Matched case-insensitively as a module address, and also used as the prefix of base-station
	 * sensor unique ids.
	 */
	public static final String MODULE_ADDRESS_BASESTATION = "BASESTATION";
	
	
}
