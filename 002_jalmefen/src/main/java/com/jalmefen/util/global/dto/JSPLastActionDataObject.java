package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One action a rule took, as the dashboard lists it: the brick (its brick unique id, or the
 * technical id of a brick no longer stored), the rule, the action, its value and time.
 */
public class JSPLastActionDataObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String brick;

	private String ruleid;

	private String action;

	private String actionvalue;

	private Timestamp createdtimestamp;

	public JSPLastActionDataObject() {
	}

	public JSPLastActionDataObject(ActionLogDataObject aldo, BricksDataObject bdo) {
		brick = bdo == null ? aldo.getBrickstuniqueId() : bdo.getBrickuniqueid();
		ruleid = aldo.getRuleid();
		action = aldo.getAction();
		actionvalue = aldo.getActionvalue();
		createdtimestamp = aldo.getCreatedtimestamp();
	}

	@Override
	public String toString() {
		return (createdtimestamp + "\t" + brick + "\tRULE: " + ruleid + "\t" + action + "\t" + actionvalue);
	}
}
