/*
 * Manual run that builds four sample objects, prints each frame with its length, then creates a
 * million objects with generated 17-character ids and correlation ids. All of them share the same
 * reading type and timestamp. It prints their frames and counts checksum collisions by comparing
 * each checksum with every later one.
 */
package com.jalmefen.sensors.xbee.dto.test;

import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.sensors.xbee.dto.XBeeDataTransportObject;

import java.util.Vector;

public class TestXBeeDataTransportObject {

	public static void main(String[] args) {
		XBeeDataTransportObject datagram1 = new XBeeDataTransportObject("70000000030AM1_45", "HALL", "FeWR_nN5",
				"2013-05-13 11:58:23.474");
		XBeeDataTransportObject datagram2 = new XBeeDataTransportObject("70000000030BM1_46", "HALL", "UPkUtut4",
				"2013-05-13 11:58:11.871");
		XBeeDataTransportObject datagram3 = new XBeeDataTransportObject("70000000030BM1_46", "HALL", "MRYiwsYr",
				"2013-05-13 11:58:11.871");
		XBeeDataTransportObject datagram4 = new XBeeDataTransportObject("90000000030AM1_47", "HALL", "lJzsiOaJ",
				"2013-05-13 11:55:47.755");

		String datagram1str = datagram1.generateDataGram();
		String datagram2str = datagram2.generateDataGram();
		String datagram3str = datagram3.generateDataGram();
		String datagram4str = datagram4.generateDataGram();

		System.out.println(datagram1str.length() + "\t" + datagram1str);
		System.out.println(datagram2str.length() + "\t" + datagram2str);
		System.out.println(datagram3str.length() + "\t" + datagram3str);
		System.out.println(datagram4str.length() + "\t" + datagram4str);

		Vector<XBeeDataTransportObject> data = new Vector<XBeeDataTransportObject>();
		int sic = 1000000;
		for (int i = 0; i < sic; i++) {
			// Truncates to 17 characters to match the sample ids. substring throws if a generated
			// id is shorter.
			String id = new IDGenerator().getNewID().substring(0, 17);
			String correl = new IDGenerator().createCorrelationID();
			XBeeDataTransportObject datagram = new XBeeDataTransportObject(id, "HALL", correl,
					"2013-05-13 11:58:23.474");
			data.add(datagram);

		}
		for (int i = 0; i < sic; i++) {
			System.out.println(
					data.elementAt(i).generateDataGram().length() + "\t" + data.elementAt(i).generateDataGram());
		}
		// count checksum collisions
		int maxcounter = 0;
		long occur = 0;
		// The pairwise loop makes n(n-1)/2 comparisons, which is 499,999,500,000 when n is
		// 1,000,000.
		for (int i = 0; i < sic; i++) {
			System.out.println(
					data.elementAt(i).generateDataGram().length() + "\t" + data.elementAt(i).generateDataGram());
			// getChecksum is non-null here only because generateDataGram has already run for every
			// element.
			String checksumi = data.elementAt(i).getChecksum();
			int counter = 0;
			for (int j = i + 1; j < sic; j++) {
				String checksumj = data.elementAt(j).getChecksum();
				if (checksumj.equals(checksumi)) {
					// counter counts later duplicates of element i, and occur sums them over all
					// i. Three equal checksums give counters 2, 1 and 0, so they add 3 to occur,
					// while maxcounter becomes 2.
					counter = counter + 1;
					occur++;
					if (maxcounter < counter) {
						maxcounter = counter;
					}

				}
			}
			System.out.println("DOUBLE CHECKSUM COUNTER " + counter + "\t\tMAXCOUNT = " + maxcounter
					+ "\t\tOCCURENCES = " + occur);
		}

	}
}
