/*
 * Builds the data behind a brick's value pages. It reads the brick and its values through the
 * facades and turns them into series of x/y text pairs. It writes each chart's JSON through
 * JSONFileWriter and a matching one-line script through writeJSFile. Every file name and element
 * id is built from the same converted id, so a script written by a createJSFiles or chart call
 * finds its data only if the matching createJsonFile call has run. prepareHistogram draws on
 * HistogramCalculator and, for digital bricks, adds the time spent in each state, worked out from
 * the gaps between consecutive values.
 */
package com.jalmefen.sensors.businesslogic;

import com.jalmefen.sensors.adc.ADCDataMapperSingleton;
import com.jalmefen.sensors.config.CONTSTANTINTERFACE;
import com.jalmefen.sensors.filetrigger.JSONFileWriter;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.ADCMapperDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.HistoGramDataObject;
import com.jalmefen.util.global.dto.HistoGramWrapperDataObject;
import com.jalmefen.util.global.dto.JSONBrickValueDataTimeSeries;
import com.jalmefen.util.global.dto.JSPValuesViewCompositeDataObject;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The values page of one brick (technical id) and the value charts of the chart page. Each chart
 * is a JSON file in the doc root and a script js/custom_brickvalue_..._<JS id>.js that draws it
 * into the element with the id brickvalue_..._<JS id>.
 */
public class PrepareValuesView extends PrepareView {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(PrepareValuesView.class);

	/**
	 * Turns a millisecond span into hours: 9,000,000 ms / 3,600,000 = 2.5 h.
	 */
	private static final double HOUR_MS = 60d * 60 * 1000;

	/**
	 * The brick and its values, newest first.
	 */
	public JSPValuesViewCompositeDataObject listAllValuesForBrick(String brickuniqueId) {
		// The reversal is done on a copy, so the facade's list keeps its order; the facade's
		// oldest-first order becomes newest first here.
		List<BricksValueDataObject> values = new ArrayList<BricksValueDataObject>(new BricksValueFacade().findBrickValueByBrickUniqueID(brickuniqueId));
		Collections.reverse(values);
		return new JSPValuesViewCompositeDataObject(new BricksFacade().findBrickByUniqueId(brickuniqueId), values);
	}

	/**
	 * Writes data_brickvalue_<JS id>.json, the values over time; returns their number.
	 */
	public int createJsonFileBrickValue(String brickuniqueId) {
		BricksDataObject bdo = new BricksFacade().findBrickByUniqueId(brickuniqueId);
		List<BricksValueDataObject> values = values(brickuniqueId);
		JSONBrickValueDataTimeSeries series = new JSONBrickValueDataTimeSeries(values.size(), bdo.getBricktype(), bdo.getBrickuniqueid());
		// Each point sets x, then y. x is the creation time in epoch milliseconds and y is the
		// reading in plain notation, so 1E+3 is written as 1000.
		for (BricksValueDataObject bvdo : values) {
			series.setDataInArray(0, "" + bvdo.getCreatedtimestamp().getTime());
			series.setDataInArray(1, bvdo.getReadingvalue().toPlainString());
		}
		write("data_brickvalue_" + jsid(brickuniqueId) + ".json", series);
		return values.size();
	}

	/**
	 * Writes data_brickvalue_adc_<JS id>.json: the raw ADC values and the values the brick's mapper
	 * makes of them; returns their number.
	 */
	public int createJsonFileBrickValueADC(String brickuniqueId) {
		BricksDataObject bdo = new BricksFacade().findBrickByUniqueId(brickuniqueId);
		// The brick's final mapper supplies the reading type that names the second series and the
		// points that each raw value is translated through.
		ADCMapperDataObject mapper = ADCDataMapperSingleton.getInstance().getFinalMapperForBrick(brickuniqueId);
		String readingtype = mapper.getReadingtype();
		List<BricksValueDataObject> values = values(brickuniqueId);
		JSONBrickValueDataTimeSeries raw = new JSONBrickValueDataTimeSeries(values.size(), bdo.getBricktype(), "ADC " + bdo.getBrickuniqueid());
		JSONBrickValueDataTimeSeries mapped = new JSONBrickValueDataTimeSeries(values.size(), readingtype, readingtype + " " + bdo.getBrickuniqueid());
		for (BricksValueDataObject bvdo : values) {
			// Raw and mapped points share one x, so the two lines line up in time.
			String x = "" + bvdo.getCreatedtimestamp().getTime();
			raw.setDataInArray(0, x);
			raw.setDataInArray(1, bvdo.getReadingvalue().toPlainString());
			mapped.setDataInArray(0, x);
			mapped.setDataInArray(1, ADCDataMapperSingleton.translate(mapper.getPoints(), bvdo.getReadingvalue()).toPlainString());
		}
		write("data_brickvalue_adc_" + jsid(brickuniqueId) + ".json", raw, mapped);
		return values.size();
	}

