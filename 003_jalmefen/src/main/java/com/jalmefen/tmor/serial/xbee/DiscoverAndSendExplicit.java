/*
 * Discovers the nodes on a ZigBee network through an XBee module on serial port COM8 at 9600 baud,
 * then works through each discovered node in turn: an explicit loopback frame, ten on/off toggles
 * of DIO0, and eighty analog samples of AD1. A single XBee instance is shared by every method.
 * Each method opens the port itself and closes it in its finally block, so the methods run one
 * after another and are never nested. findNodes fills myNodes through a packet listener while the
 * thread sleeps for the node timeout, and main then iterates that list.
 */
package com.jalmefen.tmor.serial.xbee;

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
	private static final Logger log = Logger.getLogger(DiscoverAndSendExplicit.class);

	private XBee xbee = new XBee();

	/**
	 * Filled by the packet listener in findNodes with one entry per AT_RESPONSE frame, then read
	 * by main after the discovery wait has ended.
	 */
	private ArrayList<NodeDiscover> myNodes = new ArrayList<NodeDiscover>();

	public static void main(String[] args) {

		PropertyConfigurator.configure("log4j.properties");

		DiscoverAndSendExplicit d = new DiscoverAndSendExplicit();

		try {
			// Discovery must run first because the loop below only visits what it stored; if it
			// throws, the loop is skipped entirely, and with zero nodes the loop simply does
			// nothing.
			d.findNodes();
			log.info("NUMBER OF NODE FOUND: " + d.myNodes.size());

			Iterator<NodeDiscover> doce_it = d.myNodes.iterator();
			while (doce_it.hasNext()) {
				NodeDiscover nod = doce_it.next();

				// Per node the order is explicit send, blink, then sampling; each of these catches
				// its own errors and closes the port, so a failure on one node does not stop the
				// next.
				d.sendExcpicit(nod);
				d.blinkPortDIO0_PIN20(nod.getNodeAddress64());
				d.readPortAD1_PIN19(nod.getNodeAddress64());

			}

		} catch (XBeeException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends an explicit addressing request to the given node twice and logs the responses.
	 * 
	 * @param node
	 */
	private void sendExcpicit(NodeDiscover node) {
		try {
			Thread.sleep(2000);

			xbee.open("COM8", 9600);

			XBeeAddress64 addr64 = node.getNodeAddress64();
			// Index 0 is never assigned and keeps Java's default 0, so the bytes sent are 0x00,
			// 0x66, 0xEE.
			int[] payload = new int[3];
			payload[1] = 0x66;
			payload[2] = 0xEE;

			// the source endpoint (byte) value of your transmission.
			int sourceEndpoint = 0x00;
			// the destination endpoint (byte) value of your transmission.
			int destinationEndpoint = ZNetExplicitTxRequest.Endpoint.DATA.getValue();

			// the cluster ID
			DoubleByte clusterId = new DoubleByte(0x00,
					ZNetExplicitTxRequest.ClusterId.SERIAL_LOOPBACK.getValue());

			// Frame id 0xFF, the node's 64-bit address, the library's ZNET_BROADCAST 16-bit
			// address, broadcast radius 0 and the unicast option, addressed to the data endpoint
			// on the serial loopback cluster.
			ZNetExplicitTxRequest request = new ZNetExplicitTxRequest(0xFF, addr64,
					XBeeAddress16.ZNET_BROADCAST, 0, ZNetTxRequest.Option.UNICAST, payload,
					sourceEndpoint, destinationEndpoint, clusterId,
					ZNetExplicitTxRequest.znetProfileId);

			log.info("sending explicit " + request.toString());

			// The same request object is sent twice; getResponse takes the next frame received
			// with no link to this request, so the logged response may be any frame type.
			for (int i = 0; i < 2; i++) {
				xbee.sendAsynchronous(request);

				XBeeResponse response = xbee.getResponse();
				log.info(i + "\treceived response " + response.toString());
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
			// Closing here frees the port for the open call in the next per-node method, whether
			// or not the sends succeeded.
			xbee.close();
		}

	}

	/**
	 * Toggles DIO0 (pin 20) of the remote node on and off ten times.
	 * 
	 * @param address
	 */
	private void blinkPortDIO0_PIN20(XBeeAddress64 address) {
		log.info("-----> blinkPort20(" + address + ")");
		try {

			Thread.sleep(2000);
			xbee.open("COM8", 9600);

			// Ten cycles; each sendSynchronous waits up to 10000 ms, and a timeout or other
			// exception lands in the catch below, ending the remaining cycles.
			for (int i = 0; i < 10; i++) {
				RemoteAtRequest request = null;
				RemoteAtResponse response = null;

				// The log lines label value 5 as turning the LED on and value 4, sent below, as
				// turning it off.
				request = new RemoteAtRequest(address, "D0", new int[] { 5 });
				log.info(i + "\t\tturn on LED");
				response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);
				if (response.isOk()) {

				}

				log.info(i + "\t\tpause 1 seconds");
				Thread.sleep(1000);

				log.info(i + "\t\tturn off LED");
				request = new RemoteAtRequest(address, "D0", new int[] { 4 });
				response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);

				if (response.isOk()) {
					log.info(i + "\t\tLED is off");
				}

				log.info(i + "\t\tpause 1 seconds");
				Thread.sleep(1000);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			xbee.close();
		}
		log.info("<----- blinkPort20(" + address + ")");
	}

	/**
	 * Configures AD1 (pin 19) of the remote node as analog input and samples it repeatedly.
	 * 
	 * @param address
	 */
	private void readPortAD1_PIN19(XBeeAddress64 address) {
		log.info("-----> readPortAD1_PIN19(" + address + ")");
		try {

			Thread.sleep(2000);
			xbee.open("COM8", 9600);

			// Eighty iterations, each re-sending D1 with value 2 before asking for a sample; an
			// error or any other non-ok status is only logged, and the loop goes on after a 500 ms
			// pause.
			for (int i = 0; i < 80; i++) {
				log.debug(i + "\t---- Configure Port AD1_PIN19 ----");
				RemoteAtRequest request = null;
				RemoteAtResponse response = null;

				// configure ADC
				request = new RemoteAtRequest(address, "D1", new int[] { 2 });
				response = (RemoteAtResponse) xbee.sendSynchronous(request, 10000);

				if (response.isOk()) {
					log.debug(i + "\t--- CALL SAMPLE ---");
					XBeeRequest samplerequest = new ZBForceSampleRequest(address);
					// readDataFromPin handles its own timeout, so a missed sample does not end the
					// loop, while other exceptions from it reach the catch below and stop
					// sampling.
					readDataFromPin(samplerequest);
				} else if (response.isError()) {
					log.info(i + "\t\tResponse is ERROR");
					log.info(i + "\t\tResponse = " + response);

				} else {
					log.info(i + "\t\tResponse NOT NOT NOT ok");
					log.info(i + "\t\tResponse = " + response);
				}

				log.debug(i + "\t\tpause 1 second");
				Thread.sleep(500);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			xbee.close();
		}
		log.info("<----- readPortAD1_PIN19(" + address + ")");
	}

	/**
	 * @param sample
	 * @throws XBeeException
	 * @throws IOException
	 */
	private void readDataFromPin(XBeeRequest sample) throws XBeeException, IOException {
		try {
			// Waits up to 6000 ms; the reply is handled as a RemoteAtResponse and, when ok, parsed
			// into an IO sample whose AD1 reading is logged.
			XBeeResponse sampleresponse = xbee.sendSynchronous(sample, 6000);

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
	 * Sends a node discover command (ATND) and collects the nodes that respond within the node timeout.
	 * 
	 * @throws XBeeException
	 * @throws InterruptedException
	 */
	private void findNodes() throws XBeeException, InterruptedException {
		try {
			xbee.open("COM8", 9600);

			// we must get the node timeout (NT) because that determines how long to wait for discover responses
			// The NT reply is the frame with this request's frame id. Example: an NT value of 0x3C
			// is 60, giving a 6000 ms wait.
			AtCommandResponse nodeTimeout = (AtCommandResponse) xbee.sendSynchronous(new AtCommand("NT"));
			// NT is given in units of 100 ms
			long nodeDiscoveryTimeout = ByteUtils.convertMultiByteToInt(nodeTimeout.getValue()) * 100;

			log.info("Node discovery timeout is " + nodeDiscoveryTimeout + " milliseconds");

			// The listener is registered before ND is sent so that responses arriving right after
			// the send are caught; every AT_RESPONSE frame is parsed as a discovered node.
			xbee.addPacketListener(new PacketListener() {

				public void processResponse(XBeeResponse response) {
					if (response.getApiId() == ApiId.AT_RESPONSE) {
						NodeDiscover nd = NodeDiscover.parse((AtCommandResponse) response);
						log.info("Node discover response is: " + nd);
						myNodes.add(nd);
					} else {
						log.info("Ignoring unexpected response: " + response);
					}
				}
			});

			log.info("Sending node discover command");

			xbee.sendAsynchronous(new AtCommand("ND"));

			// wait for all modules to respond
			Thread.sleep(nodeDiscoveryTimeout);
			log.info("Time is up!  You should have heard back from all nodes by now.  If not make sure all nodes are associated and/or try increasing the node timeout (NT)");

		} finally {
			xbee.close();
		}
	}

}
