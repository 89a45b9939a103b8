/*
 * Builds fixed-layout ASCII command frames for remote bricks and sends them over an XBee radio.
 * For the base station it instead reads local sensors and writes the readings as event files for
 * the file monitor. Every radio method takes the same path: it copies the command into result,
 * lays the correl id and any parameters into a space-filled int template, parses the brick id into
 * a 64-bit address, sends synchronously with a timeout, and stores the payload and reply text in
 * result. Exceptions inside those methods are caught and printed, so a failed call never sets
 * responseOK to true; the two base-station methods have no such catch and let exceptions reach the
 * caller. Within this class, only the write-rule method uses the two hex encoders near the end.
 * cmdReadCoordinatorSHSL and cmdFindNodes query the local coordinator with AT commands instead of
 * brick frames.
 */
package com.jalmefen.tmor.serial.xbee;

import com.jalmefen.exceptions.BadDirectRuleDataRuntimeException;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.util.TimeStampProducer;
import com.jalmefen.tmor.serial.filetrigger.FileMonitorFromBrickSingleton;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.tmor.serial.pi.DSSensor;
import com.jalmefen.tmor.serial.pi.dto.DSSensorResultDTO;
import com.jalmefen.tmor.serial.xbee.dto.XBeeComandObject;
import com.jalmefen.tmor.serial.xbee.dto.XBeeComandResultObject;
import com.rapplogic.xbee.api.ApiId;
import com.rapplogic.xbee.api.AtCommand;
import com.rapplogic.xbee.api.AtCommandResponse;
import com.rapplogic.xbee.api.PacketListener;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeAddress16;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.api.XBeeException;
import com.rapplogic.xbee.api.XBeeFrameIdResponse;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.zigbee.NodeDiscover;
import com.rapplogic.xbee.api.zigbee.ZNetExplicitTxRequest;
import com.rapplogic.xbee.api.zigbee.ZNetTxRequest;
import com.rapplogic.xbee.api.zigbee.ZNetTxStatusResponse;
import com.rapplogic.xbee.util.ByteUtils;
import com.rapplogic.xbee.util.DoubleByte;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Static helpers that encode each brick command as a fixed-width ASCII frame like NAME[correl]...,
 * padded with spaces. Each is sent unicast to the brick's 64-bit address, and the frame that answers
 * its frame id within waittime is read back. All methods share the class lock, so only one command
 * uses the radio at a time.
 * Base-station variants read local sensors and write file events instead.
 */
public class SerialReceiverCommands {

	private final static Logger logger = Logger.getLogger(SerialReceiverCommands.class);
	
	/**
	 * Sends the 20-slot PLIST frame. With correl "42" the frame is PLIST[42] followed by eleven
	 * spaces; without a correl id it is PLIST and fifteen spaces. The outcome is carried in
	 * result; the returned string is the empty value set below.
	 */
	public static synchronized String sendPORTLIST(
			final XBeeComandObject cmd, 
			final XBeeComandResultObject result,
			long waittime,
			XBee xbee) {
		logger.info("-----> sendPORTLIST()");
		String retval = "";
		// The command is attached before anything can fail, so even a failed send leaves result
		// pointing at the command it belongs to.
		result.setCommand(cmd);

		try {
			String destbrickID = cmd.getBrickid();

			logger.info("DEST BRICK ID: "
					+ destbrickID);

			int[] payload=null;

			// A null or empty correl id selects the template without brackets; the null test comes
			// first so isEmpty is never called on null.
			if (cmd.getCorrelID() != null && !cmd.getCorrelID().isEmpty()){
				 int correlIdLength = cmd.getCorrelID().length();
				 payload = new int[]
				 { 'P', 'L', 'I', 'S', 'T', '[', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
				 // Each character is stored as its char code from slot 6 upward, so "42" puts 52
				 // and 50 into slots 6 and 7 and the closing bracket into slot 8. The 20-slot
				 // template holds at most 13 characters; a longer id indexes past the array, the
				 // catch below handles it, and nothing is sent.
				 for (int i=0; i<correlIdLength; i++) {
					 char digitstr = cmd.getCorrelID().charAt(i);
					 int digitnr = (int) digitstr;
					 payload[6+i]=digitnr;
				 }
				 payload[6+correlIdLength]=']';
			}
			else {
			 payload = new int[]
					{ 'P', 'L', 'I', 'S', 'T', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
			}
			 
			// XBeeDataTransmitter.parse64or16BitAddress turns the brick id text into address
			// bytes; an id it cannot parse throws here, before any frame goes out.
			XBeeAddress64 dest64 = new XBeeAddress64(
					XBeeDataTransmitter.parse64or16BitAddress(
					cmd.getBrickid()
					));

			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);

			logger.info("PAYLOAD: " + ByteUtils.toString(payload));

			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA
					.getValue();

			logger.debug("       DESTINATION: " 
			+ cmd.getBrickid());
			logger.debug("       START SENDING");

			DoubleByte clusterId = new DoubleByte(0,
					ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());

             ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xff,
					dest64, XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId);

			logger.info("SENDING EXPLICIT "
					+ request.toString());

			 // Waits at most waittime for the frame with this request's frame id; other frames stay
			 // queued for the receiver's main loop.
			 XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			 
			 // Reached only after a reply frame came back, so responseOK marks a completed
			 // exchange; any exception before this point leaves it unset.
			 result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload)
			 	+ "   RESPONSE:"
			 	+ response.toString());
					
			 result.setResponseOK(true);
			 
