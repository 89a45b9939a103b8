/*
 * Serves a page for deleting single data points of a sensor picked on its chart. A GET with a
 * sensor has PrepareDataMngmntDeletePartlyChart write JSON and JS files of that sensor's values
 * and stores the resulting page count in the session; without a sensor it lists all sensors. A
 * POST with commando "deletePoints" splits the selectedPoints parameter on ";". It deletes each
 * valid point that belongs to the brick parameter and collects the distinct reading days it
 * touched. After all deletions it recalculates the historical data of each of those days. Both
 * handlers run super.doGet and then canUserAccessPage first.
 */
package com.jalmefen.sensors.servlets.manage;

import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.businesslogic.PrepareDataMngmntDeletePartly;
import com.jalmefen.sensors.businesslogic.PrepareDataMngmntDeletePartlyChart;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.dto.BricksDataObjectForPartialDeletingDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 
 * This class implements the servlet for deleting selected data points
 * of a sensor from its chart.
 *
 */
public class JSPDataManagementDeletePartlyChart extends JSPAbstractTMOR {

	private static final long serialVersionUID = 1L;
	private static String VAL_NOW = "VAL_NOW";
	private static Logger logger = Logger.getLogger(JSPDataManagementDeletePartlyChart.class);
	private static Logger loggerTiming = Logger.getLogger("timingLogger");
		
    /**
     * @see HttpServlet#HttpServlet()
     */
    public JSPDataManagementDeletePartlyChart() {
        super();
    }

