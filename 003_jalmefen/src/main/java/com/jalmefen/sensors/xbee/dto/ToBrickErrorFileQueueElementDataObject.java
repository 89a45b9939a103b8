/*
 * Records a to-brick file that ended in an error: the file, when it was queued, the error text and
 * how many read attempts it had. It is normally built from a ToBrickFileQueueElementDataObject
 * plus a message, inheriting that element's file, timestamp and counter. toString and
 * getDisplayShortFrom turn it into tab-separated log lines; the latter parses type, correlation id
 * and address out of the file name.
 */
package com.jalmefen.sensors.xbee.dto;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;

/**
 * This is the DataObject to hold the
 * file and an associated timestamp of
 * when it has been added to the queue, together with
 * the error message and the reading counter.
 *
 */
public class ToBrickErrorFileQueueElementDataObject implements Serializable {

	/**
	 * Serial
	 */
	private static final long serialVersionUID = 2630967300847831082L;
	private File filename=null;; 
	private Timestamp receivedTimestamp=null;
	private String receivedTimestampStr=""; 
	private String errorMsg =""; 
	
	private int readingCounter = 0;
	
	private String displayShortFrom ="";
	
	/**
	 * Leaves the file null and stamps the current time. A file must be set before toString or
	 * getDisplayShortFrom, since both dereference it.
	 */
	public ToBrickErrorFileQueueElementDataObject () {
		filename= null;
		receivedTimestamp = new Timestamp(System.currentTimeMillis());
	}
	
	/**
	 * Stores whatever File and Timestamp the original's getters return, and copies the counter as
	 * it stands at this moment.
	 */
	public ToBrickErrorFileQueueElementDataObject (ToBrickFileQueueElementDataObject tbfqedo, String errormsg) {
		filename= tbfqedo.getFilename();
		receivedTimestamp = tbfqedo.getReceivedTimestamp();
		
		this.errorMsg=errormsg;
		readingCounter = tbfqedo.getReadingCounter();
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
	
	public String getReceivedTimestampFormated() {
		java.text.DateFormat dateFormat =  new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss.mmm");
		String formatted = dateFormat.format(getReceivedTimestamp());
		return formatted;
		
	}
	
	public void setReceivedTimestamp(Timestamp receivedTimestamp) {
		this.receivedTimestamp = receivedTimestamp;
	}
	
	@Override
	public String toString() {
		java.text.DateFormat dateFormat =  new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		String formatted = dateFormat.format(getReceivedTimestamp());
		String errormsg ="";
		// TOO_MANY_TRIES gets one extra tab after the message; every other message,
		// ADDRESS_NOT_FOUND included, is used unchanged.
		if (this.errorMsg.equals("ADDRESS_NOT_FOUND")) {
			errormsg = getErrorMsg();
		} else if (this.errorMsg.equals("TOO_MANY_TRIES")) {
			errormsg = getErrorMsg()+"\t";
		} else {
			errormsg = getErrorMsg();
		}
		
		return formatted 
				+"\t"+errormsg
				+"\t"+"COUNTER= "+getReadingCounter()
				+"\t"+this.getFilename().toString();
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
		java.text.DateFormat dateFormat =  new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		this.receivedTimestampStr = dateFormat.format(getReceivedTimestamp());
		return receivedTimestampStr;
	}

	/**
	 * The argument is not stored: the field is rebuilt from receivedTimestamp, and
	 * getReceivedTimestampStr rebuilds it again on every read.
	 */
	public void setReceivedTimestampStr(String receivedTimestampStr) {
		java.text.DateFormat dateFormat =  new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.mmm");
		this.receivedTimestampStr = dateFormat.format(getReceivedTimestamp());
	}

	/**
	 * Classifies the file by the first matching marker in the order below, so a name containing
	 * both COMMAND_ and BATCH_PULL_ is reported as COMMAND; a name matching none throws
	 * RuntimeException. The correlation id is the eight characters starting six past the marker,
	 * so ..._CORR_AB12CD34_... gives AB12CD34. Heartbeats use the marker _UID_ with the same
	 * offsets.
	 */
	public String getDisplayShortFrom() {
		
		String filmename = this.getFilename().getName();
		
		String correlId ="" ;
		String type = "UNKNOWN";
		if (filmename.contains("CALIB_PULL_TASKID_") ) {
			type="CALIBRATION";
			correlId = filmename.substring(filmename.indexOf("_CORR_")+6,filmename.indexOf("_CORR_")+14);
		
		} else if (filmename.contains("COMMAND_")) {
			type="COMMAND";
			correlId = filmename.substring(filmename.indexOf("_CORR_")+6,filmename.indexOf("_CORR_")+14);
		} else if (filmename.contains("HEARTBEAT_")) {
			type="HEARTBEAT";
			correlId = filmename.substring(filmename.indexOf("_UID_")+6,filmename.indexOf("_UID_")+14);
		} else if (filmename.contains("BATCH_PULL_")) {
			type="PULL";
			correlId = filmename.substring(filmename.indexOf("_CORR_")+6,filmename.indexOf("_CORR_")+14);
		}
			else if (filmename.contains("BRICK_CONFIG_ASSEMBLER__")) {
				type="ASSEMBELR";
				correlId = filmename.substring(filmename.indexOf("_CORR_")+6,filmename.indexOf("_CORR_")+14);
		} else {
			throw new RuntimeException("ERROR: TYPE OF THE FILENAME ["+filmename+"] NOt KNOWN!!!");
		}
			
		
		
		
		String address = "";
		
		// Takes 40 characters from the first 0x00, so the name must run at least that far past it,
		// then removes every 0x00 and ,0x and trims. For example, "0x00,0x13,0xA2" becomes "13A2".
		// Names with BASE and no 0x00 give BASESTATION, and all others an empty address.
		if (filmename.contains("0x00") ) {
			address = filmename.substring(filmename.indexOf("0x00"), filmename.indexOf("0x00")+40);
			address = address.replace("0x00", "").replace(",0x", "").trim();
		} else if (filmename.contains("BASE") ) {
			address = "BASESTATION";
		} else if (filmename.contains("HEARTBEAT_") && !filmename.contains("0x00")) {
			address = "";
		}
		// Uses the dash-separated timestamp from getReceivedTimestampStr and stores the result, so
		// each call replaces anything given to setDisplayShortFrom.
		String strVal = "REASON: "+this.getErrorMsg()
			+ "\tCOUNTER: "+this.getReadingCounter() +"\t"+this.getReceivedTimestampStr()
			+"\tCORRELID: "+correlId
			+"\tTYPE: "+type
			+"\tADDRESS: "+address;
		
		this.displayShortFrom = strVal;
		
		return displayShortFrom;
	}

	public void setDisplayShortFrom(String displayShortFrom) {
		this.displayShortFrom = displayShortFrom;
	}
}
