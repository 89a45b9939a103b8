/*
 * Serves the values page for one brick, chosen by the "selectedBrick" request parameter. doGet
 * runs the parent's doGet, checks page access and, only when permitted, runs doGetInterna. That
 * method validates the parameter, looks the brick up, counts its stored values and has
 * PrepareValuesView write chart data and JS files before forwarding to values.jsp. Everything
 * reaches the page as request attributes: CSS display strings for four error blocks, script tags,
 * the values list and a zoomable-chart flag. Each GET that completes also writes a tab-separated
 * timing line to a separate logger.
 */
package com.jalmefen.sensors.servlets;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.exceptions.BadApplicationConfiguration;
import com.jalmefen.sensors.adc.ADCDataMapperSingleton;
import com.jalmefen.sensors.businesslogic.PrepareValuesView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.ADCMapperDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.JSPValuesViewCompositeDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class JSPValues extends JSPAbstractTMOR {
	
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(JSPValues.class);
	/**
	 * Named logger, separate from the class logger, that receives only the TIMING lines written at
	 * the end of doGet.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger");

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("======>> @ VALUES PAGE doGet");
		long start = System.currentTimeMillis();
		
		// The parent's doGet runs before the access check, so anything it sets up is already in
		// place when canUserAccessPage is asked.
		super.doGet(request, response);
		
		// Creates a session if none exists, so the timing line below always has a session id to
		// print.
		HttpSession session = request.getSession(true);
		
		boolean permitted = canUserAccessPage();
    	
       	// When access is refused this method forwards nothing and sets no page attributes; only
       	// the timing lines are still written.
       	if (permitted) {
       		doGetInterna(request, response);
       	}
	    long end = System.currentTimeMillis();

	    
		Subject currentUser = SecurityUtils.getSubject();
		// Shiro returns null here for a subject with no principal, and string concatenation then
		// prints "null" in the timing line.
		Object username = currentUser.getPrincipal();
	    //session, start, end, time , permitted, user
	    long time = end - start;
	    // Columns, tab separated: label, elapsed ms, session id, start ms, end ms, permitted flag,
	    // principal.
	    loggerTiming.info("TIMING\tJSPValues.doGet()\t"+time+"\t" + session.getId()+"\t" + start+"\t" + end+"\t" + permitted+"\t"+ username);
	    
	    logger.info("<<====== @ VALUES PAGE doGet time="+(time));
	}
	
	/**
	 * doPost does nothing, this page only handles GET requests
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
	}

	/**
	 * Sets the error-block attributes for exactly one state, prepares charts only when the brick
	 * exists and has at least one value, then forwards to values.jsp.
	 */
	private void doGetInterna( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
		boolean hasinput = readInUserInput(request);
		HttpSession session = request.getSession(true);
		String message = "Values";
		if (!hasinput){
			displayErrorMsg(request, "no_brickid");
		}else{
			displayErrorMsg(request, "ok");
			String brickuid = request.getParameter("selectedBrick");
			BricksFacade bf = new BricksFacade();
			// The lookup uses the raw parameter; the id actually stored on the found brick
			// replaces it below, so every later query uses that id.
			BricksDataObject bvdo = bf.findBrick(brickuid);
			if (bvdo != null){
				brickuid = bvdo.getUniqueId();//use the unique id of the brick that was actually found
				BricksValueFacade bvf = new BricksValueFacade();
				Long count = bvf.countBrickValueByBrickUniqueID(brickuid);
				// A brick with zero stored values shows the no_brickvalues block and skips all
				// chart and JS file generation.
				if (count < 1){
					displayErrorMsg(request, "no_brickvalues");
				}else{
					prepareChartsAndList(request, brickuid);
				}
			}	else{
				displayErrorMsg(request, "no_brickfound");
			}
		}		
		
		// Read on every path, including error paths, so a missing or unknown config value throws
		// BadApplicationConfiguration even when no chart is built.
		if (this.isZoomableTimeSeriesChartShown()){
			request.setAttribute("zoomableTimeSeriesChartShown","yes");
		}else{
			request.setAttribute("zoomableTimeSeriesChartShown","no");
		}
		
		// Prints every request attribute to standard output before the forward, after all
		// attributes have been set.
		displayRequestAttributes(request);
		request.setAttribute("message",message);//sets attribute data for jsp
		request.getRequestDispatcher("values.jsp").forward(request, response);
	}

	/**
	 * Builds the "valueClasses" key list from the time-weight JS files that prepareHistogram
	 * returns, then hands the same list to prepChart and stores the values list.
	 */
	protected void prepareChartsAndList(HttpServletRequest request, String brickuid) {
		PrepareValuesView pvv = new PrepareValuesView();
		ArrayList<String> jsFileListWhen01 = pvv.prepareHistogram(brickuid);
		// A null or empty list leaves "valueClasses" unset; prepChart still gets the list as is.
		if ((jsFileListWhen01 != null) && (jsFileListWhen01.size()>0)){
			ArrayList<String> valueYypes = new ArrayList<String>();
			for (int f=0;f<jsFileListWhen01.size();f++){
				String jsFilename = jsFileListWhen01.get(f);
				//the text after the template name and before .js is used as the value class key
				valueYypes.add(generateKeyFromJSFileName(jsFilename));
			}
			request.setAttribute("valueClasses",valueYypes);
		}			
		JSPValuesViewCompositeDataObject vvco = pvv.listAllValuesForBrick(brickuid);
		
		prepChart(request, brickuid, pvv, jsFileListWhen01);
		request.setAttribute("valueslist",vvco);
	}

	/**
	 * Strips the fixed prefix and the last three characters. Example:
	 * "custom_brickvalue_timeweight_T1.js" has a 29-character prefix, so substring(29, 34-3) gives
	 * "T1".
	 */
	private String generateKeyFromJSFileName(String jsFilename) {
		int pos = jsFilename.indexOf("custom_brickvalue_timeweight_");
		String key="";
		// A name without the prefix anywhere aborts the request with a RuntimeException.
		if (pos<0){
			throw new RuntimeException("ERROR: JS FILE NAME ["+jsFilename+"] SHOULD CONTAIN custom_brickvalue_timeweight_ AS THE TEMPLATE NAME FOR JS FILES THAT DO FREQUEnCY CAHRTS OR 01 BRICKS");
		}
		// The cut starts at the prefix length, not at the position found above, so the name has to
		// begin with the prefix to give a clean key.
		pos = "custom_brickvalue_timeweight_".length();
		key = jsFilename.substring(pos,jsFilename.length()-3);//eliminating the .js at the end
		return key;
	}

	private void displayRequestAttributes(HttpServletRequest request) {
		System.out.println("===================================================================================================================================");
		Enumeration<String> names = request.getAttributeNames();
		while(names.hasMoreElements()){
			String name = names.nextElement();
			System.out.println(name + "\t" + request.getAttribute(name));
		}
		System.out.println("===================================================================================================================================");
	}	
	
	/**
	 * reads in user input from the client call
	 * return : boolean = if everything was read in ok
	 */
	private boolean readInUserInput(HttpServletRequest request) {
		boolean retval = true;

		String brick = request.getParameter("selectedBrick");
		
		if ((brick==null)||(brick.isEmpty())) {
			retval = false; 
		} 
		return retval;
	}


	/**
	 * Sets four CSS display attributes so that at most one error block shows; "ok" hides all four.
	 * A state string matching none of the branches sets nothing. The length-not-valid block is
	 * "display: none;" in every branch.
	 */
	private void displayErrorMsg(HttpServletRequest request, String isbuidok) {

		if (isbuidok.equalsIgnoreCase("ok")){
			request.setAttribute("error_message_no_brickid", "display: none;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");
			request.setAttribute("error_message_no_brickfound", "display: none;");			
			request.setAttribute("error_message_no_brickvalues", "display: none;");
		}else if (isbuidok.equalsIgnoreCase("no_brickid")){
			request.setAttribute("error_message_no_brickid", "display: block;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");
			request.setAttribute("error_message_no_brickfound", "display: none;");
			request.setAttribute("error_message_no_brickvalues", "display: none;");			
		}else if (isbuidok.equalsIgnoreCase("no_brickfound")){
			request.setAttribute("error_message_no_brickid", "display: none;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");
			request.setAttribute("error_message_no_brickfound", "display: block;");			
			request.setAttribute("error_message_no_brickvalues", "display: none;");
		}else if (isbuidok.equalsIgnoreCase("no_brickvalues")){
			request.setAttribute("error_message_no_brickid", "display: none;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");
			request.setAttribute("error_message_no_brickfound", "display: none;");			
			request.setAttribute("error_message_no_brickvalues", "display: block;");
		}
		
	}

	/**
	 * Writes the JSON and JS chart files for the brick, then lists script tags for the page in a
	 * fixed order: base, histo, probabilitydensity, timeweight when the list is non-null, then
	 * each listed file.
	 */
	private void prepChart(HttpServletRequest request, String brickuniqueId, PrepareValuesView pvv, ArrayList<String> jsFileListWhen01) {		
		// Stays empty; it is only stored under "brickspushsensorlist".
		ArrayList<SensorValueDataObject> pusbrickswithdata = new ArrayList<SensorValueDataObject>();

		// Data point count for the time chart; replaced below by the ADC count when an ADC mapper
		// exists.
		int dataCountForTimechart = pvv.createJsonFileBrickValue(brickuniqueId);//get the dates and values for the json file		
		
		pvv.createJSFilesForBrickValueList(brickuniqueId);
		
		if (isZoomableTimeSeriesChartShown()){
			BricksFacade bf = new BricksFacade();
			BricksDataObject theBrick = bf.findBrickByUniqueId(brickuniqueId);
			// Types ADC, AD and AN get mapper handling; with a mapper, one chart shows both the
			// reading and the translated value.
			if ((theBrick.getBricktype().equals("ADC") || theBrick.getBricktype().equals("AD") || theBrick.getBricktype().equals("AN"))){
				//ADC bricks: show the translated values too when a mapper exists
				ADCMapperDataObject adcmdo = ADCDataMapperSingleton.getInstance().getFinalMapperForBrick(brickuniqueId);
				if (adcmdo == null){
					logger.info("THERE Is NO ADC MAPPER FOR ADC BRICK WITH ID ["+brickuniqueId+"] - SO NO TRANSLATION VALUE - WE DISPLAY THE ADC READING VALUES");
					pvv.createJSFilesForZoomBrickValueList(brickuniqueId);
				}else{
					logger.info("ADC MAPPER EXISITS FOR ADC BRICK WITH ID ["+brickuniqueId+"] - DISPLAY ADC + TRANSLATION VALUE IN ONE CHART");
					dataCountForTimechart = pvv.createJsonFileBrickValueADC(brickuniqueId);
					pvv.createJSFilesForZoomBrickValueADCList(brickuniqueId);
				}	
			}else{
				pvv.createJSFilesForZoomBrickValueList(brickuniqueId);
			}
		}
		
		// comformIDToJS converts the brick id to the form used in the generated JS file names, so
		// these tags match the files PrepareValuesView wrote.
		String jsfilename = "<script src=\"js/custom_brickvalue_"+new IDGenerator().comformIDToJS(brickuniqueId)+".js\"></script>";//the chartGenerator should have generated the file in this folder already 
		ArrayList<String> jsfilenames = new ArrayList<String>();
		jsfilenames.add(jsfilename);
		jsfilename = "<script src=\"js/custom_brickvalue_histo_"+new IDGenerator().comformIDToJS(brickuniqueId)+".js\"></script>";//the chartGenerator should have generated the file in this folder already 
		jsfilenames.add(jsfilename);

		jsfilename = "<script src=\"js/custom_brickvalue_probabilitydensity_"+new IDGenerator().comformIDToJS(brickuniqueId)+".js\"></script>";//the chartGenerator should have generated the file in this folder already 
		jsfilenames.add(jsfilename);
		
		// A non-null but empty list still adds the timeweight tag while adding no per-file tags
		// below.
		if (jsFileListWhen01 != null){
			jsfilename = "<script src=\"js/custom_brickvalue_timeweight_"+new IDGenerator().comformIDToJS(brickuniqueId)+".js\"></script>";//the chartGenerator should have generated the file in this folder already 
			jsfilenames.add(jsfilename);
		}
		
		if (jsFileListWhen01 != null){
			for (int ii = 0; ii<jsFileListWhen01.size(); ii++){
				String filenameFromList = jsFileListWhen01.get(ii);
				jsfilename = "<script src=\"js/"+filenameFromList+"\"></script>";
				jsfilenames.add(jsfilename);
			}
			
		}
		
		request.setAttribute("dataCountForTimechart",dataCountForTimechart);
		request.setAttribute("jsfilenames",jsfilenames);
		request.setAttribute("brickspushsensorlist",pusbrickswithdata);
	}

	/**
	 * reads from the configuration whether the zoomable time series chart is shown
	 * @return true if the chart is shown
	 */
	private boolean isZoomableTimeSeriesChartShown() {
		// Recognised values, compared case-insensitively: shown, show, true, yes give true;
		// hidden, hide, false, no give false.
		String is = PropertiesFileReader.getInstance().getProperty("jspvalues.brickvaluestimeserieszoomable.shown");
		//shown, hide, false true , yes, no
		
		boolean retval = false;
		// A missing or empty key throws rather than defaulting to false, and so does any
		// unrecognised value below.
		if ((is == null) || (is.isEmpty())){
			throw new BadApplicationConfiguration("ERROR: KEY jspvalues.brickvaluestimeserieszoomable.shown in tmor.properies IS EMPTY OR NULL - EXPECTED VALUES: shown, hide, false true , yes, no");
		}else if (
					(is.equalsIgnoreCase("shown")) ||
					(is.equalsIgnoreCase("true")) ||
					(is.equalsIgnoreCase("show")) ||
					(is.equalsIgnoreCase("yes")) ){
			retval = true;
		}else if (
				(is.equalsIgnoreCase("hidden")) ||
				(is.equalsIgnoreCase("hide")) ||
				(is.equalsIgnoreCase("false")) ||
				(is.equalsIgnoreCase("no")) ){
			retval = false;
		}else{
			throw new BadApplicationConfiguration("ERROR: KEY jspvalues.brickvaluestimeserieszoomable.shown in tmor.properies IS ["+is+"] - EXPECTED VALUES: shown, hide, false true, yes, no");
		}
		
		return retval;
	}

}
