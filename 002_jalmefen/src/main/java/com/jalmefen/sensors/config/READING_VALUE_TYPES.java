/*
 * One-letter codes naming the unit or kind of a reading value: temperature scales, percentage, IO
 * state and events.
 */
package com.jalmefen.sensors.config;

public interface READING_VALUE_TYPES {

	public static final String CENTIGRATE = "C";
	public static final String FAHRENHEIT = "F";

	public static final String PERCENTAGE = "P";
	public static final String IO = "I";

	// trigger and such
	public static final String EVENT = "E";
	
}
