package com.jalmefen.tmor.serial.xbee;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;

/**
 * Starts the radio stand-in on the configured port and the serial receiver from its own start,
 * once for all tests of this JVM, as the README starts them.
 */
public class RadioAndReceiver {

	public static final String COORDINATOR = "0013A2004" + Long.toHexString(System.nanoTime() & 0xFFFFFFFL).toUpperCase();

	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		Files.deleteIfExists(statusLog().toPath());
		Path port = Paths.get(property("comport"));
		Files.deleteIfExists(port);
		final Process radio = new ProcessBuilder("python3", "../stubs/xbee-radio/xbee_radio.py", "--address",
				String.format("%16s", COORDINATOR).replace(' ', '0')).redirectErrorStream(true)
						.redirectOutput(new File("target/xbee-radio.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(radio::destroy));
		waitFor(() -> Files.exists(port), 10);
		Thread receiver = new Thread(() -> SerialReceiverAdapter.main(null), "SerialReceiverAdapter");
		receiver.setDaemon(true);
		receiver.start();
	}

	public static String property(String key) {
		return PropertiesFileReader.getInstance().getProperty(key);
	}

	public static File statusLog() {
		return new File(property("xbeestatusfiles.dir"), "xbee_status.log");
	}

	public static File docRootFile(String name) {
		return new File(ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION, name);
	}

	/** Writes the file beside the to-brick folder, then moves it in, as the web apps do. */
	public static File dropToBrick(String name, String content) throws IOException {
		Path toBrick = Paths.get(property("filetrigger.dir.tobrick"));
		Path written = toBrick.resolveSibling(name);
		Files.write(written, content.getBytes(StandardCharsets.UTF_8));
		return Files.move(written, toBrick.resolve(name), StandardCopyOption.ATOMIC_MOVE).toFile();
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static boolean waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(200);
		}
		return condition.call();
	}
}
