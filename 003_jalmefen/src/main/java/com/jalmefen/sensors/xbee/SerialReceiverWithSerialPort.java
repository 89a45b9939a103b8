/*
 * Drives the base station's XBee radio link and the request queue that feeds it. The constructor
 * probes the radio once, and `main` then opens the shared XBee connection and loops forever. Each
 * pass takes the oldest to-brick request from XBeeDataQueueSingleton and runs it through
 * `parseFile` and `parseCommand`. From the immediate result it drops the request, moves it to the
 * error queue or leaves it queued; it then polls the radio up to three times and routes each frame
 * by its type. Static state (the XBee handle, a send FIFO, a four-slot analog sample buffer and a
 * two-minute list of received correlation IDs) is shared between these calls. Local sensors are
 * read every 20 minutes, trigger directories and queue dumps are maintained every 5 minutes, and
 * result files are written into the presentation doc root only when that directory exists.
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
import com.jalmefen.sensors.util.TimeStampProducer;
import com.jalmefen.sensors.xbee.dto.JSONQueueContainer;
import com.jalmefen.sensors.xbee.dto.JSONXBeeCommandHeartBeatObject;
import com.jalmefen.sensors.xbee.dto.ToBrickErrorFileQueueElementDataObject;
import com.jalmefen.sensors.xbee.dto.ToBrickFileQueueElementDataObject;
import com.jalmefen.sensors.xbee.dto.XBeeComandObject;
import com.jalmefen.sensors.xbee.dto.XBeeComandResultObject;
import com.jalmefen.sensors.xbee.dto.XBeeDataTransportObject;
import com.jalmefen.sensors.xbee.thread.QueueMaintenanceThread;
import com.jalmefen.sensors.xbee.thread.ToBrickFileReceiverThread;
import com.jalmefen.tmor.serial.xbee.dto.ADRawValuesDTO;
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
import com.rapplogic.xbee.api.zigbee.ZNetRxIoSampleResponse;
import com.rapplogic.xbee.api.zigbee.ZNetRxResponse;
import com.rapplogic.xbee.api.zigbee.ZNetTxRequest;
import com.rapplogic.xbee.api.zigbee.ZNetTxStatusResponse;
import com.rapplogic.xbee.util.ByteUtils;
import com.rapplogic.xbee.util.DoubleByte;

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
import java.util.StringTokenizer;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.log4j.Logger;

/**
 * Runs only through the static `main` loop; its `run()` method does no radio work and only prints
 * the elapsed time between two clock readings.
 */
public class SerialReceiverWithSerialPort extends SerialReceiverAbstract implements Runnable {

	private static final Logger logger = Logger.getLogger(SerialReceiverWithSerialPort.class);

	/**
	 * Every line written through this logger goes to the request log, separate from the class
	 * logger, so request history can be grepped apart from diagnostics.
	 */
	private static final Logger loggerfile = Logger.getLogger("requestLogger");

	/**
	 * Holds at most the four newest analog sample sets taken from ZNetRxIoSampleResponse frames;
	 * adding a fifth evicts the oldest, so readCoordiADC always sees between zero and four recent
	 * samples.
	 */
	private static final Buffer adInputSampling = new CircularFifoBuffer(4);

	/**
	 * parseFile appends composed datagrams here for data files that are not command files; the
	 * getter and setter below expose it, and the setter can swap in a different queue.
	 */
	private static Queue<String> send_fifo_buffer = new LinkedList<String>();

	/**
	 * Incremented only when a timeout log line is actually printed, which mainLoopBody allows at
	 * most once a minute, so the number counts printed lines rather than raw timeouts.
	 */
	private static long printoutcounterDispl = 0;

	/**
	 * Filled lazily by getXbeeSingleton and reused by every main loop pass, so all polling goes
	 * through one XBee object.
	 */
	private static XBee xbeeSingleton = null;

	/**
	 * Remembers each newly accepted ZNetRxResponse; isAlreadyReceived drops entries older than
	 * 120000 ms, so a correlation ID counts as a duplicate for two minutes only.
	 */
	private static ArrayList<XBeeDataTransportObject> latestDataInQueue = new ArrayList<XBeeDataTransportObject>();

	/**
	 * Set once in the constructor and used by writeResultJSONFile to report uptime and start time
	 * in the heartbeat JSON.
	 */
	private long startTimestamp = 0;

	/**
	 * Becomes true only if xbee.open succeeds in the constructor and stays false for the process
	 * lifetime otherwise; parseCommand tests it before every branch that talks to the radio.
	 */
	private boolean isXBEERadioMounted = false;

	static Thread toBrickFileListener;

