package com.jalmefen.sensors.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

/**
 * File helpers of the web pages: which files are pictures, copying them.
 */
public class FileHandler {

	private static Logger logger = Logger.getLogger(FileHandler.class);

	private static final String[] PICTURE_ENDINGS = { ".jpg", ".jpeg", ".png", ".gif" };

	/**
	 * By the ending of the name, in any case ("BRICK_COMPRESSED.JPG" is a picture).
	 */
	public static boolean isAPictureFile(String filename) {
		String name = filename.toLowerCase();
		for (String ending : PICTURE_ENDINGS) {
			if (name.endsWith(ending)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies over an existing target and creates the target's folder when it is missing. A failure
	 * is logged; the caller goes on with the next file.
	 */
	public static void copyFile(String source, String target) {
		try {
			File targetFile = new File(target);
			targetFile.getParentFile().mkdirs();
			Files.copy(new File(source).toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.error("ERROR: COULD NOT COPY [" + source + "] TO [" + target + "]", e);
		}
	}
}
