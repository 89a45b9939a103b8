package com.jalmefen.sensors.json;

import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.JSONHistoricalData;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

/**
 * The serial receiver's TransformDataToJasonFileFormat (module 003, which cannot see the history
 * rows of this module), continued by the transformation of the daily history into chart data.
 */
public class TransformDataToJasonFileFormat extends com.jalmefen.tmor.serial.json.TransformDataToJasonFileFormat {

	/**
	 * One row per history row (oldest first as given), x = start of its day in ms.
	 */
	public static JSONHistoricalData transformHistoricalData(List<BricksHistoValueDataObject> history, String brickstuniqueId) {
		JSONHistoricalData retval = new JSONHistoricalData(brickstuniqueId, history.size());
		for (int i = 0; i < history.size(); i++) {
			BricksHistoValueDataObject bhvdo = history.get(i);
			String x = "" + Timestamp.valueOf(bhvdo.getReadingday() + " 00:00:00").getTime();
			row(retval.getMin(), i, x, bhvdo.getMin());
			row(retval.getMax(), i, x, bhvdo.getMax());
			row(retval.getAvg(), i, x, bhvdo.getAvg());
			row(retval.getStddev(), i, x, bhvdo.getStddev());
			row(retval.getCount(), i, x, new BigDecimal(bhvdo.getReadingcount()));
			row(retval.getPrctl20(), i, x, bhvdo.getPrctl20());
			row(retval.getPrctl40(), i, x, bhvdo.getPrctl40());
			row(retval.getPrctl50(), i, x, bhvdo.getPrctl50());
			row(retval.getPrctl60(), i, x, bhvdo.getPrctl60());
			row(retval.getPrctl80(), i, x, bhvdo.getPrctl80());
		}
		return retval;
	}

	private static void row(String[][] data, int i, String x, BigDecimal value) {
		data[i][0] = x;
		data[i][1] = value == null ? null : value.toPlainString();
	}
}
