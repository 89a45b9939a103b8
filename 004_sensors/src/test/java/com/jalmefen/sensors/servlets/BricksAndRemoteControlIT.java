/*
 * Seeds a fresh database with three bricks on one radio (a pushing temperature sensor, a pulled AD
 * input and an output port), each with one reading twenty minutes old, then starts Tomcat and
 * drives the pages over HTTP. Where a page writes a command file and waits for its answer, the
 * test first starts receiver, whose thread takes that file, puts its text into a one-element
 * holder and writes answer files. The test joins the thread before reading the holder. stop
 * removes those answer files and the chart files made for the test radios.
 */
package com.jalmefen.sensors.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.tortario.serverside.hibernate.HibernateSessionFactory;
import com.tortario.serverside.hibernate.facade.BricksFacade;

import java.io.File;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bricks and remote control through the web app, logged in. A thread plays the serial
 * receiver: it takes the command files the pages write and answers as the receiver does.
 */
public class BricksAndRemoteControlIT extends TMORWebAppTestBase {

	private static final String RADIO = "0013a20040a1b201";
	/**
	 * Holds the same address as RADIO, written as comma-separated 0x bytes; this form appears in
	 * command file names and as their first tab field, while RADIO forms brick ids and page text.
	 */
	private static final String RADIO_LONG = "0x00,0x13,0xa2,0x00,0x40,0xa1,0xb2,0x01";
	private static final String NEW_RADIO = "0013a20040a1b202";
	private static final String NEW_RADIO_LONG = "0x00,0x13,0xa2,0x00,0x40,0xa1,0xb2,0x02";

	/**
	 * Folder paths come from the properties file; answer files are named dir + FROM_BRICK__..., so
	 * these paths must end with a separator for the files to land inside the folder.
	 */
	private static final String TOBRICK = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick");
	private static final String FROMBRICK = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
	private static final String BRICKCONFIG = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.brickconfig");
	/**
	 * Collects every answer file the receiver threads write; it is static so all tests share it
	 * and stop can delete the files after Tomcat is down.
	 */
	private static final List<File> written = new ArrayList<File>();

	@BeforeClass
	public static void start() throws Exception {
		Session session = openNewDatabase();
		long now = System.currentTimeMillis();
		brick(session, "BRT0", RADIO + "_T0", "TEMPERATURE", "push");
		value(session, "BRT0V1", "BRT0", 21.5, now - 20 * 60 * 1000);
		brick(session, "BRF0", RADIO + "_F0", "AD", "pull");
		value(session, "BRF0V1", "BRF0", 512, now - 20 * 60 * 1000);
		brick(session, "BRB1", RADIO + "_B1", "01", "out");
		value(session, "BRB1V1", "BRB1", 0, now - 20 * 60 * 1000);
		// Committed and closed before startTomcat, so the web app sees the three bricks and their
		// readings.
		session.getTransaction().commit();
		session.close();
		startTomcat();
	}

	private static void value(Session session, String id, String brick, double val, long time) {
		BricksValueDataObject bvdo = new BricksValueDataObject();
		bvdo.setUniqueId(id);
		bvdo.setBrickstuniqueId(brick);
		bvdo.setReadingtype("T");
		// new BigDecimal(double) is exact for 21.5, 512, 0 and 1, which the pages then show with
		// six decimals, e.g. 21.500000.
		bvdo.setReadingvalue(new BigDecimal(val));
		bvdo.setCreatedtimestamp(new Timestamp(time));
		session.save(bvdo);
	}

