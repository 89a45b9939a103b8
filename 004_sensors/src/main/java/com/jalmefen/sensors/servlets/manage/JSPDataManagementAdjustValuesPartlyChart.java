/*
 * Serves a chart page for adjusting the stored readings of one sensor over a chosen range. A GET
 * without a selected sensor puts every brick into the session. A GET with a selected sensor puts
 * only that brick there, builds its paged JSON and zoom-marking script data, and forwards to the
 * chart JSP. A POST with command "recalcPoints" takes two value ids separated by ';', loads the
 * brick's values between their timestamps, adds the correction to each reading and recomputes the
 * translated value for ADC bricks. It then saves each value and recalculates historical data once
 * per affected day. Both handlers call the parent's doGet first and do no work when
 * canUserAccessPage() is false.
 */
package com.jalmefen.sensors.servlets.manage;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.adc.ADCDataMapperSingleton;
import com.jalmefen.sensors.businesslogic.PrepareDataMngmntAdjustReadingValues;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectForPartialDeletingDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.BricksValueUpdateObject;

import java.io.IOException;
import java.math.BigDecimal;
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
 * The JSP to manipulate to manage the data of the system.
 * It allows to adjust values.
 *  
 */
public class JSPDataManagementAdjustValuesPartlyChart extends JSPAbstractTMOR
{   
	private static final long serialVersionUID = 1L;	
	/**
	 * Session key under which each permitted GET stores the time of the request.
	 */
	private static String VAL_NOW = "VAL_NOW";
	
	private static Logger logger = Logger.getLogger(JSPDataManagementAdjustValuesPartlyChart.class); 
	/**
	 * Shared timing logger; each GET writes one tab-separated line with elapsed milliseconds,
	 * session id, start, end and the access result.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger"); 

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		logger.info("======>> @ JSPDataManagementAdjustValuesPartlyChart PAGE doGet");
		long start = System.currentTimeMillis();
		super.doGet(request, response);
		HttpSession session = request.getSession(true);
		
		// The timing line is written even when access is denied, so denied requests still appear
		// with permitted=false.
		boolean permitted = canUserAccessPage();
		if(permitted){
			doGetInterna(request, response);
		}
		long end = System.currentTimeMillis();
		long time = end - start;
		loggerTiming.info("TIMING\tJSPDataManagementAdjustValuesPartlyChart.doGet()\t"+(time)+"\t"+session.getId()+"\t"+start+"\t"+end+"\t"+permitted);
		logger.info("<<====== @ JSPDataManagementAdjustValuesPartlyChart PAGE doGet");
	}
	private void doGetInterna(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		 
        PrepareDataMngmntAdjustReadingValues prepData = new PrepareDataMngmntAdjustReadingValues();

		HttpSession session = request.getSession(true);
		// Cleared first, so a request without a sensor leaves no earlier selection in the session.
		session.setAttribute("selectedSensor", "");
		String selectedSensor = request.getParameter("selectedSensor");
		
		// An absent parameter and an empty one both mean no sensor is chosen; the list then holds
		// all bricks and selectedBrickID becomes "".
		if(selectedSensor == null || selectedSensor.isEmpty())
		{
			selectedSensor = "";
			ArrayList<BricksDataObjectForPartialDeletingDataObject> allsensorsBrikcs = prepData.readAllBricks();
			session.setAttribute("allsensorsKeyData", allsensorsBrikcs);    
		}else
		{

			// A chosen sensor is still wrapped in a one-element list, so the JSP reads the same
			// attribute in both cases.
			BricksDataObjectForPartialDeletingDataObject selectedOne = prepData.readBrick(selectedSensor);
			ArrayList<BricksDataObjectForPartialDeletingDataObject> selectedSensorsBrikcs = new ArrayList<BricksDataObjectForPartialDeletingDataObject>();
			selectedSensorsBrikcs.add(selectedOne);
			session.setAttribute("allsensorsKeyData", selectedSensorsBrikcs);
			session.setAttribute("selectedSensor",selectedSensor);
			session.setAttribute("selectedSensorReadable", selectedOne.getBrickuniqueid());
			session.setAttribute("deleteCriterion","time");

			PrepareDataMngmntAdjustReadingValues ppd = new PrepareDataMngmntAdjustReadingValues();
			// The JSON export is sized from the brick's data count and returns the page count,
			// which the zoom-marking files need, so this call must come first.
			int pageCount = ppd.createJsonFileBrickValueWithIDS(selectedSensor, (int) selectedOne.getDatacount());
			ppd.createJSFilesForZoomMarkingBrickValueList(selectedSensor,pageCount);
			session.setAttribute("pageCount", pageCount);
		}
		session.setAttribute("selectedBrickID", selectedSensor);

		
		Date date = new Date();	
	    Timestamp now = new Timestamp(date.getTime());
		session.setAttribute(VAL_NOW, now);
		request.getRequestDispatcher("manage_data_adjust_values_partly_chart.jsp").forward(request, response);
	}

	/**
	 * returns 0 for a valid id (22 characters), -1 for null or empty, -2 for a wrong length
	 */
	private int validateID(String dataInputID){
		int retval = 0;
		if(dataInputID != null && ! dataInputID.isEmpty()){
			// Only the length is checked: any 22-character string gives 0, a 21-character id gives
			// -2, and null gives -1.
			if(dataInputID.length() != 22 ){
				retval = -2;
			}
		}else{
			retval = -1;
		}
		return retval;
	}
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		logger.info("======>> @ JSPDataManagementAdjustValuesPartlyChart PAGE doPost");
		super.doGet(request, response);
		if(!canUserAccessPage()){
			logger.info("<<====== @ JSPDataManagementAdjustValuesPartlyChart PAGE doPost");
			return;
		}
 
