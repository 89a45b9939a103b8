/*
 * Stores two ADC mappers and two links for one brick, then checks that the singleton picks the
 * newer link's mapper and interpolates raw readings along its points. Setup commits and closes its
 * session before the assertions, so the rows are visible to lookups made through other sessions.
 */
package com.jalmefen.sensors.adc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalmefen.util.global.dto.ADCMapperDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.NmBrickADCMapperDataObject;
import com.tortario.serverside.hibernate.HibernateSessionFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.hibernate.Session;
import org.junit.Test;

/**
 * A raw ADC reading through the mapper linked last to the brick, stored in the database.
 */
public class ADCDataMapperSingletonTest {

	private static void mapper(Session s, String id, double... xy) {
		ADCMapperDataObject m = new ADCMapperDataObject();
		m.setUniqueId(id);
		m.setReadingtype("HUMIDITY");
		// Arguments come as x, y pairs, so xy[0] and xy[1] form the first point; an odd count
		// fails at xy[i + 1].
		for (int i = 0; i < xy.length; i += 2) {
			m.getPoints().put(new BigDecimal(xy[i]), new BigDecimal(xy[i + 1]));
		}
		s.save(m);
	}

	private static void link(Session s, String id, String brick, String mapper, long time) {
		NmBrickADCMapperDataObject l = new NmBrickADCMapperDataObject();
		l.setUniqueId(id);
		l.setBricksuniqueId(brick);
		l.setMapperuniqueId(mapper);
		l.setCreatedtimestamp(new Timestamp(time));
		s.save(l);
	}

	private static BigDecimal translate(String brick, double raw) {
		BricksDataObject bdo = new BricksDataObject();
		bdo.setUniqueId(brick);
		BricksValueDataObject v = new BricksValueDataObject();
		v.setReadingvalue(new BigDecimal(raw));
		return ADCDataMapperSingleton.getInstance().calculateADCTranslatedValue(v, bdo);
	}

	@Test
	public void readingFollowsTheLinesOfTheNewestMapperOfTheBrick() {
		Session s = HibernateSessionFactory.getSessionFactory().openSession();
		s.beginTransaction();
		mapper(s, "MOLD", 0, 0, 1000, 1000);
		// a curve that bends at 100
		mapper(s, "MNEW", 0, 0, 100, 50, 300, 60);
		link(s, "L1", "ADCBRICK", "MOLD", 1000);
		// L2's time stamp of 2000 is later than L1's 1000, so MNEW is the mapper expected below.
		link(s, "L2", "ADCBRICK", "MNEW", 2000);
		s.getTransaction().commit();
		s.close();

		assertEquals("MNEW", ADCDataMapperSingleton.getInstance().getFinalMapperForBrick("ADCBRICK").getUniqueId());
		// 50 lies between the points (0,0) and (100,50), giving 50 * 50 / 100 = 25.
		assertEquals(new BigDecimal("25.000000"), translate("ADCBRICK", 50));
		// 200 lies between (100,50) and (300,60), giving 50 + (200 - 100) * 10 / 200 = 55.
		assertEquals(new BigDecimal("55.000000"), translate("ADCBRICK", 200));
		// outside the points the first and last lines go on
		assertEquals(new BigDecimal("-5.000000"), translate("ADCBRICK", -10));
		assertEquals(new BigDecimal("65.000000"), translate("ADCBRICK", 400));
		// a brick without a mapper has no translated value
		assertNull(ADCDataMapperSingleton.getInstance().getFinalMapperForBrick("OTHERBRICK"));
		assertNull(translate("OTHERBRICK", 50));
	}
}
