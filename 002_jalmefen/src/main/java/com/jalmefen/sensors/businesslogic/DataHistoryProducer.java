package com.jalmefen.sensors.businesslogic;

import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksHistoValueFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The historical data: per brick and day the count, minimum, maximum, average, standard deviation
 * and the 20/40/50/60/80 percentiles of its values (table bricks_value_history).
 */
public class DataHistoryProducer {

	private static Logger logger = Logger.getLogger(DataHistoryProducer.class);

	private static final int SCALE = 6;

	/**
	 * Every brick, see produceHistory(BricksDataObject). Returns the count of rows written.
	 */
	public int produceHistory() {
		int retval = 0;
		for (BricksDataObject bdo : new BricksFacade().findAllBricks()) {
			retval += produceHistory(bdo);
		}
		logger.info("HISTORY ROWS WRITTEN: " + retval);
		return retval;
	}

	/**
	 * Compares the brick's values with its history: each finished day (before today) that has
	 * values but no history row gets one. Returns the count of rows written.
	 */
	public int produceHistory(BricksDataObject bdo) {
		BricksHistoValueFacade bhvf = new BricksHistoValueFacade();
		Set<String> done = new HashSet<String>();
		for (BricksHistoValueDataObject bhvdo : bhvf.findHistoryDataByBrickUniqueId(bdo.getUniqueId())) {
			done.add(bhvdo.getReadingday());
		}
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		int retval = 0;
		for (Map.Entry<String, List<BigDecimal>> day : valuesByDay(new BricksValueFacade().findBrickValueByBrickUniqueID(bdo.getUniqueId())).entrySet()) {
			if (day.getKey().compareTo(today) < 0 && !done.contains(day.getKey())) {
				bhvf.createHistoValue(calculate(bdo.getUniqueId(), day.getKey(), day.getValue()));
				retval++;
			}
		}
		logger.debug("HISTORY ROWS WRITTEN FOR [" + bdo.getBrickuniqueid() + "]: " + retval);
		return retval;
	}

	/**
	 * Calculates one day (yyyy-MM-dd) of the brick with this technical id anew, replacing its row.
	 */
	public void produceHistorySingleDay(String day, String brickstuniqueId) {
		BricksHistoValueFacade bhvf = new BricksHistoValueFacade();
		bhvf.deleteHistoryDataByBrickUniqueIdAndDate(brickstuniqueId, day);
		List<BigDecimal> values = valuesByDay(new BricksValueFacade().findBrickValueByBrickUniqueIDAndDate(brickstuniqueId, day)).get(day);
		if (values != null) {
			bhvf.createHistoValue(calculate(brickstuniqueId, day, values));
		}
	}

	private static Map<String, List<BigDecimal>> valuesByDay(Iterable<BricksValueDataObject> values) {
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		Map<String, List<BigDecimal>> retval = new LinkedHashMap<String, List<BigDecimal>>();
		for (BricksValueDataObject bvdo : values) {
			String day = dayFormat.format(bvdo.getCreatedtimestamp());
			if (!retval.containsKey(day)) {
				retval.put(day, new ArrayList<BigDecimal>());
			}
			retval.get(day).add(bvdo.getReadingvalue());
		}
		return retval;
	}

	private static BricksHistoValueDataObject calculate(String brickstuniqueId, String day, List<BigDecimal> values) {
		List<BigDecimal> sorted = new ArrayList<BigDecimal>(values);
		Collections.sort(sorted);
		int n = sorted.size();
		BigDecimal sum = BigDecimal.ZERO;
		for (BigDecimal v : sorted) {
			sum = sum.add(v);
		}
		BigDecimal avg = sum.divide(new BigDecimal(n), MathContext.DECIMAL64);
		double squares = 0;
		for (BigDecimal v : sorted) {
			double d = v.subtract(avg).doubleValue();
			squares += d * d;
		}
		BricksHistoValueDataObject retval = new BricksHistoValueDataObject();
		retval.setBrickstuniqueId(brickstuniqueId);
		retval.setReadingday(day);
		retval.setReadingcount(n);
		retval.setMin(sorted.get(0));
		retval.setMax(sorted.get(n - 1));
		retval.setAvg(avg.setScale(SCALE, RoundingMode.HALF_UP));
		retval.setStddev(new BigDecimal(Math.sqrt(squares / n)).setScale(SCALE, RoundingMode.HALF_UP));
		retval.setPrctl20(percentile(sorted, 20));
		retval.setPrctl40(percentile(sorted, 40));
		retval.setPrctl50(percentile(sorted, 50));
		retval.setPrctl60(percentile(sorted, 60));
		retval.setPrctl80(percentile(sorted, 80));
		return retval;
	}

	/**
	 * Nearest rank: the smallest value with at least p percent of the values at or below it.
	 */
	private static BigDecimal percentile(List<BigDecimal> sorted, int p) {
		int rank = (int) Math.ceil(p / 100.0 * sorted.size());
		return sorted.get(Math.max(rank, 1) - 1);
	}
}
