package com.jalmefen.sensors.xbee;

import com.rapplogic.xbee.api.Checksum;
import com.rapplogic.xbee.util.ByteUtils;
import com.rapplogic.xbee.util.IntArrayOutputStream;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * <p>
 * This class assembles the package that needs to be sent over XBee technology, more specifically the data sent over xbee. It also parses data for payload, 16 Bit xbee address and
 * 64 bit xbee address.
 * </p>
 * <p>
 * The methods work directly with ints (representing bytes); the whole data package is built here and returned as an int array ready to be sent to the XBee.
 * </p>
 */
public class XBeeDataTransmitter {

	private static final Logger logger = Logger.getLogger(XBeeDataTransmitter.class);

	/**
	 * <h1>WARNING TOP LEVEL METHOD </h1> A top level public static method that can be called from the outside... Uses the other private methods
	 * <p>
	 * It can serve to transform the data into the XBee tx packages for the appropriate XBee callback -
	 * </p>
	 * 
	 * @param longbitaddr
	 * @param shortbitaddr
	 * @param data
	 * @return
	 */
	public synchronized static int[] assembleTXRequest(String longbitaddr, String shortbitaddr, String data) {

		/**
		 * parse and build longbitaddrarray of bytes
		 */
		int[] longbitaddrarray = XBeeDataTransmitter.parse64or16BitAddress(longbitaddr);

		/**
		 * parse and build shortbitaddrarray of bytes
		 */

		int[] shortbitaddrarray = parse64or16BitAddress(shortbitaddr);

		/**
		 * parse and build dataarray of bytes
		 */
		int[] dataarray = parseData(data);

		// The long address must parse to 8 octets and the short one to 2, or the int[] overload
		// throws.
		return assembleTXRequest(longbitaddrarray, shortbitaddrarray, dataarray);

	}

	/**
	 * <p>
	 * The string is split into hex octets (separated by spaces or commas, optionally prefixed with 0x) and each octet is parsed into an int.
	 * </p>
	 * <p>
	 * addressStruntrimmed must be 5 characters or more after cleanup; shorter than 11 characters gives a 2 octet (16 bit) address, 11 to 46 characters an 8 octet (64 bit)
	 * address. If the number of octets does not match, an exception is thrown.
	 * </p>
	 * 
	 * @param addressStruntrimmed
	 *            the address in hex representation
	 * @return the address octets, 2 or 8 of them
	 */
	public static int[] parse64or16BitAddress(String addressStruntrimmed) {
		boolean patternfound = false;
		int octetsmax = 0;
		String addressStrraw = addressStruntrimmed.trim();
		// Commas become spaces, lowercase 0x prefixes are removed and runs of spaces are
		// collapsed, so "0x7E, 0x00" becomes "7E 00". The cleaned length picks the octet count
		// below, which is why the collapsing matters.
		String addressStr = addressStrraw.replace(",", " ").replace("   ", " ").replace("  ", " ").replace("  ", " ").replace("0x", " ").replace("  ", " ").trim();

		/**
		 * more safety to avoid data exceptions
		 */
		if (addressStr.length() == 0 || addressStr.length() < 5) {

			throw new RuntimeException("ERROR: ADDRESS LENGTH WITH [" + addressStr.length() + "] NOT CORRECT - IT NEEDS TO BE 5 CHARACTERS OR MORE... ");
		} else if (addressStr.length() < 11) {
			// 5 to 10 characters mean 2 octets; "FF FE" is 5 characters. "FFFE" without a
			// separator is only 4 and is rejected above.
			octetsmax = 2;
		} else if (addressStr.length() > 10 && addressStr.length() < 47) {
			// 11 to 46 characters mean 8 octets; "00 13 A2 00 40 0A 42 C5" is 23 characters. From
			// 47 on, octetsmax stays 0, the token check fails and the method throws.
			octetsmax = 8;
		}

		int[] address = new int[octetsmax];

		StringTokenizer st = new StringTokenizer(addressStr, " ");
		// The token count must equal octetsmax exactly. "00 13 A2" is 8 characters, so 2 octets
		// are expected, and its 3 tokens are rejected.
		if (st.countTokens() == octetsmax) {
			for (int i = 0; i < address.length; i++) {

				String byteStr = st.nextToken();

				// A non-hex token throws NumberFormatException, and values are not limited to one
				// byte.
				address[i] = Integer.parseInt(byteStr, 16);

			}
			patternfound = true;
		}

		if (!patternfound) {
			throw new RuntimeException("ERROR: NON OF THE DATA PATTERN MATCHES - CHECK SEPARATION OF ADDRESS OCTETS ");
		}

		return address;
	}

	/**
	 * Builds the payload
	 * 
	 * @param datauntrimmed
	 * @return
	 */
	private static int[] parseData(String datauntrimmed) {
		boolean patternfound = false;

		String datastrStrraw = datauntrimmed.trim();
		String datastr = datastrStrraw.replace(",", " ").replace("   ", " ").replace("  ", " ").replace("  ", " ").replace("0x", " ").replace("  ", " ").trim();

		IntArrayOutputStream outputStrem = new IntArrayOutputStream();
		StringTokenizer st = new StringTokenizer(datastr, " ");
		// An empty string, or one made only of separators, gives no tokens and throws below.
		if (st.countTokens() > 0) {

			while (st.hasMoreElements()) {
				String byteStr = st.nextToken();
				outputStrem.write(Integer.parseInt(byteStr, 16));
			}

			patternfound = true;
		}

		if (!patternfound) {
			throw new RuntimeException("ERROR: NON OF THE DATA PATTERN MATCHES - CHECK SEPARATION OF DATA OCTETS - DATA RECEIVED [" + datauntrimmed + "]");
		}

		return outputStrem.getIntArray();
	}

