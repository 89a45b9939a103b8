/*
 * Flattens a command result and a queue snapshot into one object of plain fields, many duplicated
 * as strings, for a heartbeat report. The one-argument constructor copies the brick fields from a
 * command. The two-argument constructor first does the same with the result's command, then copies
 * the result's outcome and timing and takes the two queue counts as text. The class keeps its own
 * copies of the fields it overrides, so its getters and setters work on these copies and not on
 * the superclass state.
 */
package com.jalmefen.tmor.serial.xbee.dto;

import java.sql.Timestamp;

/** Heartbeat data built from a command result and the queue container.
 * 
 *
 */
public class JSONXBeeCommandHeartBeatObject extends XBeeComandResultObject{
 
	
	private static final long serialVersionUID = 708306931039418282L;
	
	/**
	 * Neither constructor sets the serial uptime or start-time strings; they stay empty unless
	 * their setters are called.
	 */
	private String serialUptimeLongString 	= "";

	/** Actual uptime for the serial port */
	private String serialUptimeString 		= "";

	/** When the serial program started or got reset (if this change something happed) */
	private String serialStartTimeLongString 	= "";

	
	//BRICK FIELDS
	
	private String brickid 			= "_";
	private String atcommand 		= "_";
	private String atcommandparameter= "_";
	
	/**
	 * correlID and timestamp come from the command, while commandCorrelID and commandTimestamp
	 * below come from the result object.
	 */
	private String correlID		= "";
	private Timestamp timestamp 		= null;	
	
	private String	timestampLongStr 	= "";
	
	
	//RESPONSE OF THE BRICK WHEN COMPLETING A COMMAND
	
	//COMMAND FIELDS
	private String 		commandCorrelID 	= "";
	private Timestamp 	commandTimestamp 	= null;
	private	XBeeComandObject command 		= null;
	private	boolean	isResponseOK 			= false;
	private	boolean	isResponseError 		= false;
	private	String	responseValue 			= "";
	private	long	executiontime 			= -1;
	/**
	 * Starts as "-1" while executiontimesecStr starts empty; only the two-argument constructor
	 * fills either of them.
	 */
	private	String	executiontimeStr 		= "-1";
	private	long	executiontimesec		= -1;
	private String	executiontimesecStr		= "";
	
	
	 
	
	private String 	xbeeResultAsString 	= "";
	
	

	/**
	 * Both count strings are snapshots taken at construction, and setJsonQueueContainer does not
	 * refresh them.
	 */
	private  String	errorQueueCountStr	= "";
	private  String	toBrickCountStr 	= "";

	
	
	private JSONQueueContainer jsonQueueContainer = null;
	

	
	/**
	 * The brick fields default to an underscore, but here they are overwritten with whatever the
	 * command returns, including null.
	 */
	public JSONXBeeCommandHeartBeatObject(XBeeComandObject command){
		
		super();
		
		brickid 		= command.getBrickid();
		atcommand 		= command.getAtcommand();
		atcommandparameter= command.getAtcommandparameter();
		correlID 		= command.getCorrelID();	
		timestamp 		= command.getTimestamp();
		// The command must carry a non-null timestamp, otherwise getTime throws
		// NullPointerException.
		timestampLongStr= ""+command.getTimestamp().getTime();	
		
	}	
	
	public JSONXBeeCommandHeartBeatObject(XBeeComandResultObject res, JSONQueueContainer queuese){
		
		// Delegating first fills the brick fields and correlID from res.getCommand(), so that
		// command must also carry a timestamp.
		this(res.getCommand());
		
		// For example, if a result's correlation id differs from its command's, getCorrelID
		// returns the command's id and getCommandCorrelID returns the result's.
		commandCorrelID = res.getCorrelID();
		commandTimestamp = res.getTimestamp();
		
		command 			= res.getCommand();
		isResponseOK 		= res.isResponseOK();
		isResponseError 	= res.isResponseError();
		responseValue   	= res.getResponseValue();
		
		executiontime 		= res.getExecutiontime();
		// The string forms are snapshots, and later calls to setExecutiontime or
		// setExecutiontimesec do not update them.
		executiontimeStr 	= ""+res.getExecutiontime();
		
		executiontimesec 	= res.getExecutiontimesec();
		executiontimesecStr 	= ""+res.getExecutiontimesec();
		
		xbeeResultAsString 	= res.getXbeeResultAsString();
		
		// queuese must not be null, since its counts are read right below.
		jsonQueueContainer = queuese;
		
		errorQueueCountStr 	= ""+queuese.getCountErrors();
		toBrickCountStr 	= ""+queuese.getCountToBrick();

	}

