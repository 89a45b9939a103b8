/*
 * Drives four batch jobs through BatchJobSupport.run and checks what each leaves in the database
 * or on disk. These are the calibration values computed from answered brick requests, the
 * heartbeat command file, one history row per finished day with its statistics, and the data
 * points total in the presentation JSON. Calibration answers are written in the receiver's file
 * format, and the push job runs so they are stored before the calibration job evaluates them.
 */
package com.jalmefen.sensors.servlets.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalmefen.sensors.config.CONTSTANTINTERFACE;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.sensors.util.FileNameHelper;
import com.jalmefen.sensors.util.TimeStampProducer;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.BricksValueUpdateObject;
import com.jalmefen.util.global.dto.CalibrationDataBag;
import com.jalmefen.util.global.dto.CalibrationDataObject;
import com.jalmefen.util.global.dto.CalibrationUpdateBag;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;
import com.tortario.serverside.hibernate.HibernateSessionFactory;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksHistoValueFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.tortario.serverside.hibernate.facade.CalibrationFacade;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.junit.Test;

/**
 * The data points history, the calibration, the heartbeat and the historical data.
 */
public class CalibrationHeartbeatHistoryJobsTest extends BatchJobSupport {

	@Test
	public void calibrationAsksItsBricksAndCalculatesTheirDistanceToTheAverage() throws Exception {
		BricksDataObject c1 = brick("0013a20040ffff04", "28040F0105000041", "TEMPERATURE", "pull", null, 1);
		BricksDataObject c2 = brick("0013a20040ffff04", "28040F0105000042", "TEMPERATURE", "pull", null, 1);
		CalibrationDataObject cdo = new CalibrationDataObject();
		cdo.setStatus(10);
		// With the "average" reference, the expected values below are each round's average minus
		// the brick's own reading.
		cdo.setReference("average");
		cdo.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		CalibrationUpdateBag cub = new CalibrationUpdateBag(new CalibrationDataBag(cdo));
		for (BricksDataObject bdo : new BricksDataObject[] { c1, c2 }) {
			BricksDataObjectSelected bdos = new BricksDataObjectSelected(bdo);
			bdos.setSelected(true);
			cub.addSelectedBrick(bdos);
		}
		// The calibration's unique ID is part of every request file name, which is how
		// answerCalibrationRound tells them apart.
		String calibration = new CalibrationFacade().createCalibration(cub).getCalibration().getUniqueId();

		// two rounds of requests, four and two minutes ago, answered late: the first round's
		// answers 150 and 110 s ago, the second's 100 and 30 s ago
		answerCalibrationRound(calibration, c1, 240, "20.0", 150, "22.0", 110);
		// In the second round the roles swap: c2 is the given brick, with 25.0, and c1 answers
		// 21.0.
		answerCalibrationRound(calibration, c2, 120, "25.0", 100, "21.0", 30);
		// The push job takes in the four answer files first, so the calibration job's next run
		// finds both rounds answered.
		run("UPDATE_PUSH_BRICKVALUES", "0/50 * * * * ?");
		run("CALIBRATION_PULL_BRICKVALUES", "0 0/02 * * * ?");

		// each round's distance to its own average
		Map<String, List<String>> values = new HashMap<String, List<String>>();
		Session s = HibernateSessionFactory.getSessionFactory().openSession();
		// Ordering by creation time puts the first round's value before the second's in each
		// brick's list.
		for (Object o : s.createQuery("from CalibrationValueDataObject where calibrationuniqueId = ?1 order by createdtimestamp").setParameter(1, calibration).list()) {
			CalibrationValueDataObject cvdo = (CalibrationValueDataObject) o;
			// stripTrailingZeros and toPlainString turn, for example, 1.000 into "1" and -2.00
			// into "-2", so the values compare as text whatever scale is stored.
			values.computeIfAbsent(cvdo.getBrickstuniqueId(), k -> new ArrayList<String>()).add(cvdo.getCalibrationvalue().stripTrailingZeros().toPlainString());
		}
		s.close();
		// Round one: readings 20.0 (c1) and 22.0 (c2) average 21, giving c1 21-20=1 and c2
		// 21-22=-1. Round two: c2 25.0 and c1 21.0 average 23, giving c1 2 and c2 -2.
		assertEquals(Arrays.asList("1", "2"), values.get(c1.getUniqueId()));
		assertEquals(Arrays.asList("-1", "-2"), values.get(c2.getUniqueId()));
	}

