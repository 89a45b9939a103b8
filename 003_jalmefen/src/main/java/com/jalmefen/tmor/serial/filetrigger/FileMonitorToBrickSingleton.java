/*
 * Parses tab-separated lines from files into transport objects: the read methods open a file, run
 * every line through a parser and return the object built from the last line, or null when the
 * file has no lines or cannot be opened. Two check methods classify a file by field count or by a
 * matching field, and the existence check tests whether it can be opened. One lazily created
 * instance is shared; reads are synchronized on it, while the file counter methods are not.
 */
package com.jalmefen.tmor.serial.filetrigger;

import com.jalmefen.tmor.serial.xbee.dto.XBeeComandObject;
import com.jalmefen.tmor.serial.xbee.dto.XBeeDataTransportObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * reads tab-separated data and command files and turns their lines into
 * transport objects
 */
public class FileMonitorToBrickSingleton implements Serializable {

	private static final long serialVersionUID = -5333838836482531831L;

	/**
	 * Static, so it is not part of the serialized state; a deserialized object is a separate
	 * instance from this one.
	 */
	private static FileMonitorToBrickSingleton instance = null;

	private static Logger logger = Logger.getLogger(FileMonitorToBrickSingleton.class);

	/**
	 * Counter kept for callers through the increment, decrement and setter methods; it has no
	 * bounds and can go below zero.
	 */
	private int filecounter = 0;

	protected FileMonitorToBrickSingleton() {
	}

	public static FileMonitorToBrickSingleton getInstance() {
		logger.debug("----> getInstance()");
		if (instance == null) {
			instance = new FileMonitorToBrickSingleton();
		}

		logger.debug("<---- getInstance() instance = " + instance);
		return instance;
	}

	/**
	 * Reads the whole file; each line is parsed and replaces the previous result. A malformed line
	 * throws a RuntimeException, which is not caught here and leaves the method after the finally
	 * block closes the reader.
	 */
	public synchronized XBeeDataTransportObject readFileAndReturnDataObject(String filename) {
		logger.info("----> readFileAndReturnDataObject(" + filename + ")");

		BufferedReader br = null;
		XBeeDataTransportObject retVal = null;
		try {
			String sCurrentLine;

			br = new BufferedReader(new FileReader(filename));

			// the last line of the file determines the returned object
			while ((sCurrentLine = br.readLine()) != null) {
				retVal = processLine(sCurrentLine);
			}

		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR OCCURED: ", e);

		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				logger.error("ERROR OCCURED: ", ex);
			}
		}