	public void createJSFilesForBrickValueList(String brickuniqueId) {
		// The list chart reads the JSON written by createJsonFileBrickValue, so that call must run
		// first.
		chart("brickvalue_" + jsid(brickuniqueId), "data_brickvalue_" + jsid(brickuniqueId) + ".json", "line");
	}

	public void createJSFilesForZoomBrickValueList(String brickuniqueId) {
		// Draws the same JSON as the list chart into the zoom element; only the element id and the
		// script name differ.
		chart("brickvalue_data_zoom_" + jsid(brickuniqueId), "data_brickvalue_" + jsid(brickuniqueId) + ".json", "line");
	}

	/**
	 * The zoom chart of an ADC brick with a mapper: raw and mapped values in one chart.
	 */
	public void createJSFilesForZoomBrickValueADCList(String brickuniqueId) {
		// Writes the same script name as createJSFilesForZoomBrickValueList. Whichever of the two
		// runs last decides whether the zoom chart shows plain values or raw and mapped ones.
		chart("brickvalue_data_zoom_" + jsid(brickuniqueId), "data_brickvalue_adc_" + jsid(brickuniqueId) + ".json", "line");
	}

	/**
	 * Writes the histogram and the probability density of the brick's values. For a digital brick
	 * (type 01) also the time it spent in each state (custom_brickvalue_timeweight_<JS id>.js) and,
	 * per state, in each day; returns the names of those per state scripts, or null for any other
	 * brick.
	 */
	public ArrayList<String> prepareHistogram(String brickuniqueId) {
		BricksDataObject bdo = new BricksFacade().findBrickByUniqueId(brickuniqueId);
		String jsid = jsid(brickuniqueId);
		HistoGramWrapperDataObject histo = new HistogramCalculator(bdo).getHistogram();
		ArrayList<HistoGramDataObject> bins = histo.getDatapoints();
		JSONBrickValueDataTimeSeries counts = new JSONBrickValueDataTimeSeries(bins.size(), bdo.getBricktype(), "values per class");
		JSONBrickValueDataTimeSeries density = new JSONBrickValueDataTimeSeries(bins.size(), bdo.getBricktype(), "probability density");
		for (HistoGramDataObject bin : bins) {
			// Locale.ROOT keeps a dot as the decimal separator whatever the server locale, so a
			// bin label of 2.5 becomes 2.50.
			String label = String.format(Locale.ROOT, "%.2f", bin.getBinlabel());
			counts.setDataInArray(0, label);
			counts.setDataInArray(1, "" + bin.getCount());
			density.setDataInArray(0, label);
			density.setDataInArray(1, "" + bin.getProbdensity());
		}
		write("data_brickvalue_histo_" + jsid + ".json", counts);
		chart("brickvalue_histo_" + jsid, "data_brickvalue_histo_" + jsid + ".json", "bar");
		write("data_brickvalue_probabilitydensity_" + jsid + ".json", density);
		chart("brickvalue_probabilitydensity_" + jsid, "data_brickvalue_probabilitydensity_" + jsid + ".json", "line");

		// Comparing from the constant's side sends a brick without a type to the null return
		// instead of throwing.
		if (!CONTSTANTINTERFACE.BRICK_TYPE_DIGITAL_IO.equals(bdo.getBricktype())) {
			return null;
		}
		return prepareTimeWeight(bdo, jsid);
	}

