/*
 * Holds one sample of four analog input readings, each a nullable Integer, plus the time in
 * milliseconds since the epoch when the object was built. The constructor takes the four values
 * and stamps the current clock time, and every field can be replaced later through its setter.
 */
package com.jalmefen.tmor.serial.xbee.dto;

import java.io.Serializable;

/**
 * This DTO has the reading of the 4 ADs (PINS) of the XBee.
 * 
 *
 */
public class ADRawValuesDTO implements Serializable{
 
	private static final long serialVersionUID = 2344057232153478169L;
	
	private Integer ad0 			= null;
	private Integer ad1 			= null;
	private Integer ad2 			= null;
	private Integer ad3 			= null;
	private long	timestamp 		= -1;
	
	
	@Override
	public String toString(){
		// A null reading prints as the word null, for example ad0[null], with a tab between the
		// fields.
		return ""+"ad0["+ad0+"]"+"\t"+"ad1["+ad1+"]"+"\t"+"ad2["+ad2+"]"+"\t"+"ad3["+ad3+"]"+"\t"+"timestamp["+timestamp+"]";
	}
	
	public ADRawValuesDTO(Integer ad0,Integer ad1,Integer ad2,Integer ad3){
		this.setAd0(ad0);
		this.setAd1(ad1);
		this.setAd2(ad2);
		this.setAd3(ad3);
		this.setTimestamp(System.currentTimeMillis());	
	}
	
	public Integer getAd0() {
		return ad0;
	}
	public void setAd0(Integer ad0) {
		this.ad0 = ad0;
	}
	public Integer getAd1() {
		return ad1;
	}
	public void setAd1(Integer ad1) {
		this.ad1 = ad1;
	}
	public Integer getAd2() {
		return ad2;
	}
	public void setAd2(Integer ad2) {
		this.ad2 = ad2;
	}
	public Integer getAd3() {
		return ad3;
	}
	public void setAd3(Integer ad3) {
		this.ad3 = ad3;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}	
	

}
