package com.jalmefen.sensors.businesslogic;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * What the views share: the bricks with their latest values.
 */
public class PrepareView implements Serializable {

	private static final long serialVersionUID = 4411460713279409815L;

	private static Logger logger = Logger.getLogger(PrepareView.class);

	/**
	 * Every brick that has values, with its latest one.
	 */
	public List<SensorValueDataObject> getLatestValuesForEachBrick() {
		return new BricksFacade().findAllSensorsWithLastValues();
	}

	/**
	 * The active bricks (status 1) that have values, with their latest one.
	 */
	public List<SensorValueDataObject> getLatestValuesForActiveBrick() {
		ArrayList<SensorValueDataObject> retval = new ArrayList<SensorValueDataObject>();
		for (SensorValueDataObject svdo : getLatestValuesForEachBrick()) {
			if ("Active".equals(svdo.getStatus())) {
				retval.add(svdo);
			}
		}
		return retval;
	}

	/**
	 * The direct rules of a radio are kept on the brick; the table that mirrors them comes with the
	 * rules views. Until then nothing is stored.
	 */
	public List<SensorValueDataObject> addBrickDirectRulesToDB(String xbeeuniqueid) {
		logger.info("NO DIRECT RULES STORED FOR [" + xbeeuniqueid + "]");
		return new ArrayList<SensorValueDataObject>();
	}
}
