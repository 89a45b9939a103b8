/*
 * Reads tab-separated request files into objects for sending to a remote device. isCommandFile
 * tells a command file from a data-pull file by its field counts. The caller then uses
 * readCommandFileAndReturnDataObject or readFileAndReturnDataObject, which parse every line and
 * return the object built from the last one. isFile and isFileExistant give other checks on a
 * file, and a counter is kept on the single lazily created instance. The read methods are
 * synchronized on that instance; the checks and counter methods are not.
 */
package com.jalmefen.sensors.filetrigger;

import com.jalmefen.sensors.xbee.dto.XBeeComandObject;
import com.jalmefen.sensors.xbee.dto.XBeeDataTransportObject;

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
 * Implementation of the Singleton pattern. 
 * has an atomic method that will read a file e.g. on a given pathfilename and return a datastructure 
 * for sending to remote device
 */
public class FileMonitorToBrickSingleton implements Serializable {

	private static final long serialVersionUID = -5333838836482531831L;
	private static FileMonitorToBrickSingleton instance = null;
    private static Logger logger = Logger.getLogger(FileMonitorToBrickSingleton.class);

    /**
     * Plain counter changed only by the counter methods at the end. It has no bounds and is not
     * synchronized.
     */
    private int filecounter=0;

    protected FileMonitorToBrickSingleton() {
   	
      // Exists only to defeat instantiation.
    }
    
    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static FileMonitorToBrickSingleton getInstance() {
    	logger.debug("----> getInstance()" );

       if(instance == null) {
          instance = new FileMonitorToBrickSingleton();
       }
       
       logger.debug("<---- getInstance() instance = " + instance );

       return instance;
    }
	/**
	 * Each line replaces the previous result, so only the last line counts. An empty file or an
	 * IOException gives null, while a RuntimeException from processLine leaves this method after
	 * the reader is closed.
	 */
	public synchronized XBeeDataTransportObject  readFileAndReturnDataObject(String filename) {
		
		logger.info("----> readFileAndReturnDataObject(" + filename +")" );
		
		BufferedReader br = null;

		XBeeDataTransportObject retVal = null;

		try {

			String sCurrentLine;

			br = new BufferedReader(new FileReader(filename));

			while ((sCurrentLine = br.readLine()) != null) {
				retVal = processLine(sCurrentLine);
			}

		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR OCCURED: " ,e );
		} finally {
			try {
				if (br != null)br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				logger.error("ERROR OCCURED: " ,ex );
			}
		}

		logger.info("<---- readFileAndReturnDataObject(" + filename +")" );

		return retVal;
	}
	
	/**
	 * Same pattern as readFileAndReturnDataObject but uses processCommandLine. An
	 * IllegalArgumentException from an unparsable timestamp also propagates.
	 */
	public synchronized XBeeComandObject  readCommandFileAndReturnDataObject(String filename) {
		
		logger.info("----> readCommandFileAndReturnDataObject(" + filename +")" );
		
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
			logger.error("ERROR OCCURED: " ,e );
		} finally {
			try {
				if (br != null)br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				logger.error("ERROR OCCURED: " ,ex );
			}
		}

		logger.info("<---- readCommandFileAndReturnDataObject(" + filename +")" );

