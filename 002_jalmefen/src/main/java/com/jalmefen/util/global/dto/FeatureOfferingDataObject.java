/*
 * Stores an offering's name, description and price as text, and parses the price into a number
 * only when asked.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One licence offering of the vendor's offerings file (xml/features.xsd): a feature with its
 * description and end price.
 */
public class FeatureOfferingDataObject implements Serializable {

	private static final long serialVersionUID = -3202818641392145571L;

	private String name;

	private String description;

	private String endprice;

	public FeatureOfferingDataObject(){
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEndprice() {
		return endprice;
	}

	public void setEndprice(String endprice) {
		this.endprice = endprice;
	}

	/**
	 * Parses anew on each call: "49.90" gives 49.90 with scale 2. A null price throws
	 * NullPointerException, and text that is not a number throws NumberFormatException.
	 */
	public BigDecimal getEndPriceAsBigDecimal() {
		return new BigDecimal(endprice);
	}

	@Override
	public String toString(){
		return name + "\t" + description + "\t" + endprice;
	}
}
