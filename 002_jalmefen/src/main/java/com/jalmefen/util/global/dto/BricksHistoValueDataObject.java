/*
 * Holds one brick's summary for one day: the reading count, min, max, average, standard deviation
 * and the 20th, 40th, 50th, 60th and 80th percentiles. It has only a no-arg constructor and
 * setters, so each figure is filled one at a time; every BigDecimal starts null and the count
 * starts at 0 until set. The class does no arithmetic of its own: it only carries figures computed
 * elsewhere. toString names the row by id, brick, day and count only.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One row of table bricks_value_history: the readings of one brick on one day (readingday yyyy-MM-dd) in figures.
 */
public class BricksHistoValueDataObject implements Serializable {

	private static final long serialVersionUID = -2043701263137356475L;

	private String uniqueId;

	/**
	 * The technical id of the brick the figures belong to.
	 */
	private String brickstuniqueId;

	/**
	 * Kept as text in yyyy-MM-dd form, not as a date type.
	 */
	private String readingday;

	/**
	 * A long so large counts cannot overflow; stays 0 until set.
	 */
	private long readingcount;

	/**
	 * Figures are BigDecimal so the stored digits are kept exactly; each stays null until set.
	 */
	private BigDecimal min;

	private BigDecimal max;

	private BigDecimal avg;

	private BigDecimal stddev;

	private BigDecimal prctl20;

	private BigDecimal prctl40;

	/**
	 * The 50th percentile, the median of the day's readings.
	 */
	private BigDecimal prctl50;

	private BigDecimal prctl60;

	private BigDecimal prctl80;

	public BricksHistoValueDataObject(){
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

	public String getReadingday() {
		return readingday;
	}

	public void setReadingday(String readingday) {
		this.readingday = readingday;
	}

	public long getReadingcount() {
		return readingcount;
	}

	public void setReadingcount(long readingcount) {
		this.readingcount = readingcount;
	}

	public BigDecimal getMin() {
		return min;
	}

	public void setMin(BigDecimal min) {
		this.min = min;
	}

	public BigDecimal getMax() {
		return max;
	}

	public void setMax(BigDecimal max) {
		this.max = max;
	}

	public BigDecimal getAvg() {
		return avg;
	}

	public void setAvg(BigDecimal avg) {
		this.avg = avg;
	}

	public BigDecimal getStddev() {
		return stddev;
	}

	public void setStddev(BigDecimal stddev) {
		this.stddev = stddev;
	}

	public BigDecimal getPrctl20() {
		return prctl20;
	}

	public void setPrctl20(BigDecimal prctl20) {
		this.prctl20 = prctl20;
	}

	public BigDecimal getPrctl40() {
		return prctl40;
	}

	public void setPrctl40(BigDecimal prctl40) {
		this.prctl40 = prctl40;
	}

	public BigDecimal getPrctl50() {
		return prctl50;
	}

	public void setPrctl50(BigDecimal prctl50) {
		this.prctl50 = prctl50;
	}

	public BigDecimal getPrctl60() {
		return prctl60;
	}

	public void setPrctl60(BigDecimal prctl60) {
		this.prctl60 = prctl60;
	}

	public BigDecimal getPrctl80() {
		return prctl80;
	}

	public void setPrctl80(BigDecimal prctl80) {
		this.prctl80 = prctl80;
	}

	@Override
	public String toString(){
		// Leaves out all figures, so two rows for the same brick and day print alike even when
		// their values differ.
		return (uniqueId+"\tBRICK: "+brickstuniqueId+"\t"+readingday+"\tCOUNT: "+readingcount);
	}

}
