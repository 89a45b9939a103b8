/*
 * Serves the bricks and sensors page. GET first runs any actions named by request parameters:
 * adding a sensor to the database, clearing the discovered-node properties, or asking a radio
 * module for its sensor list. It then loads every sensor and each one's latest value, filters and
 * labels the active ones, writes chart script files, and forwards to bricks.jsp with the results
 * in session and request attributes. POST dispatches on a command parameter to start a network
 * scan, scan one module or the basestation, update a brick's settings, or add a newly found sensor
 * once it is confirmed not to be stored yet. Newly discovered nodes are read from numbered ndkey
 * system properties, and the scan-result visibility flag is kept on the servlet instance.
 */
package com.jalmefen.sensors.servlets;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.adc.ADCDataMapperSingleton;
import com.jalmefen.sensors.businesslogic.PrepareBricksView;
import com.jalmefen.sensors.businesslogic.PrepareChartView;
import com.jalmefen.sensors.businesslogic.PrepareScanBrickModuleView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.xbee.facade.XBeeFileFacade;
import com.jalmefen.tmor.serial.pi.DSSensor;
import com.jalmefen.util.global.comperator.SensorValueDataObjectTimeStampComperator;
import com.jalmefen.util.global.dto.ADCMapperDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksUpdateObject;
import com.jalmefen.util.global.dto.FoundBricksDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;


/**
 * Both handlers run the base class GET handling and then check canUserAccessPage before doing any
 * page work; a request that is not permitted gets no forward and no command processing.
 */
public class JSPBricks extends JSPAbstractTMOR {

	private static final long	serialVersionUID	= 1L;

	private static Logger		logger				= Logger.getLogger(JSPBricks.class);
	/**
	 * Separate logger for tab-separated timing lines: label, elapsed milliseconds, session id,
	 * start, end, and for GET also the permission flag and the principal.
	 */
	private static final Logger	loggerTiming		= Logger.getLogger("timingLogger");

	/**
	 * Display value handed to the JSP for the scan-result area; it starts as none and the
	 * SCANRNETWORK command sets it to empty. Because it is a field of the servlet instance, the
	 * changed value carries over to later GET requests served by this instance.
	 */
	private String scanresultvisible					=	"none";
	
	
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("======>> @ BRICKS PAGE doGet");
		
		long start = System.currentTimeMillis();
		
		super.doGet(request, response);
		HttpSession session = request.getSession(true);
		// Timing is logged below whether or not access is granted; only the page work is skipped.
		boolean permitted = canUserAccessPage();

		if ( permitted )
			doGetInterna(request, response);

		long end = System.currentTimeMillis();
		Subject currentUser = SecurityUtils.getSubject();
		Object username =	currentUser.getPrincipal();
		
		long time = end - start;
		