	/**
	 * Runs the calibration job, dates its two requests back and answers them as the serial
	 * receiver does: the first brick's (given) reading and the other's, each with its age.
	 */
	private static void answerCalibrationRound(String calibration, BricksDataObject first, int requestAge, String firstValue, int firstAge,
			String otherValue, int otherAge) throws Exception {
		// Each run writes one request per brick of the calibration, so two new files are expected.
		run("CALIBRATION_PULL_BRICKVALUES", "0 0/02 * * * ?");
		// Only files modified in the last minute count. The previous round's requests were already
		// dated back, by 240 s in round one, so they drop out here.
		File[] requests = new File(dir(CONTSTANTINTERFACE.PROP_KEY_TO_BRICK_DIR)).listFiles((d, n) -> n.endsWith(".txt") && new File(d, n).lastModified() > System.currentTimeMillis() - 60000);
		assertEquals(2, requests.length);
		for (File request : requests) {
			String name = request.getName();
			assertTrue(name, name.startsWith(CONTSTANTINTERFACE.FILENAME_PART_START_FOR_CALIBRATION + calibration + CONTSTANTINTERFACE.FILENAME_PART_DELIMETER_FOR_CALIBRATION));
			// Dating the request back makes it older than its answers. For example, a request 240
			// s old is answered at 150 and 110 s.
			request.setLastModified(System.currentTimeMillis() - requestAge * 1000L);
			// The correlation ID in the file name must match field 3 of the content. The answer
			// carries it back in both its name and its text.
			String correl = FileNameHelper.returnCorrelationId(name);
			String[] items = read(request).split("\t");
			assertEquals("readOW", items[1]);
			assertEquals(correl, items[3]);
			boolean isFirst = name.contains(first.getUniqueId());
			// The answer's reading time is written in UTC as yyyy-MM-dd HH:mm:ss and lies the
			// given number of seconds back.
			String ts = TimeStampProducer.createTimestampStringForTimeZone("UTC", "yyyy-MM-dd HH:mm:ss",
					new Timestamp(System.currentTimeMillis() - (isFirst ? firstAge : otherAge) * 1000L));
			// The answer file's modification time is set back by the same age as the timestamp
			// inside it. Field 0 of the request, the address, starts both the file name and the
			// content.
			write(dir(CONTSTANTINTERFACE.PROP_KEY_FROM_BRICK_DIR), "FROM_BRICK__" + items[0] + "___CORR_" + correl + "___1.txt",
					items[0] + "\tRDOW\t" + correl + "\t" + (isFirst ? firstValue : otherValue) + "\t\t" + ts + "\tEXECUTIONTIME=", (isFirst ? firstAge : otherAge) * 1000L);
		}
	}

	@Test
	public void heartbeatJobWritesTheHeartbeatCommandForTheBaseStation() throws Exception {
		run("HEARTBEAT", "0 0/02 * * * ?");

		File[] files = new File(dir(CONTSTANTINTERFACE.PROP_KEY_TO_BRICK_DIR)).listFiles();
		// Exactly one file, because the to-brick directory was emptied into the stash before the
		// test.
		assertEquals(1, files.length);
		String[] items = read(files[0]).split("\t");
		assertEquals(CONTSTANTINTERFACE.FILENAME_PART_START_FOR_HEARTBEAT, FileNameHelper.returnFileNameStart(files[0].getName()));
		assertEquals("BASESTATION", items[0]);
		assertEquals("heartbeat", items[1]);
		assertEquals(FileNameHelper.returnCorrelationId(files[0].getName()), items[3]);
		// Timestamp.valueOf throws unless field 4 has the yyyy-mm-dd hh:mm:ss form, which makes
		// this line the format check.
		Timestamp.valueOf(items[4]);
		// restore only deletes files holding "ffff", and this one does not. Without the delete it
		// would stay in the directory.
		files[0].delete();
	}

