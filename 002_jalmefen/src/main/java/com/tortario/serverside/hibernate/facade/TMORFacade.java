/*
 * Removes one brick and every row that refers to it in a single transaction, and reports how many
 * rows were deleted per table.
 */
package com.tortario.serverside.hibernate.facade;

import com.jalmefen.util.global.dto.DeleteBrickDataTreeResultDataObject;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Work across the tables.
 */
public class TMORFacade extends AbstractFacade {

	private static Logger logger = Logger.getLogger(TMORFacade.class);

	/**
	 * Deletes the brick with this technical id and everything stored for it, in one transaction.
	 */
	public DeleteBrickDataTreeResultDataObject deleteBrickDataTree(final String brickstuniqueId) {
		DeleteBrickDataTreeResultDataObject retval = inTransaction(new Work<DeleteBrickDataTreeResultDataObject>() {
			public DeleteBrickDataTreeResultDataObject run(Session session) {
				DeleteBrickDataTreeResultDataObject res = new DeleteBrickDataTreeResultDataObject(brickstuniqueId);
				// Values, history, calibration links and readings, and mapper links are deleted
				// before the brick row. All share one transaction, so a failure in any delete
				// rolls back all of them.
				res.setCountvalues(bind(session.createQuery("delete from BricksValueDataObject where brickstuniqueId = ?1"), brickstuniqueId).executeUpdate());
				res.setCounthistovalues(bind(session.createQuery("delete from BricksHistoValueDataObject where brickstuniqueId = ?1"), brickstuniqueId).executeUpdate());
				// The calibration count adds link rows and reading rows: two links and five
				// readings give 7.
				res.setCountcalibrationlinks(bind(session.createQuery("delete from NmBricksCalibrationDataObject where bricksuniqueId = ?1"), brickstuniqueId).executeUpdate()
						+ bind(session.createQuery("delete from CalibrationValueDataObject where brickstuniqueId = ?1"), brickstuniqueId).executeUpdate());
				res.setCountadcmapperlinks(bind(session.createQuery("delete from NmBrickADCMapperDataObject where bricksuniqueId = ?1"), brickstuniqueId).executeUpdate());
				res.setCountbricks(bind(session.createQuery("delete from BricksDataObject where uniqueId = ?1"), brickstuniqueId).executeUpdate());
				return res;
			}
		});
		// Reached only after the commit succeeded, because a failure rethrows out of
		// inTransaction.
		logger.info("DELETED: " + retval);
		return retval;
	}
}
