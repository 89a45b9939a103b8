/*
 * Reads and writes calibrations together with their brick links and readings. Lookups turn a
 * calibration into a bag holding its linked bricks, each marked selected. createCalibration saves
 * the calibration and one link per selected brick in a single transaction. manipulateDataBags
 * groups readings under the bag's bricks in memory, and most other methods are single queries or
 * writes through the base helpers.
 */
package com.tortario.serverside.hibernate.facade;

import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.CalibrationDataBag;
import com.jalmefen.util.global.dto.CalibrationDataObject;
import com.jalmefen.util.global.dto.CalibrationUpdateBag;
import com.jalmefen.util.global.dto.CalibrationUpdateObject;
import com.jalmefen.util.global.dto.CalibrationValueDataBagByBrick;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;
import com.jalmefen.util.global.dto.NmBricksCalibrationDataObject;

import java.util.ArrayList;

import org.hibernate.Session;

/**
 * Calibrations (table calibrationt), the bricks taking part (nmbrickscalibrationt) and the
 * readings taken for them (calibrationvaluet).
 */
public class CalibrationFacade extends AbstractFacade {

	public ArrayList<CalibrationDataObject> findCalibrationWithStatus(int status) {
		return list("from CalibrationDataObject where status = ?1 order by createdtimestamp", status);
	}

	public CalibrationDataObject updateCalibration(CalibrationUpdateObject cuo) {
		// The row with the update object's id is written from a data object built out of the
		// update object.
		CalibrationDataObject cdo = new CalibrationDataObject(cuo);
		update(cdo);
		return cdo;
	}

	/**
	 * The calibration with its bricks, or null when there is no such calibration.
	 */
	public CalibrationDataBag findCalibrationByUniqueIdReturnBag(String uniqueId) {
		CalibrationDataObject cdo = first("from CalibrationDataObject where uniqueId = ?1", uniqueId);
		if (cdo == null) {
			return null;
		}
		CalibrationDataBag bag = new CalibrationDataBag(cdo);
		// The join through the link table keeps only bricks linked to this calibration, sorted by
		// brick unique id. A calibration without links yields a bag with no bricks.
		ArrayList<BricksDataObject> bricks = list("select b from BricksDataObject b, NmBricksCalibrationDataObject n"
				+ " where n.bricksuniqueId = b.uniqueId and n.calibrationuniqueId = ?1 order by b.brickuniqueid", uniqueId);
		for (BricksDataObject bdo : bricks) {
			BricksDataObjectSelected bdos = new BricksDataObjectSelected(bdo);
			// Every brick read here is linked, so each is marked selected.
			bdos.setSelected(true);
			bag.addSelectedBrick(bdos);
		}
		return bag;
	}

	public ArrayList<CalibrationDataBag> findAllCalibrations() {
		ArrayList<CalibrationDataObject> all = list("from CalibrationDataObject order by createdtimestamp");
		ArrayList<CalibrationDataBag> retval = new ArrayList<CalibrationDataBag>();
		for (CalibrationDataObject cdo : all) {
			// Each calibration costs two more queries, each in its own transaction: three
			// calibrations take one list plus six queries, seven in all.
			retval.add(findCalibrationByUniqueIdReturnBag(cdo.getUniqueId()));
		}
		return retval;
	}

	/**
	 * Oldest first.
	 */
	public ArrayList<CalibrationValueDataObject> findAllCalibrationValuesWithCalibrationValueNull() {
		return list("from CalibrationValueDataObject where calibrationvalue is null order by createdtimestamp");
	}

	/**
	 * Stores a new reading under a new id.
	 */
	public CalibrationValueDataObject createCalibrationValue(CalibrationValueDataObject cvdo) {
		cvdo.setUniqueId(new IDGenerator().getNewID());
		return save(cvdo);
	}

	/**
	 * Stores the calibration value of the reading with this id.
	 */
	public int updateCalibrationValue(CalibrationValueDataObject cvdo) {
		// Only the calibration value column changes. The result is the number of rows updated, 0
		// when no reading has that id.
		return execute("update CalibrationValueDataObject set calibrationvalue = ?1 where uniqueId = ?2", cvdo.getCalibrationvalue(), cvdo.getUniqueId());
	}

	/**
	 * Sorts the readings of the bag's calibration by the bag's bricks, keeping their order.
	 */
	public ArrayList<CalibrationValueDataBagByBrick> manipulateDataBags(CalibrationDataBag bag, ArrayList<CalibrationValueDataObject> values) {
		ArrayList<CalibrationValueDataBagByBrick> retval = new ArrayList<CalibrationValueDataBagByBrick>();
		for (BricksDataObjectSelected bdos : bag.getSelectedBricks()) {
			CalibrationValueDataBagByBrick byBrick = new CalibrationValueDataBagByBrick(bdos);
			for (CalibrationValueDataObject cvdo : values) {
				// A reading is kept only when it matches both this brick and the bag's
				// calibration. Readings of other calibrations are ignored, and a brick with no
				// match still gets an empty entry.
				if (bdos.getUniqueId().equals(cvdo.getBrickstuniqueId())
						&& bag.getCalibration().getUniqueId().equals(cvdo.getCalibrationuniqueId())) {
					byBrick.getValues().add(cvdo);
				}
			}
			retval.add(byBrick);
		}
		return retval;
	}

	/**
	 * Stores the calibration under a new id, with one link row per selected brick.
	 */
	public CalibrationDataBag createCalibration(final CalibrationUpdateBag cub) {
		final CalibrationDataObject cdo = new CalibrationDataObject(cub.getCalibration());
		// The id is set before the transaction so the link rows below can refer to it.
		cdo.setUniqueId(new IDGenerator().getNewID());
		final CalibrationDataBag retval = new CalibrationDataBag(cdo);
		// Calibration and links are saved in one transaction, so if any save fails none of them is
		// committed.
		return inTransaction(new Work<CalibrationDataBag>() {
			public CalibrationDataBag run(Session session) {
				session.save(cdo);
				for (BricksDataObjectSelected bdos : cub.getSelectedBricks()) {
					// Unselected bricks get no link row and are left out of the returned bag.
					if (bdos.isSelected()) {
						NmBricksCalibrationDataObject link = new NmBricksCalibrationDataObject();
						link.setUniqueId(new IDGenerator().getNewID());
						link.setBricksuniqueId(bdos.getUniqueId());
						link.setCalibrationuniqueId(cdo.getUniqueId());
						session.save(link);
						retval.addSelectedBrick(bdos);
					}
				}
				return retval;
			}
		});
	}
}
