/*
 * Copy of a calibration row under its own type, made through the parent's field-by-field copy
 * constructor.
 */
package com.jalmefen.util.global.dto;

public class CalibrationUpdateObject extends CalibrationDataObject {

	private static final long serialVersionUID = -6517110830104907878L;

	public CalibrationUpdateObject(CalibrationDataObject cdo){
		super(cdo);
	}

}
