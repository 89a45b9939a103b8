/*
 * Finds the nodes on a ZigBee XBee network and then exercises each node over the radio. main runs
 * findNodes first, which fills myNodes through a packet listener. It then loops over the found
 * nodes and calls sendExcpicit, blinkPortDIO0_PIN20 and readPortAD1_PIN19 in turn. All of these
 * methods share one XBee object. Each one waits, opens COM8 at 9600 baud and closes the port in
 * its finally block, so only one method holds the port at a time.
 */
package com.jalmefen.sensors.xbee;

import com.rapplogic.xbee.api.ApiId;
import com.rapplogic.xbee.api.AtCommand;
import com.rapplogic.xbee.api.AtCommandResponse;
import com.rapplogic.xbee.api.PacketListener;
import com.rapplogic.xbee.api.RemoteAtRequest;
import com.rapplogic.xbee.api.RemoteAtResponse;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeAddress16;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.api.XBeeException;
import com.rapplogic.xbee.api.XBeeRequest;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.XBeeTimeoutException;
import com.rapplogic.xbee.api.zigbee.NodeDiscover;
import com.rapplogic.xbee.api.zigbee.ZBForceSampleRequest;
import com.rapplogic.xbee.api.zigbee.ZNetExplicitTxRequest;
import com.rapplogic.xbee.api.zigbee.ZNetRxIoSampleResponse;
import com.rapplogic.xbee.api.zigbee.ZNetTxRequest;
import com.rapplogic.xbee.util.ByteUtils;
import com.rapplogic.xbee.util.DoubleByte;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DiscoverAndSendExplicit {

	private final static Logger log = Logger
			.getLogger(DiscoverAndSendExplicit.class);

	/**
	 * Shared by every method. Each method opens it and closes it again, so no method may be called
	 * while another still holds the port open.
	 */
	private XBee xbee = new XBee();
	/**
	 * Filled asynchronously by the listener that findNodes registers. main reads it only after
	 * findNodes has slept through the whole discovery timeout.
	 */
	private ArrayList<NodeDiscover> myNodes = new ArrayList<NodeDiscover>();
	
	/**
	 * An XBeeException or interrupt from findNodes ends the run before any node is contacted. The
	 * per-node methods catch their own exceptions, so one failing node does not stop the loop.
	 */
	public static void main(String[] args) {
		PropertyConfigurator.configure("log4j.properties");
		
		DiscoverAndSendExplicit d = new DiscoverAndSendExplicit();
		try {
			d.findNodes();
			log.info("NUMBER OF NODE FOUND: "+d.myNodes.size());
			Iterator<NodeDiscover> nodeIterator=d.myNodes.iterator();   
			while(nodeIterator.hasNext()) {
				NodeDiscover node=nodeIterator.next();
				d.sendExcpicit(node);
				d.blinkPortDIO0_PIN20(node.getNodeAddress64());
				d.readPortAD1_PIN19(node.getNodeAddress64());
			}
			
		} catch (XBeeException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same explicit-addressing payload twice to the node's 64-bit address. It logs
	 * whatever response arrives next after each send.
	 */
	private void sendExcpicit(NodeDiscover node) {
		try {
			Thread.sleep(2000);
			
			xbee.open("COM8", 9600);
			

			XBeeAddress64 addr64 = node.getNodeAddress64();

			// Data to send
			int[] payload = new int[] { 0, 0x66, 0xEE };

			int sourceEndpoint = 0;
			int broadcastRadius = 0;
			ZNetTxRequest.Option option = ZNetTxRequest.Option.UNICAST;
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA
					.getValue();
			// Builds the cluster id with a high byte of 0x00 and the library's SERIAL_LOOPBACK
			// value as its low byte.
			DoubleByte clusterId = new DoubleByte(0x00,
					ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());

			// Uses frame id 255 with the node's 64-bit address. The 16-bit address is set to the
			// broadcast value, so delivery is routed by the 64-bit address.
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(
					255, addr64,
					XBeeAddress16.ZNET_BROADCAST, broadcastRadius, option,
					payload, sourceEndpoint, destinationEndpoint, clusterId,
					ZNetExplicitTxRequest.znetProfileId);
			
			log.info("sending explicit "+request.toString());
			
			for (int i=0;i<2;i++) {
				xbee.sendAsynchronous(request);
				// getResponse blocks until the next frame arrives, so the frame logged may not be
				// the reply to this particular send.
				XBeeResponse response =xbee.getResponse();

				log.info(i+"\treceived response " + response.toString());
	
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} catch (XBeeException e) {
			e.printStackTrace();
		} finally {
			xbee.close();
		}
	}

	/**
	 * Toggles the node's D0 line ten times, using remote AT "D0" values 5 for on and 4 for off,
	 * with about one second per state. A timeout or a failed cast ends the whole loop through the
	 * catch, and the port is still closed.
	 */
	private void blinkPortDIO0_PIN20(XBeeAddress64 address) {
		log.info("-----> blinkPort20("+address+")");
		try {
			Thread.sleep(2000);

			xbee.open("COM8", 9600);

			for (int i = 0; i < 10; i++) {
				// Set Pin 20 to output and turn Digital LED on (high)
				RemoteAtRequest request = new RemoteAtRequest(address, "D0",
						new int[] { 5 });
				log.info(i+"\t\tturn on LED");
				
				RemoteAtResponse response = (RemoteAtResponse) xbee
						.sendSynchronous(request, 10000);
				response.isOk();

				log.info(i+"\t\tpause 1 seconds");
				
				Thread.sleep(1000);

				log.info(i+"\t\tturn off LED");
				
				request = new RemoteAtRequest(address, "D0", new int[] { 4 });
				response = (RemoteAtResponse) xbee.sendSynchronous(request,
						10000);

				if (response.isOk()) {
					
					log.info(i+"\t\tLED is off");
					
				}

				log.info(i+"\t\tpause 1 seconds");
				
				Thread.sleep(1000);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			xbee.close();
		}
		log.info("<----- blinkPort20("+address+")");
	}

	/**
	 * Runs 80 rounds. Each round sets D1 to value 2 (analog input, per the inline comment) and,
	 * only if the node acknowledges, forces an IO sample. Any exception escaping readDataFromPin
	 * ends all remaining rounds.
	 */
	private void readPortAD1_PIN19(XBeeAddress64 address) {
		log.info("-----> readPortAD1_PIN19("+address+")");
		try {
			Thread.sleep(2000);
			
			xbee.open("COM8", 9600);
			
			for (int i=0;i<80;i++) {
				log.debug(i+"\t---- Configure Port AD1_PIN19 ----");
				// Set Pin 19 to ADC
				RemoteAtRequest request = new RemoteAtRequest(address, "D1", new int[] { 2 });

				RemoteAtResponse response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);
				if (response.isOk()) {
					log.debug(i+"\t--- CALL SAMPLE ---");
					
					XBeeRequest samplerequest = new ZBForceSampleRequest(address);
					readDataFromPin(samplerequest);

				} else if (response.isError()) {
					log.info(i+"\t\tResponse is ERROR");
					log.info(i+"\t\tResponse = "+response);
				} else {
					log.info(i+"\t\tResponse NOT NOT NOT ok");
					log.info(i+"\t\tResponse = "+response);
				}
				log.debug(i+"\t\tpause 1 second");
				Thread.sleep(500);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			xbee.close();
		}
		
		
		log.info("<----- readPortAD1_PIN19("+address+")");
	}

	/**
	 * A timeout is logged and swallowed, so the caller's loop goes on to its next round. Any other
	 * XBeeException propagates to the caller and ends its loop.
	 */
	private void readDataFromPin(XBeeRequest sample) throws XBeeException, IOException {
		try {
			XBeeResponse sampleresponse = xbee.sendSynchronous(sample, 6000);
			
			// The reply is expected to be a remote AT response. A reply of any other type throws
			// ClassCastException, which the caller's catch handles.
			RemoteAtResponse remoteAt = (RemoteAtResponse) sampleresponse;

			
			if (remoteAt.isOk()) {
				ZNetRxIoSampleResponse ioSample = ZNetRxIoSampleResponse.parseIsSample(remoteAt);
				log.info("10 bit analog1 sample is " + ioSample.getAnalog1());
			} else {
				log.info("Remote AT request failed: " + sampleresponse);
			}
		} catch (XBeeTimeoutException e) {
			log.info("request timed out");
		}
	}


	/**
	 * Reads the NT timeout, registers a listener that collects replies, and sends ND
	 * asynchronously. It then sleeps for the full timeout so the replies can arrive before the
	 * port is closed.
	 */
	private void findNodes() throws XBeeException, InterruptedException {
		// Send AT command to get the node discover timeout (NT)
		try {

			xbee.open("COM8", 9600);

			AtCommandResponse nodeTimeout = (AtCommandResponse) xbee
					.sendSynchronous(new AtCommand("NT"));
			// returned in tenths of a second
			long nodeDiscoveryTimeout = ByteUtils.convertMultiByteToInt(nodeTimeout
					.getValue()) * 100;
			log.info("Node discovery timeout is " + nodeDiscoveryTimeout
					+ " milliseconds");

			// collect the node discover responses
			xbee.addPacketListener(new PacketListener() {
				@Override
				public void processResponse(XBeeResponse response) {
					// Every AT_RESPONSE frame is parsed as a node-discover reply. Each one is
					// appended to myNodes, even if that node was already added.
					if (response.getApiId() == ApiId.AT_RESPONSE) {
						NodeDiscover nd = NodeDiscover
								.parse((AtCommandResponse) response);
						log.info("Node discover response is: " + nd);
						myNodes.add(nd);
					} else {
						log.info("Ignoring unexpected response: " + response);
					}
				}
			});

			log.info("Sending node discover command");

			xbee.sendAsynchronous(new AtCommand("ND"));

			// Discovery has no end signal here. Sleeping for the timeout is the only thing that
			// bounds how long replies are collected.
			Thread.sleep(nodeDiscoveryTimeout);

			log.info("Time is up!  You should have heard back from all nodes by now.  If not make sure all nodes are associated and/or try increasing the node timeout (NT)");
		} finally {
			xbee.close();
		}
	}

}
