/*
 * Runs a multi-step web wizard that calibrates temperature sensors against a reference: the user
 * picks sensors, gives a reference and a description, reviews the choice, starts the calibration,
 * and later stops it. GET requests render calibrate.jsp, and each showStep method fills in the
 * request attributes for the step named by the processStep parameter. POST requests carry a
 * command that toggles a sensor, fills in the calibration settings, starts or stops it, or
 * refreshes the chart data. Each session keeps its own sensor list and calibration object as
 * session attributes. The synchronized doGet and doPost load them into the two fields with
 * useSelectionOfSession before any work, and write the calibration back afterwards because several
 * steps replace it.
 */
package com.jalmefen.sensors.servlets.manage;

import com.tortario.serverside.hibernate.facade.CalibrationFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.businesslogic.PrepareBricksView;
import com.jalmefen.sensors.businesslogic.PrepareCalibrateView;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.sensors.util.FileHandler;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.CalibrationDataBag;
import com.jalmefen.util.global.dto.CalibrationDataObject;
import com.jalmefen.util.global.dto.CalibrationUpdateBag;
import com.jalmefen.util.global.dto.CalibrationUpdateObject;
import com.jalmefen.util.global.dto.CalibrationValueDataBagByBrick;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

/**
 * Servlet implementation class JSPCalibrate
 *
 */
public class JSPCalibrate extends JSPAbstractTMOR {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(JSPCalibrate.class);
	/**
	 * Separate logger that receives one tab-separated timing line per GET request.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger");
	
	/**
	 * Sensor list with a selected flag per entry; every step reads and changes it. After
	 * useSelectionOfSession it refers to the list stored in the current session.
	 */
	private ArrayList<BricksDataObjectSelected> allBricksForSelection = new ArrayList<BricksDataObjectSelected>();
	/**
	 * Calibration being set up or running for the current session; gotoStep4 fills it, gotoStep5
	 * and sendStopCalibration replace it with the object returned by the database facade.
	 */
	private CalibrationDataObject cdo = new CalibrationDataObject();
    /**
     * @see HttpServlet#HttpServlet()
     */
    public JSPCalibrate() {
        super();
        // Builds a first list from all sensors, keeping those whose type equals TEMPERATURE
        // regardless of case; each request replaces it with the session's list.
        PrepareBricksView pbv = new PrepareBricksView();
        ArrayList<BricksDataObject> allbricks = (ArrayList<BricksDataObject>) pbv.listAllSensors();
        Iterator<BricksDataObject> allbricks_it = allbricks.iterator();
        while(allbricks_it.hasNext()){
        	BricksDataObject bdo = allbricks_it.next();
        	if(bdo.getBricktype().equalsIgnoreCase("TEMPERATURE")){
        		BricksDataObjectSelected bdos = new BricksDataObjectSelected(bdo);
        		allBricksForSelection.add(bdos);
        	}
        }
    
    }//method
   
	/**
	 * Each session has its own sensor selection and calibration. The fields hold the session's while
	 * one of its requests runs (doGet and doPost take the servlet's lock); a new session starts with
	 * the temperature sensors, none selected.
	 */
	@SuppressWarnings("unchecked")
	private void useSelectionOfSession(HttpSession session){
		if(session.getAttribute("calibrationselectionofsession")==null){
			// A new list object is used so the new session does not start from the list of
			// whichever session ran before; it is then filled from the database.
			this.allBricksForSelection = new ArrayList<BricksDataObjectSelected>();
			addNewlyAddedBrickstToList();
			session.setAttribute("calibrationselectionofsession", this.allBricksForSelection);
			session.setAttribute("calibrationofsession", new CalibrationDataObject());
		}
		// Read back even right after creation, so both fields always come from the session for the
		// rest of the request.
		this.allBricksForSelection = (ArrayList<BricksDataObjectSelected>) session.getAttribute("calibrationselectionofsession");
		this.cdo = (CalibrationDataObject) session.getAttribute("calibrationofsession");
	}