		logger.info("<---- readFileAndReturnDataObject(" + filename + ")");
		return retVal;
	}

	/**
	 * Same read loop as the data variant, but with the command parser; a 5-field line whose
	 * timestamp does not parse also ends the read with an exception.
	 */
	public synchronized XBeeComandObject readCommandFileAndReturnDataObject(String filename) {
		logger.info("----> readCommandFileAndReturnDataObject(" + filename + ")");

		BufferedReader br = null;
		XBeeComandObject retVal = null;
		try {
			String sCurrentLine;

			br = new BufferedReader(new FileReader(filename));

			while ((sCurrentLine = br.readLine()) != null) {
				retVal = processCommandLine(sCurrentLine);
			}

		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR OCCURED: ", e);

		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				logger.error("ERROR OCCURED: ", ex);
			}
		}
		logger.info("<---- readCommandFileAndReturnDataObject(" + filename + ")");
		return retVal;
	}

	/**
	 * parses the datafromfile and fills a data-object by these data
	 */
	private static XBeeDataTransportObject processLine(String currentLine) {
		logger.info("----> processLine(" + currentLine + ")");

		// Splits on each tab together with surrounding whitespace, so "B1 <tab> temp <tab> 3"
		// yields three fields; split drops trailing empty fields, so a line ending in tabs counts
		// fewer fields.
		List<String> items = Arrays.asList(currentLine.split("\\s*\t\\s*"));
		XBeeDataTransportObject retVal = null;

		// Seven fields: fields 1, 3, 4 and 5 fill the object, fields 0, 2 and 6 are not stored,
		// and every field is printed to standard output.
		if (items.size() == 7) {
			retVal = new XBeeDataTransportObject(items.get(1).trim(), items.get(3).trim(), items.get(4).trim(), items.get(5).trim());
			items.get(6).trim();
			for (int i = 0; i < items.size(); i++) {
				String token = items.get(i);
				System.out.println(token);
			}

		} else if (items.size() == 5) {
			// Five fields: field 2 is skipped.
			retVal = new XBeeDataTransportObject(items.get(0).trim(), items.get(1).trim(), items.get(3).trim(), items.get(4).trim());

		} else if (items.size() == 12 && items.get(1).equals("writeDRULE")) {

			// Rule lines need exactly 12 fields and "writeDRULE" as field 1; fields 10 and 11 go
			// to the constructor and fields 3 to 9 become named extra parameters, while field 2 is
			// not stored.
			retVal = new XBeeDataTransportObject(items.get(0).trim(), items.get(1).trim(), items.get(10).trim(), items.get(11).trim());
			retVal.storeAdditionalParameter("EVENT", items.get(3));
			retVal.storeAdditionalParameter("EVENT_VALUE", items.get(4));
			retVal.storeAdditionalParameter("OW_COMPVALUE", items.get(5));
			retVal.storeAdditionalParameter("OW_OPERATION", items.get(6));

			retVal.storeAdditionalParameter("STATUS", items.get(9));
			retVal.storeAdditionalParameter("ACTION", items.get(7));
			retVal.storeAdditionalParameter("ACTION_VALUE", items.get(8));

		} else {
			// Any other field count, or a 12-field line without the rule marker, throws.
			throw new RuntimeException(
					"ERROR: DATA REQUEST FILE IS SUPPOSED TO HAVE 7 ELEMENTS - BUT THIS ONE INLY HAS [" + items.size() + "] - CHECK CONTENT: "
							+ currentLine);

		}

		logger.info("<---- processLine(" + currentLine + ")");
		return retVal;
	}

	/**
	 * parses the datafromfile and fills a data-object by these data
	 */
	private static XBeeComandObject processCommandLine(String currentLine) {
		logger.info("----> processCommandLine(" + currentLine + ")");

		List<String> items = Arrays.asList(currentLine.split("\\s*\t\\s*"));
		logger.debug("     items count= " + items.size());
		XBeeComandObject retVal = null;

		// Four fields map in order to brick id, command, parameter and correlation id; the 5-field
		// form adds a timestamp.
		if (items.size() == 4) {
			retVal = new XBeeComandObject();
			retVal.setBrickid(items.get(0).trim());
			retVal.setAtcommand(items.get(1).trim());
			retVal.setAtcommandparameter(items.get(2).trim());
			retVal.setCorrelID(items.get(3).trim());
		} else if (items.size() == 5) {
			retVal = new XBeeComandObject();
			retVal.setBrickid(items.get(0).trim());
			retVal.setAtcommand(items.get(1).trim());
			retVal.setAtcommandparameter(items.get(2).trim());
			retVal.setCorrelID(items.get(3).trim());
			String timestampstr = items.get(4).trim();
			// Timestamp.valueOf expects the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws
			// IllegalArgumentException otherwise.
			Timestamp timestp = Timestamp.valueOf(timestampstr);
			retVal.setTimestamp(timestp);

		} else if (items.size() == 12 && items.get(1).equals("writeDRULE")) {
			retVal = new XBeeComandObject();
			retVal.setBrickid(items.get(0).trim());
			retVal.setAtcommand(items.get(1).trim());
			retVal.setAtcommandparameter(items.get(2).trim());
			// Unlike the data parser, field 2 becomes the command parameter and field 11 is not
			// stored.
			retVal.setCorrelID(items.get(10).trim());
			retVal.storeAdditionalParameter("EVENT", items.get(3));
			retVal.storeAdditionalParameter("EVENT_VALUE", items.get(4));
			retVal.storeAdditionalParameter("OW_COMPVALUE", items.get(5));
			retVal.storeAdditionalParameter("OW_OPERATION", items.get(6));

			retVal.storeAdditionalParameter("STATUS", items.get(9));
			retVal.storeAdditionalParameter("ACTION", items.get(7));
			retVal.storeAdditionalParameter("ACTION_VALUE", items.get(8));

		} else {
			throw new RuntimeException(
					"ERROR: COMMAND FILE IS SUPPOSED TO HAVE 4 ELEMENTS - BUT THIS ONE INLY HAS [" + items.size() + "] - CHECK CONTENT: "
							+ currentLine);

		}

		logger.info("<---- processCommandLine(" + currentLine + ")");
		return retVal;
	}

	public boolean isCommandFile(String filename) {
		logger.debug("----> isCommandFile(" + filename + ")");

		boolean retval = false;
		BufferedReader br = null;
		try {
			String sCurrentLine;

			br = new BufferedReader(new FileReader(filename));

			// A single matching line anywhere makes the result true; the rule marker is not
			// checked, and an empty or unopenable file gives false.
			while ((sCurrentLine = br.readLine()) != null) {
				// there must be 4, 5 or 12 components here
				List<String> items = Arrays.asList(sCurrentLine.split("\\s*\t\\s*"));
				if (items.size() == 4 || items.size() == 5 || items.size() == 12) {
					retval = true;
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR OCCURED: ", e);

		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				logger.error("ERROR OCCURED: ", ex);
			}
		}
		logger.debug("<---- isCommandFile(" + filename + ") RETVAL= " + retval);
		return retval;
	}

	public boolean isFile(String filename, String typeofFile) {
		logger.debug("----> isFile(" + filename + ")");

		boolean retval = false;
		BufferedReader br = null;
		try {
			String sCurrentLine;

			br = new BufferedReader(new FileReader(filename));

			while ((sCurrentLine = br.readLine()) != null) {
				// the file is of the given type if any field of a line equals it
				List<String> items = Arrays.asList(sCurrentLine.split("\\s*\t\\s*"));

				// Compares fields case-insensitively; the break ends only this line's scan, so
				// reading continues to the end of the file.
				for (int g = 0; g < items.size(); g++) {
					String ele = items.get(g);
					if (typeofFile.equalsIgnoreCase(ele)) {
						retval = true;
						break;
					}

				}

			}

		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR OCCURED: ", e);

		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				logger.error("ERROR OCCURED: ", ex);
			}
		}
		logger.debug("<---- isFile(" + filename + ") RETVAL= " + retval);
		return retval;
	}

	public boolean isFileExistant(String filename) {
		logger.info("----> isFileExistant(" + filename + ")");

		boolean retval = false;

		BufferedReader br = null;
		try {

			// Success means the file could be opened for reading; FileReader also throws
			// FileNotFoundException for a directory or an unreadable file, so those report false
			// too.
			br = new BufferedReader(new FileReader(filename));
			retval = true;

		} catch (FileNotFoundException fnfe) {
			retval = false;

		} catch (Exception e) {
			logger.error("SOME OTHER ERROR OCCURED WHILE TESTING FOR EXISTANCE OF FILE ", e);

		} finally {
			try {
				// The reader is only non-null when opening succeeded, which is exactly when retval
				// is true.
				if (retval) {
					if (br != null) {
						br.close();
					}
				}
			} catch (IOException ex) {
				logger.error("ERROR OCCURED: ", ex);
			}
		}
		logger.info("<---- isFileExistant(" + generateShortFileName(filename) + ") retval=" + retval);
		return retval;
	}

	/**
	 * Same 20-character cut as LogHelper, without stripping the path, shortened where fewer than 4
	 * characters precede the marker or fewer than 16 follow its start.
	 */
	private String generateShortFileName(String longfilename) {
		String retval = "";
		String cleandup = longfilename.replace(",0x", "");
		if (cleandup.contains("__CORR_")) {
			int pos = cleandup.indexOf("__CORR_");
			// For "AB__CORR_XY" the marker is at 2, so the cut runs from 0 to the length 11 and
			// returns the whole name.
			retval = cleandup.substring(Math.max(0, pos - 4), Math.min(cleandup.length(), pos + 16)).trim();
		} else {
			retval = longfilename;
		}

		return retval;
	}

	public int decrementFileCounter() {
		this.filecounter--;
		return this.filecounter;
	}

	public int incrementFileCounter() {
		filecounter++;
		return filecounter;
	}

	public int getFilecounter() {
		return filecounter;
	}

	public void setFilecounter(int filecounter) {
		this.filecounter = filecounter;
	}

}
