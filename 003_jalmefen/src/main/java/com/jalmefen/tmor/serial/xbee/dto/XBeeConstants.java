/*
 * Shared string constants: four command names, the module address name for the base station, and a
 * return value used while no response has arrived.
 */
package com.jalmefen.tmor.serial.xbee.dto;

public interface XBeeConstants {

	public final static String COMMAND_sendSPTB0 = "sendSPTB0";
	public final static String COMMAND_sendSPTB1 = "sendSPTB1";
	public final static String COMMAND_readOW = "readOW";
	public final static String COMMAND_heartBEAT = "heartbeat";

	public final static String MODULE_ADDRESS_BASESTATION = "BASESTATION";

	public final static String RETURN_VALUE_RADIO_MODULE = "NO_RESPONSE_YET";

}
