/*
 * Exercises three batch jobs against the trigger directories the serial receiver shares. The pull
 * job writes one tab-separated request file per matching brick into the to-brick directory. The
 * push job reads the receiver's files from the from-brick directory and stores events, answers and
 * rule actions. It also removes answered requests and expects each file to end as .txt.done. The
 * clean job removes old from-brick files, and each test sets up its files through the helpers of
 * BatchJobSupport.
 */
package com.jalmefen.sensors.servlets.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalmefen.sensors.batch.impl.UpdatePushBrickValues;
import com.jalmefen.sensors.config.CONTSTANTINTERFACE;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.sensors.util.FileNameHelper;
import com.jalmefen.sensors.util.TimeStampProducer;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.tortario.global.dto.batch.BatchRunResultDataObject;
import com.tortario.serverside.hibernate.facade.ActionLogFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The push import, the pull requests and the from-brick cleanup on the trigger directories the
 * serial receiver shares.
 */
public class PushPullJobsTest extends BatchJobSupport {

	/**
	 * The files in the to-brick directory, sorted by path so that every run sees them in the same
	 * order; listFiles gives null when the directory is missing, and the list then fails with a
	 * NullPointerException.
	 */
	private static List<File> requests() {
		List<File> retval = new ArrayList<File>(Arrays.asList(new File(dir(CONTSTANTINTERFACE.PROP_KEY_TO_BRICK_DIR)).listFiles()));
		java.util.Collections.sort(retval);
		return retval;
	}

	@Test
	public void pullJobAsksTheActiveBricksOfItsScheduleForAReading() throws Exception {
		// Five bricks, three expected requests: the fourth brick differs from the first only in
		// its last argument (0), the fifth only in its schedule (0/8 instead of 0/9). The base
		// station brick gets a request even with null in the place of "pull".
		BricksDataObject ow = brick("0013a20040ffff02", "28040F0105000017", "TEMPERATURE", "pull", "0 0/9 * * * ?", 1);
		BricksDataObject adc = brick("0013a20040ffff02", "F2", "AD", "pull", "0 0/9 * * * ?", 1);
		BricksDataObject base = brick("BASESTATION", "28-0000ffff5b0d", "TEMPERATURE", null, "0 0/9 * * * ?", 1);
		brick("0013a20040ffff02", "28040F0105000018", "TEMPERATURE", "pull", "0 0/9 * * * ?", 0);
		brick("0013a20040ffff02", "28040F0105000019", "TEMPERATURE", "pull", "0 0/8 * * * ?", 1);

		// The job name is the prefix followed by the same schedule string that is passed on its
		// own.
		run("UPDATE_PULL_BRICKVALUES_0 0/9 * * * ?", "0 0/9 * * * ?");

		List<File> requests = requests();
		assertEquals(requests.toString(), 3, requests.size());
		// The brick id split into byte pairs, each prefixed with 0x, e.g. "0013a20040ffff02" gives
		// "0x00,0x13,0xa2,0x00,0x40,0xff,0xff,0x02".
		String address = "0x00,0x13,0xa2,0x00,0x40,0xff,0xff,0x02";
		for (File f : requests) {
			String name = f.getName();
			// Request fields by index: 0 address, 1 command, 2 argument, 3 correlation id, 4
			// timestamp.
			String[] items = read(f).split("\t");
			assertEquals(CONTSTANTINTERFACE.FILENAME_PART_START_FOR_BATCH_PULL, FileNameHelper.returnFileNameStart(name));
			assertEquals(FileNameHelper.returnCorrelationId(name), items[3]);
			// Timestamp.valueOf throws IllegalArgumentException unless field 4 has the form
			// yyyy-mm-dd hh:mm:ss, so this line is the check.
			Timestamp.valueOf(items[4]);
			if (name.contains(ow.getUniqueId())) {
				assertEquals(Arrays.asList(address, "readOW", "28040F0105000017"), Arrays.asList(items).subList(0, 3));
			} else if (name.contains(adc.getUniqueId())) {
				// The ADC brick "F2" is asked with readADC and the argument "2".
				assertEquals(Arrays.asList(address, "readADC", "2"), Arrays.asList(items).subList(0, 3));
			} else {
				assertTrue(name.contains(base.getUniqueId()));
				// The base station keeps its address and id as written, without the byte-pair
				// form.
				assertEquals(Arrays.asList("BASESTATION", "readOW", "28-0000ffff5b0d"), Arrays.asList(items).subList(0, 3));
			}
		}
	}

