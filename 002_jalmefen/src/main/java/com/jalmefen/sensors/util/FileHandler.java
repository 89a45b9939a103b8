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

	/**
	 * copyFile: when the target exists, copy to NAME_1.EXT (NAME_2.EXT, ...) instead.
	 */
	public static final int IF_EXISTS_APPEND_NUMBER_TO_NAME = 1;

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

	/**
	 * Copies without replacing: with IF_EXISTS_APPEND_NUMBER_TO_NAME an existing target gets a
	 * number appended to the copy's name; other modes copy over it.
	 * @return the path of the copy
	 */
	public static String copyFile(String source, String target, int ifExists) {
		String copy = target;
		if (ifExists == IF_EXISTS_APPEND_NUMBER_TO_NAME) {
			int dot = target.lastIndexOf('.') > target.lastIndexOf(File.separatorChar) ? target.lastIndexOf('.') : target.length();
			for (int n = 1; new File(copy).exists(); n++) {
				copy = target.substring(0, dot) + "_" + n + target.substring(dot);
			}
		}
		copyFile(source, copy);
		return copy;
	}
}
