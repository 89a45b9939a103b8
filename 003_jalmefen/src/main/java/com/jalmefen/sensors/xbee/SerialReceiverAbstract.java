/*
 * Gives receiver classes static helpers and uptime tracking. The helpers purge old files from a
 * directory, sleep while logging the time slept, and empty a file under the configured
 * presentation doc root. The doc-root helpers read DOC_ROOT_PRESENTATION from
 * ServerEnvironmentSingleton, and cleanFileFromDocRoot acts only when
 * isPresentationWarDeployedStatic finds that path is a directory. Uptime is measured from
 * startTimestamp, which callers set through setStartTimestamp.
 */
package com.jalmefen.sensors.xbee;

import com.jalmefen.sensors.config.ServerEnvironmentSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public abstract class SerialReceiverAbstract {

	private static final Logger logger = Logger.getLogger(SerialReceiverAbstract.class);
	
	/**
	 * Stays 0 until setStartTimestamp is called. While it is 0, uptime is counted from the epoch.
	 */
	private long startTimestamp=0;
	
	/**
	 * Parses an age such as "2w", "3d" or "5h" and deletes the directory's files last modified
	 * before that age. The unit letters are checked in the order w, d, h. An unsupported or
	 * negative argument throws a RuntimeException, which the outer catch logs, and the method then
	 * returns the count so far.
	 */
	protected static int deleteFilesOlderThanFromDir(String olderThan, String directory) {
		logger.info("---> deleteFilesOlderThanFromDir("+olderThan+", "+directory+")");
		int retvalCountDel=0;
		
		try {
			int daysBack=1;
			
			int multiplier=1;
			int number=-1;
			long basehours=86400000;
			if (olderThan.contains("w") || olderThan.contains("W")) {
				multiplier=7;
			} else if (olderThan.contains("d") || olderThan.contains("D")) {
				multiplier=1;
			} else if (olderThan.contains("h") || olderThan.contains("H")) {
				basehours=3600000;
			} else {
				//NO w or W or d or D or h or H in input parameter
				logger.error("ERROR: PARAMETER ["+olderThan+"] NOT SUPPORTED - EXPECTED IS 1d, 2D, 3w, 4W");
				throw new RuntimeException("PARAMETER ["+olderThan+"] h or H NOT SUPPORTED");
			}
			
			//ident only the number
			try {
				// Drops the last character and parses the rest as the number. Example: "12d" gives
				// 12. "d2" fails to parse and is rejected.
				number=new Integer(olderThan.substring(0, olderThan.length()-1));
			} catch (NumberFormatException nfe) {
				logger.error("ERROR: PARAMETER ["+olderThan+"] NOT SUPPORTED - EXPECTED IS 1h, 1d, 2D, 3w, 4W",nfe);
				throw new RuntimeException("ERROR: PARAMETER ["+olderThan+"] NOT SUPPORTED - EXPECTED IS 1d, 2D, 3w, 4W",nfe);
			}
			
			if (number<0) {
				logger.error("ERROR: PARAMETER ["+olderThan+"] CAN NOT BE NEGATIVE - EXPECTED IS 0h, 1h, 1d, 2D, 3w, 4W");
				throw new RuntimeException("ERROR: PARAMETER ["+olderThan+"] CAN NOT BE NEGATIVE - EXPECTED IS 1d, 2D, 3w, 4W");
			}
			
			// Example: "2w" gives number 2 × multiplier 7 = 14 units of 86400000 ms. "3h" keeps
			// multiplier 1 and uses 3 units of 3600000 ms.
			daysBack=number*multiplier;

			final long MILISECONDS_PER_DAY=1*basehours;
			
			long filecounter=0;
			long purgeTime=0;
			long delcounter=0;
			
			final File folder = new File(directory);
			// only an existing directory is purged
			if (folder.exists()){ 
				File[] listFiles = folder.listFiles(); 
				filecounter=listFiles.length;
				// If the directory does not exist, this line never runs. purgeTime then stays 0,
				// and the summary log shows the epoch.
				purgeTime = System.currentTimeMillis() - (daysBack * MILISECONDS_PER_DAY);
				for (File listFile : listFiles) {
					if (listFile.lastModified() < purgeTime) {
						boolean isDelSuccess=listFile.delete();
						delcounter++;
						retvalCountDel++;
						if (!isDelSuccess) {
							delcounter--;
							logger.error("Unable to delete file: "+listFile);
						}
					}
				}
			}

			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date deldate = new Date();
			deldate.setTime(purgeTime);
			logger.info("DELETED ["+delcounter+"] FILES FROM TOTAL ["+ filecounter+"] THAT WERE OLDER THAN ["+dateFormat.format(deldate)+"] ACCORDING TO PARAMETER ["+olderThan+"]");
		} catch (Exception ex) {
			logger.error("ERROR: ERROR WHILE DELETING FILES", ex);
		}
		logger.info("<--- deleteFilesOlderThanFromDir("+olderThan+", "+directory+") COUNT DELETED FILES= "+retvalCountDel);
		return retvalCountDel;
	}
	
	public void run() {
		
	}
	
	public long getStartTimestamp() {
		return startTimestamp;
	}
	
	/**
	 * @return the duration of the thread run in milliseconds
	 */
	public long getUptimeAsLong() {
		long now = System.currentTimeMillis(); // current time
		long durationL = now - this.getStartTimestamp();
		return durationL;
	}
	
	public String getUptimeAsString() {
		long durationL= getUptimeAsLong();

		System.out.println("durationL "+durationL);
		
	    // Example: 90061000 ms is 1 day remainder 3661000, which gives 1 hour, 1 minute and 1
	    // second. The result is "1 days 01:01:01".
	    long days = durationL / (24 * 60 * 60 * 1000);
	    
	    long restofdayMS = durationL-days * (24 * 60 * 60 * 1000); // rest of the day;
	    long hours=restofdayMS / (60 * 60 * 1000);
	    long restofHourMS = restofdayMS-hours * (60 * 60 * 1000); 

	    long min=restofHourMS / (60 * 1000);
	    long restofMinuteMS = restofHourMS-min * (60 * 1000);
	    
	    long sec=restofMinuteMS/1000;
	    
	    String uptime=days+" days ";
	    // Pads hours, minutes and seconds to two digits. The day count is not padded.
	    if (hours<10) {
	    	uptime+="0"+hours+":";
	    } else {
	    	uptime+=""+hours+":";
	    }
	    if (min<10) {
	    	uptime+="0"+min+":";
	    } else {
	    	uptime+=""+min+":";
	    }
	    if (sec<10) {
	    	uptime+="0"+sec;
	    } else {
	    	uptime+=""+sec;
	    }
	    
	    System.out.println("days "+days+"\thours "+hours+"\tmin "+min+"\tsec "+sec);
	    
	    System.out.println("UPTIME: "+uptime);
	    
	    return uptime;
	}
	
	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}
	
	protected static void goWasteTime(long ms) {
		logger.debug("-----> goWasteTime("+ms+")");
		long start=System.currentTimeMillis();
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			logger.error("ERROR WHILE SLEEPING!!!",e);
			e.printStackTrace();
		}
		long end=System.currentTimeMillis();
		// Divides at the dividend's scale of 0 and rounds down, so 2500 ms is logged as 2 s.
		BigDecimal res=new BigDecimal(end-start).divide(new BigDecimal(1000), RoundingMode.FLOOR);
		logger.debug("<----- goWasteTime("+ms+") \tWASTED = ["+res+"] s");
	}
	
	/**
	 * Empties the named file, creating it if it is absent. This happens only when the doc root is
	 * an existing directory.
	 */
	protected static void cleanFileFromDocRoot(String filename) throws FileNotFoundException{
		logger.debug("-----> cleanFileFromDocRoot("+filename+")");
		if (isPresentationWarDeployedStatic()) {
			String docroot=ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
			logger.info("PRESENTATION DOC ROOT: "+docroot);
			// The file name is appended to the doc root as is, with no separator added, so the doc
			// root value must end in one.
			File file=new File(docroot+filename);
			if (!file.exists()) {
				try {
					file.createNewFile();
					PrintWriter writer;
					writer = new PrintWriter(file);
					writer.print("");
					writer.close();	
				} catch (IOException e) {
					e.printStackTrace();
					logger.error("ERROR: WHILE CLEANING FILE FORM DOC ROOT ["+filename+"]");
					logger.error(e);
				}
			} else {
				PrintWriter writer;
				// Opening a PrintWriter on an existing file truncates it to zero length.
				writer = new PrintWriter(file);
				writer.print("");
				writer.close();
			}
		} else {
			logger.debug("WAR IS NOT DEPLOYED - NO NEED TO CLEAN UP ["+filename+"]");
		}
		logger.debug("<----- cleanFileFromDocRoot("+filename+")");
	}
	
	/**
	 * Returns true only when the configured doc root is an existing directory. A null doc root
	 * throws a RuntimeException instead of returning false.
	 */
	protected static boolean isPresentationWarDeployedStatic() {
		boolean retval=false;
		String docroot=null;

		docroot=ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
		
		logger.info("PRESENTATION DOC ROOT: "+docroot);
		
		if (docroot==null) {
			logger.error("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
			throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}
		
		try {
			File file=new File(docroot);
			if (file.isDirectory()) {
				retval=true;
			}
		} catch (Exception ioe) {
			logger.error("ERROR: APPLICATION NOT PROPERLY CONFIGURED - CHECK property docroot in FILE tmor.properties",ioe);
			throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}
		
		return retval;
	}
	
}
