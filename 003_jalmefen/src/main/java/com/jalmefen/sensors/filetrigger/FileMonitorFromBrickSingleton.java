package com.jalmefen.sensors.filetrigger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Implementation of the Singleton pattern. 
 * Has an atomic method that will create a file in a given pathfilename and content
 */
public class FileMonitorFromBrickSingleton {

	private static FileMonitorFromBrickSingleton instance = null;
    private static Logger logger = Logger.getLogger(FileMonitorFromBrickSingleton.class);

    protected FileMonitorFromBrickSingleton() {
      // Exists only to defeat instantiation.
    }
    public static FileMonitorFromBrickSingleton getInstance() {
       if(instance == null) {
          instance = new FileMonitorFromBrickSingleton();
       }
       return instance;
    }
	/**
	 * Synchronized, so writes through the single instance never interleave. Opening the stream
	 * creates or truncates the file, so earlier content is replaced. Content is encoded with the
	 * platform default charset. IOExceptions are only logged, so the caller gets no failure
	 * signal.
	 */
	public synchronized void createFileAsEvent(String pathfilename, String content) {
		
		logger.info("-----> FileMonitorFromBrickSingleton.createFileAsEvent(" + pathfilename +", content) INSTANCE = " + hashCode() );

        FileOutputStream fop = null;

	    try {
	    					
			File file = new File(pathfilename);
			fop = new FileOutputStream(file);

			// if file doesnt exists, then create it
			if (!file.exists()) {
				file.createNewFile();
			}

			

			// get the content in bytes
			byte[] contentInBytes = content.getBytes();

			fop.write(contentInBytes);
			fop.flush();
			fop.close();

			logger.info("WRITING FILE [" + pathfilename + "] DONE");

	    }
	    catch(IOException e) {
		       logger.error("ERROR: ERROR OCCURED WHILE WRITING FILE ",e); 
	        e.printStackTrace();               
	    } finally {
	    	try {
				if (fop != null){
					// Closing a FileOutputStream a second time has no effect, so the earlier close
					// in the try block does no harm.
					fop.close();
				}
			}catch (IOException e) {
				logger.error("ERROR: ERROR OCCURED WHILE CLOSING FILE ",e); 
				e.printStackTrace();
			}
	    	
	    }

	   	// The full content is logged here, not only the path.
	   	logger.info("<----- FileMonitorFromBrickSingleton.createFileAsEvent(" + pathfilename +", " + content + ")"  );
	}

}
