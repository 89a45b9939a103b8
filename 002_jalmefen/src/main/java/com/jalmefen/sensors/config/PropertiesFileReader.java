/*
 * Supplies configuration values from a tmor.properties file whose location depends on the
 * operating system. A single shared instance comes from getInstance, and every getter rereads and
 * parses the whole file on each call, so edits to the file take effect on the next lookup.
 * getProperty maps platform-dependent keys to their .unix or .win variants and throws on missing
 * values, while the typed getters read raw keys directly. get3LetterTimeZoneCode builds on
 * getProperty to turn the configured time zone ID into its short display name.
 */
package com.jalmefen.sensors.config;

import com.jalmefen.exceptions.BadApplicationConfiguration;
import com.jalmefen.exceptions.FeatureNotYetSupportedRuntimeException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class PropertiesFileReader {

	/**
	 * Public, static and not final, so any caller can replace or clear the shared instance;
	 * getInstance creates a new one whenever it is null.
	 */
	public static PropertiesFileReader instance = null;

	private static final Logger logger = Logger.getLogger(PropertiesFileReader.class);
	private static final Logger loggerfile = Logger.getLogger("requestLogger");
	
	public static PropertiesFileReader getInstance(){
		if (instance == null){
			instance = new PropertiesFileReader();
		}return instance;}

	
	/**
	 * Linux reads from the Tomcat lib directory under /usr/share, and any other system reads the
	 * fixed Windows path; no other location is tried.
	 */
	private Properties readPropertiesFile(){
		Properties properties = null;
		if (isRunEnvLinux()) {
			properties = readPropertiesFile("/usr/share/tomcat/lib/tmor.properties");
		} else {
			properties = readPropertiesFile("C:\\apache-tomcat-7.0.27\\lib\\tmor.properties");
		}return properties;}

	
	/**
	 * Decides by the file.separator system property alone: a separator containing a backslash
	 * means Windows, and anything else, including the "/" of macOS, counts as Linux.
	 */
	public static synchronized boolean isRunEnvLinux(){
		boolean retval = false;
		String fileseperator = System.getProperty("file.separator");
		if (fileseperator.contains("\\")){
			retval = false;
		} else {
			retval = true;
		}return retval;}
	
	
	/**
	 * A missing or unreadable file prints the stack trace and throws BadApplicationConfiguration.
	 */
	private synchronized Properties readPropertiesFile(String filename){
		Properties props = new Properties();
		// try-with-resources closes the stream even when load fails.
		try (FileInputStream in = new FileInputStream(filename)) {
			props.load(in);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new BadApplicationConfiguration("ERROR: CAN NOT READ PROPERTIES FILE [" + filename + "]: " + ex.getMessage());
		}
		return props;
	}

	/**
	 * Platform dependent keys (e.g. docroot) are mapped to their .unix or .win variant.
	 */
	public String getProperty(String key){
		String retval = "";
		// Nine keys are rewritten to a .unix or .win suffix by isRunEnvLinux, so "comport" becomes
		// "comport.unix" on Linux. Any other key, including one that already has a suffix, is
		// looked up unchanged.
		if (key.equals("docroot")){
			if (isRunEnvLinux()) {
				key="docroot.unix";
			} else {
				key="docroot.win";
			}
		} else if (key.equals("filetrigger.dir.frombrick")){
			if (isRunEnvLinux()) {
				key="filetrigger.dir.frombrick.unix";
			} else {
				key="filetrigger.dir.frombrick.win";
			}
		} else if (key.equals("filetrigger.dir.tobrick")){
			if (isRunEnvLinux()) {
				key="filetrigger.dir.tobrick.unix";
			} else {
				key="filetrigger.dir.tobrick.win";
			}
		} else if (key.equals("filetrigger.dir.tobrickprocessed")){
			if (isRunEnvLinux()) {
				key="filetrigger.dir.tobrickprocessed.unix";
			} else {
				key="filetrigger.dir.tobrickprocessed.win";
			}
		} else if (key.equals("filetrigger.dir.brickconfig")){
			if (isRunEnvLinux()) {
				key="filetrigger.dir.brickconfig.unix";
			} else {
				key="filetrigger.dir.brickconfig.win";
			}
		} else if (key.equals("comport")){
			if (isRunEnvLinux()) {
				key="comport.unix";
			} else {
				key="comport.win";
			}
		} else if (key.equals("log4jxbeeconfig")){
			if (isRunEnvLinux()) {
				key="log4jxbeeconfig.unix";
			} else {
				key="log4jxbeeconfig.win";
			}
		} else if (key.equals("pic.dir")){
			if (isRunEnvLinux()) {
				key="pic.dir.unix";
			} else {
				key="pic.dir.win";
			}
		} else if (key.equals("pi.temperaturesensor.root.dir")){
			if (isRunEnvLinux()) {
				key="pi.temperaturesensor.root.dir.unix";
			} else {
				key="pi.temperaturesensor.root.dir.win";
			}
		}

		
		Properties props = readPropertiesFile();
		retval = props.getProperty(key);
		// A missing key is logged at fatal level to both the class logger and requestLogger, then
		// thrown, so callers never receive null; an empty value comes back as an empty string.
		if (retval == null){
			logger.fatal("ERROR: THE KEY [" + key + "] IS NOT YET SUPPORTED OR NOT PROPERLY "
					+ "CONFIGURED IN THE lib/tmor.properties FILE - THE VALUE FOR THIS KEY IS NULL!!! "); 
			loggerfile.fatal("ERROR: THE KEY [" + key + "] IS NOT YET SUPPORTED OR NOT PROPERLY "
					+ "CONFIGURED IN THE lib/tmor.properties FILE - THE VALUE FOR THIS KEY IS NULL!!! ");
			throw new FeatureNotYetSupportedRuntimeException("ERROR: THE KEY [" + key + "] IS NOT YET"
					+ " SUPPORTED OR NOT PROPERLY "
					+ "CONFIGURED IN THE lib/tmor.properties FILE - THE VALUE FOR THIS KEY IS NULL!!! ");
		}
		// Trimming removes the trailing spaces that Properties.load keeps, so "COM3 " becomes
		// "COM3".
		retval = retval.trim();
		return retval;
	}
	
	
	/**
	 * Unlike getProperty, this applies no platform mapping and no trimming, so a missing key or a
	 * value with trailing spaces makes the Long parse throw NumberFormatException.
	 */
	public long getPropertyAsLong(String key){
		String preRetval = "";
		long retval = 0;
		Properties props = this.readPropertiesFile();
		preRetval = props.getProperty(key);
		retval = new Long(preRetval).longValue();
		return retval;
	}

	
	public int getPropertyAsInt(String key){
		String preRetval = "";
		int retval = 0;
		Properties props = this.readPropertiesFile();
		preRetval = props.getProperty(key);
		preRetval = preRetval.trim();
		// The value is parsed as a long and then narrowed, so values beyond int range wrap
		// silently: "3000000000" gives -1294967296.
		retval = new Long(preRetval).intValue();
		return retval;
	}

	
	public boolean getPropertyAsBoolean(String key){
		String preRetval = "";
		boolean retval = false;
		Properties props = this.readPropertiesFile();
		preRetval = props.getProperty(key);
		// Only "true", in any case, yields true; a missing key, "yes", "1" or an untrimmed "true "
		// all give false.
		retval = new Boolean(preRetval).booleanValue();
		return retval;
	}

	
	/**
	 * if property timezone is properly set you get its short name
	 * must be 3 or 4 letter code (EST, CET, PDT) - if short code is not there or not properly
	 * it raises an runtime exception - like if timezone is not propertly set
	 * @return String
	 */
	public String get3LetterTimeZoneCode(){
		// This moment decides between the standard and daylight names, so the same zone can yield
		// different codes over the year.
		Date date = new Date();
		String timezoneShortName = "";
		String timezoneLongName = this.getProperty("timezone");
		if (timezoneLongName == null || timezoneLongName.isEmpty()){
			throw new BadApplicationConfiguration("ERROR: CAN NOT READ timezone PROPERTY - ITS null or empty");
		}
		// Every available ID is scanned and its short name computed before the comparison, and the
		// loop stops at the first exact, case-sensitive match. An unknown ID leaves the name empty
		// and triggers the exception below.
		String[] TimeZoneIds = TimeZone.getAvailableIDs();
		for (int i = 0; i < TimeZoneIds.length; i++) {
			TimeZone tz = TimeZone.getTimeZone(TimeZoneIds[i]);
			String tzName = tz.getDisplayName(tz.inDaylightTime(date), TimeZone.SHORT);
			if (timezoneLongName.equals(TimeZoneIds[i])){
				timezoneShortName = tzName;
				break;
			} // if (timezoneLongName.equals(TimeZoneIds[i]))
		}
		if (timezoneShortName == null || timezoneShortName.isEmpty()){
			throw new BadApplicationConfiguration("ERROR: THE short timezone name is NULL or EMPTY - IT SHOULD BE A 3 or 4 letter code like MESZ, CET");
		}
		// Only 3- or 4-character short names pass; any longer name is rejected with an exception.
		if (timezoneShortName.length() == 3 || timezoneShortName.length() == 4){
			
		} else {
			throw new BadApplicationConfiguration("ERROR: THE short timezone name [" + timezoneShortName + "] DOES NOT MAKE SENSE - IT SHOULD BE A 3 or 4 letter code like MESZ, CET");
		}return timezoneShortName;}


}
