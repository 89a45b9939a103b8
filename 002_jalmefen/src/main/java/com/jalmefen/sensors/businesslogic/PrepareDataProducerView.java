/*
 * Counts the stored values of each brick and ranks the bricks by that count. It writes the top
 * ranks, plus one bar for all the rest, as a bar-chart data file and its chart script. It returns
 * a summary with every producer, the earliest and latest value time, and the total count. The
 * script is written through the inherited writeJSFile.
 */
package com.jalmefen.sensors.businesslogic;

import com.jalmefen.sensors.filetrigger.JSONFileWriter;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.DataProducerDataObject;
import com.jalmefen.util.global.dto.DataProducerSummaryDataObject;
import com.jalmefen.util.global.dto.JSONBrickValueDataTimeSeries;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The data producers page: which brick delivered how many values.
 */
public class PrepareDataProducerView extends PrepareView {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(PrepareDataProducerView.class);

	public static final String DATAPRODUCERS_TOP = "dataproducers_top";

	/**
	 * Writes data_dataproducers_top.json, the values of the top producers and of all others as bars,
	 * and js/custom_dataproducers_top.js drawing it into dataproducers_top. With no values at all
	 * there is nothing to show: IndexOutOfBoundsException.
	 */
	public DataProducerSummaryDataObject createJsonFileDataPointsTotalForTop(int top) {
		BricksValueFacade bvf = new BricksValueFacade();
		ArrayList<DataProducerDataObject> producers = new ArrayList<DataProducerDataObject>();
		long total = 0;
		Timestamp start = null;
		Timestamp end = null;
		for (BricksDataObject bdo : new BricksFacade().findAllBricks()) {
			long count = bvf.countBrickValueByBrickUniqueID(bdo.getUniqueId());
			// Bricks without values are left out of the ranking, and the oldest and last values
			// are only looked up for bricks that have some.
			if (count < 1) {
				continue;
			}
			producers.add(new DataProducerDataObject(bdo, count));
			total += count;
			Timestamp first = bvf.findBrickValueOldestByBrickUniqueID(bdo.getUniqueId()).getCreatedtimestamp();
			Timestamp last = bvf.findLastBrickValueForBrick(bdo.getUniqueId()).getCreatedtimestamp();
			// Across all bricks, start keeps the earliest first-value time and end keeps the
			// latest last-value time.
			start = (start == null || first.before(start)) ? first : start;
			end = (end == null || last.after(end)) ? last : end;
		}
		// Without this check, start and end would stay null and the summary would fail.
		if (producers.isEmpty()) {
			throw new IndexOutOfBoundsException("NO DATA POINTS AVAILABLE");
		}
		// Sorts by count, highest first; List.sort is stable, so bricks with equal counts keep the
		// order of findAllBricks.
		producers.sort((a, b) -> Long.compare(b.getDatapoints(), a.getDatapoints()));

		// With counts 50, 30 and 20 (total 100) and top 2, the bars are 50, 30 and others 20. With
		// top 5, all three are shown and there is no others bar.
		int shown = Math.min(top, producers.size());
		// The extra slot leaves room for the others bar.
		JSONBrickValueDataTimeSeries series = new JSONBrickValueDataTimeSeries(shown + 1, "datapoints", "top " + shown + " of " + producers.size() + " producers");
		long others = total;
		for (DataProducerDataObject p : producers.subList(0, shown)) {
			series.setDataInArray(0, p.getBrick().getBrickuniqueid());
			series.setDataInArray(1, "" + p.getDatapoints());
			others -= p.getDatapoints();
		}
		if (shown < producers.size()) {
			series.setDataInArray(0, "others");
			series.setDataInArray(1, "" + others);
		}
		ArrayList<JSONBrickValueDataTimeSeries> content = new ArrayList<JSONBrickValueDataTimeSeries>();
		content.add(series);
		JSONFileWriter.write(content, "data_" + DATAPRODUCERS_TOP + ".json");
		writeJSFile("custom_" + DATAPRODUCERS_TOP + ".js", "tmorChart('" + DATAPRODUCERS_TOP + "', 'data_" + DATAPRODUCERS_TOP + ".json', 'bar');\n");
		logger.info("DATA PRODUCERS [" + producers.size() + "] VALUES [" + total + "] TOP [" + shown + "]");
		// The Timestamps are returned as plain Dates with the same millisecond value.
		return new DataProducerSummaryDataObject(producers, new Date(start.getTime()), new Date(end.getTime()), total);
	}
}
