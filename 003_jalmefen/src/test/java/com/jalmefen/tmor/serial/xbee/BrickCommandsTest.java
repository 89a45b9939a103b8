/*
 * Runs against one receiver started for all tests by RadioAndReceiver.start. Each test drops a
 * command file under a fresh correlation id, then waits for the result JSON, an answer file in the
 * from-brick or brick-config folder, or a doc-root JSON. The receiver and its folders are shared,
 * so only the correlation ids keep the tests apart. done removes a command file from the queue
 * once its test has what it needs.
 */
package com.jalmefen.tmor.serial.xbee;

import static com.jalmefen.tmor.serial.xbee.RadioAndReceiver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Command files dropped into the to-brick folder of the running receiver, answered
 * by the bricks of the radio stand-in.
 */
public class BrickCommandsTest {

	@BeforeClass
	public static void startReceiver() throws Exception {
		RadioAndReceiver.start();
		// No test runs until the status log reports CONNECTED, waiting up to 40 s.
		assertTrue(waitFor(() -> statusLog().exists() && read(statusLog()).contains("\tCONNECTED"), 40));
	}

	@Test
	public void pingIsAnsweredAndItsRequestFileTaken() throws Exception {
		String c = command(BRICK1, "sendPING", "_");
		assertTrue(result(c).contains("deliveryStatus=SUCCESS"));
		String answer = fileWith("filetrigger.dir.frombrick", "___CORR_" + c + "___");
		assertTrue(answer, answer.startsWith(BRICK1 + "\tPING\t" + c + "\t"));
		assertTrue(waitFor(() -> read(docRootFile("msg_command.json")).contains("\"correlid\":\"" + c + "\""), 10));
		// The answer deletes the request file, so its absence within 10 s is checked as well.
		assertTrue("the answer deletes the request", waitFor(
				() -> !new File(property("filetrigger.dir.tobrick"), "COMMAND__CORR_" + c + ".txt").exists(), 10));
	}

	@Test
	public void readOneWireGivesTheBrickTemperature() throws Exception {
		String c = command(BRICK1, "readOW", "28040F0105000017");
		String[] fields = fileWith("filetrigger.dir.frombrick", "___CORR_" + c + "___").split("\t");
		assertEquals("RDOW", fields[1]);
		double celsius = Double.parseDouble(fields[3]);
		// The reading is the fourth field, and the test expects a value between 15 and 30.
		assertTrue(celsius > 15 && celsius < 30);
	}

	@Test
	public void writtenRuleIsReadBack() throws Exception {
		String w = correl();
		// Written by hand because writeDRULE carries more fields than command() takes. The
		// correlation id is field 10.
		dropToBrick("COMMAND__CORR_" + w + ".txt", BRICK1 + "\twriteDRULE\t3\t25\t1\t22.5\t2\t11\t1\t1\t" + w + "\tx\n");
		// The brick echoes the rule with fixed-width fields, so 25 becomes 025 and 1 becomes 001.
		assertTrue(result(w).contains("WDRL[" + w + "][3][025][001][00e1][02][011][01][1]"));
		String r = command(BRICK1, "readDRULE", "3");
		String[] rule = fileWith("filetrigger.dir.brickconfig", "___CORR_" + r + "___").split("\t");
		// Field 2, the correlation id, is skipped. copyOfRange(rule, 3, 11) takes the eight rule
		// fields at indices 3 to 10.
		assertEquals("RDRL 3 25 1 00e1 02 11 01 1", String.join(" ", java.util.Arrays.copyOfRange(rule, 1, 2)) + " "
				+ String.join(" ", java.util.Arrays.copyOfRange(rule, 3, 11)));
		assertTrue(waitFor(() -> read(docRootFile("msg_event.json")).contains("\"portvalue\":\"1\""), 10));
	}

	@Test
	public void switchedOutputIsReadBack() throws Exception {
		String on = command(BRICK1, "sendSPTB1", "1");
		assertTrue(result(on).contains("SPRT[" + on + "][1][1]"));
		String c = command(BRICK1, "readOP", "_");
		String[] fields = fileWith("filetrigger.dir.frombrick", "___CORR_" + c + "___").split("\t");
		// The readOP answer is expected to show only output 1 as set after sendSPTB1 1.
		assertEquals("RDOP 0100000000", fields[1] + " " + fields[3]);
	}

	@Test
	public void adcReadingCarriesTheBrickAddress() throws Exception {
		String c = command(BRICK1, "readADC", "2");
		String[] fields = fileWith("filetrigger.dir.frombrick", "___CORR_" + c + "___").split("\t");
		// Done before the asserts, so the command file is removed even when one fails.
		done(c);
		assertEquals("RADC ADC2", fields[1] + " " + fields[3]);
		// The test expects a raw value below 1024.
		assertTrue(Integer.parseInt(fields[4]) < 1024);
		// In the event JSON the brick address appears as plain hex, not in the comma-separated
		// byte form of BRICK1.
		assertTrue(waitFor(() -> read(docRootFile("msg_event.json")).contains(
				"\"correlid\":\"" + c + "\",\"fromaddress\":\"0013a20040a1b201\""), 10));
	}

