/*
 * Serves the brick screens with data and input checks. The list methods pass straight through to
 * BricksFacade queries. addBrickToDB asks BrickConfiguratorV1 for a device's sensors and ports and
 * stores one brick per entry, and obtainCronExpressionFromUIInput turns a choice from 1 to 8 into
 * a Quartz cron expression. Both updateBrickData methods clean the description, reduce the status
 * to 0 or 1, require exactly one stored brick for the id and write the change through
 * BricksFacade; the four-argument form also sets the cron schedule. Each method makes its own
 * facade, and the class keeps no fields besides the logger and serialVersionUID.
 */
package com.jalmefen.sensors.businesslogic;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.config.BrickConfiguratorV1;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksUpdateObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PrepareBricksView extends PrepareView {

	private static final long serialVersionUID = -2595841332345492923L;

	/**
	 * Used by updateBrickData to log each rejected status or failed lookup before throwing.
	 */
	private static Logger logger=Logger.getLogger(PrepareBricksView.class);
	
	
	
	public List<SensorValueDataObject> listAllSensorsWithLastValues() {
		
		BricksFacade bf=new BricksFacade();
		
		List<SensorValueDataObject> sensors=bf.findAllSensorsWithLastValues();
		
		
		return sensors;

	}
	
	
	public List<BricksDataObject> listAllSensors() {
		
		BricksFacade bf=new BricksFacade();
		
		List<BricksDataObject> sensors=bf.findAllBricks();
		
		
		return sensors;

	}

	
	/**
	 * Status 1 is what updateBrickData writes for a status of "1" or one containing "true".
	 */
	public List<BricksDataObject> listAllActiveSensors() {
		
		BricksFacade bf=new BricksFacade();
		
		List<BricksDataObject> sensors=bf.findAllBricksWithStatus(1);
		
		
		return sensors;

	}

	public List<BricksDataObject> listAllSensorsOfType(String type) {
		
		BricksFacade bf=new BricksFacade();
		
		List<BricksDataObject> sensors=bf.findAllBricksWithType(type);
		
		
		return sensors;

	}
	
	
	/**
	 * Returns an empty list when the configurator gives null; otherwise it holds one created brick
	 * per reported entry, in the configurator's order.
	 */
	public ArrayList<BricksDataObject> addBrickToDB(String xbeeuniqueid) {
		
		ArrayList<BricksDataObject> retval=new ArrayList<BricksDataObject>();
		
		
		ArrayList<BricksUpdateObject> inlist=(new BrickConfiguratorV1()).requestBrickSensorsAndPorts(xbeeuniqueid);
		if (inlist==null){
			return retval;
		}
		
		BricksFacade bf=new BricksFacade();

		//create bricks object and save to db

		
		for (int i=0;i < inlist.size();i++){
			BricksUpdateObject buo=inlist.get(i);
			BricksDataObject theNewOne=bf.createBrick(buo);
			retval.add(theNewOne);
		}
		
		
		
		


		return retval;

	}
	
	
	
	
	public List<BricksDataObject> listAllOutputPorts() {
		
		BricksFacade bf=new BricksFacade();
		
		List<BricksDataObject> sensors=bf.findAllOutputPorts();
		
		return sensors;			
	}
	
	
	/**
	 * Runs the same facade query as listAllOutputPorts, so both return the output-port bricks.
	 */
	public List<BricksDataObject> readBrickPortValues() {
		
		BricksFacade bf=new BricksFacade();
		
		List<BricksDataObject> sensors=bf.findAllOutputPorts();

		
		return sensors;
	}
	
	
	
	
	
	/**
	 * Accepts only a decimal string from 1 to 8. Null, padded or other text makes the Integer
	 * constructor throw NumberFormatException, which becomes BadDataInputRuntimeException.
	 * Example: "3" gives "0 0/15 * * * ?", firing at minutes 0, 15, 30 and 45 of each hour; 6 to 8
	 * give hourly patterns every 1, 2 or 3 hours.
	 */
	public String obtainCronExpressionFromUIInput(String cronUIinputNumber){
		
		String datacollectionminutesStr=cronUIinputNumber;
		
		String chronExpression="";
		
		try{

			int datacollectionminutes=(new Integer(datacollectionminutesStr)).intValue();
			
			// A sign is allowed when parsing, so "-2" parses and is rejected here with its own
			// message, separate from the parse failure below.
			if (datacollectionminutes < 1){
				throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB ["+datacollectionminutesStr+"] IS TOO SMALL: A NUMBER FROM 1 TO 8 IS EXPECTED!");
			}
			if (datacollectionminutes > 8){
				throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB ["+datacollectionminutesStr+"] IS TOO BIG: A NUMBER FROM 1 TO 8 IS EXPECTED!");
			}
			
			//convert the input to the corresponding quartz CRON Expression
			if (1==datacollectionminutes){
				//every 5 minutes
				chronExpression="0 0/05 * * * ?";
			}else if (2==datacollectionminutes){
				//every 10 minutes
				chronExpression="0 0/10 * * * ?";
			}else if (3==datacollectionminutes){
				//every 15 minutes
				chronExpression="0 0/15 * * * ?";
			}else if (4==datacollectionminutes){
				//every 20 minutes
				chronExpression="0 0/20 * * * ?";
			}else if (5==datacollectionminutes){
				//every 30 minutes
				chronExpression="0 0/30 * * * ?";
			}else if (6==datacollectionminutes){
				//every 1h
				chronExpression="0 0 0/1 1/1 * ? *";
			}else if (7==datacollectionminutes){
				//every 2h
				chronExpression="0 0 0/2 1/1 * ? *";
			}else if (8==datacollectionminutes){
				//every 3h
				chronExpression="0 0 0/3 1/1 * ? *";
			}else{
				throw new RuntimeException("ERROR: CRON JOB NUMBER ["+datacollectionminutes+"] NOT SUPPORTED - PROGRAM IT ");	
			}
		}catch (NumberFormatException ex){
			throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB ["+datacollectionminutesStr+"] IS NOT VALID! A NUMBER FROM 1 TO 8 IS EXPECTED!");
		}
			
			

		return chronExpression;
		
	}


	
	/**
	 * Example: a description of " Lab %1 " becomes "Lab X1"; a status of "1" or "true" becomes 1,
	 * and "0" or "false" becomes 0. A single-character status other than 0 or 1, an empty one, or
	 * longer text holding neither word throws RuntimeException after logging.
	 */
	public BricksDataObject updateBrickData(String uniqueId,String description,String activeStaus){

		//clean up input data
		String cleanDesc=description.trim();
		cleanDesc=cleanDesc.replace("%", "X");
		cleanDesc=cleanDesc.replace("*", "X");
		
		
		String cleanStatus="";

		
		//check status
		if (activeStaus.length()==1){
			try{
				int number=(new Integer(activeStaus)).intValue();
				if (number==0){
					cleanStatus="0";
				}else if (number==1){
					cleanStatus="1";
				}else{
					logger.error("ERROR: STATUS PARAMETER["+activeStaus+"] IS NOT VALID - ECPECTED IS 0, 1");
					throw new RuntimeException("ERROR: STATUS PARAMETER["+activeStaus+"] IS NOT VALID - ECPECTED IS 0, 1");
				}
			}catch (NumberFormatException ex){
				logger.error("ERROR: STATUS PARAMETER["+activeStaus+"] IS NOT VALID - ECPECTED IS 0, 1");
				throw new RuntimeException("ERROR: STATUS PARAMETER["+activeStaus+"] IS NOT VALID - ECPECTED IS 0, 1");
			}
		}else if (activeStaus.contains("true")){
				// The test matches a substring and true is tried first, so any text containing
				// "true", even one that also contains "false", gives 1.
				cleanStatus="1";
		}else if (activeStaus.contains("false")){
			cleanStatus="0";
		}else{
			logger.error("ERROR: STATUS PARAMETER["+activeStaus+"] IS NOT VALID - ECPECTED IS 0, 1");
			throw new RuntimeException("ERROR: STATUS PARAMETER["+activeStaus+"] IS NOT VALID - ECPECTED IS 0, 1");
		}
		

		BricksDataObject retval=null;
		
		BricksFacade bf=new BricksFacade();
		List<BricksDataObject> l=bf.findBrickByBrickUniqueId(uniqueId);
		
		// The id must match exactly one row: more than one, or none, both throw, so this method
		// never creates a brick.
		if (l.size() > 1){
			logger.error("ERROR: CAN NOT BE - UNIQUE IS UNIQUE - CHECK BRICKST TABLE FOR UNIQUE ID ["+uniqueId+"] DOUBLE ENTRY");
			throw new RuntimeException("ERROR: CAN NOT BE - UNIQUE IS UNIQUE - CHECK BRICKST TABLE FOR UNIQUE ID ["+uniqueId+"] DOUBLE ENTRY");
		}else if (l.size() == 1 ){
			
			BricksDataObject theone=l.get(0);
			
			// Starts the update from the stored brick, then overrides the description and status.
			BricksUpdateObject change=new BricksUpdateObject(theone);
			
			change.setUserdescription(cleanDesc);
			// cleanStatus is always "0" or "1" by this point, so this parse cannot fail.
			change.setStatus((new Integer(cleanStatus)).intValue());
			
			retval=bf.updateBrick(change);
			
		}else{
			logger.error("ERROR: CAN NOT BE - IT MUST EXIST IN DB- AFTER aLL THIS IS AN UPDATE - CHECK BRICKST TABLE FOR UNIQUE ID ["+uniqueId+"] DATA ENTRY");
			throw new RuntimeException("ERROR: CAN NOT BE - IT MUST EXIST IN DB- AFTER aLL THIS IS AN UPDATE - CHECK BRICKST TABLE FOR UNIQUE ID ["+uniqueId+"] DATA ENTRY");			
		}
		
		return retval;
	}
		

	
	
	
	/**
	 * Same cleaning, status rules and lookup as the three-argument form. cronExpression is not
	 * checked in this method; a value from obtainCronExpressionFromUIInput is one that fits.
	 */
	public BricksDataObject updateBrickData(String uniqueId,String description,String activeStaus,String cronExpression){

		//clean up input data
		String cleanDesc=description.trim();
		cleanDesc=cleanDesc.replace("%", "X");
		cleanDesc=cleanDesc.replace("*", "X");
		
		
		String cleanStatus="";

		
		//check status
		if (activeStaus.length()==1){
			try{
				int number=(new Integer(activeStaus)).intValue();
				if (number==0){
					cleanStatus="0";
				}else if (number==1){
					cleanStatus="1";
				}else{
					logger.error("ERROR: STATUS PARAMETER["+activeStaus+"] IS NOT VALID - ECPECTED IS 0, 1");
					throw new RuntimeException("ERROR: STATUS PARAMETER["+activeStaus+"] IS NOT VALID - ECPECTED IS 0, 1");
				}
			}catch (NumberFormatException ex){
				logger.error("ERROR: STATUS PARAMETER["+activeStaus+"] IS NOT VALID - ECPECTED IS 0, 1");
				throw new RuntimeException("ERROR: STATUS PARAMETER["+activeStaus+"] IS NOT VALID - ECPECTED IS 0, 1");
			}
		}else if (activeStaus.contains("true")){
				cleanStatus="1";
		}else if (activeStaus.contains("false")){
			cleanStatus="0";
		}else{
			logger.error("ERROR: STATUS PARAMETER["+activeStaus+"] IS NOT VALID - ECPECTED IS 0, 1");
			throw new RuntimeException("ERROR: STATUS PARAMETER["+activeStaus+"] IS NOT VALID - ECPECTED IS 0, 1");
		}
		

		BricksDataObject retval=null;
		
		BricksFacade bf=new BricksFacade();
		List<BricksDataObject> l=bf.findBrickByBrickUniqueId(uniqueId);
		
		// A duplicate or a miss throws after logging, before any updateBrick call is made.
		if (l.size() > 1){
			logger.error("ERROR: CAN NOT BE - UNIQUE IS UNIQUE - CHECK BRICKST TABLE FOR UNIQUE ID ["+uniqueId+"] DOUBLE ENTRY");
			throw new RuntimeException("ERROR: CAN NOT BE - UNIQUE IS UNIQUE - CHECK BRICKST TABLE FOR UNIQUE ID ["+uniqueId+"] DOUBLE ENTRY");
		}else if (l.size() == 1 ){

			
			BricksDataObject theone=l.get(0);
			
			BricksUpdateObject change=new BricksUpdateObject(theone);
			
			change.setUserdescription(cleanDesc);
			change.setStatus((new Integer(cleanStatus)).intValue());			
			// Setting the schedule here lets description, status and schedule go out together in
			// one updateBrick call.
			change.setCronschedule(cronExpression);

			retval=bf.updateBrick(change);
			
		}else{
			logger.error("ERROR: CAN NOT BE - IT MUST EXIST IN DB- AFTER aLL THIS IS AN UPDATE - CHECK BRICKST TABLE FOR UNIQUE ID ["+uniqueId+"] DATA ENTRY");
			throw new RuntimeException("ERROR: CAN NOT BE - IT MUST EXIST IN DB- AFTER aLL THIS IS AN UPDATE - CHECK BRICKST TABLE FOR UNIQUE ID ["+uniqueId+"] DATA ENTRY");			
		}
		
		return retval;
	}


	
}
