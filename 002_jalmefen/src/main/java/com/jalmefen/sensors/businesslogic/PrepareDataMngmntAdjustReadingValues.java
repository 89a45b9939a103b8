package com.jalmefen.sensors.businesslogic;

/**
 * Adjusting a brick's values between two marked points: the same brick list, marking chart and
 * history recalculation as deleting marked points.
 */
public class PrepareDataMngmntAdjustReadingValues extends PrepareDataMngmntDeletePartlyChart {

	private static final long serialVersionUID = 1L;

}
