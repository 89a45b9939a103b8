package com.jalmefen.util.global.dto;

import java.io.File;
import java.io.Serializable;

/**
 * A deployed folder with the edit distance of its name to the war name searched for.
 */
public class FileNameDistanceToWARName implements Serializable {

	private static final long serialVersionUID = 1L;

	private File file;

	private int distance;

	public FileNameDistanceToWARName(File file, int distance) {
		this.file = file;
		this.distance = distance;
	}

	public File getFile() {
		return file;
	}

	public int getDistance() {
		return distance;
	}

	@Override
	public String toString() {
		return distance + "\t" + file.getAbsolutePath();
	}
}