		// The parameter is named "commando"; only the exact value "recalcPoints" with a non-empty
		// point list leads to an update, and every other request falls through to the exit log.
		String command = request.getParameter("commando");
		logger.info("commando: " + command);
		
		String selectedPoints = request.getParameter("selectedPoints");
		logger.info("selectedPoints: " + selectedPoints);
		
		String correctionADJValue = request.getParameter("correctionADJValue");
		logger.info("correctionADJValue: " + correctionADJValue);

		String brick = request.getParameter("brick");// value_ID of the brick
		logger.info("brick: " + brick);
		
		if(command != null 
				&& ! command.isEmpty() 
				&& command.equals("recalcPoints")
				&& selectedPoints != null 
				&& ! selectedPoints.isEmpty() ){
		// A null result means the correction was missing or not numeric, so nothing is changed.
		BigDecimal correctionValue = validateCorrectionValue(correctionADJValue);
		if(correctionValue != null){
			BricksValueFacade bvf = new BricksValueFacade();
			PrepareDataMngmntAdjustReadingValues ppdc = new PrepareDataMngmntAdjustReadingValues();
			// Days whose history must be recomputed, kept free of duplicates by
			// addDayToUniqueList.
			ArrayList<String> historyDaysToChange = new ArrayList<String>();
			String pointA = null;
			String pointB = null;
			int countPoints = 0;
			// Tokens are split on ';' and StringTokenizer skips empty tokens, so "idA;;idB" yields
			// two points.
			StringTokenizer st = new StringTokenizer( selectedPoints, ";"); 
			while(st.hasMoreElements()){
				// Counted before validation, so every token counts; only a first or second token
				// that passes validateID becomes pointA or pointB.
				countPoints ++;
				String point = (String) st.nextElement();
				if(validateID(point) == 0){
					if(countPoints == 1){
						pointA =  point;
					}
					if(countPoints == 2){
						pointB =  point;
					}
				}else{
					logger.warn("WARNING: THE SUBMITTED POINT ["+point+"] HAS NO VALID FORMAT - WE SKIPP IT");
				}
			}
			// Zero or one token is rejected as too few and more than two as too many; only exactly
			// two proceed.
			if(countPoints != 0 && countPoints != 1 )
            {
				if(countPoints == 2 ){
					BricksValueDataObject bvdoA = bvf.findBrickValueByUniqueID(pointA);
					BricksValueDataObject bvdoB = bvf.findBrickValueByUniqueID(pointB);
					
					if(bvdoA != null && bvdoB != null){
						if(validateID(brick) == 0){
							BricksFacade bf = new BricksFacade();
							BricksDataObject theOne = bf.findBrickByUniqueId(brick);
							if(theOne != null){
								// Both boundary values must belong to the submitted brick, so a
								// range cannot span two bricks.
								if(	bvdoA.getBrickstuniqueId().equals(brick) 
									&& 	bvdoB.getBrickstuniqueId().equals(brick)	){

									// The range is passed from pointA's timestamp to pointB's, in
									// the order the points were submitted.
									ArrayList<BricksValueDataObject> pointsToAdjustList = bvf.findBrickValueBetweenDates(theOne, bvdoA.getCreatedtimestamp(), bvdoB.getCreatedtimestamp());
									for(int i = 0; i < pointsToAdjustList.size(); i++){
										BricksValueDataObject bvdo = pointsToAdjustList.get(i);
										String day = ppdc.obtainReadingDaysFromBrickValue(bvdo);
										if(validateID(brick) >= 0 && bvdo.getBrickstuniqueId().equals(brick)) 
										{
											addDayToUniqueList(historyDaysToChange, day);
											
											// The correction is added rather than set: a reading
											// of 12.5000 with a correction of -0.2500 becomes
											// 12.2500.
											BigDecimal adjustedReadingValue = bvdo.getReadingvalue().add(correctionValue);
											//BricksValueDataObject =>> BricksValueUpdateObject;
											BricksValueUpdateObject bvuo = new BricksValueUpdateObject(bvdo);
											// definierter nachbarwert erhoehen um x
											bvuo.setReadingvalue(adjustedReadingValue);
											// ADC bricks also store a translated value derived
											// from the reading, so it is recomputed from the
											// adjusted reading before saving.
											if(theOne.isADCType()) {
												BigDecimal translatedValue = ADCDataMapperSingleton.getInstance().calculateADCTranslatedValue(bvuo, theOne);
												bvuo.setTranslatedvalue( translatedValue );
											}
											bvf.updateBrickValue(bvuo);
										}
									}
									// Historical recalculation runs only after all values are
									// updated, once per distinct day, so each day sees its final
									// readings.
									for(int h = 0; h < historyDaysToChange.size(); h++){
										ppdc.recalcHistoricalData(historyDaysToChange.get(h), brick);
									}
								
								}else{
									logger.warn("WARNING: THE SUBMITTED BRICK ID ["+brick+"] CAN NOT BE FOUND IN DB - "
										    + "WE CANCEL THE OPERATION ANd RETURN WITHOUT CHANGING THE DB");
								}
							}
						}else{
							logger.warn("WARNING: THE SUBMITTED BRICK ID ["+brick+"] HAS NO VALID FORMAT - "
								    + "WE CANCEL THE OPERATION ANd RETURN WITHOUT CHANGING THE DB");
						}
					}else{
						logger.error("ERROR: NO BRICKVALUE WITH ID [" +pointA+"] OR [" +pointB+ "] FOUND - OERATION OF ADJUSTING DATA IS SKIPPED" );
					}
				}else{
					logger.warn("WARNING: TOO MANY POINTS SELETED - EXPECTED 2 POINTS BUT SELECTED ["+ countPoints +"] - WE IGNORE THIs REQUEST - NO DATA WILL BE CHANGE IN DB");
				}
			}else{
				logger.warn("WARNING: NOT ENOUGH POINTS SELETED TO ADJUST VALUES");
			}

		}else{
			logger.warn("WARNING: CORRECTION VALUE NOT VALID - WE IGNORE THIs REQUEST - NO DATA WILL BE CHANGE IN DB");
		}
		}
		logger.info("<<====== @ JSPDataManagementAdjustValuesPartlyChart PAGE doPost");
	}
	/**
	 *  
	 * validate the correction input as string und converts it into a BigDecimal
	 * 
	 */
	private BigDecimal validateCorrectionValue(String correctionADJValue){
		BigDecimal correctionValue = null;
		if(correctionADJValue != null && ! correctionADJValue.trim().isEmpty()){
			try{
				// The scale is fixed at four decimals with half-up rounding, so "1.23456" becomes
				// 1.2346 and "2" becomes 2.0000; text such as "abc" throws NumberFormatException
				// and yields null.
				correctionValue = new BigDecimal(correctionADJValue).setScale(4, BigDecimal.ROUND_HALF_UP);
			}catch(java.lang.NumberFormatException nfe){
				logger.warn("WARNING: THE SUBMITTED ADJUSTMENT VALUE ["+correctionADJValue+"] IS NOT A NUMBER ");
			}
		}else{
			logger.warn("WARNING: THE SUBMITTED ADJUSTMENT VALUE IS EMPTY OR NULL");
		}
		return correctionValue;
	}
	/**
	 * 
	 * adds the day of the bricks for later recalculation after date adjustment
	 * 
	 */
	private void addDayToUniqueList(ArrayList<String> historyDaysToChange, String day) {
		// A linear scan keeps first-seen order, so days d1, d2, d1 give the list [d1, d2]; day
		// must not be null because equals is called on it.
		boolean foundDay = false;
		for(int i = 0; i < historyDaysToChange.size(); i++){
			String dayElement = historyDaysToChange.get(i);
			if(day.equals(dayElement)){
				foundDay = true;
				break;
			}
		}
		if(! foundDay){
			historyDaysToChange.add(day);
		}
	}
}
