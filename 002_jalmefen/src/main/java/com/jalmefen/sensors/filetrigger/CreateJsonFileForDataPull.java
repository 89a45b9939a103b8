/*
 * Groups a brick's values by calendar day and writes, through JSONFileWriter, three series with
 * one point per day: the day's smallest, largest and mean reading. Days keep the order in which
 * their first value arrives. Each point's x is the epoch milliseconds of that first value.
 */
package com.jalmefen.sensors.filetrigger;

import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.JSONBrickValueDataTimeSeries;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The trend chart data of a brick: per day the minimum, maximum and average of its values.
 */
public class CreateJsonFileForDataPull {

	private static Logger logger = Logger.getLogger(CreateJsonFileForDataPull.class);

	/**
	 * Writes three series (min, max, avg), one point a day at the day's first value, into the doc
	 * root file jsonfilename.
	 */
	public void createMinMaxAvgDataJsonFile(BricksDataObject bdo, String jsonfilename) {
		logger.debug("----> createMinMaxAvgDataJsonFile(" + bdo + ", " + jsonfilename + ")");
		List<BricksValueDataObject> values = new ArrayList<BricksValueDataObject>(new BricksValueFacade().findBrickValueByBrickUniqueID(bdo.getUniqueId()));

		// the values come oldest first, so the days do too
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		// The LinkedHashMap keeps the days in first-seen order, so the points follow the time
		// axis.
		Map<String, List<BricksValueDataObject>> days = new LinkedHashMap<String, List<BricksValueDataObject>>();
		for (BricksValueDataObject bvdo : values) {
			// Days follow SimpleDateFormat's default time zone, so values at 23:30 and 00:10 land
			// on different days.
			String day = dayFormat.format(bvdo.getCreatedtimestamp());
			if (!days.containsKey(day)) {
				days.put(day, new ArrayList<BricksValueDataObject>());
			}
			days.get(day).add(bvdo);
		}

		String type = bdo.getBricktype();
		JSONBrickValueDataTimeSeries min = new JSONBrickValueDataTimeSeries(days.size(), type, "min " + bdo.getBrickuniqueid());
		JSONBrickValueDataTimeSeries max = new JSONBrickValueDataTimeSeries(days.size(), type, "max " + bdo.getBrickuniqueid());
		JSONBrickValueDataTimeSeries avg = new JSONBrickValueDataTimeSeries(days.size(), type, "avg " + bdo.getBrickuniqueid());
		for (List<BricksValueDataObject> day : days.values()) {
			String x = "" + day.get(0).getCreatedtimestamp().getTime();
			// Null means no value seen yet; every day list holds at least one value, so both are
			// set once the loop ends.
			BigDecimal lo = null;
			BigDecimal hi = null;
			BigDecimal sum = BigDecimal.ZERO;
			for (BricksValueDataObject bvdo : day) {
				BigDecimal v = bvdo.getReadingvalue();
				lo = (lo == null || v.compareTo(lo) < 0) ? v : lo;
				hi = (hi == null || v.compareTo(hi) > 0) ? v : hi;
				sum = sum.add(v);
			}
			min.setDataInArray(0, x);
			min.setDataInArray(1, lo.toPlainString());
			max.setDataInArray(0, x);
			max.setDataInArray(1, hi.toPlainString());
			avg.setDataInArray(0, x);
			// DECIMAL32 rounds to seven significant digits, which also ends a quotient that never
			// terminates: values 1, 2 and 2 give 5 / 3 = 1.666667.
			avg.setDataInArray(1, sum.divide(new BigDecimal(day.size()), MathContext.DECIMAL32).toPlainString());
		}

		ArrayList<JSONBrickValueDataTimeSeries> series = new ArrayList<JSONBrickValueDataTimeSeries>();
		series.add(min);
		series.add(max);
		series.add(avg);
		// The series are written in the order min, max, avg, which is the order the chart receives
		// them.
		JSONFileWriter.write(series, jsonfilename);
		logger.debug("<---- createMinMaxAvgDataJsonFile() days: " + days.size());
	}
}
