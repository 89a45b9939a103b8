/*
 * Seeds one fresh database in start() with bricks, values, history rows and an ADC mapper, commits
 * it and only then starts Tomcat, so the web app finds every row from its first request. Each test
 * logs in, calls a page through the inherited get and post, and checks the answer both in the page
 * text and in the database. Database reads go through query, which opens its own Hibernate session
 * each time. The tests share one database that is never reset, so each works on bricks of its own,
 * though the chart test also names ADJT1 of the adjust test's brick. stop() shuts Tomcat down and
 * removes the files the chart and history pages write into docroot.
 */
package com.jalmefen.sensors.servlets.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalmefen.sensors.servlets.TMORWebAppTestBase;
import com.jalmefen.util.global.dto.ADCMapperDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.NmBrickADCMapperDataObject;
import com.tortario.serverside.hibernate.HibernateSessionFactory;

import java.io.File;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data-management and historical-data pages, through the built web app in Tomcat,
 * logged in as admin, on bricks stored in a fresh database: each job on bricks of its own.
 */
public class DataManagementWebAppIT extends TMORWebAppTestBase {

	/**
	 * Dates of three and two days ago, fixed once at class load and used for both the seeding and
	 * the checks, so values and expected history days agree; both lie before today, the day the
	 * history rebuild leaves without a row.
	 */
	private static final String DAY1 = day(3);
	private static final String DAY2 = day(2);

	@BeforeClass
	public static void start() throws Exception {
		// The session from openNewDatabase must already have a transaction open, since every save
		// below is committed together at the end.
		Session s = openNewDatabase();
		brick(s, "MARK", "0013a20040aaaa01_M1", "TEMPERATURE", 1);
		// Status -1 puts GONE on the delete page as a marked brick; its brick row, two values and
		// one history row make the 4 deleted rows the delete test expects.
		brick(s, "GONE", "0013a20040aaaa01_D1", "TEMPERATURE", -1);
		value(s, "GONE1", "GONE", DAY1 + " 10:00:00", 1);
		value(s, "GONE2", "GONE", DAY1 + " 11:00:00", 2);
		history(s, "GONEH", "GONE", DAY1);
		brick(s, "FROM", "0013a20040aaaa01_S1", "TEMPERATURE", 1);
		value(s, "FROM1", "FROM", DAY1 + " 10:00:00", 1);
		history(s, "FROMH", "FROM", DAY1);
		// TARG has FROM's type, so it is a valid move target; HUMI, on the same device, has
		// another type and is the target that gets refused.
		brick(s, "TARG", "0013a20040aaaa02_S1", "TEMPERATURE", 0);
		brick(s, "HUMI", "0013a20040aaaa02_H1", "HUMIDITY", 1);
		// Values 10, 20, 30 on DAY1 and 5, 40 on DAY2: a limit of 25 hits 30 and 40, which leaves
		// DAY1 with 2 values of max 20 and DAY2 with 1.
		brick(s, "PART", "0013a20040aaaa03_P1", "TEMPERATURE", 1);
		value(s, "PART1", "PART", DAY1 + " 10:00:00", 10);
		value(s, "PART2", "PART", DAY1 + " 11:00:00", 20);
		value(s, "PART3", "PART", DAY1 + " 12:00:00", 30);
		value(s, "PART4", "PART", DAY2 + " 10:00:00", 5);
		value(s, "PART5", "PART", DAY2 + " 11:00:00", 40);
		// Readings 1 to 4 at 10:00 to 13:00, so a 10:00 to 12:00 range hits three of them and
		// "below 2" hits one.
		brick(s, "CRIT", "0013a20040aaaa03_P2", "TEMPERATURE", 1);
		value(s, "CRIT1", "CRIT", DAY1 + " 10:00:00", 1);
		value(s, "CRIT2", "CRIT", DAY1 + " 11:00:00", 2);
		value(s, "CRIT3", "CRIT", DAY1 + " 12:00:00", 3);
		value(s, "CRIT4", "CRIT", DAY1 + " 13:00:00", 4);
		brick(s, "CHRT", "0013a20040aaaa04_C1", "TEMPERATURE", 1);
		value(s, "CHRT1", "CHRT", DAY1 + " 10:00:00", 1);
		value(s, "CHRT2", "CHRT", DAY1 + " 11:00:00", 2);
		value(s, "CHRT3", "CHRT", DAY1 + " 12:00:00", 3);
		// After the middle two values get +1.5, the day average is (10 + 21.5 + 31.5 + 40) / 4 =
		// 25.75.
		brick(s, "ADJT", "0013a20040aaaa05_J1", "TEMPERATURE", 1);
		value(s, "ADJT1", "ADJT", DAY1 + " 10:00:00", 10);
		value(s, "ADJT2", "ADJT", DAY1 + " 11:00:00", 20);
		value(s, "ADJT3", "ADJT", DAY1 + " 12:00:00", 30);
		value(s, "ADJT4", "ADJT", DAY1 + " 13:00:00", 40);
		brick(s, "ADJA", "0013a20040aaaa05_J2", "ADC", 1);
		value(s, "ADJA1", "ADJA", DAY1 + " 10:00:00", 500);
		// Mapper with points 0→0 and 1000→100, linked to the ADC brick ADJA below, so ADJA's raw
		// readings get a translated value.
		ADCMapperDataObject mapper = new ADCMapperDataObject();
		mapper.setUniqueId("ITMAPPER");
		mapper.setReadingtype("HUMIDITY");
		mapper.setPoints(new TreeMap<BigDecimal, BigDecimal>());
		mapper.getPoints().put(new BigDecimal(0), new BigDecimal(0));
		mapper.getPoints().put(new BigDecimal(1000), new BigDecimal(100));
		s.save(mapper);
		NmBrickADCMapperDataObject link = new NmBrickADCMapperDataObject();
		link.setUniqueId("ITMAPPERLINK");
		link.setBricksuniqueId(id("ADJA"));
		link.setMapperuniqueId("ITMAPPER");
		link.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		s.save(link);
		brick(s, "HIST", "0013a20040aaaa06_X1", "TEMPERATURE", 1);
		value(s, "HIST1", "HIST", DAY1 + " 10:00:00", 1);
		value(s, "HIST2", "HIST", DAY1 + " 11:00:00", 3);
		value(s, "HIST3", "HIST", DAY2 + " 10:00:00", 5);
		// One second past today's midnight: a value of the unfinished day, for which the rebuild
		// must write no history row.
		value(s, "HIST4", "HIST", day(0) + " 00:00:01", 7);
		// Committed and closed before Tomcat starts, so the web app's own sessions find the rows.
		s.getTransaction().commit();
		s.close();
		startTomcat();
	}