	public String getSerialUptimeLongString() {
		return serialUptimeLongString;
	}

	public void setSerialUptimeLongString(String serialUptimeLongString) {
		this.serialUptimeLongString = serialUptimeLongString;
	}

	public String getSerialUptimeString() {
		return serialUptimeString;
	}

	public void setSerialUptimeString(String serialUptimeString) {
		this.serialUptimeString = serialUptimeString;
	}

	
	public JSONQueueContainer getJsonQueueContainer() {
		return jsonQueueContainer;
	}

	public void setJsonQueueContainer(JSONQueueContainer jsonQueueContainer) {
		this.jsonQueueContainer = jsonQueueContainer;
	}

	public String getBrickid() {
		return brickid;
	}

	public void setBrickid(String brickid) {
		this.brickid = brickid;
	}

	public String getAtcommand() {
		return atcommand;
	}

	public void setAtcommand(String atcommand) {
		this.atcommand = atcommand;
	}

	public String getAtcommandparameter() {
		return atcommandparameter;
	}

	public void setAtcommandparameter(String atcommandparameter) {
		this.atcommandparameter = atcommandparameter;
	}

	/**
	 * Returns this class's copy, set from the command, not the value held by the superclass.
	 */
	@Override
	public String getCorrelID() {
		return correlID;
	}

	@Override
	public void setCorrelID(String correlID) {
		this.correlID = correlID;
	}

	@Override
	public Timestamp getTimestamp() {
		return timestamp;
	}

	@Override
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public String getTimestampLongStr() {
		return timestampLongStr;
	}

	public void setTimestampLongStr(String timestampLongStr) {
		this.timestampLongStr = timestampLongStr;
	}

	public String getCommandCorrelID() {
		return commandCorrelID;
	}

	public void setCommandCorrelID(String commandCorrelID) {
		this.commandCorrelID = commandCorrelID;
	}

	public Timestamp getCommandTimestamp() {
		return commandTimestamp;
	}

	public void setCommandTimestamp(Timestamp commandTimestamp) {
		this.commandTimestamp = commandTimestamp;
	}

	/**
	 * Returns the command stored by the two-argument constructor; after the one-argument
	 * constructor it stays null.
	 */
	@Override
	public XBeeComandObject getCommand() {
		return command;
	}

	@Override
	public void setCommand(XBeeComandObject command) {
		this.command = command;
	}

	@Override
	public boolean isResponseOK() {
		return isResponseOK;
	}

	@Override
	public void setResponseOK(boolean isResponseOK) {
		this.isResponseOK = isResponseOK;
	}

	@Override
	public boolean isResponseError() {
		return isResponseError;
	}

	@Override
	public void setResponseError(boolean isResponseError) {
		this.isResponseError = isResponseError;
	}

	@Override
	public String getResponseValue() {
		return responseValue;
	}

	@Override
	public void setResponseValue(String responseValue) {
		this.responseValue = responseValue;
	}

	@Override
	public long getExecutiontime() {
		return executiontime;
	}

	@Override
	public void setExecutiontime(long executiontime) {
		this.executiontime = executiontime;
	}

	public String getExecutiontimeStr() {
		return executiontimeStr;
	}

	public void setExecutiontimeStr(String executiontimeStr) {
		this.executiontimeStr = executiontimeStr;
	}

	@Override
	public long getExecutiontimesec() {
		return executiontimesec;
	}

	@Override
	public void setExecutiontimesec(long executiontimesec) {
		this.executiontimesec = executiontimesec;
	}

	public String getExecutiontimesecStr() {
		return executiontimesecStr;
	}

	public void setExecutiontimesecStr(String executiontimesecStr) {
		this.executiontimesecStr = executiontimesecStr;
	}

	@Override
	public String getXbeeResultAsString() {
		return xbeeResultAsString;
	}

	@Override
	public void setXbeeResultAsString(String xbeeResultAsString) {
		this.xbeeResultAsString = xbeeResultAsString;
	}

	public String getErrorQueueCountStr() {
		return errorQueueCountStr;
	}

	public void setErrorQueueCountStr(String errorQueueCountStr) {
		this.errorQueueCountStr = errorQueueCountStr;
	}

	public String getToBrickCountStr() {
		return toBrickCountStr;
	}

	public void setToBrickCountStr(String toBrickCountStr) {
		this.toBrickCountStr = toBrickCountStr;
	}

	
	public String getSerialStartTimeLongString() {
		return serialStartTimeLongString;
	}

	public void setSerialStartTimeLongString(String serialStartTimeLongString) {
		this.serialStartTimeLongString = serialStartTimeLongString;
	}

	
}