    /**
     * This method is invoked when the page is called.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, 
                   																		  IOException {
		logger.info("======>> @ JSPDataManagementDeletePartly PAGE doGet");
    	long start = System.currentTimeMillis();
        super.doGet(request, response);
        HttpSession session = request.getSession(true);
        boolean permitted = canUserAccessPage();
        if (permitted) {
            doGetInterna(request, response);
        }
        long end = System.currentTimeMillis();
        long time = end-start;
        // Tab-separated timing fields: label, elapsed milliseconds, session id, start, end,
        // permission flag.
        loggerTiming.info("TIMING\t"+"JSPDataManagementDeletePartly.doGet()"+"\t"+time+"\t"+session.getId()+"\t"+start+"\t"+end+"\t"+permitted);
		logger.info("<<====== @ JSPDataManagementDeletePartly PAGE doGet");
		
    }
    
    private void doGetInterna(HttpServletRequest request, HttpServletResponse response) throws ServletException, 
    																							   IOException {
    	PrepareDataMngmntDeletePartly prepData = new PrepareDataMngmntDeletePartly();  	   
		HttpSession session = request.getSession(true);	    
		// Clears any earlier selection before the parameter is examined, as on the time/value
		// page.
		session.setAttribute("selectedSensor", "");
		String selectedSensor = request.getParameter("selectedSensor");
		if ((selectedSensor != null) && !selectedSensor.isEmpty()) {
			//get selected one
			BricksDataObjectForPartialDeletingDataObject selectedOne = prepData.readBrick(selectedSensor);
			ArrayList<BricksDataObjectForPartialDeletingDataObject> selectedSensorsBrikcs = new ArrayList<BricksDataObjectForPartialDeletingDataObject>();
			selectedSensorsBrikcs.add(selectedOne);
			session.setAttribute("allsensorsKeyData", selectedSensorsBrikcs);
			session.setAttribute("selectedSensor", selectedSensor);
			session.setAttribute("selectedSensorReadable", selectedOne.getBrickuniqueid());
			session.setAttribute("deleteCriterion", "time");
			
			PrepareDataMngmntDeletePartlyChart ppd = new PrepareDataMngmntDeletePartlyChart();
			// The sensor's data count is narrowed to int; the returned page count is needed by the
			// next call, so the JSON file must be written before the zoom-marking JS files.
			int pageCount = ppd.createJsonFileBrickValueWithIDS(selectedSensor, (int) selectedOne.getDatacount());
			ppd.createJSFilesForZoomMarkingBrickValueList(selectedSensor, pageCount);
			
			session.setAttribute("pageCount", pageCount); //number of pages for the brick
		} else {
			selectedSensor = "";
			ArrayList<BricksDataObjectForPartialDeletingDataObject> allsensorsBrikcs = prepData.readAllBricks();
			session.setAttribute("allsensorsKeyData", allsensorsBrikcs);
		}	
		// Set in both branches, so it is an empty string when no sensor is chosen.
		session.setAttribute("selectedBrickID", selectedSensor);
		Date date = new Date();
		Timestamp now = new Timestamp(date.getTime());
		session.setAttribute(VAL_NOW, now);
		request.getRequestDispatcher("manage_data_delete_partly_chart.jsp").forward(request, response);
    }
    

    /**
     * Returns 0 for a valid ID, -1 for a null or empty one and -2 for one that is not 22 characters long.
     */
    private int validateID(String dataInputID) {
    	// Only null, emptiness and length are checked, not the characters: a 22-character string
    	// of any content gives 0, "abc" gives -2 and "" gives -1.
    	int retval = 0;
    	if ( (dataInputID != null) && !dataInputID.isEmpty()) {
    		if (dataInputID.length() != 22) {
    			retval = -2;
    		}
    	} else retval = -1;
    	return retval;
    }
    /**
     * This method is invoked after submitting of the form on the jsp-page.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, 
                                                                                           IOException {
		logger.info("======>> @ JSPDataManagementDeletePartly PAGE doPost");
		super.doGet(request, response);
		if (!canUserAccessPage()) {
			logger.info("<<====== @ JSPDataManagementDeletePartly PAGE doPost");
			return;
		}
		// The command arrives in the parameter named "commando".
		String command = request.getParameter("commando");
		logger.info("commando: "+command);
		String selectedPoints = request.getParameter("selectedPoints");
		logger.info("selectedPoints: "+selectedPoints);
		String brick = request.getParameter("brick");
		logger.info("brick: "+brick);
		if ( (command != null) && !command.isEmpty() && command.equals("deletePoints")) {
			if ( (selectedPoints != null) && !selectedPoints.isEmpty()) {
				BricksValueFacade bvf = new BricksValueFacade();
				PrepareDataMngmntDeletePartlyChart ppdc = new PrepareDataMngmntDeletePartlyChart();
				ArrayList<String> historyDaysToChange = new ArrayList<String>();
				// StringTokenizer skips empty tokens, so "A;;B;" yields only A and B.
				StringTokenizer st = new StringTokenizer(selectedPoints, ";");  //tokenize the string
				while (st.hasMoreElements()) {
					String point = (String) st.nextElement();
					int pointIntCode = validateID(point);
					// Tokens that fail the ID check are skipped without a message, though the log
					// line below is still written for every token.
					if ( pointIntCode == 0) {
						BricksValueDataObject bvdo = bvf.findBrickValueByUniqueID(point);
						if (bvdo != null) {
							// The reading day is taken before the ownership check but is recorded
							// only if the point is actually deleted.
							String day = ppdc.obtainReadingDaysFromBrickValue(bvdo);
							// only delete values that belong to the given brick
							if ( (validateID(brick) >= 0) && (bvdo.getBrickstuniqueId().equals(brick))) {
								this.addDayToUniqueList(historyDaysToChange, day);
								bvf.deleteBrickByUniqueID(bvdo.getUniqueId());
							}
						}
					}
					logger.info("BRICKVALUE POINT DELETING");
				}				
				// after deleting is complete, all affected reading days must be recalculated
				if ( validateID(brick) == 0) {
					for (int h=0; h < historyDaysToChange.size(); h++) {
						
						String change = historyDaysToChange.get(h);
						// Each day appears once, so each affected day is recalculated exactly once
						// after all points are gone.
						ppdc.recalcHistoricalData(change, brick); //must be recalculated
					}
				}
			}
		}
		logger.info("<<====== @ JSPDataManagementDeletePartly PAGE doPost");
    }

	/**
	 * This method adds a reading day to the list of days that has to be changed
	 * @param historyDaysToChange
	 * @param day
	 */
	private void addDayToUniqueList(ArrayList<String> historyDaysToChange, String day) {
		// Linear scan that keeps the list free of duplicates: with [d1], adding d1 leaves it
		// unchanged and adding d2 gives [d1, d2]; a null day would throw NullPointerException at
		// equals.
		boolean foundDay = false;
		for (int i=0; i < historyDaysToChange.size(); i++) {
			String dayElement = historyDaysToChange.get(i);
			if (day.equals(dayElement)) {
				foundDay = true;
				break;
			}
		}
		if (foundDay == false) {
			historyDaysToChange.add(day);
		}
	}

}