	/**
	 * Brings the selection list in line with the temperature sensors in the database, matching
	 * entries by getUniqueId: changed entries are updated in place, missing ones are appended, and
	 * ones no longer in the database are removed. Example: list [A,B] and database [B,C] gives
	 * [A,B,C] after the first pass (B copied only if it differs) and [B,C] after the second.
	 */
	private void addNewlyAddedBrickstToList(){
		PrepareBricksView pbv = new PrepareBricksView();
        ArrayList<BricksDataObject> allbricks = (ArrayList<BricksDataObject>) pbv.listAllSensorsOfType("TEMPERATURE");
        // When both lists are empty there is nothing to merge or delete.
        if(!allbricks.isEmpty() || !allBricksForSelection.isEmpty()){
        	//update the list!!
        	if(!allbricks.isEmpty()){
        		for(int dbCount=0;dbCount<allbricks.size();dbCount++){
        			BricksDataObject bdoDB = allbricks.get(dbCount);
        			boolean found = false;
        			for(int lo=0;lo<allBricksForSelection.size();lo++){
        				BricksDataObjectSelected bdoLo = allBricksForSelection.get(lo);
        				if(bdoLo.getUniqueId().equals(bdoDB.getUniqueId())){
        					// Compares the local entry with the database entry; only on a
        					// difference are the database values copied into it, so the existing
        					// entry object stays in the list.
        					boolean isQeual = bdoLo.equals(bdoDB);
        					if(!isQeual){
        						//the new one is different - so copy the contents (the other are updated in updateBricks but not local version)
        						bdoLo.copy(bdoDB);
        					}
        					//item found
        					found = true;
        					break;
        				}
        			}
        			// No entry with this ID yet, so the sensor is new and is added unselected via
        			// the wrapping constructor.
        			if(!found){
        				//need to add the item
        				BricksDataObjectSelected newEle = new BricksDataObjectSelected(bdoDB);
        				allBricksForSelection.add(newEle);
        			}
        		}
        	}
        	
        	// Second pass removes entries whose ID no longer occurs among the database sensors.
        	if(!allBricksForSelection.isEmpty()){
        		//need to delete items in the allBricksForSelection list, that can no longer be found in the DB!!
        		for(int j=0;j<allBricksForSelection.size();j++){
        			BricksDataObjectSelected jEle = allBricksForSelection.get(j);
        			boolean found = false;
        			for(int k=0;k<allbricks.size();k++){
        				BricksDataObject kEle = allbricks.get(k);
        				if(kEle.getUniqueId().equals(jEle.getUniqueId())){
        					found = true;
        					break;
        				}
        			}
        			if(!found){
        				// Removing by object; a false result means the entry could not be found,
        				// which is treated as an internal error.
        				boolean successDelete = allBricksForSelection.remove(jEle);
        				if(!successDelete)
    						throw new RuntimeException("ERROR: WANTED TO UPDATE allBricksForSelection ARRAY - BUT CANT DELETE ["
    								+ jEle + "] FROm IT - ITS NOT IN THE DB ANYMORE - SO IT NEEDS TO BE REMOVED FROm CALIBRATION CHOICE!!! THIS FAILED");
        				//the following element moved to index j - check it in the next cycle
        				j--;
    				}
    			}
    		}
    		return;
    	}	
     }//method
	
    

	/**
	 * doGet method
	 * Called on every GET request of the JSP
	 */
	@Override
	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("======>> @ CALIBRATE PAGE doGet");
		long start=System.currentTimeMillis();
		// Runs the base class GET handling first, before the access check below.
		super.doGet(request, response);
		HttpSession session = request.getSession(true);
		// When access is denied nothing is forwarded from here; only the timing line is written.
		boolean permitted = canUserAccessPage();
		if(permitted){
			useSelectionOfSession(session);
			doGetInterna(request, response);
			// Stored again because doGetInterna may have replaced the calibration object with a
			// new empty one.
			session.setAttribute("calibrationofsession", this.cdo);
		}
		long end=System.currentTimeMillis();
		Subject currentUser = SecurityUtils.getSubject();
		Object username = currentUser.getPrincipal();
		long time = end-start;
		// Fields: method, duration in ms, session ID, start and end in epoch ms, whether access
		// was granted, and the principal.
		loggerTiming.info("TIMING\tJSPCalibrate.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end + "\t" + permitted + "\t" + username);
		logger.info("<<====== @ CALIBRATE PAGE doGet time="+time);
	}
	
	/**
	 * Renders the wizard for a GET. A request without processStep is a fresh start: the sensor
	 * list is resynced and the calibration reset. The four step methods then set their attributes
	 * in order, and later ones overwrite the userFlowStep values set by earlier ones, so the order
	 * matters.
	 */
	private void doGetInterna(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		boolean hasInput = hasInUserInput(request);
		if(hasInput){
			for(int i=0;i<10;i++){
				System.out.println("JSPCalibrate HAS INPUT ");
			}
		}else{
			addNewlyAddedBrickstToList();
			// Replacing the object clears every setting of a previous unfinished wizard run for
			// this session.
			this.cdo = null;
			this.cdo = new CalibrationDataObject();
		}
		showStep1Selection(request);
		showStep2SelectionConfirmation(request);
		showStep3SelectionToDisplayINputConfig(request);
		showStep4ReviewReadyForStartProcess(request);

		for(int j=0;j<this.allBricksForSelection.size();j++){
			BricksDataObjectSelected bdos = this.allBricksForSelection.get(j);
			System.out.println("---- " + bdos);
		}

		HttpSession session = request.getSession(true);
		
		//set the Sensorlist with selection bools etc.
		
		session.setAttribute("brickssensorlistall", this.allBricksForSelection);
		readUploadFolderAndWriteFileList(session);
		
		// Hides the page's two error blocks by default on every render.
		resetErrorMsgs(request);
		// now dispatch to the JSP-view
		String dispatchToJSP = "calibrate.jsp";
		request.getRequestDispatcher(dispatchToJSP).forward(request, response);
	}
	
