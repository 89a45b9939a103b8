package com.tortario.serverside.hibernate.facade;

import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;

import java.util.List;

/**
 * The daily figures of the bricks' readings (table bricks_value_history).
 */
public class BricksHistoValueFacade extends AbstractFacade {

	public List<BricksHistoValueDataObject> findHistoryDataByBrickUniqueId(String brickstuniqueId) {
		return list("from BricksHistoValueDataObject where brickstuniqueId = ?1 order by readingday", brickstuniqueId);
	}

	/**
	 * The technical ids of the bricks that have history rows.
	 */
	public List<String> findBricksWithHistoRecords() {
		return list("select distinct brickstuniqueId from BricksHistoValueDataObject order by brickstuniqueId");
	}

	/**
	 * The rows of the brick for one day, given as yyyy-MM-dd.
	 */
	public List<BricksHistoValueDataObject> findHistoryDataByBrickUniqueIdAndDate(String brickstuniqueId, String day) {
		return list("from BricksHistoValueDataObject where brickstuniqueId = ?1 and readingday = ?2", brickstuniqueId, day);
	}

	/**
	 * Stores a new row under a new id.
	 */
	public BricksHistoValueDataObject createHistoValue(BricksHistoValueDataObject bhvdo) {
		bhvdo.setUniqueId(new IDGenerator().getNewID());
		return save(bhvdo);
	}

	/**
	 * Deletes the rows of the brick for one day, given as yyyy-MM-dd.
	 */
	public int deleteHistoryDataByBrickUniqueIdAndDate(String brickstuniqueId, String day) {
		return execute("delete from BricksHistoValueDataObject where brickstuniqueId = ?1 and readingday = ?2", brickstuniqueId, day);
	}

	public int moveAllBrickHistoValueFromBrickTo(String fromBrickstuniqueId, String toBrickstuniqueId) {
		return execute("update BricksHistoValueDataObject set brickstuniqueId = ?1 where brickstuniqueId = ?2", toBrickstuniqueId, fromBrickstuniqueId);
	}
}
