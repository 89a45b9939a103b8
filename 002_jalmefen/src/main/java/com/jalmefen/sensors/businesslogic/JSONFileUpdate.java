/*
 * Writes the dashboard counters to index_counter.json through JSONFileWriter. It counts all
 * bricks, the bricks with status 1, and the stored values of every brick, inactive ones included.
 * The values take one count query per brick.
 */
package com.jalmefen.sensors.businesslogic;

import com.jalmefen.sensors.filetrigger.JSONFileWriter;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Files of the doc root that are rewritten when the data changes.
 */
public class JSONFileUpdate {

	private static Logger logger = Logger.getLogger(JSONFileUpdate.class);

	public static final String INDEX_COUNTER_FILE = "index_counter.json";

	/**
	 * The dashboard's counters: bricks, active bricks and stored values.
	 */
	public void updateIndexCounterJSONFile() {
		List<BricksDataObject> bricks = new BricksFacade().findAllBricks();
		BricksValueFacade bvf = new BricksValueFacade();
		long active = 0;
		long values = 0;
		for (BricksDataObject bdo : bricks) {
			if (bdo.getStatus() == 1) {
				active++;
			}
			values += bvf.countBrickValueByBrickUniqueID(bdo.getUniqueId());
		}
		// A LinkedHashMap keeps the keys in insertion order: bricks, activebricks, values.
		Map<String, Object> counter = new LinkedHashMap<String, Object>();
		counter.put("bricks", bricks.size());
		counter.put("activebricks", active);
		counter.put("values", values);
		JSONFileWriter.write(counter, INDEX_COUNTER_FILE);
		logger.info("INDEX COUNTER " + counter);
	}
}