			logger.info(
					"RECEIVED RESPONSE " + response.toString());
			
		} catch (Exception e) {
			// Every failure in the block, whether a bad address, an oversized correl id or a
			// failed send, ends here and is only printed; callers detect it through result.
			e.printStackTrace();
		} finally {
			logger.info("<----- sendPORTLIST()");
		}

		return retval;
	}
	
	
	
	
	
	/**
	 * Writes one SLIST file event per base station sensor (one wire sensors and ADC0-3).
	 * Content: name (tab) command (tab) correlID (tab) sensor type (tab) sensor ID (tab) timestamp (tab) execution time
	 * @param cmd
	 */
	public synchronized static void sendSENSORLIST_BASIS(
			final XBeeComandObject cmd
			) {
		
		// Starts from the one-wire IDs reported by DSSensor and appends the four ADC channel
		// names, so one file is written per one-wire sensor plus four.
		DSSensor dss = new DSSensor();
		ArrayList<String> sensorlist = dss.readSensorList();

		sensorlist.add("ADC0");
		sensorlist.add("ADC1");
		sensorlist.add("ADC2");
		sensorlist.add("ADC3");
		
		// Drops the last character of the correl id so that each sensor's list index can take its
		// place. An empty id makes substring(0, -1) throw, and a null id throws
		// NullPointerException; neither is caught here, so both reach the caller before any file
		// is written.
		String correlID = cmd.getCorrelID().substring(0, cmd.getCorrelID().length()-1);
		
			
		for (int i=0; i<sensorlist.size(); i++){
			
			// With correl "5070", the base is "507" and the entries get 5070, 5071 and so on. From
			// the eleventh entry the index has two digits, so the ids become 50710, 50711.
			String correl = correlID + i;
			String nomde = "BASESTATION";
			String comanddo = "SLIST";
			
			String filename = "FROM_BRICK__" + nomde + "___CORR_" + correl + "__CMD_" + comanddo + "___" + new IDGenerator().getNewID() + ".txt";
			// The property value is joined directly to the file name, so it must end with a path
			// separator for the file to land inside that directory.
			String pathfilename = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.brickconfig");
			pathfilename = pathfilename + filename;
			 
			 logger.debug("send command by writing file into  "+pathfilename);
			 
			 // Timestamp.toString renders the UTC time as yyyy-mm-dd hh:mm:ss.fffffffff, and that
			 // text goes into the file as is.
			 Timestamp tsnow = TimeStampProducer.createTimestampForTimeZone("UTC");
			 String tsnowstr = tsnow.toString();
			 logger.debug("UTC tsnowstr " + tsnowstr);
					
			 
			 
			 // Every entry, ADC names included, is typed "OW". The timestamp sits in the sixth
			 // tab-separated field, which is the same column the RDOW file below uses, and
			 // EXECUTIONTIME= is written with no value.
			 String content = nomde + "\t" + comanddo + "\t" + correl + "\t" + 
					 "OW" + "\t" + sensorlist.get(i) + "\t" + tsnowstr + "\t"
					 + "EXECUTIONTIME" + "=";
		     
			 // One event file per sensor is written through the shared monitor singleton, in list
			 // order.
			 FileMonitorFromBrickSingleton fm = FileMonitorFromBrickSingleton.getInstance();
			 fm.createFileAsEvent(pathfilename, content);
		}
	

	}

	
	/**
	 * Sends SLIST with the same 20-slot layout as PLIST: correl characters start at slot 6, the
	 * bracket follows them, and up to 13 characters fit.
	 */
	public synchronized static String sendSENSORLIST(
			final XBeeComandObject cmd, 
			final XBeeComandResultObject result,
			long waittime,
			XBee xbee) {
		logger.info("-----> sendSENSORLIST()");
		String retval = "";
		result.setCommand(cmd);
		try {
	
			String destbrickID = cmd.getBrickid();
			logger.info("DEST BRICK ID: "
					+ destbrickID);
	
			int[] payload=null;
	
			if (cmd.getCorrelID() != null && !cmd.getCorrelID().isEmpty()){
				 int correlIdLength = cmd.getCorrelID().length();
				 payload = new int[]
				 { 'S', 'L', 'I', 'S', 'T', '[', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
				 // For correl "42", slots 6 and 7 get 52 and 50 and slot 8 gets the closing
				 // bracket.
				 for (int i=0; i<correlIdLength; i++) {
					 char digitstr = cmd.getCorrelID().charAt(i);
					 int digitnr = (int) digitstr;
					 payload[6+i]=digitnr;
				 }
				 payload[6+correlIdLength]=']';
			}
			else {
			 payload = new int[]
					{ 'S', 'L', 'I', 'S', 'T', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
			}
			 
			XBeeAddress64 dest64 = new XBeeAddress64(
					XBeeDataTransmitter.parse64or16BitAddress(
					cmd.getBrickid()
					));
	
			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);
	
			logger.info("PAYLOAD: " + ByteUtils.toString(payload));
	
			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA
					.getValue();
	
			logger.debug("       DESTINATION: " 
			+ cmd.getBrickid());
			logger.debug("       START SENDING");
	
			DoubleByte clusterId = new DoubleByte(0,
					ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
	
             ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xff,
					dest64, XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId);
	
			logger.info("SENDING EXPLICIT "
					+ request.toString());
	
			 // The reply text lands in result below; a send that throws skips it and leaves
			 // responseOK unset.
			 XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			 
			 result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload)
			 	+ "   RESPONSE:"
			 	+ response.toString());
					
			 result.setResponseOK(true);
			 
			logger.info(
					"RECEIVED RESPONSE " + response.toString());
	
			 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			logger.info("<----- sendSENSORLIST()");
		}
	
		return retval;
	}

	
	/**
	 * Sends PING. The name is one letter shorter than PLIST, so the correl id starts at slot 5 and
	 * up to 14 characters fit in the 20 slots. Correl "42" gives PING[42] and twelve spaces.
	 */
	public synchronized static String sendPING(
			final XBeeComandObject cmd, 
			final XBeeComandResultObject result,
			long waittime,
			XBee xbee) {
		logger.info("-----> sendPING()");
		String retval = "";
		result.setCommand(cmd);

		try {
	
			String destbrickID = cmd.getBrickid();
			logger.info("DEST BRICK ID: "
					+ destbrickID);
	
			int[] payload=null;

			if (cmd.getCorrelID() != null && !cmd.getCorrelID().isEmpty()){
				 int correlIdLength = cmd.getCorrelID().length();
				 payload = new int[]
				 { 'P', 'I', 'N', 'G', '[', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
				 // Slot 5 plus i: for "42", slots 5 and 6 hold the digits and slot 7 the bracket.
				 for (int i=0; i<correlIdLength; i++) {
					 char digitstr = cmd.getCorrelID().charAt(i);
					 int digitnr = (int) digitstr;
					 payload[5+i]=digitnr;
				 }
				 payload[5+correlIdLength]=']';
			}
			else {
			 payload = new int[]
					{ 'P', 'I', 'N', 'G', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
			}

			XBeeAddress64 dest64 = new XBeeAddress64(
					XBeeDataTransmitter.parse64or16BitAddress(
					cmd.getBrickid()
					));
	
			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);
	
			logger.info("PAYLOAD: " + ByteUtils.toString(payload));
	
			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA
					.getValue();
	
			logger.debug("       DESTINATION: " 
			+ cmd.getBrickid());
			logger.debug("       START SENDING");
	
			DoubleByte clusterId = new DoubleByte(0,
					ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
	
             ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xff,
					dest64, XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId);
	
			logger.info("sending explicit "
					+ request.toString());
	
			 XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			 
			 result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload)
			 	+ "   RESPONSE:"
			 	+ response.toString());

			 result.setResponseOK(true);
			 
			logger.info(
					"received response " + response.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			logger.info("<----- sendPING()");
		}

		return retval;
	}
	

	/**
	 * Sends RVERSI, whose correl template already holds a ']' at slot 15. Correl characters start
	 * at slot 7 and up to 12 fit. An 8-character id such as "12345678" fills slots 7 to 14, so its
	 * bracket lands exactly on slot 15. A shorter id such as "42" gives RVERSI[42] with a second
	 * ']' still at slot 15.
	 */
	public synchronized static String sendREADVERSION(
			final XBeeComandObject cmd, 
			final XBeeComandResultObject result,
			long waittime, XBee xbee) {
		logger.info("-----> sendREADVERSION()");
		String retval = "";
		result.setCommand(cmd);

		try {
	
			String destbrickID = cmd.getBrickid();
			logger.info("DEST BRICK ID: "
					+ destbrickID);
	
			int[] payload=null;

			if (cmd.getCorrelID() != null && !cmd.getCorrelID().isEmpty()){
				 int correlIdLength = cmd.getCorrelID().length();
				 payload = new int[]
				 { 'R', 'V', 'E', 'R', 'S', 'I', '[', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ']', ' ', ' ', ' ', ' ' };
				 for (int i=0; i<correlIdLength; i++) {
					 char digitstr = cmd.getCorrelID().charAt(i);
					 int digitnr = (int) digitstr;
					 // For "42", slots 7 and 8 hold 52 and 50, and the bracket goes to slot 9.
					 payload[7+i]=digitnr;
				 }
				 payload[7+correlIdLength]=']';
			}
			else {
			 payload = new int[]
					{ 'R', 'V', 'E', 'R', 'S', 'I', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
			}

			XBeeAddress64 dest64 = new XBeeAddress64(
					XBeeDataTransmitter.parse64or16BitAddress(
					cmd.getBrickid()
					));
	
			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);
	
			logger.info("PAYLOAD: " + ByteUtils.toString(payload));
	
			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA
					.getValue();
	
			logger.debug("       DESTINATION: " 
			+ cmd.getBrickid());
			logger.debug("       START SENDING");
	
			DoubleByte clusterId = new DoubleByte(0,
					ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
	
             ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xff,
					dest64, XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId);
	
			logger.info("sending explicit "
					+ request.toString());
	
			 XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			 
			 result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload)
			 	+ "   RESPONSE:"
			 	+ response.toString());
					
			 result.setResponseOK(true);
			 
			logger.info(
					"received response " + response.toString());

			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			logger.info("<----- sendREADVERSION()");
		}

		return retval;
	}
	

	
	/**
	 * Reads the local radio's 64-bit address with the SH and SL AT commands, which return its
	 * upper and lower 32 bits. The two hex texts are joined with a comma in retval and written
	 * back to back in the response value. These sends pass no timeout and use the library's
	 * default wait.
	 */
	public synchronized static void cmdReadCoordinatorSHSL(
			XBee xbee,
			XBeeComandObject cmd,
			XBeeComandResultObject result
			) {
		logger.info("-----> cmdReadCoordinatorSHSL()");

		String retval = "";
		result.setCommand(cmd);

		try {
			// The cast assumes the reply is an AT response; any other frame type throws
			// ClassCastException, which the catch logs with the cause.
			AtCommandResponse atShResponse = (AtCommandResponse) xbee
					.sendSynchronous(new AtCommand("SH"));
			String sh = ByteUtils.toBase16(atShResponse.getValue());

			AtCommandResponse atSlResponse = (AtCommandResponse) xbee
					.sendSynchronous(new AtCommand("SL"));
			String sl = ByteUtils.toBase16(atSlResponse.getValue());

			retval = sh + "," + sl;

			logger.info("SH is " + sh);
			logger.info("SL is " + sl);
			logger.info("RETURN VALUE IS: " + retval);

			result.setResponseValue("PAYLOAD: " + retval
					+ "   RESPONSE:"
					+ sh 
					+ sl);
			
			result.setResponseOK(true);
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(
					"ERROR: WHILE READING COORDINATOR ADDRESS WE RECEIVED THE FOLLOWING ERROR",
					e);
		} finally {
			logger.info("<----- cmdReadCoordinatorSHSL()");
		}
	}
	
	
	/**
	 * Sends SPRT to set output port 0. The frame layout is SPRT[correl][port][value]. Correl "42"
	 * with parameter "0" gives SPRT[42][0][0] in slots 0 to 13. Without a correl id it gives SPRT,
	 * two spaces, then [0][0] from slot 6. Returns the reply frame, or null when anything failed.
	 */
	public synchronized static XBeeResponse sendSETOUTPORTB0(
			final XBeeComandObject cmd, 
			final XBeeComandResultObject result,
			long waittime, XBee xbee) {
		logger.info("------> sendSETOUTPORTB0()");
		XBeeResponse retval = null;
		result.setCommand(cmd);

		try {
	
			String destbrickID = cmd.getBrickid();
			logger.info("DEST BRICK ID: "
					+ destbrickID);
	
			// Zero when the correl id is null, so the port and value fields fall back to fixed
			// slots 6 to 11.
			int correlIdLength = cmd.getCorrelID() != null ? cmd.getCorrelID().length() : 0;
			
			int[] payload=null;

			// SPRT[ #uid ] [ #portnr ] [ #portvalue ]
			if (cmd.getCorrelID() != null && !cmd.getCorrelID().isEmpty()){
				 payload = new int[]
				 { 'S', 'P', 'R', 'T', '[', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
				 for (int i=0; i<correlIdLength; i++) {
					 char digitstr = cmd.getCorrelID().charAt(i);
					 int digitnr = (int) digitstr;
					 payload[5+i]=digitnr;
				 }
				 payload[5+correlIdLength]=']';
			}
			else {
			 payload = new int[]
					{ 'S', 'P', 'R', 'T', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
			}
			
			// These fields start one slot after the correl bracket at 5+length: for length 2 that
			// is '[' at 8, '0' at 9, ']' at 10, '[' at 11, the value at 12 and ']' at 13. Since
			// the last write is at 11+length, the correl id may have at most 8 characters.
			payload[6+correlIdLength]='[';
			payload[7+correlIdLength]='0';
			payload[8+correlIdLength]=']';

			payload[9+correlIdLength]='[';
			
			// Only the exact string "0" switches the port off; any other text becomes '1'. A null
			// parameter throws NullPointerException, which the catch below handles.
			if (cmd.getAtcommandparameter().equals("0")){
				payload[10+correlIdLength]='0';
			}
			else {
				payload[10+correlIdLength]='1';
			}

			payload[11+correlIdLength]=']';
			

			XBeeAddress64 dest64 = new XBeeAddress64(
					XBeeDataTransmitter.parse64or16BitAddress(
					cmd.getBrickid()
					));
	
			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);
	
			logger.info("PAYLOAD: " + ByteUtils.toString(payload));
	
			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA
					.getValue();
	
			logger.debug("       DESTINATION: " 
			+ cmd.getBrickid());
			logger.debug("       START SENDING");
	
			DoubleByte clusterId = new DoubleByte(0,
					ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
	
             ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xff,
					dest64, XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId);
	
			logger.info("SENDING EXPLICIT "
					+ request.toString());
	
			 XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			 
			 result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload)
			 	+ "   RESPONSE:"
			 	+ response.toString());
					
			 result.setResponseOK(true);
			 
			 // Only the success path reaches this assignment, so callers receive the reply frame
			 // or null.
			 retval=response;
			 
			logger.info(
					"RECEIVED RESPONSE " + response.toString());

			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			logger.info("<------ sendSETOUTPORTB0()"
					
					+ " retval= "
					+ retval
					
					);
		}

		return retval;
	}
	

	/**
	 * Same frame as sendSETOUTPORTB0 except that the port field carries '1', so it reads
	 * SPRT[correl][1][value]. The same 8-character correl limit applies.
	 */
	public synchronized static XBeeResponse sendSETOUTPORTB1(
			final XBeeComandObject cmd, 
			final XBeeComandResultObject result,
			long waittime,
			XBee xbee
			) {
		logger.info("------> sendSETOUTPORTB1()");
		XBeeResponse retval = null;
		result.setCommand(cmd);

		try {
	
			String destbrickID = cmd.getBrickid();
			logger.info("DEST BRICK ID: "
					+ destbrickID);
	
			int correlIdLength = cmd.getCorrelID() != null ? cmd.getCorrelID().length() : 0;
			
			int[] payload=null;

			// SPRT[ #uid ] [ #portnr ] [ #portvalue ]
			if (cmd.getCorrelID() != null && !cmd.getCorrelID().isEmpty()){
				 payload = new int[]
				 { 'S', 'P', 'R', 'T', '[', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
				 for (int i=0; i<correlIdLength; i++) {
					 char digitstr = cmd.getCorrelID().charAt(i);
					 int digitnr = (int) digitstr;
					 payload[5+i]=digitnr;
				 }
				 payload[5+correlIdLength]=']';
			}
			else {
			 payload = new int[]
					{ 'S', 'P', 'R', 'T', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
			}
			
			payload[6+correlIdLength]='[';
			// Port digit for this method; the value rule below matches port 0: "0" gives '0' and
			// anything else gives '1'.
			payload[7+correlIdLength]='1';
			payload[8+correlIdLength]=']';

			payload[9+correlIdLength]='[';
			
			if (cmd.getAtcommandparameter().equals("0")){
				payload[10+correlIdLength]='0';
			}
			else {
				payload[10+correlIdLength]='1';
			}

			payload[11+correlIdLength]=']';
			
			XBeeAddress64 dest64 = new XBeeAddress64(
					XBeeDataTransmitter.parse64or16BitAddress(
					cmd.getBrickid()
					));
	
			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);
	
			logger.info("PAYLOAD: " + ByteUtils.toString(payload));
	
			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA
					.getValue();
	
			logger.debug("       DESTINATION: " 
			+ cmd.getBrickid());
			logger.debug("       START SENDING");
	
			DoubleByte clusterId = new DoubleByte(0,
					ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
	
             ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xff,
					dest64, XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId);
	
			logger.info("SENDING EXPLICIT "
					+ request.toString());
	
			 XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			 
			 result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload)
			 	+ "   RESPONSE:"
			 	+ response.toString());
					
			 result.setResponseOK(true);
			 
			 // Null is returned whenever the send or payload building threw before this line.
			 retval=response;
	 
			logger.info(
					"RECEIVED RESPONSE " + response.toString());

	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			logger.info("<------ sendSETOUTPORTB1()"
					);
		}

		return retval;
	}	
	
	
	
	
	
	/**
	 * Reads one base-station one-wire sensor directly, with no radio involved, and records the
	 * reading as an RDOW event file. It returns a new result object built from cmd rather than
	 * filling one that a caller passes in. There is no try block, so every exception propagates.
	 */
	public synchronized static XBeeComandResultObject sendREADOW_BASIS(
			XBeeComandObject cmd ) {
		logger.info("---> sendREADOW_BASIS("+cmd+")");
		XBeeComandResultObject retVal = new XBeeComandResultObject(cmd);
		DSSensor dss = new DSSensor();
		// The list is only read to log the IDs that are present; the sensor is read by the ID from
		// the command parameter below.
		ArrayList<String> sensorlist = dss.readSensorList();
		
		logger.info("OW SENSORLIST BASESTATION HAS A SIZE Of ["+sensorlist.size()+"]");
		for (int i=0; i<sensorlist.size(); i++){
			logger.info("["+i+"]" + " SENSOR WITH ID ["+sensorlist.get(i)+"]");
		}
		
		String sensorID = cmd.getAtcommandparameter();

		// Only the length is compared: the ID must have as many characters as the 15-character
		// sample, and its content is not checked. A mismatch throws before any reading is taken or
		// any file is written. A null parameter throws NullPointerException here.
		if (sensorID.length()!="28-000004475b0d".length()){
			logger.error("ERROR: IT SEEMS THE OW SENSOR ADDRESS ["+sensorID+"] FOR BASESTATION IS NOT IN THE SAME LENGTH AS 28-000004475b0d");
			throw new RuntimeException("ERROR: IT SEEMS THE OW SENSOR ADDRESS ["+sensorID+"] FOR BASESTATION IS NOT IN THE SAME LENGTH AS 28-000004475b0d");
		}

		DSSensorResultDTO result = dss.readSensorValueWithID(sensorID);

		// Set before the event file is written, so a later failure in file creation propagates
		// while this local object already says OK.
		retVal.setResponseOK(true);
		retVal.setResponseValue("PAYLOAD: BASE STATION SENSOR " + result.getSensorID() + "\t" 
				+"RESPONSE: BASE STATION SENSOR READING: " + result.getReadingValueStr());
		

		// copy into ow reading files, e.g. FROM_BRICK__<brick>___CORR_<correl>__CMD_RDOW___<id>.txt

		String nomde = "BASESTATION";
		String comanddo = "RDOW";
		
		String filename = "FROM_BRICK__" + nomde + "___CORR_" + cmd.getCorrelID() + "__CMD_" + comanddo + "___" + new IDGenerator().getNewID() + ".txt";
		// Reading events go to the frombrick directory, while SLIST events go to brickconfig. As
		// above, the property must end with a separator.
		String pathfilename = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
		pathfilename = pathfilename + filename;
		 
		 logger.debug("send command by writing file into  "+pathfilename);
		 
		 // Unlike the Timestamp used for SLIST, this helper already returns the timestamp as text.
		 String tsnowstr = TimeStampProducer.createTimestampWithTimeZone("UTC");
		 logger.debug("UTC tsnowstr " + tsnowstr);
				
		 
		 
		 // The doubled tab leaves an empty fifth field, so the timestamp sits in the sixth column
		 // just as in the SLIST files.
		 String content = nomde + "\t" + comanddo + "\t" + cmd.getCorrelID() + "\t" 
				 + result.getReadingValueStr() + "\t" + "\t"
				 + tsnowstr + "\t"
				 + "EXECUTIONTIME" + "=";
	     
		 FileMonitorFromBrickSingleton fm = FileMonitorFromBrickSingleton.getInstance();
		 fm.createFileAsEvent(pathfilename, content);
		
		 logger.info("<--- sendREADOW_BASIS("+cmd+")");
		return retVal;
	}
	
	
	
	/**
	 * Sends RDOW to read a one-wire sensor on a brick. The frame is RDOW[correl][address] in a
	 * 33-slot template. The reply frame type is then inspected, and an undeliverable address is
	 * reported to the data queue.
	 */
	public synchronized static String sendREADOW(
			final XBeeComandObject cmd, 
			final XBeeComandResultObject result,
			long waittime, 
			 XBee xbee) {
		logger.info("-----> sendREADOW()");
		String retval = "";
		result.setCommand(cmd);

		try {
			
			String destbrickID = cmd.getBrickid();
			logger.info("DEST BRICK ID: "
					+ destbrickID);
	
			// Zero when there is no correl id, so the address field then starts at fixed slot 6.
			int correlIdLength = cmd.getCorrelID() != null ? cmd.getCorrelID().length() : 0;
			
			// 16 hex numbers

			String owaddress = cmd.getAtcommandparameter();
			// A null, empty or shorter-than-10-character address is replaced by the built-in
			// 16-character default. Anything with 10 or more characters is sent as given, without
			// a hex check.
			if (owaddress==null 
			|| owaddress.isEmpty()
			|| owaddress.length()<10
			) {
			  owaddress = "28040F0105000017";
			  logger.warn("OW ADDRESS FROM tHE COMMAND PARAMETERS IS NULL OR EMPTY OR LENGTH < 10 - WE USE DEFAULT OW ADDRESS 28040F0105000017");
			}
			
			int[] payload=null;

			if (cmd.getCorrelID() != null && !cmd.getCorrelID().isEmpty()){
				 // The 33 slots leave room for the name, an 8-character correl id, a 16-character
				 // address and four brackets.
				 payload = new int[]
				 { 'R', 'D', 'O', 'W', '[', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
				 for (int i=0; i<correlIdLength; i++) {
					 char digitstr = cmd.getCorrelID().charAt(i);
					 int digitnr = (int) digitstr;
					 payload[5+i]=digitnr;
				 }
				 payload[5+correlIdLength]=']';
			}
			else {
			 payload = new int[]
					{ 'R', 'D', 'O', 'W', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
							' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
			}
			
			// The address bracket opens one slot after the correl bracket. With correl "42" and
			// the default address, the slots are: RDOW at 0-3, '[' at 4, "42" at 5-6, ']' at 7,
			// '[' at 8, the address at 9-24 and ']' at 25.
			payload[6+correlIdLength]='[';
			
			int pos=6+correlIdLength;
			// pos is raised before each write, so the first address character lands at 7+length.
			// With a 16-character address, a correl id of up to 9 characters fits.
			for (char b : owaddress.toCharArray()) {
				pos++;
				payload[pos]=b;
			}
			payload[pos+1]=']';
			
			XBeeAddress64 dest64 = new XBeeAddress64(
					XBeeDataTransmitter.parse64or16BitAddress(
					cmd.getBrickid()
					));
	
			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);

			logger.info("PAYLOAD: " + ByteUtils.toString(payload));
			logger.info("PAYLOAD LENGTH: " + payload.length);

			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA
					.getValue();
	
			logger.debug("       DESTINATION: " 
			+ cmd.getBrickid());
			logger.debug("       START SENDING");
	
			DoubleByte clusterId = new DoubleByte(0,
					ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
	
             ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xff,
					dest64, XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId);
	
			logger.info("SENDING EXPLICIT "
					+ request.toString());
	
			 // Held as Object so that the checks below can branch on the concrete reply frame
			 // type.
			 Object response = xbee.sendSynchronous(req, (int) waittime);
			 
			 result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload)
			 	+ "   RESPONSE:"
			 	+ response.toString());
					
			 // Set before the delivery status is read, so it records only that a reply frame
			 // arrived, not that the brick accepted the data.
			 result.setResponseOK(true);
			 
			 
			 // ADDRESS_NOT_FOUND moves the queued entries whose text contains this correl id to
			 // the error list, with that reason. SUCCESS is only logged, and other statuses fall
			 // through to the log line below.
			 if (response instanceof ZNetTxStatusResponse){
				 System.out.println("ZNetTxStatusResponse");
				 ZNetTxStatusResponse zResponse = (ZNetTxStatusResponse) response;
				 
				 if (zResponse.getDeliveryStatus().equals(ZNetTxStatusResponse.DeliveryStatus.ADDRESS_NOT_FOUND)){
					 XBeeDataQueueSingleton sing = XBeeDataQueueSingleton.getInstance();
					 sing.moveFromToBrickToErrorListContainingCharSequence(cmd.getCorrelID(), "ADDRESS_NOT_FOUND");
					 logger.warn("XBEE DELIVERY STATUS: ADDRESS NOT FOUND");
				 }
				 else if (zResponse.getDeliveryStatus().equals(ZNetTxStatusResponse.DeliveryStatus.SUCCESS)){
					 logger.info("XBEE DELIVERY STATUS: DELIVERY SUCCESSFUL");
				 }
				 
			 }
			 else  if (response instanceof XBeeFrameIdResponse){
				 logger.info("XBeeFrameIdResponse");
			 }
			 else  if (response instanceof XBeeResponse){
				 logger.info("XBeeResponse");
			 }
			 else {
				 logger.info("???? ["+response.toString()+"]");
			 }

			logger.info(
					"OW RECEIVED RESPONSE " + response.toString());
				
		} catch (Exception e) { 
			// Logs with the cause and prints the trace; result keeps whatever was set before the
			// failure.
			logger.error("ERROR: SOME ERROR WIHLE RECEIVING",e);
			e.printStackTrace();
		} finally {
			logger.info("<----- sendREADOW()");
		}
		return retval;
	}
	

	/**
	 * Sends RADC[correl][port] to read one ADC channel on a brick. The port goes out as a single
	 * hex digit, and the reply frame is handled the same way as in sendREADOW.
	 */
	public synchronized static String sendREADADC(
			final XBeeComandObject cmd, 
			final XBeeComandResultObject result,
			long waittime, 
			 XBee xbee) {
		logger.info("-----> sendREADADC()");
		String retval = "";
		result.setCommand(cmd);

		try {
			
			String destbrickID = cmd.getBrickid();
			logger.info("DEST BRICK ID: "
					+ destbrickID);
	
			int correlIdLength = cmd.getCorrelID() != null ? cmd.getCorrelID().length() : 0;			
			
			// The decimal parameter is turned into one lowercase hex digit: "3" becomes "3" and
			// "12" becomes "c". Out-of-range numbers such as "20" keep their text and are then
			// replaced by "1" because they are too long. Null or empty input fails parsing and
			// also ends as "1". A non-numeric single character such as "x" passes the length check
			// and is sent unchanged.
			String adcPortNumber = cmd.getAtcommandparameter();
			try 
			{
			  int adcPortNumberInt = (new Integer(adcPortNumber)).intValue();
			  if (adcPortNumberInt >=0 && adcPortNumberInt <=15){
			    adcPortNumber = Integer.toHexString(adcPortNumberInt);
			  }
			  else {
				  logger.error("ERROR: PARAMETER ADC PORT WIth VALUE ["
			+ cmd.getAtcommandparameter()
			+ "] IS OUTSIDE THE VALUE FROM 0 To 15!");
			  }
			} catch(NumberFormatException ex) {
			  logger.error("ERROR: PARAMETER ADC PORT WIth VALUE ["
					  + cmd.getAtcommandparameter()
					  + "] CANNOT BE CONVERTED INTO A HEX NUMBER!!!");
			}

			// After the conversion, only a single-character string is accepted for the one port
			// slot.
			if (adcPortNumber==null 
					|| adcPortNumber.isEmpty()
					|| adcPortNumber.length()>1
					) {
				logger.warn("ADC PORT FROM tHE COMMAND PARAMETERS ["
						+ adcPortNumber
						+ "] IS NOT VALID - WE USE DEFAULT ADC PORT NR. 1");
				adcPortNumber = "1"; // hex 1
			}

			int[] payload=null;

			if (cmd.getCorrelID() != null && !cmd.getCorrelID().isEmpty()){
				 // The correl template has 18 slots, while the template without a correl id has
				 // 20. With an 18-slot template, a correl id of up to 9 characters still leaves
				 // room for the port field.
				 payload = new int[]
				 { 'R', 'A', 'D', 'C', '[', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
				 for (int i=0; i<correlIdLength; i++) {
					 char digitstr = cmd.getCorrelID().charAt(i);
					 int digitnr = (int) digitstr;
					 payload[5+i]=digitnr;
				 }
				 payload[5+correlIdLength]=']';
			}
			else {
			 payload = new int[]
					{ 'R', 'A', 'D', 'C', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
			}

			// Correl "42" with port "12" gives RADC[42][c]: bracket at 7, '[' at 8, 'c' at 9, ']'
			// at 10.
			payload[6+correlIdLength]='[';
			
			int pos=6+correlIdLength;
			for (char b : adcPortNumber.toCharArray()) {
				pos++;
				payload[pos]=b;
			}
			payload[pos+1]=']';
			
			XBeeAddress64 dest64 = new XBeeAddress64(
					XBeeDataTransmitter.parse64or16BitAddress(
					cmd.getBrickid()
					));
	
			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);

			logger.info("PAYLOAD: " + ByteUtils.toString(payload));
			logger.info("PAYLOAD LENGTH: " + payload.length);

			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA
					.getValue();
	
			logger.debug("       DESTINATION: " 
			+ cmd.getBrickid());
			logger.debug("       START SENDING");
	
			DoubleByte clusterId = new DoubleByte(0,
					ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
	
             ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xff,
					dest64, XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId);
	
			logger.info("SENDING EXPLICIT "
					+ request.toString());
	
			 Object response = xbee.sendSynchronous(req, (int) waittime);
			 
			 result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload)
			 	+ "   RESPONSE:"
			 	+ response.toString());
					
			 result.setResponseOK(true);
			 
			 
			 // Same delivery handling as sendREADOW: ADDRESS_NOT_FOUND moves the entries matching
			 // the correl id to the error list.
			 if (response instanceof ZNetTxStatusResponse){
				 System.out.println("ZNetTxStatusResponse");
				 ZNetTxStatusResponse zResponse = (ZNetTxStatusResponse) response;
				 
				 if (zResponse.getDeliveryStatus().equals(ZNetTxStatusResponse.DeliveryStatus.ADDRESS_NOT_FOUND)){
					 XBeeDataQueueSingleton sing = XBeeDataQueueSingleton.getInstance();
					 sing.moveFromToBrickToErrorListContainingCharSequence(cmd.getCorrelID(), "ADDRESS_NOT_FOUND");
					 logger.warn("XBEE DELIVERY STATUS: ADDRESS NOT FOUND");
				 }
				 else if (zResponse.getDeliveryStatus().equals(ZNetTxStatusResponse.DeliveryStatus.SUCCESS)){
					 logger.info("XBEE DELIVERY STATUS: DELIVERY SUCCESSFUL");
				 }
				 
			 }
			 else  if (response instanceof XBeeFrameIdResponse){
				 logger.info("XBeeFrameIdResponse");
			 }
			 else  if (response instanceof XBeeResponse){
				 logger.info("XBeeResponse");
			 }
			 else {
				 logger.info("???? ["+response.toString()+"]");
			 }

			logger.info(
					"OW RECEIVED RESPONSE " + response.toString());
				
		} catch (Exception e) { 
			logger.error("ERROR: SOME ERROR WIHLE RECEIVING",e);
			e.printStackTrace();
		} finally {
			logger.info("<----- sendREADADC()");
		}
		return retval;
	}
	

	/**
	 * Sends RDOP carrying only the command name and the correl id: RDOP[42] in the 33-slot
	 * template, or RDOP and spaces in 20 slots. Returns the reply frame, or null on failure.
	 */
	public synchronized static XBeeResponse sendREADOP(
			final XBeeComandObject cmd, 
			final XBeeComandResultObject result,
			long waittime,
			XBee xbee) {
		logger.info("------> sendREADOP()");
		XBeeResponse retval = null;
		result.setCommand(cmd);

		try {
	
			String destbrickID = cmd.getBrickid();
			logger.info("DEST BRICK ID: "
					+ destbrickID);
	
			int correlIdLength = cmd.getCorrelID() != null ? cmd.getCorrelID().length() : 0;
			
			// 16 hex numbers

			String owaddress = cmd.getAtcommandparameter();
			if (owaddress==null 
			|| owaddress.isEmpty()
			|| owaddress.length()<10
			) {
				owaddress = "28040F0105000017";
			}
			
			int[] payload=null;

			if (cmd.getCorrelID() != null && !cmd.getCorrelID().isEmpty()){
				 payload = new int[]
				 { 'R', 'D', 'O', 'P', '[', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
				 for (int i=0; i<correlIdLength; i++) {
					 char digitstr = cmd.getCorrelID().charAt(i);
					 int digitnr = (int) digitstr;
					 // Correl characters start at slot 5; for "42", the bracket lands in slot 7.
					 payload[5+i]=digitnr;
				 }
				 payload[5+correlIdLength]=']';
			}
			else {
			 payload = new int[]
					{ 'R', 'D', 'O', 'P', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
			}
			
			XBeeAddress64 dest64 = new XBeeAddress64(
					XBeeDataTransmitter.parse64or16BitAddress(
					cmd.getBrickid()
					));
	
			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);

			logger.info("PAYLOAD: " + ByteUtils.toString(payload));
			logger.info("PAYLOAD LENGTH: " + payload.length);

			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA
					.getValue();
	
			logger.debug("       DESTINATION: " 
			+ cmd.getBrickid());
			logger.debug("       START SENDING");
	
			DoubleByte clusterId = new DoubleByte(0,
					ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
	
             ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xff,
					dest64, XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId);
	
			logger.info("SENDING EXPLICIT "
					+ request.toString());
	
			 XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			 
			 result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload)
			 	+ "   RESPONSE:"
			 	+ response.toString());
					
			 result.setResponseOK(true);
			 
			 // Null stays the return value when any step before the send threw.
			 retval=response;
			 
			logger.info(
					"RECEIVED RESPONSE " + response.toString());

			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			logger.info("<------ sendREADOP()"
					);
		}

		return retval;
	}
	
	
	
	/**
	 * Sends RDRL[correl][rule] to read one direct rule from a brick, with the rule id as one hex
	 * digit. Without a correl id only the name is sent and no rule id is included. Returns the
	 * reply frame, or null on failure.
	 */
	public synchronized static XBeeResponse sendREADDIRECTRULE(
			final XBeeComandObject cmd, 
			final XBeeComandResultObject result,
			long waittime, 
			XBee xbee) {
		logger.info("------> sendREADDIRECTRULE()");
		XBeeResponse retval = null;
		result.setCommand(cmd);

		try {
	
			String destbrickID = cmd.getBrickid();
			logger.info("DEST BRICK ID: "
					+ destbrickID);
	
			int correlIdLength = cmd.getCorrelID() != null ? cmd.getCorrelID().length() : 0;
			
			String ruleId = cmd.getAtcommandparameter();
			
			// Rule id normalisation: null or empty text becomes "0", non-numeric text becomes 0
			// with an error log, and negative numbers become 0. Values above 15 survive this step
			// and are handled when the digit is encoded.
			if (ruleId==null
					|| ruleId.isEmpty()) {
				ruleId = "0";
			}
			
			int number = -99;
			try {
			     number = new Integer(ruleId);
			} catch (NumberFormatException e) {
			      logger.error("ERROR: THE PARAMETER RULE ID ["
			    		  +ruleId
			+"] IS NOT SUPPORTED - EXPECT A NuMBER bETWEEN 0 and 15 - WE SET PARAMETER To 0");
			      number=0;
			 }
			if (number<0){
				logger.error("ERROR: SOMETHING WENT WRONG WITH PARSING THE THE PARAMETER RULE ID [" +
						ruleId +
						"] - EXPECT A NuMBER bETWEEN 0 and 15 - WE SET PARAMETER To 0");
				number=0;
			}

			int[] payload=null;

			if (cmd.getCorrelID() != null && !cmd.getCorrelID().isEmpty()){
				 // 17 slots: RDRL[, nine spaces in slots 5-13, '[' at 14, the rule slot at 15 and
				 // ']' at 16.
				 payload = new int[]
				 { 'R', 'D', 'R', 'L', '[', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', '[', ' ', ']' };
				 // An 8-character correl id fills slots 5-12 and its bracket lands at 13, right
				 // before the '[' at 14. Shorter ids leave spaces between the two brackets.
				 for (int i=0; i<correlIdLength; i++) {
					 char digitstr = cmd.getCorrelID().charAt(i);
					 int digitnr = (int) digitstr;
					 payload[5+i]=digitnr;
				 }
				 payload[5+correlIdLength]=']';
				 
				 // rule id as one hex digit
				 int ruleIdToInsertAsChar = 0;
				 // 48 is '0' and 55+10 is 'A', so 7 gives '7' and 12 gives 67, 'C'. Anything above
				 // 15 is logged and sent as '0'.
				 if (number<10 && number>-1){
					 ruleIdToInsertAsChar = 48 + number;
				 }
				 else if (number>9 && number<16){
					 ruleIdToInsertAsChar = 55 + number;
				 }
				 else {
					 logger.error("ERROR: CANNOT ENCODE THE RULE ID  [" +
								ruleId +
								"] PROPERLY - WE SET PARAMETER To 0");					 
					 ruleIdToInsertAsChar = 48;
				 }
				 
				 // The rule digit has a fixed slot, independent of the correl length.
				 payload[15]=ruleIdToInsertAsChar;
				 
			}
			else {
				payload = new int[]
					{ 'R', 'D', 'R', 'L', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
			}
			
			XBeeAddress64 dest64 = new XBeeAddress64(
					XBeeDataTransmitter.parse64or16BitAddress(
					cmd.getBrickid()
					));
	
			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);

			logger.info("PAYLOAD: " + ByteUtils.toString(payload));
			logger.info("PAYLOAD LENGTH: " + payload.length);

			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA
					.getValue();
	
			logger.debug("       DESTINATION: " 
			+ cmd.getBrickid());
			logger.debug("       START SENDING");
	
			DoubleByte clusterId = new DoubleByte(0,
					ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
	
             ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xff,
					dest64, XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId);
	
			logger.info("SENDING EXPLICIT "
					+ request.toString());
	
			 XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			 
			 result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload)
			 	+ "   RESPONSE:"
			 	+ response.toString());
					
			 result.setResponseOK(true);
			 
			 retval=response;
			 
			logger.info(
					"RECEIVED RESPONSE " + response.toString());

			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			logger.info("<------ sendREADDIRECTRULE()"
					);
		}

		return retval;
	
	}
	
	
	
	/**
	 * Sends WDRL, which writes one direct rule into a brick. It fills a 49-slot template with the
	 * correl id, the rule id and seven fields taken from the command's additional parameters.
	 * Range errors throw BadDirectRuleDataRuntimeException, which the catch below handles, so
	 * nothing is sent. Returns the reply frame, or null on failure.
	 */
	public synchronized static XBeeResponse sendWRITEDIRECTRULE(
			final XBeeComandObject cmd, 
			final XBeeComandResultObject result,
			long waittime, 
			XBee xbee) {
		logger.info("------> sendWRITEDIRECTRULE()");
		XBeeResponse retval = null;
		result.setCommand(cmd);

		try {
	
			String destbrickID = cmd.getBrickid();
			logger.info("DEST BRICK ID: "
					+ destbrickID);
	
			int correlIdLength = cmd.getCorrelID() != null ? cmd.getCorrelID().length() : 0;
			
			// Same rule id normalisation as sendREADDIRECTRULE: empty becomes "0", and unparseable
			// or negative values become 0. The rule id text is also passed on to the ADC encoder
			// for its error messages.
			String ruleId = cmd.getAtcommandparameter();
			
			if (ruleId==null
					|| ruleId.isEmpty()) {
				ruleId = "0";
			}
			
			int number = -99;
			try {
			     number = new Integer(ruleId);
			} catch (NumberFormatException e) {
			      logger.error("ERROR: THE PARAMETER RULE ID ["
			    		  +ruleId
			+"] IS NOT SUPPORTED - EXPECT A NuMBER bETWEEN 0 and 15 - WE SET PARAMETER To 0");
			      number=0;
			 }
			if (number<0){
				logger.error("ERROR: SOMETHING WENT WRONG WITH PARSING THE THE PARAMETER RULE ID [" +
						ruleId +
						"] - EXPECT A NuMBER bETWEEN 0 and 15 - WE SET PARAMETER To 0");
				number=0;
			}

			// WDRL[correl][rule][event][event value][comp value][operator][action][action value][status]
			int[] payload=null;
			if (cmd.getCorrelID() != null && !cmd.getCorrelID().isEmpty()){
				 // Slot map: correl 5-12 and ']' 13; rule 15; event 18-20; event value 23-25;
				 // comparison value 28-31; operator 34-35; action 38-40; action value 43-44;
				 // status 47. Brackets fill the slots in between.
				 payload = new int[]
				 { 'W', 'D', 'R', 'L', '[', 
					 ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
					 ']',
					 '[',
					 ' ',
					 ']',
					 '[',
					 ' ', ' ', ' ',
					 ']',
					 '[',
					 ' ', ' ', ' ',
					 ']',
					 '[',
					 ' ', ' ', ' ', ' ',
					 ']',
					 '[',
					 ' ', ' ',
					 ']',
					 '[',
					 ' ', ' ', ' ',
					 ']',
					 '[',
					 ' ', ' ',
					 ']',
					 '[',
					 '0',
					 ']'
				 };
				 
				 // An 8-character correl id exactly fills slots 5-12, and its bracket overwrites
				 // the template's ']' at 13. A shorter id leaves spaces and a second ']' before
				 // slot 13.
				 for (int i=0; i<correlIdLength; i++) {
					 char digitstr = cmd.getCorrelID().charAt(i);
					 int digitnr = (int) digitstr;
					 payload[5+i]=digitnr;
				 }
				 payload[5+correlIdLength]=']';
				 
				 // rule id as one hex digit
				 int ruleIdToInsertAsChar = 0;
				 if (number<10 && number>-1){
					 ruleIdToInsertAsChar = 48 + number;
				 }
				 else if (number>9 && number<16){
					 ruleIdToInsertAsChar = 55 + number;
				 }
				 else {
					 logger.error("ERROR: CANNOT ENCODE THE RULE ID  [" +
								ruleId +
								"] PROPERLY - WE SET PARAMETER To 0");					 
					 ruleIdToInsertAsChar = 48;
				 }
				 
				 // The rule hex digit is encoded as in sendREADDIRECTRULE: 12 becomes 'C', and
				 // values above 15 become '0'.
				 payload[15]=ruleIdToInsertAsChar;
				 
				 // EVENT
					 String event = cmd.getAdditionalParameter("EVENT");
					 
					 // The event is written as three decimal digits. For 137: hundreds 1,
					 // remainder 37, tens 3, ones 7, giving "137". 42 gives "042" and 5 gives
					 // "005". Null or non-numeric text throws NumberFormatException here, which
					 // ends the call in the outer catch.
					 int eventID = new Integer(event).intValue();
					 if (eventID>99 && eventID<256){
						 int hundreds = eventID/100;
						 payload[18]=48+hundreds;
						 int rest = eventID - (hundreds*100);
						 int tens = rest/10;
						 payload[19]=48+tens;
						 int ones = eventID - (hundreds*100) - (10*tens);
						 payload[20]=48+ones;
					 }
					 else if (eventID<100 && eventID>9){
						 // one digit tens
						 int tens = eventID/10;
						 payload[18]=48;
						 payload[19]=48+tens;
						 int ones = eventID - (10*tens);
						 payload[20]=48+ones;
					 }
					 else if (eventID<10 && eventID>-1){
						 // ascii von 0 ist 48
						 payload[18]=48;
						 payload[19]=48;
						 payload[20]=48+eventID;
					 }
					 else {
						 // Events outside 0-255 abort the whole frame; the outer catch prints the
						 // exception, and nothing is sent.
						 throw new BadDirectRuleDataRuntimeException(
								 "ERROR: DIRECT RULE EVENT MUST BE BETWEEN 0 and 255 but IS [" 
								 + event
								 + "]");
						 
					 }
				 
				// EVENT_VALUE	
					 String eventvalstr = cmd.getAdditionalParameter("EVENT_VALUE");

					 // The event value uses the same three-digit decimal encoding, in slots 23-25,
					 // with the same 0-255 range.
					 int eventval = new Integer(eventvalstr).intValue();
					 if (eventval>99 && eventval<256){
						 int hundreds = eventval/100;
						 payload[23]=48+hundreds;
						 int rest = eventval - (hundreds*100);
						 int tens = rest/10;
						 payload[24]=48+tens;
						 int ones = eventval - (hundreds*100) - (10*tens);
						 payload[25]=48+ones;
					 }
					 else if (eventval<100 && eventval>9){
						 // one digit tens
						 int tens = eventval/10;
						 payload[23]=48;
						 payload[24]=48+tens;
						 int ones = eventval - (10*tens);
						 payload[25]=48+ones;
					 }
					 else if (eventval<10 && eventval>-1){
						 // ascii von 0 ist 48
						 payload[23]=48;
						 payload[24]=48;
						 payload[25]=48+eventval;
					 }
					 else {
						 throw new BadDirectRuleDataRuntimeException(
								 "ERROR: DIRECT RULE EVENT MUST BE BETWEEN 0 and 255 but IS [" 
								 + event
								 + "]");
						 
					 }			
				 
				// OW OPERATION	   		 
					 String owoperatorStr = cmd.getAdditionalParameter("OW_OPERATION");
					 // If parsing fails, the operator stays 0. A negative value is logged and
					 // kept, and because it then matches none of the encoding branches, slots
					 // 34-35 keep their spaces.
					 int owoperator = 0;
					 try {
					     owoperator = new Integer(owoperatorStr).intValue();
					     if (owoperator<0){
							 logger.error("ERROR: OW OPERATOR ["+owoperatorStr+"] (COMP VALUE B) NEEDS TO BE A POSITIVE NUMBER");
					     }
					} catch (NumberFormatException ex) {
					     logger.error("ERROR: OW OPERATOR ["+owoperatorStr+"] (COMP VALUE B)NEEDS TO BE A VALUE");
					}
					
					
					 // 2 digits in hex format
                   if (owoperator>=0 && owoperator<10){
						 // ascii von 0 ist 48
						 payload[34]=48;
						 // 0-9 become '0' followed by the digit. 10-15 use 65, 'A', as their base,
						 // so 12 becomes "0C". Values above 255 match no branch and leave spaces.
						 payload[35]=48+owoperator;
                   }
                   else if (owoperator>9 && owoperator<16){
						 payload[34]=48;
						 payload[35]=65+owoperator-10;
			       }
                   else if (owoperator>15 && owoperator<256){
	                   // Two uppercase hex digits: 200 gives high 12 and low 8, which is written
	                   // as "C8".
	                   int owoperatorHigh = owoperator/16;
	                   int owoperatorLow = owoperator - (16 * owoperatorHigh);
	                   // high
	                   if (owoperatorHigh>=0 && owoperatorHigh<10){
							 payload[34]=48+owoperatorHigh;
	                   }
	                   else if (owoperatorHigh>9 && owoperatorHigh<16){
							 payload[34]=65+owoperatorHigh-10;
				       }
	                   else {
	   					 logger.error("ERROR: CONVERTING OW OPERATOR ["
	   						+owoperatorStr
	   						+"] TO HEX VALUE HIGH BYTE ["
	   						+owoperatorHigh
	   						+"] IS NOT VALID ");
	                   }
	                   // low
	                   if (owoperatorLow>=0 && owoperatorLow<10){
							 payload[35]=48+owoperatorLow;
	                   }
	                   else if (owoperatorLow>9 && owoperatorLow<16){
							 payload[35]=65+owoperatorLow-10;
				       }
	                   else {
	   					 logger.error("ERROR: CONVERTING OW OPERATOR ["
	   						+owoperatorStr
	   						+"] TO HEX VALUE LOW BYTE ["
	   						+owoperatorHigh
	   						+"] IS NOT VALID ");
	                   }
	                   
                   }
                    
				 
				// OW COMP VALUE
					 String owTempCompValBstr = cmd.getAdditionalParameter("OW_COMPVALUE");
					 
					 // Stays empty when the text is not a number. The empty string then fails
					 // inside whichever encoder is chosen below.
					 String owTempCompValBstrClean = "";
					 try {
					     BigDecimal owcompVal = new BigDecimal(owTempCompValBstr);
					     owTempCompValBstrClean = owcompVal.toString();
					} catch (NumberFormatException ex) {
						logger.error("ERROR: OW TEMP VALUE ["+owTempCompValBstr+"] (COMP VALUE B) IS NOT VALID");
					}
					 
					 String hex4Digits = "";

					 // operators above 9 compare ADC values
					 if (owoperator>9){
					   // The operator selects the encoding: above 9 the value is scaled as an ADC
					   // reading, 9 sends the fixed "1000", and everything else, negative
					   // operators included, is read as a temperature. For example, operator 3
					   // with "21.5" gives "00d7".
					   hex4Digits = calcADCValueToHexValue(ruleId, owTempCompValBstrClean);
					 }
					 // operator 9 uses a fixed value
					 else if (owoperator==9){
						 hex4Digits = "1000";
					 }
					 // default: temperature operation
					 else {
						 hex4Digits = calcTemperatureValueToHexValue(owTempCompValBstrClean);
						
					 }
					 
					 // Exactly four characters are required. An empty result from the temperature
					 // encoder makes charAt throw StringIndexOutOfBoundsException, and the outer
					 // catch ends the call without sending.
					 payload[28]=hex4Digits.charAt(0);
					 payload[29]=hex4Digits.charAt(1);
					 payload[30]=hex4Digits.charAt(2);
					 payload[31]=hex4Digits.charAt(3);
					 
				// ACTION				 
					 String actionStr = cmd.getAdditionalParameter("ACTION");
					 int action = 0;
					 try {
						 // A non-numeric action is logged and sent as 0, "000"; the three-digit
						 // encoding below matches the one used for the event.
						 action = new Integer(actionStr).intValue();
					 }
					  catch (NumberFormatException ed) { 
					     logger.error("ERROR: ACTION  [" + actionStr
							 +"] "
							 + "(e.g. OUTPUT PORT NUMBER) "
							 + "IS NOT VALID NUMBER");
					 }	

					if (action>99 && action<256){
						 int hundreds = action/100;
						 payload[38]=48+hundreds;
						 int rest = action - (hundreds*100);
						 int tens = rest/10;
						 payload[39]=48+tens;
						 int ones = action - (hundreds*100) - (10*tens);
						 payload[40]=48+ones;
					 }
					 else if (action<100 && action>9){
						 // one digit tens
						 int tens = action/10;
						 payload[38]=48;
						 payload[39]=48+tens;
						 int ones = action - (10*tens);
						 payload[40]=48+ones;
					 }
					 else if (action<10 && action>-1){
						 // ascii von 0 ist 48
						 payload[38]=48;
						 payload[39]=48;
						 payload[40]=48+action;
					 }
					 else {
						 // Actions outside 0-255 abort the frame, just as a bad event does.
						 throw new BadDirectRuleDataRuntimeException(
								 "ERROR: ACTION MUST BE BETWEEN 0 and 255 but IS [" 
								 + actionStr
								 + "]");
						 
					 }

				// ACTION_VALUE
					 String actionValStr = cmd.getAdditionalParameter("ACTION_VALUE");
					 int actionValue = 0;
					 try {
						 // A non-numeric action value is logged and encoded as 0.
						 actionValue = new Integer(actionValStr).intValue();
					 }
					  catch (NumberFormatException ed) { 
					     logger.error("ERROR: ACTION VALUE [" + actionValStr
							 +"] "
							 + "IS NOT VALID NUMBER");
					 }
					 
					if (actionValue>-1 && actionValue<256){
						// convert to hex value
						String actionValueHexStr = Integer.toHexString(actionValue);
						if (actionValueHexStr.length()>2){
							logger.error("ERROR: ACTION VALUE ["
									+actionValStr
									+"] IS TOO BIG AS HEX VALUE ["
									+actionValueHexStr
									+"] - SHOULD NVER COM IN HERE!!");
						}
						else if (actionValueHexStr.length()==2){
							payload[43]=actionValueHexStr.charAt(0);
							payload[44]=actionValueHexStr.charAt(1);
						}
						else if (actionValueHexStr.length()==1){
							payload[43]=48;
							payload[44]=actionValueHexStr.charAt(0);
						}
						else if (actionValueHexStr.length()==0){
							logger.error("ERROR: ACTION VALUE ["
							+actionValStr
							+"] HAS NO HEX VALUE!!! - SHOULD NVER COM IN HERE!!");
						}
					}
					else {
						// Values outside 0-255 abort the frame before the status is read.
						throw new BadDirectRuleDataRuntimeException(
								"ERROR: ACTION VALUE MUST BE BETWEEN 0 and 255 but IS [" 
								+ actionValStr
								+ "]");
					}
					
					
				// STATUS
					 String statusStr = cmd.getAdditionalParameter("STATUS");
					 int status = 0;
					 try {
						 status = new Integer(statusStr).intValue();
					 }
					  catch (NumberFormatException ed) {  
					     logger.error("ERROR: STATUS ["
							 +statusStr
							 +"] "
							 + "IS NOT VALID NUMBER");
					 }
					 // The status is written as one character, 48 plus the value: 1 gives '1', and
					 // a non-numeric value gives '0'. Only 0 to 9 produce a digit character.
					 payload[47]= (status+48);
					 
			}			
			else {
				// The payload stays null here, so its first use below throws before anything is
				// sent, and the catch ends the call.
				logger.error("ERROR: COMMAND wirteDIRECTRULE HAS NOT CORREL ID");
			}

			
			XBeeAddress64 dest64 = new XBeeAddress64(
					XBeeDataTransmitter.parse64or16BitAddress(
					cmd.getBrickid()
					));
	
			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);

			logger.info("PAYLOAD: " + ByteUtils.toString(payload));
			// The length is logged as 49 when the correl branch completed.
			logger.info("PAYLOAD LENGTH: " + payload.length);

			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA
					.getValue();
	
			logger.debug("       DESTINATION: " 
			+ cmd.getBrickid());
			logger.debug("       START SENDING");
	
			DoubleByte clusterId = new DoubleByte(0,
					ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
	
             ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xff,
					dest64, XBeeAddress16.ZNET_BROADCAST, 0,
					ZNetTxRequest.Option.UNICAST, payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId);
	
			logger.info("SENDING EXPLICIT "
					+ request.toString());
	
			 XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			 
			 result.setResponseValue("PAYLOAD: " + ByteUtils.toString(payload)
			 	+ "   RESPONSE:"
			 	+ response.toString());
					
			 result.setResponseOK(true);
			 
			 retval=response;
			 
			logger.info(
					"RECEIVED RESPONSE " + response.toString());

			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			logger.info("<------ sendWRITEDIRECTRULE()"
					);
		}

		return retval;
	}
	
	
	
	
	
	
	
	/**
	 * Turns the comparison value into four hex digits for rules whose operator is above 9. The
	 * rule id appears only in the error messages. Empty or non-numeric text throws
	 * NumberFormatException from the BigDecimal constructor straight to the caller.
	 */
	protected static String calcADCValueToHexValue(String ruleId,
			String owTempCompValBstrClean) {
		BigDecimal bd = new BigDecimal(owTempCompValBstrClean);
		
		// TODO
		/**
		 * ALSO NEED TO CONVERT IN ADC10 VALUE
		 * 
		 * 0 V= 0
		 * 5 ADC = 0x3FF 
		 * 
		 * fix (nr)* 3ff / 5
		 * 
		 */
	
		  bd = bd.setScale(0, RoundingMode.UP);
		  // Rounds away from zero to a whole number before the hex conversion. For example 700.2
		  // becomes 701, which is "2bd", padded to "02bd". Values above 65535, and negative ones,
		  // give more than four hex digits. They are logged and rejected with
		  // BadDirectRuleDataRuntimeException.
		  String preHex4Digits = Integer.toHexString(bd.intValue());
	
		 if (preHex4Digits.length()>4){
			  logger.error("ERROR: 2. CRITERIA VALUE IS TOO BIG TO FIT IN 4 DIGIT HEX NUMBER ["
				  +preHex4Digits+"] CHECK RULE ["+ruleId+"] PARAMETER TCV / COMP VALUE OW FOR ADC");
			  throw new BadDirectRuleDataRuntimeException("ERROR: 2. CRITERIA VALUE ["
				  +preHex4Digits+"] DOES NOT FIT IN 4 DIGIT HEX NUMBER");
		  }
		  else if (preHex4Digits.length()==4){
			  // already 4 digits
		  }
		  else if (preHex4Digits.length()==3){
			  // Short hex strings are padded on the left to four digits: "7" becomes "0007" and
			  // "2bd" becomes "02bd".
			  preHex4Digits="0"+preHex4Digits;
		  }
		  else if (preHex4Digits.length()==2){
			  preHex4Digits="00"+preHex4Digits;
		  }
		  else if (preHex4Digits.length()==1){
			  preHex4Digits="000"+preHex4Digits;
		  }
		  else {
			  preHex4Digits="0000";
		  }
		
		return preHex4Digits;
	}

	
	  /**
	   * Discovers the nodes in the network: it reads the node discovery timeout NT, sends ND
	   * without waiting, and collects every ND answer through a temporary listener while this
	   * thread sleeps for that timeout. Duplicate answers are then removed. An interrupted sleep
	   * propagates as InterruptedException after the listener has been removed.
	   */
	  public static synchronized ArrayList<NodeDiscover> cmdFindNodes(XBee xbee) throws XBeeException, InterruptedException {
		  logger.info("-----> cmdFindNodes()");
		  // Filled by the listener while this thread sleeps, then de-duplicated and returned.
		  ArrayList<NodeDiscover> retval = new ArrayList<NodeDiscover>();
		  
			try {
				// The NT reply is the frame with this request's frame id.
				final AtCommandResponse nodeTimeout = (AtCommandResponse) xbee.sendSynchronous(new AtCommand("NT"));
				
				// node timeout is given in deciseconds
				long nodeDiscoveryTimeout = ByteUtils.convertMultiByteToInt(nodeTimeout.getValue()) * 100;

				logger.info("Node discovery timeout is " + nodeDiscoveryTimeout + " milliseconds");

			    PacketListener listener = new PacketListener() { 
			    	@Override
			    	public void processResponse(XBeeResponse response) {
			    		// Only AT responses to ND are parsed into nodes, one per answer; status
			    		// frames and everything else are just logged.
			    		if (response.getApiId() == ApiId.AT_RESPONSE && "ND".equals(((AtCommandResponse) response).getCommand())) {
			    			NodeDiscover nd = NodeDiscover.parse((AtCommandResponse) response);
							logger.info("Node discover response is: " + nd);
			    			retval.add(nd);
			    		} 
			    		else if ( response.getApiId() == ApiId.ZNET_TX_STATUS_RESPONSE ){
			    			logger.info("ITS OK I QUESS - ZNET TX STATUS RESPONSE: " + response);
			    		}
			    		else {
			    			logger.info("Ignoring unexpected response: " + response);
			    		}
			    	}
			    };
			    // The listener is registered before ND is sent, so no early answer is lost. The
			    // finally block removes it even when sending or sleeping fails, so collection
			    // stops when this method returns.
			    xbee.addPacketListener(listener);
			    try {

				logger.info("Sending node discover command");
				
				xbee.sendAsynchronous(new AtCommand("ND"));
				
				// Nodes that answer after this window ends are not collected.
				Thread.sleep(nodeDiscoveryTimeout);
			    } finally {
				xbee.removePacketListener(listener);
			    }
				
					// remove duplicate entries
					Iterator<NodeDiscover> doce_it = new ArrayList<NodeDiscover>(retval).iterator();
					while (doce_it.hasNext()) {
						NodeDiscover nod = doce_it.next();
						int count =0;
						int marker = 0;
						for (int i=0; i<retval.size(); i++) {
							NodeDiscover elem = retval.get(i);
							if (nod.equals(elem)){
								count++;
								marker=i;
								// Removing an entry shifts the later indices, so the scan restarts
								// from the beginning with the count cleared.
								if (count>1){
									retval.remove(marker);
									// restart the scan
									i=-1;
									count=0;
								}
							}
						}
						// After the scan, each node taken from the copy must appear exactly once
						// in the de-duplicated list.
						if (count!=1){
							throw new RuntimeException("ERROR: THE NODE ["
							+nod
							+"] IS FOUND ["
									+count +
									"] TIME(S) - EXPECTED IS 1");
						}
					}
					
					logger.info("Time is up!  You should have heard back from all nodes by now.  If not make sure all nodes are associated and/or try increasing the node timeout (NT)");
					
					return retval;
					
				} finally {
					logger.info("<----- cmdFindNodes()");
				}

			
			}		  
		
	  /**
	   * Converts a temperature into a 4 digit hex value in steps of 0.1;
	   * 4096.0000 is encoded as FF00.
	   */
	private static synchronized String calcTemperatureValueToHexValue(String owTempCompValBstr) {
		  String retval = "";
		  try {
		     // Non-numeric or empty text throws NumberFormatException here; the catch at the end
		     // returns the empty string.
		     BigDecimal owcompVal = new BigDecimal(owTempCompValBstr);
            // BigDecimal.compareTo returns exactly -1, 0 or 1, so testing against 1 selects values
            // above 125.0.
            int cmp  =owcompVal.compareTo(new BigDecimal("125.0"));
		     // > +125.0
             if (cmp==1){
            	 // compareTo ignores scale, so "4096", "4096.0" and "4096.0000" all map to FF00
            	 // and skip the step conversion.
            	 if (owcompVal.compareTo(new BigDecimal("4096.0000"))==0){
            		 retval = "FF00";
            	 }
            	 else {
		 	      // Other values above 125.0 are only logged. retval stays empty, so they are
		 	      // still converted below: 200.0 gives 2000 steps, "7d0", which is padded to
		 	      // "07d0".
		 	      logger.error("ERROR: VALUE ["+owTempCompValBstr+"] TOO BIG TO PROCESS");
            	 }
              }
  		     cmp=owcompVal.compareTo(new BigDecimal("-50.0"));
  		     // < -50.0
  		     if (cmp==-1){
 		 	      // Values below -50.0 are logged and then still converted by the steps below.
 		 	      logger.error("ERROR: VALUE ["+owTempCompValBstr+"] TOO SMALL TO PROCESS");  		    	 
  		     }
         		if (retval.compareTo("FF00")!=0){
         			 // do the steps
        		     BigDecimal multiplier =owcompVal.divide(new BigDecimal("0.1")).setScale(0, RoundingMode.HALF_DOWN);
        		     int steps = multiplier.intValue();
        		    
        		     // DO HEX CONVERSION
        		     String hexVal = Integer.toHexString(steps);
    
        		     System.out.println(owTempCompValBstr + " --> " + steps + " --> HEX= " + hexVal);
        		     
        		     // Longer strings keep their last four digits, so "ffffff9c" becomes "ff9c".
        		     // Shorter ones are padded on the left, so 21.5, which is 215 or "d7", becomes
        		     // "00d7".
        		     if (hexVal.length()>4){
        		    	 // cut 
        		    	 retval = hexVal.substring(hexVal.length()-4, hexVal.length());
        		     }
        		     else if (hexVal.length()==4){
        		    	 // all fine
        		    	 retval = hexVal;
        		     }
        		     else if (hexVal.length()==3){
        		    	 // add one
        		    	 retval = "0" + hexVal.substring(hexVal.length()-3, hexVal.length());
        		     }
        		     else if (hexVal.length()==2){
        		    	 // add 2
        		    	 retval = "00" + hexVal.substring(hexVal.length()-2, hexVal.length());
        		     }
        		     else if (hexVal.length()==1){
        		    	 // add 3
        		    	 retval = "000" + hexVal.substring(hexVal.length()-1, hexVal.length());
        		     }
         			
         		}
		} catch (NumberFormatException ex) {
		     // After a parse failure, the method returns the empty string, which the write-rule
		     // method cannot index into four characters.
		     System.out.println("ERROR: OW TEMP VALUE ["+owTempCompValBstr+"] (COMP VALUE B) IS NOT VALID");
		}
		  return retval;	
	}
	  

	  }
