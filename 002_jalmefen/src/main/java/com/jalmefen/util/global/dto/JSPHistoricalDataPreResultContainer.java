/*
 * Collects, for one day of one brick, a date label, a history count, one history row, a list of
 * history rows and a collection of raw values. Every field is set separately after the empty
 * constructor and stays null or zero until then.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * One day of a brick for the history audit: its history rows and the raw values stored that day.
 */
public class JSPHistoricalDataPreResultContainer implements Serializable {

	private static final long serialVersionUID = 6361826734311574829L;

	private String dateAsString;

	/**
	 * A plain number set by the caller; it is not derived from the size of countFoundInHistoTable.
	 */
	private long countValueInHistoTable;

	private BricksHistoValueDataObject bhvdo;

	private List<BricksHistoValueDataObject> countFoundInHistoTable;

	/**
	 * Typed as Collection, so any kind of collection fits, and no order is promised.
	 */
	private Collection<BricksValueDataObject> countFoundInValueTable;

	public JSPHistoricalDataPreResultContainer(){
	}

	public String getDateAsString() {
		return dateAsString;
	}

	public void setDateAsString(String dateAsString) {
		this.dateAsString = dateAsString;
	}

	public long getCountValueInHistoTable() {
		return countValueInHistoTable;
	}

	public void setCountValueInHistoTable(long countValueInHistoTable) {
		this.countValueInHistoTable = countValueInHistoTable;
	}

	public BricksHistoValueDataObject getBhvdo() {
		return bhvdo;
	}

	public void setBhvdo(BricksHistoValueDataObject bhvdo) {
		this.bhvdo = bhvdo;
	}

	public List<BricksHistoValueDataObject> getCountFoundInHistoTable() {
		return countFoundInHistoTable;
	}

	public void setCountFoundInHistoTable(List<BricksHistoValueDataObject> countFoundInHistoTable) {
		this.countFoundInHistoTable = countFoundInHistoTable;
	}

	public Collection<BricksValueDataObject> getCountFoundInValueTable() {
		return countFoundInValueTable;
	}

	public void setCountFoundInValueTable(Collection<BricksValueDataObject> countFoundInValueTable) {
		this.countFoundInValueTable = countFoundInValueTable;
	}

}
