/*
 * STAND-IN for the RXTX class gnu.io.CommPortIdentifier (serial port access used by xbee-api 0.9.3).
 * Debian's RXTX crashes on a 64-bit JDK 17 and the Maven rxtx jar has no native part, so the port
 * work is handed on to jSerialComm. Only the members xbee-api calls are here.
 */
package gnu.io;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	/**
	 * The ports named in the system property gnu.io.rxtx.SerialPorts (separated by the path
	 * separator, as RXTX reads it): the receiver sets it to its configured port.
	 */
	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		String listed = System.getProperty("gnu.io.rxtx.SerialPorts", "");
		for (String port : listed.split(java.io.File.pathSeparator)) {
			if (!port.trim().isEmpty()) {
				ports.add(new CommPortIdentifier(port.trim()));
			}
		}
		return ports.elements();
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public CommPort open(String owner, int timeoutMillis) throws PortInUseException {
		return new SerialPort(name);
	}
}
