package com.jalmefen.util.global.comperator;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by their last-modified time, newest first.
 */
public class FileCreatedTimeStampNewestFirstComperator implements Comparator<File> {

	@Override
	public int compare(File one, File other) {
		return Long.compare(other.lastModified(), one.lastModified());
	}
}
