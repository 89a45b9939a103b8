package com.jalmefen.sensors.businesslogic;

import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.sensors.filetrigger.JSONFileWriter;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.CalibrationDataBag;
import com.jalmefen.util.global.dto.CalibrationDataObject;
import com.jalmefen.util.global.dto.CalibrationValueDataBagByBrick;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;
import com.jalmefen.util.global.dto.JSONBrickValueDataTimeSeries;
import com.tortario.serverside.hibernate.facade.CalibrationFacade;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The calibration page's charts and its computation. The calibration batch reads all bricks of a
 * running calibration in rounds. Per round the reference is the average or the median of the
 * bricks' readings, or the reading of the reference brick; a reading's calibration value is the
 * offset reference - reading (as the batch's CalibrationBatchImpl computes it).
 */
public class PrepareCalibrateView implements Serializable {

	private static final long serialVersionUID = -1690349434307914911L;

	private static Logger logger = Logger.getLogger(PrepareCalibrateView.class);

	/** in the template: the technical id of the brick */
	public static final String TEMPLATE_BRICK_ID = "BRICKID";

	/** the readings of one round, stored with the time of their request, lie within this time of the round's first one */
	static final long ROUND_MS = 60 * 1000;

	private CalibrationDataObject cdo;

	public PrepareCalibrateView(CalibrationDataObject cdo) {
		this.cdo = cdo;
	}

	/**
	 * For each selected brick, js/custom_calibration_&lt;techid&gt;.js made from the template
	 * js/&lt;templateName&gt; (BRICKID replaced), and its chart data.
	 * @return the script tags
	 */
	public ArrayList<String> prepareJSFiles(ArrayList<BricksDataObjectSelected> bricks, String templateName) {
		String jsdir = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION + "js" + File.separator;
		ArrayList<String> retval = new ArrayList<String>();
		try {
			String template = new String(Files.readAllBytes(new File(jsdir + templateName).toPath()), StandardCharsets.UTF_8);
			for (BricksDataObjectSelected bdos : bricks) {
				if (bdos.isSelected()) {
					String name = "custom_calibration_" + bdos.getUniqueId() + ".js";
					Files.write(new File(jsdir + name).toPath(), template.replace(TEMPLATE_BRICK_ID, bdos.getUniqueId()).getBytes(StandardCharsets.UTF_8));
					retval.add("<script src=\"js/" + name + "\"></script>");
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("ERROR: COULD NOT WRITE THE CALIBRATION CHARTS FROM TEMPLATE [" + jsdir + templateName + "]", e);
		}
		createJSONFiles(bricks);
		return retval;
	}

	/**
	 * data_calibration_&lt;techid&gt;.json for each selected brick: its readings of this
	 * calibration so far and the reference of their rounds.
	 */
	public void createJSONFiles(ArrayList<BricksDataObjectSelected> bricks) {
		CalibrationFacade cf = new CalibrationFacade();
		CalibrationDataBag bag = cf.findCalibrationByUniqueIdReturnBag(cdo.getUniqueId());
		if (bag == null) {
			logger.warn("NO CALIBRATION [" + cdo.getUniqueId() + "] STORED - NO CHARTS");
			return;
		}
		ArrayList<CalibrationValueDataBagByBrick> byBrick = cf.manipulateDataBags(bag, cf.findAllCalibrationValuesWithCalibrationValueNull());
		Map<CalibrationValueDataObject, BigDecimal> references = calculateReferences(byBrick, bag.getCalibration());
		for (CalibrationValueDataBagByBrick values : byBrick) {
			BricksDataObject brick = values.getBrick();
			JSONBrickValueDataTimeSeries readings = new JSONBrickValueDataTimeSeries(values.getValues().size(), "temperature", brick.getBrickuniqueid());
			JSONBrickValueDataTimeSeries reference = new JSONBrickValueDataTimeSeries(values.getValues().size(), "reference", "reference " + bag.getCalibration().getReference());
			for (CalibrationValueDataObject cvdo : values.getValues()) {
				readings.setDataInArray(0, "" + cvdo.getCreatedtimestamp().getTime());
				readings.setDataInArray(1, cvdo.getReadingvalue().toPlainString());
				if (references.get(cvdo) != null) {
					reference.setDataInArray(0, "" + cvdo.getCreatedtimestamp().getTime());
					reference.setDataInArray(1, references.get(cvdo).toPlainString());
				}
			}
			ArrayList<JSONBrickValueDataTimeSeries> content = new ArrayList<JSONBrickValueDataTimeSeries>();
			content.add(readings);
			content.add(reference);
			JSONFileWriter.write(content, "data_calibration_" + brick.getUniqueId() + ".json");
		}
	}

	/**
	 * Sets and stores the calibration value of each reading whose round has a reference.
	 */
	public void parseAndCalculateValuesINChronologicalOrder(ArrayList<CalibrationValueDataBagByBrick> byBrick, CalibrationDataObject calibration) {
		CalibrationFacade cf = new CalibrationFacade();
		int count = 0;
		for (Map.Entry<CalibrationValueDataObject, BigDecimal> entry : calculateReferences(byBrick, calibration).entrySet()) {
			if (entry.getValue() != null) {
				entry.getKey().setCalibrationvalue(entry.getValue().subtract(entry.getKey().getReadingvalue()));
				cf.updateCalibrationValue(entry.getKey());
				count++;
			}
		}
		logger.info("CALIBRATION [" + calibration.getUniqueId() + "] VALUES CALCULATED: " + count);
	}

	/**
	 * The reference of each reading's round: the readings of all bricks, oldest first, requested
	 * within ROUND_MS of the round's first reading (as the calibration batch counts them). Null when the
	 * reference brick has no reading in the round.
	 */
	private Map<CalibrationValueDataObject, BigDecimal> calculateReferences(ArrayList<CalibrationValueDataBagByBrick> byBrick, CalibrationDataObject calibration) {
		String reference = calibration.getReference();
		boolean average = "average".equals(reference);
		boolean median = "median".equals(reference);
		String referenceBrick = null;
		ArrayList<CalibrationValueDataObject> all = new ArrayList<CalibrationValueDataObject>();
		for (CalibrationValueDataBagByBrick values : byBrick) {
			all.addAll(values.getValues());
			if (reference.equals(values.getBrick().getBrickuniqueid()) || reference.equals(values.getBrick().getUniqueId())) {
				referenceBrick = values.getBrick().getUniqueId();
			}
		}
		if (!average && !median && referenceBrick == null) {
			throw new RuntimeException("ERROR: THE REFERENCE [" + reference + "] OF CALIBRATION [" + calibration.getUniqueId()
					+ "] IS NEITHER average, median NOR A BRICK OF IT");
		}
		Collections.sort(all, new Comparator<CalibrationValueDataObject>() {
			public int compare(CalibrationValueDataObject a, CalibrationValueDataObject b) {
				return a.getCreatedtimestamp().compareTo(b.getCreatedtimestamp());
			}
		});
		Map<CalibrationValueDataObject, BigDecimal> retval = new LinkedHashMap<CalibrationValueDataObject, BigDecimal>();
		int first = 0;
		while (first < all.size()) {
			int end = first;
			ArrayList<BigDecimal> round = new ArrayList<BigDecimal>();
			BigDecimal ref = null;
			while (end < all.size() && all.get(end).getCreatedtimestamp().getTime() - all.get(first).getCreatedtimestamp().getTime() < ROUND_MS) {
				round.add(all.get(end).getReadingvalue());
				if (all.get(end).getBrickstuniqueId().equals(referenceBrick)) {
					ref = all.get(end).getReadingvalue();
				}
				end++;
			}
			Collections.sort(round);
			if (average) {
				BigDecimal sum = BigDecimal.ZERO;
				for (BigDecimal v : round) {
					sum = sum.add(v);
				}
				ref = sum.divide(new BigDecimal(round.size()), 6, RoundingMode.HALF_UP);
			} else if (median) {
				int mid = round.size() / 2;
				ref = round.size() % 2 == 1 ? round.get(mid) : round.get(mid - 1).add(round.get(mid)).divide(new BigDecimal(2), 6, RoundingMode.HALF_UP);
			}
			for (int i = first; i < end; i++) {
				retval.put(all.get(i), ref);
			}
			first = end;
		}
		return retval;
	}
}