	@AfterClass
	public static void stop() throws Exception {
		stopTomcat();
		// Files the chart pages write for each brick; File.delete on a file that was never written
		// only returns false.
		for (String name : new String[] { "CHRT", "ADJT", "ADJA" }) {
			new File(docroot + "data_valueswithids_" + id(name) + "_1.json").delete();
			new File(docroot + "js/custom_zoom_marking_" + id(name) + "_1.js").delete();
		}
		// createHISTOData without a brick writes these for every brick it shows, so they are
		// removed for all seeded bricks but GONE.
		for (String name : new String[] { "MARK", "FROM", "TARG", "HUMI", "PART", "CRIT", "CHRT", "ADJT", "ADJA", "HIST" }) {
			new File(docroot + "data_historical_" + id(name) + ".json").delete();
			new File(docroot + "data_historical_stddev_" + id(name) + ".json").delete();
			new File(docroot + "js/custom_historical_data_zoom_template_" + id(name) + ".js").delete();
			new File(docroot + "js/custom_historical_data_zoom_template_stddev_" + id(name) + ".js").delete();
		}
	}

	@Before
	public void login() throws Exception {
		// Runs before every test, so each one calls the pages as admin whatever order JUnit picks.
		post("login", "username=admin&userpwd=admin");
	}

	@Test
	public void marksBrickDeletedOrSaysTheInputIsNotValid() throws Exception {
		// A "+" in the query decodes to a space, so the address is blank; an address of no seeded
		// brick gets the same message.
		assertTrue(get("manage_data_mark_deleted?targetSensorAdress=+").contains("Please choose a known brick."));
		assertTrue(get("manage_data_mark_deleted?targetSensorAdress=0013a20040aaaa01_XX").contains("Please choose a known brick."));
		// Checked before marking, so the later -1 shows the change came from this request.
		assertEquals(1, brick("MARK").getStatus());
		String page = get("manage_data_mark_deleted?targetSensorAdress=0013a20040aaaa01_M1");
		assertTrue(page.contains("The brick is marked deleted."));
		assertEquals(-1, brick("MARK").getStatus());
		// no longer offered to be marked
		assertTrue(!page.contains("<option value=\"0013a20040aaaa01_M1\">"));
	}

