/*
 * Shared string constants: command names, the base station module address and the return value
 * text used before a response arrives, plus one integer size constant. They are exposed through an
 * interface so other code can refer to them directly.
 */
package com.jalmefen.sensors.xbee.dto;

public interface XBeeConstants {

	public static final String COMMAND_sendSPTB0 = "sendSPTB0";
	public static final String COMMAND_sendSPTB1 = "sendSPTB1";
	public static final String COMMAND_readOW = "readOW";
	public static final String COMMAND_readOP = "readOP";
	public static final String COMMAND_readCoordinatorADC = "readCoordiADC";
	public static final int CoordinatorADCBufferSize = 4;

	/** Command to check if the Xbee on the basestation works fine. */
	public static final String COMMAND_heartBEAT = "heartbeat";

	public static final String MODULE_ADDRESS_BASESTATION = "BASESTATION";
	public static final String RETURN_VALUE_RADIO_MODULE = "NO_RESPONSE_YET";
}
