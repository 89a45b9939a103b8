/*
 * Wraps a file waiting to be sent to a brick with the time the element was created and a reading
 * counter that starts at zero. Both constructors stamp the current clock time. The error element's
 * copy constructor later carries over the file, the timestamp and the counter.
 */
package com.jalmefen.tmor.serial.xbee.dto;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ToBrickFileQueueElementDataObject implements Serializable{

	private static final long serialVersionUID = 2630967300847831082L;
	
	private File filename = null;
	
	private Timestamp receivedTimestamp 	= null;
	private String receivedTimestampStr 	= "";
	
	private	int readingCounter = 0;

	
	/**
	 * Leaves filename null, so toString throws NullPointerException until setFilename is called.
	 */
	public ToBrickFileQueueElementDataObject(){
		filename = null;
		receivedTimestamp = new Timestamp(System.currentTimeMillis());
	}
	
	public ToBrickFileQueueElementDataObject(File filen){
		this.filename = filen;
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
	
	public String getReceivedTimestampFormated(){
	
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		String formatted = dateFormat.format(this.getReceivedTimestamp());
					
		return formatted;
	}

	public void setReceivedTimestamp(Timestamp receivedTimestamp) {
		this.receivedTimestamp = receivedTimestamp;
	}
  
	@Override
	public String toString(){

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		String formatted = dateFormat.format(this.getReceivedTimestamp());
					
		
		// The line reads time, tab, READING COUNTER: n, tab, then the file path as File.toString
		// gives it.
		return formatted+"\t"+"READING COUNTER: "+this.getReadingCounter()+"\t"+getFilename().toString();
		
	}

	public int getReadingCounter() {
		return readingCounter;
	}

	public void setReadingCounter(int readingCounter) {
		this.readingCounter = readingCounter;
	}

	/**
	 * Adds one on each call with no upper bound; past Integer.MAX_VALUE the int wraps to a
	 * negative value.
	 */
	public void incrementReadingCounter() {
		readingCounter++;
	}

	public String getReceivedTimestampStr() {

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		// Reformats on every call and caches the result, using the same slash pattern as toString.
		receivedTimestampStr = dateFormat.format(this.getReceivedTimestamp());
		
		return receivedTimestampStr;
	}

	public void setReceivedTimestampStr(String receivedTimestampStr) {
		
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
 		this.receivedTimestampStr = dateFormat.format(this.getReceivedTimestamp());
 		
	}
	
 


	
	
	


}
