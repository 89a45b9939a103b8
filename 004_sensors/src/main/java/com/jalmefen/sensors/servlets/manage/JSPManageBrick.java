/*
 * Lets a user view and edit one brick after the base class's access check. GET validates the
 * "brickUID" parameter and loads exactly one matching brick. For ADC bricks it also loads the
 * mappers and generates a JSON and zoom JS file per mapper, then stores the brick list and
 * compressed upload pictures in the session. POST handles two actions: "mapperReCalc" recomputes
 * the translated value of every stored value of a brick, and "save" copies form fields onto the
 * brick held in the session and updates the database. Saving relies on "bricksuilist" left in the
 * session by an earlier GET. Both methods forward to bricks_manage.jsp.
 */
package com.jalmefen.sensors.servlets.manage;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.exceptions.FeatureNotYetSupportedRuntimeException;
import com.jalmefen.sensors.adc.ADCDataMapperSingleton;
import com.jalmefen.sensors.businesslogic.PrepareManageBrickView;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.sensors.util.FileHandler;
import com.jalmefen.util.global.dto.ADCMapperDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksUpdateObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.BricksValueUpdateObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class JSPManageBrick extends   JSPAbstractTMOR {
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger.getLogger(JSPManageBrick.class);

	

	/**@inheritDoc*/
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("======>> @ JSPManageBrick PAGE doGet");			
		// The base class processes the request first; only then is permission read from
		// canUserAccessPage. When access is denied this class forwards nothing.
		super.doGet(request, response);		
	    boolean permitted=canUserAccessPage();

	    if(permitted) {
		    //the doGet implementation for this page starts HERE###############################
	    	doGetInterna( request,  response);
	    }
	    else { 
	    	//do nothing
	    }
	    logger.info("<<====== @ JSPManageBrick PAGE doGet");
	}//doGet
	
	private void doGetInterna(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
		// The result is "ok", "empty" (no parameter) or "code_not_valid"; for "empty",
		// displayErrorMsg sets no attributes.
		String isbuidok=processBrickUIDParameter(request);
		displayErrorMsg(request,isbuidok);
	
		HttpSession session = request.getSession(true);
		// Only "ok" loads data; every other result forwards straight to the page with whatever the
		// session already holds.
		if(isbuidok.equalsIgnoreCase("ok")) {
			logger.info("isbuidok is OK");
			 
			String buid=request.getParameter("brickUID");
			
			request.setAttribute("brickUID", buid);
			BricksFacade bf =new BricksFacade();
			// A like-query can match several ids, so any count other than exactly one throws
			// instead of showing a brick.
			List<BricksDataObject> uilist = bf.findAllBricksWithBricksUniqueIdLike(buid);
			if(uilist.size()>1) {
				throw new DataInconsistentRuntimeException("ERROR: WE OBTAINED ["+uilist.size()+"] BRICKS WITH ID [" +buid+"] BUT EXPECTED ONLY 1");
			}
			else if(uilist.size()!=1) {
				throw new DataInconsistentRuntimeException("ERROR: WE OBTAINED ["+uilist.size()+"] BRICKS WITH ID [" +buid+"] - CHECK TABLE brickst WITH ID ["+buid+"] - EXPECTED 1 RESULT");

			}
			else { 
				BricksDataObject bdo = uilist.get(0);
				// Reset on every load so a flag set by an earlier ADC brick does not carry over to
				// a non-ADC brick in the same session.
				session.setAttribute("isADC", false);
				//SPECIAL HANDLING ON ADC BRICKS
				if(bdo.isADCType()){
					logger.info("BRICK ["+bdo.getUniqueId()+"] IS OF TYPE ADC");
					session.setAttribute("isADC", true);
					ArrayList<ADCMapperDataObject> allMappersForBrick=ADCDataMapperSingleton.getInstance().getMappersForBrick(bdo);
					if(allMappersForBrick.size()==0) {
						logger.warn("WARNING: BRICK HAS ["+allMappersForBrick.size()+"] MAPPER ASSOCIATED TO IT - NEED TO DO IT MANUALLY FOR NOW - CHECK TABLES nmBrickAdcmappert, adcvaluemappert");
					}
					else {
						logger.info ("BRICK HAS ["+allMappersForBrick.size()+"] MAPPER ASSOCIATED TO IT");
					}
					session.setAttribute("mapperlist", allMappersForBrick);
					
					// Each mapper gets its own JSON data file plus zoom JS files, so the page work
					// grows with the number of mappers.
					for(int h=0;h<allMappersForBrick.size();h++) {
						PrepareManageBrickView prep =new PrepareManageBrickView();
						logger.info("PRPARE JSON FILE FOR ADC MAPPER  ["+allMappersForBrick.get(h).getUniqueId()+"] FOR BRICK ID ["+allMappersForBrick.get(h).getBricksuniqueId()+"] WITH LABEL ["+allMappersForBrick.get(h).getBrickLabel()+"]");
						prep.createJsonFileADCMapperXY(allMappersForBrick.get(h));
						prep.createJSFilesForZoomADCMapperXYList(allMappersForBrick.get(h).getUniqueId());
					}
					
				}
				session.setAttribute("bricksuilist",uilist);
				// The upload folder is read again on every load, so the list reflects files added
				// since the last visit.
				readUploadFolderAndWriteFileList(session);
				
			}
		}
		else { 
			logger.warn("isbuidok is not OK");
		}
		 
		request.getRequestDispatcher("bricks_manage.jsp").forward(request, response);
	}//doGetInterna
	
	private void readUploadFolderAndWriteFileList(HttpSession session) {
		ArrayList<String> picList =new ArrayList<String>();
		// The presentation root is joined directly with "upload", so it must end with a path
		// separator.
		String fileLocation =ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION+"upload";

		  File  folder = new File(fileLocation);
		  // The folder must exist and be readable: listFiles returns null otherwise, and the loop
		  // below would throw a NullPointerException.
		  File[] files = folder.listFiles();

		  for (File file : files) {
		    if (file.isFile()) {
			      if(FileHandler.isAPictureFile(file.getName())) {
			    	  // The suffix check is case-sensitive, so only names ending exactly in
			    	  // "_COMPRESSED.JPG" that also pass the picture test are listed.
			    	  if(file.getName().endsWith("_COMPRESSED.JPG")) {
			    		  picList.add(file.getName());
			    	  }
			      }
		    }
		  }

		session.setAttribute("uploadpics", picList);
	}//readUploadFolderAndWriteFileList

	@SuppressWarnings("unused")
	private void printAllAttributeNames(HttpServletRequest request) {
		logger.info("+++++++++++++++++++++++> JSPManageBrick.printAllAttributeNames(request)");

		
		Enumeration<String> params = request.getAttributeNames(); 
		while(params.hasMoreElements()){
		 String  para = params.nextElement();
		 // Every attribute is cast to String, so any non-String attribute throws
		 // ClassCastException.
		 String val=(String)request.getAttribute(para);
		 logger.info("\t\t"+para+"\t"+val);
		}//while
		logger.info("<+++++++++++++++++++++++ JSPManageBrick.printAllAttributeNames(request)");
		
	}//printAllAttributeNames
	@SuppressWarnings("unused")
	private void printAllRequestParameters(HttpServletRequest request) {
		logger.info("+++++++++++++++++++++++> JSPManageBrick.printAllRequestParameters(request)");

		
		Enumeration<String> params = request.getParameterNames(); 
		while(params.hasMoreElements()){
		 String  para = params.nextElement();
		 String val=request.getParameter(para);
		 logger.info("\t\t"+para+"\t"+val);
		}//while
		logger.info("<+++++++++++++++++++++++ JSPManageBrick.printAllRequestParameters(request)");
		
	}//printAllRequestParameters
	/**
	 * Toggles the CSS display of the two error messages; statuses it does not name, such as
	 * "empty", leave both attributes unset.
	 */
	private void displayErrorMsg(HttpServletRequest request,String isbuidok) {

		if(isbuidok.equalsIgnoreCase("ok")) {
			request.setAttribute("error_message_Brickunique_ID_not_valid","display: none;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid","display: none;");
		}
		else if( isbuidok.equalsIgnoreCase("code_not_valid")) {
			request.setAttribute("error_message_Brickunique_ID_not_valid","display: block;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid","display: none;");
		}
		else if( isbuidok.equalsIgnoreCase("length_not_16"))	{
			request.setAttribute("error_message_Brickunique_ID_not_valid","display: none;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid","display: block;");
		}
		
		
	}//displayErrorMsg
	
	 
	/**
	 * Only 17-character ids go through the checksum; ids of any other length are accepted as "ok".
	 */
	private String processBrickUIDParameter(HttpServletRequest request) {
		String retval="ok";
		String buid=request.getParameter("brickUID");
		logger.info ("      buid ="+buid);
		if(buid ==null) {
			retval="empty";
		}
		else {
			if (buid.length()!=17) {
				retval="length_not_16"; 
				
				//we do not do this check here -> 
				retval="ok";
			}
			else {
				boolean isvalid =this.isBrickUIDParameterValid(buid);
				if(isvalid) {
					retval="ok";
				}
				else {
					retval="code_not_valid";
				}
			}//length =17
		}//buid
			
		return retval;
	}//processBrickUIDParameter
	
	// digits at positions 0-10, 13 and 15; Z/A/B at 11, M at 12, '_' at 14;
	// position 16 must be the last digit of the weighted sum of the preceding positions
	private boolean isBrickUIDParameterValid(String para) {
		logger.info ("--> isBrickUIDParameterValid("+para+")");
		
		boolean retval=true;
		// Accumulates the check sum. Each digit adds its face value, and Z=3, A=1, B=2, M=14,
		// '_'=5. For "12345678901ZM1_2?": digits 0–10 give 46, Z gives 49, M gives 63, '1' gives
		// 64, '_' gives 69 and '2' gives 71. Position 16 must therefore be '1'.
		int checknumber=0;
		
		for(int i=0;i<para.length();i++) {
			String pos =para.substring(i,i+1);
			if(i<11 || i==13 ||i==15) {
				try {
					// A non-digit here throws NumberFormatException, which marks the id invalid
					// and stops the scan.
					int val = new Integer(pos);
					checknumber=checknumber+val;
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
					retval=false;
					break;
				}
			}//new Integer(pos) 
			
			if(i==11) {
				if(pos.equals("Z")) {
					checknumber=checknumber+3;
				}
				else if(pos.equals("A")) {
					checknumber=checknumber+1;
				}
				else if(pos.equals("B")) {
					checknumber=checknumber+2;
				}
				else {
					retval=false;
					break;
				}
				
			}//i==11
			else if (i==12) {
				if(pos.equals("M")) {
					checknumber=checknumber+14;
				}
				else {
					retval=false;
					break;
				}
				
			}
			else if (i==14) {
				if(pos.equals("_")) {
					checknumber=checknumber+5;
				}
				else {
					retval=false;
					break;
				}
				
			}//i==14
			else if (i==16) {
				// The last decimal digit of the sum is the sum modulo 10.
				String calcres=new StringBuilder(String.valueOf(checknumber)).toString();
				
				
			
			    int le=calcres.length();
			    String lastDigit=calcres.substring(le-1);
			    logger.info (new StringBuilder("Expected: ").append(lastDigit).toString());
				logger.info (new StringBuilder("Obtained: ").append(pos).toString());
				
				if(lastDigit.equals(pos)) {
					
				}
				else {
					retval=false;
					break;
				}
				
			}//i==16
			
		}//for pos in para
		
		logger.info ("<-- isBrickUIDParameterValid("+para+")");
		return retval;
	}//isBrickUIDParameterValid
		
	
		
	
	/**@inheritDoc*/
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info ("----> JSPManageBrick.doPost()");
		// POST runs the same base processing as GET and stops without forwarding when access is
		// denied.
		super.doGet(request, response);
		if(!canUserAccessPage()) {
			logger.info ("<---- JSPManageBrick.doPost() - access not permitted");
			return;
		}
		HttpSession session = request.getSession(true);

		@SuppressWarnings("unchecked")
		List<BricksDataObject> brickports =(List<BricksDataObject>)session.getAttribute("bricksuilist");
		
			String buid=request.getParameter("brickUID");
			logger.debug ("      buid ="+buid);
			String dd =request.getParameter("action");
			if(dd !=null && !dd.isEmpty()) {
				if(dd.equals("mapperReCalc")) {
					logger.info("RECALCULATE ALL ADC VALUES");
					BricksFacade bf =new BricksFacade();
					BricksDataObject bdo =null;
					// Looks first by brick unique id and falls back to a single lookup with the
					// same value. No match throws, and more than one match throws.
					List<BricksDataObject> bdoList =bf.findBrickByBrickUniqueId(buid);
					brickports=bdoList;
					
					if(bdoList.isEmpty()) {
						bdo =bf.findBrickByUniqueId(buid);
						if(bdo==null) {
							throw new DataInconsistentRuntimeException("ERROR: CANT FIND BRICK WITH ID ["+buid+"]");
						}
						bdoList = new ArrayList<BricksDataObject>();
						bdoList.add(bdo);
						brickports=bdoList;
						this.reCalcTranslatedValues(bdoList);
					}
					else if(bdoList.size()==1) {
						//OK FALL THOUGH
						this.reCalcTranslatedValues(bdoList);

					}
					else {
						throw new DataInconsistentRuntimeException("ERROR: WE FOUND ["+bdoList.size()+"] BRICKS WITH UID ["+buid+"] IN THE TABLE brickst - EXPECTED IS 1");
					}
					
				
				}//mapperReCalc
			}
			
			// "action" holds one value, so at most one of the recalculation and save branches runs
			// per request.
			if(dd !=null && !dd.isEmpty()) {
				if(dd.equals("save")) {
					brickports=mapInputValuesToObjectAsUpdateDB(request);
					session.setAttribute("bricksuilist",brickports);
				}//save
			}//save
				// After every POST both error messages are hidden and the session list and brick
				// id are refreshed.
				displayErrorMsg(request, "ok");
				session.setAttribute("bricksuilist",brickports);
				session.setAttribute("brickUID",buid);

			// The brick id is appended to the forward URL unencoded.
			request.getRequestDispatcher("bricks_manage.jsp?brickUID="+buid).forward(request, response);
			logger.info ("<---- JSPManageBrick.doPost()");
	}//doPost
	
	/**
	 * Recomputes values for the first brick in the list only. Above 1,000,000 stored values it
	 * throws before loading anything. Otherwise every value is loaded at once, translated again
	 * through the ADC mapper and updated one row at a time. The logged total is the count query's
	 * result.
	 */
	private void reCalcTranslatedValues(List<BricksDataObject> bdoList) {
		BricksDataObject bdo=bdoList.iterator().next();
		
		BricksValueFacade bvf =new BricksValueFacade();
		long count = bvf.countBrickValueByBrickUniqueID(bdo.getUniqueId());
		 
		 if(count>1000000L) {
			throw new FeatureNotYetSupportedRuntimeException("ERROR: DATA COUNT IS ["+count+"] - IMPLEMENT A PAGING SERVICE FOR BRICKSVALUES - LOOK AT DLDownLoad FOR INSPIRATION!!!");	
		 }
		@SuppressWarnings("unchecked")
		ArrayList<BricksValueDataObject> allValues =(ArrayList<BricksValueDataObject> )bvf.findBrickValueByBrickUniqueID(bdo.getUniqueId());
		for(int i=0;i<allValues.size();i++) {
			BricksValueDataObject bvdo=allValues.get(i);
			BigDecimal resReClac= ADCDataMapperSingleton.getInstance().calculateADCTranslatedValue(bvdo, bdo);
			bvdo.setTranslatedvalue(resReClac);
			BricksValueUpdateObject bvuo =new BricksValueUpdateObject(bvdo); 
			bvf.updateBrickValue(bvuo);	
		}//for values

		logger.info("RECALCULATE COMPLETE: RECALCULATED ["+count+"] ADC TRANSLATED VALUES ");

	}//reCalcTranslatedValues
	
	
	
	/**get all input fields from request*/
	private List<BricksDataObject> mapInputValuesToObjectAsUpdateDB(HttpServletRequest request) { 
		// Finds the entry in the session's "bricksuilist" whose brick unique id equals "brickUID"
		// and edits it in place. It then writes the entry to the database and returns the same
		// session list, so the session already shows the changes. No matching entry throws a
		// RuntimeException.
		HttpSession session = request.getSession(true);
		
		String buid=request.getParameter("brickUID");
		@SuppressWarnings("unchecked")
		List<BricksDataObject> list =(List<BricksDataObject>)session.getAttribute("bricksuilist");
		Iterator<BricksDataObject> list_it = list.iterator();
		BricksDataObject elem=null;
		BricksDataObject bdo =null;
		while(list_it.hasNext()) {
			elem=list_it.next();
			if(elem.getBrickuniqueid().equals(buid)) {
				break;
			}
			// Cleared on each non-match so that ending the loop without a match leaves null.
			elem=null;
		}//while
		if(elem != null) {
			// A missing or non-numeric "status" throws NumberFormatException here, before anything
			// is written.
			int stat = new Integer(request.getParameter("status")  );
			elem.setStatus(stat);
			request.setAttribute("status", new StringBuilder(String.valueOf(stat)).toString());
		
			
			String portdesc=request.getParameter("portdescription");
			elem.setUserdescription(portdesc);
			
			String picturename =request.getParameter("picturename");
			elem.setPicturename(picturename);
			
			// If the interval is invalid this throws before updateBrick, but status, description
			// and picture name are already set on the session entry.
			cronExpression(request,elem);
			
			
			String brickTpye =request.getParameter("sensorType"); 
			elem.setBricktype(brickTpye);
			
			
			BricksUpdateObject buo =new BricksUpdateObject(elem);
			BricksFacade bf =new BricksFacade();
			
			bdo = bf.updateBrick(buo);
			logger.debug(bdo);
		}
		else {
			throw new RuntimeException("ERROR: NO BRICK WITh THE BRICKID ["+buid+"] FOUND!!!");
		}
		return list;
	}//mapInputValuesToObjectAsUpdateDB
	
	/**
	 * Maps the form choice 1–8 to a Quartz-style cron string: 1→every 5 min, 2→10, 3→15, 4→20,
	 * 5→30, 6→every hour, 7→every 2 hours, 8→every 3 hours. For example, 3 yields "0 0/15 * * *
	 * ?". A missing or non-numeric value, or one outside 1–8, throws BadDataInputRuntimeException.
	 */
	private void cronExpression(HttpServletRequest request, BricksDataObject elem) {
		String datacollectionminutesStr =request.getParameter("datacollectionminutes"); 
		String chronExpression ="";
		try {
			int datacollectionminutes=new Integer(datacollectionminutesStr);
			if(datacollectionminutes<1) {
				throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB ["+datacollectionminutesStr+"] IS TOO SMALL: A NUMBER FROM 1 TO 8 IS EXPECTED!");
			}
			else if(datacollectionminutes>8){
				throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB ["+datacollectionminutesStr+"] IS TOO BIG: A NUMBER FROM 1 TO 8 IS EXPECTED!");
			}
			else  {
				if(1==datacollectionminutes) {
					chronExpression ="0 0/05 * * * ?"	;
				}
				else if(2==datacollectionminutes) {
					chronExpression ="0 0/10 * * * ?"	;
				}
				else if(3==datacollectionminutes) {
					chronExpression ="0 0/15 * * * ?"	;
				}
				else if(4==datacollectionminutes) {
					chronExpression ="0 0/20 * * * ?"	;
				}
				else if(5==datacollectionminutes) {
					chronExpression ="0 0/30 * * * ?"	;
				}
				else if(6==datacollectionminutes) {
					chronExpression ="0 0 0/1 1/1 * ? *"	;
				}
				else if(7==datacollectionminutes) {
					chronExpression ="0 0 0/2 1/1 * ? *"	;
				}
				else if(8==datacollectionminutes) {
					chronExpression ="0 0 0/3 1/1 * ? *"	;
				}
				else  {
					throw new RuntimeException("ERROR: CRON JOB NUMBER ["+datacollectionminutes+"] NOT SUPPORTED - PROGRAM IT ");
				}
			}
		}catch( NumberFormatException ex) {
			throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB ["+datacollectionminutesStr+"] IS NOT VALID! A NUMBER FROM 1 TO 8 IS EXPECTED!");
		}//cronExpression check that we have a valid number 
	
		// Reached only with a supported value, so the schedule is never set to the empty default.
		elem.setCronschedule(chronExpression);
		request.setAttribute("datacollectionminutes", datacollectionminutesStr);
	}//cronExpression
	

	
	

}
