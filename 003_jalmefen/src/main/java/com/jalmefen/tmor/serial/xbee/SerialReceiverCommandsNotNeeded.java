/*
 * Drives a remote XBee node over an already opened XBee connection. It can send a prebuilt
 * transmit frame, issue two-character remote AT commands, repeatedly configure and sample one
 * analog pin, and stream a series of two-byte test payloads. Most methods take an
 * XBeeComandResultObject and report through its OK, error and value fields, mostly instead of
 * throwing. The sending methods are static synchronized, so they share the class lock and only one
 * runs at a time. sendIncrementData also rewrites a JSON file under the configured presentation
 * doc root after every frame, through prepareFile and isPresentationWarDeployed.
 */
package com.jalmefen.tmor.serial.xbee;

import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.tmor.serial.xbee.dto.XBeeComandObject;
import com.jalmefen.tmor.serial.xbee.dto.XBeeComandResultObject;
import com.rapplogic.xbee.api.RemoteAtRequest;
import com.rapplogic.xbee.api.RemoteAtResponse;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeAddress16;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.api.XBeeException;
import com.rapplogic.xbee.api.XBeeRequest;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.XBeeTimeoutException;
import com.rapplogic.xbee.api.zigbee.ZBForceSampleRequest;
import com.rapplogic.xbee.api.zigbee.ZNetExplicitTxRequest;
import com.rapplogic.xbee.api.zigbee.ZNetRxIoSampleResponse;
import com.rapplogic.xbee.api.zigbee.ZNetTxRequest;
import com.rapplogic.xbee.util.ByteUtils;
import com.rapplogic.xbee.util.DoubleByte;

