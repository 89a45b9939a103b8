/*
 * Pairs one calibration with a list of selected bricks. The list starts empty. It is filled one
 * brick at a time through addSelectedBrick or swapped as a whole by setSelectedBricks. toString
 * reports only the list's size.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A calibration with the bricks taking part in it.
 */
public class CalibrationDataBag implements Serializable {

	private static final long serialVersionUID = -7921983600437246544L;

	private CalibrationDataObject calibration;

	private ArrayList<BricksDataObjectSelected> selectedBricks = new ArrayList<BricksDataObjectSelected>();

	public CalibrationDataBag(CalibrationDataObject cdo){
		this.calibration = cdo;
	}

	/**
	 * Shallow copy: the new bag points to the same calibration object and the same brick objects,
	 * but holds them in its own list, so adding to one bag's list leaves the other's unchanged.
	 */
	public CalibrationDataBag(CalibrationDataBag cdb){
		this.calibration = cdb.getCalibration();
		this.selectedBricks.addAll(cdb.getSelectedBricks());
	}

	public CalibrationDataObject getCalibration() {
		return calibration;
	}

	public void setCalibration(CalibrationDataObject calibration) {
		this.calibration = calibration;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in this bag.
	 */
	public ArrayList<BricksDataObjectSelected> getSelectedBricks() {
		return selectedBricks;
	}

	public void setSelectedBricks(ArrayList<BricksDataObjectSelected> selectedBricks) {
		this.selectedBricks = selectedBricks;
	}

	public void addSelectedBrick(BricksDataObjectSelected bdos) {
		this.selectedBricks.add(bdos);
	}

	@Override
	public String toString(){
		// A calibration that is null prints as "null", but after setSelectedBricks(null) this line
		// throws NullPointerException.
		return (calibration+"\tBRICKS: "+selectedBricks.size());
	}

}