		loggerTiming.info("TIMING\t" + "JSPBricks.doGet()" + "\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end+ "\t"+permitted+ "\t"+username);
		logger.info("<<====== @ BRICKS PAGE doGet time=" + time);
	}

	
	private void doGetInterna(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrepareBricksView pbv = new PrepareBricksView();
		PrepareChartView pcv = new PrepareChartView();
		
		// Actions requested by parameters run before the sensor lists are read, so the page
		// rendered by this same request already shows a newly added sensor or a cleared discovery
		// list.
		String addToDB =			request.getParameter("addToDB");	
		if (addToDB!=null && ! addToDB.isEmpty()){
			ArrayList<BricksDataObject> newlyCreated = pbv.addBrickToDB(addToDB);
			for (int ij=0; ij<newlyCreated.size();ij++){
				logger.info("FROM addToDB REQUEST: NEW SENSOR SUCCESSFULLY ADDED TO DB - SENSOR ID ["+newlyCreated.get(ij)+"]");
			}//for
			
			// Runs after the sensor rows are created, with the same parameter value, whether or
			// not any rows were returned.
			pbv.addBrickDirectRulesToDB(addToDB);
		}//if addToDB
		
		String removeFromList =			request.getParameter("removeFromList");	
		if (removeFromList!=null && ! removeFromList.isEmpty()){
			int deleted = removeNewlyDiscoveredNodeFromProperties(removeFromList);
			logger.info("EMPTIED ["+deleted +"] NODE DISCOVERY ENTRIES FROM SYSTEM PROPERTIES");
		}//if removeFromList
		
		
		
		String scannSList =			request.getParameter("scannSList");	
		if (scannSList!=null && ! scannSList.isEmpty()){
			String xbeeAddress = request.getParameter("XbeeAddrForSList");
			// A scan request without a module address aborts the whole GET with a RuntimeException
			// before the page is built.
			if (xbeeAddress==null || xbeeAddress.isEmpty()){
				throw new RuntimeException("ERROR: THE PROVIDED BRICK MODULE ADDRESS IS NOT VALID - CHECK YOUR INPUT PARAMETER AND TRY AGAIN");
			}//if
			
			//SEND REQUEST TO THE NETWORK
			XBeeFileFacade xbff	=	new XBeeFileFacade();
			// The return value is not used; the page below is built from the database and system
			// properties as they are at this moment.
			xbff.requestBrickSensorsAndPorts(xbeeAddress);
			logger.info("REQUEST SLIST FROM SYSTEM RADIO MODULE");
		}//if scannSList
		
		
		
		
		
		String message = "Bricks / Sensors Overview";

		HttpSession session = request.getSession(true);

		// Both results are cast to ArrayList, so the view class must return ArrayList instances or
		// the cast fails.
		ArrayList<SensorValueDataObject> brickslist = (ArrayList<SensorValueDataObject>) pbv.getLatestValuesForEachBrick();
		ArrayList<BricksDataObject> allbricks = (ArrayList<BricksDataObject>) pbv.listAllSensors();
		
		//CREATE THE ACTUAL ACTIVE LIST ! - LETS REMOVE SENSORS THAT ARE NOT ACTIVE!
		ArrayList<SensorValueDataObject> brickslistActive = prepareAllActiveListWithLastValues(brickslist, allbricks);
		
		// By this point prepareAllActiveListWithLastValues has already removed every entry whose
		// status is not Active from brickslist. Chart files are therefore written only for those
		// entries, including ones the database marks inactive or does not hold at all.
		for (int i=0; i<brickslist.size(); i++){
			String brickid = brickslist.get(i).getBrickid();
			SensorValueDataObject obj = brickslist.get(i);
			pcv.createJSFilesForBricksTimeSeries(brickid);
			pcv.createJSFilesForZoomBrickValueList(brickid);
			logger.debug("created js file for "+obj);
		}//trendchart
		
		// These values go into the session rather than the request, so they stay available to
		// later pages of the same session until overwritten.
		session.setAttribute("brickssensorlistall",	allbricks);		//DELIVERS ALL SENSORS
		session.setAttribute("activebrickssensorlist",	brickslistActive);		//DELIVERS ONLY ACTIVE SENSORS WITH THEIR LATEST VALUE
		session.setAttribute("timezone3lettercode",	PropertiesFileReader.getInstance().get3LetterTimeZoneCode());		//TO BE USED IN JSP TO DISPLAY i.e. CET
		session.setAttribute("tmorsystemtimezone", 			TimeZone.getDefault());
		
		// Throws if any stored sensor's unique id is empty or lacks an underscore, which stops the
		// whole page.
		ArrayList<String> xbeelist = createXBeeList(allbricks);
		session.setAttribute("xbeelist",	xbeelist);	
		
		ArrayList<FoundBricksDataObject> listofnodes = readNewlyDiscoveredNodes(request);
		
		// Marks each discovered node 1 if its id occurs as a substring of any stored unique id,
		// otherwise 0; for example, a discovered X1 matches a stored X1_B0. The 0 set inside the
		// inner loop is replaced when a later entry matches. With no stored sensors the inner loop
		// never runs, and the check after it supplies the 0.
		for (int i=0; i<listofnodes.size();i++){
			FoundBricksDataObject obj = listofnodes.get(i);
			for (int j=0; j<allbricks.size();j++){
				BricksDataObject brick = allbricks.get(j);
				String dbname = brick.getBrickuniqueid();
				String objname = obj.getBrickuniqueId();
				if (dbname.contains(objname)){
					obj.setStatus("1");
					break;
				}
				obj.setStatus("0");
			}//for j
			if (obj.getStatus()==null || obj.getStatus().isEmpty()){
				obj.setStatus("0");
			}
		}//for i
		
		request.setAttribute("nodelist",		listofnodes);			// the name inside this method is the name for request
		request.setAttribute("scanresultvisible",		this.scanresultvisible);			// the name inside this method is the name for request
		request.setAttribute("message",	message);
		request.getRequestDispatcher("bricks.jsp").forward(request, response);
	}//doGetInterna

	
	/**
	 * Builds the list shown as active: values with Active status whose id is stored with status 1,
	 * sorted by timestamp, with ADC-like types labelled by their reading type.
	 */
	private ArrayList<SensorValueDataObject> prepareAllActiveListWithLastValues(
			ArrayList<SensorValueDataObject> brickslist,
			ArrayList<BricksDataObject> allbricks) {

		ArrayList<SensorValueDataObject> brickslistActive = new ArrayList<SensorValueDataObject>();
		
		//LETS FIRST REMOVE SENSOR VALUES TAKEN FOR NON ACTIVE SENSORS ... 
		for (int i=0; i<brickslist.size(); i++){
			SensorValueDataObject obj = brickslist.get(i);
			// Status is compared ignoring case, so ACTIVE also stays; a null status fails with a
			// NullPointerException. Removing entries here changes the caller's list.
			if (! obj.getStatus().equalsIgnoreCase("Active")){
				brickslist.remove(obj);
				// Removal shifts later entries left, so the index is stepped back to recheck the
				// same position. Statuses Active, Off, Off, Active visit index 1 three times and
				// leave Active, Active.
				i--;
			}//if
			
		}//for

		//NOW LETS CHECK IF THE SENSORS STILL EXIST AS ACTIVE IN THE DB THEN ADD THEM TO THIS LIST
		for (int i=0; i<brickslist.size(); i++){
			SensorValueDataObject obj = brickslist.get(i);
			
			//LETS CHECK IF THE SENSOR IS STILL IN THE ALL
			String bui = obj.getId();
			for (int jj=0; jj<allbricks.size();jj++){
				BricksDataObject bdoo = allbricks.get(jj);
				
				// Status 1 adds the value and status 0 ends the search without adding it; a value
				// whose id is not stored at all is also left out.
				if (bdoo.getUniqueId().equals(bui) && bdoo.getStatus()==1 ){
					brickslistActive.add(obj);
					break;
				}else if (bdoo.getUniqueId().equals(bui) && bdoo.getStatus()==0 ){
					String ups = "ds";
					System.out.println(ups);
					break;
				}//else if
			}//for jj
			
		}//for
		
		
		//SORT LIST BY TIMESTAMP
		Collections.sort(brickslistActive,new SensorValueDataObjectTimeStampComperator());
		
		
		
		// Types ADC, AD and AN (exact case) get the mapper's reading type appended, or NO MAPPER
		// when none is found for the tech id; ADC becomes ADC (NO MAPPER), for example. This
		// changes the objects themselves, which are the same instances held in the caller's list.
		for (int jj=0; jj<brickslistActive.size(); jj++){
			SensorValueDataObject svdo	=	brickslistActive.get(jj);
			
			if (svdo.getType().equals("ADC") || svdo.getType().equals("AD") || svdo.getType().equals("AN")){
			ADCMapperDataObject adcmdo =	ADCDataMapperSingleton.getInstance().getFinalMapperForBrick(svdo.getTechid());
			if (adcmdo==null){
				svdo.setType(svdo.getType()+" (NO MAPPER)");
			} else {
				svdo.setType(svdo.getType()+" ("+adcmdo.getReadingtype()+")");
			}
			}//if ADC AN
		
		}//for

				
		return brickslistActive;
	}


