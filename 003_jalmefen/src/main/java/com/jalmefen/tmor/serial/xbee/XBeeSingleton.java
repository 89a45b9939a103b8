package com.jalmefen.tmor.serial.xbee;

import com.rapplogic.xbee.api.XBee;

import java.io.Serializable;

public class XBeeSingleton implements Serializable {


	private static final long serialVersionUID = 116198718180630024L;

	
	private static XBeeSingleton instance=null;
	
	private XBee xbee = null;
	
	
	protected XBeeSingleton(){

		xbee = new XBee();
		
	}
	/**
	 * Builds one shared XBee on the first call. After resetInstance the next call builds a new
	 * one, while earlier holders keep the old object.
	 */
	public static synchronized XBeeSingleton getInstance() 
	{
		if (instance == null)
		{
			instance = new XBeeSingleton();
		}
		return instance;
	}
	
	public static void resetInstance() 
	{
		instance=null;
	}
	
	/**
	 * Getter for xbee which will first wait while the xbee is still connected.
	 * It throws if it stays connected for more than 120 rounds.
	 * @return
	 */
	public synchronized XBee getXbee() {
		
		try {			
			
			int counter = 0;
			boolean isConnected = true;
			
			// Checks once per second and always sleeps at least once, so even a disconnected radio
			// returns after about 1 s. A radio that stays connected throws after 121 checks.
			do {			
				if (xbee.isConnected()) {
					isConnected = true;
				} else {
					isConnected = false;
				}
				
				
				counter++;
				
				Thread.sleep(1000);
				
				
			} while ( (isConnected) && (counter<=120) );
			
			
			if (counter>120) {
							
				throw new RuntimeException("ERROR: XBEE seems to be engaged by someone else - waiting since ["+counter+"] rounds XBEE IS CONNECTED = ["+isConnected+"]");
			}
			
		} catch (InterruptedException e) {			
			// An interrupt ends the wait, and the XBee is returned only if it is no longer connected.
			e.printStackTrace();			
			Thread.currentThread().interrupt();
			if (xbee.isConnected()) {
				throw new RuntimeException("ERROR: interrupted while waiting - XBEE IS CONNECTED = [true]");
			}
		}
		
		return xbee;
	}
	
	

}
