package com.jalmefen.sensors.businesslogic;

import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectForPartialDeletingDataObject;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.HistoGramSimpleSumDataObject;
import com.jalmefen.util.global.dto.JSPPrepDataDeletionTimeEstimateDTO;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksHistoValueFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Deleting part of a brick's values: by time range, above or below a value. The history of every
 * day that lost values is calculated anew.
 */
public class PrepareDataMngmntDeletePartly extends PrepareView {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(PrepareDataMngmntDeletePartly.class);

	/** what the user enters for a time range */
	public static final String INPUT_DATE_PATTERN = "yyyy-MM-dd HH:mm";

	/** how a time range is shown and posted back to confirm */
	public static final String READABLE_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Every brick with its count of values.
	 */
	public ArrayList<BricksDataObjectForPartialDeletingDataObject> readAllBricks() {
		BricksValueFacade bvf = new BricksValueFacade();
		ArrayList<BricksDataObjectForPartialDeletingDataObject> retval = new ArrayList<BricksDataObjectForPartialDeletingDataObject>();
		for (BricksDataObject bdo : new BricksFacade().findAllBricks()) {
			retval.add(new BricksDataObjectForPartialDeletingDataObject(bdo, bvf.countBrickValueByBrickUniqueID(bdo.getUniqueId())));
		}
		return retval;
	}

	/**
	 * The brick with this technical id and its count of values.
	 */
	public BricksDataObjectForPartialDeletingDataObject readBrick(String brickstuniqueId) {
		BricksDataObject bdo = new BricksFacade().findBrickByUniqueId(brickstuniqueId);
		if (bdo == null) {
			throw new BadDataInputRuntimeException("ERROR: NO BRICK WITH THE TECH ID [" + brickstuniqueId + "] FOUND");
		}
		return new BricksDataObjectForPartialDeletingDataObject(bdo, new BricksValueFacade().countBrickValueByBrickUniqueID(brickstuniqueId));
	}

	/**
	 * The history rows of the brick, one a day.
	 */
	public List<BricksHistoValueDataObject> readAllBrickValuesOfBrickPerDay(String brickstuniqueId) {
		return new BricksHistoValueFacade().findHistoryDataByBrickUniqueId(brickstuniqueId);
	}

	/**
	 * The distinct values of the brick with how often each was stored, lowest first.
	 */
	public Collection<HistoGramSimpleSumDataObject> readAllUniqueBrickValuesOfBrick(String brickstuniqueId) {
		ArrayList<HistoGramSimpleSumDataObject> retval = new ArrayList<HistoGramSimpleSumDataObject>();
		for (Object[] row : new BricksValueFacade().findUniqueBrickValuesWithCount(brickstuniqueId)) {
			retval.add(new HistoGramSimpleSumDataObject((BigDecimal) row[0], ((Number) row[1]).longValue()));
		}
		return retval;
	}

	/**
	 * How many values the brick has from start to end (both included, as yyyy-MM-dd HH:mm).
	 */
	public JSPPrepDataDeletionTimeEstimateDTO countDataPointsBetweenTwoDates(String brickstuniqueId, String start, String end) throws ParseException {
		Timestamp from = parse(start, INPUT_DATE_PATTERN);
		Timestamp to = parse(end, INPUT_DATE_PATTERN);
		SimpleDateFormat readable = new SimpleDateFormat(READABLE_DATE_PATTERN);
		return new JSPPrepDataDeletionTimeEstimateDTO(readable.format(from), readable.format(to), valuesBetween(brickstuniqueId, from, to).size());
	}

	public JSPPrepDataDeletionTimeEstimateDTO countBrickAboveValuesOfBrick(String brickstuniqueId, String value) {
		return new JSPPrepDataDeletionTimeEstimateDTO(null, null, new BricksValueFacade().findBrickValueAboveValue(brickstuniqueId, number(value)).size());
	}

	public JSPPrepDataDeletionTimeEstimateDTO countBrickBelowValuesOfBrick(String brickstuniqueId, String value) {
		return new JSPPrepDataDeletionTimeEstimateDTO(null, null, new BricksValueFacade().findBrickValueBelowValue(brickstuniqueId, number(value)).size());
	}

