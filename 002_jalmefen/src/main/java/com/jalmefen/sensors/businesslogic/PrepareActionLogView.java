package com.jalmefen.sensors.businesslogic;

import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.JSPActionLogViewCompositeDataObject;
import com.tortario.serverside.hibernate.facade.ActionLogFacade;
import com.tortario.serverside.hibernate.facade.BricksFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * The action log page: the actions the bricks' rules took.
 */
public class PrepareActionLogView extends PrepareView {

	private static final long serialVersionUID = 1L;

	/**
	 * The newest actions, at most limit of them, newest first, each with its brick.
	 */
	public List<JSPActionLogViewCompositeDataObject> listAllActionLogsAndItsRulesAndItsActionsAndItsValuesLimit(int limit) {
		BricksFacade bf = new BricksFacade();
		ArrayList<JSPActionLogViewCompositeDataObject> retval = new ArrayList<JSPActionLogViewCompositeDataObject>();
		for (ActionLogDataObject aldo : new ActionLogFacade().findLatestActionLogs(limit)) {
			retval.add(new JSPActionLogViewCompositeDataObject(aldo, bf.findBrickByUniqueId(aldo.getBrickstuniqueId())));
		}
		return retval;
	}

	public long countAllActions() {
		return new ActionLogFacade().countAllActionLogs();
	}
}
