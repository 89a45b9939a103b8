package com.jalmefen.sensors.batch.impl;

import com.tortario.global.dto.batch.BATCHNAMECONSTANTS;
import com.tortario.global.dto.batch.BatchRunResultDataObject;
import com.jalmefen.sensors.ipaddress.ChangedNetWorkPropertiesDTO;
import com.jalmefen.sensors.ipaddress.IPAddressObserverSingleton;
import com.jalmefen.sensors.servlets.batch.ScreenScraperJobDataObject;

import org.apache.log4j.Logger;

/**
 * If a network property changed in the last interval we
 * tweet the new network settings
 */
public class NetWorkPropChangeObserverBatchImpl {

	private static Logger logger = Logger.getLogger(NetWorkPropChangeObserverBatchImpl.class);

	/**
	 * runs the network properties observation to check if the local network
	 * properties have changed
	 */
	public BatchRunResultDataObject processHasNetWorkPropCHangedRequest(
			ScreenScraperJobDataObject job) {
		logger.info("----> NetWorkPropChangeObserverBatchImpl.processHasNetWorkPropCHangedRequest()");
		// Only the success and failed counts are set here, not the total.
		BatchRunResultDataObject retval = new BatchRunResultDataObject(BATCHNAMECONSTANTS.NETWORK_PROPERITES_CHANGE_CHECK);
		try {
			IPAddressObserverSingleton observer = IPAddressObserverSingleton.getInstance();
			ChangedNetWorkPropertiesDTO res = observer.isNetWorkPropertiesChanged();
			// A run counts as successful whether or not anything changed; only an exception,
			// including one from sending the tweet, counts as failed.
			if (res.isHasChanged()) {
				observer.tweetNetworkSettingsChange(res);
			}
			retval.setCountsuccessful(1);
			retval.setCountfailed(0);
		} catch (Exception er) {
			// The exception is swallowed and not logged; only the failed count records it.
			retval.setCountsuccessful(0);
			retval.setCountfailed(1);
		}

		logger.info("<---- NetWorkPropChangeObserverBatchImpl.processHasNetWorkPropCHangedRequest()");
		return retval;
	}

}
