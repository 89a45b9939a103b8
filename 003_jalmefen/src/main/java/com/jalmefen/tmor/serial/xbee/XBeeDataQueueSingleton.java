package com.jalmefen.tmor.serial.xbee;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.util.FileNameHelper;
import com.jalmefen.tmor.serial.xbee.dto.ToBrickErrorFileQueueElementDataObject;
import com.jalmefen.tmor.serial.xbee.dto.ToBrickFileQueueElementDataObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * This class holds the two list which represent the communication with the outside world.<br>
 *  The dataToBrick list and the dataError list. If a record could be fully processed (answer received), it can be removed from this 
 *  list.<br> 
 */
public class XBeeDataQueueSingleton implements Serializable {
	/**
	 * Keeping this value fixed lets queues serialized earlier still deserialize after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = 216292712180630124L;
	/** the logger instance */
	final static private Logger logger = Logger.getLogger(XBeeDataQueueSingleton.class);
	
	/** the singleton instance (lazy) */
	private static XBeeDataQueueSingleton instance = null;
	
	/** the to brick datalist */
	private ArrayList<ToBrickFileQueueElementDataObject> toBrickDataList = null;
	/** the to brick error datalist */
	private ArrayList<ToBrickErrorFileQueueElementDataObject> toBrickErrorDataList = null;
	
	
	/**
	 * constructor 
	 */
	public XBeeDataQueueSingleton() {
		// Both lists start empty here. An instance built with this public constructor shares
		// nothing with the one getInstance hands out.
		toBrickDataList = new ArrayList<ToBrickFileQueueElementDataObject>();
		toBrickErrorDataList = new ArrayList<ToBrickErrorFileQueueElementDataObject>();
	}
	
	/**
	 * getter for to brick data list
	 * @return to brick data list
	 */
	public ArrayList<ToBrickFileQueueElementDataObject> obtainToBrickDataList(){
		// This is the live list, not a copy. Entries the caller adds skip the duplicate-name check
		// in addToBrick, and the caller's changes are not guarded by this object's lock.
		return toBrickDataList;
	}
	
	/**
	 * getter for to brick error data list
	 * @return to brick error data list
	 */
	public ArrayList<ToBrickErrorFileQueueElementDataObject> obtainToBrickErrorDataList(){
		// As with the to brick list, the live error list is returned.
		return toBrickErrorDataList;
	}
	
	
	/**
	 * method to get(and create if needed) instance of the singleton
	 * @return the xbeedataqueuesingleton instance
	 */
	public static synchronized XBeeDataQueueSingleton getInstance() {
		if (instance == null) {
			// Created on the first call; later calls return the same object.
			instance = new XBeeDataQueueSingleton();
		}
		return instance;
	}
	
	/**
	 * adds a to brick object to the to brick queue
	 * @param in the to brick data object
	 * @return current counts of the toBrick queue 
	 */
	public synchronized int addToBrick(ToBrickFileQueueElementDataObject in) {
		// Rule: names in this list are unique by full path string. A duplicate throws and leaves
		// the list unchanged, so a caller re-adding a name must delete the old entry first.
		logger.debug("----> addToBrick(" + in + ")");
		// check if name already exists
		boolean found = false;
		for (int i=0; i < toBrickDataList.size(); i++ ) {
			ToBrickFileQueueElementDataObject ele = toBrickDataList.get(i);
			if (ele.getFilename().toString().equals(in.getFilename().toString())) {
				found = true;
				break;
			}
		}
		if (found) {
			logger.error("ERROR: THIS FILE WIth NAME [" + in.getFilename() + "] ALREADY EXISTS");
			throw new RuntimeException("ERROR: THIS FILE WIth NAME [" + in.getFilename() + "] ALREADY EXISTS");
		}
		toBrickDataList.add(in);
		logger.debug("<---- addToBrick(" + in + ") size =" + toBrickDataList.size());
		return toBrickDataList.size();
	}
	
	/**
	 * determines the number of elements in the to brick data list
	 * @return number of elements in the to brick data list
	 */
	public int countToBrickDataList() {
		return toBrickCount();
	}
	
