/*
 * Keeps a technical id, its brick and a list of actions. The list starts empty and is filled in
 * place through getLatestactionbyrule, and JSPBrickAndItsRulesComparator sorts by that list's
 * size. The id and brick are fixed, as there are no setters.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A brick (technical id) with the rules it ran, each with its latest action.
 */
public class JSPBrickAndItsRulesDataObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String brickstuniqueId;

	private BricksDataObject brick;

	private List<ActionLogDataObject> latestactionbyrule = new ArrayList<ActionLogDataObject>();

	public JSPBrickAndItsRulesDataObject(String brickstuniqueId, BricksDataObject brick) {
		this.brickstuniqueId = brickstuniqueId;
		this.brick = brick;
	}

	public String getBrickstuniqueId() {
		return brickstuniqueId;
	}

	public BricksDataObject getBrick() {
		return brick;
	}

	public List<ActionLogDataObject> getLatestactionbyrule() {
		return latestactionbyrule;
	}
}