	@Test
	public void deletesMarkedBrickWithAllItsData() throws Exception {
		String page = get("manage_data_delete");
		// The closing quote makes the match end with the full 22-character id.
		assertTrue(page.contains("deleteBrickUID=" + id("GONE") + "\""));
		// brick, two values, one history row
		page = get("manage_data_delete?action=DeleteThisBrickPortSensor&deleteBrickUID=" + id("GONE"));
		assertTrue(page.contains("Deleted rows: 4"));
		assertNull(brick("GONE"));
		assertEquals(0, count("from BricksValueDataObject where brickstuniqueId = ?1", id("GONE")));
		assertEquals(0, count("from BricksHistoValueDataObject where brickstuniqueId = ?1", id("GONE")));
		assertTrue(!page.contains("deleteBrickUID=" + id("GONE")));
	}

	@Test
	public void movesValuesAndHistoryToBrickOfSameTypeOnly() throws Exception {
		String from = "manage_data_move_sensor?fromSensorAddres=" + id("FROM");
		// Without a target the page refuses; the next three targets are an unknown brick, FROM
		// itself and the HUMIDITY brick, and the count check after them shows none moved the
		// value.
		assertTrue(get(from).contains("Please choose both bricks."));
		assertTrue(get(from + "&targetSensorAdress=0013a20040aaaa02_XX").contains("A brick was not found."));
		assertTrue(get(from + "&targetSensorAdress=0013a20040aaaa01_S1").contains("Source and target are the same brick."));
		assertTrue(get(from + "&targetSensorAdress=0013a20040aaaa02_H1").contains("not of the same type: nothing is moved."));
		assertEquals(1, count("from BricksValueDataObject where brickstuniqueId = ?1", id("FROM")));

		assertTrue(get(from + "&targetSensorAdress=0013a20040aaaa02_S1").contains("The data are moved."));
		assertEquals(0, count("from BricksValueDataObject where brickstuniqueId = ?1", id("FROM")));
		// The value keeps its own id FROM1 and only its brick changes; the history row FROMH moves
		// with it.
		assertEquals(1, count("from BricksValueDataObject where brickstuniqueId = ?1 and uniqueId = ?2", id("TARG"), id("FROM1")));
		assertEquals(1, count("from BricksHistoValueDataObject where brickstuniqueId = ?1", id("TARG")));
	}

	@Test
	public void estimatesAndDeletesValuesAboveAndRecalculatesTheirDays() throws Exception {
		String page = get("manage_data_delete_partly?selectedSensor=" + id("PART"));
		assertTrue(page.contains("0013a20040aaaa03_P1: 5 values"));
		assertTrue(page.contains("<tr><td>40.000000</td><td>1</td></tr>"));

		// This first post only estimates: 30 and 40 lie above 25, so 2 hits, and all 5 values
		// stay.
		page = body(post("manage_data_delete_partly", "selectedSensor=" + id("PART") + "&selectedCriterionHidden=valueAbove&aboveValueToDelete=25"));
		assertTrue(page, page.contains("hits 2 values."));
		assertEquals(5, count("from BricksValueDataObject where brickstuniqueId = ?1", id("PART")));

		// Posting the hidden fields of the answer's confirm form, as a browser would, carries out
		// the estimated deletion; 10 and 20 remain on DAY1, 5 on DAY2.
		page = body(post("manage_data_delete_partly", confirmForm(page)));
		assertTrue(page.contains("The values are deleted."));
		assertEquals(3, count("from BricksValueDataObject where brickstuniqueId = ?1", id("PART")));
		// No history row was seeded for PART, so the deletion itself must write the day rows
		// checked here.
		BricksHistoValueDataObject day1 = history("PART", DAY1);
		assertEquals(2, day1.getReadingcount());
		assertEquals(0, new BigDecimal(20).compareTo(day1.getMax()));
		assertEquals(1, history("PART", DAY2).getReadingcount());
		assertTrue(get("manage_data_delete_partly?selectedSensor=" + id("PART")).contains("<td>" + DAY1 + "</td><td>2</td>"));
	}

