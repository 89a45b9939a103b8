package com.jalmefen.util.global.dto;

import java.io.Serializable;

/**
 * One line of the action log page: the action with the brick whose rule took it (null when the
 * brick is gone).
 */
public class JSPActionLogViewCompositeDataObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private ActionLogDataObject actionlog;

	private BricksDataObject brick;

	public JSPActionLogViewCompositeDataObject(ActionLogDataObject actionlog, BricksDataObject brick) {
		this.actionlog = actionlog;
		this.brick = brick;
	}

	public ActionLogDataObject getActionlog() {
		return actionlog;
	}

	public BricksDataObject getBrick() {
		return brick;
	}
}
