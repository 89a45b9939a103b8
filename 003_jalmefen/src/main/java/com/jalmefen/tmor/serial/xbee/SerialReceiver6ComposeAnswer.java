package com.jalmefen.tmor.serial.xbee;

import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.util.TimeStampProducer;
import com.jalmefen.tmor.serial.filetrigger.FileMonitorFromBrickSingleton;
import com.jalmefen.tmor.serial.filetrigger.FileMonitorToBrickSingleton;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.tmor.serial.json.CreateJsonFile;
import com.jalmefen.tmor.serial.xbee.dto.XBeeDataTransportObject;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.zigbee.ZNetRxResponse;
import com.rapplogic.xbee.util.ByteUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Holds only static members and no instance state, so each call works on its arguments, the
 * properties singleton, the file monitors and the to-brick queue singleton.
 */
@Deprecated
public class SerialReceiver6ComposeAnswer {
	/**
	 * Class logger for parse steps, file paths and format errors.
	 */
	private static final Logger logger = Logger.getLogger(SerialReceiver6ComposeAnswer.class);
	/**
	 * Named logger "requestLogger" that records every received payload and every to-brick queue
	 * deletion, separate from the class logger.
	 */
	private static final Logger loggerfile = Logger.getLogger("requestLogger");

	/**
	 * Parses the data received from a brick and writes the matching file for it.
	 * 
	 * @param answer
	 * @return the parsed data, or null if nothing was parsed into an object
	 */
	public synchronized static XBeeDataTransportObject prepareFileFROM_BRICK(XBeeResponse answer) {
		// The result is null for unknown commands, for RDRL or RADC frames whose correlation field
		// lacks ']', and for PING frames that match no to-brick file. Malformed payloads mostly
		// surface as RuntimeException, BadDataInputRuntimeException,
		// StringIndexOutOfBoundsException or the tokenizer's NoSuchElementException rather than as
		// a null result.
		logger.info("----> prepareFileFROM_BRICK(XBeeResponse answer)");
		
		XBeeDataTransportObject retVal=null;
		
        // The caller must pass a ZNetRxResponse; any other XBeeResponse type makes this cast throw
        // ClassCastException before anything is logged or written.
        ZNetRxResponse answerRxRes=(ZNetRxResponse)answer;
        
        
        
      //--- WRITE INPUT TO FILE
        FileMonitorFromBrickSingleton fm=FileMonitorFromBrickSingleton.getInstance();
        // Prefix for the names built here and by the parsers that take a filename argument; each
        // appends brick id, correlation id and a generated id to it. writeFilePINGfromBrick builds
        // its own name with the same prefix.
        String filename="FROM_BRICK__";
        String brickidfrom="";
        String command="";
        // parameter is assigned only in the SLIST and PLIST branch after the loop, so it is still
        // empty when EVENT and unknown commands write their files.
        String parameter="";
        String correlId="";
        // Taken once per frame, so every file and object built for this frame carries the same
        // receive time.
        Timestamp tsnow=currentTimestamp();
        // Never reassigned in this method; parsePING updates only its own parameter copy, so the
        // EXECUTIONTIME= fields written here and by parseRDOW and parseRULE are always empty.
        String execTime="";
        String value="";
        String rule="";
        String eventValue="";
        
       
          XBeeAddress64 address=answerRxRes.getRemoteAddress64();
          // Text form of the sender address; it goes unchanged into most file names and into every
          // file content, while the RADC and RDRL names pass it through formatBricksUniqueID
          // first.
          brickidfrom=address.toString();
          
          // The payload bytes as text; all parsing below reads this one string, both by token and,
          // in several parsers, by fixed character index.
          String commandAndCorrelIDAndVAL = ByteUtils.toString(answerRxRes.getData());
          logger.debug("RECEIVED DATA: "+commandAndCorrelIDAndVAL);
          loggerfile.info("RECEIVED DATA: "+commandAndCorrelIDAndVAL);
          
          // Only the first space-delimited token is parsed; a second token is ignored and a third
          // makes the else branch throw, so at most one space may appear. The fixed-index parsers
          // still read the whole string, so a space counts at its index.
          StringTokenizer strTokens = new StringTokenizer(commandAndCorrelIDAndVAL," ");
          int tokencounter=0;
          while(strTokens.hasMoreElements()){
        	  tokencounter++;
        	  String tok=strTokens.nextToken();
        	  if(tokencounter==1){
        		   // Splitting on '[' yields the command word first and each later field with its
        		   // ']' still attached, e.g. "RDOW[Ab12Cd34][21]" gives "RDOW", "Ab12Cd34]" and
        		   // "21]".
        		   StringTokenizer cmdTokens= new StringTokenizer(tok,"[");
        		   command=cmdTokens.nextToken();
        		   
        		   //--- parse the input
        		   if(command!=null && command.equals("EVENT")){
        			   // EVENT needs three fields: correlation id, a port name or number stored in
        			   // value, and the event value. A field without its ']' leaves its variable
        			   // empty; a missing field makes nextToken throw NoSuchElementException.
        			   String correlIdPre=cmdTokens.nextToken();
        			    if(correlIdPre.endsWith("]")){
        			    	correlId=correlIdPre.substring(0,correlIdPre.length()-1);
        			    }
        			    
        			    String eventPortNameNumberPre=cmdTokens.nextToken();
        			    if(eventPortNameNumberPre.endsWith("]")){
        			    	value=eventPortNameNumberPre.substring(0,eventPortNameNumberPre.length()-1);
        			    }
        			    
        			    
        			    String eventValuePre=cmdTokens.nextToken();
        			    if(eventValuePre.endsWith("]")){
        			    	eventValue=eventValuePre.substring(0,eventValuePre.length()-1);
        			    }
        			    
        		   }else if(command!=null && command.equals("RDOW")){
        			   // RDOW keeps the correlation id and the trimmed value; both are written
        			   // only after the loop by parseRDOW.
        			   String correlIdPre=cmdTokens.nextToken();
        			    if(correlIdPre.endsWith("]")){
        			    	correlId=correlIdPre.substring(0,correlIdPre.length()-1);
        			    }
        			    String valuePre=cmdTokens.nextToken();
        			    if(valuePre.endsWith("]")){
        			    	value=valuePre.substring(0,valuePre.length()-1).trim();
        			    }
        		   }else if(command!=null && command.equals("RDRL")){
        			   // RDRL is parsed and written only when the correlation field ends with ']';
        			   // otherwise nothing is written and retVal stays null, because the dispatch
        			   // after the loop treats RDRL as already handled.
        			   String correlIdPre=cmdTokens.nextToken();
        			    if(correlIdPre.endsWith("]")){
        			    	correlId=correlIdPre.substring(0,correlIdPre.length()-1);
        			    	//------- PARSE THE RULE FROM BRICK
        			    	retVal=parseRDRL(fm, filename, brickidfrom, tsnow, correlId, retVal, commandAndCorrelIDAndVAL, cmdTokens);
        			    }
        		   }else if(command!=null && command.equals("RADC")){
        			   // Same rule as RDRL: without the closing ']' no RADC file is written and
        			   // retVal stays null.
        			   String correlIdPre=cmdTokens.nextToken();
        			    if(correlIdPre.endsWith("]")){
        			    	correlId=correlIdPre.substring(0,correlIdPre.length()-1);
        			    	//------- PARSE THE ADC READING FROM BRICK
        			    	retVal=parseRADC(fm, filename, brickidfrom, tsnow, correlId, commandAndCorrelIDAndVAL, cmdTokens);
        			    }
        		   }else if(command!=null && command.equals("RULE")){
        			   // RULE carries three fields, correlation id, rule id and value, all
        			   // consumed by parseRULE after the loop.
        			   String correlIdPre=cmdTokens.nextToken();
        			    if(correlIdPre.endsWith("]")){
        			    	correlId=correlIdPre.substring(0,correlIdPre.length()-1);
        			    }
        			    //SET THE RULE ID
        			    String ruleIdPre=cmdTokens.nextToken();
        			    if(ruleIdPre.endsWith("]")){
        			    	rule=ruleIdPre.substring(0,ruleIdPre.length()-1).trim();
        			    }
        			    
        			    
        			    String valuePre=cmdTokens.nextToken();
        			    if(valuePre.endsWith("]")){
        			    	value=valuePre.substring(0,valuePre.length()-1).trim();
        			    }
        		   }else if(command!=null && command.equals("RDOP")){
        			   // The value read here is replaced after the loop by a fixed-position slice
        			   // of the payload, so only the correlation id from this branch survives.
        			   String correlIdPre=cmdTokens.nextToken();
        			    if(correlIdPre.endsWith("]")){
        			    	correlId=correlIdPre.substring(0,correlIdPre.length()-1);
        			    }
        			    String valuePre=cmdTokens.nextToken();
        			    if(valuePre.endsWith("]")){
        			    	value=valuePre.substring(0,valuePre.length()-1).trim();
        			    }
        		   }else if(command!=null && command.equals("SLIST")){
        			  
        			  	// parseSLIST consumes the correlation token itself and reads port data at
        			  	// fixed indexes of the whole payload; it returns an object or throws, and
        			  	// the file is written after the loop from that object.
        			  	retVal=parseSLIST(retVal, commandAndCorrelIDAndVAL, cmdTokens);
        			  
        			  //--- skip any remaining tokens
        			   while(cmdTokens.hasMoreElements()){
        				   cmdTokens.nextToken();
        			   }
        		   }else if(command!=null && command.equals("RVERSI")){
         			  
        			  	// parseREADVERSION ignores the tokens, validates the fixed 21-character
        			  	// layout itself and writes its brick-config file immediately.
        			  	retVal=parseREADVERSION( fm,  filename,  brickidfrom,  tsnow,  retVal, commandAndCorrelIDAndVAL, cmdTokens);
        			  
        			  //--- skip any remaining tokens
        			   while(cmdTokens.hasMoreElements()){
        				   cmdTokens.nextToken();
        			   }
        		   }else if(command!=null && command.equals("PLIST")){
          			  
        			  	// Same handling as SLIST, but parsePLIST accepts only the ports A, B and
        			  	// C.
        			  	retVal=parsePLIST(retVal, commandAndCorrelIDAndVAL, cmdTokens);
        			  
        			  //--- skip any remaining tokens
        			   while(cmdTokens.hasMoreElements()){
        				   cmdTokens.nextToken();
        			   }
        		   }else if(command!=null && command.equals("PING")){
             			  
        			  	//--------------------- P A R S E S   A    P I N G ------------------------------
        			  	retVal=parsePING(fm, retVal, command, cmdTokens, tsnow, execTime);
        			  	
        			  	
        		   }
        		   
        		   //--- skip any remaining tokens
    			   while(cmdTokens.hasMoreElements()){
    				   cmdTokens.nextToken();
    			   }
        	  }else{
        		  // The second space-delimited token is ignored; a third one means the payload
        		  // held two spaces and is rejected with a RuntimeException.
        		  if(tokencounter>2){
        			  throw new RuntimeException("ERROR: CHECK THE FORMAT OF XBEE RECEIVED DATA - IT HAS THE FORMAT COMMAND[CORRELID] [VALUE] --- BUT WE HAVE RECEIVED: "+commandAndCorrelIDAndVAL);
        		  }
        	  }
        	  
          }
          
          
          // Commands parsed and written inside the loop fall into the empty branch below, so none
          // of them is written twice.
          if(command.equals("EVENT")){
        	 retVal = parseEVENT(fm, filename, brickidfrom, command, parameter, correlId, tsnow, value,
					eventValue);
          }else if(command.equals("RDOW")){
        	  retVal = parseRDOW(fm, filename, brickidfrom, command, correlId, tsnow, execTime, value);
          }else if(command.equals("RDOP")){
        	  // now parse the command
        	  String prevalue=commandAndCorrelIDAndVAL.substring(14, 26);
            // Indexes 14 to 25 of the whole payload: with an 8-character correlation id, "RDOP[",
            // the id and its ']' fill indexes 0 to 13, so this slice is '[' plus ten characters
            // plus ']'. A shorter payload throws StringIndexOutOfBoundsException, and another id
            // length shifts the brackets so the checks below throw.
            if(prevalue.startsWith("[")==false){
        	  throw new RuntimeException("ERROR: THIS PART SHOULD START WITH [");
        	  }
            
            if(prevalue.endsWith("]")==false){
        	  throw new RuntimeException("ERROR: THIS PART SHOULD END WITH ]");
        	  }
            
            // Brackets and every space are removed, so a padded field such as "[  12.5    ]"
            // yields "12.5".
            value=prevalue.replace("[", "").replace("]", "").replace(" ", "").trim();
            
            	// The unformatted sender address goes into this name, and requirePlainFileName
            	// then rejects it if any part contains a path separator.
            	filename=filename+brickidfrom+"___CORR_"+correlId+"___"+new IDGenerator().getNewID()+".txt";
            	requirePlainFileName(filename);
		        
		        // The configured directory and the name are joined without a separator, so the
		        // property value needs its own trailing separator; the same holds for every
		        // directory property used in this class.
		        String pathfilename=PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
		        pathfilename=pathfilename+filename;
		        logger.debug("send command by writing file into  "+pathfilename);
				            
				                 //------- write the file
							     String tsnowstr=tsnow.toString();
							     // The time is written in UTC here, as in the RDOW, RULE, PING,
							     // SLIST, PLIST and unknown-command files, whereas EVENT, RVERSI,
							     // RADC and RDRL use the configured three-letter time zone.
							     tsnowstr=TimeStampProducer.createTimestampStringForTimeZone("UTC","yyyy-MM-dd HH:mm:ss",tsnow);
							     
							     
							     
							     
						         logger.debug("tsnowstr "+tsnowstr);
					       		 // The two consecutive tabs leave an empty column, giving the same
					       		 // column layout as the RDOW file: brick, command, correlation id,
					       		 // value, empty, time, execution time.
					       		 String content=brickidfrom+"\t"+command+"\t"+correlId+"\t"+value+"\t"+"\t"+tsnowstr+"\t"+"EXECUTIONTIME="+execTime;
					       		    fm.createFileAsEvent(pathfilename, content);
			       		 
			       		 // retVal now holds this object, but no JSON message is written for RDOP,
			       		 // unlike EVENT, RVERSI, RADC, RDRL and matched PING answers.
			       		 XBeeDataTransportObject contentObj=new XBeeDataTransportObject(brickidfrom, "RDOP", "B", "", value, correlId, tsnow);
			       		 retVal=contentObj;
			       		 
          }else if(command.equals("SLIST")|| command.equals("PLIST")){
	        	
	        	// parseSLIST and parsePLIST return an object or throw, so retVal is non-null here;
	        	// its correlation id, taken from the payload by token or by fixed index, names the
	        	// file.
	        	String correlIdd=retVal.getCorrelid();

	    		filename=filename+brickidfrom+"___CORR_"+correlIdd+"___"+new IDGenerator().getNewID()+".txt";
	    		requirePlainFileName(filename);
	            
	            // SLIST and PLIST files go to the brick-config directory rather than the
	            // from-brick one.
	            String pathfilename=PropertiesFileReader.getInstance().getProperty("filetrigger.dir.brickconfig");
	            pathfilename=pathfilename+filename;
	            logger.debug("send command by writing file into  "+pathfilename);
	            
	            // Port, reading value and I/O type fill three tab-separated columns, e.g. port
	            // "A", value "01234567" and type "O" give "A\t01234567\tO".
	            parameter=retVal.getReadingport()+"\t"+retVal.getReadingvalue()+"\t"+retVal.getReadingtype();
	            //------- write the file
			     String tsnowstr=tsnow.toString();
			     tsnowstr=TimeStampProducer.createTimestampStringForTimeZone("UTC","yyyy-MM-dd HH:mm:ss",tsnow);
			     
						         logger.debug("tsnowstr "+tsnowstr);
				       		 String content=brickidfrom+"\t"+command+"\t"+correlIdd+"\t"+parameter+"\t"+tsnowstr+"\t"+"EXECUTIONTIME="+execTime;
				       		    fm.createFileAsEvent(pathfilename, content);
         
         }else if(command.equals("RULE")){
        	 // parseRULE writes the file and also removes queued to-brick entries with this
        	 // correlation id.
        	 retVal=parseRULE(fm, filename, brickidfrom, command, correlId, rule, tsnow, execTime, value);
        	 
         }else if (command.equals("RDRL") ||command.equals("RADC")||command.equals("PING")||  command.equals("RVERSI")  ){
        	 // already handled while parsing the tokens
         }else {
        	 // Unknown commands are not rejected: after the repeated log line they still get a
        	 // from-brick file whose parameter column is empty, and retVal stays null.
        	 for(int j=0; j<10;j++){
        		 logger.info("THE COMMAND ["+command+"] IS NOT SUPPORTED - CODE IT - 20150914");
        	 }
        	 filename=filename+brickidfrom+"___CORR_"+correlId+"___"+new IDGenerator().getNewID()+".txt";
        	 requirePlainFileName(filename);
		        
		        String pathfilename=PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
		        pathfilename=pathfilename+filename;
		        logger.debug("send command by writing file into  "+pathfilename);
				            
				                 //------- write the file
							     String tsnowstr=tsnow.toString();
							     tsnowstr=TimeStampProducer.createTimestampStringForTimeZone("UTC","yyyy-MM-dd HH:mm:ss",tsnow);
							     
						         logger.debug("tsnowstr "+tsnowstr);
					       		 String content=brickidfrom+"\t"+command+"\t"+correlId+"\t"+parameter+"\t"+"\t"+tsnowstr+"\t"+"EXECUTIONTIME="+execTime;
					       		    fm.createFileAsEvent(pathfilename, content);
         }
        
        
        logger.info("<---- prepareFileFROM_BRICK(XBeeResponse answer) retVal="+retVal);
		return retVal;
	}