	@Test
	public void timeRangeIncludesBothEndsAndBelowExcludesTheValue() throws Exception {
		get("manage_data_delete_partly?selectedSensor=" + id("CRIT"));
		String page = body(post("manage_data_delete_partly", "selectedSensor=" + id("CRIT")
				+ "&selectedCriterionHidden=time&startDateToDelete=" + enc(DAY1 + " 10:00") + "&endDateToDelete=" + enc(DAY1 + " 12:00")));
		// Minutes typed in come back with :00 seconds; 10:00, 11:00 and 12:00 fall in, so both
		// ends count.
		assertTrue(page, page.contains("from " + DAY1 + " 10:00:00 to " + DAY1 + " 12:00:00") && page.contains("hits 3 values."));
		page = body(post("manage_data_delete_partly", "selectedSensor=" + id("CRIT") + "&selectedCriterionHidden=valueBelow&belowValueToDelete=2"));
		// Only the value 1 is hit; the value 2 itself is not counted.
		assertTrue(page, page.contains("hits 1 values."));
		// a criterion the page does not offer, and a time not in the pattern, are refused
		assertEquals(500, post("manage_data_delete_partly", "selectedSensor=" + id("CRIT") + "&selectedCriterionHidden=all").getResponseCode());
		assertEquals(500, post("manage_data_delete_partly", "selectedSensor=" + id("CRIT")
				+ "&selectedCriterionHidden=time&startDateToDelete=" + DAY1 + "&endDateToDelete=" + DAY1).getResponseCode());

		// The delete form is posted directly with the hidden fields of a confirmed time-range
		// estimate; of CRIT1 to CRIT4 only CRIT4, at 13:00, remains, and DAY1's history row is
		// written with that one value.
		body(post("manage_data_delete_partly", "action=delete&toDeleteSelectedSensorReadableHidden=" + id("CRIT")
				+ "&toDeleteSelectedCriterionHidden=time&toDeleteStartDateToDeleteReadableHidden=" + enc(DAY1 + " 10:00:00")
				+ "&toDeleteEndDateToDeleteReadableHidden=" + enc(DAY1 + " 12:00:00") + "&toDeleteDisplayEsimatedValuesCountHidden=3"));
		assertEquals(1, count("from BricksValueDataObject where brickstuniqueId = ?1", id("CRIT")));
		assertEquals(1, history("CRIT", DAY1).getReadingcount());
	}

	@Test
	public void deletesMarkedChartPointsOfTheBrickOnly() throws Exception {
		String page = get("manage_data_delete_partly_chart?selectedSensor=" + id("CHRT"));
		assertTrue(page.contains("<script src=\"js/custom_zoom_marking_" + id("CHRT") + "_1.js\"></script>"));
		// The page's script names the JSON data file, and that file pairs each reading with its
		// value id, e.g. 2.000000 with CHRT2.
		assertTrue(read("js/custom_zoom_marking_" + id("CHRT") + "_1.js").contains("'data_valueswithids_" + id("CHRT") + "_1.json'"));
		assertTrue(read("data_valueswithids_" + id("CHRT") + "_1.json").contains("\"2.000000\",\"" + id("CHRT2") + "\"]"));

		// a value of another brick is not deleted
		post("manage_data_delete_partly_chart", "commando=deletePoints&selectedPoints=" + id("CHRT1") + ";" + id("CHRT3") + ";" + id("ADJT1") + "&brick=" + id("CHRT"))
				.getResponseCode();
		// CHRT1 and CHRT3 go and CHRT2 stays; ADJT1 was in the list but belongs to ADJT and
		// survives.
		assertEquals(1, count("from BricksValueDataObject where brickstuniqueId = ?1", id("CHRT")));
		assertEquals(1, count("from BricksValueDataObject where uniqueId = ?1", id("ADJT1")));
		assertEquals(1, history("CHRT", DAY1).getReadingcount());
	}

