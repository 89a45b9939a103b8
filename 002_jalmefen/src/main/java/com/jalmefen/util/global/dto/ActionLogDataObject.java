/*
 * Holds one action log entry as plain fields behind a no-arg constructor, getters and setters, so
 * it is filled one field at a time and can be serialized; every field starts null until set. The
 * toString method joins the fields with tabs, labelling the brick and rule, for logging.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One action a brick's rule took (table actionlogt): the brick (technical id), the rule, the action
 * and the value it acted on.
 */
public class ActionLogDataObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uniqueId;

	/**
	 * The brick's technical id, not the brickuniqueid of radio address plus port.
	 */
	private String brickstuniqueId;

	private String ruleid;

	private String action;

	private String actionvalue;

	/**
	 * Left null until set; toString then prints "null" in its place.
	 */
	private Timestamp createdtimestamp;

	public ActionLogDataObject() {
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getBrickstuniqueId() {
		return brickstuniqueId;
	}

	public void setBrickstuniqueId(String brickstuniqueId) {
		this.brickstuniqueId = brickstuniqueId;
	}

	public String getRuleid() {
		return ruleid;
	}

	public void setRuleid(String ruleid) {
		this.ruleid = ruleid;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionvalue() {
		return actionvalue;
	}

	public void setActionvalue(String actionvalue) {
		this.actionvalue = actionvalue;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	@Override
	public String toString() {
		// Prints every field, in declaration order.
		return (uniqueId + "\tBRICK: " + brickstuniqueId + "\tRULE: " + ruleid + "\t" + action + "\t" + actionvalue + "\t" + createdtimestamp);
	}
}
