package com.jalmefen.sensors.config;

import com.jalmefen.exceptions.BadApplicationConfiguration;
import com.jalmefen.exceptions.FeatureNotYetSupportedRuntimeException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Reads tmor.properties from a fixed path chosen by the platform. Every getter reads the file
 * again, so edits apply without a restart.
 */
public class PropertiesFileReader {
	public static  PropertiesFileReader instance = null;
	private static final Logger logger 		= Logger.getLogger(PropertiesFileReader.class);
	private static final Logger loggerfile 	= Logger.getLogger("requestLogger");

	private static final String LINUX_PROPERTY_PATH 	= "/usr/share/tomcat/lib/tmor.properties";
	private static final String WINDOWS_PROPERTY_PATH 	= "C:\\apache-tomcat-8.0.43\\lib\\tmor.properties";
	
	public static PropertiesFileReader getInstance() {
		if(instance == null){
			instance = new PropertiesFileReader();
			logger.info("------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
			logger.info ("PropertiesFileReader New Instance with FilePath WINDOWS: C:\\apache-tomcat-8.0.43\\lib\\tmor.properties");
			logger.info ("PropertiesFileReader New Instance with FilePath LINUX:   /usr/share/tomcat/lib/tmor.properties");
			logger.info("------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
		}
		return instance;
	}
	
	private Properties readPropertiesFile(){
		Properties properties = null;
		if(isRunEnvLinux()){
			properties = readPropertiesFile(LINUX_PROPERTY_PATH);
		}else{
			properties = readPropertiesFile(WINDOWS_PROPERTY_PATH);
		}
		return properties;
	}
	

	public static synchronized boolean isRunEnvLinux() {
		boolean retval = false;
		
		// A backslash separator means Windows; any other separator counts as Linux.
		final String fileseperator = System.getProperty("file.separator");
		if(fileseperator.contains("\\")) retval = false;
		else  retval = true;
		return retval;
	}

	
	private synchronized Properties readPropertiesFile(String filename) { 
		Properties props = new Properties();
		// A missing or unreadable file prints the trace and throws BadApplicationConfiguration.
		try (FileInputStream in = new FileInputStream(filename)) {
			props.load(in);
		} catch (IOException ex) { 
			ex.printStackTrace(); 
			throw new BadApplicationConfiguration("ERROR: CAN NOT READ THE PROPERTIES FILE ["+filename+"]");
		} 
		return props; 
	}

	/**
	 * Reads the property of the key "key" as a trimmed String. Keys with a platform specific variant are
	 * resolved to their .unix or .win key - if not available a FeatureNotYetSupportedRuntimeException is thrown.
	 * @param key the key that has to be read
	 * @return the stored information in form a string
	 */
	public String getProperty(String key){
		String retval 		= "";
		// Platform-specific keys get a .unix or .win suffix, and other keys are looked up
		// unchanged. For example, docroot on Windows reads docroot.win.
		if(key.equals("docroot")){
			if(isRunEnvLinux()){
				key = "docroot.unix";
			}else{
				key = "docroot.win";
			}
		}else if(key.equals("systemiphostnamestatusfile.dir")){
			if(isRunEnvLinux()){
				key = "systemiphostnamestatusfile.dir.unix";
			}else{
				key = "systemiphostnamestatusfile.dir.win";
			}	
		}else if(key.equals("ftpuploadroot")){
			if(isRunEnvLinux()){
				key = "ftpuploadroot.unix";
			}else{
				key = "ftpuploadroot.win";
			}	
		}else if(key.equals("filetrigger.dir.frombrick")){
			if(isRunEnvLinux()){
				key = "filetrigger.dir.frombrick.unix";
			}else{
				key = "filetrigger.dir.frombrick.win";
			}
		}else if(key.equals("filetrigger.dir.tobrick")){
			if(isRunEnvLinux()){
				key = "filetrigger.dir.tobrick.unix";
			}else{
				key = "filetrigger.dir.tobrick.win";
			}
		}else if(key.equals("filetrigger.dir.tobrickprocessed")){
			if(isRunEnvLinux()){
				key = "filetrigger.dir.tobrickprocessed.unix";
			}else{
				key = "filetrigger.dir.tobrickprocessed.win";
			}
		}else if(key.equals("filetrigger.dir.brickconfig")){
			if(isRunEnvLinux()){
				key = "filetrigger.dir.brickconfig.unix";
			}else{
				key = "filetrigger.dir.brickconfig.win";
			}
		}else if(key.equals("comport")){
			if(isRunEnvLinux()){
				key = "comport.unix";
			}else{
				key = "comport.win";
			}
		}else if(key.equals("log4jxbeeconfig")){
			if(isRunEnvLinux()){
				key = "log4jxbeeconfig.unix";
			}else{
				key = "log4jxbeeconfig.win";
			}
		}else if(key.equals("pic.dir")){
			if(isRunEnvLinux()){
				key = "pic.dir.unix";
			}else{
				key = "pic.dir.win";
			}
		}else if(key.equals("pi.temperaturesensor.root.dir")){
			if(isRunEnvLinux()){
				key = "pi.temperaturesensor.root.dir.unix";
			}else{
				key = "pi.temperaturesensor.root.dir.win";
			}

		}else if(key.equals("xbeestatusfiles.dir")){
			if(isRunEnvLinux()){
				key = "xbeestatusfiles.dir.unix";
			}else{
				key = "xbeestatusfiles.dir.win";
			}
		}
		Properties props 	= readPropertiesFile();
		retval 				= props.getProperty(key);
		// A missing key is logged to both loggers and thrown, so callers never receive null.
		if(retval == null){
			logger.fatal("ERROR: THE KEY ["+ key+"] IS NOT YET SUPPORTED OR NOT PROPERLY CONFIGURED IN THE lib/tmor.properties FILE - THE VALUE FOR THIS KEY IS NULL!!! ");
			loggerfile.fatal("ERROR: THE KEY ["+ key+"] IS NOT YET SUPPORTED OR NOT PROPERLY CONFIGURED IN THE lib/tmor.properties FILE - THE VALUE FOR THIS KEY IS NULL!!! ");
			throw new FeatureNotYetSupportedRuntimeException("ERROR: THE KEY ["+ key+"] IS NOT YET SUPPORTED OR NOT PROPERLY CONFIGURED IN THE lib/tmor.properties FILE - THE VALUE FOR THIS KEY IS NULL!!! ");
		}
		// Properties keeps trailing blanks of a value, so they are cut here.
		retval = retval.trim();
		return retval;
	}

	/**
	 * Reads a property as long. 
	 * @param key he key that has to be read
	 * @return the stored information in form a long
	 */
	public long getPropertyAsLong(String key){
		String preRetval 	= "";
		long retval 		= 0;
		Properties props 	= readPropertiesFile(); 
		preRetval			= props.getProperty(key);
		// Here there is no suffix mapping; blanks around the value are cut, and a missing key
		// throws NumberFormatException.
		retval 				= new Long(preRetval == null ? null : preRetval.trim()).longValue();
		return retval;
	}


	/**
	 * Reads a property as int. 
	 * @param key he key that has to be read
	 * @return the stored information in form a int
	 */
	public int getPropertyAsInt(String key){
		String preRetval 	= "";
		int retval 			= 0;
		Properties props 	= readPropertiesFile(); 
		// The value is parsed as long, then cut to int, so values beyond the int range wrap:
		// 4294967297 gives 1. A missing key throws NullPointerException at trim.
		preRetval			= props.getProperty(key).trim();
		retval 				= new Long(preRetval).intValue();
		return retval;
	}


	/**
	 * Reads a property as boolean. 
	 * @param key he key that has to be read
	 * @return the stored information in form a boolean
	 */
	public boolean getPropertyAsBoolean(String key){
		String preRetval 	= "";
		boolean retval 			= false;
		Properties props 	= readPropertiesFile(); 
		preRetval			= props.getProperty(key);
		// Only "true", in any case and with blanks around it cut, gives true; a missing key, "yes" or "1"
		// gives false.
		retval 				= new Boolean(preRetval == null ? null : preRetval.trim());
		return retval;
	}
	
	
	/**
	 * Turns the configured zone ID into its short display name for the current date, so the result
	 * changes with daylight saving time.
	 */
	public String get3LetterTimeZoneCode(){
		Date date = new Date();
		String timezoneShortName 	= "";
		String timezoneLongName 	= getProperty("timezone");
		if(timezoneLongName== null || timezoneLongName.isEmpty()){
			throw new BadApplicationConfiguration("ERROR: CAN NOT READ timezone PROPERTY - ITS null or empty");
		}else{
			//READ TIMEZONE PROPERTY And Resolve 3 LettersTimeZone representation
			String[] TimeZoneIds = TimeZone.getAvailableIDs();
			for (int i = 0; i < TimeZoneIds.length; i++) {
				TimeZone tz = TimeZone.getTimeZone(TimeZoneIds[i]);
				String tzName = tz.getDisplayName(tz.inDaylightTime(date), TimeZone.SHORT);
				
				// Matching is exact and case-sensitive on the zone ID.
				if(timezoneLongName.equals(TimeZoneIds[i])){
					timezoneShortName = tzName;
					break;
				}
				
			}
			
			// An ID that matches no available zone leaves the name empty and ends here.
			if(timezoneShortName== null || timezoneShortName.isEmpty()){
				throw new BadApplicationConfiguration("ERROR: THE short timezone name is NULL or EMPTY - IT SHOULD BE A 3 or 4 letter code like MESZ, CET");
			}else {
				//SIMPLE VALIDATION OF A 3-4 letter code
				if(timezoneShortName.length()==3 || timezoneShortName.length()==4){
					//OK
				}else{
					throw new BadApplicationConfiguration("ERROR: THE short timezone name ["+timezoneShortName+ "] DOES NOT MAKE SENSE - IT SHOULD BE A 3 or 4 letter code like MESZ, CET");
				}
			}
		}
		return timezoneShortName;
	}
}
