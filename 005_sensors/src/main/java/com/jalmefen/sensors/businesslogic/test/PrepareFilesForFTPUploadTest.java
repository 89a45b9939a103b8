/*
 * Checks whether the FTP test host named in the properties file answers within ten seconds and
 * prints true or false. Only the hostname property is resolved and probed; the IP property appears
 * just in the error messages, and any exception leaves the printed result false.
 */
package com.jalmefen.sensors.businesslogic.test;

import com.jalmefen.sensors.config.PropertiesFileReader;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PrepareFilesForFTPUploadTest {
	public static void main(String[] args) {
		String serverIP 	= PropertiesFileReader.getInstance().getProperty("ftpuploadtest.serverip");
		String serverURL 	= PropertiesFileReader.getInstance().getProperty("ftpuploadtest.serverurl");
		
		boolean retval = false;
		try {
			InetAddress address = InetAddress.getByName(serverURL);
			// The timeout is in milliseconds, so 10000 waits up to ten seconds before giving up.
			boolean reachable = address.isReachable(10000);
			retval = reachable;
		} catch (UnknownHostException ue) {
			System.out.println("ERROR: PING HOST BEFORE FTP UPLOAD - CANT CONNECT TO SERVER WITH VIA IP [" + serverIP + "] AND VIA HOSTNAME [" + serverURL + "]");
			
		}catch (Exception e) {
			System.out.println("ERROR: PING HOST BEFORE FTP UPLOAD - NOT A UnknownHostException Excpetion - CANT CONNECT TO SERVER WITH VIA IP [" + serverIP + "] AND VIA HOSTNAME [" + serverURL + "]");
			e.printStackTrace();
		}
		System.out.println("CAN ACCESS [" + retval+"]");
	}
}
