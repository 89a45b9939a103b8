package com.jalmefen.sensors.businesslogic;

import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import com.jalmefen.sensors.config.ServerEnvironmentSingleton;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

	/**
	 * Writes a chart script into js/ of the doc root; the scripts draw with js/tmor_charts.js from
	 * the JSON files the views write into the doc root.
	 */
	protected void writeJSFile(String filename, String content) {
		File file = new File(ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "js" + File.separator + filename);
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.error("ERROR: COULD NOT WRITE JS FILE [" + file + "]", e);
		}
	}
}