	/**
	 * Collects the distinct module addresses found before the first underscore of every stored
	 * unique id, keeping the order and spelling of first appearance.
	 */
	private ArrayList<String> createXBeeList(ArrayList<BricksDataObject> allbricks) {
		ArrayList<String>	retVal	= new ArrayList<String>();
		
		BricksDataObject	bdo;
		for (Iterator allbricks_it = allbricks.iterator(); allbricks_it.hasNext();) {
			bdo = (BricksDataObject) allbricks_it.next();

			String name = bdo.getBrickuniqueid();
			if (name==null || name.isEmpty()){
				throw new RuntimeException("ERROR: THE NAME - BRICKUNIQUE ID CAN NOT BE EMPTY OR NULL!! - CHECK ["+bdo+"] IN TABLE brickst");
			}//if
			
			if (name.contains("_")){
				// For AB_1 the delimiter is at index 2 and the address is AB; for AB_1_X only AB
				// is taken, because indexOf finds the first underscore.
				int delpos=name.indexOf("_");
				String xbeeaddress	=	name.substring(0, delpos);
				
				boolean isNotIn	=	true;
				for (int i=0; i<retVal.size();i++){
					String alreadyFound =retVal.get(i);
					// Duplicates are detected ignoring case, so AB_1 followed by ab_2 yields just
					// AB.
					if (alreadyFound.equalsIgnoreCase(xbeeaddress)){
						isNotIn	=	false;
						break;
					}
				}//for
						
				if (isNotIn){
					retVal.add(xbeeaddress);
				}//if
			}else{
				throw new	RuntimeException("ERROR: THE BRICKUNIQUE ID MUST CONTAIN A _ SEPARATING THE XBEE rADIO MODULE NAME FROM THE PORT - CAN NOT FIND DELIMETER - CHECK ["+bdo+"] IN TABLE brickst");
			}//else
		}//for all bricks
		
		
		
		return retVal;
	}//createXBeeList


