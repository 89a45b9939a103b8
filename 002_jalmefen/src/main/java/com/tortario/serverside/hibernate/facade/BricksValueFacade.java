package com.tortario.serverside.hibernate.facade;

import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.BricksValueUpdateObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import org.hibernate.Session;

/**
 * The readings of the bricks (table bricksvaluet); brickstuniqueId is the technical id of the
 * brick. Collections come back as ArrayLists, oldest value first.
 */
public class BricksValueFacade extends AbstractFacade {

	public Long countBrickValueByBrickUniqueID(String brickstuniqueId) {
		return first("select count(*) from BricksValueDataObject where brickstuniqueId = ?1", brickstuniqueId);
	}

	public BigDecimal findMinBrickValueByBrickUniqueIDImpl(String brickstuniqueId) {
		return first("select min(readingvalue) from BricksValueDataObject where brickstuniqueId = ?1", brickstuniqueId);
	}

	public BigDecimal findMaxBrickValueByBrickUniqueIDImpl(String brickstuniqueId) {
		return first("select max(readingvalue) from BricksValueDataObject where brickstuniqueId = ?1", brickstuniqueId);
	}

	/**
	 * Values from lower (included) to upper (excluded), so neighbouring ranges count each value once.
	 */
	public Long findCountBrickValueByBrickUniqueIDValueBetwen(String brickstuniqueId, BigDecimal lower, BigDecimal upper) {
		return first("select count(*) from BricksValueDataObject where brickstuniqueId = ?1 and readingvalue >= ?2 and readingvalue < ?3",
				brickstuniqueId, lower, upper);
	}

	public Collection<BricksValueDataObject> findBrickValueByBrickUniqueID(String brickstuniqueId) {
		return list("from BricksValueDataObject where brickstuniqueId = ?1 order by createdtimestamp", brickstuniqueId);
	}

	public Collection<BricksValueDataObject> findBrickValueForBrickUniqueIDAfterTimestamp(String brickstuniqueId, Timestamp after) {
		return list("from BricksValueDataObject where brickstuniqueId = ?1 and createdtimestamp > ?2 order by createdtimestamp",
				brickstuniqueId, after);
	}

	/**
	 * The values of the brick on one day, given as yyyy-MM-dd.
	 */
	public Collection<BricksValueDataObject> findBrickValueByBrickUniqueIDAndDate(String brickstuniqueId, String day) {
		Timestamp from = Timestamp.valueOf(day + " 00:00:00");
		Timestamp to = Timestamp.valueOf(from.toLocalDateTime().plusDays(1));
		return list("from BricksValueDataObject where brickstuniqueId = ?1 and createdtimestamp >= ?2 and createdtimestamp < ?3 order by createdtimestamp",
				brickstuniqueId, from, to);
	}

	/**
	 * The values of the brick from one time stamp to the other, both included, in either order.
	 */
	public ArrayList<BricksValueDataObject> findBrickValueBetweenDates(BricksDataObject bdo, Timestamp a, Timestamp b) {
		Timestamp from = a.before(b) ? a : b;
		Timestamp to = a.before(b) ? b : a;
		return list("from BricksValueDataObject where brickstuniqueId = ?1 and createdtimestamp >= ?2 and createdtimestamp <= ?3 order by createdtimestamp",
				bdo.getUniqueId(), from, to);
	}

	public BricksValueDataObject findLastBrickValueForBrick(String brickstuniqueId) {
		return first("from BricksValueDataObject where brickstuniqueId = ?1 order by createdtimestamp desc", brickstuniqueId);
	}

	public BricksValueDataObject findBrickValueOldestByBrickUniqueID(String brickstuniqueId) {
		return first("from BricksValueDataObject where brickstuniqueId = ?1 order by createdtimestamp", brickstuniqueId);
	}

	/**
	 * By the value's own id; null when there is none.
	 */
	public BricksValueDataObject findBrickValueByUniqueID(String uniqueId) {
		return first("from BricksValueDataObject where uniqueId = ?1", uniqueId);
	}

