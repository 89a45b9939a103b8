/*
 * Reads and writes action log rows through the shared facade helpers, giving each new entry a
 * generated id before it is saved.
 */
package com.tortario.serverside.hibernate.facade;

import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.ActionLogDataObject;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

/**
 * The actions the bricks' rules took (table actionlogt).
 */
public class ActionLogFacade extends AbstractFacade {

	/**
	 * The newest actions, at most max of them, newest first.
	 */
	public List<ActionLogDataObject> findLatestActionLogs(final int max) {
		return inTransaction(new Work<List<ActionLogDataObject>>() {
			@SuppressWarnings("unchecked")
			public List<ActionLogDataObject> run(Session session) {
				// max caps the rows returned, and uniqueId orders entries that share a time stamp.
				return new ArrayList<ActionLogDataObject>(session.createQuery("from ActionLogDataObject order by createdtimestamp desc, uniqueId")
						.setMaxResults(max).list());
			}
		});
	}

	public ActionLogDataObject createActionLog(ActionLogDataObject aldo) {
		// The id must be set before save so the stored row carries it.
		aldo.setUniqueId(new IDGenerator().getNewID());
		return save(aldo);
	}

	public List<ActionLogDataObject> findAllActionLogs() {
		return list("from ActionLogDataObject order by createdtimestamp");
	}

	public long countAllActionLogs() {
		// count(*) always returns one row, so the Long here is never null.
		Long count = first("select count(*) from ActionLogDataObject");
		return count.longValue();
	}
}
