/*
 * Serves a page for deleting part of a sensor's stored values, either by time range or by a value
 * threshold above or below. A GET without a sensor puts the list of all sensors into the session.
 * A GET with a sensor loads that sensor's values, its reading days and its distinct values with
 * counts into the session, then forwards to the JSP. A POST without an action maps the criterion
 * fields, stores them in the session and computes how many points would be deleted. A POST with
 * action "delete" reads the hidden confirmation fields and hands them to cleanUpData. Both
 * handlers run the superclass doGet and then canUserAccessPage before doing anything else.
 */
package com.jalmefen.sensors.servlets.manage;

import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.businesslogic.PrepareDataMngmntDeletePartly;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.dto.BricksDataObjectForPartialDeletingDataObject;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.HistoGramSimpleSumDataObject;
import com.jalmefen.util.global.dto.JSPPrepDataDeletionTimeEstimateDTO;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 
 * This class implements the servlet for deleting the data of a sensor partly
 * (by time range or by value).
 *
 */
public class JSPDataManagementDeletePartly extends JSPAbstractTMOR {

	private static final long serialVersionUID = 1L;
	/**
	 * Session key under which every permitted GET stores the current time.
	 */
	private static String VAL_NOW = "VAL_NOW";
	private static Logger logger = Logger.getLogger(JSPDataManagementDeletePartly.class);
	/**
	 * Shared timing logger that receives one tab-separated line per GET.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger");
		
    /**
     * @see HttpServlet#HttpServlet()
     */
    public JSPDataManagementDeletePartly() {
        super();
    }

