package com.jalmefen.sensors.xbee;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.util.FileNameHelper;
import com.jalmefen.sensors.xbee.dto.ToBrickErrorFileQueueElementDataObject;
import com.jalmefen.sensors.xbee.dto.ToBrickFileQueueElementDataObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * XBee-Data-Queue, holding the files to be sent to the brick and the files
 * that failed to be sent (error list). Elements are identified by their
 * filename.
 */
public class XBeeDataQueueSingleton implements Serializable {

	/****************************************************************************
	 * CLASS MEMBERS
	 ****************************************************************************/
	/**
	 * SERIAL UID
	 */
	private static final long				serialVersionUID			= 216292712180630124L;
	private static final Logger				logger						= Logger.getLogger (XBeeDataQueueSingleton.class);
	/**
	 * the instance holds an array of {@link ToBrickFileQueueElementDataObject} that need treatment.
	 */
	private static XBeeDataQueueSingleton	instance					= null;

	/****************************************************************************
	 * INSTANCE MEMBERS
	 ****************************************************************************/
	/**
	 * List of the received files do be sent to the brick.
	 */
	private ArrayList<ToBrickFileQueueElementDataObject>		toBrickDataList				= new ArrayList<ToBrickFileQueueElementDataObject> ();
	/**
	 * List of the brick errors which failed to be sent to the brick.
	 */
	private ArrayList<ToBrickErrorFileQueueElementDataObject>	toBrickErrorDataList	= new ArrayList<ToBrickErrorFileQueueElementDataObject> ();

	/**
	 * Returns the live list, not a copy; changes made through it bypass the lock and the
	 * filename-uniqueness check of addToBrick.
	 */
	public ArrayList<ToBrickFileQueueElementDataObject> obtainToBrickDataList() {
		return this.toBrickDataList;
	}

	/**
	 * Returns the live error list, not a copy; changes made through it bypass the lock and the
	 * uniqueness check of addToBrickError.
	 */
	public ArrayList<ToBrickErrorFileQueueElementDataObject> obtainToBrickErrorDataList() {
		return this.toBrickErrorDataList;
	}

	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static synchronized XBeeDataQueueSingleton getInstance() {
		if (instance == null)
			instance = new XBeeDataQueueSingleton ();

		return instance;
	}

	/**
	 * Add the received xbee dataobject to the list.
	 * 
	 * @param in
	 * @throws RuntimeException
	 *             if an element with the same filename already exists in the
	 *             queue
	 */
	public synchronized int addToBrick(ToBrickFileQueueElementDataObject in) {

		logger.debug ("----> addToBrick(" + in + ")");
		boolean found = false;
		for (int i = 0; i < this.toBrickDataList.size (); i++) {
			ToBrickFileQueueElementDataObject ele = this.toBrickDataList.get (i);

			// Two elements count as the same when the string forms of their filenames are equal; a
			// duplicate makes the whole add fail and leaves the list unchanged.
			if (ele.getFilename ().toString ().equals (in.getFilename ().toString ())) {
				found = true;
				break;
			}
		}

		if (found) {
			logger.error ("ERROR: THIS FILE WIth NAME [" + in.getFilename () + "] ALREADY EXISTS");
			throw new RuntimeException ("ERROR: THIS FILE WIth NAME [" + in.getFilename () + "] ALREADY EXISTS");
		}
		else {
			this.toBrickDataList.add (in);
			logger.debug ("<---- addToBrick(" + in + ") size =" + this.toBrickDataList.size ());
			// Returns the queue size after the add, for example 3 when two elements were already
			// queued.
			return this.toBrickDataList.size ();
		}
	}
	
	public int countToBrickDataList() {
		return this.toBrickCount();
	}

	/**
	 * Add the dataobject to the error list.
	 * 
	 * @param in
	 * @throws RuntimeException
	 *             if an element with the same filename already exists in the
	 *             error list
	 */
	private synchronized int addToBrickError(ToBrickErrorFileQueueElementDataObject in) {

		logger.debug ("----> addToBrickError(" + in + ")");
		boolean found = false;
		for (int i = 0; i < this.toBrickErrorDataList.size (); i++) {
			ToBrickErrorFileQueueElementDataObject ele = this.toBrickErrorDataList.get (i);

			// Same uniqueness rule as addToBrick, applied to the error list only; an entry may
			// share its filename with one still in the queue.
			if (ele.getFilename ().toString ().equals (in.getFilename ().toString ())) {
				found = true;
				break;
			}
		}

		if (found) {
			logger.error ("ERROR: THIS FILE WIth NAME [" + in.getFilename () + "] ALREADY EXISTS");
			throw new RuntimeException ("ERROR: THIS FILE WIth NAME [" + in.getFilename ()
					+ "] ALREADY EXISTS IN QUEUE ToBrickError");
		}
		else {
			this.toBrickErrorDataList.add (in);
			logger.debug ("<---- addToBrickError(" + in + ") size =" + this.toBrickErrorDataList.size ());
			return this.toBrickErrorDataList.size ();
		}

	}

