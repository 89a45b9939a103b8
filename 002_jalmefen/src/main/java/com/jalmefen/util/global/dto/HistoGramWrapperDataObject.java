/*
 * Bundles a list of histogram data points with three summary numbers: the total point count, the
 * largest bin count and a maximum bin count density held as a double. Each field starts at null or
 * zero and is set on its own.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.util.ArrayList;

public class HistoGramWrapperDataObject implements Serializable {

	private static final long serialVersionUID = -7185692811199771626L;

	/**
	 * Stays null until setDatapoints is called, because the empty constructor creates no list.
	 */
	private ArrayList<HistoGramDataObject> datapoints;

	private long totalpoints;

	private double maxbincountdensity;

	private long maxbincount;

	public HistoGramWrapperDataObject(){
	}

	public ArrayList<HistoGramDataObject> getDatapoints() {
		return datapoints;
	}

	public void setDatapoints(ArrayList<HistoGramDataObject> datapoints) {
		this.datapoints = datapoints;
	}

	public long getTotalpoints() {
		return totalpoints;
	}

	public void setTotalpoints(long totalpoints) {
		this.totalpoints = totalpoints;
	}

	public double getMaxbincountdensity() {
		return maxbincountdensity;
	}

	public void setMaxbincountdensity(double maxbincountdensity) {
		this.maxbincountdensity = maxbincountdensity;
	}

	public long getMaxbincount() {
		return maxbincount;
	}

	public void setMaxbincount(long maxbincount) {
		this.maxbincount = maxbincount;
	}

}