    /**
     * This method is invoked when the page is called.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, 
                   																		  IOException {
		logger.info("======>> @ JSPDataManagementDeletePartly PAGE doGet");
    	// The clock starts before super.doGet, so the logged duration includes the base-class work
    	// and the access check.
    	long start = System.currentTimeMillis();
        super.doGet(request, response);
        HttpSession session = request.getSession(true);
        // When this is false, this method forwards nothing itself, but the timing line is still
        // written with the flag set to false.
        boolean permitted = canUserAccessPage();
        if (permitted) {
            doGetInterna(request, response);
        }
        long end = System.currentTimeMillis();
        long time = end-start;
        // Fields in order: method label, elapsed milliseconds, session id, start millis, end
        // millis, permission flag.
        loggerTiming.info("TIMING\t"+"JSPDataManagementDeletePartly.doGet()"+"\t"+time+"\t"+session.getId()+"\t"+start+"\t"+end+"\t"+permitted);
		logger.info("<<====== @ JSPDataManagementDeletePartly PAGE doGet");
    }
    
    private void doGetInterna(HttpServletRequest request, HttpServletResponse response) throws ServletException, 
    																							   IOException {
    	PrepareDataMngmntDeletePartly prepData = new PrepareDataMngmntDeletePartly();  	   
		HttpSession session = request.getSession(true);	    
		// Clears the selection left in the session by an earlier request, so that a GET without a
		// parameter doesn't keep showing the old sensor; the branch below sets it again when one
		// is given.
		session.setAttribute("selectedSensor", "");
		String selectedSensor = request.getParameter("selectedSensor");
		if ((selectedSensor != null) && !selectedSensor.isEmpty()) {
			//get selected one
			BricksDataObjectForPartialDeletingDataObject selectedOne = prepData.readBrick(selectedSensor);
			ArrayList<BricksDataObjectForPartialDeletingDataObject> selectedSensorsBrikcs = new ArrayList<BricksDataObjectForPartialDeletingDataObject>();
			selectedSensorsBrikcs.add(selectedOne);
			// With a sensor chosen, allsensorsKeyData holds a one-element list, so the JSP lists
			// only that sensor instead of all of them.
			session.setAttribute("allsensorsKeyData", selectedSensorsBrikcs);
			session.setAttribute("selectedSensor", selectedSensor);
			session.setAttribute("selectedSensorReadable", selectedOne.getBrickuniqueid());
			// Each new sensor selection resets the deletion criterion to the time-range mode.
			session.setAttribute("deleteCriterion", "time");
			//all values of brick (= bric value data objects)
			BricksValueFacade bvf = new BricksValueFacade();
			Collection<BricksValueDataObject> allValuesForTHisBrick = bvf.findBrickValueByBrickUniqueID(selectedSensor);
			session.setAttribute("allValuesOfSelectedBrick", allValuesForTHisBrick);
			//all reading days for the selected brick (= BricksHistoValueDataObject data objects)
			ArrayList<BricksHistoValueDataObject> dayList = (ArrayList<BricksHistoValueDataObject>) prepData.readAllBrickValuesOfBrickPerDay(selectedSensor);
			//test
			for (int i=0; i < dayList.size(); i++) {
				// Prints each reading day to standard output rather than to the logger.
				System.out.println(dayList.get(i));
			}
			//end test
			session.setAttribute("readingDaysOfSelectedBrick", dayList);
			//unique values of the brick with counts (= HistoGramSimpleSumDataObject data objects)
			Collection<HistoGramSimpleSumDataObject> uniqueValues = prepData.readAllUniqueBrickValuesOfBrick(selectedSensor);			
			session.setAttribute("uniqueValuesOfSelectedBrick", uniqueValues);
		} else {
			selectedSensor = "";
			// No sensor was chosen, so every sensor is offered for selection.
			ArrayList<BricksDataObjectForPartialDeletingDataObject> allsensorsBrikcs = prepData.readAllBricks();
			session.setAttribute("allsensorsKeyData", allsensorsBrikcs);
		}	
		Date date = new Date();
		Timestamp now = new Timestamp(date.getTime());
		session.setAttribute(VAL_NOW, now);
		// The JSP reads everything prepared above from the session, so all attributes must be set
		// before this forward.
		request.getRequestDispatcher("manage_data_delete_partly.jsp").forward(request, response);
    }
    

    /**
     * This method is invoked after submitting of the form on the jsp-page.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, 
                                                                                           IOException {
		logger.info("======>> @ JSPDataManagementDeletePartly PAGE doPost");
		// POST runs the same base doGet preparation as GET before the access check; a denied user
		// gets no forward and no further work.
		super.doGet(request, response);
		if (!canUserAccessPage()) {
			return;
		}
		String action = request.getParameter("action");
		// The action parameter picks the phase: "delete" runs the deletion, a missing or empty
		// action runs the estimate, and any other non-empty value does nothing and forwards
		// nowhere.
		if ( (action != null) && !action.isEmpty() ) {
			if (action.equals("delete")) {
				logger.info("delete");
				// Deletion reads the toDelete… hidden fields of the confirmation page, not the
				// criterion fields of the estimate form.
				HashMap<String, String> userInput = this.mapDeleteCriteriaToObject(request);
		        Iterator<String> i = userInput.keySet().iterator();
		        while (i.hasNext()) {
		            String key = i.next();
		            System.out.println("key: " + key + " value: " + userInput.get(key));
		        }	
				// do DELETING DATA here
		        PrepareDataMngmntDeletePartly pdmnmtdel = new PrepareDataMngmntDeletePartly();
		        //clean up begins here		
		        pdmnmtdel.cleanUpData(userInput);
				// Returns to the page with the sensor from the hidden field as the query
				// parameter; if that field was absent, the text "null" ends up in the URL.
				request.getRequestDispatcher("manage_data_delete_partly.jsp?selectedSensor="+userInput.get("toDeleteSelectedSensorReadableHidden")).forward(request, response);
			}
		} else {
			logger.info("estimate");
			// Estimate phase: mapCriterionInputValuesToObject throws if selectedSensor is missing,
			// before calculateEffort runs.
			HashMap<String, String> userInput = this.mapCriterionInputValuesToObject(request);
	        try {
	        	// Any failure here, including ParseException and BadDataInputRuntimeException, is
	        	// rethrown wrapped in a plain RuntimeException.
	        	calculateEffort(userInput, request);
	        } catch (Exception ex) {
	        	throw new RuntimeException("ERROR: SOME ERROR OCCUREd WHILE ESPMATING THE EFFORT FOR DATA DELETING ", ex);
	        }
	        // The query adds display=Estimate, and calculateEffort also stores that value in the
	        // session.
	        request.getRequestDispatcher("manage_data_delete_partly.jsp?selectedSensor="+userInput.get("selectedSensor")+"&display=Estimate").forward(request, response);
	        
		}
		logger.info("<<====== @ JSPDataManagementDeletePartly PAGE doPost");
    }

	
	/**
	 * This method calculates the effort of deleting
	 * @param userInput
	 * @param request
	 * @throws ParseException 
	 */
	private void calculateEffort(HashMap<String, String> userInput, HttpServletRequest request) throws ParseException {
		// Counts the values the chosen criterion would delete and stores the count, plus readable
		// dates for the time case, in the session for the confirmation page.
		String criterionType = userInput.get("selectedCriterionHidden");
		String selectedSensor = userInput.get("selectedSensor");
		HttpSession session = request.getSession(true);
		// The checks are nested: a missing sensor is reported first, then a missing criterion,
		// then an unknown one, each as BadDataInputRuntimeException.
		if ( (selectedSensor != null) && !selectedSensor.isEmpty() ) {
			PrepareDataMngmntDeletePartly pdmdp = new PrepareDataMngmntDeletePartly();

			if ( (criterionType != null) && !criterionType.isEmpty() ) {
				if ( criterionType.equals("time") ) {
					logger.info("criterion is time");
					String startDateToDelete = userInput.get("startDateToDelete");
					String endDateToDelete = userInput.get("endDateToDelete");			
					// Both dates go on as raw request strings; the DTO returns them in readable
					// form alongside the count.
					JSPPrepDataDeletionTimeEstimateDTO countRes = (new PrepareDataMngmntDeletePartly()).countDataPointsBetweenTwoDates(selectedSensor, startDateToDelete, endDateToDelete); 
					session.setAttribute("startDateToDeleteReadable", countRes.getStartDateReadable());
					session.setAttribute("endDateToDeleteReadable", countRes.getEndDateReadable());
					// Only the time branch stores readable start and end dates; all three branches
					// store the count under the key displayEsimatedValuesCount.
					session.setAttribute("displayEsimatedValuesCount", countRes.getCount());				
					session.setAttribute("display", "Estimate");	
					session.setAttribute("deleteCriterion", "time");	
				} else if ( criterionType.equals("valueAbove")) {
					logger.info("criterion is valueAbove");
					String aboveValueToDelete = userInput.get("aboveValueToDelete");
					// The threshold is passed as the unparsed request string.
					JSPPrepDataDeletionTimeEstimateDTO countRes = pdmdp.countBrickAboveValuesOfBrick(selectedSensor, aboveValueToDelete);
					session.setAttribute("displayEsimatedValuesCount", countRes.getCount());	
					session.setAttribute("display", "Estimate");	
					session.setAttribute("deleteCriterion", "valueAbove");	
				} else if ( criterionType.equals("valueBelow")) {
					logger.info("criterion is valueBelow");
					String belowValueToDelete = userInput.get("belowValueToDelete");
					JSPPrepDataDeletionTimeEstimateDTO countRes = pdmdp.countBrickBelowValuesOfBrick(selectedSensor, belowValueToDelete);
					session.setAttribute("displayEsimatedValuesCount", countRes.getCount());	
					session.setAttribute("display", "Estimate");	
					session.setAttribute("deleteCriterion", "valueBelow");	
				} else {
					// Only the exact strings time, valueAbove and valueBelow are accepted; the
					// comparison is case-sensitive.
					throw new BadDataInputRuntimeException("ERROR: USER SPECIFIED BAD CRITERION ["+criterionType+"] - MAKe SURE selectedCriterionHidden IS time, valueAbove, valueBelow");
				} 				
			} else {
				throw new BadDataInputRuntimeException("ERROR: USER DID NOT SPECIFY THE CRITERION - MAKe SURE selectedCriterionHidden IS NOT EMPTY OR NULL");
			}			
		} else {
			throw new BadDataInputRuntimeException("ERROR: USER DID NOT CHOOSE SENSOR " +
					" MAKe SURE selectedSensor IS NOT EMPTY OR NULL");
		}
	}


