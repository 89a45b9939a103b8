package com.jalmefen.util.global.dto;

import java.util.Comparator;

/**
 * Orders the bricks by how many rules they ran, most first; then by technical id.
 */
public class JSPBrickAndItsRulesComparator implements Comparator<JSPBrickAndItsRulesDataObject> {

	public int compare(JSPBrickAndItsRulesDataObject a, JSPBrickAndItsRulesDataObject b) {
		if (a.getLatestactionbyrule().size() != b.getLatestactionbyrule().size()) {
			return b.getLatestactionbyrule().size() - a.getLatestactionbyrule().size();
		}
		return a.getBrickstuniqueId().compareTo(b.getBrickstuniqueId());
	}
}
