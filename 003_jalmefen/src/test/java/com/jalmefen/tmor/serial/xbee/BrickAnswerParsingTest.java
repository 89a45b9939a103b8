/*
 * Tests three separate rules of the serial side. SerialReceiver6ComposeAnswer rejects a rule
 * datagram with too many fields. XBeeDataTransportObject reads a one- or two-digit fraction of a
 * timestamp as tenths and hundredths of a second. deleteFilesOlderThanFromDir removes only files
 * older than the given age and returns how many it removed.
 */
package com.jalmefen.tmor.serial.xbee;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import org.junit.Test;

import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.tmor.serial.xbee.dto.XBeeDataTransportObject;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.api.zigbee.ZNetRxResponse;
import com.rapplogic.xbee.util.ByteUtils;

/**
 * The datagram rules the brick answers rest on, where a brick's datagram is malformed, and the time
 * stamps of command files.
 */
public class BrickAnswerParsingTest {

	/**
	 * A received frame from the brick's 64-bit address, whose payload is the text as bytes.
	 */
	private static ZNetRxResponse datagram(String text) {
		ZNetRxResponse answer = new ZNetRxResponse();
		answer.setRemoteAddress64(new XBeeAddress64("00 13 A2 00 40 A1 B2 01"));
		answer.setData(ByteUtils.stringToIntArray(text));
		return answer;
	}

	@Test(expected = BadDataInputRuntimeException.class)
	public void ruleWithMoreThanEightFieldsIsRejected() {
		// Ten bracketed fields follow RDRL, two more than a rule may have.
		SerialReceiver6ComposeAnswer.prepareFileFROM_BRICK(datagram("RDRL[abcdefgh][1][25][H][OFFOFF][5][11][H][1][9]"));
	}

	@Test
	public void fractionDigitsAreTenthsAndHundredthsOfASecond() {
		// ".8" must give 800 ms, not 8 ms.
		assertEquals(Timestamp.valueOf("2014-10-31 08:29:25.8"),
				new XBeeDataTransportObject("b", "PING", "abcdefgh", "2014-10-31 08:29:25.8").getCreatedtimestamp());
		assertEquals(Timestamp.valueOf("2014-10-31 08:29:25.81"),
				new XBeeDataTransportObject("b", "PING", "abcdefgh", "2014-10-31 08:29:25.81").getCreatedtimestamp());
	}

	@Test
	public void housekeepingDeletesOnlyFilesOlderThanTheAge() throws Exception {
		java.io.File dir = java.nio.file.Files.createTempDirectory("tobrick").toFile();
		java.io.File old = new java.io.File(dir, "COMMAND__CORR_oldoldol.txt");
		java.io.File fresh = new java.io.File(dir, "COMMAND__CORR_freshfre.txt");
		old.createNewFile();
		fresh.createNewFile();
		// Backdated by three hours against an age of "2h", while fresh keeps its creation time.
		// The folder path is passed with a trailing "/".
		old.setLastModified(System.currentTimeMillis() - 3 * 3600 * 1000L);
		assertEquals(1, SerialReceiverAbstract.deleteFilesOlderThanFromDir("2h", dir.getPath() + "/"));
		assertEquals("[" + fresh.getName() + "]", java.util.Arrays.toString(dir.list()));
	}
}