	/**
	 * A state lasts from its value to the next value (the last one until now) and counts for the day
	 * it began.
	 */
	private ArrayList<String> prepareTimeWeight(BricksDataObject bdo, String jsid) {
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		Map<String, Double> hoursByState = new TreeMap<String, Double>();
		// The TreeMaps sort states as text and days as yyyy-MM-dd strings, which puts the days in
		// date order too.
		Map<String, Map<String, Double>> hoursByStateAndDay = new TreeMap<String, Map<String, Double>>();
		List<BricksValueDataObject> values = values(bdo.getUniqueId());
		for (int i = 0; i < values.size(); i++) {
			BricksValueDataObject bvdo = values.get(i);
			// Example: values at 10:00 (1), 12:30 (0) and 13:00 (1), with now at 14:00, give state
			// 1 2.5 h + 1 h = 3.5 h and state 0 0.5 h.
			long end = i + 1 < values.size() ? values.get(i + 1).getCreatedtimestamp().getTime() : System.currentTimeMillis();
			double hours = (end - bvdo.getCreatedtimestamp().getTime()) / HOUR_MS;
			// Stripping trailing zeros makes 1.00 and 1 the same state key, 1.
			String state = bvdo.getReadingvalue().stripTrailingZeros().toPlainString();
			hoursByState.merge(state, hours, Double::sum);
			if (!hoursByStateAndDay.containsKey(state)) {
				hoursByStateAndDay.put(state, new TreeMap<String, Double>());
			}
			hoursByStateAndDay.get(state).merge(dayFormat.format(bvdo.getCreatedtimestamp()), hours, Double::sum);
		}

		JSONBrickValueDataTimeSeries total = new JSONBrickValueDataTimeSeries(hoursByState.size(), bdo.getBricktype(), "hours per state");
		for (Map.Entry<String, Double> e : hoursByState.entrySet()) {
			total.setDataInArray(0, e.getKey());
			// Hours are written with three decimals and a dot, as in 3.500.
			total.setDataInArray(1, String.format(Locale.ROOT, "%.3f", e.getValue()));
		}
		write("data_brickvalue_timeweight_" + jsid + ".json", total);
		chart("brickvalue_timeweight_" + jsid, "data_brickvalue_timeweight_" + jsid + ".json", "bar");

		ArrayList<String> retval = new ArrayList<String>();
		for (Map.Entry<String, Map<String, Double>> state : hoursByStateAndDay.entrySet()) {
			// The state key goes into the file and element names, so each state gets its own JSON,
			// script and chart element.
			String key = jsid + "_" + state.getKey();
			JSONBrickValueDataTimeSeries days = new JSONBrickValueDataTimeSeries(state.getValue().size(), bdo.getBricktype(), "hours per day in state " + state.getKey());
			for (Map.Entry<String, Double> e : state.getValue().entrySet()) {
				days.setDataInArray(0, e.getKey());
				days.setDataInArray(1, String.format(Locale.ROOT, "%.3f", e.getValue()));
			}
			write("data_brickvalue_timeweight_" + key + ".json", days);
			chart("brickvalue_timeweight_" + key, "data_brickvalue_timeweight_" + key + ".json", "bar");
			// Only the per-state script names are returned; the script of the total chart is not
			// in the list.
			retval.add("custom_brickvalue_timeweight_" + key + ".js");
		}
		logger.info("TIME WEIGHT OF [" + bdo.getUniqueId() + "] " + hoursByState);
		return retval;
	}

	/**
	 * Copied into an ArrayList, so prepareTimeWeight can read the next value by index.
	 */
	private static List<BricksValueDataObject> values(String brickuniqueId) {
		return new ArrayList<BricksValueDataObject>(new BricksValueFacade().findBrickValueByBrickUniqueID(brickuniqueId));
	}

	/**
	 * One id conversion for all names keeps the JSON files, scripts and element ids matching.
	 */
	private static String jsid(String id) {
		return new IDGenerator().comformIDToJS(id);
	}

	/**
	 * Any number of series become one JSON list in the order given, such as the raw and mapped
	 * pair of the ADC chart.
	 */
	private static void write(String jsonfilename, JSONBrickValueDataTimeSeries... series) {
		ArrayList<JSONBrickValueDataTimeSeries> content = new ArrayList<JSONBrickValueDataTimeSeries>();
		Collections.addAll(content, series);
		JSONFileWriter.write(content, jsonfilename);
	}

	/**
	 * js/custom_<elementid>.js draws the JSON file into the element.
	 */
	private void chart(String elementid, String jsonfilename, String kind) {
		// Example: chart("brickvalue_histo_X", "data_brickvalue_histo_X.json", "bar") writes
		// js/custom_brickvalue_histo_X.js containing tmorChart('brickvalue_histo_X',
		// 'data_brickvalue_histo_X.json', 'bar');.
		writeJSFile("custom_" + elementid + ".js", "tmorChart('" + elementid + "', '" + jsonfilename + "', '" + kind + "');\n");
	}
}
