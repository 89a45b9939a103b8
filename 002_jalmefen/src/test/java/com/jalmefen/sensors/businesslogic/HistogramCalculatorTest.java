/*
 * Tests HistogramCalculator and PrepareBricksView against readings stored in the database.
 * brickWithValues creates one brick through BricksFacade and commits one reading per given number
 * before any calculation runs. The first test checks that the histogram keeps every value, with
 * densities summing to 1. The second finds the brick's newest reading among the latest values of
 * all bricks, then updates a translated value and reads it back.
 */
package com.jalmefen.sensors.businesslogic;

import static org.junit.Assert.assertEquals;

import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksUpdateObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.BricksValueUpdateObject;
import com.jalmefen.util.global.dto.HistoGramDataObject;
import com.jalmefen.util.global.dto.HistoGramWrapperDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;
import com.tortario.serverside.hibernate.HibernateSessionFactory;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.hibernate.Session;
import org.junit.Test;

/**
 * The histogram and the latest values over values stored in the database.
 */
public class HistogramCalculatorTest {

	/**
	 * Reading ids are the name plus the index ("H1" gives H10 to H14), so each call needs its own
	 * name. Timestamps grow with the index, (i + 1) * 1,000,000 ms, so the last value given is the
	 * newest.
	 */
	private static BricksDataObject brickWithValues(String name, double... values) {
		BricksDataObject bdo = new BricksFacade().createBrick(new BricksUpdateObject("0013a20040a1b201", name));
		Session s = HibernateSessionFactory.getSessionFactory().openSession();
		// All readings go in one transaction, and it is committed before the session closes, so
		// facades and calculators in other sessions see them.
		s.beginTransaction();
		for (int i = 0; i < values.length; i++) {
			BricksValueDataObject v = new BricksValueDataObject();
			v.setUniqueId(name + i);
			v.setBrickstuniqueId(bdo.getUniqueId());
			v.setCreatedtimestamp(new Timestamp(1000000L * (i + 1)));
			v.setReadingtype("C");
			// new BigDecimal(double) takes the exact binary value of the double, so 12.2 is stored
			// as its full expansion rather than as the literal 12.2.
			v.setReadingvalue(new BigDecimal(values[i]));
			s.save(v);
		}
		s.getTransaction().commit();
		s.close();
		return bdo;
	}

	@Test
	public void histogramCountsEveryValueOnceIncludingTheMaximum() {
		// The test expects the fullest bin to hold two of these five values, and the maximum, 20,
		// still to be counted.
		BricksDataObject bdo = brickWithValues("H1", 10, 12.2, 12.3, 15, 20);

		HistoGramWrapperDataObject h = new HistogramCalculator(bdo).getHistogram();

		assertEquals(5, h.getTotalpoints());
		double density = 0;
		int counted = 0;
		// A count total equal to getTotalpoints shows that no value fell outside every bin. Each
		// density is the bin's share, so together they come to 1 within 1e-9.
		for (HistoGramDataObject bin : h.getDatapoints()) {
			density += bin.getProbdensity();
			counted += bin.getCount();
		}
		assertEquals(5, counted);
		assertEquals(1.0, density, 1e-9);
		assertEquals(2, h.getMaxbincount());
	}

	@Test
	public void latestValueOfEachBrickAndTranslatedValueKeptOnUpdate() {
		BricksDataObject bdo = brickWithValues("L1", 1, 2, 3);

		BigDecimal latest = null;
		// The view returns the latest value of every brick in the database, so only the row whose
		// techid is this brick's unique id is kept.
		for (SensorValueDataObject svdo : new PrepareBricksView().getLatestValuesForEachBrick()) {
			if (svdo.getTechid().equals(bdo.getUniqueId())) {
				latest = svdo.getVal();
			}
		}
		// compareTo ignores the scale, so 3 and 3.000 compare equal where equals would not. 3 is
		// expected because it has the highest timestamp.
		assertEquals(0, new BigDecimal(3).compareTo(latest));

		// the manage-brick page copies a value with its recalculated translated value and stores the copy
		BricksValueDataObject last = new BricksValueFacade().findLastBrickValueForBrick(bdo.getUniqueId());
		last.setTranslatedvalue(new BigDecimal("42.5"));
		new BricksValueFacade().updateBrickValue(new BricksValueUpdateObject(last));
		// The value is read back by its unique id through a new facade, which shows it was written
		// to the database and not only to the object.
		assertEquals(0, new BigDecimal("42.5").compareTo(new BricksValueFacade().findBrickValueByUniqueID(last.getUniqueId()).getTranslatedvalue()));
	}
}
