package com.jalmefen.sensors.businesslogic;

import com.jalmefen.sensors.config.CONTSTANTINTERFACE;
import com.jalmefen.sensors.xbee.facade.XBeeFileFacade;

import org.apache.log4j.Logger;

/**
 * Analyses one module: asks a radio or the base station for its sensors and ports and lists each
 * of them among the newly discovered nodes, from where the bricks page adds them one by one.
 */
public class PrepareScanBrickModuleView extends PrepareView {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(PrepareScanBrickModuleView.class);

	/**
	 * A radio by its compact address, like 0013a200400a42c5.
	 */
	public void scanAndAnalyzeXBEE(String xbeeaddr) {
		scanAndAnalyze(xbeeaddr);
	}

	public void scanAndAnalyzeBASESTATION() {
		scanAndAnalyze(CONTSTANTINTERFACE.MODULE_ADDRESS_BASESTATION);
	}

	private void scanAndAnalyze(String addr) {
		int count = new XBeeFileFacade().requestBrickSensorsAndPorts(addr).size();
		logger.info("MODULE [" + addr + "] HAS [" + count + "] SENSORS AND PORTS");
	}
}
