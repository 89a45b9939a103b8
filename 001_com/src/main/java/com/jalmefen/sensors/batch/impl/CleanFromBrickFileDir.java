package com.jalmefen.sensors.batch.impl;

import com.tortario.global.dto.batch.BATCHNAMECONSTANTS;
import com.tortario.global.dto.batch.BatchRunResultDataObject;
import com.jalmefen.sensors.businesslogic.PrepareFilesForFTPUpload;
import com.jalmefen.sensors.config.CONTSTANTINTERFACE;
import com.jalmefen.sensors.config.PropertiesFileReader;

import org.apache.log4j.Logger;

/**
 * Cleans up the directory with the files coming from the bricks: files older than two hours go,
 * as the serial receiver does with its to-brick directories.
 */
public class CleanFromBrickFileDir {

	private static Logger logger = Logger.getLogger(CleanFromBrickFileDir.class);

	public static final String OLDER_THAN = "2h";

	public BatchRunResultDataObject processBatchrequest() {
		logger.info("----> CleanFromBrickFileDir.processBatchrequest()");
		long start = System.currentTimeMillis();
		BatchRunResultDataObject retval = new BatchRunResultDataObject(BATCHNAMECONSTANTS.CLEAN_FROMBRICKS_FILEDIR);
		String dir = PropertiesFileReader.getInstance().getProperty(CONTSTANTINTERFACE.PROP_KEY_FROM_BRICK_DIR);
		int deleted = new PrepareFilesForFTPUpload().deleteFilesOlderThanFromDir(OLDER_THAN, dir);
		retval.setTotal(deleted);
		retval.setCountsuccessful(deleted);
		retval.setTimeduration(System.currentTimeMillis() - start);
		logger.info("<---- CleanFromBrickFileDir.processBatchrequest() " + retval);
		return retval;
	}
}