	/**
	 * Collects the file names in the presentation document root's upload folder that FileHandler
	 * treats as pictures and that end with _COMPRESSED.JPG (case-sensitive), so a file named
	 * load1.jpg is skipped while load1_COMPRESSED.JPG is listed. listFiles gives null when the
	 * folder is missing or unreadable, and the list then stays empty. The result goes to the
	 * session as uploadpics.
	 */
	private void readUploadFolderAndWriteFileList(HttpSession session){
		ArrayList<String> picList = new ArrayList<String>();
		String fileLocation = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION+"upload";
		File[] files = new File(fileLocation).listFiles();

		if (files != null) {
			for (File file : files) {
			    if (file.isFile()) {
			    	//check if picture (e.g. extension) and also check if normal file 
			    	//(not load1.jpg) but compressed version (load1_COMPRESSED.JPG)
			    	if(FileHandler.isAPictureFile(file.getName()) && file.getName().endsWith("_COMPRESSED.JPG")){
			    		picList.add(file.getName());		    		
			    	}		        
			    }
			}
		}
		session.setAttribute("uploadpics", picList);

		//-->> next: iterate though the list in the view.
		

	}

	/**
	 * Shows the sensor selection block and hides the confirmation block on a fresh request or when
	 * processStep is 1BackToDisplaySelection; any other step leaves these attributes untouched.
	 * Like the other show methods it always returns an empty string, which callers ignore.
	 */
	private String showStep1Selection(HttpServletRequest request){
		String step = request.getParameter("processStep");
		if(step == null || step.isEmpty()){
			//1st time we show the GUI so the sensor selection should be visible
			request.setAttribute("displayStep1", "display: block;");
			request.setAttribute("displayStep2", "display: none;");
			request.setAttribute("userFlowStep1", "1");
			request.setAttribute("userFlowStep2", "0");
		}else if(step.equals("1BackToDisplaySelection")){
			request.setAttribute("displayStep1", "display: block;");
			request.setAttribute("displayStep2", "display: none;");
			request.setAttribute("userFlowStep1", "1");
			request.setAttribute("userFlowStep2", "0");
		}
		return "";
	}
	
	/**
	 * On processStep 1SelectionToDisplaySelection, hides the selection block, shows the
	 * confirmation block and publishes the currently selected sensors.
	 */
	private String showStep2SelectionConfirmation(HttpServletRequest request){
		String step = request.getParameter("processStep");
		if(step == null || step.isEmpty()){
			//not visible until you come from step 1
			//1st time we show the GUI so only the sensor selection should be visible
			request.setAttribute("userFlowStep1", "1");
			request.setAttribute("userFlowStep2", "0");
			request.setAttribute("userFlowStep3", "0");
		}else if(step.equals("1SelectionToDisplaySelection")){
			request.setAttribute("displayStep1", "display: none;");
			request.setAttribute("displayStep2", "display: block;");
			request.setAttribute("userFlowStep1", "0");
			request.setAttribute("userFlowStep2", "1");
			request.setAttribute("userFlowStep3", "0");
			condenseSelectedBricks(request);
		}
		return "";
	}
	
	/**
	 * Looks up a selected sensor by its brickuniqueid; used in step 4, where a sensor reference
	 * holds that ID. Throws when no selected sensor matches, for example when the reference sensor
	 * was deselected or the session's list was rebuilt.
	 */
	private BricksDataObjectSelected findWithinSelectedBricks(String brickUniqueID){
		ArrayList<BricksDataObjectSelected> selectedBricks = new ArrayList<BricksDataObjectSelected>();
		BricksDataObjectSelected retVal = null;
		for(int j=0;j<this.allBricksForSelection.size();j++){
			BricksDataObjectSelected bdos = this.allBricksForSelection.get(j);
			if(bdos.getSelected()){
				selectedBricks.add(bdos);
			}
		}
		for(int j=0;j<selectedBricks.size();j++){
			BricksDataObjectSelected bdos = selectedBricks.get(j);
			if(bdos.getBrickuniqueid().equals(brickUniqueID)){
				retVal = bdos;
				break;
			}
		}
		
		if(retVal==null){
			throw new RuntimeException("ERROR: NO BRICK WITH BRUCKUNIQUEID [" + brickUniqueID + "] WAS FOUND IN LIST - MAYBE THE SESSION EXPIRED - CLOSE YOUR WEB-BROWSER AND RESTART CALIBRATION PROCESS");
		}else{
			return retVal;
		}
	}
	
