/*
 * Handles GET requests for the brick "kick" page. It loads every push brick from the database and
 * publishes the list in the servlet context and the session. When all three form fields arrive and
 * no command is given, it writes a tab-separated event trigger file into a configured directory.
 * When the command "preload" arrives without form input, it regenerates the brick JSON data files
 * instead. It then sets the display attributes and forwards to kickbrick.jsp. Each preload step is
 * gated by the property preloadpullbrickjsonfiles, which must read YES or NO.
 */
package com.jalmefen.sensors.servlets.manage;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.filetrigger.CreateJsonFileForDataPull;
import com.jalmefen.sensors.filetrigger.CreateJsonFileForDataPushEvent;
import com.jalmefen.tmor.serial.filetrigger.FileMonitorFromBrickSingleton;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class JSPKickBrick
 */
public class JSPKickBrick extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Key for the push-brick list, used for both the servlet-context attribute and the session
	 * attribute.
	 */
	private static String VAL_PUSHBRICKS = "VAL_PUSHBRICKS";
	/**
	 * Session key for the moment the request was handled.
	 */
	private static String VAL_NOW = "VAL_NOW";
	/**
	 * Key for a request attribute; the literal "VAL_VALUE" in the trigger branch names the same
	 * attribute, so the correlation ids set later replace the submitted value before the forward.
	 */
	private static String VAL_VALUE = "VAL_VALUE";
	private static Logger logger = Logger.getLogger(JSPKickBrick.class);
       
    /**
     * @see HttpServlet#HttpServlet()
     */
    public JSPKickBrick() {
        super();
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// Reloaded on every GET before the input is handled, so the error banner always reflects
		// the current database contents.
		List<BricksDataObject> pushbricks = loadAllPushBricksToAppCtx();
		// An empty list shows the "no push brick" block; otherwise both error blocks are hidden.
		if(pushbricks.size()==0)
			displayErrorMsg(request, "no_push_brick");
		else
			displayErrorMsg(request, "ok");
		
		// lets see if the user has entered something i.e. buid, ts and value
		boolean hasinput = readInUserInput(request);
		// Branch choice: preload runs only with no complete form input, and the trigger runs only
		// with complete input and no command; every other mix sets hasinput to "false", and with
		// neither input nor a command no hasinput attribute is set at all.
		String command = request.getParameter("command");
		if(hasinput || command!=null){
			// The three generators run in this order, and each throws a RuntimeException on a
			// property value other than YES or NO, so that failure stops the following steps and
			// the forward.
			if(hasinput == false && command.equals("preload")){
				preloadPullBrickJsonFiles();
				preloadPushBrickJsonFiles();
				preloadPushBrickJsonFilesShortView();
			}
			else if (hasinput == true && command==null && isFileNamePart(request.getParameter("inputbrickuid"))){
				
				// Only the brick id is checked for path characters; the timestamp and the value go
				// into the file content unchanged.
				FileMonitorFromBrickSingleton fm = FileMonitorFromBrickSingleton.getInstance();
				String filename = "";
				String buid = request.getParameter("inputbrickuid");
				String ts = request.getParameter("timestampofevent");
				String val = request.getParameter("valueofevent");
				// Example: brick id "B1" and generated id "X" give "B1___X.txt". This is appended
				// directly to the configured directory, so the property value must end with a
				// separator.
				filename += buid+"___";
				String id = new IDGenerator().getNewID();
				filename += id+".txt";
				String pathfilename = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick");
				pathfilename += filename;
				System.out.println("pull the brick by writing file into  "+pathfilename);
				// tab separated event record written as a trigger file
				String content = "1\t"+buid+"\tA\tHALL\t"+val+"\t"+ts+"\t"+1;
				fm.createFileAsEvent(pathfilename, content);
				
				// Lets the JSP show which file was written and for which brick.
				request.setAttribute("hasinput", "true");
				request.setAttribute("filename", pathfilename);
				request.setAttribute("VAL_VALUE", val);
				request.setAttribute("inputbrickuid2", buid);
			}
			else{
				request.setAttribute("hasinput", "false");
				request.setAttribute("filename", "");
			}
		}
		
		// Creates a session if none exists, so the list and the timestamp are always stored.
		HttpSession session = request.getSession(true);
		session.setAttribute(VAL_PUSHBRICKS,pushbricks);
		Date date = new Date();
		Timestamp now = new Timestamp(date.getTime());
		session.setAttribute(VAL_NOW,now);
		
		// create the correlation id's to send them to the user
		request.setAttribute(VAL_VALUE, createCorrelationId());	
		request.setAttribute(VAL_VALUE, createCorrelationId());	
		request.setAttribute(VAL_VALUE, createCorrelationId());	
				
		// Preselects the first push brick's id; with no push bricks, any earlier session value is
		// kept.
		if(!pushbricks.isEmpty()){
			String id = pushbricks.get(0).getBrickuniqueid();
			session.setAttribute("inputbrickuid",id);
		}
		// Attributes must all be set before this forward, because the JSP reads them only now.
		request.getRequestDispatcher("kickbrick.jsp").forward(request, response);
		
		
	}

	/**
	 * Asks a new IDGenerator for one correlation id on each call.
	 */
	private String createCorrelationId(){
		String retval = "";
		
		retval = new IDGenerator().createCorrelationID();
		
		return retval;
	}
	
	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}
	
	/**
	 * Returns true only when all three parameters are present; empty strings count as present.
	 */
	private boolean readInUserInput(HttpServletRequest request){
		boolean retval = true;
		
		String buid = request.getParameter("inputbrickuid");
		String ts = request.getParameter("timestampofevent");
		String val = request.getParameter("valueofevent");
		
		System.out.println("=========> "+buid);
		System.out.println("=========> "+ts);
		System.out.println("=========> "+val);
		
		if(buid==null || ts==null || val==null)
			retval = false;
		
		return retval;
	}

	/**
	 * Rejects null and any value containing '/', '\\' or NUL, so the brick id cannot add directory
	 * levels to the trigger file path.
	 */
	private static boolean isFileNamePart(String part) {
		return part != null && part.indexOf('/') < 0 && part.indexOf('\\') < 0 && part.indexOf('\0') < 0;
	}

	/**
	 * Maps a status keyword, compared case-insensitively, to CSS display values for two error
	 * blocks; an unknown keyword sets neither attribute.
	 */
	private void displayErrorMsg(HttpServletRequest request, String isbuidok) {
		
		if (isbuidok.equalsIgnoreCase("ok")) {
			request.setAttribute("error_message_no_push_brick", "display: none;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");
		} else if (isbuidok.equalsIgnoreCase("no_push_brick")) {
			request.setAttribute("error_message_no_push_brick", "display: block;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");
		} else if (isbuidok.equalsIgnoreCase("length_not_16")) {
			request.setAttribute("error_message_no_push_brick", "display: none;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: block;");
		}
	}
	
	/**
	 * Stores the fresh list in the servlet context, which every request and session shares, and
	 * returns what the context holds under that key.
	 */
	private List<BricksDataObject> loadAllPushBricksToAppCtx() {
		
		BricksFacade bf = new BricksFacade();
		List<BricksDataObject> allb = bf.findAllPushBricks();
		
		getServletContext().setAttribute(VAL_PUSHBRICKS, allb);

		// Unchecked cast; it relies on this key holding only the list stored just above.
		List<BricksDataObject> retval = (List<BricksDataObject>) getServletContext().getAttribute(VAL_PUSHBRICKS);

		return retval;
	}
	
	private void preloadPullBrickJsonFiles() {
		logger.info("----> InitServlet.preloadPullBrickJsonFiles()");
		// The value is compared case-insensitively, so "yes" and "No" are accepted too.
		String preload = PropertiesFileReader.getInstance().getProperty("preloadpullbrickjsonfiles");
		if(preload.equalsIgnoreCase("YES")){
			logger.debug("yes - preload Pull BrickJsonFiles()");
			BricksFacade bf = new BricksFacade();
			// look up all pull bricks
			List<BricksDataObject> bl = bf.findAllPullBricks();
			
			// write the min/max/avg json data file for each brick
			Iterator<BricksDataObject> bl_it = bl.iterator();
			while(bl_it.hasNext()){
				// call the converter for each brick
				BricksDataObject bdo = bl_it.next();
				CreateJsonFileForDataPull pushit = new CreateJsonFileForDataPull();
				// Example: if comformIDToJS turns the unique id into "abc", the file name is
				// "data_abc.json".
				String jsonfilename = "data_"+new IDGenerator().comformIDToJS(bdo.getUniqueId())+".json";
				logger.debug("creating json file ["+jsonfilename + "] ");
				pushit.createMinMaxAvgDataJsonFile(bdo, jsonfilename);
			}
		}
		else if(preload.equalsIgnoreCase("NO")){
			logger.debug("no we do not preloadPullBrickJsonFiles()");
		}
		else{
			throw new RuntimeException("ERROR: property preloadpullbrickjsonfiles has the value ["+preload+"] but only YES | NO is accepted");
		}
		logger.info("<---- InitServlet.preloadPullBrickJsonFiles()");
	}
	private void preloadPushBrickJsonFiles() {
		logger.info("----> InitServlet.preloadPushBrickJsonFiles()");
		// Gated by the same property as the pull-brick preload, so the two are switched on and off
		// together.
		String preload = PropertiesFileReader.getInstance().getProperty("preloadpullbrickjsonfiles");
		if(preload.equalsIgnoreCase("YES")){
			logger.debug("yes - preload Push BrickJsonFiles()");
			BricksFacade bf = new BricksFacade();
			// look up all push bricks
			List<BricksDataObject> bl = bf.findAllPushBricks();
			
			// write the min/max/avg json data file for each brick
			Iterator<BricksDataObject> bl_it = bl.iterator();
			while(bl_it.hasNext()){
				// call the converter for each brick
				BricksDataObject bdo = bl_it.next();
				
				// Push bricks here go through the same min/max/avg converter and file-name pattern
				// as pull bricks.
				CreateJsonFileForDataPull pushit = new CreateJsonFileForDataPull();
				String jsonfilename = "data_"+new IDGenerator().comformIDToJS(bdo.getUniqueId())+".json";
				logger.debug("creating json file ["+jsonfilename + "] ");
				pushit.createMinMaxAvgDataJsonFile(bdo, jsonfilename);
			}
		}
		else if(preload.equalsIgnoreCase("NO")){
			logger.debug("no we do not preloadPushBrickJsonFiles()");
		}
		else{
			throw new RuntimeException("ERROR: property preloadpullbrickjsonfiles has the value ["+preload+"] but only YES | NO is accepted");
		}
		logger.info("<---- InitServlet.preloadPushBrickJsonFiles()");
		
	}
	private void preloadPushBrickJsonFilesShortView() {
		logger.info("----> InitServlet.preloadPushBrickJsonFilesShortView()");
		// Gated by the same property as the other two preload methods.
		String preload = PropertiesFileReader.getInstance().getProperty("preloadpullbrickjsonfiles");
		if(preload.equalsIgnoreCase("YES")){
			logger.debug("yes - preload Push BrickJsonFiles()");
			BricksFacade bf = new BricksFacade();
			// look up all push bricks
			List<BricksDataObject> bl = bf.findAllPushBricks();
			
			// write the two hour window json data file for each active brick that has values
			Iterator<BricksDataObject> bl_it = bl.iterator();
			// A single value facade is reused for the count query of every brick.
			BricksValueFacade bvf = new BricksValueFacade();
			while(bl_it.hasNext()){
				// call the converter for each brick
				BricksDataObject bdo = bl_it.next();
				
				// Bricks with no stored values are skipped before their status is checked, so an
				// unexpected status on an empty brick does not throw.
				long count = bvf.countBrickValueByBrickUniqueID(bdo.getUniqueId());
				if(count>0){
					// Status 1 with type "01" gets the digital two-hour file, and status 1 with
					// any other type gets the analog one. Status 0 or -1 is skipped, and any other
					// status throws, which abandons the remaining bricks.
					if(bdo.getStatus()==1 && bdo.getBricktype().equals("01")){
						CreateJsonFileForDataPushEvent pushit = new CreateJsonFileForDataPushEvent();
						pushit.create2HoursWindowPushDigitalDataJsonFile(bdo);
					}
					else if(bdo.getStatus()==1 && !bdo.getBricktype().equals("01")){
						CreateJsonFileForDataPushEvent pushit = new CreateJsonFileForDataPushEvent();
						pushit.create2HoursWindowPushDataJsonFile(bdo);
					}
					else if(bdo.getStatus()==0 || bdo.getStatus()==-1){
						// do nothing
					}
					else{
						throw new RuntimeException("ERROR: BRICK ["+bdo+"] TYPE IS PUSH AND ACTIVE - BUT IT MUST BE EITHER ANALOG OR DIGITAL");
					}
				}
			}
		}
		else if(preload.equalsIgnoreCase("NO")){
			logger.debug("no we do not preloadPushBrickJsonFiles()");
		}
		else{
			throw new RuntimeException("ERROR: property preloadpullbrickjsonfiles has the value ["+preload+"] but only YES | NO is accepted");
		}
		logger.info("<---- InitServlet.preloadPushBrickJsonFilesShortView()");
	}
}
