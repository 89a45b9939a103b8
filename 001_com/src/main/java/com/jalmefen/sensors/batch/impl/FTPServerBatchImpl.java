package com.jalmefen.sensors.batch.impl;

import com.tortario.global.dto.batch.BATCHNAMECONSTANTS;
import com.tortario.global.dto.batch.BatchRunResultDataObject;
import com.jalmefen.exceptions.BadApplicationConfiguration;
import com.jalmefen.sensors.businesslogic.PrepareFilesForFTPUpload;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.servlets.batch.ScreenScraperJobDataObject;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;

/**
 * This class implements a server batch which collects data and prepares it for
 * the uplaod on the RemoteFTPServer
 */
public class FTPServerBatchImpl implements Serializable {

	private static final long serialVersionUID = 4918240188367884611L;
	private static Logger logger = Logger.getLogger(FTPServerBatchImpl.class);
	
	/** Use special Logger to log and control the output of FTPTransfers */
	private static Logger loggerFTP = Logger.getLogger("ftpTransferLogger");

	/**
	 * Runs one publish-to-FTP pass and reports it as a single item: total is always 1, with either
	 * the success or the failed count at 1. The result is always named PUBLISH_TO_FTP_SERVER,
	 * whichever period job called it.
	 */
	public BatchRunResultDataObject processFTPServerCopyRequest(
			ScreenScraperJobDataObject job) {
		logger.info("----> FTPServerBatchImpl.processFTPServerCopyRequest()");
		long start = System.currentTimeMillis();
		boolean success = false;
		BatchRunResultDataObject retval = new BatchRunResultDataObject(
				BATCHNAMECONSTANTS.PUBLISH_TO_FTP_SERVER);

		PrepareFilesForFTPUpload ftpWorker = new PrepareFilesForFTPUpload();
		String cronExpression = job.getCronExpression();
		// An invalid expression throws before any file is created or deleted, so the caller gets
		// no result object.
		boolean isValid = CronExpression.isValidExpression(cronExpression);
		if (!isValid) {
			logger.error("ERROR: CRON EXPRESSION [" + cronExpression
					+ "] IS NOT VALID - CHECK ScreenScraperJobDataObject ["
					+ job + "]");
			throw new BadApplicationConfiguration("ERROR: CRON EXPRESSION ["
					+ cronExpression + "] IS NOT VALID - CHECK ScreenScraperJobDataObject ["
					+ job + "]");
		}

		success = ftpWorker.createFilesAndBulishToFTPServer(cronExpression);
		if (success) {
			retval.setTotal(1);
			retval.setCountsuccessful(1);

		} else {
			retval.setTotal(1);
			retval.setCountfailed(1);
		}

		/**
		 * after all these steps are done we clean up the directory from the old files
		 */
		String olderTHan = PropertiesFileReader.getInstance().getProperty("deletefilesfrom.ftpuploadroot.olderthan");
		String folderToWOrkOn = ftpWorker.obtainFTPUploadFolder();
		// Cleanup runs whether or not the upload succeeded; an exception from the upload step
		// skips it.
		int del = ftpWorker.deleteFilesOlderThanFromDir(olderTHan, folderToWOrkOn);
		logger.info("deleted [" + del + "] old files from [" + folderToWOrkOn + "]");
		
		
		/*
		 * Record the time it took to execute the job.
		 */
		long end = System.currentTimeMillis();
		// Milliseconds, covering both upload and cleanup.
		long dif = end - start;
		retval.setTimeduration(dif);
		logger.info("<---- FTPServerBatchImpl.processFTPServerCopyRequest()");
		return retval;
	}

}
