/*
 * STAND-IN for the RXTX exception gnu.io.UnsupportedCommOperationException (see SerialPort).
 */
package gnu.io;

public class UnsupportedCommOperationException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