	@Test
	public void historyJobAddsTheFiguresOfEachFinishedDayOnce() throws Exception {
		BricksDataObject h = brick("0013a20040ffff05", "28040F0105000051", "TEMPERATURE", "pull", null, 1);
		// Exactly 24 hours back falls on the previous calendar day, a finished day. The 99 stored
		// now belongs to today and must not enter the row.
		long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
		BricksValueFacade bvf = new BricksValueFacade();
		for (int v : new int[] { 30, 10, 40, 20 }) {
			bvf.createBrickValue(new BricksValueUpdateObject(h.getUniqueId(), "C", new BigDecimal(v), new Timestamp(yesterday)));
		}
		bvf.createBrickValue(new BricksValueUpdateObject(h.getUniqueId(), "C", new BigDecimal(99), new Timestamp(System.currentTimeMillis())));

		// Running the job twice and still expecting one row checks that a day already summarised
		// is not added again.
		run("CALCUALTE_HISTORICAL_DATA", "0 34 02 ? * *");
		run("CALCUALTE_HISTORICAL_DATA", "0 34 02 ? * *");

		List<BricksHistoValueDataObject> rows = new BricksHistoValueFacade().findHistoryDataByBrickUniqueId(h.getUniqueId());
		assertEquals(1, rows.size());
		BricksHistoValueDataObject row = rows.get(0);
		// The reading day is compared as yyyy-MM-dd formatted in the JVM's default time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Timestamp(yesterday)), row.getReadingday());
		assertEquals(4, row.getReadingcount());
		assertEquals(0, new BigDecimal(10).compareTo(row.getMin()));
		assertEquals(0, new BigDecimal(40).compareTo(row.getMax()));
		// (30+10+40+20)/4 = 25.
		assertEquals(0, new BigDecimal(25).compareTo(row.getAvg()));
		// The deviations from 25 are -15, -5, 5 and 15. Their squares sum to 500, and 500/4 = 125
		// has square root 11.18034, a division by n. Dividing by n-1 would give 12.91.
		assertEquals(11.18034, row.getStddev().doubleValue(), 1e-5);
		// For the sorted values 10, 20, 30, 40, these expectations match taking the ceil(p×4)-th
		// value: 0.8→1st=10, 2→2nd=20, 2.4→3rd=30, 3.2→4th=40.
		assertEquals(0, new BigDecimal(10).compareTo(row.getPrctl20()));
		assertEquals(0, new BigDecimal(20).compareTo(row.getPrctl50()));
		assertEquals(0, new BigDecimal(30).compareTo(row.getPrctl60()));
		assertEquals(0, new BigDecimal(40).compareTo(row.getPrctl80()));
	}

	@Test
	public void dataPointsJobWritesTheTotalOfStoredValues() throws Exception {
		File json = new File(ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "data-points-total-history.json");
		// The current file is kept so the finally block can put it back, or delete the file if
		// there was none.
		byte[] before = json.exists() ? Files.readAllBytes(json.toPath()) : null;
		BricksDataObject d = brick("0013a20040ffff07", "28040F0105000071", "TEMPERATURE", "pull", null, 1);
		new BricksValueFacade().createBrickValue(new BricksValueUpdateObject(d.getUniqueId(), "C", new BigDecimal(1), new Timestamp(System.currentTimeMillis())));
		// The expected total is summed over every brick before the run and includes the value just
		// stored.
		long total = 0;
		for (BricksDataObject bdo : new BricksFacade().findAllBricks()) {
			total += new BricksValueFacade().countBrickValueByBrickUniqueID(bdo.getUniqueId());
		}
		try {
			run("UPDATE_COLLECTED_DATAPOINTSVALUES", "0 0 01,03,05,07,09,11,13,15,17,19,21,23 ? * *");

			// the last day's point, before the unfilled rows of the series
			String content = read(json).replace(",[null,null]", "");
			assertTrue(content, content.contains(",\"" + total + "\"]]"));
		} finally {
			// Puts the presentation file back as it was found.
			if (before == null) {
				json.delete();
			} else {
				Files.write(json.toPath(), before);
			}
		}
	}
}
