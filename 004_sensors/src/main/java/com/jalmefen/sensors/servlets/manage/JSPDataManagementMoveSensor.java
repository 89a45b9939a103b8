/*
 * Servlet page that moves every stored value and history value from one brick to another brick of
 * the same type, and can also cascade-delete a brick's data tree. A GET checks access, then
 * doGetInterna runs an optional cascade delete. It next validates the from and target parameters,
 * resolves the source by tech id and the target by brick unique id, and on success moves the data.
 * It then rebuilds the brick list and target list in the session and forwards to
 * manage_data_move_sensor.jsp. Request attributes report invalid input, not found, same brick, or
 * the migration outcome.
 */
package com.jalmefen.sensors.servlets.manage;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksHistoValueFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.tortario.serverside.hibernate.facade.TMORFacade;
import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.DeleteBrickDataTreeResultDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class JSPDataManagementMoveSensor extends JSPAbstractTMOR {

	private static final long serialVersionUID = 1L;
    /**
     * Session attribute key under which the render timestamp is stored for the JSP.
     */
    private static String VAL_NOW = "VAL_NOW";
	private static Logger logger = Logger.getLogger(JSPDataManagementMoveSensor.class);
	/**
	 * Separate logger named timingLogger that receives one tab-separated TIMING line per GET.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger");

	/**
	 * Last list produced by obtainSensorAddresses, kept on the servlet instance and shared by all
	 * requests; it carries the selected brick into the next rebuild.
	 */
	private ArrayList<BricksDataObjectSelected> bricksList = null;
	private ArrayList<BricksDataObject> sourceBbricksList = null;

    public JSPDataManagementMoveSensor() {
        super();
    }

    
	/**
	 * super.doGet runs before the permission check, which relies on state the base class prepares.
	 * When access is denied nothing is forwarded here, but the timing line is still logged.
	 */
	@Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("======>> @ JSPDataManagementMoveSensor PAGE doGet");
		long start = System.currentTimeMillis();
		super.doGet(request, response);
        HttpSession session = request.getSession(true);
		boolean permitted = this.canUserAccessPage();
		if (permitted){
			this.doGetInterna(request, response);
		}
		long end = System.currentTimeMillis();
		Subject currentUser = SecurityUtils.getSubject();
		Object username = currentUser.getPrincipal();
		// TIMING	method	time	sessionId	startTime	endTime	accessAllowed	user
		long time = end-start;
		// Fields: method label, elapsed milliseconds, session id, start and end epoch
		// milliseconds, permission flag and the Shiro principal, which may be null.
		loggerTiming.info(new StringBuilder("TIMING").append("\t").append("JSPDataManagementMoveSensor.doGet()").append("\t").append(time).append("\t").append(session.getId()).append("\t").append(start).append("\t").append(end).append("\t").append(permitted).append("\t").append(username).toString());
		logger.info("<<====== @ JSPDataManagementMoveSensor PAGE doGet");
        
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	private void doGetInterna(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
	    // firstTime is true only when all five of migrationtype, targetRadioAdress,
	    // targetSensorAdress, fromRadioAddres and fromSensorAddres are absent; only the sensor
	    // pair is validated below.
	    boolean firstTime = this.isFirstTime(request);
	    String targetSensorAdress = "";
	    String fromSensorAddres = "";
	    
	    // now check weather a sensor brick has been delete
	    
	    boolean actionDelete = isActionDeleteBrickPortSensor(request); 
	    // The cascade delete runs before the lists are built, so the rendered page reflects it.
	    if (actionDelete){
	    	DeleteBrickDataTreeResultDataObject deleteCount = this.cascadeDeleteFromDB(request);
	    	logger.info("DELETE COUNT RESULT: "+deleteCount);
	    }
		String action = request.getParameter("action");
		System.out.println(action);
		String uid = request.getParameter("brickUID");
		System.out.println(uid);

	    if (!firstTime){
			targetSensorAdress = request.getParameter("targetSensorAdress");
			if (targetSensorAdress!=null){
				targetSensorAdress = targetSensorAdress.trim();
			}
			fromSensorAddres = request.getParameter("fromSensorAddres");
			if (fromSensorAddres!=null){
				fromSensorAddres = fromSensorAddres.trim();
			}
			
			// Both addresses are required after trimming. For example, fromSensorAddres="12" with
			// an empty target sets dataMigrationInputNotValid and moves nothing.
			if (targetSensorAdress==null || targetSensorAdress.isEmpty() || fromSensorAddres==null || fromSensorAddres.isEmpty()){
				request.setAttribute("dataMigrationInputNotValid", "yes");
			}else{
				System.out.println("targetSensorAdress "+targetSensorAdress);
				System.out.println("fromSensorAddres "+fromSensorAddres);
				BricksFacade bf = new BricksFacade();
				
				List<BricksDataObject> allBricks = bf.findAllBricks();
				BricksDataObject foundFrom = null;
				BricksDataObject foundTarg = null;
				
				// The source is matched by tech id (getUniqueId), the first match ending the scan.
				for (int i=0; i<allBricks.size(); i++){
					BricksDataObject aBrick = allBricks.get(i);
					if (aBrick.getUniqueId().equals(fromSensorAddres)){
						foundFrom = aBrick;
						break;
					}
				}
				
				// The target is matched by brick unique id instead, so the two form fields carry
				// different kinds of id.
				for (int i=0; i<allBricks.size(); i++){
					BricksDataObject aBrick = allBricks.get(i);
					if (aBrick.getBrickuniqueid().equals(targetSensorAdress)){
						foundTarg = aBrick;
						break;
					}
				}
				
				// A missing source or target sets dataMigrationNotFound rather than the
				// invalid-input flag.
				if (foundFrom==null || foundTarg==null){
					request.setAttribute("dataMigrationNotFound", "yes");
				}else{
					
					// Compares tech ids, so a target brick unique id that resolves to the source
					// brick itself is rejected before any move.
					if (foundFrom.getUniqueId().equals(foundTarg.getUniqueId())){
						request.setAttribute("dataMigrationSameTargetAndSource", "yes");
					}else{
						// Data is moved only between bricks of equal type; differing types set
						// dataMigrationSucessful to no and leave the data untouched.
						if (foundFrom.getBricktype().equals(foundTarg.getBricktype())){
							this.moveDataFromTo(foundFrom, foundTarg);
							request.setAttribute("dataMigrationSucessful", "yes");
						}else{
							request.setAttribute("dataMigrationSucessful", "no");
						}
					}
				}
				
			}
			
	    }
			 
		
		String datastep = request.getParameter("datamigrationstep");
        HttpSession session = request.getSession(true);
    	// Rebuilt after any move or delete so the session list is current.
    	ArrayList<BricksDataObjectSelected> allsensors = obtainSensorAddresses();
    	session.setAttribute("LIST_OF_ALL_BRICKS", allsensors);
		
		// target list
		
		BricksFacade bf = new BricksFacade();
		// Active (status 1) bricks first, then inactive (status 0); status -1 bricks are not
		// offered as targets.
		List<BricksDataObject> active = bf.findAllBricksWithStatus(1);
		ArrayList<SensorValueDataObject> sensorsAsTarget = new ArrayList<SensorValueDataObject>();
		for (int i=0; i<active.size(); i++){
			BricksDataObject bdo = active.get(i);
			
			SensorValueDataObject targetListEntry = new SensorValueDataObject();
			targetListEntry.setTechid(bdo.getUniqueId());
			targetListEntry.setType(bdo.getBricktype());
			targetListEntry.setBrickid(bdo.getBrickuniqueid());
			targetListEntry.setDescription(bdo.getUserdescription());
			targetListEntry.setStatus(""+bdo.getStatus());
			
			sensorsAsTarget.add(targetListEntry);
		}
		List<BricksDataObject> inactive = bf.findAllBricksWithStatus(0);
		for (int i=0; i<inactive.size(); i++){
			BricksDataObject bdo = inactive.get(i);
			
			SensorValueDataObject targetListEntry = new SensorValueDataObject();
			targetListEntry.setTechid(bdo.getUniqueId());
			targetListEntry.setType(bdo.getBricktype());
			targetListEntry.setBrickid(bdo.getBrickuniqueid());
			targetListEntry.setDescription(bdo.getUserdescription());
			targetListEntry.setStatus(""+bdo.getStatus());
			
			sensorsAsTarget.add(targetListEntry);
		}
		
    	session.setAttribute("targetlist",sensorsAsTarget);
    	
    	boolean dataMigration = "1".equalsIgnoreCase(datastep);

        Date date = new Date();
        Timestamp now = new Timestamp(date.getTime());
        session.setAttribute(VAL_NOW, now);
    	
		request.getRequestDispatcher("manage_data_move_sensor.jsp").forward(request, response);
		return;
	}

	/**
	 * Moves current values first, then history values, both keyed by the two tech ids, through two
	 * separate facade calls. Always returns 0, which the caller ignores.
	 */
	private long moveDataFromTo(BricksDataObject from, BricksDataObject to) {
		long retVal = 0;
		BricksValueFacade bvf = new BricksValueFacade();
		bvf.moveAllBrickValueFromBRickTo(from.getUniqueId(), to.getUniqueId());
		BricksHistoValueFacade bhvf = new BricksHistoValueFacade();
		bhvf.moveAllBrickHistoValueFromBrickTo(from.getUniqueId(), to.getUniqueId());
		return retVal;
	}

	/**
	 * Tries deleteBrickUID first as a tech id, then as a brick unique id that may match several
	 * bricks. Returns the facade result only when exactly one brick is deleted. Returns null for a
	 * missing or empty parameter, for no match, or for several matches; in the last case each
	 * matching brick is still deleted by its own tech id.
	 */
	protected DeleteBrickDataTreeResultDataObject cascadeDeleteFromDB(HttpServletRequest request) {
    	String brickUidToDelete = request.getParameter("deleteBrickUID");
    	DeleteBrickDataTreeResultDataObject retVal = null;
    	
    	if (brickUidToDelete!=null && !brickUidToDelete.isEmpty()){
        	BricksFacade bff = new BricksFacade();
        	BricksDataObject brickToDelete = bff.findBrickByUniqueId(brickUidToDelete);
        	if (brickToDelete!=null){
        		// here we count for the log
        		for (int i=0; i<200; i++){
        			logger.info("DELETE BYU TECH ID ["+brickUidToDelete+"]");
        		}
        		retVal = new TMORFacade().deleteBrickDataTree(brickUidToDelete);
        	}else{
        		List<BricksDataObject> bricksToDeleteList = bff.findBrickByBrickUniqueId(brickUidToDelete);
        		if (bricksToDeleteList!=null && !bricksToDeleteList.isEmpty()){
        			// Example: two matching bricks give two deleteBrickDataTree calls, and retVal
        			// stays null.
        			if (bricksToDeleteList.size()!=1){
        			    int found =  bricksToDeleteList.size();
        			    for (int z=0; z < bricksToDeleteList.size(); z++){
        			    	BricksDataObject toDel = bricksToDeleteList.get(z);
        	        		for (int i=0; i<200; i++){
        	        			logger.info("DELETE ["+toDel.getUniqueId()+"] BY BRICKUNIQUEID - FOUND  IN TOTAL ["+found+"]");
        	        		}
        	            		TMORFacade tf = new TMORFacade();
        	            		tf.deleteBrickDataTree(toDel.getUniqueId());
        			    }
        			}else{
            			logger.info("DELETE BY BRICKUNIQUEID 1 FOUND  ["+brickUidToDelete+"]");
						TMORFacade tf = new TMORFacade();
						retVal =  tf.deleteBrickDataTree(bricksToDeleteList.get(0).getUniqueId());
					}
        		}
        	}
    	}
        
		return retVal;
	}


	/**
	 * Reads the selected id from the previous list, reloads all bricks, keeps status 1 and 0,
	 * skips -1, and throws on any other status. Unlike a size-checked restore, the selection is
	 * re-marked whenever a brick with the remembered id is still in the new list. Synchronized
	 * because the field is shared across requests.
	 */
	private synchronized ArrayList<BricksDataObjectSelected> obtainSensorAddresses() {
		String selectedBrickID = "";

		if (bricksList!=null){
			for (int o=0; o<bricksList.size(); o++){
				BricksDataObjectSelected sChkBrick = bricksList.get(o);
				if (sChkBrick.isSelected()){
					selectedBrickID = sChkBrick.getUniqueId();
				}
			}
		}
		
		BricksFacade bf = new BricksFacade();
		// This local shadows the field; the field was read above and is replaced below.
		List<BricksDataObject> bricksList = bf.findAllBricks();
		ArrayList<BricksDataObjectSelected> returnVals = new ArrayList<BricksDataObjectSelected>();
		for (int i=0; i<bricksList.size(); i++){
			BricksDataObject bdo = bricksList.get(i);
			if (bdo.getStatus()==1 || bdo.getStatus()==0 ){
				returnVals.add(new BricksDataObjectSelected(bdo));
			} else if (bdo.getStatus()==-1){
				// logically deleted bricks are skipped
			} else{
				throw new DataInconsistentRuntimeException("ERROR: THe Brick with tech id ["+bdo.getUniqueId()+"] HAS THE STATUS ["+bdo.getStatus()+"] WHICH IS NOT SUPPORTED. -1, -, 1 are supported.");
			}
		}
		for (int o=0; o<returnVals.size(); o++){
			BricksDataObjectSelected sChkBrick = returnVals.get(o);
			if (sChkBrick.getUniqueId().equals(selectedBrickID)){
				sChkBrick.setSelected(true);
				break;
			}
		}
		this.bricksList = returnVals;
		return returnVals;
	}

	
	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

    

	private boolean isActionDeleteBrickPortSensor(HttpServletRequest request) {
		boolean retval = false;
		String action = request.getParameter("action");
		if (action!=null && action.equals("DeleteThisBrickPortSensor")){
			retval = true;
		}
		return retval;
	}



	/**
	 * Only null parameters count as absent; any present parameter, even an empty one, makes this
	 * false and sends the request through validation.
	 */
	private boolean isFirstTime(HttpServletRequest request) {
		boolean retval = false;

		String migrationtype = request.getParameter("migrationtype");
		String targetRadioAdress = request.getParameter("targetRadioAdress");
		String targetSensorAdress = request.getParameter("targetSensorAdress");
		String fromRadioAddres = request.getParameter("fromRadioAddres");
		String fromSensorAddres = request.getParameter("fromSensorAddres");
		
		if 	(	
				migrationtype==null && 
				targetRadioAdress==null && 
				targetSensorAdress==null && 
				fromRadioAddres==null && 
				fromSensorAddres==null
			)
		{
			retval = true;
		}
		
		return retval;
	}


	public ArrayList<BricksDataObject> getSourceBbricksList() {
		return sourceBbricksList;
	}

	public void setSourceBbricksList(
			ArrayList<BricksDataObject> bricksListWithAddrCount) {
		this.sourceBbricksList = bricksListWithAddrCount;
	}




}