	@Test
	public void adjustsValuesBetweenTwoMarkedPointsWithTranslatedValueForADC() throws Exception {
		assertTrue(get("manage_data_adjust_values_partly_chart?selectedSensor=" + id("ADJT")).contains("id=\"correctionADJValue\""));
		// Points given in reverse order, ADJT3 before ADJT2: the values between them, both ends
		// included, get +1.5, so 20 becomes 21.5 and 30 becomes 31.5, while 10 and 40 lie outside.
		post("manage_data_adjust_values_partly_chart", "commando=recalcPoints&selectedPoints=" + id("ADJT3") + ";" + id("ADJT2")
				+ "&correctionADJValue=1.5&brick=" + id("ADJT")).getResponseCode();
		assertEquals(0, new BigDecimal("10").compareTo(value("ADJT1").getReadingvalue()));
		assertEquals(0, new BigDecimal("21.5").compareTo(value("ADJT2").getReadingvalue()));
		assertEquals(0, new BigDecimal("31.5").compareTo(value("ADJT3").getReadingvalue()));
		assertEquals(0, new BigDecimal("40").compareTo(value("ADJT4").getReadingvalue()));
		// No history row was seeded for ADJT, so the adjustment writes the one whose average is
		// checked here.
		assertEquals(0, new BigDecimal("25.75").compareTo(history("ADJT", DAY1).getAvg()));

		// ADC: the mapper translates the adjusted reading (0..1000 to 0..100)
		post("manage_data_adjust_values_partly_chart", "commando=recalcPoints&selectedPoints=" + id("ADJA1") + ";" + id("ADJA1")
				+ "&correctionADJValue=100&brick=" + id("ADJA")).getResponseCode();
		// The same point twice selects that one value: 500 + 100 = 600, and the mapper's line
		// through (0,0) and (1000,100) gives 600 / 10 = 60.
		assertEquals(0, new BigDecimal("600").compareTo(value("ADJA1").getReadingvalue()));
		assertEquals(0, new BigDecimal("60").compareTo(value("ADJA1").getTranslatedvalue()));
	}

	@Test
	public void rebuildsHistoryOfOneBrickWithAuditAllBricksAndOneDay() throws Exception {
		// the first use after start-up finds the brick
		String page = get("manage_historical_data?action=createHISTOData&inputbrickuid=0013a20040aaaa06_X1");
		// HIST1 and HIST2 fall on DAY1, HIST3 on DAY2.
		assertEquals(2, history("HIST", DAY1).getReadingcount());
		assertEquals(1, history("HIST", DAY2).getReadingcount());
		// today is not finished: no row yet
		assertEquals(0, count("from BricksHistoValueDataObject where brickstuniqueId = ?1 and readingday = ?2", id("HIST"), day(0)));
		assertTrue(page, page.contains("Oldest value: " + DAY1 + " 10:00:00.000"));
		assertTrue(page.contains("<td>" + DAY1 + "</td><td>2</td><td>2</td>"));
		// Yesterday has no values yet still gets a table row of zeros, while today is left out.
		assertTrue(page.contains("<td>" + day(1) + "</td><td>0</td><td>0</td>"));
		assertTrue(!page.contains("<td>" + day(0) + "</td>"));

		// one day, after a value of it is gone
		Session s = HibernateSessionFactory.getSessionFactory().openSession();
		s.beginTransaction();
		// HIST2 is removed directly in the database, so only the recalculation below can lower
		// DAY1's count from 2 to 1.
		s.createQuery("delete from BricksValueDataObject where uniqueId = ?1").setParameter(1, id("HIST2")).executeUpdate();
		s.getTransaction().commit();
		s.close();
		assertEquals("{\"port\": \"OK\"}", body(post("manage_historical_data", "commando=calcHistoForDate&date=" + DAY1)).trim());
		assertEquals(1, history("HIST", DAY1).getReadingcount());

		page = get("manage_historical_data?action=createHISTOData");
		assertTrue(page.contains("<script src=\"js/custom_historical_data_zoom_template_" + id("HIST") + ".js\"></script>"));
		assertTrue(page.contains("<div id=\"historical_data_" + id("HIST") + "\">"));
		// Removed first, so the isFile check shows createJSON wrote the file in this run.
		new File(docroot + "data-points-total-history.json").delete();
		// Read as h:mm:ss, the prefix 0:00:0 means the run took under ten seconds.
		assertTrue(get("manage_historical_data?action=createJSON").contains("Execution time: 0:00:0"));
		assertTrue(new File(docroot + "data-points-total-history.json").isFile());
		assertEquals(500, open("manage_historical_data?action=other").getResponseCode());
	}

