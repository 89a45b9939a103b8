/*
 * Immutable pair of a brick and the count of values it delivered: both are set once in the
 * constructor, and the class has no setters.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;

/**
 * One brick with the number of values it delivered.
 */
public class DataProducerDataObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private BricksDataObject brick;

	private long datapoints;

	public DataProducerDataObject(BricksDataObject brick, long datapoints) {
		this.brick = brick;
		this.datapoints = datapoints;
	}

	public BricksDataObject getBrick() {
		return brick;
	}

	public long getDatapoints() {
		return datapoints;
	}
}
