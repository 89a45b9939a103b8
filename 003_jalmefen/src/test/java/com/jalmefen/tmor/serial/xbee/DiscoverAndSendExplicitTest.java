package com.jalmefen.tmor.serial.xbee;

import static com.jalmefen.tmor.serial.xbee.RadioAndReceiver.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The bench tool on port COM8 discovers both bricks, then sends each its explicit frames and
 * blinks its D0.
 */
public class DiscoverAndSendExplicitTest {

	@Test
	public void benchToolDiscoversAndAddressesTheBricks() throws Exception {
		System.setProperty("gnu.io.rxtx.SerialPorts", "COM8");
		start(() -> DiscoverAndSendExplicit.main(null), "/dev/COM8");
		assertTrue("explicit frame to the first brick",
				waitFor(() -> read(RADIO_LOG).contains("got 11ff0013a20040a1b201"), 60));
		assertTrue("D0 blinks on the first brick",
				waitFor(() -> read(RADIO_LOG).matches("(?s).*got 17010013a20040a1b201fffe..443005.*"), 30));
	}
}
