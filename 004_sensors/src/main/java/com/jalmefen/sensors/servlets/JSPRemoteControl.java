/*
 * Serves the remote-control page for output ports of sensor bricks. A GET, once the user may
 * access the page, loads the latest values and the brick list, builds the list of active output
 * ports and the list of shown output bricks, stores both in the session with the ON/OFF dropdown
 * choices, marks discovered nodes read from system properties, and forwards to remotecontrol.jsp.
 * A POST checks a command, port and value, sends the set-output command to the XBee facade, then
 * polls the brick values table for a fresh reading and answers with one JSON line. Both handlers
 * log their duration to a separate timing logger.
 */
package com.jalmefen.sensors.servlets;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.sensors.businesslogic.PrepareBricksView;
import com.jalmefen.sensors.xbee.facade.XBeeFileFacade;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.FoundBricksDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class JSPRemoteControl extends JSPAbstractTMOR {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(JSPRemoteControl.class);
	/**
	 * Receives one tab-separated line per request with handler name, duration in milliseconds,
	 * session id, start and end times, permission flag and principal.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger");

	public JSPRemoteControl() {
		super();
	}


	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("======>> @ REMOTECONTROL PAGE doGet");
		long start = System.currentTimeMillis();
		// The superclass GET handling runs before the permission check; if access is denied,
		// nothing is forwarded here and only the timing line is written.
		super.doGet(request, response);

		HttpSession session = request.getSession(true);
		boolean permitted = this.canUserAccessPage();
		if (permitted == true) {
			this.doGetInterna(request, response);
		}

		long end = System.currentTimeMillis();
		Subject currentUser = SecurityUtils.getSubject();
		Object username = currentUser.getPrincipal();

		long time = end - start;
		loggerTiming.info("TIMING\t" + "JSPRemoteControl.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end + "\t" + permitted + "\t"
		        + username);
		logger.info("<<====== @ REMOTECONTROL PAGE doGet time=" + time);

	}

	/**
	 * Builds the page model and forwards; the returned session is the same one the caller already
	 * fetched. The order matters: a pending value change is checked against the list left in the
	 * session by the previous request, before this request rebuilds and replaces that list.
	 */
	private HttpSession doGetInterna(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		PrepareBricksView pbv = new PrepareBricksView();
		/* ACT DATA TO SHOW */
		String message = "Remote Control";
		HttpSession session = request.getSession(true);

		/*
		 * PUT HERE THE PROCESSING FOR ONE INPUT PORT VALUE CHANGE
		 * 
		 * we know that:  idofthebrickport is unique!
		 */
		String idofthebrickport = request.getParameter("idofthebrickport");
		String newvaltoset = request.getParameter("newvaltoset");
		// Only a non-empty idofthebrickport triggers the change path; activeoutputportlist must
		// then already be in the session, so a request carrying this parameter before any page
		// load on the session throws.
		if (idofthebrickport != null && idofthebrickport.isEmpty() == false) {
			logger.info("WE HAVE TO CHANGE THE VALUE OF AN OUTPUT PORT " + idofthebrickport);
			logger.info("SET OUTPUT PORT TO " + newvaltoset);

			/*
			 *  GET THE LIST FROM THE SESSION
			 */
			Object obj = session.getAttribute("activeoutputportlist");
			if (!(obj instanceof ArrayList)) {
				throw new RuntimeException("ERROR: WE EXPECTED TO HAVE A TYPE ArrayList IN THE SESSION - BUT IT IS ["
				        + (obj == null ? null : obj.getClass()) + "] - CHECK WHAT IS COMMING BACK FROM A CHANGE VALUE COMMAND IN JSPRemote");
			}
			ArrayList<SensorValueDataObject> ourlist = (ArrayList<SensorValueDataObject>) obj;

			/*
			 * GET THE ACCORDING OBJECT
			 */
			SensorValueDataObject ourobj = null;
			// Linear search by brick id; the first match wins, relying on ids being unique in the
			// list.
			for (int i = 0; i < ourlist.size(); i++) {
				SensorValueDataObject anobj = ourlist.get(i);
				if (anobj.getBrickid().equals(idofthebrickport)) {
					ourobj = anobj;
					break;
				}
			}
				/*
				 * NOT FOUND!
				 */
				if (ourobj == null) {
					throw new RuntimeException("ERROR: WE EXPECTED TO FIND A BRICKSOBJECT WITH ID [" + idofthebrickport
					        + "] - BUT WE DIDN'T - CHECK THE idofthebrickport PARAMETER COMMING BACK FROM A CHANGE VALUE COMMAND IN JSPRemote");
				}

				/*
				 * COMPARE THE OLD AND THE NEW VALUE
				 */
				BigDecimal oldVal = ourobj.getVal().setScale(0, BigDecimal.ROUND_HALF_EVEN);
				// newvaltoset must parse as a decimal, so a null or non-numeric value throws here.
				// Both values are rounded to whole numbers with half-even rounding, so 0.5 becomes
				// 0 and 1.5 becomes 2.
				BigDecimal newVal = new BigDecimal(newvaltoset);
				newVal = newVal.setScale(0, BigDecimal.ROUND_HALF_EVEN);
				oldVal.compareTo(newVal);

		}

		/*
		 * SAVE A BRICK TO THE DATABASE
		 */
		String addToDB = request.getParameter("addToDB");
		// Runs before the lists below are read from the view helper, and the parameter is passed
		// on unchanged.
		if (addToDB != null && addToDB.isEmpty() == false) {
			pbv.addBrickToDB(addToDB);
		}

		/*
		 * Get the latest values of all active bricks from the DB
		 */
		ArrayList<SensorValueDataObject> activeport = (ArrayList<SensorValueDataObject>) pbv.getLatestValuesForActiveBrick();

		/*
		 * GET LIST OF ACTIVE OUTPUT PORTS ONLY
		 */
		ArrayList<SensorValueDataObject> activeOutputPort = new ArrayList<SensorValueDataObject>();
		ArrayList<BricksDataObject> allbricks = (ArrayList<BricksDataObject>) pbv.listAllOutputPorts();
		ArrayList<BricksDataObject> allOutputPortsbricks = new ArrayList<BricksDataObject>();

		/*
		 *  GET ALL THE ACTIVE ELEMENTS FROM THE BASE LIST
		 */
		for (int i = 0; i < activeport.size(); i++) {
			SensorValueDataObject obj = activeport.get(i);
			if (obj.getStatus().equalsIgnoreCase("Active") && obj.getMode().equalsIgnoreCase("out")) {
				activeOutputPort.add(obj);
			}
		}

		/*
		 *  GET THE ACTIVE OUTPUT PORTS FROM THE LIST OF ALL BRICKS
		 */
		for (int i = 0; i < allbricks.size(); i++) {
			BricksDataObject bdo = allbricks.get(i);
			boolean foundElement = false;
			if (bdo.getStatus() == 1 && bdo.getPushpull().equalsIgnoreCase("out")) {
				/*
				 * CHECK THAT THE ELEMENT IS NOT CONTAINED IN THE SHORT LIST
				 */
				for (int j = 0; j < activeport.size(); j++) {
					SensorValueDataObject isIn = activeport.get(j);
					if (isIn.getTechid().equals(bdo.getUniqueId())) {
						foundElement = true;
						break;
					}
				}

				if (foundElement == false) {
					SensorValueDataObject newObjToAdd = new SensorValueDataObject(bdo);
					activeOutputPort.add(newObjToAdd);
				}
			}
		}

		/*
		 *  ALL OUTPUT BRICKS
		 *  We only want to show
		 *  1 - active
		 *  0 - inactive
		 *  -1 (deleted) is skipped
		 *  
		 *  every other status is bad
		 */
		for (int i = 0; i < allbricks.size(); i++) {
			BricksDataObject bdo = allbricks.get(i);
			if (bdo.getPushpull().equalsIgnoreCase("out") && bdo.getStatus() == 1) {
				allOutputPortsbricks.add(bdo);
			} else if (bdo.getPushpull().equalsIgnoreCase("out") && bdo.getStatus() == 0) {
				allOutputPortsbricks.add(bdo);
			} else if (bdo.getPushpull().equalsIgnoreCase("out") && bdo.getStatus() == -1) {
				/*
				 * DELETED - NOT SHOWN
				 */
			} else {
				throw new DataInconsistentRuntimeException("ERROR: THE BRick with Tech Id [" + bdo.getUniqueId()
				        + "] HAS THE  STATUS  [" + bdo.getStatus()
				        + "] THAT IS NOT KNOWN - SUPPORTED ARE DELETED, ACTIVE AND INACTIVE");
			}
		}

		session.setAttribute("brickssensorlistall", allOutputPortsbricks);

		// This list is read again by the change path at the top of this method on the next request
		// of the same session.
		session.setAttribute("activeoutputportlist", activeOutputPort);

		/*
		 *  DEFINE SOME HARDCODED IN HERE
		 */
		List<String[]> iovalue_dropdownlist = new ArrayList<String[]>();
		// Each pair is option value then label; the values carry four decimals, while the change
		// path rounds to whole numbers before comparing.
		String[] com1 = {"1.0000", "1 - ON"};
		String[] com2 = {"0.0000", "0 - OFF"};
		iovalue_dropdownlist.add(com1);
		iovalue_dropdownlist.add(com2);
		session.setAttribute("DROP_DOWN_IO_VALS", iovalue_dropdownlist);

		/*
		 * SOME SYS OUT
		 */
		this.displayRequestAttributes(request);
		this.displayProperties();

		/*
		 * 
		 * GET NODES DISCOVERED AND PUT THE INTO A LIST BY READING THE PROPERTIES
		 */
		ArrayList<FoundBricksDataObject> listofnodes = this.readNewlyDiscoveredNodes(request);
		for (int i = 0; i < listofnodes.size(); i++) {
			FoundBricksDataObject obj = listofnodes.get(i);

			for (int j = 0; j < allbricks.size(); j++) {
				BricksDataObject brick = allbricks.get(j);
				String dbname = brick.getBrickuniqueid();
				String objname = obj.getBrickuniqueId();
				if (dbname.contains(objname)) {
					obj.setStatus("1");
					break;
				} else {
					obj.setStatus("0");
				}
			}
		}
		/*
		 * 
		 * PIPE TO ATTRIBUTE
		 */
		request.setAttribute("nodelist", listofnodes);

		request.setAttribute("message", message);
		// forward hands the response to the JSP, so nothing may be written to the response after
		// this call.
		request.getRequestDispatcher("remotecontrol.jsp").forward(request, response);
		return session;
	}

	/*
	 * Reads the system properties ndkey1, ndkey2, ... until one is missing or empty
	 */
	private ArrayList<FoundBricksDataObject> readNewlyDiscoveredNodes(HttpServletRequest request) {
		ArrayList<FoundBricksDataObject> retval = new ArrayList<FoundBricksDataObject>();
		String keypre = "ndkey";
		int keyCounter = 0;
		String keyValue = "";
		while (keyValue != null) {
			keyCounter++;
			String key = keypre + keyCounter;
			keyValue = System.getProperty(key);
			if (keyValue == null || keyValue.isEmpty()) {
				break;
			}
			FoundBricksDataObject fbdo = new FoundBricksDataObject(key, keyValue);
			retval.add(fbdo);
		}
		return retval;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		logger.info("======>> @ REMOTECONTROL PAGE doPost");
		long start = System.currentTimeMillis();
		super.doGet(request, response);

		// The reply is JSON; on invalid input, denied access or another command nothing is
		// written, leaving an empty body.
		response.setContentType("application/json; charset=UTF-8;");
		PrintWriter out = response.getWriter();
		String command = request.getParameter("commando");
		logger.info("commando: " + command);

		String valueOfPort = request.getParameter("valueOfPort");
		logger.info("valueOfPort: " + valueOfPort);

		String port = request.getParameter("port");
		/*
		 * BEISPIEL:  0013a200400a4a0a_B0 ODER
		 *            BaseStation_B3
		 */
		logger.info("port: " + port);

		boolean isInputValid = isValidInput(command, port, valueOfPort);
		logger.info("isInputValid: " + isInputValid);
		// All three conditions must hold; isValidInput already requires the same command, and the
		// brick is looked up again below so its unique id can be used for the value query.
		if (isInputValid && this.canUserAccessPage() && command.equals("savechangeOutputPort")) {
			sendCommandToXBee(command, port, valueOfPort);

			Date d = new Date();
			int count = 0;
			BricksValueDataObject bvdo = null;
			// The reading window starts twenty seconds before now, since Date.getTime is in
			// milliseconds, so a reading stored shortly before the command also counts.
			long nowlong = d.getTime() - 20000;
			Timestamp now = new Timestamp(nowlong);
			BricksValueFacade bvf = new BricksValueFacade();
			BricksFacade bf = new BricksFacade();
			List<BricksDataObject> bdo_l = bf.findBrickByBrickUniqueId(port);
			// The same lookup passed validation a moment earlier, so these checks catch a change
			// in the table between the two lookups.
			if (bdo_l == null || bdo_l.isEmpty()) {
				throw new RuntimeException("ERROR: NO BRICK WITH BRICK ID [" + port + "] FOUND IN DB");
			}

			if (bdo_l.size() > 1) {
				throw new RuntimeException("ERROR: WE FOUND [" + bdo_l.size() + "] INSTANCES WITH BRICK ID [" + port
				        + "] IN DB - EXPECTED IS 1 NOT [" + bdo_l.size() + "]");
			}
			BricksDataObject bdo = bdo_l.get(0);

			// Polls until a value is found. Each empty result waits via sleepSomeTime(10000)
			// before the next try; once count exceeds 10 with nothing found, that is after the
			// eleventh empty query and wait, the brick's last stored value is sent instead and the
			// loop ends.
			do {
				count++;
				Collection<BricksValueDataObject> retval = bvf.findBrickValueForBrickUniqueIDAfterTimestamp(bdo
				        .getUniqueId(), now);
				logger.info("count= " + count + "\tnow= " + now + "\tport= " + port + "\ttechId= " + bdo.getUniqueId()
				        + "\tretval.size= " + retval.size());

				// With one or more matches the last element is taken, and the cast assumes the
				// facade returns an ArrayList; the JSON line holds port, reading value, creation
				// timestamp and techid.
				if (retval.size() == 1) {
					ArrayList tempArrayList = (ArrayList<BricksValueDataObject>) retval;
					bvdo = (BricksValueDataObject) tempArrayList.get(tempArrayList.size() - 1);
					out.println("{\"port\": \"" + port + "\", \"value\": \"" + bvdo.getReadingvalue()
					        + "\",\"readingts\": \"" + bvdo.getCreatedtimestamp() + "\",\"techid\": \""
					        + bdo.getUniqueId() + "\"}");

				} else if (retval.size() > 1) {
					ArrayList tempArrayList = (ArrayList<BricksValueDataObject>) retval;
					bvdo = (BricksValueDataObject) tempArrayList.get(tempArrayList.size() - 1);
					out.println("{\"port\": \"" + port + "\", \"value\": \"" + bvdo.getReadingvalue()
					        + "\",\"readingts\": \"" + bvdo.getCreatedtimestamp() + "\",\"techid\": \""
					        + bdo.getUniqueId() + "\"}");
				} else {
					sleepSomeTime(10000);
				}

				if (count > 10 && bvdo == null) {
					// Without any stored value for the brick the request fails with an exception
					// instead of a JSON reply.
					BricksValueDataObject bvdo_last = bvf.findLastBrickValueForBrick(bdo.getUniqueId());
					if (bvdo_last == null) {
						throw new RuntimeException("ERROR: THE BRICK WITH UNIQUE ID [" + bdo.getUniqueId()
						        + "] HAS NO LAST VALUE - CHECK bricksvaluet TABLE ");
					}
					out.println("{\"port\": \"" + port + "\", \"value\": \"" + bvdo_last.getReadingvalue()
					        + "\",\"readingts\": \"" + bvdo_last.getCreatedtimestamp() + "\",\"techid\": \""
					        + bdo.getUniqueId() + "\"}");
					break;
				}
			} while (bvdo == null);

		}
		// Timing is logged whether or not the command ran; permission is evaluated again here for
		// the log line.
		HttpSession session = request.getSession(true);
		long end = System.currentTimeMillis();
		Subject currentUser = SecurityUtils.getSubject();
		Object username = currentUser.getPrincipal();
		boolean permitted = this.canUserAccessPage();

		long time = end - start;

		loggerTiming.info("TIMING\t" + "JSPRemoteControl.doPost()\t" + time + "\t" + session.getId() + "\t" + start
		        + "\t" + end + "\t" + permitted + "\t" + username);
		logger.info("<<====== @ REMOTECONTROL PAGE doPost time= " + time);

	}// END doPost()

	/**
	 * Returns true whenever it returns at all, since every rejection throws instead. Only
	 * savechangeOutputPort with a port containing an underscore reaches the facade, which gets the
	 * radio address, the port part and the value string as given.
	 */
	private boolean sendCommandToXBee(String commando, String port, String portvalue) {

		logger.info("----> sendCommandToXBee(" + commando + ", " + port + ", " + portvalue + ")");

		boolean retval = true;
		XBeeFileFacade xf = new XBeeFileFacade();
		if (commando.equals("savechangeOutputPort")) {
			/*
			 * RADIO, PORT
			 */
			if (port.contains("_")) {
				/*
				 * ====================================================================================
				 * BEISPIEL:  0013a200400a4a0a_B0 ODER BaseStation_B3
				 * ====================================================================================
				 */
				ArrayList<String> addr = this.processRadioAndPortToXBeeAddressAndPortNumber(port);
				xf.sendSetOutPutPort(addr.get(0), addr.get(1), portvalue);
			} else {
				logger.error("ERROR: THE PORT ADDRESS [" + port
				        + "] IS NOT KNOWN - WE EXPECT SOMETHING LIKE 0013a200400a4a0a_B0");
				throw new BadDataInputRuntimeException(
				        "ERROR: THE PORT ADDRESS ["
				                + port
				                + "] IS NOT KNOWN - WE EXPECT SOMETHING LIKE 0013a200400a4a0a_B0");
			}
		} else {
			logger.error("ERROR: THE COMMAND [" + commando + "] IS NOT SUPPORTED");
			throw new BadDataInputRuntimeException("ERROR: THE COMMAND [" + commando + "] IS NOT SUPPORTED");
		}
		
		logger.info("<---- sendCommandToXBee(" + commando + ", " + port + ", " + portvalue + ")");
		return retval;
	}// END sendCommandToXBee()

	/**
	 * Splits at the first underscore into radio and port: BaseStation_B3 gives [BaseStation, B3],
	 * with the radio kept as typed whatever its case, while 0013a200400a4a0a_B0 gives the
	 * converted radio address and B0. Everything after the first underscore, further underscores
	 * included, becomes the port.
	 */
	private ArrayList<String> processRadioAndPortToXBeeAddressAndPortNumber(String radioAndPort) {
		ArrayList<String> retval = new ArrayList<String>();

		int index = radioAndPort.indexOf("_");
		if (index < 0) {
			throw new BadDataInputRuntimeException("ERROR: THE XBEE RADIO AND PORT ADDRESS DOES NOT CONTAIN _ CHARACTER");
		}

		String radioaddress = "";
		String radioaddressCompact = radioAndPort.substring(0, index);
		String port = radioAndPort.substring(index + 1, radioAndPort.length());

		if (radioaddressCompact.equalsIgnoreCase("BASESTATION")) {
			radioaddress = radioaddressCompact;
		} else {
			/*
			 * MUST CONVERT INTO A LONG ADDRESS
			 */
			radioaddress = this.transfromCompactXBeeAddressToLongAddress(radioaddressCompact);
		}

		retval.add(radioaddress);
		retval.add(port);

		return retval;
	}// END processRadioAndPortToXBeeAddressAndPortNumber()

	/**
	 * Accepts only 16 or 14 characters and throws otherwise; the characters themselves are not
	 * checked to be hex digits.
	 */
	private String transfromCompactXBeeAddressToLongAddress(String compact) {
		String retval = "";
		/*
		 * 0013a20040a4d791
		 * 0013a2004112a1ed
		 */
		if (compact.length() != "0013a20040a4d791".length() && compact.length() != 14) {
			throw new RuntimeException("ERROR: SOMETHING IS WRONG WITH THE RADIO ADDRESS [" + compact
			        + "] - CHECK THAT IT IS COMAPCT LIKE 0013a200400a4a0a");
		}

		/*
		 * FORMAT
		 * 0x00,0x13,0xa2,0x00,0x40,0xa4,0xd7,0x91
		 */
		int counter = 0;
		String finalAddr = "";

		// Copies one character per pass and adds a space after every second, grouping into pairs.
		// For 0013a20040a4d791 this gives 00 13 a2 00 40 a4 d7 91 with a trailing space, which
		// trim removes before each space becomes ,0x and a leading 0x is added, giving the format
		// shown above. A 14-character address yields seven groups.
		for (int v = 0; v < compact.length(); v++) {
			finalAddr += compact.substring(counter, (counter + 1));
			counter += 1;
			if (counter % 2 == 0) {
				finalAddr += " ";
			}
		}//END FOR V

		String insertX = finalAddr.trim();

		insertX = insertX.replace(" ", ",0x");
		retval = "0x" + insertX;

		return retval;
	}// END transfromCompactXBeeAddressToLongAddress()

	/**
	 * Collects all failures into one flag without throwing: every value must be non-empty, the
	 * value must parse as a decimal, the port must match exactly one brick in the database, and
	 * the command must be savechangeOutputPort. The database is queried only if the earlier checks
	 * passed. The result of intValue is discarded, so only the parse matters and 1.7 is accepted.
	 */
	private boolean isValidInput(String commando, String port, String portvalue) {
		boolean retval = true;

		if (commando == null || commando.isEmpty()) {
			retval = false;
		}
		if (port == null || port.isEmpty()) {
			retval = false;
		}
		if (portvalue == null || portvalue.isEmpty()) {
			retval = false;
		}

		if (retval == true) {
			try {
				new BigDecimal(portvalue).intValue();
			} catch (NumberFormatException nfe) {
				retval = false;
				logger
				        .info("INPUTVALUE NOT CORRECT: EXPECTED IS A NUMBER BUT WE RECIVED ["
				                + portvalue
				                + "] FOR THE PORTVALUE - CHECK CHANGE VALUE ON HTML PAGE INPUT FIELD");
			}
		}

		if (retval == true) {
			BricksFacade bf = new BricksFacade();
			List<BricksDataObject> resultFromDBSearch = bf.findBrickByBrickUniqueId(port);
			if (resultFromDBSearch.size() > 1) {
				retval = false;
				logger.info("INPUTVALUE port NOT CORRECT: EXPECTED IS A UNIQUE BRICK ID BUT [" + port
				        + "] REUTRNS [" + resultFromDBSearch.size() + "] FROM THE DB");
			} else if (resultFromDBSearch.size() == 0) {
				retval = false;
				logger.info("INPUTVALUE port NOT CORRECT: NO BRICK WITH UNIQUE ID BUT [" + port
				        + "] FOUND E.G. SIZE = [" + resultFromDBSearch.size() + "] - CHECK DB AND CHECK INPUT VALUE");
			}
		}

		if (retval == true && commando.equals("savechangeOutputPort") == false) {
			retval = false;
			logger.info("INPUTVALUE commando NOT CORRECT: THE COMMAND [" + commando + "] IS NOT SUPPORTED");
		}
		return retval;
	}// END isValidInput()

	/**
	 * Prints each request attribute name and value, tab-separated, between two rule lines.
	 */
	private void displayRequestAttributes(HttpServletRequest request) {
		System.out
		        .println("===================================================================================================================================");
		Enumeration<String> names = request.getAttributeNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			System.out.println(name + "\t" + request.getAttribute(name));
		}

		System.out
		        .println("===================================================================================================================================");
	}// END displayRequestAttributes()

	/**
	 * Prints every system property, including any ndkey entries read later for discovered nodes,
	 * between rule lines prefixed PP.
	 */
	private void displayProperties() {
		System.out
		        .println("PP ===================================================================================================================================");
		Properties names = System.getProperties();
		Iterator<String> d = names.stringPropertyNames().iterator();

		while (d.hasNext()) {
			String name = d.next();
			System.out.println(name + "\t" + System.getProperty(name));
		}
		System.out
		        .println("PP ===================================================================================================================================");
	}// END displayProperties()
}
