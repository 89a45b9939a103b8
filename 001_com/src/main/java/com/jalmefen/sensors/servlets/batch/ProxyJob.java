/*
 * Quartz job that reads a ScreenScraperJobDataObject from its job data map and runs the batch
 * implementation matching that object's unique ID, with a new implementation instance created on
 * every run. Each branch logs the start, measures elapsed wall-clock time around the batch call,
 * logs the returned result and writes one tab-separated line to the timing logger. Most IDs must
 * match exactly, but the pull, FTP and network-check branches match by contains or startsWith, so
 * IDs with added text can share one batch. Any exception raised inside the dispatch, including an
 * unknown ID, reaches Quartz as a JobExecutionException.
 */
package com.jalmefen.sensors.servlets.batch;

import com.tortario.global.dto.batch.BatchRunResultDataObject;
import com.jalmefen.sensors.batch.impl.CalculateHistoricalDataBatchImpl;
import com.jalmefen.sensors.batch.impl.CalibrationBatchImpl;
import com.jalmefen.sensors.batch.impl.CleanFromBrickFileDir;
import com.jalmefen.sensors.batch.impl.FTPServerBatchImpl;
import com.jalmefen.sensors.batch.impl.HeartBeatBatchImpl;
import com.jalmefen.sensors.batch.impl.NetWorkPropChangeObserverBatchImpl;
import com.jalmefen.sensors.batch.impl.UpdatePullBrickValues;
import com.jalmefen.sensors.batch.impl.UpdatePushBrickValues;
import com.jalmefen.sensors.businesslogic.PrepareIndexView;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ProxyJob implements Job,Serializable{
	

	private static final long serialVersionUID = -4144610086515468439L;

	private static Logger logger = Logger.getLogger(ProxyJob.class);
	
	/**
	 * Timing lines go to the logger named "timingLogger", not the class logger. Each line holds a
	 * fixed batch tag, the elapsed milliseconds, the job ID, and the start and end epoch
	 * milliseconds.
	 */
	private static final Logger loggerTiming = Logger.getLogger("timingLogger");
	

    public static final String CONST_JOB_DATA_OBJECT = "jobDataObject";
	
	
	/**
	 * The lock is held on this ProxyJob instance only, so it serialises calls on the same instance
	 * and not on separate instances.
	 */
	@Override
	public synchronized void execute(JobExecutionContext context) throws JobExecutionException {
		final ScreenScraperJobDataObject jobDataObject = (ScreenScraperJobDataObject)context.getJobDetail().getJobDataMap().get(CONST_JOB_DATA_OBJECT);
		logger.info("JOB FIRED ("+new Date()+") : BATCH Name ("+jobDataObject.getJobUniqueID()+")");
		try {
			logger.debug(">>>> EXECUTE BATCH JOB");
			//JOB TO UPDATE ALL THE BRICKVALUES
			
			if(jobDataObject.getJobUniqueID().equals("UPDATE_PUSH_BRICKVALUES")){
				//intialize the job
				logger.info(">>>> EXECUTE BATCH JOB "+jobDataObject.getJobUniqueID());
				long start = System.currentTimeMillis();
				UpdatePushBrickValues upbv = new UpdatePushBrickValues();
				BatchRunResultDataObject result = upbv.processBatchrequest();
				long end = System.currentTimeMillis();
				// Elapsed wall-clock milliseconds, for example start 1000 and end 1250 give 250.
				long time = end-start;
				logger.info("<<<< BATCH JOB "+jobDataObject.getJobUniqueID()+"  RESULT ="+result);
				loggerTiming.info("TIMING\tBATCH UPDATE_PUSH_BRICKVALUES\t"+time+"\t"+jobDataObject.getJobUniqueID()+"\t"+start+"\t"+end);
			}else if (jobDataObject.getJobUniqueID().contains("UPDATE_PULL_BRICKVALUES")){
				//intialize the job
				logger.info(">>>> EXECUTE BATCH JOB "+jobDataObject.getJobUniqueID());
				// This branch takes any ID that contains "UPDATE_PULL_BRICKVALUES", such as
				// "A_UPDATE_PULL_BRICKVALUES_2". Unlike the push batch, the pull batch receives
				// the whole data object.
				long start = System.currentTimeMillis();
				UpdatePullBrickValues upbv = new UpdatePullBrickValues();
				BatchRunResultDataObject result = upbv.processBatchrequest(jobDataObject);
				long end = System.currentTimeMillis();
				long time = end-start;
				logger.info("<<<< BATCH JOB "+jobDataObject.getJobUniqueID()+"  RESULT ="+result);
				loggerTiming.info("TIMING\tBATCH UPDATE_PULL_BRICKVALUES\t"+time+"\t"+jobDataObject.getJobUniqueID()+"\t"+start+"\t"+end);
			}else if(jobDataObject.getJobUniqueID().equals("UPDATE_COLLECTED_DATAPOINTSVALUES")){		
				
		        logger.info(">>>> EXECUTE BATCH JOB "+jobDataObject.getJobUniqueID());
				long start = System.currentTimeMillis();
				PrepareIndexView index = new PrepareIndexView();
                // The call returns nothing, so the end log line below has no RESULT part.
                index.createJsonFileDataPointsTotal(100, "data-points-total-history.json");
				long end = System.currentTimeMillis();
				long time = end-start;
				logger.info("<<<< BATCH JOB "+jobDataObject.getJobUniqueID());
				loggerTiming.info("TIMING\tBATCH UPDATE_COLLECTED_DATAPOINTSVALUES\t"+time+"\t"+jobDataObject.getJobUniqueID()+"\t"+start+"\t"+end);
			}else if(jobDataObject.getJobUniqueID().equals("CLEAN_FROMBRICKS_FILEDIR")){
				logger.info(">>>> EXECUTE BATCH JOB "+jobDataObject.getJobUniqueID());
				long start = System.currentTimeMillis();
				CleanFromBrickFileDir cleaner = new CleanFromBrickFileDir();
				BatchRunResultDataObject result = cleaner.processBatchrequest();
				long end = System.currentTimeMillis();
				long time = end-start;
				logger.info("<<<< BATCH JOB "+jobDataObject.getJobUniqueID()+"  RESULT ="+result);
				loggerTiming.info("TIMING\tBATCH CLEAN_FROMBRICKS_FILEDIR\t"+time+"\t"+jobDataObject.getJobUniqueID()+"\t"+start+"\t"+end);
			}else if(jobDataObject.getJobUniqueID().equals("CALIBRATION_PULL_BRICKVALUES")){
				logger.info(">>>> EXECUTE BATCH JOB "+jobDataObject.getJobUniqueID());
				long start = System.currentTimeMillis();
				CalibrationBatchImpl impl = new CalibrationBatchImpl();
				BatchRunResultDataObject result = impl.processCalibrationRequest(jobDataObject);
				// Runs after processCalibrationRequest inside the same timing window, so the
				// recorded time covers both calls; its return value is not used.
				impl.calculateEmptyCalibartionValues();
				long end = System.currentTimeMillis();
				long time = end-start;
				logger.info("<<<< BATCH JOB "+jobDataObject.getJobUniqueID()+"  RESULT ="+result);
				loggerTiming.info("TIMING\tBATCH CALIBRATION_PULL_BRICKVALUES\t"+time+"\t"+jobDataObject.getJobUniqueID()+"\t"+start+"\t"+end);	
			}else if(jobDataObject.getJobUniqueID().equals("HEARTBEAT")){
				logger.info(">>>> EXECUTE BATCH HEARTBEAT "+jobDataObject.getJobUniqueID());
				long start = System.currentTimeMillis();
				HeartBeatBatchImpl impl = new HeartBeatBatchImpl();
				BatchRunResultDataObject result = impl.processHeartBeatRequest(jobDataObject);
				long end = System.currentTimeMillis();
				long time = end-start;
				logger.info("<<<< BATCH JOB "+jobDataObject.getJobUniqueID()+"  RESULT ="+result);
				loggerTiming.info("TIMING\tBATCH HEARTBEAT\t"+time+"\t"+jobDataObject.getJobUniqueID()+"\t"+start+"\t"+end);	
			}else if(jobDataObject.getJobUniqueID().equals("CALCUALTE_HISTORICAL_DATA")){
				logger.info(">>>> EXECUTE BATCH CALCUALTE_HISTORICAL_DATA "+jobDataObject.getJobUniqueID());
				long start = System.currentTimeMillis();
				CalculateHistoricalDataBatchImpl impl = new CalculateHistoricalDataBatchImpl();
				BatchRunResultDataObject result = impl.processCalcHistoricalDataRequest(jobDataObject);
				long end = System.currentTimeMillis();
				long time = end-start;
				logger.info("<<<< BATCH JOB "+jobDataObject.getJobUniqueID()+"  RESULT ="+result);
				loggerTiming.info("TIMING\tBATCH CALCUALTE_HISTORICAL_DATA\t"+time+"\t"+jobDataObject.getJobUniqueID()+"\t"+start+"\t"+end);	
			}else if(jobDataObject.getJobUniqueID().startsWith("PUBLISH_TO_FTP_SERVER")){
				logger.info(">>>> EXECUTE BATCH PUBLISH_TO_FTP_SERVER "+jobDataObject.getJobUniqueID());
				// The startsWith match sends "PUBLISH_TO_FTP_SERVER_A" and
				// "PUBLISH_TO_FTP_SERVER_B" to this branch alike. Their timing lines share one tag
				// and differ only in the job ID column.
				long start = System.currentTimeMillis();
				FTPServerBatchImpl impl = new FTPServerBatchImpl();
				BatchRunResultDataObject result = impl.processFTPServerCopyRequest(jobDataObject);
				long end = System.currentTimeMillis();
				long time = end-start;
				logger.info("<<<< BATCH JOB "+jobDataObject.getJobUniqueID()+"  RESULT ="+result);
				loggerTiming.info("TIMING\tBATCH PUBLISH_TO_FTP_SERVER\t"+time+"\t"+jobDataObject.getJobUniqueID()+"\t"+start+"\t"+end);	
			}else if(jobDataObject.getJobUniqueID().startsWith("NETWORK_PROPERITES_CHANGE_CHECK")){
				logger.info(">>>> EXECUTE BATCH NETWORK_PROPERITES_CHANGE_CHECK "+jobDataObject.getJobUniqueID());
				// This branch also matches by prefix, so every ID starting with the check name
				// runs the same observer with its own data object.
				long start = System.currentTimeMillis();
				NetWorkPropChangeObserverBatchImpl impl = new NetWorkPropChangeObserverBatchImpl();
				BatchRunResultDataObject result = impl.processHasNetWorkPropCHangedRequest(jobDataObject);
				long end = System.currentTimeMillis();
				long time = end-start;
				logger.info("<<<< BATCH JOB "+jobDataObject.getJobUniqueID()+"  RESULT ="+result);
				loggerTiming.info("TIMING\tBATCH NETWORK_PROPERITES_CHANGE_CHECK\t"+time+"\t"+jobDataObject.getJobUniqueID()+"\t"+start+"\t"+end);						
			}else{
			    // This branch is reached only when no earlier test matched.
			    logger.error(">>>> ERROR: BATCH JOB "+jobDataObject.getJobUniqueID()+" IS NOT KNOWN!");
			    // The catch below handles this exception too, so an unknown ID is logged and
			    // reported to the scheduler.
			    throw new RuntimeException(">>>> ERROR: BATCH JOB "+jobDataObject.getJobUniqueID()+" IS NOT KNOWN! CHECK INTERFACE BATCH_NAME FOR POSSIBLE NAMES");
			}

		} catch (Exception e) {
			// The stack trace goes to standard error in addition to the logged error below.
			e.printStackTrace();
			logger.error("ERROR: SOMETHING WENT WRONG WHEN PROCESSING A BATCH JOB!!!",e);
			// Wrapping the exception tells Quartz the run failed and keeps the original exception
			// as the cause.
			throw new JobExecutionException(e);
		}
	}

}