	@AfterClass
	public static void stop() throws Exception {
		stopTomcat();
		for (File f : written) {
			f.delete();
		}
		// Chart scripts and JSON land in docroot and docroot/js; any file whose name contains the
		// prefix shared by all test radios is removed.
		for (String dir : new String[] { docroot, docroot + "js" }) {
			for (File f : new File(dir).listFiles()) {
				if (f.getName().contains("0013a20040a1b20")) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Waits for a command file whose name starts so, takes it away and writes one answer file per
	 * line into dir (each with the command's correlation id, a running number for the last
	 * character when several); gives the command.
	 */
	private static Thread receiver(final String start, final String[] holder, final String dir, final String nameCorr, final String... answers) {
		Thread t = new Thread() {
			public void run() {
				try {
					// Polls every 100 ms, at most 150 times (about 15 s), and stops once the
					// holder is filled; a match counts only when exactly one file has that start.
					for (int i = 0; i < 150 && holder[0] == null; i++) {
						File[] f = new File(TOBRICK).listFiles((d, n) -> n.startsWith(start));
						if (f != null && f.length == 1) {
							holder[0] = new String(Files.readAllBytes(f[0].toPath()), StandardCharsets.UTF_8);
							f[0].delete();
							// The correlation id is the fourth tab field of the command, as in
							// BASESTATION, findall, _, id.
							String correl = holder[0].split("\t")[3];
							for (int j = 0; j < answers.length; j++) {
								// When there are several answers and no name part, each answer
								// gets an id of its own: the first seven characters plus the
								// answer index, so an id beginning abcdefg gives abcdefg0 and
								// abcdefg1. Otherwise every answer carries the command's id.
								String c = answers.length > 1 && nameCorr.isEmpty() ? correl.substring(0, 7) + j : correl;
								// The file name starts with the answer's first tab field, then
								// nameCorr, then the ___CORR_ marker with the id, and ends with
								// the answer index so the names stay distinct.
								File a = new File(dir + "FROM_BRICK__" + answers[j].split("\t")[0] + nameCorr + "___CORR_" + c + "___test" + j + ".txt");
								written.add(a);
								Files.write(a.toPath(), answers[j].replace("CORREL", c).getBytes(StandardCharsets.UTF_8));
							}
						}
						Thread.sleep(100);
					}
				} catch (Exception e) {
					// This is thrown in the thread only; join does not pass it on, so the test
					// fails on a null holder or a missing answer instead.
					throw new RuntimeException(e);
				}
			}
		};
		t.start();
		return t;
	}

	@Test
	public void overviewShowsActiveBricksWithTheirChartsAndRadios() throws Exception {
		login();
		String page = get("bricks");
		assertTrue(page.contains("<a href=\"values?selectedBrick=BRT0\">" + RADIO + "_T0</a></td><td>TEMPERATURE</td><td>21.500000</td>"));
		assertTrue(page.contains("<td>AD (NO MAPPER)</td>"));
		// Chart file names use X where the brick id has its underscore (RADIO + XT0 for RADIO +
		// _T0), and the script refers to its JSON data file by that name.
		assertTrue(page.contains("<script src=\"js/custom_brick_trend_" + RADIO + "XT0.js\"></script>"));
		assertTrue(read(new File(docroot + "js/custom_brick_trend_" + RADIO + "XT0.js")).contains("data_trend_" + RADIO + "XT0.json"));
		assertTrue(read(new File(docroot + "data_trend_" + RADIO + "XT0.json")).contains("\"21.500000\"]"));
		assertTrue(page.contains("<a href=\"bricks?addToDB=" + RADIO + "\">"));
		// the base station is always among the found nodes
		assertTrue(page.contains("<tr><td>BASESTATION</td>"));
	}

	@Test
	public void findBricksOnTheBaseStationPageListsTheRadios() throws Exception {
		login();
		String[] findall = new String[1];
		// With __AT_CMD_ND_ as the name part, both ND answers share the command's correlation id.
		Thread t = receiver("COMMAND_findall_BASESTATION", findall, FROMBRICK, "__AT_CMD_ND_",
				RADIO_LONG + "\tND\tnone\tCORREL\t2026-01-02 03:04:05.0", NEW_RADIO_LONG + "\tND\tnone\tCORREL\t2026-01-02 03:04:05.0");
		String page = get("manage_basisstation_tempsensors?action=findbricks");
		// join also makes the holder's value, set by the thread, visible to this thread.
		t.join();
		assertTrue(findall[0].startsWith("BASESTATION\tfindall\t_\t"));
		assertTrue(page, page.contains("<li>" + RADIO + "</li>"));
		assertTrue(page.contains("<li>" + NEW_RADIO + "</li>"));
	}

	@Test
	public void scanFindsRadiosAnalysesOneAndAddsOneOfItsPorts() throws Exception {
		login();
		get("bricks?removeFromList=all");
		// The found list has just been emptied, so only the radios of this scan are counted.
		String[] findall = new String[1];
		Thread t = receiver("COMMAND_findall_BASESTATION", findall, FROMBRICK, "__AT_CMD_ND_",
				RADIO_LONG + "\tND\tnone\tCORREL\t2026-01-02 03:04:05.0", NEW_RADIO_LONG + "\tND\tnone\tCORREL\t2026-01-02 03:04:05.0");
		assertEquals(200, post("bricks", "command=SCANRNETWORK").getResponseCode());
		t.join();
		assertTrue(findall[0].startsWith("BASESTATION\tfindall\t_\t"));
		String page = get("bricks");
		assertTrue(page.contains("<div style=\"display:\">"));
		assertTrue(page.contains("<tr><td>" + RADIO + "</td><td>"));
		assertTrue(page.contains("<tr><td>" + NEW_RADIO + "</td><td>"));
		// A "no" cell lies inside the new radio's row, before the BASESTATION row starts.
		assertTrue(page.indexOf("no</td>", page.indexOf("<tr><td>" + NEW_RADIO)) < page.indexOf("<tr><td>BASESTATION"));

		String[] slist = new String[1];
		// One SLIST answer goes into the brick-config folder under the command's own id; after it
		// the page lists the new radio's ports B0 and B1.
		t = receiver("BRICK_CONFIG_ASSEMBLER__" + NEW_RADIO_LONG, slist, BRICKCONFIG, "", NEW_RADIO_LONG + "\tSLIST\tCORREL\tB\t01\tO\t2026-01-02 03:04:05\tEXECUTIONTIME=");
		assertEquals(200, post("bricks", "command=SLIST&radioaddress=" + NEW_RADIO).getResponseCode());
		t.join();
		assertTrue(slist[0].startsWith(NEW_RADIO_LONG + "\tsendSLIST\t_\t"));
		page = get("bricks");
		assertTrue(page.contains("<tr><td>" + NEW_RADIO + "_B0</td>"));
		assertTrue(page.contains("<tr><td>" + NEW_RADIO + "_B1</td>"));

		assertEquals(200, post("bricks", "command=sendSelectedSensorToAddToDB&sensorAddress=" + NEW_RADIO + "_B1").getResponseCode());
		List<BricksDataObject> added = new BricksFacade().findBrickByBrickUniqueId(NEW_RADIO + "_B1");
		assertEquals(1, added.size());
		// stored with the kind its module listed
		assertEquals("01 B1 out", added.get(0).getBricktype() + " " + added.get(0).getBrickportid() + " " + added.get(0).getPushpull());
		// the same sensor again is refused
		assertEquals(500, post("bricks", "command=sendSelectedSensorToAddToDB&sensorAddress=" + NEW_RADIO + "_B1").getResponseCode());
		// The refused second add leaves exactly one row.
		assertEquals(1, new BricksFacade().findBrickByBrickUniqueId(NEW_RADIO + "_B1").size());

		page = get("bricks?removeFromList=all");
		assertFalse(page.contains("<tr><td>" + NEW_RADIO + "</td>"));
		assertFalse(page.contains("<tr><td>" + NEW_RADIO + "_B0</td>"));
	}

	@Test
	public void askingForASensorListFillsTheFoundList() throws Exception {
		login();
		String radio = "0013a20040a1b204";
		String[] slist = new String[1];
		Thread t = receiver("BRICK_CONFIG_ASSEMBLER__0x00,0x13,0xa2,0x00,0x40,0xa1,0xb2,0x04", slist, BRICKCONFIG, "",
				"0x00,0x13,0xa2,0x00,0x40,0xa1,0xb2,0x04\tSLIST\tCORREL\tOW\t28040F0105000017\tI\t2026-01-02 03:04:05\tEXECUTIONTIME=");
		// scannSList answers only after the SLIST reply has arrived, which is why the row is
		// already in this response.
		assertTrue(get("bricks?scannSList=1&XbeeAddrForSList=" + radio).contains("<tr><td>" + radio + "_28040F0105000017</td>"));
		t.join();
		assertEquals(200, post("bricks", "command=sendSelectedSensorToAddToDB&sensorAddress=" + radio + "_28040F0105000017").getResponseCode());
		BricksDataObject added = new BricksFacade().findBrickByBrickUniqueId(radio + "_28040F0105000017").get(0);
		assertEquals("TEMPERATURE OW pull", added.getBricktype() + " " + added.getBrickportid() + " " + added.getPushpull());
	}

	@Test
	public void addingARadioStoresAllItsSensors() throws Exception {
		login();
		String radio = "0013a20040a1b203";
		String[] slist = new String[1];
		// Two answer lines, each under its own id since nameCorr is empty; afterwards
		// findAllBricksWithBricksUniqueIdLike finds three bricks for the radio.
		Thread t = receiver("BRICK_CONFIG_ASSEMBLER__0x00,0x13,0xa2,0x00,0x40,0xa1,0xb2,0x03", slist, BRICKCONFIG, "",
				"0x00,0x13,0xa2,0x00,0x40,0xa1,0xb2,0x03\tSLIST\tCORREL\tOW\t28040F0105000017\tI\t2026-01-02 03:04:05\tEXECUTIONTIME=",
				"0x00,0x13,0xa2,0x00,0x40,0xa1,0xb2,0x03\tSLIST\tCORREL\tA\t01\tI\t2026-01-02 03:04:05\tEXECUTIONTIME=");
		assertTrue(get("bricks?addToDB=" + radio).contains("<td>" + radio + "_A1</td>"));
		t.join();
		assertEquals(3, new BricksFacade().findAllBricksWithBricksUniqueIdLike(radio).size());
	}

	@Test
	public void editingABrickChangesItAndBadInputIsRefused() throws Exception {
		login();
		// datacollectionminutes=3 is stored as the cron 0 0/15 * * * ? and active=0 as status 0.
		assertEquals(200, post("bricks", "command=transmitMODALBrickConfigValues&description=kitchen&active=0&radioaddress=" + RADIO + "_F0&datacollectionminutes=3").getResponseCode());
		BricksDataObject bdo = new BricksFacade().findBrickByUniqueId("BRF0");
		assertEquals("kitchen", bdo.getUserdescription());
		assertEquals(0, bdo.getStatus());
		assertEquals("0 0/15 * * * ?", bdo.getCronschedule());

		// The post with 9 minutes is refused with 500, and status stays 0, so its active=1 is not
		// applied.
		assertEquals(500, post("bricks", "command=transmitMODALBrickConfigValues&description=x&active=1&radioaddress=" + RADIO + "_F0&datacollectionminutes=9").getResponseCode());
		assertEquals(0, new BricksFacade().findBrickByUniqueId("BRF0").getStatus());
		assertEquals(500, post("bricks", "command=SLIST&radioaddress=").getResponseCode());
		assertEquals(500, get_status("bricks?scannSList=1&XbeeAddrForSList="));
	}

	/**
	 * Consumes the response through body before asking for the status; used for a GET that is
	 * expected to fail with 500.
	 */
	private int get_status(String path) throws Exception {
		HttpURLConnection con = open(path);
		body(con);
		return con.getResponseCode();
	}

	@Test
	public void switchingAPortWritesTheCommandAndAnswersWithTheValueReadBack() throws Exception {
		login();
		String page = get("remotecontrol");
		assertTrue(page.contains("<tr><td>" + RADIO + "_B1</td><td>0.000000</td>"));
		assertTrue(page.contains("<option value=\"1.0000\">1 - ON</option>"));

		// the command file, then the value the batch import stores from the brick's answer
		final String[] command = new String[1];
		final String[] name = new String[1];
		// Polls for the switch command; once it finds the command, it deletes it and saves reading
		// 1 for BRB1 in a session and transaction of its own, which the page then reads back as
		// 1.000000.
		Thread t = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 100 && command[0] == null; i++) {
						File[] f = new File(TOBRICK).listFiles((d, n) -> n.startsWith("COMMAND_" + RADIO_LONG));
						if (f != null && f.length == 1) {
							name[0] = f[0].getName();
							command[0] = new String(Files.readAllBytes(f[0].toPath()), StandardCharsets.UTF_8);
							f[0].delete();
							Session session = HibernateSessionFactory.getSessionFactory().openSession();
							session.beginTransaction();
							value(session, "BRB1V2", "BRB1", 1, System.currentTimeMillis());
							session.getTransaction().commit();
							session.close();
						}
						Thread.sleep(100);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		t.start();
		String answer = body(post("remotecontrol", "commando=savechangeOutputPort&port=" + RADIO + "_B1&valueOfPort=1.0000"));
		t.join();
		// The command has five tab fields: the long radio address, sendSPT followed by port B1,
		// the value 1 (sent as 1.0000), the correlation id that also follows _CORR_ in the file
		// name, and a last field.
		String[] cmd = command[0].split("\t");
		assertEquals(RADIO_LONG, cmd[0]);
		assertEquals("sendSPTB1", cmd[1]);
		assertEquals("1", cmd[2]);
		assertTrue(name[0].contains("_CORR_" + cmd[3]));
		assertEquals(5, cmd.length);
		assertTrue(answer, answer.startsWith("{\"port\": \"" + RADIO + "_B1\", \"value\": \"1.000000\""));
	}

	@Test
	public void aUserWithoutTheRemoteControlPageCannotSwitchAPort() throws Exception {
		post("login", "username=user&userpwd=user");
		get("Index");
		post("remotecontrol", "commando=savechangeOutputPort&port=" + RADIO + "_B1&valueOfPort=1.0000");
		// The user's post must leave no switch command file for the radio.
		assertEquals(0, new File(TOBRICK).listFiles((d, n) -> n.startsWith("COMMAND_" + RADIO_LONG)).length);
	}
}
