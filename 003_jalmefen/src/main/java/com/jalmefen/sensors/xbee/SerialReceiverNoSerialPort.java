/*
 * Runs the request loop for bricks when no serial link to a radio is in use. The constructor tries
 * once to open the configured COM port at 9600 baud and read the SH and SL values, then empties
 * two queue dump files in the presentation doc root. main then starts a file receiver thread and a
 * queue maintenance thread and loops forever, handing the oldest to-brick queue element to
 * mainLoopBody on each pass. There, heartbeat and BASESTATION requests are delayed, every other
 * request is first moved to the error queue tagged NO_SERIAL_PORT, and each element whose file
 * still exists goes through parseFile and parseCommand. Those answer BASESTATION commands locally
 * and write the results as JSON into the doc root. State shared across calls sits in static fields
 * (send FIFO, cached XBee) and in XBeeDataQueueSingleton.
 */
package com.jalmefen.sensors.xbee;

import com.jalmefen.sensors.config.LogHelper;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.sensors.filetrigger.FileMonitorToBrickSingleton;
import com.jalmefen.sensors.pi.DSSensor;
import com.jalmefen.sensors.pi.dto.DSSensorResultDO;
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
 *
 * SerialReceiverNoSerialPort WRAPPER CLASS WHEN THERE IS NO SERIAL PORT -  !!! 
 */
public class SerialReceiverNoSerialPort  extends SerialReceiverAbstract implements Runnable {
	/**
	 * setup the logger
	 */
	private static final Logger logger = Logger
			.getLogger(SerialReceiverNoSerialPort.class);

	/**
	 * Separate request log. The constructor writes a program start line here, and mainLoopBody
	 * writes one NEW RQT line per queue element it takes.
	 */
	private static final Logger loggerfile = Logger.getLogger("requestLogger");

	/**
	 * fifo buffer for sending via COM port to the BASE STATION
	 */
	private static Queue<String> send_fifo_buffer = new LinkedList<String>();

	/**
	 * for printig out through log4j
	 */
	private static long printoutcounterDispl = 0;

	/**
	 * xbee singleton
	 */
	private static XBee xbeeSingleton = null;

	/**
	 * latest data received
	 */
	private static ArrayList<XBeeDataTransportObject> latestDataInQueue = new ArrayList<XBeeDataTransportObject>();

	/**
	 * is xbee radio module present - default: NO MODULE MOUNTED - initializd with NO(FALSE)
	 */
	private boolean isXBEERadioMounted = false;

	/**
	 * file listener thread
	 */
	static Thread toBrickFileListener = null;

	/**
	 * constructor
	 */
	public SerialReceiverNoSerialPort() {
		super();
		logger.info("-----> SerialReceiverNoSerialPort.SerialReceiverNoSerialPort()");
		logger.info("\t Initializing SerialReceiverNoSerialPort V9.0 for WRAPPING MISSING SERIAL PORT");
		logger.info("\t WHEN THE SERAIL PORT CAN NOT BE OPENED, THEN THE THIS DUMMY CLASS IS RUNNING");
		logger.info("\t TIME STAMP: 20180313 1200");

		// RXTX reads gnu.io.rxtx.SerialPorts to decide which ports it may enumerate, so on Linux
		// it is set from the same comport property before the open below.
		if (PropertiesFileReader.isRunEnvLinux()) {
			logger.info("\t We run on Linux");
			logger.info("\t 0a. Setting gnu.io.rxtx.SerialPorts in porperties");

			String serialPort = PropertiesFileReader.getInstance().getProperty(
					"comport");
			System.setProperty("gnu.io.rxtx.SerialPorts", serialPort);

		} else {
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
			// isXBEERadioMounted turns true only after open returns, so the catch block closes the
			// port only when it was actually opened.
			xbee.open(port, 9600);
			logger.info("\t 3b. XBee open");
			isXBEERadioMounted = true;

			// try to get SH and SL value ...
			logger.info("\t 3c. Prepare to check XBeE coordinator");
			// SH and SL are AT commands for the high and low halves of the module's serial number.
			// Each synchronous reply is cast to AtCommandResponse and hex-encoded; the values are
			// only logged.
			String sh = ByteUtils.toBase16(((AtCommandResponse) xbee
					.sendSynchronous(new AtCommand("SH"))).getValue());
			String sl = ByteUtils.toBase16(((AtCommandResponse) xbee
					.sendSynchronous(new AtCommand("SL"))).getValue());
			logger.info("\t 3d. XBeE coordinator addess: " + sh + "," + sl);
			logger.info("\t 3e. Register XBeE coordinator exists");

			logger.info("\t 4a. Prepare to close XBee communication");
			// The probe closes the port again. The receiver thread opens it afresh on each read
			// through openCOMPort.
			xbee.close();
			logger.info("\t 4b. XBee closed");

		} catch (XBeeException e) {
			// Any failure to open, to answer SH/SL or to close ends up here. It is logged and not
			// rethrown, so construction goes on; for this class this is the expected path.
			logger.info("\t 3b. XBee can not be opened or cant be closed");	
			if (isXBEERadioMounted) {
				xbee.close();
			}
			e.toString();
			logger.error("\t 4  THIS IS THE CORRECT BEHAVIOUR, AS WE USE THe NO SERIAL PORT VERSION : " );
			logger.error("\t    WOULD A SERIAL PORT EXIST/BE AVAILABLE THE SerialReceiverWithSerialPort VERSION WOULD BE CALLED");
		}

		// One line is logged at each log4j level, so the active threshold can be checked in the
		// log output.
		logger.info("SOME LOG4J LOGGING LEVEL TEST - WE TEST FATAL, ERROR, WARN, INFO, DEBUG");
		logger.fatal("LOG4J *FATAL* ERROR WARN INFO DEBUG LEVEL");
		logger.error("LOG4J FATAL *ERROR* WARN INFO DEBUG LEVEL");
		logger.warn("LOG4J FATAL ERROR *WARN* INFO DEBUG LEVEL");
		logger.info("LOG4J FATAL ERROR WARN *INFO* DEBUG LEVEL");
		logger.debug("LOG4J FATAL ERROR WARN INFO *DEBUG* LEVEL");
		logger.info("ALSO LOGGING TO - requestLogger\t\t\t\t\t\txbee_requests.log");
		logger.info("ALSO LOGGING TO - requestToBrickQueueLogger\t\t\txbee_requests_queue.log");
		loggerfile
				.info("PROGRAM START - CHECK requestLoggerlogfile\t\txbee_requests.log");
		logger.info("WROTE INTO THESE TWO LOGGER FILES - CHECK log4jxbee.properties");
		logger.info("STATUS JSON: data_result_manage_brick_network_queues.json");			
		logger.info("BASE STATION OW READING RESULTS CAN BE FOUND VIA KEY WORDS: grep \"READ SENSOR RESULT:\"");
		logger.info("BASE STATION OW READING RESULTS CAN BE FOUND VIA KEY WORDS: grep \") retVal=\"");

		// Construction time is stored as the start time. writeResultJSONFile reads it back through
		// getStartTimestamp to report uptime and start time.
		setStartTimestamp(System.currentTimeMillis());

		// Any exception while emptying the two dump files aborts construction with a
		// RuntimeException. main's outer catch then logs it and returns before any thread is
		// started.
		try{
		cleanFileFromDocRoot("error_queue_content.txt");
		cleanFileFromDocRoot("tobrick_queue_content.txt");
		}
		catch( Exception r)
		{
			logger.fatal("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!");
			loggerfile.fatal("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!");
			throw new RuntimeException("FATAL ERROR: CAN NOT CLEAN FILES error_queue_content.txt AND tobrick_queue_content.txt IN DOC ROOT DIR!!", r);
		}
		logger.info("<----- SerialReceiver8.SerialReceiver8()");
	}

