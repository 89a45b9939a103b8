/*
 * Groups a brick with a list of calibration readings. The list starts empty; callers fill it in
 * place through getValues or replace it with setValues.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The calibration readings of one brick, oldest first.
 */
public class CalibrationValueDataBagByBrick implements Serializable {

	private static final long serialVersionUID = -2818889588848879173L;

	private BricksDataObject brick;

	private ArrayList<CalibrationValueDataObject> values = new ArrayList<CalibrationValueDataObject>();

	public CalibrationValueDataBagByBrick(BricksDataObject brick){
		this.brick = brick;
	}

	public BricksDataObject getBrick() {
		return brick;
	}

	public void setBrick(BricksDataObject brick) {
		this.brick = brick;
	}

	public ArrayList<CalibrationValueDataObject> getValues() {
		return values;
	}

	public void setValues(ArrayList<CalibrationValueDataObject> values) {
		this.values = values;
	}

	@Override
	public String toString(){
		// Prints the brick followed by the number of readings; it throws NullPointerException
		// after setValues(null).
		return (brick+"\tVALUES: "+values.size());
	}

}
