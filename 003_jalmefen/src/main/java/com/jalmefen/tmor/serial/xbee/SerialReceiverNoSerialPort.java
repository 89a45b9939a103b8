/*
 * Runs the base-station loop that works through a queue of to-brick request files when no serial
 * port can be used. The constructor probes the XBee radio once; main then starts the file-receiver
 * and queue-maintenance threads and loops forever. Each pass takes the oldest element from
 * XBeeDataQueueSingleton, routes it by filename and hands an existing file to parseFile. parseFile
 * turns command files into result objects via parseCommand, and turns other files into datagrams
 * on a static send FIFO. mainLoopBody then reads the result to delete the element, move it to the
 * error list or leave it queued. Results and queue snapshots go as JSON and text into the
 * presentation doc root, and on timers the loop logs one-wire sensor readings and prunes old
 * files.
 */
package com.jalmefen.tmor.serial.xbee;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.tmor.serial.config.LogHelper;
import com.jalmefen.tmor.serial.filetrigger.FileMonitorToBrickSingleton;
import com.jalmefen.tmor.serial.pi.DSSensor;
import com.jalmefen.tmor.serial.pi.dto.DSSensorResultDTO;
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
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeException;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.XBeeTimeoutException;
import com.rapplogic.xbee.util.ByteUtils;

import flexjson.JSONSerializer;
import flexjson.transformer.DateTransformer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;

/**
 * Also a Runnable, but run() only times and prints its own short body; the working entry point is
 * main.
 */
public class SerialReceiverNoSerialPort extends SerialReceiverAbstract implements Runnable {

	private static final Logger logger = Logger.getLogger(SerialReceiverNoSerialPort.class);
	private static final Logger loggerfile = Logger.getLogger("requestLogger");

	/**
	 * Static, so every instance and every parseFile call share one FIFO of datagrams;
	 * setSend_fifo_buffer swaps the whole queue object rather than its contents.
	 */
	private static Queue<String> send_fifo_buffer = new LinkedList<String>();
	private static long printoutcounterDispl = 0;
	/**
	 * Filled by getXbeeSingleton on first use; null means not yet fetched, so setting it back to
	 * null makes the next get fetch it again.
	 */
	private static XBee xbeeSingleton = null;
	private static ArrayList<XBeeDataTransportObject> latestDataInQueue = new ArrayList<XBeeDataTransportObject>();

	/**
	 * Set true only after xbee.open succeeds, so the constructor's finally block closes the port
	 * only when it was really opened.
	 */
	private boolean isXBEERadioMounted = false;

	static Thread toBrickFileListener;

	/**
	 * Fallback receiver that is used when no serial port is available.
	 * */
	public SerialReceiverNoSerialPort() {
		logger.info("-----> SerialReceiverNoSerialPort.SerialReceiverNoSerialPort()");
		logger.info("\t Initializing SerialReceiverNoSerialPort V9.0 for WRAPPING MISSING SERIAL PORT");
		logger.info("\t WHEN THE SERAIL PORT CAN NOT BE OPENED, THEN THE THIS DUMMY CLASS IS RUNNING");
		logger.info("\t TIME STAMP: 20160609 1800");

		// On Linux RXTX reads the gnu.io.rxtx.SerialPorts system property to find port names, so
		// the configured comport is put there before the XBee open below.
		if (PropertiesFileReader.isRunEnvLinux()) {
			logger.info("\t We run on Linux");
			logger.info("\t 0a. Setting gnu.io.rxtx.SerialPorts in porperties");
			String serialPort = PropertiesFileReader.getInstance().getProperty("comport");
			System.setProperty("gnu.io.rxtx.SerialPorts", serialPort);
		} else {
			logger.info("\t We run on Win - nothing to do");
		}

		// get XBee object from Singleton
		logger.info("\t 1a. Getting XBee Singleton");
		// The XBee object is taken from XBeeSingleton directly here, not through getXbeeSingleton,
		// so the static cache stays empty until main's loop first asks for it.
		XBee xbee = XBeeSingleton.getInstance().getXbee();
		logger.info("\t 1b. XBee Singleton = "+xbee);

		// prepare port
		logger.info("\t 2a. Get COM port for XBee communication");
		String port = PropertiesFileReader.getInstance().getProperty("comport");
		logger.info("\t 2b. COM Port used: " + port);

		// The radio is probed once: open at 9600 baud, then query SH and SL, the high and low
		// halves of the module's 64-bit address. In this class an XBeeException here is the
		// expected outcome and is only logged; construction goes on either way.
		try {
			logger.info("\t 3a. Prepare to open XBee communication");
			//connect to the radio module at 9600 baud
			xbee.open(port, 9600);
			logger.info("\t 3b. XBee open");

			isXBEERadioMounted = true;

			// query the address of the xbee coordinator
			logger.info("\t 3c. Prepare to check XBeE coordinator");
			// sendSynchronous returns a general XBeeResponse; the cast expects an
			// AtCommandResponse, and its value bytes are rendered as base-16 text for the log.
			String sh = ByteUtils.toBase16(((AtCommandResponse)xbee.sendSynchronous(new AtCommand("SH"))).getValue());
			String sl = ByteUtils.toBase16(((AtCommandResponse)xbee.sendSynchronous(new AtCommand("SL"))).getValue());

			logger.info("\t 3d. XBeE coordinator addess: " + sh + "," + sl);
			logger.info("\t 3e. Register XBeE coordinator exists");

		} catch (XBeeException e) {
			// XBeeTimeoutException is a subclass of XBeeException, so a timed-out SH or SL query
			// also lands here after the port was opened, and the port is still closed in finally.
			logger.info("\t 3b. XBee can not be opened or cant be closed");

			e.toString();
			logger.error("\t 4  THIS IS THE CORRECT BEHAVIOUR, AS WE USE THe NO SERIAL PORT VERSION : ");
			logger.error("\t    WOULD A SERIAL PORT EXIST/BE AVAILABLE THE SerialReceiverWithSerialPort VERSION WOULD BE CALLED");

		} finally {
			if (isXBEERadioMounted) {
				logger.info("\t 4a. Prepare to close XBee communication");
				// close connection
				xbee.close();
				logger.info("\t 4b. XBee closed");
			}
		}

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

		// The start time set here is written as serialStartTimeLongString into the heartbeat JSON,
		// so it is taken once after the radio probe and before any queue work.
		setStartTimestamp(System.currentTimeMillis());

		// delete tobrick error queue and tobrick queue file from docroot
		try {
			// Queue text files left from an earlier run are removed. A failure is fatal and
			// rethrown as RuntimeException, which aborts construction and ends main through its
			// outer catch.
			cleanFileFromDocRoot("error_queue_content.txt");
			cleanFileFromDocRoot("tobrick_queue_content.txt");
		} catch (Exception r) {
			logger.fatal("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!");
			loggerfile.fatal("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!");
			throw new RuntimeException("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!", r);
		}

		logger.info("<----- SerialReceiver8.SerialReceiver8()");
	}

