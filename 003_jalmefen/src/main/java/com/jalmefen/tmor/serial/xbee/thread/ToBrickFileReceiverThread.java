/*
 * Keeps the shared XBee toBrick queue in step with the files in the directory named by property
 * filetrigger.dir.tobrick. start() runs this object as the body of a single minimum-priority
 * thread, and run() hands control to nioFileListenerToBrick. That method blocks on a WatchService
 * and sends create events to createFile and delete events to deleteFile. createFile adds a queue
 * element for the new file. deleteFile removes the matching entry from the pending queue or,
 * failing that, from the error list. Both handlers match entries by filename start and correlation
 * id, and both work on the one XBeeDataQueueSingleton instance.
 */
package com.jalmefen.tmor.serial.xbee.thread;

import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.util.FileNameHelper;
import com.jalmefen.tmor.serial.config.LogHelper;
import com.jalmefen.tmor.serial.xbee.XBeeDataQueueSingleton;
import com.jalmefen.tmor.serial.xbee.dto.ToBrickErrorFileQueueElementDataObject;
import com.jalmefen.tmor.serial.xbee.dto.ToBrickFileQueueElementDataObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ToBrickFileReceiverThread extends Thread {
	private static final Logger logger = Logger.getLogger(ToBrickFileReceiverThread.class);
	private static final Logger loggerfile = Logger.getLogger("requestLogger");
	private Thread t;
	private String threadName = "ToBrickFileReceiverV8";

	public ToBrickFileReceiverThread() {
		logger.info("--> ToBrickFileReceiverThread()");
		logger.info("-- ITS THE START OF THIS THREAD");
		logger.info("-- IT HAS TWO LOGGERS - logger and loggerfile (\"requestLogger\")");
		loggerfile.info("-- ITS THE START OF THIS THREAD");
		loggerfile.info("-- IT HAS TWO LOGGERS - logger and loggerfile (\"requestLogger\")");
		logger.info("STATUS JSON: data_result_manage_brick_network_queues.json");
		loggerfile.info("STATUS JSON: data_result_manage_brick_network_queues.json");
		logger.info("<-- ToBrickFileReceiverThread()");
	}

	public void start () {
		logger.info("--> ToBrickFileReceiverThread.start()");
		System.out.println("Starting " +  threadName );
		// The null check on t means repeated start() calls create only one watcher thread; this
		// object only supplies run() to that thread.
		if (t == null) {
			t = new Thread (this, threadName);
			t.setPriority(Thread.MIN_PRIORITY);
			t.start ();
		}
		logger.info("<-- ToBrickFileReceiverThread.start()");
	}

	public void run() {
		logger.info("--> ToBrickFileReceiverThread.run()");
		// Register folder to which we send the files
		nioFileListenerToBrick();
		logger.info("<-- ToBrickFileReceiverThread.run()");
	}

	protected void nioFileListenerToBrick() {
		logger.debug("---> nioFileListenerToBrick()");
		
		// The directory path comes from configuration, and the watcher is registered on that
		// directory alone, not on its subdirectories.
		String toBrickDir = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick");
		logger.debug("READING OUT toBrickDir [" + toBrickDir + "]");
		Path dir = FileSystems.getDefault().getPath(toBrickDir);
		WatchKey key = null;
		// Try-with-resources closes the watch service whenever the loop ends, whether by return,
		// break or IOException. Only create and delete are registered, so file modifications are
		// never reported.
		try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
		    key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
            for (;;) {
                try {
                    // take() blocks until the key is signalled; an interrupt ends the listener and
                    // with it the thread's run().
                    key = watcher.take();
                } catch (InterruptedException x) {
                    return;
                }
                for (WatchEvent<?> event: key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    logger.info("EVENT TYPE [" + kind + "]");
                    // OVERFLOW means events were dropped, and it is skipped, so files created or
                    // deleted during an overflow leave no trace in the queue.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    } 
                    // The checks are independent ifs, but one event has exactly one kind, so at
                    // most one handler runs per event.
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                    	createFile(dir, event);
                    } 
                    if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                    	deleteFile(dir, event);                                          	
                    }
                    // With only create and delete registered, this branch is reached for no other
                    // kind than those two, which are already excluded; it only logs.
                    if (kind != StandardWatchEventKinds.ENTRY_CREATE && kind != StandardWatchEventKinds.ENTRY_DELETE) {
                    	logger.warn("THIS EVENT TYPE IS NOT SUPPORTED");
	                    @SuppressWarnings("unchecked")
	                    WatchEvent<Path> ev = (WatchEvent<Path>)event;
	                    Path filename = ev.context();
	                    try
	                    {
	                        Path child = dir.resolve(filename);
	                        if (!Files.probeContentType(child).equals("text/plain")) {
	                            System.err.format("New file '%s' is not a plain text file.%n", filename);
	                            logger.error("New file [" + filename + "] is not a plain text file" );
	                        }
	                    } catch (IOException x) {
	                    	logger.error(x);
	                        System.err.println(x);
	                    }
                    }
                }
                // reset() re-arms the key for further events; it returns false once the directory
                // is no longer watchable, which ends the loop and the thread.
                boolean valid = key.reset();
                if (!valid) {
                	logger.error("ERROR: KEY RESET NOT VALID - STOIP LOOP");
                    break;
                }
            }			
			
		} catch (IOException x) {
			System.err.println(x);
			logger.error("ERROR: OCCURED" + x);
		}
		logger.debug("<--- nioFileListenerToBrick()");		
	}

	private void deleteFile(Path dir, WatchEvent<?> event) {
		
		try {
			@SuppressWarnings("unchecked")
			WatchEvent<Path> ev = (WatchEvent<Path>)event;
            Path filename = ev.context();
        	loggerfile.info(
        		"*X* ITS AN ENTRY_DELETE EVENT [" + LogHelper.writeShortFileName(filename.toString()) + "]");
        	logger.info(
            		"*X* ITS AN ENTRY_DELETE EVENT [" + LogHelper.writeShortFileName(filename.toString()) + "]");
        	XBeeDataQueueSingleton queue =  XBeeDataQueueSingleton.getInstance();
        	// The filename start and correlation id together form the lookup key into both the
        	// pending queue and the error list.
        	String startsWith = FileNameHelper.returnFileNameStart(filename.toString());
        	String correlID = FileNameHelper.returnCorrelationId(filename.toString());
        	loggerfile.info("*X*        ENTRY_DELETE ELEMENT STARTING WITH [" + startsWith + "] AND CORRELID [" + correlID + "] WILL BE REMOVED FROM THE QUEUE");
        	logger.info("*X*        ENTRY_DELETE ELEMENT STARTING WITH [" + startsWith + "] AND CORRELID [" + correlID + "] WILL BE REMOVED FROM THE QUEUE");
        	ToBrickFileQueueElementDataObject elementInToBRICKQueue = 
        			queue.readContainingCharSequenceToBrick(startsWith, correlID);
        	// On a pending-queue hit, the reading counter is read first, for the log line, and the
        	// entry is then removed.
        	if (elementInToBRICKQueue != null) {
        		int retries = elementInToBRICKQueue.getReadingCounter();
        		queue.deleteContainingCharSequenceToBrick(startsWith, correlID);
        		loggerfile.info("AFTER [" + retries + "] ATTEMPTS TO SUCCESSFULLY CONTACT XBEE RADIO WE NOW DELETE THE FILE: "
        				+ LogHelper.writeShortFileName(dir.resolve(filename).toString())
        				+ "\t" + "WE HAVE THOUGH [" + queue.errorCount() + "] ELEMENTS IN THE ERROR QUEUE AND ANOTHER [" + queue.toBrickCount() + "] IN THE toBrick QUEUE");	                
        	} else if (elementInToBRICKQueue == null) {
        		loggerfile.warn("TOBRICK QUEUE ENTRY DOES NOT EXIST FOR THE DELETED FILE: "
        				+ LogHelper.writeShortFileName(dir.resolve(filename).toString())
        				+ "\t" + "WE HAVE THOUGH [" + queue.errorCount() + "] ELEMENTS IN THE ERROR QUEUE AND ANOTHER [" + queue.toBrickCount() + "] IN THE toBrick QUEUE");
        		// CHECK WITH ERROR LIST QUEUE
        		ArrayList<ToBrickErrorFileQueueElementDataObject> elementsInErrorQueue = queue.findInToBrickErrorListQueueFilename(startsWith, correlID);
        		if (elementsInErrorQueue != null) {
        			loggerfile.info("TOBRICK ERROR QUEUE ENTRY HOLDS [" + elementsInErrorQueue.size() + "] ELEMENTS oF FILENAME START [" + startsWith + "] CORRELID [" + correlID + "] IN THIS QUEUE");
        		} else {
        			loggerfile.warn("TOBRICK ERROR QUEUE ENTRY RETURNS NULL WHEN SEARCHING FOR  ELEMENTS WITH oF FILENAME START [" + startsWith + "] CORRELID [" + correlID + "] ");	                			
        		}
        		if (elementsInErrorQueue != null && !elementsInErrorQueue.isEmpty()) {
        			if (elementsInErrorQueue.size() != 1 || elementInToBRICKQueue != null) {
        				if (elementsInErrorQueue.size() == 1 && elementInToBRICKQueue != null) {
        					loggerfile.error("ERROR: ELEMENT STARTING WITH [" + startsWith + "] AND CORRELID [" + correlID + "] IS IN IN THE PENDING AND ERROR LISt QUEUE");
        					throw new DataInconsistentRuntimeException("ERROR: ELEMENT STARTING WITH [" + startsWith + "] AND CORRELID [" + correlID + "] IS IN THE PENDING AND ONE 1 TIME IN THE ERROR LISt QUEUE");
        				} else if (elementsInErrorQueue.size() > 1 && elementInToBRICKQueue != null) {
        					loggerfile.error("ERROR: IN ERROR LIST QUEUE WE FOUND [" + elementsInErrorQueue.size() + "] COUNTS OF ELEMENT STARTING WITH [" + startsWith + "] AND CORRELID [" + correlID + "] IS IN IN THE PENDING AND ERROR LISt QUEUE");
        					throw new DataInconsistentRuntimeException("ERROR: ELEMENT STARTING WITH [" + startsWith + "] AND CORRELID [" + correlID + "] IS IN IN THE PENDING AND MORe THAN 1 TIME IN THE ERROR LISt QUEUE");
        				} else {
        					throw new RuntimeException("ERROR: SHOULD NOT COMe IN HERE - CHECK FILE TO DELETE WITH QUEUE CONSINSTENCY"
        							+ " TO BRICK PENDING AND EROR LIST QUEUE  - ELEMENT STARTING WITH [" + startsWith + "] AND CORRELID [" + correlID + "]"); 
        				}
        			} else {
        				int del = queue.deleteContainingCharSequenceToBrickErrorList(startsWith, correlID);
            			loggerfile.info("DELETED [" + del + "] ELEMENTS FROM TOBRICK ERROR QUEUE WITH oF FILENAME START [" + startsWith + "] CORRELID [" + correlID + "] ");	                			
        			}
        		} else {
        			// Deleted heartbeat files that are in neither queue are expected and produce
        			// no warning.
        			if (startsWith.equals("HEARTBEAT_")) {
        				// nothnig
        			} else {
	        		loggerfile.warn("TOBRICK AND ERROR QUEUE ENTRY DOES NOT EXIST FOR THE DELETED FILE: "
	        				+ LogHelper.writeShortFileName(dir.resolve(filename).toString())
	        				+ "\t" + "WE HAVE THOUGH [" + queue.errorCount() + "] ELEMENTS IN THE ERROR QUEUE AND ANOTHER [" + queue.toBrickCount() + "] IN THE toBrick QUEUE");
        			}
        		}
				
				
        	}
			
		} catch (Exception ec) {
			logger.error("ERROR: OCCURED WHILE PROCESSING DELETE FILE EVENT ON " + dir + " DIRECTORY");	
			loggerfile.error("ERROR: OCCURED WHILE PROCESSING DELETE FILE EVENT ON " + dir + " DIRECTORY" , ec);
			logger.error(ec);
		}	
	}

	/**
	 * Queues every created file as a new pending element, without checking its content or whether
	 * an element for it already exists, and then logs both queue sizes.
	 */
	private void createFile(Path dir, WatchEvent<?> event) {
        @SuppressWarnings("unchecked")
		WatchEvent<Path> ev = (WatchEvent<Path>)event;
        Path filename = ev.context();
    	logger.info("*** ITS AN ENTRY_CREATE EVENT FILE NAME = [" + LogHelper.writeShortFileName(filename.toString()) + "]");
        Path child = dir.resolve(filename);
        // The element is built from the full resolved path, not from the bare name the event
        // carries.
        File aFile = child.toFile();
        // ****************************
        // REGISTER FILE TO THE TOBRICK QUEUE
        // ****************************
        XBeeDataQueueSingleton queue =  XBeeDataQueueSingleton.getInstance();
        queue.addToBrick(new ToBrickFileQueueElementDataObject(aFile));
    	logger.info("*** NOW [" + queue.countToBrickDataList() + "] ELEMENTS IN TOBRICK QUEUE");	
    	loggerfile.info("FILE ADDED: " + LogHelper.writeShortFileName(filename.toString()) + "\t" + "COUNT [" + 
    			queue.toBrickCount() + "] IN toBRICK QUEUE AND [" + queue.errorCount() + "] IN error QUEUE");
	}
}
