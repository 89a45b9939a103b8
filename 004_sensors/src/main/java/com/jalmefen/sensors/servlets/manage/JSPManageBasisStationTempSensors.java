/*
 * Builds the management page for bricks and temperature sensors attached to the host. Each GET
 * loads the latest value per brick and the list of all bricks. It then optionally runs one action
 * chosen by the "action" parameter: an XBee radio scan, or reading every attached sensor. Results,
 * a timestamp and a new correlation id go into the session before forwarding to the JSP.
 * findBricks shows how a command reaches a brick: a tab-separated text file written into a
 * configured directory that a file monitor watches.
 */
package com.jalmefen.sensors.servlets.manage;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.jalmefen.sensors.businesslogic.PrepareBricksView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.xbee.facade.XBeeFileFacade;
import com.jalmefen.tmor.serial.filetrigger.FileMonitorFromBrickSingleton;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.tmor.serial.pi.DSSensor;
import com.jalmefen.tmor.serial.pi.dto.DSSensorResultDTO;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.SensorOverviewObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class JSPManageBasisStationTempSensors
 */
@SuppressWarnings("deprecation")
public class JSPManageBasisStationTempSensors extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * This key is used both as a session attribute in doGet and as a servlet-context attribute in
	 * loadAllBricksToAppCtx.
	 */
	private static String VAL_PUSHBRICKS = "VAL_PUSHBRICKS";
	private static String VAL_NOW = "VAL_NOW";
	/**
	 * The same name serves as the session attribute set in doGet and the request parameter read
	 * back in findBricks.
	 */
	private static String VAL_CORREL = "correlationvalue";
	private static String VAL_SEL_COMMAND = "selectedcommand";
	private static String VAL_LIST_COMMAND ="commandlist";
	private static String VAL_CMD_PARA ="commandparameter"; 
	/**
	 * One list per servlet instance, shared by every request the instance serves and exposed to
	 * each under "commandlist".
	 */
	private List<String[]> commandlist =new ArrayList<String[]>(); 

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Both lists are loaded before any action runs, so they show the state from before this
		// request's action.
		PrepareBricksView pbv =new PrepareBricksView();
		@SuppressWarnings("unchecked")
		ArrayList<SensorValueDataObject> pushbricks = (ArrayList<SensorValueDataObject>) pbv.getLatestValuesForEachBrick();
		@SuppressWarnings("unchecked")
		ArrayList<BricksDataObject> allbricks =(ArrayList<BricksDataObject>) pbv.listAllSensors();
		 
		
		String hasinput=readInUserInput(request);
		// readInUserInput returns null for a missing or empty "action", so plain navigation only
		// refreshes the page data.
		if(hasinput==null || hasinput.isEmpty() ) {
			//DO NOTHING -> user is navigation to this page 
		}
		else 
		{
			if(hasinput.equals("findbricks")) {
				HttpSession session = request.getSession(true);
				// Each scanned radio id becomes a BricksDataObject with only its unique id set.
				ArrayList<BricksDataObject> found = new ArrayList<BricksDataObject>();
				for (String radio : new XBeeFileFacade().requestScanForBrickRadios()) {
					BricksDataObject bdo = new BricksDataObject();
					bdo.setBrickuniqueid(radio);
					found.add(bdo);
				}
				session.setAttribute("bricksfoundinxbeenetwork", found);
			}
			else if(hasinput.equals("findattachedsensors")) {
				ArrayList<SensorOverviewObject> overviewlist =new ArrayList<SensorOverviewObject>(); 
				DSSensor pi_sensor =new DSSensor();
				// Sensors are read one at a time by id, so the request takes as long as all reads
				// together.
				ArrayList<String> listofsensors=pi_sensor.readSensorList();
				Iterator<String> listofsensors_it=listofsensors.iterator();
				 while(listofsensors_it.hasNext()) {
					 String id =listofsensors_it.next();
					 DSSensorResultDTO data =pi_sensor.readSensorValueWithID(id);
					 SensorOverviewObject displobj =new SensorOverviewObject(data); 
					 // Each entry is stamped when its own reading finishes, so entries in one list
					 // can differ by a few milliseconds.
					 displobj.setSincewhen(this.currentTimestamp());
					 overviewlist.add(displobj);
				 }
				HttpSession session = request.getSession(true);
				session.setAttribute("pisensors", overviewlist);

			}
			else {
				// Any unrecognised action clears the result flags the JSP reads.
				request.setAttribute("hasinput", "false");
				request.setAttribute("filename", "");
			}
		}
		
		
		HttpSession session = request.getSession(true);
		session.setAttribute(VAL_PUSHBRICKS, pushbricks);
		session.setAttribute("brickssensorlistall", allbricks);
		
		Date date =new Date();
		Timestamp now =new Timestamp(date.getTime());
		session.setAttribute(VAL_NOW, now);
		// A fresh correlation id is created on every GET; the page can send it back as the
		// parameter findBricks reads.
		session.setAttribute(VAL_CORREL, this.createCorrelationId());
		request.setAttribute(VAL_LIST_COMMAND, commandlist);
		
		
			session.setAttribute("isThisRuningonLinux", PropertiesFileReader.isRunEnvLinux());
			
		
		// The forward must come last, because the JSP reads every attribute set above.
		request.getRequestDispatcher("manage_basisstation_tempsensors.jsp").forward(request, response);
	 
	}//doGet
	
	 
	
	
	/**
	 * Sends a "findall" command to one brick by writing a file. The name is "COMMAND__", the brick
	 * id, "___", a new id and ".txt"; for brick "X" and id "7" that gives "COMMAND__X___7.txt". It
	 * returns the bare file name, while the request attribute "filename" holds the full path.
	 */
	private String findBricks(HttpServletRequest request) {
		System.out.println("----> findBricks()");
		
		FileMonitorFromBrickSingleton fm =FileMonitorFromBrickSingleton.getInstance();
		String filename ="COMMAND__";
	 
		String buid=request.getParameter("inputbrickuid");
		String val =request.getParameter("valueofevent");

		String selectedcommand="findall";
		String parameter =request.getParameter(VAL_CMD_PARA);
		if(parameter==null || parameter.isEmpty()) {
			// "_" stands in for a missing parameter so the body always keeps five tab-separated
			// fields.
			parameter="_";
		}
		String correlId =request.getParameter(VAL_CORREL);
		filename+=buid+"___"+new IDGenerator().getNewID()+".txt";
		
		String pathfilename =PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick");
		// The directory property is joined without a separator, so its value must end with one.
		pathfilename+=filename;
		// the command is sent by writing it as a text file into this directory 
		System.out.println ("send command by writing file into  "+pathfilename);
		Timestamp tsnow =currentTimestamp();
		String tsnowstr =tsnow.toString();
		System.out.println ("tsnowstr "+tsnowstr);
		
		//BODY: brick id, command, parameter, correlation id, timestamp (tab separated)
		String content =buid+"\t"+selectedcommand+"\t"+parameter+"\t"+correlId+"\t"+tsnowstr;
		
		fm.createFileAsEvent(pathfilename, content);
		request.setAttribute("hasinput", "true");
		request.setAttribute("filename", pathfilename);
		request.setAttribute("VAL_VALUE", val);
		request.setAttribute("inputbrickuid2", buid);
			
		request.setAttribute(VAL_SEL_COMMAND, selectedcommand);
		request.setAttribute("inputbrickuid", buid);
		
		System.out.println("<---- findBricks()");
		return filename;
	}//findBricks
	
	@SuppressWarnings("unused")
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
	}//doPost
	
	
	/**
	 * Returns the "action" parameter, or null when it is absent or empty.
	 */
	private String readInUserInput(HttpServletRequest request) {
		String retval=null;
		String action =request.getParameter("action");
		System.out.println ("action =========> "+action);
		if(action !=null && !action.isEmpty()) {
			retval=action;
		}
		else {
			//NO USER INPUT - retval is null
		}
		
		return retval;
	}//readInUserInput
	
	private Timestamp currentTimestamp() {
		  Date d  =new Date();
		  long millis =d.getTime();

		  Timestamp ts =new Timestamp(millis);
		  return ts;
		}
	
	private String createCorrelationId() {
		String retval = new IDGenerator().createCorrelationID();
		
		return retval;
	}
	
	@SuppressWarnings("unchecked")
	private List<BricksDataObject> loadAllBricksToAppCtx() 
	{ 
			BricksFacade bf =new BricksFacade();
		    List<BricksDataObject> allb =bf.findAllBricks();
		    this.getServletContext().setAttribute(VAL_PUSHBRICKS,allb);
		
		    List<BricksDataObject> retval = (List<BricksDataObject>) this.getServletContext().getAttribute(VAL_PUSHBRICKS);
		    return retval;
	}//loadAllBricksToAppCtx
	
	

}
