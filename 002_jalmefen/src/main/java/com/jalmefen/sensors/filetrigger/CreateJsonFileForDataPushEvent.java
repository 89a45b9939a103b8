package com.jalmefen.sensors.filetrigger;

import com.jalmefen.sensors.config.CONTSTANTINTERFACE;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.JSONBrickValueDataTimeSeries;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The realtime chart data of a push brick: its values of the last two hours, written to
 * data_pushevent_<brick unique id as JS id>.json in the doc root.
 */
public class CreateJsonFileForDataPushEvent {

	private static Logger logger = Logger.getLogger(CreateJsonFileForDataPushEvent.class);

	private static final long TWO_HOURS_MS = 2L * 60 * 60 * 1000;

	/**
	 * Analog values: one point per value.
	 */
	public void create2HoursWindowPushDataJsonFile(BricksDataObject bdo) {
		write(bdo, false);
	}

	/**
	 * Digital values (0/1): the line keeps each value until the next one, so it steps.
	 */
	public void create2HoursWindowPushDigitalDataJsonFile(BricksDataObject bdo) {
		write(bdo, true);
	}

	private void write(BricksDataObject bdo, boolean steps) {
		Timestamp after = new Timestamp(System.currentTimeMillis() - TWO_HOURS_MS);
		List<BricksValueDataObject> values = new ArrayList<BricksValueDataObject>(
				new BricksValueFacade().findBrickValueForBrickUniqueIDAfterTimestamp(bdo.getUniqueId(), after));

		int size = steps ? Math.max(0, 2 * values.size() - 1) : values.size();
		JSONBrickValueDataTimeSeries series = new JSONBrickValueDataTimeSeries(size, bdo.getBricktype(), bdo.getBrickuniqueid());
		String last = null;
		for (BricksValueDataObject bvdo : values) {
			String x = "" + bvdo.getCreatedtimestamp().getTime();
			if (steps && last != null) {
				series.setDataInArray(0, x);
				series.setDataInArray(1, last);
			}
			last = bvdo.getReadingvalue().toPlainString();
			series.setDataInArray(0, x);
			series.setDataInArray(1, last);
		}

		String jsonfilename = CONTSTANTINTERFACE.FILENAME_PART_START_DATA_PUSHEVENT + new IDGenerator().comformIDToJS(bdo.getBrickuniqueid()) + ".json";
		ArrayList<JSONBrickValueDataTimeSeries> content = new ArrayList<JSONBrickValueDataTimeSeries>();
		content.add(series);
		JSONFileWriter.write(content, jsonfilename);
		logger.debug("PUSH EVENT FILE [" + jsonfilename + "] VALUES: " + values.size());
	}
}