	/**
	 * Like findWithinSelectedBricks, but when no selected sensor has the given brickuniqueid it
	 * tries again against getUniqueId, so a reference holding either ID is resolved. Used in step
	 * 5, after the calibration came back from the database. Throws when neither search matches.
	 */
	private BricksDataObjectSelected findWithinSelectedBricksForIDTHenBricksUniqueId(String brickUniqueID){
		ArrayList<BricksDataObjectSelected> selectedBricks = new ArrayList<BricksDataObjectSelected>();
		BricksDataObjectSelected retVal = null;
		for(int j=0;j<this.allBricksForSelection.size();j++){
			BricksDataObjectSelected bdos = this.allBricksForSelection.get(j);
			if(bdos.getSelected()){
				selectedBricks.add(bdos);
			}
		}
		for(int j=0;j<selectedBricks.size();j++){
			BricksDataObjectSelected bdos = selectedBricks.get(j);
			if(bdos.getBrickuniqueid().equals(brickUniqueID)){
				retVal = bdos;
				break;
			}
		}
		
		if(retVal==null){
			for(int j=0;j<selectedBricks.size();j++){
				BricksDataObjectSelected bdos = selectedBricks.get(j);
				if(bdos.getUniqueId().equals(brickUniqueID)){
					retVal = bdos;
					break;
				}
			}
		}
		
		
		if(retVal==null){
			throw new RuntimeException("ERROR: SEARCHED FOR BricksUniqueID and then for the technical ID within the selected Bricks but can not Find anything with ID [" + brickUniqueID + "]");
		}else{
			return retVal;
		}
	}

	
	/**
	 * Returns the selected entries in list order, without touching the request; used to count
	 * sensors for the average and median text.
	 */
	private ArrayList<BricksDataObjectSelected> condenseSelectedBricks(){
		ArrayList<BricksDataObjectSelected> selectedBricks = new ArrayList<BricksDataObjectSelected>();
		for(int j=0;j<this.allBricksForSelection.size();j++){
			BricksDataObjectSelected bdos = this.allBricksForSelection.get(j);
			if(bdos.getSelected()){
				selectedBricks.add(bdos);
			}
		}
		return selectedBricks;
	}
	
	
	/**
	 * Returns new BricksDataObject instances built from each selected entry, for the progress view
	 * in step 5.
	 */
	private ArrayList<BricksDataObject> returnSelectedBricksAsBricks(){
		ArrayList<BricksDataObject> selected = new ArrayList<BricksDataObject>();
		for(int k=0;k<this.allBricksForSelection.size();k++){
			BricksDataObjectSelected bs = this.allBricksForSelection.get(k);
			if(bs.isSelected()){
				selected.add(new BricksDataObject(bs));
			}
		}
		return selected;
	}
	
	/**
	 * Same filtering as the overload without a request, and additionally publishes the result as
	 * brickssensorlistselected for the JSP.
	 */
	private ArrayList<BricksDataObjectSelected> condenseSelectedBricks(HttpServletRequest request){
		ArrayList<BricksDataObjectSelected> selectedBricks = new ArrayList<BricksDataObjectSelected>();
		for(int j=0;j<this.allBricksForSelection.size();j++){
			BricksDataObjectSelected bdos = this.allBricksForSelection.get(j);
			if(bdos.getSelected()){
				selectedBricks.add(bdos);
			}
		}
		request.setAttribute("brickssensorlistselected", selectedBricks);
		return selectedBricks;
	}
	
	
	
	/**
	 * On processStep 3SelectionToDisplayINputConfig, shows the settings form filled from the
	 * current calibration. Concatenating with an empty string turns unset values into the text
	 * null. It also proposes a free calibration ID and fixes the creation timestamp.
	 */
	private String showStep3SelectionToDisplayINputConfig(HttpServletRequest request){
		String step = request.getParameter("processStep");
		if(step == null || step.isEmpty()){
			//not visible until you come from step 1
			//1st time we show the GUI so only the sensor selection should be visible
			request.setAttribute("userFlowStep1", "1");
			request.setAttribute("userFlowStep2", "0");
		}else if(step.equals("3SelectionToDisplayINputConfig")){
			request.setAttribute("userFlowStep1", "0");
			request.setAttribute("userFlowStep2", "0");
			request.setAttribute("userFlowStep3", "1");
			condenseSelectedBricks(request);
			request.setAttribute("selectRefValueType", cdo.getReference() + "");
			request.setAttribute("userdescriptionCalibration", cdo.getUserdescription() + "");
			request.setAttribute("picturename", cdo.getPicturename() + "");
			request.setAttribute("calibrationIDSelected", calculateValidCalibrationID() + "");
			request.setAttribute("timestampUsed", calculateUsedTimeStamp() + "");
		}
		return "";
	}
	
