/*
 * Seeds five bricks, two raw readings for the ADC brick and a HUMIDITY mapper linked to it, then
 * starts Tomcat and drives the manage pages over HTTP, checking both the HTML and the rows the
 * facades read back. Some tests call code directly instead: the offerings reader against its
 * schema, PrepareCalibrateView for offsets, and the receiver's file reader for an injected event.
 * The calibration test writes calibration readings into the database itself between start and
 * stop, and deletes the chart files it produces.
 */
package com.jalmefen.sensors.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.xml.XMLOfferingsFeaturesReader;
import com.jalmefen.tmor.serial.filetrigger.FileMonitorToBrickSingleton;
import com.jalmefen.tmor.serial.xbee.dto.XBeeDataTransportObject;
import com.jalmefen.sensors.businesslogic.PrepareCalibrateView;
import com.jalmefen.util.global.dto.ADCMapperDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.CalibrationDataObject;
import com.jalmefen.util.global.dto.CalibrationValueDataBagByBrick;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;
import com.jalmefen.util.global.dto.FTPServerDataObject;
import com.jalmefen.util.global.dto.FeatureOfferingDataObject;
import com.jalmefen.util.global.dto.NmBrickADCMapperDataObject;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.tortario.serverside.hibernate.facade.CalibrationFacade;
import com.tortario.serverside.hibernate.facade.FTPServerFacade;

import java.io.File;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tortario.serverside.hibernate.HibernateSessionFactory;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * The manage pages calibration, manage brick, kick brick, licence request, base-station sensors and FTP
 * targets through the web app, logged in as admin.
 */
public class ManagePagesIT extends TMORWebAppTestBase {

	private static final String PUSH = "0013a20040ffff03_H0";
	private static final String CAL1 = "0013a20040ffff04_T0";
	private static final String CAL2 = "0013a20040ffff05_T0";
	/**
	 * This is the ADC brick, linked to MPMAPPER in startTomcatOverThreeBricks.
	 */
	private static final String ADC = "0013a20040ffff06_A0";
	/** digits, A, M, digit, _, digit and the last digit of the weighted sum 71 */
	private static final String CHECKSUM_ID = "12345678901AM2_31";


	/**
	 * Everything is committed before startTomcat, so the pages see these rows.
	 */
	@BeforeClass
	public static void startTomcatOverThreeBricks() throws Exception {
		Session session = openNewDatabase();
		brick(session, "MPBRICKPUSH", PUSH, "HALL", "push");
		brick(session, "MPBRICKCALT1", CAL1, "TEMPERATURE", "pull");
		brick(session, "MPBRICKCALT2", CAL2, "TEMPERATURE", "pull");
		brick(session, "MPBRICKADC", ADC, "ADC", "pull");
		brick(session, "MPBRICKCHECK", CHECKSUM_ID, "HALL", "push");
		long now = System.currentTimeMillis();
		// Raw readings 0 and 512, with timestamps now and 512 ms earlier so that they differ.
		for (int raw : new int[] { 0, 512 }) {
			BricksValueDataObject bvdo = new BricksValueDataObject();
			bvdo.setUniqueId("MPADCV" + raw);
			bvdo.setBrickstuniqueId("MPBRICKADC");
			bvdo.setReadingtype("ADC");
			bvdo.setReadingvalue(new BigDecimal(raw));
			bvdo.setCreatedtimestamp(new Timestamp(now - raw));
			session.save(bvdo);
		}
		ADCMapperDataObject mapper = new ADCMapperDataObject();
		mapper.setUniqueId("MPMAPPER");
		mapper.setReadingtype("HUMIDITY");
		// The mapper has two points, 0 to 0 and 1024 to 100; the recalculation test expects raw
		// 512 to become 50, halfway between them.
		mapper.getPoints().put(new BigDecimal(0), new BigDecimal(0));
		mapper.getPoints().put(new BigDecimal(1024), new BigDecimal(100));
		session.save(mapper);
		NmBrickADCMapperDataObject link = new NmBrickADCMapperDataObject();
		link.setUniqueId("MPLINK");
		link.setBricksuniqueId("MPBRICKADC");
		link.setMapperuniqueId("MPMAPPER");
		link.setCreatedtimestamp(new Timestamp(now));
		session.save(link);
		session.getTransaction().commit();
		session.close();
		startTomcat();
	}

