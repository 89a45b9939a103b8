/*
 * STAND-IN for the RXTX class gnu.io.SerialPortEvent (see SerialPort).
 */
package gnu.io;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public static final int DATA_AVAILABLE = 1;

	private final int eventType;

	/**
	 * RXTX's constructor also takes an old and a new boolean value, read through getOldValue and
	 * getNewValue; this stub has neither.
	 */
	public SerialPortEvent(SerialPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
