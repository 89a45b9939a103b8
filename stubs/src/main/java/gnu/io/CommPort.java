/*
 * STAND-IN for the RXTX class gnu.io.CommPort (see CommPortIdentifier): the streams of an open port.
 */
package gnu.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {
	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void close();
}
