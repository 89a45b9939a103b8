/*
 * Wraps one file waiting in the to-brick queue with the time the element was created and a count
 * of read attempts. Callers raise the counter with incrementReadingCounter. The error-queue object
 * copies the file, timestamp and counter from here when an element fails.
 */
package com.jalmefen.sensors.xbee.dto;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;

/**
 * This is the DataObject to hold the
 * file and an associated timestamp of
 * when it has been added to the queue
 * 
 *
 */
public class ToBrickFileQueueElementDataObject implements Serializable {

	/**
	 * Serial
	 */
	private static final long serialVersionUID = 2630967300847831082L;
	private File filename=null;; 
	private Timestamp receivedTimestamp=null;
	private String receivedTimestampStr="";
	private int readingCounter = 0;
	
	/**
	 * Both constructors stamp the current system time, so receivedTimestamp is non-null unless set
	 * later. The no-argument form leaves the file null, and toString dereferences the file.
	 */
	public ToBrickFileQueueElementDataObject () {
		filename= null;
		receivedTimestamp = new Timestamp(System.currentTimeMillis());
	}
	
	public ToBrickFileQueueElementDataObject (File filen) {
		this.filename= filen;
		receivedTimestamp = new Timestamp(System.currentTimeMillis());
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
		return formatted +"\t"+"READING COUNTER: "+ getReadingCounter() +"\t"+this.getFilename().toString();
	}

	public int getReadingCounter() {
		return readingCounter;
	}

	public void setReadingCounter(int readingCounter) {
		this.readingCounter = readingCounter;
	}
	
	/**
	 * Adds one per call with no upper bound; ToBrickErrorFileQueueElementDataObject takes over the
	 * value unchanged.
	 */
	public void incrementReadingCounter() {
		this.readingCounter = this.readingCounter + 1;
	}

	public String getReceivedTimestampStr() {
		java.text.DateFormat dateFormat =  new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss.mmm");
		this.receivedTimestampStr = dateFormat.format(getReceivedTimestamp());
		return receivedTimestampStr;
	}

	/**
	 * Ignores the passed string and reformats from receivedTimestamp, as the getter also does.
	 */
	public void setReceivedTimestampStr(String receivedTimestampStr) {
		java.text.DateFormat dateFormat =  new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss.mmm");
		this.receivedTimestampStr = dateFormat.format(getReceivedTimestamp());
	}
}