	@AfterClass
	public static void stop() throws Exception {
		stopTomcat();
	}

	@Test
	public void ftpTargetIsCreatedAndEdited() throws Exception {
		login();
		// With ftpUID and technicalUID set to new, the page answers "Saved as" and a 22-character
		// id, which the edit and the second save then use.
		String page = body(post("ftpserver_manage", "ftpUID=new&technicalUID=new&serverurl=ftp.local&serverip=127.0.0.1&port=2121"
				+ "&user=tmor&password=secret&pathtowriteto=/data&userdescription=first"));
		Matcher m = Pattern.compile("Saved as ([A-Za-z0-9-]{22})\\.").matcher(page);
		assertTrue(page, m.find());
		String id = m.group(1);

		page = get("ftpserver_manage?ftpUID=" + id + "&action=edit");
		assertTrue(page.contains("name=\"technicalUID\" value=\"" + id + "\""));
		assertTrue(page.contains("name=\"userdescription\" value=\"first\""));
		page = body(post("ftpserver_manage", "ftpUID=" + id + "&technicalUID=" + id + "&serverurl=ftp.local&serverip=127.0.0.1&port=2121"
				+ "&user=tmor&password=secret&pathtowriteto=/data&userdescription=second"));
		// the form shown again keeps the port
		assertTrue(page.contains("name=\"port\" value=\"2121\""));
		FTPServerDataObject saved = new FTPServerFacade().findFTPServerByUniqueId(id);
		assertEquals("second", saved.getUserdescription());
		// The second save changed the same target instead of adding one.
		assertEquals(1, new FTPServerFacade().findAllFTPServersWihtTheirBricks().size());
	}

	@Test
	public void licencePageShowsThatTheOfferingsCannotBeReached() throws Exception {
		// logged out: the login page only
		assertTrue(get("manage_licenserequest").contains("<form method=\"post\" action=\"login\">"));
		login();
		String page = get("manage_licenserequest");
		assertTrue(page, page.contains("The licence offerings cannot be accessed at http://127.0.0.1:9/tmor/features.xml."));
		// The request id is REQ-, fourteen digits, a dash and eight more characters.
		assertTrue(page.matches("(?s).*Request id: REQ-[0-9]{14}-.{8}</p>.*"));
	}

	@Test
	public void offeringsFileIsReadAgainstItsSchema() throws Exception {
		// The schema is taken from the built web app under target/TMOR.
		XMLOfferingsFeaturesReader reader = new XMLOfferingsFeaturesReader(new File("target/TMOR/xml/features.xsd"));
		File offerings = File.createTempFile("offerings", ".xml");
		Files.write(offerings.toPath(), ("<offerings><feature><name>BASIC</name><description>ten bricks</description><endprice>49.90</endprice></feature>"
				+ "<feature><name>PRO</name><description>all bricks</description><endprice>99</endprice></feature></offerings>").getBytes(StandardCharsets.UTF_8));
		ArrayList<FeatureOfferingDataObject> list = reader.parse(offerings);
		assertEquals(2, list.size());
		// BigDecimal.equals compares scale too, so the price must keep its 49.90 form.
		assertEquals(new BigDecimal("49.90"), list.get(0).getEndPriceAsBigDecimal());
		// A feature with a name only, no description or price, must fail schema validation with a
		// SAXException.
		Files.write(offerings.toPath(), "<offerings><feature><name>FREE</name></feature></offerings>".getBytes(StandardCharsets.UTF_8));
		try {
			reader.parse(offerings);
			fail("an offering without price is refused");
		} catch (SAXException expected) {
		} finally {
			// Removes the temporary file whether or not parsing failed.
			offerings.delete();
		}
	}