	/**
	 * main loop
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		// Only setup and the periodic maintenance block run under this outer try. An exception
		// there ends main, while exceptions from mainLoopBody are caught per pass further down.
		try {
			SerialReceiverNoSerialPort mb = new SerialReceiverNoSerialPort();
			// Both helper threads are started before the loop. The loop itself only reads from the
			// to-brick queue that they maintain.
			ToBrickFileReceiverThread tbfrt = new ToBrickFileReceiverThread();
			tbfrt.start();

			// THREAD WORKING ON THE TO BRICK QUEUES AGAIN .....
			QueueMaintenanceThread qmt = new QueueMaintenanceThread();
			qmt.start();

			goWasteTime(2000);

			File folder = new File(
					PropertiesFileReader.getInstance().getProperty(
							"filetrigger.dir.tobrick"));
			folder.listFiles();

			// tsping drives the sensor printout and deleteFilesDuration drives the cleanup; both
			// start at the current time. timeout is handed to mainLoopBody, which returns it
			// unchanged.
			long tsping = System.currentTimeMillis();
			System.currentTimeMillis();
			long timeout = System.currentTimeMillis();

			long deleteFilesDuration = System.currentTimeMillis();

			// firstRun forces the sensor printout on the first pass instead of waiting for the
			// first 20 minute window.
			boolean firstRun = true;

			while (true) {

				long tsping2 = System.currentTimeMillis();

				// 1200000 ms is 20 minutes. For example, with tsping at 0, a pass at 1200001
				// prints the sensors and tsping becomes 1200001, the value returned by
				// printOutInRegularInterval.
				if ((tsping2 - tsping > 1200000L) || (firstRun)) {

					tsping = printOutInRegularInterval(tsping2);
					firstRun = false;
				}

				// 300000 ms is 5 minutes. Once that has passed, both trigger directories are
				// purged of files older than the "2h" argument and both queues are dumped as text
				// into the doc root.
				if (tsping2 - deleteFilesDuration > 300000L) {
					logger.info("AFTER [" + ((tsping2 - deleteFilesDuration) / 1000L) + "] s WE CLEAN THE filetrigger.dir.tobrick DIRECTORY");

					// USE properties
					deleteFilesOlderThanFromDir("2h",
							PropertiesFileReader.getInstance().getProperty(
									"filetrigger.dir.tobrick"));

					deleteFilesOlderThanFromDir("2h",
							PropertiesFileReader.getInstance().getProperty(
									"filetrigger.dir.tobrickprocessed"));

					mb.writeQueueEntriesToFile();

					// The window restarts at the time this pass began, not at the time the cleanup
					// finished.
					deleteFilesDuration = tsping2;
				}

				// An exception from a single element is logged at fatal level and the loop
				// continues with the next pass. The element stays wherever the queue left it.
				try{
				// MAIN LOOP BODY
				timeout = mainLoopBody(mb, getXbeeSingleton(), timeout);
				}
				catch( java.lang.Exception rd)
				{
					logger.fatal("FATAL: LOGGING NEEDS TO BE IMPROVED WE CATCHED AN EXCPETION IN THE MAIN LOOP BODY - FOR NOW THIS EXPECTION WAS CATCHED: ", rd);
					logger.fatal("FATAL: MESSAGE OF THE EXCEPTION [" + rd.getMessage() + "] AND ALL THE OTHER INFORMATION: " + rd.toString());
				}
				
			} // while end - allways running

		} catch (java.lang.Exception ex) {
			// Reached only for failures in setup or in the periodic block. main then returns, but
			// threads already started keep running.
			logger.fatal("FATAL: SOMETHING WENT WRONG - LOGGING NEEDS TO BE IMPROVED - FOR NOW THIS EXPECTION WAS CATCHED: ", ex);
			logger.fatal("FATAL: MESSAGE OF THE EXCEPTION [" + ex.getMessage() + "] AND ALL THE OTHER INFORMATION: " + ex.toString());		
			return;
		}
	}

	/**
	 * writes the error queue and the to brick queue as text files into the doc root
	 */
	private synchronized void writeQueueEntriesToFile()
	{
		// The method is synchronized on the instance. isPresentationWarDeployed throws if docroot
		// is not configured; otherwise nothing is written unless docroot is an existing directory.
		boolean isWARThere = isPresentationWarDeployed();

		if (isWARThere) {

		XBeeDataQueueSingleton dataqueue = XBeeDataQueueSingleton.getInstance();
		
		// File names are appended directly to this value without a separator, so the configured
		// doc root must end with one.
		String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;

		writeErrorQueueToTextFile(dataqueue, docroot);

		writeToBrickQueueToTextFile(dataqueue, docroot);
		}
	}

