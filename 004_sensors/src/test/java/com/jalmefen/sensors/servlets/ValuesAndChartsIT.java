/*
 * Seeds four bricks. The first is an analog temperature brick with 30 hourly values and one day of
 * history. The second is a digital 01 brick with two values, then an AD pull brick linked to a
 * mapper from 0..1000 to 0..100, then an inactive output brick with no values. Two actions are
 * logged on the digital brick, and only after the commit is Tomcat started. Each test logs in on
 * its own cookie and checks the page HTML together with the JSON and JS files the page writes into
 * the doc root. stop deletes every doc root and js file whose name carries one of the seeded ids.
 */
package com.jalmefen.sensors.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalmefen.util.global.dto.ADCMapperDataObject;
import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.NmBrickADCMapperDataObject;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Values, charts, data producers, action log and ADC mappers through the web app,
 * logged in, on an analog brick, a digital 01 brick, an ADC brick with a mapper and a brick without
 * values.
 */
public class ValuesAndChartsIT extends TMORWebAppTestBase {

	/**
	 * 3,600,000 ms; the 60L makes each product with HOUR a long.
	 */
	private static final long HOUR = 60L * 60 * 1000;

	@BeforeClass
	public static void start() throws Exception {
		Session session = openNewDatabase();
		long now = System.currentTimeMillis();
		// Status 1 marks an active brick; the inactive one (status 0) is VCD0 below.
		brick(session, "VCT0", "0013a20040aaaa01_T0", "TEMPERATURE", "push", 1);
		for (int i = 0; i < 30; i++) {
			// i % 10 gives 20..29 three times each. i = 0 lies 30 hours back and i = 29, value 29,
			// lies 1 hour back, so it is the newest.
			value(session, "VCT0", i, 20 + i % 10, now - (30 - i) * HOUR);
		}
		// One history day, min 20, max 29, avg 24.5, stddev 2.9, read back by the chart page test.
		histo(session, "VCT0", "2026-01-01", 20, 29, 24.5, 2.9);
		brick(session, "VCB0", "0013a20040aaaa01_B0", "01", "push", 1);
		// 0 for three hours, then 1 for one hour until the last value, which still lasts
		value(session, "VCB0", 0, 0, now - 4 * HOUR);
		value(session, "VCB0", 1, 1, now - HOUR);
		// Raw values 500 then 250; through the mapper's two points the test expects 50 and 25.
		brick(session, "VCF0", "0013a20040aaaa01_F0", "AD", "pull", 1);
		value(session, "VCF0", 0, 500, now - 2 * HOUR);
		value(session, "VCF0", 1, 250, now - HOUR);
		// Status 0 with no values: it must trigger the "no values yet" message and stay off the
		// chart page.
		brick(session, "VCD0", "0013a20040aaaa01_D0", "01", "out", 0);

		ADCMapperDataObject mapper = new ADCMapperDataObject();
		mapper.setUniqueId("VCMAPPER");
		mapper.setReadingtype("HUMIDITY");
		// Two points: raw 0 maps to 0 and raw 1000 to 100.
		mapper.getPoints().put(new BigDecimal(0), new BigDecimal(0));
		mapper.getPoints().put(new BigDecimal(1000), new BigDecimal(100));
		session.save(mapper);
		// Ties the mapper to VCF0 by unique ids; without it the AD values would not be mapped.
		NmBrickADCMapperDataObject link = new NmBrickADCMapperDataObject();
		link.setUniqueId("VCLINK");
		link.setBricksuniqueId("VCF0");
		link.setMapperuniqueId("VCMAPPER");
		link.setCreatedtimestamp(new Timestamp(now));
		session.save(link);

		// rule 2 is one hour newer than rule 1, which fixes the action log order.
		action(session, "VCA1", "1", "sendSPTB1", "1", now - 2 * HOUR);
		action(session, "VCA2", "2", "sendSPTB0", "0", now - HOUR);
		session.getTransaction().commit();
		session.close();
		startTomcat();
	}

	/**
	 * Like the base brick, but with the status given, so an inactive brick can be stored.
	 */
	private static void brick(Session session, String id, String brickuniqueid, String type, String pushpull, int status) {
		BricksDataObject bdo = new BricksDataObject();
		bdo.setUniqueId(id);
		bdo.setBrickuniqueid(brickuniqueid);
		bdo.setBricktype(type);
		bdo.setPushpull(pushpull);
		bdo.setStatus(status);
		session.save(bdo);
	}

