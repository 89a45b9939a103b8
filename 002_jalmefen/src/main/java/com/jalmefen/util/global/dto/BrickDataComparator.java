package com.jalmefen.util.global.dto;

import java.util.Comparator;

/**
 * Orders the bricks by status, active (1) first, then inactive (0) and deleted (-1); within a
 * status by brick unique id.
 */
public class BrickDataComparator implements Comparator<BricksDataObject> {

	public int compare(BricksDataObject a, BricksDataObject b) {
		if (a.getStatus() != b.getStatus()) {
			return b.getStatus() - a.getStatus();
		}
		return String.valueOf(a.getBrickuniqueid()).compareTo(String.valueOf(b.getBrickuniqueid()));
	}
}
