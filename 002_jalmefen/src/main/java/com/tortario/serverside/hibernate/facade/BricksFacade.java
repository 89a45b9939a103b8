package com.tortario.serverside.hibernate.facade;

import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksUpdateObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * The bricks (table brickst): one row per port or sensor of a radio or of the base station. Lists
 * come back as ArrayLists.
 */
public class BricksFacade extends AbstractFacade {

	private static Logger logger = Logger.getLogger(BricksFacade.class);

	/**
	 * One brick per schedule, so each schedule is registered once.
	 */
	public List<BricksDataObject> findDistinctCronSchedule() {
		ArrayList<BricksDataObject> all = list("from BricksDataObject where cronschedule is not null order by cronschedule, brickuniqueid");
		ArrayList<BricksDataObject> retval = new ArrayList<BricksDataObject>();
		String last = null;
		for (BricksDataObject bdo : all) {
			if (!bdo.getCronschedule().equals(last)) {
				retval.add(bdo);
				last = bdo.getCronschedule();
			}
		}
		return retval;
	}

	public List<BricksDataObject> findAllPullBricks() {
		return list("from BricksDataObject where pushpull = ?1 order by brickuniqueid", "pull");
	}

	public List<BricksDataObject> findAllPushBricks() {
		return list("from BricksDataObject where pushpull = ?1 order by brickuniqueid", "push");
	}

	public List<BricksDataObject> findAllOutputPorts() {
		return list("from BricksDataObject where pushpull = ?1 order by brickuniqueid", "out");
	}

	public List<BricksDataObject> findAllBricks() {
		return list("from BricksDataObject order by brickuniqueid");
	}

	public List<BricksDataObject> findAllBricksWithStatus(int status) {
		return list("from BricksDataObject where status = ?1 order by brickuniqueid", status);
	}

	public List<BricksDataObject> findAllBricksWithType(String type) {
		return list("from BricksDataObject where bricktype = ?1 order by brickuniqueid", type);
	}

	public List<BricksDataObject> findAllBricksWithBricksUniqueIdLike(String part) {
		return list("from BricksDataObject where brickuniqueid like ?1 order by brickuniqueid", "%" + part + "%");
	}

	public List<BricksDataObject> findBrickByBrickUniqueId(String brickuniqueid) {
		return list("from BricksDataObject where brickuniqueid = ?1", brickuniqueid);
	}

	/**
	 * By technical id; null when there is no such brick.
	 */
	public BricksDataObject findBrickByUniqueId(String uniqueId) {
		return first("from BricksDataObject where uniqueId = ?1", uniqueId);
	}

	/**
	 * By technical id, else by brick unique id; null when neither matches.
	 */
	public BricksDataObject findBrick(String id) {
		BricksDataObject retval = findBrickByUniqueId(id);
		if (retval == null) {
			retval = first("from BricksDataObject where brickuniqueid = ?1", id);
		}
		return retval;
	}

	/**
	 * Every brick that has values, with its latest value.
	 */
	public List<SensorValueDataObject> findAllSensorsWithLastValues() {
		return inTransaction(new Work<List<SensorValueDataObject>>() {
			public List<SensorValueDataObject> run(Session session) {
				List<?> rows = session.createQuery("select b, v from BricksDataObject b, BricksValueDataObject v where v.brickstuniqueId = b.uniqueId"
						+ " and v.createdtimestamp = (select max(w.createdtimestamp) from BricksValueDataObject w where w.brickstuniqueId = b.uniqueId)"
						+ " order by b.brickuniqueid").list();
				ArrayList<SensorValueDataObject> retval = new ArrayList<SensorValueDataObject>();
				String last = null;
				for (Object row : rows) {
					BricksDataObject bdo = (BricksDataObject) ((Object[]) row)[0];
					BricksValueDataObject bvdo = (BricksValueDataObject) ((Object[]) row)[1];
					// two values with the same newest time stamp give one entry
					if (bdo.getUniqueId().equals(last)) {
						continue;
					}
					last = bdo.getUniqueId();
					SensorValueDataObject svdo = new SensorValueDataObject(bdo);
					svdo.setVal(bvdo.getReadingvalue());
					svdo.setTimestamp(bvdo.getCreatedtimestamp());
					retval.add(svdo);
				}
				return retval;
			}
		});
	}

	/**
	 * Stores a new brick under a new technical id.
	 */
	public BricksDataObject createBrick(BricksUpdateObject buo) {
		BricksDataObject bdo = new BricksDataObject(buo);
		bdo.setUniqueId(new IDGenerator().getNewID());
		bdo.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		save(bdo);
		logger.info("BRICK CREATED: " + bdo);
		return bdo;
	}

	/**
	 * Stores every value of the brick with the update object's technical id.
	 */
	public BricksDataObject updateBrick(BricksUpdateObject buo) {
		BricksDataObject bdo = new BricksDataObject(buo);
		update(bdo);
		logger.info("BRICK UPDATED: " + bdo);
		return bdo;
	}
}
