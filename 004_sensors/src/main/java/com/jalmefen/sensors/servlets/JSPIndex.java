/*
 * Builds the sensor dashboard page. On GET it optionally handles an `action` parameter, then
 * collects the latest values of push bricks. For each active push brick it generates a real-time
 * JS file and a matching script tag. It stores the brick list and recent rule actions in the
 * session, generates the stack chart files, and forwards to index.jsp for a logged-in user. POST
 * and servlet startup only log.
 */
package com.jalmefen.sensors.servlets;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.businesslogic.PrepareIndexView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.JSPLastActionDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class JSPIndex extends JSPAbstractTMOR {
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(JSPIndex.class);
	private static Logger loggerTiming = Logger.getLogger("timingLogger");

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		logger.info("======>> @ INDEX PAGE doGet");
		long start = System.currentTimeMillis();

		// Runs the inherited GET handling before any input is read or any attribute is set.
		super.doGet(request, response);
		
		// Only a non-empty action goes into this branch. For example,
		// ?action=RecalcCollectedDataPoints rebuilds the totals JSON and then still renders the
		// page, while ?action=foo throws BadDataInputRuntimeException before any attribute is set,
		// so nothing is forwarded.
		boolean hasinput = this.readInUserInput(request);
		if (hasinput == true) {
			String action = request.getParameter("action");
			if ("RecalcCollectedDataPoints".equals(action)){
				PrepareIndexView index = new PrepareIndexView();
	
				try {
					// The 100 is fixed here and does not come from the daysback property read
					// further down.
					index.createJsonFileDataPointsTotal(100, "data-points-total-history.json");
				} catch (ParseException e) {
					e.printStackTrace();
					// The ParseException is wrapped in an unchecked exception because doGet may
					// only throw ServletException and IOException.
					throw new RuntimeException("ERROR: SOMETHING WENT WRONG WHILE CACLUATION OF JSON FILE data-points-total-history.json ");
				}
			} else {
				throw new BadDataInputRuntimeException("ERROR: THE PARAMETER action HOLDS [" + action  + "] WHICH IS CURRENTLY NOT SUPPORTED");
			}
		}
		
		request.setAttribute("message", "Dashboard Sensor Network"); //This will be read by index.jsp
		HttpSession session = request.getSession(true);
		PrepareIndexView piv = new PrepareIndexView();
		ArrayList<String> jsfilenames = new ArrayList<String>();

		//Retrieving the latest data collected from all Push Bricks
		ArrayList<SensorValueDataObject> pusbrickswithdata = new ArrayList<SensorValueDataObject>();
		pusbrickswithdata = (ArrayList<SensorValueDataObject>) piv.getLatestValuesForBrickWithStatus(1, "push");
		for(int i=0; i<pusbrickswithdata.size(); i++) {
			String brickid = pusbrickswithdata.get(i).getBrickid();
			SensorValueDataObject obj = pusbrickswithdata.get(i);
			// Create a json file if and only if Brick is Active, otherwise NO!
			if(obj.getMode().equals("push") && "Active".equals(obj.getStatus())){
				piv.createJSFilesForPushBrickRealTimeTimeSeries(brickid);
				// Replaces the object's id with the JS-conformed brick id, the same value used in
				// the script file name below. The page and the generated script therefore refer to
				// the brick by one identifier.
				obj.setId(new IDGenerator().comformIDToJS(brickid));
				// Builds a ready-made script tag for js/custom_pushbrick_realtime_<conformed
				// id>.js, the file generated for this brick just above. Bricks that are not active
				// get no tag and no file.
				String jsfilename = "<script src=\"js/custom_pushbrick_realtime_" + new IDGenerator().comformIDToJS(brickid) +".js\"></script>";
				jsfilenames.add(jsfilename);
			}
		}


		List<JSPLastActionDataObject> lastactions = piv.getLastActions();
		List<JSPLastActionDataObject> uniqueByRulelatestActions = piv.getLatestActionByRule();
		// The action lists and the brick list go into the session, while message and jsfilenames
		// go into the request. The session values therefore stay available to later requests until
		// they are overwritten.
		session.setAttribute("lastactions", lastactions);
		session.setAttribute("lastactionslistlength", piv.getLastActionsLength());
		session.setAttribute("brickspushsensorlist",pusbrickswithdata);
		session.setAttribute("uniquebyrulelatestactions", uniqueByRulelatestActions);
		request.setAttribute("jsfilenames", jsfilenames);

		int datapointsdaysback = PropertiesFileReader.getInstance().getPropertyAsInt("jspindex.stackchart.datapoints.daysback");
		long datacountTarget = PropertiesFileReader.getInstance().getPropertyAsLong("jspindex.stackchart.datapoints.datacounttarget");
		logger.debug("CONFIG jspindex.stackchart.datapoints.daysback= " + datapointsdaysback + "\tdefault: 100");
		logger.debug("CONFIG jspindex.stackchart.datapoints.datacounttarget= " + datacountTarget + "\tdefault 10000");
		
		// Calling JS FILES for the Stack Chart to indicate the data produced from the data collector ...
		PrepareIndexView index = new PrepareIndexView();
		index.createJSFilesForStackChartDataProducers(1);

		this.displayRequestAttributes(request);
		
		// Forwarding happens only for a logged-in user. Otherwise this method writes no response
		// itself and only records timing.
		if(this.isUserLoggedIn())
		{
			request.getRequestDispatcher("index.jsp").forward(request, response);
		}
		
		// The end time is taken after the forward, so the measured time includes rendering
		// index.jsp.
		long end = System.currentTimeMillis();
		Subject currentUser = SecurityUtils.getSubject();
		Object username = currentUser.getPrincipal();
		boolean permitted = this.canUserAccessPage();
		long time = end - start;
		// Writes a tab-separated timing record: label, elapsed ms, session id, start and end epoch
		// ms, the page permission result and the current Shiro principal (null when nobody is
		// logged in).
		loggerTiming.info("TIMING\tJSPIndex.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end + "\t" + permitted + "\t" + username);
		logger.info("<<====== @ INDEX PAGE doGet time=" + time);
	}

	/**
	 * Returns true only when action is present and non-empty; a missing parameter and a bare
	 * action= both give false.
	 */
	private boolean readInUserInput(HttpServletRequest request) {
		boolean retval = false;
		
		String action = request.getParameter("action");
		logger.debug("action =========> "  + action);

		if (action != null && !action.isEmpty()){
			retval = true;
		} 
		return retval;
	}

	/**
	 * Prints each request attribute name and value, tab-separated, to standard output, framed by
	 * two separator lines in the info log.
	 */
	private void displayRequestAttributes(HttpServletRequest request) {
		logger.info("===================================================================================================================================");
		Enumeration<String> names = request.getAttributeNames();
		while (names.hasMoreElements() == true)
		{
			String name = names.nextElement();
			System.out.println(name + "\t" + request.getAttribute(name));
		}
		logger.info("===================================================================================================================================");
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		logger.info("======>> @ INDEX PAGE doPost");
		long start = System.currentTimeMillis();

		// The session is only created or fetched to get its id for the timing line. No request
		// data is read and nothing is forwarded.
		HttpSession session = request.getSession(true);

		long end = System.currentTimeMillis();
		long time = end - start;

		loggerTiming.info("TIMING\tJSPIndex.doPost()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end );
		logger.info("<<====== @ INDEX PAGE doPost");
	}

	@Override
	public void init() throws ServletException {
		try {
			super.init();
			logger.info("----> JSPIndex.init()");
	
			// At startup every brick is loaded through the facade and printed to standard output.
			BricksFacade bf = new BricksFacade();
			List<BricksDataObject> bricksname = bf.findAllBricks();
	
			Iterator<BricksDataObject> brick_it = bricksname.iterator();
			while (brick_it.hasNext()){
				BricksDataObject obj = brick_it.next();
				System.out.println(obj);
			}
	
			logger.info("<---- JSPIndex.init()");
		} catch (Exception rc) {
			logger.error("ERROR: IN INDEX PAGE AT STARTUP", rc);
			logger.error("WE RETHROW TO THE USER SCREEN");
			throw new RuntimeException("SOMETHING WENT WRONG AT STARTUP PHASE OF SERVLET JSPIndex - WE RETHROW THE ERROR - CHECK LOG FOR ORIGINAL ERROR", rc); 
		}
	}
}
