/*
 * Every three hours, this logs the XBee error list to the "requestLogger" log. start() runs this
 * object as the body of a new minimum-priority thread named QueueMaint. run() loops without end:
 * it sleeps, takes the list returned by flushToBrickError() from the shared
 * XBeeDataQueueSingleton, and writes each entry with its index and then the total count.
 */
package com.jalmefen.tmor.serial.xbee.thread;

import com.jalmefen.tmor.serial.xbee.XBeeDataQueueSingleton;
import com.jalmefen.tmor.serial.xbee.dto.ToBrickErrorFileQueueElementDataObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class QueueMaintenanceThread extends Thread {
	private static final Logger logger = Logger.getLogger(QueueMaintenanceThread.class);

	private static final Logger loggerfile = Logger.getLogger("requestLogger");
	private Thread t;
	private String threadName = "QueueMaint";

	public QueueMaintenanceThread() {
		logger.info("--> QueueMaintenanceThread()");
		logger.info("<-- QueueMaintenanceThread()");
	}

	public void start () {
		logger.info("--> QueueMaintenanceThread.start()");
		System.out.println("Starting " +  threadName );
		// The null check on t means repeated start() calls create only one worker thread.
		if (t == null) {
			t = new Thread (this, threadName);
			t.setPriority(Thread.MIN_PRIORITY);
			t.start ();
		}
		logger.info("<-- QueueMaintenanceThread.start()");
	}

	public void run() {
		logger.info("--> QueueMaintenanceThread.run()");
		while (true) {
			// The delay is 3*60*60*1000 = 10,800,000 ms, which is three hours and fits in an int
			// before widening to long.
			sleeep(3*60*60*1000);
			loggerfile.info("START PRINTING OUT ERROR LIST -------------------------------------------");
			XBeeDataQueueSingleton queue = XBeeDataQueueSingleton.getInstance();
			ArrayList<ToBrickErrorFileQueueElementDataObject> errorList = queue.flushToBrickError();
			for (int i=0; i<errorList.size(); i++) {
				loggerfile.info("[" + i + "]\t"  + errorList.get(i));
			}
			loggerfile.info("END PRINTING OUT ERROR LIST  WITH [" + errorList.size() + "] ELEMETNS-------------------------------------------");
		}
	}
	
	private static void sleeep(long mssllep) {
		logger.info("-----> sleeep()");
		long start = System.currentTimeMillis();
		try {
			Thread.sleep(mssllep);
		} catch (Exception e) {
			e.printStackTrace();
		}
		long end = System.currentTimeMillis();
		// Elapsed milliseconds are divided by 1000 and rounded down, so 10,800,450 ms is logged as
		// 10800 s.
		BigDecimal res = (new BigDecimal(end-start)).divide(new BigDecimal(1000), RoundingMode.FLOOR);
		logger.info("<----- sleeep() \t" + "SLEPT = [" + res + "] s");
	}	
}
