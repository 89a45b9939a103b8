/*
 * Sends text commands to remote XBee bricks over the radio and answers base-station commands
 * locally. Each radio command fills a fixed-size int payload with a command tag, an optional
 * correl ID enclosed by marker values, and any parameters. It sends the payload as a ZNetTxRequest
 * with sendSynchronous and records the payload and the reply in the caller's
 * XBeeComandResultObject. Base-station commands read local sensors through DSSensor, or take a
 * value from a caller's buffer, and report by writing a tab-separated file through
 * FileMonitorFromBrickSingleton into a directory read from PropertiesFileReader.
 * cmdReadCoordinatorSHSL and cmdFindNodes query the local coordinator with AT commands. Every
 * method is static synchronized on the class, so only one runs at a time, and a caller blocked in
 * a radio wait or in node discovery's sleep holds off all the others.
 */
package com.jalmefen.sensors.xbee;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.filetrigger.FileMonitorFromBrickSingleton;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.sensors.pi.DSSensor;
import com.jalmefen.sensors.pi.dto.DSSensorResultDO;
import com.jalmefen.sensors.util.TimeStampProducer;
import com.jalmefen.sensors.xbee.dto.XBeeComandObject;
import com.jalmefen.sensors.xbee.dto.XBeeComandResultObject;
import com.jalmefen.tmor.serial.xbee.dto.ADRawValuesDTO;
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

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Keeps no state besides the logger; each method takes the XBee connection and result holder from
 * its caller and fills that holder in place, so outcomes are read from it rather than from most
 * return values.
 */
public class SerialReceiverCommands {

