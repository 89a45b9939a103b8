/*
 * STAND-IN for the RXTX interface gnu.io.SerialPortEventListener (see SerialPort).
 */
package gnu.io;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent event);
}