	/**
	 * Writes the EVENT line into the from-brick directory, builds the transport object and emits
	 * it as msg_event.json through CreateJsonFile; the time is formatted in the configured
	 * three-letter time zone.
	 */
	private static XBeeDataTransportObject parseEVENT(
			FileMonitorFromBrickSingleton fm, String filename,
			String brickidfrom, String command, String parameter,
			String correlId, Timestamp tsnow, String value, String eventValue) {
		filename=filename+brickidfrom+"___CORR_"+correlId+"___"+new IDGenerator().getNewID()+".txt";
		requirePlainFileName(filename);
		        
		        String pathfilename=PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
		        pathfilename=pathfilename+filename;
		        logger.debug("send event by writing file into  "+pathfilename);
		        
		        
                 //------- write the file
			     String tsnowstr=tsnow.toString();
			     // The zone code comes from the properties, so the written time depends on
			     // configuration, unlike the UTC-only writers.
			     String timeZone=PropertiesFileReader.getInstance().get3LetterTimeZoneCode();
			     tsnowstr=TimeStampProducer.createTimestampStringForTimeZone(timeZone,"yyyy-MM-dd HH:mm:ss",tsnow);

			     
		         logger.info("COMMAND EVENT ["+correlId+"]\tPARAMETER ["+parameter+"]\tVALUE ["+value+"]");
  	       		 // Columns: brick, command, correlation id, parameter (empty when called from
  	       		 // prepareFileFROM_BRICK), port value, event value, time; there is no
  	       		 // EXECUTIONTIME column.
  	       		 String content=brickidfrom+"\t"+command+"\t"+correlId+"\t"+parameter+"\t"+value+"\t"+eventValue+"\t"+tsnowstr;
	       		    fm.createFileAsEvent(pathfilename, content);
	       		 CreateJsonFile json=new CreateJsonFile();
	       		 // The port value goes in the third constructor argument and the event value in
	       		 // the fifth, the slots other parsers fill with a fixed label and the reading.
	       		 XBeeDataTransportObject contentObj=new XBeeDataTransportObject(brickidfrom, "EVENT", value, "", eventValue, correlId, tsnow);
	       		 XBeeDataTransportObject retVal=contentObj;
	       		 json.createXBeeResponseFile(contentObj, "msg_event.json");
		return retVal;
	}

