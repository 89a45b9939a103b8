/*
 * Seeds a fresh database with two active push bricks, each holding an older and a newer value, and
 * three action log rows. It also writes a small picture into the configured picture directory, and
 * only then starts Tomcat, so the web app's start-up sees all of it. The tests check the files
 * that start-up writes into the doc root, and log in and out over HTTP with the session cookie the
 * base class keeps. They also check the dashboard lists, the menu per user, the login messages and
 * an admin action. stop removes the picture and every doc root file the run produces.
 */
package com.jalmefen.sensors.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start-up, login and dashboard through the built web app (target/TMOR) in Tomcat, as
 * web.xml, Shiro and shiro.ini join it. Needs bin/layout.sh: settings, menus and the doc root are
 * read from /usr/share/tomcat. The database is a fresh H2 file with two push bricks.
 */
public class TMORWebAppIT extends TMORWebAppTestBase {

	/**
	 * The expected doc root names carry these ids with the underscore as X, as in
	 * data_pushevent_0013a20040ffff01XT0.json.
	 */
	private static final String T0 = "0013a20040ffff01_T0";
	private static final String A1 = "0013a20040ffff01_A1";
	private static final String PICTURE = "TMORWEBAPPIT.JPG";

	/**
	 * Set in start and deleted in stop.
	 */
	private static File picture;

