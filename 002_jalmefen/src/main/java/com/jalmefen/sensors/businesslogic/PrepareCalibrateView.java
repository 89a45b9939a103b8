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

import org.apache.log4j.Logger;

/**
 * The calibration page's charts and its computation. The calibration batch reads all bricks of a
 * running calibration in rounds, so the i-th reading of each brick belongs to round i. Per round
 * the reference is the average or the median of the bricks' readings, or the reading of the
 * reference brick; a reading's calibration value is the offset reference - reading.
 */
public class PrepareCalibrateView implements Serializable {

	private static final long serialVersionUID = -1690349434307914911L;

	private static Logger logger = Logger.getLogger(PrepareCalibrateView.class);

	/** in the template: the technical id of the brick */
	public static final String TEMPLATE_BRICK_ID = "BRICKID";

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
	 * calibration so far and the reference of each round.
	 */
	public void createJSONFiles(ArrayList<BricksDataObjectSelected> bricks) {
		CalibrationFacade cf = new CalibrationFacade();
		CalibrationDataBag bag = cf.findCalibrationByUniqueIdReturnBag(cdo.getUniqueId());
		if (bag == null) {
			logger.warn("NO CALIBRATION [" + cdo.getUniqueId() + "] STORED - NO CHARTS");
			return;
		}
		ArrayList<CalibrationValueDataBagByBrick> byBrick = cf.manipulateDataBags(bag, cf.findAllCalibrationValuesWithCalibrationValueNull());
		BigDecimal[] references = calculateReferences(byBrick, bag.getCalibration());
		for (CalibrationValueDataBagByBrick values : byBrick) {
			BricksDataObject brick = values.getBrick();
			JSONBrickValueDataTimeSeries readings = new JSONBrickValueDataTimeSeries(values.getValues().size(), "temperature", brick.getBrickuniqueid());
			JSONBrickValueDataTimeSeries reference = new JSONBrickValueDataTimeSeries(references.length, "reference", "reference " + bag.getCalibration().getReference());
			for (int i = 0; i < values.getValues().size(); i++) {
				CalibrationValueDataObject cvdo = values.getValues().get(i);
				readings.setDataInArray(0, "" + cvdo.getCreatedtimestamp().getTime());
				readings.setDataInArray(1, cvdo.getReadingvalue().toPlainString());
				if (i < references.length) {
					reference.setDataInArray(0, "" + cvdo.getCreatedtimestamp().getTime());
					reference.setDataInArray(1, references[i].toPlainString());
				}
			}
			ArrayList<JSONBrickValueDataTimeSeries> content = new ArrayList<JSONBrickValueDataTimeSeries>();
			content.add(readings);
			content.add(reference);
			JSONFileWriter.write(content, "data_calibration_" + brick.getUniqueId() + ".json");
		}
	}

	/**
	 * Sets and stores the calibration value of each reading that has a partner in every brick;
	 * readings of an unfinished round stay without one.
	 */
	public void parseAndCalculateValuesINChronologicalOrder(ArrayList<CalibrationValueDataBagByBrick> byBrick, CalibrationDataObject calibration) {
		BigDecimal[] references = calculateReferences(byBrick, calibration);
		CalibrationFacade cf = new CalibrationFacade();
		for (CalibrationValueDataBagByBrick values : byBrick) {
			for (int i = 0; i < references.length; i++) {
				CalibrationValueDataObject cvdo = values.getValues().get(i);
				cvdo.setCalibrationvalue(references[i].subtract(cvdo.getReadingvalue()));
				cf.updateCalibrationValue(cvdo);
			}
			logger.info("CALIBRATION [" + calibration.getUniqueId() + "] BRICK [" + values.getBrick().getBrickuniqueid() + "] ROUNDS " + references.length);
		}
	}

	/**
	 * The reference of each complete round.
	 */
	private BigDecimal[] calculateReferences(ArrayList<CalibrationValueDataBagByBrick> byBrick, CalibrationDataObject calibration) {
		int rounds = byBrick.isEmpty() ? 0 : Integer.MAX_VALUE;
		CalibrationValueDataBagByBrick referenceBrick = null;
		for (CalibrationValueDataBagByBrick values : byBrick) {
			rounds = Math.min(rounds, values.getValues().size());
			BricksDataObject brick = values.getBrick();
			if (calibration.getReference().equals(brick.getBrickuniqueid()) || calibration.getReference().equals(brick.getUniqueId())) {
				referenceBrick = values;
			}
		}
		boolean average = "average".equals(calibration.getReference());
		boolean median = "median".equals(calibration.getReference());
		if (!average && !median && referenceBrick == null) {
			throw new RuntimeException("ERROR: THE REFERENCE [" + calibration.getReference() + "] OF CALIBRATION [" + calibration.getUniqueId()
					+ "] IS NEITHER average, median NOR A BRICK OF IT");
		}
		BigDecimal[] retval = new BigDecimal[rounds];
		for (int i = 0; i < rounds; i++) {
			ArrayList<BigDecimal> round = new ArrayList<BigDecimal>();
			for (CalibrationValueDataBagByBrick values : byBrick) {
				round.add(values.getValues().get(i).getReadingvalue());
			}
			if (average) {
				BigDecimal sum = BigDecimal.ZERO;
				for (BigDecimal v : round) {
					sum = sum.add(v);
				}
				retval[i] = sum.divide(new BigDecimal(round.size()), 6, RoundingMode.HALF_UP);
			} else if (median) {
				Collections.sort(round);
				int mid = round.size() / 2;
				retval[i] = round.size() % 2 == 1 ? round.get(mid)
						: round.get(mid - 1).add(round.get(mid)).divide(new BigDecimal(2), 6, RoundingMode.HALF_UP);
			} else {
				retval[i] = referenceBrick.getValues().get(i).getReadingvalue();
			}
		}
		return retval;
	}
}