	/**
	 * RETURNS ALL SENSORS / NODES FOUND, READ FROM THE System Properties
	 * 
	 * @param request 
	 */
	private ArrayList<FoundBricksDataObject> readNewlyDiscoveredNodes(HttpServletRequest request){
		// Reads ndkey1, ndkey2 and so on in order and stops at the first key that is missing or
		// empty, so entries after a gap are never read.
		ArrayList<FoundBricksDataObject> retval = new ArrayList<FoundBricksDataObject>();
		
		String	keypre="ndkey";
		int		keyCounter=0;
		String	keyValue	= "";
		while (keyValue!=null){
			keyCounter++;
			String key = keypre+keyCounter;
			keyValue=	System.getProperty(key);
			
			if (keyValue==null || keyValue.isEmpty()){
				break;
			}
			
			FoundBricksDataObject fbdo	=	new	FoundBricksDataObject(key,keyValue);
			retval.add(fbdo);
			
			
		}//while

		String removeFromList =			request.getParameter("removeFromList");
		// The basestation is listed as a pseudo-node with both timestamps set to now, unless this
		// request asked to remove BASESTATION; that check is exact and case-sensitive.
		if (removeFromList==null || ! removeFromList.equals("BASESTATION")){
			FoundBricksDataObject fbdo	=	new	FoundBricksDataObject();
			fbdo.setBrickuniqueId("BASESTATION");
			fbdo.setTimestamp(new Timestamp(System.currentTimeMillis()));
			fbdo.setTimestampfound(new Timestamp(System.currentTimeMillis()));
			retval.add(fbdo);
		}
		
		
		return retval;
	}//readNewlyDiscoveredNodes


