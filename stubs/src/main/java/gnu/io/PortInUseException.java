/*
 * STAND-IN for the RXTX exception gnu.io.PortInUseException (see SerialPort).
 */
package gnu.io;

public class PortInUseException extends Exception {
	private static final long serialVersionUID = 1L;

	public PortInUseException(String message) {
		super(message);
	}
}
