package com.tortario.serverside.hibernate.facade;

import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.FTPServerBrickListDataObject;
import com.jalmefen.util.global.dto.FTPServerDataObject;
import com.jalmefen.util.global.dto.FTPServerUpdateObject;

import java.util.ArrayList;

/**
 * The FTP targets (table ftpservert).
 */
public class FTPServerFacade extends AbstractFacade {

	/**
	 * Null when there is no such target.
	 */
	public FTPServerDataObject findFTPServerByUniqueId(String uniqueId) {
		return first("from FTPServerDataObject where uniqueId = ?1", uniqueId);
	}

	/**
	 * Every target, each with the active bricks whose data is published.
	 */
	public ArrayList<FTPServerBrickListDataObject> findAllFTPServersWihtTheirBricks() {
		ArrayList<FTPServerDataObject> servers = list("from FTPServerDataObject order by serverurl");
		ArrayList<BricksDataObject> bricks = list("from BricksDataObject where status = ?1 order by brickuniqueid", 1);
		ArrayList<FTPServerBrickListDataObject> retval = new ArrayList<FTPServerBrickListDataObject>();
		for (FTPServerDataObject fsdo : servers) {
			FTPServerBrickListDataObject elem = new FTPServerBrickListDataObject(fsdo);
			elem.getBricks().addAll(bricks);
			retval.add(elem);
		}
		return retval;
	}

	/**
	 * Stores a new target under a new id; a new target is active.
	 */
	public FTPServerDataObject createFTPServer(FTPServerUpdateObject fsuo) {
		FTPServerDataObject fsdo = new FTPServerDataObject(fsuo);
		fsdo.setUniqueId(new IDGenerator().getNewID());
		fsdo.setStatus(1);
		return save(fsdo);
	}

	/**
	 * Stores the edited target; it keeps its stored status, which the edit form does not carry.
	 */
	public FTPServerDataObject updateFTPServer(FTPServerUpdateObject fsuo) {
		FTPServerDataObject fsdo = new FTPServerDataObject(fsuo);
		fsdo.setStatus(findFTPServerByUniqueId(fsuo.getUniqueId()).getStatus());
		return update(fsdo);
	}
}
