/*
 * Holds ten parallel tables of text, one per statistic, each sized at construction to the
 * requested number of days. Callers fill them in place through the getters, which return the
 * arrays themselves.
 */
package com.jalmefen.util.global.dto;

/**
 * The history of one brick as chart data: per figure one row [day start in ms, value] a day.
 */
public class JSONHistoricalData {

	private String brickstuniqueId;

	private String[][] min;

	private String[][] max;

	private String[][] avg;

	private String[][] stddev;

	private String[][] count;

	private String[][] prctl20;

	private String[][] prctl40;

	private String[][] prctl50;

	private String[][] prctl60;

	private String[][] prctl80;

	/**
	 * Each table gets days rows of two null cells; 7 days gives 7×2 arrays whose last row is index
	 * 6. Zero days gives empty tables, and a negative count throws NegativeArraySizeException.
	 */
	public JSONHistoricalData(String brickstuniqueId, int days){
		this.brickstuniqueId = brickstuniqueId;
		min = new String[days][2];
		max = new String[days][2];
		avg = new String[days][2];
		stddev = new String[days][2];
		count = new String[days][2];
		prctl20 = new String[days][2];
		prctl40 = new String[days][2];
		prctl50 = new String[days][2];
		prctl60 = new String[days][2];
		prctl80 = new String[days][2];
	}

	public String getBrickstuniqueId() {
		return brickstuniqueId;
	}

	public String[][] getMin() {
		return min;
	}

	public String[][] getMax() {
		return max;
	}

	public String[][] getAvg() {
		return avg;
	}

	public String[][] getStddev() {
		return stddev;
	}

	public String[][] getCount() {
		return count;
	}

	public String[][] getPrctl20() {
		return prctl20;
	}

	public String[][] getPrctl40() {
		return prctl40;
	}

	public String[][] getPrctl50() {
		return prctl50;
	}

	public String[][] getPrctl60() {
		return prctl60;
	}

	public String[][] getPrctl80() {
		return prctl80;
	}

}
