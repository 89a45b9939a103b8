/*
 * Runs a serial base station that takes pending to-brick requests from a shared queue, turns each
 * request file into a radio command or an outgoing datagram, and polls the XBee radio for frames
 * sent back by mesh nodes. Start-up goes from main to init (log4j setup, purging the trigger
 * directories, caching the XBee handle) and then to the constructor, which probes the radio once
 * and clears the doc-root status files. main then starts two helper threads, opens the serial port
 * and loops forever, with timed sensor printouts and directory cleanup around mainLoopBody.
 * mainLoopBody hands a request to parseFile and parseCommand, writes results as JSON into the doc
 * root when that directory exists, and updates or moves queue entries according to the result.
 * Static state shared across calls includes the cached XBee handle, the outgoing datagram queue
 * and the list of recently received correlation IDs used to drop duplicate frames.
 */
package com.jalmefen.tmor.serial.xbee;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.tmor.serial.config.LogHelper;
import com.jalmefen.tmor.serial.filetrigger.FileMonitorFromBrickSingleton;
import com.jalmefen.tmor.serial.filetrigger.FileMonitorToBrickSingleton;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.tmor.serial.pi.DSSensor;
import com.jalmefen.tmor.serial.pi.dto.DSSensorResultDTO;
import com.jalmefen.tmor.serial.xbee.dto.FileDescDataObject;
import com.jalmefen.tmor.serial.xbee.dto.JSONQueueContainer;
import com.jalmefen.tmor.serial.xbee.dto.JSONXBeeCommandHeartBeatObject;
import com.jalmefen.tmor.serial.xbee.dto.ToBrickErrorFileQueueElementDataObject;
import com.jalmefen.tmor.serial.xbee.dto.ToBrickFileQueueElementDataObject;
import com.jalmefen.tmor.serial.xbee.dto.XBeeComandObject;
import com.jalmefen.tmor.serial.xbee.dto.XBeeComandResultObject;
import com.jalmefen.tmor.serial.xbee.dto.XBeeDataTransportObject;
import com.jalmefen.tmor.serial.xbee.thread.QueueMaintenanceThread;
import com.jalmefen.tmor.serial.xbee.thread.ToBrickFileReceiverThread;
import com.rapplogic.xbee.api.AtCommand;
import com.rapplogic.xbee.api.AtCommandResponse;
import com.rapplogic.xbee.api.RemoteAtRequest;
import com.rapplogic.xbee.api.RemoteAtResponse;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeAddress16;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.api.XBeeException;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.XBeeTimeoutException;
import com.rapplogic.xbee.api.zigbee.NodeDiscover;
import com.rapplogic.xbee.api.zigbee.ZNetExplicitTxRequest;
import com.rapplogic.xbee.api.zigbee.ZNetRxResponse;
import com.rapplogic.xbee.api.zigbee.ZNetTxRequest;
import com.rapplogic.xbee.api.zigbee.ZNetTxStatusResponse;
import com.rapplogic.xbee.util.ByteUtils;
import com.rapplogic.xbee.util.DoubleByte;

import flexjson.JSONSerializer;
import flexjson.transformer.DateTransformer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Sending commands to other xbee devices in the sensor MESH network.
 * Main class of the base station front end for the Web frontend.
 */
@Deprecated
public class SerialReceiver8 implements Runnable {	
	/**
	 * General diagnostic logger; status lines that operators grep for, such as sensor readings, go
	 * here.
	 */
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger(SerialReceiver8.class);
	
	/**
	 * Writes to the separate "requestLogger" category, which receives one short audit line per
	 * processed request and the optional queue dumps.
	 */
	private static final org.apache.log4j.Logger loggerfile = org.apache.log4j.Logger
			.getLogger("requestLogger");

	// FIFO_BUFFER FOR SENDING DATA OVER RF
	private static Queue<String> send_fifo_buffer = new LinkedList<String>();
	/**
	 * Counts how many throttled "no data" timeout lines have been logged; it is only incremented
	 * when more than 60 s have passed since the last such line, so it counts log lines, not
	 * timeouts.
	 */
	private static long printoutcounterDispl = 0;
	/**
	 * Cached radio handle, filled by init through getXbeeSingleton and passed by main into every
	 * mainLoopBody call; setXbeeSingleton can replace it for all users.
	 */
	private static XBee xbeeSingleton = null;
	/**
	 * Frames accepted from the mesh in roughly the last two minutes, used by isAlreadyReceived to
	 * drop a repeated correlation ID; entries are appended in mainLoopBody and pruned by age in
	 * isAlreadyReceived.
	 */
	private static ArrayList<XBeeDataTransportObject> latestDataInQueue =  new ArrayList<XBeeDataTransportObject>();

	/**
	 * Wall-clock milliseconds at construction; getUptimeAsLong and the heartbeat JSON derive
	 * uptime from it.
	 */
	private long startTimestamp = 0;
	/**
	 * Becomes true as soon as open returns in the constructor, so it stays true even if the
	 * following SH/SL queries throw; parseCommand checks it before most radio commands.
	 */
	private boolean isXBEERadioMounted = false;
	
