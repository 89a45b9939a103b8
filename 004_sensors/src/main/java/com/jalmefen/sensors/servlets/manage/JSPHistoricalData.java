package com.jalmefen.sensors.servlets.manage;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksHistoValueFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.businesslogic.DataHistoryProducer;
import com.jalmefen.sensors.businesslogic.PrepareChartView;
import com.jalmefen.sensors.businesslogic.PrepareIndexView;
import com.jalmefen.sensors.json.TransformDataToJasonFileFormat;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.JSONHistoricalData;
import com.jalmefen.util.global.dto.JSPHistoricalDataPreResultContainer;

import flexjson.JSONSerializer;
import flexjson.transformer.DateTransformer;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class JSPHistoricalData extends JSPAbstractTMOR {
	private static Logger logger = Logger.getLogger(JSPHistoricalData.class);
	private static Logger loggerTiming = Logger.getLogger("timingLogger");
	private static final long serialVersionUID = 1L;


	/* attributname that stores list of all bricks in app context 
	 * this identifier is used to load the list from app ctx 
	 * */
	private static String VAL_PUSHBRICKS = "VAL_PUSHBRICKS";

	
    
    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        logger.info("----> JSPHistoricalData.doGet()");
        long execStart = System.currentTimeMillis();
        
        
        //common access control and common feature enabling
        super.doGet(request, response);
        //check whether user can access this servlet
        boolean permitted = this.canUserAccessPage();
        if (permitted)
        {
        	this.doGetInterna(request, response, execStart);
        }
        
        logger.info("<---- JSPHistoricalData.doGet()");
    }
    
    
    /**
     * 
     * (1) check if there is an action 
     * 	If yes - create data if not - render html 
     * 
     * @param request
     * @param response
     * @param execStart
     * @throws ServletException
     * @throws IOException
     */
    private void doGetInterna(HttpServletRequest request, HttpServletResponse response,
			long execStart) throws ServletException, IOException {
		
		
		BricksDataObject theOne = null;
		//read user inputs
		boolean hasinput = this.readInUserInput(request);

		if (hasinput) {
			
			String action = request.getParameter("action");

			if ("createHISTOData".equals(action))
			{
				this.calculateHistoricalData(request, execStart, theOne);
			}
			else if ("createJSON".equals(action))
			{
				// code that creates datapoints total history json 
				PrepareIndexView index = new PrepareIndexView();
				try {
					index.createJsonFileDataPointsTotal(100, "data-points-total-history.json");
					//send execution time
					this.sendExecutionTime(request, execStart);		
				} catch (ParseException e) {
					e.printStackTrace();
					throw new RuntimeException("ERROR: SOMETHING WENT WRONG WHILE CACLUATION OF JSON FILE data-points-total-history.json ");
				}
				
			}
			else
			{
				throw new BadDataInputRuntimeException("ERROR: THE ACTION PARAMETER VALUE ["+action+"] IS NOT SUPPORTED");
			}
			
			
			
		}else {
			request.setAttribute("hasinput","false");
			request.setAttribute("filename", "");
			request.setAttribute("VAL_VALUE", "");
			request.setAttribute("EXECUTIONTIME","no execution yet");
			request.setAttribute("OLDESTDATE", "no execution yet");
		}
		
		/*OPTIONAL READ BRICKS FROM POST BACK JSP WHICH IS CALLED FROM THE LIST*/
		HttpSession session = request.getSession(true);
		/* contains the list of all bricks in db */
		List<BricksDataObject> pushbricks = loadAllBricksToAppCtx();
		session.setAttribute(VAL_PUSHBRICKS, pushbricks);
		/* forward to jsp */
		request.getRequestDispatcher("manage_historical_data.jsp").forward(request, response);
    	
	}

	/**
     * calculates history data for bricks either for all or for a single brick
     * 
     * @param request
     * @param execStart
     * @param theOne
     */
    protected void calculateHistoricalData(HttpServletRequest request, long execStart, BricksDataObject theOne)
    {
    	//check in request param value
		String selectedUID = request.getParameter("inputbrickuid");
		
		
		if (selectedUID != null)
		{
			//get all bricks
			//list of all bricks in the DB are provided by app ctx - context attribute
			@SuppressWarnings("unchecked")
			List<BricksDataObject> retval = loadAllBricksToAppCtx();
			
			if (retval == null)
			{
				throw new BadDataInputRuntimeException( "ERROR: BricksID can not be null - CHECK WHETHER THE JSP returne a bricksID at all?");
			}
			
			//search for selected one if not found - error
			Iterator<BricksDataObject> retval_it = retval.iterator();
			theOne = null;
			while (retval_it.hasNext())
			{
				BricksDataObject elem = retval_it.next();
				
				if (elem.getBrickuniqueid().equals(selectedUID))
				{
					theOne = elem;
					request.getSession(true).setAttribute("selectedBrick", theOne.getUniqueId());
					//break loop, brick found
					break;
				}
			}
			
			if (theOne == null)
			{
				throw new BadDataInputRuntimeException( "ERROR: BricksID ["+selectedUID+"] can not be found in list CHECK WHETHER THE JSP returne a bricksID at all?");
			}
			
			DataHistoryProducer dhp = new DataHistoryProducer();
			
			
			/*
			 * (1.5) compare value history with 
			 * value table, and create
			 * jscharts 
			 * */
			dhp.produceHistory(theOne);
			
			
			
		}else
    	{
			DataHistoryProducer dhp = new DataHistoryProducer();
			
			
			/*
			 * (1.5) compare value history with 
			 * value table, and create
			 * jscharts 
			 * */
			dhp.produceHistory();
			

			BricksHistoValueFacade bhvf = new BricksHistoValueFacade();
			String bkuid = "2222InitladYYEaBdKNQw";
			List<BricksHistoValueDataObject> arrayList = bhvf.findHistoryDataByBrickUniqueId(bkuid);

			List<String> res = bhvf.findBricksWithHistoRecords();
			System.out.println(res);
			JSONHistoricalData formed = TransformDataToJasonFileFormat.transformHistoricalData(arrayList, bkuid);
		
			
			JSONSerializer serializer = new JSONSerializer().transform(new DateTransformer("MM-dd-yyyy"), Date.class);
			
			String val = serializer.include("prctl20")
					.include("prctl40")
					.include("prctl60")
					.include("prctl80")
					.include("prctl50") 
					.include("max")
					.include("min")
					.include("avg")
					.include("stddev")
					.include("count")
					.exclude("*.class").serialize(formed);
			
	val = val.replace(",[null,null]", "");
	System.out.println("--------------------------------------------------------------------------");
			System.out.println(val);
	System.out.println("--------------------------------------------------------------------------");
			/*
			 * (2) prepare include.jsp which only includes the 
			 * generated javascript code into jsp page 		
			 * */
			ArrayList<String> jsfiles = this.prepareHistoricalDataIncludeJStoJSPFile();
			request.setAttribute("jsfilenames",jsfiles);
			
			
			/* 
			 * (3) get brick objects 
			 * (3a) iterate over all for minmaxavg
			 * (3b) push this to jsp as dropdown
			 * */
			List<BricksDataObject> minmaxavg_brickobj_list = getMinMaxAvgDataBricksAsObject();
			
			/* send to jsp */
			request.setAttribute("brickslistasobjhisto", minmaxavg_brickobj_list);
			
			request.getSession(true).setAttribute("selectedBrick", "");
			
    	}
		/*
		 * (5) find size of all values per day in bricks_value and bricks_value_history
		 * (4) for all possible days collect size of history value
		 * only possible if a single brick was selected
		 * */
		if (theOne != null)
		{
			this.sendOldestDate(request,theOne);
			ArrayList<JSPHistoricalDataPreResultContainer> preres = this.sendDiffList(request, theOne);
			
			
			logger.debug("SIZE OF LIST "+preres.size());
		}
		
		
		//send execution time
		this.sendExecutionTime(request, execStart);
    }


	/**
     * Calculates the difference between value history and bricks_value for 
     * given brick uuid
     * 
     * @param request servlet request
     * @param theOne given brick
     * @return array list of prepare histo preresult container
     */
    private ArrayList<JSPHistoricalDataPreResultContainer> sendDiffList(HttpServletRequest request,
			BricksDataObject theOne) {
		
    	//(5) find oldest element in bricks_value
    	//(4) for all possible days collect size of history value
    	BricksValueFacade bvf = new BricksValueFacade();
    	BricksValueDataObject oldesrt = bvf.findBrickValueOldestByBrickUniqueID(theOne.getUniqueId());
    	
    	if (oldesrt == null) return new ArrayList<JSPHistoricalDataPreResultContainer>();
    	//(1) get date range from oldest value to today
    	ArrayList<String> datesList = this.dateListFromOldestToNow(oldesrt);
    	
    	//collect all data in this list
    	ArrayList<JSPHistoricalDataPreResultContainer> preres = new ArrayList<JSPHistoricalDataPreResultContainer>();
    	
		//create iterator to get over all date string 
    	BricksHistoValueFacade bhf = new BricksHistoValueFacade();
    	for (int j=0;j<datesList.size();j++)
    	{
    		JSPHistoricalDataPreResultContainer tempRes = new JSPHistoricalDataPreResultContainer();
    		
    		/* bekommt die summe aus value history ... */
			List<BricksHistoValueDataObject> resu = bhf.findHistoryDataByBrickUniqueIdAndDate(theOne.getUniqueId(), datesList.get(j));
			tempRes.setCountFoundInHistoTable(resu);
			
			if ((resu != null) && (!resu.isEmpty()))
			{
				tempRes.setCountValueInHistoTable(resu.get(0).getReadingcount());
				tempRes.setBhvdo(resu.get(0));
			}else
			{
				tempRes.setCountValueInHistoTable(0);
			}
			
			
    		/* ... mit vs VS. zählt this ALL in this day from bricks value */
			Collection<BricksValueDataObject> vals = bvf.findBrickValueByBrickUniqueIDAndDate(theOne.getUniqueId(), datesList.get(j));
			/* 
			 * (2) put size of this to this list in JS container
			 * (2a) put max, min, average to this container
			 * (2b) put size of histo 
			 * (2c) put size of rawvalue
			 * */
			tempRes.setCountFoundInValueTable(vals);
			
			tempRes.setDateAsString(datesList.get(j));
			
			preres.add(tempRes);
			if (resu == null)
			{
					logger.debug("["+j+"]\t"+datesList.get(j)+"\t"+"NO DATA");
			}else
			{
					logger.debug("["+j+"]\t"+datesList.get(j)+"\t"+resu.size());	
			}
			
			
    	}
		
    	request.setAttribute("histovsbricksvalcount", preres);
    	request.setAttribute("histovsbricksvalcountsize", preres.size());
    	
    	
    	
    	
		return preres;
	}





	private void sendExecutionTime(HttpServletRequest request, long execStart) {
		// send execution time
		long execEnd = System.currentTimeMillis();
		BigDecimal totalTime = (new BigDecimal(execEnd).subtract(new BigDecimal(execStart)));
		//milliseconds to seconds
		BigDecimal totalTimeS = totalTime.divide(new BigDecimal(1000),MathContext.DECIMAL32);
		//round seconds in long value
		long seconds = totalTimeS.longValue();
		
		/* 
		 * put seconds to time unit HH:MM:SS 
		 * 
		 * */
		
		long absSeconds = Math.abs(seconds);
		String positive = String.format(
		    "%d:%02d:%02d", 
		    absSeconds / 3600,
		    (absSeconds % 3600) / 60,
		    absSeconds % 60);
		request.setAttribute("EXECUTIONTIME", positive);
	}





	/**
     * find oldest date in bricks_value
     * 
     * @param request
     * @param theOne
     */
    private void sendOldestDate(HttpServletRequest request,
			BricksDataObject theOne) {
		
    	//find oldest element in bricks_value
    	BricksValueFacade bvf = new BricksValueFacade();
    	BricksValueDataObject oldesrt = bvf.findBrickValueOldestByBrickUniqueID(theOne.getUniqueId());
    	if (oldesrt == null)
    	{
    		request.setAttribute("OLDESTDATE", "not found");
    	}else
    	{
    		//put to req attribution timestamp into string
    		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    		String tsmp = dateFormat.format(oldesrt.getCreatedtimestamp());
    		request.setAttribute("OLDESTDATE", tsmp);
    	}
		
	}








	/**
     * 
     * @param oldest oldest historical datapoint for the given bricks uuid
     * @return list of days (yyyy-MM-dd) from the oldest day up to yesterday
     */
    private ArrayList<String> dateListFromOldestToNow(BricksValueDataObject oldest) {
		
    	ArrayList<String> retval = new ArrayList<String>();
    	
    	
		try {
			Calendar startCal = Calendar.getInstance();
				
			java.sql.Date lastdate = new java.sql.Date(startCal.getTime().getTime());
			String strNow = lastdate.toString();
			strNow +=" 00:00:00.0";
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); 
			java.util.Date parsedDate = df.parse(strNow);
			Timestamp now = new Timestamp(parsedDate.getTime());
			
			final long oneDaysinMillis = 1000 * 60 * 60 * 24; //one day in milliseconds
			
			
			Timestamp before = oldest.getCreatedtimestamp();
			/* 
			 * set oldest date to 00:00:00 00 
			 * 
			 * */
			String beforeStr = df.format(before);
			beforeStr = beforeStr.substring(0, 10);
			beforeStr+=" 00:00:00.000";
			java.util.Date beforeRound = df.parse(beforeStr);
			Timestamp beforeTSRound = new Timestamp(beforeRound.getTime());
				
			SimpleDateFormat dfSmall = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			String fomStr = dfSmall.format(beforeTSRound);
			String toStr = dfSmall.format(now);
			logger.info("HISTORICAL DATA CHECK UP ["+fomStr+"] TO ["+toStr+"]");
			
			for (long aDateL = beforeTSRound.getTime();aDateL < now.getTime();aDateL = aDateL + oneDaysinMillis)
			{
				java.util.Date d = new java.util.Date(aDateL);
				SimpleDateFormat dfShort = new SimpleDateFormat("yyyy-MM-dd"); 
				String aDate = dfShort.format(d);
				if (!retval.contains(aDate)) retval.add(aDate);
			}
			
		} catch (ParseException ex) {
			logger.error("ERROR OCCURED WHILE DETERMINING THE DATES FOR HISTORICAL DATA ",ex);
		}


    	
		return retval;
	}



	






	@Override
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException 
    {
		
		
		logger.info("======>> @ HISTORICAL DATA PAGE doPost");
        long start = System.currentTimeMillis();
        

        response.setContentType("application/json; charset=UTF-8;");
   
       
        PrintWriter out = response.getWriter();
        
        //get command
        String command = request.getParameter("commando");
        logger.info("commando: "+command);
      

        if ( "calcHistoForDate".equals(command))
        {
        	logger.info("calcHistoForDate is performed");
        	String date = request.getParameter("date");
        	logger.info("date: "+date);
        	String selectedBrick = (String) request.getSession(true).getAttribute("selectedBrick");
        	if (selectedBrick == null) selectedBrick = "";
        	logger.info("Brick to Calc: " + selectedBrick);
        	boolean isOk = isValidInput(command, date);
        	if (isOk)
        	{
        		DataHistoryProducer dhp = new DataHistoryProducer();
            	dhp.produceHistorySingleDay(date,selectedBrick);
        	}
        }
        out.println("{\"port\": \"OK\"}");
        
        long end = System.currentTimeMillis();
        long time = end - start;
        
        HttpSession session = request.getSession(true);
        
        loggerTiming.info("TIMING\t" + "JSPRemoteControl.doPost()\t"+time+"\t"+session.getId()+"\t"+start+"\t"+end); 
        logger.info("<<====== @ HISTORICAL DATA PAGE doPost");
     
    }

    /**
     * Ensure transmitted data correct
     * 
     * date -> 'yyyy-MM-dd'
     *    10    4    7
     * 2015-08-03
	 * 
     * @param commando commando as string
     * @param date date as string
     * @return true is ok, else false
     */
    private boolean isValidInput(String commando, String date) {
    	
    	boolean retval = true;
    	
    	/* reconize default values - if item can not be found */
    	if ( commando == null || commando.isEmpty())
    	{
    		retval = false;
    	}
    	/* empty string is not allowed */
    	if (date == null || date.isEmpty())
    	{
    		retval = false;
    	}
    	
    	if (retval)
    	{
    		int length = date.length();
            if (length == 10)
            {
            	String bin1 = date.charAt(4)+"";
            	String bin2 = date.charAt(7)+"";
            	if ( !( bin1.equals("-") && bin2.equals("-")))
            	{
            		logger.error("ERROR: INPUTVALUE DATE NOT CORRECT: EXPECTED IS "
            				+ "A DATE IN THE FORMAT "
            				+ "YYYY-MM-DD WITH LENGTH 10 BUT WE RECIVED ["
            				+date+"] - CHECK DATE VALUE ON HTML PAGE JS METHOD CALL");
            		retval = false;
            	}
            }else
            {
            	logger.error("ERROR: INPUTVALUE DATE NOT CORRECT: EXPECTED IS "
        				+ "A DATE WITH LENGTH 10 BUT WE RECIVED ["
        				+date+"]"
        				+ " WITH LENGTH ["+date.length()+"]! "
        				+ "CHECK DATE VALUE ON HTML PAGE JS METHOD CALL"
        				+ "");
            	retval = false;
            }
    	}
    			
		return retval;
	}





	/**
     * 
     * prepare google chart js data and put 
     * java script definitions (incl data and layout) 
     * to system for all min max avg bricks.
     * 
     * filename -> custom_historical_data_zoom_template_uniqueid.js
     * 
     * @return list of script tags including the generated js files
     */
	private ArrayList<String> prepareHistoricalDataIncludeJStoJSPFile() {
    	
    	PrepareChartView pcv = new PrepareChartView();
    	//get all minmaxavg
    	//create js file for all all min max avg bricks
    	ArrayList<BricksDataObject> minmaxavg_bricklist;
    	minmaxavg_bricklist = (ArrayList<BricksDataObject>) getMinMaxAvgDataBricksAsObject();
    	//filenames should be creates as list
    	ArrayList<String> jsfilenames = new ArrayList<String>();
    	for (int i=0;i<minmaxavg_bricklist.size();i++)
    	{
    		String brickid = minmaxavg_bricklist.get(i).getUniqueId();
            	
            	//create the js file for the historical data template of this brick
            	pcv.createJSFilesForBrickHistoricalData(minmaxavg_bricklist.get(i));
            	String jsfilename = "<script src=\"js/custom_historical_data_zoom_template_"+brickid+".js\"></script>";
            	jsfilenames.add(jsfilename);
        	
    	}


        
        return jsfilenames;
        
    	
	}





















	/**
     * 
     * @return all bricks of the min max avg data type
     */
    private List<BricksDataObject> getMinMaxAvgDataBricksAsObject() {

    	List<BricksDataObject> retval = new ArrayList<BricksDataObject>();
		//1: get all bricks which can chart min max avg
    	BricksFacade bf = new BricksFacade();
    	List<BricksDataObject> bricksname = bf.findAllBricks();
    	
    	
    	Iterator<BricksDataObject> brick_it = bricksname.iterator();
    	while (brick_it.hasNext()) 
    	{
    		BricksDataObject obj = (BricksDataObject)brick_it.next();
    		if (obj.isMinMaxAvgBrickDataType())
    		{
    			retval.add(obj);
    		}
    	}
    	
		return retval;
	}








	private boolean readInUserInput(HttpServletRequest request) {
		boolean retval = false;
		
		String action = request.getParameter("action");
		System.out.println("action =========> " + action);
		
        if ((action!= null)&&(!action.isEmpty()))
		{
			retval = true;
		}
		return retval;
	}


	/**
	 * 
	 * @return list of all bricks, as stored in the app ctx
	 */
	@SuppressWarnings("unchecked")
	private List<BricksDataObject> loadAllBricksToAppCtx()
	{
		
		BricksFacade bf = new BricksFacade();
		List<BricksDataObject> allb = bf.findAllBricks();

		//set bricks list to servlet context - app ctx
		getServletContext().setAttribute(VAL_PUSHBRICKS, allb);
		
		//get all from app ctx
		List<BricksDataObject> retval = (List<BricksDataObject>)getServletContext().getAttribute(VAL_PUSHBRICKS);
		return retval;
		
	}
}