		return retVal;
	}

	private static XBeeDataTransportObject processLine(String currentLine) {
		logger.info("----> processLine(" + currentLine +")" );
		
		// Splits on tabs and removes whitespace around each one. Trailing empty fields are dropped
		// by split, and an empty line gives one field and so throws.
		List<String> items = Arrays.asList(currentLine.split("\\s*\t\\s*"));
		
		XBeeDataTransportObject retVal = null;
		
		// Seven fields use positions 1, 3, 4 and 5; five fields use positions 0, 1, 3 and 4; any
		// other count throws.
		if (items.size()!=7){
			
			if (items.size()!=5) {
				
				throw new RuntimeException ("ERROR: DATA REQUEST FILE IS SUPPOSED TO HAVE 7 ELEMENTS - BUT THIS ONE INLY HAS [" + items.size() + "] - CHECK CONTENT: " + currentLine);
			} else {
				retVal = new XBeeDataTransportObject (items.get(0).trim(), items.get(1).trim(), items.get(3).trim(), items.get(4).trim());
			}
		} else {
			retVal = new XBeeDataTransportObject (items.get(1).trim(), items.get(3).trim(), items.get(4).trim(), items.get(5).trim());		
			items.get(6).trim();
			// Prints every field to standard output, for seven-field lines only.
			for (int i = 0; i < items.size(); i++) {
				String token = items.get(i);
				System.out.println(token);
			}
		}
		
		logger.info("<---- processLine(" + currentLine +")" );

		return retVal;
	}
	
	
	private static XBeeComandObject processCommandLine(String currentLine) {
		logger.info("----> processCommandLine(" + currentLine +")" );
		
		List<String> items = Arrays.asList(currentLine.split("\\s*\t\\s*"));
		logger.debug("     items count= " +items.size());
		
		XBeeComandObject retVal = null;
		
		// Four fields give brick id, AT command, parameter and correlation id; a fifth field adds
		// a timestamp.
		if (items.size()!=4){
			
			if (items.size()!=5) {
				
				throw new RuntimeException ("ERROR: COMMAND FILE IS SUPPOSED TO HAVE 4 ELEMENTS - BUT THIS ONE INLY HAS [" + items.size() + "] - CHECK CONTENT: " + currentLine);
			} else {
				retVal = new XBeeComandObject();
				retVal.setBrickid(items.get(0).trim());
				retVal.setAtcommand(items.get(1).trim());
				retVal.setAtcommandparameter(items.get(2).trim());
				retVal.setCorrelID(items.get(3).trim());		
				String timestampstr= items.get(4).trim();
				// Timestamp.valueOf needs the form yyyy-mm-dd hh:mm:ss with optional fractional
				// seconds; anything else throws IllegalArgumentException.
				Timestamp timestp = Timestamp.valueOf (timestampstr);			
				retVal.setTimestamp(timestp);				
			}
		} else {
			retVal = new XBeeComandObject();
			retVal.setBrickid(items.get(0).trim());
			retVal.setAtcommand(items.get(1).trim());
			retVal.setAtcommandparameter(items.get(2).trim());
			retVal.setCorrelID(items.get(3).trim());			
		}
		
		logger.info("<---- processCommandLine(" + currentLine +")" );

		return retVal;
	}
	/**
	 * check, if file has string pattern that might reflect a file that contains Commands - instead of data pulls. Then the content-structure is different
	 * and the retireval of contents must differ
	 */
	public boolean isCommandFile(String filename) {
	   	logger.debug("----> isCommandFile(" + filename + ")" );
    	boolean retval = false;
	   	
		
		BufferedReader br = null;

		try {

			String sCurrentLine;

			br = new BufferedReader(new FileReader(filename));

			// Any line with four or five fields gives true. A five-field line is also accepted by
			// processLine, so such data files are reported as command files too. A missing file
			// gives false.
			while ((sCurrentLine = br.readLine()) != null) {
				List<String> items = Arrays.asList(sCurrentLine.split("\\s*\t\\s*"));
				if ((items.size()==4) || (items.size()==5)) {
					retval=true;					
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR OCCURED: " ,e );
		} finally {
			try {
				if (br != null)br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				logger.error("ERROR OCCURED: " ,ex );
			}
		}

		logger.debug("<---- isCommandFile(" + filename +") RETVAL= " + retval );

		return retval;
		   	
	}
	
	public boolean isFile(String filename, String typeofFile) {
	   	logger.debug("----> isFile(" + filename + ")" );
    	boolean retval = false;
	   	
		
		BufferedReader br = null;

		try {

			String sCurrentLine;

			br = new BufferedReader(new FileReader(filename));

			// Any field on any line equal to typeofFile, ignoring case, gives true. The break
			// leaves only the field loop, so the rest of the file is still read. Missing or
			// unreadable files give false.
			while ((sCurrentLine = br.readLine()) != null) {
				List<String> items = Arrays.asList(sCurrentLine.split("\\s*\t\\s*"));
				for (int g=0; g<items.size(); g++) {
					String ele= items.get(g);
					if (typeofFile.equalsIgnoreCase(ele)) {
						retval=true;	
						break;
					}
				}
																
			}

		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR OCCURED: " ,e );
		} finally {
			try {
				if (br != null)br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				logger.error("ERROR OCCURED: " ,ex );
			}
		}

		logger.debug("<---- isFile(" + filename +") RETVAL= " + retval );

		return retval;
		   	
	}
	/**
	 * checks whether a file does exist
	 */
	public boolean isFileExistant(String filename) {
	   	logger.info("----> isFileExistant(" + filename + ")" );
    	boolean retval = false;
	   	
		
		BufferedReader br = null;

		try {

			// Existence is judged by opening for reading. FileReader also throws
			// FileNotFoundException for a directory or an unreadable file, which gives false.
			br = new BufferedReader(new FileReader(filename));
			retval=true;
		} 
		catch ( FileNotFoundException fnfe) {
			retval=false;
		}
		
		catch (Exception e) {
			logger.error("SOME OTHER ERROR OCCURED WHILE TESTING FOR EXISTANCE OF FILE " ,e );
		} finally {
			try {
				// The reader is closed only when opening succeeded.
				if (retval && br != null)br.close();
			} catch (IOException ex) {
				logger.error("ERROR OCCURED: " ,ex );
				
			}
		}

		logger.info("<---- isFileExistant(" + generateShortFileName(filename) +") retval=" + retval );

		return retval;
		   	
	}
	
	/**
	 * shortens a file name to the part around its correlation marker, for shorter log output
	 */
	private String generateShortFileName(String longfilename) {
		String retval = "";
		String cleandup = longfilename.replace(",0x", "");
		if (cleandup.contains("__CORR_") ) {
			int pos = cleandup.indexOf("__CORR_");
			// Bounds are clamped, unlike LogHelper.writeShortFileName. For example, x__CORR_ab has
			// pos 1 and gives substring(0, 10), the whole name.
			retval = cleandup.substring(Math.max(0, pos-4), Math.min(cleandup.length(), pos+16)).trim();
		} else {
			retval = longfilename;
		}

		return retval;
   		
	   	
	}

	/**
	 * Both methods return the counter after the change; decrement can go below zero.
	 */
	public int decrementFileCounter() {
		filecounter--;
		return filecounter ;
	}
	
	public int incrementFileCounter() {
		filecounter++;
		return filecounter ;
	}
	
	public int getFilecounter() {
		return filecounter;
	}
	public void setFilecounter(int filecounter) {
		this.filecounter = filecounter;
	}
	
}
