/*
 * Builds the data-deletion page. On GET it can first delete a brick and all its dependent data,
 * then fills the session with the distinct radio addresses, the selectable bricks and the bricks
 * marked with status -1, and forwards to the delete JSP. Deletion runs before the lists are read,
 * so the page shows the state after deleting. The last migration type and the last brick list live
 * in instance fields shared by every request to this servlet instance; the stored brick list lets
 * a previous selection carry over into the next build. POST requests are handled by an empty
 * method.
 */
package com.jalmefen.sensors.servlets.manage;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.TMORFacade;
import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.DeleteBrickDataTreeResultDataObject;
import com.jalmefen.util.global.dto.JSPBricksSelectDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class JSPDataManagementDelete extends JSPAbstractTMOR
{   
	private static final long serialVersionUID = 1L;	
	private static String VAL_NOW = "VAL_NOW";
	
	private static Logger logger = Logger.getLogger(JSPDataManagementDelete.class); 
	private static Logger loggerTiming = Logger.getLogger("timingLogger"); 
	
	/**
	 * Last migration type seen on a non-first request; it is held per servlet instance, not per
	 * session.
	 */
	private String lasTmigrationtype = "";

	/**
	 * Previous result of obtainSensorAddresses, read to carry over which brick was selected.
	 */
	private ArrayList<BricksDataObjectSelected> bricksList = null;
	private ArrayList<BricksDataObject> sourceBbricksList = null;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		logger.info("======>> @ JSPDataManagementDelete PAGE doGet");
		long start = System.currentTimeMillis();
		
		super.doGet(request, response);
		HttpSession session = request.getSession(true);
		
		boolean permitted = canUserAccessPage();
		if(permitted){
			doGetInterna(request, response);
		}
		long end = System.currentTimeMillis();
		// Unlike the other timing line, this one adds the current subject's principal, and it is
		// written even when access is denied.
		Subject currentUser = SecurityUtils.getSubject(); 
		 Object username = currentUser.getPrincipal();
		 long time = end - start;
		 loggerTiming.info("TIMING\tJSPDataManagementDelete.doGet()\t"+(time)+"\t"+session.getId()+"\t"+start+"\t"+end+"\t"+permitted+"\t"+username );
		 
		logger.info("<<====== @ JSPDataManagementDelete PAGE doGet");
	}
	private void doGetInterna(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{ 
        // Evaluated before any deletion; true only when none of the five migration parameters is
        // present.
        boolean firstTime = isFirstTime(request);
        String migrationtype ="";
        // Deletion happens only for action "DeleteThisBrickPortSensor"; the page then shows the
        // result's total, or 0 when no result came back.
        if(isActionDeleteBrickPortSensor(request))
		{
			DeleteBrickDataTreeResultDataObject deleteCount = cascadeDeleteFromDB(request);
			request.setAttribute("displayDataDeleteCount", "yes");
			request.setAttribute("deleteCount", ""+(deleteCount != null ? deleteCount.getTotal() : 0));
			logger.info("DELETE COUNT RESULT: "+deleteCount);
			
		}
        if(! firstTime){
	        migrationtype = request.getParameter("migrationtype");
	        // The field is overwritten whenever the parameter differs from it, including when the
	        // parameter is absent (null).
	        if(migrationtype == null || ! migrationtype.equals(lasTmigrationtype)){
	        	lasTmigrationtype = migrationtype;
	        }
        }
		/* setting of the drop down and radio button parameters */
		HttpSession session = request.getSession(true);
        // This local list shadows the field of the same name; the field is changed only inside
        // obtainSensorAddresses.
        List<JSPBricksSelectDataObject> bricksList = obtainRadioAddresses();
		session.setAttribute("LIST_FROM_RADIO_ADDRESS", bricksList);
		
		ArrayList<BricksDataObjectSelected> allsensors = obtainSensorAddresses();
		session.setAttribute("LIST_OF_ALL_BRICKS", allsensors);
		
		BricksFacade bf = new BricksFacade();
		// Status -1 marks bricks flagged for deletion; they appear here as a separate list and are
		// left out of the drop-down.
		List<BricksDataObject> toDelete = bf.findAllBricksWithStatus(-1);
		ArrayList<SensorValueDataObject> sensorsStatusDeleted = new ArrayList<SensorValueDataObject>();
		for(int i = 0; i < toDelete.size(); i++){
			BricksDataObject bdo = toDelete.get(i);
			SensorValueDataObject toFinallyDelete = new SensorValueDataObject();
			toFinallyDelete.setTechid(bdo.getUniqueId());
			toFinallyDelete.setType(bdo.getBricktype());
			toFinallyDelete.setBrickid(bdo.getBrickuniqueid());
			toFinallyDelete.setDescription(bdo.getUserdescription());
			toFinallyDelete.setStatus(""+bdo.getStatus());
			sensorsStatusDeleted.add(toFinallyDelete);
		}
		session.setAttribute("deletedbrickssensorlist", sensorsStatusDeleted);
		
		Date date = new Date();	
	    Timestamp now = new Timestamp(date.getTime());
		session.setAttribute(VAL_NOW, now);
		request.getRequestDispatcher("manage_data_delete.jsp").forward(request, response);
	
	}
	
	protected DeleteBrickDataTreeResultDataObject cascadeDeleteFromDB(HttpServletRequest request) 
	{
		// The parameter is tried first as a technical unique id and then as a brick unique id; if
		// it matches no technical id but two bricks by brick id, both trees are deleted.
		String brickUidToDelete = request.getParameter("deleteBrickUID");
		DeleteBrickDataTreeResultDataObject retVal = null;
		if(brickUidToDelete != null && ! brickUidToDelete.isEmpty()){
			BricksFacade bff = new BricksFacade();
			BricksDataObject brickToDelete = bff.findBrickByUniqueId(brickUidToDelete);
			if(brickToDelete != null){
				for(int i = 0; i < 200; i++){
					logger.info("DELETE BYU TECH ID ["+brickUidToDelete+"]");
				}
				// Found by technical id: one tree is deleted and its result is returned directly.
				return new TMORFacade().deleteBrickDataTree(brickUidToDelete);
			}else{
				List<BricksDataObject> bricksToDeleteList = bff.findBrickByBrickUniqueId(brickUidToDelete);
				if(bricksToDeleteList != null && ! bricksToDeleteList.isEmpty() ) {
					
					// With several matches each tree is deleted but the results are not kept, so
					// null is returned and the page shows 0.
					if( bricksToDeleteList.size() != 1){
						int found =  bricksToDeleteList.size();
						for(int z = 0; z< bricksToDeleteList.size();z++){
							BricksDataObject toDel = bricksToDeleteList.get(z);
							for(int i = 0; i < 200; i++){
								logger.info("DELETE ["+toDel.getUniqueId()+"] BY BRICKUNIQUEID - FOUND  IN TOTAL ["+found+"]");
							}
								TMORFacade tf = new TMORFacade();
								tf.deleteBrickDataTree(toDel.getUniqueId());
						}
						return retVal;
					}else{
						logger.info("DELETE BY BRICKUNIQUEID 1 FOUND  ["+brickUidToDelete+"]");
						TMORFacade tf = new TMORFacade();
						// Exactly one match, so the result is kept and its total can be displayed.
						retVal = tf.deleteBrickDataTree(bricksToDeleteList.get(0).getUniqueId());
					}
				}
			}
		}
		// Null when the parameter is empty or matches nothing.
		return retVal;
	}
	/**
	 * collects the distinct radio addresses (the part before '_' of each brick unique id)
	 */
	private List<JSPBricksSelectDataObject> obtainRadioAddresses() 
	{
        BricksFacade bf = new BricksFacade();
        List<BricksDataObject> bricksList = bf.findAllBricks();
        ArrayList<JSPBricksSelectDataObject> returnVals = new ArrayList<JSPBricksSelectDataObject>();
        for(int i = 0; i < bricksList.size(); i++){
        	BricksDataObject bdo = bricksList.get(i);
        	String fullradioname = bdo.getBrickuniqueid();
        	StringTokenizer st = new StringTokenizer(fullradioname,"_");
    		// Each brick unique id must split on '_' into exactly two tokens, or the whole page
    		// fails with a RuntimeException; "R7_2" gives radio "R7", and "R7__2" also passes
    		// because empty tokens are skipped.
    		if(st.countTokens() != 2){
    			logger.error("ERROR: FROMAT OF BRICKUNIQUEID IS WRONG - CHECK BRICK ["+bdo+"]");
    			throw new RuntimeException("ERROR: FROMAT OF BRICKUNIQUEID IS WRONG - CHECK BRICK ["+bdo+"]");
    		}else{
    			String radio = st.nextToken().trim();
    			boolean foundInResList = false;
    			// The linear duplicate check keeps radios in order of first appearance.
    			for(int j = 0; j < returnVals.size();j++){
    				String radioaddr = returnVals.get(j).getRadioId();
    				if(radioaddr.equals(radio)){
    					foundInResList = true;
    					break;
    				}
    			}
    			if(! foundInResList){
    				returnVals.add(new JSPBricksSelectDataObject(radio));
    			}
    		}
        }
        return returnVals;
        
	}
	private synchronized ArrayList<BricksDataObjectSelected> obtainSensorAddresses() 
	{
		// If several entries of the previous list are selected, the last one wins.
		String selectedBrickID = "";
		if(this.bricksList != null){
			for(int o = 0; o < this.bricksList.size(); o++){
				BricksDataObjectSelected theOne = this.bricksList.get(o);
				if(theOne.isSelected()){
					selectedBrickID = theOne.getUniqueId();
				}
			}
			
		}
        BricksFacade bf = new BricksFacade();
        List<BricksDataObject> bricksList = bf.findAllBricks();
        ArrayList<BricksDataObjectSelected> returnVals = new ArrayList<BricksDataObjectSelected>();
        for(int i = 0; i < bricksList.size(); i++){
        	BricksDataObject bdo = bricksList.get(i);
        	// Status 1 and 0 are selectable, -1 is skipped, and any other status aborts the
        	// request with DataInconsistentRuntimeException.
        	if(bdo.getStatus() == 1 || bdo.getStatus() == 0 ){
        		returnVals.add(new BricksDataObjectSelected(bdo));
        	}else{
        		if(bdo.getStatus() == -1)
        		{//ignore- do not display sonsor in drop down
        			continue;
        		}else
        		{
        			throw new DataInconsistentRuntimeException("ERROR: THe Brick with tech id ["+bdo.getUniqueId()+"] HAS THE STATUS ["+bdo.getStatus() +"] WHICH IS NOT SUPPORTED. -1, -, 1 are supported.");
        		}
        	}
        }
        // The selection is restored only when the new list has the same size as the previous one,
        // and only the first matching id is marked.
        if(this.bricksList != null 
        		&& this.bricksList.size() == returnVals.size()){
			for(int o = 0; o < returnVals.size(); o++){
				BricksDataObjectSelected theOne = returnVals.get(o);
				if(theOne.getUniqueId().equals(selectedBrickID)){
					theOne.setSelected(true);
					break;
				}
			}
		}
		// Kept for the next call; because the method is synchronized, reading the old list and
		// replacing it happen under one lock on the servlet instance.
		this.bricksList = returnVals;
        return returnVals;
        
	}
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{	
	}

	private boolean isActionDeleteBrickPortSensor(HttpServletRequest request) {
		boolean retval = false;
		String action = request.getParameter("action");
		// Requires an exact, case-sensitive match of the action value.
		if(action != null && action.equals("DeleteThisBrickPortSensor")){
			retval = true;
		}
		return retval;
	}
	
	private boolean isFirstTime(HttpServletRequest request) {
		boolean retval = false;
		String migrationtype = request.getParameter("migrationtype");
        String targetRadioAdress = request.getParameter("targetRadioAdress");
        String targetSensorAdress = request.getParameter("targetSensorAdress");
        String fromRadioAddres = request.getParameter("fromRadioAddres");
        String fromSensorAddres = request.getParameter("fromSensorAddres");
		// An empty string counts as present; only absent parameters make this a first visit.
		if( migrationtype == null 
				&& targetRadioAdress == null
				&& targetSensorAdress == null
				&& fromRadioAddres == null
				&& fromSensorAddres == null){
		
			retval = true;
		}
		return retval;
	}
	/**
	 * This class reads and writes sourceBbricksList only through these two accessors.
	 */
	public ArrayList<BricksDataObject> getSourceBbricksList() {
		return sourceBbricksList;
	}
	public void setSourceBbricksList(ArrayList<BricksDataObject> bricksListWithAddrCount) {
		sourceBbricksList = bricksListWithAddrCount;
	}
	
}
