/*
 * Runs the base-station side of an XBee bridge. Requests arrive as files held in
 * XBeeDataQueueSingleton and are turned into radio commands or outgoing datagrams; the result then
 * decides whether the queue entry is deleted, moved to the error list or left for a later pass.
 * The constructor probes the local module once (open, read SH/SL, close), writes the outcome to
 * the status log and may end the process, and isXBEERadioMounted keeps that outcome to gate most
 * commands. main then starts two helper threads, reopens the port through openCOMPort and calls
 * mainLoopBody forever, adding sensor printouts every 20 minutes and directory cleanup with queue
 * dumps every 5 minutes. Static state is shared by all calls: the cached XBee, the datagram send
 * buffer and the two-minute list of correlation ids already received.
 */
package com.jalmefen.tmor.serial.xbee;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.sensors.util.TimeStampProducer;
import com.jalmefen.tmor.serial.config.LogHelper;
import com.jalmefen.tmor.serial.filetrigger.FileMonitorFromBrickSingleton;
import com.jalmefen.tmor.serial.filetrigger.FileMonitorToBrickSingleton;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.tmor.serial.pi.DSSensor;
import com.jalmefen.tmor.serial.pi.dto.DSSensorResultDTO;
import com.jalmefen.tmor.serial.xbee.dto.JSONQueueContainer;
import com.jalmefen.tmor.serial.xbee.dto.JSONXBeeCommandHeartBeatObject;
import com.jalmefen.tmor.serial.xbee.dto.ToBrickErrorFileQueueElementDataObject;
import com.jalmefen.tmor.serial.xbee.dto.ToBrickFileQueueElementDataObject;
import com.jalmefen.tmor.serial.xbee.dto.XBeeComandObject;
import com.jalmefen.tmor.serial.xbee.dto.XBeeComandResultObject;
import com.jalmefen.tmor.serial.xbee.dto.XBeeDataTransportObject;
import com.jalmefen.tmor.serial.xbee.flag.XBeeStatusLogReader;
import com.jalmefen.tmor.serial.xbee.flag.XBeeStatusLogWriter;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Helpers such as goWasteTime, cleanFileFromDocRoot, deleteFilesOlderThanFromDir,
 * setStartTimestamp and the uptime getters are not declared here, so they come from
 * SerialReceiverAbstract or its ancestors.
 */
public class SerialReceiverWithSerialPort extends SerialReceiverAbstract implements Runnable {

	private static final Logger logger = Logger.getLogger(SerialReceiverWithSerialPort.class);
	/**
	 * Named logger "requestLogger"; the startup messages tie it to xbee_requests.log, and it
	 * receives the short one-line request records written by mainLoopBody.
	 */
	private static final Logger loggerfile = Logger.getLogger("requestLogger");

	/**
	 * Static, so every instance and the setter share one buffer; parseFile appends one datagram
	 * string for each non-command file, and nothing in this class takes entries out.
	 */
	private static Queue<String> send_fifo_buffer = new LinkedList<String>();

	/**
	 * Incremented only when a timeout line is logged, which mainLoopBody limits to at most once
	 * per 60000 ms, so the number counts log lines, not timeouts.
	 */
	private static long printoutcounterDispl = 0;

	/**
	 * Cached radio handle filled lazily by getXbeeSingleton; main assigns it before opening the
	 * port, and mainLoopBody always receives it through that getter.
	 */
	private static XBee xbeeSingleton = null;

	/**
	 * Recent received transport objects, appended by mainLoopBody and pruned by isAlreadyReceived
	 * once older than 120000 ms; it exists to drop repeated answers with the same correlation id.
	 */
	private static ArrayList<XBeeDataTransportObject> latestDataInQueue = new ArrayList<>();

	/**
	 * Becomes true only after xbee.open succeeds in the constructor and is never reset;
	 * parseCommand answers with a "not plugged in" result for every radio command while it is
	 * false.
	 */
	private boolean isXBEERadioMounted = false;

	static Thread toBrickFileListener;

