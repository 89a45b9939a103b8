/*
 * Holds one histogram bin: its number, a numeric label, a category label, a count and a
 * probability density. Callers build it with one of the constructors, raise the count once per hit
 * through incrementCount and set the density separately.
 */
package com.jalmefen.util.global.dto;

public class HistoGramDataObject {
	
	private int binnumber = 0;
	
	private int count = 0;
	
	private double binlabel = 0.0;	
	
	private String binLabelAsCategory = "";
	
	private double probdensity = 0.0;
	
	public HistoGramDataObject(){
	}
	
	/**
	 * With only a bin number, the label becomes -0.999 and the category gets placeholder text,
	 * while count and density stay 0.
	 */
	public HistoGramDataObject( int binNumber ){
		super();
		this.binnumber = binNumber;
		this.binlabel = -0.999;
		this.binLabelAsCategory = "BLC Not Defined Yet";
	}
	
	public HistoGramDataObject( int binNumber, double binLa ){
		super();
		this.binnumber = binNumber;
		this.binlabel = binLa;
		this.binLabelAsCategory = "BLC Not Defined Yet";
	}
	
	public HistoGramDataObject( int binNumber, double binLa, String categoryLabel ){
		super();
		this.binnumber = binNumber;
		this.binlabel = binLa;
		this.binLabelAsCategory = categoryLabel;
	}	
	
	/**
	 * Unlike the other constructors, this one sets the count directly and leaves the category as
	 * the empty string from its field initializer.
	 */
	public HistoGramDataObject( int classnumber, int counts, double label){
		super();
		this.binnumber = classnumber;
		this.count = counts;
		this.binlabel = label;
	}
	
	@Override
	public String toString(){
		return ("HistoGramDataObject Bin Number: "+this.binnumber+"\t"+this.count+"\tLabel: "+binlabel+"\tCategory: "+binLabelAsCategory);
	}

	public int getBinnumber() {
		return binnumber;
	}
	
	public void setBinnumber(int binnumber) {
		this.binnumber = binnumber;
	}
	
	public int getCount() {
		return count;
	}
	
	/**
	 * Adds one to the count.
	 * @return the new count
	 */
	public int incrementCount() {
		// Goes through the getter and setter, so a count of 4 is stored and returned as 5; at
		// Integer.MAX_VALUE the int wraps to Integer.MIN_VALUE.
		int counter = getCount();
		
		counter++;
		
		this.setCount(counter);
		
		return this.count;
	}	
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public double getBinlabel() {
		return binlabel;
	}
	
	public void setBinlabel(double binlabel) {
		this.binlabel = binlabel;
	}
	
	public double getProbdensity() {
		return probdensity;
	}
	
	public void setProbdensity(double probdensity) {
		this.probdensity = probdensity;
	}
	
	public String getBinLabelAsCategory() {
		return binLabelAsCategory;
	}
	
	public void setBinLabelAsCategory(String binLabelAsCategory) {
		this.binLabelAsCategory = binLabelAsCategory;
	}
	
}