	@BeforeClass
	public static void start() throws Exception {
		// Must come first: it points Hibernate at the new H2 file and sets docroot before any row
		// is saved.
		Session session = openNewDatabase();
		brick(session, "ITBRICKT0", T0, "TEMPERATURE", 21.5, 22.25);
		brick(session, "ITBRICKA1", A1, "ADC", 512, 530);
		action(session, "ITBRICKT0", "1", "10", 3);
		action(session, "ITBRICKT0", "1", "11", 2);
		action(session, "ITBRICKA1", "2", "20", 1);
		// Committed before startTomcat, so the web app's start-up finds the rows.
		session.getTransaction().commit();
		session.close();

		// Removed so the first test waits for a counter written by this start-up, not one left by
		// an earlier run.
		new File(docroot + "index_counter.json").delete();
		picture = new File(PropertiesFileReader.getInstance().getProperty("pic.dir"), PICTURE);
		// Three bytes are enough: the test only checks that the file appears under upload/.
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });

		startTomcat();
	}

	/**
	 * Overloads the base brick with two values, so the dashboard has an older and a newer value to
	 * choose from.
	 */
	private static void brick(Session session, String id, String brickuniqueid, String type, double older, double newer) {
		BricksDataObject bdo = new BricksDataObject();
		bdo.setUniqueId(id);
		bdo.setBrickuniqueid(brickuniqueid);
		bdo.setBricktype(type);
		bdo.setPushpull("push");
		bdo.setStatus(1);
		session.save(bdo);
		long now = System.currentTimeMillis();
		// 40 * 60 * 1000 = 2,400,000 ms, so V1 is 40 minutes old and V2 (next line) 10 minutes
		// old; the dashboard must show V2.
		value(session, id + "V1", id, type, older, now - 40 * 60 * 1000);
		value(session, id + "V2", id, type, newer, now - 10 * 60 * 1000);
	}

	/**
	 * The unique id is "ITACTION" + value, so each call needs a distinct value.
	 */
	private static void action(Session session, String brick, String rule, String value, int minutesAgo) {
		ActionLogDataObject aldo = new ActionLogDataObject();
		aldo.setUniqueId("ITACTION" + value);
		aldo.setBrickstuniqueId(brick);
		aldo.setRuleid(rule);
		aldo.setAction("RULE");
		aldo.setActionvalue(value);
		// The division and multiplication drop the milliseconds, for example 1234567 becomes
		// 1234000. The rows are then 1, 2 and 3 minutes old, so the order is 20 newest, then 11,
		// then 10.
		aldo.setCreatedtimestamp(new Timestamp(System.currentTimeMillis() / 1000 * 1000 - minutesAgo * 60 * 1000));
		session.save(aldo);
	}

	@AfterClass
	public static void stop() throws Exception {
		picture.delete();
		// The data and js files that start-up and the dashboard write for the two bricks.
		stopTomcat("upload/" + PICTURE, "data_ITBRICKT0.json", "data_ITBRICKA1.json",
				"data_pushevent_0013a20040ffff01XT0.json", "data_pushevent_0013a20040ffff01XA1.json",
				"js/custom_pushbrick_realtime_0013a20040ffff01XT0.js", "js/custom_pushbrick_realtime_0013a20040ffff01XA1.js");
	}

	@Test
	public void startUpPreloadsPicturesAndChartFiles() throws Exception {
		File counter = new File(docroot + "index_counter.json");
		// the counter file is written last, by the start-up thread
		for (int i = 0; i < 100 && !counter.exists(); i++) {
			Thread.sleep(200);
		}
		// Both bricks have status 1, so both are active, and they hold two values each: 2 + 2 = 4.
		assertEquals("{\"bricks\":2,\"activebricks\":2,\"values\":4}", read(counter));
		assertTrue(new File(docroot + "upload/" + PICTURE).isFile());
		assertTrue(read(new File(docroot + "data_ITBRICKT0.json")).contains("\"21.500000\""));
		String pushevent = read(new File(docroot + "data_pushevent_0013a20040ffff01XT0.json"));
		// The push event data lists the older value before the newer one.
		assertTrue(pushevent, pushevent.contains("\"21.500000\"],[\"") && pushevent.contains("\"22.250000\"]"));
	}

	@Test
	public void shippedUserLogsInSeesDashboardAndLogsOut() throws Exception {
		// not logged in: the login page
		assertTrue(get("Index").contains("<form method=\"post\" action=\"login\">"));

		// post already reads the response; the base disables following redirects, so the 302
		// itself is seen.
		HttpURLConnection con = post("login", "username=admin&userpwd=admin");
		assertEquals(302, con.getResponseCode());
		assertTrue(con.getHeaderField("Location").endsWith("Index"));

		String page = get("Index");
		// The newest value, 22.25 and not 21.5, shown with six decimals.
		assertTrue(page.contains("<td>" + T0 + "</td><td>22.250000</td>"));
		assertTrue(page.contains("<td>" + A1 + "</td><td>530.000000</td>"));
		assertTrue(page.contains("<script src=\"js/custom_pushbrick_realtime_0013a20040ffff01XT0.js\"></script>"));
		assertTrue(new File(docroot + "js/custom_pushbrick_realtime_0013a20040ffff01XT0.js").isFile());
		assertTrue(page.contains("logged in as admin"));
		assertTrue(page.contains("<a href=\"remotecontrol\">"));

		page = get("login?action=logout");
		// Splitting with limit -1 keeps trailing empties, so the part count minus one is exactly
		// the number of visible blocks: one.
		assertEquals(1, page.split("display: block;", -1).length - 1);
		assertTrue(page.contains("display: block;\">You are logged out."));
		assertTrue(get("Index").contains("<form method=\"post\" action=\"login\">"));
	}

	@Test
	public void dashboardListsTheLastActionsAndTheLatestActionOfEachRule() throws Exception {
		login();
		String page = get("Index");
		// Cuts the page between the two headings, so the order checks below see one list each.
		String last = page.substring(page.indexOf("<h2>Last actions (3)</h2>"), page.indexOf("<h2>Latest action per rule</h2>"));
		// Newest first: A1's action (1 minute old) comes before T0's 11 (2 minutes) and T0's 10 (3
		// minutes).
		assertTrue(last, last.indexOf(A1 + "\tRULE: 2\tRULE\t20</li>") < last.indexOf(T0 + "\tRULE: 1\tRULE\t11</li>"));
		assertTrue(last, last.indexOf(T0 + "\tRULE: 1\tRULE\t11</li>") < last.indexOf(T0 + "\tRULE: 1\tRULE\t10</li>"));
		String byRule = page.substring(page.indexOf("<h2>Latest action per rule</h2>"));
		assertTrue(byRule, byRule.contains(T0 + "\tRULE: 1\tRULE\t11</li>") && byRule.contains(A1 + "\tRULE: 2\tRULE\t20</li>"));
		// Rule 1's older action 10 is dropped because 11 is newer.
		assertFalse(byRule, byRule.contains("\t10</li>"));
	}

	@Test
	public void plainUserSeesTheUserMenuOnly() throws Exception {
		// JUnit makes a new instance per test, so the cookie starts empty and this login is the
		// first.
		post("login", "username=user&userpwd=user");
		String page = get("Index");
		assertTrue(page.contains("<a href=\"bricks\">"));
		assertFalse(page.contains("<a href=\"remotecontrol\">"));
	}

	@Test
	public void wrongInputShowsItsMessage() throws Exception {
		assertShows(body(post("login", "username=admin&userpwd=nopass")), "The password does not match the user.");
		assertShows(body(post("login", "username=nobody&userpwd=nopass")), "This user is not known.");
		// A "+" form-decodes to a space, so the user name is blank and the password empty.
		String page = body(post("login", "username=+&userpwd="));
		assertShows(page, "Please enter a user name.");
		assertShows(page, "Please enter a password.");
		// every POST counts as an attempt
		assertTrue(page.contains("Login attempts: 3"));
	}

	@Test
	public void recalculatesCollectedDataPointsAndRefusesUnknownActions() throws Exception {
		File history = new File(docroot + "data-points-total-history.json");
		// Deleted so the read below sees the file written by this request only.
		history.delete();
		post("login", "username=admin&userpwd=admin");
		get("Index?action=RecalcCollectedDataPoints");
		// 100 days, the last one holding the four values
		assertTrue(read(history).contains("\",\"4\"],[null,null]"));
		// open does not throw on an error status, so the 500 code can be read.
		assertEquals(500, open("Index?action=Unknown").getResponseCode());
	}

	/**
	 * The page is the failure message, and the text must sit in a visible block, not a hidden one.
	 */
	private static void assertShows(String page, String message) {
		assertTrue(page, page.contains("display: block;\">" + message));
	}
}