	/**
	 * Reads correlation id and version purely by position, ignoring the tokenizer and the incoming
	 * retVal. On a layout mismatch it only logs, then still writes a brick-config file and
	 * msg_event.json with both fields empty, so the name contains "___CORR____".
	 */
	private static XBeeDataTransportObject parseREADVERSION(
			FileMonitorFromBrickSingleton fm, String filename,
			String brickidfrom, Timestamp tsnow, 
			XBeeDataTransportObject retVal, String commandAndCorrelIDAndVAL,
			StringTokenizer cmdTokens) {

		String correlId = "";// --- 8 digit correlId
		String versionValue = "";// ----- 3 digit version value

		// ---- parse the correlid
		if (commandAndCorrelIDAndVAL.length() == 21)// ---- RVERSI[RU7l7pWH][1.0]
													// has 21 length
		{
			// For RVERSI[RU7l7pWH][1.0]: "RVERSI" fills 0 to 5, the id 7 to 14 between brackets at
			// 6 and 15, and the three-character version 17 to 19 between brackets at 16 and 20.
			if (commandAndCorrelIDAndVAL.charAt(6) == '['
					&& commandAndCorrelIDAndVAL.charAt(15) == ']'
					&& commandAndCorrelIDAndVAL.charAt(16) == '['
					&& commandAndCorrelIDAndVAL.charAt(20) == ']')// ----- check the
																	// bracket
																	// positions
			{
				correlId = commandAndCorrelIDAndVAL.substring(7, 15);// ---8
																		// digit
																		// correlId
				versionValue = commandAndCorrelIDAndVAL.substring(17, 20);// ---- 3
																			// digit
																			// version
																			// value
																			// is
																			// inside
			} else {
				logger.error("ERROR: WE EXPECTED AT POS 6 and 16 CHARCTER OPEN BRACKETS ([) BUT RECEIVED ["
						+ commandAndCorrelIDAndVAL.charAt(6)
						+ "] AND ["
						+ commandAndCorrelIDAndVAL.charAt(16)
						+ "] AND THE CLOSING BRACKES ON POS 15 and 20 ARE ["
						+ commandAndCorrelIDAndVAL.charAt(15)
						+ "] AND ["
						+ commandAndCorrelIDAndVAL.charAt(20)
						+ "]. THE DATAGRAM SHOULD LOOK LIKE RVERSI[RU7l7pWH][1.0] BUT WE RECIEVED ["
						+ commandAndCorrelIDAndVAL + "]");
			}
		} else {
			logger.error("ERROR: CAN NOT PARSE COMMAND AND CORREL AND VALUES - EXPECTED IS RVERSI[RU7l7pWH][1.0] BUT WE RECIEVED ["
					+ commandAndCorrelIDAndVAL + "]");
		}

		// correlId is empty here whenever validation failed, so the generated id alone keeps such
		// names distinct.
		filename = filename + brickidfrom + "___CORR_"
				+ correlId + "___" + new IDGenerator().getNewID() + ".txt";
		requirePlainFileName(filename);

		String pathfilename = PropertiesFileReader.getInstance().getProperty(
				"filetrigger.dir.brickconfig");
		pathfilename = pathfilename + filename;
		logger.debug("send event by writing file into  " + pathfilename);

		// ------- write the file
		String tsnowstr = tsnow.toString();
		String timeZone = PropertiesFileReader.getInstance()
				.get3LetterTimeZoneCode();
		tsnowstr = TimeStampProducer.createTimestampStringForTimeZone(
				timeZone, "yyyy-MM-dd HH:mm:ss", tsnow);

		logger.info("COMMAND RVERSI [" + correlId + "]\tVALUE ["
				+ versionValue + "]");
		// Columns: brick, the literal RVERSI, correlation id, version, time in the configured
		// zone; no EXECUTIONTIME column.
		String content = brickidfrom + "\t" + "RVERSI" + "\t" + correlId + "\t"
				+ versionValue + "\t" + tsnowstr;
		fm.createFileAsEvent(pathfilename, content);
		CreateJsonFile json = new CreateJsonFile();
		// The object is labelled "VERSION" in its third argument and carries the version in its
		// fifth.
		XBeeDataTransportObject contentObj =
		 new XBeeDataTransportObject(brickidfrom, "RVERSI", "VERSION", "", versionValue, correlId, tsnow);
		 retVal = contentObj;
		json.createXBeeResponseFile(contentObj, "msg_event.json");
		return retVal;
	}