	/**
	 * This method maps the input values provided by user to the data object
	 * @param request - HttpServletRequest. contains the request from jsp page
	 * @return - map with the input values in it
	 */
	private HashMap<String, String> mapCriterionInputValuesToObject(HttpServletRequest request) {
		// Copies the estimate form fields into both the returned map and the session, so that the
		// JSP can show the form again with the user's entries.
		logger.info("----> mapCriterionInputValuesToObject()");
		HttpSession session = request.getSession(true);
		String selectedSensor = request.getParameter("selectedSensor");
		//retval object
		HashMap<String, String> retval = new HashMap<String, String>();
		// Only a null sensor is rejected here; an empty string passes and is turned down later in
		// calculateEffort.
		if (selectedSensor != null) {
			retval.put("selectedSensor", selectedSensor);
			String deleteCriterionDD = request.getParameter("deleteCriterionDD");
			// deleteCriterionDD is set as a request attribute and, further down, also as a session
			// attribute, but it is not put into the map.
			request.setAttribute("deleteCriterionDD", deleteCriterionDD);
			// startDayToDelete is kept only in the session and is not put into the returned map.
			String startDayToDelete = request.getParameter("startDayToDelete");
			String selectedCriterionHidden = request.getParameter("selectedCriterionHidden");
			retval.put("selectedCriterionHidden", selectedCriterionHidden);
			String startDateToDelete = request.getParameter("startDateToDelete");
			String endDateToDelete = request.getParameter("endDateToDelete");
			retval.put("startDateToDelete", startDateToDelete);
			retval.put("endDateToDelete", endDateToDelete);
			String aboveValueToDelete = request.getParameter("aboveValueToDelete");
			String belowValueToDelete = request.getParameter("belowValueToDelete");
			retval.put("aboveValueToDelete", aboveValueToDelete);
			retval.put("belowValueToDelete", belowValueToDelete);
			//test
			logger.debug("startDateToDelete "+startDateToDelete);
			logger.debug("endDateToDelete "+endDateToDelete);
			logger.debug("aboveValueToDelete "+aboveValueToDelete);
			logger.debug("belowValueToDelete "+belowValueToDelete);
			//end test
			session.setAttribute("startDayToDelete", startDayToDelete);
			session.setAttribute("startDateToDelete", startDateToDelete);
			session.setAttribute("endDateToDelete", endDateToDelete);	
			session.setAttribute("aboveValueToDelete", aboveValueToDelete);	
			session.setAttribute("belowValueToDelete", belowValueToDelete);
			session.setAttribute("selectedSensor", selectedSensor);
			session.setAttribute("deleteCriterionDD", deleteCriterionDD);
			session.setAttribute("selectedCriterionHidden", selectedCriterionHidden);
			// Prints each map entry to standard output.
			Iterator<String> retval_it = retval.keySet().iterator();
			while (retval_it.hasNext()) {
				String key = retval_it.next();
				System.out.println("key: " + key + " value: " + retval.get(key));
			}					
			logger.info("<---- mapCriterionInputValuesToObject()");
			return retval;
		} else {
			// This branch only runs when the parameter is null, so the bracketed id always shows
			// null.
			throw new RuntimeException("ERROR: NO SENSOR WITh THE BRICKID [" + selectedSensor + "] FOUND!!!");
		}
	}
	
