package com.jalmefen.sensors.xbee;

import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.sensors.xbee.dto.XBeeComandObject;
import com.jalmefen.sensors.xbee.dto.XBeeComandResultObject;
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

/**
 * All command methods are static synchronized on this class, so only one of them talks to the
 * radio at a time. Once inside its try block, every command except sendIncrementData closes the
 * XBee it was given.
 */
public class SerialReceiverCommandsNotNeeded {

	private static final Logger logger = Logger.getLogger(SerialReceiverCommandsNotNeeded.class);

	/**
	 * Sends a constant data frame to the brick, using FF FE as 16 bit address, and closes the XBee afterwards.
	 * 
	 * @param cmd
	 * @param result
	 * @param xbee
	 * @return
	 */
	protected synchronized static String sendConstantFFFE(XBeeComandObject cmd, XBeeComandResultObject result, XBee xbee) {
		logger.info("-----> sendConstantFFFE()");
		String retval = "";

		try {
			logger.debug("       DESTINATION: " + cmd.getBrickid());
			logger.debug("       START SENDING");
			// parseData turns this string into 21 payload octets. The whole sequence is sent as
			// data inside a new frame, with its own header and checksum.
			String data = "0x7E, 0x00 , 0x11 , 0x10 , 0x01 , 0x00 , 0x13 , 0xA2 , 0x00 , 0x40 , 0x0A , 0x42 , 0xC5 , 0xFF , 0xFE , 0x00 , 0x00 , 0x4E , 0x4F , 0x44 , 0x0A";
			// The brick id must parse to exactly 8 octets. Otherwise assembleTXRequest throws, the
			// catch below flags an error, and the XBee is still closed.
			int[] tosend = XBeeDataTransmitter.assembleTXRequest(cmd.getBrickid(), "FF FE", data);
			xbee.sendPacket(tosend);
			logger.debug("       END SENDING");
			result.setResponseOK(true);
			result.setResponseValue(retval);
		} catch (Exception e) {
			result.setResponseError(true);
			e.printStackTrace();
			logger.error("SOME ERROR: ", e);
		} finally {
			// The XBee is closed on every path, so the caller must open it again before the next
			// command.
			xbee.close();
			logger.info("<----- sendConstantFFFE()");
		}

		return retval;
	}

	/**
	 * GENERIC RequestAT2 - also available from RemoteAtRequest
	 * 
	 * @param addr
	 * @param command
	 * @param result
	 * @param xbee
	 */
	protected synchronized static void cmdAT_GENERIC(String addr, String command, XBeeComandResultObject result, XBee xbee) {

		// finaladdr is empty unless addr has 16 characters, or 47 characters with a space.
		String finaladdr = transformStringToValid64BitXBeeAddress(addr);
		XBeeAddress64 address = new XBeeAddress64(finaladdr);

		cmdAT_GENERIC(address, command, result, xbee);
	}

