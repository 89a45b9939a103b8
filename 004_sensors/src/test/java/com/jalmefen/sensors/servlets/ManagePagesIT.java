package com.jalmefen.sensors.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.xml.XMLOfferingsFeaturesReader;
import com.jalmefen.tmor.serial.filetrigger.FileMonitorToBrickSingleton;
import com.jalmefen.tmor.serial.xbee.dto.XBeeDataTransportObject;
import com.jalmefen.util.global.dto.FTPServerDataObject;
import com.jalmefen.util.global.dto.FeatureOfferingDataObject;
import com.tortario.serverside.hibernate.facade.FTPServerFacade;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * The manage pages W21 kick brick, W22 licence request, W23 base-station sensors and W25 FTP
 * targets through the web app, logged in as admin.
 */
public class ManagePagesIT extends WebAppTestCase {

	private static final String PUSH = "0013a20040ffff03_T0";

	@BeforeClass
	public static void startTomcatOverThreeBricks() throws Exception {
		Session session = newDatabase();
		brick(session, "MPBRICKPUSH", PUSH, "TEMPERATURE", "push");
		session.getTransaction().commit();
		session.close();
		startTomcat();
	}

	@Test
	public void ftpTargetIsCreatedAndEdited() throws Exception {
		login("admin");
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
		assertEquals(1, new FTPServerFacade().findAllFTPServersWihtTheirBricks().size());
	}

	@Test
	public void licencePageShowsThatTheOfferingsCannotBeReached() throws Exception {
		// logged out: the login page only
		assertTrue(get("manage_licenserequest").contains("<form method=\"post\" action=\"login\">"));
		login("admin");
		String page = get("manage_licenserequest");
		assertTrue(page, page.contains("The licence offerings cannot be accessed at http://127.0.0.1:9/tmor/features.xml."));
		assertTrue(page.matches("(?s).*Request id: REQ-[0-9]{14}-.{8}</p>.*"));
	}

	@Test
	public void offeringsFileIsReadAgainstItsSchema() throws Exception {
		XMLOfferingsFeaturesReader reader = new XMLOfferingsFeaturesReader(new File("target/TMOR/xml/features.xsd"));
		File offerings = File.createTempFile("offerings", ".xml");
		Files.write(offerings.toPath(), ("<offerings><feature><name>BASIC</name><description>ten bricks</description><endprice>49.90</endprice></feature>"
				+ "<feature><name>PRO</name><description>all bricks</description><endprice>99</endprice></feature></offerings>").getBytes(StandardCharsets.UTF_8));
		ArrayList<FeatureOfferingDataObject> list = reader.parse(offerings);
		assertEquals(2, list.size());
		assertEquals(new BigDecimal("49.90"), list.get(0).getEndPriceAsBigDecimal());
		Files.write(offerings.toPath(), "<offerings><feature><name>FREE</name></feature></offerings>".getBytes(StandardCharsets.UTF_8));
		try {
			reader.parse(offerings);
			fail("an offering without price is refused");
		} catch (SAXException expected) {
		} finally {
			offerings.delete();
		}
	}

	@Test
	public void eventFileIsInjectedForThePushBrick() throws Exception {
		login("admin");
		assertTrue(get("kickbrick").contains("<option value=\"" + PUSH + "\" selected>"));
		String page = get("kickbrick?inputbrickuid=" + PUSH + "&timestampofevent=2026-12-17+10:00:00.000&valueofevent=42");
		Matcher m = Pattern.compile("<span id=\"filename\">([^<]+)</span>").matcher(page);
		assertTrue(page, m.find());
		File event = new File(m.group(1));
		assertEquals(PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick") + PUSH + "___", event.getPath().substring(0, event.getPath().length() - 26));
		// the serial receiver's own reader (a running receiver may have taken the file already)
		if (event.exists()) {
			XBeeDataTransportObject request = FileMonitorToBrickSingleton.getInstance().readFileAndReturnDataObject(event.getPath());
			event.delete();
			assertEquals(PUSH, request.getBrickstuniqueId());
			assertEquals("2026-12-17 10:00:00.0", request.getCreatedtimestamp().toString());
		}
	}

	@Test
	public void baseStationSensorsAreReadFromTheOneWireFolder() throws Exception {
		login("admin");
		String page = get("manage_basisstation_tempsensors?action=findattachedsensors");
		assertTrue(page, page.contains("<tr><td>28-000004475b0d</td><td>23.125</td><td>true</td>"));
		assertTrue(page.contains("<tr><td>28-00000460d5b1</td><td>21</td><td>true</td>"));
	}
}
