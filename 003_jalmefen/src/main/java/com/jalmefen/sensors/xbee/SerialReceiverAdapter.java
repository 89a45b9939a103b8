/*
 * Starts the XBee sensor receiver by setting up log4j from a configured file and clearing four
 * file-trigger directories, then probing the configured serial port and handing control to one of
 * two receiver entry points. The probe is chosen by the platform's file separator. With a
 * backslash it opens an XBee connection at 9600 baud and queries the SH and SL values. With a
 * slash it only checks that the port path is an existing file that is not a directory. A static
 * XBee reference is shared between the Windows probe and getXbeeSingleton, which fills it lazily.
 */
package com.jalmefen.sensors.xbee;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.xbee.dto.FileDescDataObject;
import com.rapplogic.xbee.api.AtCommand;
import com.rapplogic.xbee.api.AtCommandResponse;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeException;
import com.rapplogic.xbee.util.ByteUtils;

import java.io.File;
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
	 * Lazily filled cache of the XBee from XBeeSingleton; it stays null until the Windows probe or
	 * getXbeeSingleton runs.
	 */
	private static XBee xbeeSingleton = null;
	private static final Logger logger = Logger
			.getLogger(SerialReceiverAdapter.class);

	public static void main(String[] args) {

		// Runs before the probe so log4j is configured and old trigger files are gone before
		// either receiver starts.
		init();
		
		// A RuntimeException for an unrecognised separator is not caught here and ends main.
		boolean isSerialPortAccessable = isCOMPortAvailable();

		if (isSerialPortAccessable) {
			logger.info("SERIAL PORT IS ACCESSABLE --> LOAD THE RIGHT SERIAL ADAPTER SOFTWARE");
			// com.jalmefen.sensors.xbee.SerialReceiverWithSerialPort
			SerialReceiverWithSerialPort.main(null);
		} else {
			logger.info("SERIAL PORT IS NOT ACCESSABLE --> HIDE THE SERIAL PORT FUNCTIONALITY");
			// com.jalmefen.sensors.xbee.SerialReceiverNoSerialPort
			SerialReceiverNoSerialPort.main(null);
		}

	}

	private static boolean isCOMPortAvailable() {
		logger.info("--->  isCOMPortAvailable()");
		// Only a backslash or a forward slash separator is recognised; any other value throws
		// instead of returning false.
		boolean isAvailable = false; 
		// Testing Windows first:
		if (System.getProperty("file.separator").equals("\\")) {
			isAvailable = isCOMPortAvailableWindows();
		} 
		// Testing Unix:
		else if (System.getProperty("file.separator").equals("/")) {
			// Usage on Linux:
			isAvailable = isCOMPortAvailableLinux();
		} 
		else {
			//ERROR 
			throw new RuntimeException("FATAL: CAN NOT DETERMINE WHETHER IT IS UNIX OR WINDOWS SYSTEM BY USING file.separator = ["+System.getProperty("file.separator")+"] ");
		}
		

		logger.info("<--- isCOMPortAvailable() retVal =" + isAvailable);
		return isAvailable;
	}

	private static boolean isCOMPortAvailableWindows() {
		logger.info("---> isCOMPortAvailableWindows()");
		boolean isAvailable = false;

		// The first call fills the shared cache, but the probe below still fetches the XBee from
		// XBeeSingleton directly.
		if (xbeeSingleton == null) {
			logger.info("SERIAL RECEIVER ADAPTER TIMESTMAP: 20180313 11:45");
			logger.info("INSTANZIATING XBEE SINGLETON ");
			xbeeSingleton = getXbeeSingleton();
			logger.info("XBEE SINGLETON INSTANZIATED " + getXbeeSingleton());
		}

		logger.info("	 1a. Getting XBee Singleton");
		XBee xbee = com.jalmefen.sensors.xbee.XBeeSingleton.getInstance()
				.getXbee();
		logger.info("	 1b. XBee Singleton = " + xbee);

		logger.info("	 2a. Get COM port for XBee communication");
		String port = PropertiesFileReader.getInstance().getProperty("comport");
		logger.info("	 2b. COM Port used: " + port);

		try {
			logger.info("	 3a. Prepare to open XBee communication");
			// From here through close, any XBeeException skips the assignment at the end, so
			// isAvailable stays false.
			xbee.open(port, 9600);
			logger.info("	 3b. XBee open");

			logger.info("	 3c. Prepare to check XBeE coordinator");
			// Reading the serial number high and low halves shows the radio answers, not just that
			// the port opened; the byte values are hex-encoded for logging.
			String sh = ByteUtils
					.toBase16(((AtCommandResponse) xbee
							.sendSynchronous(new AtCommand("SH"))).getValue());
			String sl = ByteUtils
					.toBase16(((AtCommandResponse) xbee
							.sendSynchronous(new AtCommand("SL"))).getValue());
			logger.info("	 3d. XBeE coordinator addess: " + sh + "," + sl);
			logger.info("	 3e. Register XBeE coordinator exists");

			logger.info("	 4a. Prepare to close XBee communication");
			xbee.close();
			logger.info("	 4b. XBee closed");

			isAvailable = true;
		} catch (XBeeException e) {
			logger.info("	 3b. XBee can not be opened or cant be closed");
			// The connection is closed only when it is connected, since the failure may have come
			// from open itself.
			if (xbee.isConnected()) {
				xbee.close();
			}
		}

		logger.info("<--- isCOMPortAvailableWindows() retVal= " + isAvailable);

		return isAvailable;
	}

	
	private static void init() {

		String log4jxbeeconfig = com.jalmefen.sensors.config.PropertiesFileReader
				.getInstance().getProperty("log4jxbeeconfig");
		System.out
				.println("log4jxbeeconfig property key to file log4jxbee.properties is located: "
						+ log4jxbeeconfig);
		// Configured first so the deletions and the listing below log through the XBee log4j
		// setup.
		PropertyConfigurator.configure(log4jxbeeconfig);

		//delete old files:  a) toBrick=0h, b) fromBrick=0h, c) toBrickProcessed=0h, d) brickConfig=0h
		deleteFilesOlderThanFromDir("0h", com.jalmefen.sensors.config.PropertiesFileReader
				.getInstance().getProperty("filetrigger.dir.tobrick"));
		// As in the call above, "0h" sets the cutoff to the current time, so every entry modified
		// before now is deleted from each directory.
		deleteFilesOlderThanFromDir("0h", com.jalmefen.sensors.config.PropertiesFileReader
				.getInstance().getProperty("filetrigger.dir.frombrick"));
		deleteFilesOlderThanFromDir("0h", com.jalmefen.sensors.config.PropertiesFileReader
				.getInstance().getProperty("filetrigger.dir.tobrickprocessed"));
		deleteFilesOlderThanFromDir("0h", com.jalmefen.sensors.config.PropertiesFileReader
				.getInstance().getProperty("filetrigger.dir.brickconfig"));

		logger.info("LISTENING TO DIRECTORY: "
				+ com.jalmefen.sensors.config.PropertiesFileReader
						.getInstance().getProperty("filetrigger.dir.tobrick"));

		logger.info("Reading out this directory - to check permissions");

		// The directory is listed after the purge; only regular files are logged, and a missing or
		// unreadable directory gives an empty list and the zero-files message.
		ArrayList<FileDescDataObject> ls = createFileListOfFolder(com.jalmefen.sensors.config.PropertiesFileReader
				.getInstance().getProperty("filetrigger.dir.tobrick"));
		if (ls.size() > 0) {
			for (int i = 0; i < ls.size(); i++) {
				logger.info("|" + i + "\t" + ls.get(i));
			}
		} else {
			logger.info("0 files found in directory");
		}

		
	}

	/**
	 * parameter eg 1h, 2d, 5d, 1w, 10w
	 * @param olderThan
	 * @param directory
	 * @return count of deleted files
	 */
	private static int deleteFilesOlderThanFromDir(String olderThan,	String directory) {
		logger.info("---> deleteFilesOlderThanFromDir(" + olderThan + ", "
				+ directory + ")");
		int retvalCountDel = 0;

		// Every exception in this block lands in the catch below, including the RuntimeExceptions
		// thrown for a bad parameter, so callers get a logged error and a return of 0 rather than
		// a thrown exception.
		try {
			int daysBack = 1;
			
			int multiplier = 1;// w=7, d=1, h=1
			int number = -1;
			// The unit is found with contains on the whole string, tested in the order w, d, h, so
			// the first match wins; weeks scale the day length by 7, and hours swap in a one-hour
			// base.
			long basehours = 1000 * 60 * 60 * 24; // 24h
			
			// find the unit of olderThan-parameter

			
			if (olderThan.contains("w") || olderThan.contains("W")) {
				multiplier = 7; // week
			} else if (olderThan.contains("d")|| olderThan.contains("D")) {
				multiplier = 1; // days
			} else if (olderThan.contains("h")|| olderThan.contains("H")) {
				
				basehours = 1000 * 60 * 60 ; // 1h
			} else {
				logger.error("ERROR: PARAMETER ["
						+ olderThan
						+ "] NOT SUPPORTED - EXPECTED IS 1d, 2D, 3w, 4W");
				throw new RuntimeException("PARAMETER ["
						+ olderThan + "] h or H NOT SUPPORTED");
			}

			// number of hours, days or weeks
			try {
				// Dropping the last character leaves the count; for example "10w" gives 10.
				number = new Integer(olderThan.substring(0, olderThan.length() - 1));
			} catch(NumberFormatException nfe){
				logger.error("ERROR: PARAMETER ["
						+ olderThan
						+ "] NOT SUPPORTED - EXPECTED IS 1h, 1d, 2D, 3w, 4W",nfe);
			    throw new RuntimeException("ERROR: PARAMETER ["
						+ olderThan
						+ "] NOT SUPPORTED - EXPECTED IS 1d, 2D, 3w, 4W",nfe);
			} 
			
			if(number < 0){
				logger.error("ERROR: PARAMETER ["
						+ olderThan
						+ "] CAN NOT BE NEGATIVE - EXPECTED IS 0h, 1h, 1d, 2D, 3w, 4W");
				throw new RuntimeException("ERROR: PARAMETER ["
						+ olderThan
						+ "] CAN NOT BE NEGATIVE - EXPECTED IS 1d, 2D, 3w, 4W");
			}

			// Example: "2w" gives 7*2=14 units of 86,400,000 ms, a 14-day cutoff; "5h" gives 5
			// units of 3,600,000 ms; "0h" gives 0 and a cutoff of now.
			daysBack = multiplier * number;

			long filecounter = 0;
			long purgeTime = 0;
			long delcounter = 0;
			File dir = new File(directory);
			if (dir.exists()) {

				File[] listFiles = dir.listFiles();
				filecounter = listFiles.length;

				// basehours is the length of one unit (hour or day) in ms
				purgeTime = System.currentTimeMillis() - daysBack
						* (basehours);

				for (File listFile : listFiles) {
					// Only files strictly older than the cutoff are removed.
					if (listFile.lastModified() < purgeTime) {

						boolean isDelSuccess = listFile.delete();
						// The return value counts every deletion attempt, while delcounter is
						// decremented on failure, so the log reports only successful deletions.
						delcounter++;
						retvalCountDel++;
						if (!isDelSuccess) {
							delcounter--;
							logger.error("Unable to delete file: " + listFile);
						}

					}
				}
			}

			DateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date deldate = new Date();
			// If the directory does not exist, purgeTime stays 0, so the log shows the time for 0
			// ms.
			deldate.setTime(purgeTime);
			logger.info("DELETED [" + delcounter + "] FILES FROM TOTAL ["
					+ filecounter + "] THAT WERE OLDER THAN ["+ dateFormat.format(deldate) +"] ACCORDING TO PARAMETER ["
					+ olderThan + "]");

		} catch (Exception ex) {
			logger.error("ERROR: ERROR WHILE DELETING FILES", ex);

		}

		logger.info("<--- deleteFilesOlderThanFromDir(" + olderThan + ", "
				+ directory + ") COUNT DELETED FILES= " + retvalCountDel);
		return retvalCountDel;

	}

	/**
	 * @param directory
	 *            , where filelist of all files within should be read
	 * @return ArrayList with FileDescDataObjects
	 */
	private static ArrayList<FileDescDataObject> createFileListOfFolder(String directory) {
		File f = new File(directory);

		ArrayList<FileDescDataObject> fileinfolist = new ArrayList<FileDescDataObject>();

		File[] listed = f.listFiles();
		// A null listing, returned for a missing path or a non-directory, becomes an empty array,
		// so the loop runs zero times.
		ArrayList<File> files = new ArrayList<File>(Arrays.asList(listed != null ? listed
				: new File[0]));
		Iterator<File> files_it = files.iterator();
		while (files_it.hasNext()) {
			File fi = files_it.next();
			// Subdirectories and other non-regular entries are skipped.
			if (fi.isFile()) {
				FileDescDataObject ne = new FileDescDataObject();
				ne.setName(fi.getName());
				ne.setSize(fi.length());
				// The created timestamp holds the last-modified time, since File offers no
				// creation time.
				ne.setCreatedtimestamp(fi.lastModified());

				fileinfolist.add(ne);
			}

		}
		return fileinfolist;
	}

	/**
	 * Fetches the XBee from XBeeSingleton once and caches it; the 10 ms pause runs only on that
	 * first fetch, and an interruption is only logged.
	 */
	public static XBee getXbeeSingleton() {
		if (xbeeSingleton == null) {
			xbeeSingleton = com.jalmefen.sensors.xbee.XBeeSingleton
					.getInstance().getXbee();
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

			// The port is treated as a path, and only its existence and not being a directory are
			// checked, not that it can be opened.
			File f = new File(port);
 
			if (f.exists() && !f.isDirectory()) {
				isAvailable = true;
				logger.info("	 4 port [" + port + "] can be accessed");
			}else{
				logger.info("	 4 port [" + port + "] can NOT be accessed");
			}
		} catch (Exception e) {
			logger.info("	 4 Something went wrong while testing for COM port");
			isAvailable = false;
		}

		logger.info("<--- isCOMPortAvailableLinux() retVal= " + isAvailable);

		return isAvailable;
	}

}
