package com.jalmefen.util.global.dto;

import com.jalmefen.tmor.serial.xbee.dto.FileDescDataObject;

import java.util.Comparator;

/**
 * Orders the files of a folder by their creation time, oldest first.
 */
public class FileDescDataObjectCreatedTimeStampComparator implements Comparator<FileDescDataObject> {

	public int compare(FileDescDataObject a, FileDescDataObject b) {
		return Long.compare(a.getTs(), b.getTs());
	}
}