	/**
	 * The id is brick + "V" + n, so n must not repeat within a brick; every value gets reading
	 * type "T".
	 */
	private static void value(Session session, String brick, int n, double val, long time) {
		BricksValueDataObject bvdo = new BricksValueDataObject();
		bvdo.setUniqueId(brick + "V" + n);
		bvdo.setBrickstuniqueId(brick);
		bvdo.setReadingtype("T");
		bvdo.setReadingvalue(new BigDecimal(val));
		bvdo.setCreatedtimestamp(new Timestamp(time));
		session.save(bvdo);
	}

	/**
	 * The id is brick + day, so there is one row per brick and day.
	 */
	private static void histo(Session session, String brick, String day, double min, double max, double avg, double stddev) {
		BricksHistoValueDataObject h = new BricksHistoValueDataObject();
		h.setUniqueId(brick + day);
		h.setBrickstuniqueId(brick);
		h.setReadingday(day);
		h.setMin(new BigDecimal(min));
		h.setMax(new BigDecimal(max));
		h.setAvg(new BigDecimal(avg));
		h.setStddev(new BigDecimal(stddev));
		session.save(h);
	}

	/**
	 * All actions go to VCB0.
	 */
	private static void action(Session session, String id, String rule, String action, String val, long time) {
		ActionLogDataObject a = new ActionLogDataObject();
		a.setUniqueId(id);
		a.setBrickstuniqueId("VCB0");
		a.setRuleid(rule);
		a.setAction(action);
		a.setActionvalue(val);
		a.setCreatedtimestamp(new Timestamp(time));
		session.save(a);
	}

	@AfterClass
	public static void stop() throws Exception {
		// No names are passed; the loops below delete by pattern instead.
		stopTomcat();
		for (File f : new File(docroot).listFiles()) {
			// Matches any name holding a seeded id, as data_brickvalue_VCT0.json or
			// data_adcmapper_VCMAPPER.json.
			if (f.getName().matches(".*(VCT0|VCB0|VCF0|VCMAPPER).*")) {
				f.delete();
			}
		}
		for (File f : new File(docroot + "js").listFiles()) {
			if (f.getName().matches(".*(VCT0|VCB0|VCF0|VCMAPPER).*")) {
				f.delete();
			}
		}
	}

	@Test
	public void valuesPageShowsListAndChartsOfAnAnalogBrick() throws Exception {
		login();
		String page = get("values?selectedBrick=0013a20040aaaa01_T0");
		// All four message blocks are hidden, so none of the error messages applies.
		assertEquals(page, 4, page.split("display: none;", -1).length - 1);
		assertTrue(page.contains("30 values"));
		assertTrue(page.contains("<td>29.000000</td>"));
		for (String chart : new String[] { "brickvalue_VCT0", "brickvalue_histo_VCT0", "brickvalue_probabilitydensity_VCT0", "brickvalue_data_zoom_VCT0" }) {
			assertTrue(chart, page.contains("<script src=\"js/custom_" + chart + ".js\"></script>"));
			assertTrue(chart, page.contains("<div id=\"" + chart + "\"></div>"));
			assertTrue(chart, new File(docroot + "js/custom_" + chart + ".js").isFile());
		}
		// An analog brick gets no time weight chart; that is only for the 01 brick.
		assertFalse(page.contains("timeweight"));
		assertTrue(read(new File(docroot + "data_brickvalue_VCT0.json")).contains("\"29.000000\"]"));
		// 30 values of 20..29, three of each: every bin with values counts 3, 1/10 of them
		String histo = read(new File(docroot + "data_brickvalue_histo_VCT0.json"));
		assertTrue(histo, histo.contains("[\"20.00\",\"3\"]") && histo.contains("[\"29.00\",\"3\"]"));
		// 3 values of 30 in a bin: 3 / 30 = 0.1.
		assertTrue(read(new File(docroot + "data_brickvalue_probabilitydensity_VCT0.json")).contains("[\"20.00\",\"0.1\"]"));
	}

	@Test
	public void digitalBrickGetsTimeWeightChartsPerState() throws Exception {
		login();
		// Selected by unique id here, while the analog test uses the brick unique id; the page
		// takes both.
		String page = get("values?selectedBrick=VCB0");
		assertTrue(page.contains("<script src=\"js/custom_brickvalue_timeweight_VCB0.js\"></script>"));
		assertTrue(page.contains("<script src=\"js/custom_brickvalue_timeweight_VCB0_0.js\"></script>"));
		assertTrue(page.contains("<div id=\"brickvalue_timeweight_VCB0_1\"></div>"));
		String hours = read(new File(docroot + "data_brickvalue_timeweight_VCB0.json"));
		// State 0 lasted from 4 hours to 1 hour ago, that is 3.000 hours. State 1 has lasted just
		// over an hour by request time, so only "1.0" is checked.
		assertTrue(hours, hours.contains("[\"0\",\"3.000\"],[\"1\",\"1.0"));
	}

