/*
 * Writes a string to a file so another part of the system can pick it up as an event. A single
 * lazily created instance is shared, and its synchronized write method keeps writes made through
 * that instance from overlapping.
 */
package com.jalmefen.tmor.serial.filetrigger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * writes the given content into a file so that it can be picked up as an event
 */
public class FileMonitorFromBrickSingleton {

	private static FileMonitorFromBrickSingleton instance = null;

	private static Logger logger = Logger.getLogger(FileMonitorFromBrickSingleton.class);

	protected FileMonitorFromBrickSingleton() {
	}

	public static FileMonitorFromBrickSingleton getInstance() {
		if (instance == null) {
			instance = new FileMonitorFromBrickSingleton();
		}
		return instance;
	}

	public synchronized void createFileAsEvent(String pathfilename, String content) {

		logger.info("-----> FileMonitorFromBrickSingleton.createFileAsEvent(" + pathfilename + ", content) INSTANCE = " + this.hashCode());
		FileOutputStream fop = null;

		try {
			File file = new File(pathfilename);
			// Opening the stream creates the file or truncates an existing one, so earlier content
			// is replaced, not appended.
			fop = new FileOutputStream(file);

			if (!file.exists()) {
				file.createNewFile();
			}

			// Encodes with the platform default charset.
			byte[] contentInBytes = content.getBytes();

			fop.write(contentInBytes);
			fop.flush();
			fop.close();

			logger.info("WRITING FILE [" + pathfilename + "] DONE");

		} catch (IOException e) {
			// Write failures are logged, not thrown, so callers cannot tell from the call whether
			// the event file was written.
			logger.error("ERROR: ERROR OCCURED WHILE WRITING FILE TO [" + pathfilename + "] ", e);
			e.printStackTrace();

		} finally {
			try {
				if (fop != null) {
					fop.close();
				}
			} catch (IOException e) {
				logger.error("ERROR: ERROR OCCURED WHILE CLOSING FILE TO [" + pathfilename + "] ", e);
				e.printStackTrace();
			}
		}

		logger.info("<----- FileMonitorFromBrickSingleton.createFileAsEvent(" + pathfilename + ", " + content + ")");
	}
}