	/**
	 * GENERIC RequestAT2 - also available from RemoteAtRequest
	 * 
	 * @param address
	 * @param command
	 * @param result
	 * @param xbee
	 */
	protected synchronized static void cmdAT_GENERIC(XBeeAddress64 address, String command, XBeeComandResultObject result, XBee xbee) {
		logger.info("-----> cmdAT_GENERIC(" + address + ", " + command + ")");

		// This check runs before the try, so its exception reaches the caller and the XBee is not
		// closed.
		if (command.length() != 2) {
			throw new RuntimeException("ERROR: AT COMMAND FOR GENERIC METHOD MUST BE OF LENGTH 2 - BUT IT IS [" + command + "]");
		}

		try {

			RemoteAtRequest request = new RemoteAtRequest(address, command);
			// Waits up to 10 seconds. A timeout or a reply of another type lands in the catch
			// below and flags an error.
			RemoteAtResponse response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);
			if (response.isOk()) {
				logger.info("REQUEST SUCCESSFUL");
				logger.info("REQUEST VALUE " + response.getValue());
				String sh = ByteUtils.toBase16(response.getValue());
				logger.info("REQUEST VALUE ID BASE 16 " + sh);
				String sh2 = ByteUtils.toBase10(response.getValue());
				logger.info("REQUEST VALUE ID BASE 10" + sh2);
				String respo = sh + " ---> " + sh2;
				result.setResponseValue(respo);
				result.setResponseOK(true);
			} else {
				if (response.isError()) {
					logger.info("REQUEST IS ERROR");
					result.setResponseError(true);
				} else {
					logger.info("16 BIT ADDRESS UNKNOWN " + response.isSixteenBitAddressUnknown());
					result.setResponseValue("SOMETHING WENT WRONG: PLEASE CHECK YOU PARAMETERS - ESP. THE BRICK ADDRESS");
				}
			}
		} catch (Exception e) {
			result.setResponseError(true);
			e.printStackTrace();
			logger.error("ERROR EXECUTING cmdAT_GENERIC: ", e);
		} finally {
			xbee.close();
			logger.info("<----- cmdAT_GENERIC(" + address + ")");
		}

	}

	/**
	 * Reads the given analog port up to 100 times, pausing 200 ms between reads
	 * 
	 * @param addr
	 * @param portnumber
	 * @param xbee
	 * @return
	 */
	protected synchronized static ArrayList<String> cmdReadPortAD(String addr, String portnumber, XBee xbee) {
		String finaladdr = transformStringToValid64BitXBeeAddress(addr);
		XBeeAddress64 address = new XBeeAddress64(finaladdr);
		// A non-numeric portnumber throws NumberFormatException here, before the XBee is touched.
		int port = new Integer(portnumber);

		return cmdReadPortAD(address, port, xbee);

	}

	/**
	 * Reads the given analog port up to 100 times, pausing 200 ms between reads
	 * 
	 * @param address
	 * @param portnumber
	 * @param xbee
	 * @return
	 */
	protected synchronized static ArrayList<String> cmdReadPortAD(XBeeAddress64 address, int portnumber, XBee xbee) {
		logger.info("-----> readPortAD1_PIN19(" + address + ")");
		ArrayList<String> retval = new ArrayList<String>();

		// Checking for port number
		if (portnumber < 0 || portnumber > 3) {
			// This is thrown before the try, so the XBee stays open in this case.
			throw new RuntimeException("ERROR: WE ONLY HAVE PORTS 0, 1, 2 and 3. YOU ENTERED PORT [" + portnumber + "] WHICH IS NOT VALID");
		}

		try {

			// Each failed reply adds 20 to i, so with the loop increment the next pass starts 21
			// higher: a failure at i = 0 continues at i = 21. Five failures in a row end the loop.
			for (int i = 0; i < 100; i++) {

				String port = "D" + portnumber;
				logger.debug(i + "\t" + "---- Configure Port AD1_PIN19 ----");
				// The pin is configured again on every pass, before each forced sample.
				RemoteAtRequest request = new RemoteAtRequest(address, port, new int[] { 2 });
				RemoteAtResponse response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);
				if (response.isOk()) {
					logger.debug(i + "\t" + "--- CALL SAMPLE ---");
					XBeeRequest samplerequest = new ZBForceSampleRequest(address);
					// readDataFromPin returns null on a timeout or a failed sample. toString()
					// then throws, which ends the whole loop in the catch below with the readings
					// gathered so far.
					Integer reading = readDataFromPin(xbee, samplerequest);
					String readingstr = reading.toString();
					retval.add(readingstr);
				} else {
					if (response.isError()) {
						logger.info(i + "\t\t" + "Response is ERROR");
						logger.info(i + "\t\t" + "Response = " + response);
						i = i + 20;
						retval.add("Response is ERROR: " + response);
					} else {
						logger.info(i + "\t\t" + "Response NOT NOT NOT ok");
						logger.info(i + "\t\t" + "Response = " + response);
						i = i + 20;
						retval.add("Response NOT NOT NOT OK: " + response);
					}
				}
				logger.debug(i + "\t\t" + "pause 1 second");
				// There are 200 ms between passes, so 100 good passes take at least 20 seconds
				// plus the request time.
				Thread.sleep(200);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			xbee.close();
		}

		logger.info("<----- readPortAD1_PIN19(" + address + ")");

		return retval;
	}

	/**
	 * Sends a series of two byte payloads to the brick and writes each response to the result JSON file.
	 * 
	 * @param xbee
	 * @param cmd
	 * @param result
	 * @param waittime
	 *            pause in milliseconds after each payload
	 * @return
	 */
	protected synchronized static String sendIncrementData(XBee xbee, XBeeComandObject cmd, XBeeComandResultObject result, long waittime) {
		logger.info("-----> sendIncrementData()");
		String retval = "";
		result.setCommand(cmd);

		try {
			int[] payload_base = new int[] { 0x30, 0x30 };
			int[] payload = new int[] { 0x30, 0x30 };

			// first byte counts the outer series, second byte the step within the series
			XBeeAddress64 dest64 = new XBeeAddress64(XBeeDataTransmitter.parse64or16BitAddress(cmd.getBrickid()));

			// j runs 0 to 8, giving first octets 0x30 to 0x38.
			for (int j = 0; j < 9; j++) {
				for (int ii = 0; ii < 43; ii++) {

					// When ii reaches 10 it jumps to 17, so the second octet covers 0x30 to 0x39
					// and then 0x41 to 0x5A. That is 36 payloads per series and 324 in total.
					if (ii >= 10 && ii < 16) {
						ii = 17;
					}

					payload[0] = payload_base[0] + j;
					payload[1] = payload_base[1] + ii;

					ZNetTxRequest req = new ZNetTxRequest(dest64, payload);

					logger.info("PAYLOAD: " + ByteUtils.toString(payload));

					int sourceEndpoint = 0;
					int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA.getValue();
					logger.debug("       DESTINATION: " + cmd.getBrickid());
					logger.debug("       START SENDING");
					DoubleByte clusterId = new DoubleByte(0x00, ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());

					ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xFF, dest64, XBeeAddress16.ZNET_BROADCAST, 0x00, ZNetTxRequest.Option.UNICAST, payload,
							sourceEndpoint, destinationEndpoint, clusterId, ZNetExplicitTxRequest.znetProfileId);

					logger.info("sending explicit " + request.toString());

					// req is the frame sent, and the frame with its frame id is recorded as its
					// response.
					XBeeResponse response = xbee.sendSynchronous(req);
					result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload) + "   RESPONSE:" + response.toString());
					result.setResponseOK(true);
					logger.info("received response " + response.toString());
					Thread.sleep(waittime);
					// Each call overwrites the JSON file, so it holds only the latest payload and
					// response.
					writeResultJSONFile(result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("SOME ERROR: ", e);
		} finally {
			// The XBee is not closed here, so the caller keeps ownership of it.
			logger.info("<----- sendIncrementData()");
		}

		return retval;
	}

	/**
	 * Returns the analog1 reading, or null when the request times out or the reply is not ok.
	 * Other XBee and IO errors propagate.
	 */
	private static Integer readDataFromPin(XBee xbee, XBeeRequest sample) throws XBeeException, IOException {
		Integer retval = null;
		try {
			// Waits up to 6 seconds for the sample reply.
			XBeeResponse sampleresponse = xbee.sendSynchronous(sample, 6000);
			// sample the io node
			RemoteAtResponse remoteAt = (RemoteAtResponse) sampleresponse;

			if (remoteAt.isOk()) {
				ZNetRxIoSampleResponse ioSample = ZNetRxIoSampleResponse.parseIsSample(remoteAt);

				retval = ioSample.getAnalog1();

				logger.info("10 bit analog1 sample is " + retval);
			} else {
				// we did receive a response but there was an error
				// probably no ack from remote xbee, which can occur if the
				// endpoint is not configured properly
				logger.info("Remote AT request failed: " + sampleresponse);
			}
		} catch (XBeeTimeoutException e) {
			// we probably didn't receive the sample yet, or the packet is
			// corrupted or remote xbee is not sending or API 1, or some other
			// error occurred which resulted no response within our timeout
			// period
			logger.info("request timed out");
		}

		return retval;
	}

	/**
	 * Turns a 16 character address into space separated octets; a 47 character address with spaces is kept, anything else gives an empty string.
	 * 
	 * @param addr
	 * @return
	 */
	private static String transformStringToValid64BitXBeeAddress(String addr) {
		String retval = "";

		// A 47 character address containing a space is passed through unchanged, without checking
		// its octets.
		if (addr.contains(" ") && addr.length() == 47) {
			retval = addr;
		} else if (addr.length() == 16) {
			// <m1 type="code">
			// transform 0013A201407FB4AC
			// to 00 13 A2 01 40 7F B4 AC
			//
			// </m1>
			for (int i = 0; i < 16; i++) {
				// Every second character is followed by a space, so 16 characters become 24 with a
				// trailing space: "00 13 A2 01 40 7F B4 AC ".
				retval += addr.charAt(i);

				if ((i + 1) % 2 == 0) {
					retval += " ";
				}
			}
		} else {
			return retval;

		}

		return retval;
	}

	/**
	 * 
	 * @param result
	 */
	private static void writeResultJSONFile(XBeeComandResultObject result) {
		logger.debug("---> writeResultJSONFile()");
		result.setTimestampNow();
		// The single result is wrapped in a list, so the file always holds a JSON array of one
		// element.
		ArrayList<XBeeComandResultObject> res = new ArrayList<XBeeComandResultObject>();
		res.add(result);

		// bw is null when the presentation doc root is not a directory. The write then throws
		// NullPointerException, which the generic catch below logs.
		BufferedWriter bw = prepareFile("data_result_manage_brick_network.json");
		/*
		 * Dates are written as yyyy-MM-dd HH:mm:ss; the class properties are left out.
		 */
		JSONSerializer serializer = new JSONSerializer().transform(new DateTransformer("yyyy-MM-dd HH:mm:ss"), Date.class);
		// The "*.class" exclusion leaves the class property out of every object.
		String val = serializer.exclude("*.class").serialize(res);
		try {
			bw.write(val);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 1: ", e);
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("ERROR WRITING JSON FILE POS 2: ", ex);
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
	 * Opens a writer on the file in the presentation doc root, or returns null when the presentation is not deployed.
	 * 
	 * @return
	 */
	protected static BufferedWriter prepareFile(String filename) {

		BufferedWriter bw = null;
		if (isPresentationWarDeployed()) {
			try {
				String docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
				logger.debug("prepareFile(" + filename + ") to: " + docroot + filename);
				// docroot and filename are joined directly, so DOC_ROOT_PRESENTATION must end with
				// a path separator.
				File file = new File(docroot + filename);

				if (!file.exists()) {
					file.createNewFile();
				}

				// FileWriter without append truncates the file, so each write replaces the
				// previous content.
				FileWriter fw = new FileWriter(file.getAbsoluteFile());
				bw = new BufferedWriter(fw);

			} catch (IOException e) {

				e.printStackTrace();
				// On IOException the method returns null.
				logger.error("ERROR WRITING FILE [" + filename + "]: ", e);
			}
		}

		return bw;
	}

	/**
	 * 
	 * @return
	 */
	protected static boolean isPresentationWarDeployed() {
		boolean retval = false;
		String docroot = null;
		docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
		// A missing setting throws instead of returning false. False only means the path is not an
		// existing directory.
		if (docroot == null) {
			logger.error("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
			throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}
		try {
			File file = new File(docroot);
			if (file.isDirectory()) {
				retval = true;
			}
		} catch (Exception ioe) {
			logger.error("ERROR: APPLICATION NOT PROPERLY CONFIGURED - CHECK property docroot in FILE tmor.properties", ioe);
			throw new RuntimeException("ERROR: docroot PROPERTY IS NOT CONFIGURED - IT IS NULL - CHECK FILE tmor.properties");
		}

		return retval;
	}

}