	/**
	 * Finds the lowest number from 10 to 99 that no stored calibration has as its status; a
	 * running calibration carries its ID in the status, and a stopped one gets 0. Example: with 10
	 * and 11 taken, 12 is returned. The initial 9 is always overwritten, because the loop runs at
	 * least once.
	 */
	private int calculateValidCalibrationID(){
		int retval = 9;
		CalibrationFacade cf = new CalibrationFacade();
		for(int i=10;i<100;i++){
			retval = i;
			ArrayList<CalibrationDataObject> ret = cf.findCalibrationWithStatus(retval);
			if(ret.isEmpty()){
				break;
			}
		}
		// Only 99 passes the first test, and it is reached only when 10 to 98 are all taken; 99 is
		// checked again so that a free 99 is still returned.
		if(retval>98 && !cf.findCalibrationWithStatus(retval).isEmpty()){
			throw new RuntimeException("ERROR: MORE THAN [" + retval + "] INSTANCES OF CALIBRATION ARE RUNNING RIGHT NOW AT THE MOMENT!! THIS IS NOT POSSIBLE");
		}
		return retval;
	}
	
	/**
	 * Sets the creation timestamp to now only if it is still unset, so repeated renders show the
	 * same time. It is formatted with millisecond precision.
	 */
	private String calculateUsedTimeStamp(){
		Timestamp thistimestamp = cdo.getCreatedtimestamp();
		if(thistimestamp==null){
			cdo.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
			thistimestamp = this.cdo.getCreatedtimestamp();
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	    return df.format(thistimestamp);
	}
	
	/**
	 * On processStep 4DisplaySelectionToStartConfirm, shows the review page from the settings
	 * gotoStep4 stored. With an average or median reference the explanation names the number of
	 * selected sensors. Otherwise the reference is a sensor ID, and that sensor's description is
	 * shown; the sensor must still be selected, or the lookup throws.
	 */
	private String showStep4ReviewReadyForStartProcess(HttpServletRequest request){
		String step = request.getParameter("processStep");
		if(step == null || step.isEmpty()){
			//not visible until you come from step 1
			//1st time we show the GUI so only the sensor selection should be visible
			request.setAttribute("userFlowStep1", "1");
			request.setAttribute("userFlowStep2", "0");
		}else if(step.equals("4DisplaySelectionToStartConfirm")){
			request.setAttribute("userFlowStep1", "0");
			request.setAttribute("userFlowStep2", "0");
			request.setAttribute("userFlowStep3", "0");
			request.setAttribute("userFlowStep4", "1");
			request.setAttribute("timestampUsed", calculateUsedTimeStamp() + "");
			request.setAttribute("calibrationReferenceUsed", cdo.getReference() + "");
			request.setAttribute("descriptionUsed", cdo.getUserdescription() + "");
			request.setAttribute("calibrationIDUsed", cdo.getStatus() + "");
			request.setAttribute("picturename", cdo.getPicturename() + "");
			condenseSelectedBricks(request);
			// Marks the calibration as not yet started for the page.
			request.setAttribute("hasCalibrationStarted", "0");
			request.setAttribute("calibrationIDToStop", this.cdo.getUniqueId());
			if(cdo.getReference().equals("average") || cdo.getReference().equals("median")){
				//this is required in page to show the text
				request.setAttribute("calibrationReferenceUsedExpl", "of the " + condenseSelectedBricks().size() + " Sensors");
			}else{
				request.setAttribute("calibrationReferenceUsedExpl", findWithinSelectedBricks(cdo.getReference()).getUserdescription() + "");
			}
		}
		return "";
	}
	
	/**
	 * On processStep 5StartCalibration, shows the running-calibration view after gotoStep5 has
	 * stored the calibration. It has the JS chart files prepared from the
	 * custom_calibration_template_zoom.js template for the sensor list, passes the selected
	 * sensors as plain objects, and explains the reference as in step 4, with the fallback lookup
	 * by technical ID. Only doPost calls it.
	 */
	private String showStep5Calibrate(HttpServletRequest request){
		String step = request.getParameter("processStep");
		if(step == null || step.isEmpty()){
			//not visible until you come from step 1
			//1st time we show the GUI so only the sensor selection should be visible
			request.setAttribute("userFlowStep1", "1");
			request.setAttribute("userFlowStep2", "0");
		}else if(step.equals("5StartCalibration")){
			request.setAttribute("userFlowStep1", "0");
			request.setAttribute("userFlowStep2", "0");
			request.setAttribute("userFlowStep3", "0");
			request.setAttribute("userFlowStep4", "1");
			// Step 4 stays flagged as well, so the review section is shown together with the
			// progress.
			request.setAttribute("userFlowStep5", "1");
			request.setAttribute("timestampUsed", calculateUsedTimeStamp() + "");
			request.setAttribute("calibrationReferenceUsed", cdo.getReference() + "");
			request.setAttribute("descriptionUsed", cdo.getUserdescription() + "");
			request.setAttribute("calibrationIDUsed", cdo.getStatus() + "");
			request.setAttribute("picturename", cdo.getPicturename() + "");
			condenseSelectedBricks(request);
			request.setAttribute("hasCalibrationStarted", "1");
			request.setAttribute("calibrationIDToStop", this.cdo.getUniqueId());
			PrepareCalibrateView pcv = new PrepareCalibrateView(this.cdo);
			ArrayList<String> jsfiles = pcv.prepareJSFiles(allBricksForSelection,"custom_calibration_template_zoom.js");
			request.setAttribute("jsfilenames", jsfiles);
			request.setAttribute("currentCalibrationProgressMeasuredValuesToReference", this.returnSelectedBricksAsBricks());
			if(cdo.getReference().equals("average") || cdo.getReference().equals("median")){
				//this is required in page to show the text
				request.setAttribute("calibrationReferenceUsedExpl", "of the " + condenseSelectedBricks().size() + " Sensors");
			}else{
				request.setAttribute("calibrationReferenceUsedExpl", findWithinSelectedBricksForIDTHenBricksUniqueId(cdo.getReference()).getUserdescription() + "");
			}
	
		}
		return "";
	}


	/**
	 * Is called on the JSP after a GET was done. Decides if the JSP contains a user input or if it is a "new" JSP
	 * @param request
	 * @return true if user input exists - othwise false
	 */
	private boolean hasInUserInput(HttpServletRequest request) {
		// True exactly when processStep is present and non-empty; formid, displayNumberOfTop and
		// step1SelectBricks are only logged and do not affect the result.
		boolean retval = false;
		String formId = request.getParameter("formid");
		logger.info("formId " + formId);
		
		
		//step 1
		String tempdisplayNumberOfTopValue = request.getParameter("displayNumberOfTop");
		logger.info("tempdisplayNumberOfTopValue " + tempdisplayNumberOfTopValue);
		String processStep = request.getParameter("processStep");
		logger.info("processStep " + processStep);
		String step1SelectBricks = request.getParameter("step1SelectBricks");
		logger.info("step1SelectBricks " + step1SelectBricks);
		
		
		String processStepInput = request.getParameter("processStep");
		if(!retval){
		if(processStepInput!=null && !processStepInput.isEmpty()){
			retval = true;
		}else{ retval = false; }
			
		}
		return retval;
	}

	
	private void resetErrorMsgs(HttpServletRequest request) {
		request.setAttribute("error_message_Brickunique_ID_leght_not_valid","display: none;");
		request.setAttribute("error_message_internal_error","display: none;");
	}
	
	/**
	 * doPost method
	 * Called on every POST request of the JSP
	 */
	@Override
	protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("======>> @ CALIBRATE PAGE doPost");
		long start=System.currentTimeMillis();
		//-----------------------------------------------------
		//are we coming from the GUI? (check if there is a HTML-InputElement)
		//ACCESS RIGHTS ARE CHECKED HERE
		super.doGet(request, response);
		if(!canUserAccessPage()){
			return;
		}
		// The session's list and calibration must be loaded before any command changes them.
		useSelectionOfSession(request.getSession(true));
		
		boolean hasInput = hasInUserInput(request);
		if(hasInput){
			for(int i=0;i<5;i++){
				System.out.println("JSPCalibrate HAS INPUT ");
			}
		}
		//-----------------------------------------------------
		
		String command = request.getParameter("command");
		// A missing command is rejected; an unknown non-empty command changes nothing, and the
		// page is still forwarded.
		if(command==null || command.isEmpty()){
			//no args from GUI to process
			throw new BadDataInputRuntimeException("ERROR: PARAMETER command in the doPost RQEUEST IS EITHER NULL OR EMPTY - CHECK calibrate.jsp JS ");
		}else if(command.equals("sendSelectedSensorsValue")){
			// Toggles one sensor's selected flag. valueChangedTo must be exactly 0 or 1.
			String sensorAddress = request.getParameter("sensorAddress");
			String valueChangedTo = request.getParameter("valueChangedTo");
			System.out.println("ADDRESS: " + sensorAddress + "\tVALUE: " + valueChangedTo);
			if(valueChangedTo==null || valueChangedTo.isEmpty()){
				throw new BadDataInputRuntimeException("ERROR: PARAMETER valueChangedTo MUST BE 0 or 1 - BUT IS EMPTY OR NULL ");
			}
			if(!valueChangedTo.equals("0") && !valueChangedTo.equals("1")){
				throw new BadDataInputRuntimeException("ERROR: PARAMETER valueChangedTo MUST BE 0 or 1 - BUT IS [" + valueChangedTo + "] ");
			}
			// sensorAddress is a brickuniqueid followed by the word Checked. Only the part before
			// the first occurrence is kept, so ab_12Checked gives ab_12, and that part must
			// contain an underscore.
			int pos = sensorAddress.indexOf("Checked");
			if(pos<0){
				throw new BadDataInputRuntimeException("ERROR: PARAMETER sensorAddress DOES NOT CONTAIN CHECK KEYWORD - CHECK calibrate.jsp and snippet_calibrate_all_your_sensor_tablerow_select.jsp ");
			}
			String realSensorAddress = sensorAddress.substring(0, pos);
			pos = realSensorAddress.indexOf("_");;
			if(pos<0){
				throw new BadDataInputRuntimeException("ERROR: PARAMETER sensorAddress DOES NOT CONTAIN CHARACTER _ - CHECK JSPCalibrate PROPERTY allBricksForSelection");
			}
			
			Iterator<BricksDataObjectSelected> bdos_it = this.allBricksForSelection.iterator();
			boolean found = false;
			while(bdos_it.hasNext()){
				BricksDataObjectSelected bdos = bdos_it.next();
				// The first entry with this brickuniqueid is updated. Since the entry belongs to
				// the session's list, the new flag is seen by later requests of the session.
				if(bdos.getBrickuniqueid().equals(realSensorAddress)){
					found = true;
					if(valueChangedTo.equals("0")){
						bdos.setSelected(false);
					}else{
						bdos.setSelected(true);
					}
					break;
				}
			}
			if(!found){
				throw new BadDataInputRuntimeException("ERROR: PARAMETER sensorAddress [" + realSensorAddress + "] WAS NOT FOUND IN THE LIST");
			}
		}else if(command.equals("GoToReViewAndStart")){
			// gotoStep4 must run first, because showStep4ReviewReadyForStartProcess reads the
			// settings it stores. The review attributes are set only if processStep is also
			// 4DisplaySelectionToStartConfirm.
			gotoStep4(request);
			showStep4ReviewReadyForStartProcess(request);
			resetErrorMsgs(request);
		}else if(command.equals("5StartCalibration")){
			// gotoStep5 stores the calibration and replaces the calibration object before
			// showStep5Calibrate reads its unique ID and settings.
			gotoStep5(request);
			showStep5Calibrate(request);
			resetErrorMsgs(request);
		}else if(command.equals("sendUpdateCalibrationWorkinProgressCharts")){
			sendUpdateCalibrationWorkinProgressCharts();			
		}else if(command.equals("stopCalibration")){
			String calibrationIDFromPage = request.getParameter("calibrationIDToStop");
			sendStopCalibration(calibrationIDFromPage);
		}
		// Written back because gotoStep5 and sendStopCalibration assign a new object to the field.
		request.getSession(true).setAttribute("calibrationofsession", this.cdo);
		
		
		// now dispatch to the JSP-view
		String dispatchToJSP = "calibrate.jsp";
		request.getRequestDispatcher(dispatchToJSP).forward(request, response);
				
		//and now measure the time!!
		long end=System.currentTimeMillis();
		long time = end-start;
		logger.info("<<====== @ CALIBRATE PAGE doPost time="+time);
		return;
		}
	
