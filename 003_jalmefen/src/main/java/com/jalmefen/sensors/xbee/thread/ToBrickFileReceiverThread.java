/*
 * Watches the directory named by the filetrigger.dir.tobrick property and keeps the shared
 * XBeeDataQueueSingleton in step with it. A created file is added to the pending toBrick queue,
 * and a deleted file is removed from that queue or, failing that, from the toBrick error list.
 * start() runs run() on a separate minimum-priority thread, and run() blocks in
 * nioFileListenerToBrick() until the watch is interrupted, its key becomes invalid or an
 * IOException ends it. Events are logged to the class logger and to the "requestLogger" log that
 * QueueMaintenanceThread also writes.
 */
package com.jalmefen.sensors.xbee.thread;

import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.sensors.config.LogHelper;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.util.FileNameHelper;
import com.jalmefen.sensors.xbee.XBeeDataQueueSingleton;
import com.jalmefen.sensors.xbee.dto.ToBrickErrorFileQueueElementDataObject;
import com.jalmefen.sensors.xbee.dto.ToBrickFileQueueElementDataObject;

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

public class ToBrickFileReceiverThread extends Thread{
    
    private final static Logger logger = Logger.getLogger(ToBrickFileReceiverThread.class);
    private final static Logger loggerfile = Logger.getLogger("requestLogger");
    
    /**
     * Worker thread that runs run(); it is created on the first start() only, so later calls start
     * nothing new.
     */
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
    
    public void start(){
        logger.info("--> ToBrickFileReceiverThread.start()");
        System.out.println("Starting "+ threadName);
        if (t == null){
            t = new Thread (this, threadName);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
        logger.info("<-- ToBrickFileReceiverThread.start()");
    }
    
    /**
     * Runs on the worker thread; once the listener returns the thread ends, and nothing here
     * restarts it.
     */
    public void run(){
        logger.info("--> ToBrickFileReceiverThread.run()");
        nioFileListenerToBrick();
        logger.info("<-- ToBrickFileReceiverThread.run()");
    }
    
    /**
     * This is the listener to the File System toBrick location,
     * built with the nio WatchService API
     * 
     */
    protected void nioFileListenerToBrick() {
        logger.debug("---> nioFileListenerToBrick()");
        
        // The property is read on each call, and the directory must exist when it is registered
        // below; otherwise register throws an IOException, which is logged, and the method
        // returns.
        String toBrickDir = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick");
        logger.debug("READING OUT toBrickDir ["+toBrickDir+"]");
        
        Path dir = FileSystems.getDefault().getPath(toBrickDir);
        WatchKey key = null;
        try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
            // Only creations and deletions are watched, so changes to an existing file raise no
            // event here.
            key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,StandardWatchEventKinds.ENTRY_DELETE);
            for (;;) {
                // wait for key to be signaled
                try {
                    // Blocks until events are queued; an interrupt returns at once, and
                    // try-with-resources still closes the watcher.
                    key = watcher.take();
                } catch (InterruptedException x) {
                    return;
                }
                
                for (WatchEvent<?> event : key.pollEvents()) {
                    final WatchEvent.Kind<?> kind = event.kind();
                    logger.info("EVENT TYPE ["+kind+"]");
                    
                    // OVERFLOW means events were lost; they are skipped, so a file created or
                    // deleted during an overflow leaves the queues unchanged.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue; //loop
                    }
                    
                    // ENTRY_CREATE
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                       createFile(dir, event);
                    }
                    
                    // ENTRY_DELETE
                    else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        deleteFile(dir, event);
                    }
                    
