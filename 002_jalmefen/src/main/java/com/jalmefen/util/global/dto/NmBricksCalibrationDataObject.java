/*
 * Links one brick to one calibration by their string ids, with a separate id for the link itself.
 * The object is serializable and can be copied through the copy constructor.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;

public class NmBricksCalibrationDataObject implements Serializable{
	
	private static final long serialVersionUID = 2258359824953772210L;
	
	private String uniqueId;
	
	private String bricksuniqueId;
	
	private String calibrationuniqueId;
	
	public NmBricksCalibrationDataObject(){
	}
	
	/**
	 * Copies the ids of the given object.
	 * @param nmbcdo
	 */
	public NmBricksCalibrationDataObject(NmBricksCalibrationDataObject nmbcdo ){
		// Copies only the three id references into the new object; a null argument throws a
		// NullPointerException at the first getter call.
		setBricksuniqueId(nmbcdo.getBricksuniqueId());
		setCalibrationuniqueId(nmbcdo.getCalibrationuniqueId());
		setUniqueId(nmbcdo.getUniqueId());
	}	

	public String getBricksuniqueId() {
		return bricksuniqueId;
	}

	public void setBricksuniqueId(String bricksuniqueId) {
		this.bricksuniqueId = bricksuniqueId;
	}

	public String getCalibrationuniqueId() {
		return calibrationuniqueId;
	}

	public void setCalibrationuniqueId(String calibrationuniqueId) {
		this.calibrationuniqueId = calibrationuniqueId;
	}
	
	@Override
	public String toString(){
		// Unset ids appear as the text null, because string concatenation converts null references
		// that way.
		return (this.uniqueId+"\tBRICK: "+this.bricksuniqueId+"\tCALIBRATION: "+this.calibrationuniqueId);
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

}
