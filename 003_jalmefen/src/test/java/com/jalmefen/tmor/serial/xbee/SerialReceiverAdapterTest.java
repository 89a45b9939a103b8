/*
 * Starts the receiver once for the class, then judges it only by the files it leaves behind. The
 * status log must gain a CONNECTED line, and the serial log must name the coordinator's address. A
 * heartbeat file dropped for the base station must be answered in the queue-state JSON and then
 * removed. Each test waits for CONNECTED first, so neither depends on the other having run.
 */
package com.jalmefen.tmor.serial.xbee;

import static com.jalmefen.tmor.serial.xbee.RadioAndReceiver.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start-up against the radio stand-in and the heartbeat, through SerialReceiverAdapter.main.
 */
public class SerialReceiverAdapterTest {

	@BeforeClass
	public static void startReceiver() throws Exception {
		RadioAndReceiver.start();
	}

	@Test
	public void startUpProbesTheCoordinatorAndRecordsTheConnection() throws Exception {
		assertTrue("xbee_status.log records CONNECTED",
				waitFor(() -> statusLog().exists() && read(statusLog()).contains("\tCONNECTED"), 40));
		File serialLog = new File("/usr/share/tomcat/logs/xbee_serial.log");
		String address = COORDINATOR.toLowerCase();
		// The expected text is built from the first two hex pairs of the lowercase address; an
		// address beginning 0013 gives 0x00,0x13, and the spelling must match the log text exactly
		// because contains is a plain substring test.
		String expected = "XBeE coordinator addess: 0x" + address.substring(0, 2) + ",0x" + address.substring(2, 4);
		assertTrue("the log shows the coordinator's address",
				waitFor(() -> read(serialLog).contains(expected) && read(serialLog).contains(address.substring(14)), 5));
	}

	@Test
	public void heartbeatFileIsAnsweredWithTheQueueState() throws Exception {
		assertTrue(waitFor(() -> statusLog().exists() && read(statusLog()).contains("\tCONNECTED"), 40));
		File queues = docRootFile("data_result_manage_brick_network_queues.json");
		// Removed first, so only an answer written after this drop can satisfy the wait below.
		queues.delete();
		String id = correl();
		File heartbeat = dropToBrick("HEARTBEAT__UID_" + id + ".txt", "BASESTATION\theartbeat\t_\t" + id + "\t"
				+ new Timestamp(System.currentTimeMillis()).toString().substring(0, 19) + "\n");
		assertTrue("the heartbeat is answered",
				waitFor(() -> queues.exists() && read(queues).contains("\"correlID\":\"" + id + "\""), 30));
		assertTrue(read(queues).contains("HEARTBEAT: SOME STRING TO SAY THAT WE WORKED DILLIGENTLY"));
		assertFalse("the handling time is shown", read(queues).contains("\"executiontime\":-1"));
		assertTrue("the heartbeat file is taken from the queue", waitFor(() -> !heartbeat.exists(), 5));
	}
}
