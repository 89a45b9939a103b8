package com.jalmefen.sensors.adc;

import com.jalmefen.util.global.dto.ADCMapperDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.NmBrickADCMapperDataObject;
import com.tortario.serverside.hibernate.facade.ADCMapperFacade;
import com.tortario.serverside.hibernate.facade.BricksFacade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import org.apache.log4j.Logger;

/**
 * The ADC mappers of the database: a raw ADC reading of a brick becomes the value of the mapper's
 * reading type by straight lines between the mapper's points. The tables are read on every call,
 * so mappers entered while the program runs count at once.
 */
public class ADCDataMapperSingleton {

	private static Logger logger = Logger.getLogger(ADCDataMapperSingleton.class);

	private static ADCDataMapperSingleton instance = null;

	private ADCDataMapperSingleton() {
	}

	public static synchronized ADCDataMapperSingleton getInstance() {
		if (instance == null) {
			instance = new ADCDataMapperSingleton();
		}
		return instance;
	}

	/**
	 * Each mapper once.
	 */
	public ArrayList<ADCMapperDataObject> getUniqueMappers() {
		return new ArrayList<ADCMapperDataObject>(new ADCMapperFacade().findAllMappers());
	}

	/**
	 * Each link of a mapper to a brick, oldest first: the mapper with the brick's technical id and
	 * label.
	 */
	public ArrayList<ADCMapperDataObject> getMappers() {
		ADCMapperFacade mf = new ADCMapperFacade();
		Map<String, ADCMapperDataObject> mappers = new HashMap<String, ADCMapperDataObject>();
		for (ADCMapperDataObject m : mf.findAllMappers()) {
			mappers.put(m.getUniqueId(), m);
		}
		BricksFacade bf = new BricksFacade();
		ArrayList<ADCMapperDataObject> retval = new ArrayList<ADCMapperDataObject>();
		for (NmBrickADCMapperDataObject link : mf.findAllBrickMapperLinks()) {
			ADCMapperDataObject m = mappers.get(link.getMapperuniqueId());
			if (m == null) {
				logger.warn("WARNING: LINK [" + link + "] NAMES NO MAPPER - CHECK TABLES nmbrickadcmappert, adcmappert");
				continue;
			}
			ADCMapperDataObject entry = new ADCMapperDataObject(m);
			entry.setBricksuniqueId(link.getBricksuniqueId());
			BricksDataObject bdo = bf.findBrickByUniqueId(link.getBricksuniqueId());
			entry.setBrickLabel(bdo == null ? link.getBricksuniqueId() : bdo.getBrickuniqueid());
			retval.add(entry);
		}
		return retval;
	}

	/**
	 * The mappers linked to the brick, oldest link first.
	 */
	public ArrayList<ADCMapperDataObject> getMappersForBrick(BricksDataObject bdo) {
		ArrayList<ADCMapperDataObject> retval = new ArrayList<ADCMapperDataObject>();
		for (ADCMapperDataObject m : getMappers()) {
			if (bdo.getUniqueId().equals(m.getBricksuniqueId())) {
				retval.add(m);
			}
		}
		return retval;
	}

	/**
	 * The mapper in use for the brick (technical id): the one linked last; null when it has none.
	 */
	public ADCMapperDataObject getFinalMapperForBrick(String brickstuniqueId) {
		BricksDataObject bdo = new BricksDataObject();
		bdo.setUniqueId(brickstuniqueId);
		ArrayList<ADCMapperDataObject> all = getMappersForBrick(bdo);
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	/**
	 * The reading value translated by the brick's mapper; null when the brick has no mapper or the
	 * mapper no points.
	 */
	public BigDecimal calculateADCTranslatedValue(BricksValueDataObject bvdo, BricksDataObject bdo) {
		ADCMapperDataObject m = getFinalMapperForBrick(bdo.getUniqueId());
		if (m == null || m.getPoints().isEmpty()) {
			logger.info("NO ADC MAPPER (OR NO POINTS) FOR BRICK [" + bdo.getUniqueId() + "]");
			return null;
		}
		return translate(m.getPoints(), bvdo.getReadingvalue());
	}

	/**
	 * Straight line through the two points around x; below the first or above the last point the
	 * first or last line goes on. One point alone gives its value.
	 */
	public static BigDecimal translate(SortedMap<BigDecimal, BigDecimal> points, BigDecimal x) {
		BigDecimal[] xs = points.keySet().toArray(new BigDecimal[0]);
		if (xs.length == 1) {
			return points.get(xs[0]);
		}
		int i = 1;
		while (i < xs.length - 1 && x.compareTo(xs[i]) > 0) {
			i++;
		}
		BigDecimal x0 = xs[i - 1];
		BigDecimal x1 = xs[i];
		BigDecimal y0 = points.get(x0);
		BigDecimal y1 = points.get(x1);
		BigDecimal slope = y1.subtract(y0).divide(x1.subtract(x0), 12, RoundingMode.HALF_UP);
		return y0.add(slope.multiply(x.subtract(x0))).setScale(6, RoundingMode.HALF_UP);
	}
}