	/**
	 * adds a ToBrickErrorFileQueueElementDataObject to the toBrickError queue
	 * @param in the ToBrickErrorFileQueueElementDataObject
	 * @return the size of the list after the element was added
	 */
	private synchronized int addToBrickError(ToBrickErrorFileQueueElementDataObject in) {
		// Same uniqueness rule as addToBrick, for the error list. The move methods call this
		// before their delete, so a duplicate here aborts the move and the entry stays in the to
		// brick list.
		logger.debug("----> addToBrickError(" + in + ")");
		// check if name already exists
		boolean found = false;
		for (int i=0; i < toBrickErrorDataList.size(); i++ ) {
			ToBrickErrorFileQueueElementDataObject ele = toBrickErrorDataList.get(i);
			if (ele.getFilename().toString().equals(in.getFilename().toString())) {
				found = true;
				break;
			}
		}
		if (found) {
			logger.error("ERROR: THIS FILE WIth NAME [" + in.getFilename() + "] ALREADY EXISTS");
			throw new RuntimeException("ERROR: THIS FILE WIth NAME [" + in.getFilename() + "] ALREADY EXISTS IN QUEUE ToBrickError");
		}
		toBrickErrorDataList.add(in);
		logger.debug("<---- addToBrickError(" + in + ") size =" + toBrickErrorDataList.size());
		return toBrickErrorDataList.size();
	}
	
	
	/**
	 * returns the timely oldest datarecord from the toBrickqueue and deletes it from the list
	 * @return the datarecord
	 */
	public synchronized ToBrickFileQueueElementDataObject takeOldestToBrick() {
		logger.debug("----> takeOldestToBrick()");
		// The fresh object is only a starting bound. An element replaces it only when its received
		// timestamp is strictly earlier, so on equal timestamps the element first in list order
		// wins.
		ToBrickFileQueueElementDataObject oldest = new ToBrickFileQueueElementDataObject();

		if (toBrickDataList.size() != 0) {
			// this is no nullpointer becaus if list is empty we dont enter this branch
			for(int i=0; i < toBrickDataList.size(); i++) {
				ToBrickFileQueueElementDataObject ele = toBrickDataList.get(i);
				if (ele.getReceivedTimestamp().before(oldest.getReceivedTimestamp())) {
					oldest = ele;
				}
			}
			// now remove one element
			if (oldest.getFilename() == null) {
				// A null filename means no element was earlier than the bound and the dummy is
				// still in place, so this throws instead of trying to remove it.
				logger.error("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
				throw new RuntimeException("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
			}
			// remove matches by the element's equals. False means nothing equal to the chosen
			// element was found in the list.
			boolean isSucess = toBrickDataList.remove(oldest);
			if (! isSucess) {
				logger.error("ERROR: list inconsistent - WANTED TO REMOVE OBJ [" + oldest + "]");
				throw new RuntimeException("ERROR: list inconsistent - WANTED TO REMOVE OBJ [" + oldest + "]");
				
			}
		} else {
			// An empty list yields null rather than the dummy.
			oldest = null;
		}
		logger.debug("<---- takeOldestToBrick() oldest= " + oldest);

		return oldest;
	}

	
	/**
	 * returns a list with all records from the toBrickError queue and deletes them from the queue
	 * @return the datarecords
	 */ 
	public synchronized ArrayList<ToBrickErrorFileQueueElementDataObject> flushToBrickError() {
		// Repeated takes drain the error list oldest first, so the result is in ascending received
		// order. The loop ends on the null returned for an empty list. The nested synchronized
		// call reenters the lock this thread already holds.
		ArrayList<ToBrickErrorFileQueueElementDataObject> retVal = new ArrayList<ToBrickErrorFileQueueElementDataObject>();
		while(true) {
			ToBrickErrorFileQueueElementDataObject element  = takeOldestToBrickError();
			if (element == null) {
				break;
			}
			retVal.add(element);
		}
		
		return retVal;
	}


	/**
	 * returns the timely oldest datarecord from the toBrickError queue and deletes it from the list
	 * @return the datarecord
	 */
	public synchronized ToBrickErrorFileQueueElementDataObject takeOldestToBrickError() {
		logger.debug("----> takeOldestToBrickError()");
		ToBrickErrorFileQueueElementDataObject oldest = new ToBrickErrorFileQueueElementDataObject();

		if (toBrickErrorDataList.size() != 0) {
			// this is no nullpointer becaus if list is empty we dont enter this branch
			for(int i=0; i < toBrickErrorDataList.size(); i++) {
				ToBrickErrorFileQueueElementDataObject ele = toBrickErrorDataList.get(i);
				if (ele.getReceivedTimestamp().before(oldest.getReceivedTimestamp())) {
					oldest = ele;
				}
			}
			// now remove one element
			if (oldest.getFilename() == null) {
				logger.error("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
				throw new RuntimeException("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
			}
			boolean isSucess = toBrickErrorDataList.remove(oldest);
			if (! isSucess) {
				logger.error("ERROR: list inconsistent - WANTED TO REMOVE OBJ [" + oldest + "]");
				throw new RuntimeException("ERROR: list inconsistent - WANTED TO REMOVE OBJ [" + oldest + "]");
				
			}
		} else {
			oldest = null;
		}
		logger.debug("<---- takeOldestToBrickError() oldest= " + oldest);

		return oldest;
	}

	
	/**
	 * returns the timely oldest datarecord from the toBrickqueue whose filename contains the given type - leaves it on the list <br>
	 * the string type splits the queue in different subqueues.
	 * it is possible to get only commands or other types of datafiles
	 * if no file of this type is found we return null
	 * @param retries - the maximun number of read tries for this incoming queueelement
	 * @param type the type of pgm which produced this output - e.g. "COMMAND_" or "HEARTBEAT_"
	 * @return the datarecord
	 */
	public synchronized ToBrickFileQueueElementDataObject readOldestToBrickWithType(int retries, String type) {
		ToBrickFileQueueElementDataObject oldest =  null;
		oldest = new ToBrickFileQueueElementDataObject();
		boolean found = false;

		if (toBrickDataList.size() != 0) {
			// this is no nullpointer becaus if list is empty we dont enter this branch
			for(int i=0; i < toBrickDataList.size(); i++) {
				ToBrickFileQueueElementDataObject ele = toBrickDataList.get(i);
				// The type filter is applied only to elements earlier than the current bound. The
				// result is the oldest element whose name contains the type, not the oldest
				// overall.
				if (ele.getReceivedTimestamp().before(oldest.getReceivedTimestamp())) {
					// The type may appear anywhere in the bare file name, not only at its start.
					// "HEARTBEAT_" matches "X_HEARTBEAT_1" as well.
					String fname = FileNameHelper.extractFilenameFromFullpath(ele.getFilename().getName());
					if (fname.contains(type)) {
						// we hold onyl the elements with matching type
						oldest = ele;
						found = true;
					}

				}
			}
			if (found) {
				if (oldest.getFilename() == null) {
					logger.error("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
					throw new RuntimeException("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
				}
				// Each read counts as a try. With retries = 3, the read that raises the counter to
				// 4 moves the element to the error list with "TOO_MANY_TRIES".
				oldest.incrementReadingCounter();
				if (retries < oldest.getReadingCounter()) {
					logger.debug("[" + retries + "]  < oldest.getReadingCounter() =[ " + oldest + "] MOVE TO ERROR QUEUE");
					// The element is still returned after the move, so the caller gets it one last
					// time while it is no longer in the to brick list.
					moveFromToBrickToErrorList(oldest,"TOO_MANY_TRIES");
				}
					
			} else {
				oldest = null;
			}
		} else {
			oldest = null;
		}
		
		return oldest;
	}

	/**
	 * returns the timely oldest datarecord from the toBrickqueue - leaves it on the list <br>
	 * heartbeat messages are checked first, afterwards command messages,
	 * and if neither is found the oldest available record is taken.
	 * @param retries the maximun number of tries to read the file
	 * @return the datarecord
	 */
	public synchronized ToBrickFileQueueElementDataObject readOldestToBrick(int retries) {
		// Priority order: heartbeat names first, then command names, then the oldest of all. Each
		// typed call has already counted a read on what it found. The fallback below runs only
		// when both found nothing, so no element is counted twice.
		ToBrickFileQueueElementDataObject oldest = readOldestToBrickWithType(retries,"HEARTBEAT_");
		if (oldest == null) {
			oldest = readOldestToBrickWithType(retries,"COMMAND_");
		}
		if (oldest == null) {
			// The fallback applies the same strict-earlier rule and the same retry limit as
			// readOldestToBrickWithType.
			oldest =  new ToBrickFileQueueElementDataObject();
			if (toBrickDataList.size() != 0) {
				// this is no nullpointer becaus if list is empty we dont enter this branch
				for(int i=0; i < toBrickDataList.size(); i++) {
					ToBrickFileQueueElementDataObject ele = toBrickDataList.get(i);
					if (ele.getReceivedTimestamp().before(oldest.getReceivedTimestamp())) {
						oldest = ele;
					}
				}
				if (oldest.getFilename() == null) {
					logger.error("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
					throw new RuntimeException("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
				}
				oldest.incrementReadingCounter();
				if (retries < oldest.getReadingCounter()) {
					logger.debug("[" + retries + "]  < oldest.getReadingCounter() =[ " + oldest + "] MOVE TO ERROR QUEUE");
					moveFromToBrickToErrorList(oldest,"TOO_MANY_TRIES");
				}
					
			} else {
				oldest = null;
			}
		}
		return oldest;
	}

	/**
	 * returns the timely oldest datarecord from the toBrickqueue - leaves it on the list
	 * @return the datarecord
	 */
	public synchronized ToBrickFileQueueElementDataObject readOldestToBrick() {
		logger.debug("----> readOldestToBrick()");
		// Unlike the overload with retries, this read never increments the reading counter and
		// never moves an element.
		ToBrickFileQueueElementDataObject oldest = new ToBrickFileQueueElementDataObject();
		if (toBrickDataList.size() != 0) {
			// this is no nullpointer becaus if list is empty we dont enter this branch
			for(int i=0; i < toBrickDataList.size(); i++) {
				ToBrickFileQueueElementDataObject ele = toBrickDataList.get(i);
				if (ele.getReceivedTimestamp().before(oldest.getReceivedTimestamp())) {
					oldest = ele;
				}
			}
			if (oldest.getFilename() == null) {
				logger.error("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
				throw new RuntimeException("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
			}
		} else {
			oldest = null;
		}
		logger.debug("<---- readOldestToBrick() oldest = " + oldest);
		return oldest;
	}


	/**
	 * returns the timely oldest datarecord from the toBrickqueue - leaves it on the list <br>
	 * if a record was found we sleep for the given time before returning
	 * @param retries the maximun number of retries to read the file
	 * @param timeout the number of msecs to sleep after a record was found
	 * @return the datarecord
	 */
	public ToBrickFileQueueElementDataObject readOldestToBrick(int retries, long timeout) {
		logger.debug("----> readOldestToBrick(" + retries +", " + timeout + ")");
		// Counts a try on the returned record, just as readOldestToBrick(retries) does.
		ToBrickFileQueueElementDataObject val = readOldestToBrick(retries);
		if (val != null) {
			try {
				// The lock on this object is not held while sleeping, so other threads can use the
				// queue meanwhile. An interrupt ends the sleep early, is logged and the interrupt
				// flag is set again, and the record is still returned.
				Thread.sleep(timeout);
			} catch (Exception ex) {
				logger.error(ex);
				if (ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
			}
		}
		logger.debug("<---- readOldestToBrick(" + retries + ", " + timeout + ")");
		return val;
	}
	
	/**
	 * deletes a file from the list of to brick files
	 * @param filename the filename
	 * @return true if file was found and deleted, otherwise false
	 */
	public synchronized boolean deleteToBrick(String filename) {
		logger.debug("----> deleteToBrick(" + filename + ")");
		// search for ident filename
		
		boolean found = false;
		// The full path string must match exactly, not just a part of it. Only the first match is
		// removed, and the break right after the removal keeps the loop off shifted indexes.
		for (int i=0; i < toBrickDataList.size(); i++ ) {
			ToBrickFileQueueElementDataObject ele = toBrickDataList.get(i);
			if (ele.getFilename().toString().equals(filename)) {
				toBrickDataList.remove(ele);
				found = true;
				break;
			}
		}
		logger.debug("<---- deleteToBrick(" + filename + ") found= " + found);
		return found;
	}
	
	
	/**
	 * deletes an element from the queue
	 * @param element the element
	 * @return true if element was found and removed from queue, otherwise false
	 */
	public synchronized boolean deleteToBrick(ToBrickFileQueueElementDataObject element) {
		logger.debug("----> deleteToBrick(" + element + ")");
		// search for ident filename
		
		boolean found = false;
		// Same as the String overload, comparing against the given element's full path string.
		for (int i=0; i < toBrickDataList.size(); i++ ) {
			ToBrickFileQueueElementDataObject ele = toBrickDataList.get(i);
			if (ele.getFilename().toString().equals(element.getFilename().toString())) {
				toBrickDataList.remove(ele);
				found = true;
				break;
			}
		}
		logger.debug("<---- deleteToBrick(" + element + ") found=" + found);
		return found;
	}

	/**
	 * moves a file from the list of to brick files to the error files list with error detail message
	 * @param filenamesequence the char sequence to search for in filenames
	 * @param errorMsg the errormsg
	 * @return how many objects have found
	 */
	public synchronized int moveFromToBrickToErrorListContainingCharSequence(String filenamesequence, String errorMsg) {
		logger.debug("----> moveFromToBrickToErrorListContainingCharSequence(" + filenamesequence + ", " + errorMsg + ")");
		int found = 0;
		// Each match becomes one error entry carrying errorMsg. The returned count is the number
		// of matches found, e.g. 2 matching names give 2.
		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = findContainingCharSequenceToBrick(filenamesequence);
		for (int i=0; i < foundWithSequenceInName.size(); i++ ) {
			ToBrickFileQueueElementDataObject ele = foundWithSequenceInName.get(i);
			// insert into Error queue
			ToBrickErrorFileQueueElementDataObject err = new ToBrickErrorFileQueueElementDataObject(ele,errorMsg);
			// A name already in the error list makes addToBrickError throw, which ends this method
			// before the delete for that match.
			addToBrickError(err);
			// now delete from queue
			deleteToBrick(ele);
			found++;
		}
		logger.debug("<---- moveFromToBrickToErrorListContainingCharSequence(" + filenamesequence + ", " + errorMsg + ") found =" + found);
		return found;
	}
	
	
	
	/**
	 * moves an element from the list of to brick files to the error files list with error detail message
	 * @param element the element
	 * @param errorMsg the errormsg
	 */
	private synchronized void moveFromToBrickToErrorList(ToBrickFileQueueElementDataObject element, String errorMsg) {
		logger.debug("----> moveFromToBrickToErrorList(" + element + ", " + errorMsg + ")");
		// Order matters: the error entry is added before the delete, so a failing add leaves the
		// element in the to brick list rather than losing it.
		ToBrickErrorFileQueueElementDataObject err = new ToBrickErrorFileQueueElementDataObject(element,errorMsg);
		addToBrickError(err);
		// now delete from queue
		deleteToBrick(element);
		logger.debug("<---- moveFromToBrickToErrorList(" + element + ", " + errorMsg + ")");
	}
	
	/**
	 * takes a file from the list of to brick files
	 * @param filenamesequence the filename
	 * @return the ToBrickFileQueueElementDataObject holding this filename, null if not found
	 */
	public synchronized ToBrickFileQueueElementDataObject takeContainingCharSequenceToBrick(String filenamesequence) {
		logger.debug("----> takeContainingCharSequenceToBrick(" + filenamesequence + ")");
		ToBrickFileQueueElementDataObject found = null;
		// search for ident filename
		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = findContainingCharSequenceToBrick(filenamesequence);
	
		// Only a unique match is taken. Several matches log a warning, return null and remove
		// nothing; no match also returns null.
		if (foundWithSequenceInName.size() > 1) {
			logger.warn("WARNING: WE FOUND MORE THAN 1 FILE CONTAINING CHAR SEQUENCE [" + filenamesequence + "] IN NAME");
		} else if (foundWithSequenceInName.size() == 1) {
			// we take this ele
			found = foundWithSequenceInName.get(0);
			// now we delete
			for(int j=0; j < foundWithSequenceInName.size(); j++) {
				ToBrickFileQueueElementDataObject mustBeDeleted  = foundWithSequenceInName.get(j);
				for (int i=0; i < toBrickDataList.size(); i++ ) {
					ToBrickFileQueueElementDataObject ele = toBrickDataList.get(i);
					if (mustBeDeleted.getFilename().toString().equals(ele.getFilename().toString())) {
						toBrickDataList.remove(ele);
						i=0;
					}
				}
			}
			
		} else {
			found = null;
		}
		logger.debug("<---- takeContainingCharSequenceToBrick(" + filenamesequence + ") found = " + found);
		return found;
	}
	

	/**
	 * reads a file from the list of to brick files - leaves it on the list
	 * @param filenamesequence the filename
	 * @return the ToBrickFileQueueElementDataObject holding this filename, null if not found
	 */
	public synchronized ToBrickFileQueueElementDataObject readContainingCharSequenceToBrick(String filenamesequence) {
		logger.debug("----> readContainingCharSequenceToBrick(" + filenamesequence +")");
		ToBrickFileQueueElementDataObject found = null;
		// search for ident filename
		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = findContainingCharSequenceToBrick(filenamesequence);
		// Same uniqueness rule as takeContainingCharSequenceToBrick, but the list is left
		// unchanged.
		if (foundWithSequenceInName.size() > 1) {
			logger.warn("WARNING: WE FOUND MORE THAN 1 FILE CONTAINING CHAR SEQUENCE [" + filenamesequence + "] IN NAME");
		} else if (foundWithSequenceInName.size() == 1) {
			// we take this ele
			found = foundWithSequenceInName.get(0);
		} else {
			found = null;
		}
		logger.debug("<---- readContainingCharSequenceToBrick(" + filenamesequence +")");
		return found;
	}

	
	/**
	 * reads a file from the list of to brick files - leaves it on the list
	 * @param filenamestart the first part of the filename
	 * @param correlid the corrleation id
	 * @return the ToBrickFileQueueElementDataObject holding this filename, null if not found
	 */
	public synchronized ToBrickFileQueueElementDataObject readContainingCharSequenceToBrick(String filenamestart, String correlid) {
		logger.debug("----> readContainingCharSequenceToBrick(" + filenamestart +", " + correlid + ")");
		ToBrickFileQueueElementDataObject found = null;
		// search for ident filename
		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = findInToBrickQueueFilename(filenamestart, correlid);
		if (foundWithSequenceInName.size() > 1) {
			logger.warn("WARNING: WE FOUND IN toBrICK QUEUE MORE THAN  1 ENTRY REFERRING" +
					" TO FILE STARTING WITH [" + filenamestart + 
					"] AND CORREL ID ["+ correlid + "]");
		} else if (foundWithSequenceInName.size() == 1) {
			found = foundWithSequenceInName.get(0);
		} else {
			logger.warn("WARNING: WE FOUND IN toBrICK QUEUE NO ENTRY REFERRING" +
					" TO FILE STARTING WITH [" + filenamestart + 
					"] AND CORREL ID ["+ correlid + "]");
			found = null;
		}
		logger.debug("<---- readContainingCharSequenceToBrick(" + filenamestart +", " + correlid + ")");
		return found;
	}
	
	
	
	/**
	 * deletes a file message which starts with a special first part and contains a correlation id
	 * @param filenamestart the first part of the filename
	 * @param correlid the correlationid
	 * @return true if file was found and deleted, otherwise false
	 */
	public synchronized boolean deleteContainingCharSequenceToBrick(String filenamestart, String correlid) {
		logger.debug("----> deleteContainingCharSequenceToBrick(" + filenamestart +", " + correlid + ")");
		boolean found = false;
		// Entries are removed only when exactly one entry matches both the start and the
		// correlation id.
		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = findInToBrickQueueFilename(filenamestart, correlid);
		if (foundWithSequenceInName.size() > 1) {
			logger.warn("WARNING: WE FOUND MORE THAN 1 toBRICK ENTRY HOLDING A FILENAME STARTING WITH ["+ filenamestart + "] AND CORREL ID [" + correlid + "] IN NAME");
			found = false;
		} else if (foundWithSequenceInName.size() == 1) {
			found = true;
			// now we delete
			for(int j=0; j < foundWithSequenceInName.size(); j++) {
				ToBrickFileQueueElementDataObject mustBeDeleted  = foundWithSequenceInName.get(j);
				for (int i=0; i < toBrickDataList.size(); i++ ) {
					ToBrickFileQueueElementDataObject ele = toBrickDataList.get(i);
					if (mustBeDeleted.getFilename().toString().equals(ele.getFilename().toString())) {
						toBrickDataList.remove(ele);
						i=0;
					}
				}
			}
		} else {
			logger.warn("WARNING: WE FOUND 0 NO toBRICK ENTRY HOLDING A FILENAME STARTING WITH ["+ filenamestart + "] AND CORREL ID [" + correlid + "] IN NAME");
			found = false;
		}
		logger.debug("<---- deleteContainingCharSequenceToBrick(" + filenamestart +", " + correlid + ") removed = " + found);
		return found;
	}

	/**
	 * deletes a file message which starts with a special first part and contains a correlation id
	 * @param filenamestart the first part of the filename
	 * @param correlid the correlationid
	 * @return the number of files that have been successfully removed from errorqueue, otherwise 0
	 */
	public synchronized int deleteContainingCharSequenceToBrickErrorList(String filenamestart, String correlid) {
		logger.debug("----> deleteContainingCharSequenceToBrickErrorList(" + filenamestart +", " + correlid + ")");
		int delCounter = 0;
		// The count stays 0 unless exactly one error entry matches. In that case it counts the
		// entries removed with that full path.
		ArrayList<ToBrickErrorFileQueueElementDataObject> foundWithSequenceInName = findInToBrickErrorListQueueFilename(filenamestart, correlid);
		if (foundWithSequenceInName.size() > 1) {
			logger.warn("WARNING: WE FOUND MORE THAN 1 toBRICK ERROR LIST ENTRY HOLDING A FILENAME STARTING WITH ["+ filenamestart + "] AND CORREL ID [" + correlid + "] IN NAME");
			delCounter = 0;
		} else if (foundWithSequenceInName.size() == 1) {
			delCounter = 0;
			// now we delete
			for(int j=0; j < foundWithSequenceInName.size(); j++) {
				ToBrickErrorFileQueueElementDataObject mustBeDeleted  = foundWithSequenceInName.get(j);
				for (int i=0; i < toBrickErrorDataList.size(); i++ ) {
					ToBrickErrorFileQueueElementDataObject ele = toBrickErrorDataList.get(i);
					if (mustBeDeleted.getFilename().toString().equals(ele.getFilename().toString())) {
						toBrickErrorDataList.remove(ele);
						delCounter++;
						i=0;
					}
				}
			}
		} else {
			logger.warn("WARNING: WE FOUND 0 NO toBRICK ERROR LIST  ENTRY HOLDING A FILENAME STARTING WITH ["+ filenamestart + "] AND CORREL ID [" + correlid + "] IN NAME");
			delCounter = 0;
		}
		logger.debug("<---- deleteContainingCharSequenceToBrickErrorList(" + filenamestart +", " + correlid + ") removed = " + delCounter);
		return delCounter;
	}
	
	/**
	 * deletes a file from the list of to brick files
	 * @param filenamesequence the char sequence to search for in filenames
	 * @return true if file was found and deleted, otherwise false
	 */
	public synchronized boolean deleteContainingCharSequenceToBrick(String filenamesequence) {
		logger.debug("----> deleteContainingCharSequenceToBrick(" + filenamesequence + ")");
		// search for ident filename
		boolean found = false;
		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = findContainingCharSequenceToBrick(filenamesequence);
		if (foundWithSequenceInName.size() > 1) {
			logger.warn("WARNING: WE FOUND MORE THAN 1 FILE CONTAINING CHAR SEQUENCE [" + filenamesequence + "] IN NAME");
			found = false;
		} else if (foundWithSequenceInName.size() == 1) {
			found = true;
			// now we delete
			for(int j=0; j < foundWithSequenceInName.size(); j++) {
				ToBrickFileQueueElementDataObject mustBeDeleted  = foundWithSequenceInName.get(j);
				for (int i=0; i < toBrickDataList.size(); i++ ) {
					ToBrickFileQueueElementDataObject ele = toBrickDataList.get(i);
					if (mustBeDeleted.getFilename().toString().equals(ele.getFilename().toString())) {
						toBrickDataList.remove(ele);
						i=0;
					}
				}
			}
		} else {
			found = false;
		}
		logger.debug("<---- deleteContainingCharSequenceToBrick(" + filenamesequence + ") found = " + found);
		return found;
	}
	
	/**
	 * deletes a file from the list of to brick files and the matching file from the to brick directory
	 * @param filenamesequence the char sequence to search for in filenames
	 * @return true if file was found and deleted, otherwise false
	 */
	public synchronized boolean deleteContainingCharSequenceToBrickAndFile(String filenamesequence) {
		logger.debug("----> deleteContainingCharSequenceToBrick(" + filenamesequence + ")");
		// search for ident filename
		boolean found = false;
		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = findContainingCharSequenceToBrick(filenamesequence);
		if (foundWithSequenceInName.size() > 1) {
			logger.warn("WARNING: WE FOUND MORE THAN 1 FILE CONTAINING CHAR SEQUENCE [" + filenamesequence + "] IN NAME");
			found = true;
		} else if (foundWithSequenceInName.size() == 1) {
			found = true;
			// now we delete
			for(int j=0; j < foundWithSequenceInName.size(); j++) {
				ToBrickFileQueueElementDataObject mustBeDeleted  = foundWithSequenceInName.get(j);
				for (int i=0; i < toBrickDataList.size(); i++ ) {
					ToBrickFileQueueElementDataObject ele = toBrickDataList.get(i);
					if (mustBeDeleted.getFilename().toString().equals(ele.getFilename().toString())) {
						toBrickDataList.remove(ele);
						// in addition now we check if filesystem content is same as queue content
						String listentodir = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick");
						// The disk search matches the sequence anywhere in the full path,
						// directory included.
						ArrayList<File> withName = findFilesWithCharSequence(filenamesequence, listentodir);
						// more than one matching file on disk is left untouched
						if (withName.size() <= 1) {
							if (withName.size() == 1) {
								withName.get(0).delete();
							} else if (withName.size() == 0) {
								// This is thrown after the queue entry has been removed, and the
								// entry is not put back.
								throw new RuntimeException("ERROR: THIS CAN NOT BE - NAME CONTAINING [" + filenamesequence + "] MST BE PRESENT ON FILE DIRECTORY [" + listentodir + "] BUT IS NOT - EG> QUEUE AND FILESYSTEM ARE NOT CONSISTENT!!");
							} else {
								throw new RuntimeException("ERROR: THIS CAN NOT BE - FILE WITH NAME CONTAINING [" + filenamesequence + "] IN FILE DIRECTORY [" + listentodir + "] CAUSES A STATE WHICH IS NOT POSSIBLE!!");
							}
						}
						// reset counter for loop
						i=0;
					}
				}
			}
		} else {
			found = false;
		}
		logger.debug("<---- deleteContainingCharSequenceToBrick(" + filenamesequence + ") found = " + found);
		return found;
	}

	/**
	 * internal help method - lists the files (no directories) of a directory whose path contains a char sequence
	 * @param sequenceWeLookFor the char sequence to search for
	 * @param fileDirectory the directory to search in
	 * @return the matching files
	 */
	private ArrayList<File> findFilesWithCharSequence(String sequenceWeLookFor, String fileDirectory) {
		ArrayList<File> filesWithSeqInName = new ArrayList<File>();
		// listFiles returns null when the path is not a readable directory, so the directory must
		// exist before this is called.
		File folder = new File(fileDirectory);
		
		 for (final File fileEntry : folder.listFiles()) {
		        if (!fileEntry.isDirectory()) {
		        	// The match below runs on directory path plus separator plus name. A sequence
		        	// found in the directory path itself therefore matches every file in it.
		        	String nameOfFIle = folder.getPath() + System.getProperty("file.separator") + fileEntry.getName();
		        	if (nameOfFIle.contains(sequenceWeLookFor)) {
		        		filesWithSeqInName.add(new File(nameOfFIle));
		        	}
		        }
		 }
		return filesWithSeqInName;
	}

	/**
	 * internal help method - searches in filequeue for a file beginning with a special namepart
	 * @param  filenamebeginning the first part of the filename to search for
	 * @param  correlId the correlationi which needs to be part of filename
	 * @return a list of ToBrickFileQueueElementDataObjects holding this filename at beginning
	 */
	private ArrayList<ToBrickFileQueueElementDataObject> findInToBrickQueueFilename(String filenamebeginning, String correlId) {
		// This private helper takes no lock itself and relies on its synchronized callers.
		logger.info("----> findInToBrickQueueFilename(" + filenamebeginning +"," + correlId +")");
		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = new ArrayList<ToBrickFileQueueElementDataObject>();
		
		logger.debug("[" + correlId +"] toBrickDataList.size() = " + toBrickDataList.size());
		
		for (int i=0; i < toBrickDataList.size(); i++ ) {
			ToBrickFileQueueElementDataObject ele = toBrickDataList.get(i);
			logger.debug("[" + correlId +"] ele from to  bq: " + ele);
			// Only the bare, trimmed file name is tested against the start. The correlation id is
			// tested against the full path below, so an id that occurs in a directory name also
			// matches. The arguments are not trimmed here, unlike in
			// findInToBrickErrorListQueueFilename.
			String filename =  FileNameHelper.extractFilenameFromFullpath(ele.getFilename().toString()).trim();
			logger.debug("[" + correlId +"] ele filena   bq: " + filename);
			boolean filestart = filename.startsWith(filenamebeginning);
			boolean contains = filename.contains(correlId);
			logger.debug("[" + correlId +"] ele startwit bq: " + filestart +
					"\tcontains: " + contains );
			if ((filename.startsWith(filenamebeginning)) 
					&& (ele.getFilename().toString().contains(correlId))) {
				foundWithSequenceInName.add(ele);
				logger.debug("[" + correlId +"] we add [" + correlId +"] it to the tobrick returnlist");
			}
		}
		logger.info("<---- findInToBrickQueueFilename(" + filenamebeginning +"," + correlId +") retval size =" + foundWithSequenceInName.size());
		return foundWithSequenceInName;
	}

	/**
	 * internal help method - searches in error list queue for a file beginning with a special namepart
	 * @param  filenamebeginning the first part of the filename to search for
	 * @param  correlId the correlationi which needs to be part of filename
	 * @return a list of ToBrickErrorFileQueueElementDataObject holding this filename at beginning
	 */
	public synchronized ArrayList<ToBrickErrorFileQueueElementDataObject> findInToBrickErrorListQueueFilename(String filenamebeginning, String correlId) {
		logger.info("----> findInToBrickErrorListQueueFilename(" + filenamebeginning +"," + correlId +")");
		ArrayList<ToBrickErrorFileQueueElementDataObject> foundWithSequenceInName = new ArrayList<ToBrickErrorFileQueueElementDataObject>();
		
		logger.debug("[" + correlId +"] toBrickErrorDataList.size() = " + toBrickErrorDataList.size());
		
		for (int i=0; i < toBrickErrorDataList.size(); i++ ) {
			ToBrickErrorFileQueueElementDataObject ele = toBrickErrorDataList.get(i);
			logger.debug("[" + correlId +"] ele from err q: " + ele);
			String filename =  FileNameHelper.extractFilenameFromFullpath(ele.getFilename().toString()).trim();
			logger.debug("[" + correlId +"] ele filename q: " + filename);
			// Both arguments are trimmed, and both tests use the bare file name. A null argument
			// throws on trim.
			boolean filestart = filename.startsWith(filenamebeginning.trim());
			boolean contains = filename.contains(correlId.trim());
			logger.debug("[" + correlId +"] ele startwit q: " + filestart +
					"\tcontains: " + contains );
			if ((filename.startsWith(filenamebeginning.trim())) 
					&& (filename.contains(correlId.trim()))) {
				foundWithSequenceInName.add(ele);
				logger.debug("[" + correlId +"] we add [" + correlId +"] it to the error list returnlist");
			}
		}
		logger.info("<---- findInToBrickErrorListQueueFilename(" + filenamebeginning +"," + correlId +") retval size =" + foundWithSequenceInName.size());
		return foundWithSequenceInName;
	}
	
	/**
	 * internal help method - searches in filequeue for a file
	 * @param filenamesequence the char sequence to search for in filenames
	 * @return a list of ToBrickFileQueueElementDataObjects holding this filename
	 */
	private ArrayList<ToBrickFileQueueElementDataObject> findContainingCharSequenceToBrick(String filenamesequence) {
		logger.debug("----> findContainingCharSequenceToBrick(" + filenamesequence +")");
		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = new ArrayList<ToBrickFileQueueElementDataObject>();
		for (int i=0; i < toBrickDataList.size(); i++ ) {
			ToBrickFileQueueElementDataObject ele = toBrickDataList.get(i);
			// Matches anywhere in the full path string. An empty sequence matches every entry,
			// since every string contains the empty string.
			if (ele.getFilename().toString().contains(filenamesequence)) {
				foundWithSequenceInName.add(ele);
			}
		}
		logger.debug("<---- findContainingCharSequenceToBrick(" + filenamesequence +") retval size =" + foundWithSequenceInName.size());
		return foundWithSequenceInName;
	}
	
	@Override
	public synchronized String toString() {
		// The hash code tells different instances apart in log output.
		String toBrick = "toBrick QUEUE SIZE [" + toBrickDataList.size() + "]\tCONTENT OF: " + this.hashCode() + "\n";
		toBrick += "-S-T-A-R-T-TO-B-R-I-C-K-[" + toBrickDataList.size() + "]-------------" + " toBrick QUEUE\n";
		for (int i=0; i < toBrickDataList.size(); i++ ) {
			toBrick += "POS[" + i + "]\t" + toBrickDataList.get(i) + "\n";
		}
		toBrick += "-E-N-D-----TO-B-R-I-C-K------------ \n";
		String toBrickError = "toBrickError QUEUE SIZE [" + toBrickErrorDataList.size() + "]\tCONTENT OF: " + this.hashCode() + "\n";
		toBrickError += "-S-T-A-R-T--E-R-R-O-R-[" + toBrickErrorDataList.size() + "]----------- " + "toBrickError QUEUE\n";
		for (int i=0; i < toBrickErrorDataList.size(); i++ ) {
			toBrickError += "["  + i + "]\t" + toBrickErrorDataList.get(i) + "\n";
		}
		toBrickError += "-E-N-D------E-R-R-O-R------------ \n";
		
		return toBrick + toBrickError;		
	}


	/**
	 * @return the number of toBrickError entries in the datalist
	 */
	public int errorCount() {
		return toBrickErrorDataList.size();
	}
	
	/**
	 * @return the number of toBrick entries in the datalist
	 */
	public int toBrickCount() {
		return toBrickDataList.size();
	}


}
