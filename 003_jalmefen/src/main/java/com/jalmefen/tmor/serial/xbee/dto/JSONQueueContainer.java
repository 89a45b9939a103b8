/*
 * Packs a snapshot of two queues, files waiting to go to a brick and files that failed, into plain
 * arrays with their counts and a sending time, so the whole can be serialized as one object. The
 * queue-reading constructor copies each list element by element, casting each element to its type,
 * while the no-argument constructor leaves the arrays null and the counts at -1. The sending time
 * is held three ways, as a Timestamp, as milliseconds and as text. setTimeStampOfSending fills all
 * three, so it must be called before the string or long getters.
 */
package com.jalmefen.tmor.serial.xbee.dto;

import com.jalmefen.tmor.serial.xbee.XBeeDataQueueSingleton;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/** It contain one to brick files and error files
 * 
 *
 */
public class JSONQueueContainer implements Serializable{

	
	private static final long serialVersionUID = 6980055689014747696L;

	private ToBrickFileQueueElementDataObject[] toBrickDataList = null;
	
	private ToBrickErrorFileQueueElementDataObject[] toBrickErrorDataList = null;
	
	/**
	 * -1 marks a container built without a queue; the queue constructor replaces both counts.
	 */
	private int countToBrick = -1;
	
	private int countErrors = -1;
	
	

	
	private String timeStampOfSendingStr = "";
	
	private Timestamp timeStampOfSending 	= null; 
	
	private long timeStampOfSendingLong = -1;


	
	private ToBrickFileQueueElementDataObject[] createArrayToBrick(int increaseBy){
		ToBrickFileQueueElementDataObject[] newArray = new ToBrickFileQueueElementDataObject[increaseBy];
		return newArray;
	}	
	
	private ToBrickErrorFileQueueElementDataObject[] createArrayToErrorDataList(int increaseBy){
		ToBrickErrorFileQueueElementDataObject[] newArray = new ToBrickErrorFileQueueElementDataObject[increaseBy];
		return newArray;
	}	
	
	
	public JSONQueueContainer(){
	}
	
	
	public JSONQueueContainer(XBeeDataQueueSingleton toBrickQueue){

		
		// The list is fetched again through obtainToBrickDataList on every loop pass, so the copy
		// relies on it keeping the length read here for the whole loop.
		int length = toBrickQueue.obtainToBrickDataList().size();
		
		this.toBrickDataList = createArrayToBrick(length);

		
		for(int i=0; i<length;i++){
			
			toBrickDataList[i] = (ToBrickFileQueueElementDataObject)toBrickQueue.obtainToBrickDataList().get(i);
			
		}
		

		
		 length = toBrickQueue.obtainToBrickErrorDataList().size();
		
		this.toBrickErrorDataList = createArrayToErrorDataList(length);

		
		for(int i=0; i<length;i++){
			
			toBrickErrorDataList[i] = (ToBrickErrorFileQueueElementDataObject)toBrickQueue.obtainToBrickErrorDataList().get(i);
			
		}
		
		
		// The to-brick count comes from the queue's own counter method, while the error count is
		// the error list size, the same value used for the error array length.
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

	//DEPRECATED DONT USE!!!
	@Deprecated
	public void setTimeStampOfSendingStr(String timeStampOfSendingStr) {
		this.timeStampOfSendingStr = timeStampOfSendingStr;
	}

	//DEPRECATED DONT USE!!!!
	@Deprecated
	public void setTimeStampOfSendingLong(long timeStampOfSendingLong) {
		this.timeStampOfSendingLong = timeStampOfSendingLong;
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

	@SuppressWarnings("deprecation")
	public String getTimeStampOfSendingStr() {

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		// Recomputes the text from timeStampOfSending on each call, replacing any value stored
		// earlier through the string setter. This needs a non-null Timestamp to format.
		timeStampOfSendingStr = dateFormat.format(this.getTimeStampOfSending());
		
		return timeStampOfSendingStr;
	
	}
	
	@SuppressWarnings("deprecation")
	public void setTimeStampOfSendingStr() {

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		timeStampOfSendingStr = dateFormat.format(this.getTimeStampOfSending());

	}

	public Timestamp getTimeStampOfSending() {
		return timeStampOfSending;
	}

	/**
	 * Keeps the three forms in step. The field is assigned first because the no-argument string
	 * setter formats from it, and a null argument throws NullPointerException at getTime.
	 */
	public void setTimeStampOfSending(Timestamp timeStampOfSending) {
		this.timeStampOfSending = timeStampOfSending;
		this.timeStampOfSendingLong = timeStampOfSending.getTime();
		setTimeStampOfSendingStr();
	}

	public long getTimeStampOfSendingLong() {
		// Refreshes the stored milliseconds from the Timestamp on every read, so a value written
		// through the deprecated long setter is never returned.
		this.timeStampOfSendingLong = timeStampOfSending.getTime();
		return timeStampOfSendingLong;
	}

	public void setTimeStampOfSendingLong() {
		this.timeStampOfSendingLong = timeStampOfSending.getTime();
	}
	
	
	
	
	
}