	/**
	 * Writes the RDOW answer into a file and deletes the correlation id from the toBrick queue.
	 * 
	 * @param fm
	 * @param filename
	 * @param brickidfrom
	 * @param command
	 * @param correlId
	 * @param tsnow
	 * @param execTime
	 * @param value
	 */
	private static XBeeDataTransportObject parseRDOW(FileMonitorFromBrickSingleton fm, String filename,
			String brickidfrom, String command, String correlId,
			Timestamp tsnow, String execTime, String value) {
		
		// Logs every argument, showing the sender address also through beautifyXBeeAddress, before
		// building the file name.
		logger.info("parseRDOW filename "+filename);
		logger.info("parseRDOW brickidfrom "+brickidfrom+"\tbeautified "+beautifyXBeeAddress(brickidfrom));
		logger.info("parseRDOW command "+command);
		logger.info("parseRDOW correlId "+correlId);
		logger.info("parseRDOWTimestamp "+tsnow);
		logger.info("parseRDOW execTime "+execTime);
		logger.info("parseRDOW Value "+value);
				
		
		
		filename=filename+brickidfrom+"___CORR_"+correlId+"___"+new IDGenerator().getNewID()+".txt";
		        
		        String pathfilename=PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
		        pathfilename=pathfilename+filename;
		        logger.debug("send command by writing file into  "+pathfilename);
		        
		        
                 //------- write the file
			     String tsnowstr=tsnow.toString();
			     tsnowstr=TimeStampProducer.createTimestampStringForTimeZone("UTC","yyyy-MM-dd HH:mm:ss",tsnow);
			     
			     
			     
		         logger.info("COMMAND RDOW ["+correlId+"]\tVALUE ["+value+"]");
		         // The name check runs after the path is built but still before createFileAsEvent,
		         // so a rejected name writes nothing and deletes nothing from the queue.
		         requirePlainFileName(filename);
  	       		 String content=brickidfrom+"\t"+command+"\t"+correlId+"\t"+value+"\t"+"\t"+tsnowstr+"\t"+"EXECUTIONTIME="+execTime;
	       		    fm.createFileAsEvent(pathfilename, content);
	       		    
	       		 
	       		 
	       		 
	       		 // The object carries the fixed label "OW" and the value; the value was already
	       		 // trimmed by prepareFileFROM_BRICK.
	       		 XBeeDataTransportObject contentObj=new XBeeDataTransportObject(brickidfrom, "RDOW", "OW", "", value, correlId, tsnow);
	       		 XBeeDataTransportObject retVal=contentObj;
	       		
	   		
	       		 
	       		// delete the corr id in any case
	   		 
	       		 XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton
							.getInstance();
				 // The queue is searched only with a non-empty id; an RDOW whose correlation field
				 // lacked ']' deletes nothing, though the log line below is still written.
				 if(!correlId.isEmpty()){
					 toBrick.deleteContainingCharSequenceToBrick(correlId);
				 }
				loggerfile.info("DELETE FROM toBRICK QUEUE: "+correlId);

				return retVal;
	      
	       		 
	}

	/**
	 * Same flow as parseRDOW with an extra rule-id column: writes a from-brick file ending in
	 * "_RULE.txt", returns an object labelled "OW", and removes to-brick queue entries containing
	 * the correlation id.
	 */
	private static XBeeDataTransportObject parseRULE(FileMonitorFromBrickSingleton fm, String filename,
			String brickidfrom, String command, String correlId,String ruleId,
			Timestamp tsnow, String execTime, String value) {
		
		logger.info("parseRULE filename "+filename);
		logger.info("parseRULE brickidfrom "+brickidfrom+"\tbeautified "+beautifyXBeeAddress(brickidfrom));
		logger.info("parseRULE command "+command);
		logger.info("parseRULE correlId "+correlId);
		logger.info("parseRULETimestamp "+tsnow);
		logger.info("parseRULE execTime "+execTime);
		logger.info("parseRULE Value "+value);
				
		
		// The "_RULE.txt" suffix sets these files apart from RDOW answers in the same from-brick
		// directory.
		filename=filename+brickidfrom+"___CORR_"+correlId+"___"+new IDGenerator().getNewID()+"_RULE.txt";
		requirePlainFileName(filename);
		        
		        String pathfilename=PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
		        pathfilename=pathfilename+filename;
		        logger.debug("send command by writing file into  "+pathfilename);
		        
		        
                 //------- write the file
			     String tsnowstr=tsnow.toString();
			     tsnowstr=TimeStampProducer.createTimestampStringForTimeZone("UTC","yyyy-MM-dd HH:mm:ss",tsnow);
			     
			     
			     
		         logger.info("COMMAND RULE ["+correlId+"]\tID ["+ruleId+"]\tVALUE ["+value+"]");
  	       		 // Columns: brick, command, correlation id, rule id, value, empty, UTC time,
  	       		 // execution time (always empty from this caller).
  	       		 String content=brickidfrom+"\t"+command+"\t"+correlId+"\t"+ruleId+"\t"+value+"\t"+"\t"+tsnowstr+"\t"+"EXECUTIONTIME="+execTime;
	       		    fm.createFileAsEvent(pathfilename, content);
	       		    
	       		 
	       		 
	       		 
	       		 XBeeDataTransportObject contentObj=new XBeeDataTransportObject(brickidfrom, "RULE", "OW", "", value, correlId, tsnow);
	       		 XBeeDataTransportObject retVal=contentObj;
	       		
	   		
	       		 
	       		// delete the corr id in any case
	   		 
	       		 XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton
							.getInstance();
				 // As in parseRDOW, an empty correlation id skips the deletion but the log line is
				 // still written.
				 if(!correlId.isEmpty()){
					 toBrick.deleteContainingCharSequenceToBrick(correlId);
				 }
				loggerfile.info("DELETE FROM toBRICK QUEUE: "+correlId);

				return retVal;
	      
	       		 
	}