	/** the hidden fields of the page's confirm form, as the browser posts them */
	private static String confirmForm(String page) throws Exception {
		StringBuilder form = new StringBuilder();
		// Scanning starts 30 characters before name="action", which is before the start of that
		// hidden input tag, so that input and each hidden input after it are collected. Without
		// such an input, indexOf gives -1 and substring throws. The pattern needs type, name and
		// value in this order, in double quotes, with a plain > ending.
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(page.substring(page.indexOf("name=\"action\"") - 30));
		while (m.find()) {
			// Pairs are joined with &, and values are URL-encoded, so a space becomes + and a
			// colon %3A.
			form.append(form.length() == 0 ? "" : "&").append(m.group(1)).append('=').append(enc(m.group(2)));
		}
		return form.toString();
	}

	/** 22 characters, as the pages expect of ids */
	private static String id(String name) {
		// Pads with X and cuts at 22 characters: "MARK" gives MARK followed by 18 X, and a longer
		// name loses its tail.
		return (name + "XXXXXXXXXXXXXXXXXXXXXX").substring(0, 22);
	}

	private static String day(int back) {
		// Counts back in steps of 24 hours from now, formatted in the JVM's default time zone; 24L
		// keeps the product in long arithmetic.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - back * 24L * 60 * 60 * 1000));
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String read(String name) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new File(docroot + name).toPath()), "UTF-8");
	}

	private static void brick(Session s, String name, String brickuniqueid, String type, int status) {
		BricksDataObject bdo = new BricksDataObject();
		bdo.setUniqueId(id(name));
		bdo.setBrickuniqueid(brickuniqueid);
		bdo.setBricktype(type);
		bdo.setPushpull("push");
		bdo.setStatus(status);
		s.save(bdo);
	}

	private static void value(Session s, String name, String brick, String time, double val) {
		BricksValueDataObject bvdo = new BricksValueDataObject();
		bvdo.setUniqueId(id(name));
		bvdo.setBrickstuniqueId(id(brick));
		// Every seeded value is typed TEMPERATURE, the ADC brick's included; only the brick's own
		// type differs.
		bvdo.setReadingtype("TEMPERATURE");
		bvdo.setReadingvalue(new BigDecimal(val));
		// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form the seeding strings use.
		bvdo.setCreatedtimestamp(Timestamp.valueOf(time));
		s.save(bvdo);
	}

	private static void history(Session s, String name, String brick, String day) {
		BricksHistoValueDataObject bhvdo = new BricksHistoValueDataObject();
		bhvdo.setUniqueId(id(name));
		bhvdo.setBrickstuniqueId(id(brick));
		bhvdo.setReadingday(day);
		// Count 2 is set whatever values exist; these rows are moved or deleted by the tests, not
		// derived from values.
		bhvdo.setReadingcount(2);
		s.save(bhvdo);
	}

	private static <T> List<T> query(String hql, Object... params) {
		// A new session per query, closed in finally, so each read asks the database for what the
		// web app committed rather than objects held by an earlier session.
		Session s = HibernateSessionFactory.getSessionFactory().openSession();
		try {
			org.hibernate.query.Query<?> q = s.createQuery(hql);
			for (int i = 0; i < params.length; i++) {
				// HQL positional parameters ?1, ?2 are numbered from 1, hence i + 1.
				q.setParameter(i + 1, params[i]);
			}
			@SuppressWarnings("unchecked")
			List<T> retval = (List<T>) q.list();
			return retval;
		} finally {
			s.close();
		}
	}

	private static int count(String hql, Object... params) {
		return query(hql, params).size();
	}

	private static BricksDataObject brick(String name) {
		List<BricksDataObject> l = query("from BricksDataObject where uniqueId = ?1", id(name));
		// Null when no brick has that id, which the delete test checks.
		return l.isEmpty() ? null : l.get(0);
	}

	private static BricksValueDataObject value(String name) {
		// Fails with an exception when no value has that id.
		return DataManagementWebAppIT.<BricksValueDataObject> query("from BricksValueDataObject where uniqueId = ?1", id(name)).get(0);
	}

	private static BricksHistoValueDataObject history(String brick, String day) {
		List<BricksHistoValueDataObject> l = query("from BricksHistoValueDataObject where brickstuniqueId = ?1 and readingday = ?2", id(brick), day);
		// Exactly one row per brick and day is required, so a missing or duplicate day row fails
		// the test here.
		assertEquals(1, l.size());
		return l.get(0);
	}
}