	/**
	 * Clears consecutive ndkey properties from ndkey1 upward and returns how many were cleared:
	 * with ndkey1 and ndkey2 set and ndkey3 missing, it clears two and returns 2. System
	 * properties are JVM-wide, so every session sees the clearing.
	 */
	private int removeNewlyDiscoveredNodeFromProperties(String brickid) {
		int retval	=	0;
		
		
		String	keypre="ndkey";
		int		keyCounter=0;
		
		String	keyValue	= "";
		while (keyValue!=null){
			keyCounter++;
			String key = keypre+keyCounter;
			keyValue=	System.getProperty(key);
			
			if (keyValue==null || keyValue.isEmpty()){
				break;
			}
			
			System.clearProperty(key);
			
			retval++;
			
		}//while
		
		return retval;
	}


	
	
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("======>> @ BRICKS PAGE doPost");
		long start = System.currentTimeMillis();
		// Runs the base class GET handling, as doGet does, before the access check; a POST that is
		// not permitted returns with nothing else written.
		super.doGet(request, response);
		if (! canUserAccessPage()){
			return;
		}

		//DETERMINE THE COMMAND WHICH IS SENT
		String command = request.getParameter("command");
		// A request without a command parameter passes this log line and then fails with a
		// NullPointerException at the first comparison below.
		logger.info("Command: " + command);
		
