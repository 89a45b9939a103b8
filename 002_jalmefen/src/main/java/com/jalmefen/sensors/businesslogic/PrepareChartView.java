package com.jalmefen.sensors.businesslogic;

import com.jalmefen.sensors.filetrigger.JSONFileWriter;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.JSONBrickValueDataTimeSeries;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksHistoValueFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The time series charts: the bricks for the chart page, the historical charts (daily min, max,
 * avg and standard deviation) and the trend charts of the bricks page. Each chart is a JSON file in
 * the doc root and a script js/custom_....js drawing it into the element with the id the script
 * names.
 */
public class PrepareChartView extends PrepareView {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(PrepareChartView.class);

	/**
	 * The active and inactive bricks that measure (min/max/avg charts), not the deleted ones.
	 */
	public List<BricksDataObject> getMinMaxAvgBricksAsObjectsWithStatusActiveInactive() {
		ArrayList<BricksDataObject> retval = new ArrayList<BricksDataObject>();
		for (BricksDataObject bdo : new BricksFacade().findAllBricks()) {
			if ((bdo.getStatus() == 1 || bdo.getStatus() == 0) && bdo.isMinMaxAvgBrickDataType()) {
				retval.add(bdo);
			}
		}
		return retval;
	}

	public List<BricksDataObject> getActiveBricksAsObjects() {
		return new BricksFacade().findAllBricksWithStatus(1);
	}

	/**
	 * The measuring bricks (see getMinMaxAvgBricksAsObjectsWithStatusActiveInactive) that have
	 * history rows.
	 */
	public List<BricksDataObject> getMinMaxAvgDataBricksWithHistoricalDataAsObject() {
		List<String> withHistory = new BricksHistoValueFacade().findBricksWithHistoRecords();
		ArrayList<BricksDataObject> retval = new ArrayList<BricksDataObject>();
		for (BricksDataObject bdo : getMinMaxAvgBricksAsObjectsWithStatusActiveInactive()) {
			if (withHistory.contains(bdo.getUniqueId())) {
				retval.add(bdo);
			}
		}
		return retval;
	}

	/**
	 * Writes the daily min, max and avg (js/custom_historical_data_zoom_template_<id>.js into
	 * historical_data_<id>) and the daily standard deviation
	 * (js/custom_historical_data_zoom_template_stddev_<id>.js into historical_data_stddev_<id>) of the
	 * brick's history rows.
	 */
	public void createJSFilesForBrickHistoricalData(BricksDataObject bdo) {
		String id = bdo.getUniqueId();
		List<BricksHistoValueDataObject> days = new BricksHistoValueFacade().findHistoryDataByBrickUniqueId(id);
		String type = bdo.getBricktype();
		JSONBrickValueDataTimeSeries min = new JSONBrickValueDataTimeSeries(days.size(), type, "min " + bdo.getBrickuniqueid());
		JSONBrickValueDataTimeSeries max = new JSONBrickValueDataTimeSeries(days.size(), type, "max " + bdo.getBrickuniqueid());
		JSONBrickValueDataTimeSeries avg = new JSONBrickValueDataTimeSeries(days.size(), type, "avg " + bdo.getBrickuniqueid());
		JSONBrickValueDataTimeSeries stddev = new JSONBrickValueDataTimeSeries(days.size(), type, "stddev " + bdo.getBrickuniqueid());
		for (BricksHistoValueDataObject day : days) {
			String x = "" + Timestamp.valueOf(day.getReadingday() + " 00:00:00").getTime();
			add(min, x, day.getMin());
			add(max, x, day.getMax());
			add(avg, x, day.getAvg());
			add(stddev, x, day.getStddev());
		}
		ArrayList<JSONBrickValueDataTimeSeries> content = new ArrayList<JSONBrickValueDataTimeSeries>();
		content.add(min);
		content.add(max);
		content.add(avg);
		JSONFileWriter.write(content, "data_historical_" + id + ".json");
		content = new ArrayList<JSONBrickValueDataTimeSeries>();
		content.add(stddev);
		JSONFileWriter.write(content, "data_historical_stddev_" + id + ".json");
		writeJSFile("custom_historical_data_zoom_template_" + id + ".js", "tmorChart('historical_data_" + id + "', 'data_historical_" + id + ".json', 'line');\n");
		writeJSFile("custom_historical_data_zoom_template_stddev_" + id + ".js", "tmorChart('historical_data_stddev_" + id + "', 'data_historical_stddev_" + id + ".json', 'line');\n");
		logger.debug("HISTORICAL CHARTS OF [" + id + "] DAYS: " + days.size());
	}

	private static void add(JSONBrickValueDataTimeSeries series, String x, BigDecimal y) {
		if (y != null) {
			series.setDataInArray(0, x);
			series.setDataInArray(1, y.toPlainString());
		}
	}

	/**
	 * The trend chart of a brick of the bricks page, by brick unique id: data_trend_<JS id>.json and
	 * js/custom_brick_trend_<JS id>.js drawing into brick_trend_<JS id>.
	 */
	public void createJSFilesForBricksTimeSeries(String brickuniqueid) {
		String jsid = new IDGenerator().comformIDToJS(brickuniqueid);
		BricksDataObject bdo = new BricksFacade().findBrick(brickuniqueid);
		Collection<BricksValueDataObject> values = new BricksValueFacade().findBrickValueByBrickUniqueID(bdo.getUniqueId());
		JSONBrickValueDataTimeSeries series = new JSONBrickValueDataTimeSeries(values.size(), bdo.getBricktype(), brickuniqueid);
		for (BricksValueDataObject bvdo : values) {
			series.setDataInArray(0, "" + bvdo.getCreatedtimestamp().getTime());
			series.setDataInArray(1, bvdo.getReadingvalue().toPlainString());
		}
		ArrayList<JSONBrickValueDataTimeSeries> content = new ArrayList<JSONBrickValueDataTimeSeries>();
		content.add(series);
		JSONFileWriter.write(content, "data_trend_" + jsid + ".json");
		writeJSFile("custom_brick_trend_" + jsid + ".js", "tmorChart('brick_trend_" + jsid + "', 'data_trend_" + jsid + ".json', 'line');\n");
	}

	/**
	 * The zoom chart of a brick of the bricks page (js/custom_brick_zoom_<JS id>.js drawing into
	 * brick_zoom_<JS id>) from the trend chart's data.
	 */
	public void createJSFilesForZoomBrickValueList(String brickuniqueid) {
		String jsid = new IDGenerator().comformIDToJS(brickuniqueid);
		writeJSFile("custom_brick_zoom_" + jsid + ".js", "tmorChart('brick_zoom_" + jsid + "', 'data_trend_" + jsid + ".json', 'line');\n");
	}
}
