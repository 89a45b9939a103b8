/*
 * Builds lists of BricksUpdateObject entries that describe the sensors and ports of a brick
 * module, addressed either by the base station name or by a 16-character XBee address.
 * requestBrickSensorsAndPorts routes the address. The base station path turns each entry read by
 * DSSensor into a one-wire temperature brick. The radio path asks XBeeFileFacade for the module's
 * list, then drops digital IO ports numbered 3 or above through removeOIPorts.
 * assembleBrickVersion1 instead returns a fixed five-entry layout after validating the address,
 * and getSupportedPorts with getCountSupported report how many of each port name are listed; no
 * instance state is kept, so calls need no order.
 */
package com.jalmefen.sensors.config;

import com.jalmefen.sensors.xbee.facade.XBeeFileFacade;
import com.jalmefen.tmor.serial.pi.DSSensor;
import com.jalmefen.util.global.dto.BricksUpdateObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class BrickConfiguratorV1 implements Serializable {

	private static final long serialVersionUID = 8760079824223331615L;

	private static Logger logger = Logger.getLogger(BrickConfiguratorV1.class);

	/**
	 * Queries one radio address through requestBrickSensorsAndPorts and prints each returned
	 * object next to that address.
	 */
	public static void main(String[] args) {
		BrickConfiguratorV1 v1 = new BrickConfiguratorV1();
		String xbeeaddr = "0013a200400a4a0a";
		System.out.println("--------------------------------------------------------------------------");
		xbeeaddr = "0013a200400a42c5";
		ArrayList<BricksUpdateObject> list = v1.requestBrickSensorsAndPorts(xbeeaddr);
		System.out.println("--------------------------------------------------------------------------");
		for (int i=0;i<list.size();i++){
			System.out.println("XBEE: " + xbeeaddr + "\t" + list.get(i));
		}
	}

	
	/**
	 * Returns true or throws, never false. A null or empty address, any "0x" or comma, or a length
	 * other than 16 each raise a RuntimeException. For example, "0013a200400a42c5" has 16
	 * characters and passes, while the same text with a "0x" prefix is rejected for the prefix
	 * before its length is checked.
	 */
	private boolean isXbeeAddressValid(String xbeeaddress){
		boolean retval = false;
		if (xbeeaddress == null || xbeeaddress.isEmpty()){
			throw new RuntimeException("ERROR: XBEE ADDRESS [" + xbeeaddress + "] IS NOT VALID BECAUSE IT IS EMPTY OR NULL");
		} 
		if (!xbeeaddress.contains("0x") && !xbeeaddress.contains(",")){
			if (xbeeaddress.length() == 16){
				retval = true;
			} else {
				throw new RuntimeException("ERROR: XBEE ADDRESS [" + xbeeaddress + "] IS NOT RIGHT LENGTH - EXPECTED IS 16 CHAR LONG BUT IS [" + xbeeaddress.length() + "]");
			}
		} else {
			throw new RuntimeException("ERROR: XBEE ADDRESS [" + xbeeaddress + "] IS NOT SANITIZED - REMOVE , AND 0x CHARACTERS");
		}return retval;}

		
		/**
		 * Returns a fixed layout in this order: digital IO ports A0 and A1 as push, one one-wire
		 * temperature sensor on port OW as pull, and digital IO ports B0 and B1 as out. An invalid
		 * address propagates the exception from isXbeeAddressValid.
		 */
		public ArrayList<BricksUpdateObject> assembleBrickVersion1(String xbeeaddr){
			ArrayList<BricksUpdateObject> retval = null;
			if (isXbeeAddressValid(xbeeaddr)){
				retval  = new ArrayList<BricksUpdateObject>();
				BricksUpdateObject buoA0 = new BricksUpdateObject(xbeeaddr, "A0");
				buoA0.setPushpull(CONTSTANTINTERFACE.BRICK_TYPE_PUSH);
				buoA0.setBricktype(CONTSTANTINTERFACE.BRICK_TYPE_DIGITAL_IO);
				buoA0.setBrickportid("A0");
				retval.add(buoA0);
				
				BricksUpdateObject buoA1 = new BricksUpdateObject(xbeeaddr, "A1");
				buoA1.setPushpull(CONTSTANTINTERFACE.BRICK_TYPE_PUSH);
				buoA1.setBricktype(CONTSTANTINTERFACE.BRICK_TYPE_DIGITAL_IO);
				buoA1.setBrickportid("A1");
				retval.add(buoA1);
				
				// Unlike the other four entries, whose second constructor argument equals their
				// port id, this one passes a fixed sensor id while its port id is OW.
				BricksUpdateObject buoOW = new BricksUpdateObject(xbeeaddr, "28040F0105000017");
				buoOW.setBricktype(CONTSTANTINTERFACE.BRICK_TYPE_OW_TEMPERA);
				buoOW.setPushpull(CONTSTANTINTERFACE.BRICK_TYPE_PULL);
				buoOW.setBrickportid(CONTSTANTINTERFACE.BRICK_PORT_ID_OW);
				retval.add(buoOW);
				
				BricksUpdateObject buob0 = new BricksUpdateObject(xbeeaddr, "B0");
				buob0.setPushpull(CONTSTANTINTERFACE.BRICK_TYPE_OUT);
				buob0.setBricktype(CONTSTANTINTERFACE.BRICK_TYPE_DIGITAL_IO);
				buob0.setBrickportid("B0");
				retval.add(buob0);
				
				BricksUpdateObject buob1 = new BricksUpdateObject(xbeeaddr, "B1");
				buob1.setPushpull(CONTSTANTINTERFACE.BRICK_TYPE_OUT);
				buob1.setBricktype(CONTSTANTINTERFACE.BRICK_TYPE_DIGITAL_IO);
				buob1.setBrickportid("B1");
				retval.add(buob1);				
			}			
			return retval;		
		}

		
		/**
		 * Requests the sensors and ports either from the base station or from an XBee radio.
		 * @param xbeeaddr BASESTATION or XBEEADDRESS leading in assembling BricksUpdateObjects
		 * @return the list of BricksUpdateObjects, or null if the address is null or empty
		 */
		public ArrayList<BricksUpdateObject> requestBrickSensorsAndPorts(String xbeeaddr){
			ArrayList<BricksUpdateObject> filteredlist = null;
			if (xbeeaddr == null || xbeeaddr.isEmpty()){
				logger.error("ADDRESS IS EMPTY OR NULL - NOT ALLOWED - EITHER XBEE RADIO ADDRESS OR BASESTATION");
				return filteredlist;
			} 
			// Matching is case-insensitive, so "basestation" also takes the local path; any other
			// non-empty string is treated as a radio address without being validated here.
			if (xbeeaddr.equalsIgnoreCase(CONTSTANTINTERFACE.MODULE_ADDRESS_BASESTATION)){
				filteredlist = requestBrickSensorsAndPortsOnBaseStation();
			} else {
				filteredlist = requestBrickSensorsAndPortsOnRadio(xbeeaddr);
			}return filteredlist;
		}

		
		/**
		 * Each id returned by readSensorList becomes one temperature brick on port OW, with unique
		 * id "BASESTATION_" plus that id, so id "x1" gives "BASESTATION_x1". An empty sensor list
		 * yields an empty, non-null result.
		 */
		public ArrayList<BricksUpdateObject> requestBrickSensorsAndPortsOnBaseStation(){
			ArrayList<BricksUpdateObject> fullist = new ArrayList<BricksUpdateObject>();
			DSSensor bs = new DSSensor();
			ArrayList<String> res = bs.readSensorList();
			for (int o=0;o<res.size();o++){
				BricksUpdateObject e = new BricksUpdateObject();
				e.setBricktype(CONTSTANTINTERFACE.BRICK_TYPE_OW_TEMPERA);
				e.setBrickportid(CONTSTANTINTERFACE.BRICK_PORT_ID_OW);
				e.setBrickuniqueid(CONTSTANTINTERFACE.MODULE_ADDRESS_BASESTATION + "_" + res.get(o));
				fullist.add(e);
			}return fullist;}

		
		public ArrayList<BricksUpdateObject> requestBrickSensorsAndPortsOnRadio(String xbeeaddr){
			XBeeFileFacade xf = new XBeeFileFacade();
			ArrayList<BricksUpdateObject> fullist = xf.requestBrickSensorsAndPorts(xbeeaddr);
			// only the digital IO ports 0..2 are kept
			ArrayList<BricksUpdateObject> filteredlist = removeOIPorts(fullist, 3);
			return filteredlist;
			}

		
		/**
		 * Returns a new list in the order of fullist. A digital IO entry must have a two-character
		 * port id whose second character is the port number, and it is kept only if that number is
		 * below portsToLeave: with 3, "B2" stays and "A3" is dropped. Entries of any other type
		 * pass unchanged. A portsToLeave of 0 drops every digital IO entry, and a negative value
		 * throws before the list is read.
		 */
		private ArrayList<BricksUpdateObject> removeOIPorts(ArrayList<BricksUpdateObject> fullist, int portsToLeave){
			ArrayList<BricksUpdateObject> retval = new ArrayList<BricksUpdateObject>();
			if (portsToLeave < 0){
				throw new RuntimeException("ERROR: CONFIG NOT CORRECT - NEED TO AHVE AT LEAST ZERO OI PORTs - BUT [" + portsToLeave + "] WAS SELECTED");
			}
			for (int i=0;i<fullist.size();i++){
				BricksUpdateObject ob = fullist.get(i);
				String brickPortId = ob.getBrickportid();
				String brickType = ob.getBricktype();
				if (brickType.equalsIgnoreCase(CONTSTANTINTERFACE.BRICK_TYPE_DIGITAL_IO)){
					// The id is expected as a letter plus one digit, so only the last character is
					// parsed; "A10" fails here rather than being read as port 10.
					if (brickPortId.length() != 2){
						throw new RuntimeException("ERROR: BIRCKPORT ID IS SUPPOSED TO HAVE 2 LENGTH - BUT is [" + brickPortId + "] CHECK BRICK [" + ob + "]");
					}
					String numberStr = brickPortId.substring(1);
					try {
						int number = new Integer(numberStr);
						if (number < portsToLeave){
							retval.add(ob);
						}
					} catch (NumberFormatException exc){
						throw new RuntimeException("ERROR: [" + brickPortId + "] - CAN NOT EXTRACT NUMBER OF PORT - CHECK BRICK [" + ob + "]");
					}
				} else {
					retval.add(ob);
				}
			}return retval;}

		
		/**
		 * Nine entries, with "OW" listed three times, so getCountSupported returns 3 for "OW" and
		 * 1 for each A or B port.
		 */
		public ArrayList<String> getSupportedPorts(){
			ArrayList<String> list = new ArrayList<String>();
			list.add("A0");
			list.add("A1");
			list.add("A2");
			list.add("B0");
			list.add("B1");
			list.add("B2");
			list.add("OW");
			list.add("OW");
			list.add("OW");
			return list;
		}

		
		/**
		 * Counts exact, case-sensitive matches in getSupportedPorts: "OW" gives 3, "B2" gives 1,
		 * and "b2" or "C0" gives 0. Names longer than two characters, and null or empty names,
		 * throw instead of returning 0.
		 */
		public int getCountSupported(String portname){
			if (portname == null || portname.isEmpty()){
				throw new RuntimeException("ERROR: PORT OR SENSOR CAN NOT BE NULL OR EMPTY - EXPECTED IS SOMETHING LIKE A0, OW B2 etc");
			}
			if (portname.length() > 2){
				throw new RuntimeException("ERROR: PORT OR SENSOR ID CAN NOT BE LONGER THAN 2 CHARACTERS BUT IS [" + portname + "] - e.G. LENGTH = [" + portname.length() + "]");
			}
			int count = 0;
			ArrayList<String> list = this.getSupportedPorts();
			Iterator<String> list_it = list.iterator();
			while (list_it.hasNext()){
				String elem = list_it.next();
				if (elem.equals(portname)){
					count++;
				}
			}return count;}


}
