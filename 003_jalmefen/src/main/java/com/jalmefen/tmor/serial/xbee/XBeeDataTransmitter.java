/*
 * Builds raw XBee API transmit frames as int arrays from text. Hex octet strings for the 64-bit
 * address, 16-bit address and payload are normalized and parsed into int arrays. They are then
 * framed with a start delimiter, length, frame type 0x10, frame id 1, zero radius and options, and
 * a trailing checksum. The finished array is meant for XBee.sendPacket. parse64or16BitAddress is
 * also used on its own to turn a brick id into address octets.
 */
package com.jalmefen.tmor.serial.xbee;

import com.rapplogic.xbee.api.Checksum;
import com.rapplogic.xbee.util.ByteUtils;
import com.rapplogic.xbee.util.IntArrayOutputStream;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class XBeeDataTransmitter  {
	
	private final static Logger logger = Logger.getLogger(XBeeDataTransmitter.class);
	
	/**
	 * Parse errors surface as RuntimeException or NumberFormatException before any frame is built.
	 */
	public static synchronized int[] assembleTXRequest(String longbitaddr, String shortbitaddr, String data) {		

		int[] longbitaddrarray = parse64or16BitAddress(longbitaddr);
		int[] shortbitaddrarray = parse64or16BitAddress(shortbitaddr);
		int[] dataarray = parseData(data);
		
		return assembleTXRequest( longbitaddrarray,  shortbitaddrarray, dataarray);
	}
	
	/**
	 * Method responsible to separate the String containing the 64 or 16 BIt addresses into
	 * and int array.
	 * ALLOWED : 0x00, 0x42, 0xA3, 0xA0, 0x40, 0xA3, 0xE5, 0xBE
	 * 
	 * 
	 * @param addressStruntrimmed 
	 * @return
	 */
	
	public static int[] parse64or16BitAddress( String addressStruntrimmed) {
		
		boolean patternfound = false;
		int octetsmax = 0;			
		String addressStrraw = addressStruntrimmed.trim();
		// Commas become spaces, space runs shrink and "0x" prefixes are removed. For example,
		// "0x11, 0x22" and "11 22" both end up as "11 22".
		String addressStr = addressStrraw.replace(",", " ").replace("   ", " ").replace("  ", " ").replace("  ", " ").replace("0x", " ").replace("  ", " ").trim();
		
		// The normalized length picks the octet count: 5 to 10 characters mean 2 octets, and 11 to
		// 46 mean 8, while fewer than 5 throws. At 47 or more, octetsmax stays 0 and the token
		// check below always fails.
		if ( (addressStr.length()!=0) && (addressStr.length()>=5 ) ) {	

			if (addressStr.length()<11 ) {
				octetsmax = 2;			
				
			} else if ((addressStr.length()>10 ) && (addressStr.length()<47 )) {
				octetsmax = 8;
			}
		} else {
			throw new RuntimeException("ERROR: ADDRESS LENGTH WITH ["+addressStr.length()+"] NOT CORRECT - IT NEEDS TO BE 5 CHARACTERS OR MORE... ");
		}
			
		
		int[] address = new int[octetsmax];
		StringTokenizer st = new StringTokenizer(addressStr, " ");		
		// The token count must equal octetsmax exactly, so "11 22 33" (8 characters, so 2
		// expected) throws. Tokens are parsed in base 16 with no range check, so "1FF" yields 511.
		if (st.countTokens()==octetsmax) {
			
			for(int i = 0 ; i < address.length ; i++) {
				String byteStr = st.nextToken();
				address[i] = Integer.parseInt( byteStr, 16 );
			}
			
			patternfound = true;
		} 
		
		if (!patternfound) {
			throw new RuntimeException("ERROR: NON OF THE DATA PATTERN MATCHES - CHECK SEPARATION OF ADDRESS OCTETS ");
		}

		return address;
	}
	
	

	/*
	 * Separates the String containing hex data octets into an int array.
	 * ALLOWED : 0x00, 0x42, 0xA3, 0xA0, 0x40, 0xA3, 0xE5, 0xBE
	 */
	
	private static int[] parseData( String datauntrimmed) {
		
		boolean patternfound = false;			
		String datastrStrraw = datauntrimmed.trim();
		// Uses the same normalization as the address parser but accepts any number of tokens. An
		// empty or separator-only string throws.
		String datastr = datastrStrraw.replace(",", " ").replace("   ", " ").replace("  ", " ").replace("  ", " ").replace("0x", " ").replace("  ", " ").trim();		
		IntArrayOutputStream outputStrem = new IntArrayOutputStream();		
		StringTokenizer st = new StringTokenizer(datastr, " ");		
		if (st.countTokens()>0) {
			
			while (st.hasMoreElements()) {
				String byteStr = st.nextToken();
				outputStrem.write( Integer.parseInt( byteStr, 16 ) );
			}
			
			patternfound = true;
		}
		
		if (!patternfound) {
			throw new RuntimeException("ERROR: NON OF THE DATA PATTERN MATCHES - CHECK SEPARATION OF DATA OCTETS - DATA RECEIVED ["+datauntrimmed+"]" );
		}

		return outputStrem.getIntArray();
	}

	
	/**
	 * Assemble the data in int array into a transmit request frame:
	 * start delimiter, length, frame type, frame id, 64 bit address, 16 bit address,
	 * broadcast radius, options, data and checksum.
	 * 
	 * @param longbitaddr
	 * @param shortbitaddr
	 * @param data
	 */
	public synchronized static  int[] assembleTXRequest(int[] longbitaddr, int[] shortbitaddr, int[] data) {
	
		logger.debug("---> assembleTXRequest("+ByteUtils.toBase16(longbitaddr)+", "+ByteUtils.toBase16(shortbitaddr)+", "+ByteUtils.toBase16(data)+")");
		
		int[] frameheader          			= new int[1];
		frameheader[0] = 0x7E;
		int[] length 			            = new int[2];
		
		int[] apiframetype          	    = new int[1];
		apiframetype[0] = 0x10;				
				
		
		int[] frameid         	        	= new int[1];
		frameid[0]= 0x01;
		
		// Radius and options stay 0 because new int arrays are zero-filled.
		int[] bradcast         	        	= new int[1];
		int[] option         	        	= new int[1];

		
		if (longbitaddr.length!=8) {
			throw new RuntimeException("ERROR: XBEE 64 BIT ADDRESS MusT BE 8 Bytes LONg - BUT IS ["+longbitaddr.length+"]");
		}
		if (shortbitaddr.length!=2) {
			throw new RuntimeException("ERROR: XBEE 16 BIT ADDRESS MusT BE 2 Bytes LONg - BUT IS ["+shortbitaddr.length+"]");
		}
		
		// LENGTH
		int len = apiframetype.length + frameid.length + longbitaddr.length + shortbitaddr.length + bradcast.length + option.length + data.length; 
		
		if ( len > 255) {
			throw new RuntimeException("ERROR: LENGTH ["+len+"] IS > 255 -- NOT POSSILBE - MAKE DATA SMALLER OR ADJUST ALGORITHM FOR MSB ");
		}
		
		// The high length byte is always 0, so the two-entry branch below is always taken. For
		// example, 8 data bytes give len 22, stored as {0x00, 0x16}.
		int[] calclength = {0x00, len}; //now calculated according to data size		
		
		if (calclength.length==1) {
			length[1] = calclength[0];
		} else if (calclength.length==2) {
			length[0] = calclength[0];
			length[1] = calclength[1];
		} else {			
			throw new RuntimeException("ERROR: THE CALCULATED LENGTH Of THE TRANSMIT PACKAGE IS NOT CORRECT - CHECK RESULT ["+ByteUtils.toString(calclength)+"] - EXPECTED IS 1 or 2 BYTE LENGTH BUT NOT LENGTH= ["+calclength.length+"]");
		}
		
		
		IntArrayOutputStream outputStrem = new IntArrayOutputStream(); 
		outputStrem.write( frameheader); 
		outputStrem.write( length);
		
		outputStrem.write( apiframetype);
		
		outputStrem.write( frameid);
		outputStrem.write( longbitaddr );
				
		outputStrem.write( shortbitaddr);
		outputStrem.write( bradcast);
		outputStrem.write( option);
				
		outputStrem.write( data);

		int[] halfcompleteframe = outputStrem.getIntArray();
		
		// checksum is calculated on the API-specific frame, which includes everything after the length
		// start with API-ID and go to the end
		Checksum ck = new Checksum();
		// Starting at index 3 skips the delimiter and both length bytes. With 8 data bytes the
		// finished frame is 3 + 22 + 1 = 26 ints.
		for (int i = 3; i < halfcompleteframe.length; i++) {
			ck.addByte(halfcompleteframe[i]);
		}

		ck.compute();
		// verify checksum - optional
		ck.verify();
		
		// The checksum goes onto the same stream, so completeframe is the half-built frame plus
		// one final byte.
		outputStrem.write(ck.getChecksum());	
		int[] completeframe = outputStrem.getIntArray();
		
		
		int[] retval = completeframe;
		
		logger.debug("PACKAGE TO SEND: "+ByteUtils.toBase16(completeframe));
		logger.debug("<--- assembleTXRequest("+ByteUtils.toBase16(longbitaddr)+", "+ByteUtils.toBase16(shortbitaddr)+", "+ByteUtils.toBase16(data)+")");
		
		return retval;
	}

	
}
