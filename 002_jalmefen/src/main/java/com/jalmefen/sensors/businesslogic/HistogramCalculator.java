/*
 * Builds a histogram of one brick's stored values. It reads the minimum, maximum and count through
 * BricksValueFacade, derives a bin width from them, then runs one count query per bin. The min,
 * max and count fields must be filled before calcBinSize reads them, and getHistogram calls them
 * in that order. Empty interior bins are dropped before each kept bin's share of the total is
 * worked out, and the bins with the largest count and share are returned in a
 * HistoGramWrapperDataObject.
 */
package com.jalmefen.sensors.businesslogic;

import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.HistoGramDataObject;
import com.jalmefen.util.global.dto.HistoGramWrapperDataObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

public class HistogramCalculator {


	
	
	/**
	 * Bin width. getHistogram replaces it through calcBinSize, so a value given with setBinzise
	 * before that call does not survive it.
	 */
	private double binzise=0.5;
	
	
	/**
	 * Brick whose values are read. The no-argument constructor leaves it null, and getHistogram
	 * then fails on getUniqueId, so the constructor taking a BricksDataObject is needed.
	 */
	private BricksDataObject brick=null;

	public HistogramCalculator(){
		
	}
	
	
	private double valuefoundmin=0d;
	private double valuefoundmax=0d;
	
	private double valuebinmin=0d;
	private double valuebinmax=0d;
    
	private long countvalues=0;
    
	private ArrayList<HistoGramDataObject> result=new ArrayList<HistoGramDataObject>();
    
    
    public HistogramCalculator(BricksDataObject bdo){
    	brick=bdo;
    }
    
    /**
     * Number of stored values for the brick; it stays zero until getHistogram has run.
     */
    public long getCountValues() {
		return countvalues;
	}