	/**
	 * Parses a port list at fixed indexes of the whole payload, expecting
	 * PLIST[xxxxxxxx][P][pppppppp][T] with an 8-character id: port letter at 16, port characters
	 * from 19 to 26, and the I/O letter at 29.
	 */
	private static XBeeDataTransportObject parsePLIST(
			XBeeDataTransportObject retVal, String commandAndCorrelIDAndVAL,
			StringTokenizer cmdTokens) {
		
		// The correlation id comes from the token, not from a fixed index, and stays empty if the
		// token lacks ']'.
		String correlIdPre=cmdTokens.nextToken();
		String correlIdstr="";
		if(correlIdPre.endsWith("]")){
			correlIdstr=correlIdPre.substring(0,correlIdPre.length()-1);
		}
		
		// Only ports A, B and C are accepted; any other character at index 16 throws.
		String st = new Character(commandAndCorrelIDAndVAL.charAt(16)).toString();
		
		if(st.equals("A") ||st.equals("B")||st.equals("C")  ){
			retVal=new XBeeDataTransportObject(st);
			retVal.setReadingport(st);
			retVal.setCorrelid(correlIdstr);
			retVal.setCommand("PLIST");
			
			String ports="";
			// Copies at most eight characters from index 19, stopping early at ']'; spaces are
			// kept, unlike in parseSLIST.
			for(int i=19; i<27;i++){
				st = new Character(commandAndCorrelIDAndVAL.charAt(i)).toString();
				if(st.equals("]")){
					break;
				}
				ports=ports + st;
			}
			retVal.setReadingvalue(ports);
			
			// The created timestamp is the parse time, not the frame's tsnow used by the other
			// parsers.
			retVal.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
			
			//--------------------------   I/O S E L E C T I O N --------------------
			String outOrIn = new Character(commandAndCorrelIDAndVAL.charAt(29)).toString();
			
			// The I/O letter is read at fixed index 29, which matches the layout only when the
			// port field fills indexes 19 to 26; a payload shorter than 30 characters throws
			// StringIndexOutOfBoundsException before this check.
			if(outOrIn.equals("O")||outOrIn.equals("I")){
				retVal.setReadingtype(outOrIn);	
			}else{
				throw new RuntimeException("ERROR: EXPECTED WAS A O or I BUT RECEIVED ["+outOrIn+"] - CHEKC DATA GRAM SLIST FOR PORTS A, B, C ");
			}
			
		}else {
			throw new RuntimeException("ERROR: EXPECTED WAS A, B, C BUT RECEIVED ["+st+"] - CHEKC DATA GRAM SLIST FOR PORTS A, B, C ");
		}
		
		return retVal;
	}

	/**
	 * Parses an SLIST datagram, either for the ports A to F or for a OW sensor.
	 * 
	 * @param retVal
	 * @param commandAndCorrelIDAndVAL
	 * @param cmdTokens
	 * @return
	 */
	private static XBeeDataTransportObject parseSLIST(
			XBeeDataTransportObject retVal, String commandAndCorrelIDAndVAL,
			StringTokenizer cmdTokens) {
		
		// The token-derived correlation id is used only for ports A to F; the OW layout reads its
		// id by position.
		String correlIdPre=cmdTokens.nextToken();
		String correlIdstr="";
		if(correlIdPre.endsWith("]")){
			correlIdstr=correlIdPre.substring(0,correlIdPre.length()-1);
		}
		
		// A to F use the same fixed-index layout as parsePLIST; 'O' starts the OW address layout
		// checked further down.
		String st = new Character(commandAndCorrelIDAndVAL.charAt(16)).toString();
		
		
		//-------------------------------------------------------------------------------
			if(st.equals("A") ||st.equals("B")||st.equals("C")||st.equals("D") ||st.equals("E")||st.equals("F")){
				retVal=new XBeeDataTransportObject(st);
			retVal.setReadingport(st);
			retVal.setCorrelid(correlIdstr);
			retVal.setCommand("SLIST");
			
			String ports="";
			// Spaces inside the port field are skipped, so a field "12 4" becomes "124", but the
			// field still occupies the fixed indexes 19 to 26.
			for(int i=19; i<27;i++){
				st = new Character(commandAndCorrelIDAndVAL.charAt(i)).toString();
				if(st.equals("]")){
					break;
				}
				if(st.equals(" ")){
					//do nothing
				}else{
					ports=ports + st;
				}
			}
			retVal.setReadingvalue(ports);
			
			retVal.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
			
			//--------------------------   I/O S E L E C T I O N --------------------
			String outOrIn = st = new Character(commandAndCorrelIDAndVAL.charAt(29)).toString();
			
			if(outOrIn.equals("O")||outOrIn.equals("I")){
				retVal.setReadingtype(outOrIn);	
			}else{
				throw new RuntimeException("ERROR: EXPECTED WAS A O or I BUT RECEIVED ["+st+"] - CHEKC DATA GRAM SLIST FOR PORTS A, B, C, D, E, F ");
			}
			
			return retVal;
			}
		
		//-------------------------------------------------------------------------------
		//-------- OW SENSOR
		//-------------------------------------------------------------------------------
		// SLIST[FCX-_ptM][OW][28040F0105000017]
		//----------DATAGRAM VALIDATION
		else if(st.equals("O")){
			//--------- good for OW sensors
			String port=commandAndCorrelIDAndVAL.substring(16, 18);
			// Indexes 16 and 17 must read "OW"; any other pair leaves retVal unset, and the check
			// at the end throws.
			if(port.equals("OW")){
				// The length must equal that of the sample, 37: SLIST fills 0 to 4, the id 6 to
				// 13, "OW" 16 to 17 and the 16-character address 20 to 35.
				if(commandAndCorrelIDAndVAL.length()!="SLIST[fCX-_ptM][OW][28040F0105000017]".length()){
					throw new RuntimeException("ERROR: DATAGRAM LENGTH EXPEXTED IS 37 - BUT WE RECEIVED A DATAGRAM WITH LENGTH ["+commandAndCorrelIDAndVAL.length()+"] - CHECK FROMAT OF DATAGRAM ["+commandAndCorrelIDAndVAL+"]");
				}
				
				String brack1 = new Character(commandAndCorrelIDAndVAL.charAt(5)).toString();
				String brack2 = new Character(commandAndCorrelIDAndVAL.charAt(14)).toString();
				String brack3 = new Character(commandAndCorrelIDAndVAL.charAt(15)).toString();
				String brack4 = new Character(commandAndCorrelIDAndVAL.charAt(18)).toString();
				String brack5 = new Character(commandAndCorrelIDAndVAL.charAt(19)).toString();
				String brack6 = new Character(commandAndCorrelIDAndVAL.charAt(36)).toString();
				
				// Brackets must sit at 5, 14, 15, 18, 19 and 36 of that layout; the length check
				// above guarantees every index is in range.
				if(brack1.equals("[")==false || brack2.equals("]")==false || brack3.equals("[")==false || brack4.equals("]")==false || brack5.equals("[")==false || brack6.equals("]")==false){
					throw new RuntimeException("ERROR: DATAGRAM ["+commandAndCorrelIDAndVAL.length()+"] - HAS WRONG FORMATTING - CHECK THE BRACKETS AND THEIR POSITION");
				}
				
				retVal=new XBeeDataTransportObject(st);
				retVal.setReadingport(port);
				
				// The correlation id is read from indexes 6 to 13 and the token-derived
				// correlIdstr is ignored here.
				String correlIDfromOW=commandAndCorrelIDAndVAL.substring(6, 14);
				retVal.setCorrelid(correlIDfromOW);
				retVal.setCommand("SLIST");
				
				retVal.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
				// OW entries always get reading type "I"; there is no I/O letter in this layout.
				retVal.setReadingtype("I");

				
				
				// The 16 characters between the brackets at 19 and 36 become the reading value
				// unchanged.
				String sensoraddress=commandAndCorrelIDAndVAL.substring(20, 36);
				retVal.setReadingvalue(sensoraddress);
				
			}
			
		}
		
		
	
		// Reached after the OW branch. It is also reached when the letter at index 16 is none of A
		// to F or O, or is O without a following W; that is a format error.
		if (retVal == null) {
			throw new RuntimeException("ERROR: EXPECTED PORT A TO F OR OW - CHECK FORMAT OF DATAGRAM [" + commandAndCorrelIDAndVAL + "]");
		}
		return retVal;
	}

