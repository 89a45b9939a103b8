/*
 * Runs a base station that takes queued to-brick command files, sends them over an XBee radio
 * through the xbee-api library, and listens for frames coming back from the bricks. main calls
 * init (log4j setup, purging the trigger directories, caching the XBee instance), builds one
 * SerialReceiver8 (which probes the coordinator and empties the doc-root status files), starts two
 * helper threads, opens the serial port once, and then loops forever. Each pass of the loop calls
 * mainLoopBody, which sends the oldest queued element through parseFile and parseCommand, then
 * reads up to three incoming frames. The outcome of the send decides whether the element is
 * deleted from the queue, moved to the error queue, or left in place. Received RX frames are
 * de-duplicated by correlation ID through the static latestDataInQueue list, and results are
 * written as JSON into the presentation doc root only when that directory exists.
 */
package com.jalmefen.sensors.xbee;

import com.jalmefen.sensors.config.LogHelper;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.sensors.filetrigger.FileMonitorFromBrickSingleton;
import com.jalmefen.sensors.filetrigger.FileMonitorToBrickSingleton;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.sensors.pi.DSSensor;
import com.jalmefen.sensors.pi.dto.DSSensorResultDO;
import com.jalmefen.sensors.xbee.dto.FileDescDataObject;
import com.jalmefen.sensors.xbee.dto.JSONQueueContainer;
import com.jalmefen.sensors.xbee.dto.JSONXBeeCommandHeartBeatObject;
import com.jalmefen.sensors.xbee.dto.ToBrickErrorFileQueueElementDataObject;
import com.jalmefen.sensors.xbee.dto.ToBrickFileQueueElementDataObject;
import com.jalmefen.sensors.xbee.dto.XBeeComandObject;
import com.jalmefen.sensors.xbee.dto.XBeeComandResultObject;
import com.jalmefen.sensors.xbee.dto.XBeeDataTransportObject;
import com.jalmefen.sensors.xbee.thread.QueueMaintenanceThread;
import com.jalmefen.sensors.xbee.thread.ToBrickFileReceiverThread;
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
 * Base station serial receiver: takes command files from the to-brick queue, sends them
 * over the XBee radio network and handles the responses received from the bricks.
 */
public class SerialReceiver8 implements Runnable {

	/**
	 * Class logger used for the detailed trace; its appenders and levels come from the log4j file
	 * that init loads.
	 */
	private final static Logger logger = Logger.getLogger(SerialReceiver8.class);
	/**
	 * Separate named logger "requestLogger" that keeps a short per-request trail apart from the
	 * class logger. Where it writes depends on the log4j configuration.
	 */
	private final static Logger loggerfile = Logger.getLogger("requestLogger");
	/**
	 * Static, so every instance shares it. parseFile appends one generated datagram string for
	 * each non-command file, and the getter and setter expose or replace the whole queue.
	 */
	private static Queue<String> send_fifo_buffer = new LinkedList<>();
	/**
	 * Counts the timeout lines written by mainLoopBody. It only grows when at least 60 s have
	 * passed since the previous timeout line.
	 */
	private static long printoutcounterDispl=0;
	/**
	 * Cached XBee instance shared by the static loop code. init fills it, getXbeeSingleton fills
	 * it lazily, and setXbeeSingleton can replace it.
	 */
	private static XBee xbeeSingleton = null;
	/**
	 * Frames received in the last 120 s, used by isAlreadyReceived to drop repeats of the same
	 * correlation ID. That method prunes older entries on every call, so the list does not grow
	 * without bound.
	 */
	private static ArrayList<XBeeDataTransportObject>  latestDataInQueue = new ArrayList<XBeeDataTransportObject>();
	/**
	 * Epoch milliseconds taken at the end of the constructor; uptime values are measured from it.
	 */
	private long startTimestamp=0;
	/**
	 * Set to true right after the port opens in the constructor, even if the SH/SL probe that
	 * follows fails. parseCommand checks it before almost every radio command.
	 */
	private boolean isXBEERadioMounted = false;
	static Thread toBrickFileListener;
	