                    else {
                        logger.warn("THIS EVENT TYPE IS NOT SUPPORTED");
                        WatchEvent<Path> ev = (WatchEvent<Path>)event;
                        Path filename = ev.context();
                        
                        try {
                            Path child = dir.resolve(filename);
                            if (!Files.probeContentType(child).equals("text/plain")) {
                                System.err.format("New file '%s' is not a plain text file.%n", filename);
                                logger.error("New file ["+filename+"] is not a plain text file");
                            }
                        } catch (IOException x) {
                            logger.error(x);
                            System.err.println(x);
                        }
                    }
                    
                } // end for
                
                // The key must be reset to receive further events. It turns invalid when the
                // directory is no longer accessible or the watcher is closed, which ends the
                // listener and with it the thread.
                boolean valid = key.reset();
                if (!valid) {
                    logger.error("ERROR: KEY RESET NOT VALID - STOIP LOOP");
                    break;
                }
                
            } // end for
            
        } // end try
        catch (IOException x) {
            System.err.println(x);
            logger.error("ERROR: OCCURED"+x);
        }
        logger.debug("<--- nioFileListenerToBrick()");
    }
    
    /**
     * Handles a deleted file: removes the matching element from the pending
     * toBrick queue or, if it is not there, from the toBrick error list queue
     * 
     * @param dir
     * @param event
     */
    private void deleteFile(Path dir, WatchEvent<?> event){
        // Every exception in this handler, including the consistency exceptions thrown below, is
        // caught at the end and logged, so a bad delete event never stops the watch loop.
        try {
            WatchEvent<Path> ev = (WatchEvent<Path>)event;
            Path filename = ev.context();
            loggerfile.info("*X* ITS AN ENTRY_DELETE EVENT ["+LogHelper.writeShortFileName(filename.toString())+"]");
            logger.info("*X* ITS AN ENTRY_DELETE EVENT [" + LogHelper.writeShortFileName(filename.toString())+"]");
            
            XBeeDataQueueSingleton queue = XBeeDataQueueSingleton.getInstance();
            // Both the pending queue and the error list are searched by this name prefix plus the
            // correlation id parsed from the file name, not by the full path.
            String startsWith = FileNameHelper.returnFileNameStart(filename.toString());
            String correlID = FileNameHelper.returnCorrelationId(filename.toString());
            loggerfile.info("*X*        ENTRY_DELETE ELEMENT STARTING WITH [" + startsWith+"] AND CORRELID [" +correlID+"] WILL BE REMOVED FROM THE QUEUE");
            logger.info("*X*        ENTRY_DELETE ELEMENT STARTING WITH [" + startsWith+"] AND CORRELID [" +correlID+"] WILL BE REMOVED FROM THE QUEUE");
            // A non-null result means the file was still pending; it is removed from the toBrick
            // queue and the error list is not consulted.
            ToBrickFileQueueElementDataObject elementInToBRICKQueue = queue.readContainingCharSequenceToBrick(startsWith, correlID);
            if(elementInToBRICKQueue != null){
                // ok full clean up
                int retries = elementInToBRICKQueue.getReadingCounter();
                queue.deleteContainingCharSequenceToBrick(startsWith, correlID);
                loggerfile.info("AFTER ["+retries+"] ATTEMPTS TO SUCCESSFULLY CONTACT XBEE RADIO WE NOW DELETE THE FILE: "+LogHelper.writeShortFileName(dir.resolve(filename).toString())+ "\tWE HAVE THOUGH ["+queue.errorCount()+"] ELEMENTS IN THE ERROR QUEUE AND ANOTHER ["+queue.toBrickCount()+"] IN THE toBrick QUEUE");
            }
            
            // From here on the pending element is null, so only the error list can hold a match.
            if(elementInToBRICKQueue == null ){
                loggerfile.warn("TOBRICK QUEUE ENTRY DOES NOT EXIST FOR THE DELETED FILE: "+LogHelper.writeShortFileName(dir.resolve(filename).toString()) +"\tWE HAVE THOUGH ["+queue.errorCount()+"] ELEMENTS IN THE ERROR QUEUE AND ANOTHER ["+queue.toBrickCount()+"] IN THE toBrick QUEUE");
                // CHECK IN THE ERROR QUEUE
                ArrayList<ToBrickErrorFileQueueElementDataObject> elementsInErrorQueue = queue.findInToBrickErrorListQueueFilename(startsWith, correlID);
                if(elementsInErrorQueue != null ){
                    loggerfile.info("TOBRICK ERROR QUEUE ENTRY HOLDS ["+elementsInErrorQueue.size()+"] ELEMENTS oF FILENAME START ["+startsWith +"] CORRELID ["+correlID+"] IN THIS QUEUE");
                } else {
                    loggerfile.warn("TOBRICK ERROR QUEUE ENTRY RETURNS NULL WHEN SEARCHING FOR  ELEMENTS WITH oF FILENAME START ["+startsWith +"] CORRELID ["+correlID+"] ");
                }
                
                // A null or empty result falls to the else branch below; one or more matches are
                // checked for a single unique entry.
                if(elementsInErrorQueue != null && elementsInErrorQueue.isEmpty() == false){
                    // if we have ONLY ONE ELEMENT all is OK so far, as long as we find it in the error list
                    // also the PENDING queue must be NULL for this to be true
                    
                    // ERROR CASES
                    // 1. in pending queue 1 element, in error list 1 or more to many to there
                    
                    // OK CASE
                    // 1. in pending queue no element, in error list exactly 1 element to delete
                    
                    // if both SIze == 1 --> ERROR
                    // IF we DONT HAVE EXACTLY 1 SIZE IN ERROR QUEUE and pending == NULL ==> error
                    
                    if(elementsInErrorQueue.size() != 1 || elementInToBRICKQueue != null){
                        
                        if(elementsInErrorQueue.size() == 1 && elementInToBRICKQueue != null){
                            loggerfile.error("ERROR: ELEMENT STARTING WITH ["+startsWith+"] AND CORRELID ["+correlID +"] IS IN IN THE PENDING AND ERROR LISt QUEUE");
                            throw new DataInconsistentRuntimeException("ERROR: ELEMENT STARTING WITH ["+startsWith+"] AND CORRELID ["+correlID +"] IS IN THE PENDING AND ONE 1 TIME IN THE ERROR LISt QUEUE");
                        }
                        if(elementsInErrorQueue.size() > 1 && elementInToBRICKQueue != null){
                            loggerfile.error("ERROR: IN ERROR LIST QUEUE WE FOUND ["+elementsInErrorQueue.size()+"] COUNTS OF ELEMENT STARTING WITH ["+startsWith+"] AND CORRELID ["+correlID +"] IS IN IN THE PENDING AND ERROR LISt QUEUE");
                            throw new DataInconsistentRuntimeException("ERROR: ELEMENT STARTING WITH ["+startsWith+"] AND CORRELID ["+correlID +"] IS IN IN THE PENDING AND MORe THAN 1 TIME IN THE ERROR LISt QUEUE");
                        }
                        
                        throw new RuntimeException("ERROR: SHOULD NOT COMe IN HERE - CHECK FILE TO DELETE WITH QUEUE CONSINSTENCY TO BRICK PENDING AND EROR LIST QUEUE  - ELEMENT STARTING WITH ["+startsWith+"] AND CORRELID ["+correlID +"]");
                    }
                    
                    // if here _ERROR list is only ONE Element and pending is NULL
                    int del = queue.deleteContainingCharSequenceToBrickErrorList(startsWith, correlID);
                    loggerfile.info("DELETED ["+del+"] ELEMENTS FROM TOBRICK ERROR QUEUE WITH oF FILENAME START ["+startsWith +"] CORRELID ["+correlID+"] ");
                }
                
                else {
                    // heartbeat files are not reported as missing from the queues
                    
                    // WE DONT GET AN ERROR SIZE LIST WITH A SIZE
                    if(startsWith.equals("HEARTBEAT_") == false){
                        loggerfile.warn("TOBRICK AND ERROR QUEUE ENTRY DOES NOT EXIST FOR THE DELETED FILE: "+LogHelper.writeShortFileName(dir.resolve(filename).toString()) +"\tWE HAVE THOUGH ["+queue.errorCount()+"] ELEMENTS IN THE ERROR QUEUE AND ANOTHER ["+queue.toBrickCount()+"] IN THE toBrick QUEUE");
                    }
                }
            }
        } catch(Exception ec){
            logger.error("ERROR: OCCURED WHILE PROCESSING DELETE FILE EVENT ON "+ dir +" DIRECTORY");
            loggerfile.error("ERROR: OCCURED WHILE PROCESSING DELETE FILE EVENT ON "+ dir +" DIRECTORY",ec);
            logger.error(ec);
        }
        
        
    }
    
    /**
     * Handles a created file by adding it to the toBrick queue
     * 
     * @param dir
     * @param event
     */
    private void createFile(Path dir, WatchEvent<?> event){
        // The event context is the file name relative to the watched directory, so it is resolved
        // against dir before being wrapped as a File.
        WatchEvent<Path> ev = (WatchEvent<Path>)event;
        Path filename = ev.context();
        logger.info("*** ITS AN ENTRY_CREATE EVENT FILE NAME = ["+LogHelper.writeShortFileName(filename.toString())+"]");
        
        Path child = dir.resolve(filename);
        
        File aFile = child.toFile();
        
        XBeeDataQueueSingleton queue = XBeeDataQueueSingleton.getInstance();
        
        // Every creation event adds a new element, and no check for an existing entry with the
        // same name is made here.
        queue.addToBrick(new ToBrickFileQueueElementDataObject(aFile));
        
        // Both counters are read after the add, so they include the new file.
        logger.info("*** NOW ["+queue.countToBrickDataList()+"] ELEMENTS IN TOBRICK QUEUE");
        loggerfile.info("FILE ADDED: "+LogHelper.writeShortFileName(filename.toString())+"\tCOUNT ["+queue.toBrickCount()+"] IN toBRICK QUEUE AND ["+queue.errorCount()+"] IN error QUEUE");
    }
    
}
