/*
 * STAND-IN for the RXTX class gnu.io.SerialPort: opens the port by its path with jSerialComm
 * (a pseudo-terminal works as well as a device), sets 8N1 at the given speed, hands out its
 * streams and reports arriving bytes as DATA_AVAILABLE events.
 */
package gnu.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

public class SerialPort extends CommPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;
	public static final int FLOWCONTROL_NONE = 0;

	private final com.fazecast.jSerialComm.SerialPort port;
	private SerialPortEventListener listener;

	SerialPort(String path) throws PortInUseException {
		port = com.fazecast.jSerialComm.SerialPort.getCommPort(path);
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 1000, 0);
		if (!port.openPort()) {
			throw new PortInUseException("CAN NOT OPEN PORT [" + path + "]");
		}
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		if (!port.setComPortParameters(baudRate, dataBits, stopBits, parity)) {
			throw new UnsupportedCommOperationException("CAN NOT SET PORT PARAMETERS [" + baudRate + "]");
		}
	}

	public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
		port.setFlowControl(mode);
	}

	public void notifyOnDataAvailable(boolean enable) {
		// events are delivered once a listener is added
	}

	public void addEventListener(SerialPortEventListener eventListener) throws TooManyListenersException {
		if (listener != null) {
			throw new TooManyListenersException();
		}
		listener = eventListener;
		final SerialPort source = this;
		port.addDataListener(new SerialPortDataListener() {
			@Override
			public int getListeningEvents() {
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
			}

			@Override
			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
				listener.serialEvent(new SerialPortEvent(source, SerialPortEvent.DATA_AVAILABLE));
			}
		});
	}

	@Override
	public InputStream getInputStream() {
		return port.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() {
		return port.getOutputStream();
	}

	@Override
	public void close() {
		port.removeDataListener();
		port.closePort();
	}
}
