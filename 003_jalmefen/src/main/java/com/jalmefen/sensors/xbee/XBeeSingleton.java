package com.jalmefen.sensors.xbee;

import com.rapplogic.xbee.api.XBee;

import java.io.Serializable;

/**
 * Holds one shared XBee instance; it is created once and callers close the connection after use.
 */
public class XBeeSingleton implements Serializable {
	private static final long serialVersionUID = 116198718180630024L;

	private XBee xbee = null;

	private static XBeeSingleton instance = null;

	protected XBeeSingleton() {
		xbee = new XBee();

	}

	public static synchronized XBeeSingleton getInstance() {
		if (instance == null) {
			instance = new XBeeSingleton();
		}
		return instance;
	}

	/**
	 * RESET THE INSTANCE
	 */
	public static void resetInstance() {
		// The next getInstance() creates a new XBee, and the old one is not closed here.
		instance = null;
	}

	/**
	 * Waits, checking once a second, until the XBee is no longer connected; gives up with an exception after 121 checks.
	 * 
	 * @return
	 */
	public synchronized XBee getXbee() {
		// Sleeps before the first exit check, so an idle XBee is returned after 1 second. One
		// still connected after 121 checks, about 121 seconds, throws.
		try {

			int counter = 0;
			boolean isConnected = true;
			while (isConnected) {
				if (xbee.isConnected()) {
					isConnected = true;
				} else {
					isConnected = false;
				}
				counter++;
				Thread.sleep(1000);
				if (counter > 120) {
					throw new RuntimeException("ERROR: XBEE seems to be engaged by someone else - waiting since [" + counter + "] rounds " + "XBEE IS CONNECTED = [" + isConnected + "]");
				}

			}

		} catch (InterruptedException e) {
			// An interrupt ends the wait early; the interrupt flag is kept, and an XBee that is
			// still connected is not returned.
			e.printStackTrace();
			Thread.currentThread().interrupt();
			if (xbee.isConnected()) {
				throw new RuntimeException("ERROR: interrupted while waiting - XBEE IS CONNECTED = [true]", e);
			}
		}
		return xbee;
	}

}
