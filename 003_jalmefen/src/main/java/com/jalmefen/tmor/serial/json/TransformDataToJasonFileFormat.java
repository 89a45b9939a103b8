/*
 * Turns one XBee response object into a list holding a single JSON element, choosing the element
 * class from the command text. PING, SLIST and PLIST answers become ping-answer elements carrying
 * the execution time. EVENT becomes an event element, and RDRL, RADC and RVERSI become RDRL
 * elements with a port name, value and type. Each element gets the correlation id, the command,
 * the creation timestamp as text and the cleaned brick id.
 */
package com.jalmefen.tmor.serial.json;

import com.jalmefen.tmor.serial.xbee.dto.XBeeDataTransportObject;

import java.util.ArrayList;

/**
 * Class that transforms an xbee response to JSON elements
 *
 */
public class TransformDataToJasonFileFormat {
    
    /**
     * Transforms one XBeeDataTransportObject to a List with JSON'Abstract' classes
     * 
     * @param data the xbee response
     * @return a list with one element
     */
    public static final synchronized ArrayList<JSONAbstract> transform(XBeeDataTransportObject data) {
        
        ArrayList<JSONAbstract> retval = new ArrayList<>();
        
        // Removes every 0x and comma and trims the ends, so 0x00,0x13,0xA2 becomes 0013A2. This
        // runs before the null command check, so a null brick id throws first.
        String brickid = data.getBrickstuniqueId().replace("0x", "").replace(",", "").trim();

        // Checked before any equals call, which would otherwise throw NullPointerException instead
        // of this message.
        if (data.getCommand() == null) {
            throw new RuntimeException("ERROR: DATA RECEIVED HAS COMMAND == NULL - EXPECTED IS PING SLIST PLIST OR EVENT");
        }
        
        // Command names are matched exactly and case-sensitively, and these three share one
        // element type.
        if (data.getCommand().equals("SLIST") || data.getCommand().equals("PLIST") || data.getCommand().equals("PING")) {

            // create a list that has one element in it
            JSONPingAnswer ele = new JSONPingAnswer();
            ele.setCorrelid(data.getCorrelid());
            ele.setFromaddress(brickid);
            ele.setCommand(data.getCommand());   
            ele.setTimestamp(data.getCreatedtimestamp().toString());
            ele.setExecutiontime(data.getExecutiontime()+"");

            retval.add(ele);

        } else if (data.getCommand().equals("EVENT")) { 
            JSONEvent ele = new JSONEvent();
            ele.setCorrelid(data.getCorrelid());
            ele.setFromaddress(brickid);
            ele.setCommand(data.getCommand());
            ele.setTimestamp(data.getCreatedtimestamp().toString());
            ele.setPortname(data.getReadingport());
            ele.setPortvalue(data.getReadingvalue());
            ele.setValuetype(data.getReadingtype());

            retval.add(ele);

        } else if (data.getCommand().equals("RDRL") || data.getCommand().equals("RADC")) { 
            JSONRDRL ele = new JSONRDRL();
            ele.setCorrelid(data.getCorrelid());
            ele.setFromaddress(brickid);
            ele.setCommand(data.getCommand());
            ele.setTimestamp(data.getCreatedtimestamp().toString());
            ele.setPortname(data.getReadingport());
            ele.setPortvalue(data.getReadingvalue());
            ele.setValuetype(data.getReadingtype());

            retval.add(ele);
            
        } else if (data.getCommand().equals("RVERSI")) { 
            JSONRDRL ele = new JSONRDRL();
            ele.setCorrelid(data.getCorrelid());
            ele.setFromaddress(brickid);
            ele.setCommand(data.getCommand());
            ele.setTimestamp(data.getCreatedtimestamp().toString());
            // RVERSI ignores the reading port and labels the value VERSION.
            ele.setPortname("VERSION");
            ele.setPortvalue(data.getReadingvalue());
            ele.setValuetype(data.getReadingtype());

            retval.add(ele);
            
        } else {
            // Any command not listed above ends the transform with an exception, so callers never
            // receive an empty list.
            throw new RuntimeException("ERROR: COMMAND ["+data.getCommand()+"] IS NOT KNOWN - EXPECTED IS EVENT, PLIST, SLIST OR PING");
        }
        
        return retval;
    }

}
