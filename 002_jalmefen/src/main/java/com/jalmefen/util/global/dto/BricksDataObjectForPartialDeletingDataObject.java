package com.jalmefen.util.global.dto;

/**
 * A brick with the number of values it has stored, for the pages that delete or adjust values.
 */
public class BricksDataObjectForPartialDeletingDataObject extends BricksDataObject {

	private static final long serialVersionUID = -3716009512394770233L;

	private long datacount;

	public BricksDataObjectForPartialDeletingDataObject(BricksDataObject bdo, long datacount){
		super(bdo);
		this.datacount = datacount;
	}

	public long getDatacount() {
		return datacount;
	}

}
