package com.jalmefen.tmor.serial.xbee;

import static com.jalmefen.tmor.serial.xbee.RadioAndReceiver.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * SerialReceiver8, started by its own main against the radio stand-in, serves a command
 * (each test class runs in a JVM of its own).
 */
public class SerialReceiver8Test {

	@Test
	public void olderReceiverServesCommands() throws Exception {
		start(() -> SerialReceiver8.main(null));
		assertTrue(waitFor(() -> read(RADIO_LOG).contains("got 0801534c"), 40));
		String c = command(BRICK1, "sendPING", "_");
		assertTrue(result(c).contains("deliveryStatus=SUCCESS"));
		assertTrue(fileWith("filetrigger.dir.frombrick", "___CORR_" + c + "___").startsWith(BRICK1 + "\tPING\t" + c));
	}
}