	private static final Logger logger = Logger.getLogger(SerialReceiverCommands.class);

	
	/////////////// PORT COMMANDS
	
	
	public synchronized static String sendPORTLIST(
			XBeeComandObject cmd,
			XBeeComandResultObject result,
			long waittime,
			XBee xbee
			) {
			
		// Sends the port-list command to the brick named by cmd and blocks up to waittime for the
		// reply frame; the returned string is always empty, and success shows only through result.
		logger.info("-----> sendPORTLIST()");
		
		
		String retval = "";
		result.setCommand(cmd);
		
		try {
			String destbrickID = cmd.getBrickid();

			logger.info("DEST BRICK ID: "+destbrickID);

			// The template has 20 entries. A correl ID's characters are copied as char codes from
			// index 6 onward and 93 is written right after, so for ID "42" indices 6 and 7 hold 52
			// and 50 and index 8 holds 93. An ID longer than 13 characters runs past the array,
			// and the index exception is swallowed by the catch below, so nothing is sent.
			int payload[] = null;

			if (cmd.getCorrelID()!=null&& !cmd.getCorrelID().isEmpty() ){
				int correlIdLength = cmd.getCorrelID().length();

				payload = new int[] { 80, 76, 73, 83, 84, 91, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
				for (int i=0;i<correlIdLength;i++){
					char digitstr = cmd.getCorrelID().charAt(i);
					int digitnr = (int) digitstr;
					payload[6+i]= digitnr;
				}

				payload[6+correlIdLength] = 93;
			}
			else{
				// Without a correl ID the payload is the five-value tag followed by 15 filler
				// values.
				payload = new int[] { 80, 76, 73, 83, 84, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
			}

			XBeeAddress64 dest64 = new XBeeAddress64(XBeeDataTransmitter.parse64or16BitAddress(cmd.getBrickid()));

			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);

			logger.info("PAYLOAD: "+ByteUtils.toString(payload));

			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA.getValue();

			logger.debug("       DESTINATION: "+cmd.getBrickid());
			logger.debug("       START SENDING");

			DoubleByte clusterId = new DoubleByte(0, ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());

			// explicit request is only logged, the plain request is sent
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(  
					0xFF,
					dest64,
					XBeeAddress16.ZNET_BROADCAST,
					0,             //0x 00  00Bit
					ZNetTxRequest.Option.UNICAST,
					payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId
					);

			// waittime is narrowed to int for sendSynchronous, so a value above Integer.MAX_VALUE
			// wraps instead of keeping its meaning.
			logger.info("SENDING EXPLICIT "+request.toString());
			// Only the plain request goes out. The frame with its frame id, within waittime, is
			// taken as this command's answer.
			XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			
			result.setResponseValue("PAYLOAD: "+ByteUtils.toString(payload)+"   RESPONSE:"+response.toString());
			// The result is marked OK once its response frame arrives, whatever its delivery
			// status.
			result.setResponseOK(true);
			
			logger.info("RECEIVED RESPONSE "+response.toString());


		} catch (Exception e) {
			// Any failure, such as a wait that ends without a reply or an overlong correl ID, is
			// only printed; result keeps whatever response state it had before the call.
			e.printStackTrace();
			
		}
		finally{
			logger.info("<----- sendPORTLIST()");
		}
		
		return retval;

	}

	
	/**
	 * Answers the sensor-list command for the base station without the radio: it lists the local
	 * one-wire sensors from DSSensor, appends the four ADC channel names and writes one event file
	 * per entry. A null correl ID throws NullPointerException and an empty one
	 * StringIndexOutOfBoundsException, with no catch here.
	 */
	public synchronized static void sendSENSORLIST_BASIS(
			XBeeComandObject cmd
			){
		
		DSSensor dss =  new DSSensor();
		 ArrayList<String> sensorlist = dss.readSensorList();
		 
		 sensorlist.add("ADC0");
		 sensorlist.add("ADC1");
		 sensorlist.add("ADC2");
		 sensorlist.add("ADC3");
		 
		 String correlID = cmd.getCorrelID().substring(0,cmd.getCorrelID().length()-1);  // triming the last character
		 
		 for(int i=0;i<sensorlist.size();i++){

			 // Each entry gets its own correl ID: the request's ID minus its last character, plus
			 // the entry index. Request ID "57" yields "50", "51" and so on, and index 10 yields
			 // "510".
			 String correl=correlID+i;
			String nomde = "BASESTATION";
			String comanddo = "SLIST";
			// The IDGenerator value keeps file names apart when sender, correl ID and command
			// repeat.
			String filename = "FROM_BRICK__"+nomde+"___CORR_"+correl +"__CMD_"+comanddo+"___" + (new IDGenerator()).getNewID() + ".txt";


			String pathfilename =  PropertiesFileReader.getInstance().getProperty("filetrigger.dir.brickconfig");

			// The property value is joined to the file name with no separator added, so the
			// configured directory must already end with one.
			pathfilename = pathfilename+filename;


			logger.debug("send command by writing file into  " + pathfilename);




			Timestamp tsnow =  TimeStampProducer.createTimestampForTimeZone("UTC");
			String tsnowstr = tsnow.toString();
			logger.debug("UTC tsnowstr " + tsnowstr);	

			// Each record is tab-separated: sender, command, the per-entry correl ID, the OW tag
			// (also used for the ADC names), the sensor name and the UTC timestamp, then an empty
			// EXECUTIONTIME field.
			String content = nomde+"\t"+comanddo+"\t"+correl+"\t"+"OW"+"\t"+sensorlist.get(i)+"\t"+tsnowstr+"\tEXECUTIONTIME=";


				FileMonitorFromBrickSingleton fm =  FileMonitorFromBrickSingleton.getInstance();
			// Each list entry becomes its own event, written in list order.
			fm.createFileAsEvent(pathfilename, content);
		 }
	}
	
	
	/**
	 * Same flow as sendPORTLIST with a different five-value tag. The correl ID starts at index 6
	 * with 93 after it, so it can have at most 13 characters, and the empty string returned says
	 * nothing about the outcome.
	 */
	public synchronized static String sendSENSORLIST(
			XBeeComandObject cmd,
			XBeeComandResultObject result,
			long waittime,
			XBee xbee
			) {
			
		logger.info("-----> sendSENSORLIST()");
		
		
		String retval = "";
		result.setCommand(cmd);
		
		try {

			logger.info("DEST BRICK ID: "+cmd.getBrickid());

			int payload[] = null;

			if (cmd.getCorrelID()!=null&& !cmd.getCorrelID().isEmpty() ){
				int correlIdLength = cmd.getCorrelID().length();

				payload = new int[] { 83, 76, 73, 83, 84, 91, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
				for (int i=0;i<correlIdLength;i++){
					char digitstr = cmd.getCorrelID().charAt(i);
					int digitnr = (int) digitstr;
					payload[6+i]= digitnr;
				}

				payload[6+correlIdLength] = 93;
			}
			else{
				payload = new int[] { 83, 76, 73, 83, 84, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
			}

			XBeeAddress64 dest64 = new XBeeAddress64(XBeeDataTransmitter.parse64or16BitAddress(cmd.getBrickid()));

			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);

			logger.info("PAYLOAD: "+ByteUtils.toString(payload));

			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA.getValue();

			logger.debug("       DESTINATION: "+cmd.getBrickid());
			logger.debug("       START SENDING");

			DoubleByte clusterId = new DoubleByte(0, ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());

			// explicit request is only logged, the plain request is sent
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(  
					0xFF,
					dest64,
					XBeeAddress16.ZNET_BROADCAST,
					0,             //0x 00  00Bit
					ZNetTxRequest.Option.UNICAST,
					payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId
					);

			logger.info("SENDING EXPLICIT "+request.toString());
			XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			result.setResponseValue("PAYLOAD: "+ByteUtils.toString(payload)+"   RESPONSE:"+response.toString());
			result.setResponseOK(true);
			
			logger.info("RECEIVED RESPONSE "+response.toString());


		} catch (Exception e) {
			e.printStackTrace();
			
		}
		finally{
			logger.info("<----- sendSENSORLIST()");
		}
		
		return retval;

	}

	
	/**
	 * Like sendPORTLIST, but the tag has four values, so the correl ID starts at index 5 and may
	 * have up to 14 characters. For ID "7", index 5 holds 55 and index 6 holds 93.
	 */
	public synchronized static String sendPING(
			XBeeComandObject cmd,
			XBeeComandResultObject result,
			long waittime,
			XBee xbee
			) {
			
		logger.info("-----> sendPING()");
		
		
		String retval = "";
		result.setCommand(cmd);
		
		try {
			String destbrickID = cmd.getBrickid();

			logger.info("DEST BRICK ID: "+destbrickID);


			int payload[] = null;

			if (cmd.getCorrelID()!=null&& !cmd.getCorrelID().isEmpty() ){
				int correlIdLength = cmd.getCorrelID().length();

				payload = new int[] { 80, 73, 78, 71, 91, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
				for (int i=0;i<correlIdLength;i++){
					char digitstr = cmd.getCorrelID().charAt(i);
					int digitnr = (int) digitstr;
					payload[5+i]= digitnr;
				}

				payload[5+correlIdLength] = 93;
			}
			else{
				// Without a correl ID the payload is the tag followed by 16 filler values.
				payload = new int[] { 80, 73, 78, 71, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
			}


			XBeeAddress64 dest64 = new XBeeAddress64(XBeeDataTransmitter.parse64or16BitAddress(cmd.getBrickid()));

			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);

			logger.info("PAYLOAD: "+ByteUtils.toString(payload));

			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA.getValue();

			logger.debug("       DESTINATION: "+cmd.getBrickid());
			logger.debug("       START SENDING");

			DoubleByte clusterId = new DoubleByte(0, ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());

			// explicit request is only logged, the plain request is sent
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(  
					0xFF,
					dest64,
					XBeeAddress16.ZNET_BROADCAST,
					0,             //0x 00  00Bit
					ZNetTxRequest.Option.UNICAST,
					payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId
					);

			logger.info("sending explicit "+request.toString());
			XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			
			result.setResponseValue("PAYLOAD: "+ByteUtils.toString(payload)+"   RESPONSE:"+response.toString());
			result.setResponseOK(true);
			
			logger.info("received response "+response.toString());


		} catch (Exception e) {
			e.printStackTrace();
			
		}
		finally{
			logger.info("<----- sendPING()");
		}
		
		return retval;

	}

	
	/**
	 * Reads the coordinator's SH and SL values with two synchronous AT commands, casts each reply
	 * to AtCommandResponse and hex-encodes it with ByteUtils. A failed read, or a reply of another
	 * frame type, lands in the catch, which logs it and leaves result's response flag as it was.
	 * The method returns nothing.
	 */
	public synchronized static void cmdReadCoordinatorSHSL(XBee xbee,XBeeComandObject cmd,XBeeComandResultObject result) {
		logger.info("-----> cmdReadCoordinatorSHSL()");
		String retval = "";
		
		result.setCommand(cmd);
		
		String sh;
		try {
			sh = ByteUtils.toBase16(( (AtCommandResponse) xbee.sendSynchronous( new AtCommand("SH") ) ).getValue());
			String sl = ByteUtils.toBase16(( (AtCommandResponse) xbee.sendSynchronous( new AtCommand("SL") ) ).getValue());

			retval = sh+","+sl;

			logger.info("SH is " + sh);
			logger.info("SL is " + sl);
			logger.info("RETURN VALUE IS: "+retval);
			// The response text shows the two values twice: comma-joined after PAYLOAD and run
			// together after RESPONSE.
			result.setResponseValue("PAYLOAD: "+retval+"   RESPONSE:"+sh+sl);
			result.setResponseOK(true);

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("ERROR: WHILE READING COORDINATOR ADDRESS WE RECEIVED THE FOLLOWING ERROR",e);
		} 

		finally{
			logger.info("<----- cmdReadCoordinatorSHSL()");
		}

	}
	
	
	/**
	 * Sets the output port selected by 48 on the remote brick to the state given by the command
	 * parameter. The payload is the four-value tag, the correl ID and then two delimited fields.
	 * Unlike the string-returning commands, this one returns the reply frame, or null if anything
	 * failed.
	 */
	public synchronized static XBeeResponse sendSETOUTPORTB0(
			XBeeComandObject cmd,
			XBeeComandResultObject result,
			long waittime,
			XBee xbee
			) {
			
		logger.info("------> sendSETOUTPORTB0()");
		
		
		XBeeResponse retval = null;
		result.setCommand(cmd);
		
		try {
			String destbrickID = cmd.getBrickid();

			logger.info("DEST BRICK ID: "+destbrickID);
			// The correl ID's length is read before the null check below, so a null ID throws
			// here, the catch swallows it and the method returns null.
			int correlIdLength = cmd.getCorrelID().length();

			int payload[] = null;

			if (cmd.getCorrelID()!=null&& !cmd.getCorrelID().isEmpty() ){
				payload = new int[] { 83, 80, 82, 84, 91, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
				for (int i=0;i<correlIdLength;i++){
					char digitstr = cmd.getCorrelID().charAt(i);
					int digitnr = (int) digitstr;
					payload[5+i]= digitnr;
				}

				payload[5+correlIdLength] = 93;
			}
			else{
				payload = new int[] { 83, 80, 82, 84, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
			}

			// Offsets follow the correl ID length. For ID "42" the ID fills indices 5 and 6, 93
			// goes to 7, the port field fills 8 to 10 and the state field fills 11 to 13. The last
			// write is at 11 plus the length, so an ID longer than 8 characters overflows the
			// 20-entry array. With no correl ID, index 5 stays filler and the fields start at 6.
			payload[6+correlIdLength] = 91;
			payload[7+correlIdLength] = 48;   // 0 means PORTB
			payload[8+correlIdLength] = 93;

			payload[9+correlIdLength] = 91;
			// Only the exact parameter "0" yields 48. Any other string, including "1" or "off",
			// yields 49, and a null parameter throws NullPointerException into the catch.
			if (cmd.getAtcommandparameter().equals("0")){
				payload[10+correlIdLength] = 48;
			}
			else{
				payload[10+correlIdLength] = 49;
			}
			payload[11+correlIdLength] = 93;

			XBeeAddress64 dest64 = new XBeeAddress64(XBeeDataTransmitter.parse64or16BitAddress(cmd.getBrickid()));

			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);

			logger.info("PAYLOAD: "+ByteUtils.toString(payload));

			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA.getValue();

			logger.debug("       DESTINATION: "+cmd.getBrickid());
			logger.debug("       START SENDING");

			DoubleByte clusterId = new DoubleByte(0, ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());

			// explicit request is only logged, the plain request is sent
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(  
					0xFF,
					dest64,
					XBeeAddress16.ZNET_BROADCAST,
					0,             //0x 00  00Bit
					ZNetTxRequest.Option.UNICAST,
					payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId
					);

			logger.info("SENDING EXPLICIT "+request.toString());
			XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			result.setResponseValue("PAYLOAD: "+ByteUtils.toString(payload)+"   RESPONSE:"+response.toString());
			result.setResponseOK(true);
			retval = response;
			logger.info("RECEIVED RESPONSE "+response.toString());


		} catch (Exception e) {
			e.printStackTrace();
			
		}
		finally{
			logger.info("<------ sendSETOUTPORTB0() retval= "+retval);
		}
		
		return retval;

	}
	
	
	/**
	 * Identical to sendSETOUTPORTB0 except that the port field carries 49 instead of 48: same
	 * offsets, same 8-character correl ID limit, same null return on failure.
	 */
	public synchronized static XBeeResponse sendSETOUTPORTB1(
			XBeeComandObject cmd,
			XBeeComandResultObject result,
			long waittime,
			XBee xbee
			) {
			
		logger.info("------> sendSETOUTPORTB1()");
		
		
		XBeeResponse retval = null;
		result.setCommand(cmd);
		
		try {
			String destbrickID = cmd.getBrickid();

			logger.info("DEST BRICK ID: "+destbrickID);
			int correlIdLength = cmd.getCorrelID().length();

			int payload[] = null;

			if (cmd.getCorrelID()!=null&& !cmd.getCorrelID().isEmpty() ){
				payload = new int[] { 83, 80, 82, 84, 91, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
				for (int i=0;i<correlIdLength;i++){
					char digitstr = cmd.getCorrelID().charAt(i);
					int digitnr = (int) digitstr;
					payload[5+i]= digitnr;
				}

				payload[5+correlIdLength] = 93;
			}
			else{
				payload = new int[] { 83, 80, 82, 84, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
			}

			payload[6+correlIdLength] = 91;
			payload[7+correlIdLength] = 49;  // 1 means PORTB1
			payload[8+correlIdLength] = 93;

			payload[9+correlIdLength] = 91;
			if (cmd.getAtcommandparameter().equals("0")){
				payload[10+correlIdLength] = 48;
			}
			else{
				payload[10+correlIdLength] = 49;
			}
			payload[11+correlIdLength] = 93;

			XBeeAddress64 dest64 = new XBeeAddress64(XBeeDataTransmitter.parse64or16BitAddress(cmd.getBrickid()));

			ZNetTxRequest req = new ZNetTxRequest(dest64, payload);

			logger.info("PAYLOAD: "+ByteUtils.toString(payload));

			int sourceEndpoint = 0x00;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA.getValue();

			logger.debug("       DESTINATION: "+cmd.getBrickid());
			logger.debug("       START SENDING");

			DoubleByte clusterId = new DoubleByte(0, ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());

			// explicit request is only logged, the plain request is sent
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(  
					0xFF,
					dest64,
					XBeeAddress16.ZNET_BROADCAST,
					0,             //0x 00  00Bit
					ZNetTxRequest.Option.UNICAST,
					payload,
					sourceEndpoint,
					destinationEndpoint,
					clusterId,
					ZNetExplicitTxRequest.znetProfileId
					);

			logger.info("SENDING EXPLICIT "+request.toString());
			XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
			result.setResponseValue("PAYLOAD: "+ByteUtils.toString(payload)+"   RESPONSE:"+response.toString());
			result.setResponseOK(true);
			retval = response;
			logger.info("RECEIVED RESPONSE "+response.toString());


		} catch (Exception e) {
			e.printStackTrace();
			
		}
		finally{
			logger.info("<------ sendSETOUTPORTB1()");
		}
		
		return retval;

	}
	
	
	/**
	 * Reads one local one-wire sensor, chosen by the ID in the command parameter, puts the reading
	 * into a new result object and reports it as an event file in the frombrick directory. There
	 * is no catch, so DSSensor and file failures reach the caller.
	 */
	public synchronized static XBeeComandResultObject sendREADOW_BASIS(
			XBeeComandObject cmd
		) {
			
		logger.info("---> sendREADOW_BASIS("+cmd+")");
		
		XBeeComandResultObject retVal = new XBeeComandResultObject(cmd);

			DSSensor dss = new DSSensor();
			ArrayList<String> sensorlist = dss.readSensorList();

			logger.info("OW SENSORLIST BASESTATION HAS A SIZE Of ["+sensorlist.size()+"]");
			for(int i=0;i<sensorlist.size();i++){
				logger.info("["+i+"] SENSOR WITH ID ["+sensorlist.get(i)+"]");
			}

			String sensorID = cmd.getAtcommandparameter() ;
			// The ID must have the same length as the sample string, 15 characters. Any other
			// length, for example a 16-character address without the dash, throws after logging,
			// and no file is written. A null parameter throws NullPointerException.
			if (sensorID.length() != "28-000004475b0d".length()		){
				logger.error("ERROR: IT SEEMS THE OW SENSOR ADDRESS ["+sensorID+"] FOR BASESTATION IS NOT IN THE SAME LENGTH AS 28-000004475b0d");
				throw new RuntimeException("ERROR: IT SEEMS THE OW SENSOR ADDRESS ["+sensorID+"] FOR BASESTATION IS NOT IN THE SAME LENGTH AS 28-000004475b0d");
			}	
			DSSensorResultDO result = dss.readSensorValueWithID(sensorID);
			
			retVal.setResponseOK(true);
			retVal.setResponseValue("PAYLOAD: BASE STATION SENSOR "+result.getSensorID()+"\tRESPONSE: BASE STATION SENSOR READING: "+result.getReadingValueStr());
			
			
			
			String nomde = "BASESTATION";
			String comanddo = "RDOW";
			// The correl ID is used as given; a null one becomes the text "null" in the file name
			// and record.
			String filename = "FROM_BRICK__"+nomde+"___CORR_"+cmd.getCorrelID() +"__CMD_"+comanddo+"___" + (new IDGenerator()).getNewID() + ".txt";


			String pathfilename =  PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");

			pathfilename = pathfilename+filename;


			logger.debug("send command by writing file into  " + pathfilename);

			// Unlike sendSENSORLIST_BASIS, this timestamp comes back from TimeStampProducer
			// already as a string.
			String tsnowstr = TimeStampProducer.createTimestampWithTimeZone("UTC");
			
			logger.debug("UTC tsnowstr " + tsnowstr);	

			// Two tabs are written back to back, leaving an empty field between the reading and
			// the timestamp; sendREAD_BASIS_ADC uses the same layout.
			String content = nomde+"\t"+comanddo+"\t"+cmd.getCorrelID()+"\t"+result.getReadingValueStr()+"\t"+"\t"+tsnowstr+"\tEXECUTIONTIME=";


			FileMonitorFromBrickSingleton fm =  FileMonitorFromBrickSingleton.getInstance();
			fm.createFileAsEvent(pathfilename, content);

			
		logger.info("<--- sendREADOW_BASIS("+cmd+")");
		
		return retVal;

	}
	
	
	/**
	 * Reports a base-station ADC reading taken from the caller's buffer rather than from the
	 * radio. Only the last element is used, and it must be an ADRawValuesDTO. Any other last
	 * element throws RuntimeException, and an empty buffer throws ArrayIndexOutOfBoundsException,
	 * both before any file is written.
	 */
	public synchronized static XBeeComandResultObject sendREAD_BASIS_ADC(
			XBeeComandObject cmd,
			Object[] buffer
			) {
			
		logger.info("---> sendREA_BASIS_ADC("+cmd+")");
		XBeeComandResultObject retVal =new XBeeComandResultObject(cmd);
		
		
		
		DSSensor dss = new DSSensor();
		dss.readSensorList();
		
		Object ele = buffer[buffer.length-1] ;
		String readingvalues = "";
		if (ele instanceof ADRawValuesDTO){
			retVal.setCommand(cmd);
			// The DTO's toString text is used three times: as the result string, in the response
			// value and as the reading field of the RCOORDIADC event file.
			readingvalues = ((ADRawValuesDTO)ele).toString();
			retVal.setXbeeResultAsString(readingvalues);
			retVal.setResponseOK(true);
			retVal.setResponseValue("PAYLOAD: BASE STATION ADC READING RESPONSE: : "+readingvalues);

		
		
			String nomde = "BASESTATION";
			String comanddo = "RCOORDIADC";
	
			String filename = "FROM_BRICK__"+nomde+"___CORR_"+cmd.getCorrelID() +"__CMD_"+comanddo+"___" + (new IDGenerator()).getNewID() + ".txt";

	
			String pathfilename =  PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
	
			pathfilename = pathfilename+filename;
	
	
			logger.debug("send command by writing file into  " + pathfilename);
	
			String tsnowstr = TimeStampProducer.createTimestampWithTimeZone("UTC");
	
			logger.debug("UTC tsnowstr " + tsnowstr);	
	
			String content = nomde+"\t"+comanddo+"\t"+cmd.getCorrelID()+"\t"+readingvalues+"\t"+"\t"+tsnowstr+"\tEXECUTIONTIME=";
	
			FileMonitorFromBrickSingleton fm =  FileMonitorFromBrickSingleton.getInstance();
			fm.createFileAsEvent(pathfilename, content);
			
			logger.info("<--- sendREA_BASIS_ADC("+cmd+")");
		
		return retVal;
		
		}
		else{
			throw new RuntimeException("ERROR: COMMAND_readCoordinatorADC EXPECTED ele ["+ele+"] TO BE OF ADRawValuesDTO BUT IS NOT");
		}

	}
	
	
		/**
		 * Asks a remote brick to read the one-wire sensor whose address is the command parameter,
		 * using a 33-entry payload that leaves room for the address. The result is marked OK as
		 * soon as a reply frame arrives, before its status is inspected, so an undelivered command
		 * also shows OK. The returned string is always empty.
		 */
		public synchronized static String sendREADOW(
				XBeeComandObject cmd,
				XBeeComandResultObject result,
				long waittime,
				XBee xbee
				) {
				
			logger.info("-----> sendREADOW()");
			
			
			String retval = "";
			result.setCommand(cmd);
			
			try {
				
				String destbrickID = cmd.getBrickid();
				logger.info("DEST BRICK ID: "+destbrickID);
				int correlIdLength = cmd.getCorrelID().length();
				String owaddress = cmd.getAtcommandparameter();
	
	
				// A missing parameter, or one with fewer than 10 characters, is replaced by a
				// fixed 16-character default, so a 6-character address is sent as the default with
				// only a warning.
				if (owaddress == null || owaddress.isEmpty() || owaddress.length() < 10){
					owaddress = "28040F0105000017";
					logger.warn("OW ADDRESS FROM tHE COMMAND PARAMETERS IS NULL OR EMPTY OR LENGTH < 10 - WE USE DEFAULT OW ADDRESS 28040F0105000017");
				}
	
				int payload[] = null;
				if (cmd.getCorrelID()!=null&& !cmd.getCorrelID().isEmpty() ){
					payload = new int[] { 82, 68, 79, 87, 91, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
							32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
					for (int i=0;i<correlIdLength;i++){
						char digitstr = cmd.getCorrelID().charAt(i);
						int digitnr = (int) digitstr;
						payload[5+i]= digitnr;
					}
	
					payload[5+correlIdLength] = 93;
				}
				else{
					payload = new int[] { 82, 68, 79, 87, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
							32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
				}
	
				// 91 goes at 6 plus the ID length, then the address characters, then 93. For ID
				// "42" and a 16-character address: ID at 5 and 6, 93 at 7, 91 at 8, the address
				// from 9 to 24 and 93 at 25. The last index is 7 plus ID length plus address
				// length and must stay below 33, so ID and address may total at most 25
				// characters.
				payload[6+correlIdLength] = 91;
	
				// pos starts on the opening marker, and the pre-increment places each address
				// character one step further on; afterwards pos is the last address index.
				int pos=6+correlIdLength; 
				for (char b : owaddress.toCharArray()) {
					payload[++pos] = (int) b;
				}
	
				payload[pos+1] = 93;
	
				XBeeAddress64 dest64 = new XBeeAddress64(XBeeDataTransmitter.parse64or16BitAddress(cmd.getBrickid()));
				
				ZNetTxRequest req = new ZNetTxRequest(dest64, payload);
	
				logger.info("PAYLOAD: "+ByteUtils.toString(payload));
				logger.info("PAYLOAD LENGTH: "+payload.length);
	
				int sourceEndpoint = 0x00;
				int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA.getValue();
	
				logger.debug("       DESTINATION: "+cmd.getBrickid());
				logger.debug("       START SENDING");
	
				DoubleByte clusterId = new DoubleByte(0, ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());
	
				// explicit request is only logged, the plain request is sent
				ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(  
						0xFF,
						dest64,
						XBeeAddress16.ZNET_BROADCAST,
						0,             //0x 00  00Bit
						ZNetTxRequest.Option.UNICAST,
						payload,
						sourceEndpoint,
						destinationEndpoint,
						clusterId,
						ZNetExplicitTxRequest.znetProfileId
						);
	
				logger.info("SENDING EXPLICIT "+request.toString());
				Object response = xbee.sendSynchronous(req, (int) waittime);
				result.setResponseValue("PAYLOAD: "+ByteUtils.toString(payload)+"   RESPONSE:"+response.toString());
				result.setResponseOK(true);
				
				// Except for ADDRESS_NOT_FOUND, these branches differ only in what they log. Any
				// other non-success status falls through both inner checks with no warning.
				if (response instanceof ZNetTxStatusResponse){
					System.out.println("ZNetTxStatusResponse");
					
					ZNetTxStatusResponse zResponse =  ((ZNetTxStatusResponse)response);
					if (zResponse.getDeliveryStatus().equals(ZNetTxStatusResponse.DeliveryStatus.ADDRESS_NOT_FOUND)){
						XBeeDataQueueSingleton sing =  XBeeDataQueueSingleton.getInstance();
						// The correl ID and the ADDRESS_NOT_FOUND label go to
						// XBeeDataQueueSingleton, so queued data tied to this command can be
						// handled as an error.
						sing.moveFromToBrickToErrorListContainingCharSequence(cmd.getCorrelID(), "ADDRESS_NOT_FOUND");
						logger.warn("XBEE DELIVERY STATUS: ADDRESS NOT FOUND");
					}
					else if (zResponse.getDeliveryStatus().equals(ZNetTxStatusResponse.DeliveryStatus.SUCCESS)){
						logger.info("XBEE DELIVERY STATUS: DELIVERY SUCCESSFUL");
					}
	
	
				}
				else if (response instanceof XBeeFrameIdResponse){
					logger.info("XBeeFrameIdResponse");
				}
				else if (response instanceof XBeeResponse){
					logger.info("XBeeResponse");
				}
				else{
					logger.info("???? ["+response.toString()+"]");
				}
	
	
				logger.info("OW RECEIVED RESPONSE "+response.toString());
	
	
			} catch (Exception e) {
				// Errors are logged and printed, not rethrown; result keeps its prior state and
				// the caller still gets an empty string.
				logger.error("ERROR: SOME ERROR WIHLE RECEIVING",e);
				e.printStackTrace();
				
			}
			finally{
				logger.info("<----- sendREADOW()");
			}
			
			return retval;
	
		}
		
		
			/**
			 * Sends the read-op command to a remote brick and returns its reply frame, or null on
			 * any failure. The payload carries only the tag and the correl ID.
			 */
			public synchronized static XBeeResponse sendREADOP(
					XBeeComandObject cmd,
					XBeeComandResultObject result,
					long waittime,
					XBee xbee
					) {
					
				logger.info("------> sendREADOP()");
				
				
				XBeeResponse retval = null;
				result.setCommand(cmd);
				
				try {
					String destbrickID = cmd.getBrickid();
				

				logger.info("DEST BRICK ID: "+destbrickID);
				// The ID length is read before its null check, so a null correl ID throws here and
				// the method returns null.
				int correlIdLength = cmd.getCorrelID().length();
				String owaddress = cmd.getAtcommandparameter();


				if (owaddress == null || owaddress.isEmpty() || owaddress.length() < 10){
					owaddress = "28040F0105000017";
				}

				int payload[] = null;
				// With a correl ID the template has 33 entries, the ID starts at index 5 and 93
				// follows it. Without one the template has 20 entries, so the length sent depends
				// on whether an ID is present.
				if (cmd.getCorrelID()!=null&& !cmd.getCorrelID().isEmpty() ){
					payload = new int[] { 82, 68, 79, 80, 91, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
							32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
					for (int i=0;i<correlIdLength;i++){
						char digitstr = cmd.getCorrelID().charAt(i);
						int digitnr = (int) digitstr;
						payload[5+i]= digitnr;
					}

					payload[5+correlIdLength] = 93;
				}
				else{
					payload = new int[] { 82, 68, 79, 80, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32 };
				}

				XBeeAddress64 dest64 = new XBeeAddress64(XBeeDataTransmitter.parse64or16BitAddress(cmd.getBrickid()));

				ZNetTxRequest req = new ZNetTxRequest(dest64, payload);

				logger.info("PAYLOAD: "+ByteUtils.toString(payload));
				logger.info("PAYLOAD LENGTH: "+payload.length);

				int sourceEndpoint = 0x00;
				int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA.getValue();

				logger.debug("       DESTINATION: "+cmd.getBrickid());
				logger.debug("       START SENDING");

				DoubleByte clusterId = new DoubleByte(0, ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());

				// explicit request is only logged, the plain request is sent
				ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(  
						0xFF,
						dest64,
						XBeeAddress16.ZNET_BROADCAST,
						0,             //0x 00  00Bit
						ZNetTxRequest.Option.UNICAST,
						payload,
						sourceEndpoint,
						destinationEndpoint,
						clusterId,
						ZNetExplicitTxRequest.znetProfileId
						);

				logger.info("SENDING EXPLICIT "+request.toString());
				XBeeResponse response = xbee.sendSynchronous(req, (int) waittime);
				result.setResponseValue("PAYLOAD: "+ByteUtils.toString(payload)+"   RESPONSE:"+response.toString());
				result.setResponseOK(true);
				retval = response;
				logger.info("RECEIVED RESPONSE "+response.toString());


			} catch (Exception e) {
				e.printStackTrace();
				
			}
			finally{
				logger.info("<------ sendREADOP()");
			}
			
			return retval;

		}
		
		
	/**
	 * Discovers the nodes of the network. It reads the coordinator's NT setting, registers a
	 * listener, sends ND without waiting, then sleeps for the NT period while replies arrive at
	 * the listener. Unlike the other methods, it lets XBeeException and InterruptedException reach
	 * the caller, and every other command here waits out the whole discovery period.
	 */
	public synchronized static ArrayList<NodeDiscover> cmdFindNodes(XBee xbee) throws XBeeException, InterruptedException {
		logger.info("-----> cmdFindNodes()");
		
		final ArrayList<NodeDiscover> retval = new ArrayList<NodeDiscover>();
		PacketListener ndListener = null;
		
		try {
			// The NT reply is the frame with this request's frame id.
			final AtCommandResponse nodeTimeout = (AtCommandResponse) xbee.sendSynchronous( new AtCommand("NT") );
			// The reply value is multiplied by 100 to get the milliseconds logged and slept below;
			// a value of 60 gives a 6000 ms sleep.
			final long nodeDiscoveryTimeout = ByteUtils.convertMultiByteToInt(nodeTimeout.getValue()) * 100;
			logger.info("Node discovery timeout is " + nodeDiscoveryTimeout + " milliseconds");

			ndListener = new PacketListener() {

				@Override
				public void processResponse(XBeeResponse response) {
					// Each AT_RESPONSE frame seen while the listener is registered is taken as one
					// node's discovery answer and parsed into a NodeDiscover; other frames are
					// only logged.
					if (response.getApiId() == ApiId.AT_RESPONSE) {
						NodeDiscover nd = NodeDiscover.parse( (AtCommandResponse) response );
						logger.info("Node discover response is: "+nd);
						// The list is locked because replies may be added from another thread
						// while this method later reads and prunes the same list.
						synchronized (retval) { retval.add(nd); }
					}
					else if (response.getApiId() == ApiId.ZNET_TX_STATUS_RESPONSE){
						logger.info("ITS OK I QUESS - ZNET TX STATUS RESPONSE: "+response);
					}
					else {
						logger.info("Ignoring unexpected response: " + response);
					}
				}

				};
			xbee.addPacketListener(ndListener);

			logger.info("Sending node discover command");

			xbee.sendAsynchronous( new AtCommand("ND") );
			// The sleep is the only bound on collection: replies after it are missed once the
			// listener is removed, and an NT of 0 means no wait at all.
			Thread.sleep(nodeDiscoveryTimeout);
			xbee.removePacketListener(ndListener);

			// remove duplicate nodes, every node is expected exactly once
			synchronized (retval) {
			// Iterating a copy lets the loop delete from retval itself. For each node the inner
			// scan counts equal entries and deletes each one after the first, stepping i back
			// after the shift, so [A, B, A, A] ends as [A, B]. count then ends at 1 whenever the
			// node is still present, and the throw fires only if no entry equals it.
			Iterator<NodeDiscover> doce_it = new ArrayList<NodeDiscover>(retval).iterator();
			while(doce_it.hasNext()){
				NodeDiscover nod=doce_it.next();
				int count=0;
				int marker=0;
				for(int i=0;i<retval.size();i++){
					NodeDiscover elem= (NodeDiscover) retval.get(i);
					if (nod.equals(elem)){
						++count;
						marker=i;
						if (count>1){
							retval.remove(marker);
							--i;
							--count;
						}

					}	     
				}
				if (count==1){}
				else
				{
					throw(new RuntimeException("ERROR: THE NODE ["+nod+"] IS FOUND ["+count+"] TIME(S) - EXPECTED IS 1"));
				}
			}
			}

			logger.info("Time is up!  You should have heard back from all nodes by now.  If not make sure all nodes are associated and/or try increasing the node timeout (NT)");

		} finally {
			if (ndListener != null) {
				// Removing the listener again in finally covers exceptions thrown before the
				// normal removal, such as an interrupted sleep, so the listener is not left
				// registered.
				xbee.removePacketListener(ndListener);
			}
			logger.info("<----- cmdFindNodes()");
		}
		
		return retval;

	}
	
}