	@Test
	public void pushJobStoresEventsAndTheAnswersToPullRequests() throws Exception {
		BricksDataObject push = brick("0013a20040ffff03", "A0", "01", "push", null, 1);
		BricksDataObject pull = brick("0013a20040ffff03", "28040F0105000017", "TEMPERATURE", "pull", "0 0/11 * * * ?", 1);
		// The pull job runs first so that the answers below can carry a correlation id the job
		// really issued.
		run("UPDATE_PULL_BRICKVALUES_0 0/11 * * * ?", "0 0/11 * * * ?");
		File request = requests().get(0);
		String correl = FileNameHelper.returnCorrelationId(request.getName());

		// what the serial receiver writes: an event in the configured zone, the RDOW answer in UTC,
		// the same answer once more, and an answer to a request nobody made
		Timestamp t = new Timestamp((System.currentTimeMillis() - 300000) / 1000 * 1000);
		String from = dir(CONTSTANTINTERFACE.PROP_KEY_FROM_BRICK_DIR);
		String address = "0x00,0x13,0xa2,0x00,0x40,0xff,0xff,0x03";
		write(from, "FROM_BRICK__" + address + "___CORR_evEnt001___1.txt", address + "\tEVENT\tevEnt001\t\tA0\t1\t"
				+ TimeStampProducer.createTimestampStringForTimeZone("Europe/Berlin", "yyyy-MM-dd HH:mm:ss", t), 5000);
		String answer = address + "\tRDOW\t" + correl + "\t21.50\t\t" + TimeStampProducer.createTimestampStringForTimeZone("UTC", "yyyy-MM-dd HH:mm:ss", t)
				+ "\tEXECUTIONTIME=";
		// A second answer to the same request with 21.75, then one with a correlation id no
		// request has; the asserts below expect only the first answer to be stored.
		write(from, "FROM_BRICK__" + address + "___CORR_" + correl + "___2.txt", answer, 4000);
		write(from, "FROM_BRICK__" + address + "___CORR_" + correl + "___3.txt", answer.replace("21.50", "21.75"), 3000);
		write(from, "FROM_BRICK__" + address + "___CORR_nObOdy01___4.txt", answer.replace(correl, "nObOdy01"), 2000);

		run("UPDATE_PUSH_BRICKVALUES", "0/50 * * * * ?");

		List<BricksValueDataObject> events = new ArrayList<BricksValueDataObject>(new BricksValueFacade().findBrickValueByBrickUniqueID(push.getUniqueId()));
		assertEquals(1, events.size());
		// compareTo rather than equals, because BigDecimal.equals also compares scale (1 and 1.00
		// differ).
		assertEquals(0, BigDecimal.ONE.compareTo(events.get(0).getReadingvalue()));
		// t was cut to whole seconds, so the seconds-only strings give back exactly t, whether
		// written in Europe/Berlin (the event) or in UTC (the answer).
		assertEquals(t.getTime(), events.get(0).getCreatedtimestamp().getTime());
		List<BricksValueDataObject> readings = new ArrayList<BricksValueDataObject>(new BricksValueFacade().findBrickValueByBrickUniqueID(pull.getUniqueId()));
		assertEquals(1, readings.size());
		assertEquals(0, new BigDecimal("21.50").compareTo(readings.get(0).getReadingvalue()));
		assertEquals(t.getTime(), readings.get(0).getCreatedtimestamp().getTime());
		// the answered request is gone, so the receiver stops asking; every file is marked as taken
		assertFalse(request.exists());
		// Four: the duplicate answer and the unasked one count as taken too.
		assertEquals(4, new File(from).list((d, name) -> isOwn(name) && name.endsWith(".txt.done")).length);
		// File.delete returns true only if the file existed, so this asserts the push job wrote it
		// and also leaves the doc root as before. The event file uses getBrickuniqueid, the
		// reading file getUniqueId.
		assertTrue(new File(ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + CONTSTANTINTERFACE.FILENAME_PART_START_DATA_PUSHEVENT
				+ new IDGenerator().comformIDToJS(push.getBrickuniqueid()) + ".json").delete());
		assertTrue(new File(ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "data_"
				+ new IDGenerator().comformIDToJS(pull.getUniqueId()) + ".json").delete());
	}

