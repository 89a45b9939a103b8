/*
 * Wakes every three hours on its own low-priority thread and writes the toBrick error entries
 * returned by the shared XBeeDataQueueSingleton to the "requestLogger" log, one indexed line each,
 * between start and end markers. start() wraps this object in a new Thread that executes run().
 * The endless loop in run() calls sleeep() before each listing, so the first listing appears three
 * hours after start.
 */
package com.jalmefen.sensors.xbee.thread;

import com.jalmefen.sensors.xbee.XBeeDataQueueSingleton;
import com.jalmefen.sensors.xbee.dto.ToBrickErrorFileQueueElementDataObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Prints the list of files in the toBrick error queue to the log file every 3 hours
 * for a visual check if needed.
 *
 */
public class QueueMaintenanceThread extends Thread {

	private final static Logger logger = Logger.getLogger(QueueMaintenanceThread.class);
	private final static Logger loggerfile = Logger.getLogger("requestLogger");

	/**
	 * Worker thread that actually executes run(), with this object serving only as its Runnable;
	 * it is set once, so repeated start() calls do not spawn a second worker.
	 */
	private Thread t;
	private String threadName = "QueueMaint";

	public QueueMaintenanceThread() {
		logger.info("--> QueueMaintenanceThread()");
		
		logger.info("<-- QueueMaintenanceThread()");
	}
	
	public void start(){
		logger.info("--> QueueMaintenanceThread.start()");
		System.out.println("Starting "+ threadName);
		if (t == null){
			t = new Thread (this, threadName);
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
		logger.info("<-- QueueMaintenanceThread.start()");
	}
	
	public void run(){
		logger.info("--> QueueMaintenanceThread.run()");
		
		while(true){
			// PRINT TO FILE
			// evey 3 hours
			sleeep(10800000);
			loggerfile.info("START PRINTING OUT ERROR LIST -------------------------------------------");
			XBeeDataQueueSingleton queue = XBeeDataQueueSingleton.getInstance();
			ArrayList<ToBrickErrorFileQueueElementDataObject> errorList = queue.flushToBrickError();
			for (int i=0;i<errorList.size();i++){
				loggerfile.info("["+i+"]\t"+errorList.get(i));
			}
			loggerfile.info("END PRINTING OUT ERROR LIST  WITH ["+errorList.size()+"] ELEMETNS-------------------------------------------");
		}
	}

	/**
     * Sleep for number of milliseconds
     * this is artificial delay
     * 
     * @param msec
     */
    private static void sleeep(long msec){
        logger.info("-----> sleeep()");
        long start = System.currentTimeMillis();
        try {
            // An interrupt is caught below and only printed, so it cuts one wait short but never
            // ends the loop in run().
            Thread.sleep( msec );
        } catch (Exception e) {
            e.printStackTrace();
        }
        long end = System.currentTimeMillis();
        // Elapsed milliseconds floored to whole seconds at scale 0, for example 10800456 ms gives
        // 10800.
        BigDecimal res = new BigDecimal(end-start).divide(new BigDecimal(1000), RoundingMode.FLOOR);
        logger.info("<----- sleeep() \tSLEPT = ["+res+"] s");
    }
	
}
