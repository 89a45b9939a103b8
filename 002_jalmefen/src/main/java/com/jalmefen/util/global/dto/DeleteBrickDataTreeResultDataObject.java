/*
 * Collects the row counts of one brick deletion. The constructor fixes the brick id, and each
 * count starts at zero and is set separately. getTotal adds the counts up for the report.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;

/**
 * Rows deleted with a brick.
 */
public class DeleteBrickDataTreeResultDataObject implements Serializable {

	private static final long serialVersionUID = -6548263987190135664L;

	private String brickstuniqueId;

	private long countbricks;

	private long countvalues;

	private long counthistovalues;

	private long countcalibrationlinks;

	private long countadcmapperlinks;

	/**
	 * Counts never set stay 0 and add nothing to the total.
	 */
	public DeleteBrickDataTreeResultDataObject(String brickstuniqueId){
		this.brickstuniqueId = brickstuniqueId;
	}

	public String getBrickstuniqueId() {
		return brickstuniqueId;
	}

	public void setBrickstuniqueId(String brickstuniqueId) {
		this.brickstuniqueId = brickstuniqueId;
	}

	public long getCountbricks() {
		return countbricks;
	}

	public void setCountbricks(long countbricks) {
		this.countbricks = countbricks;
	}

	public long getCountvalues() {
		return countvalues;
	}

	public void setCountvalues(long countvalues) {
		this.countvalues = countvalues;
	}

	public long getCounthistovalues() {
		return counthistovalues;
	}

	public void setCounthistovalues(long counthistovalues) {
		this.counthistovalues = counthistovalues;
	}

	public long getCountcalibrationlinks() {
		return countcalibrationlinks;
	}

	public void setCountcalibrationlinks(long countcalibrationlinks) {
		this.countcalibrationlinks = countcalibrationlinks;
	}

	public long getCountadcmapperlinks() {
		return countadcmapperlinks;
	}

	public void setCountadcmapperlinks(long countadcmapperlinks) {
		this.countadcmapperlinks = countadcmapperlinks;
	}

	/**
	 * Sums all five counts at call time, so it reflects setters called afterwards. For example, 1
	 * brick, 120 values, 30 history rows, 2 calibration links and 1 mapper link give 154.
	 */
	public long getTotal() {
		return countbricks+countvalues+counthistovalues+countcalibrationlinks+countadcmapperlinks;
	}

	@Override
	public String toString(){
		// The total is printed first, then each separate count, all tab-separated.
		return ("BRICK: "+brickstuniqueId+"\tTOTAL: "+getTotal()+"\tBRICKS: "+countbricks+"\tVALUES: "+countvalues+"\tHISTORY: "+counthistovalues+"\tCALIBRATION LINKS: "+countcalibrationlinks+"\tADC MAPPER LINKS: "+countadcmapperlinks);
	}

}
