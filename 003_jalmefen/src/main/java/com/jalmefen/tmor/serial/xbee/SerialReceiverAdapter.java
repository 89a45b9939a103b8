/*
 * Startup code that waits for the server configuration, clears the file-trigger folders, then
 * checks whether an XBee serial port can be used and passes control to one of two receiver entry
 * points. main runs ten logged rounds against ServerEnvironmentSingleton with 700 ms pauses, then
 * init reloads log4j from a configured file, purges four configured directories and lists the
 * inbound one. Port detection depends on file.separator: with a backslash it opens the configured
 * port through the XBee library and sends the SH and SL AT commands; with a slash it only checks
 * that the port path exists as a non-directory. The static xbeeSingleton field is filled lazily
 * and shared by the Windows check and getXbeeSingleton.
 */
package com.jalmefen.tmor.serial.xbee;

import com.jalmefen.exceptions.BadApplicationConfiguration;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.tmor.serial.xbee.dto.FileDescDataObject;
import com.rapplogic.xbee.api.AtCommand;
import com.rapplogic.xbee.api.AtCommandResponse;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeException;
import com.rapplogic.xbee.util.ByteUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class SerialReceiverAdapter {
	
	/**
	 * Cached XBee from XBeeSingleton; null until getXbeeSingleton or the Windows check fills it,
	 * and never cleared in this class.
	 */
	private static XBee xbeeSingleton = null;

	// log depending on log4j.properties
	final private static Logger logger = Logger.getLogger(SerialReceiverAdapter.class);

	public static void main(final String[] args) {
		logger.info("--------------------------------------------------------------------------- SLEEP SOME TIME");
		// Ten rounds of about 700 ms give roughly seven seconds of waiting; a
		// BadApplicationConfiguration is only logged, so startup goes on even if the configuration
		// never becomes readable.
		for (int g=0; g<10; g++){
			try {
				logger.info("["+(g+1)+"/ 10]");
				logger.info("DOC_ROOT_BATCH " + ServerEnvironmentSingleton.getInstance().DOC_ROOT_BATCH + "\t" + ServerEnvironmentSingleton.getInstance());
				logger.info("DOC_ROOT_PRESENTATION " + ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "\t" + ServerEnvironmentSingleton.getInstance());
			}
			catch (BadApplicationConfiguration xc){
				logger.error("ERROR: IT SEEMS THE TMOR_BATCH MODULE IS NOT DEPLOYED!!! DEPLOY THE THE TMOR_BATCH MODULE VIA TOMCAT ADMIN CONSOLE TO ENSURE PROPER OPERATION. ", xc);
			}
			goWasteTime(700);
		}
		logger.info("--------------------------------------------------------------------------- SLEPT SOME TIME");
		 
		// init runs first so the log4j settings it loads and the directory purge take effect
		// before the port check and the receiver start.
		init();
		boolean isSerialPortAccessable = isCOMPortAvailable();
		
		if (isSerialPortAccessable) {
			logger.info("SERIAL PORT IS ACCESSABLE --> LOAD THE RIGHT SERIAL ADAPTER SOFTWARE");
			SerialReceiverWithSerialPort.main(null);
		}
		else {
			logger.info("SERIAL PORT IS NOT ACCESSABLE --> HIDE THE SERIAL PORT FUNCTIONALITY");
			SerialReceiverNoSerialPort.main(null);
		}
	}

	/**
	 * this will destermine by operating system whether the com port is available
	 * if it is unix/linux: check the file exists of the configured communication port
	 * if it is windows: try to open and discovere the xbee - if that is fine it should not fail
	 * @return
	 */
	private static boolean isCOMPortAvailable() {
		logger.info("--->  isCOMPortAvailable()");
		boolean isAvailable = false;

		// The path separator selects the platform branch; any other value throws a
		// RuntimeException that main does not catch, so startup stops there.
		if (System.getProperty("file.separator").equals("\\")) {
			isAvailable = isCOMPortAvailableWindows();
		} else if (System.getProperty("file.separator").equals("/")) {
			isAvailable = isCOMPortAvailableLinux();
		} else {
			throw new RuntimeException(
					"FATAL: CAN NOT DETERMINE WHETHER IT IS UNIX OR WINDOWS SYSTEM BY USING file.separator = ["
							+ System.getProperty("file.separator") + "] ");
		}

		logger.info("<--- isCOMPortAvailable() retVal =" + isAvailable);
		return isAvailable;
	}

	private static boolean isCOMPortAvailableWindows() {
		logger.info("---> isCOMPortAvailableWindows()");
		boolean isAvailable = false;

		// The xbee used below is fetched directly from XBeeSingleton.getInstance(), not from this
		// cached field.
		if (xbeeSingleton == null) {
			logger.info("TMOR SERIAL RECEIVER ADAPTER TIMESTMAP: 20170510 16:00");
			logger.info("INSTANZIATING XBEE SINGLETON ");
			xbeeSingleton = getXbeeSingleton();
			logger.info("XBEE SINGLETON INSTANZIATED " + getXbeeSingleton());
		}

		logger.info("	 1a. Getting XBee Singleton");
		XBee xbee = XBeeSingleton.getInstance().getXbee();
		logger.info("	 1b. XBee Singleton = " + xbee);

		logger.info("	 2a. Get COM port for XBee communication");
		String port = PropertiesFileReader.getInstance().getProperty("comport");
		logger.info("	 2b. COM Port used: " + port);
				
		try {
			logger.info("	 3a. Prepare to open XBee communication");
			// Opens at 9600 baud; a failure to open or a failing AT request jumps to the catch
			// with isAvailable still false.
			xbee.open(port, 9600);
			logger.info("	 3b. XBee open");
			logger.info("	 3c. Prepare to check XBeE coordinator");
			// get coordinator address
			String sh = ByteUtils.toBase16(((AtCommandResponse) xbee
					.sendSynchronous(new AtCommand("SH"))).getValue());
			String sl = ByteUtils.toBase16(((AtCommandResponse) xbee
					.sendSynchronous(new AtCommand("SL"))).getValue());
			logger.info("	 3d. XBeE coordinator addess: " + sh + "," + sl);
			logger.info("	 3e. Register XBeE coordinator exists");
			logger.info("	 4a. Prepare to close XBee communication");
			xbee.close();
			logger.info("	 4b. XBee closed");
			isAvailable = true;
		} catch (XBeeException e) {
			logger.info("	 3b. XBee can not be opened or cant be closed");
			// Closing only when connected avoids closing a connection whose open failed.
			if (xbee.isConnected()) {
				xbee.close();
			}
		}

		logger.info("<--- isCOMPortAvailableWindows() retVal= " + isAvailable);
		return isAvailable;
	}

	private static void init() {
		// The property value is a file path handed to PropertyConfigurator, which replaces the
		// log4j configuration for the rest of the run.
		String log4jxbeeconfig = PropertiesFileReader.getInstance().getProperty("log4jxbeeconfig");
		System.out.println("log4jxbeeconfig property key to file log4jxbee.properties is located: " + log4jxbeeconfig);
		PropertyConfigurator.configure(log4jxbeeconfig);

		// With "0h" the cutoff equals the current time, so every entry last modified before this
		// moment is removed from each of the four directories, which in effect empties them at
		// startup.
		deleteFilesOlderThanFromDir("0h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
		deleteFilesOlderThanFromDir("0h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick"));
		deleteFilesOlderThanFromDir("0h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrickprocessed"));
		deleteFilesOlderThanFromDir("0h", PropertiesFileReader.getInstance().getProperty("filetrigger.dir.brickconfig"));
		logger.info("LISTENING TO DIRECTORY: " + PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
		logger.info("Reading out this directory - to check permissions");
		// Listing the inbound directory shows whether it can be read; an unreadable or missing
		// folder gives an empty list and the "0 files" message.
		ArrayList<FileDescDataObject> ls = createFileListOfFolder(
				PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
		if (ls.size() > 0) {
			for (int i = 0; i < ls.size(); i++) {
				logger.info("|" + i + "\t" + ls.get(i));
			}
		} else {
			logger.info("0 files found in directory");
		}
	}

	/**
	 * Delete files from the given directory according to the parameter
	 * olderThan (1d, 2D, 3w, 4W, 0h, 1h).
	 * 
	 * @param olderThan
	 * @param directory
	 * @return Count deleted files
	 */
	private static int deleteFilesOlderThanFromDir(String olderThan, String directory) {
		logger.info("---> deleteFilesOlderThanFromDir(" + olderThan + ", " + directory + ")");
		int retvalCountDel = 0;
		try {
			int daysBack = 1;
			int multiplier = 1;
			int number = -1;
			// Milliseconds in a day (86,400,000); the hour unit switches this to 3,600,000 while
			// multiplier stays 1.
			long basehours = 86400000;

			// determine the basic unit
			if (olderThan.contains("w") || olderThan.contains("W")) {
				multiplier = 7;
			} else if (olderThan.contains("d") || olderThan.contains("D")) {
				multiplier = 1;
			} else if (olderThan.contains("h") || olderThan.contains("H")) {
				basehours = 3600000;
			} else {
				logger.error("ERROR: PARAMETER [" + olderThan + "] NOT SUPPORTED - EXPECTED IS 1d, 2D, 3w, 4W");
				throw new RuntimeException("PARAMETER [" + olderThan + "] h or H NOT SUPPORTED");
			}

			// determine the "number of days"
			try {
				// Example "3w": the substring "3" gives number 3, multiplier 7, daysBack 21, so
				// the cutoff is 21 × 86,400,000 = 1,814,400,000 ms before now; "2h" gives 2 ×
				// 3,600,000 = 7,200,000 ms.
				number = new Integer(olderThan.substring(0, olderThan.length() - 1));
			} catch (NumberFormatException nfe) {
				logger.error("ERROR: PARAMETER [" + olderThan
						+ "] NOT SUPPORTED - EXPECTED IS 1h, 1d, 2D, 3w, 4W", nfe);
				throw new RuntimeException("ERROR: PARAMETER [" + olderThan
						+ "] NOT SUPPORTED - EXPECTED IS 1d, 2D, 3w, 4W", nfe);
			}

			// determine number positive
			if (number < 0) {
				logger.error("ERROR: PARAMETER [" + olderThan
						+ "] CAN NOT BE NEGATIVE - EXPECTED IS 0h, 1h, 1d, 2D, 3w, 4W");
				throw new RuntimeException("ERROR: PARAMETER [" + olderThan
						+ "] CAN NOT BE NEGATIVE - EXPECTED IS 1d, 2D, 3w, 4W");
			}

			// this is the adjusted parameter
			daysBack = multiplier * number;

			long filecounter = 0;
			long purgeTime = 0;
			long delcounter = 0;
			File dir = new File(directory);
			// If the directory does not exist, purgeTime stays 0 and the log line shows the epoch
			// as the cutoff with zero files.
			if (dir.exists()) {
				File listFiles[] = dir.listFiles();
				filecounter = listFiles.length;

				// daysBack is an int but basehours is a long, so the product is computed in long
				// arithmetic.
				purgeTime = System.currentTimeMillis() - (daysBack * basehours);
				for (File listFile : listFiles) {
					if (listFile.lastModified() < purgeTime) {
						// retvalCountDel counts every attempted delete, while delcounter is
						// decremented on failure, so the returned count can exceed the logged
						// count of deleted files.
						boolean isDelSuccess = listFile.delete();
						delcounter++;
						retvalCountDel++;
						if (!isDelSuccess) {
							delcounter--;
							logger.error("Unable to delete file: " + listFile);
						}
					}
				}
			}
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date deldate = new Date();
			deldate.setTime(purgeTime);
			logger.info("DELETED [" + delcounter + "] FILES FROM TOTAL [" + filecounter + "] THAT WERE OLDER THAN ["
					+ dateFormat.format(deldate) + "] ACCORDING TO PARAMETER [" + olderThan + "]");
		} catch (Exception ex) {
			// The RuntimeExceptions thrown above for bad parameters end up here too, so callers
			// only get the count so far (0) and a log entry.
			logger.error("ERROR: ERROR WHILE DELETING FILES", ex);
		}

		logger.info(
				"<--- deleteFilesOlderThanFromDir(" + olderThan + ", " + directory + ") COUNT DELETED FILES= " + retvalCountDel);
		return retvalCountDel;
	}

	/**
	 * This will iterate through all entries in the sent directoy and returns an
	 * ArrayList which contains all files of them independing of any processing
	 * or file state
	 * 
	 * @param directory
	 * @return Description of the loaded file(s)
	 */
	private static ArrayList<FileDescDataObject> createFileListOfFolder(String directory) {
		File f = new File(directory);
		ArrayList<FileDescDataObject> fileinfolist = new ArrayList<FileDescDataObject>();
		File[] entries = f.listFiles();
		if (entries == null) {
			return fileinfolist;
		}
		// Only regular files are described; subdirectories are skipped, and the created timestamp
		// is taken from lastModified.
		ArrayList<File> files = new ArrayList<File>(Arrays.asList(entries));

		for (Iterator<File> files_it = files.iterator(); files_it.hasNext();) {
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
	
	public static XBee getXbeeSingleton() {
		// Lazy fetch followed by a 10 ms pause; an interruption of that pause is only logged.
		if (xbeeSingleton == null) {
			xbeeSingleton = XBeeSingleton.getInstance().getXbee();
			try {
				Thread.sleep(10);
			} catch (Exception d) {
				logger.error(d);
			}
		}
		return xbeeSingleton;
	}

	private static boolean isCOMPortAvailableLinux() {
		logger.info("---> isCOMPortAvailableLinux()");

		boolean isAvailable = false;

		logger.info("	 1 Get COM port for XBee communication");
		String port = PropertiesFileReader.getInstance().getProperty("comport");
		logger.info("	 2 COM Port used: " + port);

		try {
			logger.info("	 3 Check if port [" + port + "] can be accessed as file");
			File f = new File(port);
			// This only tests that the device path exists and is not a directory; the port is not
			// opened here.
			if (f.exists() && !f.isDirectory()) {
				isAvailable = true;
				logger.info("	 4 port [" + port + "] can be accessed");
			} else {
				logger.info("	 4 port [" + port + "] can NOT be accessed");
			}
		} catch (Exception e) {
			logger.info("	 4 Something went wrong while testing for COM port");
			isAvailable = false;
		}

		logger.info("<--- isCOMPortAvailableLinux() retVal= " + isAvailable);
		return isAvailable;
	}

	/**
	 * 
	 * @param ms - sleep time
	 */
	protected static void goWasteTime(long ms) {
		logger.debug("-----> goWasteTime(" + ms + ")");
		long start = System.currentTimeMillis();
		try {
			// An interruption ends the sleep early and is logged; the elapsed time below then
			// reflects the shorter wait.
			Thread.sleep(ms);
		} catch (Exception e) {
			logger.error("ERROR WHILE SLEEPING!!!", e);
			e.printStackTrace();
		}
		long end = System.currentTimeMillis();
		// Division with FLOOR at scale 0 gives whole seconds, so a 700 ms sleep logs as 0 s.
		BigDecimal res = new BigDecimal(end - start).divide(new BigDecimal(1000), RoundingMode.FLOOR);
		logger.debug("<----- goWasteTime(" + ms + ") 	WASTED = [" + res + "] s" );
	}


}