	@Test
	public void versionAndSensorListGoToTheBrickConfigFolder() throws Exception {
		String v = command(BRICK1, "readVERSION", "_");
		assertTrue(fileWith("filetrigger.dir.brickconfig", "___CORR_" + v + "___").contains("\tRVERSI\t" + v + "\t1.7\t"));
		done(v);
		String s = command(BRICK1, "sendSLIST", "_");
		// sent while the brick's further SLIST answers may still wait in the radio's queue
		String p = command(BRICK1, "sendPING", "_");
		assertTrue(result(p).contains("deliveryStatus=SUCCESS"));
		// The SLIST answers carry the first seven characters of the id plus an index, 0 to 3 for
		// this brick.
		String base = s.substring(0, 7);
		assertTrue(fileWith("filetrigger.dir.brickconfig", "CORR_" + base + "0").contains("\tOW\t28040F0105000017\tI\t"));
		assertTrue(fileWith("filetrigger.dir.brickconfig", "CORR_" + base + "1").contains("\tB\t01\tO\t"));
		assertTrue(fileWith("filetrigger.dir.brickconfig", "CORR_" + base + "2").contains("\tF\t0123\tI\t"));
		assertTrue(fileWith("filetrigger.dir.brickconfig", "CORR_" + base + "3").contains("\tA\t01\tI\t"));
		done(s);
	}

	@Test
	public void remoteAtCommandLeavesThePortOpen() throws Exception {
		String c = command("40A1B201", "ATNI", "_");
		// Sent to the brick's address by its last four bytes only. The PING that follows must
		// still succeed over the same port.
		assertTrue(result(c).contains("0x42,0x52,0x49,0x43,0x4b,0x31"));
		done(c);
		String p = command(BRICK1, "sendPING", "_");
		assertTrue(result(p).contains("deliveryStatus=SUCCESS"));
	}

	@Test
	public void unknownCommandGivesItsError() throws Exception {
		String c = command(BRICK1, "sendHELLO", "_");
		assertTrue(result(c).contains("ERROR: THIS COMMAND [sendHELLO] IS NOT KNOWN!!!"));
		done(c);
	}

	@Test
	public void pushedEventBecomesAFromBrickFile() throws Exception {
		// The control file beside the serial port makes the brick report B3 set to 1 without any
		// command.
		Files.write(Paths.get(new File(property("comport")).getParent(), "xbee-radio.ctl"),
				"event 0013A20040A1B201 B3 1\n".getBytes(StandardCharsets.US_ASCII));
		File json = docRootFile("msg_event.json");
		assertTrue(waitFor(() -> json.exists() && read(json).contains("\"portname\":\"B3\",\"portvalue\":\"1\""), 20));
	}

	@Test
	public void nodeDiscoveryFindsEachBrickOnce() throws Exception {
		String c = command("BASESTATION", "findall", "_");
		assertTrue(result(c).contains("NUMBER OF NODES FOUND: 2"));
		done(c);
		// fileWith throws when no file matches, so these calls are the asserts: one from-brick
		// file for each of the two node addresses.
		fileWith("filetrigger.dir.frombrick", "0xb2,0x01__AT_CMD_ND__CORR_" + c);
		fileWith("filetrigger.dir.frombrick", "0x42,0xc5__AT_CMD_ND__CORR_" + c);
	}

	@Test
	public void coordinatorAddressIsRead() throws Exception {
		String c = command("BASESTATION", "SHSL", "_");
		String address = "";
		// Turns the 16 hex digits into eight lowercase bytes, "0x00,0x13,...", the form the
		// result's payload uses.
		for (int i = 0; i < 16; i += 2) {
			address += (i == 0 ? "0x" : ",0x") + COORDINATOR.substring(i, i + 2).toLowerCase();
		}
		assertTrue(result(c).contains("PAYLOAD: " + address));
	}

	@Test
	public void baseStationSensorsAreReadFromTheOneWireFolder() throws Exception {
		String c = command("BASESTATION", "readOW", "28-000004475b0d");
		// Base-station sensors are read from the one-wire folder, so this answer holds 23.125.
		assertTrue(fileWith("filetrigger.dir.frombrick", "CORR_" + c + "__CMD_RDOW").contains("\tRDOW\t" + c + "\t23.125\t"));
		done(c);
		String s = command("BASESTATION", "sendSLIST", "_");
		String base = s.substring(0, 7);
		assertTrue(fileWith("filetrigger.dir.brickconfig", "CORR_" + base + "0__CMD_SLIST").contains("\tOW\t28-"));
		// The base station's SLIST gives at least six answers, indexed 0 to 5.
		assertTrue(fileWith("filetrigger.dir.brickconfig", "CORR_" + base + "5__CMD_SLIST").contains("\tOW\tADC3\t"));
		done(s);
	}
}