	/**  START PROGRAM HERE */
	public static void main(String[] args) {

		// An exception from construction or thread start reaches the outer catch and ends main.
		// Exceptions inside the loop are caught per pass instead, so one bad element does not stop
		// processing.
		try {
			SerialReceiverNoSerialPort mb = new SerialReceiverNoSerialPort();

			// start toBrick watchFile Thread
			ToBrickFileReceiverThread tbfrt = new ToBrickFileReceiverThread();
			// Both helper threads start only after construction succeeded, and the loop begins
			// after goWasteTime(2000).
			tbfrt.start();

			// start the queue maintenance thread
			QueueMaintenanceThread qmt = new QueueMaintenanceThread();
			qmt.start();
			goWasteTime(2000);

			// List the files in the to brick direcotry
			File folder = new File(PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
			folder.listFiles();
			long tsping = System.currentTimeMillis();
			System.currentTimeMillis();
			long timeout = System.currentTimeMillis();
			long deleteFilesDuration = System.currentTimeMillis();
			// firstRun forces the sensor printout on the first pass; tsping starts at the current
			// time and would otherwise wait the full interval.
			boolean firstRun = true;

			while (true) {
				long tsping2 = System.currentTimeMillis();
				// 1200000 ms is 20 minutes: sensor list and readings are logged on the first pass
				// and then each time 20 minutes have passed since the last printout, which resets
				// tsping.
				if ((tsping2 - tsping) > 1200000 || firstRun) {
					tsping = printOutInRegularInterval(tsping2);
					firstRun = false;
				}

				// delete superflous files from tobrick dir
				if ((tsping2 - deleteFilesDuration) > (300000)) {
					// 300000 ms is 5 minutes. Every 5 minutes files older than "2h" are removed
					// from both tobrick directories and the queue text files in the doc root are
					// rewritten; the timer restarts from this pass's time.
					logger.info("AFTER ["+((tsping2 - deleteFilesDuration)/1000)+"] s WE CLEAN THE filetrigger.dir.tobrick DIRECTORY");
					deleteFilesOlderThanFromDir("2h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
					deleteFilesOlderThanFromDir("2h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrickprocessed"));

					mb.writeQueueEntriesToFile();
					deleteFilesDuration = tsping2;
				}

				try {
					// timeout is passed through mainLoopBody, which returns it unchanged.
					timeout = mainLoopBody(mb, getXbeeSingleton(), timeout);
				} catch (Exception rd) {
					logger.fatal("FATAL: LOGGING NEEDS TO BE IMPROVED WE CATCHED AN EXCPETION IN THE MAIN LOOP BODY - FOR NOW THIS EXPECTION WAS CATCHED: ", rd);
					logger.fatal("FATAL: MESSAGE OF THE EXCEPTION ["+rd.getMessage()+"] AND ALL THE OTHER INFORMATION: "+rd.toString());
				}
			}
		} catch (Exception ex){
			logger.fatal("FATAL: SOMETHING WENT WRONG - LOGGING NEEDS TO BE IMPROVED - FOR NOW THIS EXPECTION WAS CATCHED: ", ex);
			logger.fatal("FATAL: MESSAGE OF THE EXCEPTION ["+ex.getMessage()+"] AND ALL THE OTHER INFORMATION: "+ex.toString());
		}
	}

	/**
	 * Synchronized on the receiver instance, so two rewrites through this method cannot
	 * interleave. Skipped when the doc root is not a directory; the error queue file is written
	 * before the tobrick queue file.
	 */
	private synchronized void writeQueueEntriesToFile() {

		boolean isWARThere = isPresentationWarDeployed();
		if (isWARThere) {
			XBeeDataQueueSingleton dataqueue = XBeeDataQueueSingleton.getInstance();
			String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
			writeErrorQueueToTextFile(dataqueue, docroot);
			writeToBrickQueueToTextFile(dataqueue, docroot);
		}
	}

	/**
	 * Builds one header line plus one line per queued element, formatted as "[index]\t\ttoString";
	 * e.g. two elements give three lines with [0] and [1]. An empty queue replaces all of it with
	 * one NO ELEMENT line. The list is fetched from the singleton again on every iteration, so its
	 * size is re-read each time.
	 */
	private void writeToBrickQueueToTextFile(XBeeDataQueueSingleton dataqueue, String docroot) {
		String sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format( new Date( System.currentTimeMillis() ) );
		String toBrickQueueContent="TO BRICK QUEUE LIST CREATED TIMESTAMP: "+sdf+"\n";
		for (int i = 0; i < dataqueue.obtainToBrickDataList().size(); i++) {
			ToBrickFileQueueElementDataObject tbefqedo = dataqueue.obtainToBrickDataList().get(i);
			toBrickQueueContent=toBrickQueueContent+"["+i+"]"+"\t\t"+tbefqedo.toString()+"\n";
		}
		if (dataqueue.obtainToBrickDataList().size()==0) {
			toBrickQueueContent="NO ELEMENT IN TO BRICK QUEUE AT ["+sdf+"]";
		}

		// now write file
		try {
			// delete it
			cleanFileFromDocRoot("tobrick_queue_content.txt");
			// now write new content
			Files.write(Paths.get(docroot+"tobrick_queue_content.txt"), toBrickQueueContent.getBytes(), StandardOpenOption.WRITE);
		} catch (IOException e) {
			// StandardOpenOption.WRITE without CREATE requires the file to exist at write time; a
			// missing file raises an IOException that ends up here. The bytes come from getBytes
			// with the platform default charset.
			logger.fatal("FATAL ERROR: WhILE WRITING DOC ROOT tobrick_queue_content.txt", e);
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as the tobrick queue writer but over obtainToBrickErrorDataList into
	 * error_queue_content.txt; the empty case formats a fresh timestamp for its single line.
	 */
	private void writeErrorQueueToTextFile(XBeeDataQueueSingleton dataqueue, String docroot) {

		String sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format( new Date( System.currentTimeMillis() ) );
		String errorqueueContent="ERROR QUEUE LIST CREATED TIMESTAMP: "+sdf+"\n";
		for (int i = 0; i < dataqueue.obtainToBrickErrorDataList().size(); i++) {
			ToBrickErrorFileQueueElementDataObject tbefqedo = dataqueue.obtainToBrickErrorDataList().get(i);
			errorqueueContent=errorqueueContent+"["+i+"]"+"\t\t"+tbefqedo.toString()+"\n";
		}
		if (dataqueue.obtainToBrickErrorDataList().size()==0) {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
			errorqueueContent="NO ELEMENT IN ERROR QUEUE AT ["+sdf+"]";
		}
		// now write file
		try {
			// delete it
			cleanFileFromDocRoot("error_queue_content.txt");
			// now write new content
			Files.write(Paths.get(docroot+"error_queue_content.txt"), errorqueueContent.getBytes(), StandardOpenOption.WRITE);
		} catch (IOException e) {
			// The failure is logged and swallowed, so the tobrick queue file is still written and
			// the main loop's cleanup pass completes.
			logger.fatal("FATAL ERROR: WhILE WRITING DOC ROOT error_queue_content.txt", e);
			e.printStackTrace();
		}
	}

	/**
	 * Handles at most one queue element per call; when readOldestToBrick(9) returns null nothing
	 * happens. Otherwise the element is routed by filename, parsed if the file monitor still sees
	 * its file, and the result decides whether the element is deleted, moved to the error list or
	 * left queued for a later pass.
	 */
	private static long mainLoopBody(SerialReceiverNoSerialPort mb, XBee xbee, long timeoutts) {

		XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton.getInstance();

		// read the oldest element in the queue
		ToBrickFileQueueElementDataObject element = toBrickQueue.readOldestToBrick(9);
		XBeeComandResultObject directResultFromXBeeReuqest = null;

		if (element!=null) {

			// Order matters: HEARTBEAT_ is tested before the BASESTATION test, so heartbeat files
			// get a pause instead of going to the error list even if their name lacks BASESTATION.
			// The pause is 200 ms per read of the element, e.g. a reading counter of 3 gives 600
			// ms.
			if (element.getFilename().toString().contains("HEARTBEAT_")) {
				goWasteTime(200*element.getReadingCounter());
				// no serial port
			} else if (element.getFilename().toString().contains("findall")) {
				// Names containing findall, and below any name without BASESTATION, are moved to
				// the error list tagged NO_SERIAL_PORT. Processing does not stop after the move,
				// so the file is still parsed below if it exists.
				toBrickQueue.moveFromToBrickToErrorListContainingCharSequence(element.getFilename().toString(), "NO_SERIAL_PORT");
			} else if (!element.getFilename().toString().contains("BASESTATION")) { // no serial port for other devices either
				toBrickQueue.moveFromToBrickToErrorListContainingCharSequence(element.getFilename().toString(), "NO_SERIAL_PORT");
			} else { // BASESTATION
				goWasteTime(200*element.getReadingCounter());
			}

			File theNewOne = element.getFilename();

			logger.info("-------------------------------------------------------------------------------------------------------");
			logger.info("theNewOne Abso: " + theNewOne.getAbsolutePath());
			logger.info("theNewOne Pare: " + theNewOne.getParent());
			logger.info("theNewOne Path: " + theNewOne.getPath());
			logger.info("theNewOne File: " + theNewOne.getName() + "\t CREATED: "+element.getReceivedTimestampFormated());
			logger.info("Element Counter: " + element.getReadingCounter());
			logger.info("-------------------------------------------------------------------------------------------------------");

			// use the request log file
			loggerfile.info("NEW RQT: "+ LogHelper.writeShortFileName(theNewOne.getName()) +"\t CREATED: " + element.getReceivedTimestampFormated()+"\t COUNTER: "+element.getReadingCounter());
			// PARSE FILE TO XBEE DATA GRAM or THAT ONE READS PI SHIELD DEFECT
			boolean exists = FileMonitorToBrickSingleton.getInstance().isFileExistant(theNewOne.getAbsolutePath());
			// Existence is asked of FileMonitorToBrickSingleton, not File.exists; a missing file
			// is only logged and the element stays queued.
			if (exists) {
				directResultFromXBeeReuqest = mb.parseFile(theNewOne, xbee);

				// A non-empty result string has three outcomes: a ZNET TX status with all three
				// markers removes the element from the queue; the heartbeat marker removes it from
				// the queue and its file; anything else is logged and left queued. A null result,
				// as returned for data files, matches neither this nor the next branch, so those
				// elements stay queued too.
				if (directResultFromXBeeReuqest!=null &&
					directResultFromXBeeReuqest.getXbeeResultAsString()!=null &&
					directResultFromXBeeReuqest.getXbeeResultAsString().length()!=0) {

					// is the value in the response parsable, without error, and the result is valid?
					if (directResultFromXBeeReuqest.getXbeeResultAsString().contains("apiId=ZNET_TX_STATUS_RESPONSE")
							&& directResultFromXBeeReuqest.getXbeeResultAsString().contains("deliveryStatus=SUCCESS")
							&& directResultFromXBeeReuqest.getXbeeResultAsString().contains("error=false")
							) {

						// valid response - remove it from the queue
						logger.info("WE HAVE AN IMMEDIATE RESPONSE FROM THE XBEE RADIO MODULE WHICH IS VALID - LETS PROCESS IT");
						logger.info("XBEE RESULT STRING: "+directResultFromXBeeReuqest.getXbeeResultAsString());
						logger.info("CORRELID : "+directResultFromXBeeReuqest.getCorrelID());
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.deleteContainingCharSequenceToBrick(directResultFromXBeeReuqest.getCorrelID());

					} else if (directResultFromXBeeReuqest instanceof JSONXBeeCommandHeartBeatObject &&
							directResultFromXBeeReuqest.getXbeeResultAsString()!=null &&
							directResultFromXBeeReuqest.getXbeeResultAsString().equalsIgnoreCase("HEARTBEAT: SOME STRING TO SAY THAT WE WORKED DILLIGENTLY")
							) {

						// heartbeat worked - remove it from the queue and the file
						logger.info("HEARTBEAT WITH CORRELID ["+directResultFromXBeeReuqest.getCorrelID()+"] WORKED");
						// The compared heartbeat text is exactly the one parseCommand sets,
						// matched ignoring case; changing either side alone stops heartbeat
						// cleanup.
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.deleteContainingCharSequenceToBrickAndFile(directResultFromXBeeReuqest.getCorrelID());

					} else {

						logger.warn("%% A TROUBLESOME IMMEDIATE RESPONSE FROM THE XBEE RADIO MODULE WAS RECEIVED - HERE IT IS");
						logger.warn("%% XBEE RESULT STRING: "+directResultFromXBeeReuqest.getXbeeResultAsString());
						logger.warn("%% CORRELID : "+directResultFromXBeeReuqest.getCorrelID());
						logger.warn("%% SHORT FILENAME: "+LogHelper.writeShortFileName(theNewOne.getName()));
					}

					// result string is NULL or EMPTY - there wasn't any xbee radio data delievered
				} else if (directResultFromXBeeReuqest!=null &&
					(directResultFromXBeeReuqest.getXbeeResultAsString()==null ||
						directResultFromXBeeReuqest.getXbeeResultAsString().length()==0)){

					// An empty result string is normal for SHSL, which is then treated as done and
					// removed with its file. getCommand is null-checked first because getAtcommand
					// is called on it.
					if (directResultFromXBeeReuqest.getCommand()!=null &&
							directResultFromXBeeReuqest.getCommand().getAtcommand().equals("SHSL")) {
						logger.info("SHSL WITH CORRELID ["+directResultFromXBeeReuqest.getCorrelID()+"] WORKED");
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.deleteContainingCharSequenceToBrickAndFile(directResultFromXBeeReuqest.getCorrelID());

						// move the request to the error queue if the radio module is missing
					} else if (directResultFromXBeeReuqest.getCommand()!=null &&
							directResultFromXBeeReuqest.getResponseValue().contains("THE XBEE RADIO MODULE IS NOT PLUGGED IN") &&
							!directResultFromXBeeReuqest.isResponseOK()) {

						// Reached when the response value says the radio is not plugged in and
						// isResponseOK is false; the request is put in the error list tagged
						// NO_XBEE_RADIO_MODULE instead of being retried. Other empty results fall
						// through and stay queued.
						logger.warn("%% XBEE RADIO MODULE DOES NOT EXIST: ");
						logger.warn("%% WE MOVE REQUEST WITH CORREL ID ["+
								directResultFromXBeeReuqest.getCommand().getCorrelID()+
								"] TO ERROR QUEUE ");

						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.moveFromToBrickToErrorListContainingCharSequence(
								directResultFromXBeeReuqest.getCommand().getCorrelID(), "NO_XBEE_RADIO_MODULE");
					}

				}

			} else {
				logger.error("ERROR: THE FILE ["+LogHelper.writeShortFileName(theNewOne.getName())+"] DOES NOT EXIST");
			}
		}

		return timeoutts;
	}

	/**
	 * Reads the one-wire sensor list through DSSensor, logs each ID, then reads and logs each
	 * value with the READ SENSOR RESULT: prefix that the constructor names as grep key. Returns
	 * the time it was given, which main keeps as the new interval start.
	 */
	private static long printOutInRegularInterval(long tsping2) {
		long tsping = tsping2;

		// Runs exactly once and prints one separator line.
		for (int o = 0; o < 1; o++) {
			logger.info("===========================================================================");
		}
		logger.info("READ SENSORSLIST START");
		DSSensor ds = new DSSensor();
		ArrayList<String> piSensorList = ds.readSensorList();
		// iterate through list and get value
		for (int p = 0; p < piSensorList.size(); p++) {
			logger.info("["+p+"] SENSOR ID = ["+piSensorList.get(p)+"] ");
		}
		logger.info("READ SENSORSLIST END");

		logger.info("READ SENSORS START");
		// iterate through list and get value
		for (int p = 0; p < piSensorList.size(); p++) {
			// Each sensor is read separately by its ID, so the printout takes longer the more
			// sensors are listed.
			DSSensorResultDTO res = ds.readSensorValueWithID(piSensorList.get(p));
			logger.info("READ SENSOR RESULT: "+res);
		}
		logger.info("READ SENSORS END");

		for (int o = 0; o < 1; o++) {
			logger.info("===========================================================================");
		}
		return tsping;
	}

	/**
	 * Same pattern as the sensor printout, but writes the queue singleton's toString to the
	 * request log; returns its argument unchanged.
	 */
	private static long printOutInRegularIntervalQueue(long tsqueue) {
		long tsping = tsqueue;

		// QUEUE
		XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton.getInstance();
		for (int o = 0; o < 1; o++) {
			loggerfile.info("________________________________________________________________________________________________________");
		}
		loggerfile.info("READ QUEUE ENTRIES - START");
		loggerfile.info(toBrickQueue);
		loggerfile.info("READ QUEUE ENTRIES - END");
		for (int o = 0; o < 1; o++) {
			loggerfile.info("________________________________________________________________________________________________________");
		}

		return tsping;
	}

	/**
	 * to be called after the reply of the XBEE network was received
	 * */
	private static void deleteFilesWithCorrelIDFromDir(String correlID, String directory) {
		// Two passes over the directory: the first counts files whose content contains correlID
		// and throws unless exactly one matches, the second re-lists and deletes each matching
		// file. E.g. 0 or 2 matches log an error and delete nothing, and a subdirectory in the
		// listing also throws. All of these are caught at the end and only logged, so callers
		// never see a failure; a missing directory does nothing.
		logger.info("---> SerialReceiver5.deleteFilesWithCorrelIDFromDir("+correlID+", "+directory+")");
		try {
			// check if parameters are OK
			if (correlID==null || correlID.isEmpty() ) {
				logger.error("ERROR: PARAMETER correlID CAN NOT BE NULL OR EMPTY ");
				throw new RuntimeException("ERROR: PARAMETER correlID CAN NOT BE NULL OR EMPTY ");
			}

			// does file with correlID exist in tobrick Dir?
			long filecounter = 0;
			File dir = new File(directory);
			if (dir.exists()) {

				// does the file with the correl id exist?
				File[] listFiles = dir.listFiles();
				for (File listFile : listFiles) {
					if (listFile.isDirectory()) {
						logger.error("ERROR: FILE ["+listFile.getName()+"] IS A DIRECTORY - EXPECTED IS A FILE ");
						throw new RuntimeException("ERROR: FILE ["+listFile.getName()+"] IS A DIRECTORY - EXPECTED IS A FILE ");
					}

					// readFile returns an empty string for an unreadable file, so such a file
					// never counts as a match.
					String content = readFile(listFile.getPath());
					if (content.contains(correlID)) {
						filecounter++;
					}
				}
				logger.debug("["+filecounter+"] FILECOUNTER OF FILES CONTAINING CORRELID ["+correlID+"] FROM DIR ["+directory+"] ");

				// ONLY if we have ONE result, we can safely delete them - otherwise there might be some problems
				if (filecounter!=1) {
					logger.error("ERROR: CORRELID ["+correlID+"] IS FOUND ["+filecounter+"] IN DIRECTORY ["+directory+"]"
							+" -- WE ECPECTED TO FIND 1 OCCURENCE - SO THAT WE CAN DELETE IT");
					throw new RuntimeException("ERROR: CORRELID ["+correlID+"] IS FOUND ["+filecounter+"] IN DIRECTORY ["+directory+"]"
							+" -- WE ECPECTED TO FIND 1 OCCURENCE - SO THAT WE CAN DELETE IT");
				} else {
					// OK NOW WE DO DELETE
					File[] listFilesAgain = dir.listFiles();
					filecounter = listFilesAgain.length;
					for (File listFile : listFilesAgain) {

						// check if its file
						if (listFile.isDirectory()) {
							logger.error("ERROR: FILE ["+listFile.getName()+"] IS A DIRECTORY - EXPECTED IS A FILE ");
							throw new RuntimeException("ERROR: FILE ["+listFile.getName()+"] IS A DIRECTORY - EXPECTED IS A FILE ");
						}

						// only delete the file containing the correl id
						if (readFile(listFile.getPath()).contains(correlID)) {
							logger.debug("DELETE ["+listFile.getName()+"] FROM DIR ["+directory+"] WITH CORRELID ["+correlID+"]");
							listFile.delete();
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
	 * Decodes the whole file with the platform default charset; on IOException it logs and returns
	 * the empty string instead of throwing.
	 */
	private static String readFile(String path) {
		String retVal = "";
		try {
			byte[] encoded = Files.readAllBytes(Paths.get(path));
			retVal = new String(encoded);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR: READING FILE ["+Paths.get(path)+"]", e);
		}
		return retVal;
	}

	/**
	 * Waits 200 ms, then opens the configured comport at 9600 baud, the same rate as the
	 * constructor's probe; exceptions go to the caller.
	 */
	private static void openCOMPort(XBee xbee) throws XBeeException ,InterruptedException{
		Thread.sleep(200);
		//connect to the radio module at 9600 baud
		String port = PropertiesFileReader.getInstance().getProperty("comport");
		xbee.open(port, 9600);
	}

	/**
	 * try to parse the filename as XBEE request and execute this request over the XBEE Network
	 * @param filename - the filename which needs to be parsed this will be send via XBee Network
	 * @param xbees - needed to execute the XBEE COM action
	 * @return the contents of of the XBEE network reply
	 * */
	private XBeeComandResultObject parseFile(File filename, XBee xbees) {
		// isCommandFile and isFile(fn, "heartbeat") split files into plain commands, heartbeat
		// commands and data files. Only command files produce a return value; a data file is
		// turned into a datagram and appended to the shared send FIFO, and null is returned.
		logger.debug("----> parseFile("+filename+", "+xbees+") ");
		XBeeComandResultObject retval = null;
		FileMonitorToBrickSingleton fileaccess = FileMonitorToBrickSingleton.getInstance();
		String fn = filename.getAbsolutePath();

		// is it a command file
		boolean isCommand = fileaccess.isCommandFile(fn);

		// active file heartbeat
		boolean isHeartBeat = fileaccess.isFile(fn, "heartbeat");

		// check if the presentation WAR is deployed - if so, write JSON to disk
		boolean isWARThere = isPresentationWarDeployed();

		if (isCommand && !isHeartBeat) {
			// Overloads are chosen at compile time: result is typed XBeeComandResultObject, so the
			// call below always uses the plain writer and data_result_manage_brick_network.json,
			// whatever the runtime type.
			XBeeComandResultObject result = parseCommand(fileaccess, fn, xbees);
			retval = result;
			if (isWARThere) {
				writeResultJSONFile(result);
			} else {
				logger.warn("PRESENTATION WAR FILE MIGHT NOT BE DEPLOYED - DOC ROOT ["+ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION+"] IS NOT PRESENT ON FILE SYSTEM");
			}
		} else if (isCommand && isHeartBeat) {
			logger.info("ITS A HEARTBEAT");

			// Typed as Object so the instanceof check decides; only a
			// JSONXBeeCommandHeartBeatObject is returned and written, through the queue-aware
			// overload. Any other result is logged and null is returned.
			Object result = parseCommand(fileaccess, fn, xbees);

			// only write ... if result is valid
			if (result instanceof JSONXBeeCommandHeartBeatObject) {
				JSONXBeeCommandHeartBeatObject xrhbo = (JSONXBeeCommandHeartBeatObject)result;
				retval = xrhbo;

				if (isWARThere) {
					writeResultJSONFile(xrhbo);
				} else {
					logger.warn("PRESENTATION WAR FILE MIGHT NOT BE DEPLOYED - DOC ROOT ["+ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION+"] IS NOT PRESENT ON FILE SYSTEM");
				}
			} else {
				logger.error("ERROR: EXPECTED IS A XBeeResponseHeartBeatObject OBJ AS RESULT OF HEARTBEAT REQUEST - BUT RECEIVED ["+result+"] ["+result.getClass()+"]");
			}

		} else {

			// write to send queue
			XBeeDataTransportObject xbee = fileaccess.readFileAndReturnDataObject(fn);

			// produce datagram for XBEE
			String datagram = xbee.generateDataGram();

			// add to fifo buffer
			getSend_fifo_buffer().add(datagram);
		}
		// retval stays null on the data-file path, which mainLoopBody treats as leave-in-queue.
		logger.debug("<---- parseFile("+filename+", "+xbees+") retval= "+retval);
		return retval;
	}

	/**
	 *
	 * @param fileaccess the class importet here which deals with the access towards the filetrigger.dir.tobrick directory
	 * @param fn the filename
	 * @param xbee - this is the Xbee which is needed to handle the Xbee communication
	 * @return the XBeeComandResultObject result msg
	 * */
	private XBeeComandResultObject parseCommand(FileMonitorToBrickSingleton fileaccess, String fn, XBee xbee) {
		// Only brick ID BASESTATION is served; any other brick gets the built result with
		// responseOK false and an error text naming the command and the missing serial port.
		// Within BASESTATION the at-command is matched ignoring case: readOW replaces the result,
		// sendPLIST and sendSLIST both make the same sensor-list call and keep the plain result,
		// and heartbeat wraps the queue. Other base-station commands return the plain result built
		// from cmd.
		logger.debug("-----> parseCommand("+fn+", "+xbee+") ");
		XBeeComandObject cmd = fileaccess.readCommandFileAndReturnDataObject(fn);
		XBeeComandResultObject result = new XBeeComandResultObject(cmd);

		// Unlike the at-command checks, this brick ID comparison is case-sensitive.
		if (cmd.getBrickid().equals("BASESTATION")) {

			// short pause before handling a base station command
			goWasteTime(200);

			// READ COMMAND FROM ONE WIRE BRICK
			if (cmd.getAtcommand().equalsIgnoreCase("readOW")) {
				result = SerialReceiverCommands.sendREADOW_BASIS(cmd);

			} else if (cmd.getAtcommand().equalsIgnoreCase("sendPLIST")) {
				SerialReceiverCommands.sendSENSORLIST_BASIS(cmd);

			} else if (cmd.getAtcommand().equalsIgnoreCase("sendSLIST")) {
				SerialReceiverCommands.sendSENSORLIST_BASIS(cmd);

				// HEARTBEAT
			} else if (cmd.getAtcommand().equalsIgnoreCase("heartbeat")) {

				// wrap queue content into the heartbeat JSON container
				XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton.getInstance();
				// The container is built from the queue singleton and stamped with the command's
				// own timestamp, separate from the handling time set on result below.
				JSONQueueContainer heartbeatJSON = new JSONQueueContainer(toBrickQueue);
				heartbeatJSON.setTimeStampOfSending(cmd.getTimestamp());

				// Marker text that mainLoopBody compares to recognise a finished heartbeat; keep
				// both in step.
				result.setXbeeResultAsString("HEARTBEAT: SOME STRING TO SAY THAT WE WORKED DILLIGENTLY");
				result.setTimestampNow();
				// The heartbeat object wraps the filled result together with the queue container,
				// which the queue-aware JSON writer serializes.
				JSONXBeeCommandHeartBeatObject result2 = new JSONXBeeCommandHeartBeatObject(result, heartbeatJSON);
				result = result2;
			}

		} else {
			result.setCommand(cmd);
			result.setResponseValue("ERROR: THIS COMMAND ["+cmd.getAtcommand()+"] IS NOT KNOWN!!!" + " "+
					"PAYLOAD: NULL"+ "\t"+
					"RESPONSE: SERIAL PORT NOT PRESENT - CHECK THE SERiAL PORT CONFIGURATION");
			result.setResponseOK(false);
		}
		logger.debug("<----- parseCommand("+fn+", "+xbee+") result= "+result);
		return result;
	}

	/**
	 * writes the heartbeat result including uptime and start time information
	 * */
	private void writeResultJSONFile(JSONXBeeCommandHeartBeatObject result) {

		// Fills in timestamp, uptime and start time, then deep-serializes a one-element list into
		// data_result_manage_brick_network_queues.json with dates as yyyy-MM-dd HH:mm:ss.
		// deepSerialize follows nested collections, so the excludes strip the java.io.File bean
		// properties of each queued filename, such as freeSpace or canonicalPath, from both lists.
		logger.debug("---> writeResultJSONFile()");
		result.setTimestampNow();

		// write uptime into the JSON
		result.setSerialUptimeString(getUptimeAsString());
		result.setSerialUptimeLongString(getUptimeAsLong()+"");
		result.setSerialStartTimeLongString(getStartTimestamp()+"");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// Milliseconds appear only in this log line; the JSON carries the start time as a
		// millisecond long string.
		String strstarime = sdf.format(new Timestamp(getStartTimestamp()));
		logger.info("SERIAL UPTIME ["+result.getSerialUptimeString()+"] OR IN ms ["+result.getSerialUptimeLongString()+"] - START TIME WAS: ["+strstarime+"]");

		ArrayList<XBeeComandResultObject> res = new ArrayList<XBeeComandResultObject>();
		res.add(result);
		// prepareFile opens a FileWriter without append, so each call replaces the earlier
		// content. It returns null when the doc root is missing or the open fails; bw.write on
		// null then throws, which the generic catch below logs.
		BufferedWriter bw = prepareFile("data_result_manage_brick_network_queues.json");
		JSONSerializer serializer = new JSONSerializer().transform(new DateTransformer("yyyy-MM-dd HH:mm:ss"), Date.class);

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

				.exclude("*.class")
				.deepSerialize(res);

		try {
			bw.write(val);
			logger.info("WE WROTE JSON FILE data_result_manage_brick_network_queues.json SUCCESSFULLY");
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 1: ", e);
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 2: ", ex);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					logger.error("ERROR CLOSING JSON FILE: ", e);
				}
			}
			logger.debug("<--- writeResultJSONFile()");
		}
	}

	/**
	 * Plain counterpart: flexjson's shallow serialize, which leaves out collection fields unless
	 * included, writes to data_result_manage_brick_network.json with no uptime fields.
	 */
	private void writeResultJSONFile(XBeeComandResultObject result) {

		logger.debug("---> writeResultJSONFile()");
		result.setTimestampNow();
		ArrayList<XBeeComandResultObject> res = new ArrayList<XBeeComandResultObject>();
		res.add(result);
		BufferedWriter bw = prepareFile("data_result_manage_brick_network.json");
		JSONSerializer serializer = new JSONSerializer().transform(new DateTransformer("yyyy-MM-dd HH:mm:ss"), Date.class);
		String val = serializer.exclude("*.class").serialize(res);
		try {
			bw.write(val);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 1: ", e);
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 2: ", ex);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					logger.error("ERROR CLOSING JSON FILE: ", e);
				}
			}
			logger.debug("<--- writeResultJSONFile()");
		}
	}

	/**
	 * @return the send_fifo_buffer
	 */
	public Queue<String> getSend_fifo_buffer() {
		return send_fifo_buffer;
	}

	/**
	 * prepareFile - opens a writer for the given file in the presentation doc root
	 * @param filename - the filename to prepare file to write to
	 * @return a BufferedWriter for the file, or null if the presentation WAR is not deployed or the file can not be opened
	 * */
	protected BufferedWriter prepareFile(String filename) {
		// The returned writer starts from empty content because FileWriter is opened without
		// append; the caller owns it and must close it. Null is returned when the doc root is not
		// a directory or an IOException occurs.
		BufferedWriter bw = null;
		if (isPresentationWarDeployed()) {
			try {
				String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
				logger.debug("prepareFile("+filename+") to: "+docroot+filename);
				File file = new File(docroot+filename);
				if (!file.exists()) {
					file.createNewFile();
				}
				FileWriter fw = new FileWriter(file.getAbsoluteFile());
				bw = new BufferedWriter(fw);

			} catch (IOException e) {
				e.printStackTrace();
				logger.error("ERROR WRITING FILE ["+filename+"]: ", e);
			}
		}
		return bw;
	}

	/**
	 * @return if the directory ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION exists
	 * */
	protected boolean isPresentationWarDeployed() {
		// A null DOC_ROOT_PRESENTATION is a configuration error and throws rather than returning
		// false. Otherwise the result is true only when the path names an existing directory, so a
		// plain file at that path counts as not deployed.
		boolean retval = false;
		String docroot = null;
		docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
		if (docroot==null) {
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
	 * @param fifo_buffer the send_fifo_buffer to set
	 */
	public void setSend_fifo_buffer(Queue<String> fifo_buffer) {
		SerialReceiverNoSerialPort.send_fifo_buffer = fifo_buffer;
	}

	/**
	 * Receive loop over the XBee singleton: each pass opens the port, waits up to 2000 ms for one
	 * packet, prints its raw bytes to stdout and closes the port in finally. Timeouts between
	 * packets are swallowed; other exceptions are printed and the loop goes on.
	 */
	class XBeeReceiverThread extends Thread {
		private Thread t;
		private String threadName;

		XBeeReceiverThread(String name) {
			threadName = name;
			System.out.println("Creating " +  threadName );
		}

		/**
		 * Overrides Thread.start to run this object inside a separately created named Thread; the
		 * null check turns a second start call into a no-op instead of an
		 * IllegalThreadStateException.
		 */
		public void start () {
			System.out.println("Starting " +  threadName );
			if (t == null) {
				t = new Thread (this, threadName);
				t.start ();
			}
		}

		public void run() {
			System.out.println("Running " +  threadName );
			while(true) {
				XBee xbee = null;
				try {
					xbee = XBeeSingleton.getInstance().getXbee();
					openCOMPort(xbee);

					// wait up to 2 seconds for an rx packet
					XBeeResponse response = xbee.getResponse(2000);

					// getRawPacketBytes gives one int per packet byte, printed space-separated on
					// one line.
					int[] i = response.getRawPacketBytes();
					System.out.println("DATA RECEIVED START -------------------------------------------------------------------------------------------------");
					for (int j = 0; j < i.length; j++) {
						System.out.print(" "+i[j]);
					}
					System.out.println("\n------------------------------------------------------------------------------------------------- DATA RECEIVED END");

				} catch (XBeeTimeoutException e) {
					// swallow
				} catch (Exception exc) {
					exc.printStackTrace();
				} finally {
					xbee.close();
				}

			}
		}

		/**
		 * Watches a fixed directory for file creation and deletion and prints each event. The
		 * outer loop runs while key.reset() reports the key still valid, and an interrupt during
		 * take ends the method. Create and delete events go straight to the next event after
		 * printing; OVERFLOW, which means events were dropped, is skipped.
		 */
		private void nioFileListenerToBrick() {

			Path dir = FileSystems.getDefault().getPath("C:\\TEMP\\sensors\\filetrigger\\tobrick");

			WatchKey key = null;
			try {
				WatchService watcher = FileSystems.getDefault().newWatchService();
				key = dir.register(watcher,
						StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_DELETE);

				for (boolean valid=true; valid; valid = key.reset()) {
					try {
						key = watcher.take();
					} catch (InterruptedException x) {
						return;
					}

					for (WatchEvent<?> event : key.pollEvents()) {

						WatchEvent.Kind<?> kind = event.kind();
						System.out.format("kind  %s%n", kind);

						if (kind == StandardWatchEventKinds.OVERFLOW) {
							// events may be lost or discarded
							continue;
						}

						// creation of new file
						if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
							@SuppressWarnings("unchecked")
							WatchEvent<Path> ev = (WatchEvent<Path>) event;
							Path filename = ev.context();
							System.out.format("ITS AN ENTRY_CREATE EVENT %s%n ", filename);
							System.out.println("********************************************************************************");
							System.out.println("********************************************************************************");
							System.out.println("********************************************************************************");
							System.out.println("********************************************************************************");
							System.out.format("THIS IS THE SINGLETON %s%n ", SerialReceiverNoSerialPort.getXbeeSingleton());
							continue;
						} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
							@SuppressWarnings("unchecked")
							WatchEvent<Path> ev = (WatchEvent<Path>) event;
							Path filename = ev.context();
							System.out.format("ITS AN ENTRY_DELETE EVENT %s%n ", filename);
							continue;
						} else {
							System.out.println("THIS EVENT TYPE IS NOT SUPPORTED");
						}

						// Only events of other kinds reach here; the child path's probed content
						// type must be text/plain, otherwise the event is skipped with a message.
						@SuppressWarnings("unchecked")
						WatchEvent<Path> ev = (WatchEvent<Path>) event;
						Path filename = ev.context();

						try {
							Path child = dir.resolve(filename);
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


				}
			} catch (IOException x) {
				System.err.println(x);
			}
		}
	}


	/**
	 * Measures the time between two back-to-back clock reads and prints it in seconds; DECIMAL32
	 * caps the quotient at 7 significant digits, e.g. 1234 ms prints as 1.234 s.
	 */
	public void run() {
		long startime = System.currentTimeMillis();
		System.out.println("=========================> start Thread()");

		long endtime = System.currentTimeMillis();
		BigDecimal timeDiffMS = new BigDecimal(endtime - startime);
		BigDecimal timeDiffS = timeDiffMS.divide(new BigDecimal(1000) ,MathContext.DECIMAL32);
		System.out.println("DURATION ="+timeDiffS+" s");
		System.out.println("<========================= end Thread() DURATION ="+timeDiffS+" s");
	}

	/**
	 * Lazy cache of the XBee object: the first call fetches it and pauses 10 ms, later calls
	 * return the cached object. main passes the result to mainLoopBody on every pass.
	 */
	public static XBee getXbeeSingleton() {
		if (xbeeSingleton==null) {
			xbeeSingleton = XBeeSingleton.getInstance().getXbee();

			// short pause after obtaining the singleton
			try {
				Thread.sleep(10);
			} catch (Exception d){
				logger.error(d);
			}
		}
		return xbeeSingleton;
	}

	/**
	 * Replacing the cached XBee changes what every later getXbeeSingleton call returns, including
	 * main's loop.
	 */
	public static void setXbeeSingleton(XBee xbeeSingleton) {
		SerialReceiverNoSerialPort.xbeeSingleton = xbeeSingleton;
	}
}
