package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.util.List;

/**
 * The values page of one brick: the brick and its values, newest first.
 */
public class JSPValuesViewCompositeDataObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private BricksDataObject brick;

	private List<BricksValueDataObject> values;

	public JSPValuesViewCompositeDataObject(BricksDataObject brick, List<BricksValueDataObject> values) {
		this.brick = brick;
		this.values = values;
	}

	public BricksDataObject getBrick() {
		return brick;
	}

	public List<BricksValueDataObject> getValues() {
		return values;
	}
}