	/**
	 * Prepares the serial port and opens it at 9600 baud. It reads the coordinator's SH and SL
	 * values to confirm the radio answers, then closes the port, because main reopens it later
	 * through openCOMPort. An XBeeException is only logged and leaves isXBEERadioMounted false. A
	 * failure while clearing the status files is rethrown, which aborts construction.
	 */
	public SerialReceiver8() {

		logger.info("-----> SerialReceiver8.SerialReceiver8()");
		logger.info("	 Initializing SerialReceiver V8.2 for XBEE communication - SERIAL");
		logger.info("	 TIME STAMP: 20160606 1720");
		
		// On Linux the RXTX serial layer takes its port list from the gnu.io.rxtx.SerialPorts
		// system property, so the configured port must be set before xbee.open below.
		if (PropertiesFileReader.isRunEnvLinux()) {
			logger.info("	 We run on Linux");
			logger.info("	 0a. Setting gnu.io.rxtx.SerialPorts in porperties");
			String serialPort = PropertiesFileReader.getInstance().getProperty("comport");
			System.setProperty("gnu.io.rxtx.SerialPorts", serialPort);
		} else {
			logger.info("	 We run on Win - nothing to do");
		}
		
		logger.info("	 1a. Getting XBee Singleton");
		XBee xbee = XBeeSingleton.getInstance().getXbee();
		logger.info("	 1b. XBee Singleton = " + xbee);
		logger.info("	 2a. Get COM port for XBee communication");
		String port = PropertiesFileReader.getInstance().getProperty("comport");
		logger.info("	 2b. COM Port used: " + port);
		
		try {
			logger.info("	 3a. Prepare to open XBee communication");
			// The baud rate must match the radio's serial setting; openCOMPort opens with the same
			// port property and the same 9600.
			xbee.open(port, 9600);
			logger.info("	 3b. XBee open");
			// Set before the probe, so a radio that opens but then fails SH or SL still counts as
			// mounted.
			isXBEERadioMounted  = true;
			logger.info("	 3c. Prepare to check XBeE coordinator");
			// SH and SL are the AT commands for the high and low 32 bits of the radio's 64-bit
			// serial number. The cast assumes the local radio answers with an AtCommandResponse.
			String sh = ByteUtils.toBase16(((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SH"))).getValue());
			String sl = ByteUtils.toBase16(((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SL"))).getValue());
			logger.info("	 3d. XBeE coordinator addess: " + sh + "," + sl);
			logger.info("	 3e. Register XBeE coordinator exists");
			logger.info("	 4a. Prepare to close XBee communication");
			// The port is released after the probe; main opens it again with openCOMPort before
			// its loop starts.
			xbee.close();
			logger.info("	 4b. XBee closed");
			
			
		} catch (XBeeException e) {
			logger.info("	 3b. XBee can not be opened or cant be closed");
			String errormsg= e.toString();
			logger.error("THE FUCKING ERROR MESSAGE: ", e);
			e.printStackTrace();
			logger.error(errormsg);
		}
		
		// Writes one line at each log4j level, so the log file shows which levels the loaded
		// configuration lets through.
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
		// Taken after the radio probe, so the reported uptime starts when construction is almost
		// done.
		setStartTimestamp(System.currentTimeMillis());
		
		// Both status files are emptied at startup so the doc root never shows queue dumps from an
		// earlier run. If this fails, the RuntimeException aborts construction and main's outer
		// catch ends the program.
		try {
			cleanFileFromDocRoot("error_queue_content.txt");
			cleanFileFromDocRoot("tobrick_queue_content.txt");
		}catch (Exception ex) {
			logger.fatal("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!");
			loggerfile.fatal("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!");
			throw new RuntimeException("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!", ex);
		}
		
		logger.info("<----- SerialReceiver8.SerialReceiver8()");
		
	}
	

	/**
	 * Empties the named file in the presentation doc root, creating it first if needed, but only
	 * when the doc root is an existing directory; otherwise it only logs. An IOException while
	 * creating is logged. A FileNotFoundException when opening an existing file is passed up to
	 * the caller.
	 */
	private static void cleanFileFromDocRoot(String filename) throws FileNotFoundException {
		logger.debug("-----> cleanFileFromDocRoot(" + filename + ")");
		boolean isWARThere = isPresentationWarDeployedStatic();
		if (isWARThere) {
			String docroot = com.jalmefen.sensors.config.ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
			// The path is plain string concatenation, so DOC_ROOT_PRESENTATION must already end
			// with a path separator. For example, "/srv/docroot" would produce
			// "/srv/docrooterror_queue_content.txt".
			File file = new File(docroot + filename);
	    	if (!file.exists()) {
				try {
					file.createNewFile();
					PrintWriter writer = new PrintWriter(file);
					writer.print("");
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
					logger.error("ERROR: WHILE CLEANING FILE FORM DOC ROOT ["+filename+"]");
					logger.error(e);
				}
	    	} else {
		    	// Opening a PrintWriter on an existing file truncates it to zero length, and
		    	// printing "" leaves it empty.
		    	PrintWriter writer = new PrintWriter(file);
		    	writer.print("");
		    	writer.close();
	    	}
		} else {
			logger.debug("WAR IS NOT DEPLOYED - NO NEED TO CLEAN UP [" + filename + "]");
		}
		logger.debug("<----- cleanFileFromDocRoot(" + filename + ")");
		
	}


	/**
	 * @param args
	 */
	public static void main(String[] args) {

		// The order matters. init configures logging and purges the trigger directories before the
		// constructor probes the radio, and the port is reopened only after the constructor has
		// closed it. Any exception before the loop starts, including one from the constructor,
		// lands in the outer catch and main returns.
		try {
			init();
			SerialReceiver8 mb = new SerialReceiver8();
			
			ToBrickFileReceiverThread tbfrt = new ToBrickFileReceiverThread();
			tbfrt.start(); 
			
			QueueMaintenanceThread qmt = new QueueMaintenanceThread();
			qmt.start();

			goWasteTime(2000);
			
			File folder = new File(PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
			folder.listFiles();
			
			// All three timers start at the same moment. tsping drives the 20-minute sensor
			// printout, deleteFilesDuration drives the 5-minute cleanup, and timeout is handed to
			// mainLoopBody and returned updated so timeout log lines appear at most once every 60
			// s.
			long tsping = System.currentTimeMillis();
			long timeout = System.currentTimeMillis();
			long deleteFilesDuration = System.currentTimeMillis();
			final long millitime_deleteFilesDuration = 300000; // 300 s = 5 minutes
			final long millitime_ping_duration = 1200000; // 1200 s = 20 minutes

			// Forces the sensor printout on the first pass instead of waiting 20 minutes.
			boolean firstRun  = true;
			try {
				// The port stays open for the whole loop. An open failure is only logged, and the
				// loop starts anyway.
				openCOMPort(xbeeSingleton);
			} catch (XBeeException e1) {
				e1.printStackTrace();
				logger.error("ERROR: PROBLEMS OPENING XBEE PORT", e1);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				logger.error("ERROR: PROBLEMS OPENING XBEE PORT", ie);
			}
			
			while (true) {

				/// print out some basic information in regular interval
				long tsping2 = System.currentTimeMillis();
				// Example: with the last printout at t and the next pass at t+1200001 ms, the
				// difference exceeds 1200000, so the sensors are printed again and tsping becomes
				// the current time.
				if ((tsping2 - tsping) > millitime_ping_duration || firstRun) {
					tsping = printOutInRegularInterval(tsping2);
					firstRun = false;
				}
				
				/// data is deleted every 5 minutes for timestamps older 2 hours
				if ((tsping2 - deleteFilesDuration) > millitime_deleteFilesDuration ) {
					// Every cleanup pass purges to-brick trigger files last modified more than 2 h
					// ago, then rewrites both queue dumps in the doc root. Resetting
					// deleteFilesDuration to this pass's time means the next cleanup runs only
					// once a further 300000 ms have passed.
					logger.info("AFTER [" + ((tsping2 - deleteFilesDuration) / 1000) + "] s WE CLEAN THE filetrigger.dir.tobrick DIRECTORY");
					deleteFilesOlderThanFromDir("2h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
					mb.writeQueueEntriesToFile();
					deleteFilesDuration = tsping2;
				} 
				
				try {
					// Exceptions from one pass are caught here, so a failure on one element or
					// frame does not stop the loop. The returned value carries the timeout-log
					// timer into the next pass.
					timeout = mainLoopBody(mb, getXbeeSingleton(), timeout);
				} catch (Exception rd) {
					logger.fatal("FATAL: LOGGING NEEDS TO BE IMPROVED WE CATCHED AN EXCPETION " + 
										"IN THE MAIN LOOP BODY - FOR NOW THIS EXPECTION WAS CATCHED: ", rd);
					logger.fatal("FATAL: MESSAGE OF THE EXCEPTION ["+ rd.getMessage() +"] " + 
										"AND ALL THE OTHER INFORMATION: " + rd.toString());
				}
			} /// END WHILE(TRUE)

			
		} catch (Exception ex) {
			// Reached only for failures outside the per-pass catch, such as in init, the
			// constructor or thread start. After logging, main returns.
			logger.fatal("FATAL: SOMETHING WENT WRONG - LOGGING NEEDS TO BE IMPROVED - FOR NOW THIS EXPECTION WAS CATCHED: ", ex);
			logger.fatal("FATAL: MESSAGE OF THE EXCEPTION ["+ ex.getMessage() +"] " + 
					"AND ALL THE OTHER INFORMATION: " + ex.toString());
			
		}

		
	}	
	

	/**
	 * Synchronized on this instance so two dumps cannot interleave. It does nothing unless the doc
	 * root is an existing directory, and it writes the error queue before the to-brick queue.
	 */
	private synchronized void writeQueueEntriesToFile() {
		boolean isWARThere = isPresentationWarDeployed();
		if (isWARThere) {
			XBeeDataQueueSingleton dataqueue = XBeeDataQueueSingleton.getInstance();
			String docroot = com.jalmefen.sensors.config.ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
			writeErrorQueueToTextFile(dataqueue, docroot);
			writeToBrickQueueToTextFile(dataqueue, docroot);
		}
	}

	
	/**
	 * Builds a text dump with a timestamp header and one "[i]\t\t<element>" line per element, e.g.
	 * two elements give the header plus lines "[0]" and "[1]". An empty queue replaces the whole
	 * text with one line that has no trailing newline.
	 */
	private void writeToBrickQueueToTextFile(XBeeDataQueueSingleton dataqueue, String docroot) {
    	String sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
		String toBrickQueueContent = "TO BRICK QUEUE LIST CREATED TIMESTAMP: " + sdf + "\n";
		for (int i=0; i<dataqueue.obtainToBrickDataList().size(); i++) { 
			ToBrickFileQueueElementDataObject tbefqedo = dataqueue.obtainToBrickDataList().get(i);
			toBrickQueueContent = toBrickQueueContent
								+ "[" + i + "]\t\t" + tbefqedo.toString() + "\n";
		}
		if (dataqueue.obtainToBrickDataList().size() == 0) {
			toBrickQueueContent = "NO ELEMENT IN TO BRICK QUEUE AT [" + sdf +"]";
		}
		// cleanFileFromDocRoot first truncates or creates the file. That is needed because
		// StandardOpenOption.WRITE without CREATE fails when the file is missing, and without
		// truncation a shorter dump would leave the tail of the old one.
		try {
			cleanFileFromDocRoot("tobrick_queue_content.txt");
	        Files.write(Paths.get(docroot + "tobrick_queue_content.txt"), toBrickQueueContent.getBytes(), StandardOpenOption.WRITE);
		} catch (IOException e) {
			logger.fatal("FATAL ERROR: WhILE WRITING DOC ROOT tobrick_queue_content.txt", e);
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as the to-brick dump, but over the error queue and written to
	 * error_queue_content.txt.
	 */
	private void writeErrorQueueToTextFile(XBeeDataQueueSingleton dataqueue, String docroot) {
    	String sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
		String errorqueueContent = "ERROR QUEUE LIST CREATED TIMESTAMP: " + sdf + "\n";
		for (int i=0; i<dataqueue.obtainToBrickErrorDataList().size(); i++) { 
			ToBrickErrorFileQueueElementDataObject tbefqedo = dataqueue.obtainToBrickErrorDataList().get(i);
			errorqueueContent = errorqueueContent
								+ "[" + i + "]\t\t" + tbefqedo.toString() + "\n";
		}
		if (dataqueue.obtainToBrickErrorDataList().size() == 0) {
			// The timestamp is taken again here, so the empty-queue message can show a slightly
			// later time than the header it replaces.
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
			errorqueueContent = "NO ELEMENT IN ERROR QUEUE AT [" + sdf +"]";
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
	 * Handles one pass in two phases. First it sends the oldest queued to-brick element, if any,
	 * and acts on its direct result. Then it waits for up to three incoming frames of up to 1000
	 * ms each. It returns early after the first new RX frame, so each call handles at most one
	 * received datagram. The returned timestamp is timeoutts, updated only when a timeout line was
	 * logged.
	 */
	private static long mainLoopBody(SerialReceiver8 mb, XBee xbee, long timeoutts) {
		
		XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton.getInstance();
		// Called with the argument 9. A null result means there is nothing to send this pass, and
		// the code goes straight to listening.
		ToBrickFileQueueElementDataObject element = toBrickQueue.readOldestToBrick(9);
		XBeeComandResultObject directResultFromXBeeReuqest = null;
		if (element != null) {
			// The wait before sending grows with the element's reading counter. findall files wait
			// 500·n+1000 ms and other files 200·n ms, so a counter of 3 gives 2500 ms versus 600
			// ms, and a counter of 0 gives 1000 ms versus no wait.
			if (element.getFilename().toString().contains("findall")) {
				goWasteTime(500 * element.getReadingCounter() + 1000);
			} else {
				goWasteTime(200 * element.getReadingCounter());
			}
			File theNewOne = element.getFilename();
			logger.info("-------------------------------------------------------------------------------------------------------");
			logger.info("theNewOne Abso: " + theNewOne.getAbsolutePath());
			logger.info("theNewOne Pare: " + theNewOne.getParent());
			logger.info("theNewOne Path: " + theNewOne.getPath());
			logger.info("theNewOne File: " + theNewOne.getName() + "	 CREATED: " + element.getReceivedTimestampFormated());
			logger.info("Element Counter: " + element.getReadingCounter());
			logger.info("-------------------------------------------------------------------------------------------------------");
			loggerfile.info("NEW RQT: " + LogHelper.writeShortFileName(theNewOne.getName()) 
								+ "	 CREATED: " + element.getReceivedTimestampFormated() + "	 COUNTER: "  + element.getReadingCounter());
			// If this returns false, only an error is logged and the queue is left as it is.
			boolean exists = FileMonitorToBrickSingleton.getInstance().isFileExistant(theNewOne.getAbsolutePath());
			if (exists) {
				directResultFromXBeeReuqest = mb.parseFile(theNewOne, xbee);
				// A non-empty result string has three outcomes, all matched on substrings of the
				// response text. A ZNet TX status with SUCCESS and error=false removes the queued
				// element by correlation ID. A heartbeat result removes the element and its file.
				// Anything else is only logged, and the element stays in the queue.
				if (directResultFromXBeeReuqest != null && directResultFromXBeeReuqest.getXbeeResultAsString() != null 
						&& directResultFromXBeeReuqest.getXbeeResultAsString().length() != 0) {
					if (directResultFromXBeeReuqest.getXbeeResultAsString().contains("apiId=ZNET_TX_STATUS_RESPONSE") 
										&& directResultFromXBeeReuqest.getXbeeResultAsString().contains("deliveryStatus=SUCCESS")
											&& directResultFromXBeeReuqest.getXbeeResultAsString().contains("error=false")) {
						logger.info("WE HAVE AN IMMEDIATE RESPONSE FROM THE XBEE RADIO MODULE WHICH IS VALID - LETS PROCESS IT");
						logger.info("XBEE RESULT STRING: "+ directResultFromXBeeReuqest.getXbeeResultAsString());
						logger.info("CORRELID : "+ directResultFromXBeeReuqest.getCorrelID());
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.deleteContainingCharSequenceToBrick(directResultFromXBeeReuqest.getCorrelID());
					} else if (directResultFromXBeeReuqest instanceof JSONXBeeCommandHeartBeatObject 
									&& directResultFromXBeeReuqest.getXbeeResultAsString() != null 
										&& directResultFromXBeeReuqest.getXbeeResultAsString().equalsIgnoreCase("HEARTBEAT: SOME STRING TO SAY THAT WE WORKED DILLIGENTLY")) {
						// The text compared just above must equal, ignoring case, the string
						// parseCommand sets in its heartbeat branch; changing one without the
						// other stops heartbeats being removed.
						logger.info("HEARTBEAT WITH CORRELID ["+ directResultFromXBeeReuqest.getCorrelID()+"] WORKED");
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.deleteContainingCharSequenceToBrickAndFile(directResultFromXBeeReuqest.getCorrelID());
					} else {
						logger.warn("%% A TROUBLESOME IMMEDIATE RESPONSE FROM THE XBEE RADIO MODULE WAS RECEIVED - HERE IT IS");
						logger.warn("%% XBEE RESULT STRING: "+ directResultFromXBeeReuqest.getXbeeResultAsString());
						logger.warn("%% CORRELID : "+ directResultFromXBeeReuqest.getCorrelID());
						logger.warn("%% SHORT FILENAME: " + LogHelper.writeShortFileName(theNewOne.getName()));
					}
				} else if (directResultFromXBeeReuqest != null && (directResultFromXBeeReuqest.getXbeeResultAsString() == null || directResultFromXBeeReuqest.getXbeeResultAsString().length() == 0)) {
					// An empty or null result string is handled separately. A SHSL command removes
					// the element and its file. A result carrying the not-plugged-in text that
					// parseCommand sets when the radio is not mounted moves the element to the
					// error queue under NO_XBEE_RADIO_MODULE. Any other empty result leaves the
					// queue untouched.
					if (directResultFromXBeeReuqest.getCommand() != null && directResultFromXBeeReuqest.getCommand().getAtcommand().equals("SHSL")) {
						logger.info("SHSL WITH CORRELID ["+ directResultFromXBeeReuqest.getCorrelID()+"] WORKED");
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.deleteContainingCharSequenceToBrickAndFile(directResultFromXBeeReuqest.getCorrelID());
					} else if (directResultFromXBeeReuqest.getCommand() != null 
								&& directResultFromXBeeReuqest.getResponseValue().contains("THE XBEE RADIO MODULE IS NOT PLUGGED IN") 
									&& !directResultFromXBeeReuqest.isResponseOK()) {
						logger.warn("%% XBEE RADIO MODULE DOES NOT EXIST: ");
						logger.warn("%% WE MOVE REQUEST WITH CORREL ID ["+ directResultFromXBeeReuqest.getCommand().getCorrelID()+"] TO ERROR QUEUE ");
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.moveFromToBrickToErrorListContainingCharSequence(directResultFromXBeeReuqest.getCommand().getCorrelID(), "NO_XBEE_RADIO_MODULE");
					}
				}
			} else {
				logger.error("ERROR: THE FILE [" + LogHelper.writeShortFileName(theNewOne.getName()) + "] DOES NOT EXIST");
			}
		}
		
		
		/* NOW LETS LISTEN TO THE DATA RECEIVED FROM THE SENSOR */ 
		for (int i = 0; i < 3; i++) {
			// With no traffic, each of the three reads times out after 1000 ms, so listening takes
			// about 3 s per pass.
			try {
				long tsbeforeResponse = System.currentTimeMillis();
				XBeeResponse answer = xbee.getResponse(1000);
				long tsafterResponse = System.currentTimeMillis();
				logger.info("XBEE RADIO RESPONSE AFTER ["+ (tsafterResponse - tsbeforeResponse) + "] MS");
				if (answer instanceof ZNetRxResponse) {
					logger.info(answer + " IS ZNetRxResponse");
					// Throws a RuntimeException when the payload is not in the PING[xxxxxxxx]
					// form. The generic catch below logs it, and the loop moves on to the next
					// read.
					String correlId = getCorrelIDFromDatagram(answer);
					// The frame is recorded in latestDataInQueue, so an identical correlation ID
					// arriving within the next 120 s is ignored. Returning at once skips the
					// remaining reads.
					if (!isAlreadyReceived(correlId)) {
						logger.info("[" + correlId + "] FIRST TIME RECEIVED - WE PROCESS IT!");
						XBeeDataTransportObject xbeeobj = SerialReceiver6ComposeAnswer.prepareFileFROM_BRICK(answer);
						latestDataInQueue.add(xbeeobj);
						return timeoutts;
					} else {
						logger.info("[" + correlId + "] WAS ALREADY RECEIVED - WE DO NOTHING");
					}
				} else if (answer instanceof AtCommandResponse) {
					logger.info(answer + " IS AtCommandResponse");
					AtCommandResponse answered = (AtCommandResponse) answer;
					// Only node-discovery (ND) answers are turned into from-brick trigger files;
					// other AT responses are only logged.
					String comanddo = getATCommand(answered);
					if (comanddo != null && comanddo.equalsIgnoreCase("ND")) {
						String nomde = getDiscoveredNDNode(answered);
						FileMonitorFromBrickSingleton fm = FileMonitorFromBrickSingleton.getInstance();
						// Uses the correlation ID of the element sent earlier in this same pass,
						// or "none" when nothing was sent this pass.
						String correlId = directResultFromXBeeReuqest != null ? directResultFromXBeeReuqest.getCorrelID() : "none";
						String filename = "FROM_BRICK__"+nomde+"__AT_CMD_"+comanddo+"__CORR_"+correlId + "___" + new IDGenerator().getNewID() + ".txt" ;
						// The property is joined to the file name by plain concatenation, so it
						// must end with a path separator.
						String pathfilename = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
						pathfilename = pathfilename + filename;
						logger.debug("send command by writing file into  " + pathfilename);
						Timestamp tsnow = new Timestamp(System.currentTimeMillis());
						String tsnowstr = tsnow.toString(); 
						logger.debug("tsnowstr " + tsnowstr);
						// Tab-separated record of node address, command, the literal "none",
						// correlation ID, and the Timestamp's string form.
						String content = nomde + "	" + comanddo + "	" + "none" + "	" + correlId + "	" + tsnowstr;
						fm.createFileAsEvent(pathfilename, content);
					}
				} else if (answer instanceof ZNetTxStatusResponse) {
					logger.info("XBee MODULE SENT OBJECT OF TYPE: " + answer.getClass());
					ZNetTxStatusResponse anserZNetStatusResponse = (ZNetTxStatusResponse) answer;
					if (anserZNetStatusResponse.isSuccess()) {
						logger.info("XBee MODULE SENT OBJECT IS SUCCESSFUL");
					} else {
						logger.info("XBee MODULE SENT OBJECT IS NOT SUCCESSFUL");
					}
				} else {
					// The RuntimeException thrown next is caught by the catch Exception in this
					// same loop. The unknown frame is only logged, and the remaining reads still
					// run.
					logger.error("ERROR: WE RECEIVED AN ANSWER WHICH iS NOT OF TYPE ZNetRxResponse BUT ["+ answer.getClass() + "]");
					throw new RuntimeException("ERROR: WE RECEIVED AN ANSWER WHICH iS NOT OF TYPE ZNetRxResponse BUT ["+ answer.getClass() + "]");
				}
			} catch (XBeeTimeoutException exc) {
				// Throttles timeout logging. Example: with timeoutts at t, timeouts at t+30 s are
				// silent, while one at t+61 s logs a line and moves timeoutts to that time.
				long tsping3 = System.currentTimeMillis();
				if ((tsping3 - timeoutts) > 60000) {
					printoutcounterDispl++;
					logger.info("TIMEOUT - NO DATA FROM REMOTE XBEE MODULE RECEVEIVED DON'T WORRY - LOOP ON ["+printoutcounterDispl+"]");
					timeoutts = tsping3;
				} 
			} catch (Exception exc) {
				logger.error(exc);
				exc.printStackTrace();
			}
		}
				
		return timeoutts;
	}

	
	/**
	 * Reads the sensor list through DSSensor and logs every ID, then one reading per sensor. It
	 * returns its argument unchanged, and main stores that as the time of the last printout. The
	 * one-pass loops only draw separator lines.
	 */
	private static long printOutInRegularInterval(long tsping2) {
		long tsping = tsping2;
		for (int o=0; o<1; o++) {
			logger.info("===========================================================================");
		}
		logger.info("READ SENSORSLIST START");
		DSSensor ds = new DSSensor();
		// An empty list logs only the start and end markers, with no readings.
		ArrayList<String> piSensorList = ds.readSensorList();
		for (int p=0; p < piSensorList.size(); p++) {
			logger.info("[" +p+"] "+"SENSOR ID = ["+ piSensorList.get(p) +"] ");
		}
		logger.info("READ SENSORSLIST END");
		
		logger.info("READ SENSORS START");
		for (int p=0; p < piSensorList.size(); p++) {
			DSSensorResultDO res = ds.readSensorValueWithID(piSensorList.get(p));
			logger.info("READ SENSOR RESULT: " + res);
		}
		logger.info("READ SENSORS END");
		
		for (int o=0; o<1; o++) {
			logger.info("===========================================================================");
		}
		return tsping;
	}
	
	/**
	 * Writes the queue singleton's string form to the request logger between separator lines. The
	 * timestamp passed in is returned unchanged.
	 */
	private static long printOutInRegularIntervalQueue(long tsqueue) {
		long tsping = tsqueue;
		XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton.getInstance();

		for (int o=0; o<1; o++) {
			loggerfile.info("________________________________________________________________________________________________________");
		}
		loggerfile.info("READ QUEUE ENTRIES - START");
		loggerfile.info(toBrickQueue);
		loggerfile.info("READ QUEUE ENTRIES - END");
		for (int o=0; o<1; o++) {
			loggerfile.info("________________________________________________________________________________________________________");
		}
		return tsping;
	}

	
	private static String getATCommand(AtCommandResponse answer) {
		String command = answer.getCommand();
		return command;
	}


	
	/**
	 * For an ND response, turns the response value into hex text, splits it on commas, and joins
	 * tokens 3 to 10 with commas. Example: tokens t1..t12 give "t3,t4,...,t10" after substring(1)
	 * removes the leading comma. With fewer than three tokens nodeaddressRaw stays empty and
	 * substring(1) throws. For any other command it returns "".
	 */
	private static String getDiscoveredNDNode(AtCommandResponse answer) {
		String retval="";
		String command = answer.getCommand();
		if (command != null && command.equals("ND")) {
			String data = ByteUtils.toBase16(answer.getProcessedPacketBytes());
			String vlue = ByteUtils.toBase16(answer.getValue());
			System.out.println(data);
			System.out.println(vlue);
			StringTokenizer toker = new StringTokenizer(vlue,",");
			int counter=0;
			String nodeaddressRaw="";
			while (toker.hasMoreElements()) {
				counter++;
				String toe = toker.nextToken();
				if (counter>2 && counter <11) {
					nodeaddressRaw = nodeaddressRaw +","+ toe ;
				}
			}
			/// tokens 3 to 10 hold the node address bytes
			retval = nodeaddressRaw.substring(1);
			return retval;
		}
		
		return retval;
	}

	
	/**
	 * Returns true when an entry with the same correlation ID is at most 120000 ms old. It then
	 * prunes every entry older than that, even when no match was found. An entry exactly 120000 ms
	 * old still counts as a duplicate and is kept.
	 */
	private static boolean isAlreadyReceived(String correlId) {
		boolean retval = false;
		long now = System.currentTimeMillis();
		for (int i=0; i<latestDataInQueue.size(); i++) {
			XBeeDataTransportObject data = latestDataInQueue.get(i);
			if (data.getCorrelid().equals(correlId)) {
				long timeiff = now - data.getCreatedtimestamp().getTime();
				if (timeiff <= 120000) {
					retval = true;
					break;
				}
			}
		}
		/// CLEAN UP
		for (int i=0; i<latestDataInQueue.size(); i++) {
			XBeeDataTransportObject data = latestDataInQueue.get(i);
			long timediff = now - data.getCreatedtimestamp().getTime();
			if (timediff > 120000) {
				// The decrement keeps the index on the element that shifted into the removed slot,
				// so consecutive stale entries are all removed.
				latestDataInQueue.remove(i);
				i--;
			}
		}
		return retval;
	}
	
	

	
	/**
	 * Takes the first blank-separated token of the payload, splits it on '[', and keeps the second
	 * piece. Example: payload "PING[12345678] ..." gives "PING[12345678]", then "12345678]", which
	 * has the required length of 9 and becomes "12345678". Any other length throws a
	 * RuntimeException. A first token without '[' makes the second nextToken call throw.
	 */
	private static String getCorrelIDFromDatagram(XBeeResponse answer) {
		ZNetRxResponse answerRxRes = (ZNetRxResponse) answer;
		String retVal="";
		String commandAndCorrelIDAndVAL = ByteUtils.toString(answerRxRes.getData());  /// GET PAYLOAD FROM RECEIVED XBEE RESPONSE
		logger.debug("commandAndCorrelIDAndVAL = " + commandAndCorrelIDAndVAL);
		// All tokens are consumed, but only the first one is examined.
		StringTokenizer strTokens = new StringTokenizer(commandAndCorrelIDAndVAL, " ");
		int tokencounter=0;
		while (strTokens.hasMoreElements()) {
			tokencounter++;
			String tok = strTokens.nextToken();
			if (tokencounter == 1) {
				StringTokenizer cmdTokens = new StringTokenizer(tok, "[");
				cmdTokens.nextToken(); /// garbage
				retVal = cmdTokens.nextToken();
			}
		}
		if (retVal.length() != 8+1 ) {
			logger.error("ERROR - WE EXPECT LEGTH OF 9 = correlId length = 8 and ] --- THE DATA RECEIVED IS: " + commandAndCorrelIDAndVAL );
			throw new RuntimeException("ERROR: CORRELATION ID MUST BE 8 char long plus \']\' END TOKEN - BUt WE RECEIVED ["+retVal+"]");
		} else {
			retVal = retVal.substring(0, 8);
		}
		
		return retVal;
	}

	
	/**
	 * Parses olderThan as a number followed by a unit and deletes the entries in directory last
	 * modified before now minus that span. Units: w means 7 days, d means days, h means hours,
	 * checked in that order. Example: "2h" sets basehours to 3600000 and number to 2, so entries
	 * older than 7200000 ms are removed, and "0h" removes everything modified before now. All
	 * errors are logged, not thrown. The return value counts attempted deletes, while the log line
	 * counts only successful ones.
	 */
	private static int deleteFilesOlderThanFromDir(String olderThan, String directory) {
		logger.info("---> deleteFilesOlderThanFromDir("+olderThan+", " + directory + ")");
		int retvalCountDel=0;
		try {
			int daysBack = 1;
			int multiplier = 1;
			int number = -1;
			long basehours = 1000 * 60  * 60 * 24 ;
			if (olderThan.contains("w") || olderThan.contains("W")) {
				multiplier = 7;
			} else if (olderThan.contains("d") || olderThan.contains("D")) {
				multiplier = 1;
			} else if (olderThan.contains("h") || olderThan.contains("H")) {
				basehours = 1000 * 60  * 60 ;
			} else {
				logger.error("ERROR: PARAMETER ["+ olderThan +"] NOT SUPPORTED - EXPECTED IS 1d, 2D, 3w, 4W");
				throw new RuntimeException("PARAMETER ["+ olderThan +"] h or H NOT SUPPORTED");
			} 
			
			try {
				// Everything except the last character must be an integer, so "2h" gives 2 while
				// "h" or "12hours" ends in the catch below.
				number = new Integer(olderThan.substring(0, olderThan.length()-1));
			} catch (NumberFormatException nfe) {
				logger.error("ERROR: PARAMETER ["+ olderThan +"] NOT SUPPORTED - EXPECTED IS 1h, 1d, 2D, 3w, 4W", nfe);
				throw new RuntimeException("ERROR: PARAMETER ["+ olderThan +"] NOT SUPPORTED - EXPECTED IS 1d, 2D, 3w, 4W", nfe);
			}
			if (number < 0) {
				logger.error("ERROR: PARAMETER ["+ olderThan +"] CAN NOT BE NEGATIVE - EXPECTED IS 0h, 1h, 1d, 2D, 3w, 4W");
				throw new RuntimeException("ERROR: PARAMETER ["+ olderThan +"] CAN NOT BE NEGATIVE - EXPECTED IS 1d, 2D, 3w, 4W");
			}
			// For the hour unit this holds the number of hours, despite the variable's name.
			daysBack = multiplier * number;
			long filecounter = 0;
			long purgeTime = 0;
			long delcounter = 0;
			File dir = new File(directory);
			 if (dir.exists()) {
			        /*Create list of files in a specified direcotry:*/
			    File[] listFiles = dir.listFiles();
			    filecounter = listFiles.length;
			    // daysBack is an int, but basehours is a long, so the multiplication is done in
			    // long arithmetic.
			    purgeTime = System.currentTimeMillis() - ((daysBack) * basehours);
			   /*Loop through the list of files:*/
			    for (File listFile : listFiles) {
			    	/*Delete the files that are older than the purgeTime: */
			        if(listFile.lastModified() < purgeTime) {
			        	boolean isDelSuccess = listFile.delete();
			        	delcounter++;
		    			retvalCountDel++;
			            if( !isDelSuccess ) {
			            	delcounter--;
			                logger.error("Unable to delete file: " + listFile);
			            } 
			        }
			    }
			}
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date deldate = new Date();
			deldate.setTime(purgeTime);
			// When the directory does not exist, purgeTime stays 0 and the logged cutoff shows the
			// epoch start with zero files.
			logger.info("DELETED ["+delcounter+"] FILES FROM TOTAL ["+filecounter+"] THAT WERE OLDER THAN [" + dateFormat.format(deldate)+ "] ACCORDING TO PARAMETER ["+ olderThan +"]");
		} catch (Exception ex) {
			logger.error("ERROR: ERROR WHILE DELETING FILES", ex);
		}
		logger.info("<--- deleteFilesOlderThanFromDir("+olderThan+", "+directory+") COUNT DELETED FILES= " + retvalCountDel);
		return retvalCountDel;
	} 
	
	
	/**
	 * Deletes the one file in directory whose content contains correlID. A first pass counts
	 * matching files, and anything other than exactly one match raises an exception that the catch
	 * below only logs. A subdirectory anywhere in the listing aborts the method the same way.
	 */
	private static void deleteFilesWithCorrelIDFromDir(String correlID, String directory) {
		logger.info("---> SerialReceiver5.deleteFilesWithCorrelIDFromDir("+correlID+", " + directory + ")");
		try {
			if (correlID == null || correlID.isEmpty()) {
				logger.error("ERROR: PARAMETER correlID CAN NOT BE NULL OR EMPTY ");
				throw new RuntimeException("ERROR: PARAMETER correlID CAN NOT BE NULL OR EMPTY ");
			}
			long filecounter = 0;
			File dir = new File(directory);
			String content ="";
			if (dir.exists()) {
			        /*Create list of files in a specified direcotry:*/
			    File[] listFiles = dir.listFiles();
			   /*Loop through the list of files:*/
			    for (File listFile : listFiles) {
					if(listFile.isDirectory() ) { 
						logger.error("ERROR: FILE ["+ listFile.getName()+"] IS A DIRECTORY - EXPECTED IS A FILE ");
						throw new RuntimeException("ERROR: FILE ["+ listFile.getName()+"] IS A DIRECTORY - EXPECTED IS A FILE ");
					}
					content = readFile(listFile.getPath());
			        if (content.contains(correlID)) {
			        	filecounter++;
			        }
			    }

				logger.debug("["+filecounter+"] FILECOUNTER OF FILES CONTAINING CORRELID ["+ correlID + "] FROM DIR ["+ directory +"] ");
				if (filecounter != 1) {
					logger.error("ERROR: CORRELID ["+correlID+"] IS FOUND ["+filecounter+"] IN DIRECTORY ["+directory+"] -- WE ECPECTED TO FIND 1 OCCURENCE - SO THAT WE CAN DELETE IT");
					throw new RuntimeException("ERROR: CORRELID ["+correlID+"] IS FOUND ["+filecounter+"] IN DIRECTORY ["+directory+"] -- WE ECPECTED TO FIND 1 OCCURENCE - SO THAT WE CAN DELETE IT");
				} else {
					// The directory is listed again, so a matching file created between the two
					// passes is deleted too.
					File[] listFiles2 = dir.listFiles();
				    filecounter = listFiles2.length;
					for (File listFile2 : listFiles2) {
						if(listFile2.isDirectory() ) { 
							logger.error("ERROR: FILE ["+ listFile2.getName()+"] IS A DIRECTORY - EXPECTED IS A FILE ");
							throw new RuntimeException("ERROR: FILE ["+ listFile2.getName()+"] IS A DIRECTORY - EXPECTED IS A FILE ");
						}
						if (readFile(listFile2.getPath()).contains(correlID)) {
							logger.debug("DELETE [" + listFile2.getName() + "] FROM DIR ["+ directory + "] WITH CORRELID [" + correlID + "]"); 
					        listFile2.delete();
						}
						
					}
				}	    	
	    }
			
		} catch (Exception ex) {
			logger.error("ERROR: ERROR WHILE DELETING FILE", ex);
		}
		logger.info("<--- SerialReceiver5.deleteFilesWithCorrelIDFromDir("+correlID+", "+directory+")");
	} 
	
	
	/**
	 * Reads the whole file as one String in the platform's default charset. On an IOException it
	 * logs and returns "", which cannot contain any correlation ID.
	 */
	private static String readFile(String path) {
		String retVal="";
		byte[] encoded;
		try {
			encoded = Files.readAllBytes(Paths.get(path));
			retVal = new String(encoded);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR: READING FILE ["+Paths.get(path)+"]",e);
		}
		return retVal;
	}
	
	
	/**
	 * Loads log4j from the path given by the log4jxbeeconfig property, then empties the four
	 * trigger directories. It caches the XBee instance and lists the to-brick directory as a
	 * permission check. If that directory is missing, listFiles returns null and
	 * createFileListOfFolder throws, which ends main.
	 */
	private static void init() {
		String log4jxbeeconfig = PropertiesFileReader.getInstance().getProperty("log4jxbeeconfig");
		System.out.println("log4jxbeeconfig property key to file log4jxbee.properties is located: " + log4jxbeeconfig);
		/// START  LOGGER INITIALIZATION INIT BLOCK 
		PropertyConfigurator.configure(log4jxbeeconfig);

		// "0h" gives a cutoff of now, so each of these four directories is cleared of entries left
		// from earlier runs.
		deleteFilesOlderThanFromDir("0h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
		deleteFilesOlderThanFromDir("0h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick"));
		deleteFilesOlderThanFromDir("0h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrickprocessed"));
		deleteFilesOlderThanFromDir("0h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.brickconfig"));
					
		logger.info("LISTENING TO DIRECTORY: " + PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
		logger.info("INSTANZIATING XBEE SINGLETON ");
		xbeeSingleton  = getXbeeSingleton();
		logger.info("XBEE SINGLETON INSTANZIATED " + getXbeeSingleton());			
		logger.info("Reading out this directory - to check permissions");
		ArrayList<FileDescDataObject> ls = createFileListOfFolder(PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
		if (ls.size() > 0) {
			for (int i=0; i<ls.size(); i++) {
				logger.info("|"+i+"\t"+ls.get(i));
			}
		} else {
			logger.info("0 files found in directory");
		}
	    
	}
	

	
	protected void cmdBlinkPortDIO0_PIN20(String addr, XBeeComandResultObject result) {
		/* 
		 * turn the address string into a blank separated 64 bit XBee address
		 */
		String finaladdr = transformStringToValid64BitXBeeAddress(addr);
		// parseCommand builds a 16-character address, which the transform turns into the
		// blank-separated form this constructor is given.
		XBeeAddress64 address = new XBeeAddress64(finaladdr);
		cmdBlinkPortDIO0_PIN20(address, result);
	}
	
	
	/**
	 * Ten cycles of D0 = 5 then D0 = 4 with 1 s pauses, logged as LED on and off. That takes about
	 * 20 s plus radio time, and each synchronous request waits up to 10 s. Only the second
	 * response of each cycle sets the flags, and they are only ever set to true. The port is
	 * opened here and closed in finally only when it was not already open.
	 */
	protected void cmdBlinkPortDIO0_PIN20(XBeeAddress64 address, XBeeComandResultObject result) {
		
		logger.info("-----> cmdBlinkPortDIO0_PIN20("+address+")");
		
		XBee xbee = XBeeSingleton.getInstance().getXbee();
		boolean ownsPort = !xbee.isConnected();
		
		try {
			if (ownsPort) {
				openCOMPort(xbee);
			}
			
			for (int i=0; i<10; i++) {
				// build payload with command and a parameter  
			    RemoteAtRequest request = new RemoteAtRequest(address, "D0", new int[]{5});
			    logger.info(i + "		turn on LED for 1 seconds");
			    RemoteAtResponse response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);
			    response.isOk();
				Thread.sleep(1000);
			    logger.info(i + "		turn off LED for 1 seconds");
			    request = new RemoteAtRequest(address, "D0", new int[]{4});
			    response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);
			    if (response.isOk()) {
			    	result.setResponseOK(true);
			    }
			    if (response.isError()) {
			    	result.setResponseError(true);
			    }
			    Thread.sleep(1000);
			} 
		    
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("POS Ax1: ", ex);
		} finally {
			if (ownsPort) {
				xbee.close();
			}
			logger.info("<----- cmdBlinkPortDIO0_PIN20("+address+")");
				
		}
	}
		

	
	
	/**
	 * Waits 200 ms, then opens the configured port at 9600 baud, the same settings the constructor
	 * uses.
	 */
	private static void openCOMPort(XBee xbee) throws XBeeException,
			InterruptedException {
		Thread.sleep(200); /// SLEEP FOR 1/5 SECONDS
		String port = PropertiesFileReader.getInstance().getProperty("comport");
		xbee.open(port, 9600);
	}

	
	
	/**
	 * Picks a path by file type. A command file that is not a heartbeat goes through parseCommand,
	 * and its result is written to the per-command JSON file. A heartbeat goes through
	 * parseCommand and, when it yields a heartbeat object, writes the queue-status JSON. Any other
	 * file becomes a datagram appended to send_fifo_buffer, and the method returns null.
	 * mainLoopBody does nothing further on a null result.
	 */
	private XBeeComandResultObject parseFile(File filename, final XBee xbees) {
		logger.debug("----> parseFile("+filename+", "+xbees+") ");
		XBeeComandResultObject retval = null;
		FileMonitorToBrickSingleton fileaccess = FileMonitorToBrickSingleton.getInstance();
		String fn = filename.getAbsolutePath();
		boolean isCommand = fileaccess.isCommandFile(fn);
		boolean isHeartBeat = fileaccess.isFile(fn,"heartbeat");
		boolean isWARThere = isPresentationWarDeployed();
		if (isCommand && !isHeartBeat) {
			XBeeComandResultObject result = parseCommand(fileaccess, fn, xbees);
			retval = result;
			if (isWARThere) {
				// Java chooses overloads by static type, so this call always uses the
				// XBeeComandResultObject version and writes data_result_manage_brick_network.json.
				writeResultJSONFile(result);
			}else {
				logger.warn("PRESENTATION WAR FILE MIGHT NOT BE DEPLOYED - DOC ROOT ["+ com.jalmefen.sensors.config.ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "] IS NOT PRESENT ON FILE SYSTEM");
			}
		} else if (isCommand && isHeartBeat) {
			logger.info("ITS A HEARTBEAT");
			Object result = parseCommand(fileaccess, fn, xbees);
			// parseCommand returns a heartbeat object only when the file's command is "heartbeat".
			// A file detected as a heartbeat but holding another command logs an error, and the
			// method returns null.
			if (result instanceof JSONXBeeCommandHeartBeatObject) {
				JSONXBeeCommandHeartBeatObject xrhbo = (JSONXBeeCommandHeartBeatObject) result;
				retval = xrhbo;
				if (isWARThere) {
					// Here the static type is JSONXBeeCommandHeartBeatObject, so the queue-status
					// overload is chosen.
					writeResultJSONFile(xrhbo);
				}else {
					logger.warn("PRESENTATION WAR FILE MIGHT NOT BE DEPLOYED - DOC ROOT ["+ com.jalmefen.sensors.config.ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "] IS NOT PRESENT ON FILE SYSTEM");
				}
			} else {
				logger.error("ERROR: EXPECTED IS A XBeeResponseHeartBeatObject OBJ AS RESULT OF HEARTBEAT REQUEST - BUT RECEIVED ["+ result + "] [" + result.getClass() + "]");
			}
		} else {
			XBeeDataTransportObject xbee = fileaccess.readFileAndReturnDataObject(fn);
			String datagram = xbee.generateDataGram();
				getSend_fifo_buffer().add(datagram);
		} 
		logger.debug("<---- parseFile("+filename+", "+xbees+") retval= "+retval);
		return retval;
	}

	/**
	 * Reads the command file into a command object and runs the matching action, recording the
	 * outcome in a result object. Commands that use the radio run only when isXBEERadioMounted is
	 * true. sendSLIST, sendPLIST and readOW for the brick ID BASESTATION, and heartbeat, work
	 * without the radio.
	 */
	private XBeeComandResultObject parseCommand(FileMonitorToBrickSingleton fileaccess, String fn, XBee xbee) {
		logger.debug("-----> parseCommand("+fn+", "+xbee+") ");
		
		/// 1a. CREATE THE COMMAND
		XBeeComandObject cmd = fileaccess.readCommandFileAndReturnDataObject(fn);
		/// 1b. CREATE THE RESULT COMMAND OBJECT
		XBeeComandResultObject result = new XBeeComandResultObject(cmd);
		/// 1c. SET THE BRICK ID - 
		String higher="0013A200";
		// The high half of the 64-bit address is fixed, and the low half is the first 8 characters
		// of the brick ID. Brick IDs shorter than 8 characters throw here. For BASESTATION this
		// yields "BASESTAT", which is only used by branches that need the radio.
		String lower=cmd.getBrickid().substring(0, 8);
		String addr = higher + lower;
		// Fills in the not-plugged-in message that mainLoopBody looks for to move the element to
		// the error queue.
		if (!isXBEERadioMounted) {
			result.setCommand(cmd);
			result.setResponseValue("PAYLOAD: NULL	RESPONSE: THE XBEE RADIO MODULE IS NOT PLUGGED IN - cHECK YOUR PHYSICAL BASE STATION SETUP");
			result.setResponseOK(false);
		}
		if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("findall")) {
			ArrayList<NodeDiscover> myNodes = null;;
			try {
				// On an XBeeException or interruption the response value is never set, and only
				// the error is logged.
				myNodes = SerialReceiverCommands.cmdFindNodes(xbee);
				String res = "NUMBER OF NODES FOUND: " + myNodes.size()+"	";
				String list="<br>";
				for (int i=0; i<myNodes.size(); i++) {
					list = list +"   NODE: " + i + " " + myNodes.get(i) + "<br>";
					if (i < myNodes.size()-1) {
						list += "<br>";
					}
				}
				result.setResponseValue(res+list);
			} catch (XBeeException e) {
				e.printStackTrace();
				logger.error("SOME XBEE ERROR: ", e);
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.error("SOME ERROR: ", e);
			}
			
			
			if (myNodes != null) {
				for (int i=0; i<myNodes.size(); i++) {
					logger.info(i+"	 NODE: " +myNodes.get(i));
				}
			}
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("blink10")) {
			cmdBlinkPortDIO0_PIN20(addr, result); 
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ATID")) {
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr,"ID", result, xbee); 
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ATVR")) {
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr,"VR", result, xbee); 
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ATNI")) {
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr,"NI", result, xbee); 
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("AT%V")) {
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr,"%V", result, xbee); 
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ATCH")) {
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr,"CH", result, xbee); 
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ADNR")) {
			String portnumber = cmd.getAtcommandparameter(); 
			ArrayList<String> res = SerialReceiverCommandsNotNeeded.cmdReadPortAD(addr, portnumber, xbee);
			// Lists the values comma-separated after a count header, with a <br> after the values
			// at indexes 20, 40 and so on. For example, 45 values break after the 21st and 41st
			// value.
			String resAsStr = res.size() + " VALUES READ FROM THIS A/D CONVERTER <br>";
			for (int i=0; i<res.size(); i++) {
				resAsStr = resAsStr + res.get(i) + ", ";
				if (i > 0 && (i % 20) == 0) {
					resAsStr = resAsStr + "<br>";
				}
			}
			result.setResponseValue(resAsStr);
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("SHSL")) {
			// Leaves the result string empty, which is the case mainLoopBody checks for SHSL
			// before removing the element and its file.
			SerialReceiverCommands.cmdReadCoordinatorSHSL(xbee, cmd, result); 
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendConstantFFFE")) {
			SerialReceiverCommandsNotNeeded.sendConstantFFFE(cmd, result, xbee);
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendDataIncrement")) {
			SerialReceiverCommandsNotNeeded.sendIncrementData(xbee, cmd, result, 500); 
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendDataIncrementSlow")) {
			SerialReceiverCommandsNotNeeded.sendIncrementData(xbee, cmd, result, 10000); 
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendPING")) {
			SerialReceiverCommands.sendPING(cmd, result, 10000, xbee); 
		} else if (cmd.getAtcommand().equalsIgnoreCase("sendSLIST")) {
			if (cmd.getBrickid().equals("BASESTATION")) {
				SerialReceiverCommands.sendSENSORLIST_BASIS(cmd); 
			} else if (isXBEERadioMounted && !cmd.getBrickid().equals("BASESTATION")) {
				SerialReceiverCommands.sendSENSORLIST(cmd, result, 10000, xbee);
			} 
		} else if (cmd.getAtcommand().equalsIgnoreCase("sendPLIST")) {
			if (cmd.getBrickid().equals("BASESTATION")) {
				SerialReceiverCommands.sendSENSORLIST_BASIS(cmd); 
			} else if (isXBEERadioMounted && !cmd.getBrickid().equals("BASESTATION")) {
				SerialReceiverCommands.sendPORTLIST(cmd, result, 10000, xbee);
			}
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendSPTB0")) {
			// A null response is recorded as "NO_RESPONSE_YET". That text does not match
			// mainLoopBody's success test, so the element stays queued.
			XBeeResponse response = SerialReceiverCommands.sendSETOUTPORTB0(cmd, result, 10000, xbee);
			if (response != null) {
				result.setXbeeResultAsString(response.toString());
			} else {
				result.setXbeeResultAsString("NO_RESPONSE_YET");
			}
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendSPTB1")) {
			XBeeResponse response = SerialReceiverCommands.sendSETOUTPORTB1(cmd, result, 10000, xbee);
			if (response != null) {
				result.setXbeeResultAsString(response.toString());
			} else {
				result.setXbeeResultAsString("NO_RESPONSE_YET");
			}
		} else if (cmd.getAtcommand().equalsIgnoreCase("readOW")) {
			if (cmd.getBrickid().equals("BASESTATION")) {
				// For the base station the returned object replaces the result built above.
				result = SerialReceiverCommands.sendREADOW_BASIS(cmd); 
			} else if (isXBEERadioMounted && !cmd.getBrickid().equals("BASESTATION")) {
				SerialReceiverCommands.sendREADOW(cmd, result, 10000, xbee);
			}
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("readOP")) {
			XBeeResponse response = SerialReceiverCommands.sendREADOP(cmd, result, 10000, xbee);
			if (response != null) {
				result.setXbeeResultAsString(response.toString());
			} else {
				result.setXbeeResultAsString("NO_RESPONSE_YET");
			}
		} else if (cmd.getAtcommand().equalsIgnoreCase("heartbeat")) {
			// Wraps the to-brick queue singleton in a JSONQueueContainer stamped with the
			// command's timestamp, so the heartbeat JSON can report queue status.
			XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton.getInstance();
    		JSONQueueContainer heartbeatJSON = new JSONQueueContainer(toBrickQueue); 
			heartbeatJSON.setTimeStampOfSending(cmd.getTimestamp());
			// mainLoopBody compares against this exact text to recognize a completed heartbeat.
			String result_str = "HEARTBEAT: SOME STRING TO SAY THAT WE WORKED DILLIGENTLY";
			result.setXbeeResultAsString(result_str);
			JSONXBeeCommandHeartBeatObject result2 = new JSONXBeeCommandHeartBeatObject(result, heartbeatJSON);
			result = result2;
		} else {
			result.setResponseValue("ERROR: THIS COMMAND ["+cmd.getAtcommand()+"] IS NOT KNOWN!!!");
		}
		logger.debug("<----- parseCommand("+fn+", "+xbee+") result= "+result);
		return result;
		
	}
	
	/**
	 * Stamps the heartbeat result with the current time, the uptime as text and in milliseconds,
	 * and the start time. It then deep-serializes a one-element list into
	 * data_result_manage_brick_network_queues.json. prepareFile returns null when the doc root is
	 * missing or an IOException occurs, and the write below then fails into the catch Exception
	 * branch.
	 */
	private void writeResultJSONFile(JSONXBeeCommandHeartBeatObject result) {
		/// FORCE CREATION THE TIMESTAMP AT JSON SERIALIZATION
		logger.debug("---> writeResultJSONFile()");
		result.setTimestampNow();
		result.setSerialUptimeString(getUptimeAsString());
		result.setSerialUptimeLongString(""+getUptimeAsLong());
		result.setSerialStartTimeLongString(""+getStartTimestamp()); 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String strstarime = sdf.format(new Timestamp(getStartTimestamp()));
		logger.info("SERIAL UPTIME [" + result.getSerialUptimeString() + "] OR IN ms ["+ result.getSerialUptimeLongString() + "] - START TIME WAS: [" + strstarime + "]");
		ArrayList<XBeeComandResultObject> res = new ArrayList<>();
		res.add(result);
		BufferedWriter bw = prepareFile("data_result_manage_brick_network_queues.json");
		JSONSerializer serializer = new JSONSerializer().transform (new DateTransformer("yyyy-MM-dd HH:mm:ss"), Date.class);
		// Deep serialization follows nested objects, so the queue elements' File objects would
		// otherwise bring in every bean property. The excludes remove those properties for both
		// queue lists, and dates use the DateTransformer pattern.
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
			bw.close();
			logger.info("WE WROTE JSON FILE data_result_manage_brick_network_queues.json SUCCESSFULLY");
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 1: ", e);
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 2: ", ex);
		} finally {
			logger.debug("<--- writeResultJSONFile()");
		}
		
	}

	/**
	 * Writes one command result to data_result_manage_brick_network.json. flexjson's serialize is
	 * the shallow mode, so collection-valued fields of the result are left out, unlike the
	 * deepSerialize used for heartbeats.
	 */
	private void writeResultJSONFile(XBeeComandResultObject result) {
		/// FORCE CREATION THE TIMESTAMP AT JSON SERIALIZATION
		logger.debug("---> writeResultJSONFile()");
		result.setTimestampNow();
		ArrayList<XBeeComandResultObject> res = new ArrayList<>();
		res.add(result);
		BufferedWriter bw = prepareFile("data_result_manage_brick_network.json");
		JSONSerializer serializer = new JSONSerializer().transform (new DateTransformer("yyyy-MM-dd HH:mm:ss"), Date.class);
		String val = serializer
				.exclude("*.class").serialize(res);
		try {
			bw.write(val);
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 1: ", e);
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 2: ", ex);
		} finally {
			logger.debug("<--- writeResultJSONFile()");
		}
		
	}

	/**
	 * 
	 * @param result
	 * @return
	 */
	protected synchronized String cmdSHSL(XBeeComandResultObject result) {
		
		logger.info("-----> cmdSHSL()");
		
		XBee xbee = XBeeSingleton.getInstance().getXbee();
		// Returns "SH,SL" in hex and stores the same text in result as OK. On failure it returns
		// "" and marks result as an error. The port is opened at the start and closed in finally.
		String retval="";
		try {

			openCOMPort(xbee);
			
			String sh = ByteUtils.toBase16(((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SH"))).getValue());
			String sl = ByteUtils.toBase16(((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SL"))).getValue());
			retval = sh + "," +sl;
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


	public Queue<String> getSend_fifo_buffer() {
		return send_fifo_buffer;
	}

	
	/**
	 * Returns a writer on the named doc-root file, creating the file if needed. FileWriter without
	 * append truncates existing content. The result is null when the doc root is not a directory
	 * or an IOException occurs, and callers must close the writer.
	 */
	protected BufferedWriter prepareFile(String filename) {
		BufferedWriter bw = null;
		boolean isWARThere = isPresentationWarDeployed();
		if (isWARThere) {
			try {
				String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
				logger.debug("prepareFile("+filename+") to: " + docroot + filename);
				File file = new File(docroot + filename);
				// if file doesnt exists, then create it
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
	 * True only when the configured doc root exists as a directory. A null doc root throws a
	 * RuntimeException instead of returning false.
	 */
	protected boolean isPresentationWarDeployed() {
		boolean retval = false;
		String docroot= null;
			docroot = com.jalmefen.sensors.config.ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
			if (docroot == null) {
				logger.error("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
				throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
			} 
			try {
				File file = new File(docroot);
				if (file.isDirectory()) {
					retval = true;
				} 
			} catch (Exception ioe) {
				logger.error("ERROR: APPLICATION NOT PROPERLY CONFIGURED - CHECK property docroot in FILE tmor.properties", ioe);
				throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
			}		
		return retval;
	}
	
	/**
	 * Same check as isPresentationWarDeployed, in a static form for static callers such as
	 * cleanFileFromDocRoot.
	 */
	protected static boolean isPresentationWarDeployedStatic() {
		boolean retval = false;
		String docroot= null;
			docroot = com.jalmefen.sensors.config.ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
			if (docroot == null) {
				logger.error("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
				throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
			} 
			try {
				File file = new File(docroot);
				if (file.isDirectory()) {
					retval = true;
				} 
			} catch (Exception ioe) {
				logger.error("ERROR: APPLICATION NOT PROPERLY CONFIGURED - CHECK property docroot in FILE tmor.properties", ioe);
				throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
			}		
		return retval;
	}
	
		public void setSend_fifo_buffer(Queue<String> fifo_buffer) {
		send_fifo_buffer = fifo_buffer;
	}

	/**
	 * Sends a PING datagram to the brick in cmd and waits up to waittime ms for the answer. The
	 * outcome goes into result; the returned string stays empty.
	 */
	protected synchronized String xxxsendPING(XBeeComandObject cmd, XBeeComandResultObject result, long waittime, XBee xbee) {
		
		logger.info("-----> sendPING()");
		
		String retval = "";
		result.setCommand(cmd);
		try {
            String destbrickID = cmd.getBrickid();
			logger.info("DEST BRICK ID: " + destbrickID);
			int[] payload = null;
			if (cmd.getCorrelID() != null && !cmd.getCorrelID().isEmpty()) {
				/// CORRELATION ID SEMANTICS
				int correlIdLength = cmd.getCorrelID().length();
                // Twenty slots, padded with blanks after the prefix the trailing comment names.
                // The correlation ID starts at index 5 and is followed by the closing bracket.
                // Example: "12345678" fills indexes 5 to 12 and the bracket takes index 13, which
                // is the form getCorrelIDFromDatagram expects. IDs longer than 14 characters do
                // not fit in the array.
                payload = new int[]{80, 73, 78, 71, 91, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32}; /// PING[                     
				for (int i=0; i < correlIdLength; i++) {
					char digitstr = cmd.getCorrelID().charAt(i);
					int digitnr = digitstr;
					payload[5+i] = digitnr;
				}
				/// ADD ] at the end
				payload[5+correlIdLength] = 93;
			} else {
                payload = new int[]{80, 73, 78, 71, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32}; /// PING                     
			}
			
			// The brick ID is parsed as a 64-bit or 16-bit address string before being wrapped as
			// a 64-bit address.
			XBeeAddress64 dest64 = new XBeeAddress64(XBeeDataTransmitter.parse64or16BitAddress(cmd.getBrickid()));
        	ZNetTxRequest req = new ZNetTxRequest(dest64, payload);
        	logger.info("PAYLOAD: " + ByteUtils.toString(payload));
			int sourceEndpoint = 0;		/// TRANSMIT ON ENPOINT 0 !!!
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA.getValue();
			logger.debug("       DESTINATION: "+ cmd.getBrickid());
			logger.debug("       START SENDING");
			DoubleByte clusterId = new DoubleByte(0x00, ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xFF, dest64, XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, payload, sourceEndpoint, destinationEndpoint, clusterId, ZNetExplicitTxRequest.znetProfileId);
			logger.info("sending explicit " + request.toString());
			// The plain ZNet TX request req is the one sent. The explicit request built above is
			// only logged.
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
	 * Describes only regular files, with name, size and last-modified time, and skips
	 * subdirectories. A missing directory makes listFiles return null, so building the list
	 * throws.
	 */
	private static ArrayList<FileDescDataObject> createFileListOfFolder(String directory) {
		File f = new File(directory);
		ArrayList<FileDescDataObject> fileinfolist = new ArrayList<FileDescDataObject>();
		ArrayList<File> files = new ArrayList<File>(Arrays.asList(f.listFiles()));
		Iterator<File> files_it = files.iterator();
		while (files_it.hasNext()) {
			File fi = files_it.next();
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
	 * Reads frames and prints their raw bytes. It opens the port before each wait of up to 2000 ms
	 * and closes it afterwards. As a non-static inner class, it can only be created from a
	 * SerialReceiver8 instance.
	 */
	class XBeeReceiverThread extends Thread {

		private Thread t;
		private String threadName;
	
		XBeeReceiverThread( String name) {
			threadName = name;
			System.out.println("Creating " +  threadName );
		}
		
		/**
		 * Runs this object's run() on a separate Thread held in t instead of calling Thread.start.
		 * A second call finds t already set and starts nothing.
		 */
		@Override
		public void start () {
			System.out.println("Starting " +  threadName );
			if (t == null) {
				t = new Thread (this, threadName);
				t.start ();
			}
		}
	
		@Override
		public void run() {
			System.out.println("Running " +  threadName );
			
			while (true) {
				XBee xbee = null;
				try {
					xbee = XBeeSingleton.getInstance().getXbee();
					openCOMPort(xbee);
					XBeeResponse response =	xbee.getResponse(2000);
					int[] i = response.getRawPacketBytes();
					System.out.println("DATA RECEIVED START -------------------------------------------------------------------------------------------------");
					for (int j=0; j<i.length;j++) {
						System.out.print(" " + i[j]);
					}
					System.out.println("\n------------------------------------------------------------------------------------------------- DATA RECEIVED END");
					
				} catch (XBeeTimeoutException exc) { 
					/* nothing received within the timeout - try again */

				} catch (Exception exc) {
					exc.printStackTrace();
				} finally {
					xbee.close();
				}
	
			}
			
		}


	
	
	    /**
	     * Watches a fixed directory for create and delete events and prints them. It returns when
	     * interrupted while waiting and stops once the watch key becomes invalid.
	     */
	    private void nioFileListenerToBrick() {
	    	Path dir = FileSystems.getDefault().getPath("C:\\TEMP\\sensors\\filetrigger\\tobrick");
	        WatchKey key= null;
			try {
				WatchService watcher = FileSystems.getDefault().newWatchService();				
				key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
				for (;;) {
			       try {
			            key = watcher.take();
			        } catch (InterruptedException x) {
			            return;
			        }
			        for (WatchEvent<?> event: key.pollEvents()) {
			            WatchEvent.Kind<?> kind = event.kind();
				        System.out.format("kind  %s%n", kind);
				            // OVERFLOW events can arrive even though they were not registered and
				            // carry no file name, so they are skipped.
				            if (kind == StandardWatchEventKinds.OVERFLOW) {
				                continue;
				            } else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
					                @SuppressWarnings("unchecked")
									WatchEvent<Path> ev = (WatchEvent<Path>)event;
					                Path filename = ev.context();
				                System.out.format("ITS AN ENTRY_CREATE EVENT %s%n ", filename);
				                System.out.println("********************************************************************************");
				                System.out.println("********************************************************************************");
				                System.out.println("********************************************************************************");
				                System.out.println("********************************************************************************");
				                System.out.format("THIS IS THE SINGLETON %s%n ", SerialReceiver8.getXbeeSingleton());
				            } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
					                @SuppressWarnings("unchecked")
									WatchEvent<Path> ev = (WatchEvent<Path>)event;
					                Path filename = ev.context();
				                System.out.format("ITS AN ENTRY_DELETE EVENT %s%n ", filename);
				            } else {
				            	System.out.println("THIS EVENT TYPE IS NOT SUPPORTED");
				                @SuppressWarnings("unchecked")
								WatchEvent<Path> ev = (WatchEvent<Path>)event;
				                Path filename = ev.context();
			
				                try {
				                    Path child = dir.resolve(filename);
				                    if (!Files.probeContentType(child).equals("text/plain")) {
				                        System.err.format("New file '%s'" +
				                            " is not a plain text file.%n", filename);
				                        continue;
				                    }
				                } catch (IOException x) {
				                    System.err.println(x);
				                    continue;
				                }
				                System.out.format("Emailing file %s%n", filename);
				            }
				    }
		
				    // The key must be reset to receive further events. false means the directory
				    // can no longer be watched, which ends the loop.
				    boolean valid = key.reset();
				    if (!valid) {
				        break;
				    }
				}
			} catch (IOException x) {
				System.err.println(x);
			}

	    }
		
	 
	}

	private static Timestamp currentTimestamp() {
		Date d = new java.util.Date();
		Timestamp now = new Timestamp(d.getTime());
		return now;
	}



	/**
	 * Measures the time between two consecutive clock reads and prints it in seconds with
	 * DECIMAL32 precision; it does no radio work.
	 */
	@Override
	public void run() {
		long startime = System.currentTimeMillis();
		System.out.println("=========================> start Thread()");
		long endtime = System.currentTimeMillis();
		BigDecimal timeDiffMS = new BigDecimal(endtime - startime);
		BigDecimal timeDiffS = timeDiffMS.divide(new BigDecimal(1000), MathContext.DECIMAL32);
		System.out.println("DURATION ="+ timeDiffS + " s");
		System.out.println("<========================= end Thread() DURATION ="+ timeDiffS +" s");
	}
	

	/**
	 * Fetches the XBee from XBeeSingleton on first use and pauses 10 ms, then returns the cached
	 * instance on later calls.
	 */
	public static XBee getXbeeSingleton() {
		if (xbeeSingleton == null) {
			xbeeSingleton = XBeeSingleton.getInstance().getXbee();
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return xbeeSingleton;
	}


	public static void setXbeeSingleton(XBee xbeeSingleton) {
		SerialReceiver8.xbeeSingleton = xbeeSingleton;
	}


	/**
	 * An input of 47 characters that contains a blank is passed through unchanged. A 16-character
	 * input gets a blank after every second character, e.g. "0013A200ABCDEF01" becomes "00 13 A2
	 * 00 AB CD EF 01 " with a trailing blank. Any other input yields "".
	 */
	private String transformStringToValid64BitXBeeAddress(String addr) {
		String retval = "";
		if (addr.contains(" ") && addr.length() == 47) {
			retval = addr;
		} else if (addr.length() == 16) {
			/* assume a 16 char hex XBee 64 bit address - add a blank after every byte */
			for (int i=0; i<16; i++) {
				retval = retval + addr.charAt(i);
				if (((i+1) % 2) == 0)
					retval = retval + " ";
			}
		} else {
			return retval;
		}
		return retval;
	}

	/**
	 * Sleeps for ms milliseconds and logs the elapsed time. An interruption is logged, and the
	 * method returns early.
	 */
	private static void goWasteTime(long ms){
		logger.debug("-----> goWasteTime(" + ms + ")");
		long start = System.currentTimeMillis();
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			logger.error("ERROR WHILE SLEEPING!!!", e);
			e.printStackTrace();
		}
		long end = System.currentTimeMillis();
		// Division keeps the scale of the dividend, which is 0, so FLOOR rounds down to whole
		// seconds, e.g. 2003 ms logs 2.
		BigDecimal res = new BigDecimal(end-start).divide(new BigDecimal(1000), RoundingMode.FLOOR);
		logger.debug("<----- goWasteTime(" + ms + ") 	WASTED = [" + res + "] s" );
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}


	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}


	/**
	 * Milliseconds since startTimestamp, which the constructor sets.
	 */
	public long getUptimeAsLong() {
		long now = System.currentTimeMillis();
		long durationL = now - getStartTimestamp();
		return durationL;
	}
	

	/**
	 * Splits the uptime into whole days plus zero-padded hh:mm:ss. Example: 90061000 ms is 1 day
	 * with 3661000 ms left, which is 1 h, 1 min and 1 s, so it returns "1 days 01:01:01".
	 */
	public String getUptimeAsString() {
		long durationL = getUptimeAsLong();
		System.out.println("durationL " + durationL);
		long days = durationL / 1000 /60 /60 / 24;
		long restofdayMS = durationL - (days * 1000*60*60*24);
		long hours = restofdayMS / 1000/60/60;
		long restofHourMS = restofdayMS - (hours * 1000*60*60);
		long min = restofHourMS / 1000/60;
		long restofMinuteMS = restofHourMS - min * (1000*60);
		long sec = restofMinuteMS / 1000;
		String uptime = days + " days ";
		if (hours < 10) {
			uptime = uptime + "0" + hours + ":";
		} else {
			uptime = uptime +hours + ":";
		}
		if (min < 10) {
			uptime = uptime +"0"+ min + ":";
		} else {
			uptime = uptime + min + ":";
		}
		if (sec < 10) {
			uptime = uptime + "0"+sec;
		} else {
			uptime = uptime + sec;
		}
		System.out.println("days "+days + "	hours "+hours + "	min "+min+ "	sec "+sec);
		System.out.println("UPTIME: " + uptime);
		return uptime;
	}
	

}