	public HistoGramWrapperDataObject getHistogram() {

    	
    	//finds min value in db
    	findMinValueInDB();
    	findMaxValueInDB();
    	
        //find Number of values in db
    	findCountValues();
    	
    	
    	
    	calcBinSize();

    	

    	HistoGramWrapperDataObject agwdo=new HistoGramWrapperDataObject();
    	
    	
    	
    	// make bins 2 smaller and 2 bigger to avoid border cases
        valuebinmin=valuefoundmin-(2*binzise);
        valuebinmax=valuefoundmax+(2*binzise);
        double number_bins=(valuebinmax-valuebinmin)/binzise;
        // Truncates toward zero. When min equals max the width is 1 and the range spans exactly 4
        // bins.
        int bins=new Double(number_bins).intValue();

        double currentvalue=valuebinmin;
        
        BricksValueFacade bf=new BricksValueFacade();

        for (int i=0;i<bins;i++){
        	currentvalue=valuebinmin+(i*binzise);
        	// The bin's lower edge and lower edge plus width bound the query, and the lower edge
        	// is also stored in the element.
        	Long count=bf.findCountBrickValueByBrickUniqueIDValueBetwen(this.brick.getUniqueId(), new BigDecimal(currentvalue), new BigDecimal(currentvalue+binzise));
        	HistoGramDataObject element=new HistoGramDataObject(i,count.intValue(),currentvalue);
        	result.add(element);
        }
        
        Iterator<HistoGramDataObject> res_it=result.iterator();
        System.out.println("---------------------------------------------------------------------------------");

        // Sum of all bin counts and the density denominator. Dropping empty bins later leaves it
        // unchanged, since those bins held zero.
        long totalcount=0;
        while (res_it.hasNext()){
        	HistoGramDataObject data=res_it.next();
        	System.out.println(data);
        	totalcount+=data.getCount();
        }
        
        
        System.out.println("---------------------------------------------------------------------------------");

        
        System.out.println("BIN SIZE: "+binzise+"\tBIN COUNT: "+this.result.size()+"\tSAMPLE COUNT: "+totalcount);
        System.out.println("MIN VALUE FOUND: "+valuefoundmin+"\tMAX VALUE FOUND: "+valuefoundmax);

        
        
        
        
        ArrayList<HistoGramDataObject> nozero=new ArrayList<HistoGramDataObject>();
        // The first and last bins are kept even when empty. Between them, indexes 1 to size-2 are
        // kept only with a nonzero count.
        nozero.add(this.result.get(0));
        for (int i=1;i < this.result.size()-1;i++){
        	HistoGramDataObject element=this.result.get(i);
        	if (element.getCount()!=0){
            	nozero.add(this.result.get(i));
        	}
        }
        
        nozero.add(this.result.get(this.result.size()-1));
        this.result=nozero;
        
        
        res_it=this.result.iterator();
        double totaldensity=0d;
        double tallestdensity=0d;
        double tallestcount=0d;
        while (res_it.hasNext()){
        	HistoGramDataObject data=res_it.next();
        	Double count=new Double(data.getCount());
        	if (count>tallestcount){
        		tallestcount=count;
        	}
        	
        	// Share of samples in this bin; over the kept bins these add up to about 1, which the
        	// printout below shows.
        	double density=(count/totalcount);
        	if (density>tallestdensity){
        		tallestdensity=density;
        	}
        	
        	data.setProbdensity(density);
        	
        	totaldensity+=data.getProbdensity();
        }

        
        
        System.out.println(totaldensity);

        agwdo.setDatapoints(this.result);
        agwdo.setTotalpoints(totalcount);
        agwdo.setMaxbincountdensity(tallestdensity);
        agwdo.setMaxbincount(new Double(tallestcount).longValue());
        
        return agwdo;
    }
    
    
    private void calcBinSize(){
    	 double distance=this.valuefoundmax-this.valuefoundmin;
    	 // This ratio is only compared against zero: it is zero when max equals min, and the width
    	 // is then 1. Otherwise the range is split into a number of bins picked by sample count;
    	 // for example, a range of 10 with 50 values falls in the 40 to 59 band and gives 10/40 =
    	 // 0.25.
    	 double binzise=(distance)/(new Double(this.countvalues));
    	 
    	 
    	 if (binzise==0d){
    		 binzise=1d;
    	 }else if (countvalues < 30){
    		 binzise=distance/20d;
    	 }else if (countvalues >= 30 && countvalues < 40 ){
    		 binzise=distance/30d;
    	 }else if (countvalues >= 40 && countvalues < 60 ){
    		 binzise=distance/40d;
    	 }else if (countvalues >= 60 && countvalues < 100 ){
    		 binzise=distance/60d;
    	 }else if (countvalues >= 100 && countvalues < 1000 ){
    		 binzise=distance/100d;
    	 }else if (countvalues >= 1000 ){
    		 binzise=distance/50d;
    	 }
    	 
    	 
    	 // The local variable shadows the field, so this assignment is what keeps the width.
    	 this.binzise=binzise;

    	
    }
    
    private void findCountValues(){
    	BricksValueFacade bf=new BricksValueFacade();
        Long count=bf.countBrickValueByBrickUniqueID(this.brick.getUniqueId());
        this.countvalues=count.longValue();
    }
    
    
    /**
     * Min and max become doubles, so every bin edge is computed in floating point and handed back
     * to the facade as a BigDecimal made from those doubles.
     */
    private void findMinValueInDB(){
    	BricksValueFacade bf=new BricksValueFacade();
        BigDecimal min=bf.findMinBrickValueByBrickUniqueIDImpl(this.brick.getUniqueId());
        this.valuefoundmin=min.doubleValue();
    }
    
    private void findMaxValueInDB(){
    	BricksValueFacade bf=new BricksValueFacade();
        BigDecimal max=bf.findMaxBrickValueByBrickUniqueIDImpl(this.brick.getUniqueId());
        this.valuefoundmax=max.doubleValue();
    }


	public double getBinzise() {
		return binzise;
	}


	public void setBinzise(double binzise) {
		this.binzise = binzise;
	}
}