	static Thread toBrickFileListener;
	
	
	/**
	 * Probes the radio once by opening the port, reading the coordinator's SH and SL values and
	 * closing it again, then clears the doc-root queue text files; failures of the radio probe are
	 * logged and tolerated, but failure to clear the files aborts construction.
	 */
	public SerialReceiver8() {
		logger.info("-----> SerialReceiver8.SerialReceiver8()");
		logger.info("\t Initializing SerialReceiver V8.2 for XBEE communication - SERIAL");
		logger.info("\t TIME STAMP: 20160606 1720");
		
		// On Linux the RXTX serial library consults the gnu.io.rxtx.SerialPorts system property
		// when it enumerates ports, so the configured port name is published there before any open
		// call.
		if(PropertiesFileReader.isRunEnvLinux()){
			logger.info("\t We run on Linux");
			
			logger.info("\t 0a. Setting gnu.io.rxtx.SerialPorts in porperties");
			String serialPort = PropertiesFileReader.getInstance().getProperty("comport");
			System.setProperty("gnu.io.rxtx.SerialPorts", serialPort);
		}else{
			logger.info("\t We run on Win - nothing to do");
		}
		
		
		logger.info("\t 1a. Getting XBee Singleton");
		// Takes the handle straight from XBeeSingleton rather than through the cached static
		// field; the port it opens is closed again before the constructor returns.
		XBee xbee = XBeeSingleton.getInstance().getXbee();
		logger.info("\t 1b. XBee Singleton = " + xbee);

		logger.info("\t 2a. Get COM port for XBee communication");
	    String port = PropertiesFileReader.getInstance().getProperty("comport");
	    logger.info("\t 2b. COM Port used: " + port);
	    
		try {
			logger.info("\t 3a. Prepare to open XBee communication");
			// 9600 baud is the same rate openCOMPort uses later, so the probe and the main loop
			// talk to the module at one speed.
			xbee.open(port, 9600);
			logger.info("\t 3b. XBee open");

			isXBEERadioMounted = true;
			logger.info("\t 3c. Prepare to check XBeE coordinator");
			// SH and SL are the local AT commands returning the high and low halves of the
			// module's serial number; the casts assume the synchronous replies are
			// AtCommandResponse frames.
			AtCommandResponse commandResponseSH = ((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SH")));
			String sh = ByteUtils.toBase16(commandResponseSH.getValue());
			AtCommandResponse commandResponseSL = ((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SL")));
			String sl = ByteUtils.toBase16(commandResponseSL.getValue());
		    logger.info("\t 3d. XBeE coordinator addess: " + sh + "," + sl);
		    logger.info("\t 3e. Register XBeE coordinator exists");

			logger.info("\t 4a. Prepare to close XBee communication");
		    // Closing here leaves the port free for the openCOMPort call that main makes after
		    // construction.
		    xbee.close();
			logger.info("\t 4b. XBee closed");
		} catch (XBeeException e) {	
			logger.info("\t 3b. XBee can not be opened or cant be closed");
			// The port is closed only if the failure came after a successful open, for example
			// during the SH or SL query.
			if(xbee.isConnected()){
				xbee.close();
			}
			String errormsg = e.toString();
			logger.error("ERROR: XBeeException catched - THE MESSAGE: ", e);
			e.printStackTrace();
			logger.error(errormsg);
		} 
		
		// One line per log4j level shows in the output which levels the loaded configuration lets
		// through.
		logger.info("SOME LOG4J LOGGING LEVEL TEST - WE TEST FATAL, ERROR, WARN, INFO, DEBUG");
		logger.fatal("LOG4J *FATAL* ERROR WARN INFO DEBUG LEVEL");
		logger.error("LOG4J FATAL *ERROR* WARN INFO DEBUG LEVEL");
		logger.warn("LOG4J FATAL ERROR *WARN* INFO DEBUG LEVEL");
		logger.info("LOG4J FATAL ERROR WARN *INFO* DEBUG LEVEL");
		logger.debug("LOG4J FATAL ERROR WARN INFO *DEBUG* LEVEL");
		
		logger.info("ALSO LOGGING TO - requestLogger\t\t\t\t\t\txbee_requests.log");
		logger.info("ALSO LOGGING TO - requestToBrickQueueLogger\t\t\txbee_requests_queue.log");
		loggerfile.info("PROGRAM START - CHECK requestLoggerlogfile\t\txbee_requests.log");
		logger.info("WROTE INTO THESE TWO LOGGER FILES - CHECK log4jxbee.properties");
		logger.info("STATUS JSON: data_result_manage_brick_network_queues.json");
		logger.info("BASE STATION OW READING RESULTS CAN BE FOUND VIA KEY WORDS: grep \"READ SENSOR RESULT:\"");
		logger.info("BASE STATION OW READING RESULTS CAN BE FOUND VIA KEY WORDS: grep \") retVal=\"");
		
		// Uptime is measured from here, after the radio probe, not from process start.
		setStartTimestamp(System.currentTimeMillis());
		
		// A failure to empty these two files is rethrown as RuntimeException; in main that lands
		// in the outer catch, which logs it and lets main return without entering the loop.
		try{
			cleanFileFromDocRoot("error_queue_content.txt");
			cleanFileFromDocRoot("tobrick_queue_content.txt");
		} catch (Exception r) {
			logger.fatal("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!");
			loggerfile.fatal("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!");
			throw new RuntimeException("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!", r);
		}
		
		logger.info("<----- SerialReceiver8.SerialReceiver8()");
	}
	
	/**
	 * Creates the named file if needed and empties it, but only when the presentation doc root
	 * exists as a directory; the path is plain string concatenation, so DOC_ROOT_PRESENTATION must
	 * end with a path separator.
	 */
	private static void cleanFileFromDocRoot(String filename) throws FileNotFoundException {
		logger.debug("-----> cleanFileFromDocRoot(" + filename + ")");
		boolean isWARThere = isPresentationWarDeployedStatic();

		if(isWARThere){
			String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
			
		    File file = new File(docroot + filename);
		    if (!file.exists()) {
			    try {
					// createNewFile failures are logged and swallowed here, while a
					// FileNotFoundException from the PrintWriter in the other branch propagates to
					// the caller.
					file.createNewFile();

				    PrintWriter writer = new PrintWriter(file);
				    writer.print("");
				    writer.close();
				} catch (IOException e) {
					e.printStackTrace();
					logger.error("ERROR: WHILE CLEANING FILE FORM DOC ROOT [" + filename + "]");
					logger.error(e);
				}
		    }else{
			    // Opening a PrintWriter on an existing file truncates it, so writing an empty
			    // string leaves a zero-length file.
			    PrintWriter writer = new PrintWriter(file);
			    writer.print("");
			    writer.close();	    	
		    }
		}else{
			logger.debug("WAR IS NOT DEPLOYED - NO NEED TO CLEAN UP [" + filename + "]");
		}
		logger.debug("<----- cleanFileFromDocRoot(" + filename + ")");
	}
	
	/**
	 * Entry point; init must run before the constructor so that log4j is configured and the
	 * trigger directories are purged before any request is read.
	 */
	public static void main(String[] args) {
		try {
			init();
			SerialReceiver8 mb = new SerialReceiver8();
			
			// START FILE RECEIVER THREAD
			ToBrickFileReceiverThread tbfrt = new ToBrickFileReceiverThread();
			tbfrt.start();		

			// START TIMER THAT WRITES QUEUE TO FILE
			QueueMaintenanceThread qmt = new QueueMaintenanceThread();
			qmt.start();
			
			// Pauses two seconds after starting the helper threads before the port is opened and
			// the loop begins.
			goWasteTime(2000);
			
			File folder = new File(PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
			folder.listFiles();
			// All three timers start at the current time; firstRun forces the sensor printout on
			// the first pass instead of waiting the full 20 minutes.
			long tsping = System.currentTimeMillis();
			long timeout = System.currentTimeMillis();
			long deleteFilesDuration = System.currentTimeMillis();
			boolean firstRun = true;

			try{
				// Opens the cached handle once for the whole loop; if this fails only an error is
				// logged and the loop still starts, with each later receive failure caught inside
				// mainLoopBody.
				openCOMPort(xbeeSingleton);
			} catch (XBeeException e1) {
				e1.printStackTrace();
				logger.error("ERROR: PROBLEMS OPENING XBEE PORT", e1);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				logger.error("ERROR: PROBLEMS OPENING XBEE PORT", ie);
			}

			
			// MAIN LOOP
			while(true){
				long tspingNow = System.currentTimeMillis();
				// 1200000 ms is 20 minutes, so sensor values are printed at start-up and then
				// about every 20 minutes.
				if(tspingNow - tsping > 1200000 || firstRun == true){
					tsping = printOutInRegularInterval(tspingNow);
					firstRun = false;
				}
				// after 5 minutes we delete old files from the tobrick directory
				if(tspingNow - deleteFilesDuration > 300000){
					logger.info("AFTER [" + ((tspingNow - deleteFilesDuration) /1000)  + "] s WE CLEAN THE filetrigger.dir.tobrick DIRECTORY");
					// With "2h" the purge threshold is now minus 7200000 ms, so a trigger file
					// last modified 3 hours ago is deleted while one from 1 hour ago stays.
					deleteFilesOlderThanFromDir("2h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
					// WRITES THE TOBRICK AND ERROR QUEUE TO A FILE THAT THEN THE FRONT END CAN READ
					mb.writeQueueEntriesToFile();
					// Resetting to this iteration's time starts a fresh 5-minute window, so
					// cleanup and the queue dump happen at most once per 300000 ms.
					deleteFilesDuration = tspingNow;
				}

				
				try{
					// Any exception from one pass is logged and the loop continues; the returned
					// timestamp is carried into the next pass so the "no data" timeout message
					// stays throttled to one line per minute, and after an exception the previous
					// value is kept.
					timeout = mainLoopBody(mb, getXbeeSingleton(), timeout);
				} catch (Exception rd) {
					logger.fatal("FATAL: LOGGING NEEDS TO BE IMPROVED WE CATCHED AN EXCPETION IN THE MAIN LOOP BODY - FOR NOW THIS EXPECTION WAS CATCHED: " , rd);
					logger.fatal("FATAL: MESSAGE OF THE EXCEPTION [" + rd.getMessage() + "] AND ALL THE OTHER INFORMATION: " + rd.toString());
				}
			}			
		} catch(Exception ex) {
			logger.fatal("FATAL: SOMETHING WENT WRONG - LOGGING NEEDS TO BE IMPROVED - FOR NOW THIS EXPECTION WAS CATCHED: ", ex);
			logger.fatal("FATAL: MESSAGE OF THE EXCEPTION [" + ex.getMessage() + "] AND ALL THE OTHER INFORMATION: " + ex.toString());
		}
	}
	
	/**
	 * Dumps the error queue and then the to-brick queue into two doc-root text files for the web
	 * front end; nothing is written when the doc root directory is absent, and the method is
	 * synchronized on this instance.
	 */
	private synchronized void writeQueueEntriesToFile(){
		boolean isWARThere = isPresentationWarDeployed();
		if(isWARThere){
			// DATA QUEUE SINGLETON
			XBeeDataQueueSingleton dataqueue = XBeeDataQueueSingleton.getInstance();
			String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
			
			// WRITE ERROR QUEUE TO TEXT FILE
			writeErrorQueueToTextFile(dataqueue, docroot);

			// WRITE TO BRICK QUEUE TO TEXT FILE
			writeToBrickQueueToTextFile(dataqueue, docroot);
		}
	}

	/**
	 * Builds one line per to-brick element as its index and toString, under a timestamped header,
	 * and replaces the whole text with a single "NO ELEMENT" line when the list is empty.
	 */
	private void writeToBrickQueueToTextFile(XBeeDataQueueSingleton dataqueue, String docroot) {
		String sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
		String toBrickQueueContent = "TO BRICK QUEUE LIST CREATED TIMESTAMP: " + sdf + "\n"; 
		// The list is fetched from the singleton on every step, so its size is re-read each time
		// the loop condition is checked.
		for(int i = 0; i < dataqueue.obtainToBrickDataList().size(); i++){
			ToBrickFileQueueElementDataObject tbefqedo =  dataqueue.obtainToBrickDataList().get(i);
			toBrickQueueContent = toBrickQueueContent + "[" + i + "]" + "\t\t" + tbefqedo.toString() + "\n";
		}
		if(dataqueue.obtainToBrickDataList().size() == 0){
			toBrickQueueContent = "NO ELEMENT IN TO BRICK QUEUE AT [" + sdf + "]"; 
		}
		
		try {
			// Files.write with only StandardOpenOption.WRITE neither creates nor truncates the
			// file, so it is emptied or created first; without that, a shorter dump would leave
			// the tail of the previous one in place.
			cleanFileFromDocRoot("tobrick_queue_content.txt");
			// getBytes uses the platform default charset for the text written to the doc root.
			Files.write(Paths.get(docroot + "tobrick_queue_content.txt"), toBrickQueueContent.getBytes(), StandardOpenOption.WRITE);
		} catch (IOException e) {
			logger.fatal("FATAL ERROR: WhILE WRITING DOC ROOT tobrick_queue_content.txt", e);
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as the to-brick dump but over the error list: a timestamped header with indexed
	 * entries, or a single line when the list is empty, written after emptying the file for the
	 * same WRITE-only reason.
	 */
	private void writeErrorQueueToTextFile(XBeeDataQueueSingleton dataqueue,	String docroot) {
		String sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
		String errorqueueContent = "ERROR QUEUE LIST CREATED TIMESTAMP: " + sdf + "\n"; 
		for(int i = 0; i < dataqueue.obtainToBrickErrorDataList().size(); i++){
			ToBrickErrorFileQueueElementDataObject tbefqedo =  dataqueue.obtainToBrickErrorDataList().get(i);
			errorqueueContent = errorqueueContent + "[" + i + "]" + "\t\t" + tbefqedo.toString() + "\n";
		}
		if(dataqueue.obtainToBrickErrorDataList().size() == 0){
			// The timestamp is taken again here, so the empty-queue line can show a slightly later
			// time than the discarded header.
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
			errorqueueContent = "NO ELEMENT IN ERROR QUEUE AT [" + sdf + "]"; 
		}
		
		try {
			cleanFileFromDocRoot("error_queue_content.txt");
			Files.write(Paths.get(docroot + "error_queue_content.txt"), errorqueueContent.getBytes(), StandardOpenOption.WRITE);
		} catch (IOException e) {
			logger.fatal("FATAL ERROR: WhILE WRITING DOC ROOT error_queue_content.txt", e);
			e.printStackTrace();
		}
	}


	/**
	 * Performs one pass of the base station: first at most one queued request is sent and its
	 * immediate outcome settles the queue entry, then up to three one-second receive polls handle
	 * frames from the mesh. Returns the timestamp of the last logged timeout, which main feeds
	 * back in on the next pass.
	 */
	private static long mainLoopBody(SerialReceiver8 mb, XBee xbee, long timeoutts) {
		XBeeComandResultObject directResultFromXBeeReuqest = null;

		// FIRST, CHECK WHETHER WE HAVE A TO BRICK REQUEST WAITING AND CREATE A XBEE REQUEST  
        XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton.getInstance();
		// A null element means nothing is pending; the receive polls below still run in that case.
		ToBrickFileQueueElementDataObject element = toBrickQueue.readOldestToBrick(9); 
		// element can be null - if no new request has been received this loop
		if(element != null){
			// PROCESS REQUEST
			if(element.getFilename().toString().contains("findall")){
				// findall waits at least 1000 ms
				goWasteTime(500 * element.getReadingCounter() + 1000);
			}else{
				// The pause before sending grows with the element's reading counter: a normal
				// request with counter 3 sleeps 600 ms, while the findall branch above uses 500 ms
				// per count plus 1000, so counter 3 there sleeps 2500 ms.
				goWasteTime(200 * element.getReadingCounter());
			}
			File theNewOne = element.getFilename();

			logger.info("-------------------------------------------------------------------------------------------------------");
	        logger.info("theNewOne Abso: " + theNewOne.getAbsolutePath());
	        logger.info("theNewOne Pare: " + theNewOne.getParent());
	        logger.info("theNewOne Path: " + theNewOne.getPath());
	        logger.info("theNewOne File: " + theNewOne.getName() + "\t CREATED: " + element.getReceivedTimestampFormated());
	        logger.info("Element Counter: " + element.getReadingCounter());
			logger.info("-------------------------------------------------------------------------------------------------------");
			// The audit line goes to the request logger with a shortened file name so the request
			// file can be traced across log files.
			loggerfile.info("NEW RQT: " + LogHelper.writeShortFileName(theNewOne.getName()) + "\t CREATED: " + element.getReceivedTimestampFormated() + "\t COUNTER: " + element.getReadingCounter());
			
			// RECEIVED A FILE THAT EXISTS
			boolean exists = FileMonitorToBrickSingleton.getInstance().isFileExistant(theNewOne.getAbsolutePath());
			if(exists){
				// -------------------------------------------------------------------
		        // PARSE FILE
		        // -------------------------------------------------------------------

				directResultFromXBeeReuqest = mb.parseFile(theNewOne, xbee);
				// The immediate result is classified by its text: a ZNET_TX_STATUS_RESPONSE string
				// containing deliveryStatus=SUCCESS and error=false counts as delivered, and the
				// substring tests depend on the library's toString format of that frame.
				if(directResultFromXBeeReuqest != null && directResultFromXBeeReuqest.getXbeeResultAsString() != null && directResultFromXBeeReuqest.getXbeeResultAsString().length() != 0){
					if(directResultFromXBeeReuqest.getXbeeResultAsString().contains("apiId=ZNET_TX_STATUS_RESPONSE") && directResultFromXBeeReuqest.getXbeeResultAsString().contains("deliveryStatus=SUCCESS") && directResultFromXBeeReuqest.getXbeeResultAsString().contains("error=false")){
						logger.info("WE HAVE AN IMMEDIATE RESPONSE FROM THE XBEE RADIO MODULE WHICH IS VALID - LETS PROCESS IT");
			        	logger.info("XBEE RESULT STRING: " + directResultFromXBeeReuqest.getXbeeResultAsString());
			        	logger.info("CORRELID : " + directResultFromXBeeReuqest.getCorrelID());
			        	XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
			        	// Delivered radio requests go through deleteContainingCharSequenceToBrick
			        	// keyed by correlation ID, whereas the heartbeat and SHSL cases below use
			        	// the AndFile variant.
			        	toBrick.deleteContainingCharSequenceToBrick(directResultFromXBeeReuqest.getCorrelID());
					}else if(directResultFromXBeeReuqest instanceof JSONXBeeCommandHeartBeatObject && directResultFromXBeeReuqest.getXbeeResultAsString() != null && directResultFromXBeeReuqest.getXbeeResultAsString().equalsIgnoreCase("HEARTBEAT: SOME STRING TO SAY THAT WE WORKED DILLIGENTLY")){
						logger.info("HEARTBEAT WITH CORRELID [" + directResultFromXBeeReuqest.getCorrelID()  + "] WORKED");
			        	XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
			        	toBrick.deleteContainingCharSequenceToBrickAndFile(directResultFromXBeeReuqest.getCorrelID());
					}else{
						// Any other non-empty result is only logged; the queue entry is not
						// changed here.
						logger.warn("%% A TROUBLESOME IMMEDIATE RESPONSE FROM THE XBEE RADIO MODULE WAS RECEIVED - HERE IT IS");
			        	logger.warn("%% XBEE RESULT STRING: " + directResultFromXBeeReuqest.getXbeeResultAsString());
			        	logger.warn("%% CORRELID : " + directResultFromXBeeReuqest.getCorrelID());
			        	logger.warn("%% SHORT FILENAME: " + LogHelper.writeShortFileName(theNewOne.getName()));
					}
				}else if(directResultFromXBeeReuqest != null && (directResultFromXBeeReuqest.getXbeeResultAsString() == null || directResultFromXBeeReuqest.getXbeeResultAsString().length() == 0)){
					if(directResultFromXBeeReuqest.getCommand() != null && directResultFromXBeeReuqest.getCommand().getAtcommand().equals("SHSL")){
						logger.info("SHSL WITH CORRELID [" + directResultFromXBeeReuqest.getCorrelID()  + "] WORKED");
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.deleteContainingCharSequenceToBrickAndFile(directResultFromXBeeReuqest.getCorrelID());
					}else{
						// This matches the response text parseCommand sets when isXBEERadioMounted
						// is false, and moves the request to the error list tagged
						// NO_XBEE_RADIO_MODULE.
						if(directResultFromXBeeReuqest.getCommand() != null && directResultFromXBeeReuqest.getResponseValue().contains("THE XBEE RADIO MODULE IS NOT PLUGGED IN") && directResultFromXBeeReuqest.isResponseOK() == false){
							logger.warn("%% XBEE RADIO MODULE DOES NOT EXIST: ");
							logger.warn("%% WE MOVE REQUEST WITH CORREL ID [" + directResultFromXBeeReuqest.getCommand().getCorrelID() +"] TO ERROR QUEUE ");
							XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
							toBrick.moveFromToBrickToErrorListContainingCharSequence(directResultFromXBeeReuqest.getCommand().getCorrelID(), "NO_XBEE_RADIO_MODULE");
						}
					}
				}
			}else{
				logger.error("ERROR: THE FILE [" + LogHelper.writeShortFileName(theNewOne.getName()) + "] DOES NOT EXIST");
			}
		}
		// SECOND, CHECK IF XBEE NETWORK SENT SOMETHING IN THE MEANWHILE - THEY CAN SENT SOME TIME AFTER THE REQUEST - IF SOMETHING WAS RECEIVED IN THE MEANTIME WE CAN CREATE A FILE
		for(int i = 0; i < 3; i++)
		{
			// Receiver xbee network slaves 
			XBeeResponse answer = null;
			try {
				long tsbeforeResponse = System.currentTimeMillis();
				// Each poll waits up to 1000 ms, so with three rounds and a silent radio this
				// phase adds about 3 s to every pass.
				answer = xbee.getResponse(1000);
				long tsafterResponse = System.currentTimeMillis();
				logger.info("XBEE RADIO RESPONSE AFTER [" + (tsafterResponse - tsbeforeResponse) + "] MS");
				
				// WE RECEIVED AN ANSWER? THEN TRY TO CAST IT TO A ZNetRxResponse TYPE
				if(answer instanceof ZNetRxResponse){
					logger.info(answer + " IS ZNetRxResponse");
					
					// A payload without the expected bracketed 8-character ID makes this throw;
					// the generic catch below logs it and the next poll round runs.
					String correlId = getCorrelIDFromDatagram(answer);
					
					// CHECK IF THE CORREL ID IS ALREADY IN CORREL ID LIST 
					if(!isAlreadyReceived(correlId)){
						// THIS IS THE FIRST TIME WE HAVE SEEN IT
						logger.info("[" +  correlId + "] FIRST TIME RECEIVED - WE PROCESS IT!");
						// The frame is converted and then remembered in latestDataInQueue, so the
						// same correlation ID arriving again within two minutes is ignored.
						XBeeDataTransportObject xbeeobj = SerialReceiver6ComposeAnswer.prepareFileFROM_BRICK(answer);
						// ADD TO LIST BELOW
						latestDataInQueue.add(xbeeobj);
						// JUST GO ONE AND PROCESS - VERY SIMPLE LOGIC
						// NOT USING ANY FIFO QUEUES!!
						return timeoutts;
					}else{
						logger.info("[" +  correlId + "] WAS ALREADY RECEIVED - WE DO NOTHING");
					}
				}else if(answer instanceof AtCommandResponse){
					logger.info(answer + " IS AtCommandResponse");
					AtCommandResponse answered = (AtCommandResponse) answer;
					// AT responses are acted on only for node discovery; other AT commands are
					// logged and dropped.
					String comanddo = getATCommand(answered);
					// JUST SO WE KNOW WHAT WE ANSWER
					if( comanddo!= null && comanddo.equalsIgnoreCase("ND")){
						String nomde = getDiscoveredNDNode(answered);
						FileMonitorFromBrickSingleton fm = FileMonitorFromBrickSingleton.getInstance();
						// The correlation ID comes from the request sent earlier in this same
						// pass, or "none" when no request produced a result this time.
						String correlId = directResultFromXBeeReuqest != null ? directResultFromXBeeReuqest.getCorrelID() : "none";
						// The generated name holds the node address, the AT command, the
						// correlation ID and a fresh ID, which makes repeated discoveries produce
						// distinct files.
						String filename = "FROM_BRICK__"+nomde+"__AT_CMD_"+comanddo+"__CORR_"+correlId+"___"+new IDGenerator().getNewID()+".txt";
						// The configured directory is concatenated directly with the file name, so
						// the property must end with a path separator.
						String pathfilename = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
						pathfilename = pathfilename + filename;
						logger.debug("send command by writing file into  " + pathfilename);
						Timestamp tsnow = new java.sql.Timestamp(System.currentTimeMillis());
						String tsnowstr = tsnow.toString();
						logger.debug("tsnowstr " + tsnowstr);
						// Tab-separated fields in order: node address, command, the literal
						// "none", correlation ID and a java.sql.Timestamp string.
						String content = nomde   + "\t" + comanddo + "\t"+  "none"  + "\t"+  correlId  + "\t" + tsnowstr;
						fm.createFileAsEvent(pathfilename, content);
					}
				}else if(answer instanceof ZNetTxStatusResponse){
					logger.info("XBee MODULE SENT OBJECT OF TYPE: " + answer.getClass());
					ZNetTxStatusResponse anserZNetStatusResponse = (ZNetTxStatusResponse) answer;
					// Transmit status frames are only logged here; queue entries are settled from
					// the synchronous result in the first half of this method.
					if(anserZNetStatusResponse.isSuccess()){
						logger.info("XBee MODULE SENT OBJECT IS SUCCESSFUL");
					}else{
						logger.info("XBee MODULE SENT OBJECT IS NOT SUCCESSFUL");
					}
				}else{
					logger.error("ERROR: WE RECEIVED AN ANSWER WHICH iS NOT OF TYPE ZNetRxResponse BUT [" + answer.getClass() +"]");
					// This RuntimeException is caught by the generic handler below, so an
					// unexpected frame type is logged twice and polling goes on rather than
					// leaving the method.
					throw new RuntimeException("ERROR: WE RECEIVED AN ANSWER WHICH iS NOT OF TYPE ZNetRxResponse BUT [" + answer.getClass() +"]");
				}
			} catch (XBeeTimeoutException exc) {
				// TIMEOUT - NO DATA FROM REMOTE XBEE MODULE RECEVEIVED - DONT WORRY
				long tsping3 = System.currentTimeMillis();

				// A timeout is logged only when more than 60000 ms have passed since the last
				// logged one; for example with the last log at t=0, timeouts at 30 s stay silent,
				// one at 61 s is logged and moves the mark to 61 s.
				if(tsping3 - timeoutts > 60000){
					printoutcounterDispl = printoutcounterDispl + 1;
					logger.info("TIMEOUT - NO DATA FROM REMOTE XBEE MODULE RECEVEIVED DON'T WORRY - LOOP ON [" + printoutcounterDispl + "]");
					timeoutts = tsping3;
				}
			} catch (Exception exc) {
				// Other failures are logged and the next poll round still runs.
				logger.error(exc);
				exc.printStackTrace();
			}
		}
		return timeoutts;
	}


	/**
	 * Reads the one-wire sensor list from DSSensor and logs each sensor's value with the grep-able
	 * "READ SENSOR RESULT:" prefix; it returns its argument unchanged, so main's 20-minute window
	 * restarts from the time the reading began.
	 */
	private static long printOutInRegularInterval(long tsping2) {
		long tsping = tsping2;

		// PRINTOUT DEBUG OF ALL SENSORS
		for(int o = 0; o < 1; o++){
			logger.info("===========================================================================");
		}

		// ----------------------------------------------------------------------------------------------
		// SENSOR READING
		logger.info("READ SENSORSLIST START");
		DSSensor ds = new DSSensor();
		ArrayList<String> piSensorList = ds.readSensorList();
		// print out found sensors list
		for(int p = 0; p < piSensorList.size();p++){
			logger.info("[" + p + "] SENSOR ID = [" + piSensorList.get(p) + "] ");	
		}
		logger.info("READ SENSORSLIST END");

		logger.info("READ SENSORS START");
		for(int p = 0; p < piSensorList.size();p++){
			// Each sensor is read one at a time, so the printout takes as long as all readings
			// together.
			DSSensorResultDTO res = ds.readSensorValueWithID(piSensorList.get(p));
			logger.info("READ SENSOR RESULT: " + res);
		}
		logger.info("READ SENSORS END");
		
		for(int o = 0; o < 1; o++){
			logger.info("===========================================================================");
		}
		
		// SENSOR READING END
		// ----------------------------------------------------------------------------------------------
		return tsping;
	}

	/**
	 * Writes the to-brick queue singleton's toString into the request logger between separator
	 * lines and returns the given timestamp unchanged, following the same pattern as the sensor
	 * printout.
	 */
	private static long printOutInRegularIntervalQueue(long tsqueue) {
		long tsping = tsqueue;
		// QUEUE PRINT TO QUEUE LOGGER
		XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton.getInstance();
		for(int o = 0; o < 1; o++){
			loggerfile.info("________________________________________________________________________________________________________");
		}
		loggerfile.info("READ QUEUE ENTRIES - START");
		loggerfile.info(toBrickQueue);
		loggerfile.info("READ QUEUE ENTRIES - END");
		for(int o = 0; o < 1; o++){
			loggerfile.info("________________________________________________________________________________________________________");
		}
		return tsping;
	}

	private static String getATCommand(AtCommandResponse answer) {
		String command = answer.getCommand();
		return command;
	}


	/**
	 * Extracts a node address from a node-discovery response: the value bytes are turned into a
	 * base-16 string that is expected to be comma-separated, tokens 3 to 10 are kept, and they are
	 * rejoined with commas. For example twelve tokens t1..t12 yield "t3,t4,t5,t6,t7,t8,t9,t10".
	 * Returns "" for a null or non-ND command.
	 */
	private static String getDiscoveredNDNode(AtCommandResponse answer) {
		String retval = "";
		String command = answer.getCommand();
		if(command != null){
			if(command.equals("ND")){
				String data = ByteUtils.toBase16(answer.getProcessedPacketBytes());
				String vlue = ByteUtils.toBase16(answer.getValue());
				System.out.println(data);
				System.out.println(vlue);
				
	            StringTokenizer toker = new StringTokenizer(vlue, ",");
	            int counter = 0;
	            String nodeaddressRaw = "";
	            while(toker.hasMoreElements()){
	            	counter++;
	            	String toe = toker.nextToken();
	            	// counter is 1-based, so the window 3..10 keeps exactly eight tokens when
	            	// enough are present.
	            	if(counter > 2 && counter < 11){
	                	nodeaddressRaw = nodeaddressRaw + "," + toe;	
	            	}
	            }
	            // substring(1) drops the leading comma added before the first kept token; if fewer
	            // than three tokens exist the string is empty and this throws
	            // StringIndexOutOfBoundsException, which mainLoopBody's poll handler catches and
	            // logs.
	            retval = nodeaddressRaw.substring(1);
	            
	            return retval;
			}else{
				return retval;
			}
		}else{
			return retval;
		}
	}

	
	/**
	 * Reports whether this correlation ID was accepted within the last two minutes, and prunes
	 * every entry older than that in the same call. For example an entry stored 90 s ago gives
	 * true, while one stored 150 s ago gives false and is then removed.
	 */
	private static boolean isAlreadyReceived(String correlId) {
		boolean retval = false;
		
		long now = System.currentTimeMillis();
		// FIND OUT WHETHER WE ALREADY HAVE AN ENTRY WITH THIS CORREL ID
		for(int i = 0; i < latestDataInQueue.size(); i++){
			XBeeDataTransportObject data = latestDataInQueue.get(i);
			if(data.getCorrelid().equals(correlId)){
				long timeiff = now -  data.getCreatedtimestamp().getTime();
				// 60*1000*2 is 120000 ms; a match older than that does not end the search, so a
				// newer duplicate further down the list can still yield true.
				if(timeiff > 60*1000*2){
					// MY CORREL ID WAS ALREADY RECEIVED BUT MORE THAN 2 MINUTES AGO
					retval = false;
				} else{
					// MY CORREL ID WAS ALREADY RECEIVED WITHIN 2 MINUTES
					retval = true;
					break;
				}
			}
		}

		// DELETE ALL COREL IDS AND THEIR RECEIVE TIMESTAMP THAT AE MORE THAN 2 MINUTES OLD
		for(int i = latestDataInQueue.size() - 1; i >= 0; i--){
			XBeeDataTransportObject data = latestDataInQueue.get(i);
			long timediff =  now -  data.getCreatedtimestamp().getTime();
			if(timediff > 60 * 1000 * 2){
				latestDataInQueue.remove(i);
			}
		}
		
		return retval;
	}


	/**
	 * Pulls the correlation ID out of a received payload: the data is read as text and split on
	 * spaces, and only the first token is used, split again on '['. For example "PING[AB12CD34]
	 * 21.5" gives "AB12CD34]", which has length 9 and is cut to "AB12CD34".
	 */
	private static String getCorrelIDFromDatagram(XBeeResponse answer) {
		ZNetRxResponse answerRxRes = (ZNetRxResponse) answer;
		String retVal = "";
		
		String commandAndCorrelIDAndVAL = ByteUtils.toString(answerRxRes.getData());
		logger.debug("commandAndCorrelIDAndVAL = " + commandAndCorrelIDAndVAL);
		StringTokenizer strTokens = new StringTokenizer(commandAndCorrelIDAndVAL, " ");
		int tokencounter = 0;
		while(strTokens.hasMoreElements()){
			tokencounter++;
			String tok =  (String) strTokens.nextToken();
			if(tokencounter == 1){
				StringTokenizer cmdTokens = new StringTokenizer(tok, "[");
				// The part before '[' is the command word and is skipped; a first token without
				// '[' makes the second nextToken throw NoSuchElementException.
				cmdTokens.nextToken();
				retVal = cmdTokens.nextToken();
			}
		}

		// Exactly nine characters are accepted, eight for the ID plus the closing bracket;
		// anything else is logged and rethrown so the caller never records a malformed ID.
		if(retVal.length() == 9){
			retVal = retVal.substring(0, 8);
		}else{
			logger.error("ERROR - WE EXPECT LEGTH OF 9 = correlId length = 8 and ] --- THE DATA RECEIVED IS: " + commandAndCorrelIDAndVAL);
			throw new RuntimeException("ERROR: CORRELATION ID MUST BE 8 char long plus \']\' END TOKEN - BUt WE RECEIVED [" + retVal + "]");
		}
		return retVal;
	}
	
	/**
	 * Deletes the old files from the directories passed in
	 * @param olderThan 2d, 1h, 1w
	 * @param directory
	 * @return int nr of deleted file s
	 */
	private static int deleteFilesOlderThanFromDir(String olderThan, String directory) {
		logger.info("---> deleteFilesOlderThanFromDir(" + olderThan + ", " + directory + ")");
		int retvalCountDel = 0;
		try{
			int daysBack = 1;
			int multiplier = 1;
			int number = -1;
			// Milliseconds per day; the hour unit swaps this base to 3600000 and keeps the
			// multiplier at 1.
			long basehours = 1000*60*60*24;
			if(olderThan.contains("w") || olderThan.contains("W")){
				multiplier = 7;
			}else if(olderThan.contains("d") || olderThan.contains("D")){
				multiplier = 1;
			}else if(olderThan.contains("h") || olderThan.contains("H")){
				basehours = 1000*60*60;
			}else{
				logger.error("ERROR: PARAMETER [" + olderThan + "] NOT SUPPORTED - EXPECTED IS 1d, 2D, 3w, 4W");
				throw new RuntimeException("PARAMETER [" + olderThan + "] h or H NOT SUPPORTED");
			}
			
			try{
				number =  new Integer( olderThan.substring(0, olderThan.length()-1));
			} catch (java.lang.NumberFormatException nfe){
				logger.error("ERROR: PARAMETER [" + olderThan + "] NOT SUPPORTED - EXPECTED IS 1h, 1d, 2D, 3w, 4W",nfe);
				throw new RuntimeException("ERROR: PARAMETER [" + olderThan + "] NOT SUPPORTED - EXPECTED IS 1d, 2D, 3w, 4W",nfe);
			}
			
			if(number < 0){
				logger.error("ERROR: PARAMETER [" + olderThan + "] CAN NOT BE NEGATIVE - EXPECTED IS 0h, 1h, 1d, 2D, 3w, 4W");
				throw new RuntimeException("ERROR: PARAMETER [" + olderThan + "] CAN NOT BE NEGATIVE - EXPECTED IS 1d, 2D, 3w, 4W");
			}
			
			daysBack = multiplier * number;
			long filecounter = 0;
			long purgeTime = 0;
			long delcounter = 0;
			File dir = new File(directory);
			if(dir.exists()){
				File[] listFiles = dir.listFiles();
				filecounter = listFiles.length;
				// The product is computed in long arithmetic because basehours is long, so large
				// week counts do not overflow int.
				purgeTime = System.currentTimeMillis() - (daysBack*basehours);
			    for(File listFile : listFiles) {
			        if(listFile.lastModified() < purgeTime) {
			            // The returned count grows for every deletion attempt, while delcounter is
			            // stepped back on failure, so the log line shows successful deletions and
			            // the return value counts attempts.
			            boolean isDelSuccess = listFile.delete();
			            delcounter++;
			            retvalCountDel++;
			            if(!isDelSuccess){
			            	delcounter--;
			            	logger.error("Unable to delete file: " + listFile);
			            }
			        }
			    }
			}
	
			// If the directory does not exist purgeTime stays 0, so the summary line shows the
			// epoch as the cut-off.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date deldate = new Date();
			deldate.setTime(purgeTime);
		    
		    logger.info("DELETED [" + delcounter + "] FILES FROM TOTAL [" + filecounter + "] THAT WERE OLDER THAN [" + dateFormat.format(deldate) + "] ACCORDING TO PARAMETER [" + olderThan + "]");
		} catch (Exception ex) {
			logger.error("ERROR: ERROR WHILE DELETING FILES", ex);
		}
		logger.info("<--- deleteFilesOlderThanFromDir(" + olderThan + ", " + directory + ") COUNT DELETED FILES= " + retvalCountDel);
		return retvalCountDel;
	}
	/**
	 * Deletes the single file in a directory whose content contains the correlation ID, in two
	 * passes: the first pass counts matching files and requires exactly one, the second re-lists
	 * the directory and deletes the match. A null or empty ID, a subdirectory entry, or zero or
	 * several matches are thrown and then caught and logged, so nothing is deleted in those cases.
	 */
	private static void deleteFilesWithCorrelIDFromDir(String correlID, String directory){
		logger.info("---> SerialReceiver5.deleteFilesWithCorrelIDFromDir(" + correlID + ", " + directory + ")");
		try{
			if(correlID == null || correlID.isEmpty()){
				logger.error("ERROR: PARAMETER correlID CAN NOT BE NULL OR EMPTY ");
				throw new RuntimeException("ERROR: PARAMETER correlID CAN NOT BE NULL OR EMPTY ");	
			}
			
			long filecounter = 0;
			File dir = new File(directory);
			if(dir.exists()){
				File[] listFiles = dir.listFiles();
			    for(File listFile : listFiles) {
			    	if(listFile.isDirectory()){
			    		logger.error("ERROR: FILE [" + listFile.getName() + "] IS A DIRECTORY - EXPECTED IS A FILE ");
			    		throw new RuntimeException("ERROR: FILE [" + listFile.getName() + "] IS A DIRECTORY - EXPECTED IS A FILE ");
			    	}
			    	String content = readFile(listFile.getPath());
			    	// A plain substring test means an ID that appears inside another ID or
			    	// anywhere in a file's text also counts as a match.
			    	if(content.contains(correlID)){
			    		// FILE CONTAINS CORREL ID
			    		filecounter++;
			    	}
			    }
			    logger.debug("[" + filecounter + "] FILECOUNTER OF FILES CONTAINING CORRELID [" + correlID + "] FROM DIR [" + directory + "] ");
			    if(filecounter != 1){
			    	logger.error("ERROR: CORRELID [" + correlID + "] IS FOUND [" + filecounter + "] IN DIRECTORY [" + directory + "] -- WE ECPECTED TO FIND 1 OCCURENCE - SO THAT WE CAN DELETE IT");
		    		throw new RuntimeException("ERROR: CORRELID [" + correlID + "] IS FOUND [" + filecounter + "] IN DIRECTORY [" + directory + "] -- WE ECPECTED TO FIND 1 OCCURENCE - SO THAT WE CAN DELETE IT");
			    }
			    
			    File[] listFiles2 = dir.listFiles();
				filecounter = listFiles2.length;
			    for(File listFile : listFiles2) {
			    	if(listFile.isDirectory()){
			    		logger.error("ERROR: FILE [" + listFile.getName() + "] IS A DIRECTORY - EXPECTED IS A FILE ");
			    		throw new RuntimeException("ERROR: FILE [" + listFile.getName() + "] IS A DIRECTORY - EXPECTED IS A FILE ");
			    	}
			    	if(readFile(listFile.getPath()).contains(correlID)){
						logger.debug( "DELETE [" + listFile.getName() + "] FROM DIR [" + directory +  "] WITH CORRELID [" + correlID + "]");
			            listFile.delete();
			    	}
			    }
			}
		} catch (Exception ex) {
			logger.error("ERROR: ERROR WHILE DELETING FILE",ex);
		}
		logger.info("<--- SerialReceiver5.deleteFilesWithCorrelIDFromDir(" + correlID + ", " + directory + ")");
	}

	/**
	 * Reads a whole file as text in the platform default charset; on an I/O error it logs and
	 * returns "", which never contains a non-empty correlation ID.
	 */
	private static String readFile(String path) {
		String retVal = "";
	    try {
			byte[] encoded = Files.readAllBytes(Paths.get(path));
			retVal = new String(encoded);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR: READING FILE [" + Paths.get(path) + "]", e);
		}
	    return retVal;
	}
	
	/**
	 * Loads the log4j configuration named in the properties first, so every later log line uses
	 * it, then purges all files from the four trigger directories with "0h", caches the XBee
	 * handle, and lists the to-brick directory to show it is readable.
	 */
	private static void init(){
		String log4jxbeeconfig = PropertiesFileReader.getInstance().getProperty("log4jxbeeconfig");
		System.out.println("log4jxbeeconfig property key to file log4jxbee.properties is located: " + log4jxbeeconfig);
		// Load various log4j properties.
		PropertyConfigurator.configure(log4jxbeeconfig);
		
		deleteFilesOlderThanFromDir("0h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
		deleteFilesOlderThanFromDir("0h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick"));
		deleteFilesOlderThanFromDir("0h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrickprocessed"));
		deleteFilesOlderThanFromDir("0h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.brickconfig"));
		
		logger.info("LISTENING TO DIRECTORY: " + PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
		
		logger.info("INSTANZIATING XBEE SINGLETON ");
		xbeeSingleton = getXbeeSingleton();
		logger.info("XBEE SINGLETON INSTANZIATED " + getXbeeSingleton());
		
		logger.info("Reading out this directory - to check permissions");
		// If the directory cannot be listed, listFiles returns null and building the list throws a
		// NullPointerException, which reaches main's outer catch and ends the program before the
		// loop.
		ArrayList<FileDescDataObject> ls = createFileListOfFolder(PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
		if(ls.size() > 0){
			for(int i = 0; i < ls.size(); i++){
				logger.info("|" + i + "\t" + ls.get(i));
			}
		}else{
			logger.info("0 files found in directory");
		}

	}
	

	/**
	 * Accepts a textual address, reformats it with transformStringToValid64BitXBeeAddress and
	 * delegates; parseCommand passes the 16-character form built from the brick ID.
	 */
	protected void cmdBlinkPortDIO0_PIN20(String addr, XBeeComandResultObject result) {
		String finaladdr = transformStringToValid64BitXBeeAddress(addr);
		XBeeAddress64 address = new XBeeAddress64(finaladdr);
		cmdBlinkPortDIO0_PIN20(address, result);
	}

	/**
	 * Toggles remote pin D0 ten times, setting value 5 and then 4 with a one-second pause after
	 * each and up to 10 s per remote reply, so a run lasts at least about 20 s. The port is opened
	 * here only if it was not already connected, which in the main loop it normally is.
	 */
	protected void cmdBlinkPortDIO0_PIN20(XBeeAddress64 address, XBeeComandResultObject result) {
		logger.info("-----> cmdBlinkPortDIO0_PIN20(" + address + ")");
		XBee xbee = getXbeeSingleton();
		boolean wasOpen = xbee.isConnected();
		try{
			if(!wasOpen){
				openCOMPort(xbee);
			}
			for(int i = 0; i < 10; i++){
				// set I/O line D0(first Arguments) to be high (set=5)
				RemoteAtRequest request = new RemoteAtRequest(address, "D0", new int[]{5});
				logger.info(i + "\t\t" + "turn on LED for 1 seconds");
				RemoteAtResponse response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);
				// The result of the switch-on reply is not recorded; only the switch-off replies
				// set the OK and error flags on the result.
				response.isOk();
				// light on for 1 seconds
				Thread.sleep(1000);

				logger.info(i + "\t\t" + "turn off LED for 1 seconds");
				request = new RemoteAtRequest(address, "D0", new int[]{4});
				response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);
				if (response.isOk()) {
					// The flags are only ever set to true, so one OK or error reply in any of the
					// ten rounds stays visible in the result.
					result.setResponseOK(true);
				}
				if (response.isError()) {
					result.setResponseError(true);
				}
				// light off for 1 seconds
				Thread.sleep(1000);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, including a reply timeout, ends the remaining blink rounds.
			logger.error("POS Ax1: ", ex);
		}finally{
			// A port opened here is closed even after a failure so the next command can open it again.
			if(!wasOpen && xbee.isConnected()){
				xbee.close();
			}
		    logger.info("<----- cmdBlinkPortDIO0_PIN20(" + address + ")");
		}
	}
	

	/**
	 * Opens the given handle at 9600 baud on the configured port after a 200 ms pause; an
	 * interruption of that pause propagates to the caller like an open failure.
	 */
	private static void openCOMPort(XBee xbee) throws XBeeException, InterruptedException {
		// sleep briefly before opening the port
		Thread.sleep(200);
		
		String port = PropertiesFileReader.getInstance().getProperty("comport");
		xbee.open(port, 9600);
	}
	

	
	/**
	 * Routes a request file by its kind: command files go through parseCommand and their result is
	 * written as JSON when the doc root exists, heartbeat command files are handled the same way
	 * but must yield a heartbeat object, and any other file is turned into a datagram and queued.
	 * Returns null for data files and for heartbeats with an unexpected result type, so
	 * mainLoopBody then takes no queue action.
	 */
	private XBeeComandResultObject parseFile(File filename, XBee xbees) {
		logger.debug("----> parseFile(" + filename +", " + xbees + ") ");
    	XBeeComandResultObject retval = null;
	    FileMonitorToBrickSingleton fileaccess = FileMonitorToBrickSingleton.getInstance();
	    String fn = filename.getAbsolutePath();
		boolean isCommand = fileaccess.isCommandFile(fn);
		boolean isHeartBeat = fileaccess.isFile(fn, "heartbeat");
		boolean isWARThere = isPresentationWarDeployed();

	    if(isCommand && !isHeartBeat){
	        // PARSE COMMAND FILE
	        XBeeComandResultObject result = parseCommand(fileaccess, fn, xbees);	// FIRST PARSE
	        retval = result;
	        if(isWARThere){
	        	// Overloads are chosen by the static type, so this call writes
	        	// data_result_manage_brick_network.json even if the runtime object is a heartbeat
	        	// object.
	        	writeResultJSONFile(result);	// THEN SAVE TO JSON AND SUGGEST TO SHOW AS WEB PAGE
	        }else{
	        	logger.warn("PRESENTATION WAR FILE MIGHT NOT BE DEPLOYED - DOC ROOT [" + ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "] IS NOT PRESENT ON FILE SYSTEM");
	        }
	        
		}else if(isCommand && isHeartBeat){
	        // PARSE HEARTBEAT
			logger.info("ITS A HEARTBEAT");
	        Object result = parseCommand(fileaccess, fn, xbees);	// FIRST PARSE
	        if(result instanceof JSONXBeeCommandHeartBeatObject ){
	        	JSONXBeeCommandHeartBeatObject xrhbo = (JSONXBeeCommandHeartBeatObject) result;
		        retval = xrhbo;
			        if(isWARThere){
			        	// The cast to the heartbeat type selects the overload that writes
			        	// data_result_manage_brick_network_queues.json with the queue snapshot.
			        	writeResultJSONFile(xrhbo);	// THEN SAVE TO JSON AND SUGGEST TO SHOW AS WEB PAGE
			        }else{
			        	logger.warn("PRESENTATION WAR FILE MIGHT NOT BE DEPLOYED - DOC ROOT [" + ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "] IS NOT PRESENT ON FILE SYSTEM");
			        }
	        }else{
	        	logger.error("ERROR: EXPECTED IS A XBeeResponseHeartBeatObject OBJ AS RESULT OF HEARTBEAT REQUEST - BUT RECEIVED [" + result + "] [" + result.getClass() + "]");	
	        }
		}else{
	        // NO COMMAND BUT DATA SO WE WOULD RAUTE TO ANOTHER XBee ANSWER
	        XBeeDataTransportObject xbee = fileaccess.readFileAndReturnDataObject(fn);
	        String datagram = xbee.generateDataGram();
	        // The datagram goes onto the static send_fifo_buffer shared by all instances; this
	        // method does not transmit it.
	        getSend_fifo_buffer().add(datagram);
	    }
		logger.debug("<---- parseFile(" + filename +", " + xbees + ") retval= " + retval);
		return retval;
	}
	
	/**
	 * Reads the command file, derives the target address and runs the action matching the AT
	 * command name, case-insensitively; the same result object is filled in and returned, except
	 * for the heartbeat and base-station readOW cases, which return a different object.
	 */
	private XBeeComandResultObject parseCommand(FileMonitorToBrickSingleton fileaccess, String fn, XBee xbee) {
		logger.debug("-----> parseCommand(" + fn + ", " + xbee + ") ");
		XBeeComandObject cmd = fileaccess.readCommandFileAndReturnDataObject(fn);
		XBeeComandResultObject result = new XBeeComandResultObject(cmd);

		// TURN THE BRICK ID INTO A REAL 64 BIT XBEE ADDRESS 
		String higher = "0013A200";
		// Taking the first eight characters requires a brick ID of at least that length; for
		// example brick ID "417AFB03" gives the 16-character address "0013A200417AFB03".
		String lower = cmd.getBrickid().substring(0,8);
		String addr = higher + lower;
		
		// ============================================================================================
		// FOLLOWING ARE METHODS PERFORMING ACTIONS THROUGH THE XBEE RADIO
		// WE PERFORM ACTION AND THEN WRITE THE RESULT INTO A .json file that can be read by the front end 
		
		// NO XBEE RADIO MODULE MOUNTED?
		if(isXBEERadioMounted == false){
			result.setCommand(cmd);
			result.setResponseValue("PAYLOAD: NULL" + "\tRESPONSE: " + "THE XBEE RADIO MODULE IS NOT PLUGGED IN - cHECK YOUR PHYSICAL BASE STATION SETUP");
			result.setResponseOK(false);
		}
		
		if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("findall")){
			ArrayList<NodeDiscover> myNodes = null;
			try {
				myNodes = SerialReceiverCommands.cmdFindNodes(xbee);
				
				// The node list is formatted as HTML, with "<br>" separators for display in the
				// web page.
				String res = "";
				res = "NUMBER OF NODES FOUND: " + myNodes.size() + "\t";
				String list = "<br>";
				for(int i = 0; i < myNodes.size(); i++){
					list = list + "   NODE: " + i + " " + myNodes.get(i) + "<br>";
					if(i < myNodes.size()-1){
						list = list + "<br>";
					}
				}
				res = res + list;
				result.setResponseValue(res);
			} catch (XBeeException e) {
				e.printStackTrace();
				logger.error("SOME XBEE ERROR: ", e);
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.error("SOME ERROR: ", e);
			}
			if(myNodes != null){
				for(int i = 0; i < myNodes.size(); i++){
					logger.info(i + "\t NODE: " + myNodes.get(i));
				}
			}
		// BLINK PORT DIO0 FOR 10 TIMES	
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("blink10")){	
			cmdBlinkPortDIO0_PIN20(addr, result);
		// read ID	
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("ATID")){	
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "ID", result, xbee);
			// read VR	
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("ATVR")){	
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "VR", result, xbee);
			// read NI	
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("ATNI")){	
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "NI", result, xbee);
			// READS %V VOLTAGE FROM RADIO MODULE	
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("AT%V")){	
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "%V", result, xbee);
			// GENERIC TEST 1 - READS CHANNEL	
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("ATCH")){
			// ATCH THROUGH AT CMD AT 	
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "CH", result, xbee);
			// READ A/D CONVERTER	
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("ADNR")){
			// ADNR THROUGH AT CMD AT 	
			String portnumber = cmd.getAtcommandparameter();
			// The A/D values are joined with ", " and a "<br>" is appended after indexes 20, 40
			// and so on, so the first line break follows the 21st value.
			ArrayList<String> res = SerialReceiverCommandsNotNeeded.cmdReadPortAD(addr, portnumber, xbee);
			String resAsStr = res.size() + " VALUES READ FROM THIS A/D CONVERTER <br>";
			for(int i = 0; i < res.size(); i++){
				resAsStr = resAsStr + res.get(i) + ", ";
				if(i > 0 && i % 20 == 0){
					resAsStr = resAsStr + "<br>";
				}
			}
			result.setResponseValue(resAsStr);
			// COORDINATOR SH SL	
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("SHSL")){
			// SHSL THROUGH JAVA XBEE LIB 	
		   	SerialReceiverCommands.cmdReadCoordinatorSHSL(xbee, cmd, result);
			// send constant  FFFE to other modules	
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("sendConstantFFFE")){
		   	SerialReceiverCommandsNotNeeded.sendConstantFFFE(cmd, result, xbee);
			// send continous incrementing data - fast	
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("sendDataIncrement")){
		   	SerialReceiverCommandsNotNeeded.sendIncrementData(xbee, cmd, result, 500);
			// send continous incrementing - slow	
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("sendDataIncrementSlow")){
		   	SerialReceiverCommandsNotNeeded.sendIncrementData(xbee, cmd, result, 10000);
			// send ping , wait for pong	
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("sendPING")){
		   	SerialReceiverCommands.sendPING(cmd, result, 10000, xbee);
			// send sensor list (SLIST) command to mesh node and wait for response
		}else if(cmd.getAtcommand().equalsIgnoreCase("sendSLIST")){
			if(cmd.getBrickid().equals("BASESTATION")){
			   	SerialReceiverCommands.sendSENSORLIST_BASIS(cmd);
			}else{
				if(isXBEERadioMounted == true && !cmd.getBrickid().equals("BASESTATION")){
				   	SerialReceiverCommands.sendSENSORLIST(cmd, result, 10000, xbee);
				}
			}
		}else if(cmd.getAtcommand().equalsIgnoreCase("sendPLIST")){
			// send port list (PLIST) command to mesh node and wait for response
			if(cmd.getBrickid().equals("BASESTATION")){
				SerialReceiverCommands.sendSENSORLIST_BASIS(cmd);
			}else{
				if(isXBEERadioMounted == true && !cmd.getBrickid().equals("BASESTATION")){
					SerialReceiverCommands.sendPORTLIST(cmd, result, 10000, xbee);
				}
			}
			// send constant B0 for output port B to be set to 0 to all otehr mesh modules
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("sendSPTB0")){
			XBeeResponse response = SerialReceiverCommands.sendSETOUTPORTB0(cmd, result, 10000, xbee);

			// The raw response text becomes the result string that mainLoopBody inspects for
			// delivery success; "NO_RESPONSE_YET" fails that test, so the entry is not cleared.
			if(response != null){
				result.setXbeeResultAsString(response.toString());
			}else{
				result.setXbeeResultAsString("NO_RESPONSE_YET");
			}
			
			// send constant B1 for output port B to all otehr mesh modules
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("sendSPTB1")){
			XBeeResponse response = SerialReceiverCommands.sendSETOUTPORTB1(cmd, result, 10000, xbee);

			if(response != null){
				result.setXbeeResultAsString(response.toString());
			}else{
				result.setXbeeResultAsString("NO_RESPONSE_YET");
			}
			// send readOW to other sensors and wait for response - or read the base station sensors
		}else if(cmd.getAtcommand().equalsIgnoreCase("readOW")){
			if(cmd.getBrickid().equals("BASESTATION")){
			   	// The base-station reading replaces the whole result object instead of filling the
			   	// one created above.
			   	result = SerialReceiverCommands.sendREADOW_BASIS(cmd);
			}else{
				if(isXBEERadioMounted == true && !cmd.getBrickid().equals("BASESTATION")){
				   	SerialReceiverCommands.sendREADOW(cmd, result, 10000, xbee);
				}
			}
			// send readOP to other sensors and wait for response
		}else if(isXBEERadioMounted == true && cmd.getAtcommand().equalsIgnoreCase("readOP")){
			XBeeResponse response = SerialReceiverCommands.sendREADOP(cmd, result, 10000, xbee);

			if(response != null){
				result.setXbeeResultAsString(response.toString());
			}else{
				result.setXbeeResultAsString("NO_RESPONSE_YET");
			}
			// not send out xbee radio command but the command is still successful - just status to successful - 
		}else if(cmd.getAtcommand().equalsIgnoreCase("heartbeat")){
			XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton.getInstance();
			// The heartbeat carries a snapshot wrapper of the to-brick queue, which
			// writeResultJSONFile serializes for the front end.
			JSONQueueContainer heartbeatJSON = new JSONQueueContainer(toBrickQueue);
			heartbeatJSON.setTimeStampOfSending(cmd.getTimestamp());
			// mainLoopBody compares against this exact text to recognise a completed heartbeat.
			result.setXbeeResultAsString("HEARTBEAT: SOME STRING TO SAY THAT WE WORKED DILLIGENTLY");
	        result.setTimestampNow();
	        JSONXBeeCommandHeartBeatObject result2 = new JSONXBeeCommandHeartBeatObject(result, heartbeatJSON);
	        result = result2; 
		}else{
			result.setResponseValue("ERROR: THIS COMMAND [" + cmd.getAtcommand() +"] IS NOT KNOWN!!!");			
		}
		// ============================================================================================
		logger.debug("<----- parseCommand(" + fn + ", " + xbee + ") result= " + result);
		return result;
	}

	
	/**
	 * Stamps the heartbeat result with the current time and uptime fields, then deep-serializes it
	 * as a one-element list into data_result_manage_brick_network_queues.json in the doc root,
	 * with dates in "yyyy-MM-dd HH:mm:ss" form. Write errors are logged and the writer is closed
	 * in finally.
	 */
	private void writeResultJSONFile(JSONXBeeCommandHeartBeatObject result) {
		logger.debug("---> writeResultJSONFile()" );
		// SET TIMESTAMP
		result.setTimestampNow();
		
		// SET UPTIME INFORMATION
		result.setSerialUptimeString(getUptimeAsString());
		result.setSerialUptimeLongString(getUptimeAsLong() + "");
		result.setSerialStartTimeLongString(getStartTimestamp() + "");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String strstarime = sdf.format(new Timestamp(getStartTimestamp()));
		// The start time is formatted with milliseconds for the log, while the JSON dates use
		// whole seconds.
		logger.info("SERIAL UPTIME [" + result.getSerialUptimeString() + "] OR IN ms [" + result.getSerialUptimeLongString() + "] - START TIME WAS: [" + strstarime + "]");
		
	    ArrayList<XBeeComandResultObject> res = new ArrayList<XBeeComandResultObject>();
	    res.add(result);
		// prepareFile returns null when the doc root is missing; the write below would then throw
		// and be logged by the generic catch.
		BufferedWriter bw = prepareFile("data_result_manage_brick_network_queues.json");
		
		JSONSerializer serializer = new JSONSerializer().transform(new DateTransformer("yyyy-MM-dd HH:mm:ss"), Date.class);
		// deepSerialize follows nested collections, so the queue lists are included; the excludes
		// keep the bean properties of each element's java.io.File, such as canonicalPath and
		// freeSpace, and all class fields out of the output.
		String val = serializer
				.include("jsonQueueContainer")
				.include("command")
				.exclude("jsonQueueContainer.toBrickDataList.filename.path")
				.exclude("jsonQueueContainer.toBrickDataList.filename.path")
				.exclude("jsonQueueContainer.toBrickDataList.filename.readable")
				.exclude("jsonQueueContainer.toBrickDataList.filename.parentFile")
				.exclude("jsonQueueContainer.toBrickDataList.filename.prefixLength")
				.exclude("jsonQueueContainer.toBrickDataList.filename.totalSpace")
				.exclude("jsonQueueContainer.toBrickDataList.filename.hidden")
				.exclude("jsonQueueContainer.toBrickDataList.filename.lastModified")
				.exclude("jsonQueueContainer.toBrickDataList.filename.invalid")
				.exclude("jsonQueueContainer.toBrickDataList.filename.usableSpace")
				.exclude("jsonQueueContainer.toBrickDataList.filename.directory")
				.exclude("jsonQueueContainer.toBrickDataList.filename.executable")
				.exclude("jsonQueueContainer.toBrickDataList.filename.canonicalPath")
				.exclude("jsonQueueContainer.toBrickDataList.filename.writable")
				.exclude("jsonQueueContainer.toBrickDataList.filename.freeSpace")
				.exclude("jsonQueueContainer.toBrickDataList.filename.absolute")
				.exclude("jsonQueueContainer.toBrickDataList.filename.file")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.path")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.readable")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.parentFile")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.prefixLength")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.totalSpace")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.hidden")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.lastModified")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.invalid")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.usableSpace")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.directory")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.executable")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.canonicalPath")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.writable")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.freeSpace")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.absolute")
				.exclude("jsonQueueContainer.toBrickErrorDataList.filename.file")
				.exclude("*.class").deepSerialize(res);
		try {
			bw.write(val);
			logger.info("WE WROTE JSON FILE data_result_manage_brick_network_queues.json SUCCESSFULLY");
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 1: ", e);
		} catch (Exception ex){
			ex.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 2: ", ex);
		} finally{
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					logger.error("ERROR CLOSING JSON FILE: ", e);
				}
			}
			logger.debug("<--- writeResultJSONFile()" );
		}
	}
	/**
	 * Writes a plain command result as a one-element list into
	 * data_result_manage_brick_network.json, overwriting the previous content because FileWriter
	 * is opened without append.
	 */
	private void writeResultJSONFile(XBeeComandResultObject result) {
		logger.debug("---> writeResultJSONFile()" );
		result.setTimestampNow();
		
	    ArrayList<XBeeComandResultObject> res = new ArrayList<XBeeComandResultObject>();
	    res.add(result);
		BufferedWriter bw = prepareFile("data_result_manage_brick_network.json");
		
		JSONSerializer serializer = new JSONSerializer().transform(new DateTransformer("yyyy-MM-dd HH:mm:ss"), Date.class);
		// flexjson's serialize is shallow, so collections nested inside the result are left out
		// unless included.
		String val = serializer.exclude("*.class").serialize(res);
		try {
			bw.write(val);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 1: ", e);
		} catch (Exception ex){
			ex.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 2: ", ex);
		} finally{
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					logger.error("ERROR CLOSING JSON FILE: ", e);
				}
			}
			logger.debug("<--- writeResultJSONFile()" );
		}
	}

	/**
	 * Reads the coordinator's SH and SL values and stores them as "SH,SL" in the result, returning
	 * the same text or "" on failure. It opens the port itself without checking isConnected and
	 * closes it in finally whether the queries succeeded or not.
	 */
	protected synchronized String cmdSHSL(XBeeComandResultObject result) {
		logger.info("-----> cmdSHSL()");
		XBee xbee = XBeeSingleton.getInstance().getXbee();

		String retval = "";
		try {
			// open COM PORT for XBEE
			openCOMPort(xbee);
			
			// GET SH
			String sh = ByteUtils.toBase16(((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SH"))).getValue());
			
			// GET SL
			String sl = ByteUtils.toBase16(((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SL"))).getValue());
			retval = sh + "," + sl;
			logger.info("SH is " + sh);
			logger.info("SL is " + sl);
			logger.info("RETURN VALUE IS: " + retval);
			result.setResponseValue(retval);
			result.setResponseOK(true);
		} catch (Exception e) {
			result.setResponseError(true);
			e.printStackTrace();
			logger.error("SOME ERROR: ", e);
		} finally {
			xbee.close();
		     logger.info("<----- cmdSHSL()");
		}
		return retval;
	}
	/**
	 * Returns the static queue, so every instance sees the same datagrams queued by parseFile.
	 */
	public Queue<String> getSend_fifo_buffer() {
		return send_fifo_buffer;
	}
	/**
	 * Opens a writer on a doc-root file, creating it if needed and truncating existing content;
	 * returns null when the doc root is not a directory or opening fails, so callers must expect
	 * null.
	 */
	protected BufferedWriter prepareFile(String filename) {
		BufferedWriter bw = null;
		boolean isWARThere = isPresentationWarDeployed();
		
		if(isWARThere){
			try { 
				String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
				logger.debug("prepareFile(" + filename + ") to: " + docroot + filename);
			    File file = new File(docroot + filename);
			    if (!file.exists()) {
					file.createNewFile();
				}
				FileWriter fw = new FileWriter(file.getAbsoluteFile());
				bw = new BufferedWriter(fw);
			} catch (IOException e) {
				e.printStackTrace();
				logger.error("ERROR WRITING FILE [" + filename + "]: ", e);
			}
		}
		return bw;
	}

	/**
	 * True when DOC_ROOT_PRESENTATION names an existing directory, false when it does not; a null
	 * setting throws RuntimeException, which in the main loop surfaces from parseFile to main's
	 * per-pass handler.
	 */
	protected boolean isPresentationWarDeployed() {
		boolean retval = false;
		String docroot = null;
		
		docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;

		if(docroot == null){
			logger.error("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
			throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}
		try{
			File file = new File(docroot);
			if (file.isDirectory()) {
				retval = true;
			}			
		}catch(Exception ioe){
			logger.error("ERROR: APPLICATION NOT PROPERLY CONFIGURED - CHECK property docroot in FILE tmor.properties", ioe);
			throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}

		return retval;
	}	
	
	/**
	 * Static twin of isPresentationWarDeployed with the same rules, for static callers such as
	 * cleanFileFromDocRoot.
	 */
	protected static boolean isPresentationWarDeployedStatic() {
		boolean retval = false;
		String docroot = null;
		
		docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;

		if(docroot == null){
			logger.error("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
			throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}
		try{
			File file = new File(docroot);
			if (file.isDirectory()) {
				retval = true;
			}			
		}catch(Exception ioe){
			logger.error("ERROR: APPLICATION NOT PROPERLY CONFIGURED - CHECK property docroot in FILE tmor.properties", ioe);
			throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}

		return retval;
	}	
	
	/**
	 * Replaces the static queue for every instance, not just this one.
	 */
	public void setSend_fifo_buffer(Queue<String> fifo_buffer) {
		send_fifo_buffer = fifo_buffer;
	}

	/**
	 * Sends a PING with the correlation ID in brackets to the brick's 64-bit address and waits up
	 * to waittime ms for the synchronous reply, storing payload and reply text in the result.
	 * Failures, including a missing reply, are logged and leave responseOK unset.
	 */
	protected synchronized String xxxsendPING(XBeeComandObject cmd, XBeeComandResultObject result, long waittime,
			XBee xbee) {
		logger.info("-----> sendPING()");
		String retval = "";
		result.setCommand(cmd);
		try {
			String destbrickID = cmd.getBrickid();
			logger.info("DEST BRICK ID: " + destbrickID);

			int[] payload = null;
			if(cmd.getCorrelID() != null && !cmd.getCorrelID().isEmpty()){
				int correlIdLength = cmd.getCorrelID().length();
				// The payload is 20 characters: "PING[" fills indexes 0 to 4, the ID starts at 5
				// and ']' follows it, so an 8-character ID occupies 5 to 12 with ']' at 13; IDs
				// longer than 14 characters overrun the array and end in the catch below.
				payload = new int[]{'P', 'I', 'N', 'G', '[', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
				for(int i = 0; i < correlIdLength; i++){
					char digitstr = cmd.getCorrelID().charAt(i);
			        int digitnr = (int) digitstr;
					payload[5 + i] = digitnr; // put the correl id CHAR with offset 5 into buffer
				}
				payload[5+correlIdLength] = (int)']'; // close the correl id with ']'
			}else{
				payload = new int[]{'P', 'I', 'N', 'G', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
			}
			
			XBeeAddress64 dest64 = new XBeeAddress64(XBeeDataTransmitter.parse64or16BitAddress(cmd.getBrickid()));
			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);
			logger.info("PAYLOAD: " + ByteUtils.toString(payload));
			
			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA.getValue();
			logger.debug("       DESTINATION: " + cmd.getBrickid());
			logger.debug("       START SENDING");
			DoubleByte clusterId = new DoubleByte(0x00, ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xFF , dest64, XBeeAddress16.ZNET_BROADCAST, 0, ZNetTxRequest.Option.UNICAST, payload, sourceEndpoint, destinationEndpoint, clusterId, ZNetExplicitTxRequest.znetProfileId);
			
			logger.info("sending explicit " + request.toString());
			
			// The frame passed to sendSynchronous is the ZNetTxRequest req; the explicit request
			// above is built and logged.
			XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			
			result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload) + "   RESPONSE:" + response.toString());
			
			result.setResponseOK(true);
			
			logger.info("received response " + response.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("SOME ERROR: ", e);
		} finally {
		     logger.info("<----- sendPING()");
		}
		return retval;
	}
	/**
	 * Method creates a list of File objects that contain their name, timestamp,
	 * size etc. time,imestamp and size can later be used to compare files
	 * 
	 * @param directory
	 * @return
	 */
	private static ArrayList<FileDescDataObject> createFileListOfFolder(String directory) {
		File f = new File(directory);
		ArrayList<FileDescDataObject> fileinfolist = new ArrayList<FileDescDataObject>();
		ArrayList<File> files = new ArrayList<File>(Arrays.asList(f.listFiles()));

		Iterator<File> files_it = files.iterator();
		while (files_it.hasNext()) {
			File fi = (File) files_it.next();
			if (fi.isFile()) {
				FileDescDataObject ne = new FileDescDataObject();
				ne.setName(fi.getName());
				ne.setSize(fi.length());
				ne.setCreatedtimestamp(fi.lastModified());
				fileinfolist.add(ne);
			}
		}
		return fileinfolist;
	}
	/**
	 * Inner receiver thread that prints raw frames; start is overridden to wrap this object in a
	 * second Thread created once, so the outer Thread object itself is never started.
	 */
	class XBeeReceiverThread extends Thread {
		private Thread t;
		private String threadName;
		XBeeReceiverThread(String name) {
			threadName = name;
			System.out.println("Creating " + threadName);
		}
		public void start() {
			System.out.println("Starting " + threadName);
			if (t == null) {
				// XBEE READER THREAD
				t = new Thread(this, threadName);
				t.start();
			}
		}
		
		/**
		 * Each round opens the port, waits up to 2 s for one frame, prints its raw bytes and
		 * closes the port again in finally, so the port is reopened every round.
		 */
		public void run() {
			System.out.println("Running " + threadName);
			while(true){
				XBee xbee = null;
				try {
					xbee = XBeeSingleton.getInstance().getXbee();
					openCOMPort(xbee);
					
					XBeeResponse response = xbee.getResponse(2000);

					int[] i = response.getRawPacketBytes();

					System.out.println("DATA RECEIVED START -------------------------------------------------------------------------------------------------");
					for(int j = 0; j < i.length; j++){
						System.out.print(" " + i[j]);
					}
					System.out.println("\n------------------------------------------------------------------------------------------------- DATA RECEIVED END");
				} catch (XBeeTimeoutException e) {
					// TIMEOUT - NO DATA FROM REMOTE XBEE MODULE RECEVEIVED - DONT WORRY
				} catch (Exception exc) {
					exc.printStackTrace();
				} finally {
					xbee.close();
				}
			}
		}
		/**
		 * Watches a fixed directory path, not the configured trigger property, for create and
		 * delete events and prints them; it returns when interrupted or when the watch key becomes
		 * invalid.
		 */
		private void nioFileListenerToBrick() {
			Path dir = FileSystems.getDefault().getPath("C:\\TEMP\\sensors\\filetrigger\\tobrick");
			WatchKey key = null;
			try {
				WatchService watcher = FileSystems.getDefault().newWatchService();
				
				key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
				                           StandardWatchEventKinds.ENTRY_DELETE);
				while (true) {
					boolean valid = true;
					do {
						try {
							// take blocks until an event key is queued; an interruption ends the
							// listener.
							key = watcher.take();
						} catch (InterruptedException x) {
							return;
						}
						for (WatchEvent<?> event : key.pollEvents()) {
							WatchEvent.Kind<?> kind = event.kind();
							System.out.format("kind  %s%n", kind);
							// ----------------------------------------
							if (kind == StandardWatchEventKinds.OVERFLOW) {
								// OVERFLOW means events were lost, and there is no path to resolve
								// for it, so it is skipped.
								continue; // loop
							} else if(kind == StandardWatchEventKinds.ENTRY_CREATE) {
								@SuppressWarnings("unchecked")
								WatchEvent<Path> ev = (WatchEvent<Path>) event;
								Path filename = ev.context();
								System.out.format("ITS AN ENTRY_CREATE EVENT %s%n ", filename);
								System.out.println("********************************************************************************");
								System.out.println("********************************************************************************");
								System.out.println("********************************************************************************");
								System.out.println("********************************************************************************");
								System.out.format("THIS IS THE SINGLETON %s%n ", getXbeeSingleton());
							} else if(kind == StandardWatchEventKinds.ENTRY_DELETE) {
								@SuppressWarnings("unchecked")
								WatchEvent<Path> ev = (WatchEvent<Path>) event;
								Path filename = ev.context();
								System.out.format("ITS AN ENTRY_DELETE EVENT %s%n ", filename);
							}else{
								System.out.println("THIS EVENT TYPE IS NOT SUPPORTED");
								@SuppressWarnings("unchecked")
								WatchEvent<Path> ev = (WatchEvent<Path>) event;
								Path filename = ev.context();
							    Path child = null;
								try {
									child = dir.resolve(filename);
								    if (!Files.probeContentType(child).equals("text/plain")) {
								        System.err.format("New file '%s' is not a plain text file.%n", filename);
								        continue;
								    }
								} catch (IOException x) {
									System.err.println(x);
									continue;
								}
								System.out.format("Emailing file %s%n", filename);
							}
							// ----------------------------------------
						}
						
						// A key must be reset to receive further events; reset returns false once
						// the directory is no longer watchable, which ends the do-while loop.
						valid = key.reset();
					} while (valid);
					return;
				}
			} catch (IOException x) {
				System.err.println(x);
			}
		}
		
	}
	private static Timestamp currentTimestamp() {
		Date d = new Date();
		Timestamp now = new Timestamp(d.getTime());
		return now;
	}
	
	/**
	 * Measures the time between two consecutive clock readings with nothing in between, so the
	 * printed duration is about 0 s; DECIMAL32 bounds the precision of the division.
	 */
	@Override
	public void run() {
		long startime = System.currentTimeMillis();
		System.out.println("=========================> start Thread()");

		long endtime = System.currentTimeMillis();
		BigDecimal timeDiffMS = new BigDecimal(endtime - startime);
		BigDecimal timeDiffS = timeDiffMS.divide(new BigDecimal(1000), MathContext.DECIMAL32);
		
		System.out.println("DURATION =" + timeDiffS + " s");
		System.out.println("<========================= end Thread() DURATION =" + timeDiffS + " s");
	}

	/**
	 * Fetches the handle from XBeeSingleton on first use and caches it; a short 10 ms sleep
	 * follows the first fetch, and interruption of it is only logged.
	 */
	public static XBee getXbeeSingleton() {
		if(xbeeSingleton == null){
			xbeeSingleton = XBeeSingleton.getInstance().getXbee();
			try{
				Thread.sleep(10);
			} catch (Exception d) {
				logger.error(d);
			}
		}
		return xbeeSingleton;
	}

	public static void setXbeeSingleton(XBee xbeeSingleton) {
		SerialReceiver8.xbeeSingleton = xbeeSingleton;
	}

	/**
	 * Normalises an address to space-separated hex pairs: a 47-character string containing spaces,
	 * i.e. eight pairs and seven spaces, is passed through; a 16-character string gets a space
	 * after every pair, so "0013A200417AFB03" becomes "00 13 A2 00 41 7A FB 03 " with a trailing
	 * space; any other length gives "".
	 */
	private String transformStringToValid64BitXBeeAddress(String addr) {
		/* an xbee 64 bit address should look like this 00 13 a2 00 41 7a fb 03 
		 * so that we have 8 hex blocks seperated from each other with a space. */
		String retval = "";
		if(addr.contains(" ") && addr.length() == 47){
			retval = addr;
		}else if(addr.length() == 16){
			for(int i = 0; i < 16; i++){
				retval = retval + addr.charAt(i);
				if((i+1) % 2 == 0){
					retval = retval + " ";
				}
			}
		}else{
			return retval;
		}
		return retval;
	}
	

	/**
	 * Sleeps for the given time; an interruption is logged and not rethrown, and the debug line
	 * reports whole seconds rounded down, e.g. 1999 ms as 1.
	 */
	private static void goWasteTime(long ms) {
		logger.debug("-----> goWasteTime(" + ms + ")");
		long start = System.currentTimeMillis();
			try {
				Thread.sleep(ms);
			} catch (Exception e) {
				logger.error("ERROR WHILE SLEEPING!!!", e);	
				e.printStackTrace();
			}
		long end = System.currentTimeMillis();
		BigDecimal res = new BigDecimal(end - start).divide(new BigDecimal(1000), RoundingMode.FLOOR);
		logger.debug("<----- goWasteTime(" + ms + ") " + "\tWASTED = [" + res + "] s");
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	/**
	 * Milliseconds since construction, based on startTimestamp.
	 */
	public long getUptimeAsLong() {
		long now = System.currentTimeMillis();
		long durationL = now - getStartTimestamp();
		return durationL;
	}

	/**
	 * Formats uptime as "D days HH:MM:SS", with zero-padded hours, minutes and seconds but no
	 * padding on days; for example 90061000 ms is 86400000 + 3600000 + 60000 + 1000, which gives
	 * "1 days 01:01:01".
	 */
	public String getUptimeAsString() {
		long durationL = getUptimeAsLong();
		System.out.println("durationL "  + durationL);

		long d1 = 1000*60*60*24;
		long days = durationL / d1;
		long restofdayMS = durationL - (days * d1);
		
		long h1 = 1000*60*60;
		long hours = restofdayMS / h1;
		long restofHourMS = restofdayMS - (hours * h1);

		long min1 = 1000*60;
		long min = restofHourMS / min1;
		long restofMinuteMS = restofHourMS - (min * min1);
		
		long sec1 = 1000;
		long sec = restofMinuteMS / sec1;
		
		String uptime = "";
		uptime = uptime + days + " days ";
		if(hours < 10){
			uptime = uptime + "0" + hours + ":";
		}else{
			uptime = uptime + hours + ":";
		}
		if(min < 10){
			uptime = uptime + "0" + min + ":";
		}else{
			uptime = uptime + min + ":";
		}
		if(sec < 10){
			uptime = uptime + "0" + sec;
		}else{
			uptime = uptime + sec;			
		}

		System.out.println("days " + days + "\thours " + hours + "\tmin " + min + "\tsec " + sec);
		
		System.out.println("UPTIME: " + uptime);
		return uptime;
	}
	
}
