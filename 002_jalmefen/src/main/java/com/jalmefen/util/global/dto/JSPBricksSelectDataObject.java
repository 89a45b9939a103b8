package com.jalmefen.util.global.dto;

import java.io.Serializable;

/**
 * A radio address (the part of a brick unique id before '_') for a drop-down list.
 */
public class JSPBricksSelectDataObject implements Serializable {

	private static final long serialVersionUID = 5112740538207964113L;

	private String radioId;

	public JSPBricksSelectDataObject(String radioId){
		this.radioId = radioId;
	}

	public String getRadioId() {
		return radioId;
	}

}
