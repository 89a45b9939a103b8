package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * An ADC mapper (table adcmappert): the curve that turns a brick's raw ADC reading into the value
 * of its reading type, given as points raw value -> mapped value (table adcvaluemappert). As the
 * views list it, it also names the brick it is linked to (table nmbrickadcmappert).
 */
public class ADCMapperDataObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uniqueId;

	private String readingtype;

	private String description;

	private SortedMap<BigDecimal, BigDecimal> points = new TreeMap<BigDecimal, BigDecimal>();

	// not stored with the mapper: the linked brick (technical id) and its label
	private String bricksuniqueId;

	private String brickLabel;

	public ADCMapperDataObject() {
	}

	public ADCMapperDataObject(ADCMapperDataObject m) {
		setUniqueId(m.getUniqueId());
		setReadingtype(m.getReadingtype());
		setDescription(m.getDescription());
		setPoints(new TreeMap<BigDecimal, BigDecimal>(m.getPoints()));
		setBricksuniqueId(m.getBricksuniqueId());
		setBrickLabel(m.getBrickLabel());
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getReadingtype() {
		return readingtype;
	}

	public void setReadingtype(String readingtype) {
		this.readingtype = readingtype;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public SortedMap<BigDecimal, BigDecimal> getPoints() {
		return points;
	}

	public void setPoints(SortedMap<BigDecimal, BigDecimal> points) {
		this.points = points;
	}

	public String getBricksuniqueId() {
		return bricksuniqueId;
	}

	public void setBricksuniqueId(String bricksuniqueId) {
		this.bricksuniqueId = bricksuniqueId;
	}

	public String getBrickLabel() {
		return brickLabel;
	}

	public void setBrickLabel(String brickLabel) {
		this.brickLabel = brickLabel;
	}

	@Override
	public String toString() {
		return (uniqueId + "\t" + readingtype + "\t" + description + "\tBRICK: " + bricksuniqueId + "\tPOINTS: " + points);
	}
}
