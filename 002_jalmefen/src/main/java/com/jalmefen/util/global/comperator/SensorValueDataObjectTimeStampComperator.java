package com.jalmefen.util.global.comperator;

import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.util.Comparator;

/**
 * Orders the latest values by their time stamp, oldest first; values without a time stamp come
 * first.
 */
public class SensorValueDataObjectTimeStampComperator implements Comparator<SensorValueDataObject> {

	public int compare(SensorValueDataObject a, SensorValueDataObject b) {
		if (a.getTimestamp() == null || b.getTimestamp() == null) {
			return (a.getTimestamp() == null ? 0 : 1) - (b.getTimestamp() == null ? 0 : 1);
		}
		return a.getTimestamp().compareTo(b.getTimestamp());
	}
}
