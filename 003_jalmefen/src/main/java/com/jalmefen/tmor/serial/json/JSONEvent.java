package com.jalmefen.tmor.serial.json;

import java.io.Serializable;

/**
 * An event sent by the Brick XBee module
 *
 */
public class JSONEvent extends JSONAbstract implements Serializable {

    /**
     * This class uses the same serialVersionUID as JSONPingAnswer and JSONRDRL.
     */
    private static final long serialVersionUID = -7399374489654393736L;

    /**
     * The name of the port 
     */
    private String portname = "";
    /**
     * The value of the port
     */
    private String portvalue = "";
    /**
     * The type of the value
     */
    private String valuetype = "";

    public JSONEvent() {
        // default constructor
    }

    /**
     * Detailed Constructor
     * @param fromaddress the xbee module address
     * @param correlid the correlation id
     * @param timestamp the timestamp
     * @param portname the name of the port
     * @param portvalue the value of the port
     * @param valtype the value type
     */
    public JSONEvent(String fromaddress, String correlid, String timestamp,  String portname, String portvalue, String valtype) {
        // The command is not set by this constructor. Callers set it separately, as transform
        // does.
        this.setFromaddress(fromaddress);
        this.setCorrelid(correlid);
        this.setTimestamp(timestamp);
        this.portname=portname;
        this.portvalue=portvalue;
        this.valuetype=valtype;
    }
    
    /**
     * @return the portname
     */
    public String getPortname() {
        return portname;
    }

    /**
     * @param portname the portname to set
     */
    public void setPortname(String portname) {
        // The setters do not reject null values.
        this.portname = portname;
    }

    /**
     * @return the portvalue
     */
    public String getPortvalue() {
        return portvalue;
    }

    /**
     * @param portvalue the portvalue to set
     */
    public void setPortvalue(String portvalue) {
        this.portvalue = portvalue;
    }

    /**
     * @return the valuetype
     */
    public String getValuetype() {
        return valuetype;
    }

    /**
     * @param valuetype the valuetype to set
     */
    public void setValuetype(String valuetype) {
        this.valuetype = valuetype;
    }
}
