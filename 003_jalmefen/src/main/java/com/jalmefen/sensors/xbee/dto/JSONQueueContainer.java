/*
 * Takes a snapshot of the XBee data queue singleton's to-brick list and error list as typed arrays
 * plus their counts, so the queue state can be serialised as one object. The sending time is held
 * three ways: as a Timestamp, as epoch millis and as a formatted string. setTimeStampOfSending
 * fills all three, and the string and long getters recompute from the Timestamp, so it must be set
 * before either getter is called.
 */
package com.jalmefen.sensors.xbee.dto;

import com.jalmefen.sensors.xbee.XBeeDataQueueSingleton;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * QUEUE Container
 *
 */
public class JSONQueueContainer implements Serializable {
	/**
	 * Serial
	 */
	private static final long serialVersionUID = 6980055689014747696L;
	private ToBrickFileQueueElementDataObject [] toBrickDataList=null;
	private ToBrickErrorFileQueueElementDataObject [] toBrickErrorDataList = null;
	/**
	 * -1 marks a container made with the no-argument constructor and not yet filled; the queue
	 * constructor replaces both counts.
	 */
	private int countToBrick= -1;
	private int countErrors= -1;
	private String timeStampOfSendingStr = ""; //Sending Timestamp
	private Timestamp timeStampOfSending = null; //Sending Timestamp
	private long timeStampOfSendingLong = -1; //Sending Timestamp as long
	
	
	/**
	 * Allocates an empty array of exactly the requested length, which the copying loops then fill
	 * slot by slot.
	 */
	private ToBrickFileQueueElementDataObject [] createArrayToBrick(int increaseBy) {
		ToBrickFileQueueElementDataObject [] newArray = new ToBrickFileQueueElementDataObject[increaseBy];
		return newArray;
	} 
	
	private ToBrickErrorFileQueueElementDataObject[] createArrayToErrorDataList(int increaseBy) {
		ToBrickErrorFileQueueElementDataObject [] newArray = new ToBrickErrorFileQueueElementDataObject[increaseBy];
		return newArray;
	} 
	
	public JSONQueueContainer () {
		
	}
	
	/**
	 * Copies each element of both queue lists by index, casting it to the array's element type; an
	 * element of another type makes the cast throw ClassCastException. Empty lists yield
	 * zero-length arrays, not null.
	 */
	public JSONQueueContainer(XBeeDataQueueSingleton toBrickQueue) {
	
		int length = toBrickQueue.obtainToBrickDataList().size();
		this.toBrickDataList = createArrayToBrick(length);
			
		for (int i = 0 ; i < length ; i++ ) {
			this.toBrickDataList[i] = (ToBrickFileQueueElementDataObject) toBrickQueue.obtainToBrickDataList().get(i);
		}
		
		length = toBrickQueue.obtainToBrickErrorDataList().size();
		this.toBrickErrorDataList = createArrayToErrorDataList(length);
			
		for (int i = 0 ; i < length ; i++ ) {
			this.toBrickErrorDataList[i] = (ToBrickErrorFileQueueElementDataObject) toBrickQueue.obtainToBrickErrorDataList().get(i);
		}
		
		// The to-brick count comes from the singleton's own counter method. The error count is
		// read from the error list size, the same measure used to size the error array.
		this.countToBrick = toBrickQueue.countToBrickDataList();
		this.countErrors = toBrickQueue.obtainToBrickErrorDataList().size();	
	}
	
	
	public ToBrickFileQueueElementDataObject[] getToBrickDataList() {
		return toBrickDataList;
	}


	public void setToBrickDataList(
			ToBrickFileQueueElementDataObject[] toBrickDataList) {
		this.toBrickDataList = toBrickDataList;
	}


	public ToBrickErrorFileQueueElementDataObject[] getToBrickErrorDataList() {
		return toBrickErrorDataList;
	}


	public void setToBrickErrorDataList(
			ToBrickErrorFileQueueElementDataObject[] toBrickErrorDataList) {
		this.toBrickErrorDataList = toBrickErrorDataList;
	}

	/**
	 * Writes the field directly, but getTimeStampOfSendingStr reformats from timeStampOfSending on
	 * every call, so a value set here is replaced at the next read.
	 */
	@Deprecated
	public void setTimeStampOfSendingStr (String s) {
		this.timeStampOfSendingStr = s;
	}
	
	/**
	 * Likewise replaced: getTimeStampOfSendingLong reloads the value from the Timestamp each time.
	 */
	@Deprecated
	public void setTimeStampOfSendingLong(long l) {
		this.timeStampOfSendingLong =l;
	}


	public int getCountToBrick() {
		return countToBrick;
	}


	public void setCountToBrick(int countToBrick) {
		this.countToBrick = countToBrick;
	}


	public int getCountErrors() {
		return countErrors;
	}


	public void setCountErrors(int countErrors) {
		this.countErrors = countErrors;
	}


	/**
	 * Formats the sending Timestamp as yyyy/MM/dd HH:mm:ss.SSS in the default time zone and caches
	 * it in the field. With no Timestamp set, formatting null fails.
	 */
	public String getTimeStampOfSendingStr() {
		java.text.DateFormat dateFormat =  new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		this.timeStampOfSendingStr = dateFormat.format(getTimeStampOfSending());
		return timeStampOfSendingStr;
	}


	public void setTimeStampOfSendingStr() {
		java.text.DateFormat dateFormat =  new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		this.timeStampOfSendingStr = dateFormat.format(getTimeStampOfSending());
	}


	public Timestamp getTimeStampOfSending() {
		return timeStampOfSending;
	}


	/**
	 * Keeps all three sending-time fields consistent. A null argument is stored and then fails at
	 * getTime before the long and string copies change.
	 */
	public void setTimeStampOfSending(Timestamp timeStampOfSending) {
		this.timeStampOfSending = timeStampOfSending;
		this.timeStampOfSendingLong = timeStampOfSending.getTime();
		setTimeStampOfSendingStr ();
	}


	/**
	 * Refreshes the long copy from the Timestamp before returning it, so it matches the Timestamp
	 * even after setTimeStampOfSendingLong(long) was used.
	 */
	public long getTimeStampOfSendingLong() {
		this.timeStampOfSendingLong = timeStampOfSending.getTime();
		return timeStampOfSendingLong;
	}


	public void setTimeStampOfSendingLong() {
		this.timeStampOfSendingLong =timeStampOfSending.getTime();
	}
	
	
}
