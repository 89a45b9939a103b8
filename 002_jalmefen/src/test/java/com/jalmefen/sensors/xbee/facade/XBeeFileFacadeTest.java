/*
 * Exercises the brick sensor-and-port request through files alone. A thread takes the role of the
 * serial receiver: it waits for the BRICK_CONFIG_ASSEMBLER request in the to-brick folder, deletes
 * it and writes one SLIST answer file per entry into the brick-config folder. The tests shorten
 * XBeeFileFacade's static waits, and the @After method puts them back to 60 s and 5 s and deletes
 * the answer files. Because those fields are static, every test in the JVM depends on that reset.
 */
package com.jalmefen.sensors.xbee.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalmefen.sensors.businesslogic.PrepareBricksView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksUpdateObject;
import com.tortario.serverside.hibernate.facade.BricksFacade;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A radio's sensors and ports: the command file for the serial receiver, the answers it writes
 * (played here by a thread) and the rows PrepareBricksView stores from them.
 */
public class XBeeFileFacadeTest {

	private static final String RADIO = "0013a200400a42c5";
	/**
	 * The same radio address as RADIO, written as comma-separated bytes, the form the file names
	 * and the first tab field use.
	 */
	private static final String RADIO_LONG = "0x00,0x13,0xa2,0x00,0x40,0x0a,0x42,0xc5";

	private final String tobrick = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick");
	/**
	 * Both folders are joined to file names without a separator, so the configured values must end
	 * with one.
	 */
	private final String brickconfig = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.brickconfig");
	private final List<File> written = new ArrayList<File>();
	/**
	 * Set by the receiver thread; its own loop stops once the field is set, and the test reads it
	 * after join.
	 */
	private volatile String request = null;

	@After
	public void removeAnswers() {
		for (File f : written) {
			f.delete();
		}
		XBeeFileFacade.ANSWER_TIMEOUT_MS = 60 * 1000;
		XBeeFileFacade.ANSWER_QUIET_MS = 5 * 1000;
	}

	/**
	 * Waits for the request file, keeps its content, takes it away and answers as the receiver does
	 * for a brick's SLIST datagrams (each answer with its own correlation id).
	 */
	private Thread receiver(final String... answers) {
		Thread t = new Thread() {
			public void run() {
				try {
					// Polls at most 100 times, 100 ms apart, for about 10 s, and stops once a
					// request has been taken.
					for (int i = 0; i < 100 && request == null; i++) {
						File[] f = new File(tobrick).listFiles((d, n) -> n.startsWith("BRICK_CONFIG_ASSEMBLER__" + RADIO_LONG));
						if (f != null && f.length == 1) {
							request = new String(Files.readAllBytes(f[0].toPath()), StandardCharsets.UTF_8);
							f[0].delete();
							// The fourth tab field is the correlation id. Each answer replaces its
							// last character with its index, so "abcdefgZ" gives abcdefg0,
							// abcdefg1 and so on.
							String correl = request.split("\t")[3];
							for (int j = 0; j < answers.length; j++) {
								String c = correl.substring(0, 7) + j;
								File a = new File(brickconfig + "FROM_BRICK__" + RADIO_LONG + "___CORR_" + c + "___test" + j + ".txt");
								written.add(a);
								Files.write(a.toPath(), (RADIO_LONG + "\tSLIST\t" + c + "\t" + answers[j] + "\t2026-01-02 03:04:05\tEXECUTIONTIME=").getBytes(StandardCharsets.UTF_8));
							}
						}
						Thread.sleep(100);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		t.start();
		return t;
	}

	@Test
	public void addBrickToDBStoresEveryPortAndSensorTheRadioReports() throws Exception {
		XBeeFileFacade.ANSWER_QUIET_MS = 1000;
		// One answer for a one-wire sensor, then one each for the A, B and F port groups.
		Thread t = receiver("OW\t28040F0105000017\tI", "A\t0123\tI", "B\t01\tO", "F\t01\tI");

		ArrayList<BricksDataObject> added = new PrepareBricksView().addBrickToDB(RADIO);
		// join waits until the thread has ended, so request holds its final value when it is read.
		t.join();

		String[] cmd = request.split("\t");
		assertEquals(RADIO_LONG, cmd[0]);
		assertEquals("sendSLIST", cmd[1]);
		// The address, the command, the correlation id in field 3 and two further fields.
		assertEquals(5, cmd.length);

		// A3 is beyond the three digital ports a brick offers
		assertEquals(8, added.size());
		List<BricksDataObject> stored = new BricksFacade().findAllBricksWithBricksUniqueIdLike(RADIO);
		// Eight rows: 1 one-wire sensor, A0 to A2 from "0123" with A3 dropped, B0 and B1, and F0
		// and F1.
		assertEquals(8, stored.size());
		assertEquals("pull TEMPERATURE OW", describe(RADIO + "_28040F0105000017"));
		assertEquals("push 01 A2", describe(RADIO + "_A2"));
		assertTrue(new BricksFacade().findBrickByBrickUniqueId(RADIO + "_A3").isEmpty());
		assertEquals("out 01 B1", describe(RADIO + "_B1"));
		assertEquals("pull AD F0", describe(RADIO + "_F0"));

		PrepareBricksView pbv = new PrepareBricksView();
		// The description is expected to come back trimmed with '%' replaced by 'X', the status as
		// 1, and UI input "3" as a 15-minute cron expression.
		pbv.updateBrickData(RADIO + "_28040F0105000017", " cellar 100% ", "1", pbv.obtainCronExpressionFromUIInput("3"));
		BricksDataObject changed = new BricksFacade().findBrickByBrickUniqueId(RADIO + "_28040F0105000017").get(0);
		assertEquals("cellar 100X", changed.getUserdescription());
		assertEquals(1, changed.getStatus());
		assertEquals("0 0/15 * * * ?", changed.getCronschedule());
	}

	/**
	 * Pushpull, type and port of the first row stored for the unique id.
	 */
	private String describe(String brickuniqueid) {
		BricksDataObject bdo = new BricksFacade().findBrickByBrickUniqueId(brickuniqueid).get(0);
		return bdo.getPushpull() + " " + bdo.getBricktype() + " " + bdo.getBrickportid();
	}

	@Test
	public void noAnswerGivesNoPortsAndTakesTheRequestBack() {
		// No receiver thread runs, so after 1 s the facade gives up, returns no ports and must
		// remove its own request file.
		XBeeFileFacade.ANSWER_TIMEOUT_MS = 1000;
		ArrayList<BricksUpdateObject> found = new XBeeFileFacade().requestBrickSensorsAndPorts("0013a200400a4a0a");
		assertTrue(found.isEmpty());
		File[] left = new File(tobrick).listFiles((d, n) -> n.contains("0x00,0x13,0xa2,0x00,0x40,0x0a,0x4a,0x0a"));
		assertFalse(left != null && left.length > 0);
	}
}