	/**
	 * Deletes the values the confirmed criterion hits (keys toDelete...Hidden of the confirm form;
	 * the time range comes in the readable pattern) and calculates the history of their days anew.
	 * Returns the count deleted.
	 */
	public int cleanUpData(HashMap<String, String> criteria) {
		String brickstuniqueId = criteria.get("toDeleteSelectedSensorReadableHidden");
		String criterion = criteria.get("toDeleteSelectedCriterionHidden");
		if (brickstuniqueId == null || brickstuniqueId.isEmpty() || new BricksFacade().findBrickByUniqueId(brickstuniqueId) == null) {
			throw new BadDataInputRuntimeException("ERROR: NO BRICK WITH THE TECH ID [" + brickstuniqueId + "] FOUND - NOTHING DELETED");
		}
		BricksValueFacade bvf = new BricksValueFacade();
		List<BricksValueDataObject> values;
		if ("time".equals(criterion)) {
			try {
				values = valuesBetween(brickstuniqueId, parse(criteria.get("toDeleteStartDateToDeleteReadableHidden"), READABLE_DATE_PATTERN),
						parse(criteria.get("toDeleteEndDateToDeleteReadableHidden"), READABLE_DATE_PATTERN));
			} catch (ParseException e) {
				throw new BadDataInputRuntimeException("ERROR: THE TIME RANGE TO DELETE IS NOT " + READABLE_DATE_PATTERN + " - NOTHING DELETED");
			}
		} else if ("valueAbove".equals(criterion)) {
			values = bvf.findBrickValueAboveValue(brickstuniqueId, number(criteria.get("toDeleteAboveValueToDeleteHidden")));
		} else if ("valueBelow".equals(criterion)) {
			values = bvf.findBrickValueBelowValue(brickstuniqueId, number(criteria.get("toDeleteBelowValueToDeleteHidden")));
		} else {
			throw new BadDataInputRuntimeException("ERROR: THE CRITERION [" + criterion + "] IS NOT time, valueAbove OR valueBelow - NOTHING DELETED");
		}
		if (!("" + values.size()).equals(criteria.get("toDeleteDisplayEsimatedValuesCountHidden"))) {
			logger.warn("WARNING: ESTIMATED [" + criteria.get("toDeleteDisplayEsimatedValuesCountHidden") + "] VALUES, NOW THE CRITERION HITS [" + values.size() + "]");
		}
		Set<String> days = new LinkedHashSet<String>();
		for (BricksValueDataObject bvdo : values) {
			days.add(obtainReadingDaysFromBrickValue(bvdo));
		}
		int retval = bvf.deleteBrickValues(values);
		for (String day : days) {
			recalcHistoricalData(day, brickstuniqueId);
		}
		logger.info("DELETED [" + retval + "] VALUES OF [" + brickstuniqueId + "] BY [" + criterion + "], DAYS RECALCULATED: " + days);
		return retval;
	}

	/**
	 * The day (yyyy-MM-dd) of the value, as the history keeps it.
	 */
	public String obtainReadingDaysFromBrickValue(BricksValueDataObject bvdo) {
		return new SimpleDateFormat("yyyy-MM-dd").format(bvdo.getCreatedtimestamp());
	}

	/**
	 * Calculates the history row of the brick (technical id) for this day (yyyy-MM-dd) anew.
	 */
	public void recalcHistoricalData(String day, String brickstuniqueId) {
		new DataHistoryProducer().produceHistorySingleDay(day, brickstuniqueId);
	}

	private List<BricksValueDataObject> valuesBetween(String brickstuniqueId, Timestamp from, Timestamp to) {
		BricksDataObject bdo = new BricksDataObject();
		bdo.setUniqueId(brickstuniqueId);
		return new BricksValueFacade().findBrickValueBetweenDates(bdo, from, to);
	}

	private static Timestamp parse(String date, String pattern) throws ParseException {
		if (date == null) {
			throw new ParseException("no date", 0);
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		return new Timestamp(format.parse(date.trim()).getTime());
	}

	private static BigDecimal number(String value) {
		try {
			return new BigDecimal(value.trim());
		} catch (RuntimeException e) {
			throw new BadDataInputRuntimeException("ERROR: [" + value + "] IS NOT A NUMBER");
		}
	}
}
