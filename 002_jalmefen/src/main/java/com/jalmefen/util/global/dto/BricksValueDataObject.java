/*
 * Carries one reading of a brick: its time stamp, reading type, the value as read and a translated
 * value kept beside it, plus an input type. Only a no-arg constructor and setters exist, so every
 * field starts null and is filled one at a time. The class does no conversion itself; both values
 * are stored as given.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * One row of table bricksvaluet: a reading of a brick; brickstuniqueId is the technical id of the brick.
 */
public class BricksValueDataObject implements Serializable {

	private static final long serialVersionUID = 1096596248587202663L;

	private String uniqueId;

	/**
	 * The brick's technical id, not its radio address form.
	 */
	private String brickstuniqueId;

	private Timestamp createdtimestamp;

	private String readingtype;

	/**
	 * The value as read, kept as BigDecimal so its digits stay exact.
	 */
	private BigDecimal readingvalue;

	/**
	 * Stored beside the raw value rather than in its place, so both stay available.
	 */
	private BigDecimal translatedvalue;

	private String inputtype;

	public BricksValueDataObject(){
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getBrickstuniqueId() {
		return brickstuniqueId;
	}

	public void setBrickstuniqueId(String brickstuniqueId) {
		this.brickstuniqueId = brickstuniqueId;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	public String getReadingtype() {
		return readingtype;
	}

	public void setReadingtype(String readingtype) {
		this.readingtype = readingtype;
	}

	public BigDecimal getReadingvalue() {
		return readingvalue;
	}

	public void setReadingvalue(BigDecimal readingvalue) {
		this.readingvalue = readingvalue;
	}

	public BigDecimal getTranslatedvalue() {
		return translatedvalue;
	}

	public void setTranslatedvalue(BigDecimal translatedvalue) {
		this.translatedvalue = translatedvalue;
	}

	public String getInputtype() {
		return inputtype;
	}

	public void setInputtype(String inputtype) {
		this.inputtype = inputtype;
	}

	@Override
	public String toString(){
		// Leaves out inputtype; the other fields print tab separated in declaration order.
		return (uniqueId+"\tBRICK: "+brickstuniqueId+"\t"+createdtimestamp+"\t"+readingtype+"\t"+readingvalue+"\t"+translatedvalue);
	}

}
