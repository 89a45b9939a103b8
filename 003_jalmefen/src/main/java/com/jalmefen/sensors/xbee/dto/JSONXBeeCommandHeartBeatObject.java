/*
 * Flattens one XBee command, its execution result and a queue snapshot into a single serialisable
 * heartbeat object, with many numeric values duplicated as strings. The one-argument constructor
 * copies the command's identity and timestamp. The two-argument constructor chains to it with the
 * result's command, then copies the result fields and the queue container's counts. Accessors
 * inherited from XBeeComandResultObject are overridden to read and write this class's own fields.
 * The string copies are taken once at construction, so later setters on the numeric fields do not
 * update them.
 */
package com.jalmefen.sensors.xbee.dto;

import java.sql.Timestamp;

/**
 * JSON Object for a command heartbeat.
 *
 * Contains Command Objects as well as the two queue containers of
 * the XBeeDataQueueSingleton
 * 
 */
public class JSONXBeeCommandHeartBeatObject extends XBeeComandResultObject {

private static final long serialVersionUID = 708306931039418282L;
/**
 * Underscore defaults, matching XBeeComandObject, remain when the source command never had these
 * set.
 */
private String brickid = "_";
private String atcommand ="_";
private String atcommandparameter="_";
private String correlID = "";
private Timestamp timestamp = null;
private String timestampLongStr = "";
/**
 * These serial uptime and start-time strings are filled only through their setters; neither
 * constructor sets them.
 */
private String serialUptimeLongString ="";
private String serialUptimeString="";
private String serialStartTimeLongString="";

private String commandCorrelID="";
private Timestamp commandTimestamp = null;
private XBeeComandObject command = null;
private boolean isResponseOK = false;
private boolean isResponseError = false;
private String responseValue ="";
private long executiontime =-1;
private String executiontimeStr ="-1";
private long executiontimesec=-1;
private String executiontimesecStr="";
private String xbeeResultAsString="";

private String errorQueueCountStr="";
private String toBrickCountStr="";
private JSONQueueContainer jsonQueueContainer=null;


/**
 * Constructor
 * 
 * @param command
 */
public JSONXBeeCommandHeartBeatObject(XBeeComandObject command) {
	// The command must carry a non-null timestamp, because its epoch millis become
	// timestampLongStr here; for example, a timestamp of 1500 ms gives "1500".
	this.brickid = command.getBrickid();
	this.atcommand = command.getAtcommand();
	this.atcommandparameter = command.getAtcommandparameter();
	this.correlID = command.getCorrelID();
	this.timestamp =    command.getTimestamp();
	this.timestampLongStr =	""+command.getTimestamp().getTime();
}

/**
 * Constructor
 * 
 * @param res XBee command result
 * @param queuese queue container
 */
public JSONXBeeCommandHeartBeatObject(XBeeComandResultObject res, JSONQueueContainer queuese) {
	// Chaining with res.getCommand() puts the command's own correlation id and timestamp into
	// correlID and timestamp. The result's correlation id and timestamp go to commandCorrelID and
	// commandTimestamp.
	this(res.getCommand());
	this.commandCorrelID = res.getCorrelID();
	this.commandTimestamp = res.getTimestamp();
	this.command = res.getCommand();
	this.isResponseOK=res.isResponseOK();
	this.isResponseError = res.isResponseError();
	this.responseValue = res.getResponseValue();
	this.executiontime = res.getExecutiontime();
	// String copies come from concatenation with an empty string, so an execution time of 250
	// becomes "250".
	this.executiontimeStr = ""+res.getExecutiontime();
	this.executiontimesec = res.getExecutiontimesec();
	this.executiontimesecStr = ""+res.getExecutiontimesec();
	this.xbeeResultAsString=res.getXbeeResultAsString();
	// queuese must be non-null, since its counts are read right after it is stored. Both counts
	// are kept as strings, so a container built without a queue yields "-1" for each.
	this.jsonQueueContainer=queuese;
	this.errorQueueCountStr = ""+queuese.getCountErrors();
	this.toBrickCountStr = ""+queuese.getCountToBrick();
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
 * This and the other overridden accessors below use this class's own fields, which are the ones
 * the constructors fill.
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

/**
 * Independent of executiontime: setting either one leaves the other unchanged.
 */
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
