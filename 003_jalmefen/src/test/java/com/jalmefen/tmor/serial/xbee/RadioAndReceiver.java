package com.jalmefen.tmor.serial.xbee;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;

/**
 * Starts the radio stand-in on the configured port and the serial receiver from its own start,
 * once for all tests of this JVM, as the README starts them.
 */
public class RadioAndReceiver {

	public static final String COORDINATOR = String.format("0013A2004%07X", System.nanoTime() & 0xFFFFFFFL);

	public static final File RADIO_LOG = new File("target/xbee-radio.log");

	private static final java.util.Random RANDOM = new java.util.Random();

	private static boolean started = false;

	private static FileChannel lock;

	public static synchronized void start() throws Exception {
		start(() -> SerialReceiverAdapter.main(null));
	}

	/** Starts the radio stand-in (also linked at the further paths), then the program. */
	public static synchronized void start(Runnable program, String... links) throws Exception {
		if (started) {
			return;
		}
		started = true;
		lockMachine();
		Files.deleteIfExists(statusLog().toPath());
		Path port = Paths.get(property("comport"));
		Files.deleteIfExists(port);
		java.util.List<String> radioCommand = new java.util.ArrayList<>(java.util.Arrays.asList("python3",
				"../stubs/xbee-radio/xbee_radio.py", "--address", COORDINATOR));
		for (String link : links) {
			radioCommand.add("--link");
			radioCommand.add(link);
		}
		final Process radio = new ProcessBuilder(radioCommand).redirectErrorStream(true).redirectOutput(RADIO_LOG).start();
		Runtime.getRuntime().addShutdownHook(new Thread(radio::destroy));
		waitFor(() -> Files.exists(port), 10);
		Thread receiver = new Thread(program, "program under test");
		receiver.setDaemon(true);
		receiver.start();
	}

	public static final String BRICK1 = "0x00,0x13,0xa2,0x00,0x40,0xa1,0xb2,0x01";

	/** Seven random letters and a Z: the answers to SLIST replace the last character by a count. */
	public static String correl() {
		String correl = "";
		while (correl.length() < 7) {
			correl += (char) ('a' + RANDOM.nextInt(26));
		}
		return correl + "Z";
	}

	/** Drops a command file for the brick; returns its correlation id. */
	public static String command(String brick, String command, String parameter) throws Exception {
		String correl = correl();
		dropToBrick("COMMAND__CORR_" + correl + ".txt", brick + "\t" + command + "\t" + parameter + "\t" + correl + "\t"
				+ new java.sql.Timestamp(System.currentTimeMillis()).toString().substring(0, 19) + "\n");
		return correl;
	}

	/** The command's result JSON, once the receiver has written it. */
	public static String result(String correl) throws Exception {
		File json = docRootFile("data_result_manage_brick_network.json");
		String expected = "\"correlID\":\"" + correl + "\"";
		if (!waitFor(() -> json.exists() && read(json).contains(expected), 60)) {
			throw new AssertionError("no result for " + correl);
		}
		return read(json);
	}

	/** The content of the file in the directory (a property key) whose name holds the part. */
	public static String fileWith(String dirKey, String part) throws Exception {
		File dir = new File(property(dirKey));
		File[] found = new File[1];
		waitFor(() -> {
			for (File f : dir.listFiles()) {
				if (f.getName().contains(part)) {
					found[0] = f;
					return true;
				}
			}
			return false;
		}, 30);
		if (found[0] == null) {
			throw new AssertionError("no file " + part + " in " + dir);
		}
		return read(found[0]);
	}

	/** Deletes the command file, which takes the command from the queue. */
	public static void done(String correl) throws IOException {
		Files.deleteIfExists(Paths.get(property("filetrigger.dir.tobrick"), "COMMAND__CORR_" + correl + ".txt"));
	}

	/** One radio, receiver or status-log test on this machine at a time: held until the JVM ends. */
	public static synchronized void lockMachine() throws IOException {
		if (lock == null) {
			lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "tmor-serial-test.lock"),
					StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			lock.lock();
		}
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
	public static File dropToBrick(String name, String content) throws Exception {
		// the program watches the folder once its watcher thread runs
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("ToBrickFileReceiverV8")), 60);
		Thread.sleep(500);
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