	/**
	 * Probes the radio and prepares the doc root. It opens the configured port at 9600 baud, reads
	 * the coordinator's SH and SL registers, closes the port again, logs sample lines at every log
	 * level, records the start time and deletes the two queue dump files.
	 */
	public SerialReceiverWithSerialPort() {
		logger.info("-----> SerialReceiverWithSerialPort.SerialReceiverWithSerialPort()");
		logger.info("\t Initializing SerialReceiverWithSerialPort V9 for XBEE communication - SERIAL");
		logger.info("\t TIME STAMP: 20160705 1100");

		// #############
		// LINUX: SET PROPERTY TO LINUX NAMES OF COM PORTS - e.g. /dev/ttyS0
		// #############
		if (PropertiesFileReader.isRunEnvLinux()) {
			logger.info("\t We run on Linux");
			logger.info("\t 0a. Setting gnu.io.rxtx.SerialPorts in porperties");
			// The same comport property is read again below for the open call, so one setting both
			// registers the port with rxtx and selects it.
			String serialPort = PropertiesFileReader.getInstance().getProperty("comport");
			System.setProperty("gnu.io.rxtx.SerialPorts", serialPort);
		}
		else {
			logger.info("\t We run on Win - nothing to do");
		}

		logger.info("\t 1a. Getting XBee Singleton");
		XBee xbee = XBeeSingleton.getInstance().getXbee();
		logger.info("\t 1b. XBee Singleton = " + xbee);

		logger.info("\t 2a. Get COM port for XBee communication");
		String port = PropertiesFileReader.getInstance().getProperty("comport");
		logger.info("\t 2b. COM Port used: " + port);

		try {

			logger.info("\t 3a. Prepare to open XBee communication");
			// Opened at 9600 baud, the same rate openCOMPort uses later, so probe and runtime
			// settings match.
			xbee.open(port, 9600);
			logger.info("\t 3b. XBee open");
			// The flag is set before the SH/SL probe, so a radio that opens but fails the probe is
			// still treated as mounted.
			isXBEERadioMounted = true;

			// check if coordinator exists =================================
			logger.info("\t 3c. Prepare to check XBeE coordinator");
			// Each synchronous AT query is cast to AtCommandResponse; a different response type
			// would throw ClassCastException, which the XBeeException catch below does not handle.
			String sh = ByteUtils.toBase16(((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SH"))).getValue());
			String sl = ByteUtils.toBase16(((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SL"))).getValue());
			logger.info("\t 3d. XBeE coordinator addess: " + sh + "," + sl);

			logger.info("\t 3e. Register XBeE coordinator exists");

			// Finish closing XBee Connection
			logger.info("\t 4a. Prepare to close XBee communication");
			// The probe connection is closed so that main can open the port afresh through
			// openCOMPort.
			xbee.close();
			logger.info("\t 4b. XBee closed");

		}
		catch (XBeeException e) {
			// just try to close if opening did not work...
			logger.info("\t 3xa. XBee can not be opened or cant be closed");
			String errormsg = e.toString();
			logger.error("THE ERROR MESSAGE: ", e);
			e.printStackTrace();
			logger.error(errormsg);
			logger.info("\t 3xb. We try to close XBee so that we can continue");
			// Closing in the failure path too means later open calls start from a closed handle;
			// isXBEERadioMounted keeps whatever value it had when the exception struck.
			xbee.close();
			logger.info("\t 3xc. XBee closed");
		}

		// TEST LOGGING LOG FILES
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

		// Uptime reported in the heartbeat JSON is measured from this moment, after the radio
		// probe and before the doc root cleanup.
		setStartTimestamp(System.currentTimeMillis());

		// DELETE FILES IN DOC ROOT
		try {
			// Stale queue listings from a previous run are removed before any new ones are
			// written; any failure here aborts construction with a RuntimeException, so main never
			// starts its loop.
			cleanFileFromDocRoot("error_queue_content.txt");
			cleanFileFromDocRoot("tobrick_queue_content.txt");
		}
		catch (Exception r) {

			logger.fatal("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!");
			loggerfile.fatal("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!");
			throw new RuntimeException("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!",
					r);
		}

		logger.info("<----- SerialReceiverWithSerialPort.SerialReceiverWithSerialPort()");
	}

	// the loggerfile logger is the logger for the request logging

	public static void main(String[] args) {

		// Builds the receiver, starts the two helper threads, opens the shared port and then loops
		// without end. Each pass checks the 20-minute sensor timer and the 5-minute cleanup timer
		// and then runs one mainLoopBody pass.
		try {

			// Constructing first runs the radio probe and doc root cleanup, before any helper
			// thread can touch the queues or the port.
			SerialReceiverWithSerialPort mb = new SerialReceiverWithSerialPort();

			// start the threads listening for TO BRICK files and maintaining
			// the queues
			ToBrickFileReceiverThread tbfrt = new ToBrickFileReceiverThread();
			// This thread and the maintenance thread below are what fill and groom
			// XBeeDataQueueSingleton, which mainLoopBody only reads from and deletes from.
			tbfrt.start();

			QueueMaintenanceThread qmt = new QueueMaintenanceThread();
			qmt.start();

			// Waits 2000 ms after the threads start and before the shared port is opened.
			goWasteTime(2000);

			File folder = new File(PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
			folder.listFiles();

			// All three timers start at the current time; firstRun below still forces the first
			// sensor read at once.
			long tsping = System.currentTimeMillis();
			long timeout = System.currentTimeMillis();
			long deleteFilesDuration = System.currentTimeMillis();

			boolean firstRun = true;

			try {
				// An open failure is only logged, so the loop below still runs; each pass then
				// works with whatever state the XBee handle is in.
				xbeeSingleton = getXbeeSingleton();
				openCOMPort(xbeeSingleton);

			}
			catch (XBeeException e1) {
				e1.printStackTrace();
				logger.error("ERROR: PROBLEMS OPENING XBEE PORT", e1);
			}
			catch (InterruptedException ie) {
				ie.printStackTrace();
				logger.error("ERROR: PROBLEMS OPENING XBEE PORT", ie);
			}

			while (true) {

				// READ AND LOG THE SENSORS EVERY 20 MINUTES
				long tsping2 = System.currentTimeMillis();
				// Example: a last read at t=0 ms and a current time of 1200001 ms gives a
				// difference greater than 1200000, so a read runs and its returned timestamp
				// becomes the new baseline.
				if ((tsping2 - tsping) > 1200000 /* miiliseconds = 20 minutes */|| firstRun) {
					tsping = printOutInRegularInterval(tsping2);
					firstRun = false;
				}

				// delete files older than 2 hours
				if ((tsping2 - deleteFilesDuration) > 300000 /* miiliseconds = 5 minutes */) {
					// Every 5 minutes, files older than two hours are removed from both the
					// to-brick and processed directories and the two queue dump files are
					// rewritten; the baseline then moves to this pass's time.
					logger.info("AFTER [" + ((tsping2 - deleteFilesDuration) / 1000) + "] s WE CLEAN THE filetrigger.dir.tobrick DIRECTORY");
					deleteFilesOlderThanFromDir("2h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
					deleteFilesOlderThanFromDir("2h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrickprocessed"));

					mb.writeQueueEntriesToFile();
					deleteFilesDuration = tsping2;
				}

				try {
					// The timeout timestamp is passed in and handed back, so the once-a-minute
					// limit on timeout log lines carries across passes.
					timeout = mainLoopBody(mb, getXbeeSingleton(), timeout);
				}
				catch (Exception rd) {
					// Any exception from one pass is logged here and the while loop continues, so
					// a single bad request or frame does not stop the receiver.
					logger.fatal("FATAL: LOGGING NEEDS TO BE IMPROVED WE CATCHED AN EXCPETION IN THE MAIN LOOP BODY - FOR NOW THIS EXPECTION WAS CATCHED: ",
							rd);
					logger.fatal("FATAL: MESSAGE OF THE EXCEPTION [" + rd.getMessage() + "] AND ALL THE OTHER INFORMATION: " + rd.toString());
				}
			}

		}
		catch (Exception ex) {
			// Reached only if something outside the inner loop throws, such as construction or
			// thread start; main then returns.
			logger.fatal("FATAL: SOMETHING WENT WRONG - LOGGING NEEDS TO BE IMPROVED - FOR NOW THIS EXPECTION WAS CATCHED: ", ex);
			logger.fatal("FATAL: MESSAGE OF THE EXCEPTION [" + ex.getMessage() + "] AND ALL THE OTHER INFORMATION: " + ex.toString());

		}

	}

	/**
	 * Synchronized on this instance, and does nothing unless the doc root directory exists, so
	 * both dump files are written only when the presentation side can read them.
	 */
	private synchronized void writeQueueEntriesToFile() {

		boolean isWARThere = isPresentationWarDeployed();

		if (isWARThere) {
			XBeeDataQueueSingleton dataqueue = XBeeDataQueueSingleton.getInstance();
			String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;

			// THIS IS THE FILE FOR THE ERROR QUEUE
			writeErrorQueueToTextFile(dataqueue, docroot);

			// THIS IS THE FILE FOR THE TOBRICK QUEUE
			writeToBrickQueueToTextFile(dataqueue, docroot);
		}
	}

	/**
	 * Lists the to-brick queue as text in the doc root. Example: with two elements, the file holds
	 * a timestamp header line, then "[0]" and "[1]" lines each followed by two tabs and the
	 * element's toString; with none, it holds one line without a header.
	 */
	private void writeToBrickQueueToTextFile(XBeeDataQueueSingleton dataqueue, String docroot) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String tobrickListTime = sdf.format(new java.util.Date(System.currentTimeMillis()));

		// CREATE THE TO BRICK LIST FILE
		String toBrickQueueContent = "TO BRICK QUEUE LIST CREATED TIMESTAMP: " + tobrickListTime + "\n";
		// The list is fetched from the singleton on every iteration, so each index read goes to
		// the current list object.
		for (int i = 0; i < dataqueue.obtainToBrickDataList().size(); i++) {
			ToBrickFileQueueElementDataObject tbefqedo = (ToBrickFileQueueElementDataObject) dataqueue.obtainToBrickDataList().get(i);
			toBrickQueueContent = toBrickQueueContent + "[" + i + "]" + "\t\t" + tbefqedo.toString() + "\n";
		}

		// NOTICE IF THERE ARE 0 ELEMENTS IN THE LIST
		if (dataqueue.obtainToBrickDataList().size() == 0) {
			toBrickQueueContent = "NO ELEMENT IN TO BRICK QUEUE AT [" + tobrickListTime + "]";
		}

		try {
			// With only WRITE given, Files.write neither creates nor truncates the file, so the
			// result depends on what cleanFileFromDocRoot leaves behind; a missing file raises an
			// IOException that is logged below.
			cleanFileFromDocRoot("tobrick_queue_content.txt");
			Files.write(Paths.get(docroot + "tobrick_queue_content.txt"), toBrickQueueContent.getBytes(), StandardOpenOption.WRITE);
		}
		catch (IOException e) {
			logger.fatal("FATAL ERROR: WhILE WRITING DOC ROOT tobrick_queue_content.txt", e);
			e.printStackTrace();
		}

	}

	/**
	 * Writes the error queue in the same layout as the to-brick dump, into
	 * error_queue_content.txt.
	 */
	private void writeErrorQueueToTextFile(XBeeDataQueueSingleton dataqueue, String docroot) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String errorListTime = sdf.format(new java.util.Date(System.currentTimeMillis()));

		// CREATE THE ERROR LIST FILE
		String errorqueueContent = "ERROR QUEUE LIST CREATED TIMESTAMP: " + errorListTime + "\n";
		for (int i = 0; i < dataqueue.obtainToBrickErrorDataList().size(); i++) {
			ToBrickErrorFileQueueElementDataObject tbefqedo = (ToBrickErrorFileQueueElementDataObject) dataqueue.obtainToBrickErrorDataList().get(i);
			errorqueueContent = errorqueueContent + "[" + i + "]" + "\t\t" + tbefqedo.toString() + "\n";
		}

		// NOTICE IF THERE ARE 0 ELEMENTS IN THE LIST
		if (dataqueue.obtainToBrickErrorDataList().size() == 0) {
			// For an empty queue the timestamp is taken again, so the single "NO ELEMENT" line
			// carries the time of this check.
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			errorListTime = sdf.format(new java.util.Date(System.currentTimeMillis()));
			errorqueueContent = "NO ELEMENT IN ERROR QUEUE AT [" + errorListTime + "]";
		}

		try {
			cleanFileFromDocRoot("error_queue_content.txt");
			Files.write(Paths.get(docroot + "error_queue_content.txt"), errorqueueContent.getBytes(), StandardOpenOption.WRITE);
		}
		catch (IOException e) {
			logger.fatal("FATAL ERROR: WhILE WRITING DOC ROOT error_queue_content.txt", e);
			e.printStackTrace();
		}
	}

	/**
	 * Runs one pass: it processes at most one queued to-brick request and then polls the radio up
	 * to three times. It returns the timestamp of the last printed timeout line, or the input
	 * value if none was printed.
	 */
	private static long mainLoopBody(SerialReceiverWithSerialPort mb, XBee xbee, long timeoutts) {
		// ##################################################################################
		// ######################## PROCESS TO BRICK FILES
		// ###########################################
		// ##################################################################################
		XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton.getInstance();
		// Only one element is taken per pass, and a null result skips straight to polling; what
		// the argument 9 controls lies in the queue class.
		ToBrickFileQueueElementDataObject element = toBrickQueue.readOldestToBrick(9);

		XBeeComandResultObject directResultFromXBeeReuqest = null;

		// ======================================================================================
		// process one element for each while loop run
		if (element != null) {

			// to process command that need some time
			// ******************************************************
			if (element.getFilename().toString().contains("findall")) {
				// The wait grows with each retry of the request. Example: a findall element with
				// reading counter 3 waits 500*3+1000 = 2500 ms, while any other command with
				// counter 3 waits 600 ms and one with counter 0 does not wait.
				goWasteTime(500 * element.getReadingCounter() + 1000);
			}
			else {
				// for all other commands we wait 200 ms * element.getReadingCounter
				goWasteTime(200 * element.getReadingCounter());
			}
			// ******************************************************

			File theNewOne = element.getFilename();

			logger.info("-------------------------------------------------------------------------------------------------------");
			logger.info("theNewOne Abso: " + theNewOne.getAbsolutePath());
			logger.info("theNewOne Pare: " + theNewOne.getParent());
			logger.info("theNewOne Path: " + theNewOne.getPath());
			logger.info("theNewOne File: " + theNewOne.getName() + "\t CREATED: " + element.getReceivedTimestampFormated());
			logger.info("Element Counter: " + element.getReadingCounter());
			logger.info("-------------------------------------------------------------------------------------------------------");
			// The request log gets one short line per attempt, with file name, creation time and
			// retry counter, for grepping request history.
			loggerfile.info("NEW RQT: " + LogHelper.writeShortFileName(theNewOne.getName()) + "\t CREATED: " + element.getReceivedTimestampFormated()
					+ "\t COUNTER: " + element.getReadingCounter());

			FileMonitorToBrickSingleton fc = FileMonitorToBrickSingleton.getInstance();

			// check if the file exists

			boolean exists = fc.isFileExistant(theNewOne.getAbsolutePath());
			if (exists) {

				// #################################
				directResultFromXBeeReuqest = mb.parseFile(theNewOne, xbee);
				// #################################

				// - WE CHECK IF WE HAVE AN IMMEDIATE RESPONSE
				// - this immediate response is only there if the send command
				// was successful so that we can decide if we can
				// - remove the commmand from the queue - so that it is not sent
				// to the brick forever
				if (directResultFromXBeeReuqest != null && directResultFromXBeeReuqest.getXbeeResultAsString() != null
						&& directResultFromXBeeReuqest.getXbeeResultAsString().length() != 0) {

					// A request counts as delivered only if the string form of the result contains
					// all three markers of a successful TX status; it is then dropped from the
					// queue by correlation ID, and its file is left in place.
					if (directResultFromXBeeReuqest.getXbeeResultAsString().contains("apiId=ZNET_TX_STATUS_RESPONSE")
							&& directResultFromXBeeReuqest.getXbeeResultAsString().contains("deliveryStatus=SUCCESS")
							&& directResultFromXBeeReuqest.getXbeeResultAsString().contains("error=false")) {
						logger.info("WE HAVE AN IMMEDIATE RESPONSE FROM THE XBEE RADIO MODULE WHICH IS VALID - LETS PROCESS IT");
						logger.info("XBEE RESULT STRING: " + directResultFromXBeeReuqest.getXbeeResultAsString());
						logger.info("CORRELID : " + directResultFromXBeeReuqest.getCorrelID());

						// DELETE THE SUCCESSFUL ENTRY FROM TO BRICK QUEUE
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.deleteContainingCharSequenceToBrick(directResultFromXBeeReuqest.getCorrelID());
					}
					else if (directResultFromXBeeReuqest instanceof JSONXBeeCommandHeartBeatObject
							&& directResultFromXBeeReuqest.getXbeeResultAsString() != null
							&& directResultFromXBeeReuqest.getXbeeResultAsString().equalsIgnoreCase("HEARTBEAT: SOME STRING TO SAY THAT WE WORKED DILLIGENTLY")) {
						// The heartbeat marker string is the one parseCommand sets for heartbeat
						// commands; on a match, both the queue entry and its files are removed.
						logger.info("HEARTBEAT WITH CORRELID [" + directResultFromXBeeReuqest.getCorrelID() + "] WORKED");

						// DELETE THE SUCCESSFUL ENTRY FROM TO BRICK QUEUE AND
						// TO BRICK FILES
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.deleteContainingCharSequenceToBrickAndFile(directResultFromXBeeReuqest.getCorrelID());
					}
					else {
						// Any other non-empty result leaves the request in the queue, so a later
						// pass retries it with a larger wait.
						logger.warn("%% A TROUBLESOME IMMEDIATE RESPONSE FROM THE XBEE RADIO MODULE WAS RECEIVED - HERE IT IS");
						logger.warn("%% XBEE RESULT STRING: " + directResultFromXBeeReuqest.getXbeeResultAsString());
						logger.warn("%% CORRELID : " + directResultFromXBeeReuqest.getCorrelID());
						logger.warn("%% SHORT FILENAME: " + LogHelper.writeShortFileName(theNewOne.getName()));

					}
				}
				else if (directResultFromXBeeReuqest != null && (directResultFromXBeeReuqest.getXbeeResultAsString() == null || directResultFromXBeeReuqest
						.getXbeeResultAsString().length() == 0)) {

					// the SHSL command
					if (directResultFromXBeeReuqest.getCommand() != null && directResultFromXBeeReuqest.getCommand().getAtcommand().equals("SHSL")) {
						// An SHSL result carries no result string, so it is recognised by its
						// command name; success removes both the queue entry and its files.
						logger.info("SHSL WITH CORRELID [" + directResultFromXBeeReuqest.getCorrelID() + "] WORKED");
						// DELETE THE SUCCESSFUL ENTRY FROM TO BRICK QUEUE AND
						// TO BRICK FILES
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.deleteContainingCharSequenceToBrickAndFile(directResultFromXBeeReuqest.getCorrelID());
					}
					else if (directResultFromXBeeReuqest.getCommand() != null
							&& directResultFromXBeeReuqest.getResponseValue().contains("THE XBEE RADIO MODULE IS NOT PLUGGED IN")
							&& !directResultFromXBeeReuqest.isResponseOK()) {

						// This matches the "not plugged in" response value that parseCommand
						// writes when the radio is absent; the request is moved to the error list
						// tagged NO_XBEE_RADIO_MODULE, so it is not retried.
						logger.warn("%% XBEE RADIO MODULE DOES NOT EXIST: ");
						logger.warn("%% WE MOVE REQUEST WITH CORREL ID [" + directResultFromXBeeReuqest.getCommand().getCorrelID() + "] TO ERROR QUEUE ");

						// MOVE THIS ENTRY FROM TO BRICK QUEUE TO ERROR QUEUE
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.moveFromToBrickToErrorListContainingCharSequence(directResultFromXBeeReuqest.getCommand().getCorrelID(),
								"NO_XBEE_RADIO_MODULE");

					}

				}
			}
			else {
				logger.error("ERROR: THE FILE [" + LogHelper.writeShortFileName(theNewOne.getName()) + "] DOES NOT EXIST");
			}

		}

		// ==================================================================================================
		// WE CHECK FOR XBEE RESPONSES
		// ==================================================================================================

		for (int i = 0; i < 3; i++) {

			// Each of up to three polls waits at most 1000 ms, so a pass with no radio traffic
			// takes about three seconds plus any request wait.
			try {

				// ----------------------------------------------
				// check if another portion of data was received
				// ----------------------------------------------
				long tsbeforeResponse = System.currentTimeMillis();
				// Every frame type is handled here, including TX status frames that answer the
				// request just sent, because this loop reads the same stream.
				XBeeResponse answer = xbee.getResponse(1000);
				long tsafterResponse = System.currentTimeMillis();
				logger.info("XBEE RADIO RESPONSE AFTER [" + (tsafterResponse - tsbeforeResponse) + "] MS");

				if (answer instanceof ZNetRxResponse) {
					logger.info(answer + " IS ZNetRxResponse");
					// A malformed correlation ID throws a RuntimeException; the generic catch
					// below logs it and the next poll continues.
					String correlId = getCorrelIDFromDatagram(answer);
					if (!isAlreadyReceived(correlId)) {
						logger.info("[" + correlId + "] FIRST TIME RECEIVED - WE PROCESS IT!");
						// RECEIVED DATA FROM BRICK
						XBeeDataTransportObject xbeeobj = SerialReceiver6ComposeAnswer.prepareFileFROM_BRICK(answer);
						// remember it so that we do not process it twice
						latestDataInQueue.add(xbeeobj);
						// Returning right after the first new brick frame skips the remaining
						// polls, so the next pass can process the queue sooner.
						return timeoutts;
					}
					else {
						logger.info("[" + correlId + "] WAS ALREADY RECEIVED - WE DO NOTHING");
					}
				}
				else if (answer instanceof AtCommandResponse) {
					logger.info(answer + " IS AtCommandResponse");

					AtCommandResponse answered = (AtCommandResponse) answer;
					// Only node discovery answers ("ND") are turned into files; other AT command
					// responses are logged and ignored.
					String comanddo = getATCommand(answered);
					if (comanddo != null && comanddo.equalsIgnoreCase("ND")) {
						String nomde = getDiscoveredNDNode(answered);

						FileMonitorFromBrickSingleton fm = FileMonitorFromBrickSingleton.getInstance();
						// The correlation ID comes from this pass's request if one was parsed,
						// otherwise the literal "none" is used.
						String correlId = directResultFromXBeeReuqest != null ? directResultFromXBeeReuqest.getCorrelID() : "none";

						// The generated ID at the end of the file name keeps names unique even
						// when the node, command and correlation ID repeat.
						String filename = "FROM_BRICK__" + nomde + "__AT_CMD_" + comanddo + "__CORR_" + correlId + "___"
								+ (new IDGenerator()).getNewID() + ".txt";

						String pathfilename = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
						pathfilename += filename;

						// =====================================================
						// SEND THE RESULT FILE TO THE FROM BRICK DIRECTORY
						// =====================================================

						logger.debug("send command by writing file into  " + pathfilename);
						Timestamp tsnow = TimeStampProducer.createTimestampForTimeZone("UTC");
						String tsnowstr = tsnow.toString();

						logger.debug("UTC tsnowstr " + tsnowstr);

						// The file content is tab-separated: node address, AT command, the literal
						// "none", correlation ID and a UTC timestamp.
						String content = nomde + "\t" + comanddo + "\t" + "none" + "\t" + correlId + "\t" + tsnowstr;
						fm.createFileAsEvent(pathfilename, content);
					}

				}
				else if (answer instanceof ZNetTxStatusResponse) {
					logger.info("XBee MODULE SENT OBJECT OF TYPE: " + answer.getClass());
					ZNetTxStatusResponse anserZNetStatusResponse = (ZNetTxStatusResponse) answer;
					// TX status frames seen here are only logged; queue removal relies on the
					// immediate result that parseFile returned.
					if (anserZNetStatusResponse.isSuccess()) {
						logger.info("XBee MODULE SENT OBJECT IS SUCCESSFUL");
					}
					else {
						logger.info("XBee MODULE SENT OBJECT IS NOT SUCCESSFUL");
					}
				}
				else if (answer instanceof ZNetRxIoSampleResponse) {
					ZNetRxIoSampleResponse anserZNetStatusResponse = (ZNetRxIoSampleResponse) answer;
					if (anserZNetStatusResponse.containsAnalog()) {
						logger.info("RECEIVED ANALOG DATA FROM XBEE: " + answer.getClass() + "\tCHANNEL0 [" + anserZNetStatusResponse.getAnalog0() + "]"
								+ "\tCHANNEL1 [" + anserZNetStatusResponse.getAnalog1() + "]" + "\tCHANNEL2 [" + anserZNetStatusResponse.getAnalog2() + "]"
								+ "\tCHANNEL3 [" + anserZNetStatusResponse.getAnalog3() + "]");
						// Samples are stored only when the frame contains analog data; the
						// circular buffer drops the oldest once four are held.
						adInputSampling.add(new ADRawValuesDTO(anserZNetStatusResponse.getAnalog0(),
								anserZNetStatusResponse.getAnalog1(),
								anserZNetStatusResponse.getAnalog2(),
								anserZNetStatusResponse.getAnalog3()));
					}
					else {
						logger.info("RECEIVED NON ANALOG DATA FROM XBEE: " + answer.getClass());
					}
				}
				else {
					logger.error("ERROR: WE RECEIVED AN ANSWER WHICH iS NOT OF TYPE ZNetRxResponse BUT [" + answer.getClass() + "]");
					// An unexpected frame type is thrown as a RuntimeException, caught by the
					// generic catch below and logged; polling continues.
					throw new RuntimeException("ERROR: WE RECEIVED AN ANSWER WHICH iS NOT OF TYPE ZNetRxResponse BUT [" + answer.getClass() + "]");
				}

			}
			catch (XBeeTimeoutException exc) {
				// TIMEOUT WE HAVE TO CATCH THIS EXCEPTION AND PROCEED TO NEXT
				// LOOP

				// printout current time stamp - reset current timestamp
				long tsping3 = System.currentTimeMillis();

				// Example: with timeoutts=0 and a timeout at 61000 ms, the difference exceeds
				// 60000, so the counter rises, a line is logged and timeoutts becomes 61000;
				// timeouts within the next minute stay silent.
				if ((tsping3 - timeoutts) > 60000 /* miiliseconds = 1 minute */) {
					printoutcounterDispl++;
					logger.info("TIMEOUT - NO DATA FROM REMOTE XBEE MODULE RECEVEIVED DON'T WORRY - LOOP ON [" + printoutcounterDispl + "]");
					timeoutts = tsping3;
				}
			}
			catch (Exception exc) {
				logger.error(exc);
				exc.printStackTrace();
			}

		}

		// Reached after all three polls if no new brick frame caused an early return.
		return timeoutts;
	}

	/**
	 * Logs the IDs of the locally attached sensors found by DSSensor, then reads and logs each
	 * value under the grep key "READ SENSOR RESULT:". It returns its argument, which main stores
	 * as the next 20-minute baseline.
	 */
	private static long printOutInRegularInterval(long tsping2) {

		long tsping = tsping2;
		// Runs exactly once and prints a single separator line.
		for (int o = 0; o < 1; o++) {
			logger.info("===========================================================================");
		}

		logger.info("READ SENSORSLIST START");
		DSSensor ds = new DSSensor();
		ArrayList<String> piSensorList = ds.readSensorList();
		for (int p = 0; p < piSensorList.size(); p++) {
			logger.info("[" + p + "]" + " SENSOR ID = [" + piSensorList.get(p) + "] ");
		}
		logger.info("READ SENSORSLIST END");

		logger.info("READ SENSORS START");
		for (int p = 0; p < piSensorList.size(); p++) {
			DSSensorResultDO res = ds.readSensorValueWithID(piSensorList.get(p));
			logger.info("READ SENSOR RESULT: " + res);
		}
		logger.info("READ SENSORS END");

		for (int o = 0; o < 1; o++) {
			logger.info("===========================================================================");
		}

		return tsping;
	}

	/**
	 * Logs the queue singleton's string form between separator lines in the request log and
	 * returns the given timestamp unchanged as a baseline.
	 */
	private static long printOutInRegularIntervalQueue(long tsqueue) {

		long tsping = tsqueue;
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

	private static String getATCommand(AtCommandResponse answer) {
		String command = answer.getCommand();
		return command;
	}

	/**
	 * Returns the discovered node's address as a comma-joined string for an ND response, or "" for
	 * any other command.
	 */
	private static String getDiscoveredNDNode(AtCommandResponse answer) {

		String retval = "";
		String command = answer.getCommand();

		if (command != null && command.equals("ND")) {
			String data = ByteUtils.toBase16(answer.getProcessedPacketBytes());
			String vlue = ByteUtils.toBase16(answer.getValue());
			System.out.println(data);
			System.out.println(vlue);
			// the data of interest is in the 3rd to 10th tokens
			StringTokenizer toker = new StringTokenizer(vlue, ",");
			int counter = 0;
			String nodeaddressRaw = "";

			while (toker.hasMoreElements()) {
				counter++;
				String toe = toker.nextToken();

				if (counter > 2 && counter < 11) {
					nodeaddressRaw = nodeaddressRaw + "," + toe;
				}

			}
			retval = nodeaddressRaw.substring(1);
			return retval;
		}

		return retval;

	}

	/**
	 * First checks for a matching entry no older than 120000 ms, then prunes every entry older
	 * than that. Example: an entry created 130 s ago with the same ID does not count as a
	 * duplicate and is removed in the second pass.
	 */
	private static boolean isAlreadyReceived(String correlId) {
		boolean retval = false;

		long now = System.currentTimeMillis();

		for (int i = 0; i < latestDataInQueue.size(); i++) {

			XBeeDataTransportObject data = latestDataInQueue.get(i);
			if (data.getCorrelid().equals(correlId)) {
				long timeiff = now - data.getCreatedtimestamp().getTime();
				if (timeiff <= 120000) {
					// RECEIVED WITHIN THE LAST 2 MINUTES
					retval = true;
					break;
				}
			}
		}

		// maintain queue consisting of only messages of the last two minutes
		for (int i = 0; i < latestDataInQueue.size(); i++) {
			XBeeDataTransportObject data = latestDataInQueue.get(i);
			long timediff = (now - data.getCreatedtimestamp().getTime());
			if (timediff > 120000) {
				// Stepping i back after a removal keeps the next element, which has shifted into
				// this index, from being skipped.
				latestDataInQueue.remove(i);
				i--;
			}
		}

		return retval;
	}

	/**
	 * Extracts the eight-character correlation ID from the first space-separated token of the
	 * frame's data, which has the form COMMAND[ID]. Example: "CMD[12345678] rest" gives the token
	 * "12345678]" of length 9, trimmed to "12345678".
	 */
	private static String getCorrelIDFromDatagram(XBeeResponse answer) {

		ZNetRxResponse answerRxRes = (ZNetRxResponse) answer;

		String retVal = "";

		String commandAndCorrelIDAndVAL = ByteUtils.toString(answerRxRes.getData());

		logger.debug("commandAndCorrelIDAndVAL = " + commandAndCorrelIDAndVAL);

		StringTokenizer strTokens = new StringTokenizer(commandAndCorrelIDAndVAL, " ");

		int tokencounter = 0;
		while (strTokens.hasMoreElements()) {
			tokencounter++;
			String tok = strTokens.nextToken();

			// the first token looks like COMMAND[correlId]
			if (tokencounter == 1) {
				// A first token without "[" makes the second nextToken call throw
				// NoSuchElementException, which reaches mainLoopBody's generic catch.
				StringTokenizer cmdTokens = new StringTokenizer(tok, "[");
				// skip the command
				cmdTokens.nextToken();
				// correlID
				retVal = cmdTokens.nextToken();
			}

		}

		// Any length other than 9 (eight ID characters plus the closing bracket) is rejected with
		// a RuntimeException.
		if (retVal.length() != 8 + 1) {
			logger.error("ERROR - WE EXPECT LEGTH OF 9 = correlId length = 8 and ] --- THE DATA RECEIVED IS: " + commandAndCorrelIDAndVAL);
			throw new RuntimeException("ERROR: CORRELATION ID MUST BE 8 char long plus ']' END TOKEN - BUt WE RECEIVED [" + retVal + "]");
		}
		retVal = retVal.substring(0, 8);

		return retVal;
	}

	/**
	 * Deletes the single file in the directory whose content contains the correlation ID. A null
	 * or empty ID, a subdirectory, or a match count other than exactly one throws inside the try,
	 * which logs it and deletes nothing; a missing directory does nothing.
	 */
	private static void deleteFilesWithCorrelIDFromDir(String correlID, String directory) {
		logger.info("---> SerialReceiver5.deleteFilesWithCorrelIDFromDir(" + correlID + ", " + directory + ")");

		try {

			if (correlID == null || correlID.isEmpty()) {
				logger.error("ERROR: PARAMETER correlID CAN NOT BE NULL OR EMPTY ");
				throw new RuntimeException("ERROR: PARAMETER correlID CAN NOT BE NULL OR EMPTY ");
			}
			long filecounter = 0;
			File dir = new File(directory);
			if (dir.exists()) {
				// count the files containing the correl id
				File[] listFiles = dir.listFiles();
				for (File listFile : listFiles) {
					if (listFile.isDirectory()) {
						logger.error("ERROR: FILE [" + listFile.getName() + "] IS A DIRECTORY - EXPECTED IS A FILE ");
						throw new RuntimeException("ERROR: FILE [" + listFile.getName() + "] IS A DIRECTORY - EXPECTED IS A FILE ");
					}
					else {
						String content = readFile(listFile.getPath());
						if (content.contains(correlID)) {
							filecounter++;
						}
					}
				}

				logger.debug("[" + filecounter + "] FILECOUNTER OF FILES CONTAINING CORRELID [" + correlID + "] FROM DIR [" + directory + "] ");
				if (filecounter != 1) {
					logger.error("ERROR: CORRELID [" + correlID + "] IS FOUND [" + filecounter + "] IN DIRECTORY [" + directory
							+ "] -- WE ECPECTED TO FIND 1 OCCURENCE - SO THAT WE CAN DELETE IT");
					throw new RuntimeException("ERROR: CORRELID [" + correlID + "] IS FOUND [" + filecounter + "] IN DIRECTORY [" + directory
							+ "] -- WE ECPECTED TO FIND 1 OCCURENCE - SO THAT WE CAN DELETE IT");
				}

				// NOW WE DELETE THE FILES
				File[] listFiles2 = dir.listFiles();
				filecounter = listFiles2.length;
				for (File listFile : listFiles2) {
					if (listFile.isDirectory()) {
						logger.error("ERROR: FILE [" + listFile.getName() + "] IS A DIRECTORY - EXPECTED IS A FILE ");
						throw new RuntimeException("ERROR: FILE [" + listFile.getName() + "] IS A DIRECTORY - EXPECTED IS A FILE ");
					}
					else if (readFile(listFile.getPath()).contains(correlID)) {
						// ok, we have a file to delete
						logger.debug("DELETE [" + listFile.getName() + "] FROM DIR [" + directory + "] WITH CORRELID [" + correlID + "]");

						listFile.delete();

					}
				}

			}
		}
		catch (Exception ex) {
			logger.error("ERROR: ERROR WHILE DELETING FILE", ex);
		}
		logger.info("<--- SerialReceiver5.deleteFilesWithCorrelIDFromDir(" + correlID + ", " + directory + ")");
	}

	/**
	 * Reads the whole file with the platform default charset; on an IOException it logs and
	 * returns "", which callers treat as a file that does not contain the ID.
	 */
	private static String readFile(String path) {
		String retVal = "";

		try {
			byte[] encoded = Files.readAllBytes(Paths.get(path));
			retVal = new String(encoded);
		}
		catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR: READING FILE [" + Paths.get(path) + "]", e);

		}
		return retVal;
	}

	/**
	 * Converts the address string to the spaced 64-bit form and delegates to the XBeeAddress64
	 * overload.
	 */
	protected void cmdBlinkPortDIO0_PIN20(String addr, XBeeComandResultObject result) {

		String finaladdr = transformStringToValid64BitXBeeAddress(addr);

		XBeeAddress64 address = new XBeeAddress64(finaladdr);

		cmdBlinkPortDIO0_PIN20(address, result);

	}

	/**
	 * Runs ten cycles, each sending two remote AT D0 requests (parameter 0x05, then 0x04) with a
	 * 10000 ms timeout and sleeping 1000 ms after each, so a full run takes at least about 20
	 * seconds. Only the second response of each cycle sets the result flags, and these are only
	 * ever set to true.
	 */
	protected void cmdBlinkPortDIO0_PIN20(XBeeAddress64 address, XBeeComandResultObject result) {
		logger.info("-----> cmdBlinkPortDIO0_PIN20(" + address + ")");

		XBee xbee = XBeeSingleton.getInstance().getXbee();
		// The port is opened here only if it is not already connected, so a connection held by the
		// main loop stays open after the blink.
		boolean openedHere = !xbee.isConnected();

		try {
			if (openedHere) {
				openCOMPort(xbee);
			}
			// DIO-P20 as output
			for (int i = 0; i < 10; i++) {

				RemoteAtRequest request = new RemoteAtRequest(address, "D0", new int[] { 0x05 });
				logger.info(i + "\t\tturn on LED for 1 seconds");
				RemoteAtResponse response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);
				// The first response's status is read but not recorded; the second request of the
				// cycle sets the flags.
				response.isOk();
				Thread.sleep(1000);

				logger.info(i + "\t\tturn off LED for 1 seconds");
				request = new RemoteAtRequest(address, "D0", new int[] { 0x04 });
				response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);
				if (response.isOk()) {
					result.setResponseOK(true);
				}
				if (response.isError()) {
					result.setResponseError(true);
				}

				Thread.sleep(1000);

			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			logger.error("POS Ax1: ", ex);
		}
		finally {
			// If the port was opened here, it is closed when done, whether the cycles finished or
			// failed.
			if (openedHere) {
				xbee.close();
			}
			logger.info("<----- cmdBlinkPortDIO0_PIN20(" + address + ")");
		}

	}

	/**
	 * Sleeps 200 ms and then opens the configured comport at 9600 baud; both an interrupt and an
	 * open failure propagate to the caller.
	 */
	private static void openCOMPort(XBee xbee) throws XBeeException, InterruptedException {

		Thread.sleep(200);

		String port = PropertiesFileReader.getInstance().getProperty("comport");

		xbee.open(port, 9600);

	}

	/**
	 * WE CREATE HERE THE RESPONSE
	 */
	private XBeeComandResultObject parseFile(File filename, XBee xbees) {
		logger.debug("----> parseFile(" + filename + ", " + xbees + ") ");
		// Returns the command result for command files and heartbeat files, and null for data
		// files, whose datagram only goes to the send FIFO.
		XBeeComandResultObject retval = null;

		FileMonitorToBrickSingleton fileaccess = FileMonitorToBrickSingleton.getInstance();

		String fn = filename.getAbsolutePath();

		// Classification is done by FileMonitorToBrickSingleton; heartbeat files are command files
		// that get their own branch with the queue JSON.
		boolean isCommand = fileaccess.isCommandFile(fn);
		boolean isHeartBeat = fileaccess.isFile(fn, "heartbeat");

		boolean isWARThere = isPresentationWarDeployed();

		if (isCommand && !isHeartBeat) {

			XBeeComandResultObject result = parseCommand(fileaccess, fn, xbees);
			retval = result;

			if (isWARThere) {
				// This call binds to the XBeeComandResultObject overload, which writes
				// data_result_manage_brick_network.json.
				writeResultJSONFile(result);
			}
			else {
				logger.warn("PRESENTATION WAR FILE MIGHT NOT BE DEPLOYED - DOC ROOT ["
						+ ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "] IS NOT PRESENT ON FILE SYSTEM");
			}

		}
		else

			/**
			 * FOR THE HEARTBEAT FUNCTION WE CREATE A QUEUE JSON FILE AND WE
			 * APPEND THAT JSON FILE TO THE HEARTBEAT RESPONSE JSON FILE
			 */

			if (isCommand && isHeartBeat) {
				logger.info("ITS A HEARTBEAT");

				Object result = parseCommand(fileaccess, fn, xbees);

				// parseCommand wraps heartbeat results in JSONXBeeCommandHeartBeatObject; any
				// other type is only logged and leaves the return value null.
				if (result instanceof JSONXBeeCommandHeartBeatObject) {
					JSONXBeeCommandHeartBeatObject xrhbo = (JSONXBeeCommandHeartBeatObject) result;
					retval = xrhbo;

					if (isWARThere) {
						// With the static type JSONXBeeCommandHeartBeatObject, this call picks the
						// overload that writes the queue JSON file.
						writeResultJSONFile(xrhbo);
					}
					else {
						logger.warn("PRESENTATION WAR FILE MIGHT NOT BE DEPLOYED - DOC ROOT ["
								+ ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "] IS NOT PRESENT ON FILE SYSTEM");
					}
				}
				else {
					logger.error("ERROR: EXPECTED IS A XBeeResponseHeartBeatObject OBJ AS RESULT OF HEARTBEAT REQUEST - BUT RECEIVED [" + result + "] ["
							+ result.getClass() + "]");
				}

			}
			else {

				/**
				 * here we send data that we received to the BRICK (so we put a
				 * composed datagram into the send fifo)
				 */
				XBeeDataTransportObject xbee = fileaccess.readFileAndReturnDataObject(fn);
				// A data file becomes a datagram in the send FIFO; nothing is sent over the radio
				// in this branch.
				String datagram = xbee.generateDataGram();
				getSend_fifo_buffer().add(datagram);

			}
		logger.debug("<---- parseFile(" + filename + ", " + xbees + ") retval= " + retval);
		return retval;
	}

	/**
	 * WE EXECUTE HERE THE XBEE COMMAND AND WRITE THE RECEIVED VALUES INTO THE
	 * RESULT OBJECT WHICH WE RETURN
	 */
	private XBeeComandResultObject parseCommand(FileMonitorToBrickSingleton fileaccess, String fn, XBee xbee) {
		// Reads the command file, builds a result object and dispatches on the AT command name,
		// compared case-insensitively. Radio branches run only when isXBEERadioMounted is true;
		// BASESTATION requests, heartbeat and the final else do not need the radio.
		logger.debug("-----> parseCommand(" + fn + ", " + xbee + ") ");

		XBeeComandObject cmd = fileaccess.readCommandFileAndReturnDataObject(fn);

		XBeeComandResultObject result = new XBeeComandResultObject(cmd);

		// The address is eight fixed hex characters followed by the first eight of the brick ID,
		// 16 characters in all; a brick ID shorter than eight characters makes substring throw.
		String higher = "0013A200";
		String lower = cmd.getBrickid().substring(0, 8);
		String addr = higher + "" + lower;

		// ===========================================================================
		// IN CASE THE XBEE RADIO MODULE WAS NOT PLUGGED IN PROPERLY
		// ===========================================================================
		if (!isXBEERadioMounted) {
			// The "not plugged in" text is what mainLoopBody looks for to move the request to the
			// error list. The flag is checked again in each branch below, so without a radio the
			// command falls through to the ungated branches or the final else.
			result.setCommand(cmd);
			result.setResponseValue("PAYLOAD: NULL" + "\t" + "RESPONSE: THE XBEE RADIO MODULE IS NOT PLUGGED IN - cHECK YOUR PHYSICAL BASE STATION SETUP");
			result.setResponseOK(false);
		}

		// "AT ND" IS FINDALL
		// ===========================================================================
		// ND COMMAND
		// ===========================================================================
		if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("findall")) {

			// DISCOVER DEVICES
			ArrayList<NodeDiscover> myNodes = null;
			try {
				// On an XBee error or an interrupt, the response value is never set and myNodes
				// stays null, so the logging loop below is skipped.
				myNodes = SerialReceiverCommands.cmdFindNodes(xbee);

				// HERE WE PREPARE THE RESULT - the NUMBER OF NODES FOUND
				String res = "NUMBER OF NODES FOUND: " + myNodes.size() + "\t";
				// Example with two nodes: "<br>   NODE: 0 n0<br><br>   NODE: 1 n1<br>"; an extra
				// "<br>" separates entries but does not follow the last one.
				String list = "<br>";
				for (int i = 0; i < myNodes.size(); i++) {
					list = list + "   NODE: " + i + " " + myNodes.get(i) + "<br>";
					if (i < myNodes.size() - 1) {
						list = list + "<br>";
					}
				}

				result.setResponseValue(res + list);

			}
			catch (XBeeException e) {
				e.printStackTrace();
				logger.error("SOME XBEE ERROR: ", e);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
				logger.error("SOME ERROR: ", e);
			}

			if (myNodes != null) {
				for (int i = 0; i < myNodes.size(); i++) {
					logger.info(i + "\t NODE: " + myNodes.get(i));
				}
			}

		}
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("blink10")) {

			// ===========================================================================
			// XBEE_BLINK
			// ===========================================================================
			cmdBlinkPortDIO0_PIN20(addr, result);

		}
		// FETCH THE ID
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ATID")) {
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "ID", result, xbee);
		}
		// FETCH THE VR FIRMWARE VERSION
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ATVR")) {
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "VR", result, xbee);
		}
		// FETCH THE NI DEVICE IDENTIFICATION STRING
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ATNI")) {
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "NI", result, xbee);
		}
		// FETCH THE %V POWER SUPPLY VOLTAGE
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("AT%V")) {
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "%V", result, xbee);
		}
		// FETCH THE CH OPERATING CHANNEL
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ATCH")) {
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "CH", result, xbee);
		}
		// READ A SPECIFIC AD PIN LIKE 2
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ADNR")) {
			String portnumber = cmd.getAtcommandparameter();
			// The port number comes from the command parameter as text and is passed on unchanged.
			ArrayList<String> res = SerialReceiverCommandsNotNeeded.cmdReadPortAD(addr, portnumber, xbee);
			String resAsStr = res.size() + " VALUES READ FROM THIS A/D CONVERTER <br>";
			for (int i = 0; i < res.size(); i++) {
				resAsStr = resAsStr + res.get(i) + ", ";
				// A "<br>" is added after the values at indices 20, 40 and so on. Example: 45
				// values give a header, then line breaks after the 21st and 41st values, with
				// every value followed by ", ".
				if (i > 0 && (i % 20) == 0) {
					resAsStr = resAsStr + "<br>";
				}
			}
			result.setResponseValue(resAsStr);
		}
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("SHSL")) {
			// ===========================================================================
			// SHSL COMMAND
			// ===========================================================================
			SerialReceiverCommands.cmdReadCoordinatorSHSL(xbee, cmd, result);
		}
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendConstantFFFE")) {
			// ===========================================================================
			// sendConstantFFFE
			// ===========================================================================
			SerialReceiverCommandsNotNeeded.sendConstantFFFE(cmd, result, xbee);
		}
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendDataIncrement")) {
			// ===========================================================================
			// sendDataIncrement
			// ===========================================================================
			SerialReceiverCommandsNotNeeded.sendIncrementData(xbee, cmd, result, 500);
		}
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendDataIncrementSlow")) {
			// ===========================================================================
			// sendDataIncrementSlow
			// ===========================================================================
			SerialReceiverCommandsNotNeeded.sendIncrementData(xbee, cmd, result, 10000);
		}
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendPING")) {
			// ===========================================================================
			// sendPING
			// ===========================================================================
			SerialReceiverCommands.sendPING(cmd, result, 10000, xbee);
		}
		else if (cmd.getAtcommand().equalsIgnoreCase("sendSLIST")) {
			// ===========================================================================
			// sendSLIST
			// ===========================================================================
			if (cmd.getBrickid().equals("BASESTATION")) {
				// A BASESTATION target is answered locally without the radio, so this works even
				// when no radio is mounted; any other target also needs the radio.
				SerialReceiverCommands.sendSENSORLIST_BASIS(cmd);
			}
			else {
				if (isXBEERadioMounted && !cmd.getBrickid().equals("BASESTATION")) {
					SerialReceiverCommands.sendSENSORLIST(cmd, result, 10000, xbee);
				}
			}

		}
		else if (cmd.getAtcommand().equalsIgnoreCase("sendPLIST")) {
			// ===========================================================================
			// sendPLIST
			// ===========================================================================
			if (cmd.getBrickid().equals("BASESTATION")) {
				SerialReceiverCommands.sendSENSORLIST_BASIS(cmd);
			}
			else {
				if (isXBEERadioMounted && !cmd.getBrickid().equals("BASESTATION")) {
					SerialReceiverCommands.sendPORTLIST(cmd, result, 10000, xbee);
				}
			}

		}
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendSPTB0")) {
			// ===========================================================================
			// sendSPTB0
			// ===========================================================================
			XBeeResponse response = SerialReceiverCommands.sendSETOUTPORTB0(cmd, result, 10000, xbee);
			// "NO_RESPONSE_YET" lacks the TX success markers, so mainLoopBody logs it as a
			// troublesome response and the request stays queued for a retry.
			if (response != null) {
				result.setXbeeResultAsString(response.toString());
			}
			else {
				result.setXbeeResultAsString("NO_RESPONSE_YET");
			}
		}
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendSPTB1")) {
			// ===========================================================================
			// sendSPTB1
			// ===========================================================================
			XBeeResponse response = SerialReceiverCommands.sendSETOUTPORTB1(cmd, result, 10000, xbee);
			if (response != null) {
				result.setXbeeResultAsString(response.toString());
			}
			else {
				result.setXbeeResultAsString("NO_RESPONSE_YET");
			}
		}
		else if (cmd.getAtcommand().equalsIgnoreCase("readOW")) {
			// ===========================================================================
			// readOW
			// ===========================================================================
			if (cmd.getBrickid().equals("BASESTATION")) {
				// For the base station, the result object is replaced by the one sendREADOW_BASIS
				// returns, rather than filled in place.
				result = SerialReceiverCommands.sendREADOW_BASIS(cmd);
			}
			else {
				if (isXBEERadioMounted && !cmd.getBrickid().equals("BASESTATION")) {
					SerialReceiverCommands.sendREADOW(cmd, result, 10000, xbee);
				}
			}

		}
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("readOP")) {
			// ===========================================================================
			// readOP
			// ===========================================================================
			XBeeResponse response = SerialReceiverCommands.sendREADOP(cmd, result, 10000, xbee);
			if (response != null) {
				result.setXbeeResultAsString(response.toString());
			}
			else {
				result.setXbeeResultAsString("NO_RESPONSE_YET");
			}
		}
		else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("readCoordiADC")) {
			// ===========================================================================
			// readCoordiADC
			// ===========================================================================
			if (!adInputSampling.isEmpty()) {
				// WE COPY THE LIST OF AD SAMPLES - so that we can give it to
				// the method that will pack them into results

				Object[] arr = new Object[4];
				// toArray replaces the preallocated array, so arr holds one to four samples in
				// insertion order. An empty buffer skips this block and leaves the result without
				// a response value.
				arr = adInputSampling.toArray();

				result = SerialReceiverCommands.sendREAD_BASIS_ADC(cmd, arr);
			}
		}
		// ===========================================================================
		// heartbeat
		// ===========================================================================
		// there is no XBee writing here this is only a function to make regular
		// measurement and analyze how many data in queue is left
		else if (cmd.getAtcommand().equalsIgnoreCase("heartbeat")) {

			// A snapshot container is built from the current queue singleton and stamped with the
			// command's send time.
			XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton.getInstance();

			JSONQueueContainer heartbeatJSON = new JSONQueueContainer(toBrickQueue);
			heartbeatJSON.setTimeStampOfSending(cmd.getTimestamp());
			// This exact string is what mainLoopBody compares, ignoring case, to treat the
			// heartbeat as done and delete its queue entry and files.
			result.setXbeeResultAsString("HEARTBEAT: SOME STRING TO SAY THAT WE WORKED DILLIGENTLY");

			XBeeComandResultObject resultobjHeartBeat = new JSONXBeeCommandHeartBeatObject(result, heartbeatJSON);

			result = resultobjHeartBeat;
		}
		// =====================================
		// UNKNOWN COMMAND
		// =====================================
		// write error message into result
		else {
			// Unknown names, and radio commands when no radio is mounted, end here with an error
			// text as the response value.
			result.setResponseValue("ERROR: THIS COMMAND [" + cmd.getAtcommand() + "] IS NOT KNOWN!!!");
		}

		logger.debug("<----- parseCommand(" + fn + ", " + xbee + ") result= " + result);
		return result;

	}

	/**
	 * Stamps the heartbeat result with current time, uptime and start time and deep-serializes it,
	 * together with the queue container, into data_result_manage_brick_network_queues.json.
	 */
	private void writeResultJSONFile(JSONXBeeCommandHeartBeatObject result) {
		logger.debug("---> writeResultJSONFile()");

		// COPY THE RESULT TOGETHER WITH QUEUES AND RUNTIME INFORMATION INTO FILE
		result.setTimestampNow();

		result.setSerialUptimeString(getUptimeAsString());
		result.setSerialUptimeLongString("" + getUptimeAsLong());
		result.setSerialStartTimeLongString("" + getStartTimestamp());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String strstarime = sdf.format(new Timestamp(getStartTimestamp()));

		logger.info("SERIAL UPTIME [" + result.getSerialUptimeString() + "] OR IN ms [" + result.getSerialUptimeLongString() + "] - START TIME WAS: ["
				+ strstarime + "]");

		ArrayList<XBeeComandResultObject> res = new ArrayList<XBeeComandResultObject>();
		res.add(result);

		// prepareFile returns null if the doc root is missing; bw.write would then throw a
		// NullPointerException, which the second catch logs.
		BufferedWriter bw = prepareFile("data_result_manage_brick_network_queues.json");

		JSONSerializer serializer = new JSONSerializer().transform(new DateTransformer("yyyy-MM-dd HH:mm:ss"), Date.class);

		// jsonQueueContainer and command are pulled in by deepSerialize, while the many exclude
		// paths drop the java.io.File bean properties of each queue element's filename; "*.class"
		// removes the class names from the output.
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
			bw.close();
			logger.info("WE WROTE JSON FILE data_result_manage_brick_network_queues.json SUCCESSFULLY");
		}
		catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 1: ", e);

		}
		catch (Exception ex) {
			ex.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 2: ", ex);
		}
		finally {
			logger.debug("<--- writeResultJSONFile()");
		}

	}

	/**
	 * WRITE THE RESULT AS JSON INTO THE DOC ROOT
	 * 
	 * @param result
	 */
	private void writeResultJSONFile(XBeeComandResultObject result) {
		// Writes a single result into data_result_manage_brick_network.json with the shallow
		// serialize(), unlike the heartbeat overload's deepSerialize.
		logger.debug("---> writeResultJSONFile()");

		result.setTimestampNow();

		ArrayList<XBeeComandResultObject> res = new ArrayList<XBeeComandResultObject>();
		res.add(result);

		BufferedWriter bw = prepareFile("data_result_manage_brick_network.json");

		JSONSerializer serializer = new JSONSerializer().transform(new DateTransformer("yyyy-MM-dd HH:mm:ss"), java.util.Date.class);

		String val = serializer.exclude("*.class").serialize(res);

		try {
			bw.write(val);
			bw.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 1: ", e);

		}
		catch (Exception ex) {
			ex.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 2: ", ex);
		}
		finally {
			logger.debug("<--- writeResultJSONFile()");
		}

	}

	/**
	 * READS SH AND SL OF THE COORDINATOR
	 * 
	 * @param result
	 * @return SH,SL
	 */
	protected synchronized String cmdSHSL(XBeeComandResultObject result) {
		logger.info("-----> cmdSHSL()");
		XBee xbee = XBeeSingleton.getInstance().getXbee();
		String retval = "";
		try {

			openCOMPort(xbee);

			String sh = ByteUtils.toBase16(((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SH"))).getValue());
			String sl = ByteUtils.toBase16(((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SL"))).getValue());
			retval = sh + "," + sl;
			logger.info("SH is " + sh);
			logger.info("SL is " + sl);
			logger.info("RETURN VALUE IS: " + retval);
			result.setResponseValue(retval);
			result.setResponseOK(true);
		}
		catch (Exception e) {
			result.setResponseError(true);
			e.printStackTrace();
			logger.error("SOME ERROR: ", e);
		}
		finally {
			xbee.close();
			logger.info("<----- cmdSHSL()");
		}
		return retval;
	}

	public Queue<String> getSend_fifo_buffer() {
		return send_fifo_buffer;
	}

	/**
	 * Returns a writer for the named file in the doc root, or null when the doc root is not a
	 * directory or an IOException occurs. Because FileWriter does not append here, each write
	 * replaces the previous content.
	 */
	protected BufferedWriter prepareFile(String filename) {

		BufferedWriter bw = null;

		if (isPresentationWarDeployed()) {

			try {

				String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
				logger.debug("prepareFile(" + filename + ") to: " + docroot + filename);
				File file = new File(docroot + filename);

				// if file doesnt exists, then create it
				if (!file.exists()) {
					file.createNewFile();
				}

				FileWriter fw = new FileWriter(file.getAbsoluteFile());
				bw = new BufferedWriter(fw);
			}
			catch (IOException e) {

				e.printStackTrace();
				logger.error("ERROR WRITING FILE [" + filename + "]: ", e);
			}

		}

		return bw;
	}

	/**
	 * Treats the presentation side as deployed exactly when the configured doc root path is an
	 * existing directory; a null doc root throws a RuntimeException instead of returning false.
	 */
	protected boolean isPresentationWarDeployed() {

		boolean retval = false;
		// the presentation is deployed if the doc root directory exists
		String docroot = null;

		docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;

		if (docroot == null) {

			logger.error("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
			throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}
		else {
			try {

				File file = new File(docroot);

				if (file.isDirectory()) {
					retval = true;
				}

			}
			catch (Exception ioe) {
				logger.error("ERROR: APPLICATION NOT PROPERLY CONFIGURED - CHECK property docroot in FILE tmor.properties", ioe);
				throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
			}
		}

		return retval;
	}

	public void setSend_fifo_buffer(Queue<String> fifo_buffer) {
		send_fifo_buffer = fifo_buffer;
	}

	/**
	 * SENDS A PING WITH THE CORRELATION ID AS PAYLOAD TO THE REMOTE NODE AND
	 * WAITS FOR A RESPONSE
	 */
	protected synchronized String xxxsendPING(XBeeComandObject cmd, XBeeComandResultObject result, long waittime, XBee xbee) {
		logger.info("-----> sendPING()");
		String retval = "";
		result.setCommand(cmd);
		try {

			String destbrickID = cmd.getBrickid();

			logger.info("DEST BRICK ID: " + destbrickID);
			int[] payload = null;

			// CORRELATION ID
			if (cmd.getCorrelID() != null && !cmd.getCorrelID().isEmpty()) {
				int correlIdLength = cmd.getCorrelID().length();
				// Twenty slots: four fixed leading values, "[" at index 4, then the ID characters
				// from index 5 and a "]" right after them. Example: an eight-character ID fills
				// indices 5 to 12, "]" goes at 13 and 14 to 19 stay spaces; an ID longer than 14
				// characters runs past the array end, and the catch below logs it.
				payload = new int[] { 80, 73, 78, 71, '[', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };

				for (int i = 0; i < correlIdLength; i++) {
					char digitstr = cmd.getCorrelID().charAt(i);
					int digitnr = digitstr;
					payload[5 + i] = digitnr;

				}
				payload[5 + correlIdLength] = ']';

			}
			else {
				payload = new int[] { 80, 73, 78, 71, ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
			}

			XBeeAddress64 dest64 = new XBeeAddress64(XBeeDataTransmitter.parse64or16BitAddress(cmd.getBrickid()));

			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);
			logger.info("PAYLOAD: " + ByteUtils.toString(payload));
			int sourceEndpoint = 0;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA.getValue();
			logger.debug("       DESTINATION: " + cmd.getBrickid());

			logger.debug("       START SENDING");
			DoubleByte clusterId = new DoubleByte(0x00, ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
			// The explicit request is built and logged, but only req is sent below.
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xFF, dest64, XBeeAddress16.ZNET_BROADCAST, 0, ZNetTxRequest.Option.UNICAST, payload, sourceEndpoint,
					destinationEndpoint, clusterId, ZNetExplicitTxRequest.znetProfileId);
			logger.info("sending explicit " + request.toString());
			// Waits at most waittime for the response with this request's frame id.
			XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);

			result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload) + "   RESPONSE:" + response.toString());
			result.setResponseOK(true);
			logger.info("received response " + response.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.error("SOME ERROR: ", e);
		}
		finally {
			logger.info("<----- sendPING()");

		}
		return retval;
	}

	/**
	 * Standalone receiver thread that repeatedly opens the port, waits up to 2000 ms for one
	 * frame, prints its raw bytes and closes the port again.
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
			// The wrapped Thread is created only once, so later start calls print a message but do
			// not start another thread.
			if (t == null) {
				t = new Thread(this, threadName);
				t.start();
			}
		}

		@Override
		public void run() {

			System.out.println("Running " + threadName);

			// start some loop listening on data
			while (true) {
				XBee xbee = null;
				try {
					xbee = XBeeSingleton.getInstance().getXbee();
					openCOMPort(xbee);

					XBeeResponse response = xbee.getResponse(2000);
					int[] i = response.getRawPacketBytes();

					System.out.println("DATA RECEIVED START -------------------------------------------------------------------------------------------------");
					for (int j = 0; j < i.length; j++) {
						System.out.print(" " + i[j]);
					}
					System.out.println("\n" + "------------------------------------------------------------------------------------------------- DATA RECEIVED END");

				}

				catch (XBeeTimeoutException e) {
					// no data received - try again
				}
				catch (Exception exc) {
					exc.printStackTrace();
				}
				finally {
					// The port is closed after every poll, so each iteration reopens it through
					// openCOMPort and pays its 200 ms delay.
					xbee.close();
				}

			}

		}

		/**
		 * NIO
		 */
		private void nioFileListenerToBrick() {
			// LISTEN FOR FILE CREATION
			Path dir = FileSystems.getDefault().getPath("C:\\TEMP\\sensors\\filetrigger\\tobrick");

			// Watches a fixed directory for file creation and deletion and prints each event; the
			// loop ends when take is interrupted or the key can no longer be reset.
			WatchKey key = null;
			try {

				WatchService watcher = FileSystems.getDefault().newWatchService();

				key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);

				for (;;) {

					// wait for key to be signaled
					try {
						key = watcher.take();
					}
					catch (InterruptedException x) {
						return;
					}

					for (WatchEvent<?> event : key.pollEvents()) {
						WatchEvent.Kind<?> kind = event.kind();

						System.out.format("kind  %s%n", kind);

						// an OVERFLOW event can occur regardless if events
						// are lost or discarded.
						if (kind == StandardWatchEventKinds.OVERFLOW) {
							continue;
						}

						if (kind == StandardWatchEventKinds.ENTRY_CREATE) {

							/**
							 * The filename is the context of the event.
							 */
							WatchEvent<Path> ev = (WatchEvent<Path>) event;
							Path filename = ev.context();
							System.out.format("ITS AN ENTRY_CREATE EVENT %s%n ", filename);

							System.out.println("********************************************************************************");
							System.out.println("********************************************************************************");
							System.out.println("********************************************************************************");
							System.out.println("********************************************************************************");
							System.out.format("THIS IS THE SINGLETON %s%n ", SerialReceiverWithSerialPort.getXbeeSingleton());

						}
						else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {

							/**
							 * The filename is the context of the event.
							 */
							WatchEvent<Path> ev = (WatchEvent<Path>) event;
							Path filename = ev.context();

							System.out.format("ITS AN ENTRY_DELETE EVENT %s%n ", filename);

						}

						else {
							System.out.println("THIS EVENT TYPE IS NOT SUPPORTED");
							WatchEvent<Path> ev = (WatchEvent<Path>) event;
							Path filename = ev.context();

							// Verify that the file is a text file
							try {
								Path child = dir.resolve(filename);
								if (!Files.probeContentType(child).equals("text/plain")) {
									System.err.format("New file '%s' is not a plain text file.%n", filename);
									continue;
								}
							}
							catch (IOException x) {
								System.err.println(x);
								continue;
							}

							System.out.format("Emailing file %s%n", filename);
						}

					}

					// The key must be reset to receive further events; reset returns false once
					// the directory is no longer accessible, which ends the loop.
					boolean valid = key.reset();
					if (!valid) {
						break;
					}

				}
			}
			catch (IOException x) {
				System.err.println(x);
			}

		}
	}

	@Override
	public void run() {
		// Measures the time between two consecutive clock readings. Example: a 5 ms gap prints
		// "0.005 s", and an equal reading prints "0 s".
		long startime = System.currentTimeMillis();

		System.out.println("=========================> start Thread()");

		long endtime = System.currentTimeMillis();
		BigDecimal timeDiffMS = new BigDecimal(endtime - startime);
		java.math.BigDecimal timeDiffS = timeDiffMS.divide(new BigDecimal(1000), MathContext.DECIMAL32);

		System.out.println("DURATION =" + timeDiffS + " s");
		System.out.println("<========================= end Thread() DURATION =" + timeDiffS + " s");

	}

	/**
	 * Fetches the XBee object from XBeeSingleton on the first call only and caches it in the
	 * static field; later calls return the cached object unless the setter replaced it.
	 */
	public static XBee getXbeeSingleton() {

		if (xbeeSingleton == null) {
			xbeeSingleton = XBeeSingleton.getInstance().getXbee();
			try {
				Thread.sleep(10);
			}
			catch (Exception d) {
				logger.error(d);
			}
		}

		return xbeeSingleton;
	}

	public static void setXbeeSingleton(XBee xbeeSingleton) {
		SerialReceiverWithSerialPort.xbeeSingleton = xbeeSingleton;
	}

	/**
	 * Returns a spaced address unchanged if it contains a space and is 47 characters long. A
	 * 16-character string gets a space after every second character, trailing one included:
	 * "0123456789ABCDEF" becomes "01 23 45 67 89 AB CD EF ". Any other input yields "".
	 */
	private String transformStringToValid64BitXBeeAddress(String addr) {

		String retval = "";

		// if the address already contains " " and has the length of the
		// spaced format then return this string directly
		if (addr.contains(" ") && addr.length() == 47) {
			retval = addr;
		}
		else

		// if string length is 16 insert a space after every two characters
		if (addr.length() == 16) {

			for (int i = 0; i < 16; i++) {
				retval = retval + addr.charAt(i);
				if ((i + 1) % 2 == 0) {
					retval = retval + " ";
				}
			}
		}

		return retval;
	}

}
