/*
 * Writes a status log with entries at set ages and checks the count XBeeStatusLogReader returns.
 * line stamps each entry in the configured time zone and format, tab-separated from its status.
 */
package com.jalmefen.tmor.serial.xbee.flag;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.Test;

import com.jalmefen.sensors.util.TimeStampProducer;
import com.jalmefen.tmor.serial.xbee.RadioAndReceiver;

/**
 * The failed connection attempts counted are those of the last 25 minutes after the latest
 * success.
 */
public class XBeeStatusLogReaderTest {

	@Test
	public void countsFailuresSinceTheLastConnection() throws Exception {
		RadioAndReceiver.lockMachine();
		// After four header lines come a failure 40 minutes ago, the success at 20, then failures
		// at 10 and 5; only the last two follow the success, so the count is 2.
		String log = "header 1\nheader 2\nheader 3\nheader 4\n" + line(40, "FAILED TO CONNECT TO XBEE COORDINATOR")
				+ line(20, "CONNECTED") + line(10, "FAILED TO CONNECT TO XBEE COORDINATOR")
				+ line(5, "FAILED TO CONNECT - MORE THAN [3] RETIRES - IGNORE");
		Files.write(RadioAndReceiver.statusLog().toPath(), log.getBytes(StandardCharsets.UTF_8));
		assertEquals(2, XBeeStatusLogReader.readAndCountXBeeStatusLog());
	}

	private static String line(int minutesAgo, String status) {
		Timestamp at = new Timestamp(System.currentTimeMillis() - minutesAgo * 60000L);
		return TimeStampProducer.createTimestampStringForTimeZone(RadioAndReceiver.property("timezone"),
				"yyyy-MM-dd HH:mm:ss.SSS", at) + "\t" + status + "\n";
	}
}