		//==========================================================================================================
		//IS IT A SCANN THE XBEE NETWORK FOR BRICKS REQUEST?
		//==========================================================================================================
		if (command.equals("SCANRNETWORK")){
			
			//SEND REQUEST TO THE NETWORK
			XBeeFileFacade xbff	=	new XBeeFileFacade();
			xbff.requestScanForBrickRadios();
			// Setting the shared flag to empty shows the scan-result area in this render and in
			// later ones.
			this.scanresultvisible	=	"";
			request.setAttribute("scanresultvisible",		scanresultvisible);			// the name inside this method is the name for request
		}else if (command.equals("SLIST")){
			
			//ANALYZE THE RADIO MODULE OR BASESTATION AND EXTRACT A LIST OF SENSORS / NODES
			String xbeeradioaddress = request.getParameter("radioaddress");
			if (xbeeradioaddress==null || xbeeradioaddress.isEmpty()){
				throw new RuntimeException("ERROR: EXPECTED A RADIO ADDRESS - BUT THIS PARAMETER IS NULL OR EMPTY");
			}//if
			
			// The target is chosen by length alone. Sixteen characters go to the radio-module scan
			// and eleven, the length of BASESTATION, go to the basestation scan, so any other
			// 11-character value also takes the basestation path.
			if (xbeeradioaddress.length()==("0013a20040a4d791").length()){
				PrepareScanBrickModuleView prepS = new PrepareScanBrickModuleView();
				prepS.scanAndAnalyzeXBEE(xbeeradioaddress);
				
			}else if (xbeeradioaddress.length()==("BASESTATION").length()){
				PrepareScanBrickModuleView prepS = new PrepareScanBrickModuleView();
				prepS.scanAndAnalyzeBASESTATION();
			}else{
				throw new RuntimeException("ERROR: EXPECTED A RADIO ADDRESS LENGTH IS NOT CORRECT EXPECTED Is SOMETHING LIKE 0013a20040a4d791 - 16 CHARACTERS LONG - BUT IS ["+xbeeradioaddress+"]");
			}//else
			
		
			
		}else if (command.equals("transmitMODALBrickConfigValues")){
			//IS IT A UPDATE BRICK REQUEST ?
			
			PrepareBricksView pbv = new PrepareBricksView();
			
			String desc =				request.getParameter("description");
			String active =				request.getParameter("active");
			String radioaddress =		request.getParameter("radioaddress");
			// The parameters are passed on unchecked. The minutes text is turned into a cron
			// expression by the view class, and radioaddress selects the brick to update.
			String datacollectionminutesstr =	request.getParameter("datacollectionminutes");
			
			//LETS GENERATE A CRON TIMER ENTRY BASED ON THE DATACOLLECTIONTIME-STRING
			String cronStr		= pbv.obtainCronExpressionFromUIInput(datacollectionminutesstr);
			
			//UPDATE THE BRICK WITH THE NEW DATA.
			BricksDataObject bdo	=	pbv.updateBrickData(radioaddress,desc,active,cronStr);
			logger.info("UPDATED BRICK: "+bdo);
		}else if (command.equals("sendSelectedSensorToAddToDB")){
			logger.debug("sendSelectedSensorToAddToDB command received");
			//RECEIVED REQUEST TO ADD AND NEWLY FOUND NODE SENSOR
			
			//THE ACTUAL SENSOR - EXACTLY !		
			String sensorAddress		=		 request.getParameter("sensorAddress");
			BricksDataObject newlAddedBrick = null;
			if (sensorAddress==null || sensorAddress.isEmpty()){
				logger.error("ERROR: CAN NOT ADD SENSOR TO DB AS THE SENSOR ADDRESS IS EMPTY");
				throw new BadDataInputRuntimeException("ERROR: CAN NOT ADD SENSOR TO DB AS THE SENSOR ADDRESS IS EMPTY");
			}
			// Trimmed before the checks; both add methods read and trim the parameter again
			// themselves rather than receiving this value.
			sensorAddress = sensorAddress.trim();
			// Matches BASESTATION anywhere in the address, not only as a prefix.
			if (sensorAddress.contains("BASESTATION")){
				//ADD A SENSOR DIRECTLY CONNECTED TO THE BASESTATION
				newlAddedBrick = addSelectedBASESTATIONSensorToDB(request);	
				
			}else	if (! sensorAddress.contains("BASESTATION")){
				//FIND OUT WHAT TYPE OF SENSOR IT IS
				if (sensorAddress.length()==("0013a20040a09940_28F97009060000D5").length()){
					// Lengths 33, 19 and 21 match the three example layouts. Each is a
					// 16-character module address and an underscore, followed by either 16 more
					// characters, a two-character port such as B0, or a four-character ADC port
					// such as ADC0. All three go to the same brick method.
					newlAddedBrick = addSelectedBRICKSensorToDB(request);
				}else if (sensorAddress.length()==("0013a20040a09940_B0").length()){
					//ADD A WATER FLOW SENSOR ON A BRICK!
					newlAddedBrick = addSelectedBRICKSensorToDB(request);	
				}else if (sensorAddress.length()==("0013a20040a09940_ADC0").length()){
					//ADD AN ADC SENSOR ON A BRICK!
					newlAddedBrick = addSelectedBRICKSensorToDB(request);	
				}else{
					logger.error("ERROR: sensorAddress ["+sensorAddress+"] HAS NOT THE RIGHT LENGTH - WE EXPECT SOMETHING LIKE 0013a20040a09940_28F97009060000D5");
					throw new BadDataInputRuntimeException("ERROR: sensorAddress ["+sensorAddress+"] HAS NOT THE RIGHT LENGTH - WE EXPECT SOMETHING LIKE 0013a20040a09940_28F97009060000D5");
				}
				
			}
	
			logger.info("FROM AJAX REQUEST: NEW SENSOR SUCCESSFULLY ADDED TO DB - SENSOR ID ["+newlAddedBrick+"]");
		}else{
			//UNKNOWN COMMAND
			throw new RuntimeException("ERROR: COMMAND ["+command+"] NOT SUPPORTED");
		}
		
		
		
		// The POST timing line has no permission or user columns, unlike the GET line.
		HttpSession session = request.getSession(true);
		long end = System.currentTimeMillis();
		long time = end - start;
		
