package com.jalmefen.util.global.dto;

import java.io.Serializable;

/**
 * One action a rule took, as the dashboard lists it.
 */
public class JSPLastActionDataObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public JSPLastActionDataObject() {
	}
}