	/**
	 * <h1>WARNING TOP LEVEL METHOD </h1> Take data for the XBeeDataTransmitter API sending into a packet stream
	 * 
	 * @param longbitaddr
	 * @param shortbitaddr
	 * @param data
	 * @return
	 *         <m1 type="code">
	 *             
	 *             Start byte 0x7E 
	 *             Length Msb (length between length and checksum) 0x00 
	 *             Length Lsb
	 *             Frame Type 0x10 
	 *             Frame ID 0x01 
	 *             64-bit Dest, 8 bytes
	 *             16-bit Dest, 2 bytes
	 *             Broadcast Radius 0x00
	 *             Options 0x00
	 *             Data
	 *             Checksum
	 *         </m1>
	 */
	public static synchronized int[] assembleTXRequest(int[] longbitaddr, int[] shortbitaddr, int[] data) {

		logger.debug("---> assembleTXRequest(" + ByteUtils.toBase16(longbitaddr) + ", " + ByteUtils.toBase16(shortbitaddr) + ", " + ByteUtils.toBase16(data) + ")");

		int[] retval = null;

		/**
		 * BYTE -----> 1 BYTE
		 */

		int[] frameheader = { 0x7E };

		/**
		 * LENGTH -----> 2 BYTES - from the frame type to the data; only the low byte is used here.
		 */

		int[] length = new int[2];

		/**
		 * API frame type: 0x10 transmit request
		 */
		int[] apiframetype = { 0x10 };

		/**
		 * FraID: Used for ACK - everything other than 0 --> ACK
		 */
		int[] frameid = { 0x01 };

		/**
		 * Broadcast radius, 0 means max hops
		 */
		int[] bradcast = new int[1];

		/**
		 * 1 BYTE OPTIONS, always 0 here
		 */
		int[] option = new int[1];

		if (longbitaddr.length != 8) {
			throw new RuntimeException("ERROR: XBEE 64 BIT ADDRESS MusT BE 8 Bytes LONg - BUT IS [" + longbitaddr.length + "]");
		}

		if (shortbitaddr.length != 2) {
			throw new RuntimeException("ERROR: XBEE 16 BIT ADDRESS MusT BE 2 Bytes LONg - BUT IS [" + shortbitaddr.length + "]");
		}

		/**
		 * the number of bytes between the length field and the checksum
		 */
		int len = apiframetype.length + frameid.length + longbitaddr.length + shortbitaddr.length + bradcast.length + option.length + data.length;

		// With only the low length byte in use, data may be at most 241 octets.
		if (len > 255) {
			throw new RuntimeException("ERROR: LENGTH [" + len + "] IS > 255 -- NOT POSSILBE - MAKE DATA SMALLER OR ADJUST ALGORITHM FOR MSB ");
		}

		// The high length byte is always 0, which holds because len is at most 255.
		int[] calclength = new int[] { 0, len };

		if (calclength.length == 1) {
			length[1] = calclength[0];
		} else if (calclength.length == 2) {
			length[0] = calclength[0];
			length[1] = calclength[1];
		} else {
			throw new RuntimeException("ERROR: THE CALCULATED LENGTH Of THE TRANSMIT PACKAGE IS NOT CORRECT - " + "CHECK RESULT [" + ByteUtils.toString(calclength)
					+ "] - " + "EXPECTED IS 1 or 2 BYTE LENGTH BUT NOT LENGTH= [" + calclength.length + "]");
		}

		/**
		 * Concatenating
		 * 
		 */

		IntArrayOutputStream outputStrem = new IntArrayOutputStream();
		// write frame header
		outputStrem.write(frameheader);

		// write lenght
		outputStrem.write(length);

		// write frame type
		outputStrem.write(apiframetype);

		// write frame id
		outputStrem.write(frameid);

		// write long address
		outputStrem.write(longbitaddr);
		// write shortaddress
		outputStrem.write(shortbitaddr);

		// write bradcast
		outputStrem.write(bradcast);

		// write option
		outputStrem.write(option);

		// write data
		outputStrem.write(data);

		int[] halfcompleteframe = outputStrem.getIntArray();

		/**
		 * CREATING CHECKSUM over everything after start byte and length
		 */
		Checksum ck = new Checksum();
		// Index 3 skips the start byte and both length bytes, since the XBee checksum covers only
		// frame type through data.
		for (int i = 3; i < halfcompleteframe.length; i++) {
			ck.addByte(halfcompleteframe[i]);
		}
		ck.compute();
		ck.verify();

		// WRITTING CHECKSUM
		outputStrem.write(ck.getChecksum());

		// The full frame is len + 4 octets (start byte, two length bytes and checksum), which is
		// 39 for the 21 octet constant.
		int[] completeframe = outputStrem.getIntArray();

		retval = completeframe;

		logger.debug("PACKAGE TO SEND: " + ByteUtils.toBase16(completeframe));

		logger.debug("<--- assembleTXRequest(" + ByteUtils.toBase16(longbitaddr) + ", " + ByteUtils.toBase16(shortbitaddr) + ", " + ByteUtils.toBase16(data) + ")");

		return retval;
	}

}