	/**
	 * Stores a new value under a new id.
	 */
	public BricksValueDataObject createBrickValue(BricksValueUpdateObject bvuo) {
		// the mapped class, not the update object's
		BricksValueDataObject bvdo = new BricksValueDataObject();
		bvdo.setUniqueId(new IDGenerator().getNewID());
		bvdo.setBrickstuniqueId(bvuo.getBrickstuniqueId());
		bvdo.setCreatedtimestamp(bvuo.getCreatedtimestamp());
		bvdo.setReadingtype(bvuo.getReadingtype());
		bvdo.setReadingvalue(bvuo.getReadingvalue());
		bvdo.setTranslatedvalue(bvuo.getTranslatedvalue());
		bvdo.setInputtype(bvuo.getInputtype());
		return save(bvdo);
	}

	/**
	 * Stores reading value and translated value of the value with the update object's id.
	 */
	public int updateBrickValue(BricksValueUpdateObject bvuo) {
		return execute("update BricksValueDataObject set readingvalue = ?1, translatedvalue = ?2 where uniqueId = ?3",
				bvuo.getReadingvalue(), bvuo.getTranslatedvalue(), bvuo.getUniqueId());
	}

	/**
	 * Deletes the one value with this id.
	 */
	public int deleteBrickByUniqueID(String uniqueId) {
		return execute("delete from BricksValueDataObject where uniqueId = ?1", uniqueId);
	}

	/**
	 * The values of the brick above (greater than) the given value.
	 */
	public ArrayList<BricksValueDataObject> findBrickValueAboveValue(String brickstuniqueId, BigDecimal value) {
		return list("from BricksValueDataObject where brickstuniqueId = ?1 and readingvalue > ?2 order by createdtimestamp", brickstuniqueId, value);
	}

	/**
	 * The values of the brick below (less than) the given value.
	 */
	public ArrayList<BricksValueDataObject> findBrickValueBelowValue(String brickstuniqueId, BigDecimal value) {
		return list("from BricksValueDataObject where brickstuniqueId = ?1 and readingvalue < ?2 order by createdtimestamp", brickstuniqueId, value);
	}

	/**
	 * The distinct values of the brick, lowest first, each as [value, count].
	 */
	public ArrayList<Object[]> findUniqueBrickValuesWithCount(String brickstuniqueId) {
		return list("select readingvalue, count(*) from BricksValueDataObject where brickstuniqueId = ?1 group by readingvalue order by readingvalue", brickstuniqueId);
	}

	/**
	 * Deletes these values in one transaction; returns how many were deleted.
	 */
	public int deleteBrickValues(final Collection<BricksValueDataObject> values) {
		return inTransaction(new Work<Integer>() {
			public Integer run(Session session) {
				int retval = 0;
				for (BricksValueDataObject bvdo : values) {
					retval += bind(session.createQuery("delete from BricksValueDataObject where uniqueId = ?1"), bvdo.getUniqueId()).executeUpdate();
				}
				return retval;
			}
		});
	}

	public int moveAllBrickValueFromBRickTo(String fromBrickstuniqueId, String toBrickstuniqueId) {
		return execute("update BricksValueDataObject set brickstuniqueId = ?1 where brickstuniqueId = ?2", toBrickstuniqueId, fromBrickstuniqueId);
	}

	/**
	 * One page of every stored value, ordered by time and id.
	 */
	public ArrayList<BricksValueDataObject> findBrickValuePage(final int first, final int max) {
		return inTransaction(new Work<ArrayList<BricksValueDataObject>>() {
			public ArrayList<BricksValueDataObject> run(Session session) {
				return new ArrayList<BricksValueDataObject>(session.createQuery("from BricksValueDataObject order by createdtimestamp, uniqueId",
						BricksValueDataObject.class).setFirstResult(first).setMaxResults(max).list());
			}
		});
	}
}