	/**
	 * writes the to brick queue into tobrick_queue_content.txt
	 * 
	 * @param dataqueue
	 * @param docroot
	 */
	private void writeToBrickQueueToTextFile(
			XBeeDataQueueSingleton dataqueue, String docroot) {
		// Timestamp for the header line, formatted once and reused in the empty-queue message.
		String sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new java.util.Date(System.currentTimeMillis()));

		String toBrickQueueContent = "TO BRICK QUEUE LIST CREATED TIMESTAMP: "
				+ sdf + "\n";

		// Each element becomes one line "[index]<tab><tab>element". For example, two elements give
		// the header plus lines starting [0] and [1].
		for (int i = 0; i < dataqueue.obtainToBrickDataList().size(); i++) {
			ToBrickFileQueueElementDataObject tbefqedo = dataqueue
					.obtainToBrickDataList().get(i);
			toBrickQueueContent = toBrickQueueContent + "[" + i + "]\t\t"
					+ tbefqedo.toString() + "\n";
		}

		// An empty queue replaces the whole text, header included, with a single line that has no
		// trailing newline.
		if (dataqueue.obtainToBrickDataList().size() == 0) {
			toBrickQueueContent = "NO ELEMENT IN TO BRICK QUEUE AT ["
					+ sdf + "]";
		}
			
