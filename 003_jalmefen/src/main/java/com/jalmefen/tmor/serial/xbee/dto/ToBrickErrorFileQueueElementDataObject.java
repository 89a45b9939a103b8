/*
 * Records a file that failed to reach a brick: the file, the time it was first received, an error
 * reason and how many times it was read. One constructor builds it from a to-brick queue element,
 * carrying over that element's file, timestamp and counter. It offers several text renderings: a
 * tab-separated log line, formatted timestamps, and a short summary parsed out of the file name.
 */
package com.jalmefen.tmor.serial.xbee.dto;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/** Queue element for a to-brick file that could not be delivered, together with the error message.
 *  
 */
public class ToBrickErrorFileQueueElementDataObject  implements Serializable{

	private static final long serialVersionUID = 2630967300847831082L;
	
	private File filename = null;
	
	private Timestamp receivedTimestamp 	= null;
	/**
	 * Holds only the last value produced by getReceivedTimestampStr or its setter, and it is not
	 * copied from the source element.
	 */
	private String receivedTimestampStr 	= "";
	private String errorMsg = "";
	
	private	int readingCounter = 0;
	
	
	public ToBrickErrorFileQueueElementDataObject(){
		filename = null;
		receivedTimestamp = new Timestamp(System.currentTimeMillis());
	}
	
	/**
	 * The Timestamp reference is shared with the source element, not copied, and the error text
	 * replaces the default empty message.
	 */
	public ToBrickErrorFileQueueElementDataObject(ToBrickFileQueueElementDataObject tbfqedo, String errormsg){
		
		this.filename 			= tbfqedo.getFilename();
		this.receivedTimestamp 	= tbfqedo.getReceivedTimestamp(); 
		this.errorMsg			= errormsg;
		this.readingCounter 	= tbfqedo.getReadingCounter();

	}

	public File getFilename() {
		return filename;
	}

	public void setFilename(File filename) {
		this.filename = filename;
	}
	
	public Timestamp getReceivedTimestamp() {
		return receivedTimestamp;
	}
	
	public String getReceivedTimestampFormated(){

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		String formatted = dateFormat.format(this.getReceivedTimestamp());
					
		return formatted;
	}

	public void setReceivedTimestamp(Timestamp receivedTimestamp) {
		this.receivedTimestamp = receivedTimestamp;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public String toString(){

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		String formatted = dateFormat.format(this.getReceivedTimestamp());
		
		String errormsg = "";
		
		// Only TOO_MANY_TRIES gets an extra tab, and every other reason is printed unchanged. A
		// null errorMsg throws NullPointerException here, and so does a null filename, as the
		// no-argument constructor leaves it.
		if(errorMsg.equals("ADDRESS_NOT_FOUND")){
			errormsg = this.getErrorMsg();
		}
		else if(errorMsg.equals("TOO_MANY_TRIES")){
			errormsg = this.getErrorMsg()+"\t";
		}
		else{
			errormsg = this.getErrorMsg();
		}
		
		
		return formatted+"\t"+errormsg+"\t"+"COUNTER= "+this.getReadingCounter()+"\t"+getFilename().toString();
		
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public int getReadingCounter() {
		return readingCounter;
	}

	public void setReadingCounter(int readingCounter) {
		this.readingCounter = readingCounter;
	}

	public String getReceivedTimestampStr() {
		
		// Uses dashes in the date, unlike the slashes of toString and
		// getReceivedTimestampFormated.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		receivedTimestampStr = dateFormat.format(this.getReceivedTimestamp());
		
		return receivedTimestampStr;
	}

	public void setReceivedTimestampStr(String receivedTimestampStr) {
		
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
 		this.receivedTimestampStr = dateFormat.format(this.getReceivedTimestamp());
 		
	}
	
 private String displayShortFrom = "";
	
	/**
	 * Builds and caches a one-line summary. The type is chosen by the first marker that matches,
	 * in the order below, and a name with none of the markers throws RuntimeException.
	 */
	public String getDisplayShortFrom() {
		
		String filmename = getFilename().getName();
		
		String correlId = "";
		String type= "UNKNOWN";
		
		if(filmename.contains("CALIB_PULL_TASKID_")){
			type = "CALIBRATION";
			// Takes the 8 characters right after "_CORR_", so at least 8 must follow it or
			// substring throws StringIndexOutOfBoundsException.
			correlId = filmename.substring((filmename.indexOf("_CORR_")+6), (filmename.indexOf("_CORR_")+14));
		}
		else if(filmename.contains("COMMAND_")){
			type = "COMMAND";
			correlId = filmename.substring((filmename.indexOf("_CORR_")+6), (filmename.indexOf("_CORR_")+14));
		}
		else if(filmename.contains("HEARTBEAT_")){
			type = "HEARTBEAT";
			// Takes the 8 characters right after "_UID_".
			correlId = filmename.substring((filmename.indexOf("_UID_")+5), (filmename.indexOf("_UID_")+13));
		}
		else if(filmename.contains("BATCH_PULL_")){
			type = "PULL";
			correlId = filmename.substring((filmename.indexOf("_CORR_")+6), (filmename.indexOf("_CORR_")+14));
		}
		else if(filmename.contains("BRICK_CONFIG_ASSEMBLER__")){
			type = "ASSEMBELR";
			correlId = filmename.substring((filmename.indexOf("_CORR_")+6), (filmename.indexOf("_CORR_")+14));
		}
		else{
			throw new RuntimeException("ERROR: TYPE OF THE FILENAME ["+filmename+"] NOt KNOWN!!!");
		}
		
		
		String address = "";
		
		if(filmename.contains("0x00")){
			// Takes 40 characters starting at the first "0x00", then removes every "0x00" and
			// every ",0x": "0x00,0x13" becomes ",0x13" and then "13". The name must hold 40
			// characters from that point onward.
			address = filmename.substring(filmename.indexOf("0x00"), filmename.indexOf("0x00")+40);
			address = address.replace("0x00", "").replace(",0x", "").trim();
		}
		else if(filmename.contains("BASE")){
			address = "BASESTATION";
		}
		else if((filmename.contains("HEARTBEAT_") && (filmename.contains("0x00") == false))){
			address = ""; 
		}
		
		// Calls getReceivedTimestampStr, so the date in the summary uses dashes and the cached
		// timestamp string is refreshed as well.
		String strVal =  "REASON: "+this.getErrorMsg()+"\t"+"COUNTER: "+this.getReadingCounter()+"\t"+this.getReceivedTimestampStr()+"\t"+"CORRELID: "+correlId+"\t"+"TYPE: "+type+"\t"+"ADDRESS: "+address;
 		
		displayShortFrom = strVal;
 
		return displayShortFrom;
	}

	public void setDisplayShortFrom(String displayShortFrom) {
		this.displayShortFrom = displayShortFrom;
	}




	
	

}