	/**
	 * This method provides the criteria of deleting based on input values provided by user - inserted as hidden field values into the confirmation page
	 * @param request
	 * @return - object with input criteria values in it
	 */
	private HashMap<String,String> mapDeleteCriteriaToObject(HttpServletRequest request) {
		// Every key is always present in the map; a missing parameter gives a null value, and
		// nothing is validated here, so cleanUpData gets the hidden fields as sent.
		logger.info("----> mapDeleteCriteriaToObject()");
		HashMap<String,String> retval = new HashMap<String,String>();
		String toDeleteSelectedSensorReadableHidden = request.getParameter("toDeleteSelectedSensorReadableHidden");
		String toDeleteSelectedCriterionHidden = request.getParameter("toDeleteSelectedCriterionHidden");
		String toDeleteStartDateToDeleteReadableHidden = request.getParameter("toDeleteStartDateToDeleteReadableHidden");
		String toDeleteEndDateToDeleteReadableHidden = request.getParameter("toDeleteEndDateToDeleteReadableHidden");
		String	toDeleteAboveValueToDeleteHidden = request.getParameter("toDeleteAboveValueToDeleteHidden");
		String toDeleteBelowValueToDeleteHidden = request.getParameter("toDeleteBelowValueToDeleteHidden");
		// The estimated count travels with the confirmation form so that it can be passed on
		// together with the deletion criteria.
		String toDeleteDisplayEsimatedValuesCountHidden = request.getParameter("toDeleteDisplayEsimatedValuesCountHidden");
		
		retval.put("toDeleteSelectedSensorReadableHidden", toDeleteSelectedSensorReadableHidden);
		retval.put("toDeleteSelectedCriterionHidden", toDeleteSelectedCriterionHidden);
		retval.put("toDeleteStartDateToDeleteReadableHidden", toDeleteStartDateToDeleteReadableHidden);
		retval.put("toDeleteEndDateToDeleteReadableHidden", toDeleteEndDateToDeleteReadableHidden);
		retval.put("toDeleteAboveValueToDeleteHidden", toDeleteAboveValueToDeleteHidden);
		retval.put("toDeleteBelowValueToDeleteHidden", toDeleteBelowValueToDeleteHidden);
		retval.put("toDeleteDisplayEsimatedValuesCountHidden", toDeleteDisplayEsimatedValuesCountHidden);
		logger.info("<---- mapDeleteCriteriaToObject()");
		return retval;
	}
}