		loggerTiming.info("TIMING\t" + "JSPBricks.doPost()" + "\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end);
		logger.info("<<====== @ BRICKS PAGE doPost");
	}//doPost

	
	/**
	 * @param request
	 * @return
	 */
	private BricksDataObject addSelectedBASESTATIONSensorToDB(	HttpServletRequest request) {
		// Adds a basestation sensor only after confirming that it is still physically attached and
		// not already stored; each failed check throws.
		logger.debug("----> addSelectedBASESTATIONSensorToDB()");
		BricksDataObject retval =	null;
		
		String sensorAddress =		 request.getParameter("sensorAddress").trim();
		logger.debug("sensorAddress: "+sensorAddress);
		for (int i=0; i<10;i++){
			System.out.println("sensorAddress: "+sensorAddress);
		}
		
		//CHECK IF THE SENSOR CAN BE FOUND ON THE BASESTATION
		DSSensor bss	=	new DSSensor();
		ArrayList<String> foundSensors = bss.readSensorList();
		
		// An address such as BASESTATION_28-0ab becomes 28-0ab, which is compared with the trimmed
		// entries of the basestation's own sensor list.
		String sensirId	=	sensorAddress.replace("BASESTATION_", "");
		
		boolean isStillConnected	=	false;
		for (int i=0; i<foundSensors.size();i++){
			String aFoundSensor	=	foundSensors.get(i);
			if (aFoundSensor.trim().equals(sensirId)){
				isStillConnected	=	true;
			}
		}//for
		
		logger.debug("isStillConnected: "+isStillConnected);
		// Being absent from the live list aborts the add, so a sensor unplugged after the scan is
		// never stored.
		if (! isStillConnected){
			throw new RuntimeException("ERROR: BETWEEN BASESTATION SENSOR SCANN AND ADDING THE NEWLY DISCOVERED " +
					"SENSOR ["+sensorAddress+"] THE SENSOR CAN NOT BE FOUND ON THE BASESTATION ANYMORE - " +
					"CURRENTLY CONNECTED TO BASESTATION ARE ["+foundSensors.size()+"] SENSORS");
			
		}else{
			logger.debug("YES THE SENSOR IS STILL HERE - LETS CHECK WHETHER IT EXISTS IN THE DB ALREADY");
		}
		
		//CHECK IF THE SENSOR IS ALREADY IN THE DATABASE
		//BRING IT BACK NOT PROCEED!!!
		BricksFacade bf	=	new BricksFacade();
		// Candidates come from a lookup by the pattern BASESTATION, and only an exact trimmed
		// match on the full address counts as a duplicate; a duplicate throws rather than
		// returning the stored row.
		ArrayList<BricksDataObject> bdoInDB	=	(ArrayList<BricksDataObject>) bf.findAllBricksWithBricksUniqueIdLike("BASESTATION");

		boolean isAlreadyInDB	=	false;
		for (int i=0; i<bdoInDB.size(); i++){
			BricksDataObject aDBSensor	=	bdoInDB.get(i);
			if (aDBSensor.getBrickuniqueid().trim().equals(sensorAddress)){
				isAlreadyInDB	= true;
				
				throw new RuntimeException("ERROR: THE BASESTATION SENSOR NEWLY DISCOVERED SENSOR ["+sensorAddress+"] CAN ALSO BE FOUND IN THE DB UnDER ["+aDBSensor+"] IN TABLE Brickst");
			}
		}
		
		logger.debug("isAlreadyInDB: "+isAlreadyInDB);
		//LETS ADD THE SENSOR	
		if (! isAlreadyInDB){
			
			BricksUpdateObject buo	=	new	BricksUpdateObject(sensorAddress);
			
			//DETERMINE TYPE
			//ADC SENSOR
			if (sensorAddress.startsWith("BASESTATION_ADC")){
				if (sensorAddress.contains("_ADC0")){
					buo.setBrickportid("20");
					buo.setBricktype("ADC");
				}else	if (sensorAddress.contains("_ADC1")){
					buo.setBrickportid("19");
					buo.setBricktype("ADC");
				}else	if (sensorAddress.contains("_ADC2")){
					buo.setBrickportid("18");
					buo.setBricktype("ADC");
				}else	if (sensorAddress.contains("_ADC3")){
					buo.setBrickportid("17");
					buo.setBricktype("ADC");
				}//
				

			//One wire temperature sensor - reads temperature
			}else if (sensorAddress.startsWith("BASESTATION_28-0")){
				// Addresses starting with BASESTATION_28-0 get port OW and type TEMPERATUE; every
				// other address aborts before anything is written.
				buo.setBrickportid("OW");
				buo.setBricktype("TEMPERATUE");
			}else{
				
				throw new RuntimeException("ERROR: THE BASESTATION SENSOR NEWLY DISCOVERED SENSOR ["+sensorAddress+"] CAN CAN NOT BE ADDED TO TABLE Brickst AS ITS TYPE IS UNKNOWN - CODE IT!");
			}

			retval	=	 bf.createBrick(buo);
		}//NOT IS ALREADY IN DB
		
		logger.debug("<---- addSelectedBASESTATIONSensorToDB() retval= "+retval);
		return retval;
	}//addSelectedBASESTATIONSensorToDB


