package com.jalmefen.util.global.comperator;

import java.util.Comparator;

import com.jalmefen.util.global.dto.FileNameDistanceToWARName;

/**
 * Orders deployed folders by the distance of their name to the war name, smallest first.
 */
public class FileNameDistanceSmallestFirstComperator implements Comparator<FileNameDistanceToWARName> {

	@Override
	public int compare(FileNameDistanceToWARName one, FileNameDistanceToWARName other) {
		return Integer.compare(one.getDistance(), other.getDistance());
	}
}
