/*
 * Builds four XBeeDataTransportObject instances from fixed values and prints each generated
 * datagram with its length. It then builds one million objects from generated IDs and correlation
 * IDs, prints their datagrams twice, and counts how often two objects share a checksum.
 */
package com.jalmefen.tmor.serial.xbee.dto.test;

import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.tmor.serial.xbee.dto.XBeeDataTransportObject;

import java.util.Vector;

public class TestXBeeDataTransportObject {

	public static void main(String[] args) {
		XBeeDataTransportObject datagram1 = new XBeeDataTransportObject(
				"70000000030AM1_45","HALL",
				"FeWR_nN5", "2013-05-13 11:58:23.474");
		XBeeDataTransportObject datagram2 = new XBeeDataTransportObject(
				"70000000030BM1_46","HALL", "UPkUtut4", "2013-05-13 11:58:11.871");
		XBeeDataTransportObject datagram3 = new XBeeDataTransportObject(
				"70000000030BM1_46","HALL", "MRYiwsYr", "2013-05-13 11:58:11.871");
		XBeeDataTransportObject datagram4 = new XBeeDataTransportObject(
				"90000000030AM1_47", "HALL","lJzsiOaJ", "2013-05-13 11:55:47.755");
		String datagram1str = datagram1.generateDataGram();
		String datagram2str = datagram2.generateDataGram();
		String datagram3str = datagram3.generateDataGram();
		String datagram4str = datagram4.generateDataGram();
		System.out.println(datagram1str.length() + "\t" +datagram1str);
		System.out.println(datagram2str.length() + "\t" +datagram2str);
		System.out.println(datagram3str.length() + "\t" +datagram3str);
		System.out.println(datagram4str.length() + "\t" +datagram4str);
		
		Vector<XBeeDataTransportObject> data = new Vector<XBeeDataTransportObject>();
		// Sets the sample size. The pairwise checksum scan further down grows with its square, so
		// at 1,000,000 it makes about 5×10^11 comparisons.
		int sic = 1000000;
		for(int i = 0  ; i < sic ; i++){
			// Cuts the generated ID to 17 characters, the same length as the fixed IDs above, for
			// example "70000000030AM1_45". An ID shorter than 17 characters makes substring throw.
			String id = new IDGenerator().getNewID().substring(0, 17);
			String correl = new IDGenerator().createCorrelationID() ;
			XBeeDataTransportObject datagram = new XBeeDataTransportObject(
					id,"HALL", correl, "2013-05-13 11:58:23.474");
			data.add(datagram);
		}
		for(int i = 0  ; i < sic ; i++){
			System.out.println(
					data.elementAt(i).generateDataGram().length() 
					+ "\t" +data.elementAt(i).generateDataGram());
		}		
		// maxcounter holds the most later duplicates found for any single element, and occur holds
		// the running total of matching pairs.
		int maxcounter = 0;
		long occur = 0;
		for(int i = 0  ; i < sic ; i++){	
			System.out.println(
					data.elementAt(i).generateDataGram().length() 
					+ "\t" +data.elementAt(i).generateDataGram());	
				String checksumi = data.elementAt(i).getChecksum();
				int counter = 0;
				// Compares only with later elements, so each matching pair is counted once.
				// counter restarts at zero for every i.
				for(int j = i+1  ; j < sic ; j++){
					String checksumj = data.elementAt(j).getChecksum();
					if(checksumj.equals(checksumi)){
						counter++;
						occur+=1;
						if(maxcounter < counter){
							maxcounter = counter;
						}
					}
				}
				System.out.println("DOUBLE CHECKSUM COUNTER "+counter +"\t\tMAXCOUNT = " + maxcounter + "\t\tOCCURENCES = "+occur);
		}
	}
}