	@Test
	public void pushJobStoresTheRulesActionsOfARadioForItsOneWireSensor() throws Exception {
		// The output brick B0 shares the radio with the one-wire brick, yet the asserts expect the
		// rule actions logged under ow.
		brick("0013a20040ffff04", "B0", "01", "out", null, 1);
		BricksDataObject ow = brick("0013a20040ffff04", "28040F0105000017", "TEMPERATURE", "pull", "0 0/11 * * * ?", 1);
		Timestamp t = new Timestamp((System.currentTimeMillis() - 300000) / 1000 * 1000);
		String from = dir(CONTSTANTINTERFACE.PROP_KEY_FROM_BRICK_DIR);
		String address = "0x00,0x13,0xa2,0x00,0x40,0xff,0xff,0x04";
		for (String rule : new String[] { "1", "2" }) {
			// Fields after RULE: the correlation id, the rule id ("1" or "2") and the action value
			// ("11" or "12").
			write(from, "FROM_BRICK__" + address + "___CORR_rUle0000" + rule + "___" + rule + "_RULE.txt", address + "\tRULE\trUle0000" + rule + "\t" + rule
					+ "\t1" + rule + "\t\t" + TimeStampProducer.createTimestampStringForTimeZone("UTC", "yyyy-MM-dd HH:mm:ss", t) + "\tEXECUTIONTIME=", 3000);
		}

		run("UPDATE_PUSH_BRICKVALUES", "0/50 * * * * ?");

		List<String> rows = new ArrayList<String>();
		for (ActionLogDataObject aldo : new ActionLogFacade().findAllActionLogs()) {
			// Filtering by brick and by t skips action logs left by other tests.
			if (aldo.getBrickstuniqueId().equals(ow.getUniqueId()) && aldo.getCreatedtimestamp().getTime() == t.getTime()) {
				rows.add(aldo.getRuleid() + " " + aldo.getAction() + " " + aldo.getActionvalue());
			}
		}
		// Sorted because the test does not rely on the order the facade returns the logs in.
		java.util.Collections.sort(rows);
		assertEquals(Arrays.asList("1 RULE 11", "2 RULE 12"), rows);
	}

	@Test
	public void pushJobLeavesTheAnswerToAUsersCommandToItsSender() throws Exception {
		String address = "0x00,0x13,0xa2,0x00,0x40,0xff,0xff,0x05";
		// The command request is written by hand, without the pull job, under a COMMAND__ file
		// name.
		File request = write(dir(CONTSTANTINTERFACE.PROP_KEY_TO_BRICK_DIR), "COMMAND__CORR_cOmmand1.txt", address + "\treadADC\t2\tcOmmand1\t2026-01-02 03:04:05", 5000);
		write(dir(CONTSTANTINTERFACE.PROP_KEY_FROM_BRICK_DIR), "FROM_BRICK__" + address + "___CORR_cOmmand1___1.txt", address + "\tRADC\tcOmmand1\tADC2\t0512\t"
				+ TimeStampProducer.createTimestampStringForTimeZone("Europe/Berlin", "yyyy-MM-dd HH:mm:ss", new Timestamp(System.currentTimeMillis())), 3000);

		// The job is called directly to read its result counts.
		BatchRunResultDataObject result = new UpdatePushBrickValues().processBatchrequest();

		assertEquals(1, result.getTotal());
		assertEquals(0, result.getCountfailed());
		// The push job leaves the request of the command in place.
		assertTrue(request.exists());
	}

	@Test
	public void cleanJobDeletesTheFromBrickFilesOlderThanTwoHours() throws Exception {
		String from = dir(CONTSTANTINTERFACE.PROP_KEY_FROM_BRICK_DIR);
		// The two files differ only in the last argument: 3 hours against 1 hour.
		File old = write(from, "FROM_BRICK__ffff_old.txt.done", "", 3 * 3600 * 1000L);
		File young = write(from, "FROM_BRICK__ffff_young.txt.done", "", 1 * 3600 * 1000L);

		run("CLEAN_FROMBRICKS_FILEDIR", "0 35 0/1 ? * *");

		assertFalse(old.exists());
		assertTrue(young.exists());
	}
}
