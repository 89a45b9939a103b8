/*
 * Copy of a calibration bag under its own type, made through the parent's shallow copy
 * constructor.
 */
package com.jalmefen.util.global.dto;

public class CalibrationUpdateBag extends CalibrationDataBag {

	private static final long serialVersionUID = -4632980492780094702L;

	public CalibrationUpdateBag(CalibrationDataBag cdb){
		super(cdb);
	}

}
