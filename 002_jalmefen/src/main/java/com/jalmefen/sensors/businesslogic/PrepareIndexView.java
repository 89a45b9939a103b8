package com.jalmefen.sensors.businesslogic;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.filetrigger.JSONFileWriter;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.JSONBrickValueDataTimeSeries;
import com.jalmefen.util.global.dto.JSPBrickAndItsRulesDataObject;
import com.jalmefen.util.global.dto.JSPLastActionDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;
import com.tortario.serverside.hibernate.facade.ActionLogFacade;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The dashboard (index page): latest values of the push bricks, their chart scripts, the data
 * producers and the collected data points. Chart scripts: see PrepareView.writeJSFile.
 */
public class PrepareIndexView extends PrepareView {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(PrepareIndexView.class);

	public static final String STACKCHART_DATAPRODUCERS = "stackchart_dataproducers";

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	/**
	 * The latest value of each brick with this status (1 active, 0 inactive, -1 deleted) and mode
	 * (push, pull, ...).
	 */
	public List<SensorValueDataObject> getLatestValuesForBrickWithStatus(int status, String mode) {
		Set<String> withStatus = new HashSet<String>();
		for (BricksDataObject bdo : new BricksFacade().findAllBricksWithStatus(status)) {
			withStatus.add(bdo.getUniqueId());
		}
		ArrayList<SensorValueDataObject> retval = new ArrayList<SensorValueDataObject>();
		for (SensorValueDataObject svdo : getLatestValuesForEachBrick()) {
			if (withStatus.contains(svdo.getTechid()) && mode.equalsIgnoreCase(svdo.getMode())) {
				retval.add(svdo);
			}
		}
		return retval;
	}

	/**
	 * Writes js/custom_pushbrick_realtime_<JS id>.js: the two-hour chart of the push brick, drawn in
	 * the element with the JS id from data_pushevent_<JS id>.json.
	 */
	public void createJSFilesForPushBrickRealTimeTimeSeries(String brickuniqueid) {
		String jsid = new IDGenerator().comformIDToJS(brickuniqueid);
		writeJSFile("custom_pushbrick_realtime_" + jsid + ".js", "tmorChart('" + jsid + "', 'data_pushevent_" + jsid + ".json', 'line');\n");
	}

	/**
	 * Writes data_stackchart_dataproducers.json (values each brick stored in the last days) and the
	 * script js/custom_stackchart_dataproducers.js that draws it as bars.
	 */
	public void createJSFilesForStackChartDataProducers(int daysback) {
		Timestamp after = new Timestamp(System.currentTimeMillis() - daysback * DAY_MS);
		List<BricksDataObject> bricks = new BricksFacade().findAllBricks();
		BricksValueFacade bvf = new BricksValueFacade();
		JSONBrickValueDataTimeSeries series = new JSONBrickValueDataTimeSeries(bricks.size(), "datapoints", "values in the last " + daysback + " day(s)");
		for (BricksDataObject bdo : bricks) {
			series.setDataInArray(0, bdo.getBrickuniqueid());
			series.setDataInArray(1, "" + bvf.findBrickValueForBrickUniqueIDAfterTimestamp(bdo.getUniqueId(), after).size());
		}
		ArrayList<JSONBrickValueDataTimeSeries> content = new ArrayList<JSONBrickValueDataTimeSeries>();
		content.add(series);
		JSONFileWriter.write(content, "data_" + STACKCHART_DATAPRODUCERS + ".json");
		writeJSFile("custom_" + STACKCHART_DATAPRODUCERS + ".js", "tmorChart('" + STACKCHART_DATAPRODUCERS + "', 'data_" + STACKCHART_DATAPRODUCERS + ".json', 'bar');\n");
	}

	/**
	 * Writes the total of stored values at the end of each of the last days into the doc root file
	 * jsonfilename, one point a day.
	 */
	public void createJsonFileDataPointsTotal(int daysback, String jsonfilename) throws ParseException {
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -(daysback - 1));
		Date firstDay = dayFormat.parse(dayFormat.format(cal.getTime()));
		ArrayList<String> days = new ArrayList<String>();
		cal.setTime(firstDay);
		for (int i = 0; i < daysback; i++) {
			days.add(dayFormat.format(cal.getTime()));
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}

		// values stored before the first day, then the count of each day
		long total = 0;
		Map<String, Long> perDay = new HashMap<String, Long>();
		BricksValueFacade bvf = new BricksValueFacade();
		for (BricksDataObject bdo : new BricksFacade().findAllBricks()) {
			Collection<BricksValueDataObject> values = bvf.findBrickValueForBrickUniqueIDAfterTimestamp(bdo.getUniqueId(), new Timestamp(firstDay.getTime()));
			total += bvf.countBrickValueByBrickUniqueID(bdo.getUniqueId()) - values.size();
			for (BricksValueDataObject bvdo : values) {
				perDay.merge(dayFormat.format(bvdo.getCreatedtimestamp()), 1L, Long::sum);
			}
		}

		JSONBrickValueDataTimeSeries series = new JSONBrickValueDataTimeSeries(daysback, "datapoints", "collected data points");
		for (String day : days) {
			total += perDay.getOrDefault(day, 0L);
			series.setDataInArray(0, "" + dayFormat.parse(day).getTime());
			series.setDataInArray(1, "" + total);
		}
		ArrayList<JSONBrickValueDataTimeSeries> content = new ArrayList<JSONBrickValueDataTimeSeries>();
		content.add(series);
		JSONFileWriter.write(content, jsonfilename);
		logger.info("DATA POINTS TOTAL [" + jsonfilename + "] " + total);
	}

	/**
	 * The actions the rules took, newest first, as many as jspactionlog.actionlog.listlength.
	 */
	public List<JSPLastActionDataObject> getLastActions() {
		BricksFacade bf = new BricksFacade();
		ArrayList<JSPLastActionDataObject> retval = new ArrayList<JSPLastActionDataObject>();
		int max = PropertiesFileReader.getInstance().getPropertyAsInt("jspactionlog.actionlog.listlength");
		for (ActionLogDataObject aldo : new ActionLogFacade().findLatestActionLogs(max)) {
			retval.add(new JSPLastActionDataObject(aldo, bf.findBrickByUniqueId(aldo.getBrickstuniqueId())));
		}
		return retval;
	}

	public Integer getLastActionsLength() {
		return getLastActions().size();
	}

	/**
	 * The newest action of each rule (see getLastActions).
	 */
	public List<JSPLastActionDataObject> getLatestActionByRule() {
		ArrayList<JSPLastActionDataObject> retval = new ArrayList<JSPLastActionDataObject>();
		for (JSPBrickAndItsRulesDataObject brick : new PrepareRulesView().listAllBricksandItsRulesandItsActions()) {
			for (ActionLogDataObject aldo : brick.getLatestactionbyrule()) {
				retval.add(new JSPLastActionDataObject(aldo, brick.getBrick()));
			}
		}
		return retval;
	}

	/**
	 * The bricks of PrepareChartView.getMinMaxAvgBricksAsObjectsWithStatusActiveInactive (the chart
	 * page takes this list untyped).
	 */
	public List<?> getMinMaxAvgBricksAsObjectsWithStatusActiveInactive() {
		return new PrepareChartView().getMinMaxAvgBricksAsObjectsWithStatusActiveInactive();
	}
}
