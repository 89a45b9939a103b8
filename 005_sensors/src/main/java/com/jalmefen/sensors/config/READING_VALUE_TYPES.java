/*
 * Short codes naming the kind of a sensor reading: temperature units, percentage, IO, event and
 * several ADC variants. BRICK_AD equals BRICK_TYPE_ADC in CONTSTANTINTERFACE.
 */
package com.jalmefen.sensors.config;

public interface READING_VALUE_TYPES {
	public static final String CENTIGRATE 	= "C";
	public static final String FAHRENHEIT 	= "F";
	public static final String PERCENTAGE 	= "P";
	public static final String IO 			= "I";
	public static final String EVENT 		= "E";
	public static final String ADC 			= "A";
	public static final String BRICK_ADC 	= "ADC";
	public static final String BRICK_AD 	= "AD";
	public static final String BRICK_AN 	= "AN";
	public static final String TEMPERATUE   = "TEMPERATUE";

}