	/**
	 * Probing must finish before main uses the radio: the port is opened, the coordinator's SH and
	 * SL registers are read, the port is closed, and the status log decides whether the process
	 * continues.
	 */
	public SerialReceiverWithSerialPort() {
		logger.info("-----> SerialReceiverWithSerialPort.SerialReceiverWithSerialPort()");
		logger.info("	 Initializing SerialReceiverWithSerialPort V9 for XBEE communication - SERIAL");
		logger.info("	 TIME STAMP: 20180822 1100");

		// On Linux the configured comport is also placed in the gnu.io.rxtx.SerialPorts system
		// property before any open, so the RXTX serial library includes that device when it
		// enumerates ports.
		if (PropertiesFileReader.isRunEnvLinux()) {
			logger.info("	 We run on Linux");
			logger.info("	 0a. Setting gnu.io.rxtx.SerialPorts in porperties");
			String serialPort = PropertiesFileReader.getInstance().getProperty("comport");
			System.setProperty("gnu.io.rxtx.SerialPorts", serialPort);
		} else {
			logger.info("	 We run on Win - nothing to do");
		}

		// 1. open serial port commection to XBee module
		logger.info("	 1a. Getting XBee Singleton");
		// Probing uses XBeeSingleton directly rather than the cached static field, which stays
		// null until main fills it.
		XBee xbee = XBeeSingleton.getInstance().getXbee();
		logger.info("	 1b. XBee Singleton = " + xbee);

		// 2. Get the configured serial COM port
		// we should perhaps check if out base station is in the list - the device
		// /dev/ttyAMA0 or something similar ToBeImproved

		logger.info("	 2a. Get COM port for XBee communication");
		String port = PropertiesFileReader.getInstance().getProperty("comport");
		logger.info("	 2b. COM Port used: " + port);
		try {
			// 3. Test communication by this class by sending an AT command to read the
			// XBee COM modules address
			logger.info("	 3a. Prepare to open XBee communication");
			// Fixed baud rate of 9600; openCOMPort uses the same value, so both opens must match
			// the module's configuration.
			xbee.open(port, 9600);
			logger.info("	 3b. XBee open");

			// Set right after the open succeeds, so if the SH/SL exchange below throws, the catch
			// path runs while this flag is already true.
			this.isXBEERadioMounted = true;

			logger.info("	 3c. Prepare to check XBeE coordinator");
			// Each register reply is cast to AtCommandResponse and its value rendered in hex; an
			// XBeeException from either send lands in the failure handling below.
			String sh = ByteUtils.toBase16(((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SH"))).getValue());
			String sl = ByteUtils.toBase16((((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SL")))).getValue());

			logger.info("	 3d. XBeE coordinator addess: " + sh + "," + sl);

			logger.info("	 3e. Register XBeE coordinator exists");
			// 4. Close COM port
			logger.info("	 4a. Prepare to close XBee communication");
			// The port is released here, which is why main must open it again through openCOMPort
			// before polling.
			xbee.close();
			logger.info("	 4b. XBee closed");

			// Upper bound of connection attempts read from the property xbeeconnectionattempts; it
			// is compared with the failure count taken from the status log.
			int maxRetries = PropertiesFileReader.getInstance().getPropertyAsInt("xbeeconnectionattempts");

			logger.info(
					"	 4c. Write flag file max retries [" + maxRetries + "] from property xbeeconnectionattempts");
			// A success record is written only while the logged failure count is still below the
			// maximum; at or above it the successful probe leaves the log untouched.
			int failurCountToConnectToXBee = XBeeStatusLogReader.readAndCountXBeeStatusLog();
			if (failurCountToConnectToXBee < maxRetries) {
				XBeeStatusLogWriter.rebootMechanism("XBEE_CONNECT_STATUS_SUCCESS");
			}
		} catch (XBeeException e) {
			// A failed open or register read ends up here; the port is closed again so a later
			// open in main is not blocked by a half-open handle.
			logger.info("	 3xa. XBee can not be opened or cant be closed");
			String errormsg = e.toString();
			logger.error("THE ERROR MESSAGE: ", e);
			e.printStackTrace();
			logger.error(errormsg);
			// it might be better to log some information to a file and restart

			// 1. close again to be sure that port is freed
			logger.info("	 3xb. We try to close XBee so that we can continue");
			xbee.close();
			logger.info("	 3xc. Bee closed");

			// Example with xbeeconnectionattempts = 3: counts 0 to 3 without a success flag file
			// write FAIL and exit; counts 0 to 3 with the flag file write FAIL_FF_EXISTS and
			// continue; a count of 4 or more writes IGNORE and continues without radio support.
			int failurCountToConnectToXBee = XBeeStatusLogReader.readAndCountXBeeStatusLog();
			int maxRetries = PropertiesFileReader.getInstance().getPropertyAsInt("xbeeconnectionattempts");
			if (failurCountToConnectToXBee < (maxRetries + 1) && !XBeeStatusLogWriter.isXBeeSuccessFlagFileHere()) {
				logger.info("	 3xd. flag file does not exist");
				logger.info("	 3xe. Write failure to xbee_status.log");
				XBeeStatusLogWriter.rebootMechanism("XBEE_CONNECT_STATUS_FAIL");
				logger.info("	 3xf. Quit program and wait for reboot - max reboots [" + maxRetries
						+ "] from property xbeeconnectionattempts");
				// Exit status 0 ends the JVM immediately; the log line above states the program
				// then waits for a reboot to try again.
				System.exit(0);
			} else if (failurCountToConnectToXBee < (maxRetries + 1) && XBeeStatusLogWriter.isXBeeSuccessFlagFileHere()) {
				logger.info("	 3xg. flag file exists - manually added perhaps");
				logger.info("	 3xh. Write failure to xbee_status.log");
				XBeeStatusLogWriter.rebootMechanism("XBEE_CONNECT_STATUS_FAIL_FF_EXISTS");
				logger.info("	 3xi. Carry on without XBee Bastestation support");
			} else {
				// Once failures pass maxRetries the process stops exiting and runs permanently
				// without the radio, so a faulty module cannot cause endless restarts.
				logger.info("	 3ya. Write flag file and xbee_status.log - carry on without XBee support");
				XBeeStatusLogWriter.rebootMechanism("XBEE_CONNECT_STATUS_IGNORE");
			}

		}

		// One line per log4j level, so the configured threshold can be read off from which lines
		// appear.
		logger.info("SOME LOG4J LOGGING LEVEL TEST - WE TEST FATAL, ERROR, WARN, INFO, DEBUG");
		logger.fatal("LOG4J *FATAL* ERROR WARN INFO DEBUG LEVEL");
		logger.error("LOG4J FATAL *ERROR* WARN INFO DEBUG LEVEL");
		logger.warn("LOG4J FATAL ERROR *WARN* INFO DEBUG LEVEL");
		logger.info("LOG4J FATAL ERROR WARN *INFO* DEBUG LEVEL");
		logger.debug("LOG4J FATAL ERROR WARN INFO *DEBUG* LEVEL");

		logger.info("ALSO LOGGING TO - requestLogger					xbee_requests.log");
		logger.info("ALSO LOGGING TO - requestToBrickQueueLogger			xbee_requests_queue.log");

		// Writes a marker into the request log so each program start is visible there.
		loggerfile.info("PROGRAM START - CHECK requestLoggerlogfile		xbee_requests.log");
		logger.info("WROTE INTO THESE TWO LOGGER FILES - CHECK log4jxbee.properties");

		logger.info("STATUS JSON: data_result_manage_brick_network_queues.json");
		logger.info("BASE STATION OW READING RESULTS CAN BE FOUND VIA KEY WORDS: grep \"READ SENSOR RESULT:\"");
		logger.info("BASE STATION OW READING RESULTS CAN BE FOUND VIA KEY WORDS: grep \") retVal=\"");

		// Start time used later by writeResultJSONFile to report uptime and start time in the
		// heartbeat JSON.
		setStartTimestamp(System.currentTimeMillis());
		// 1. Clean the queue content files
		try {
			// Empties the two queue dump files in the presentation doc root; a failure is logged
			// at fatal level and construction still completes.
			this.cleanFileFromDocRoot("error_queue_content.txt");
			this.cleanFileFromDocRoot("tobrick_queue_content.txt");
		} catch (Exception r) {
			logger.fatal(
					"FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!! - CHECK IF WAR FILE ID DEPLOYED CORRECTLY - WE CONTINUE NEVERTHELESS WIT OPARATION",
					r);
			loggerfile.fatal(
					"FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!! - CHECK IF WAR FILE ID DEPLOYED CORRECTLY - WE CONTINUE NEVERTHELESS WIT OPARATION",
					r);
		}

		logger.info("<----- SerialReceiverWithSerialPort.SerialReceiverWithSerialPort()");
	}

	/**
	 * Single entry point: builds the instance, starts the helper threads, opens the radio and then
	 * never leaves the while loop unless an exception escapes the periodic steps outside the inner
	 * try.
	 */
	public static void main(String[] args) {
		try {
			SerialReceiverWithSerialPort mb = new SerialReceiverWithSerialPort();

			// Thread started before the main loop; it runs alongside mainLoopBody, which reads the
			// same queue singleton.
			ToBrickFileReceiverThread tbfrt = new ToBrickFileReceiverThread();
			tbfrt.start();

			// Second helper thread, started right after the file receiver and before the radio
			// port is opened.
			QueueMaintenanceThread qmt = new QueueMaintenanceThread();
			qmt.start();

			// Pauses 2000 ms so the helper threads can start before the loop reads the queue.
			goWasteTime(2 * 1000);
			// get first files list as there could be deadletters to be provessed
			File folder = new File(PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
			folder.listFiles();
			// Three separate clocks: tsping drives the 20-minute sensor printout, timeout limits
			// timeout logging inside mainLoopBody, deleteFilesDuration drives the 5-minute
			// cleanup.
			long tsping = System.currentTimeMillis();
			long timeout = System.currentTimeMillis();

			long deleteFilesDuration = System.currentTimeMillis();

			// print the sensor list right after start
			boolean firstRun = true;

			// 1. Open XBee port
			try {
				// Open failures are only logged; the loop starts anyway and any radio errors then
				// surface inside mainLoopBody's own catch blocks.
				xbeeSingleton = getXbeeSingleton();
				openCOMPort(xbeeSingleton);
			} catch (XBeeException e1) {
				e1.printStackTrace();
				logger.error("ERROR: PROBLEMS OPENING XBEE PORT", e1);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				logger.error("ERROR: PROBLEMS OPENING XBEE PORT", ie);
			}

			// Each pass is one mainLoopBody call, which takes at most about three seconds of
			// polling when idle plus any back-off delay.
			while (true) {
				long tsping2 = System.currentTimeMillis();

				// 20 * 60 * 1000 = 1,200,000 ms; firstRun forces the sensor printout on the very
				// first pass regardless of elapsed time.
				if (tsping2 - tsping > (20 * 60 * 1000) || firstRun) {
					tsping = printOutInRegularInterval(tsping2);

					firstRun = false;
				}

				// THIS IS NOT GUOD - NEED TO MOVE THIS - OR LET A DAEMON PROCESS THIS
				// DIRECTORY CLEAN UO
				if (tsping2 - deleteFilesDuration > (5 * 60 * 1000)) {
					// Runs when more than 5 * 60 * 1000 = 300,000 ms have passed since the last
					// cleanup; the logged value is that gap in whole seconds.
					logger.info("AFTER [" + ((tsping2 - deleteFilesDuration) / 1000)
							+ "] s WE CLEAN THE filetrigger.dir.tobrick DIRECTORY");
					// The same "2h" age limit is applied to the incoming to-brick directory and to
					// its processed directory.
					deleteFilesOlderThanFromDir("2h",
							PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
					deleteFilesOlderThanFromDir("2h",
							PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrickprocessed"));
					// Reset only inside this branch, so the next cleanup comes 5 minutes after
					// this one, not 5 minutes after start.
					deleteFilesDuration = tsping2;

					// deep debugging of queues
					// 1. Store the content in the 'queue inspection file'
					// 2. pass the texts to presentation - JSP - servlet -, which then can read the
					// files
					mb.writeQueueEntriesToFile();

				}

				try {
					// The returned timestamp is fed back on the next pass, so the once-per-minute
					// timeout logging keeps its state across calls.
					timeout = mainLoopBody(mb, getXbeeSingleton(), timeout);
				} catch (Exception rd) {
					// Any exception from one pass is logged and the loop continues, so one bad
					// request file does not stop the process.
					logger.fatal(
							"FATAL: LOGGING NEEDS TO BE IMPROVED WE CATCHED AN EXCPETION IN THE MAIN LOOP BODY - FOR NOW THIS EXPECTION WAS CATCHED: ",
							rd);
					logger.fatal("FATAL: MESSAGE OF THE EXCEPTION [" + rd.getMessage()
							+ "] AND ALL THE OTHER INFORMATION: " + rd.toString());
				}
			}

		} catch (Exception ex) {
			// Reached only by exceptions thrown outside the inner try, such as during
			// construction, the printout or the cleanup; main then returns and the loop ends.
			logger.fatal(
					"FATAL: SOMETHING WENT WRONG - LOGGING NEEDS TO BE IMPROVED - FOR NOW THIS EXPECTION WAS CATCHED: ",
					ex);
			logger.fatal("FATAL: MESSAGE OF THE EXCEPTION [" + ex.getMessage() + "] AND ALL THE OTHER INFORMATION: "
					+ ex.toString());
		}
	}

	/**
	 * Synchronized on this instance, so concurrent dumps of the two queues cannot interleave their
	 * file writes.
	 */
	private synchronized void writeQueueEntriesToFile() {

		// isPresentationWarDeployed throws when DOC_ROOT_PRESENTATION is null, so a missing
		// configuration ends this call with an exception rather than skipping it.
		boolean isWARThere = isPresentationWarDeployed();
		if (isWARThere) {
			XBeeDataQueueSingleton dataqueue = XBeeDataQueueSingleton.getInstance();
			String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
			writeErrorQueueToTextFile(dataqueue, docroot);
			writeToBrickQueueToTextFile(dataqueue, docroot);	
		}

	}

	/**
	 * docroot is concatenated directly with the file name, so it must already end with a path
	 * separator.
	 */
	private void writeToBrickQueueToTextFile(XBeeDataQueueSingleton dataqueue, String docroot) {
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sdfomated = sdf.format(new java.util.Date(System.currentTimeMillis()));

		String toBrickQueueContent = "TO BRICK QUEUE LIST CREATED TIMESTAMP: " + sdfomated + "\n";
		// Each element is cast to ToBrickFileQueueElementDataObject and listed as "[index]" plus
		// two tabs and its toString.
		for (int i = 0; i < dataqueue.obtainToBrickDataList().size(); i++) {
			ToBrickFileQueueElementDataObject tbefqedo = (ToBrickFileQueueElementDataObject) dataqueue
					.obtainToBrickDataList().get(i);
			toBrickQueueContent = toBrickQueueContent + "[" + i + "]\t\t" + tbefqedo.toString() + "\n";
		}

		// For an empty queue the header built above is discarded and replaced by a single "NO
		// ELEMENT" line carrying the same timestamp.
		if (dataqueue.obtainToBrickDataList().size() == 0) {
			toBrickQueueContent = "NO ELEMENT IN TO BRICK QUEUE AT [" + sdfomated + "]";
		}

		try {
			// StandardOpenOption.WRITE alone neither creates nor truncates, so the file must
			// already exist and only content that replaces the old bytes fully leaves no tail; the
			// preceding clean call is relied on for both, and a missing file ends as a logged
			// IOException.
			this.cleanFileFromDocRoot("tobrick_queue_content.txt");
			Files.write(Paths.get(docroot + "tobrick_queue_content.txt"), toBrickQueueContent.getBytes(),
					StandardOpenOption.WRITE);

		} catch (IOException e) {
			logger.fatal("FATAL ERROR: WhILE WRITING DOC ROOT tobrick_queue_content.txt", e);
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as the to-brick dump but for the error list, written to error_queue_content.txt
	 * in the doc root.
	 */
	private void writeErrorQueueToTextFile(XBeeDataQueueSingleton dataqueue, String docroot) {
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String sdfomated = sdf.format(new java.util.Date(System.currentTimeMillis()));

		String errorqueueContent = "ERROR QUEUE LIST CREATED TIMESTAMP: " + sdfomated + "\n";
		for (int i = 0; i < dataqueue.obtainToBrickErrorDataList().size(); i++) {
			ToBrickErrorFileQueueElementDataObject tbefqedo = (ToBrickErrorFileQueueElementDataObject) dataqueue
					.obtainToBrickErrorDataList().get(i);
			errorqueueContent = errorqueueContent + "[" + i + "]\t\t" + tbefqedo.toString() + "\n";
		}

		// The empty case formats a fresh timestamp, so it can differ slightly from the one in the
		// discarded header.
		if (dataqueue.obtainToBrickErrorDataList().size() == 0) {
			sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdfomated = sdf.format(new java.util.Date(System.currentTimeMillis()));
			errorqueueContent = "NO ELEMENT IN ERROR QUEUE AT [" + sdfomated + "]";
		}

		try {
			// Relies on the clean call in the same way as the to-brick dump, since the write uses
			// WRITE without CREATE or TRUNCATE_EXISTING.
			this.cleanFileFromDocRoot("error_queue_content.txt");
			Files.write(Paths.get(docroot + "error_queue_content.txt"), errorqueueContent.getBytes(),
					StandardOpenOption.WRITE);
		} catch (IOException e) {
			logger.fatal("FATAL ERROR: WhILE WRITING DOC ROOT error_queue_content.txt", e);
			e.printStackTrace();
		}
	}

	/**
	 * One pass has two halves: first send at most one queued request and act on its immediate
	 * result, then poll the radio up to three times for incoming frames; returns the updated
	 * timeout-log timestamp.
	 */
	private static long mainLoopBody(SerialReceiverWithSerialPort mb, XBee xbee, long timeoutts) {

		// 0. Check if there is an entry in TO_BRICK queue waiting for being send
		XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton.getInstance();
		// Returns the oldest to-brick element for the argument 9, or null when nothing is waiting,
		// in which case only the polling half runs.
		ToBrickFileQueueElementDataObject element = toBrickQueue.readOldestToBrick(9);
		// a good solution is to catch a timeout - and if then to check retry counter
		// and element retry counter

		XBeeComandResultObject directResultFromXBeeReuqest = null;

		// Back-off grows with the element's reading counter: findall waits 1000 + 500 * counter ms
		// (counter 2 gives 2000 ms), every other request waits 200 * counter ms (counter 0 gives
		// no wait).
		if (element != null) {
			if (element.getFilename().toString().contains("findall")) {
				goWasteTime(1000 + (500 * element.getReadingCounter()));
			} else {
				goWasteTime(200 * element.getReadingCounter());
			}

			// The queue element carries a File; the absolute path is what the existence check and
			// parseFile use.
			File theNewOne = element.getFilename();

			logger.info(
					"-------------------------------------------------------------------------------------------------------");
			logger.info("theNewOne Abso: " + theNewOne.getAbsolutePath());
			logger.info("theNewOne Pare: " + theNewOne.getParent());
			logger.info("theNewOne Path: " + theNewOne.getPath());
			logger.info("theNewOne File: " + theNewOne.getName() + "	 CREATED: "
					+ element.getReceivedTimestampFormated());
			logger.info("Element Counter: " + element.getReadingCounter());
			logger.info(
					"-------------------------------------------------------------------------------------------------------");

			// this is the logger that we want see on the server for quick analysis
			loggerfile.info("NEW RQT: " + LogHelper.writeShortFileName(theNewOne.getName()) + "	 CREATED: "
					+ element.getReceivedTimestampFormated() + "	 COUNTER: " + element.getReadingCounter());

			// 1. get some info about the file

			// ToDo: Check if I really need to get the bytes from the file - trying with the
			// correlID instead
			boolean exists = FileMonitorToBrickSingleton.getInstance().isFileExistant(theNewOne.getAbsolutePath());
			// A file that has vanished only produces an error log; the queue element is left in
			// place.
			if (exists) {
				// parseFile returns null for plain data files, which are turned into datagrams
				// instead, so neither result branch below runs for them.
				directResultFromXBeeReuqest = mb.parseFile(theNewOne, xbee);
				// A non-empty result string is checked in three ways: a transmit status with
				// SUCCESS and no error, the exact heartbeat string, or anything else, which is
				// only logged and leaves the entry queued.
				if (directResultFromXBeeReuqest != null && directResultFromXBeeReuqest.getXbeeResultAsString() != null
						&& directResultFromXBeeReuqest.getXbeeResultAsString().length() != 0) {
					// THERE IS A VALID RESPONSE FROM XBEE MODULE THAT WE RECEIVED IMMEDIATELY
					// correl
					// id can be nil orempty if it equals a heartbeat message

					if (directResultFromXBeeReuqest.getXbeeResultAsString().contains("apiId=ZNET_TX_STATUS_RESPONSE")
							&& directResultFromXBeeReuqest.getXbeeResultAsString().contains("deliveryStatus=SUCCESS")
							&& directResultFromXBeeReuqest.getXbeeResultAsString().contains("error=false")) {
						// GREAT WE HAVE A SUECCSS MESSAGE FROM XBEE MODULE - LETS DELETE THE QUEUE ENTRY FOR
						// CALEANUP PURPOSES

						logger.info(
								"WE HAVE AN IMMEDIATE RESPONSE FROM THE XBEE RADIO MODULE WHICH IS VALID - LETS PROCESS IT");
						logger.info("XBEE RESULT STRING: " + directResultFromXBeeReuqest.getXbeeResultAsString());
						logger.info("CORRELID : " + directResultFromXBeeReuqest.getCorrelID());

						// Transmit success removes queue entries containing the correlation id
						// through deleteContainingCharSequenceToBrick.
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.deleteContainingCharSequenceToBrick(directResultFromXBeeReuqest.getCorrelID());
					} else if (directResultFromXBeeReuqest instanceof JSONXBeeCommandHeartBeatObject
							&& directResultFromXBeeReuqest.getXbeeResultAsString() != null && directResultFromXBeeReuqest
									.getXbeeResultAsString().equalsIgnoreCase("HEARTBEAT: SOME STRING TO SAY THAT WE WORKED DILLIGENTLY")) {
						// The heartbeat string compared here is the fixed text that parseCommand's
						// heartbeat branch sets, so both must be changed together.
						logger.info("HEARTBEAT WITH CORRELID [" + directResultFromXBeeReuqest.getCorrelID()
								+ "] WORKED");

						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.deleteContainingCharSequenceToBrickAndFile(directResultFromXBeeReuqest.getCorrelID());

					} else {

						// Results that match neither pattern keep their queue entry, so the
						// request is picked again on a later pass with a larger back-off.
						logger.warn(
								"%% A TROUBLESOME IMMEDIATE RESPONSE FROM THE XBEE RADIO MODULE WAS RECEIVED - HERE IT IS");
						logger.warn("%% XBEE RESULT STRING: " + directResultFromXBeeReuqest.getXbeeResultAsString());
						logger.warn("%% CORRELID : " + directResultFromXBeeReuqest.getCorrelID());
						logger.warn("%% SHORT FILENAME: " + LogHelper.writeShortFileName(theNewOne.getName()));
					}
				} else if (directResultFromXBeeReuqest != null
						&& (directResultFromXBeeReuqest.getXbeeResultAsString() == null
								|| directResultFromXBeeReuqest.getXbeeResultAsString().length() == 0)) {
					// PROBLEM:refactor the code

					if (directResultFromXBeeReuqest.getCommand() != null
							&& directResultFromXBeeReuqest.getCommand().getAtcommand().equals("SHSL")) {
						// SHSL leaves its result string empty, so its success is recognised by the
						// command name and the entry is removed through
						// deleteContainingCharSequenceToBrickAndFile.
						logger.info(
								"SHSL WITH CORRELID [" + directResultFromXBeeReuqest.getCorrelID() + "] WORKED");

						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						toBrick.deleteContainingCharSequenceToBrickAndFile(directResultFromXBeeReuqest.getCorrelID());

					} else if (directResultFromXBeeReuqest.getCommand() != null
							&& directResultFromXBeeReuqest.getResponseValue()
									.contains("THE XBEE RADIO MODULE IS NOT PLUGGED IN")
							&& !directResultFromXBeeReuqest.isResponseOK()) {
						// Matches the response text that parseCommand sets when isXBEERadioMounted
						// is false, combined with responseOK false.
						logger.warn("%% XBEE RADIO MODULE DOES NOT EXIST: ");
						logger.warn("%% WE MOVE REQUEST WITH CORREL ID [" 
								+ directResultFromXBeeReuqest.getCommand().getCorrelID() + "] TO ERROR QUEUE ");
						
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
						// Moves the request to the error list with reason NO_XBEE_RADIO_MODULE, so
						// it is not retried while no radio is present.
						toBrick.moveFromToBrickToErrorListContainingCharSequence(directResultFromXBeeReuqest.getCommand().getCorrelID(), "NO_XBEE_RADIO_MODULE");
					}

				}
			} else {
				// Nothing is removed from the queue here, so the missing file is reported again on
				// each pass that picks this element.
				logger.error("ERROR: THE FILE [" + LogHelper.writeShortFileName(theNewOne.getName()) + "] DOES NOT EXIST");
			}
		}

		// 3. then get through the loop for 1 second or so to receive commands, check
		// SWTCH pin etc. ....
		int qm = 0;
		// Three polls of up to 1000 ms each, so an idle pass spends about three seconds here.
		while (qm < 3) {
			XBeeResponse answer = null;
			try {

				long tsbeforeResponse = System.currentTimeMillis();
				// Blocks up to 1000 ms; when nothing arrives an XBeeTimeoutException is thrown
				// instead of a value being returned.
				answer = xbee.getResponse(1000);
				long tsafterResponse = System.currentTimeMillis();

				logger.info("XBEE RADIO RESPONSE AFTER [" + (tsafterResponse - tsbeforeResponse) + "] MS");

				// Data frames from remote modules carry the correlation id that links them to a
				// sent request.
				if (answer instanceof ZNetRxResponse) {

					logger.info(answer + " IS " + "ZNetRxResponse");
					// This is the entry point that we have received the correlId

					String correlId = getCorrelIDFromDatagram(answer);
					// getCorrelIDFromDatagram throws for malformed payloads; that exception is
					// caught below and counts as one of the three polls.
					if (!isAlreadyReceived(correlId)) {
						logger.info("[" + correlId + "] FIRST TIME RECEIVED - WE PROCESS IT!");

						// The frame is turned into a transport object by
						// SerialReceiver6ComposeAnswer and added to the dedupe list so repeats
						// within two minutes are skipped.
						XBeeDataTransportObject xbeeobj = SerialReceiver6ComposeAnswer.prepareFileFROM_BRICK(answer);

						latestDataInQueue.add(xbeeobj);

						// Returns after the first new frame, skipping the remaining polls so the
						// next queued request is handled sooner.
						return timeoutts;
					} else {
						logger.info("[" + correlId + "] WAS ALREADY RECEIVED - WE DO NOTHING");
					}

				} else if (answer instanceof AtCommandResponse) {

					// this only seems to happen during discovery
					logger.info(answer + " IS " + "AtCommandResponse");

					AtCommandResponse answered = (AtCommandResponse) answer;

					String comanddo = getATCommand(answered);
					// Only node discovery replies are turned into files; other AT responses are
					// logged and ignored.
					if (comanddo != null && comanddo.equalsIgnoreCase("ND")) {
						// Yields the node address tokens joined by commas; see getDiscoveredNDNode
						// for how they are picked.
						String nomde = getDiscoveredNDNode(answered);

						// we need to write this information into a file so that our directory structure
						// is updated accordingly
						// 1. to replicate it over to the SERVER side
						// 2. and also to react for smaller portions

						FileMonitorFromBrickSingleton fm = FileMonitorFromBrickSingleton.getInstance();

						// The correlation id comes from this pass's send result; without one,
						// string concatenation writes the text "null" into the file name and
						// content.
						String correlId = directResultFromXBeeReuqest != null ? directResultFromXBeeReuqest.getCorrelID() : null;
						// The name combines node, command, correlation id and a fresh IDGenerator
						// id, so two discoveries of the same node still produce distinct files.
						String filename = "FROM_BRICK__" + nomde + "__AT_CMD_" + comanddo + "__CORR_" + correlId
								+ "___" + new IDGenerator().getNewID() + ".txt";

						String pathfilename = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
						pathfilename = pathfilename + filename;

						// DEBUG
						logger.debug("send command by writing file into  " + pathfilename);

						// The timestamp in the file content is taken in UTC.
						Timestamp tsnow = TimeStampProducer.createTimestampForTimeZone("UTC");
						String tsnowstr = tsnow.toString();
						logger.debug("UTC tsnowstr " + tsnowstr);

						// Content is five tab-separated fields: node, command, the literal "none",
						// correlation id and timestamp.
						String content = nomde + "\t" + comanddo + "\t" + "none" + "\t" + correlId + "\t" + tsnowstr;

						// The file is created in filetrigger.dir.frombrick through
						// FileMonitorFromBrickSingleton.
						fm.createFileAsEvent(pathfilename, content);

					}

				} else if (answer instanceof ZNetTxStatusResponse) {
					logger.info("XBee MODULE SENT OBJECT OF TYPE: " + answer.getClass());

					// Transmit status frames arriving here are only logged; queue entries are
					// resolved from the immediate result above.
					ZNetTxStatusResponse anserZNetStatusResponse = (ZNetTxStatusResponse) answer;
					if (anserZNetStatusResponse.isSuccess()) {
						logger.info("XBee MODULE SENT OBJECT IS SUCCESSFUL");
					} else {
						logger.info("XBee MODULE SENT OBJECT IS NOT SUCCESSFUL");
					}

				} else {
					// Any other frame type is logged and thrown; the catch for Exception below
					// takes it, so polling still continues with the next round.
					logger.error("ERROR: WE RECEIVED AN ANSWER WHICH iS NOT OF TYPE ZNetRxResponse BUT ["
							+ answer.getClass() + "]");
					throw new RuntimeException(
							"ERROR: WE RECEIVED AN ANSWER WHICH iS NOT OF TYPE ZNetRxResponse BUT ["
									+ answer.getClass() + "]");
				}

			} catch (XBeeTimeoutException exc) {
				// Timeouts are normal; the log line is limited to once per 60000 ms. Example: last
				// logged at 0, timeout at 61000 logs and stores 61000, a timeout at 90000 stays
				// silent.
				long tsping3 = System.currentTimeMillis();

				if (tsping3 - timeoutts > 60000) {
					SerialReceiverWithSerialPort.printoutcounterDispl++;
					logger.info(
							"TIMEOUT - NO DATA FROM REMOTE XBEE MODULE RECEVEIVED DON'T WORRY - LOOP ON [" + printoutcounterDispl + "]");
					timeoutts = tsping3;
				}
			} catch (Exception exc) {
				// Covers malformed correlation ids and unexpected frame types; the poll counter
				// still advances afterwards.
				logger.error(exc);
				exc.printStackTrace();
			}

			qm++;
		}

		// Reached when all three polls end without a new data frame.
		return timeoutts;
	}

	/**
	 * Lists the base station's DSSensor ids, then reads and logs each sensor's value; returns the
	 * timestamp it was given, which main stores as the time of the last printout.
	 */
	private static long printOutInRegularInterval(long tsping2) {
		long tsping = tsping2;
		for (int o = 0; o < 1; o++) {
			logger.info("===========================================================================");
		}
		logger.info("READ SENSORSLIST START");

		DSSensor ds = new DSSensor();
		// An empty list produces only the start and end lines, with no sensor reads.
		ArrayList<String> piSensorList = ds.readSensorList();

		for (int p = 0; p < piSensorList.size(); p++) {
			logger.info("[" + p + "] SENSOR ID = [" + piSensorList.get(p) + "] ");
		}
		logger.info("READ SENSORSLIST END");

		logger.info("READ SENSORS START");
		// One read per id, in list order; each result is logged with the marker "READ SENSOR
		// RESULT:" that the startup log names for grepping.
		for (int p = 0; p < piSensorList.size(); p++) {
			DSSensorResultDTO res = ds.readSensorValueWithID(piSensorList.get(p));
			logger.info("READ SENSOR RESULT: " + res);
		}
		logger.info("READ SENSORS END");

		for (int o = 0; o < 1; o++) {
			logger.info("===========================================================================");
		}
		return tsping;
	}

	/**
	 * Logs the queue singleton's toString to the request log between separator lines and returns
	 * its argument unchanged.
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

	/**
	 * Returns the AT command name of the response, which mainLoopBody compares with "ND".
	 */
	private static String getATCommand(AtCommandResponse answer) {
		String command = answer.getCommand();
		return command;
	}

	/**
	 * Extracts the discovered node address from an ND reply: the value is rendered as hex text,
	 * split on commas, and tokens 3 to 10 are joined again with commas.
	 */
	private static String getDiscoveredNDNode(AtCommandResponse answer) {
		String retval = "";
		String data;

		String command = answer.getCommand();

		if (command != null && command.equals("ND")) {

			// The hex forms of the raw packet and the value are printed to standard output in
			// addition to the logs.
			data = ByteUtils.toBase16(answer.getProcessedPacketBytes());
			String vlue = ByteUtils.toBase16(answer.getValue());

			System.out.println(data);
			System.out.println(vlue);

			// the node address is made of tokens 3 to 10
			StringTokenizer toker = new StringTokenizer(vlue, ",");

			// Counts tokens from 1, so tokens 3 through 10, eight in total, make up the address.
			// Example: value tokens t1..t12 yield "t3,t4,...,t10".
			int counter = 0;
			String nodeaddressRaw = "";
			while (toker.hasMoreElements()) {
				counter++;
				String toe = toker.nextToken();

				if (counter > 2 && counter < 11) {
					nodeaddressRaw = nodeaddressRaw + "," + toe;
				}
			}

			// Drops the leading comma from the join; with fewer than three tokens the string is
			// empty and substring(1) throws StringIndexOutOfBoundsException, which mainLoopBody's
			// catch logs.
			retval = nodeaddressRaw.substring(1);
			return retval;
		} else {
			// Any command other than ND returns the empty string.
			return retval;
		}
	}

	/**
	 * Under some conditions the base station firmware sends multiple responses for the same request.
	 * The first answer is processed; subsequent responses with the same correlation id received
	 * within the keep window are ignored.
	 * @param correlId the correlation id of the received response
	 * @return true if a response with this correlation id was already received within the keep window
	 */
	private static boolean isAlreadyReceived(String correlId) {
		// The window is 120000 ms. Example: an entry for id X created 30 s ago returns true, one
		// created 150 s ago does not and is pruned below.
		boolean retval = false;
		long now = System.currentTimeMillis();
		// keep window is 2 minutes

		for (int i = 0; i < latestDataInQueue.size(); i++) {
			// First pass only looks for a match; stopping at the first hit within the window is
			// enough for the answer.
			XBeeDataTransportObject data = latestDataInQueue.get(i);

			// A null entry replaces the whole list with an empty one, which also ends this loop
			// because the size becomes zero.
			if (data == null) {
				latestDataInQueue = null;
				latestDataInQueue = new ArrayList<>();
			} else if (data.getCorrelid().equals(correlId)) {
				// Age is measured from the stored object's creation timestamp, not from when it
				// was added to the list.
				long timeiff = now - data.getCreatedtimestamp().getTime();
				if (timeiff <= 120000L) {
					retval = true;
					break;
				}
			}
		}
		// Now delete all that are older then N millis
		for (int i = 0; i < latestDataInQueue.size(); i++) {
			// Pruning runs after the lookup, so an expired match has already returned false before
			// it is removed.
			XBeeDataTransportObject data = latestDataInQueue.get(i);
			long timediff = now - data.getCreatedtimestamp().getTime();
			if (timediff > 120000L) {
				// Decrementing i after removal re-checks the slot that the next element shifted
				// into. Example: ages 30 s, 150 s, 200 s leave only the first entry.
				latestDataInQueue.remove(i);
				i--;
			}
		}

		return retval;
	}

	/**
	 * Pulls the 8-character correlation id from the payload of a data frame, following the format
	 * in the send path's comment: command, "[", id, "]".
	 */
	private static String getCorrelIDFromDatagram(XBeeResponse answer) {
		ZNetRxResponse answerRxRes = ((ZNetRxResponse) answer);
		String retVal = "";
		// The frame's data bytes are converted to a string before tokenising.
		String commandAndCorrelIDAndVAL = ByteUtils.toString(answerRxRes.getData());
		logger.debug("commandAndCorrelIDAndVAL = " + commandAndCorrelIDAndVAL);

		// Only the first space-separated token is examined; later tokens are read and discarded.
		StringTokenizer strTokens = new StringTokenizer(commandAndCorrelIDAndVAL, " ");
		int tokencounter = 0;
		String correlId = "";
		while (strTokens.hasMoreElements()) {
			tokencounter++;
			String tok = strTokens.nextToken();
			// Splitting the first token on "[" gives the command, then the id with its closing
			// bracket. Example: "PING[12345678]" gives "PING" and "12345678]".
			if (tokencounter == 1) {
				StringTokenizer cmdTokens = new StringTokenizer(tok, "[");
				// skip the command part in front of '['
				cmdTokens.nextToken();

				// A first token without "[" has no second piece, so this call throws
				// NoSuchElementException, which mainLoopBody's catch logs.
				correlId = cmdTokens.nextToken();
				retVal = correlId;
			}
		}
		// The id plus its closing bracket must be exactly 9 characters; anything else, including
		// an empty payload, is logged and thrown as a RuntimeException.
		if (retVal.length() != 9) {
			logger.error(
					"ERROR - WE EXPECT LEGTH OF 9 = correlId length = 8 and ] --- THE DATA RECEIVED IS: " + commandAndCorrelIDAndVAL);
			throw new RuntimeException(
					"ERROR: CORRELATION ID MUST BE 8 char long plus ']' END TOKEN - BUt WE RECEIVED [" + retVal + "]");
		} else {
			// Keeps the 8 id characters and drops the trailing "]".
			retVal = retVal.substring(0, 8);
		}

		return retVal;
	}

	/**
	 * Deletes the one file in a directory whose content contains the correlation id; every error
	 * is caught and logged at the end, so callers see no failure.
	 */
	private static void deleteFilesWithCorrelIDFromDir(String correlID, String directory) {
		logger.info("---> SerialReceiver5.deleteFilesWithCorrelIDFromDir(" + correlID + ", " + directory + ")");

		try {
			// A null or empty id is rejected, since an empty id would be found inside every file's
			// content.
			if (correlID == null || correlID.isEmpty()) {
				logger.error("ERROR: PARAMETER correlID CAN NOT BE NULL OR EMPTY ");
				throw new RuntimeException("ERROR: PARAMETER correlID CAN NOT BE NULL OR EMPTY ");
			}

			long filecounter = 0;
			File dir = new File(directory);

			// A directory that does not exist is silently skipped.
			if (dir.exists()) {
				// 1. check whether correlID exists in only one file
				File[] listFiles = dir.listFiles();
				// First pass only counts matching files, so nothing is deleted unless the id
				// appears in exactly one file.
				for (File listFile : listFiles) {
					// Any subdirectory aborts the whole operation, because its content cannot be
					// read as a file.
					if (listFile.isDirectory()) {
						logger.error("ERROR: FILE [" + listFile.getName() + "] IS A DIRECTORY - EXPECTED IS A FILE ");
						throw new RuntimeException(
								"ERROR: FILE [" + listFile.getName() + "] IS A DIRECTORY - EXPECTED IS A FILE ");
					}
					// Unreadable files count as empty content via readFile, so they never match.
					String content = readFile(listFile.getPath());
					if (content.contains(correlID)) {
						filecounter++;
					}
				}

				logger.debug("[" + filecounter + "] FILECOUNTER OF FILES CONTAINING CORRELID [" + correlID
						+ "] FROM DIR [" + directory + "] ");
				// Zero matches and duplicates both abort; with two files containing the id neither
				// is removed.
				if (filecounter != 1) {
					logger.error("ERROR: CORRELID [" + correlID + "] IS FOUND [" + filecounter + "] IN DIRECTORY ["
							+ directory + "] " + "-- WE ECPECTED TO FIND 1 OCCURENCE - SO THAT WE CAN DELETE IT");
					throw new RuntimeException("ERROR: CORRELID [" + correlID + "] IS FOUND [" + filecounter
							+ "] IN DIRECTORY [" + directory + "] " + "-- WE ECPECTED TO FIND 1 OCCURENCE - SO THAT WE CAN DELETE IT");
				}

				// 2. delete file with correlid from dir
				File[] listFiles2 = dir.listFiles();
				filecounter = listFiles2.length;
				// Second pass reads every file again and deletes those containing the id; the
				// directory listing is taken anew, so files added in between are included.
				for (File listFile : listFiles2) {
					if (listFile.isDirectory()) {
						logger.error("ERROR: FILE [" + listFile.getName() + "] IS A DIRECTORY - EXPECTED IS A FILE ");
						throw new RuntimeException(
								"ERROR: FILE [" + listFile.getName() + "] IS A DIRECTORY - EXPECTED IS A FILE ");
					}
					if (readFile(listFile.getPath()).contains(correlID)) {
						logger.debug("DELETE [" + listFile.getName() + "] FROM DIR [" + directory + "] WITH CORRELID ["
								+ correlID + "]");

						// The boolean returned by delete is not checked, so a failed deletion
						// passes unnoticed.
						listFile.delete();
					}
				}
			}
		} catch (Exception ex) {
			logger.error("ERROR: ERROR WHILE DELETING FILE", ex);
		}
		logger.info("<--- SerialReceiver5.deleteFilesWithCorrelIDFromDir(" + correlID + ", " + directory + ")");
	}

	/**
	 * Reads the whole file with the platform default charset; any IOException is logged and an
	 * empty string is returned.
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
		// Callers cannot tell an unreadable file from an empty one.
		return retVal;
	}

	// Version address is given as string
	protected void cmdBlinkPortDIO0_PIN20(String addr, XBeeComandResultObject result) {
		// Converts a 16-character address into the spaced form XBeeAddress64 is given here; other
		// lengths produce an empty string.
		String finaladdr = this.transformStringToValid64BitXBeeAddress(addr);
		// The spaced string is handed straight to the XBeeAddress64 string constructor.
		XBeeAddress64 address = new XBeeAddress64(finaladdr);
		this.cmdBlinkPortDIO0_PIN20(address, result);
	}

	// Version address is given by address short 64 bit address
	protected void cmdBlinkPortDIO0_PIN20(XBeeAddress64 address, XBeeComandResultObject result) {
		// Runs ten on/off cycles of remote AT command D0 with a one-second pause after each step,
		// so a full run takes at least 20 seconds plus up to 10 s per reply.
		logger.info("-----> cmdBlinkPortDIO0_PIN20(" + address + ")");
		XBee xbee = getXbeeSingleton();
		try {
			// Each cycle sends two remote AT requests synchronously, each waiting at most 10000
			// ms.
			for (int i = 0; i < 10; i++) {
				// The request built with 0x05 is the one logged as turning the LED on.
				RemoteAtRequest request = new RemoteAtRequest(address, "D0", new int[] { 0x05 });

				logger.info(i + "		turn on LED for 1 seconds");

				// The reply to the "on" step is read but does not change result.
				RemoteAtResponse response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);

				response.isOk();
				Thread.sleep(1000);
				logger.info(i + "		turn off LED for 1 seconds");
				// The request built with 0x04 is the one logged as turning the LED off; only its
				// reply updates result.
				request = new RemoteAtRequest(address, "D0", new int[] { 0x04 });
				response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);

				// The flags are only ever set to true, so any OK or error reply from any cycle
				// stays visible in result.
				if (response.isOk()) {
					result.setResponseOK(true);
				}
				if (response.isError()) {
					result.setResponseError(true);
				}
				Thread.sleep(1000);
			}

		} catch (Exception ex) {
			// A failure stops the remaining cycles; result keeps whatever flags earlier cycles
			// set.
			ex.printStackTrace();
			logger.error("POS Ax1: ", ex);
		} finally {
			logger.info("<----- cmdBlinkPortDIO0_PIN20(" + address + ")");
		}
	}

	/**
	 * Shared opener used by main, cmdSHSL and the inner receiver thread; port and baud rate match
	 * the constructor's probe.
	 */
	private static void openCOMPort(XBee xbee) throws XBeeException, InterruptedException {
		// Short pause of 200 ms before opening.
		Thread.sleep(200);
		String port = PropertiesFileReader.getInstance().getProperty("comport");
		// Port name comes from the comport property on each call, so a change there takes effect
		// on the next open.
		xbee.open(port, 9600);
	}

	/**
	 * Routes a request file: command files go to parseCommand and return its result, with JSON
	 * written to the doc root; any other file becomes a datagram in the send buffer and the method
	 * returns null.
	 */
	private XBeeComandResultObject parseFile(File filename, XBee xbees) {
		logger.debug("----> parseFile(" + filename + ", " + xbees + ") ");
		// todo: check if the format matches a commmand
		// check if exist, if other thread deleted or processsing the file

		XBeeComandResultObject retval = null;

		FileMonitorToBrickSingleton fileaccess = FileMonitorToBrickSingleton.getInstance();
		String fn = filename.getAbsolutePath();
		// Both checks are delegated to FileMonitorToBrickSingleton on the absolute path; the
		// heartbeat check looks for "heartbeat" in it.
		boolean isCommand = fileaccess.isCommandFile(fn);
		boolean isHeartBeat = fileaccess.isFile(fn, "heartbeat");

		// Checked once up front; the JSON result files are only written when the doc root
		// directory exists.
		boolean isWARThere = isPresentationWarDeployed();

		// Ordinary commands: the parsed result is returned to mainLoopBody and written to the doc
		// root.
		if (isCommand && !isHeartBeat) {

			XBeeComandResultObject result = parseCommand(fileaccess, fn, xbees);

			retval = result;

			// PROBLEM: refactoring needs to be refactored json writing

			if (isWARThere) {
				// The argument's static type is XBeeComandResultObject, so the overload chosen at
				// compile time is the shallow writer for data_result_manage_brick_network.json,
				// even if the object is a heartbeat.
				this.writeResultJSONFile(result);
			} else {
				logger.warn("PRESENTATION WAR FILE MIGHT NOT BE DEPLOYED - DOC ROOT ["
						+ ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "] IS NOT PRESENT ON FILE SYSTEM");
			}
			// TODO: OR JSON FORMAT
		} else if (isCommand && isHeartBeat) {
			logger.info("ITS A HEARTBEAT");
			// Heartbeats go through the same parser; its heartbeat branch wraps the result into a
			// JSONXBeeCommandHeartBeatObject.
			XBeeComandResultObject result = parseCommand(fileaccess, fn, xbees);

			// Only the wrapped type is returned; any other result is logged as an error and the
			// method returns null.
			if (result instanceof JSONXBeeCommandHeartBeatObject) {
				JSONXBeeCommandHeartBeatObject xrhbo = (JSONXBeeCommandHeartBeatObject) result;
				retval = xrhbo;

				// PROBLEM: refactoring needs to be refactored json write

				if (isWARThere) {
					this.writeResultJSONFile(xrhbo);
				} else {
					logger.warn("PRESENTATION WAR FILE MIGHT NOT BE DEPLOYED - DOC ROOT ["
							+ ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "] IS NOT PRESENT ON FILE SYSTEM");
				}
			} else {
				// Reached when the command read from a heartbeat file is not "heartbeat", for
				// example when only the file name matched.
				logger.error("ERROR: EXPECTED IS A XBeeResponseHeartBeatObject OBJ AS RESULT OF HEARTBEAT REQUEST - BUT RECEIVED ["
						+ result + "] [" + result.getClass() + "]");
			}

			// TODO: OR JSON FORMAT

		} else {
			// create data transport package
			XBeeDataTransportObject xbee = fileaccess.readFileAndReturnDataObject(fn);
			// HERE WE NEED TO BUILD A TRANSPORT DATAGRAM 8 BYTES CORRELATIONID + SEPARATOR +
			// 8 BYTES PAYLOAD - MAXIMUM 19 bytes payload - eigher string or integer
			String datagram = xbee.generateDataGram();
			// The datagram built from the file is queued in the shared send buffer; retval stays
			// null, so mainLoopBody treats it as no immediate result.
			this.getSend_fifo_buffer().add(datagram);
		}
		logger.debug("<---- parseFile(" + filename + ", " + xbees + ") retval= " + retval);
		// Null for data files and for heartbeats that did not produce the wrapped type.
		return retval;
	}

	/**
	 * Turns a command file into a result object by dispatching on the AT command name,
	 * case-insensitively; most branches need the radio, while BASESTATION list and read requests
	 * and the heartbeat run without it.
	 */
	private XBeeComandResultObject parseCommand(FileMonitorToBrickSingleton fileaccess, String fn, XBee xbee) {

		logger.debug("-----> parseCommand(" + fn + ", " + xbee + ") ");
		// 1. Create Data Transport Object
		XBeeComandObject cmd = fileaccess.readCommandFileAndReturnDataObject(fn);
		// 2. Create Data Transport Object for RSULTS
		XBeeComandResultObject result = new XBeeComandResultObject(cmd);
		// todo correctly parse

		// 0013A200 - after this follows our address
		String higher = "0013A200";
		String lower = "";
		String addr = "";

		// The first 8 characters of the brick id are appended to "0013A200" to form the
		// 16-character address, e.g. "418F5448" gives "0013A200418F5448"; brick ids shorter than 8
		// characters throw StringIndexOutOfBoundsException.
		lower = cmd.getBrickid().substring(0, 8);
		// addr is used only by the blink, generic AT and A/D branches; the others take the command
		// object directly.
		addr = higher + lower;

		// Without a radio the result is preset with the "not plugged in" text; radio branches are
		// skipped, so this text stays unless a BASESTATION or heartbeat branch replaces or wraps
		// the result.
		if (!isXBEERadioMounted) {
				result.setCommand(cmd);
				result.setResponseValue("PAYLOAD: NULL	RESPONSE: THE XBEE RADIO MODULE IS NOT PLUGGED IN - cHECK YOUR PHYSICAL BASE STATION SETUP");
				result.setResponseOK(false);
		} 
		// Node discovery; on success the response value lists the node count followed by one HTML
		// line per node.
		if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("findall")) {
			ArrayList<NodeDiscover> myNodes = null;

			try {
				// An XBeeException or InterruptedException leaves myNodes null and the response
				// value unset; both are only logged.
				myNodes = SerialReceiverCommands.cmdFindNodes(xbee);

				String res = "NUMBER OF NODES FOUND: " + myNodes.size() + "	";

				String list = "<br>";
				for (int i = 0; i < myNodes.size(); i++) {
					list = list + "   NODE: " + i + " " + myNodes.get(i) + "<br>";
					// An extra break between nodes, so consecutive entries are separated by two
					// line breaks and the last has one.
					if (i < (myNodes.size() - 1)) {
						list = list + "<br>";
					}
				}

				res = res + list;

				// Set only on success; a failed discovery returns the result without a response
				// value.
				result.setResponseValue(res);
			} catch (XBeeException e) {
				e.printStackTrace();
				logger.error("SOME XBEE ERROR: ", e);
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.error("SOME ERROR: ", e);
			}

			if (myNodes != null) {
				for (int i = 0; i < myNodes.size(); i++) {
					logger.info(i + "	 NODE: " + myNodes.get(i));
				}
			}
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("blink10")) {
			// Blocks for the whole blink sequence, at least 20 seconds, before the main loop
			// continues.
			cmdBlinkPortDIO0_PIN20(addr, result);
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ATID")) {
			// The generic AT branches differ only in the register name passed after the
			// 16-character address.
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "ID", result, xbee);
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ATVR")) {
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "VR", result, xbee);
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ATNI")) {
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "NI", result, xbee);
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("AT%V")) {
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "%V", result, xbee);
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ATCH")) {
			SerialReceiverCommandsNotNeeded.cmdAT_GENERIC(addr, "CH", result, xbee);
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("ADNR")) {
			// The command parameter selects which A/D port is read.
			String portnumber = cmd.getAtcommandparameter();
			ArrayList<String> res = SerialReceiverCommandsNotNeeded.cmdReadPortAD(addr, portnumber, xbee);
			String resAsStr = res.size() + " VALUES READ FROM THIS A/D CONVERTER <br>";
			for (int i = 0; i < res.size(); i++) {
				resAsStr = resAsStr + res.get(i) + ", ";
				// Values are joined with ", " and an HTML break follows every value whose index is
				// a positive multiple of 20, e.g. after index 20 and 40.
				if (i > 0 && i % 20 == 0) {
					resAsStr = resAsStr + "<br>";
				}
			}
			// The text starts with the count of values read, so an empty read reports "0 VALUES
			// READ".
			result.setResponseValue(resAsStr);
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("SHSL")) {
			// READ SH and SL COORDINATOR REGISTER
			SerialReceiverCommands.cmdReadCoordinatorSHSL(xbee, cmd, result);
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendConstantFFFE")) {
			SerialReceiverCommandsNotNeeded.sendConstantFFFE(cmd, result, xbee);
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendDataIncrement")) {
			SerialReceiverCommandsNotNeeded.sendIncrementData(xbee, cmd, result, 500);
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendDataIncrementSlow")) {
			SerialReceiverCommandsNotNeeded.sendIncrementData(xbee, cmd, result, 10 * 1000);
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendPING")) {
			SerialReceiverCommands.sendPING(cmd, result, 10 * 1000, xbee);
		} else if (cmd.getAtcommand().equalsIgnoreCase("sendSLIST")) {

			// 1. Handle the case of it beeing the BASESTATION
			if (cmd.getBrickid().equals("BASESTATION")) {
				// The base station answers from its own sensors and needs no radio; the call
				// receives no result object, so result keeps its earlier content.
				SerialReceiverCommands.sendSENSORLIST_BASIS(cmd);
			} else if (isXBEERadioMounted && !cmd.getBrickid().equals("BASESTATION")) {
				// 2. Handle the case of it beeing ANY BRIC
				SerialReceiverCommands.sendSENSORLIST(cmd, result, 10 * 1000, xbee);
			}
		} else if (cmd.getAtcommand().equalsIgnoreCase("sendPLIST")) {

			// 1. Handle the case of it beeing the BASESTATION
			if (cmd.getBrickid().equals("BASESTATION")) {
				SerialReceiverCommands.sendSENSORLIST_BASIS(cmd);
			} else if (isXBEERadioMounted && !cmd.getBrickid().equals("BASESTATION")) {
				// 2. Handle the case of it beeing ANY BRICK
				SerialReceiverCommands.sendPORTLIST(cmd, result, 10 * 1000, xbee);
			}
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendSPTB0")) {

			// The same pattern recurs below: a returned response is stored as text, otherwise the
			// marker NO_RESPONSE_YET is stored.
			XBeeResponse response = SerialReceiverCommands.sendSETOUTPORTB0(cmd, result, 10 * 1000, xbee);
			if (response != null) {
				result.setXbeeResultAsString(response.toString());
			} else {
				result.setXbeeResultAsString("NO_RESPONSE_YET");
			}

		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("sendSPTB1")) {
			XBeeResponse response = SerialReceiverCommands.sendSETOUTPORTB1(cmd, result, 10 * 1000, xbee);
			if (response != null) {
				result.setXbeeResultAsString(response.toString());
			} else {
				result.setXbeeResultAsString("NO_RESPONSE_YET");
			}
		} else if (cmd.getAtcommand().equalsIgnoreCase("readOW")) {
			// 1. Handle the case of it beeing the BASESTATION
			if (cmd.getBrickid().equals("BASESTATION")) {

				// The base-station read returns a new result object that replaces the one built
				// from cmd.
				result = SerialReceiverCommands.sendREADOW_BASIS(cmd);

				// 2. Handle the case of it beeing ANY BRICK
			} else if (isXBEERadioMounted && !cmd.getBrickid().equals("BASESTATION")) {
				SerialReceiverCommands.sendREADOW(cmd, result, 10 * 1000, xbee);
			}
		} else if (cmd.getAtcommand().equalsIgnoreCase("readADC")) {
			// 1. Handle the case of it beeing the BASESTATION
			if (cmd.getBrickid().equals("BASESTATION")) {

				// still not implemented  NEED TO CODE THIS PROPER!
				// TO USE PROPER METHOD !!
				result = SerialReceiverCommands.sendREADOW_BASIS(cmd);
				for (int jj = 0; jj < 10; jj++) {
					logger.warn("WARNING: THE FUNCTIONALITY READ ADC FROM BASESTATION IS NOT YET IMPLEMENTED - NEED TO CODE IT!!");
				}
				// 2. Handle the case of it beeing ANY BRICK
			} else if (isXBEERadioMounted && !cmd.getBrickid().equals("BASESTATION")) {
				SerialReceiverCommands.sendREADADC(cmd, result, 10 * 1000, xbee);
			}
		
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("readOP")) {

			XBeeResponse response = SerialReceiverCommands.sendREADOP(cmd, result, 10 * 1000, xbee);
			if (response != null) {
				result.setXbeeResultAsString(response.toString());
			} else {
				result.setXbeeResultAsString("NO_RESPONSE_YET");
			}

		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("readDRULE")) {

			XBeeResponse response = SerialReceiverCommands.sendREADDIRECTRULE(cmd, result, 10 * 1000, xbee);
			if (response != null) {
				result.setXbeeResultAsString(response.toString());
			} else {
				result.setXbeeResultAsString("NO_RESPONSE_YET");
			}
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("writeDRULE")) {

			XBeeResponse response = SerialReceiverCommands.sendWRITEDIRECTRULE(cmd, result, 10 * 1000, xbee);
			if (response != null) {
				result.setXbeeResultAsString(response.toString());
			} else {
				result.setXbeeResultAsString("NO_RESPONSE_YET");
			}
		} else if (isXBEERadioMounted && cmd.getAtcommand().equalsIgnoreCase("readVERSION")) {

			SerialReceiverCommands.sendREADVERSION(cmd, result, 10 * 1000, xbee);
		} else if (cmd.getAtcommand().equalsIgnoreCase("heartbeat")) {

			// The heartbeat takes a snapshot of the to-brick queue into a JSON container stamped
			// with the command's sending time.
			XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton.getInstance();

			JSONQueueContainer heartbeatJSON = new JSONQueueContainer(toBrickQueue);
			heartbeatJSON.setTimeStampOfSending(cmd.getTimestamp());

			// mainLoopBody compares this exact text, ignoring case, to decide that the heartbeat
			// worked and to remove its queue entry.
			result.setXbeeResultAsString("HEARTBEAT: SOME STRING TO SAY THAT WE WORKED DILLIGENTLY");
			result.setTimestampNow();
			// The plain result is wrapped with the queue snapshot so parseFile can write both into
			// the queues JSON file.
			JSONXBeeCommandHeartBeatObject result2 = new JSONXBeeCommandHeartBeatObject(result, heartbeatJSON);

			result = result2;
		} else if (isXBEERadioMounted) {
			// Unknown commands are reported only when the radio is present; without it the preset
			// "not plugged in" text remains.
			result.setResponseValue("ERROR: THIS COMMAND [" + cmd.getAtcommand() + "] IS NOT KNOWN!!!");
		}
		logger.debug("<----- parseCommand(" + fn + ", " + xbee + ") result= " + result);
		// Returns the same object created at the start except in the BASESTATION read branches and
		// the heartbeat branch, which replace or wrap it.
		return result;
	}

	/**
	 * Writes a heartbeat result, with uptime and start time and the nested queue snapshot, to
	 * data_result_manage_brick_network_queues.json.
	 */
	private void writeResultJSONFile(JSONXBeeCommandHeartBeatObject result) {
		logger.debug("---> writeResultJSONFile()");
		// Refreshes the result's timestamp so the file shows when it was written, not when the
		// command was parsed.
		result.setTimestampNow();

		// Uptime is stored twice, as text and as milliseconds, along with the start time in
		// milliseconds set by the constructor.
		result.setSerialUptimeString(this.getUptimeAsString());
		result.setSerialUptimeLongString(getUptimeAsLong() + "");
		result.setSerialStartTimeLongString(getStartTimestamp() + "");

		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String strstarime = sdf.format(new java.sql.Timestamp(getStartTimestamp()));

		logger.info(
				"SERIAL UPTIME [" + result.getSerialUptimeString() + "] OR IN ms [" + result.getSerialUptimeLongString()
						+ "] - START TIME WAS: [" + strstarime + "]");

		// The result is serialized inside a one-element list, so the JSON file holds an array.
		ArrayList<XBeeComandResultObject> res = new ArrayList<XBeeComandResultObject>();
		res.add(result);

		// prepareFile returns null when the doc root is missing or the file cannot be opened; the
		// write then fails, the exception is logged in the catch below, and the null check in
		// finally skips the close.
		BufferedWriter bw = this.prepareFile("data_result_manage_brick_network_queues.json");
		// All Date values are rendered as "yyyy-MM-dd HH:mm:ss".
		JSONSerializer serializer = new JSONSerializer()
				.transform(new DateTransformer("yyyy-MM-dd HH:mm:ss"), Date.class);
		// Deep serialization follows the nested queue lists, so each java.io.File bean property of
		// filename is excluded for both the to-brick and the error list, and "*.class" drops the
		// class names.
		String val = serializer.include("jsonQueueContainer").include("command")
				.exclude("jsonQueueContainer.toBrickDataList.filename.path").exclude("jsonQueueContainer.toBrickDataList.filename.path")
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

				// exclude stuff from toBrickErrorDataList as well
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
			// FileWriter is opened without append, so each write replaces the previous file
			// content.
			bw.write(val);
			logger.info("WE WROTE JSON FILE data_result_manage_brick_network_queues.json SUCCESSFULLY");
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 1: ", e);
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 2: ", ex);
		} finally {
			// The writer is closed in every case, whether or not the write succeeded.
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
	 * Writes an ordinary command result to data_result_manage_brick_network.json; the serialize
	 * call is flexjson's shallow form, so collection fields are left out.
	 */
	private void writeResultJSONFile(XBeeComandResultObject result) {
		logger.debug("---> writeResultJSONFile()");

		result.setTimestampNow();

		ArrayList<XBeeComandResultObject> res = new ArrayList<XBeeComandResultObject>();
		res.add(result);

		// Same null handling as the heartbeat writer: if prepareFile returned null, the write
		// fails and the exception is logged.
		BufferedWriter bw = this.prepareFile("data_result_manage_brick_network.json");
		JSONSerializer serializer = new JSONSerializer()
				.transform(new DateTransformer("yyyy-MM-dd HH:mm:ss"), Date.class);

		// Only the class-name properties are excluded, since the shallow form does not follow
		// nested collections.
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
	 * Opens the port itself, reads the coordinator's SH and SL registers and returns them as
	 * "SH,SL"; result also gets the value and the OK flag.
	 */
	protected synchronized String cmdSHSL(XBeeComandResultObject result) {
		logger.info("-----> cmdSHSL()");

		// Uses the instance from XBeeSingleton directly rather than the cached static field.
		XBee xbee = XBeeSingleton.getInstance().getXbee();
		String retval = "";
		try {
			// Opening here expects the port to be closed; an open that throws is recorded as a
			// response error.
			openCOMPort(xbee);

			// Both registers are rendered in hex; either failing sets the error flag and leaves
			// the return value empty.
			String sh = ByteUtils.toBase16(((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SH"))).getValue());
			String sl = ByteUtils.toBase16((((AtCommandResponse) xbee.sendSynchronous(new AtCommand("SL")))).getValue());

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
			// The port is closed in finally whether the reads succeeded or not.
			xbee.close();
			logger.info("<----- cmdSHSL()");
		}

		return retval;
	}

	/**
	 * Returns the shared static buffer itself, so callers add to the same queue that parseFile
	 * fills.
	 */
	public Queue<String> getSend_fifo_buffer() {
		return send_fifo_buffer;
	}

	/**
	 * Opens a writer for a file in the presentation doc root, creating the file if needed; returns
	 * null when the doc root is not a directory or the file cannot be opened, and the caller must
	 * close the writer.
	 */
	protected BufferedWriter prepareFile(String filename) {
		BufferedWriter bw = null;

		boolean isWARThere = this.isPresentationWarDeployed();

		if (isWARThere) {
			try {
				String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
				logger.debug("prepareFile(" + filename + ") to: " + docroot + filename);

				File file = new File(docroot + filename);
				// The file is created first, then FileWriter opens it in overwrite mode, so older
				// content is replaced.
				if (!file.exists()) {
					file.createNewFile();
				}
				// FileWriter uses the platform default charset.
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
	 * Reports whether the presentation doc root exists as a directory; a null doc root throws
	 * instead of returning false, so callers fail rather than skip their writes.
	 */
	protected boolean isPresentationWarDeployed() {
		boolean retval = false;
		String docroot = null;

		// Retrieve the Doc Root for Presenation application
		docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
		// Missing configuration is treated as fatal for the calling operation, not as an absent
		// presentation.
		if (docroot == null) {
			logger.error(
					"ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
			throw new RuntimeException(
					"ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}

		// check whether the docroot directory exists - to know if the WAR
		// file is there or not
		try {

			File file = new File(docroot);
			// A regular file at that path, or no file at all, yields false.
			if (file.isDirectory()) {
				retval = true;
			}

		} catch (Exception ioe) {
			// Any exception from the file check is rethrown as a RuntimeException with the same
			// configuration message.
			logger.error(
					"ERROR: APPLICATION NOT PROPERLY CONFIGURED - CHECK property docroot in FILE tmor.properties",
					ioe);
			throw new RuntimeException(
					"ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}

		return retval;
	}

	/**
	 * Replaces the static buffer for all instances; later datagrams from parseFile go to the new
	 * queue.
	 */
	public void setSend_fifo_buffer(Queue<String> fifo_buffer) {
		send_fifo_buffer = fifo_buffer;
	}

	/**
	 * Sends a payload in the format of the comment below to the brick named in cmd and waits up to
	 * waittime ms for the reply; the outcome is stored in result and the returned string is always
	 * empty.
	 */
	protected synchronized String xxxsendPING(XBeeComandObject cmd, XBeeComandResultObject result, long waittime, XBee xbee) {
		logger.info("-----> sendPING()");
		String retval = "";
		result.setCommand(cmd);
		try {
			String destbrickID = cmd.getBrickid();
			logger.info("DEST BRICK ID: " + destbrickID);

			int[] payload = null;
			// Without a correlation id the payload is the four command codes followed by fill
			// codes, 20 entries in total.
			if (cmd.getCorrelID() == null || cmd.getCorrelID().isEmpty()) {
				payload = new int[] { 80, 73, 78, 71, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
			} else {
				int correlIdLength = cmd.getCorrelID().length();
				// The id's character codes are written from index 5 onward; with 20 entries and
				// the closing code at 5 + length, ids up to 14 characters fit, and an 8-character
				// id ends at index 13.
				payload = new int[] { 80, 73, 78, 71, 91, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
				for (int i = 0; i < correlIdLength; i++) {
					char digitstr = cmd.getCorrelID().charAt(i);
					int digitnr = digitstr;
					payload[5 + i] = digitnr;
				}
				// The closing code is placed right after the last id character.
				payload[5 + correlIdLength] = 93;
			}
			// payload format: PING[12345678]

			XBeeAddress64 dest64 = new XBeeAddress64(XBeeDataTransmitter.parse64or16BitAddress(cmd.getBrickid()));

			// The request actually sent is this plain transmit request to the 64-bit address.
			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);
			logger.info("PAYLOAD: " + ByteUtils.toString(payload));
			int sourceEndpoint = 0;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA.getValue();

			logger.debug("       DESTINATION: " + cmd.getBrickid());

			logger.debug("       START SENDING");

			DoubleByte clusterId = new DoubleByte(0, ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
			// The explicit request with broadcast 16-bit address, endpoints and cluster id is
			// built and logged here.
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xFF, dest64, XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, payload, sourceEndpoint, destinationEndpoint, clusterId,
					ZNetExplicitTxRequest.znetProfileId);

			logger.info("sending explicit " + request.toString());

			// Waits at most waittime for the response with this request's frame id.
			XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			// A failure to send or a missing reply is caught below and logged; result then keeps
			// responseOK unset.
			result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload) + "   RESPONSE:" + response.toString());
			result.setResponseOK(true);
			logger.info("received response " + response.toString());

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("SOME ERROR: ", e);
		} finally {
			logger.info("<----- sendPING()");
		}

		// Always empty; callers read the payload and reply from result instead.
		return retval;
	}

	/**
	 * Receiver thread that opens the port, waits for one frame, prints its raw bytes and closes
	 * the port again, in an endless loop.
	 */
	class XBeeReceiverThread extends Thread {
		private Thread t;
		private String threadName;

		XBeeReceiverThread(String name) {
			threadName = name;
			System.out.println("Creating " + threadName);
		}

		/**
		 * start is overridden to create a second Thread that runs this object; the null check
		 * stops repeated calls from starting more than one.
		 */
		public void start() {
			System.out.println("Starting " + threadName);
			if (t == null) {
				t = new Thread(this, threadName);
				t.start();
			}

		}

		/**
		 * Each iteration opens and closes the port, so it holds the port only while waiting for a
		 * single frame.
		 */
		public void run() {
			System.out.println("Running " + threadName);

			while (true) {
				XBee xbee = null;
				try {
					// The instance comes from XBeeSingleton on every iteration.
					xbee = XBeeSingleton.getInstance().getXbee();
					openCOMPort(xbee);

					// Waits up to 2000 ms; a timeout is swallowed and the loop starts again after
					// the port is closed.
					XBeeResponse response = xbee.getResponse(2000);
					int[] i = response.getRawPacketBytes();

					System.out.println(
							"DATA RECEIVED START -------------------------------------------------------------------------------------------------");
					for (int j = 0; j < i.length; j++) {
						System.out.print(" " + i[j]);
					}
					System.out.println(
							"\n------------------------------------------------------------------------------------------------- DATA RECEIVED END");

				} catch (XBeeTimeoutException e) {
					// not interested

				} catch (Exception exc) {
					exc.printStackTrace();
				} finally {
					// Closing in finally releases the port after every attempt, whether a frame
					// arrived, timed out or failed.
					xbee.close();
				}
			}
		}

		/**
		 * Watches a fixed directory for created and deleted entries and prints each event; it
		 * returns when interrupted and stops once the watch key is no longer valid.
		 */
		private void nioFileListenerToBrick() {

			// We listen to this directory
			Path dir = FileSystems.getDefault().getPath("C:\\TEMP\\sensors\\filetrigger\\tobrick");
			WatchKey key = null;
			try {
				// The watch service comes from the default file system and is registered only for
				// create and delete events.
				WatchService watcher = FileSystems.getDefault().newWatchService();

				key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);

				for (;;) {

					// wait for key to be signaled
					try {
						// Blocks until at least one event is queued; an interrupt ends the method.
						key = watcher.take();
					} catch (InterruptedException x) {
						return;
					}

					for (WatchEvent<?> event : key.pollEvents()) {
						WatchEvent.Kind<?> kind = event.kind();
						System.out.format("kind  %s%n", kind);

						// OVERFLOW signals lost events and is skipped, since it carries no file
						// name.
						if (kind == StandardWatchEventKinds.OVERFLOW) {
							continue;
						} else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
							// The filename is the
							// context of the event.
							@SuppressWarnings("unchecked")
							WatchEvent<Path> ev = (WatchEvent<Path>) event;

							// The event context is the entry's name relative to the watched
							// directory, not a full path.
							Path filename = ev.context();
							System.out.format("ITS AN ENTRY_CREATE EVENT %s%n ", filename);
							System.out.println("********************************************************************************");
							System.out.println("********************************************************************************");
							System.out.println("********************************************************************************");
							System.out.println("********************************************************************************");

							System.out.format("THIS IS THE SINGLETON %s%n ", SerialReceiverWithSerialPort.getXbeeSingleton());

						} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
							// The filename is the
							// context of the event.
							@SuppressWarnings("unchecked")
							WatchEvent<Path> ev = (WatchEvent<Path>) event;

							Path filename = ev.context();
							System.out.format("ITS AN ENTRY_DELETE EVENT %s%n ", filename);

						} else {
							System.out.println("THIS EVENT TYPE IS NOT SUPPORTED");

							@SuppressWarnings("unchecked")
							WatchEvent<Path> ev = (WatchEvent<Path>) event;

							Path filename = ev.context();

							// Verify that the new
							// file is a text file.
							try {

								Path child = dir.resolve(filename);
								// probeContentType may return null, and then the equals call
								// throws a NullPointerException, which the IOException catch does
								// not handle.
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
					// The key must be reset to receive further events; false means the directory
					// can no longer be watched and the loop ends.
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

	/**
	 * Takes two consecutive clock readings and prints the gap in seconds.
	 */
	public void run() {

		long startime = System.currentTimeMillis();
		System.out.println("=========================> start Thread()");
		long endtime = System.currentTimeMillis();
		BigDecimal timeDiffMS = new BigDecimal(endtime - startime);
		// The millisecond gap is divided by 1000 with MathContext.DECIMAL32, i.e. seven
		// significant digits.
		BigDecimal timeDiffS = timeDiffMS.divide(new BigDecimal(1000), MathContext.DECIMAL32);
		System.out.println("DURATION =" + timeDiffS + " s");
		System.out.println("<========================= end Thread() DURATION =" + timeDiffS + " s");
	}

	/**
	 * Lazily caches the XBeeSingleton instance on first use and pauses 10 ms after that first
	 * fetch; there is no synchronization, so concurrent first calls may each fetch and assign.
	 */
	public static XBee getXbeeSingleton() {
		if (xbeeSingleton == null) {
			xbeeSingleton = XBeeSingleton.getInstance().getXbee();

			try {
				// An interrupted pause is only logged and the cached instance is still returned.
				Thread.sleep(10);
			} catch (Exception d) {
				logger.error(d);
			}
		}
		return xbeeSingleton;
	}

	/**
	 * Replaces the cached instance that getXbeeSingleton and mainLoopBody use from then on.
	 */
	public static void setXbeeSingleton(XBee xbeeSingleton) {
		SerialReceiverWithSerialPort.xbeeSingleton = xbeeSingleton;
	}

	/**
	 * Transforms a 16 character address into the space separated form
	 * 
	 * e.g.: 0013A200418F5448 is transformed into: "00 13 A2 00 41 8F 54 48 "
	 * An address that already contains spaces and has a length of 47 is returned unchanged,
	 * any other input results in an empty string.
	 * 
	 * @param addr the address to transform
	 * @return the space separated address
	 */
	private String transformStringToValid64BitXBeeAddress(String addr) {
		// Starts empty, which is also the result for any input that matches neither accepted form.
		String retval = "";
		// A spaced address passes through only at exactly 47 characters.
		if (addr.contains(" ") && addr.length() == 47) {
			retval = addr;
		} else if (addr.length() == 16) {
			// A space is appended after every second character, at i = 1, 3, ... 15, giving eight
			// pairs and a trailing space.
			for (int i =0; i<16; i++) {
				retval = retval + addr.charAt(i);
				if ((i+1)%2 == 0) {
					retval = retval + " ";
				}
			}
		}
		return retval;
	}
}