	/**
	 * ADDS THE SELECTED SENSOR CONNECTED TO A BRICK TO THE DB
	 */
	private BricksDataObject addSelectedBRICKSensorToDB(HttpServletRequest request) {
		// Adds a sensor attached to a brick once it is confirmed not to be stored already;
		// basestation addresses are rejected here.
		logger.debug("----> addSelectedBRICKSensorToDB()");
		BricksDataObject retval =	null;
		
		String sensorAddress =		 request.getParameter("sensorAddress").trim();
		logger.debug("sensorAddress: "+sensorAddress);
		for (int i=0; i<10;i++){
			System.out.println("sensorAddress: "+sensorAddress);
		}
		
		
		// Guards against being reached with a basestation address, which the POST dispatch sends
		// to the other add method.
		if (sensorAddress.contains("BASESTATION")){
			logger.error("ERROR: SENSOR TO ADD HAS BASESTATION ADDRESS - BUT WE ARE IN THE ADD SENSOR CONNECTED TO BRICK METHOD!!! CHECK PROGRAM FLOW FOR SENSOR ["+sensorAddress+"]!!!");
			throw new RuntimeException("ERROR: SENSOR TO ADD HAS BASESTATION ADDRESS - BUT WE ARE IN THE ADD SENSOR CONNECTED TO BRICK METHOD!!! CHECK PROGRAM FLOW FOR SENSOR ["+sensorAddress+"]!!!");
		}
		
		//CHECK IF THE SENSOR IS ALREADY IN THE DATABASE
		//BRING IT BACK NOT PROCEED!!!
		BricksFacade bf	=	new BricksFacade();
		// Here the lookup pattern is the full address itself, and again only an exact trimmed
		// match throws.
		ArrayList<BricksDataObject> bdoInDB	=	(ArrayList<BricksDataObject>) bf.findAllBricksWithBricksUniqueIdLike(sensorAddress);

		boolean isAlreadyInDB	=	false;
		for (int i=0; i<bdoInDB.size(); i++){
			BricksDataObject aDBSensor	=	bdoInDB.get(i);
			if (aDBSensor.getBrickuniqueid().trim().equals(sensorAddress)){
				isAlreadyInDB	= true;
				
				throw new RuntimeException("ERROR: THE BASESTATION SENSOR NEWLY DISCOVERED SENSOR ["+sensorAddress+"] CAN ALSO BE FOUND IN THE DB UnDER ["+aDBSensor+"] IN TABLE Brickst");
			}
		}
		
		logger.debug("isAlreadyInDB: "+isAlreadyInDB);
		//LETS ADD THE SENSOR	
		if (! isAlreadyInDB){
			
			// Unlike the basestation path, no port or type is set here; the row is created from
			// the address alone.
			BricksUpdateObject buo	=	new	BricksUpdateObject(sensorAddress);
			
			retval	=	 bf.createBrick(buo);
		}//NOT IS ALREADY IN DB
		
		logger.debug("<---- addSelectedBRICKSensorToDB() retval= "+retval);
		return retval;
	}


}// eof class