	/**
	 * Regenerates the chart JSON files from the current calibration and sensor list; no attributes
	 * are set for the page.
	 */
	private void sendUpdateCalibrationWorkinProgressCharts(){
		logger.info("----> sendUpdateCalibrationWorkinProgressCharts");
		PrepareCalibrateView pcv = new PrepareCalibrateView(cdo);
		pcv.createJSONFiles(this.allBricksForSelection);
		logger.info("<---- sendUpdateCalibrationWorkinProgressCharts");
	}
	
	/**
	 * Ends the running calibration. It writes the chart files once more, then requires the given
	 * ID to equal the current calibration's unique ID. It sets the status to 0, stores the
	 * calibration and adopts the object the facade returns. Finally it reloads the calibration
	 * with its data and computes the results from the calibration values still lacking a
	 * calibration value, grouped by sensor. A null or different ID throws before anything is
	 * stored.
	 */
	private void sendStopCalibration(String caliID){
		logger.info("----> sendStopCalibration");
		PrepareCalibrateView pcv = new PrepareCalibrateView(cdo);
		pcv.createJSONFiles(this.allBricksForSelection);
		
		if(caliID==null){
			throw new RuntimeException("ERROR: THE PARAMETER calibrationIDToStop is not VALID - CHECK THE JS function sendStopCalibration(caliID)");
		}else if(!caliID.equals(cdo.getUniqueId())){
			throw new RuntimeException("ERROR: THE PARAMETER calibrationIDToStop is [" + caliID + "] BUT THE CALIBRATION IN THIS OBJ IS [" + cdo.getUniqueId() + "]- IT MUSt BE TTHE SAME!!! CHECK THE JS function sendStopCalibration(caliID)");
		}
		
		this.cdo.setStatus(0);//finished
		
		//update the cdo in the DB finished!
		CalibrationFacade cf = new CalibrationFacade();
		// From here on the field holds the updated object, but pcv keeps the object given when it
		// was created.
		this.cdo = cf.updateCalibration(new CalibrationUpdateObject(cdo));
		
		//now we have to calculate the calibrationValues (!)
		CalibrationDataBag aBag = cf.findCalibrationByUniqueIdReturnBag(this.cdo.getUniqueId());
		// When the calibration cannot be found again, no values are calculated, and the method
		// still completes normally.
		if(aBag!=null){
			ArrayList<CalibrationValueDataObject> calibValuesList = cf.findAllCalibrationValuesWithCalibrationValueNull();
			ArrayList<CalibrationValueDataBagByBrick> valuesByBrick = cf.manipulateDataBags(aBag, calibValuesList);
			//TODO PUT TO AREA CHART
			pcv.parseAndCalculateValuesINChronologicalOrder(valuesByBrick,aBag.getCalibration());
		}

		
		
		logger.info("<---- sendStopCalibration");
	}
	
	
	/**
	 * Copies the settings form into the calibration: description, picture name, the chosen
	 * calibration ID as status, and a fresh creation timestamp. The reference becomes the chosen
	 * sensor's ID for otherSensor, or the literal average or median. Any other reference type, or
	 * otherSensor without a sensor, throws. The other fields are set before that check.
	 */
	private void gotoStep4(HttpServletRequest request){
		String calibrationIDSelected = request.getParameter("calibrationIDSelected");
		String userdescriptionCalibration = request.getParameter("userdescriptionCalibration");
		String selectRefValueType = request.getParameter("selectRefValueType");
		String selectRefSensor = request.getParameter("selectRefSensor");
		String picturename = request.getParameter("picturename");
		System.out.println("" + calibrationIDSelected + "\t" + selectRefValueType + "\t" + userdescriptionCalibration + "\t" + selectRefSensor + "\tPIC " + picturename);
		this.cdo.setUserdescription(userdescriptionCalibration);
		this.cdo.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		// The status holds the calibration ID while the calibration runs, which
		// calculateValidCalibrationID relies on to find a free number.
		this.cdo.setStatus(calibrationIDSelected);
		this.cdo.setPicturename(picturename);
		//MUST BE SENSOR AVERAGE OR median
		if(selectRefValueType==null || selectRefValueType.isEmpty()){
			throw new BadDataInputRuntimeException("ERROR: Field selectRefValueType cannot be EMPTY!!! - ITS A DROPDOWN");
		}else if(selectRefValueType.equals("otherSensor")){
			if(selectRefSensor==null || selectRefSensor.isEmpty()){
				throw new BadDataInputRuntimeException("ERROR: Field selectRefSensor cannot be EMPTY!!! - ITS A DROPDOWN");
			}
			this.cdo.setReference(selectRefSensor);
		}else if(selectRefValueType.equals("average")){
			this.cdo.setReference("average");
		}else if(selectRefValueType.equals("median")){
			this.cdo.setReference("median");
		}else{
			throw new BadDataInputRuntimeException("ERROR: Field selectRefSensor MUST BE average, median sensor ID but cannot be [" + selectRefValueType + "]");
		}
	}
	
	/**
	 * Stores the configured calibration as a new database record, passing every sensor of the list
	 * to the data bag. The calibration returned by createCalibration replaces the field, and step
	 * 5 then uses its unique ID for stopping. The counts from findAllCalibrations before and after
	 * are only printed.
	 */
	private void gotoStep5(HttpServletRequest request){
		//creates the cdo
		CalibrationFacade cf = new CalibrationFacade();
		ArrayList<CalibrationDataBag> cdBagFound = cf.findAllCalibrations();
		System.out.println("1. cdBagFound: " + cdBagFound.size());
		
		CalibrationDataBag cdb = new CalibrationDataBag(cdo);
		for(int i=0;i<allBricksForSelection.size();i++){
			cdb.addSelectedBrick(allBricksForSelection.get(i));
		}
		CalibrationUpdateBag cuBag = new CalibrationUpdateBag(cdb);
		//create a "new" calibration
		cdb = cf.createCalibration(cuBag);
		
		this.cdo  = cdb.getCalibration();
		
		
		
		ArrayList<CalibrationDataBag> cdBagFoundAfter = cf.findAllCalibrations();
		System.out.println("1. cdBagFoundAfter: " + cdBagFoundAfter.size());
	}
	
}//class