	@Test
	public void eventFileIsInjectedForThePushBrick() throws Exception {
		login();
		// The push brick is preselected on the page.
		assertTrue(get("kickbrick").contains("<option value=\"" + PUSH + "\" selected>"));
		String page = get("kickbrick?inputbrickuid=" + PUSH + "&timestampofevent=2026-12-17+10:00:00.000&valueofevent=42");
		Matcher m = Pattern.compile("<span id=\"filename\">([^<]+)</span>").matcher(page);
		assertTrue(page, m.find());
		File event = new File(m.group(1));
		// Cutting the last 26 characters of the path leaves the to-brick folder, the brick id and
		// ___.
		assertEquals(PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick") + PUSH + "___", event.getPath().substring(0, event.getPath().length() - 26));
		// the serial receiver's own reader (a running receiver may have taken the file already)
		if (event.exists()) {
			XBeeDataTransportObject request = FileMonitorToBrickSingleton.getInstance().readFileAndReturnDataObject(event.getPath());
			event.delete();
			assertEquals(PUSH, request.getBrickstuniqueId());
			// The + in the request is a form-encoded space; Timestamp.toString prints zero
			// milliseconds as .0, so .000 reads back as .0.
			assertEquals("2026-12-17 10:00:00.0", request.getCreatedtimestamp().toString());
		}
	}

	@Test
	public void baseStationSensorsAreReadFromTheOneWireFolder() throws Exception {
		login();
		String page = get("manage_basisstation_tempsensors?action=findattachedsensors");
		assertTrue(page, page.contains("<tr><td>28-000004475b0d</td><td>23.125</td><td>true</td>"));
		assertTrue(page.contains("<tr><td>28-00000460d5b1</td><td>21</td><td>true</td>"));
	}

	@Test
	public void calibrationOfTwoBricksRunsFromSelectionToOffsets() throws Exception {
		login();
		assertTrue(get("calibrate").contains("id=\"" + CAL1 + "Checked\""));
		for (String buid : new String[] { CAL1, CAL2 }) {
			// Each brick is selected by posting its id plus Checked with value 1.
			assertEquals(200, post("calibrate", "command=sendSelectedSensorsValue&sensorAddress=" + buid + "Checked&valueChangedTo=1").getResponseCode());
		}
		assertTrue(get("calibrate?processStep=1SelectionToDisplaySelection").contains("<li>" + CAL2 + " </li>"));
		assertTrue(get("calibrate?processStep=3SelectionToDisplayINputConfig").contains("name=\"calibrationIDSelected\" value=\"10\""));
		// This is the shared step-4 form; each post below appends its own reference fields.
		String step4 = "command=GoToReViewAndStart&processStep=4DisplaySelectionToStartConfirm&calibrationIDSelected=10&userdescriptionCalibration=two&picturename=";
		// no reference type, a reference that is not selected
		HttpURLConnection con = post("calibrate", step4 + "&selectRefValueType=");
		assertEquals(500, con.getResponseCode());
		assertTrue(body(con).contains("Field selectRefValueType cannot be EMPTY"));
		con = post("calibrate", step4 + "&selectRefValueType=otherSensor&selectRefSensor=0013a20040ffff09_T0");
		assertEquals(500, con.getResponseCode());
		assertTrue(body(con).contains("NO BRICK WITH BRUCKUNIQUEID [0013a20040ffff09_T0]"));

		assertTrue(body(post("calibrate", step4 + "&selectRefValueType=average")).contains("Reference: average of the 2 Sensors."));
		// a second admin opening the page neither sees this selection nor resets this calibration
		ManagePagesIT other = new ManagePagesIT();
		// The second instance logs in with a session of its own, so the page state held for this
		// instance stays as it was.
		other.login();
		other.get("calibrate");
		assertFalse(other.get("calibrate?processStep=1SelectionToDisplaySelection").contains("<li>" + CAL2 + " </li>"));
		// Starts the calibration; its id comes back in the calibrationIDToStop span.
		String page = body(post("calibrate", "command=5StartCalibration&processStep=5StartCalibration"));
		Matcher m = Pattern.compile("<span id=\"calibrationIDToStop\">([^<]+)</span>").matcher(page);
		assertTrue(page, m.find());
		String calibration = m.group(1);
		assertTrue(page.contains("<script src=\"js/custom_calibration_MPBRICKCALT1.js\"></script>"));
		assertTrue(read(new File(docroot + "js/custom_calibration_MPBRICKCALT1.js")).contains("tmorChart('calibration_MPBRICKCALT1', 'data_calibration_MPBRICKCALT1.json'"));

		// the readings the calibration batch takes: two rounds and a third with one reading
		Session session = HibernateSessionFactory.getSessionFactory().openSession();
		session.beginTransaction();
		long t = System.currentTimeMillis();
		// Round one, 20 and 21, averages 20.5, giving offsets 0.5 and -0.5. Round two, 21 and
		// 22.5, averages 21.75, giving 0.75 and -0.75. The lone 21.5 is its own average, so its
		// offset is 0.
		calibrationValue(session, calibration, "MPBRICKCALT1", "20.0", t);
		calibrationValue(session, calibration, "MPBRICKCALT2", "21.0", t + 1);
		calibrationValue(session, calibration, "MPBRICKCALT1", "21.0", t + 120000);
		calibrationValue(session, calibration, "MPBRICKCALT2", "22.5", t + 120001);
		calibrationValue(session, calibration, "MPBRICKCALT1", "21.5", t + 240000);
		session.getTransaction().commit();
		session.close();

		post("calibrate", "command=sendUpdateCalibrationWorkinProgressCharts");
		String json = read(new File(docroot + "data_calibration_MPBRICKCALT1.json"));
		// The chart data for MPBRICKCALT1 holds its first reading 20 and 21.75, the second round's
		// average.
		assertTrue(json, json.contains("\"20.000000\"]") && json.contains("\"21.750000\"]"));
		assertEquals(200, post("calibrate", "command=stopCalibration&calibrationIDToStop=" + calibration).getResponseCode());
		// After the stop, the calibration's status is 0.
		assertEquals(0, new CalibrationFacade().findCalibrationByUniqueIdReturnBag(calibration).getCalibration().getStatus());
		session = HibernateSessionFactory.getSessionFactory().openSession();
		// The stored offsets, in timestamp order, are the five worked out for the rounds above.
		List<?> offsets = session.createQuery("select calibrationvalue from CalibrationValueDataObject order by createdtimestamp").list();
		session.close();
		assertEquals("[0.500000, -0.500000, 0.750000, -0.750000, 0.000000]", offsets.toString());
		// Removes the chart script and data files this calibration produced for both bricks.
		for (String name : new String[] { "js/custom_calibration_MPBRICKCALT1.js", "js/custom_calibration_MPBRICKCALT2.js",
				"data_calibration_MPBRICKCALT1.json", "data_calibration_MPBRICKCALT2.json" }) {
			new File(docroot + name).delete();
		}
	}

	private static void calibrationValue(Session session, String calibration, String brick, String value, long time) {
		CalibrationValueDataObject cvdo = new CalibrationValueDataObject();
		// Brick plus time keeps every id unique, since no two of these readings share both.
		cvdo.setUniqueId(brick + time);
		cvdo.setCalibrationuniqueId(calibration);
		cvdo.setBrickstuniqueId(brick);
		cvdo.setReadingvalue(new BigDecimal(value));
		cvdo.setCreatedtimestamp(new Timestamp(time));
		session.save(cvdo);
	}

	@Test
	public void calibrationOffsetsFollowTheReference() {
		CalibrationDataObject cdo = new CalibrationDataObject();
		cdo.setReference("median");
		// The median of 20, 23 and 21 is 21; offsets are reference minus reading, so 1, -2 and 0.
		ArrayList<CalibrationValueDataBagByBrick> bags = bags("20", "23", "21");
		new PrepareCalibrateView(cdo).parseAndCalculateValuesINChronologicalOrder(bags, cdo);
		assertEquals("1 -2 0", offsets(bags));
		// a reference brick, by its brick unique id
		cdo.setReference("B2_T0");
		// B2_T0 reads 21, so the offsets are the same as with the median.
		bags = bags("20", "23", "21");
		new PrepareCalibrateView(cdo).parseAndCalculateValuesINChronologicalOrder(bags, cdo);
		assertEquals("1 -2 0", offsets(bags));
		cdo.setReference("B9_T0");
		try {
			new PrepareCalibrateView(cdo).parseAndCalculateValuesINChronologicalOrder(bags("20"), cdo);
			fail("a reference that is no brick of the calibration");
		} catch (RuntimeException expected) {
			// The message carries the unknown reference in brackets.
			assertTrue(expected.getMessage().contains("[B9_T0]"));
		}
	}

	/** One brick (B0_T0, B1_T0, ...) a reading, one round. */
	private static ArrayList<CalibrationValueDataBagByBrick> bags(String... readings) {
		// Brick i gets unique id Bi and brick unique id Bi_T0; the readings are one millisecond
		// apart, in list order.
		ArrayList<CalibrationValueDataBagByBrick> bags = new ArrayList<CalibrationValueDataBagByBrick>();
		for (int i = 0; i < readings.length; i++) {
			BricksDataObject bdo = new BricksDataObject();
			bdo.setUniqueId("B" + i);
			bdo.setBrickuniqueid("B" + i + "_T0");
			CalibrationValueDataBagByBrick bag = new CalibrationValueDataBagByBrick(bdo);
			CalibrationValueDataObject cvdo = new CalibrationValueDataObject();
			cvdo.setUniqueId("V" + i);
			cvdo.setBrickstuniqueId("B" + i);
			cvdo.setCreatedtimestamp(new Timestamp(1000000000000L + i));
			cvdo.setReadingvalue(new BigDecimal(readings[i]));
			bag.getValues().add(cvdo);
			bags.add(bag);
		}
		return bags;
	}

	private static String offsets(ArrayList<CalibrationValueDataBagByBrick> bags) {
		String retval = "";
		for (CalibrationValueDataBagByBrick bag : bags) {
			// stripTrailingZeros and toPlainString turn 1.000000 into 1 and 0.000000 into 0; the
			// values are joined with single spaces.
			retval += " " + bag.getValues().get(0).getCalibrationvalue().stripTrailingZeros().toPlainString();
		}
		return retval.trim();
	}

	@Test
	public void brickIsSavedAndItsADCValuesRecalculated() throws Exception {
		login();
		String page = get("bricks_manage?brickUID=" + ADC);
		assertTrue(page.contains("<script src=\"js/custom_adcmapper_xy_MPMAPPER.js\"></script>"));
		String save = "action=save&status=0&portdescription=garage&picturename=&datacollectionminutes=3&sensorType=ADC&brickUID=";
		// datacollectionminutes=3 again becomes the cron 0 0/15 * * * ?.
		assertEquals(200, post("bricks_manage", save + ADC).getResponseCode());
		BricksDataObject saved = new BricksFacade().findBrickByUniqueId("MPBRICKADC");
		assertEquals(0 + " garage 0 0/15 * * * ?", saved.getStatus() + " " + saved.getUserdescription() + " " + saved.getCronschedule());
		// a brick that is not the one shown: nothing is saved (not the last brick of the list)
		HttpURLConnection con = post("bricks_manage", save.replace("garage", "wrong") + CAL1);
		// The refusal names the posted brick in its message, and the ADC brick keeps the
		// description garage.
		assertEquals(500, con.getResponseCode());
		assertTrue(body(con).contains("NO BRICK WITh THE BRICKID [" + CAL1 + "] FOUND"));
		assertEquals("garage", new BricksFacade().findBrickByUniqueId("MPBRICKADC").getUserdescription());

		// Recomputes the ADC brick's translated values through MPMAPPER, so raw 512 becomes
		// 50.000000.
		post("bricks_manage", "action=mapperReCalc&brickUID=" + ADC);
		assertEquals(new BigDecimal("50.000000"), new BricksValueFacade().findBrickValueByUniqueID("MPADCV512").getTranslatedvalue());
		// the next brick shown is no ADC brick
		page = get("bricks_manage?brickUID=" + CAL1);
		assertFalse(page.contains("Recalculate the translated values"));
	}

	@Test
	public void seventeenCharacterBrickIdNeedsItsChecksum() throws Exception {
		login();
		// The same characters ending in _35 instead of _31 show the validity notice as a block.
		assertTrue(get("bricks_manage?brickUID=12345678901AM2_35").contains("<div style=\"display: block;\">The brick id is not valid.</div>"));
		String page = get("bricks_manage?brickUID=" + CHECKSUM_ID);
		assertTrue(page.contains("<div style=\"display: none;\">The brick id is not valid.</div>"));
		// The valid id's row shows its type HALL.
		assertTrue(page.contains("<tr><td>" + CHECKSUM_ID + "</td><td>HALL</td>"));
	}
}
