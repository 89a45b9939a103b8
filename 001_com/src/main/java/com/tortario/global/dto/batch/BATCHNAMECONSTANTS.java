package com.tortario.global.dto.batch;

/**
 * DEFINES THE CONSTANT STRINGS THAT THE CRON JOBS RECEIVE AS 
 * PARAMETERS
 */
public interface BATCHNAMECONSTANTS {

	/** updates the values of the push bricks */
	public static final String UPDATE_PUSH_BRICKVALUES = "UPDATE_PUSH_BRICKVALUES";
	
	/** updates the values of the pull bricks */ 
	public static final String UPDATE_PULL_BRICKVALUES = "UPDATE_PULL_BRICKVALUES";
	
	/** a Job that collects all the single DataPoints from a Brick */
	public static final String UPDATE_COLLECTED_DATAPOINTSVALUES = "UPDATE_COLLECTED_DATAPOINTSVALUES";
	
	/** cleans up the directory with the files coming from the bricks */
	public static final String CLEAN_FROMBRICKS_FILEDIR = "CLEAN_FROMBRICKS_FILEDIR";
	
	/** polls the pull bricks for calibration */
	public static final String CALIBRATION_PULL_BRICKVALUES = "CALIBRATION_PULL_BRICKVALUES";
	
	/** 
	 * Signals that we are still up and running
	 */
	public static final String HEARTBEAT = "HEARTBEAT";
	
	/** Runs the historical data calculation
	 */
	public static final String CALCUALTE_HISTORICAL_DATA = "CALCUALTE_HISTORICAL_DATA";
	
	/** This job prepares files and publishes them to the FTP server
	 */
	public static final String PUBLISH_TO_FTP_SERVER = "PUBLISH_TO_FTP_SERVER";
	
	/**
	 * Publish-To-FTP-Server job for the time periode 15min.
	 */
	public static final String PUBLISH_TO_FTP_SERVER_15MIN = "PUBLISH_TO_FTP_SERVER_15MIN";
	
	/**
	 * Publish-To-FTP-Server job for the time periode 1h.
	 */
	public static final String PUBLISH_TO_FTP_SERVER_1H = "PUBLISH_TO_FTP_SERVER_1H";
	
	/**
	 * Publish-To-FTP-Server job for the time periode 3h.
	 */
	public static final String PUBLISH_TO_FTP_SERVER_3H = "PUBLISH_TO_FTP_SERVER_3H";
	
	
	/**
	 * Publish-To-FTP-Server job for the time periode 6h.
	 */
	public static final String PUBLISH_TO_FTP_SERVER_6H = "PUBLISH_TO_FTP_SERVER_6H";
	
	
	/**
	 * Publish-To-FTP-Server job for the time periode 12h.
	 */
	public static final String PUBLISH_TO_FTP_SERVER_12H = "PUBLISH_TO_FTP_SERVER_12H";
	
	
	/**
	 * This job looks up if the local network properties have changed. If they did we
	 * sent a Tweet.
	 */
	public static final String NETWORK_PROPERITES_CHANGE_CHECK = "NETWORK_PROPERITES_CHANGE_CHECK";


}