	/**
	 * Parses the ADC reading value and the ADC port number of a RADC answer,
	 * writes it to a file and creates the JSON message.
	 * 
	 * @param fm
	 * @param filename
	 * @param brickidfrom
	 * @param tsnow
	 * @param correlId
	 * @param commandAndCorrelIDAndVAL
	 * @param cmdTokens
	 * @return
	 */
	private static XBeeDataTransportObject parseRADC(
			FileMonitorFromBrickSingleton fm, String filename,
			String brickidfrom, Timestamp tsnow, String correlId,
			String commandAndCorrelIDAndVAL,
			StringTokenizer cmdTokens) {
		
		
		// Fields whose parse fails keep whatever the no-argument constructor sets; the file and
		// the JSON message are still written.
		XBeeDataTransportObject retVal = new XBeeDataTransportObject();

		// True on every call from prepareFileFROM_BRICK, since only a payload whose command word
		// is RADC reaches this method.
		boolean isADC = commandAndCorrelIDAndVAL.contains("RADC");

		if (isADC) {
			String readingValuePre = cmdTokens.nextToken();// ---- should be
															// 4 digits and
															// ]
			if (readingValuePre.length() == 5 && readingValuePre.contains("]")) {
				// The token must be four characters plus ']', e.g. "0512]"; those four are parsed
				// in base 10, so the stored reading is "512" without leading zeros, and "0A1F"
				// fails the parse and is only logged.
				readingValuePre = readingValuePre.substring(0, 4);

				try {
					int readingValue = Integer.parseInt(readingValuePre, 10);
					retVal.setReadingvalue(readingValue + "");
				} catch (NumberFormatException ex) {
					logger.error("ERROR: ADC READIN VALUe ["
							+ readingValuePre + "] IS NOT A NUMBER ", ex);
				}

			} else {
				logger.error("ERROR: ADC READING VALUe IS EXPECTED TO BE A 4 DIGIT HEX NUMBER TRAILED BY A ] BUT IS ["
						+ readingValuePre + "]");
			}

			String adcPortValuePre = cmdTokens.nextToken();// --- should be 1 digit
															// port
															// number trailed by
															// a ]

			if (adcPortValuePre.length() == 2 && adcPortValuePre.contains("]")) {
				adcPortValuePre = adcPortValuePre.substring(0, 1);

				try {
					// The single port character is parsed in base 16, so "3]" gives "ADC3" and
					// "A]" gives "ADC10".
					int adcPortValue = Integer.parseInt(adcPortValuePre, 16);
					retVal.setReadingport("ADC" + adcPortValue);
				} catch (NumberFormatException ex) {
					logger.error("ERROR: ADC PORT NUMBER VALUe ["
							+ adcPortValuePre + "] IS NOT A NUMBER ", ex);
				}

			} else {
				logger.error("ERROR: ADC PORT NUMBER VALUe IS EXPECTED TO BE A 1 DIGIT DECIMAL NUMBER TRAILED BY A ] BUT IS ["
						+ adcPortValuePre + "]");
			}
			
		}

		// Type, correlation id, command and brick id are set here because the no-argument
		// constructor was used, unlike the other parsers.
		retVal.setReadingtype("ADC");
		retVal.setCorrelid(correlId);
		retVal.setCommand("RADC");

		retVal.setBrickstuniqueId(brickidfrom);
		retVal.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));

		// The file is written before the JSON message; an exception from the file write means no
		// JSON message is created.
		writeFileRADCfromBrick(fm, filename, brickidfrom, tsnow, correlId,
				retVal);

		CreateJsonFile json = new CreateJsonFile();
		json.createXBeeResponseFile(retVal, "msg_event.json");
		return retVal;
	}

	/**
	 * Writes the RADC line into the from-brick directory; the name uses formatBricksUniqueID and
	 * the suffix "_RDRL.txt", the suffix parseRDRL also uses in the brick-config directory.
	 */
	private static void writeFileRADCfromBrick(
			FileMonitorFromBrickSingleton fm, String filename,
			String brickidfrom, Timestamp tsnow, String correlId,
			XBeeDataTransportObject retVal) {
		// --- Write it to the file

		filename = filename + formatBricksUniqueID(brickidfrom) + "___CORR_"
				+ correlId + "___" + new IDGenerator().getNewID() + "_RDRL.txt";
		requirePlainFileName(filename);

		String pathfilename = PropertiesFileReader.getInstance().getProperty(
				"filetrigger.dir.frombrick");
		pathfilename = pathfilename + filename;
		logger.debug("send event by writing file into  " + pathfilename);

		// ------- write the file
		String tsnowstr = tsnow.toString();
		String timeZone = PropertiesFileReader.getInstance()
				.get3LetterTimeZoneCode();
		tsnowstr = TimeStampProducer.createTimestampStringForTimeZone(
				timeZone, "yyyy-MM-dd HH:mm:ss", tsnow);

		logger.info("COMMAND RADC  [" + correlId + "][" + retVal.getReadingport() + "]["
				+ retVal.getReadingvalue() + "]");

		// Columns: unformatted brick address, RADC, correlation id, port such as "ADC3", reading
		// value, time in the configured zone.
		String content = brickidfrom + "\t" + "RADC" + "\t" + correlId + "\t"
				+ retVal.getReadingport() + "\t" + retVal.getReadingvalue() + "\t"
				+ tsnowstr;

		fm.createFileAsEvent(pathfilename, content);
	}

	/**
	 * Current wall-clock time with millisecond precision; prepareFileFROM_BRICK takes it once per
	 * frame.
	 */
	private static Timestamp currentTimestamp() {
		Date d = new Date();

		Timestamp now = new Timestamp(d.getTime());

		return now;
	}

	private static String beautifyXBeeAddress(String xbeeAddress) {
		// Removes every "0,0x" and then every "0x0"; the order matters, e.g. "0x0,0x1" loses
		// "0,0x" first and ends as "0x1". The result appears only in the RDOW and RULE log lines.
		String retval = xbeeAddress.replace("0,0x", "").replace("0x0",
				"").trim();
		return retval;
	}
	
	/**
	 * Looks up the toBrick file with the correlation id of the PING, computes the
	 * execution time, deletes the file and writes the answer.
	 */
	private static XBeeDataTransportObject parsePING(FileMonitorFromBrickSingleton fm, XBeeDataTransportObject retVal,
			String command, StringTokenizer cmdTokens, Timestamp tsnow,
			String execTime) {
		// Nothing is looked up or written when the correlation token lacks ']'; retVal then stays
		// as passed in, which is null from prepareFileFROM_BRICK.
		String correlIdPre = cmdTokens.nextToken();
		String correlId = "";
		if (correlIdPre.endsWith("]")) {
			correlId = correlIdPre.substring(0, correlIdPre.length() - 1);

			int filecounterWithCorrelid = 0;

			// Requests waiting for an answer are files in this directory, and a PING answer is
			// matched against their names.
			String tobrickdir = PropertiesFileReader.getInstance()
					.getProperty("filetrigger.dir.tobrick");
			File folder = new File(tobrickdir);
			File[] listOfFilesToBrick2 = folder.listFiles();

			// Only plain files whose name contains a non-empty id are counted.
			for (int jd = 0; jd < listOfFilesToBrick2.length; jd++) {
				File ff = listOfFilesToBrick2[jd];
				String fname = ff.getName();
				// An empty id would be contained in every name, so it never counts a match, and
				// both branches below are skipped.
				if (!correlId.isEmpty() && ff.isFile() && fname.contains(correlId)) {// ----- check
																	// if the
																	// CORRID
																	// is
																	// contained
																	// in the
																	// path or
																	// the
																	// filename
					filecounterWithCorrelid++;
				}
			}

			if (filecounterWithCorrelid != 0) {
				// ----- CASE exactly one toBrick file with correid in it
				if (filecounterWithCorrelid == 1) {

					// With exactly one match this loop stops on that file, using the same isFile
					// and name test as the counting loop.
					File theonefile = null;
					for (int jd = 0; jd < listOfFilesToBrick2.length; jd++) {
						theonefile = listOfFilesToBrick2[jd];

						if (theonefile.isFile()
								&& theonefile.getName().contains(correlId)) {
							break;
						}
					}

					// The to-brick monitor reads the matched request back into a transport object,
					// which becomes the return value.
					String fn = theonefile.getAbsolutePath();
					FileMonitorToBrickSingleton fileaccess = FileMonitorToBrickSingleton
							.getInstance();
					XBeeDataTransportObject content = fileaccess.readFileAndReturnDataObject(fn);
					
					
					//---------- SET THE RETURN VALUE
					retVal=content;

					// ----- calculate the execution time
					long noww = tsnow.getTime();

					String timeZone = PropertiesFileReader.getInstance().get3LetterTimeZoneCode();
					Timestamp useTime = TimeStampProducer.createTimestampForTimeZone(timeZone);
					noww=useTime.getTime();
					
					// The execution time is the current UTC time minus the created timestamp
					// stored in the request file, in milliseconds; e.g. created at 10:00:00.000
					// and answered at 10:00:02.500 gives 2500.
					String tsnowstr = TimeStampProducer
							.createTimestampWithTimeZoneUTC();
					Timestamp nowwTS = Timestamp.valueOf(TimeStampProducer
							.checkAndModifyTimeStamp(tsnowstr));

					// The stored created timestamp must be non-null for this subtraction.
					long bfore = content.getCreatedtimestamp().getTime();
					long difference = nowwTS.getTime() - bfore;
					execTime = "" + difference;

					// _____________ changing the origianl obj with difference
					// ______________
					content.setExecutiontime(difference);
					// The command read from the file is replaced by PING; the matched request file
					// is then deleted, so a later PING with the same id no longer finds it.
					content.setCommand(command);
					// ______________________________STOP
					// ______________________________

					theonefile.delete();

					CreateJsonFile json = new CreateJsonFile();
					json.createXBeeResponseFile(content, "msg_command.json");

				} else if (filecounterWithCorrelid > 1) {
					// With several matches the directory is listed again and the file whose last
					// line has the newest timestamp in its fifth tab-separated column is kept;
					// only that file is deleted, the other matches stay in the directory.
					File[] listOfFilesToBrick3 = folder.listFiles();
					Timestamp last = null;
					File theonefile = null;
					for (int jd = 0; jd < listOfFilesToBrick3.length; jd++) {
						File ff = listOfFilesToBrick3[jd];
						String fname = ff.getName();
						if (ff.isFile() && fname.contains(correlId)) {// ----- check
																			// if
																			// the
																			// CORRID
																			// is
																			// contained
																			// in
																			// the
																			// path
																			// or
																			// the
																			// filename

							filecounterWithCorrelid++;
							String sCurrentLine = "";
							try (BufferedReader br = new BufferedReader(
										new FileReader(ff.getAbsolutePath()))) {
								List<String> items = null;
								// Only the last line survives this loop; an empty file leaves
								// items null, and the resulting exception becomes the
								// RuntimeException below, as does a fifth column that
								// Timestamp.valueOf cannot parse.
								while ((sCurrentLine = br.readLine()) != null) {
									items = Arrays.asList(sCurrentLine
											.split("\\s*\t\\s*"));
								}

								/*
								 * compare always with the last createdTimestamp
								 */
								String tsStr = items.get(4).trim();
								Timestamp ts = Timestamp.valueOf(tsStr);

								// Only a strictly later timestamp replaces the choice, so among
								// equal timestamps the first file in listing order wins.
								if (last == null || last.before(ts)) {
									theonefile = ff;
									last = ts;
								}
							} catch (Exception ex) {
								// Any failure reading a matched file aborts the whole PING answer,
								// so no answer file is written.
								throw new RuntimeException(
										"ERROR: PROBLEMS READING toBrick FILES WITH Correlation ID ["
												+ correlId + "]");
							}
						}
					}

					// ------ here we shall have the last onefile
					String fn = theonefile.getAbsolutePath();
					FileMonitorToBrickSingleton fileaccess = FileMonitorToBrickSingleton
							.getInstance();
					XBeeDataTransportObject content = fileaccess.readFileAndReturnDataObject(fn);

					
					//------------ SET THE RETURN VALUE
					retVal=content;
					// ----- calculate the execution time
					long noww = tsnow.getTime();

					String timeZone = PropertiesFileReader.getInstance().get3LetterTimeZoneCode();
					Timestamp useTime = TimeStampProducer.createTimestampForTimeZone(timeZone);
					noww=useTime.getTime();
					
					String tsnowstr = TimeStampProducer
							.createTimestampWithTimeZoneUTC();
					Timestamp nowwTS = Timestamp.valueOf(TimeStampProducer
							.checkAndModifyTimeStamp(tsnowstr));

					long bfore = content.getCreatedtimestamp().getTime();
					long difference = nowwTS.getTime() - bfore;
					execTime = "" + difference;

					// _____________ changing the origianl obj with difference
					// ______________
					content.setExecutiontime(difference);
					content.setCommand(command);
					// ______________________________STOP
					// ______________________________

					theonefile.delete();

					CreateJsonFile json = new CreateJsonFile();
					json.createXBeeResponseFile(content, "msg_command.json");
				}
			}

			// Written whenever the correlation token was closed, even with no match; execTime is
			// this method's own parameter, so the caller's copy stays empty.
			writeFilePINGfromBrick(fm, retVal, command, tsnow, execTime, correlId);
			
		}
		return retVal;
	}

	/**
	 * Builds its own name from the FROM_BRICK__ prefix instead of receiving one, and writes brick
	 * id, command, correlation id, UTC time and execution time.
	 */
	private static void writeFilePINGfromBrick(
			FileMonitorFromBrickSingleton fm, XBeeDataTransportObject retVal,
			String command, Timestamp tsnow, String execTime, String correlId) {
		// Create in any case a file with the PING answer
		String brickId = retVal != null ? retVal.getBrickstuniqueId() : "";
		String filename="FROM_BRICK__"+brickId+"___CORR_"+correlId+"___"+new IDGenerator().getNewID()+".txt";
		// The name uses the brick id stored in the matched request, not the sender address. It is
		// empty when no request matched.
		requirePlainFileName(filename);
        
        String pathfilename=PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
        pathfilename=pathfilename+filename;
        logger.debug("send command by writing file into  "+pathfilename);
        
        
         //------- write the file
	     String tsnowstr=tsnow.toString();
	     tsnowstr=TimeStampProducer.createTimestampStringForTimeZone("UTC","yyyy-MM-dd HH:mm:ss",tsnow);
        
         
         
         logger.debug("tsnowstr "+tsnowstr);
          // Five columns only, with no value or parameter column, unlike the RDOW and RULE files.
          String content=brickId+"\t"+command+"\t"+correlId+"\t"+tsnowstr+"\t"+"EXECUTIONTIME="+execTime;
    	    fm.createFileAsEvent(pathfilename, content);
		
		
	}

	/**
	 * Expects eight more fields after the correlation id, as in
	 * RDRL[RjwSDVzv][1][25][H][OFFOFF][5][11][H][1]; fewer make nextToken throw
	 * NoSuchElementException, and more throw BadDataInputRuntimeException before any field is
	 * checked.
	 */
	private static XBeeDataTransportObject parseRDRL(FileMonitorFromBrickSingleton fm,
			String filename, String brickidfrom, Timestamp tsnow,
			String correlId, XBeeDataTransportObject retVal, String commandAndCorrelIDAndVAL, StringTokenizer cmdTokens) {
		
		//---- parse everything further
		String ruleID = cmdTokens.nextToken();
		String eventPin = cmdTokens.nextToken();
		String eventValue = cmdTokens.nextToken();
		String owComapreValue = cmdTokens.nextToken();
		String owOperation = cmdTokens.nextToken();
		String ruleActionOutput = cmdTokens.nextToken();
		String ruleActionValue = cmdTokens.nextToken();
		String isRuleActive = cmdTokens.nextToken();
		
		//----- if some more present
		if(cmdTokens.hasMoreElements()){
			// Extra fields are rejected here, whereas the other commands drop theirs silently in
			// the caller's skip loop.
			throw new BadDataInputRuntimeException("ERROR: RDRL PARAMETERS MORE THAN EXPECTED - CHECK RULES_DEFINITION.h - IT SHOULD LOOK LIKE THIS RDRL[RjwSDVzv][1][25][H][OFFOFF][5][11][H][1]");
		}
		
		
		//---- check the closing brackets
		//--------read the ruleID
		String ruleIDstr="";
		// Every field must end with ']', otherwise a BadDataInputRuntimeException stops the parse
		// before any file is written.
		if(ruleID.endsWith("]")){
			ruleIDstr=ruleID.substring(0, ruleID.length()-1);
		}else{
			throw new BadDataInputRuntimeException("ERROR: RDRL PARAMETER ruleID has no closing bracked!");
		}
		
		String eventPinstr="";
		if(eventPin.endsWith("]")){
			eventPinstr=eventPin.substring(0, eventPin.length()-1);
		}else{
			throw new BadDataInputRuntimeException("ERROR: RDRL PARAMETER eventPin has no closing bracked!");
		}
		
		String eventValuestr="";
		if(eventValue.endsWith("]")){
			// Conversion order: a value containing "L" becomes "0" (checked first), else one
			// containing "H" becomes "1", else it is read as hex, e.g. "1F" becomes "31"; an
			// unparsable value is logged and kept as received.
			eventValuestr=eventValue.substring(0, eventValue.length()-1);
			
			//--- parse from HEX TO DEC
			if(eventValuestr.contains("L")){
				eventValuestr="0";
			}else if(eventValuestr.contains("H")){
				eventValuestr="1";
			}else{
				try {
					int decVal = Integer.parseInt(eventValuestr, 16);
					eventValuestr=decVal+"";
				} catch (NumberFormatException ex) {
					logger.error("ERROR: RDRL PARAMETER eventValue EXPECTED A HEX VALUE BUT RECEIVED ["+eventValuestr+"] - CANT TRANSFORM TO DEC");
				}
			}
		}else{
			throw new BadDataInputRuntimeException("ERROR: RDRL PARAMETER ruleID has no closing bracked!");
		}
		
		String owComapreValuestr="";
		if(owComapreValue.endsWith("]")){
			owComapreValuestr=owComapreValue.substring(0, owComapreValue.length()-1);
		}else{
			throw new BadDataInputRuntimeException("ERROR: RDRL PARAMETER owComapreValueHi has no closing bracked!");
		}
		
		String owOperationstr="";
		if(owOperation.endsWith("]")){
			owOperationstr=owOperation.substring(0, owOperation.length()-1).trim();
			
			//--- check that it is a HEX value
			try {
				// owOperation is only checked as hex; the original text goes into the file, and a
				// bad value is logged, not rejected.
				Integer.parseInt(owOperationstr, 16);
			} catch (NumberFormatException ex) {
				logger.error("ERROR: RDRL PARAMETER owOperation EXPECTED A HEX VALUE BUT RECEIVED ["+owOperationstr+"] - CANT TRANSFORM TO DECIMAL VALUE ");
			}
			
			
		}else{
			throw new BadDataInputRuntimeException("ERROR: RDRL PARAMETER owOperation has no closing bracked!");
		}
		
		String ruleActionOutputstr="";
		if(ruleActionOutput.endsWith("]")){
			ruleActionOutputstr=ruleActionOutput.substring(0, ruleActionOutput.length()-1);
		}else{
			throw new BadDataInputRuntimeException("ERROR: RDRL PARAMETER ruleActionOutput has no closing bracked!");
		}
		
		String ruleActionValuestr="";
		if(ruleActionValue.endsWith("]")){
			ruleActionValuestr=ruleActionValue.substring(0, ruleActionValue.length()-1);
		}else{
			throw new BadDataInputRuntimeException("ERROR: RDRL PARAMETER ruleActionValue has no closing bracked!");
		}
		
		String isRuleActivestr="";
		if(isRuleActive.endsWith("]")){
			// "I" maps to "0" and "N" to "-1", ignoring case; any other value must be a decimal
			// integer, e.g. "01" is written as "1", and a non-number throws.
			if(isRuleActive.substring(0, isRuleActive.length()-1).equalsIgnoreCase("I")){
				isRuleActivestr="0";
			}else if(isRuleActive.substring(0, isRuleActive.length()-1).equalsIgnoreCase("N")){
				isRuleActivestr="-1";
			}else{

				try {
					int intValForActive = new Integer(isRuleActive.substring(0, isRuleActive.length() - 1));
					isRuleActivestr = intValForActive+"";

					
				} catch (NumberFormatException nfe) {
					throw new BadDataInputRuntimeException("ERROR: RDRL PARAMETER isRuleActive is not H or L and not a number - check the Value ["+isRuleActive.substring(0, isRuleActive.length() - 1)+"] AS IT SI WRONG!!");
				}

			}
			
		}else{
			throw new BadDataInputRuntimeException("ERROR: RDRL PARAMETER isRuleActive has no closing bracked!");
		}
		
		
		
		logger.info("PARSRED RDRL COMMAND WITH PARAMETERS ["+ruleIDstr+"]["+eventPinstr+"]["+eventValuestr+"]["+owComapreValuestr+"]["+owOperationstr+"]["+ruleActionOutputstr+"]["+ruleActionValuestr+"]["+isRuleActivestr+"]");

		// The name uses the formatted brick id and the "_RDRL.txt" suffix, and the file goes to
		// the brick-config directory.
		filename = filename + formatBricksUniqueID(brickidfrom)
				+ "___CORR_" + correlId + "___" + new IDGenerator().getNewID()
				+ "_RDRL.txt";
		requirePlainFileName(filename);

		String pathfilename = PropertiesFileReader.getInstance().getProperty(
				"filetrigger.dir.brickconfig");
		pathfilename = pathfilename + filename;
		logger.debug("send event by writing file into  " + pathfilename);

		// ------- write the file
		String tsnowstr = tsnow.toString();
		String timeZone = PropertiesFileReader.getInstance()
				.get3LetterTimeZoneCode();
		tsnowstr = TimeStampProducer.createTimestampStringForTimeZone(
				timeZone, "yyyy-MM-dd HH:mm:ss", tsnow);

		logger.info("COMMAND RDRL  [" + correlId + "]["+ruleIDstr+"]["+eventPinstr+"]["+eventValuestr+"]["+owComapreValuestr+"]["+owOperationstr+"]["+ruleActionOutputstr+"]["+ruleActionValuestr+"]["+isRuleActivestr+"]");

		//***********WRITE THE FILE
		
		String content = brickidfrom + "\t" + "RDRL" + "\t" + correlId + "\t"
				+ ruleIDstr + "\t" + eventPinstr + "\t" + eventValuestr + "\t" + owComapreValuestr + "\t" + owOperationstr + "\t" + ruleActionOutputstr+ "\t" + ruleActionValuestr+ "\t" + isRuleActivestr+ "\t" +tsnowstr;
		
		// Columns: unformatted brick address, RDRL, correlation id, the eight converted rule
		// fields in order, then the time in the configured zone.
		fm.createFileAsEvent(pathfilename, content);
		
		// ----- create a JSON message and write it
		CreateJsonFile json = new CreateJsonFile();

		// The object carries the rule id in its third argument and the converted event value in
		// its fifth; it is also emitted as msg_event.json.
		XBeeDataTransportObject contentObj = new XBeeDataTransportObject(brickidfrom, "RDRL", ruleIDstr, "", eventValuestr, correlId, tsnow);
		 retVal = contentObj;
		json.createXBeeResponseFile(contentObj, "msg_event.json");
		
		return retVal;
	}

	/**
	 * Removes the "0x" prefixes and the commas from the XBee address.
	 */
	private static void requirePlainFileName(String filename) {
		// File.getName returns only the last path element, so the comparison fails whenever the
		// name contains a path separator, e.g. a correlation id "ab/cd"; callers run this before
		// any file is written, so a rejected name leaves no file.
		if (!new File(filename).getName().equals(filename)) {
			throw new BadDataInputRuntimeException("ERROR: FILE NAME [" + filename + "] MUST NOT CONTAIN A PATH");
		}
	}

	private static String formatBricksUniqueID(String xbeeAddress){
		//0x13A200,0x40ED1249,
		String retval=xbeeAddress.replace("0x", "").replace(",", "").trim();
		return retval;
	}

}