import flexjson.JSONSerializer;
import flexjson.transformer.DateTransformer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class SerialReceiverCommandsNotNeeded  {

	private final static Logger logger = Logger.getLogger(SerialReceiverCommandsNotNeeded.class);

	
	/**
	 * Sends the fixed data octets as the payload of one transmit frame to the brick's 64-bit
	 * address. The returned string and the stored value are always empty.
	 */
	protected synchronized static String sendConstantFFFE( XBeeComandObject cmd,  XBeeComandResultObject result, XBee xbee) {
		logger.info("-----> sendConstantFFFE()");

		String retval="";
		try {					
			logger.debug("       DESTINATION: " + cmd.getBrickid());
			logger.debug("       START SENDING");
			String data = "0x7E, 0x00 , 0x11 , 0x10 , 0x01 , 0x00 , 0x13 , 0xA2 , 0x00 , 0x40 , 0x0A , 0x42 , 0xC5 , 0xFF , 0xFE , 0x00 , 0x00 , 0x4E , 0x4F , 0x44 , 0x0A";
			// The data string is parsed as hex octets and wrapped with the 64-bit destination
			// taken from the brick id and the 16-bit address FF FE. Both parse steps throw on
			// malformed input, and the catch turns that into an error result.
			int[] tosend = XBeeDataTransmitter.assembleTXRequest(cmd.getBrickid(), "FF FE", data);
			
			
			// No response is read here, so responseOK only means sendPacket returned without an
			// exception.
			xbee.sendPacket(tosend);
			logger.debug("       END SENDING");
			result.setResponseOK(true);
			result.setResponseValue(retval);
		} catch (Exception e) {
			result.setResponseError( true);		
			e.printStackTrace();
			logger.error("SOME ERROR: ", e);
		} finally {
			logger.info("<----- sendConstantFFFE()");
		}

		return retval;
	}
	
	
	 
	/**
	 * A 47-character address containing spaces is passed through unchanged, and 16 hex characters
	 * are split into spaced pairs. Any other length hands an empty string to XBeeAddress64.
	 */
	protected synchronized  static void cmdAT_GENERIC( String addr, String command, XBeeComandResultObject result, XBee xbee) {

		String finaladdr =  transformStringToValid64BitXBeeAddress(addr);

		XBeeAddress64 address = new XBeeAddress64(finaladdr);

		cmdAT_GENERIC(address, command, result, xbee);

	}

	protected synchronized static void cmdAT_GENERIC( XBeeAddress64 address, String command, XBeeComandResultObject result, XBee xbee) {

		logger.info("-----> cmdAT_GENERIC("+address+", "+command+")");
		
		
		// This check runs before the try block, so a wrong length reaches the caller as a
		// RuntimeException and the result object is left untouched.
		if (command.length()!=2) {			
			throw new RuntimeException("ERROR: AT COMMAND FOR GENERIC METHOD MUST BE OF LENGTH 2 - BUT IT IS ["+command+"]");
		}
		
		try {
			RemoteAtRequest request = new RemoteAtRequest(address, command);
			// Waits up to 10 s. A timeout or any other exception is logged and marks the result
			// as an error.
			RemoteAtResponse response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);
			
			
			if (response.isOk()) {
				logger.info("REQUEST SUCCESSFUL");
				
				logger.info("REQUEST VALUE " + response.getValue());
				
				String sh = ByteUtils.toBase16(response.getValue());
				logger.info("REQUEST VALUE ID BASE 16 " +sh);
				
				String sh2 = ByteUtils.toBase10(response.getValue());				
				logger.info("REQUEST VALUE ID BASE 10" + sh2);
				
				// The same response bytes are rendered in base 16 and base 10 and joined with "
				// ---> " into one display string.
				String respo = sh+" ---> "+sh2;
				
				result.setResponseValue(respo);
				result.setResponseOK(true);
				
				
			} else if (response.isError()) {
				logger.info("REQUEST IS ERROR");				
				result.setResponseError(true);
				
			}  
			
			else {
				
				// A response that is neither OK nor error only stores a hint text, and neither
				// responseOK nor responseError is set.
				logger.info("16 BIT ADDRESS UNKNOWN " + response.isSixteenBitAddressUnknown());
				
				result.setResponseValue("SOMETHING WENT WRONG: PLEASE CHECK YOU PARAMETERS - ESP. THE BRICK ADDRESS");
			
				
			}

			
		} catch (Exception e) {
			result.setResponseError(true);
			e.printStackTrace();

			logger.error("ERROR EXECUTING cmdAT_GENERIC: ", e);

		} finally {
			logger.info("<----- cmdAT_GENERIC("+address+")");
		}

	}
	
	protected synchronized static ArrayList<String> cmdReadPortAD(String addr, String portnumber, XBee xbee) {
		String finaladdr =  transformStringToValid64BitXBeeAddress(addr);

		XBeeAddress64 address = new XBeeAddress64(finaladdr);
		
		// new Integer throws NumberFormatException for non-numeric text. That exception escapes to
		// the caller, as does the 0 to 3 range check in the overload.
		int port = new Integer(portnumber);
		
		return cmdReadPortAD( address,  port,  xbee);
	}

	protected synchronized static ArrayList<String> cmdReadPortAD(XBeeAddress64 address, int portnumber, XBee xbee) {

		logger.info("-----> readPortAD1_PIN19(" + address + ")");
		ArrayList<String> retval = new ArrayList<String>(); 

		// This range check sits outside the try, so a bad port throws to the caller instead of
		// being swallowed by the catch below.
		if (portnumber < 0 || portnumber > 3) {
			throw new RuntimeException("ERROR: WE ONLY HAVE PORTS 0, 1, 2 and 3. YOU ENTERED PORT ["+portnumber+"] WHICH IS NOT VALID");	
		}
		try {
			
			
			// Runs up to 100 rounds, and each round adds one list entry. A failed configure adds
			// 20 to i on top of the loop's own increment, so with only failures i goes 0, 21, 42,
			// 63, 84 and the loop stops after five rounds.
			for (int i=0; i<100; i++) {

				String port = "D"+portnumber;
				logger.debug(i+"	---- Configure Port AD1_PIN19 ----");
				// Sets the remote parameter D<port> to 2 before every sample, then forces a sample
				// and keeps the analog reading of that same port.
				RemoteAtRequest request = new RemoteAtRequest(address, port, new int[] { 2 });
				RemoteAtResponse response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);

				if (response.isOk()) {

					logger.debug(i+"	--- CALL SAMPLE ---");
					XBeeRequest samplerequest = new ZBForceSampleRequest(address); 
					Integer reading = readDataFromPin(xbee, samplerequest, portnumber); 

					String readingstr = reading.toString();
					retval.add(readingstr);
					
					
					
				} else if (response.isError()) {
					logger.info(i+"		Response is ERROR");
					logger.info(i+"		Response = " + response);
					i=i+20;
					retval.add("Response is ERROR: "+response);
				} else {
					logger.info(i+"		Response NOT NOT NOT ok");
					logger.info(i+"		Response = " + response);
					i=i+20;
					retval.add("Response NOT NOT NOT OK: "+response);
					
				}
				
				logger.debug(i+"		pause 1 second");
				Thread.sleep(200);
				
			}

		} catch (Exception ex) {
			// Any exception ends the loop, and the readings gathered so far are still returned.
			ex.printStackTrace();
		}

		logger.info("<----- readPortAD1_PIN19(" + address + ")");
		return retval;

	}

	/**
	 * Sends 9 × 36 = 324 two-byte frames, waits waittime ms after each and rewrites the JSON
	 * result file every time, so the file keeps only the last exchange. The returned string is
	 * always empty, and progress is reported only through result.
	 */
	protected synchronized static String sendIncrementData( XBee xbee, XBeeComandObject cmd, XBeeComandResultObject result, long waittime) {
		logger.info("-----> sendIncrementData()");

		String retval="";
		result.setCommand(cmd);;
		try {


			int[] payload_base = { 0x30, 0x30 };
			int[] payload = { 0x30, 0x30 };

			// The brick id is parsed with the same hex-octet rules that XBeeDataTransmitter uses
			// for frame addresses.
			XBeeAddress64 dest64 = new XBeeAddress64(XBeeDataTransmitter.parse64or16BitAddress(cmd.getBrickid()));


			
			for (int j=0;j<9;j++) {
				for(int i = 0 ; i < 0x2B ; i++) {
					
					
					// On reaching 0x0A, i jumps to 0x11, so 0x0A to 0x10 are skipped. For each j
					// the second byte runs 0x30 to 0x39, then 0x41 to 0x5A, giving 36 values.
					if ( (i>=0x0A) && (i<0x10)) {
						i = 0x11;
					}

					// The first byte runs from 0x30 to 0x38 over the nine j rounds. For example, j
					// = 2 and i = 0x11 give {0x32, 0x41}.
					payload[0] = payload_base[0] + j;

					payload[1] = payload_base[1] + i;
					ZNetTxRequest req = new ZNetTxRequest(dest64, payload);
					logger.info("PAYLOAD: "+ ByteUtils.toString(payload));

					int sourceEndpoint = 0x00;
					int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA.getValue();

					logger.debug("       DESTINATION: " + cmd.getBrickid());


					logger.debug("       START SENDING");
					DoubleByte clusterId = new DoubleByte(0x00, ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
					ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(255, dest64, XBeeAddress16.ZNET_BROADCAST, 0, ZNetTxRequest.Option.UNICAST,
							payload, sourceEndpoint, destinationEndpoint, clusterId, ZNetExplicitTxRequest.znetProfileId);
					logger.info("sending explicit "+ request.toString());

					// A timeout or any other error leaves both loops through the catch, which
					// clears responseOK and sets responseError.
					XBeeResponse response = xbee.sendSynchronous(req);

					result.setResponseValue( "PAYLOAD: " + ByteUtils.toString(payload) + "   RESPONSE:" + response.toString());
					result.setResponseOK( true);
					logger.info("received response " + response.toString());

					Thread.sleep(waittime);
					// Called after every frame, so the file on disk tracks the latest payload and
					// response.
					writeResultJSONFile(result);
				}

			}

		} catch (Exception e) {
			result.setResponseOK(false);
			result.setResponseError(true);
			e.printStackTrace();
			logger.error("SOME ERROR: ", e);
		} finally {
			logger.info("<----- sendIncrementData()");
		}

		return retval;
	}

	/**
	 * Returns the analog value of the given port from a forced-sample response. It returns null
	 * when the response is not OK or the request times out after 6 s, and other XBee and IO errors
	 * propagate.
	 */
	private static Integer readDataFromPin(XBee xbee, XBeeRequest sample, int portnumber) throws XBeeException, IOException {

		Integer retval = null;
		try {
			XBeeResponse sampleresponse = xbee.sendSynchronous(sample, 6000);		

			// This response comes directly from the router, so we cast to the more specific RemoteAtResponse
			RemoteAtResponse remoteAt = (RemoteAtResponse) sampleresponse;

			if (remoteAt.isOk()) {
				// Parse the io sample data from REMOTE_AT response value
				ZNetRxIoSampleResponse ioSample = ZNetRxIoSampleResponse.parseIsSample(remoteAt);
				retval = ioSample.getAnalog(portnumber);

				logger.info("10 bit analog" + portnumber + " sample is " + retval);
			} else {
				logger.info("Remote AT request failed: " + sampleresponse);
			}
		} catch (XBeeTimeoutException e) {
			logger.info("request timed out");
		}

		return retval;
	}

	/**
	 * For example, "0123456789ABCDEF" becomes "01 23 45 67 89 AB CD EF ", with a space after every
	 * pair including the last.
	 */
	private static String transformStringToValid64BitXBeeAddress(String addr) {
		String retval = "";

		if ( (addr.contains(" ") ) && (addr.length()==47) ) {
			retval = addr;
		} else if (addr.length()==16) {

			for (int i=0; i<16; i++) {
				retval = retval + addr.charAt(i);
				if ( ((i+1) % 2 ) == 0) {
					retval = retval+" ";
				}
			}			
		} else {
			return retval;
		}

		return retval;
	}
	
	/**
	 * Serializes a one-element list holding result, with class properties excluded. Each call
	 * overwrites data_result_manage_brick_network.json. If prepareFile returns null, the write
	 * throws and is logged by the second catch.
	 */
	private static void writeResultJSONFile( XBeeComandResultObject result) {
		logger.debug("---> writeResultJSONFile()");
		
		result.setTimestampNow();
		
		// build list
		ArrayList<XBeeComandResultObject> res = new ArrayList<XBeeComandResultObject>();
		res.add(result);
		
		// get the file to write into
		BufferedWriter bw = prepareFile("data_result_manage_brick_network.json");
		
		// serialize list into json
		JSONSerializer serializer = new JSONSerializer().transform(new DateTransformer("yyyy-MM-dd HH:mm:ss"), Date.class);		
		String val = serializer.exclude("*.class").serialize(res);
		
	   	try {
			bw.write(val);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 1: ",e);
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 2: ",ex);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					logger.error("ERROR CLOSING JSON FILE: ", e);
				}
			}
			logger.debug("<--- writeResultJSONFile()");
			
		}
	}
	
	/**
	 * Returns a writer on docroot+filename, or null when the doc root is not a directory or
	 * opening fails. FileWriter without append truncates existing content. The name is appended
	 * with no separator, so the doc root must end with one for the file to land inside it.
	 */
	protected static BufferedWriter prepareFile(String filename) {
		BufferedWriter bw = null;
		
		if (isPresentationWarDeployed()) {
		
			try {	
				String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
				
				logger.debug("prepareFile("+filename+") to: "+docroot+filename);

				File file = new File(docroot+filename);

				// if file doesn't exists, then create it
				if (!file.exists()) {
					file.createNewFile();
				}

				FileWriter fw = new FileWriter(file.getAbsoluteFile());
				bw = new BufferedWriter(fw);
			} catch (IOException e) {
				e.printStackTrace();
				logger.error("ERROR WRITING FILE ["+filename+"]: ",e);
			}
		}
		return bw;
	}
	
	/**
	 * Method to determine if the presentation war is deployed.
	 * If not the whole display stuff is obsolete
	 * @return
	 */
	protected static boolean isPresentationWarDeployed() {
		
		boolean retval = false;
		
		String docroot = null;
		docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
		
		if (docroot==null) {		
			logger.error("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
			throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}
		
		
		
		try {
			File file = new File(docroot);

			// Only an existing directory counts. A missing path or a plain file gives false, which
			// makes prepareFile return null.
			if (file.isDirectory()) {
				retval = true;
			}
			
			
		} catch (Exception ioe) {			
			logger.error("ERROR: APPLICATION NOT PROPERLY CONFIGURED - CHECK property docroot in FILE tmor.properties",ioe );
			throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}
		
	
		return retval;
	}
}