		try {
			// With only StandardOpenOption.WRITE, Files.write neither creates nor truncates the
			// file, so it relies on the file left in place by cleanFileFromDocRoot. A missing file
			// raises an IOException, which is logged below. The bytes use the platform default
			// charset.
			cleanFileFromDocRoot("tobrick_queue_content.txt");
			Files.write(
					Paths.get(docroot + "tobrick_queue_content.txt"),
					toBrickQueueContent.getBytes(), StandardOpenOption.WRITE);
		} catch (IOException e) {
			logger.fatal("FATAL ERROR: WhILE WRITING DOC ROOT tobrick_queue_content.txt" , e);
			e.printStackTrace();
		}
	}

	/**
	 * writes the error queue into error_queue_content.txt
	 * 
	 * @param dataqueue
	 * @param docroot
	 */
	private void writeErrorQueueToTextFile(
			XBeeDataQueueSingleton dataqueue, String docroot) {
		// Same layout as the to-brick dump, built from the error list and written to
		// error_queue_content.txt.
		String sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new java.util.Date(System.currentTimeMillis()));

		String errorqueueContent = "ERROR QUEUE LIST CREATED TIMESTAMP: " + sdf
				+ "\n";

		for (int i = 0; i < dataqueue.obtainToBrickErrorDataList().size(); i++) {
			ToBrickErrorFileQueueElementDataObject tbefqedo = dataqueue
					.obtainToBrickErrorDataList().get(i);
			errorqueueContent = errorqueueContent + "[" + i + "]\t\t"
					+ tbefqedo.toString() + "\n";
		}

		if (dataqueue.obtainToBrickErrorDataList().size() == 0) {
			// The empty-list message gets a freshly formatted time rather than reusing the header
			// timestamp.
			sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new java.util.Date(System.currentTimeMillis()));
			errorqueueContent = "NO ELEMENT IN ERROR QUEUE AT ["
					+ sdf + "]";
		}
		try {
			// The same WRITE-only rule applies here: the file must still exist after
			// cleanFileFromDocRoot, or the IOException is logged.
			cleanFileFromDocRoot("error_queue_content.txt");
			Files.write(Paths.get(docroot + "error_queue_content.txt"),
					errorqueueContent.getBytes(), StandardOpenOption.WRITE);
		} catch (IOException e) {
			logger.fatal("FATAL ERROR: WhILE WRITING DOC ROOT error_queue_content.txt" , e);
			e.printStackTrace();
		}
	}
	
	/**
	 * main loop
	 * @param mb
	 * @param xbee
	 * @param timeoutts
	 * @return
	 */
	private static long mainLoopBody(SerialReceiverNoSerialPort mb,
			XBee xbee, long timeoutts) {

		// The queue singleton is shared with the file receiver and queue maintenance threads.
		XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton
				.getInstance();

		// looking for the oldest entry in the toBrickQueue
		
		ToBrickFileQueueElementDataObject element = toBrickQueue.readOldestToBrick(9);

		// Stays null when there is no element, and then neither result branch below runs.
		XBeeComandResultObject directResultFromXBeeReuqest = null;

		// With no eligible element the pass does nothing and returns timeoutts unchanged.
		if (element != null) {

			// WE SLOW DOWN HEARTBEATS
			
			if( element.getFilename().toString().contains("HEARTBEAT_"))
			{
				// Names are checked in this order: HEARTBEAT_, findall, BASESTATION, then anything
				// else. The delay grows with the reading counter; for example, counter 3 passes
				// 600 to goWasteTime.
				goWasteTime(200 * element.getReadingCounter());
			}
			
			else if( element.getFilename().toString().contains("findall"))
			{
				// WE THROW THIS AWAY .....
				
				toBrickQueue.moveFromToBrickToErrorListContainingCharSequence(element.getFilename().toString(), "NO_SERIAL_PORT");						

			}	

			else if( element.getFilename().toString().contains("BASESTATION"))
			{
				// BASESTATION requests get the same counter-scaled delay as heartbeats and are not
				// moved to the error queue.
				goWasteTime(200 * element.getReadingCounter());
			}	
			
			else
			{
				// WE THROW THIS AWAY .....
				
				toBrickQueue.moveFromToBrickToErrorListContainingCharSequence(element.getFilename().toString(), "NO_SERIAL_PORT");						

			}

			// Every branch falls through to here. Elements that were just moved to the error queue
			// are still logged and parsed if their file exists.
			File theNewOne = element.getFilename();

			logger.info("-------------------------------------------------------------------------------------------------------");
			logger.info("theNewOne Abso: "
					+ theNewOne.getAbsolutePath());
			logger.info("theNewOne Pare: " + theNewOne.getParent());
			logger.info("theNewOne Path: " + theNewOne.getPath());
			logger.info("theNewOne File: " + theNewOne.getName() + "\t CREATED: "
					+ element.getReceivedTimestampFormated());
			logger.info("Element Counter: " + element.getReadingCounter());
			logger.info("-------------------------------------------------------------------------------------------------------");

			// LogHelper shortens the file name for the request log line.
			loggerfile.info("NEW RQT: " + 
			LogHelper.writeShortFileName(theNewOne.getName()) + "\t CREATED: " + element.getReceivedTimestampFormated() + "\t COUNTER: " + element.getReadingCounter());	
			
			// Only elements whose file is still on disk are parsed. A missing file is logged and
			// the queue is left as it is.
			boolean exists = FileMonitorToBrickSingleton.getInstance()
					.isFileExistant(theNewOne.getAbsolutePath());

			if (exists) {

				// parseFile returns null for plain data files, so neither result branch below runs
				// for them.
				directResultFromXBeeReuqest = mb.parseFile(theNewOne, xbee);

				// check if there is a direct response from the xbee module
				if ((directResultFromXBeeReuqest != null)
						&& (directResultFromXBeeReuqest.getXbeeResultAsString() != null)
						&& (directResultFromXBeeReuqest.getXbeeResultAsString()
								.length() != 0)) {
					
					// A result text counts as a delivered transmission only if it contains all
					// three substrings: the TX status api id, deliveryStatus=SUCCESS and
					// error=false.
					if (directResultFromXBeeReuqest.getXbeeResultAsString()
							.contains("apiId=ZNET_TX_STATUS_RESPONSE")
							&& directResultFromXBeeReuqest
									.getXbeeResultAsString().contains(
											"deliveryStatus=SUCCESS")
							&& directResultFromXBeeReuqest
									.getXbeeResultAsString().contains(
											"error=false")) {
						logger.info("WE HAVE AN IMMEDIATE RESPONSE FROM THE XBEE RADIO MODULE WHICH IS VALID - LETS PROCESS IT");
						logger.info("XBEE RESULT STRING: "
								+ directResultFromXBeeReuqest
										.getXbeeResultAsString());
						logger.info("CORRELID : "
								+ directResultFromXBeeReuqest.getCorrelID());

						// we now remove the .txt from the queue ....
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton
								.getInstance();
						// This removes queue entries matching the correl ID. The two later
						// branches use the AndFile variant instead.
						toBrick.deleteContainingCharSequenceToBrick(directResultFromXBeeReuqest
								.getCorrelID());
					} else if (directResultFromXBeeReuqest instanceof JSONXBeeCommandHeartBeatObject
							&& (directResultFromXBeeReuqest
									.getXbeeResultAsString() != null)
							&& (directResultFromXBeeReuqest
									.getXbeeResultAsString()
									.equalsIgnoreCase("HEARTBEAT: SOME STRING TO SAY THAT WE WORKED DILLIGENTLY"))) {
						// This branch matches only a heartbeat object whose text equals, ignoring
						// case, the literal that parseCommand sets for a BASESTATION heartbeat.
						logger.info("HEARTBEAT WITH CORRELID ["
								+ directResultFromXBeeReuqest.getCorrelID()
								+ "] WORKED");

						// we now remove the .txt from the queue ....
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton
								.getInstance();
						toBrick.deleteContainingCharSequenceToBrickAndFile(directResultFromXBeeReuqest
								.getCorrelID());

					} else {
						// Any other non-empty result is only logged, so the request stays in the
						// to-brick queue.
						logger.warn("%% A TROUBLESOME IMMEDIATE RESPONSE FROM THE XBEE RADIO MODULE WAS RECEIVED - HERE IT IS");
						logger.warn("%% XBEE RESULT STRING: "
								+ directResultFromXBeeReuqest
										.getXbeeResultAsString());
						logger.warn("%% CORRELID : "
								+ directResultFromXBeeReuqest.getCorrelID());
						logger.warn("%% SHORT FILENAME: " 
								+ LogHelper.writeShortFileName(theNewOne.getName()));
					}
				} else if ((directResultFromXBeeReuqest != null)
						&& (directResultFromXBeeReuqest.getXbeeResultAsString() == null 
						|| directResultFromXBeeReuqest.getXbeeResultAsString()
						.length() == 0)) {


					// With an empty result text, an SHSL command is treated as completed and its
					// entry and file are removed.
					if ((directResultFromXBeeReuqest.getCommand() != null)
							&& (directResultFromXBeeReuqest.getCommand()
									.getAtcommand().equals("SHSL"))) {
						logger.info("SHSL WITH CORRELID ["
								+ directResultFromXBeeReuqest.getCorrelID()
								+ "] WORKED");

						// we now remove the .txt from the queue ....
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton
								.getInstance();
						toBrick.deleteContainingCharSequenceToBrickAndFile(directResultFromXBeeReuqest
								.getCorrelID());
					// it is simply not working - the radio module is just not plugged in
					} else if ((directResultFromXBeeReuqest.getCommand() != null)
							&& (directResultFromXBeeReuqest
									.getResponseValue()
									.contains("THE XBEE RADIO MODULE IS NOT PLUGGED IN"))
							&& (directResultFromXBeeReuqest.isResponseOK() == false)) {
						// This branch needs the not-plugged-in phrase and responseOK false. The
						// non-BASESTATION result built by parseCommand carries a different
						// message, so that result matches neither branch here.
						logger.warn("%% XBEE RADIO MODULE DOES NOT EXIST: ");
						logger.warn("%% WE MOVE REQUEST WITH CORREL ID ["
								+ directResultFromXBeeReuqest.getCommand()
										.getCorrelID() + "] TO ERROR QUEUE ");

						// we now move the request to the error queue ....
						XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton
								.getInstance();
						
						// The entry is moved rather than deleted, tagged NO_XBEE_RADIO_MODULE.
						toBrick.moveFromToBrickToErrorListContainingCharSequence(directResultFromXBeeReuqest.getCommand().getCorrelID(), "NO_XBEE_RADIO_MODULE");						
						
					}
				}
			} // end if exists
			else {
				// Only logged; the entry is not removed here.
				logger.error("ERROR: THE FILE [" + 
						LogHelper.writeShortFileName(theNewOne.getName()) + "] DOES NOT EXIST");
			}

		}
		// The value passed in is returned unchanged on every path.
		return timeoutts;
	}


	/**
	 * Returns its argument, which main stores as the start of the next 20 minute window. Each
	 * single-pass for loop prints one separator line.
	 */
	private static long printOutInRegularInterval(long tsping2) {
		long tsping;
		tsping = tsping2;

		// interval print
		for (int o = 0; o < 1; o++) {
			logger.info("===========================================================================");
		}

		logger.info("READ SENSORSLIST START");
		// Reads the sensor ID list once, then reads each sensor by ID. Each result is logged with
		// the "READ SENSOR RESULT:" prefix that the constructor names as a grep key.
		DSSensor ds = new DSSensor();
		ArrayList<String> piSensorList = ds.readSensorList();
		 
		for (int p = 0; p < piSensorList.size(); p++) {
			logger.info("[" + p + "] SENSOR ID = [" + piSensorList.get(p) +  "] ");
		}
		logger.info("READ SENSORSLIST END");

		logger.info("READ SENSORS START");
		for (int p = 0; p < piSensorList.size(); p++) {
			
			DSSensorResultDO res = ds.readSensorValueWithID( piSensorList.get(p) );
			logger.info("READ SENSOR RESULT: " + res );
		}
		logger.info("READ SENSORS END");
		// interval print

		for (int o = 0; o < 1; o++) {
			logger.info("===========================================================================");
		}
		return tsping;
	}

	
	/**
	 * Writes the toString of the queue singleton into the request log between separator lines, and
	 * returns its argument as the new reference time.
	 */
	private static long printOutInRegularIntervalQueue(long tsqueue) {
		long tsping = tsqueue;

		// interval print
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
	 * checks that exactly one file in the directory contains the correlID, then deletes the files of the directory
	 * 
	 * @param correlID
	 * @param directory
	 */
	private static void deleteFilesWithCorrelIDFromDir(String correlID,
			String directory) {
		// Works in two passes over the directory. The first counts files whose content contains
		// correlID; the second, reached only if that count is exactly 1, deletes every file in the
		// directory.
		logger.info("---> SerialReceiver5.deleteFilesWithCorrelIDFromDir("
				+ correlID + ", " + directory + ")");

		try {
			// All RuntimeExceptions thrown in this method are caught at its end and only logged,
			// so callers never see a failure.
			if ((correlID == null) || (correlID.isEmpty())) {
				logger.error("ERROR: PARAMETER correlID CAN NOT BE NULL OR EMPTY ");
				throw new RuntimeException(
						"ERROR: PARAMETER correlID CAN NOT BE NULL OR EMPTY ");
			}

			long filecounter = 0;

			File dir = new File(directory);
			// A missing directory leaves the method without doing anything.
			if (dir.exists()) {
				for (File listFile : dir.listFiles()) {

					// A subdirectory aborts the first pass before anything has been deleted.
					if (listFile.isDirectory()) {
						logger.error("ERROR: FILE [" + listFile.getName()
								+ "] IS A DIRECTORY - EXPECTED IS A FILE ");
						throw new RuntimeException("ERROR: FILE ["
								+ listFile.getName()
								+ "] IS A DIRECTORY - EXPECTED IS A FILE ");
					} else {
						// readFile returns an empty string on failure, so an unreadable file
						// counts as not containing the ID.
						String content = readFile(listFile.getPath());

						if (content.contains(correlID)) {
							filecounter = filecounter + 1;
						}
					}
				} // end for

				logger.debug("[" + filecounter
						+ "] FILECOUNTER OF FILES CONTAINING CORRELID ["
						+ correlID + "] FROM DIR [" + directory + "] ");

				// For example, 0 matches or 2 matches both throw here, and nothing is deleted.
				if (filecounter != 1) {
					logger.error("ERROR: CORRELID [" + correlID
							+ "] IS FOUND [" + filecounter + "] IN DIRECTORY ["
							+ directory
							+ "] -- WE ECPECTED TO FIND 1 OCCURENCE - SO THAT WE CAN DELETE IT");
					throw new RuntimeException("ERROR: CORRELID [" + correlID
							+ "] IS FOUND [" + filecounter
							+ "] IN DIRECTORY [" + directory
							+ "] -- WE ECPECTED TO FIND 1 OCCURENCE - SO THAT WE CAN DELETE IT");
				}

				for (File listFile : dir.listFiles()) {

					if (listFile.isDirectory()) {
						logger.error("ERROR: FILE [" + listFile.getName()
								+ "] IS A DIRECTORY - EXPECTED IS A FILE ");
						throw new RuntimeException("ERROR: FILE ["
								+ listFile.getName()
								+ "] IS A DIRECTORY - EXPECTED IS A FILE ");
					} else {

						// Reached only after the count check has passed; every regular file in the
						// directory is deleted, whether it matches or not.
						logger.debug("DELETE [" + listFile.getName() + "] FROM DIR [" + directory + "] WITH CORRELID [" + correlID + "]");

						listFile.delete();
					}
				} // end for
			} // dir exists end
		} catch (java.lang.Exception ex) {
			logger.error("ERROR: ERROR WHILE DELETING FILE", ex);
		}

		logger.info("<--- SerialReceiver5.deleteFilesWithCorrelIDFromDir("
				+ correlID + ", " + directory + ")");
	}

	/**
	 * reads the whole file content
	 * 
	 * @param path
	 * @return the file content, empty when it can not be read
	 */
	private static String readFile(String path) {
		// Returns the whole file decoded with the platform default charset, or an empty string
		// after logging an IOException.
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
	 * opens the configured COM port
	 * 
	 * @param xbee
	 * @throws XBeeException
	 * @throws InterruptedException
	 */
	private static void openCOMPort(XBee xbee) throws XBeeException,
			InterruptedException {
		// Waits 200 ms, then opens the comport property at 9600 baud, the same settings the
		// constructor uses. It is called on every pass of XBeeReceiverThread.
		Thread.sleep(200L);

		String port = PropertiesFileReader.getInstance().getProperty("comport");

		xbee.open(port, 9600);
	}

	/**
	 * parse file and write result
	 * 
	 * @param filename
	 * @param xbees
	 * @return
	 */
	private XBeeComandResultObject parseFile(File filename, XBee xbees) {
		// Sorts the file into one of three paths using FileMonitorToBrickSingleton: command,
		// heartbeat command or data file.
		logger.debug("----> parseFile(" + filename + ", " + xbees + ") ");

		XBeeComandResultObject retval = null;

		FileMonitorToBrickSingleton fileaccess = FileMonitorToBrickSingleton.getInstance();

		String fn = filename.getAbsolutePath();

		// The absolute path is what the file monitor uses to classify the file.
		boolean isCommand = fileaccess.isCommandFile(fn);
		boolean isHeartBeat = fileaccess.isFile(fn, "heartbeat");

		boolean isWARThere = isPresentationWarDeployed();

		// result has the static type XBeeComandResultObject, so the call below picks the plain
		// overload and writes data_result_manage_brick_network.json.
		if (isCommand && (!isHeartBeat)) {
			XBeeComandResultObject result = parseCommand(fileaccess, fn, xbees);

			retval = result;

			if (isWARThere) {
				writeResultJSONFile(result);
			} else {
				logger.warn("PRESENTATION WAR FILE MIGHT NOT BE DEPLOYED - DOC ROOT ["
						+ ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION
						+ "] IS NOT PRESENT ON FILE SYSTEM");
			}

		} else // heart beat
		if (isCommand && isHeartBeat) {

			logger.info("ITS A HEARTBEAT");

			// Held as Object so the runtime type decides. Only a heartbeat object is written, to
			// the queue JSON file.
			Object result = parseCommand(fileaccess, fn, xbees);

			if (result instanceof JSONXBeeCommandHeartBeatObject) {
				JSONXBeeCommandHeartBeatObject xrhbo = (JSONXBeeCommandHeartBeatObject) result;
				retval = xrhbo;

				if (isWARThere) {
					writeResultJSONFile(xrhbo);
				} else {
					logger.warn("PRESENTATION WAR FILE MIGHT NOT BE DEPLOYED - DOC ROOT ["
							+ ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION
							+ "] IS NOT PRESENT ON FILE SYSTEM");
				}
			} else {
				// Any other result type is logged and retval stays null.
				logger.error("ERROR: EXPECTED IS A XBeeResponseHeartBeatObject OBJ AS RESULT OF HEARTBEAT REQUEST - BUT RECEIVED ["
						+ result
						+ "] ["
						+ result.getClass()
						+ "]");
			}

		} else { // not command -- furter data transport

			// Data files are not answered. Their datagram is appended to the static send FIFO and
			// retval stays null.
			XBeeDataTransportObject xbee = fileaccess
					.readFileAndReturnDataObject(fn);
			String datagram = xbee.generateDataGram();
			getSend_fifo_buffer().add(datagram);
		}

		logger.debug("<---- parseFile(" + filename + ", " + xbees
				+ ") retval= " + retval);

		return retval;
	}

	/**
	 * parse command file
	 * 
	 * @param fileaccess
	 * @param fn
	 * @param xbee
	 * @return
	 */
	private XBeeComandResultObject parseCommand(
			FileMonitorToBrickSingleton fileaccess, String fn, XBee xbee) {
		logger.debug("-----> parseCommand(" + fn + ", " + xbee + ") ");

		// The command read from the file decides everything below. The xbee parameter appears only
		// in the log lines.
		XBeeComandObject cmd = fileaccess.readCommandFileAndReturnDataObject(fn);

		XBeeComandResultObject result = null;
		XBeeComandResultObject antworten = null;

		// This default wraps the command and is returned unchanged for a BASESTATION command that
		// is sendPLIST, sendSLIST or any unmatched name.
		result = new XBeeComandResultObject(cmd);

		// case BASESTATION
		if (cmd.getBrickid().equals("BASESTATION"))
		{
			// Fixed delay before every BASESTATION command, on top of the counter-scaled delay in
			// mainLoopBody.
			goWasteTime(200);
			
			// BASE STATION
			if (cmd.getAtcommand().equalsIgnoreCase("readOW")) {
				// The readOW answer replaces the default result.
				antworten = SerialReceiverCommands.sendREADOW_BASIS(cmd);
				result = antworten;
			} 
			
			
			// The return value is not kept, so the default result is what goes back.
			if (cmd.getAtcommand().equalsIgnoreCase("sendPLIST")) {
			SerialReceiverCommands.sendSENSORLIST_BASIS(cmd);
			}
			
			
			
			// sendSLIST runs the same call as sendPLIST.
			if (cmd.getAtcommand().equalsIgnoreCase("sendSLIST")) {
				SerialReceiverCommands.sendSENSORLIST_BASIS(cmd);

				}
			
			// A heartbeat wraps a snapshot container of the queue singleton, stamped with the
			// command's timestamp. It also carries the literal text that mainLoopBody checks to
			// delete the request.
			if (cmd.getAtcommand().equalsIgnoreCase("heartbeat")) {
			XBeeDataQueueSingleton toBrickQueue = XBeeDataQueueSingleton.getInstance();

			JSONQueueContainer heartbeatJSON = new JSONQueueContainer(toBrickQueue);

			heartbeatJSON.setTimeStampOfSending(cmd.getTimestamp());
			
			result.setXbeeResultAsString("HEARTBEAT: SOME STRING TO SAY THAT WE WORKED DILLIGENTLY");

			JSONXBeeCommandHeartBeatObject result2 = new JSONXBeeCommandHeartBeatObject(
					result, heartbeatJSON);

			result = result2;
			}
			
		
		}
		else
		{
			// Commands for any other brick fail at once, with responseOK false and a message
			// saying no serial port is present.
			result.setCommand(cmd);
			result.setResponseValue("ERROR: THIS COMMAND ["
					+ cmd.getAtcommand()
					+ "] IS NOT KNOWN!!! PAYLOAD: NULL\tRESPONSE: SERIAL PORT NOT PRESENT - CHECK THE SERiAL PORT CONFIGURATION");
			result.setResponseOK(false);
		}
		logger.debug("<----- parseCommand(" + fn + ", " + xbee + ") result= " + result);
		return result;
	}

	/**
	 * write result of xbee command
	 */
	private void writeResultJSONFile(JSONXBeeCommandHeartBeatObject result) {
		// Fills in timestamp, uptime and start time before serializing, so the JSON shows when the
		// answer was written.
		logger.debug("---> writeResultJSONFile()");

		result.setTimestampNow();

		result.setSerialUptimeString(getUptimeAsString());
		result.setSerialUptimeLongString("" + getUptimeAsLong());
		result.setSerialStartTimeLongString("" + getStartTimestamp());

		// Start time formatted to milliseconds, for the log line only.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Timestamp timestamp = new Timestamp(
				getStartTimestamp());
		String strstarime = sdf.format(timestamp);

		logger.info("SERIAL UPTIME [" + result.getSerialUptimeString()
				+ "] OR IN ms [" + result.getSerialUptimeLongString()
				+ "] - START TIME WAS: [" + strstarime + "]");

		// Wrapped in a one-element list so the JSON output is an array.
		ArrayList<XBeeComandResultObject> res = new ArrayList<XBeeComandResultObject>();
		res.add(result);

		String filename = "data_result_manage_brick_network_queues.json";
		// prepareFile returns null if the doc root is not a directory or the file cannot be
		// opened. bw.write then throws a NullPointerException, which the second catch logs.
		BufferedWriter bw = prepareFile(filename);

		// Date fields are written as yyyy-MM-dd HH:mm:ss.
		JSONSerializer serializer = new JSONSerializer().transform(
				new DateTransformer("yyyy-MM-dd HH:mm:ss"), Date.class);

		// deepSerialize follows nested objects and collections. The excludes strip java.io.File
		// bean properties from the filename of each element in both queue lists, and *.class drops
		// the class property everywhere.
		String val = serializer
				.include("jsonQueueContainer")
				.include("command")
				.exclude("jsonQueueContainer.toBrickDataList.filename.path")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.path")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.readable")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.parentFile")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.prefixLength")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.totalSpace")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.hidden")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.lastModified")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.invalid")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.usableSpace")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.directory")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.executable")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.canonicalPath")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.writable")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.freeSpace")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.absolute")
				.exclude(
						"jsonQueueContainer.toBrickDataList.filename.file")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.path")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.readable")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.parentFile")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.prefixLength")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.totalSpace")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.hidden")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.lastModified")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.invalid")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.usableSpace")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.directory")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.executable")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.canonicalPath")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.writable")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.freeSpace")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.absolute")
				.exclude(
						"jsonQueueContainer.toBrickErrorDataList.filename.file")
				.exclude("*.class").deepSerialize(res);

		try {
			// The writer is closed here and again in finally; closing an already closed Writer has
			// no effect.
			bw.write(val);
			bw.close();
			logger.info("WE WROTE JSON FILE " + filename + " SUCCESSFULLY");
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
	 * write result of xbee command
	 */
	private void writeResultJSONFile(XBeeComandResultObject result) {
		// Same write path as the heartbeat overload, but without uptime fields and into a
		// different file.
		logger.debug("---> writeResultJSONFile()");

		result.setTimestampNow();

		ArrayList<XBeeComandResultObject> res = new ArrayList<XBeeComandResultObject>();
		res.add(result);

		// Each call overwrites this file, so it holds only the latest command result.
		String filename = "data_result_manage_brick_network.json";
		BufferedWriter bw = prepareFile(filename);

		JSONSerializer serializer = new JSONSerializer()
				.transform(new DateTransformer("yyyy-MM-dd HH:mm:ss"),
						Date.class);

		// Plain serialize in flexjson is shallow, so nested collections are left out unless they
		// are included explicitly.
		String val = serializer.exclude("*.class").serialize(res);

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
	 * 
	 * @return the fifo buffer
	 */
	public Queue<String> getSend_fifo_buffer() {
		// The queue is static, so every instance shares it. A LinkedList is not synchronized.
		return send_fifo_buffer;
	}

	/**
	 * opens a writer on the file in the doc root
	 * 
	 * @param filename
	 * @return the writer, or null if the presentation is not deployed or the file can not be opened
	 */
	protected BufferedWriter prepareFile(String filename) {
		// Returns null when the doc root is not a directory or when opening fails.
		BufferedWriter bw = null;

		if (isPresentationWarDeployed()) {
			try {
				String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;

				logger.debug("prepareFile(" + filename + ") to: " + docroot
						+ filename);
				File file = new File(docroot + filename);

				// if file does not exists, then create it
				if (!file.exists()) {
					file.createNewFile();
				}

				// FileWriter without append truncates, so earlier content is replaced. It encodes
				// with the platform default charset.
				FileWriter fw = new FileWriter(file.getAbsoluteFile());
				bw = new BufferedWriter(fw);

			} catch (IOException e) {
				e.printStackTrace();
				logger.error("ERROR WRITING FILE ["
						+ filename + "]: ", e);
			}
		}
		return bw;
	}

	/**
	 * 
	 * @return true, if the presentation component is deployed, otherwise false
	 */
	protected boolean isPresentationWarDeployed() {
		// Throws if DOC_ROOT_PRESENTATION is null. Otherwise it returns true only when the path is
		// an existing directory.
		boolean retval = false;

		String docroot = null;

		docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;

		if (docroot == null) {
			logger.error("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
			throw new RuntimeException(
					"ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}

		try {
			File file = new File(docroot);

			if (file.isDirectory()) {
				retval = true;
			}

		} catch (Exception ioe) {
			// Any exception while checking is turned into a RuntimeException with the same
			// configuration message as the null case.
			logger.error("ERROR: APPLICATION NOT PROPERLY CONFIGURED - CHECK property docroot in FILE tmor.properties", ioe);
			throw new RuntimeException(
					"ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}

		return retval;
	}

	/**
	 * 
	 * @param fifo_buffer
	 */
	public void setSend_fifo_buffer(Queue<String> fifo_buffer) {
		// Replaces the static buffer for all instances at once.
		send_fifo_buffer = fifo_buffer;
	}

	/**
	 * thread printing the raw packets received from the xbee
	 */
	class XBeeReceiverThread extends Thread {
		/**
		 * The thread that actually runs; start wraps this object in it instead of starting this
		 * Thread itself.
		 */
		private Thread t;
		private String threadName;

		XBeeReceiverThread(String name) {
			threadName = name;
			System.out.println("Creating " + threadName);
		}

		public void start() {
			System.out.println("Starting " + threadName);
			// A second call to start only logs, because t is already set.
			if (t == null) {
				t = new Thread(this, threadName);
				t.start();
			}
		}

		/**
		 * Each pass gets the XBee, opens the port, waits up to 2000 ms for one packet, prints its
		 * raw bytes and closes the port in finally.
		 */
		public void run() {
			System.out.println("Running " + threadName);
			while (true) {

				XBee xbee = null;

				try {
					xbee = XBeeSingleton.getInstance().getXbee();

					openCOMPort(xbee);
					XBeeResponse response;

					// When nothing arrives in time, XBeeTimeoutException is thrown and silently
					// swallowed, and the next pass starts.
					response = xbee.getResponse(2000);
					int[] i = response.getRawPacketBytes();

					System.out
							.println("DATA RECEIVED START -------------------------------------------------------------------------------------------------");
					for (int j = 0; j < i.length; j++) {
						System.out.print(" " + i[j]);
					}
					System.out
							.println("\n------------------------------------------------------------------------------------------------- DATA RECEIVED END");
				} catch (XBeeTimeoutException e) {
					// no response within requested time ... not further action
				} catch (Exception exc) {
					exc.printStackTrace();
				} finally {
					// The port is closed on every pass, so each iteration pays the 200 ms delay in
					// openCOMPort again.
					xbee.close();
				}
			}
		}

		/**
		 * watches the to brick directory and prints the file events
		 */
		private void nioFileListenerToBrick() {
			// The watched directory is a fixed Windows path, not the filetrigger property used by
			// main.
			Path dir = FileSystems.getDefault().getPath(
					"C:\\TEMP\\sensors\\filetrigger\\tobrick");
			WatchKey key = null;
			try {
				WatchService watcher = FileSystems.getDefault()
						.newWatchService();
				// Only create and delete events are registered.
				key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_DELETE);
				while (true) {
					try {
						// take blocks until a key is signalled. An interrupt ends the method.
						key = watcher.take();
					} catch (InterruptedException x) {
						return;
					}

					for (WatchEvent<?> event : key.pollEvents()) {
						WatchEvent.Kind<?> kind = event.kind();
						System.out.format("kind  %s%n", kind);

						// OVERFLOW means events were lost; it carries no file name, so it is
						// skipped.
						if (kind == StandardWatchEventKinds.OVERFLOW) {
							continue;
						} else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
							@SuppressWarnings("unchecked")
							WatchEvent<Path> ev = (WatchEvent<Path>) event;
							Path filename = ev.context();
							System.out.format(
									"ITS AN ENTRY_CREATE EVENT %s%n ", filename);

							System.out
									.println("********************************************************************************");
							System.out
									.println("********************************************************************************");
							System.out
									.println("********************************************************************************");
							System.out
									.println("********************************************************************************");
							// Prints the cached XBee through the static getter, which fetches it
							// on first use.
							System.out.format(
									"THIS IS THE SINGLETON %s%n ",
									SerialReceiverNoSerialPort.getXbeeSingleton());

						} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
							@SuppressWarnings("unchecked")
							WatchEvent<Path> ev = (WatchEvent<Path>) event;
							Path filename = ev.context();
							System.out.format(
									"ITS AN ENTRY_DELETE EVENT %s%n ", filename);
						} else {
							System.out
									.println("THIS EVENT TYPE IS NOT SUPPORTED");
							@SuppressWarnings("unchecked")
							WatchEvent<Path> ev = (WatchEvent<Path>) event;
							Path filename = ev.context();
							Path child = dir.resolve(filename);
							try {
								if (!Files.probeContentType(child)
										.equals("text/plain")) {
									System.err.format(
											"New file '%s' is not a plain text file.%n",
											filename);
									continue;
								}
							} catch (IOException x) {
								System.err.println(x);
								continue;
							}
							System.out.format("Emailing file %s%n", filename);

						}
					}
					// A key must be reset to receive further events. It returns false once the
					// directory is no longer watchable, which ends the loop.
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

	@Override
	public void run() {
		// Measures only the gap between two back-to-back clock reads, so the printed duration is
		// close to zero.
		long startime = System.currentTimeMillis();

		System.out.println("=========================> start Thread()");

		long endtime = System.currentTimeMillis();

		java.math.BigDecimal timeDiffMS = new BigDecimal(
				(endtime - startime));
		// Milliseconds divided by 1000 with 7-digit precision; for example, 5 ms prints as 0.005
		// s.
		java.math.BigDecimal timeDiffS = timeDiffMS.divide(new BigDecimal(
				1000), MathContext.DECIMAL32);

		System.out.println("DURATION =" + timeDiffS + " s");
		System.out.println("<========================= end Thread() DURATION ="
				+ timeDiffS + " s");
	}

	/**
	 * 
	 * @return sinleton instance xbeeSingleton
	 */
	public static XBee getXbeeSingleton() {
		// Lazy and unsynchronized: the first call fetches the XBee from XBeeSingleton and sleeps
		// 10 ms, and later calls return the cached value. main calls this on every pass.
		if (SerialReceiverNoSerialPort.xbeeSingleton == null) {
			SerialReceiverNoSerialPort.xbeeSingleton = XBeeSingleton
					.getInstance().getXbee();
			try {
				Thread.sleep(10L);
			} catch (Exception d) {
				logger.error(d);
			}
		}
		return xbeeSingleton;
	}

	/**
	 * Set the singleton instance xbeeSingleton to a new instance
	 * 
	 * @param xbeeSingleton
	 */
	public static void setXbeeSingleton(XBee xbeeSingleton) {
		// Passing null makes the next getXbeeSingleton call fetch the instance again.
		SerialReceiverNoSerialPort.xbeeSingleton = xbeeSingleton;
	}
}
