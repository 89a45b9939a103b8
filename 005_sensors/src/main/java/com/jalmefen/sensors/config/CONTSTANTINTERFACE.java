/*
 * Shared constants for sensor bricks: action and brick status codes, port and type ids, the
 * download page size, file-name fragments used to recognise file kinds, and property keys for the
 * trigger directories. The interface holds only constant values.
 */
package com.jalmefen.sensors.config;

public interface CONTSTANTINTERFACE {
	//SYSTEM STATUS ACTIVE OR INACTIVE
	public static final String ACTION_STATUS_ACTIVE 		= "1";
	public static final String ACTION_STATUS_INACTIVE 		= "0";
	
	//DOWNLOAD PAGESIZE
	public static final int DOWNLOAD_PAGESIZE 				= 500;

	/**
	 * Brick status codes are ints, while the action status codes above are Strings, so the two
	 * sets cannot be compared with each other directly.
	 */
	public static final int BRICK_STATUS_DELETED			= -1;
	public static final int BRICK_STATUS_ACTIVE 			= +1;
	public static final int BRICK_STATUS_INACTIVE 			= +0;
	public static final String BRICK_PORT_ID_OW 	 		= "OW";
	/**
	 * The same letter "F" also stands for Fahrenheit in READING_VALUE_TYPES, so a bare "F" needs
	 * context to be read.
	 */
	public static final String BRICK_PORT_ID_ADC 	 		= "F";

	public static final String BRICK_TYPE_ADC 	 			= "AD";
	public static final String BRICK_TYPE_DIGITAL_IO 		= "01";
	public static final String BRICK_TYPE_OW_TEMPERA 		= "TEMPERATURE";
	
	//BRIC TYPES - ALL ALOWED LOWERCASE
	public static final String BRICK_TYPE_PUSH 	 			= "push";
	/**
	 * Push, pull and out types are kept lowercase, as the comment above states.
	 */
	public static final String BRICK_TYPE_PULL 	 			= "pull";
	public static final String BRICK_TYPE_OUT 	 			= "out";

	
	//NETDATA
	public static final String FILENAME_PART_START_FOR_CALIBRATION 		= "CALIB_PULL_TASKID_";
	public static final String FILENAME_PART_START_FOR_BATCH_PULL 			= "BATCH_PULL_";
	public static final String FILENAME_PART_DELIMETER_FOR_CALIBRATION 		= "__BRICKID_";
	public static final String FILENAME_PART_FOR_CALIBRATION 				= "__CORR_CALIBRATION_";
	public static final String FILENAME_PART_FOR_COMMAND 					= "COMMAND_";
	public static final String FILENAME_PART_START_FOR_CONFIG_ASSEMBLER 	= "BRICK_CONFIG_ASSEMBLER__";
	public static final String FILENAME_PART_START_FOR_HEARTBEAT 			= "HEARTBEAT_";
	public static final String FILENAME_PART_START_FOR_RULEACTION 			= "RULEACTION__";
	public static final String FILENAME_PART_FOR_UID 						= "_UID_";
	public static final String FILENAME_PART_FOR_ND_FINDALL 				= "findall";
	public static final String FILENAME_PART_START_DATA_PUSHEVENT			= "data_pushevent_";
	

	//FILE STORING - Recognizing FILE-Types
	public static final String FILENAME_PART_COMPRESSED 					= "_COMPRESSED";
	public static final String FILENAME_PART_THUMB 							= "_THUMB";
	/**
	 * "__CORR_" is a prefix of "__CORR_CALIBRATION_", so a name containing the calibration part
	 * also matches a plain correction check; test for the longer part first.
	 */
	public static final String FILENAME_PART_CORR 							= "__CORR_";
	
	/**
	 * Holds the same value as FILENAME_PART_FOR_CALIBRATION above.
	 */
	public static final String FILENAME_PART_CALIB_CORR_ID 					= "__CORR_CALIBRATION_";

	
	public static final String TOO_MANY_TRIES 								= "TOO_MANY_TRIES";
	public static final String ADDRESS_NOT_FOUND							= "ADDRESS_NOT_FOUND";
	
	public static final String MODULE_ADDRESS_BASESTATION					= "BASESTATION";
	
	
	//TRIGGER-PROPERTY KEYS DOWNLOAD AND IN/OUT PROPERTIES
	public static final String PROP_KEY_FROM_BRICK_DIR 						= "filetrigger.dir.frombrick";
	/**
	 * PropertiesFileReader.getProperty rewrites each of these directory keys to its .unix or .win
	 * form by platform, so read them with getProperty; the long, int and boolean getters look up
	 * the bare key unchanged.
	 */
	public static final String PROP_KEY_TO_BRICK_DIR 						= "filetrigger.dir.tobrick";
	public static final String PROP_KEY_TO_BRICK_PROCESSED_DIR 				= "filetrigger.dir.tobrickprocessed";
	public static final String PROP_KEY_TO_BRICK_CONFIG_DIR 				= "filetrigger.dir.brickconfig";
}
