package com.jalmefen.tmor.serial.json;

import java.io.Serializable;

/**
 * Answer element for SLIST, PLIST and PING commands, holding the execution time as a string. Unset
 * fields stay as empty strings.
 */
public class JSONPingAnswer extends JSONAbstract implements Serializable {

    private static final long serialVersionUID = -7399374489654393736L;

    /**
     * The execution time of the command
     */
    private String executiontime = "";
    
    public JSONPingAnswer() {
        // default constructor
    }

    /**
     * @param fromaddress the xbee module address
     * @param correlid the correlation id
     * @param timestamp the timestamp
     * @param executiontime the execution time
     */
    public JSONPingAnswer(String fromaddress, String correlid, String timestamp, String executiontime) {
        // The command is not set here and must be set separately.
        this.setFromaddress(fromaddress);
        this.setCorrelid(correlid);
        this.setTimestamp(timestamp);
        this.executiontime = executiontime;
    }

    /**
     * @return the executiontime
     */
    public String getExecutiontime() {
        return executiontime;
    }

    /**
     * @param executiontime the executiontime to set
     */
    public void setExecutiontime(String executiontime) {
        this.executiontime = executiontime;
    }
}