	@Test
	public void adcBrickValuesGoThroughItsMapper() throws Exception {
		login();
		String page = get("values?selectedBrick=VCF0");
		assertTrue(page.contains("<script src=\"js/custom_brickvalue_data_zoom_VCF0.js\"></script>"));
		// The zoom chart script reads the mapped ADC data file, not the plain value file.
		assertTrue(read(new File(docroot + "js/custom_brickvalue_data_zoom_VCF0.js")).contains("data_brickvalue_adc_VCF0.json"));
		String json = read(new File(docroot + "data_brickvalue_adc_VCF0.json"));
		// The raw 500 alongside the mapped 50 (500/1000*100) and 25.
		assertTrue(json, json.contains("\"500.000000\"]") && json.contains("\"50.000000\"]") && json.contains("\"25.000000\"]"));
	}

	@Test
	public void valuesPageTellsWhatIsMissing() throws Exception {
		login();
		// The three cases: no parameter, an unknown id, and VCD0, which has no values.
		assertTrue(get("values").contains("<div style=\"display: block;\">No brick id given."));
		assertTrue(get("values?selectedBrick=NOSUCHBRICK").contains("<div style=\"display: block;\">There is no brick with this id."));
		assertTrue(get("values?selectedBrick=VCD0").contains("<div style=\"display: block;\">This brick has no values yet."));
	}

	@Test
	public void chartPageDrawsHistoryAndValuesOfTheBricks() throws Exception {
		login();
		String page = get("chart");
		assertTrue(page.contains("<script src=\"js/custom_historical_data_zoom_template_VCT0.js\"></script>"));
		assertTrue(page.contains("<script src=\"js/custom_historical_data_zoom_template_stddev_VCT0.js\"></script>"));
		assertTrue(page.contains("<div id=\"historical_data_stddev_VCT0\"></div>"));
		// Taken from the stddev of the single history day.
		assertTrue(read(new File(docroot + "data_historical_stddev_VCT0.json")).contains("\"2.9"));
		assertTrue(read(new File(docroot + "data_historical_VCT0.json")).contains("\"24.5"));
		// values and zoom chart of each active brick; the inactive output port has none
		assertTrue(page.contains("<script src=\"js/custom_brickvalue_data_zoom_VCF0.js\"></script>"));
		assertTrue(page.contains("<div id=\"brickvalue_VCB0\"></div>"));
		// VCD0 has status 0, so it gets no chart.
		assertFalse(page.contains("brickvalue_VCD0"));
	}

	@Test
	public void dataProducersShowsTheTopN() throws Exception {
		login();
		String page = get("dataproducers?displayNumberOfTop=1");
		// 30 + 2 + 2 = 34 values from three bricks (VCD0 has none): top 1 is T0, and the other 2
		// hold 4.
		assertTrue(page, page.contains("34 data points\nby 3 producers; top 1, others 2."));
		assertTrue(page.contains("<tr><td>0013a20040aaaa01_T0</td><td>TEMPERATURE</td><td>30</td></tr>"));
		String json = read(new File(docroot + "data_dataproducers_top.json"));
		// The others count is the remaining 34 - 30 = 4 values.
		assertTrue(json, json.contains("[\"0013a20040aaaa01_T0\",\"30\"],[\"others\",\"4\"]"));
	}

	@Test
	public void actionLogListsTheLatestActions() throws Exception {
		login();
		String page = get("actionlog");
		assertTrue(page.contains("Showing 2 of 2 actions."));
		assertTrue(page.contains("<td>0013a20040aaaa01_B0</td><td>2</td><td>sendSPTB0</td><td>0</td></tr>"));
		// Newest first: sendSPTB0 is 1 hour old and sendSPTB1 is 2 hours old.
		assertTrue(page.indexOf("sendSPTB0") < page.indexOf("sendSPTB1"));
	}

	@Test
	public void mapperPageShowsTheMappersWithTheirCurves() throws Exception {
		login();
		String page = get("mapper");
		assertTrue(page.contains("<script src=\"js/custom_adcmapper_xy_VCMAPPER.js\"></script>"));
		assertTrue(page.contains("<div id=\"adcmapper_VCMAPPER\"></div>"));
		assertTrue(page.contains("<tr><td>0013a20040aaaa01_F0</td>"));
		String json = read(new File(docroot + "data_adcmapper_VCMAPPER.json"));
		// Points come out with six decimals.
		assertTrue(json, json.contains("[\"1000.000000\",\"100.000000\"]"));
		// Filtering by another mapper id leaves VCMAPPER off the page.
		assertFalse(get("mapper?mapperID=OTHER").contains("adcmapper_VCMAPPER"));
	}
}
