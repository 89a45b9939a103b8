package com.jalmefen.sensors.businesslogic;

import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.JSPBrickAndItsRulesDataObject;
import com.tortario.serverside.hibernate.facade.ActionLogFacade;
import com.tortario.serverside.hibernate.facade.BricksFacade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bricks' rules as the action log knows them.
 */
public class PrepareRulesView extends PrepareView {

	private static final long serialVersionUID = 1L;

	/**
	 * Each brick that ran a rule, with the latest action of each of its rules.
	 */
	public List<JSPBrickAndItsRulesDataObject> listAllBricksandItsRulesandItsActions() {
		Map<String, Map<String, ActionLogDataObject>> byBrick = new LinkedHashMap<String, Map<String, ActionLogDataObject>>();
		// oldest first, so the latest action of a rule stays
		for (ActionLogDataObject aldo : new ActionLogFacade().findAllActionLogs()) {
			if (!byBrick.containsKey(aldo.getBrickstuniqueId())) {
				byBrick.put(aldo.getBrickstuniqueId(), new LinkedHashMap<String, ActionLogDataObject>());
			}
			byBrick.get(aldo.getBrickstuniqueId()).put(aldo.getRuleid(), aldo);
		}
		BricksFacade bf = new BricksFacade();
		ArrayList<JSPBrickAndItsRulesDataObject> retval = new ArrayList<JSPBrickAndItsRulesDataObject>();
		for (Map.Entry<String, Map<String, ActionLogDataObject>> e : byBrick.entrySet()) {
			JSPBrickAndItsRulesDataObject brick = new JSPBrickAndItsRulesDataObject(e.getKey(), bf.findBrickByUniqueId(e.getKey()));
			brick.getLatestactionbyrule().addAll(e.getValue().values());
			retval.add(brick);
		}
		return retval;
	}
}
