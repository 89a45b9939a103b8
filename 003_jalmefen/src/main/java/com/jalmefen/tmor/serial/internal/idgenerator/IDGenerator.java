package com.jalmefen.tmor.serial.internal.idgenerator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Utility class to generate ids from a counter, the current time, a seed,
 * the ip of the local host and a random number.
 * 
 * Uses the MD5 algorithm and encodes the digest with a URL safe Base64 codec.
 */

public class IDGenerator {

    /**
     * The Seed for the IDGenerator
     */
    private String seed;
    /**
     * The Sequence Nr for the generated IDs
     */
    private long counter;

    /**
     * The IP Address for the generated ids
     */
    private String ipAddress;

    /**
     * Message Digest for generation of ids
     */
    private MessageDigest md5;

    private static Logger logger = Logger.getLogger(IDGenerator.class);

    
    /**
     * Default Constructor
     * 
     * Uses a Random Seed
     * 
     */
    public IDGenerator() {

        // The seed is the decimal form of a random int and may be negative, e.g. "-12345".
        this(String.valueOf(new Random().nextInt()));

    }

    /**
     * Constructor with a seed string. 
     * 
     * logs the IP Address
     * 
     * @param seed the seed
     */
    public IDGenerator(String seed) {
        logger.debug("---> 2IDGenerator("+seed+")");
        // A null seed throws a NullPointerException here, after the debug line has already logged
        // it.
        this.seed = seed.trim();
        this.counter = 0;
        try {
            ipAddress = InetAddress.getLocalHost().getHostAddress();
            // Each instance has its own digest, used only under the instance lock.
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnknownHostException e) {
            logger.error("ERROR: 2IT SEEMS THERE IS nO INTERENT CONNECTION (NETWORK CABLE PLUGGED IN???) - CHECK "+e);
            logger.error("ERROR: 2IT SEEMS THERE IS nO INTERENT CONNECTION - WE USE 127.0.0.1");
            try {
                ipAddress = "127.0.0.1"; 
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException exc) {
                throw new RuntimeException(exc);
            }
        }

        // The counter starts at 0, and both id methods pre-increment it, so the first id of either
        // kind is built from 1.
        logger.info(this);
        
        logger.debug("<--- 2IDGenerator("+seed+") ipAddress= "+this.ipAddress);
    }

    /**
     * Get a new random ID. Message Digest implementation isn't threadsafe
     * => Synchronized is used to prevent having more than 1 thread executing
     * it at the same time.
     * 
     * @return The id
     */
    public synchronized String getNewID() {

        // use a string buffer to construct the string the digester shall
        // process for its id creation
        StringBuffer buffer = new StringBuffer();

        // add the counter of created ids
        buffer.append(++counter);

        // append the system time 
        buffer.append(System.currentTimeMillis());
        
        // append the seed
        buffer.append(seed);

        // append the ip address of the device
        buffer.append(ipAddress);

        // append a random number
        buffer.append(Math.random());

        // let digester do its calculations
        byte[] digest = md5.digest(buffer.toString().getBytes());

        // encode it BASE64 and create a String
        byte[] encodedDigest = Base64Codec.encodeForURL(digest);
        
        // An MD5 digest is always 16 bytes, so the Base64 text is at least 22 characters long.
        String ret = new String(encodedDigest);

        // After this, the id contains no '_' characters.
        String retVal = comformIDToJS(ret);
        
        return retVal;
    }

    
    /**
     * Creates a correlationid to identify a message
     * 
     * @return the correlation id
     */
    public synchronized String createCorrelationID() {
        // use a string buffer to construct the string the digester shall
        // process for its id creation
        StringBuffer buffer = new StringBuffer();

        // add the counter of created ids
        buffer.append(++counter);

        // append the system time
        buffer.append(System.currentTimeMillis());
        
        // append the seed
        buffer.append(seed);

        // append the ip address of the device
        buffer.append(ipAddress);

        // append a random number
        buffer.append(Math.random());

        // let digester do its calculations
        byte[] digest = md5.digest(buffer.toString().getBytes());
        
        // encode it BASE64
        byte[] encodedDigest = Base64Codec.encodeForURL(digest);

        // create the id from the digest byte array
        String id = new String(encodedDigest);
        
        // a part of the regular id is used as correlation id
        String ret = id.substring(8,16);
        
        // Both methods draw from the same counter. The correlation id is characters 8 to 15 of the
        // encoded digest, which is always 8 characters because the encoded text has at least 22.
        // The '_' replacement of getNewID is not applied here.
        return ret;
    }


    /**
     * Creates the id of a licence request: the time of the request and a correlation id,
     * e.g. REQ-20261217113400-Ab3dE6fG
     * 
     * @return the request id
     */
    public synchronized String createRequestID() {
        return "REQ-" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + "-" + createCorrelationID();
    }


    /**
     * Conforms the ID to the JavaScript ID convention => _ characters
     * are converted to X characters
     * @param ret the not conformed ID
     * @return a js conformed ID
     */
    public synchronized String comformIDToJS(String ret) {
        
        // Replaces every '_', not only the first one.
        String retval = ret.replace("_", "X");
        return retval;
    }
}