	/**
	 * returns and deletes the packet in the queue that has the lowest receivedTimeStamp. See also
	 * {@link #readOldestToBrick()} which returns but does not delete in the
	 * queue the object.
	 * 
	 * @return the oldest element or null if the queue is empty
	 */
	public synchronized ToBrickFileQueueElementDataObject takeOldestToBrick() {
		logger.debug ("----> takeOldestToBrick()");
		ToBrickFileQueueElementDataObject oldest = new ToBrickFileQueueElementDataObject ();
		if (this.toBrickDataList.size () != 0) {
			for (int i = 0; i < this.toBrickDataList.size (); i++) {
				ToBrickFileQueueElementDataObject ele = this.toBrickDataList.get (i);
				// The scan starts from a placeholder made by the no-argument constructor and keeps
				// an element only if its timestamp is strictly before the current best, so among
				// equal timestamps the one earliest in the list wins.
				if (ele.getReceivedTimestamp ().before (oldest.getReceivedTimestamp ())) {
					oldest = ele;
				}
			}

			// If no element's timestamp is before the placeholder's, the placeholder is still held
			// here; its null filename marks that case, and an exception is thrown instead of
			// returning it.
			if (oldest.getFilename () == null) {
				logger.error ("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
				throw new RuntimeException ("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");

			}
			else {
				// remove relies on the element's equals; false means the list no longer holds the
				// chosen element, which is treated as an inconsistent queue.
				boolean isSucess = this.toBrickDataList.remove (oldest);
				if (!isSucess) {
					logger.error ("ERROR: list inconsistent - WANTED TO REMOVE OBJ [" + oldest + "]");
					throw new RuntimeException ("ERROR: list inconsistent - WANTED TO REMOVE OBJ [" + oldest + "]");
				}
			}

		}
		else {
			oldest = null;
		}
		logger.debug ("<---- takeOldestToBrick() oldest= " + oldest);
		return oldest;
	}

	/**
	 * flushes all entries from the error list and returns them.
	 * 
	 * @return
	 */
	public synchronized ArrayList<ToBrickErrorFileQueueElementDataObject> flushToBrickError() {
		ArrayList<ToBrickErrorFileQueueElementDataObject> retVal = new ArrayList<ToBrickErrorFileQueueElementDataObject> ();
		while (true) {
			// Each call takes the current oldest, so the result is ordered oldest first; the
			// nested synchronized call re-enters the lock already held. An empty error list yields
			// an empty list, never null.
			ToBrickErrorFileQueueElementDataObject element = takeOldestToBrickError ();
			if (element == null)
				break;
			else
				retVal.add (element);
		}
		return retVal;
	}

	/**
	 * returns and deletes the element in the error list that has the lowest
	 * receivedTimeStamp.
	 * 
	 * @return the oldest error element or null if the error list is empty
	 */
	public synchronized ToBrickErrorFileQueueElementDataObject takeOldestToBrickError() {
		logger.debug ("----> takeOldestToBrickError()");
		// Same placeholder scan as takeOldestToBrick, applied to the error list.
		ToBrickErrorFileQueueElementDataObject oldest = new ToBrickErrorFileQueueElementDataObject ();
		if (this.toBrickErrorDataList.size () != 0) {
			for (int i = 0; i < this.toBrickErrorDataList.size (); i++) {
				ToBrickErrorFileQueueElementDataObject ele = this.toBrickErrorDataList.get (i);
				if (ele.getReceivedTimestamp ().before (oldest.getReceivedTimestamp ())) {
					oldest = ele;
				}
			}

			if (oldest.getFilename () == null) {
				logger.error ("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
				throw new RuntimeException ("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");

			}
			else {
				boolean isSucess = this.toBrickErrorDataList.remove (oldest);
				if (!isSucess) {
					logger.error ("ERROR: list inconsistent - WANTED TO REMOVE OBJ [" + oldest + "]");
					throw new RuntimeException ("ERROR: list inconsistent - WANTED TO REMOVE OBJ [" + oldest + "]");
				}
			}

		}
		else {
			oldest = null;
		}

		logger.debug ("<---- takeOldestToBrickError() oldest= " + oldest);
		return oldest;
	}

	/**
	 * Same as {@link #readOldestToBrick(int)}, but waits the given time
	 * before returning if an element was found.
	 * 
	 * @param retries
	 * @param timeout
	 * @return
	 */
	public ToBrickFileQueueElementDataObject readOldestToBrick(int retries, long timeout) {

		logger.debug ("----> readOldestToBrick(" + retries + ", " + timeout + ")");
		ToBrickFileQueueElementDataObject val = readOldestToBrick(retries);
		if (val != null)
			try {
				// The lock on this object is not held while sleeping, so other threads can use the
				// queue meanwhile. An interrupt ends the sleep early, is logged and kept on the
				// thread, and the element is still returned.
				Thread.sleep (timeout);
			}
			catch (Exception ex) {
				logger.error (ex);
				if (ex instanceof InterruptedException)
					Thread.currentThread ().interrupt ();
			}
		logger.debug ("<---- readOldestToBrick(" + retries + ", " + timeout + ")");
		return val;
	}

	/**
	 * returns a reference to the element in the queue that has the lowest
	 * receivedTimeStamp and whose filename contains the given type. Its
	 * reading counter is incremented.
	 * 
	 * if the element was read more than retries times it is moved to the
	 * error list and removed from the queue, but still returned.
	 * 
	 * @param retries
	 * @param type
	 * @return the element or null if no element of this type is queued
	 */
	public synchronized ToBrickFileQueueElementDataObject readOldestToBrickWithType(int retries, String type) {

		ToBrickFileQueueElementDataObject oldest = null;
		oldest = new ToBrickFileQueueElementDataObject ();
		boolean found = false;
		if (this.toBrickDataList.size () != 0) {
			for (int i = 0; i < this.toBrickDataList.size (); i++) {
				ToBrickFileQueueElementDataObject ele = this.toBrickDataList.get (i);
				// The timestamp test comes before the type test, so until the first match the
				// comparison is against the placeholder; after that only elements of the wanted
				// type can replace the current best.
				if (ele.getReceivedTimestamp ().before (oldest.getReceivedTimestamp ())) {
					String fname = FileNameHelper.extractFilenameFromFullpath (ele.getFilename ().getName ());
					// Matching is by substring on the extracted name, so a type such as "COMMAND_"
					// also matches a name that merely contains it anywhere.
					if (fname.contains (type)) {
						oldest = ele;
						found = true;
					}
				}
			}

			if (found) {
				if (oldest.getFilename () == null) {
					logger.error ("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
					throw new RuntimeException ("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
				}
				else {
					oldest.incrementReadingCounter ();

					// The counter is incremented before this test. With retries = 3, reads that
					// leave the counter at 3 or less keep the element queued; the read that raises
					// it to 4 moves it to the error list, and the element is still returned to the
					// caller.
					if (retries < oldest.getReadingCounter ()) {
						logger.debug ("[" + retries + "]  < oldest.getReadingCounter() =[ " + oldest + "] MOVE TO ERROR QUEUE");
						moveFromToBrickToErrorList (oldest, "TOO_MANY_TRIES");
					}
				}
			}
			else {
				oldest = null;
			}
		}
		else {
			oldest = null;
		}
		return oldest;
	}

	/**
	 * returns a reference to the element in the queue that has the lowest
	 * receivedTimeStamp, preferring heartbeat files, then command files. Its
	 * reading counter is incremented.
	 * 
	 * if the element was read more than retries times it is moved to the
	 * error list and removed from the queue, but still returned.
	 * 
	 * @param retries
	 * @return the element or null if the queue is empty
	 */
	public synchronized ToBrickFileQueueElementDataObject readOldestToBrick(int retries) {

		ToBrickFileQueueElementDataObject oldest = null;
		// Order of preference: the oldest heartbeat file, then the oldest command file, then the
		// oldest of any kind. Each pass that finds an element increments its counter, and the
		// first pass that finds one ends the search.
		oldest = readOldestToBrickWithType (retries, "HEARTBEAT_");
		if (oldest == null)
			oldest = readOldestToBrickWithType (retries, "COMMAND_");
		// Reached only when no queued name contains either prefix; the general scan then applies
		// the same placeholder check and retry rule.
		if (oldest == null) {
			oldest = new ToBrickFileQueueElementDataObject ();
			if (this.toBrickDataList.size () != 0) {
				for (int i = 0; i < this.toBrickDataList.size (); i++) {
					ToBrickFileQueueElementDataObject ele = this.toBrickDataList.get (i);
					if (ele.getReceivedTimestamp ().before (oldest.getReceivedTimestamp ())) {
						oldest = ele;
					}
				}

				if (oldest.getFilename () == null) {
					logger.error ("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
					throw new RuntimeException ("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
				}
				else {
					oldest.incrementReadingCounter ();

					if (retries < oldest.getReadingCounter ()) {
						logger.debug ("[" + retries + "]  < oldest.getReadingCounter() =[ " + oldest + "] MOVE TO ERROR QUEUE");
						moveFromToBrickToErrorList (oldest, "TOO_MANY_TRIES");
					}
				}

			}
			else {
				oldest = null;
			}
		}
		return oldest;
	}

	/**
	 * returns a reference to packet in the queue that has the lowest
	 * receivedTimeStamp without removing it from the queue. If the queue is
	 * empty, then null is returned.
	 * 
	 * @return
	 */
	public synchronized ToBrickFileQueueElementDataObject readOldestToBrick() {
		logger.debug ("----> readOldestToBrick()");
		ToBrickFileQueueElementDataObject oldest = new ToBrickFileQueueElementDataObject ();
		if (this.toBrickDataList.size () != 0) {
			for (int i = 0; i < this.toBrickDataList.size (); i++) {
				ToBrickFileQueueElementDataObject ele = this.toBrickDataList.get (i);
				if (ele.getReceivedTimestamp ().before (oldest.getReceivedTimestamp ())) {
					oldest = ele;
				}
			}

			// The element is neither removed nor has its reading counter changed.
			if (oldest.getFilename () == null) {
				logger.error ("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
				throw new RuntimeException ("ERROR: THIS FILE WIth NAME [NULL] SHOULD NOT EXIST - ITS THE DUMMY CONSTRUCTOR - AND SHOULD HAVE BE REPLACED");
			}
		}
		else {
			oldest = null;
		}
		logger.debug ("<---- readOldestToBrick() oldest = " + oldest);
		return oldest;

	}

	/**
	 * Deletes the object from the queue with the given filename. It is up to the user of this class to assure,
	 * that this filename refers to a file that was processed and must be deleted
	 * from the queue beeing sure, that it will never be retried again. We will
	 * not close the file or delete it - this must be done from the caller. see
	 * also {@link #findFilesWithCharSequence(String, String)} and
	 * {@link #deleteContainingCharSequenceToBrickAndFile(String)} to see how
	 * this is done.
	 * 
	 * @param filename
	 */
	public synchronized boolean deleteToBrick(String filename) {
		logger.debug ("----> deleteToBrick(" + filename + ")");
		boolean found = false;
		for (int i = 0; i < this.toBrickDataList.size (); i++) {
			ToBrickFileQueueElementDataObject ele = this.toBrickDataList.get (i);

			// Exact match on the whole filename string, not a substring; the loop stops after the
			// first hit, and addToBrick allows at most one element per name.
			if (ele.getFilename ().toString ().equals (filename)) {
				this.toBrickDataList.remove (ele);
				found = true;
				break;
			}
		}
		logger.debug ("<---- deleteToBrick(" + filename + ") found= " + found);
		return found;
	}

	/**
	 * Deletes the object with the same filename from the queue. It is up to the user of this class to assure,
	 * that this filename refers to a file that was processed and must be deleted
	 * from the queue beeing sure, that it will never be retried again. We will
	 * not close the file or delete it - this must be done from the caller. see
	 * also {@link #findFilesWithCharSequence(String, String)} and
	 * {@link #deleteContainingCharSequenceToBrickAndFile(String)} to see how
	 * this is done.
	 * 
	 * @param element
	 */
	public synchronized boolean deleteToBrick(ToBrickFileQueueElementDataObject element) {
		logger.debug ("----> deleteToBrick(" + element + ")");
		boolean found = false;
		for (int i = 0; i < this.toBrickDataList.size (); i++) {
			ToBrickFileQueueElementDataObject ele = this.toBrickDataList.get (i);

			// Matches by filename string, not object identity, so a different object with the same
			// filename removes the queued one.
			if (ele.getFilename ().toString ().equals (element.getFilename ().toString())) {
				this.toBrickDataList.remove (ele);
				found = true;
				break;
			}
		}
		logger.debug ("<---- deleteToBrick(" + element + ") found=" + found);
		return found;
	}

	/**
	 * Moves all elements whose filename contains the given sequence from the
	 * queue to the error list. We will not close the file or delete it - this
	 * must be done from the caller.
	 * 
	 * @param filenamesequence
	 * @param errorMsg
	 * @return the number of elements moved
	 */
	public synchronized int moveFromToBrickToErrorListContainingCharSequence(String filenamesequence, String errorMsg) {
		logger.debug ("----> moveFromToBrickToErrorListContainingCharSequence(" + filenamesequence + ", " + errorMsg + ")");
		int found = 0;

		// The match list is taken once before the loop, so removals inside the loop do not shorten
		// it; each match gets its own error entry and the returned count is the number of matches.
		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = findContainingCharSequenceToBrick (filenamesequence);

		for (int i = 0; i < foundWithSequenceInName.size (); i++) {
			ToBrickFileQueueElementDataObject ele = foundWithSequenceInName.get (i);
			ToBrickErrorFileQueueElementDataObject err = new ToBrickErrorFileQueueElementDataObject (ele, errorMsg);
			addToBrickError (err);
			deleteToBrick (ele);
			found ++;
		}

		logger.debug ("<---- moveFromToBrickToErrorListContainingCharSequence(" + filenamesequence + ", " + errorMsg + ") found ="
				+ found);
		return found;
	}

	/**
	 * Moves the element from the queue to the error list. We will not close
	 * the file or delete it - this must be done from the caller.
	 * 
	 * @param element
	 * @param errorMsg
	 */
	private synchronized void moveFromToBrickToErrorList(ToBrickFileQueueElementDataObject element, String errorMsg) {
		logger.debug ("----> moveFromToBrickToErrorList(" + element + ", " + errorMsg + ")");

		// The error entry is added before the queue entry is removed; if the error list already
		// holds the same filename, addToBrickError throws and the element stays in the queue.
		ToBrickErrorFileQueueElementDataObject err = new ToBrickErrorFileQueueElementDataObject (element, errorMsg);
		addToBrickError (err);
		deleteToBrick (element);

		logger.debug ("<---- moveFromToBrickToErrorList(" + element + ", " + errorMsg + ")");
	}

	/**
	 * Takes the object from the queue with a filename that contains the given char sequence from the queue
	 * beeing sure, that it will never be retried again!!!. We will not delete
	 * the corresponding file - this must be done from the caller. see also
	 * {@link #findFilesWithCharSequence(String, String)} to see how this is done.
	 * 
	 * @param filenamesequence
	 */
	public synchronized ToBrickFileQueueElementDataObject takeContainingCharSequenceToBrick(String filenamesequence) {
		logger.debug ("----> takeContainingCharSequenceToBrick(" + filenamesequence + ")");
		ToBrickFileQueueElementDataObject found = null;

		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = findContainingCharSequenceToBrick (filenamesequence);
		// Several matches: only a warning is logged, nothing is removed and null is returned, so a
		// caller must pass a sequence that identifies one element.
		if (foundWithSequenceInName.size () > 1) {
			logger.warn ("WARNING: WE FOUND MORE THAN 1 FILE CONTAINING CHAR SEQUENCE [" + filenamesequence + "] IN NAME");

		}
		else if (foundWithSequenceInName.size () == 1) {
			found = foundWithSequenceInName.get (0);

			for (int j = 0; j < foundWithSequenceInName.size (); j++) {

				ToBrickFileQueueElementDataObject mustBeDeleted = foundWithSequenceInName.get (j);

				for (int i = 0; i < this.toBrickDataList.size (); i++) {

					ToBrickFileQueueElementDataObject ele = this.toBrickDataList.get (i);

					if (mustBeDeleted.getFilename ().toString ().equals (ele.getFilename ().toString ())) {
						this.toBrickDataList.remove (ele);
						i = 0;
					}
				}

			}

		}
		else if (foundWithSequenceInName.size () == 0) {
			found = null;
		}
		logger.debug ("<---- takeContainingCharSequenceToBrick(" + filenamesequence + ") found = " + found);
		return found;
	}
	/**
	 * Reads, without removing it, the single element whose filename contains
	 * the given sequence.
	 * @param filenamesequence
	 * @return the element or null if none or more than one matches
	 */
	public synchronized ToBrickFileQueueElementDataObject readContainingCharSequenceToBrick(String filenamesequence) {
		logger.debug ("----> readContainingCharSequenceToBrick(" + filenamesequence + ")");
		ToBrickFileQueueElementDataObject found = null;

		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = findContainingCharSequenceToBrick (filenamesequence);
		// Read-only lookup. Several matches give null, the same result as none, with only the
		// warning to tell them apart.
		if (foundWithSequenceInName.size () > 1) {
			logger.warn ("WARNING: WE FOUND MORE THAN 1 FILE CONTAINING CHAR SEQUENCE [" + filenamesequence + "] IN NAME");

		}
		else if (foundWithSequenceInName.size () == 1) {
			found = foundWithSequenceInName.get (0);

		}
		else if (foundWithSequenceInName.size () == 0) {
			found = null;
		}
		logger.debug ("<---- readContainingCharSequenceToBrick(" + filenamesequence + ")");
		return found;
	}

	public synchronized ToBrickFileQueueElementDataObject readContainingCharSequenceToBrick(String filenamestart, String correlid) {
		logger.debug ("----> readContainingCharSequenceToBrick(" + filenamestart + ", " + correlid + ")");

		ToBrickFileQueueElementDataObject found = null;

		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = findInToBrickQueueFilename (filenamestart, correlid);
		// Lookup by filename prefix and correlation id; ambiguous and absent matches both give
		// null, each with a warning.
		if (foundWithSequenceInName.size () > 1) {
			logger.warn ("WARNING: WE FOUND IN toBrICK QUEUE MORE THAN  1 ENTRY REFERRING TO FILE STARTING WITH [" + filenamestart
					+ "] AND CORREL ID [" + correlid + "]");

		}
		else if (foundWithSequenceInName.size () == 1) {
			found = foundWithSequenceInName.get (0);

		}
		else {
			logger.warn ("WARNING: WE FOUND IN toBrICK QUEUE NO ENTRY REFERRING TO FILE STARTING WITH [" + filenamestart
					+ "] AND CORREL ID [" + correlid + "]");
			found = null;
		}
		logger.debug ("<---- readContainingCharSequenceToBrick(" + filenamestart + ", " + correlid + ")");

		return found;
	}

	public synchronized boolean deleteContainingCharSequenceToBrick(String filenamestart, String correlid) {

		logger.debug ("----> deleteContainingCharSequenceToBrick(" + filenamestart + ", " + correlid + ")");
		boolean found = false;

		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = findInToBrickQueueFilename (filenamestart, correlid);
		// Several matches: a warning is logged, the queue is left unchanged, and true is still
		// returned.
		if (foundWithSequenceInName.size () > 1) {
			logger.warn ("WARNING: WE FOUND MORE THAN 1 toBRICK ENTRY HOLDING A FILENAME STARTING WITH [" + filenamestart
					+ "] AND CORREL ID [" + correlid + "] IN NAME");
			found = true;

		}
		else if (foundWithSequenceInName.size () == 1) {
			found = true;

			for (int j = 0; j < foundWithSequenceInName.size (); j++) {

				ToBrickFileQueueElementDataObject mustBeDeleted = foundWithSequenceInName.get (j);

				for (int i = 0; i < this.toBrickDataList.size (); i++) {

					ToBrickFileQueueElementDataObject ele = this.toBrickDataList.get (i);

					if (mustBeDeleted.getFilename ().toString ().equals (ele.getFilename ().toString ())) {
						this.toBrickDataList.remove (ele);
						i = 0;
					}
				}

			}

		}
		else if (foundWithSequenceInName.size () == 0) {
			logger.warn ("WARNING: WE FOUND 0 NO toBRICK ENTRY HOLDING A FILENAME STARTING WITH [" + filenamestart
					+ "] AND CORREL ID [" + correlid + "] IN NAME");
			found = false;
		}
		logger.debug ("<---- deleteContainingCharSequenceToBrick(" + filenamestart + ", " + correlid + ") removed = " + found);

		return found;
	}

	public synchronized int deleteContainingCharSequenceToBrickErrorList(String filenamestart, String correlid) {

		logger.debug ("----> deleteContainingCharSequenceToBrickErrorList(" + filenamestart + ", " + correlid + ")");
		int delCounter = 0;

		ArrayList<ToBrickErrorFileQueueElementDataObject> foundWithSequenceInName = findInToBrickErrorListQueueFilename (filenamestart, correlid);
		// Several matches remove nothing and return 0, the same as no match; only a single match
		// is deleted and counted.
		if (foundWithSequenceInName.size () > 1) {
			logger.warn ("WARNING: WE FOUND MORE THAN 1 toBRICK ERROR LIST ENTRY HOLDING A FILENAME STARTING WITH [" + filenamestart
					+ "] AND CORREL ID [" + correlid + "] IN NAME");
			delCounter = 0;

		}
		else if (foundWithSequenceInName.size () == 1) {
			delCounter = 0;

			for (int j = 0; j < foundWithSequenceInName.size (); j++) {

				ToBrickErrorFileQueueElementDataObject mustBeDeleted = foundWithSequenceInName.get (j);

				for (int i = 0; i < this.toBrickErrorDataList.size (); i++) {

					ToBrickErrorFileQueueElementDataObject ele = this.toBrickErrorDataList.get (i);

					if (mustBeDeleted.getFilename ().toString ().equals (ele.getFilename ().toString ())) {
						this.toBrickErrorDataList.remove (ele);
						delCounter ++;
						i = 0;
					}
				}

			}

		}
		else if (foundWithSequenceInName.size () == 0) {
			logger.warn ("WARNING: WE FOUND 0 NO toBRICK ERROR LIST  ENTRY HOLDING A FILENAME STARTING WITH [" + filenamestart
					+ "] AND CORREL ID [" + correlid + "] IN NAME");
			delCounter = 0;
		}
		logger.debug ("<---- deleteContainingCharSequenceToBrickErrorList(" + filenamestart + ", " + correlid + ") removed = " + delCounter);

		return delCounter;
	}

	/**
	 * Deletes the object from the queue with a filename that contains the given char sequence from the queue
	 * beeing sure, that it will never be retried again!!!. We will not delete
	 * the corresponding file - this must be done from the caller. see also
	 * {@link #findFilesWithCharSequence(String, String)} and
	 * {@link #deleteContainingCharSequenceToBrickAndFile(String)} to see how
	 * this is done.
	 * 
	 * @param filenamesequence
	 */
	public synchronized boolean deleteContainingCharSequenceToBrick(String filenamesequence) {
		logger.debug ("----> deleteContainingCharSequenceToBrick(" + filenamesequence + ")");
		boolean found = false;

		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = findContainingCharSequenceToBrick (filenamesequence);
		// Several matches: the queue is left unchanged but true is returned; only a single match
		// is removed.
		if (foundWithSequenceInName.size () > 1) {
			logger.warn ("WARNING: WE FOUND MORE THAN 1 FILE CONTAINING CHAR SEQUENCE [" + filenamesequence + "] IN NAME");
			found = true;

		}
		else if (foundWithSequenceInName.size () == 1) {
			found = true;

			for (int j = 0; j < foundWithSequenceInName.size (); j++) {

				ToBrickFileQueueElementDataObject mustBeDeleted = foundWithSequenceInName.get (j);

				for (int i = 0; i < this.toBrickDataList.size (); i++) {

					ToBrickFileQueueElementDataObject ele = this.toBrickDataList.get (i);

					if (mustBeDeleted.getFilename ().toString ().equals (ele.getFilename ().toString ())) {
						this.toBrickDataList.remove (ele);
						i = 0;
					}
				}

			}

		}
		else if (foundWithSequenceInName.size () == 0) {
			found = false;
		}
		logger.debug ("<---- deleteContainingCharSequenceToBrick(" + filenamesequence + ") found = " + found);

		return found;

	}

	// Removes the matching queue entry and also deletes its file in the
	// directory configured as filetrigger.dir.tobrick.
	public synchronized boolean deleteContainingCharSequenceToBrickAndFile(String filenamesequence) {
		logger.debug ("----> deleteContainingCharSequenceToBrick(" + filenamesequence + ")");
		boolean found = false;

		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = findContainingCharSequenceToBrick (filenamesequence);
		// Several matches: neither the queue nor any file is touched, yet true is returned.
		if (foundWithSequenceInName.size () > 1) {
			logger.warn ("WARNING: WE FOUND MORE THAN 1 FILE CONTAINING CHAR SEQUENCE [" + filenamesequence + "] IN NAME");
			found = true;

		}
		else if (foundWithSequenceInName.size () == 1) {
			found = true;

			for (int j = 0; j < foundWithSequenceInName.size (); j++) {

				ToBrickFileQueueElementDataObject mustBeDeleted = foundWithSequenceInName.get (j);

				for (int i = 0; i < this.toBrickDataList.size (); i++) {

					ToBrickFileQueueElementDataObject ele = this.toBrickDataList.get (i);

					if (mustBeDeleted.getFilename ().toString ().equals (ele.getFilename ().toString ())) {
						// The queue entry is removed before the file is looked up, so the
						// exception thrown below for a missing file leaves the queue without the
						// entry.
						this.toBrickDataList.remove (ele);

						String listentodir = PropertiesFileReader.getInstance ().getProperty ("filetrigger.dir.tobrick");
						// The directory comes from the filetrigger.dir.tobrick property, and files
						// are matched with the same sequence against their full path, directory
						// included.
						ArrayList<File> withName = findFilesWithCharSequence (filenamesequence, listentodir);
						if (withName.size () > 1) {
							// several matching files: none of them is deleted
						}
						else if (withName.size () == 1) {
							File fileTodel = withName.get (0);
							fileTodel.delete ();
						}
						else if (withName.size () == 0) {
							throw new RuntimeException ("ERROR: THIS CAN NOT BE - NAME CONTAINING [" + filenamesequence
									+ "] MST BE PRESENT ON FILE DIRECTORY [" + listentodir + "] BUT IS NOT - EG> QUEUE AND FILESYSTEM ARE NOT CONSISTENT!!");
						}
						i = 0;
					}
				}

			}

		}
		else if (foundWithSequenceInName.size () == 0) {
			found = false;
		}
		logger.debug ("<---- deleteContainingCharSequenceToBrick(" + filenamesequence + ") found = " + found);
		return found;
	}

	/**
	 * Lists the files (no directories) in the given directory whose path
	 * contains the given char sequence.
	 * 
	 * @param sequenceWeLookFor
	 * @param fileDirectory
	 */
	private ArrayList<File> findFilesWithCharSequence(String sequenceWeLookFor, String fileDirectory) {
		ArrayList<File> filesWithSeqInName = new ArrayList<File> ();

		File folder = new File (fileDirectory);

		// listFiles returns null when the path is not a readable directory, and the loop then
		// throws NullPointerException.
		for (final File fileEntry : folder.listFiles ()) {
			if (fileEntry.isDirectory ()) {
				// nothing - we have to read files here
			}
			else {
				// The match is against directory path plus name, so a sequence that occurs in the
				// directory path matches every file in it.
				String nameOfFIle = folder.getPath () + System.getProperty ("file.separator") + fileEntry.getName ();
				if (nameOfFIle.contains (sequenceWeLookFor)) {
					File f = new File (nameOfFIle);
					filesWithSeqInName.add (f);
				}
			}
		}

		return filesWithSeqInName;
	}

	/**
	 * Finds the queue elements whose filename starts with the given string
	 * and contains the correlid.
	 * @param filenamebeginning
	 * @param correlId
	 * @return
	 */
	private ArrayList<ToBrickFileQueueElementDataObject> findInToBrickQueueFilename(String filenamebeginning, String correlId) {
		logger.info ("----> findInToBrickQueueFilename(" + filenamebeginning + "," + correlId + ")");

		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = new ArrayList<ToBrickFileQueueElementDataObject> ();
		logger.debug ("[" + correlId + "] toBrickDataList.size() = " + this.toBrickDataList.size ());
		for (int i = 0; i < this.toBrickDataList.size (); i++) {
			ToBrickFileQueueElementDataObject ele = this.toBrickDataList.get (i);
			logger.debug ("[" + correlId + "] ele from to  bq: " + ele);
			String filename = FileNameHelper.extractFilenameFromFullpath (ele.getFilename ().toString ()).trim ();
			logger.debug ("[" + correlId + "] ele filena   bq: " + filename);
			boolean filestart = filename.startsWith (filenamebeginning);
			boolean contains = filename.contains (correlId);
			logger.debug ("[" + correlId + "] ele startwit bq: " + filestart + "\tcontains: " + contains);

			// The prefix is tested on the extracted, trimmed name, but the correlation id on the
			// full filename string, so an id that appears only in the directory part still matches
			// here.
			if (filename.startsWith (filenamebeginning) && ele.getFilename ().toString ().contains (correlId)) {
				foundWithSequenceInName.add (ele);
				logger.debug ("[" + correlId + "] we add [" + correlId + "] it to the tobrick returnlist");
			}
		}

		logger.info ("<---- findInToBrickQueueFilename(" + filenamebeginning + "," + correlId + ") retval size =" + foundWithSequenceInName.size ());
		return foundWithSequenceInName;
	}
	/**
	 * Finds the error list elements whose filename starts with the given
	 * string and contains the correlid.
	 * @param filenamebeginning
	 * @param correlId
	 * @return
	 */
	public synchronized ArrayList<ToBrickErrorFileQueueElementDataObject> findInToBrickErrorListQueueFilename(String filenamebeginning,
			String correlId) {
		logger.info ("----> findInToBrickErrorListQueueFilename(" + filenamebeginning + "," + correlId + ")");

		ArrayList<ToBrickErrorFileQueueElementDataObject> foundWithSequenceInName = new ArrayList<ToBrickErrorFileQueueElementDataObject> ();
		logger.debug ("[" + correlId + "] toBrickErrorDataList.size() = " + this.toBrickErrorDataList.size ());
		for (int i = 0; i < this.toBrickErrorDataList.size (); i++) {
			ToBrickErrorFileQueueElementDataObject ele = this.toBrickErrorDataList.get (i);
			logger.debug ("[" + correlId + "] ele from err q: " + ele);
			String filename = FileNameHelper.extractFilenameFromFullpath (ele.getFilename ().toString ()).trim ();
			logger.debug ("[" + correlId + "] ele filename q: " + filename);
			boolean filestart = filename.startsWith (filenamebeginning.trim ());
			boolean contains = filename.contains (correlId.trim ());
			logger.debug ("[" + correlId + "] ele startwit q: " + filestart + "\tcontains: " + contains);

			// Unlike the queue search, both arguments are trimmed and both tests use only the
			// extracted name.
			if (filename.startsWith (filenamebeginning.trim ()) && filename.contains (correlId.trim ())) {
				foundWithSequenceInName.add (ele);
				logger.debug ("[" + correlId + "] we add [" + correlId + "] it to the error list returnlist");
			}
		}

		logger.info ("<---- findInToBrickErrorListQueueFilename(" + filenamebeginning + "," + correlId + ") retval size =" + foundWithSequenceInName.size ());

		return foundWithSequenceInName;
	}

	private ArrayList<ToBrickFileQueueElementDataObject> findContainingCharSequenceToBrick(String filenamesequence) {
		logger.debug ("----> findContainingCharSequenceToBrick(" + filenamesequence + ")");
		ArrayList<ToBrickFileQueueElementDataObject> foundWithSequenceInName = new ArrayList<ToBrickFileQueueElementDataObject> ();
		for (int i = 0; i < this.toBrickDataList.size (); i++) {
			ToBrickFileQueueElementDataObject ele = this.toBrickDataList.get (i);

			// Plain substring test on the full filename string; an empty sequence matches every
			// element.
			if (ele.getFilename ().toString ().contains (filenamesequence)) {
				foundWithSequenceInName.add (ele);
			}
		}
		logger.debug ("<---- findContainingCharSequenceToBrick(" + filenamesequence + ") retval size =" + foundWithSequenceInName.size ());

		return foundWithSequenceInName;
	}

	/**
	 * Creates a preformatted string that is intended and formatet for log-usage.
	 */
	@Override
	public synchronized String toString() {
		// The hash code lets log lines tell whether two dumps come from the same instance.
		String toBrick = "toBrick QUEUE SIZE [" + this.toBrickDataList.size () + "]" + "\tCONTENT OF: " + this.hashCode () + "\n";

		toBrick += "-S-T-A-R-T-TO-B-R-I-C-K-[" + this.toBrickDataList.size () + "]------------- toBrick QUEUE\n";
		for (int i = 0; i < this.toBrickDataList.size (); i++) {
			toBrick += "POS[" + i + "]" + "\t" + this.toBrickDataList.get (i) + "\n";
		}
		toBrick += "-E-N-D-----TO-B-R-I-C-K------------ \n";

		String toBrickError = "toBrickError QUEUE SIZE [" + this.toBrickErrorDataList.size () + "]" + "\tCONTENT OF: " + this.hashCode () + "\n";
		toBrickError += "-S-T-A-R-T--E-R-R-O-R-[" + this.toBrickErrorDataList.size () + "]----------- toBrickError QUEUE\n";
		for (int i = 0; i < this.toBrickErrorDataList.size (); i++) {
			toBrickError += "[" + i + "]" + "\t" + this.toBrickErrorDataList.get (i) + "\n";
		}
		toBrickError += "-E-N-D------E-R-R-O-R------------ \n";

		return toBrick + toBrickError;

	}

	public int errorCount() {
		return this.toBrickErrorDataList.size ();
	}

	public int toBrickCount() {
		return this.toBrickDataList.size ();
	}
}
